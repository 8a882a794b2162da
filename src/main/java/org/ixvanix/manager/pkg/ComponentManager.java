package org.ixvanix.manager.pkg;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.ixvanix.manager.core.ContentProvider;
import org.ixvanix.manager.pkg.Component.InstallState;

/**
 * Builds the component tree: one component per meta package, whose children are the meta packages
 * it depends on directly.
 */
public class ComponentManager {
	private final ContentProvider contentProvider;
	/**
	 * Replaced as a whole under the lock in init(); readers get copies.
	 */
	private ArrayList<Component> components = new ArrayList<Component>();

	public ComponentManager(ContentProvider contentProvider) {
		this.contentProvider = contentProvider;
	}

	/**
	 * Rebuilds the tree and the install states from the current package data.
	 */
	public void init() {
		PackageManager pkgMgr = contentProvider.getPkgMgr();
		// Keeps recent-package order. A repeated name replaces the component but keeps the first
		// position.
		LinkedHashMap<String, Component> byName = new LinkedHashMap<String, Component>();
		for (Package recent : pkgMgr.getRecentPackages()) {
			if (recent.isMeta()) {
				String name = recent.getPackageName();
				byName.put(name, new Component(pkgMgr, pkgMgr.getRepoPackageByName(name),
						pkgMgr.getInstalledPackageByName(name), InstallState.INSTALL));
			}
		}

		// roots = meta packages no other meta package depends on
		Set<String> dependedOn = new HashSet<String>();
		for (Component comp : byName.values()) {
			// Non-meta names also land here; only meta package names are compared below.
			dependedOn.addAll(comp.getRecentPackage().getDependentPackageNames());
		}
		ArrayList<Component> roots = new ArrayList<Component>();
		for (Component comp : byName.values()) {
			// Meta packages depended on only inside a cycle never become roots, so they are left
			// out of the list.
			if (!dependedOn.contains(comp.getPackageName())) {
				roots.add(comp);
			}
		}
		Collections.sort(roots);

		// children = meta packages depended on directly, breadth first from the roots: a meta
		// package reached twice stays under the first parent, the other one only depends on it
		Set<Component> placed = Collections.newSetFromMap(new IdentityHashMap<Component, Boolean>());
		placed.addAll(roots);
		ArrayDeque<Component> queue = new ArrayDeque<Component>(roots);
		while (!queue.isEmpty()) {
			Component comp = queue.poll();
			for (String depName : comp.getRecentPackage().getDependentPackageNames()) {
				Component child = byName.get(depName);
				// add() is false for anything already placed, roots included, so a root never
				// becomes a child and cycles end.
				if (child != null && placed.add(child)) {
					comp.addChildItem(child);
					child.setParent(comp);
					queue.add(child);
				}
			}
			// Sorted after all of this node's children are added; each node is dequeued only once.
			Collections.sort(comp.getChildren());
		}

		ArrayList<Component> list = new ArrayList<Component>();
		Set<String> visited = new HashSet<String>();
		for (Component root : roots) {
			// Depth-first from the roots, so parents come before their children.
			flatten(root, list, visited);
		}

		for (Component comp : list) {
			ArrayList<Component> deps = new ArrayList<Component>();
			// Select-group names plus the meta packages among getAllDependentPackages. Names
			// outside the tree, the component itself and repeats are dropped below.
			List<String> names = new ArrayList<String>(comp.getSelectedGroupNames());
			for (Package dep : pkgMgr.getAllDependentPackages(comp.getRecentPackage())) {
				if (dep.isMeta()) {
					names.add(dep.getPackageName());
				}
			}
			for (String name : names) {
				Component dep = byName.get(name);
				if (dep != null && dep != comp && !deps.contains(dep)) {
					deps.add(dep);
				}
			}
			comp.setDependentComponents(deps);
			// Computed after the dependencies are set, for each component in the list.
			comp.setInstallState(calculateInstallState(comp));
		}

		synchronized (this) {
			// Built on local variables and published in one assignment, so readers see either the
			// old list or the complete new one.
			components = list;
		}
	}

