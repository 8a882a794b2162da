/*
 * Wraps package entries keyed by name, so Gson writes them inside a single sdkPackages object.
 */
package org.ixvanix.manager.svc.sdkutils;

import java.util.Map;

public class SDKPackageMap {

	private Map<String, SDKPackage> sdkPackages;

	public Map<String, SDKPackage> getSdkPackages() {
		return sdkPackages;
	}

	public void setSdkPackages(Map<String, SDKPackage> sdkPackages) {
		this.sdkPackages = sdkPackages;
	}
}
