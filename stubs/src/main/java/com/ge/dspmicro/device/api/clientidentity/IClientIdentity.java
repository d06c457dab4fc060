// Stand-in for the device's client identity API (outside code): only the members this bundle calls.
package com.ge.dspmicro.device.api.clientidentity;

import java.net.URL;

/**
 * The device's identity towards the cloud and its enrollment.
 */
public interface IClientIdentity {

	URL getOAuthTokenURL();

	String getClientId();

	char[] getClientSecret();

	String constructJWTBearerToken();

	boolean isEnrolled();

	AuthMode getAuthMode();
}
