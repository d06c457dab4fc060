// Stand-in for the device's client identity and enrollment service (outside code): takes its identity from its
// settings (authMode, clientId, clientSecret, tokenUrl, enrolled) and signs JWT assertions with the client secret.
// In the container its settings are the configuration of PID stubs.clientidentity; a change of enrolled posts
// com/ge/dspmicro/device/ClientIdentity/ENROLLED or UNENROLLED through Event Admin.
package stubs;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;

@Component(name = "stubs.clientidentity", configurationPolicy = ConfigurationPolicy.require)
public class ClientIdentityStub implements IClientIdentity {

	private static final String TOPIC = "com/ge/dspmicro/device/ClientIdentity/";
	private volatile Map<String, ?> settings = Collections.emptyMap();
	private EventAdmin eventAdmin;

	@Reference
	public void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	@Activate
	public void activate(Map<String, ?> properties) {
		settings = properties;
	}

	@Modified
	public void modified(Map<String, ?> properties) {
		boolean wasEnrolled = isEnrolled();
		settings = properties;
		if (isEnrolled() != wasEnrolled) {
			eventAdmin.postEvent(new Event(TOPIC + (isEnrolled() ? "ENROLLED" : "UNENROLLED"), (Map<String, ?>) null));
		}
	}

	private String setting(String key) {
		Object value = settings.get(key);
		return value == null ? null : value.toString();
	}

	@Override
	public URL getOAuthTokenURL() {
		try {
			return setting("tokenUrl") == null ? null : new URL(setting("tokenUrl"));
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public String getClientId() {
		return setting("clientId");
	}

	@Override
	public char[] getClientSecret() {
		return setting("clientSecret").toCharArray();
	}

	@Override
	public boolean isEnrolled() {
		return Boolean.parseBoolean(setting("enrolled"));
	}

	@Override
	public AuthMode getAuthMode() {
		return AuthMode.valueOf(setting("authMode"));
	}

	/**
	 * @return a JWT signed HS256 with the client secret, issued by the client for the token URL, valid five minutes
	 */
	@Override
	public String constructJWTBearerToken() {
		long now = System.currentTimeMillis() / 1000;
		String header = TokenEndpoint.base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
		String claims = "{\"iss\":" + TokenEndpoint.quote(getClientId()) + ",\"sub\":" + TokenEndpoint.quote(getClientId())
				+ ",\"aud\":" + TokenEndpoint.quote(setting("tokenUrl")) + ",\"iat\":" + now + ",\"exp\":" + (now + 300)
				+ ",\"jti\":\"" + UUID.randomUUID() + "\"}";
		String signed = header + '.' + TokenEndpoint.base64Url(claims.getBytes(StandardCharsets.UTF_8));
		return signed + '.' + TokenEndpoint.sign(signed, new String(getClientSecret()));
	}
}
