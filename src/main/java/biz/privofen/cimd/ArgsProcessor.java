/*
 * Parses command-line arguments of the form "-name=value" against options registered on a builder,
 * then serves typed values from them. createFor returns an ArgsProcessorBuilder; withRequired and
 * withOptional add Options, and useWhenMissing records default strings. build then either prints
 * help, when "/?" or "-help" is present, or tests every argument against each option, validating
 * it and collecting it into that Option's arg list. The built processor shares the same Option
 * list, so getString, getBoolean, getNumber, getFile and getMap read what build collected and fall
 * back to defaults for absent options.
 */
package biz.privofen.cimd;

import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * a library for easy processing of console-based string-arrays and their
 * parsing as parameters.
 *
 */
public class ArgsProcessor {

	private final String usage;
	/**
	 * Options in registration order; the same list the builder filled, holding the raw arguments
	 * build collected.
	 */
	private final List<Option> options;
	/**
	 * Per-name fallback strings, used only by getString and keyed by the exact name given to
	 * useWhenMissing.
	 */
	private final Map<String, String> missingValues;
	/**
	 * True when build found a help request; then no argument was parsed or checked.
	 */
	private final boolean hasHelpBeenShown;

	public static ArgsProcessorBuilder createFor(String usage, String[] args) {
		return new ArgsProcessorBuilder(args, usage);
	}

	private ArgsProcessor(String usage, List<Option> optionsCache, Map<String, String> missingValuesCache,
			boolean hasHelpBeenShown) {
		this.usage = usage;
		this.options = optionsCache;
		this.missingValues = missingValuesCache;
		this.hasHelpBeenShown = hasHelpBeenShown;
	}

	/**
	 * Matches the option name ignoring case and returns the first registered match, or null for a
	 * null or unknown name.
	 */
	private Option lookFor(String argName) {
		Option found = null;
		if (null != argName) {
			for (Option opt : this.options) {
				if (argName.toLowerCase().equals(opt.name.toLowerCase())) {
					found = opt;
					break;
				}
			}
		}
		return found;
	}

	public String getString(String argName) {
		String result;
		Option opt = this.lookFor(argName);
		// The fallback is looked up by argName exactly as given; with no entry it is the empty
		// string.
		String missingValue = this.missingValues.containsKey(argName) ? this.missingValues.get(argName) : "";
		// ABC takes the text after the first "=", e.g. "-sql=a=b" gives "a=b"; an option with no
		// argument gives the fallback.
		if (null != opt && opt.argtype == ArgType.ABC) {
			// Standardfall ...
			result = opt.getFirstValueOr(missingValue);
		} else if (null != opt && opt.argtype == ArgType.ABC_WITH_EMPTY) {
			// Passing null as default lets an absent argument be told apart from a given one.
			String tmp = opt.getFirstValueOr(null);
			// Sonderfall ...
			if (null != tmp) {
				// A value made of exactly two double-quote characters becomes an empty string.
				if (tmp.equals("\"\"")) {
					result = "";
				} else {
					result = tmp;
				}
			} else {
				result = missingValue;
			}
		} else {
			// Fehlt !
			result = missingValue;
		}
		return result;
	}

	public boolean getBoolean(String argName) {
		String text;
		Option opt = this.lookFor(argName);
		// Only ON and ONOFF options count; ON yields "true" whenever the flag was given, ONOFF
		// yields its "true" or "false" text, and anything else is read as "false".
		if ((null != opt) && (opt.argtype == ArgType.ONOFF || opt.argtype == ArgType.ON)) {
			text = opt.getFirstValueOr("false");
		} else {
			text = "false";
		}
		return StringUtil.parseBoolean(text);
	}

