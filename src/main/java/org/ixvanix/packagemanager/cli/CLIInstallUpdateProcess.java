/*
 * Runs console installs and updates of packages through a ContentProvider. updateAllOnConsole
 * takes the components marked for update, adds each one's select-group components, sorts them by
 * install order and installs them one at a time. installOnConsole first runs that update; when
 * nothing is installed yet, it instead checks for running programs and installs the default
 * packages. It then matches the requested names to installable components and passes each one to a
 * single-item path or a subtree path. Both paths check licenses, Linux prerequisites and, under an
 * MBCS install path, install bans, then queue each component with its own progress monitor.
 */
package org.ixvanix.packagemanager.cli;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.core.ICommonProgressMonitor;
import org.ixvanix.manager.core.ICommonProgressMonitor.ProgressMonitorType;
import org.ixvanix.manager.pkg.Component;
import org.ixvanix.manager.pkg.Component.InstallState;
import org.ixvanix.manager.pkg.ComponentManager;
import org.ixvanix.manager.pkg.PackageSet;
import org.ixvanix.manager.util.Log;
import org.ixvanix.manager.util.PathUtil;
import org.ixvanix.manager.util.PlatformUtil;
import org.ixvanix.manager.util.PrerequisitesUtil;
import org.ixvanix.manager.util.ProgramController;

/**
 * Apart from the provider, options and logger set in the constructor, it keeps no state; each call
 * reads component lists from the provider again.
 */
class CLIInstallUpdateProcess {

	private Logger logger = null;
	private CLIOptions options = null;
	private ContentProvider contentProvider = null;

	CLIInstallUpdateProcess(ContentProvider contentProvider, CLIOptions options) {
		this.contentProvider = contentProvider;
		this.options = options;
		logger = Log.getLogger(CLIInstallUpdateProcess.class);
	}

	/**
	 * Start to update all outdated packages.
	 *
	 * @throws Exception
	 */
	boolean updateAllOnConsole() throws Exception {
		// Stop if SDK programs are running under the installed location.
		checkRunningProcess();

		// Checked after checkRunningProcess, so running programs are reported before a repository
		// version conflict.
		if (contentProvider.getPkgMgr().areRepoPackagesOutdated()) {
			throw new Exception("Installation cannot be proceeded because the SDK you want to install(update) is a lower version than the SDK on your computer.");
		}

		System.out.println("");
		System.out.println("****************************************");
		System.out.println("******* Start to update packages *******");
		System.out.println("****************************************");

		List<Component> componentList = contentProvider.getCompMgr().getComponentList();
		ArrayList<Component> updateComponentList = new ArrayList<Component>();

		// A null or empty component list counts as success: true is returned and nothing is
		// installed.
		if (componentList == null || componentList.isEmpty()) {
			System.out.println("Nothing to update.");
			return true;
		}

		for (Component component : componentList) {
			// Only UPDATE components that have a parent are taken, so top-level items with no
			// parent are never updated here.
			if (component.getInstallState() == InstallState.UPDATE && component.getParent() != null) {
				updateComponentList.add(component);
			}
		}

		if (updateComponentList.isEmpty()) {
			System.out.println("Nothing to update.");
			return true;
		}

		boolean installResult = false;

		ArrayList<Component> allComponents = new ArrayList<Component>();
		// Each component's select-group members are added before it and duplicates are dropped
		// with contains, e.g. A with group [G] and B with group [G] give [G, A, B]; the sort below
		// sets the final order.
		for (Component subComponent : updateComponentList) {
			ArrayList<Component> selGroupComps = contentProvider.getCompMgr().getSelectGroupComponentsToInstall(subComponent);
			for (Component selComp : selGroupComps) {
				if (!allComponents.contains(selComp)) {
					allComponents.add(selComp);
				}
			}

			if (!allComponents.contains(subComponent)) {
				allComponents.add(subComponent);
			}
		}
		ArrayList<Component> sortedComponents = ComponentManager.getSortedComponentsByInstallOrder(allComponents);

		// On Linux a missing prerequisite throws here, so nothing is updated until the listed
		// apt-get commands have been run.
		if (PlatformUtil.isLinux()) {
			checkPrerequsites(sortedComponents);
		}

		System.out.println("Under packages will be updated.");
		for (Component component : sortedComponents) {
			System.out.println("\t * " + component.getPackageName());
		}

		// The loop stops at the first component whose install throws, and later components are not
		// tried. The catch only logs and prints the original exception; the finally then throws a
		// generic failure message in its place.
		installResult = true;
		try {
			for (Component installComponent : sortedComponents) {
				// Each component gets a fresh monitor. It is queued and installed with that same
				// monitor, and done() then fills and closes its console bar.
				ICommonProgressMonitor monitor = new CLIInstallUpdateProcessMonitor(installComponent, ProgressMonitorType.UPDATE);
				contentProvider.getInstController().addComponentToProcessQueue(installComponent, monitor);
				contentProvider.getInstController().install(installComponent, monitor);
				monitor.done();
			}
		} catch (Exception e) {
			logger.throwing(e);
			System.out.println(e);
			installResult = false;
		} finally {
			if (installResult) {
				System.out.println("Updating has been completed.");
			} else {
				throw new Exception("Updating has been failed.");
			}
		}

		// Failure always throws in the finally above, so only true reaches this point.
		return installResult;
	}

