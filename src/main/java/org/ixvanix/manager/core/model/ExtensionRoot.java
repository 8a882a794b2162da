/*
 * Holds the JAXB-bound extensionSDK root, whose extension child elements fill the extensions list
 * and whose version attribute fills version. One lazily created instance is shared through
 * getInstance.
 */
package org.ixvanix.manager.core.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is maps all extension property by supported version.
 * 
 */
@XmlRootElement(name = "extensionSDK")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExtensionRoot {
	@XmlElement(name = "extension")
	private ArrayList<ExtensionInformation> extensions = new ArrayList<ExtensionInformation>();

	/**
	 * With no name given, JAXB maps this field to an attribute named version.
	 */
	@XmlAttribute
	private String version;

	private static ExtensionRoot extRoot;

	private ExtensionRoot() {

	}

	public ArrayList<ExtensionInformation> getExtensions() {
		return extensions;
	}

	public void setExtensions(ArrayList<ExtensionInformation> extensions) {
		this.extensions = extensions;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Creates the instance on the first call only; every later call returns that same object, so
	 * changes made through the setters are visible to all callers.
	 */
	public static ExtensionRoot getInstance() {
		if (extRoot == null) {
			extRoot = new ExtensionRoot();
		}
		return extRoot;
	}
}
