// Stand-in for the cloud's OAuth2 token endpoint, a server outside this project: a small working one on the
// JDK's HTTP server, listening on 127.0.0.1. Run it with: java stubs/src/main/java/stubs/TokenEndpoint.java PORT ID:SECRET...
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Grants client-credentials and JWT-bearer (HS256, signed with the client's secret) token requests of known clients.
 */
public class TokenEndpoint implements HttpHandler {

	public static final String JWT_BEARER_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:jwt-bearer";

	private final Map<String, String> secretsByClientId;

	public TokenEndpoint(Map<String, String> secretsByClientId) {
		this.secretsByClientId = secretsByClientId;
	}

	/**
	 * Starts an endpoint for the given clients on 127.0.0.1; port 0 takes a free port.
	 */
	public static HttpServer start(int port, Map<String, String> secretsByClientId) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new TokenEndpoint(secretsByClientId));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> clients = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] idAndSecret = args[i].split(":", 2);
			clients.put(idAndSecret[0], idAndSecret[1]);
		}
		HttpServer server = start(Integer.parseInt(args[0]), clients);
		System.out.println("Token endpoint listening on http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/token");
	}

	/**
	 * @return the Base64url HMAC-SHA256 of the data with the secret, the signature of an HS256 JWT
	 */
	public static String sign(String data, String secret) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return base64Url(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String base64Url(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}

	public static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		for (String pair : (body.hasNext() ? body.next() : "").split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			if (nameAndValue.length == 2) {
				form.put(URLDecoder.decode(nameAndValue[0], "UTF-8"), URLDecoder.decode(nameAndValue[1], "UTF-8"));
			}
		}

		String grantType = form.get("grant_type");
		if ("client_credentials".equals(grantType)) {
			if (!basicCredentialsValid(exchange.getRequestHeaders().getFirst("Authorization"))) {
				respond(exchange, 401, error("invalid_client", "Unknown client or wrong secret"));
				return;
			}
		} else if (JWT_BEARER_GRANT_TYPE.equals(grantType)) {
			String problem = assertionProblem(form.get("assertion"));
			if (problem != null) {
				respond(exchange, 400, error("invalid_grant", problem));
				return;
			}
		} else {
			respond(exchange, 400, error("unsupported_grant_type", "Unsupported grant type: " + grantType));
			return;
		}
		String scope = form.containsKey("scope") ? form.get("scope") : "";
		respond(exchange, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"bearer\",\"expires_in\":3600,\"jti\":\""
				+ UUID.randomUUID() + "\",\"scope\":" + quote(scope) + "}");
	}

	private boolean basicCredentialsValid(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return false;
		}
		String[] idAndSecret = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		return idAndSecret.length == 2 && idAndSecret[1].equals(secretsByClientId.get(idAndSecret[0]));
	}

	/**
	 * @return why the JWT assertion is refused, or null when it is signed by its issuer's secret and not expired
	 */
	private String assertionProblem(String assertion) {
		String[] parts = assertion == null ? new String[0] : assertion.split("\\.");
		String claims;
		try {
			claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			claims = null;
		}
		if (parts.length != 3 || claims == null) {
			return "The assertion is not a signed JWT";
		}
		// This stub checks only the issuer's HMAC signature and exp. It ignores aud and sub,
		// unlike RFC 7523, under which the server must reject an assertion that lacks sub or whose
		// aud does not identify it.
		String secret = secretsByClientId.get(claim(claims, "\"iss\"\\s*:\\s*\"([^\"]*)\""));
		if (secret == null || !sign(parts[0] + '.' + parts[1], secret).equals(parts[2])) {
			return "The assertion is not signed by its issuer";
		}
		String expiry = claim(claims, "\"exp\"\\s*:\\s*(\\d+)");
		if (expiry == null || Long.parseLong(expiry) < System.currentTimeMillis() / 1000) {
			return "The assertion has expired";
		}
		return null;
	}

	private static String claim(String claims, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(claims);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static String error(String error, String description) {
		return "{\"error\":" + quote(error) + ",\"error_description\":" + quote(description) + "}";
	}

	private static void respond(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		// No Cache-Control: no-store header is set here, although RFC 6749 requires one on a
		// successful token response.
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
