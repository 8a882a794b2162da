/*
 * Holds the repository settings as plain fields with defaults, so a ConfigFile is usable before or
 * without any file. load reads the file through PropertyParser and hands each key/value pair to
 * setValue, which keeps only the known keys and ignores the rest. saveConfig writes all eight
 * fields back as one section in a fixed order. configPath records the file last loaded or saved.
 */
package org.ixvanix.manager.core.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.model.Property;
import org.ixvanix.manager.core.model.PropertySection;
import org.ixvanix.manager.exception.ErrorController.ErrorCode;
import org.ixvanix.manager.exception.UMException;
import org.ixvanix.manager.util.Log;

/**
 * Repository settings of the installed SDK, kept in {@code <installed>/.info/repository.info}.
 */
public class ConfigFile implements Cloneable {
	/**
	 * Key names as they appear in the file; setValue matches them case-sensitively, and saveConfig
	 * writes them in this order.
	 */
	private static final String FIELD_REPOSITORY = "Repository";
	private static final String FIELD_DISTRIBUTION = "Distribution";
	private static final String FIELD_DISTRIBUTION_ID = "Distribution-id";
	private static final String FIELD_SNAPSHOT_PATH = "Snapshot-path";
	private static final String FIELD_INSTALLED_SNAPSHOT = "Installed-snapshot";
	private static final String FIELD_AUTO_UPDATE = "Auto-update";
	private static final String FIELD_SDK_IMAGE_ORIGIN = "SDK-image-origin";
	private static final String FIELD_RELEASE_NOTE_URL = "Release-note-url";

	private static final Logger logger = Log.getLogger(ConfigFile.class);

	/**
	 * Stays null until load is called with a non-null path or saveConfig succeeds.
	 */
	private String configPath = null;
	private String repository = "";
	private String distribution = "";
	private String distributionId = "";
	private String snapshotPath = "";
	private String installedSnapshot = "";
	/**
	 * Default kept when the file has no Auto-update key.
	 */
	private boolean autoUpdate = true;
	private String sdkImageOrigin = "";
	private String releaseNoteUrl = "";

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Only strings and a boolean: the shallow copy is already a deep one.
		return super.clone();
	}

	/**
	 * Loads the settings from the file. A null path loads nothing and keeps the defaults.
	 */
	public void load(String path) throws UMException {
		if (path == null) {
			return;
		}
		// Set before reading, so the path is recorded even when the read then fails with an
		// exception.
		configPath = path;

		List<PropertySection> sections = new PropertyParser().readFromFile(new File(path));
		// Null means the file is missing or unreadable. A readable file with no properties gives
		// an empty list, which is not an error and keeps every default.
		if (sections == null) {
			throw new UMException(ErrorCode.CANNOT_READ_FILE, path);
		}
		// Keys are applied in file order across all sections, so a key that appears twice keeps
		// its later value; a null value is stored as "".
		for (PropertySection section : sections) {
			for (Property property : section.getProperties()) {
				setValue(property.getName(), property.getValue() == null ? "" : property.getValue());
			}
		}
		logger.trace("\tLoaded " + path);
	}

	private void setValue(String name, String value) {
		if (FIELD_REPOSITORY.equals(name)) {
			repository = value;
		} else if (FIELD_DISTRIBUTION.equals(name)) {
			distribution = value;
		} else if (FIELD_DISTRIBUTION_ID.equals(name)) {
			distributionId = value;
		} else if (FIELD_SNAPSHOT_PATH.equals(name)) {
			snapshotPath = value;
		} else if (FIELD_INSTALLED_SNAPSHOT.equals(name)) {
			installedSnapshot = value;
		} else if (FIELD_AUTO_UPDATE.equals(name)) {
			// Any value other than "false", in any case, turns auto update on; for example "no" or
			// "" gives true.
			autoUpdate = !"false".equalsIgnoreCase(value);
		} else if (FIELD_SDK_IMAGE_ORIGIN.equals(name)) {
			sdkImageOrigin = value;
		} else if (FIELD_RELEASE_NOTE_URL.equals(name)) {
			releaseNoteUrl = value;
		}
	}

	/**
	 * Writes every setting to the file, creating it and its folders when needed.
	 */
	public void saveConfig(String path) throws UMException {
		ArrayList<Property> properties = new ArrayList<Property>();
		properties.add(new Property(FIELD_REPOSITORY, nonNull(repository)));
		properties.add(new Property(FIELD_DISTRIBUTION, nonNull(distribution)));
		properties.add(new Property(FIELD_DISTRIBUTION_ID, nonNull(distributionId)));
		properties.add(new Property(FIELD_SNAPSHOT_PATH, nonNull(snapshotPath)));
		properties.add(new Property(FIELD_INSTALLED_SNAPSHOT, nonNull(installedSnapshot)));
		// Written as "true" or "false", which setValue reads back to the same boolean.
		properties.add(new Property(FIELD_AUTO_UPDATE, Boolean.toString(autoUpdate)));
		properties.add(new Property(FIELD_SDK_IMAGE_ORIGIN, nonNull(sdkImageOrigin)));
		properties.add(new Property(FIELD_RELEASE_NOTE_URL, nonNull(releaseNoteUrl)));

		PropertySection section = new PropertySection();
		section.setProperties(properties);
		List<PropertySection> sections = new ArrayList<PropertySection>();
		sections.add(section);

		File file = new File(path);
		File parent = file.getAbsoluteFile().getParentFile();
		// Fails early with CANNOT_WRITE_FILE when the folder cannot be created, before anything is
		// written.
		if (parent != null && !parent.exists() && !parent.mkdirs()) {
			throw new UMException(ErrorCode.CANNOT_WRITE_FILE, path);
		}
		PropertyParser.writeToFile(sections, file);
		// Reached only when writeToFile did not throw, so configPath names a file that was
		// written.
		configPath = path;
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	public String getConfigPath() {
		return configPath;
	}

	/**
	 * @return comma-separated repository URLs, "" when unset (never null)
	 */
	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		// Maps null to "" so getRepository never returns null; the other setters store null as
		// given, and saveConfig writes such fields as "".
		this.repository = nonNull(repository);
	}

	public String getDistribution() {
		return distribution;
	}

	public void setDistribution(String distribution) {
		this.distribution = distribution;
	}

	public String getDistributionId() {
		return distributionId;
	}

	public void setDistributionId(String distributionId) {
		this.distributionId = distributionId;
	}

	public String getSnapshotPath() {
		return snapshotPath;
	}

	public void setSnapshotPath(String snapshotPath) {
		this.snapshotPath = snapshotPath;
	}

	public String getInstalledSnapshot() {
		return installedSnapshot;
	}

	public void setInstalledSnapshot(String installedSnapshot) {
		this.installedSnapshot = installedSnapshot;
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	public String getSDKImageOrigin() {
		return sdkImageOrigin;
	}

	public void setSDKImageOrigin(String sdkImageOrigin) {
		this.sdkImageOrigin = sdkImageOrigin;
	}

	public String getReleaseNoteUrl() {
		return releaseNoteUrl;
	}
}
