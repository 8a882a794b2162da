package org.ixvanix.manager.pkg;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.model.Property;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.NetworkUtil;

/**
 * One package: one section of a package list or of the installed list. The properties are kept as
 * read, so the installed list can be written back unchanged.
 */
public class Package {
	public enum ProfileType { NONE, MOBILE, WEARABLE, TV }

	private static final String FIELD_PACKAGE = "Package"; //$NON-NLS-1$
	private static final String FIELD_LABEL = "Label"; //$NON-NLS-1$
	private static final String FIELD_VERSION = "Version"; //$NON-NLS-1$
	private static final String FIELD_OS = "OS"; //$NON-NLS-1$
	private static final String FIELD_BUILD_HOST_OS = "Build-host-os"; //$NON-NLS-1$
	private static final String FIELD_MAINTAINER = "Maintainer"; //$NON-NLS-1$
	private static final String FIELD_ATTRIBUTE = "Attribute"; //$NON-NLS-1$
	private static final String FIELD_INSTALL_DEPENDENCY = "Install-dependency"; //$NON-NLS-1$
	private static final String FIELD_BUILD_DEPENDENCY = "Build-dependency"; //$NON-NLS-1$
	private static final String FIELD_SOURCE_DEPENDENCY = "Source-dependency"; //$NON-NLS-1$
	private static final String FIELD_CONFLICTS = "Conflicts"; //$NON-NLS-1$
	private static final String FIELD_PATH = "Path"; //$NON-NLS-1$
	private static final String FIELD_SHA256 = "SHA256"; //$NON-NLS-1$
	private static final String FIELD_SIZE = "Size"; //$NON-NLS-1$
	private static final String FIELD_UNCOMPRESSED_SIZE = "Uncompressed-size"; //$NON-NLS-1$
	private static final String FIELD_DESCRIPTION = "Description"; //$NON-NLS-1$
	private static final String FIELD_INSTALL_SCRIPT = "Install-script"; //$NON-NLS-1$
	private static final String FIELD_REMOVE_SCRIPT = "Remove-script"; //$NON-NLS-1$
	private static final String FIELD_PREREQUISITES = "Prerequisites"; //$NON-NLS-1$
	private static final String FIELD_LICENSE = "License"; //$NON-NLS-1$
	private static final String FIELD_POPUP = "Popup"; //$NON-NLS-1$
	private static final String FIELD_ORDER = "Order"; //$NON-NLS-1$
	private static final String FIELD_PREVENT_INSTALL = "Prevent-install"; //$NON-NLS-1$
	private static final String FIELD_SELECT_GROUP = "Select-group"; //$NON-NLS-1$
	private static final String FIELD_PROFILE = "Profile"; //$NON-NLS-1$
	private static final String FIELD_ADVANCED = "Advanced"; //$NON-NLS-1$
	private static final String FIELD_EXTENSION_PARENT = "Extension-parent"; //$NON-NLS-1$
	private static final String FIELD_ORIGIN = "Origin"; //$NON-NLS-1$
	private static final String FIELD_EXTENSION_SERVER = "Extension-server"; //$NON-NLS-1$
	private static final String FIELD_EXTENSION_NAME = "Extension-name"; //$NON-NLS-1$
	private static final String FIELD_EXTENSION_PLATFORM = "Extension-platform"; //$NON-NLS-1$
	private static final String FIELD_EXTENSION_PROFILE = "Extension-profile"; //$NON-NLS-1$
	private static final String FIELD_EXTENSION_SUB_PROFILE = "Extension-sub-profile"; //$NON-NLS-1$
	private static final String FIELD_EXTENSION_DEV_ENV = "Extension-dev-env"; //$NON-NLS-1$
	private static final String FIELD_EXTENSION_PATH = "Extension-path"; //$NON-NLS-1$

	private static final Logger logger = Log.getLogger(Package.class);

	private final ArrayList<Property> properties;
	private URL baseURL = null;

