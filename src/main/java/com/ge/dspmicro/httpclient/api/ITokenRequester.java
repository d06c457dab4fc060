package com.ge.dspmicro.httpclient.api;

import java.util.Collection;

import org.apache.http.HttpException;

/**
 * Service that requests OAuth2 access tokens for the device.
 */
public interface ITokenRequester {

	/**
	 * Requests an access token with no scope.
	 */
	OAuthSuccessResponse requestAccessToken() throws OAuth2Exception, HttpException;

	/**
	 * Requests an access token for the given scopes.
	 */
	OAuthSuccessResponse requestAccessToken(Collection<String> scopes) throws OAuth2Exception, HttpException;
}
