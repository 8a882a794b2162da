/*
 * Detects the host operating system and JVM once, at class load, and answers platform and
 * Java-version questions from system properties. CURRENT_PLATFORM holds one bit flag, and the is*
 * checks mask it against the GENERIC_* combinations. Other methods run shell commands to read the
 * Ubuntu release or to check which Java the Windows command line starts. Static fields initialize
 * top to bottom, so CURRENT_PLATFORM and CURRENT_CHARSET are computed before logger is assigned,
 * and their helpers must not log.
 */
package org.ixvanix.manager.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.logging.log4j.Logger;
import org.ixvanix.manager.exception.UMException;

public class PlatformUtil {

	/**
	 * Each platform constant is a distinct power of two, so the GENERIC_* masks can group them
	 * with a bitwise AND.
	 */
	public static final int LINUX_32 = 1;
	public static final int LINUX_64 = 4;
	public static final int WINDOWS_32 = 8;
	public static final int WINDOWS_64 = 16;
	public static final int MACOS_32 = 32;
	public static final int MACOS_64 = 64;

	private static final int UBUNTU_32 = 128;
	private static final int UBUNTU_64 = 256;

	/**
	 * This is the union of the Linux and Ubuntu bits, 1 + 4 + 128 + 256 = 389; likewise 8 + 16 =
	 * 24 for Windows and 32 + 64 = 96 for macOS.
	 */
	private static final int GENERIC_LINUX = 389;
	private static final int GENERIC_WINDOWS = 24;
	private static final int GENERIC_MACOS = 96;

	private static final String DATA_MODEL_32 = "32";

	public static final int CURRENT_PLATFORM = getCurrentPlatform();
	public static final String CURRENT_CHARSET = getCurrentCharset();

	private static final String JRE_NAME = System.getProperty(
			"java.runtime.name").toLowerCase();
	private static final String JVM_NAME = System.getProperty("java.vm.name")
			.toLowerCase();
	private static final String JAVA_VERSION = System.getProperty(
			"java.specification.version").toLowerCase();
	@SuppressWarnings("unused")
	private static final String JAVA_SIX = "1.6";
	@SuppressWarnings("unused")
	private static final String JAVA_EIGHT = "1.8";
	private static final String SUPPORT_JAVA_VERSION = "1.8";

	private static final Logger logger = Log.getLogger(PlatformUtil.class);

	/**
	 * Matches os.name by prefix. Any data model other than "32", such as "64", picks the 64-bit
	 * constant. macOS always maps to MACOS_64, and a name matching no prefix falls back to Linux.
	 */
	private static int getCurrentPlatform() {
		String osName = System.getProperty("os.name");
		String dataModelName = System.getProperty("sun.arch.data.model");

		if (osName.startsWith("Linux"))
			if (dataModelName.equals(DATA_MODEL_32))
				return LINUX_32;
			else
				return LINUX_64;
		else if (osName.startsWith("Windows"))
			if (dataModelName.equals(DATA_MODEL_32))
				return WINDOWS_32;
			else
				return WINDOWS_64;
		else if (osName.startsWith("Mac OS"))
			return MACOS_64;
		else {
			// unknown systems are treated as Linux
			if (dataModelName.equals(DATA_MODEL_32))
				return LINUX_32;
			else
				return LINUX_64;
		}
	}

	/**
	 * This platform encoding is what ShellParser uses to decode child process output.
	 */
	private static String getCurrentCharset() {
		return System.getProperty("sun.jnu.encoding");
	}

	public static String getPlatformInfo() {
		StringBuilder info = new StringBuilder();

		info.append("\n");
		info = info.append("OS Name      : " + System.getProperty("os.name"))
				.append("\n");
		info = info.append("OS Version   : " + System.getProperty("os.version"))
				.append("\n");
		info = info.append(
				"Data Model   : " + System.getProperty("sun.arch.data.model"))
				.append("\n");

		// The lsb-release contents are added only on LINUX_32, not on LINUX_64; a read failure is
		// logged and the rest of the report is still built.
		if (CURRENT_PLATFORM == LINUX_32) {
			String filePath = "/etc/lsb-release";

			try {
				info = info.append(PathUtil.readAllTextFromFile(filePath, true))
						.append("\n");
			} catch (UMException e) {
				logger.throwing(e);
			}
		}
		
		info = info.append(
				"java vm name : " + System.getProperty("java.vm.name"))
				.append("\n");
		info = info.append(
				"vm version   : " + System.getProperty("java.vm.version"))
				.append("\n");
		info = info.append(
				"java version : " + System.getProperty("java.version"))
				.append("\n");
		info = info.append(
				"java runtime name: " + System.getProperty("java.runtime.name"))
				.append("\n");
		

		return info.toString();
	}

	public static boolean isLinux() {
		return (CURRENT_PLATFORM & GENERIC_LINUX) > 0;
	}

