/*
 * Wraps a snapshot's name/value properties and reads its type, name, path and time by key. The
 * time string is parsed into a Date, and compareTo orders snapshots by that Date. Equality depends
 * only on the name, and clone copies the property list, cloning each property.
 */
package org.ixvanix.manager.core.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.util.Log;

public class Snapshot implements Comparable<Snapshot>, Cloneable {
	private final static String FIELD_TYPE = "type";
	private final static String FIELD_NAME = "name";
	private final static String FIELD_PATH = "path";
	private final static String FIELD_TIME = "time";

	private List<Property> mProperties;

	private static final Logger logger = Log.getLogger(Snapshot.class);

	public Snapshot(List<Property> properties) {
		this.mProperties = properties;
	}

	public Object clone() throws CloneNotSupportedException {
		Snapshot snapshot = (Snapshot) super.clone();
		snapshot.mProperties = new ArrayList<Property>();
		for (int i = 0; i < mProperties.size(); i++) {
			snapshot.mProperties.add(i, mProperties.get(i).clone());
		}

		return snapshot;
	}

	public String getType() {
		return getValue(FIELD_TYPE);
	}

	public String getName() {
		return getValue(FIELD_NAME);
	}

	public String getPath() {
		return getValue(FIELD_PATH);
	}

	public Date getTime() {
		Date date = null;

		String strDate = getValue(FIELD_TIME);
		if (strDate != null) {
			// Pads a shorter value on the right with zeros to the 17 characters of
			// yyyyMMddHHmmssSSS; for example, a 14-digit value gains three trailing zeros, so its
			// milliseconds read as 000.
			strDate = String.format("%-17s", strDate).replace(' ', '0'); //$NON-NLS-1$

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS"); //$NON-NLS-1$

			try {
				date = sdf.parse(strDate);
			} catch (ParseException e) {
				logger.error("Snapshot time attribute is not SimpleDateFormat."); //$NON-NLS-1$
			}
		}

		return date;
	}

	/**
	 * Returns the first property whose name equals the key, or null when none matches.
	 */
	private Property getProperty(String key) {
		for (Property prop : mProperties) {
			if (prop.getName().equals(key))
				return prop;
		}
		return null;
	}

	public List<Property> getProperties() {
		return mProperties;
	}

	public void setProperties(List<Property> properties) {
		this.mProperties = properties;
	}

	private String getValue(String key) {
		Property property = getProperty(key);
		if (property == null) {
			return null;
		}

		return property.getValue();
	}

	public String toString() {
		return getName();
	}

	public boolean equals(Object arg) {

		if (arg != null) {
			// Equal only when the other snapshot's name is non-null and matches this name, so two
			// unnamed snapshots never compare equal.
			String argName = ((Snapshot) arg).getName();
			if (argName != null && argName.equals(this.getName())) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Newer snapshots sort first. Snapshots with a missing or unreadable time sort after those
	 * with one, and equal to each other.
	 */
	public int compareTo(Snapshot snapshot) {
		Date time = this.getTime();
		Date argTime = snapshot.getTime();

		if (argTime == null || time == null) {
			// Example: this time null and argTime set gives 1 - 0 = 1, so this snapshot sorts
			// after; both null gives 1 - 1 = 0.
			return (time == null ? 1 : 0) - (argTime == null ? 1 : 0);
		} else {
			// The arguments are reversed so that a later time sorts first.
			return argTime.compareTo(time);
		}
	}

	public int hashCode() {
		assert false : "hashCode not designed"; //$NON-NLS-1$
		return 42;
	}
}
