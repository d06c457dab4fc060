// Stand-in for a device-management agent (outside code): a bundle of its own that registers a service under
// this name and logs when it starts, so that an update of its bundle can be seen.
package com.proximetry.osgiagent.api;

import org.slf4j.LoggerFactory;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;

@Component(provide = DevicesFacade.class, immediate = true)
public class DevicesFacade {

	@Activate
	public void activate() {
		LoggerFactory.getLogger(DevicesFacade.class).info("Device-management agent started");
	}
}