	public BigDecimal getNumber(String argName) {
		String text;
		Option opt = this.lookFor(argName);
		// Only NUM options count; an absent or differently typed option yields "0", so another
		// type's text is never parsed as a number.
		if ((null != opt) && opt.argtype == ArgType.NUM) {
			text = opt.getFirstValueOr("0");
		} else {
			text = "0";
		}
		return StringUtil.parseBigDecimal(text);
	}

	public File getFile(String argName) {
		String path;
		Option opt = this.lookFor(argName);
		// Absent or non-FILE options resolve to the directory in the java.io.tmpdir system
		// property; build has already checked that a given path existed at parse time.
		if ((null != opt) && opt.argtype == ArgType.FILE) {
			path = opt.getFirstValueOr(System.getProperty("java.io.tmpdir"));
		} else {
			path = System.getProperty("java.io.tmpdir");
		}
		return new File(path);
	}

	public Map<String, String> getMap(String argName) {
		// LinkedHashMap keeps keys in the order the arguments appeared; a repeated key keeps its
		// first position but takes the later value.
		Map<String, String> map = new LinkedHashMap<>();
		Option opt = this.lookFor(argName);
		// Every argument collected for the first option with this name is split, whatever that
		// option's type.
		if (null != opt) {
			for (String oneArg : opt.arg) {
				int colon = oneArg.indexOf(":");
				// The key runs from after the first "=" to the first ":", the value is everything
				// after that colon, e.g. "-db=host:local" gives "host" and "local".
				String key = oneArg.substring(oneArg.indexOf("=") + 1, colon);
				String val = oneArg.substring(colon + 1);
				map.put(key, val);
			}
		}
		return map;
	}

	/**
	 * zerlegt ein Map-Argument "-name=key:value" in Schlüssel und Wert.
	 */
	protected String[] splitMapValue(String arg) {
		// Same split as getMap for a single argument, e.g. "-p=user:admin" gives {"user",
		// "admin"}; build's verbose output uses it for MAP options.
		int colon = arg.indexOf(":");
		String key = arg.substring(arg.indexOf("=") + 1, colon);
		String val = arg.substring(colon + 1);
		return new String[] { key, val };
	}

	public void showHelp(PrintStream out) {
		this.printHelpText(out);
	}

	public boolean hasHelpBeenShown() {
		return this.hasHelpBeenShown;
	}

	/**
	 * Prints the usage, then required options, then an "optional:" section with optional options
	 * and a built-in help entry, each group in registration order.
	 */
	private void printHelpText(PrintStream out) {
		out.println(this.usage);
		for (Option opt : this.options) {
			if (opt.required) {
				this.createHelpLine(out, opt.name, opt.comment);
			}
		}
		out.print("\n\noptional:");
		for (Option opt : this.options) {
			if (!opt.required) {
				this.createHelpLine(out, opt.name, opt.comment);
			}
		}
		this.createHelpLine(out, "help", "Liefert Informationen zur Handhabung des Tools");
	}

	/**
	 * Puts every comment after the same 12th character: "  -" plus the name plus padding totals 11
	 * characters, e.g. "cfg" gets 5 spaces, then one more space. A name longer than 8 is followed
	 * by a line break and 11 spaces instead, which lands on the same column.
	 */
	private void createHelpLine(PrintStream out, String optName, String optComment) {
		final int PARAM_NAME_LENGTH_BEFORE_NEW_LINE = 8;
		final String INDENTATION = "  -";
		int paramLen = optName.length();
		out.print("\n" + INDENTATION + optName);
		int lengthDiff = 0;
		if (paramLen <= PARAM_NAME_LENGTH_BEFORE_NEW_LINE) {
			lengthDiff = PARAM_NAME_LENGTH_BEFORE_NEW_LINE - paramLen;
		} else {
			out.println();
			lengthDiff = PARAM_NAME_LENGTH_BEFORE_NEW_LINE + INDENTATION.length();
		}
		for (int i = 0; i < lengthDiff; i++) {
			out.print(" ");
		}
		out.print(" ");
		out.print(optComment);
	}

