/*
 * Loads messages.properties from the classpath root on the first lookup, then answers every lookup
 * from that cached Properties object.
 */
package com.lannetra.server.utils;

import java.util.Properties;

public final class PropertiesUtil {
	private static final String CONF_DIR = "messages.properties";
	private static Properties pro;
	private static String path = "";

	private PropertiesUtil() {

	}

	public static String getProperty(final String name) {
		if(pro!=null){
			return pro.getProperty(name);
		}
		try {
			path = "/" + CONF_DIR;
			// The object is created before load, so a failed load leaves pro empty: lookups return
			// null and no reload is tried.
			pro = new Properties();
			pro.load(PropertiesUtil.class.getResourceAsStream(path));
		} catch (Exception e) {
			logger(e);
		}
		return pro.getProperty(name);
	}

	private static void logger(Exception e) {
	}
}
