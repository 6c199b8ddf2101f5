/*
 * Singleton that looks up keys in the properties Configurator.load() returns, calling load again
 * on every lookup.
 */
package com.meltano.config;

import com.meltano.soa.util.Configurator;

/**
 * 读取 sysconfig/soa.prop 中的配置
 */
public class ConfigManager {
	private static final ConfigManager instance = new ConfigManager();

	public static ConfigManager getInstance() {
		return instance;
	}

	public String getConfigValue(String key) {
		return Configurator.load().getProperty(key);
	}
}
