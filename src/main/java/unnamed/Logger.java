package unnamed;

import javax.microedition.rms.RecordStoreFullException;

/**
 * Application log. Lines at or above the level named by the system property "loglevel" (0 verbose
 * to 6 critical, default 4 = error) go to the console; reported errors are also kept in the log
 * store, which is the first thing cleared when space runs low.
 */
public final class Logger {
	private static final String[] levels = { "VERBOSE", "DEBUG", "LOG", "INFO", "WARN", "ERROR", "CRITICAL" };
	private static Logger instance;
	private static PersistentStore logStore;
	private final int threshold;

	private Logger() {
		int level = 4;
		try {
			level = Integer.parseInt(System.getProperty("loglevel"));
		} catch (Exception e) {
			// keep the default
		}
		this.threshold = level;
	}

	public static synchronized Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	public static Logger createInstance() {
		return getInstance();
	}

	public static synchronized PersistentStore getLogStore() {
		if (logStore == null) {
			logStore = new PersistentStore("Z7Log", 0);
		}
		return logStore;
	}

	private void write(int level, String text, Throwable t) {
		if (level >= this.threshold) {
			System.out.println("[" + levels[level] + "] " + text + (t == null ? "" : " " + t));
		}
	}

	public void verbose(String text) { write(0, text, null); }
	public void debug(String text) { write(1, text, null); }
	public void debug(String text, Throwable t) { write(1, text, t); }
	public void log(String text) { write(2, text, null); }
	public void info(String text) { write(3, text, null); }
	public void warn(String text) { write(4, text, null); }
	public void error(String text) { write(5, text, null); }
	public void error(String text, Throwable t) { write(5, text, t); }
	public void critical(String text) { write(6, text, null); }

	public void report(String text, Throwable t) {
		write(5, text, t);
		byte[] line = (text + " " + t).getBytes();
		try {
			getLogStore().addRecord(line, 0, line.length);
		} catch (RecordStoreFullException e) {
			// nothing more can be kept
		}
	}
}