	private static void flatten(Component comp, List<Component> list, Set<String> visited) {
		// Guarded by name, so a component reached twice is listed once.
		if (!visited.add(comp.getPackageName())) {
			return;
		}
		list.add(comp);
		for (Component child : comp.getChildren()) {
			flatten(child, list, visited);
		}
	}

	public void refresh() {
		init();
	}

	/**
	 * INSTALL when not installed, UPDATE when the installed meta package or a dependency is
	 * updatable, UNINSTALL otherwise.
	 */
	public InstallState calculateInstallState(Component comp) {
		PackageManager pkgMgr = contentProvider.getPkgMgr();
		Package installed = pkgMgr.getInstalledPackageByName(comp.getPackageName());
		if (installed == null) {
			return InstallState.INSTALL;
		}
		return pkgMgr.isMetaUpdatable(installed) ? InstallState.UPDATE : InstallState.UNINSTALL;
	}

	/**
	 * All components, parents before their children.
	 */
	public synchronized List<Component> getComponentList() {
		return new ArrayList<Component>(components);
	}

	public synchronized Component getComponentByName(String name) {
		for (Component comp : components) {
			if (comp.getPackageName().equals(name)) {
				return comp;
			}
		}
		return null;
	}

	/**
	 * The components of the select group and of the meta packages the component depends on.
	 */
	public ArrayList<Component> getDependentComponentsBySelectGroup(Component comp) {
		// Looked up by name, so a Component from an earlier init maps to the rebuilt one. null or
		// an unknown name gives an empty list.
		Component current = comp == null ? null : getComponentByName(comp.getPackageName());
		return current == null ? new ArrayList<Component>() : new ArrayList<Component>(current.getDependentComponents());
	}

	/**
	 * The components that depend on the component.
	 */
	public ArrayList<Component> getReverseDependentComponentsBySelectGroup(Component comp) {
		ArrayList<Component> result = new ArrayList<Component>();
		if (comp != null) {
			for (Component other : getComponentList()) {
				for (Component dep : other.getDependentComponents()) {
					// Compared by name for the same reason: the dependency lists hold rebuilt
					// objects.
					if (dep.getPackageName().equals(comp.getPackageName())) {
						result.add(other);
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * The components to install together with the component: its dependent components that are
	 * not installed or are updatable.
	 */
	public ArrayList<Component> getSelectGroupComponentsToInstall(Component comp) {
		ArrayList<Component> result = new ArrayList<Component>();
		for (Component dep : getDependentComponentsBySelectGroup(comp)) {
			// UNINSTALL components, i.e. installed and current, are left out.
			if (dep.getInstallState() == InstallState.INSTALL || dep.getInstallState() == InstallState.UPDATE) {
				result.add(dep);
			}
		}
		return result;
	}

	/**
	 * A new list in which each component comes after the components it depends on; otherwise in
	 * Component order.
	 */
	public static ArrayList<Component> getSortedComponentsByInstallOrder(ArrayList<Component> comps) {
		// Repeatedly takes the first component, in sorted order, that depends on none still
		// remaining. If A depends on B, B comes first. Dependencies outside the input are ignored.
		// In a cycle the first remaining component is taken anyway, so the loop always ends.
		ArrayList<Component> remaining = new ArrayList<Component>(comps);
		Collections.sort(remaining);
		ArrayList<Component> result = new ArrayList<Component>();
		while (!remaining.isEmpty()) {
			Component next = remaining.get(0);
			for (Component candidate : remaining) {
				if (!dependsOnAny(candidate, remaining)) {
					next = candidate;
					break;
				}
			}
			remaining.remove(next);
			result.add(next);
		}
		return result;
	}

	private static boolean dependsOnAny(Component comp, List<Component> others) {
		for (Component dep : comp.getDependentComponents()) {
			for (Component other : others) {
				// other != comp, so a component listed as its own dependency does not block
				// itself.
				if (other != comp && other.getPackageName().equals(dep.getPackageName())) {
					return true;
				}
			}
		}
		return false;
	}

	public PackageSet getInstallablePackagesOfComponent(Component comp) {
		ArrayList<String> names = new ArrayList<String>();
		names.add(comp.getPackageName());
		return contentProvider.getPkgMgr().getInstallablePackagesOfMetaPackageNames(names);
	}
}
