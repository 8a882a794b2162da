package org.ixvanix.packagemanager.cli;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;

/**
 * Parsed command line: the command word, the positional arguments and the options. The command is
 * the first argument that is not an option (or an option's value); the other non-option arguments
 * are the positional ones (package names, or 1-based extension indexes). Long and short forms of an
 * option are separate constants; the callers merge them.
 */
public class CLIOptions {

	/**
	 * Flags whose presence alone counts; repeating one has no further effect.
	 */
	public enum OPTIONS_BOOLEAN {
		LIST("--list"), DETAIL("--detail"), ADD_EXTRA("--add"), MODIFY_EXTRA("--modify"),
		ACTIVATE_EXTRA("--activate"), ACTIVATE_EXTRA_SHORT("-act"),
		DEACTIVATE_EXTRA("--deactivate"), DEACTIVATE_EXTRA_SHORT("-dact"),
		REMOVE_EXTRA("--remove"), ACCEPT_LICENSE("--accept-license");

		private final String option;

		OPTIONS_BOOLEAN(String option) {
			this.option = option;
		}

		public String getOption() {
			return option;
		}
	}

	/**
	 * Options that take the next argument as their value; when one is repeated, the last value
	 * wins.
	 */
	public enum OPTIONS_HAS_VALUE {
		NAME("--name"), NAME_SHORT("-n"), REPOSITORY("--repository"), REPOSITORY_SHORT("-r"),
		FILE_PATH("--file"), FILE_PATH_SHORT("-f"), PATH("-path"), PROXY("--proxy");

		private final String option;

		OPTIONS_HAS_VALUE(String option) {
			this.option = option;
		}

		public String getOption() {
			return option;
		}
	}

	private String command = null;
	private ArrayList<String> arguments = new ArrayList<String>();
	private EnumSet<OPTIONS_BOOLEAN> booleans = EnumSet.noneOf(OPTIONS_BOOLEAN.class);
	private EnumMap<OPTIONS_HAS_VALUE, String> values = new EnumMap<OPTIONS_HAS_VALUE, String>(OPTIONS_HAS_VALUE.class);

	/**
	 * @throws IllegalArgumentException for an unknown option, or a value option without its value
	 */
	public CLIOptions(String[] args) {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// Only a leading "-" marks an option, so a package name starting with "-" is rejected
			// as an unknown option. Example: "extra --add -n foo -r url" gives command extra, no
			// arguments, NAME "foo" and REPOSITORY "url".
			if (!arg.startsWith("-")) {
				if (command == null) {
					command = arg;
				} else {
					arguments.add(arg);
				}
				continue;
			}
			OPTIONS_BOOLEAN bool = findBoolean(arg);
			if (bool != null) {
				booleans.add(bool);
				continue;
			}
			OPTIONS_HAS_VALUE valueOption = findValue(arg);
			if (valueOption == null) {
				throw new IllegalArgumentException("Unknown option: " + arg);
			}
			if (i + 1 >= args.length) {
				throw new IllegalArgumentException("The option " + arg + " needs a value.");
			}
			// The value is taken even if it starts with "-". Skipping it keeps it out of the
			// command and the arguments.
			values.put(valueOption, args[++i]);
		}
	}

	/**
	 * Matching is exact and case-sensitive, so "--LIST" is an unknown option.
	 */
	private static OPTIONS_BOOLEAN findBoolean(String arg) {
		for (OPTIONS_BOOLEAN o : OPTIONS_BOOLEAN.values()) {
			if (o.getOption().equals(arg)) {
				return o;
			}
		}
		return null;
	}

	private static OPTIONS_HAS_VALUE findValue(String arg) {
		for (OPTIONS_HAS_VALUE o : OPTIONS_HAS_VALUE.values()) {
			if (o.getOption().equals(arg)) {
				return o;
			}
		}
		return null;
	}

	/**
	 * @return the command word, or null when none was given
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	public ArrayList<String> getArguments() {
		return arguments;
	}

	public boolean getOptionsBoolean(OPTIONS_BOOLEAN option) {
		return booleans.contains(option);
	}

	/**
	 * @return the option's value, or null when the option is absent
	 */
	public String getOptionsValue(OPTIONS_HAS_VALUE option) {
		return values.get(option);
	}
}
