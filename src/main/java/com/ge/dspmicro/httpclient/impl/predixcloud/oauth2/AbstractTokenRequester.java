package com.ge.dspmicro.httpclient.impl.predixcloud.oauth2;

import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.api.OAuth2Exception;
import com.ge.dspmicro.httpclient.api.OAuthErrorResponse;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;
import com.ge.dspmicro.httpclient.impl.HttpClientResources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for Token Requester
 * <p>
 * Requests a Token of Predix CLoud
 */

public abstract class AbstractTokenRequester  implements ITokenRequester {

	private URL oauthTokenURL;
	private SSLContext sslContext;
	private HttpClientBuilderFactory httpClientBuilderFactory;
	private CloseableHttpClient client;
	private int connTimeout;
	private int socketTimeout;
	
	private final static HttpClientResources _resources = HttpClientResources.getInstance();
	private static Logger _logger = LoggerFactory.getLogger(AbstractTokenRequester.class);
	

	private static final ObjectMapper _mapper =  new ObjectMapper();

	/**
	 * Constructor for AbstractTokenRequester
	 *
	 * @param oauthTokenURL
	 * @param sslContext
	 * @param httpClientBuilderFactory
	 * @param connTimeout
	 * @param socketTimeout
	 */

	public AbstractTokenRequester(URL oauthTokenURL, SSLContext sslContext,
								  HttpClientBuilderFactory httpClientBuilderFactory, int connTimeout,
								  int socketTimeout) {
		this.oauthTokenURL = oauthTokenURL;
		this.sslContext = sslContext;
		this.httpClientBuilderFactory = httpClientBuilderFactory;
		this.connTimeout = connTimeout;
		this.socketTimeout = socketTimeout;
	}

	/**
	 * Destroy to clear the Httpclient
	 */
	public void destroy() {
		clearHttpClient();
	}

	/**
	 * Function to request a token from Predix Cloud
	 *
	 * @param headers
	 * @param params
	 * @param scopes
	 * @return OAuthSuccessResponse
	 */
	protected OAuthSuccessResponse requestToken(Collection<Header> headers, Collection<NameValuePair> params, Collection<String> scopes)
			throws OAuth2Exception, HttpException {
		// Sanity check
		if (oauthTokenURL == null) {
			// Checked before building anything so a missing URL fails fast with HttpException
			// rather than a null pointer.
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_url_not_configured"));
		}

		//Create Request
		HttpPost postRequest = new HttpPost(oauthTokenURL.toString());

		// set the headers
		if (headers!=null) {
			postRequest.setHeaders(headers.toArray(new Header[headers.size()]));
		}

		//Build the body
		EntityBuilder entityBuilder = EntityBuilder.create();
		//Add scope parameters to the token request
		List<NameValuePair> paramsWithScope = (params==null ? new ArrayList<>() : new ArrayList<> (params));

		// Add the scope (may be null if no scopes are requested)
		if (scopes != null && !scopes.isEmpty()) {
			String scopeString = createScopeString(scopes);

			if (_logger.isDebugEnabled()) {
				_logger.debug("Requesting access token with scopes: "+scopeString);
			}

			paramsWithScope.add(new BasicNameValuePair("scope", scopeString));
		}

		entityBuilder.setParameters(paramsWithScope);
		postRequest.addHeader("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());

		HttpEntity bodyParams = entityBuilder.build();
		postRequest.setEntity(bodyParams);

		//final ref for the privileged action
		final CloseableHttpClient httpClient = getHttpClient();

		
		RequestConfig config = RequestConfig.custom()
			    .setConnectTimeout(this.connTimeout)
			    .setSocketTimeout(this.socketTimeout)
			    .setConnectionRequestTimeout(connTimeout)
			    .build();

		postRequest.setConfig(config);

		OAuthSuccessResponse tokenResponse = null;

		//Do the post
		try {
			//execute via priv block
			try (CloseableHttpResponse response = AccessController.doPrivileged
					(new PrivilegedExceptionAction<CloseableHttpResponse>() {
						@Override
						public CloseableHttpResponse run() throws Exception {
							return httpClient.execute(postRequest);
						}
					})) {
				tokenResponse = parseStringResponse(response);
			}
		} catch (PrivilegedActionException pae) {
			// The client is discarded after any execution failure so the next request builds a
			// fresh one.
			clearHttpClient();	//dump client in case it's in a bad state

			//If an exception was thrown, unwrap it
			Exception exToUse = (pae.getException()==null ? pae : pae.getException());

			//rethrow networking exceptions from request

			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.token_request_error"), exToUse);
		} catch (IOException ioex) {
			//This is not a fatal error, but will be logged.
			_logger.error("CloseableHttpResponse.close() failed", ioex);
		}

		return tokenResponse;
	}


	private String createScopeString(Collection<String> scopes) {
		StringBuilder scopeString = new StringBuilder();
		for(String scope : scopes) {
			scopeString.append(scope).append(' ');
		}
		// Drops the trailing separator, e.g. "read write " becomes "read write". Callers only pass
		// non-empty collections; an empty one would make the index -1.
		return scopeString.substring(0, scopeString.length() - 1);
	}

	private OAuthSuccessResponse parseStringResponse(HttpResponse response) throws OAuth2Exception, HttpException {
		int httpStatusCode = response.getStatusLine().getStatusCode();

		// Deal with HTTP errors
		if (httpStatusCode != 200 && httpStatusCode != 400) {
			throw new HttpWithStatusCodeException(_resources.getString("OAuth2TokenInterceptor.authentication_failed", httpStatusCode),
					httpStatusCode);
		}

		//Unmarshall as success message only
		OAuthSuccessResponse successResponse = null;

		try {
			try (InputStream contentStream = response.getEntity().getContent()) {
				if (httpStatusCode == 200) {
					successResponse = _mapper.readValue(contentStream, OAuthSuccessResponse.class);
				} else if (httpStatusCode == 400) {
					// A 400 is parsed as an OAuth error body and always ends in OAuth2Exception,
					// never a return value.
					OAuthErrorResponse errorJson = _mapper.readValue(contentStream, OAuthErrorResponse.class);

					if (_logger.isDebugEnabled()) {
						String prettyError = _mapper.writerWithDefaultPrettyPrinter().writeValueAsString(errorJson);
						_logger.debug("Error response received from OAuth server. Contents:\n"+prettyError);
					}

					//Throw specific exception for service to handle
					throw new OAuth2Exception(errorJson);
				}
			}
		} catch (IOException ie) {
			throw new HttpException(_resources.getString("OAuth2TokenInterceptor.bad_token_response"), ie);
		}

		return successResponse;
	}

	/**
	 * Lazily created and synchronized so concurrent callers share one client; clearHttpClient
	 * resets it for rebuild.
	 */
	protected synchronized CloseableHttpClient getHttpClient() {
		if (client == null) {
			//Client setup
			client =  
					httpClientBuilderFactory.newBuilder()
					.setSSLContext(sslContext)
					.setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier())
					.setMaxConnTotal(1)
					.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
					.build();          
		}
		
		return client;
	}

	/**
	 * Only synch'ed for thread safety
	 **/
	protected synchronized void clearHttpClient() {
		//Should close automatically, but just in case ensure it is done
		try {
			if (client != null) {
				client.close();
			}
		} catch (IOException ie) {
				// Non-issue
		}

		// Reset even if close failed so getHttpClient always builds a fresh client afterwards.
		client = null;
	}
}
