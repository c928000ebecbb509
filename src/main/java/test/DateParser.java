/*
 * Turns date strings into epoch milliseconds by using the formatters of a loaded Config. parse
 * must follow a successful init, because conf stays null until then.
 */
package test;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DateParser {

	private Config conf;

	public DateParser() {
		System.out.println("ifs date parser");
	}

	public void init() throws Exception {
		init(null, null);
	}

	/**
	 * The property file comes from the argument, else the IFS_LOG_CONF property, else "ifs.conf".
	 * The instance comes from the argument, else IFS_INSTANCE; with neither, an exception is
	 * thrown.
	 */
	public void init(String instance, String propertyFile) throws Exception {
		if ((propertyFile == null) || "".equals(propertyFile)) {
			propertyFile = System.getProperty("IFS_LOG_CONF");

			if (propertyFile == null) {
				propertyFile = "ifs.conf";
			}
		}

		if ((instance == null) || "".equals(instance)) {
			instance = System.getProperty("IFS_INSTANCE");
		}

		if (instance == null) {
			throw new Exception("instance name is not configured.");
		}

		System.out.println("loading '" + instance + "' from " + propertyFile + "...");

		try {
			conf = Config.Load(instance, propertyFile);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Starts at the current formatter and on each ParseException moves to the next one, stopping
	 * once it wraps back to the first. Other exceptions, such as for a null string, are printed
	 * and rethrown.
	 */
	public long parse(String datestr) throws ParseException {
		DateFormat first = conf.getFormatter();
		DateFormat df = first;

		while (df != null) {
			try {
				Date d = df.parse(datestr);
				return d.toInstant().toEpochMilli();
			} catch (ParseException e) {
				df = conf.nextFormatter();
				// every formatter has been tried once
				if (df == first) {
					break;
				}
			} catch (Exception e) {
				System.out.println("Parse error:" + e);
				throw e;
			}
		}

		throw new ParseException("Invalid date format", 0);
	}

}
