/*
 * End-to-end test that boots an embedded Felix framework and installs every jar in
 * target/felix/bundle except gogo and fileinstall, plus the httpclient bundle. It then drives
 * enrollment through Configuration Admin. A local token endpoint is started, and the client
 * identity is written unenrolled. The enrolled flag is then flipped to make the ITokenRequester
 * service appear, work and disappear. The checks poll through await rather than asserting at once.
 * Services are reached by name and their methods through reflection.
 */
package com.ge.dspmicro.httpclient.impl.predixcloud.oauth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import stubs.TokenEndpoint;

/**
 * Runs the packaged bundles (target/felix/bundle and target/httpclient.jar) in an embedded Felix.
 */
public class TokenRequesterRegistrationIT {

	private static final String REQUESTER = "com.ge.dspmicro.httpclient.api.ITokenRequester";

	/**
	 * Polls up to 100 times, 100 ms apart (about ten seconds), then returns the condition's final
	 * value, so false means it never held within that time.
	 */
	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Looks a service up by name without the class-space check, as the test's classes are not the bundles' ones.
	 */
	private static ServiceReference<?> service(BundleContext context, String name) {
		try {
			ServiceReference<?>[] references = context.getAllServiceReferences(name, null);
			// Takes the first reference when several are registered, and null when none is.
			return references == null ? null : references[0];
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Test
	public void enrollingRegistersAWorkingRequesterAndUnenrollingWithdrawsIt() throws Exception {
		HttpServer endpoint = TokenEndpoint.start(0, Collections.singletonMap("device", "secret"));
		Map<String, String> properties = new HashMap<>();
		// Cleaning the cache on first init keeps bundles left by an earlier run from being reused.
		properties.put(Constants.FRAMEWORK_STORAGE, "target/it-felix-cache");
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// The system bundle exports org.osgi.service.cm at 1.6. The bundles then share the
		// ConfigurationAdmin class the test casts to.
		properties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6");
		Framework framework = new FrameworkFactory().newFramework(properties);
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			List<Bundle> bundles = new ArrayList<>();
			for (File jar : new File("target/felix/bundle").listFiles()) {
				if (!jar.getName().matches(".*(gogo|fileinstall).*")) {
					bundles.add(context.installBundle(jar.toURI().toString()));
				}
			}
			Bundle httpclient = context.installBundle(new File("target/httpclient.jar").toURI().toString());
			bundles.add(httpclient);
			// Every bundle is installed before any is started, so dependencies among them can
			// resolve whatever order the directory lists them in.
			for (Bundle bundle : bundles) {
				bundle.start();
			}

			ConfigurationAdmin configurationAdmin = context.getService(context.getServiceReference(ConfigurationAdmin.class));
			Dictionary<String, Object> identity = new Hashtable<>();
			identity.put("authMode", "CLIENT_CREDENTIALS");
			identity.put("clientId", "device");
			identity.put("clientSecret", "secret");
			identity.put("tokenUrl", "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/oauth/token");
			identity.put("enrolled", "false");
			// The location "?" is a multi-location that any bundle may use, so the identity stub's
			// bundle can take this configuration.
			Configuration identityConfiguration = configurationAdmin.getConfiguration("stubs.clientidentity", "?");
			identityConfiguration.update(identity);
			Configuration requesterConfiguration = configurationAdmin.getConfiguration(TokenRequesterRegistration.SERVICE_PID, "?");
			requesterConfiguration.update(new Hashtable<>(Collections.singletonMap(TokenRequesterRegistration.SERVICE_PID + ".connection.timeout", "5000")));
			Bundle agent = service(context, "com.proximetry.osgiagent.api.DevicesFacade").getBundle();
			// The agent bundle's last-modified time before enrollment. It is expected to grow
			// later, showing that enrolling updated that bundle.
			long agentStarted = agent.getLastModified();
			// The component is up, with the identity not yet enrolled.
			assertTrue(await(() -> service(context, "org.osgi.service.event.EventHandler") != null));
			assertNull(service(context, REQUESTER));
			assertTrue(await(() -> httpclient.getLocation().equals(requesterConfiguration.getBundleLocation())));

			// Switching enrolled to true makes the identity stub post an ENROLLED event, after
			// which the requester is expected to register.
			identity.put("enrolled", "true");
			identityConfiguration.update(identity);
			assertTrue(await(() -> service(context, REQUESTER) != null));
			assertEquals("CLIENT_CREDENTIALS", service(context, REQUESTER).getProperty("authmode"));
			Object requester = context.getService(service(context, REQUESTER));
			// Reflection is used because the requester's classes come from the bundle's class
			// loader, not from the test's.
			Object token = requester.getClass().getMethod("requestAccessToken", Collection.class).invoke(requester, Collections.singletonList("read"));
			assertNotNull(token.getClass().getMethod("getAccessToken").invoke(token));
			assertEquals("read", token.getClass().getMethod("getScope").invoke(token));
			assertTrue(await(() -> agent.getLastModified() > agentStarted));

			identity.put("enrolled", "false");
			identityConfiguration.update(identity);
			assertTrue(await(() -> service(context, REQUESTER) == null));
		} finally {
			// waitForStop caps the wait at ten seconds. The endpoint is stopped only after the
			// framework.
			framework.stop();
			framework.waitForStop(10000);
			endpoint.stop(0);
		}
	}
}
