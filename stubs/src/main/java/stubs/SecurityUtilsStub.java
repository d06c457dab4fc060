// Stand-in for the device's security admin service (outside code): binds configurations through Configuration Admin.
package stubs;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import java.io.IOException;

import org.osgi.service.cm.ConfigurationAdmin;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

@Component
public class SecurityUtilsStub implements ISecurityUtils {

	private ConfigurationAdmin configurationAdmin;

	@Reference
	public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		this.configurationAdmin = configurationAdmin;
	}

	@Override
	public void bindConfigurationToBundle(String pid, String location) {
		try {
			configurationAdmin.getConfiguration(pid, null).setBundleLocation(location);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
