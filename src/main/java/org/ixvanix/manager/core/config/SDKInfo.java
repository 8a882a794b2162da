package org.ixvanix.manager.core.config;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.model.Property;
import org.ixvanix.manager.core.model.PropertySection;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.PathUtil;

/**
 * Where the SDK is installed and where its user data and JDK are. The installed path is the parent
 * of the package manager folder; {@code <installed>/sdk.info} may override the data and JDK paths.
 */
public class SDKInfo {
	public static final String SDK_INFO_FILE = "sdk.info";
	private static final String FIELD_DATA_PATH = "Data-path";
	private static final String FIELD_JDK_PATH = "Jdk-path";
	private static final String DATA_PATH_SUFFIX = "-data";

	private static final Logger logger = Log.getLogger(SDKInfo.class);

	private String installedPath = "";
	private String sdkDataPath = "";
	private String jdkPath = "";

	/**
	 * Finds the installed path and reads sdk.info when it exists.
	 */
	public void init() {
		// Config.executablePath takes priority over the folder of the running jar.
		String managerDir = Config.executablePath;
		if (managerDir == null) {
			managerDir = PathUtil.getExecutableJarParentDir();
		}

		installedPath = "";
		if (managerDir != null && !managerDir.isEmpty()) {
			// getAbsoluteFile first, so a relative folder such as "manager" still has a parent.
			// "/opt/sdk/manager" gives the installed path "/opt/sdk".
			File parent = new File(managerDir).getAbsoluteFile().getParentFile();
			if (parent != null) {
				installedPath = parent.getAbsolutePath();
			}
		}
		logger.trace("\tSDK installed path => " + installedPath);

		// The default data path is a sibling of the installed folder: "/opt/sdk" gives
		// "/opt/sdk-data".
		sdkDataPath = installedPath.isEmpty() ? "" : installedPath + DATA_PATH_SUFFIX;
		// Reset, so a repeated init does not keep a JDK path from an earlier sdk.info.
		jdkPath = "";

		File sdkInfoFile = new File(PathUtil.get(installedPath, SDK_INFO_FILE));
		if (installedPath.isEmpty() || !sdkInfoFile.exists()) {
			return;
		}

		List<PropertySection> sections = new PropertyParser().readFromFile(sdkInfoFile);
		if (sections == null) {
			logger.error("Cannot read " + sdkInfoFile.getAbsolutePath());
			return;
		}
		for (PropertySection section : sections) {
			for (Property property : section.getProperties()) {
				String value = property.getValue();
				// Empty values keep the defaults. When a field appears more than once, in any
				// section, the last non-empty value wins.
				if (value == null || value.isEmpty()) {
					continue;
				}
				if (FIELD_DATA_PATH.equals(property.getName())) {
					sdkDataPath = value;
				} else if (FIELD_JDK_PATH.equals(property.getName())) {
					jdkPath = value;
				}
			}
		}
	}

	/**
	 * @return the SDK installed path, "" when unknown
	 */
	public String getInstalledPath() {
		return installedPath;
	}

	/**
	 * @return the SDK user data path
	 */
	public String getSdkDataPath() {
		return sdkDataPath;
	}

	/**
	 * @return the JDK path given in sdk.info, "" when none
	 */
	public String getJdkPath() {
		return jdkPath;
	}
}
