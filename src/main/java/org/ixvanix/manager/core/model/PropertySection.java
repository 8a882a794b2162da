package org.ixvanix.manager.core.model;

import java.util.ArrayList;

/**
 * This class stores a list of information.
 * 
 */
public class PropertySection {
	private ArrayList<Property> mProperties;

	public void setProperties(ArrayList<Property> properties) {
		mProperties = properties;
	}

	public ArrayList<Property> getProperties() {
		return mProperties;
	}

	public String toString() {
		return "SECTION" + mProperties; //$NON-NLS-1$
	}
}
