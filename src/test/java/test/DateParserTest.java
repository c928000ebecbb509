/*
 * Tests DateParser by writing small ifsdate XML settings files into a JUnit temporary folder,
 * initialising a parser from them, and comparing parse results with epoch milliseconds worked out
 * separately through java.time. The instance name and file path reach init either as arguments or
 * through the IFS_INSTANCE and IFS_LOG_CONF system properties, which are cleared after every test.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DateParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void clearProperties() {
		// Clearing both properties stops one test's settings from reaching the next; errorPaths
		// needs IFS_INSTANCE unset to get the no-instance error.
		System.clearProperty("IFS_INSTANCE");
		System.clearProperty("IFS_LOG_CONF");
	}

	/**
	 * Writes a settings file holding one instance, named "tokyo", in the US English locale with
	 * the custom pattern yyyy-MM-dd HH:mm:ss.
	 */
	private String settings(String zone) throws Exception {
		File f = folder.newFile();
		String xml = "<ifsdate><instances><instance><name>tokyo</name><ifs-root>/opt/ifs</ifs-root>"
				+ "<time-zone>" + zone + "</time-zone><locale><lang>en</lang><country>US</country></locale>"
				+ "<custom-formats><format>yyyy-MM-dd HH:mm:ss</format></custom-formats></instance></instances></ifsdate>";
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/**
	 * Reads an ISO local date-time as wall-clock time in the given zone, so in Asia/Tokyo (UTC+9)
	 * 03:04:05 becomes 18:04:05 UTC on the previous day before it is turned into milliseconds.
	 */
	private static long millis(String zone, String localDateTime) {
		return LocalDateTime.parse(localDateTime).atZone(ZoneId.of(zone)).toInstant().toEpochMilli();
	}

	@Test
	public void parsesCustomAndBuiltInStylesInConfiguredZone() throws Exception {
		DateParser parser = new DateParser();
		// The name passed is "Tokyo" while the file holds "tokyo", so this test expects the
		// instance lookup to ignore case.
		parser.init("Tokyo", settings("Asia/Tokyo"));

		assertEquals(millis("Asia/Tokyo", "2024-01-02T03:04:05"), parser.parse("2024-01-02 03:04:05"));

		long instant = millis("Asia/Tokyo", "2024-03-15T16:30:45");
		// Formats a known instant in the US MEDIUM date-time style and parses it back, which
		// checks that the parser accepts a locale style as well as the one custom pattern.
		DateFormat medium = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US);
		medium.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		assertEquals(instant, parser.parse(medium.format(new Date(instant))));
	}

	@Test
	public void initReadsInstanceAndFileFromSystemProperties() throws Exception {
		DateParser parser = new DateParser();
		System.setProperty("IFS_INSTANCE", "MAIN");
		// IFS_LOG_CONF is unset here, so the expected New York result depends on the settings file
		// that init finds without it.
		parser.init();
		assertEquals(millis("America/New_York", "2024-01-02T03:04:05"), parser.parse("2024-01-02 03:04:05"));

		System.setProperty("IFS_INSTANCE", "tokyo");
		System.setProperty("IFS_LOG_CONF", settings("Asia/Tokyo"));
		// A second init on the same parser must replace the earlier zone.
		parser.init();
		assertEquals(millis("Asia/Tokyo", "2024-01-02T03:04:05"), parser.parse("2024-01-02 03:04:05"));
	}

	@Test
	public void unknownOrMissingSettingsKeepDefaults() throws Exception {
		// a default other than GMT, which TimeZone.getTimeZone gives for an unknown ID
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			DateParser parser = new DateParser();
			parser.init("tokyo", settings("Mars/Olympus"));
			assertEquals(millis("Asia/Kolkata", "2024-01-02T03:04:05"), parser.parse("2024-01-02 03:04:05"));

			// An empty time-zone element must also leave the default zone in place.
			parser.init("tokyo", settings(""));
			assertEquals(millis("Asia/Kolkata", "2024-01-02T03:04:05"), parser.parse("2024-01-02 03:04:05"));

			// no time-zone and no locale section
			File bare = folder.newFile();
			Files.write(bare.toPath(), ("<ifsdate><instances><instance><name>tokyo</name><custom-formats>"
					+ "<format>yyyy-MM-dd HH:mm:ss</format></custom-formats></instance></instances></ifsdate>")
							.getBytes(StandardCharsets.UTF_8));
			parser.init("tokyo", bare.getPath());
			assertEquals(millis("Asia/Kolkata", "2024-01-02T03:04:05"), parser.parse("2024-01-02 03:04:05"));
		} finally {
			// Restoring the saved default keeps the changed zone from affecting other tests.
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void errorPaths() throws Exception {
		try {
			new DateParser().init();
			fail("no instance name");
		} catch (Exception e) {
			assertEquals("instance name is not configured.", e.getMessage());
		}

		File noIfsdate = folder.newFile();
		Files.write(noIfsdate.toPath(), "<settings/>".getBytes(StandardCharsets.UTF_8));
		// A missing file, a file without an ifsdate root and a name absent from the file are each
		// expected to fail with FileNotFoundException.
		String[][] cases = { { "tokyo", new File(folder.getRoot(), "missing.conf").getPath() },
				{ "tokyo", noIfsdate.getPath() }, { "osaka", settings("Asia/Tokyo") } };
		for (String[] c : cases) {
			try {
				new DateParser().init(c[0], c[1]);
				fail("expected FileNotFoundException for " + c[0] + " in " + c[1]);
			} catch (FileNotFoundException e) {
				// expected
			}
		}

		DateParser parser = new DateParser();
		parser.init("tokyo", settings("Asia/Tokyo"));
		try {
			parser.parse("not a date");
			fail("unparseable string");
		} catch (ParseException e) {
			assertEquals("Invalid date format", e.getMessage());
		}
	}
}