	/**
	 * The base URL is restored from the "Origin" property when there is one.
	 */
	public Package(List<Property> properties) {
		// Copies the list but shares the Property objects. setValue on an existing key also
		// changes the caller's Property.
		this.properties = new ArrayList<Property>(properties);
		String origin = getValue(FIELD_ORIGIN);
		// A malformed Origin only logs a warning. baseURL stays null and getURL() returns null.
		if (origin != null && !origin.isEmpty()) {
			try {
				baseURL = new URL(origin);
			} catch (MalformedURLException e) {
				logger.warn("Invalid origin of " + getPackageName() + ": " + origin); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * The properties as they are written to the installed list.
	 */
	public ArrayList<Property> getProperties() {
		return properties;
	}

	private String getValue(String key) {
		for (Property prop : properties) {
			// Keys match ignoring case; if a key repeats, the first one wins.
			if (prop.getName().equalsIgnoreCase(key)) {
				return prop.getValue();
			}
		}
		return null;
	}

	private void setValue(String key, String value) {
		for (Property prop : properties) {
			if (prop.getName().equalsIgnoreCase(key)) {
				prop.setValue(value);
				return;
			}
		}
		// New keys go at the end, so the existing order is kept when written back.
		properties.add(new Property(key, value));
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private ArrayList<String> getList(String key) {
		ArrayList<String> result = new ArrayList<String>();
		String value = getValue(key);
		if (value != null) {
			// "a, b,,c " gives [a, b, c].
			for (String item : value.split(",")) { //$NON-NLS-1$
				if (!item.trim().isEmpty()) {
					result.add(item.trim());
				}
			}
		}
		return result;
	}

	private long getLong(String key) {
		String value = getValue(key);
		// Missing, blank or non-numeric values give 0.
		if (isEmpty(value)) {
			return 0;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			logger.warn("Invalid " + key + " of " + getPackageName() + ": " + value); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return 0;
		}
	}

	public String getPackageName() {
		return getValue(FIELD_PACKAGE);
	}

	/**
	 * Falls back to the package name when there is no label.
	 */
	public String getLabel() {
		String label = getValue(FIELD_LABEL);
		return isEmpty(label) ? getPackageName() : label;
	}

	public PackageVersion getVersion() {
		return new PackageVersion(getValue(FIELD_VERSION));
	}

	public ArrayList<String> getOS() {
		return getList(FIELD_OS);
	}

	public String getBuildHostOS() {
		return getValue(FIELD_BUILD_HOST_OS);
	}

	public String getMaintainer() {
		return getValue(FIELD_MAINTAINER);
	}

	public String getAttribute() {
		return getValue(FIELD_ATTRIBUTE);
	}

	public boolean isMeta() {
		String attribute = getAttribute();
		// "root" and "meta" both count, ignoring case and surrounding spaces.
		return attribute != null && (attribute.trim().equalsIgnoreCase("root") //$NON-NLS-1$
				|| attribute.trim().equalsIgnoreCase("meta")); //$NON-NLS-1$
	}

	/**
	 * The names of the packages this one needs to be installed (Install-dependency).
	 */
	public ArrayList<String> getDependentPackageNames() {
		return getList(FIELD_INSTALL_DEPENDENCY);
	}

	public ArrayList<String> getBuildDependency() {
		return getList(FIELD_BUILD_DEPENDENCY);
	}

	public ArrayList<String> getSourcedDependency() {
		return getList(FIELD_SOURCE_DEPENDENCY);
	}

	public ArrayList<String> getConflictPackageNames() {
		return getList(FIELD_CONFLICTS);
	}

	/**
	 * The archive path relative to the base URL.
	 */
	public String getFileName() {
		String path = getValue(FIELD_PATH);
		// A blank Path counts as no archive, which the downloader treats as a package with no
		// files.
		return isEmpty(path) ? null : path.trim();
	}

	public URL getBaseURL() {
		return baseURL;
	}

	/**
	 * Also stored as the "Origin" property, so it survives in the installed list.
	 */
	public void setBaseURL(URL baseURL) {
		this.baseURL = baseURL;
		// null clears only the field. The Origin property stays, so a Package rebuilt from these
		// properties gets the old origin back.
		if (baseURL != null) {
			setValue(FIELD_ORIGIN, baseURL.toString());
		}
	}

	/**
	 * Base URL + "/" + Path; null without a base URL or a path.
	 */
	public URL getURL() {
		if (baseURL == null || getFileName() == null) {
			return null;
		}
		try {
			return new URL(NetworkUtil.getURL(baseURL.toString(), getFileName()));
		} catch (MalformedURLException e) {
			logger.throwing(e);
			return null;
		}
	}

	public String getSHA256() {
		return getValue(FIELD_SHA256);
	}

	public Long getPackageSize() {
		// Never null; 0 when Size is missing or invalid.
		return getLong(FIELD_SIZE);
	}

	public long getUncompressedPackageSize() {
		return getLong(FIELD_UNCOMPRESSED_SIZE);
	}

	/**
	 * The description on one line.
	 */
	public String getDescription() {
		String description = getValue(FIELD_DESCRIPTION);
		// Only '\n' is replaced: "a\nb" gives "a b", and a '\r' stays.
		return description == null ? null : description.replace('\n', ' ');
	}

	/**
	 * The description with its line breaks.
	 */
	public String getFormattedDescription() {
		return getValue(FIELD_DESCRIPTION);
	}

	public String getInstallScript() {
		return getValue(FIELD_INSTALL_SCRIPT);
	}

	public String getRemoveScript() {
		return getValue(FIELD_REMOVE_SCRIPT);
	}

	public String getPrerequisites() {
		return getValue(FIELD_PREREQUISITES);
	}

	public boolean hasLicense() {
		return !isEmpty(getLicense());
	}

	public String getLicense() {
		return getValue(FIELD_LICENSE);
	}

	public boolean hasPopup() {
		return !isEmpty(getPopup());
	}

	public String getPopup() {
		return getValue(FIELD_POPUP);
	}

	public int getOrder() {
		// The long is cast to int, so values outside the int range wrap, e.g. 4294967297 gives 1.
		return (int) getLong(FIELD_ORDER);
	}

	public String getPrevenInstall() {
		return getValue(FIELD_PREVENT_INSTALL);
	}

	public ArrayList<String> getSelectedGroupNames() {
		return getList(FIELD_SELECT_GROUP);
	}

	public ProfileType getProfileType() {
		String profile = getValue(FIELD_PROFILE);
		if (!isEmpty(profile)) {
			for (ProfileType type : ProfileType.values()) {
				// Matched ignoring case, e.g. "tv" gives TV. A missing or unknown profile gives
				// NONE.
				if (type.name().equalsIgnoreCase(profile.trim())) {
					return type;
				}
			}
		}
		return ProfileType.NONE;
	}

	public boolean isAdvanced() {
		String advanced = getValue(FIELD_ADVANCED);
		// Only "true", ignoring case; "yes" or "1" gives false.
		return advanced != null && advanced.trim().equalsIgnoreCase("true"); //$NON-NLS-1$
	}

	public String getExtensionParent() {
		return getValue(FIELD_EXTENSION_PARENT);
	}

	public boolean isExtensionPackage() {
		// A blank server id means the package is not an extension package.
		return !isEmpty(getExtensionServer());
	}

	/**
	 * The id of the extension repository the package comes from; null for other packages.
	 */
	public String getExtensionServer() {
		return getValue(FIELD_EXTENSION_SERVER);
	}

	public void setExtensionServer(String extensionId) {
		setValue(FIELD_EXTENSION_SERVER, extensionId);
	}

	public String getExtensionName() {
		return getValue(FIELD_EXTENSION_NAME);
	}

	public String getExtensionPlatform() {
		return getValue(FIELD_EXTENSION_PLATFORM);
	}

	public String getExtensionProfile() {
		return getValue(FIELD_EXTENSION_PROFILE);
	}

	public String getExtensionSubProfile() {
		return getValue(FIELD_EXTENSION_SUB_PROFILE);
	}

	public String getExtensionDevEnv() {
		return getValue(FIELD_EXTENSION_DEV_ENV);
	}

	public String getExtensionPath() {
		return getValue(FIELD_EXTENSION_PATH);
	}

	@Override
	public int hashCode() {
		// By name only, to stay consistent with equals.
		String name = getPackageName();
		return name == null ? 0 : name.hashCode();
	}

	/**
	 * Packages are equal when their names are: a repository package and its installed copy are the
	 * same package.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Package)) {
			return false;
		}
		String name = getPackageName();
		// Versions are not compared. Two packages without a name are equal only when they are the
		// same object.
		return name != null && name.equals(((Package) obj).getPackageName());
	}

	@Override
	public String toString() {
		return getPackageName() + "(" + getVersion() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
