/*
 * Unit tests of ConfigManager's update path. Each test builds property dictionaries, passes them
 * to updateHttpClientConfig and reads the result back through getHttpClientConfig. Together they
 * pin down four rules. An update produces a new config and leaves the earlier object untouched. A
 * null dictionary is ignored. Absent numeric keys fall back to the defaults, not to the last
 * values set. The cloud-auth flag is parsed by the rules shown in the last test.
 */
package com.ge.dspmicro.httpclient.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.Test;

public class ConfigManagerTest {

	private final ConfigManager manager = new ConfigManager();

	/**
	 * Takes alternating keys and values; for example props("a", 1, "b", "x") gives {a=1, b=x}. An
	 * odd count throws ArrayIndexOutOfBoundsException when it reaches the last key.
	 */
	private static Dictionary<String, Object> props(Object... keysAndValues) {
		Dictionary<String, Object> props = new Hashtable<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			props.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return props;
	}

	@Test
	public void updateAppliesTheDictionaryToANewConfigAndLeavesTheOldOne() throws Exception {
		HttpClientConfig before = manager.getHttpClientConfig();
		// The values mix Strings with an Integer (25), so the manager must accept both forms for
		// numeric keys.
		manager.updateHttpClientConfig(props(ConfigManager.PROPKEY_CONN_MAXTOTAL, "50", ConfigManager.PROPKEY_CONN_MAXPERROUTE, 25,
				ConfigManager.PROPKEY_CONN_TIMEOUT, "1000", ConfigManager.PROPKEY_CONN_IDLETIMEOUT, "5",
				ConfigManager.PROPKEY_SO_TIMEOUT, "2000", ConfigManager.PROPKEY_PC_AUTH_ENABLED, "true"));

		HttpClientConfig after = manager.getHttpClientConfig();
		assertEquals(50, after.getConnMaxTotal());
		assertEquals(25, after.getConnMaxPerRoute());
		assertEquals(1000, after.getConnTimeout());
		assertEquals(5, after.getConnIdleTimeout());
		assertEquals(2000, after.getSocketTimeout());
		assertTrue(after.isPredixCloudAuthEnabled());
		// The new config keeps the same cookie store, so cookies survive a reconfiguration.
		assertSame(before.getCookieStore(), after.getCookieStore());

		assertEquals(ConfigManager.DEFAULT_CONN_MAXTOTAL, before.getConnMaxTotal());
		assertEquals(ConfigManager.DEFAULT_CONN_TIMEOUT, before.getConnTimeout());
		assertFalse(before.isPredixCloudAuthEnabled());
	}

	@Test
	public void nullChangesNothingAndAbsentKeysTakeTheDefaults() throws Exception {
		HttpClientConfig before = manager.getHttpClientConfig();
		manager.updateHttpClientConfig(null);
		assertSame(before, manager.getHttpClientConfig());

		// Non-default values are set first. The empty update that follows then proves that absent
		// keys reset to the defaults instead of keeping 7 and 9.
		manager.updateHttpClientConfig(props(ConfigManager.PROPKEY_CONN_MAXTOTAL, "7", ConfigManager.PROPKEY_CONN_IDLETIMEOUT, "9"));
		manager.updateHttpClientConfig(props());
		HttpClientConfig after = manager.getHttpClientConfig();
		assertEquals(ConfigManager.DEFAULT_CONN_MAXTOTAL, after.getConnMaxTotal());
		assertEquals(ConfigManager.DEFAULT_CONN_MAXPERROUTE, after.getConnMaxPerRoute());
		assertEquals(ConfigManager.DEFAULT_CONN_TIMEOUT, after.getConnTimeout());
		assertEquals(ConfigManager.DEFAULT_CONN_IDLETIMEOUT, after.getConnIdleTimeout());
		assertEquals(ConfigManager.DEFAULT_SO_TIMEOUT, after.getSocketTimeout());
	}

	@Test
	public void onlyTrueEnablesCloudAuthAndAnAbsentFlagCarriesOver() throws Exception {
		manager.updateHttpClientConfig(props(ConfigManager.PROPKEY_PC_AUTH_ENABLED, Boolean.TRUE));
		assertTrue(manager.getHttpClientConfig().isPredixCloudAuthEnabled());
		// Unlike the numeric settings, an absent flag carries over its previous value, true.
		manager.updateHttpClientConfig(props());
		assertTrue(manager.getHttpClientConfig().isPredixCloudAuthEnabled());
		// A string other than true, such as "yes", turns the flag off, while "TRUE" turns it on,
		// so the case of true does not matter.
		manager.updateHttpClientConfig(props(ConfigManager.PROPKEY_PC_AUTH_ENABLED, "yes"));
		assertFalse(manager.getHttpClientConfig().isPredixCloudAuthEnabled());
		manager.updateHttpClientConfig(props(ConfigManager.PROPKEY_PC_AUTH_ENABLED, "TRUE"));
		assertTrue(manager.getHttpClientConfig().isPredixCloudAuthEnabled());
	}
}
