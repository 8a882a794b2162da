/*
 * JAXB fills both fields directly, since access is by field; only getters exist, so the values
 * stay as read.
 */
package org.ixvanix.manager.core.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One alternative image, an "alternative" element under "alternativeRoot".
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AlternativeInformation {
	private String name;
	private String path;

	public AlternativeInformation() {
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}
}
