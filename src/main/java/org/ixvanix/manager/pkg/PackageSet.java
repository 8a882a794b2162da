package org.ixvanix.manager.pkg;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * An ordered set of packages (insertion order); packages are equal by name.
 */
public class PackageSet extends LinkedHashSet<Package> {
	private static final long serialVersionUID = 1L;

	public PackageSet() {
		super();
	}

	public PackageSet(Collection<Package> packages) {
		super(packages);
	}

	/**
	 * Returns null when no package has that name.
	 */
	public Package getPackageByName(String name) {
		// This is a linear scan. A null name or a null element never matches.
		if (name == null) {
			return null;
		}
		for (Package pkg : this) {
			if (pkg != null && name.equals(pkg.getPackageName())) {
				return pkg;
			}
		}
		return null;
	}

	public boolean hasPackageByName(String name) {
		return getPackageByName(name) != null;
	}

	/**
	 * A new set with the same packages; changing it leaves this set untouched.
	 */
	@Override
	public PackageSet clone() {
		// The sets are separate, but the Package objects are shared between them.
		return new PackageSet(this);
	}
}
