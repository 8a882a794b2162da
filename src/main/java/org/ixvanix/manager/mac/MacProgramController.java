package org.ixvanix.manager.mac;

import org.ixvanix.manager.core.config.SDKInfo;
import org.ixvanix.manager.linux.LinuxProgramController;

/**
 * Same process lookup as on Linux.
 */
public class MacProgramController extends LinuxProgramController {
	/**
	 * Adds nothing; all lookup logic is inherited.
	 */
	public MacProgramController(SDKInfo sdkInfo) {
		super(sdkInfo);
	}
}
