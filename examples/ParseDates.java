import java.text.ParseException;

import test.DateParser;

/**
 * Parses each argument with the instance named by -DIFS_INSTANCE, read from -DIFS_LOG_CONF or
 * ./ifs.conf, and prints its epoch milliseconds.
 */
public class ParseDates {
	public static void main(String[] args) throws Exception {
		DateParser parser = new DateParser();
		parser.init();

		for (String date : args) {
			try {
				System.out.println(date + " = " + parser.parse(date));
			} catch (ParseException e) {
				System.out.println(date + ": " + e.getMessage());
			}
		}
	}
}
