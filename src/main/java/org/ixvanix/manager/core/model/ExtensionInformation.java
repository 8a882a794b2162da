/*
 * JAXB binds the fields directly, so each field not marked transient, the two booleans included,
 * maps to an element of the same name. An entry made in code starts with an empty name and
 * repository, while the other strings are null and the flags false. The error field is left out of
 * binding and holds only state from the current run, set after a failed load.
 */
package org.ixvanix.manager.core.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One extension repository, an "extension" element of extension_info.xml.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ExtensionInformation {
	private String id;
	private String name = "";
	private String repository = "";
	/**
	 * "server" or "file".
	 */
	private String repotype;
	private String vendor;
	private String description;
	private boolean activate;
	/**
	 * Kept as the raw string; nothing here parses it as a date.
	 */
	private String lastModifiedDate;
	private boolean defaultExtension;

	/**
	 * The last error of loading this repository; not written out.
	 */
	@XmlTransient
	private Exception error;

	/**
	 * JAXB needs this no-argument constructor to create an instance before it fills the fields.
	 */
	public ExtensionInformation() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public String getRepotype() {
		return repotype;
	}

	public void setRepotype(String repotype) {
		this.repotype = repotype;
	}

	public String getVendor() {
		return vendor;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Same flag as {@link #getActivateStatus()}.
	 */
	public boolean getActivate() {
		return activate;
	}

	public boolean getActivateStatus() {
		return activate;
	}

	public void setActivateStatus(boolean activate) {
		this.activate = activate;
	}

	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(String lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public boolean isDefaultExtension() {
		return defaultExtension;
	}

	public void setDefaultExtension(boolean defaultExtension) {
		this.defaultExtension = defaultExtension;
	}

	public Exception getError() {
		return error;
	}

	public void setError(Exception error) {
		this.error = error;
	}
}
