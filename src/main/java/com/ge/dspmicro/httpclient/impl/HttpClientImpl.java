/*
 * Declares the bnd metatype of the client's configuration. Each method of the nested interface
 * names one property by a ConfigManager key. Its default is the matching ConfigManager constant,
 * used when the property is not given.
 */
package com.ge.dspmicro.httpclient.impl;

import aQute.bnd.annotation.metatype.Meta;

/**
 * The HTTP client; holds the keys and defaults of its configuration.
 */
public class HttpClientImpl {

	/**
	 * The "" + prefix turns each int default into the String that deflt takes, while keeping it a
	 * compile-time constant.
	 */
	static interface Configuration {
		@Meta.AD(id = ConfigManager.PROPKEY_CONN_MAXTOTAL, required = false, deflt = "" + ConfigManager.DEFAULT_CONN_MAXTOTAL)
		public int connMaxTotal();

		@Meta.AD(id = ConfigManager.PROPKEY_CONN_MAXPERROUTE, required = false, deflt = "" + ConfigManager.DEFAULT_CONN_MAXPERROUTE)
		public int connMaxPerRoute();

		@Meta.AD(id = ConfigManager.PROPKEY_CONN_TIMEOUT, required = false, deflt = "" + ConfigManager.DEFAULT_CONN_TIMEOUT)
		public int connTimeout();

		@Meta.AD(id = ConfigManager.PROPKEY_CONN_IDLETIMEOUT, required = false, deflt = "" + ConfigManager.DEFAULT_CONN_IDLETIMEOUT)
		public int connIdleTimeout();

		@Meta.AD(id = ConfigManager.PROPKEY_SO_TIMEOUT, required = false, deflt = "" + ConfigManager.DEFAULT_SO_TIMEOUT)
		public int socketTimeout();
	}
}
