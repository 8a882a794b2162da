/*
 * Represents one node in a tree of installable items. Each node pairs a repository package with an
 * installed package and keeps the newer of the two as the recent package, which most getters read.
 * Parent and child links, set separately by the caller, form the tree. Leaf install states answer
 * questions about a whole subtree. Sizes, popups and licenses come from asking the PackageManager
 * about dependent packages. Equality and hashing follow the toString path, so a node's identity is
 * its chain of package names up to the root.
 */
package org.ixvanix.manager.pkg;

import java.util.ArrayList;
import java.util.Collection;

import org.ixvanix.manager.exception.ProgressLog;

/**
 * A class for handling Progress Bar item.
 */
public class Component implements Comparable<Component>{
	/**
	 * The constant and its message differ: INSTALL reads "Not installed" and UNINSTALL reads
	 * "Installed". getInstallStateMessage shows the message, not the constant name.
	 */
	public enum InstallState {
		INSTALL ("Not installed"), UPDATE("Update"),
		UNINSTALL("Installed"), INSTALLING ("Installing"), UPDATING("Updating"), UNINSTALLING("Uninstalling");

		private String msg = "";

		InstallState(String message) { msg = message; }
		public String getMessage() { return msg; }

	};

	private Component parent = null;
	private ArrayList<Component> children;
	/**
	 * Kept apart from children. setDependentComponents replaces this list wholesale, so the empty
	 * list made in the constructor is dropped once it is set.
	 */
	private ArrayList<Component> selGroupChildren;
	private InstallState installState = InstallState.INSTALL;
	private Package repoPackage;
	private Package installedPackage;
	private Package recentPackage; // repoPackage and installedPackage are holder, recentPackage should be used for most data.
	private Exception error = null;
	private boolean isConflict = false;
	private boolean isLicenseAgreed = false;
	private ArrayList<ProgressLog> logs;
	private PackageManager pkgmgr;
	
	/**
	 * recentPackage is worked out last, from the two package fields. If both repoPkg and
	 * installedPackage are null it stays null, and getters such as getDisplayName then throw
	 * NullPointerException. pkgmgr may be null for the size methods but not for the popup and
	 * license methods.
	 */
	public Component(PackageManager pkgmgr, Package repoPkg, Package installedPackage, InstallState state) {
		this.pkgmgr = pkgmgr;
		this.repoPackage = repoPkg;
		this.installedPackage = installedPackage;
		this.recentPackage = null; // Initialize after registering fields above

		this.installState = state;
		children = new ArrayList<Component>();
		selGroupChildren = new ArrayList<Component>();
		logs = new ArrayList<ProgressLog>();
		updateRecentPackage();
	}
	
	public String getDisplayName() {
		return recentPackage.getLabel();
	}
	
	public String getPackageName() {
		return recentPackage.getPackageName();
	}

	public String getLatestVersion() {
		return recentPackage.getVersion().toString();
	}
	
	/**
	 * Returns an empty string, not null, when nothing is installed.
	 */
	public String getInstalledVersion() {
		if(installedPackage != null)
			return installedPackage.getVersion().toString();
		
		return "";
		
	}
	/**
	 * Returns 0 when there is no manager. Otherwise it resolves the recent package's dependent
	 * names to packages and returns the manager's total for those that are installable.
	 */
	public Long getInstallSize() {
		if(pkgmgr == null)
			return (long) 0;
		long size = 0;
		Collection<String> dependentPackageNames = recentPackage.getDependentPackageNames();
		PackageSet p = pkgmgr.getPackagesByNames(dependentPackageNames);
		size = pkgmgr.getTotalSizeOfInstallablePackages(p, true);
		return size;
	}
	
	public Long getUninstallSize() {
		if(pkgmgr == null)
			return (long) 0;
		long size = 0;
		// Reads installedPackage, not recentPackage, so this needs an installed package or it
		// throws NullPointerException.
		Collection<String> dependentPackageNames = getInstalledPackage().getDependentPackageNames();
		PackageSet p = pkgmgr.getPackagesByNames(dependentPackageNames);
		size = pkgmgr.getTotalSizeOfRemovablePackages(p);
		return size;
	}
	
	/**
	 * Does not set the child's parent; callers must also call setParent on the child, or its
	 * toString and getRootComponent will not see this node.
	 */
	public void addChildItem(Component item) {		
		children.add(item);
	}
	
