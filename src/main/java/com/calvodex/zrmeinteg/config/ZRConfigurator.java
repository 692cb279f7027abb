/*
 * Tells whether the analytics integration is on, from the IntegrationStatus setting in
 * ZRConfiguration, through a lazily created shared instance.
 */
package com.calvodex.zrmeinteg.config;

/**
 * Whether the analytics integration is switched on.
 */
public class ZRConfigurator {

	private static ZRConfigurator configurator = null;

	public static ZRConfigurator getInstance() {
		if (configurator == null) {
			configurator = new ZRConfigurator();
		}
		return configurator;
	}

	public boolean getZRIntegrationStatus() throws Exception {
		// An unset value, or any value other than "true", reads as off.
		return Boolean.parseBoolean(ConfigurationInterface.getConfigDetails("IntegrationStatus"));
	}
}