	/**
	 * Collects option definitions and defaults, then parses the arguments once in build.
	 */
	public static class ArgsProcessorBuilder {

		private final String usage;
		private final String[] args;
		/**
		 * Option objects go to the built processor without copying, so build fills the very lists
		 * the getters read.
		 */
		private List<Option> optionsCache = new LinkedList<>();
		private Map<String, String> missingValuesCache = new HashMap<>();
		private boolean verbose = false;

		/**
		 * Both inputs are checked up front so build can iterate args and help can print usage
		 * without further checks.
		 */
		public ArgsProcessorBuilder(String[] args, String usage) {
			if (null == args) {
				throw new IllegalArgumentException("[args] cannot be null");
			}
			if (null == usage || usage.trim().isEmpty()) {
				throw new IllegalArgumentException("[usage] cannot be empty");
			}
			this.args = args;
			this.usage = usage;
		}

		public ArgsProcessorBuilder withOptional(String name, ArgType type, String desc) {
			return this.useParameter(name, type, desc, false);
		}

		public ArgsProcessorBuilder withRequired(String name, ArgType type, String desc) {
			return this.useParameter(name, type, desc, true);
		}

		private ArgsProcessorBuilder useParameter(String name, ArgType type, String comment, boolean required) {
			if (null == name || name.trim().isEmpty()) {
				throw new IllegalArgumentException("[name] cannot be empty");
			}
			if (null == type) {
				throw new IllegalArgumentException("[type] cannot be null");
			}
			if (null == comment || comment.trim().isEmpty()) {
				throw new IllegalArgumentException("[comment] cannot be empty");
			}
			// Names are compared ignoring case, as build matches them; a repeated name is accepted
			// only when both options are MAP, and then both collect the same arguments in build.
			// Any other repeat throws.
			for (Option o : optionsCache) {
				if (!name.equalsIgnoreCase(o.name)) {
					continue;
				}
				if ((o.argtype == ArgType.MAP) && (type == ArgType.MAP)) {
					// Ausnahmefall: argument mehrfach verwenden wenn es sich
					// um eine map handelt.
					continue;
				}
				throw new IllegalArgumentException("argument \"" + name + "\" has been set multiple times");
			}
			Option option = new Option(name, type, comment, required);
			this.optionsCache.add(option);
			return this;
		}

		public ArgsProcessorBuilder verboseOn() {
			this.verbose = true;
			return this;
		}

		public ArgsProcessorBuilder verboseOff() {
			this.verbose = false;
			return this;
		}

		public ArgsProcessorBuilder useWhenMissing(String name, String value) {
			// A null or empty name is ignored without error; otherwise the name must equal a
			// registered one exactly, case included, or it throws.
			if ((null != name) && (false == name.isEmpty())) {
				Option found = null;
				for (Option opt : this.optionsCache) {
					if (opt.name.equals(name)) {
						found = opt;
						break;
					}
				}
				if (null != found) {
					// The value is stored as given, so a null value makes getString return null
					// for that option when it is absent.
					this.missingValuesCache.put(name, value);
				} else {
					throw new IllegalArgumentException("parameter \"" + name + "\" unknown");
				}

			}
			return this;
		}

