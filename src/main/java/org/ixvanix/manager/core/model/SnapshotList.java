/*
 * Holds Snapshot objects as an ArrayList and adds cloneList, which clones each snapshot, along
 * with lookups by name or path that return the first match or null.
 */
package org.ixvanix.manager.core.model;

import java.util.ArrayList;

public class SnapshotList extends ArrayList<Snapshot> implements Cloneable {
	public static final SnapshotList EMPTY = new SnapshotList();

	public Object cloneList() throws CloneNotSupportedException {
		SnapshotList snapshotList = new SnapshotList();
		for (int i = 0; i < (this.size()); i++) {
			snapshotList.add(i, (Snapshot) (this.get(i)).clone());
		}

		return snapshotList;
	}

	public Snapshot getSnapshotByName(String snapshotName) {

		// A null name returns null at once instead of matching a snapshot without a name.
		if (snapshotName != null) {
			for (Snapshot s : this) {
				if (snapshotName.equals(s.getName())) {
					return s;
				}
			}
		}
		return null;
	}

	public Snapshot getSnapshotByPath(String snapshotPath) {

		for (Snapshot s : this) {
			// Snapshots without a path are skipped, so a null snapshotPath never finds a match.
			if (s.getPath() != null && s.getPath().equals(snapshotPath)) {
				return s;
			}
		}
		return null;
	}

}
