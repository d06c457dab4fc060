/*
 * Holds, as plain mutable fields, the settings for one HTTP client: connection pool sizes,
 * timeouts, a cookie store and the cloud-auth flag. ConfigManagerTest shows how ConfigManager uses
 * it. An update yields a new config object, and the previous one keeps its old values. Both
 * objects still share one cookie store, which is what the shallow clone here provides.
 */
package com.ge.dspmicro.httpclient.impl;

import org.apache.http.client.CookieStore;

/**
 * Settings of an HTTP client, managed by {@link ConfigManager}.
 */
public class HttpClientConfig implements Cloneable {

	private int connMaxTotal;
	private int connMaxPerRoute;
	private int connTimeout;
	private int connIdleTimeout;
	private int socketTimeout;
	/**
	 * Because clone is shallow, every copy refers to this same store, so cookies kept through one
	 * config are seen through its clones.
	 */
	private CookieStore cookieStore;
	private boolean predixCloudAuthEnabled;

	/**
	 * A shallow copy: the clone shares this config's cookie store.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public int getConnMaxTotal() {
		return connMaxTotal;
	}

	public void setConnMaxTotal(int connMaxTotal) {
		this.connMaxTotal = connMaxTotal;
	}

	public int getConnMaxPerRoute() {
		return connMaxPerRoute;
	}

	public void setConnMaxPerRoute(int connMaxPerRoute) {
		this.connMaxPerRoute = connMaxPerRoute;
	}

	public int getConnTimeout() {
		return connTimeout;
	}

	public void setConnTimeout(int connTimeout) {
		this.connTimeout = connTimeout;
	}

	/**
	 * @return the idle timeout in seconds
	 */
	public int getConnIdleTimeout() {
		return connIdleTimeout;
	}

	public void setConnIdleTimeout(int connIdleTimeout) {
		this.connIdleTimeout = connIdleTimeout;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	public boolean isPredixCloudAuthEnabled() {
		return predixCloudAuthEnabled;
	}

	public void setPredixCloudAuthEnabled(boolean predixCloudAuthEnabled) {
		this.predixCloudAuthEnabled = predixCloudAuthEnabled;
	}
}
