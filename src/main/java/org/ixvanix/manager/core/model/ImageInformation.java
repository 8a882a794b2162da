/*
 * Loads name/value properties from the image.info file in a given directory and exposes the
 * origin, distribution and distribution id read from them. loadImageInfo builds the file path,
 * parses the file with PropertyParser when it exists, and passes the resulting sections to
 * loadFromProperties, which keeps only the first section's properties. The three values are stored
 * in static fields. The most recent successful load on any instance therefore decides what the
 * getters of every instance return. getValue looks properties up by exact name and returns an
 * empty string when none matches.
 */
package org.ixvanix.manager.core.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.config.PropertyParser;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.NetworkUtil;
import org.ixvanix.manager.util.PathUtil;

/**
 * This class contains a information.
 * 
 *         Information is read from the image.info file of an image.
 */
public class ImageInformation implements Cloneable {
	public static final String SDK_IMAGE_INFO_FILE = "image.info"; //$NON-NLS-1$
	public static final String FIELD_SDK_IMAGE_ORIGIN = "origin"; //$NON-NLS-1$
	public static final String FIELD_SDK_IMAGE_DISTRIBUTION = "distribution"; //$NON-NLS-1$
	public static final String FIELD_SDK_IMAGE_DISTRIBUTION_ID = "distribution_id"; //$NON-NLS-1$

	private ArrayList<Property> mProperties;
	private String infoFilePath = null;
	/**
	 * Static and shared by all instances; only loadFromProperties writes these fields, so
	 * setProperties alone leaves them unchanged.
	 */
	private static String origin = null;
	private static String distribution = null;
	private static String distributionID = null;

	private static final Logger logger = Log.getLogger(ImageInformation.class);

	/**
	 * mProperties stays null here, so getValue returns an empty string until setProperties or a
	 * load supplies a list.
	 */
	public ImageInformation() {
	}

	public ImageInformation(String path) {
		infoFilePath = path;

		mProperties = new ArrayList<Property>();
	}

	/**
	 * The static values are not per-instance and need no copying; a null property list stays null
	 * in the copy.
	 */
	public Object clone() throws CloneNotSupportedException {
		ImageInformation imageInfo = (ImageInformation) super.clone();
		if (mProperties == null)
			return imageInfo;
		imageInfo.mProperties = new ArrayList<Property>();
		for (int i = 0; i < mProperties.size(); i++) {
			imageInfo.mProperties
					.add(i, mProperties.get(i).clone());
		}

		return imageInfo;
	}

	/**
	 * Load the image information using PropertyParser.
	 * 
	 * @return boolean
	 */
	public boolean loadImageInfo() {
		List<PropertySection> propertySections = null;
		File imageInfoFile = new File(PathUtil.get(infoFilePath,
				SDK_IMAGE_INFO_FILE));

		// A missing file yields null sections, so loadFromProperties returns false without parsing
		// anything.
		if (imageInfoFile.exists() == false) {
			propertySections = null;
		} else {
			PropertyParser parser = new PropertyParser();
			propertySections = parser.readFromFile(imageInfoFile);
		}

		return loadFromProperties(propertySections);
	}

	/**
	 * Take the properties of the first section and read origin and distribution from them.
	 * 
	 * @param propertySections
	 *            Property section of image information.
	 * @return boolean
	 */
	private boolean loadFromProperties(List<PropertySection> propertySections) {
		if ((propertySections == null) || (propertySections.size() == 0)) {
			logger.trace("\t(propertySections == null) || (propertySections.size() == 0)"); //$NON-NLS-1$
			return false;
		}

		// Replaces the empty list from the constructor with the first section's list; any later
		// sections are ignored.
		setProperties(propertySections.get(0).getProperties());

		// A missing key stores an empty string here, not null, because getValue falls back to an
		// empty string.
		origin = getValue(FIELD_SDK_IMAGE_ORIGIN);
		distribution = getValue(FIELD_SDK_IMAGE_DISTRIBUTION);
		distributionID = getValue(FIELD_SDK_IMAGE_DISTRIBUTION_ID);

		return true;
	}

	public ArrayList<Property> getProperties() {
		return mProperties;
	}

	public void setProperties(ArrayList<Property> properties) {
		this.mProperties = properties;
	}

	/**
	 * Built from the shared static origin and distribution, so it reflects the latest load on any
	 * instance.
	 */
	public String getSDKImageInfo() {
		return NetworkUtil.getURL(origin, distribution);
	}

	public String getSDKImageOrigin() {
		return origin;
	}

	public String getSDKImageDistribution() {
		return distribution;
	}

	public String getSDKImageDistributionID() {
		return distributionID;
	}

	public String getValue(String key) {
		Property property = getProperty(key);
		if (property != null) {
			return property.getValue();
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	private Property getProperty(String key) {
		if (mProperties != null && key != null) {
			for (int i = 0; i < mProperties.size(); i++) {
				// Exact, case-sensitive match; the first property with the key is returned when
				// names repeat.
				if (key.compareTo(mProperties.get(i).getName()) == 0) {
					return mProperties.get(i);
				}
			}
		}
		return null;
	}
}
