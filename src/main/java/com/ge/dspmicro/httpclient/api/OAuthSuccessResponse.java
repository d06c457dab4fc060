/*
 * Jackson fills this object from a token endpoint's success JSON, mapping the snake_case keys to
 * the five annotated fields and skipping unknown keys. Only getters are declared.
 */
package com.ge.dspmicro.httpclient.api;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Successful answer of an OAuth2 token endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthSuccessResponse {

	@JsonProperty("access_token")
	private String accessToken;
	@JsonProperty("token_type")
	private String tokenType;
	/**
	 * A primitive long, so a response without expires_in gives 0 rather than null.
	 */
	@JsonProperty("expires_in")
	private long expiresIn;
	@JsonProperty("scope")
	private String scope;
	@JsonProperty("jti")
	private String jti;

	public String getAccessToken() {
		return accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public String getScope() {
		return scope;
	}

	public String getJti() {
		return jti;
	}
}
