package com.ge.dspmicro.httpclient.api;

/**
 * Thrown when the token endpoint answers with an OAuth2 error.
 */
public class OAuth2Exception extends Exception {

	private static final long serialVersionUID = 1L;

	private final OAuthErrorResponse errorResponse;

	public OAuth2Exception(OAuthErrorResponse errorResponse) {
		// The message is "error: description", for example "invalid_grant: The assertion has
		// expired"; a null response throws NullPointerException here.
		super(errorResponse.getError() + ": " + errorResponse.getErrorDescription());
		this.errorResponse = errorResponse;
	}

	public OAuthErrorResponse getErrorResponse() {
		return errorResponse;
	}
}