	/**
	 * Returns the live list, so changes made through it change this component.
	 */
	public ArrayList<Component> getChildren() {
		return children;
	}
	
	public boolean hasChildren() {
		return !getChildren().isEmpty();
	}
	
	public Component getParent() {
		return parent;
	}
	
	/**
	 * Walks up the parent chain recursively. A parent cycle would recurse until the stack
	 * overflows.
	 */
	public Component getRootComponent() {
		if(parent == null) return this;
		
		return parent.getRootComponent();
	}
	
	public void setRepoPackage(Package pkg) {
		this.repoPackage = pkg;
		updateRecentPackage();
	}
	
	public Package getRepoPackage() {
		return repoPackage;
	}
	
	/**
	 * Only the installed and recent accessors are synchronized; setRepoPackage and
	 * updateRecentPackage on its own are not.
	 */
	public synchronized void setInstalledPackage(Package pkg) {
		this.installedPackage = pkg;
		updateRecentPackage();
	}
	
	public synchronized Package getInstalledPackage() {
		return installedPackage;
	}
	
	/**
	 * Example: repo 2.0 with installed 1.5 picks repo. Equal versions pick the installed package,
	 * because repo must compare strictly greater. No repo picks installed, which may be null.
	 */
	private void updateRecentPackage() {
		if(repoPackage != null){
			if(installedPackage != null){
				if(repoPackage.getVersion().compareTo(installedPackage.getVersion()) > 0)
					recentPackage = repoPackage;
				else
					recentPackage = installedPackage;
			}
			else
				recentPackage = repoPackage;
		}else{
			recentPackage = installedPackage;
		}
	}
	
	public synchronized Package getRecentPackage() {
		return recentPackage;
	}
	
	public void setParent(Component parentItem) {
		parent = parentItem;
	}
	
	public void setDependentComponents(ArrayList<Component> dependentComponents) {
		selGroupChildren = dependentComponents;
	}
	
	public ArrayList<Component> getDependentComponents() {
		return selGroupChildren;
	}
	
	public void setInstallState(InstallState state) {
		installState = state;
	}
	
	public InstallState getInstallState() {
		return installState;
	}
	
	/**
	 * Components without a repository package sort as order 0.
	 */
	public int getOrder() {
		if(repoPackage != null) return repoPackage.getOrder();
		else return 0;
	}
	
	/**
	 * Only leaves that have a parent show a status; roots and group nodes get an empty string.
	 */
	public String getInstallStateMessage() {
		if(!hasChildren() && getParent() != null)
			return installState.getMessage();
		else return "";
	}
	
	/**
	 * Collects depth-first in child order. A node with no children returns an empty list, not
	 * itself.
	 */
	public ArrayList<Component> getLeafDecendents() {
		ArrayList<Component> result = new ArrayList<Component>();
		for(Component subComponent : getChildren()) {
			if(subComponent.hasChildren())
				result.addAll(subComponent.getLeafDecendents());	
			else
				result.add(subComponent);
		}
		return result;
	}
	
	/**
	 * UPDATING counts as both installing and uninstalling below, and UPDATE counts as both
	 * uninstallable and updatable.
	 */
	public boolean hasInstallingLeafDecendents() {
		for(Component leafComp : getLeafDecendents()) {
			if(leafComp.getInstallState() == InstallState.INSTALLING || leafComp.getInstallState() == InstallState.UPDATING)
				return true;
		}
		return false;
	}
	
	public boolean hasUninstallingLeafDecendents() {
		for(Component leafComp : getLeafDecendents()) {
			if(leafComp.getInstallState() == InstallState.UNINSTALLING || leafComp.getInstallState() == InstallState.UPDATING)
				return true;
		}
		
		return false;
	}
	
	public boolean hasInstallableLeafDecendents() {
		for(Component leafComp : getLeafDecendents()) {
			if(leafComp.getInstallState() == InstallState.INSTALL)
				return true;
		}
		return false;
	}
	
	public boolean hasUninstallableLeafDecendents() {
		for(Component leafComp : getLeafDecendents()) {
			if(leafComp.getInstallState() == InstallState.UNINSTALL || leafComp.getInstallState() == InstallState.UPDATE)
				return true;
		}
		return false;
	}
	
	public boolean hasUpdatableLeafDecendents() {
		for(Component leafComp : getLeafDecendents()) {
			if(leafComp.getInstallState() == InstallState.UPDATE)
				return true;
		}
		return false;
	}

