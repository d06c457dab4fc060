// Stand-in for the device's client identity API (outside code).
package com.ge.dspmicro.device.api.clientidentity;

/**
 * How the device proves its identity to the token endpoint.
 */
public enum AuthMode {
	JWT, CLIENT_CREDENTIALS
}
