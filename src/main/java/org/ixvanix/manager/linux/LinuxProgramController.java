package org.ixvanix.manager.linux;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.ixvanix.manager.core.config.SDKInfo;
import org.ixvanix.manager.util.ProgramController;

/**
 * Finds running programs from the command lines of the running processes (ProcessHandle). Each
 * entry is "pid command line". The current process and its ancestors are never listed. The mac
 * and win controllers reuse this.
 */
public class LinuxProgramController extends ProgramController {
	private final SDKInfo sdkInfo;

	public LinuxProgramController(SDKInfo sdkInfo) {
		this.sdkInfo = sdkInfo;
	}

	/**
	 * Processes run from under the installed path, other than package manager ones and ignored
	 * ones (sdb).
	 */
	@Override
	public List<String> getSDKProcessList() {
		List<String> result = new ArrayList<String>();
		String installedPath = sdkInfo.getInstalledPath();
		// Without an installed path every command line would contain "", so nothing is listed.
		if (installedPath == null || installedPath.isEmpty())
			return result;
		for (String process : getOtherProcesses()) {
			// Substring match on the whole command line: "/opt/sdk" also matches
			// "/opt/sdk-data/..." and processes that only mention the path in their arguments.
			if (process.contains(installedPath) && !process.contains(JAR_NAME_MANAGER)
					&& !process.contains(JAR_NAME_MANAGER_CLI) && !process.contains(JAR_NAME_UNINSTALLER)
					&& !isIgnoreProcess(process))
				result.add(process);
		}
		return result;
	}

	/**
	 * Other running package manager processes (GUI or CLI jar).
	 */
	@Override
	public List<String> getPkgMgrProcessList() {
		List<String> result = new ArrayList<String>();
		for (String process : getOtherProcesses()) {
			// Uninstaller processes are not counted here.
			if (process.contains(JAR_NAME_MANAGER) || process.contains(JAR_NAME_MANAGER_CLI))
				result.add(process);
		}
		return result;
	}

	private static List<String> getOtherProcesses() {
		// this process and the ones that started it (a shell or wrapper carrying its arguments)
		Set<Long> ownPids = new HashSet<Long>();
		// Walks up the parent chain until a process has no parent or its parent is gone.
		for (Optional<ProcessHandle> p = Optional.of(ProcessHandle.current()); p.isPresent(); p = p.get().parent())
			ownPids.add(p.get().pid());
		List<String> processes = new ArrayList<String>();
		ProcessHandle.allProcesses().forEach(p -> {
			if (ownPids.contains(p.pid()))
				return;
			// The full command line can be unavailable, e.g. for another user's process. Then only
			// the executable path is used, and a process with neither is skipped.
			Optional<String> commandLine = p.info().commandLine();
			if (!commandLine.isPresent())
				commandLine = p.info().command();
			if (commandLine.isPresent())
				processes.add(p.pid() + " " + commandLine.get());
		});
		return processes;
	}
}