		public ArgsProcessor build(PrintStream out) throws IllegalArgumentException {
			boolean helpNoValues = false;
			// Any "/?" or "-help" in any letter case, e.g. "-HeLp", anywhere in the arguments
			// switches to help mode.
			for (String arg : args) {
				if ("/?".equals(arg) || arg.matches("-[hH][eE][lL][pP]")) {
					helpNoValues = true;
					break;
				}
			}
			// The processor is created before parsing because the verbose output below calls its
			// getters on the options filled so far.
			ArgsProcessor argsProcessor = new ArgsProcessor(this.usage, this.optionsCache, this.missingValuesCache,
					helpNoValues);
			// In help mode nothing is parsed and required options are not enforced; the caller
			// checks hasHelpBeenShown.
			if (helpNoValues) {
				argsProcessor.showHelp(out);
			} else {
				// Each option is handled in registration order and every argument is tested
				// against it; arguments that match no option are ignored.
				for (Option opt : this.optionsCache) {
					String pattern = this.nameToPattern(opt);
					for (String arg : args) {
						// The name pattern needs the whole name followed by "=", so a longer name
						// sharing the prefix does not match; for ON the "=" part may be absent.
						if (arg.matches(pattern)) {
							// A matched argument that fails its type pattern stops parsing, e.g.
							// "-v=yes" for an ON option "v" passes the name pattern but not
							// "-[a-zA-Z0-9_]+".
							if (!arg.matches(opt.argtype.pattern)) {
								throw new IllegalArgumentException("parameter \"" + opt.name + "\" with \"" + arg
										+ "\" has a wrong format (not \"" + opt.argtype.pattern + "\")");
							}
							if (ArgType.FILE == opt.argtype) {
								// The path after the first "=" must already exist at parse time,
								// as a file or a directory.
								File f = new File(arg.substring(arg.indexOf("=") + 1));
								if (false == f.exists()) {
									throw new IllegalArgumentException("parameter \"" + opt.name + "\" with \"" + arg
											+ "\" has a wrong value (file not found)");
								}
							}
							opt.arg.add(arg);
							if (this.verbose) {
								// Names shorter than 5 characters share a line with their comment;
								// longer ones put the comment on the next line, indented by 6.
								if (5 > opt.name.length()) {
									out.printf("%-5s %s%n", opt.name, opt.comment);
								} else {
									out.printf("%s%n", opt.name);
									out.printf("%6s%s%n", "", opt.comment);
								}
								out.printf("%6s%s%n", "", arg);
								if (opt.argtype == ArgType.ABC || opt.argtype == ArgType.ABC_WITH_EMPTY) {
									// The getters see only the arguments collected so far, so for
									// a repeated option the value shown is always the first one.
									String val = argsProcessor.getString(opt.name);
									out.printf("%6s%s%n", "", val);
								} else if (opt.argtype == ArgType.NUM) {
									BigDecimal val = argsProcessor.getNumber(opt.name);
									out.printf("%6s%s%n", "", val.toPlainString());
								} else if (opt.argtype == ArgType.ON || opt.argtype == ArgType.ONOFF) {
									boolean val = argsProcessor.getBoolean(opt.name);
									out.printf("%6s%s%n", "", val);
								} else if (opt.argtype == ArgType.FILE) {
									File val = argsProcessor.getFile(opt.name);
									out.printf("%6s%s%n", "", val.getAbsolutePath());
								} else if (opt.argtype == ArgType.MAP) {
									// MAP options print the current argument's own key and value
									// rather than going through getMap.
									String[] val = argsProcessor.splitMapValue(arg);
									out.printf("%6s\"%s\", \"%s\"%n", "", val[0], val[1]);
								} else {
									throw new IllegalArgumentException("[type] unknown: " + opt.argtype);
								}
								out.println();
							}
						}
					}
					// Checked per option right after its arguments are scanned, so a missing
					// required option is reported only after earlier options passed.
					if (opt.arg.isEmpty() && opt.required) {
						throw new IllegalArgumentException("missing required parameter \"" + opt.name + "\"");
					}
				}
			}
			// Defaults are listed in verbose mode even after help was shown.
			if (this.verbose) {
				if (0 < missingValuesCache.size()) {
					out.printf("missing value (%d)%n", missingValuesCache.size());
					for (Map.Entry<String, String> e : missingValuesCache.entrySet()) {
						out.printf("%6s%s = \"%s\"%n", "", e.getKey(), e.getValue());
					}
					out.println();
				}
			}
			return argsProcessor;
		}

