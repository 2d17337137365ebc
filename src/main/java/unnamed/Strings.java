/*
 * Looks up user texts by key in key=value resources, trying the locale's table, then the base
 * table, then the caller's default. get(key) falls back to the key itself. Each table is parsed
 * once and cached by its suffix.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * User-visible texts, read from the resource /strings.txt (lines of key=value), or from
 * /strings_<locale>.txt where that exists.
 */
public final class Strings {
	private static final Hashtable tables = new Hashtable();

	public static String get(String key) {
		return get(key, null, key);
	}

	public static String get(String key, String locale, String defaultValue) {
		String value = null;
		if (locale != null) {
			value = (String) table("_" + locale).get(key);
		}
		if (value == null) {
			value = (String) table("").get(key);
		}
		return value != null ? value : defaultValue;
	}

	private static synchronized Hashtable table(String suffix) {
		Hashtable table = (Hashtable) tables.get(suffix);
		if (table == null) {
			table = new Hashtable();
			InputStream in = Strings.class.getResourceAsStream("/strings" + suffix + ".txt");
			if (in != null) {
				try {
					InputStreamReader reader = new InputStreamReader(in, "UTF-8");
					StringBuffer line = new StringBuffer();
					for (int c = reader.read(); ; c = reader.read()) {
						if (c == '\n' || c == -1) {
							int eq = line.toString().indexOf('=');
							// Keys split at the first '=', so a value may hold '='. A line with no
							// '=', or one that starts with it, is skipped.
							if (eq > 0) table.put(line.toString().substring(0, eq).trim(), line.toString().substring(eq + 1).trim());
							line.setLength(0);
							if (c == -1) break;
						} else if (c != '\r') {
							line.append((char) c);
						}
					}
					reader.close();
				} catch (IOException e) {
					Logger.getInstance().error("Cannot read strings" + suffix, e);
				}
			}
			// The table is cached even when the resource is missing or unreadable, so a failed
			// load is not tried again.
			tables.put(suffix, table);
		}
		return table;
	}
}
