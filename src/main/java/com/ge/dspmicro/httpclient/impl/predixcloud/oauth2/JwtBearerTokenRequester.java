package com.ge.dspmicro.httpclient.impl.predixcloud.oauth2;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.OAuth2Exception;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.osgi.services.HttpClientBuilderFactory;

/**
 * This class is the request provider for JWT tokens for Predix Cloud
 */

public class JwtBearerTokenRequester extends AbstractTokenRequester {

	private static final String JWT_BEARER_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";
	private static final String ASSERTION_PARAM = "assertion";

	private IClientIdentity clientIdentityService;

	/**
	 * Constructor for JWTBearer OAuth2 flow.
	 *
	 * @param clientIdentityService
	 * @param sslContext
	 * @param httpClientBuilderFactory
	 * @param connTimeout
	 * @param socketTimeout
	 */
	public JwtBearerTokenRequester(IClientIdentity clientIdentityService, SSLContext sslContext,
								   HttpClientBuilderFactory httpClientBuilderFactory, int connTimeout,
								   int socketTimeout) {
		super(clientIdentityService.getOAuthTokenURL(), sslContext, httpClientBuilderFactory, connTimeout, socketTimeout);
		this.clientIdentityService = clientIdentityService;
	}

	@Override
	public OAuthSuccessResponse requestAccessToken(Collection<String> scopes) throws OAuth2Exception, HttpException  {

		//Setup the body
		List<NameValuePair> params = new ArrayList<>();
		// The JWT bearer grant carries no Authorization header; identity is proven only by the
		// signed assertion.
		params.add(new BasicNameValuePair("grant_type", JWT_BEARER_GRANT_TYPE));

		//Construct the JWT Token
		String jwtToken = clientIdentityService.constructJWTBearerToken();
		params.add(new BasicNameValuePair(ASSERTION_PARAM, jwtToken));

		//Requests token with the given scopes
		return requestToken(null, params, scopes);
	}

	@Override
	public OAuthSuccessResponse requestAccessToken() throws OAuth2Exception, HttpException  {
		// Null scopes means no scope parameter is sent.
		return requestAccessToken(null);
	}

}
