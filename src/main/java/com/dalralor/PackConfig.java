package com.dalralor;

public class PackConfig {

	/**
	 * Returns the type for which the package is configured
	 * @return the package type
	 */
	static public int getType() {
		// Fixed value; this package always reports type 2.
		return 2;
	}
}
