/*
 * Runs a partial uninstall of one component on its own thread. The constructor runs on the
 * creating thread: it clears the component's progress logs and initializes the monitor. run then
 * hands the component to the install controller and, whatever the outcome, signals done on the
 * monitor.
 */
package org.ixvanix.manager.core.Install;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.core.ICommonProgressMonitor;
import org.ixvanix.manager.core.InstallController;
import org.ixvanix.manager.pkg.Component;
import org.ixvanix.manager.util.Log;

/**
 * This class implements uninstall process.
 *
 */
public class UninstallProcess extends Thread{
	private Component component;
	private ICommonProgressMonitor monitor;
	private Logger logger;

	private InstallController instController;

	public UninstallProcess(InstallController instController, Component component, ICommonProgressMonitor monitor) {
		this.instController = instController;
		this.component = component;
		this.monitor = monitor;

		logger = Log.getLogger(UninstallProcess.class);

		this.component.resetProgressLogs();

		monitor.init();
	}

	@Override
	public void run() {
		// Exceptions are only logged, so callers learn that the uninstall has ended through
		// monitor.done rather than from the thread.
		try{
			logger.info("****** Partial uninstallation ******");
			monitor.setProgress("Start to uninstall '"+ component.getPackageName() +"'.");
			instController.uninstall(component, true, monitor);
		}catch(Exception e) {
			logger.throwing(e);
		} finally {
			monitor.done();
		}
		logger.info(component.getPackageName() + " => finish uninstall thread");
	}

	public Component getComponent() {
		return component;
	}
	public ICommonProgressMonitor getMonitor() {
		return monitor;
	}
}
