/*
 * Finds which system packages, named as prerequisites of the selected components, are not
 * installed on the host, by asking dpkg. Checking walks each component's dependency tree depth
 * first, so a dependency is handled before the package that needs it. All calls share one result
 * map and one set of names already checked. The result maps each missing prerequisite to the names
 * of the packages that require it.
 */
package org.ixvanix.manager.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.pkg.Component;
import org.ixvanix.manager.pkg.PackageManager;

public class PrerequisitesUtil {
	private static final Logger logger = Log
			.getLogger(PrerequisitesUtil.class);

	/**
	 * Returns null rather than an empty map when no Ubuntu release can be read, which includes
	 * every non-Linux host.
	 */
	public static Map<String, List<String>> checkPrerequisities(PackageManager pkgmgr, List<Component> componentList) {
		
		String ubuntuVersion = PlatformUtil.getUbuntuVersion();
		if(ubuntuVersion == null) return null;
		
		Map<String, List<String>> notInstalledPrerequistiesMap = new HashMap<String, List<String>>();
		HashSet<String> alreadyCheckedSet = new HashSet<String>();
		logger.info("Checking prerequisities start ..."); 
	
		for(Component component : componentList){
			Collection<String> dependentPackageNames = component.getRepoPackage().getDependentPackageNames();
			for(String pkgname : dependentPackageNames){
				checkChildPackagePrerequisities(ubuntuVersion, notInstalledPrerequistiesMap, alreadyCheckedSet, pkgmgr, pkgmgr.getPackageByName(pkgname));
			}
			getPrerequisites(ubuntuVersion, notInstalledPrerequistiesMap, alreadyCheckedSet, component.getRepoPackage());
		}
		logger.info("Checking prerequisities end ..."); 
		return notInstalledPrerequistiesMap;
	}

	private static void checkChildPackagePrerequisities(String ubuntuVersion, Map<String, List<String>> notInstalledPrerequistiesMap,
			HashSet<String> alreadyCheckedSet, PackageManager pkgmgr, org.ixvanix.manager.pkg.Package pkg) {
		
		// A name that the package manager cannot resolve gives null and is skipped.
		if(pkg == null) return;
		
		Collection<String> dependentPackageNames = pkg.getDependentPackageNames();
		if(dependentPackageNames != null){
			for (String cPkgName : dependentPackageNames) {
				checkChildPackagePrerequisities(ubuntuVersion, notInstalledPrerequistiesMap, alreadyCheckedSet, pkgmgr, pkgmgr.getPackageByName(cPkgName));
			}
		}
		
		getPrerequisites(ubuntuVersion, notInstalledPrerequistiesMap, alreadyCheckedSet , pkg);
	}

	/**
	 * The prerequisites text is a comma-separated list such as "libfoo [16.04 18.04], libbar". On
	 * release 18.04 both libfoo and libbar are checked; on 20.04 only libbar is.
	 */
	private static void getPrerequisites(String ubuntuVersion, Map<String, List<String>> notInstalledPrerequistiesMap, 
											HashSet<String> alreadyCheckedSet , org.ixvanix.manager.pkg.Package pkg) {
		
		String prerequisites = pkg.getPrerequisites();
		if (prerequisites != null && prerequisites.length() > 0) {
			
			prerequisites = prerequisites.trim();
			String[] split = prerequisites.split(",");
			for (String requiredPackage : split) {
				String requiredPkg = requiredPackage.trim();
				
				// "name [version version ...]" applies only to the listed Ubuntu versions
				if(requiredPkg.contains("[")){
					String requiredVersion = requiredPkg.substring(requiredPkg.indexOf("[") + 1, requiredPkg.indexOf("]")).trim();
					String[] versionSplit = requiredVersion.split(" ");
					List<String> asList = Arrays.asList(versionSplit);
					if(asList.contains(ubuntuVersion)){
						requiredPkg =requiredPkg.substring(0, requiredPkg.indexOf("[")).trim();
					}else{
						continue;
					}
				}
				
				// A name that was already queried is not run through dpkg again. The current
				// package is added to its requester list only if that earlier query found the name
				// missing.
				if (alreadyCheckedSet.contains(requiredPkg)) {
					if (notInstalledPrerequistiesMap.containsKey(requiredPkg)) {
						List<String> list = notInstalledPrerequistiesMap.get(requiredPkg);
						if(!list.contains(pkg.getPackageName())){
							list.add(pkg.getPackageName());
						}
						notInstalledPrerequistiesMap.put(requiredPkg, list);
					}
				} else {
					alreadyCheckedSet.add(requiredPkg);
					// Single quotes keep the name literal for sh; an embedded quote becomes '\''
					// so that it closes, escapes and reopens the quoting.
					String quotedPkg = "'" + requiredPkg.replace("'", "'\\''") + "'";
					// Lines of dpkg -l output that begin with "ii" are packages in the installed
					// state, so no matching line means the prerequisite is missing.
					String cmd = String.format("dpkg -l %s | grep ^ii", quotedPkg);
					ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", cmd);
					Process proc = null;
					try {
						proc = pb.start();
						BufferedReader read = new BufferedReader(new InputStreamReader(proc.getInputStream()));
						String line = null;
						int count = 0;
						while ((line = read.readLine()) != null) {
							// The match is a substring test, so any installed line that contains
							// the name counts.
							if (line.contains(requiredPkg)) {
								count++;
							}
						}
						if (count == 0) {
							if (notInstalledPrerequistiesMap.containsKey(requiredPkg)) {
								List<String> list = notInstalledPrerequistiesMap.get(requiredPkg);
								list.add(pkg.getPackageName());
								notInstalledPrerequistiesMap.remove(requiredPkg);
								notInstalledPrerequistiesMap.put(requiredPkg, list);
							} else {
								List<String> notInstalledList = new ArrayList<String>();
								notInstalledList.add(pkg.getPackageName());
								notInstalledPrerequistiesMap.put(requiredPkg, notInstalledList);
								logger.trace("\t[" + pkg.getPackageName() + "] needs these packages : " + prerequisites);
							}
						}
						proc.waitFor();
						proc.destroy();
					} catch (IOException e) {
						// If dpkg cannot be run, the name stays in alreadyCheckedSet with no map
						// entry, so it is not reported as missing for the rest of this check.
						logger.error(e.getMessage());
					} catch (InterruptedException e) {
						logger.error(e.getMessage());
						// Restores the interrupt flag so that callers can still see the
						// interruption.
						Thread.currentThread().interrupt();
					} finally {
						if (proc != null)
							proc.destroy();
					}
				}

			}
		}
	}
}
