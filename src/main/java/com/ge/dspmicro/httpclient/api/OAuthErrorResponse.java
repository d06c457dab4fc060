/*
 * Jackson binds a token endpoint's error JSON to this object. error and error_description fill the
 * two fields, and any other keys are skipped.
 */
package com.ge.dspmicro.httpclient.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Error answer of an OAuth2 token endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthErrorResponse {

	@JsonProperty("error")
	private String error;
	@JsonProperty("error_description")
	private String errorDescription;

	public String getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}
}