	public void setConflict(boolean isConflict) {
		this.isConflict = isConflict;
	}

	public boolean isConflict() {
		return isConflict;
	}

	@Override
	public String toString() {
		// Example: a root "sdk" at 1.0 gives "sdk(1.0)", and its child "tools" gives "sdk(1.0) /
		// tools". Only the root shows a version.
		if(getParent()==null)
			return getPackageName()+"("+getLatestVersion()+")";
		else
			return getParent().toString() + " / " + getPackageName();
	}

	@Override
	public int hashCode() {
		// Consistent with equals, which also compares toString. Changing the parent or the
		// packages changes the hash, so a component should not be changed while it sits in a
		// hash-based collection.
		return this.toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Component other = (Component) obj;
		
		if(other.toString() == null)
			return false;
		if(!this.toString().equals(other.toString()))
			return false;
		return true;
	}

	/**
	 * Is there popup text for this component (or any of its child components)?
	 * @return true iff there is a popup for some part of this component.
	 */
	public boolean hasPopup() {
		// The component's own popup counts whether or not its package is installed. Popups on
		// dependents and children count only when the installed set is known and does not contain
		// them.
		Package recentPkg = recentPackage;

		if(recentPkg.hasPopup())  return true;

		PackageSet installedPackages = pkgmgr.getInstalledPackages();
		PackageSet dependentPackages = pkgmgr.getAllDependentPackages(recentPkg);
		for(Package pkg : dependentPackages)
			if(pkg.hasPopup() && installedPackages != null && !installedPackages.contains(pkg))
				return true;


		if (children != null && !children.isEmpty()) {
			// Iterates over a shallow copy so that changes to children during the loop do not
			// disturb the iteration. Each child's hasPopup call also searches that child's own
			// subtree.
			ArrayList<Component> clone = (ArrayList<Component>) children.clone();
			for (Component component : clone) {
				if (component.hasPopup() && installedPackages != null && !installedPackages.contains(component.getRecentPackage()))
					return true;
				Package childPkg = component.getRecentPackage();
				dependentPackages = pkgmgr.getAllDependentPackages(childPkg);
				for(Package pkg : dependentPackages)
					if(pkg.hasPopup() && installedPackages != null && !installedPackages.contains(pkg))
						return true;
			}
		}
		return false;
	}


	/**
	 * Unlike hasPopup, this adds the recent package and all of its dependents without checking
	 * installation; only children and their dependents are filtered by installed state.
	 */
	public String getPopupString() {
		String result = "";

		PackageSet installedPackages = pkgmgr.getInstalledPackages();

		PackageSet pkgs = new PackageSet();
		Package recentPkg = recentPackage;

		pkgs.add(recentPkg);
		PackageSet dependentPackages = pkgmgr.getAllDependentPackages(recentPkg);
		pkgs.addAll(dependentPackages);

		if (children != null && !children.isEmpty()) {
			ArrayList<Component> clone = (ArrayList<Component>) children.clone();
			for (Component component : clone) {
				if (component.hasPopup() && installedPackages != null && !installedPackages.contains(component.getRecentPackage()))
					pkgs.add(component.getRecentPackage());

				Package childPkg = component.getRecentPackage();
				dependentPackages = pkgmgr.getAllDependentPackages(childPkg);
				for(Package pkg : dependentPackages)
					if(pkg.hasPopup() && installedPackages != null && !installedPackages.contains(pkg))
						pkgs.add(pkg);
			}
		}

		// Only packages with a popup contribute, each followed by a blank line.
		for(Package pkg : pkgs) {
			if(pkg.hasPopup())
				result += pkg.getPopup() +  "\n\n";
		}

		return result;
	}

	public boolean hasLicense() {
		Package recentPkg = recentPackage;

		if(recentPkg.hasLicense())  return true;

		PackageSet installedPackages = pkgmgr.getInstalledPackages();

		PackageSet dependentPackages = pkgmgr.getAllDependentPackages(recentPkg);
		for(Package pkg : dependentPackages)
			if(pkg.hasLicense() && installedPackages != null && !installedPackages.contains(pkg)) // can download not-installed packages only
				return true;

		if (children != null && !children.isEmpty()) {
			ArrayList<Component> clone = (ArrayList<Component>) children.clone();
			for (Component component : clone) {
				if (component.hasLicense() && installedPackages != null && !installedPackages.contains(component.getRecentPackage()))
					return true;
				Package childPkg = component.getRecentPackage();
				dependentPackages = pkgmgr.getAllDependentPackages(childPkg);
				for(Package pkg : dependentPackages)
					if(pkg.hasLicense() && installedPackages != null && !installedPackages.contains(pkg))
						return true;
			}
		}
		return false;
	}

