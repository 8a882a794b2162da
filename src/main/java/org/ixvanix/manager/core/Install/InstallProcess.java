/*
 * Runs the installation of one component on its own thread through InstallController.install,
 * reporting the start, any failure and the completion to the component's progress monitor.
 * Preparation happens in the constructor, before the thread starts. run turns any Exception into a
 * failure message, and its finally block calls done whether the install succeeded or threw.
 */
package org.ixvanix.manager.core.Install;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.ICommonProgressMonitor;
import org.ixvanix.manager.core.InstallController;
import org.ixvanix.manager.pkg.Component;
import org.ixvanix.manager.util.Log;

/**
 * Install thread
 *
 */
public class InstallProcess extends Thread {

    private Component    component;
    private ICommonProgressMonitor monitor;
    private Logger  logger;
    private InstallController instController;

    public InstallProcess(InstallController instController, Component component, ICommonProgressMonitor monitor) {
        this.instController = instController;
        this.component = component;
        this.monitor = monitor;
        this.logger = Log.getLogger(InstallProcess.class);

        // Progress logs are cleared and the monitor initialised at construction, so a process that
        // is created but never started still leaves the monitor reset.
        this.component.resetProgressLogs();
        monitor.init();
    }

    /**
     * @see java.lang.Runnable#run()
     */
    public void run() {
        boolean bResult = true;
        try {
            monitor.setProgress("Start to install '" + this.component.getPackageName() + "'.");
            this.instController.install(this.component, this.monitor);
        }
        catch (Exception e) {
            logger.error("Exception => " + e.getMessage());
            logger.throwing(e);
            bResult = false;
        }
        finally
        {
            if(bResult == false)
            {
                this.monitor.setProgress("Failed to install... " + this.component.getPackageName());
            }
            this.monitor.done();
        }
        // Reached only when nothing other than an Exception was thrown; an Error still passes
        // through finally but skips this line.
        this.logger.info(this.component.getPackageName() + " => finish install thread");
    }

    /**
     * Set/Get methods
     */
    public Component getComponent()
    {
        return this.component;
    }

    public ICommonProgressMonitor getMonitor()
    {
        return this.monitor;
    }
}
