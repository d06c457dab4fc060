/*
 * Unit tests of the two requester kinds against the in-process token endpoint, outside OSGi. The
 * requester helper builds a ClientIdentityStub from plain settings. It picks
 * JwtBearerTokenRequester for JWT and ClientCredentialsTokenRequester otherwise. Each gets the JDK
 * default SSL context and 5000 for both numeric arguments. The tests check that granted scopes
 * come back and that each kind of failure surfaces as its own exception type.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.httpclient.api.HttpWithStatusCodeException;
import com.ge.dspmicro.httpclient.api.ITokenRequester;
import com.ge.dspmicro.httpclient.api.OAuth2Exception;
import com.ge.dspmicro.httpclient.api.OAuthSuccessResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpException;
import org.apache.http.impl.client.HttpClientBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ClientIdentityStub;
import stubs.SslContextFactoryStub;
import stubs.TokenEndpoint;

public class TokenRequesterTest {

	private static HttpServer endpoint;
	private static String tokenUrl;

	@BeforeClass
	public static void startEndpoint() throws IOException {
		// One endpoint on a free port serves the whole class and knows only client device with
		// secret secret. Each test picks its outcome through the secret or URL it passes.
		endpoint = TokenEndpoint.start(0, Collections.singletonMap("device", "secret"));
		tokenUrl = "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/oauth/token";
	}

	@AfterClass
	public static void stopEndpoint() {
		endpoint.stop(0);
	}

	private static ITokenRequester requester(String authMode, String secret, String url) {
		Map<String, Object> settings = new HashMap<>();
		settings.put("authMode", authMode);
		settings.put("clientId", "device");
		settings.put("clientSecret", secret);
		// With a null url, tokenUrl stays unset, so the identity reports no token URL.
		if (url != null) {
			settings.put("tokenUrl", url);
		}
		ClientIdentityStub identity = new ClientIdentityStub();
		identity.activate(settings);
		SSLContext sslContext = new SslContextFactoryStub().createClientSSLContext();
		return "JWT".equals(authMode) ? new JwtBearerTokenRequester(identity, sslContext, HttpClientBuilder::create, 5000, 5000)
				: new ClientCredentialsTokenRequester(identity, sslContext, HttpClientBuilder::create, 5000, 5000);
	}

	private static void assertToken(OAuthSuccessResponse token, String scope) {
		assertNotNull(token.getAccessToken());
		assertEquals("bearer", token.getTokenType());
		assertEquals(scope, token.getScope());
	}

	@Test
	public void clientCredentialsGetsATokenForTheScopes() throws Exception {
		// The endpoint echoes the scope parameter, so "read write" shows the requester sends the
		// two scopes space-separated.
		assertToken(requester("CLIENT_CREDENTIALS", "secret", tokenUrl).requestAccessToken(Arrays.asList("read", "write")), "read write");
	}

	@Test
	public void jwtBearerGetsATokenForTheScopes() throws Exception {
		assertToken(requester("JWT", "secret", tokenUrl).requestAccessToken(Collections.singletonList("read")), "read");
	}

	@Test
	public void failuresEndInTheirExceptions() throws Exception {
		// With client credentials, a wrong secret makes the endpoint answer 401 invalid_client.
		// That surfaces as an exception carrying the status code, not as OAuth2Exception.
		assertEquals(401, assertThrows(HttpWithStatusCodeException.class,
				() -> requester("CLIENT_CREDENTIALS", "wrong", tokenUrl).requestAccessToken()).getStatusCode());
		// With JWT, a wrong secret breaks the signature. The endpoint's 400 invalid_grant body
		// then becomes an OAuth2Exception.
		assertEquals("invalid_grant", assertThrows(OAuth2Exception.class,
				() -> requester("JWT", "other", tokenUrl).requestAccessToken()).getErrorResponse().getError());

		// Comparing classes requires a plain HttpException here, not one of its subclasses.
		assertEquals(HttpException.class, assertThrows(HttpException.class,
				() -> requester("CLIENT_CREDENTIALS", "secret", null).requestAccessToken()).getClass());
		int closedPort;
		// Binding a socket and then closing it leaves a port with no listener. The request is
		// refused, and the IOException is kept as the cause.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		HttpException refused = assertThrows(HttpException.class,
				() -> requester("JWT", "secret", "http://127.0.0.1:" + closedPort + "/oauth/token").requestAccessToken());
		assertTrue(refused.getCause() instanceof IOException);
	}
}