	/**
	 * Starts from repoPackage rather than recentPackage, so a component with no repository package
	 * passes null here.
	 */
	public String getLicense() {
		StringBuilder result = new StringBuilder("");

		PackageSet pkgs = new PackageSet();
		Package repoPkg = repoPackage;

		pkgs.add(repoPkg);
		PackageSet dependentPackages = pkgmgr.getAllDependentPackages(repoPkg);
		pkgs.addAll(dependentPackages);

		PackageSet installedPackages = pkgmgr.getInstalledPackages();
		if (children != null && !children.isEmpty()) {
			ArrayList<Component> clone = (ArrayList<Component>) children.clone();
			for (Component component : clone) {
				if (component.hasLicense() && installedPackages != null && !installedPackages.contains(component.getRecentPackage()))
					pkgs.add(component.getRecentPackage());

				Package childPkg = component.getRecentPackage();
				dependentPackages = pkgmgr.getAllDependentPackages(childPkg);
				for(Package pkg : dependentPackages)
					if(pkg.hasLicense() && installedPackages != null && !installedPackages.contains(pkg))
						pkgs.add(pkg);
			}
		}

		// Each license is followed by a blank line, in the iteration order of the PackageSet.
		for(Package pkg : pkgs) {
			if (pkg.hasLicense()) {
				result.append(pkg.getLicense()).append("\n\n");
			}
		}
		return result.toString();

	}

	/**
	 * An explicit agreement wins. Without one, the answer is true only when no installable package
	 * for the recent package carries a license.
	 */
	public boolean isLicenseAgreed() {
		/// using isLicenseAgreed
		if(isLicenseAgreed)	return true;

		/// automatically 'isLicenseAgreed' when there is no license
	    PackageSet p = pkgmgr.getInstallablePackages(recentPackage);
		for(Package pkg : p) {
			if(pkg.hasLicense()) {
				return false;
			}
		}

		return true;
	}

	public void setLicenseAgreed(boolean val) {
		isLicenseAgreed = val;
	}

	public void setError(Exception err) {
		error = err;		
	}
	
	public Exception getError() {
		return error;
	}

	/**
	 * Lower order sorts first, and equal orders fall back to display name. Example: order 1
	 * against order 3 gives -1.
	 */
	@Override
	public int compareTo(Component item) {
		int order = item.getOrder();
		if(order > getOrder()) return -1;
		else if(order == getOrder()) {
			return getDisplayName().compareTo(item.getDisplayName());
		} else if(order < getOrder()) return 1;
		return 0;
	}

	public ArrayList<String> getSelectedGroupNames() {
		return recentPackage.getSelectedGroupNames();
	}
	
	/**
	 * Replaces the list instead of clearing it, so a list fetched earlier through getProgressLogs
	 * keeps its old entries.
	 */
	public void resetProgressLogs() {
		logs = new ArrayList<ProgressLog>();
	}
	
	public void addProgressLog(String logMsg, ProgressLog.LogType logType) {
		logs.add(new ProgressLog(logMsg, logType));
	}
	
	public ArrayList<ProgressLog> getProgressLogs() {
		return logs;
	}

	public Package.ProfileType getProfileType() {
		return recentPackage.getProfileType();
	}

	public boolean isAdvanced() {
		return recentPackage.isAdvanced();
	}
	
	public String getExtensionParent() {
		return recentPackage.getExtensionParent();
	}

	public String getPreventInstall() {
		return recentPackage.getPrevenInstall();
	}

	
	/**
	 * Virtual when there is no recent package, or when it is meta with size 0 and version "0.0.0".
	 * Any one of non-meta, non-zero size or another version makes it real.
	 */
	public boolean isVirtual(){
		if(recentPackage != null && (recentPackage.isMeta() == false
				|| recentPackage.getPackageSize() != 0
				|| !recentPackage.getVersion().toString().equals("0.0.0")) )
			return false;
		else return true;
	}
}
