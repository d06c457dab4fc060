// Stand-in for the device's security admin API (outside code): only the members this bundle calls.
package com.ge.dspmicro.security.admin.api;

public interface ISecurityUtils {

	/**
	 * Binds the configuration of the given PID to the bundle at the given location.
	 */
	void bindConfigurationToBundle(String pid, String location);
}
