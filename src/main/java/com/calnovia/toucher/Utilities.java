package com.calnovia.toucher;

/**
 * Builds preference keys that are scoped to a class, so that two components can keep flags of the
 * same name apart.
 */
public class Utilities {

	public static String getKey(Class<?> owner, String key) {
		return owner.getName() + key;
	}
}