	/**
	 * Gives the same answer as isLinux, so any Linux or unrecognized OS counts as Ubuntu.
	 */
	public static boolean isUbuntu() {
		return isLinux();
	}

	public static boolean isMacOS() {
		return (CURRENT_PLATFORM & GENERIC_MACOS) > 0;
	}

	public static boolean isWindows() {
		return (CURRENT_PLATFORM & GENERIC_WINDOWS) > 0;
	}
	
	/**
	 * Compares java.specification.version as a number: "1.7" gives 1.7 < 1.8, which is true; "1.8"
	 * gives false; "11" parses as 11.0, which is false. A value that does not parse as a number
	 * returns true.
	 */
	public static boolean isUnderJava8() {
		try {
			double currentJava = Double.parseDouble(JAVA_VERSION);
			double target = Double.parseDouble(SUPPORT_JAVA_VERSION);
			return currentJava < target;
		} catch (Exception e) {
			logger.throwing(e);
			logger.warn("Java version format is not correct");
		}
		return true;
	}
	
	/**
	 * "1.8" parses as 1.8 and gives false, while "9" or "11" give true; an unparsable version also
	 * returns true.
	 */
	public static boolean isJava9() {
		try {
			double currentJava = Double.parseDouble(JAVA_VERSION);
			return currentJava >= 9.0;
		} catch (Exception e) {
			logger.throwing(e);
			logger.warn("Java version format is not correct");
		}
		return true;
	}	
	
	/**
	 * The pipeline keeps the DISTRIB_RELEASE line, strips double quotes and prints the text after
	 * "=", so DISTRIB_RELEASE="18.04" yields 18.04. Null is returned on non-Linux hosts, when the
	 * command prints nothing, or when starting or waiting fails.
	 */
	public static String getUbuntuVersion() {
		if (isLinux()) {
			String cmd = "cat /etc/lsb-release | grep DISTRIB_RELEASE | sed 's/\"//g' | awk -F= '{print $2}'";
			ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", cmd);
			Process proc = null;
			try {
				proc = pb.start();
				BufferedReader read = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				String line = null;

				if ((line = read.readLine()) != null) {
					// Returning here still runs the finally block, which destroys the process.
					return line.trim();
				}
				proc.waitFor();
				proc.destroy();
			} catch (IOException e) {
				logger.error(e.getMessage());
				return null;
			} catch (InterruptedException e) {
				logger.error(e.getMessage());
				return null;
			} finally {
				if (proc != null)
					proc.destroy();
			}
		} else {
			return null;
		}
		return null;
	}
	
	
	/**
	 * Returns an empty string when the check passes or on non-Windows systems; otherwise it
	 * returns a warning that names the detected version.
	 */
	public static String isCorrectJavaSystemPath() {
		String returnMessage = "";
		
		String specificationVersion = "1.8";
		String message = "The environment variables for your default Java Development Kit (JDK, %s) are not properly set to run Tizen Studio.%n"
				+ "Please, change the PATH or the symlink of the default JDK for running proper Java.%n";
		
		if(PlatformUtil.isWindows()){
			String[] cmd = {"cmd","/c", "java", "-version"};
			ProcessBuilder pb = new ProcessBuilder(cmd);
			Process proc = null;
		try {
			String line = null;
			// With no argument this call only returns the current setting, so stderr stays a
			// separate stream and is scanned in its own loop after stdout.
			pb.redirectError();
			proc = pb.start();
			BufferedReader read = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			
			while((line = read.readLine())!= null){
				if(line.toLowerCase().startsWith("java version")){
					String version = line.toLowerCase().replace("java version", "").replace("\"", "").trim();
					// The first three characters are compared as strings with "1.8". For example,
					// "1.7.0_80" gives "1.7", which sorts lower and produces the message. "11.0.2"
					// gives "11.", where '1' outranks '.', so it is not flagged.
					String versionPrefix = version.substring(0,3);
					if(versionPrefix.compareTo(specificationVersion) < 0)
						returnMessage = String.format(message, versionPrefix);
				}
			}
			
			// java -version commonly prints to stderr, so this second pass applies the same test
			// to that stream.
			read = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			while((line = read.readLine())!= null){
				if(line.toLowerCase().startsWith("java version")){
					String version = line.toLowerCase().replace("java version", "").replace("\"", "").trim();
					String versionPrefix = version.substring(0,3);
					if(versionPrefix.compareTo(specificationVersion) < 0)
						returnMessage =  String.format(message, versionPrefix);
				}
			}
			proc.waitFor();
			proc.destroy();
		} catch (IOException e) {
			// Any failure ends the scan, including a version shorter than three characters that
			// makes substring throw, and the message built up to that point is returned.
			logger.error(e.getMessage());
			System.out.println(e.getMessage());
		} catch (InterruptedException e) {
			logger.error(e.getMessage());
		} catch (Exception e){
		}finally {
			if(proc != null) proc.destroy();
		}
		}
		
		
		return returnMessage;
	}
	
}
