/*
 * Wraps a repository string and a list of name/value properties, and reads its name, date and id
 * by searching that list for the keys name, time and id. clone gives a copy with its own list of
 * cloned properties.
 */
package org.ixvanix.manager.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Distribution class includes name, date, ID.
 * 
 */
public class Distribution implements Cloneable {
	private final static String FIELD_NAME = "name";
	private final static String FIELD_DATE = "time";
	private final static String FIELD_ID = "id";
	private String repository = "";
	private List<Property> mProperties;

	public Distribution(String repo, List<Property> properties) {
		this.repository = repo;
		this.mProperties = properties;
	}

	/**
	 * mProperties must be non-null here; each cloned property keeps its original index, so the
	 * copy lists them in the same order.
	 */
	public Object clone() throws CloneNotSupportedException {
		Distribution distribution = (Distribution) super.clone();
		distribution.mProperties = new ArrayList<Property>();
		for (int i = 0; i < mProperties.size(); i++) {
			distribution.mProperties.add(i,
					mProperties.get(i).clone());
		}
		return distribution;
	}

	public String getName() {
		return getValue(FIELD_NAME);
	}

	public String getDate() {
		return getValue(FIELD_DATE);
	}

	public String getID() {
		return getValue(FIELD_ID);
	}

	/**
	 * Linear search that returns the first property whose name equals the key, so with repeated
	 * names the earliest one wins.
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

	public String getRepository() {
		return repository;
	}

	/**
	 * A missing key gives null rather than an empty string, so getName, getDate, getID and
	 * toString can all return null.
	 */
	private String getValue(String key) {
		Property property = getProperty(key);
		if(property == null)
			return null;
		
		return property.getValue();
	}
	
	public String toString()
	{
		return getName();
	}
}