	/**
	 * Start to install selected packages.
	 * Step 1. Update all outdated packages
	 * Step 2. Install selected packages
	 *
	 * @param packageNames
	 * @throws Exception
	 */
	boolean installOnConsole(List<String> packageNames) throws Exception {
		if (contentProvider.getPkgMgr().areRepoPackagesOutdated()) {
			throw new Exception("Installation cannot be proceeded because the SDK you want to install(update) is a lower version than the SDK on your computer.");
		}

		// updateAllOnConsole runs checkRunningProcess itself, so the else branch makes sure the
		// running-program check happens once on either path. An update failure throws and stops
		// the install, and the update's return value is ignored.
		PackageSet installedPackages = contentProvider.getPkgMgr().getInstalledPackages();
		if (installedPackages != null && installedPackages.isEmpty() == false) {
			updateAllOnConsole();
		} else {
			checkRunningProcess();
		}

		// With no installed packages, the default packages are installed first; any exception is
		// logged and rethrown, which stops the requested installs.
		if (installedPackages == null || installedPackages.isEmpty()) {
			System.out.println("There is no default components. So, Package Manager will install those components first");
			System.out.println("Please, wait for installing default components.");

			try {
				contentProvider.getInstController().checkAndInstallUntouchablePackage();
			} catch (Exception e) {
				logger.throwing(e);
				throw e;
			}
			System.out.println("Installing default components has been completed.");
		}

		System.out.println("");
		System.out.println("****************************************");
		System.out.println("****** Start to install packages *******");
		System.out.println("****************************************");

		ArrayList<Component> installComponentList = new ArrayList<Component>();
		List<Component> componentList = contentProvider.getCompMgr().getComponentList();

		if (componentList == null || componentList.isEmpty()) {
			System.out.println("Nothing to install.");
			return true;
		}

		// For each requested name, the first component with that package name in INSTALL state is
		// taken. Unknown names and already-installed packages are skipped without a message.
		for (String pkgname : packageNames) {
			for (Component component : componentList) {
				if (component.getPackageName().equals(pkgname)) {
					if (component.getInstallState() == InstallState.INSTALL) {
						installComponentList.add(component);
						break;
					}
				}
			}
		}

		if (installComponentList.isEmpty()) {
			System.out.println("Nothing to install.");
			return true;
		}

		// The state is checked again here, so a component that is no longer in INSTALL state when
		// its turn comes is skipped.
		for (Component component : installComponentList) {
			if (component != null && component.getInstallState() == InstallState.INSTALL) {
				// Leaf components install alone with their groups; components with children
				// install all their installable leaves. A false from either path stops the
				// remaining names and is returned.
				if (component.hasChildren() == false) {
					if (!startToInstallSingleTreeItem(component)) {
						return false;
					}
				} else {

					if (!startToInstallAllSubTreeItem(component)) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Installs one leaf component, preceded by its select-group components. Returns false only
	 * when the license check fails; install errors throw.
	 */
	private boolean startToInstallSingleTreeItem(Component component) throws Exception {
		ArrayList<Component> selGroupComps = contentProvider.getCompMgr().getSelectGroupComponentsToInstall(component);
		if (selGroupComps.isEmpty() == false) {
			if (!checkInstallSelectedGroup(selGroupComps)) {
				return false;
			}
		}

		// Only the group is sorted; the component itself is added after the sort, so it always
		// installs last.
		selGroupComps = ComponentManager.getSortedComponentsByInstallOrder(selGroupComps);

		ArrayList<Component> checkLicense = new ArrayList<Component>();
		checkLicense.add(component);
		// Only the component is passed, but checkAgreeEULA also collects its select-group members,
		// so their licenses are covered too.
		if (!checkAgreeEULA(checkLicense)) {
			return false;
		}

		// get all selected group components (with component) to install

		ArrayList<Component> targetComponents = new ArrayList<Component>();
		for (Component selCompo : selGroupComps) {
			if (!targetComponents.contains(selCompo)) {
				targetComponents.add(selCompo);
			}
		}
		// Added without a contains check, since a component is not expected in its own select
		// group.
		targetComponents.add(component);

		if (PlatformUtil.isLinux()) {
			checkPrerequsites(targetComponents);
		}

		System.out.println("Under packages will be installed.");
		for (Component targetComponent : targetComponents) {
			System.out.println("\t * " + targetComponent.getPackageName());
		}

		// Under an MBCS install path, packages that forbid installation are blocked.
		if (PathUtil.isInstalledMBCSPath(contentProvider) && !targetComponents.isEmpty()) {
			String errStr = checkPreventInstall(targetComponents);
			if (errStr != null && !errStr.isEmpty() && !errStr.equals("")) {
				throw new Exception(errStr);
			}
		}

		boolean installResult = true;
		try {
			for (Component installComponent : targetComponents) {
				ICommonProgressMonitor monitor = new CLIInstallUpdateProcessMonitor(installComponent, ProgressMonitorType.INSTALL);
				contentProvider.getInstController().addComponentToProcessQueue(installComponent, monitor);
				contentProvider.getInstController().install(installComponent, monitor);
				monitor.done();
			}
		} catch (Exception e) {
			logger.throwing(e);
			System.out.println(e);
			installResult = false;
		} finally {
			if (installResult) {
				System.out.println("Installation has been completed.");
			} else {
				throw new Exception("Installation has been failed.");
			}
		}

		return installResult;
	}

	/**
	 * Installs every installable leaf descendant of a parent component, together with all their
	 * select-group components, in sorted order.
	 */
	private boolean startToInstallAllSubTreeItem(Component component) throws Exception {
		ArrayList<Component> targetComponents = new ArrayList<Component>();
		for (Component subComponent : component.getLeafDecendents()) {
			if (!targetComponents.contains(subComponent)
					&& subComponent.getInstallState() == InstallState.INSTALL) {
				targetComponents.add(subComponent);
			}
		}

		// With no installable leaves it returns false, which makes installOnConsole stop and
		// return false.
		if (targetComponents.isEmpty()) {
			return false;
		}

		// get required components to install
		ArrayList<Component> tempComponents = new ArrayList<Component>();
		ArrayList<Component> sortedComponents = new ArrayList<Component>();

		for (Component comp : targetComponents) {
			ArrayList<Component> selGroupComps = contentProvider.getCompMgr().getSelectGroupComponentsToInstall(comp);
			for (Component selComp : selGroupComps) {
				if (!tempComponents.contains(selComp)) {
					tempComponents.add(selComp);
				}
			}

			if (!tempComponents.contains(comp)) {
				tempComponents.add(comp);
			}
		}

		// The sorted result is copied with duplicates dropped, so each component is queued and
		// installed once.
		ArrayList<Component> result = ComponentManager.getSortedComponentsByInstallOrder(tempComponents);
		for (Component comp : result) {
			if (!sortedComponents.contains(comp)) {
				sortedComponents.add(comp);
			}
		}

		// check license
		if (!checkAgreeEULA(sortedComponents)) {
			return false;
		}

		if (PlatformUtil.isLinux()) {
			checkPrerequsites(sortedComponents);
		}

		System.out.println("Under packages will be installed.");
		for (Component targetComponent : sortedComponents) {
			System.out.println("\t * " + targetComponent.getPackageName());
		}

		// Under an MBCS install path, packages that forbid installation are blocked.
		if (PathUtil.isInstalledMBCSPath(contentProvider) && !sortedComponents.isEmpty()) {
			String errStr = checkPreventInstall(sortedComponents);
			if (errStr != null && !errStr.isEmpty() && !errStr.equals("")) {
				throw new Exception(errStr);
			}
		}

		boolean installResult = true;
		try {
			for (Component installComponent : sortedComponents) {
				ICommonProgressMonitor monitor = new CLIInstallUpdateProcessMonitor(installComponent, ProgressMonitorType.INSTALL);
				contentProvider.getInstController().addComponentToProcessQueue(installComponent, monitor);
				contentProvider.getInstController().install(installComponent, monitor);
				monitor.done();
			}
		} catch (Exception e) {
			logger.throwing(e);
			System.out.println(e);
			installResult = false;
		} finally {
			if (installResult) {
				System.out.println("Installation has been completed.");
			} else {
				throw new Exception("Installation has been failed.");
			}
		}

		return installResult;
	}

	/**
	 * Joins display names as 'A', 'B' and returns true for any input, so group selection never
	 * blocks an install.
	 */
	private boolean checkInstallSelectedGroup(ArrayList<Component> selGroupComps) {
		StringBuilder strCompNames = new StringBuilder("");
		for (Component comp : selGroupComps) {
			if (strCompNames.length() > 0) {
				strCompNames.append(", ");
			}
			strCompNames.append("'" + comp.getDisplayName() + "'");
		}

		return true;
	}

	/**
	 * Check if the agreement for EULA is required or not.
	 *
	 * @param components
	 *            components to be installed
	 * @return True if the agreement has been done or skipped; otherwise false
	 */
	public boolean checkAgreeEULA(ArrayList<Component> components) {
		// Collects each component, and each member of its select group, that has a license not yet
		// agreed to, with no duplicates.
		ArrayList<Component> needLicenseComps = new ArrayList<Component>();
		for (Component comp : components) {
			if (comp.hasLicense()) {
				if (comp.isLicenseAgreed() == false) {
					if (!needLicenseComps.contains(comp)) {
						needLicenseComps.add(comp);
					}
				}
			}

			ArrayList<Component> selGroupComps = contentProvider.getCompMgr().getSelectGroupComponentsToInstall(comp);
			for (Component selGroupComp : selGroupComps) {
				if (selGroupComp.hasLicense()) {
					if (selGroupComp.isLicenseAgreed() == false && !needLicenseComps.contains(selGroupComp)) {
						needLicenseComps.add(selGroupComp);
					}
				}
			}
		}

		// When the ACCEPT_LICENSE option is set, it returns true without marking any license as
		// agreed. Otherwise it prints the list and the agreement message and returns false.
		if (needLicenseComps.isEmpty() == false
				&& !options.getOptionsBoolean(CLIOptions.OPTIONS_BOOLEAN.ACCEPT_LICENSE)) {
			System.out.println("The following packages are also required license agreement due to dependencies:");
			System.out.println(needLicenseComps);
			System.out.println(CLIMessages.AGREEMENT_LICENSE);

			return false;
		}
		return true;
	}

	/**
	 * Groups components that share the same ban message. For example, A and C with message M and B
	 * with message N give "[A], [C]\nM\n\n[B]\nN" after the heading. Returns an empty string when
	 * no component has a message.
	 */
	private String checkPreventInstall(ArrayList<Component> components) {
		StringBuilder strCompNames = new StringBuilder("");
		boolean isFirst = true;
		ArrayList<String> nameList = new ArrayList<String>();
		ArrayList<String> msgList = new ArrayList<String>();
		int idx = 0;

		for (Component comp : components) {
			String prevInstStr = comp.getPreventInstall();
			if (prevInstStr != null && !prevInstStr.isEmpty() && !prevInstStr.equals("")) {

				int i;
				// for consolidation the message having same content
				String tmp;
				// Linear search through earlier messages; when no match breaks the loop, i ends
				// equal to idx.
				for (i = 0; i < idx; i++) {
					tmp = msgList.get(i);
					if (tmp.equals(prevInstStr)) {
						nameList.set(i, nameList.get(i) + ", [" + comp.getDisplayName() + "]");
						break;
					}
				}
				// A new message goes in at index idx, and idx is then incremented, so idx always
				// equals the size of both lists.
				if (i >= idx) {
					nameList.add(idx, "[" + comp.getDisplayName() + "]");
					msgList.add(idx++, prevInstStr);
				}
			}
		}

		for (int i = 0; i < idx; i++) {
			if (!isFirst) {
				strCompNames.append("\n\n");
			} else {
				isFirst = false;
			}
			strCompNames.append(nameList.get(i)).append("\n").append(msgList.get(i));
		}

		// isFirst stays true only when no message was appended.
		if (isFirst == true) {
			return "";
		}

		StringBuilder message = new StringBuilder("Installation is not allowed for the following reason.").append("\n\n");
		message.append(strCompNames);
		return message.toString();
	}

	/**
	 * Checks if there are any applications running under installed directory.
	 *
	 * @throws Exception
	 */
	private void checkRunningProcess() throws Exception {
		// Asks a ProgramController built from the SDK info for its running SDK processes and
		// throws if any are listed.
		ProgramController controller = ProgramController.createProgramController(contentProvider.getSDKInfo());
		List<String> sdkProcessList = controller.getSDKProcessList();
		if (sdkProcessList != null && sdkProcessList.size() > 0) {
			StringBuilder msg = new StringBuilder("");
			for (String processString : sdkProcessList) {
				msg.append("\t").append(processString).append("\n");
			}

			// %n gives the platform line separator; each process line is tab-indented and ends in
			// \n.
			throw new Exception(String.format("Tizen Studio programs are running under installed location.%n%sClose the running programs.", msg.toString()));
		}
	}

	/**
	 * Only the keys of the returned map are used: each key becomes one apt-get line in the
	 * exception message, and the map values are ignored.
	 */
	public void checkPrerequsites(ArrayList<Component> componentList) throws Exception {
		Map<String, List<String>> missingPrerequisites = PrerequisitesUtil.checkPrerequisities(
				contentProvider.getPkgMgr(), componentList);

		if (missingPrerequisites != null && missingPrerequisites.size() > 0) {
			String msg = "Required prerequisite packages are not installed.\nPlease install the packages using following command(s).\n";
			logger.trace("\tUnder libraries are not installed");
			logger.trace("\t##############################################");

			Set<String> keySet = missingPrerequisites.keySet();
			String msgValue = null;
			for (String key : keySet) {
				String pkgName = key;
				// A single trailing '*' is removed, e.g. "libfoo*" becomes "libfoo" in the apt-get
				// command.
				if (key.endsWith("*")) {
					pkgName = key.substring(0, key.lastIndexOf("*"));
				}
				msgValue = "sudo apt-get install " + pkgName;
				msg += msgValue + "\n";
				logger.trace("\t" + msgValue);
			}

			logger.trace("\t##############################################");

			throw new Exception(msg);
		}
	}
}
