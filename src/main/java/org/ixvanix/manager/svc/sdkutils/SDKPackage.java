/*
 * Holds one package's properties as plain fields for Gson to write into a snapshot, with the field
 * names serving as the JSON keys. PackageInfoJSON fills it from a Package, using the installed
 * copy when one exists, and adds the installed and updateable flags it computes.
 */
package org.ixvanix.manager.svc.sdkutils;

import java.util.List;

public class SDKPackage {
	private String name;
	/**
	 * The package's version object turned into text with toString.
	 */
	private String version;
	/**
	 * Filled from the package's OS collection, as a list of its own.
	 */
	private List<String> os;
	private String buildHostOs;
	/**
	 * Filled from the package's dependent package names; the build and source lists below come
	 * from its build and sourced dependencies.
	 */
	private List<String> installDependency;
	private List<String> buildDependency;
	private List<String> sourceDependency;
	private String attribute;
	private String sha256;
	/**
	 * The package size turned into text with toString.
	 */
	private String size;
	/**
	 * Set from the package's file name.
	 */
	private String path;
	private String label;
	private String description;
	private String maintainer;
	private String formattedDescription;
	/**
	 * Whether the package manager reports the package as installed; when true, the other fields
	 * describe the installed copy.
	 */
	private boolean installed;
	/**
	 * Result of PackageInfoJSON.isUpdateable, which applies its own rule to meta packages.
	 */
	private boolean updateable;
	private boolean metaPkg;
	/**
	 * Written under the JSON key isExtension, while its accessors are named isExtension and
	 * setExtension.
	 */
	private boolean isExtension;
	/**
	 * This and the extension fields below are copied unchanged from the package's extension
	 * getters.
	 */
	private String extName;
	private String extPlatform;
	private String extProfile;
	private String extSubProfile;
	private String extDevelopEnv;
	private String extPath;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<String> getOs() {
		return os;
	}

	public void setOs(List<String> os) {
		this.os = os;
	}

	public String getBuildHostOs() {
		return buildHostOs;
	}

	public void setBuildHostOs(String buildHostOs) {
		this.buildHostOs = buildHostOs;
	}

	public List<String> getInstallDependency() {
		return installDependency;
	}

	public void setInstallDependency(List<String> installDependency) {
		this.installDependency = installDependency;
	}

	public List<String> getBuildDependency() {
		return buildDependency;
	}

	public void setBuildDependency(List<String> buildDependency) {
		this.buildDependency = buildDependency;
	}

	public List<String> getSourceDependency() {
		return sourceDependency;
	}

	public void setSourceDependency(List<String> sourceDependency) {
		this.sourceDependency = sourceDependency;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getSha256() {
		return sha256;
	}

	public void setSha256(String sha256) {
		this.sha256 = sha256;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMaintainer() {
		return maintainer;
	}

	public void setMaintainer(String maintainer) {
		this.maintainer = maintainer;
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public boolean isUpdateable() {
		return updateable;
	}

	public void setUpdateable(boolean updateable) {
		this.updateable = updateable;
	}

	public boolean isMetaPkg() {
		return metaPkg;
	}

	public void setMetaPkg(boolean metaPkg) {
		this.metaPkg = metaPkg;
	}

	public boolean isExtension() {
		return isExtension;
	}

	public void setExtension(boolean isExtension) {
		this.isExtension = isExtension;
	}

	public String getFormattedDescription() {
		return formattedDescription;
	}

	public void setFormattedDescription(String formattedDescription) {
		this.formattedDescription = formattedDescription;
	}

	public String getExtName() {
		return extName;
	}

	public void setExtName(String extName) {
		this.extName = extName;
	}

	public String getExtPlatform() {
		return extPlatform;
	}

	public void setExtPlatform(String extPlatform) {
		this.extPlatform = extPlatform;
	}

	public String getExtProfile() {
		return extProfile;
	}

	public void setExtProfile(String extProfile) {
		this.extProfile = extProfile;
	}

	public String getExtSubProfile() {
		return extSubProfile;
	}

	public void setExtSubProfile(String extSubProfile) {
		this.extSubProfile = extSubProfile;
	}

	public String getExtDevelopEnv() {
		return extDevelopEnv;
	}

	public void setExtDevelopEnv(String extDevelopEnv) {
		this.extDevelopEnv = extDevelopEnv;
	}

	public String getExtPath() {
		return extPath;
	}

	public void setExtPath(String extPath) {
		this.extPath = extPath;
	}
}