		/**
		 * Example: ABC option "cfg" gives "-[cC][fF][gG]=.*", and ON makes the "=" part optional.
		 * Name characters go into the regex unescaped.
		 */
		private String nameToPattern(Option option) {
			StringBuffer sb = new StringBuffer("-");
			String valueLowerCase = option.name.toLowerCase();
			String valueUpperCase = option.name.toUpperCase();
			for (int i = 0; i < option.name.length(); i++) {
				char lc = valueLowerCase.charAt(i);
				char uc = valueUpperCase.charAt(i);
				sb.append("[").append(lc).append(uc).append("]");
			}
			if (option.argtype == ArgType.ON) {
				sb.append("(=.*)?");
			} else {
				sb.append("=.*");
			}
			return sb.toString();
		}

	}

	private static class Option {

		private final String name;
		private final ArgType argtype;
		private final boolean required;
		private final String comment;
		/**
		 * Raw arguments matched by build, in argument order; the getters use the first.
		 */
		private List<String> arg = new LinkedList<>();

		private Option(String name, ArgType type, String comment, boolean required) {
			this.name = name;
			this.argtype = type;
			this.comment = comment;
			this.required = required;
		}

		/**
		 * Reads only the first collected argument, and ON ignores its text. split with limit -1
		 * keeps trailing empty parts, so "-x=" gives ["-x", ""] and the value "".
		 */
		private String getFirstValueOr(String ifMissing) {
			String result;
			if (arg.isEmpty()) {
				result = ifMissing;
			} else {
				if (this.argtype == ArgType.ON) {
					// is always true if it's there ...
					result = "true";
				} else {
					String firstArg = arg.get(0);
					String[] parts = firstArg.split("=", -1);
					if (2 == parts.length) {
						result = parts[1];
					} else if (1 == parts.length && this.argtype == ArgType.ABC_WITH_EMPTY) {
						// hier ist ein leerer Wert erlaubt
						result = "";
					} else if (2 < parts.length) {
						// der Wert enthält selbst '=' ...
						StringBuffer sb = new StringBuffer();
						// Parts after the first are rejoined with "=", e.g. "-url=a=b=c" gives
						// "a=b=c".
						for (int i = 1; i < parts.length; i++) {
							if (1 < i) {
								sb.append("=");
							}
							sb.append(parts[i]);
						}
						result = sb.toString();
					} else {
						// Reached when the first argument holds no "=" and the type is not
						// ABC_WITH_EMPTY.
						throw new IllegalStateException("[arg] corrupted: " + firstArg);
					}
				}
			}
			return result;
		}

	}

	/**
	 * Each type carries the regex build uses to validate a whole argument once its name has
	 * matched.
	 */
	public enum ArgType {
		ABC("-[a-zA-Z0-9_]+=.*"),
		/**
		 * Unlike the others, this pattern also allows spaces in the name part.
		 */
		ABC_WITH_EMPTY("-[a-zA-Z0-9_ ]+=.*"),
		/**
		 * FILE values must be 2 to 255 characters long before the existence check.
		 */
		FILE("-[a-zA-Z0-9_]+=.{2,255}"),
		/**
		 * MAP needs exactly one ":" with non-empty text on both sides, e.g. "-p=host:db"; a value
		 * like "a:b:c" is rejected.
		 */
		MAP("-[a-zA-Z0-9_]+=([^:]+):([^:]+)"),
		/**
		 * NUM accepts only digits, commas and dots, so a sign is rejected at parse time.
		 */
		NUM("-[a-zA-Z0-9_]+=[0-9,.]+"),
		ON("-[a-zA-Z0-9_]+"),
		/**
		 * ONOFF accepts only true or false, in any letter case.
		 */
		ONOFF("-[a-zA-Z0-9_]+=([tT][rR][uU][eE]|[fF][aA][lL][sS][eE])");

		final String pattern;

		ArgType(String pattern) {
			this.pattern = pattern;
		}
	}

}
