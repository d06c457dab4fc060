package com.ge.dspmicro.httpclient.api;

import org.apache.http.HttpException;

/**
 * An HTTP failure that keeps the status code the server answered with.
 */
public class HttpWithStatusCodeException extends HttpException {

	private static final long serialVersionUID = 1L;

	/**
	 * The status code of the refused answer, for example 401 when the token endpoint rejects the
	 * client's secret.
	 */
	private final int statusCode;

	public HttpWithStatusCodeException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
