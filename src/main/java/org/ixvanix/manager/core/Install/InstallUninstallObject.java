/*
 * Shared state of one package install: the caller monitors to notify and whether the install has
 * completed. InstallPackageManager touches it only inside its synchronized methods.
 */
package org.ixvanix.manager.core.Install;

import java.util.ArrayList;
import java.util.List;

public class InstallUninstallObject {
    private String packageName;
    private List<IInstallUninstallPackageProgressMonitor> monitorList =
        new ArrayList<IInstallUninstallPackageProgressMonitor>();
    private boolean isCompleted = false;

    public InstallUninstallObject(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Returns the live list, not a copy, so a caller that removes monitors while iterating has to
     * iterate over a copy, as setDone does.
     */
    public List<IInstallUninstallPackageProgressMonitor> getMonitorList() {
        return monitorList;
    }

    public void addMonitor(IInstallUninstallPackageProgressMonitor monitor) {
        if (this.monitorList != null) {
            // Monitors already present by equals are ignored, so a monitor registered twice is
            // notified once.
            if (!this.monitorList.contains(monitor)) {
                this.monitorList.add(monitor);
            }
        }
    }

    public void removeMonitor(IInstallUninstallPackageProgressMonitor monitor) {
        this.monitorList.remove(monitor);
    }

    public boolean isCompleted() {
        return this.isCompleted;
    }

    public void setCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }
}
