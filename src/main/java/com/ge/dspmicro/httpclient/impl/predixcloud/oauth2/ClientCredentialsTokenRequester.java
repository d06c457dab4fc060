/*
 * Requests OAuth2 access tokens with the client-credentials grant. It reads the client id and
 * secret from the client identity service, sends them in an HTTP Basic Authorization header with
 * grant_type=client_credentials, and hands the request to the inherited requestToken, which posts
 * it to the token URL taken from that service.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud.oauth2;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.OAuth2Exception;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;
import com.prosyst.util.encode.Base64;

import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpException;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.osgi.services.HttpClientBuilderFactory;

/**
 * This class is the request provider  the token request using the client credentials scheme
 */

public class ClientCredentialsTokenRequester extends AbstractTokenRequester {

	/**
	 * Asked for the id and secret on every token request, so each request uses the values current
	 * at that moment.
	 */
	private IClientIdentity clientIdentityService;

	/**
	 * Constructor for ClientCredentialsTokenRequester
	 *
	 * @param clientIdentityService
	 * @param sslContext
	 * @param httpClientBuilderFactory
	 * @param connTimeout
	 * @param socketTimeout
	 */
	public ClientCredentialsTokenRequester(IClientIdentity clientIdentityService, SSLContext sslContext,
										   HttpClientBuilderFactory httpClientBuilderFactory, int connTimeout,
										   int socketTimeout) {
		// The token URL is read only once, here, so later changes to it in the service do not
		// reach this requester.
		super(clientIdentityService.getOAuthTokenURL(), sslContext, httpClientBuilderFactory, connTimeout, socketTimeout);
		this.clientIdentityService = clientIdentityService;
	}

	@Override
	public OAuthSuccessResponse requestAccessToken(Collection<String> scopes) throws OAuth2Exception, HttpException  {
		//Convert the secret to the format required to send to Predix
		String clientSecret = new String(clientIdentityService.getClientSecret());
		String clientId = clientIdentityService.getClientId();
		// Encodes "id:secret" as Base64 using the platform default charset, and trims whitespace
		// from the result.
		String basicHeader = new String(Base64.encode((clientId + ':' + clientSecret).getBytes(), -1)).trim();

		BasicHeader header = new BasicHeader("Authorization", "Basic " + basicHeader);
		
		
		BasicNameValuePair pair = new BasicNameValuePair ("grant_type","client_credentials"); 


		return requestToken(Collections.singletonList(header), Collections.singletonList(pair), scopes);
	}

	@Override
	public OAuthSuccessResponse requestAccessToken() throws OAuth2Exception, HttpException  {		
		// With null scopes, requestToken adds no scope parameter to the body.
		return requestAccessToken(null);
	}
}
