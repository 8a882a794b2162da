/*
 * Supplies a per-platform controller that reports the SDK and package manager process lists, along
 * with shared program and jar names. The factory picks the subclass from
 * PlatformUtil.CURRENT_PLATFORM and caches one instance per platform in static fields.
 */
package org.ixvanix.manager.util;

import java.util.List;

import org.ixvanix.manager.core.config.SDKInfo;
import org.ixvanix.manager.linux.LinuxProgramController;
import org.ixvanix.manager.mac.MacProgramController;
import org.ixvanix.manager.win.WindowsProgramController;

public abstract class ProgramController {
	public static String PROG_NAME_IDE = "Tizen Studio";
	public static String PROG_NAME_WEB_SIM = "Web Simulator";
	public static String PROG_NAME_EMUL_MGR = "Emulator Manager";
	public static String PROG_NAME_EMUL = "Emulator";
	public static String PROG_NAME_DA = "Dynamic Analyzer";
	public static String PROG_NAME_MANAGER = "Package Manager";
	public static String PROG_NAME_MANAGER_CLI = "Package Manager CLI";
	public static String PROG_NAME_UNINSTALLER = "Tizen Studio Uninstaller";
	
	public static String JAR_NAME_MANAGER = "PackageManagerV2.jar";
	public static String JAR_NAME_MANAGER_CLI = "PackageManagerV2-cli.jar";
	public static String JAR_NAME_EMUL_MGR = "emulator-manager.jar";
	public static String JAR_NAME_UNINSTALLER = "PackageManagerV2-uninstaller.jar";

	abstract public List<String> getSDKProcessList();
	abstract public List<String> getPkgMgrProcessList();

	private static LinuxProgramController linuxController = null;
	private static WindowsProgramController windowsController = null;
	private static MacProgramController macController = null;

	
	/**
	 * The first call's sdkInfo builds the cached controller; later calls return that same object
	 * and ignore their argument. Any platform value other than the Windows constants and MACOS_64,
	 * including MACOS_32, gets the Linux controller.
	 */
	public static ProgramController createProgramController(SDKInfo sdkInfo) {
		
		if(PlatformUtil.CURRENT_PLATFORM == PlatformUtil.LINUX_32 ||  PlatformUtil.CURRENT_PLATFORM == PlatformUtil.LINUX_64  ) {
			if(linuxController == null)
				linuxController = new LinuxProgramController(sdkInfo);
			
			return linuxController;
		}else if(PlatformUtil.CURRENT_PLATFORM == PlatformUtil.WINDOWS_32 || PlatformUtil.CURRENT_PLATFORM == PlatformUtil.WINDOWS_64 ) {
			if(windowsController == null)
				windowsController = new WindowsProgramController(sdkInfo);
			
			return windowsController;
			
		}else if(PlatformUtil.CURRENT_PLATFORM == PlatformUtil.MACOS_64){
			if(macController == null)
				macController = new MacProgramController(sdkInfo);
			
			return macController;
		}else{
			if(linuxController == null)
				linuxController = new LinuxProgramController(sdkInfo);
			
			return linuxController;
		}
	}

	
	/**
	 * The test is a case-insensitive substring match, so "/opt/tools/SDB start-server" is ignored
	 * while "java -jar emulator-manager.jar" is not.
	 */
	public static boolean isIgnoreProcess(String processString){
		processString = processString.toLowerCase().trim();

		if(processString.contains("sdb")){
			return true;
		}
		
		return false;
	}
}
