package org.ixvanix.manager.win;

import org.ixvanix.manager.core.config.SDKInfo;
import org.ixvanix.manager.linux.LinuxProgramController;

/**
 * Same process lookup as on Linux; where Windows does not give a process's arguments, its
 * executable path is matched instead.
 */
public class WindowsProgramController extends LinuxProgramController {
	/**
	 * Overrides nothing; all process lookup behaviour comes from the Linux controller.
	 */
	public WindowsProgramController(SDKInfo sdkInfo) {
		super(sdkInfo);
	}
}
