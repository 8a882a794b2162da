/*
 * Name and value pair read from a property section; the name is fixed after construction, only the
 * value can change, and clone builds a new pair holding the same two strings.
 */
package org.ixvanix.manager.core.model;

/**
 * One "name : value" entry of a property file section.
 */
public class Property implements Cloneable {
	private String name;
	private String value;

	public Property(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public Property clone() {
		return new Property(name, value);
	}

	@Override
	public String toString() {
		return name + " : " + value; //$NON-NLS-1$
	}
}
