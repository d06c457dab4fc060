package com.ge.dspmicro.httpclient.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Looks up the HTTP client's messages by key in its resource file.
 */
public class HttpClientResources {

	private static final HttpClientResources _instance = new HttpClientResources();

	/**
	 * Loads "messages" from this class's package; if it is missing, creating the shared instance
	 * fails, so the class cannot be used.
	 */
	private final ResourceBundle bundle = ResourceBundle.getBundle(HttpClientResources.class.getPackage().getName() + ".messages");

	public static HttpClientResources getInstance() {
		return _instance;
	}

	public String getString(String key) {
		// An unknown key throws MissingResourceException.
		return bundle.getString(key);
	}

	/**
	 * @return the message for the key with its {0}, {1}... placeholders filled by the arguments
	 */
	public String getString(String key, Object... args) {
		// MessageFormat treats single quotes as escapes, so a message must double a quote to show
		// it.
		return MessageFormat.format(bundle.getString(key), args);
	}
}
