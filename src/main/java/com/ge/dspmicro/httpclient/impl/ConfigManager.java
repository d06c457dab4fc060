package com.ge.dspmicro.httpclient.impl;

import aQute.bnd.annotation.metatype.Configurable;

import java.util.Dictionary;

import org.apache.http.impl.client.BasicCookieStore;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to handle HttpClientConfig objects.
 * </p>
 * This manages the build of default HttpClientConfig object and update to the respective properties that is configurable
 */
public class ConfigManager {
	protected final static Logger _logger = LoggerFactory.getLogger(ConfigManager.class);
	private static HttpClientResources _resource = HttpClientResources.getInstance();

	//fields
	private HttpClientConfig defaultHttpClientConfig;

	// Configuration keys
	public static final String PROPKEY_CONN_MAXTOTAL = "com.ge.dspmicro.httpclient.connection.maxTotal";
	public static final String PROPKEY_CONN_MAXPERROUTE = "com.ge.dspmicro.httpclient.connection.maxPerRoute";
	public static final String PROPKEY_CONN_TIMEOUT = "com.ge.dspmicro.httpclient.connection.timeout";
	public static final String PROPKEY_CONN_TOKEN_TIMEOUT = "com.ge.dspmicro.httpclient.tokenrequest.connection.timeout";
	public static final String PROPKEY_SO_TIMEOUT = "com.ge.dspmicro.httpclient.socket.timeout";
	public static final String PROPKEY_SO_TOKEN_TIMEOUT = "com.ge.dspmicro.httpclient.tokenrequest.socket.timeout";
	public static final String PROPKEY_CONN_IDLETIMEOUT = "com.ge.dspmicro.httpclient.connection.idleTimeout";
	public static final String PROPKEY_PC_AUTH_ENABLED = "com.ge.dspmicro.httpclient.predix.cloud.auth.enabled";
	public static final String PROPKEY_PC_AUTH_URL = "com.ge.dspmicro.httpclient.predix.cloud.auth.url";
	public static final String PROPKEY_PC_AUTH_ID = "com.ge.dspmicro.httpclient.predix.cloud.auth.clientid";
	public static final String PROPKEY_PC_AUTH_SECRET = "com.ge.dspmicro.httpclient.predix.cloud.auth.clientsecret";

	
	public static final int DEFAULT_PORT = -1;

	public static final int DEFAULT_CONN_MAXTOTAL = 20;
	public static final int DEFAULT_CONN_MAXPERROUTE = 10;

	public static final int DEFAULT_CONN_TIMEOUT = 5000; // ms
	/**
	 * Unlike the other timeouts this one is in seconds, so 60 means one minute.
	 */
	public static final int DEFAULT_CONN_IDLETIMEOUT = 60; // seconds
	
	public static final int DEFAULT_SO_TIMEOUT = 30000; //ms


	public ConfigManager()
	{
		//Set default config
		defaultHttpClientConfig = new HttpClientConfig();

		initHttpClientConfig();
	}

	/**
	 * Method to initialize HttpClientConfig
	 */
	private void initHttpClientConfig()
	{
		defaultHttpClientConfig.setConnMaxTotal(DEFAULT_CONN_MAXTOTAL);
		defaultHttpClientConfig.setConnMaxPerRoute(DEFAULT_CONN_MAXPERROUTE);
		defaultHttpClientConfig.setConnTimeout(DEFAULT_CONN_TIMEOUT);
		defaultHttpClientConfig.setConnIdleTimeout(DEFAULT_CONN_IDLETIMEOUT);
		defaultHttpClientConfig.setSocketTimeout(DEFAULT_SO_TIMEOUT);

		// Each new manager starts with its own empty cookie store; clones taken on update share or
		// copy it according to HttpClientConfig.clone.
		defaultHttpClientConfig.setCookieStore(new BasicCookieStore());
	}

	/**
	 * Method to retrieve the current HttpClientConfig.
	 *
	 * @return current HttpClientConfig Object
	 */
	public HttpClientConfig getHttpClientConfig()
	{
		return defaultHttpClientConfig;
	}





	/**
	 * Method to update the ConfigManager.HttpClientConfig object with latest set of HttpClientConfig.
	 *
	 * @param bundleProperties to be updated to the current HTTP client configuration.
	 * @throws ConfigurationException
	 */
	public void updateHttpClientConfig(Dictionary<String, Object> bundleProperties) throws ConfigurationException
	{
		// A null dictionary leaves the current config untouched; otherwise the copy must be taken
		// before any setter runs so the config handed out earlier is not modified.
		if (bundleProperties != null)
		{
			// Replaces the field with a clone, so callers holding the previous object keep their
			// old values while later steps write to the new one.
			copyClientConfig();
			setMaxConnections(bundleProperties);
			setTimeouts(bundleProperties);
			setAuth(bundleProperties);
		}
	}

	private void setAuth(Dictionary<String, Object> bundleProperties)
			throws ConfigurationException {

		// The key is optional; when absent the previous enabled flag carries over. Any value is
		// read via toString, so only a case-insensitive "true" enables auth.
		if (bundleProperties.get(PROPKEY_PC_AUTH_ENABLED)!=null){
			boolean authEnabled = Boolean.parseBoolean(bundleProperties.get(PROPKEY_PC_AUTH_ENABLED).toString());
			defaultHttpClientConfig.setPredixCloudAuthEnabled(authEnabled);
		}
	}

	private void setTimeouts(Dictionary<String, Object> bundleProperties) {

		// Keys absent from the dictionary resolve through the Configuration interface, so these
		// values can differ from the DEFAULT_ constants used at construction.
		HttpClientImpl.Configuration newConfig =
				Configurable.createConfigurable(HttpClientImpl.Configuration.class, bundleProperties);
		//set the values
		defaultHttpClientConfig.setConnTimeout(newConfig.connTimeout());
		defaultHttpClientConfig.setConnIdleTimeout(newConfig.connIdleTimeout());
		defaultHttpClientConfig.setSocketTimeout(newConfig.socketTimeout());
	}

	/**
	 * This method sets the max total and max per route connections of the current HttpClientConfig
	 * from the bundle properties.
	 * @param bundleProperties
	 * @throws ConfigurationException 
	 */
	private void setMaxConnections(Dictionary<String, Object> bundleProperties) throws ConfigurationException
	{
		// Builds a second view over the same dictionary; max total and max per route are applied
		// independently, with no check that per route stays below total.
		HttpClientImpl.Configuration newConfig =
				Configurable.createConfigurable(HttpClientImpl.Configuration.class, bundleProperties);
		//set the values
		defaultHttpClientConfig.setConnMaxTotal(newConfig.connMaxTotal());
		defaultHttpClientConfig.setConnMaxPerRoute(newConfig.connMaxPerRoute());

	}



	/**
	 * Make a copy of the current HttpClientConfig so a new HttpClientConfig can be set independent of 
	 * the current active config. 
	 */
	private void copyClientConfig() throws ConfigurationException 
	{
		//make a copy of the currently active config so you can override some values without affecting the active config
		try {
			// A failed clone is rethrown as ConfigurationException, and the update then stops with
			// no values applied.
			defaultHttpClientConfig = (HttpClientConfig) defaultHttpClientConfig.clone();
		} 
		catch (CloneNotSupportedException ee){
			String emsg = _resource.getString("ConnectionManager.clone.error");
			throw new ConfigurationException("", emsg, ee);
		}
	}

}
