/*
 * Reads an XML property file, picks the instance entry whose name matches the requested one, and
 * builds a Config holding a root path, time zone, locale and a ring of date formatters. Load
 * checks and parses the file, walks the ifsdate, instances and instance elements with
 * ChildIterator and getChildValue, and passes the matching element to LoadInstanceConfig. That
 * method resolves the zone and locale, creates nine built-in date-time formats followed by any
 * custom patterns, and applies the zone to all of them. Callers then read formatters through
 * getFormatter and cycle through them with nextFormatter, which share currIndex and formatter.
 */
package test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class Config {
	/**
	 * Visits only the direct children of a node whose names equal type, ignoring case. hasNext
	 * scans ahead without moving position, while next also skips the non-matching nodes and
	 * returns null once none remain.
	 */
	static class ChildIterator implements Iterator<Node> {
		private final NodeList children;
		private final String type;
		private int position;
		private int count;

		ChildIterator(Node parent, String type) {
			this.type = type;
			this.children = parent.getChildNodes();
			position = 0;
			count = (children == null) ? 0 : children.getLength();
		}

		public boolean hasNext() {
			for (int p = position; p < count; p++) {
				Node child = this.children.item(p);

				if (this.type.compareToIgnoreCase(child.getNodeName()) == 0) {
					return true;
				}
			}
			return false;
		}

		public Node next() {
			while (position < count) {
				Node child = this.children.item(position++);

				if (this.type.compareToIgnoreCase(child.getNodeName()) == 0) {
					return child;
				}
			}
			return null;
		}
	}

	private String ifs_root;
	private TimeZone time_zone;
	private Locale locale;

	/**
	 * list of available date formatters
	 */
	private ArrayList<DateFormat> formatters = new ArrayList<DateFormat>();

	/**
	 * current formatter
	 */
	private DateFormat formatter = null;
	/**
	 * Starts at -1 so that the first nextFormatter call lands on index 0.
	 */
	private int currIndex = -1;

	private Config() {
	}

	/**
	 * Picks the first formatter lazily. The returned one stays current until nextFormatter is
	 * called, so the formatter that last succeeded is tried first next time.
	 */
	DateFormat getFormatter() {
		return (formatter != null) ? formatter : nextFormatter();
	}

	/**
	 * Moves round the list and wraps to 0; with nine formatters, index 8 is followed by 0. A
	 * Config is only built by LoadInstanceConfig, which adds nine formatters first, so the get
	 * call always has an entry.
	 */
	DateFormat nextFormatter() {
		currIndex++;
		if (currIndex >= formatters.size()) {
			currIndex = 0;
		}

		formatter = formatters.get(currIndex);
		return formatter;
	}

	/**
	 * Returns the config of the first instance element whose name child equals instance, ignoring
	 * case. A missing file, anything other than exactly one ifsdate element, or no matching name
	 * all end in FileNotFoundException; parse errors propagate as SAXException.
	 */
	static Config Load(final String instance, final String propertyFile)
			throws SAXException, IOException, ParserConfigurationException {
		System.out.println("Check property file " + propertyFile);
		File f = new File(propertyFile);

		if (f.exists() && f.isFile()) {
			System.out.println("Read property file " + propertyFile);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			Document doc = dBuilder.parse(f);
			doc.getDocumentElement().normalize();

			NodeList ifsdate = doc.getElementsByTagName("ifsdate");

			if (ifsdate.getLength() == 1) {
				Node instances = getChild(ifsdate.item(0), "instances");

				if (instances != null) {
					ChildIterator it = new ChildIterator(instances, "instance");

					while (it.hasNext()) {
						Node inst = it.next();
						String name = getChildValue(inst, "name");
						if (name != null && instance.compareToIgnoreCase(name) == 0) {
							System.out.println("Reading instance " + instance);
							return LoadInstanceConfig(inst);
						}
					}
				}
			}
		}

		System.out.println(propertyFile + " is not found or not a valid property file.");
		throw new FileNotFoundException(propertyFile + " is not found or not a valid property file.");
	}

	private static Config LoadInstanceConfig(Node instance) {

		String ifs_root = getChildValue(instance, "ifs-root");

		TimeZone time_zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();

		/* time zone configuration */
		final String tz = getChildValue(instance, "time-zone");
		// Only an ID from the available list is used, matched case-sensitively. Any other value, or
		// none, keeps the default zone, since TimeZone.getTimeZone would fall back to GMT for an
		// unknown ID.
		final String tzs[] = TimeZone.getAvailableIDs();
		for (int i = 0; i < tzs.length; i++) {
			if (tzs[i].equals(tz)) {
				time_zone = TimeZone.getTimeZone(tzs[i]);
				break;
			}
		}

		/* locale configuration */
		Node loc = getChild(instance, "locale");
		String l = getChildValue(loc, "lang");
		String c = getChildValue(loc, "country");
		String v = getChildValue(loc, "variant");
		// An empty or missing variant gives the two-argument form; without a language or country
		// the default locale stays.
		Locale configured = (l == null || c == null) ? locale : (v == null) ? new Locale(l, c) : new Locale(l, c, v);

		// The configured locale is taken only if it equals one of the JVM's available locales;
		// otherwise the default stays.
		final Locale locales[] = Locale.getAvailableLocales();
		for (int i = 0; i < locales.length; i++) {
			if (configured.equals(locales[i])) {
				locale = locales[i];
				break;
			}
		}

		Config cfg = new Config();
		cfg.ifs_root = ifs_root;
		cfg.locale = locale;
		cfg.time_zone = time_zone;

		// Nine built-in formats come in this order: date styles SHORT, MEDIUM and FULL, first with
		// FULL, then MEDIUM, then SHORT time style. nextFormatter tries them in this order and the
		// custom patterns after them.
		cfg.formatters.add(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.FULL, locale));
		cfg.formatters.add(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL, locale));
		cfg.formatters.add(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale));

		cfg.formatters.add(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale));
		cfg.formatters.add(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale));
		cfg.formatters.add(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM, locale));

		cfg.formatters.add(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale));
		cfg.formatters.add(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale));
		cfg.formatters.add(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT, locale));

		Node customFormats = getChild(instance, "custom-formats");
		if (customFormats != null) {
			ChildIterator it = new ChildIterator(customFormats, "format");

			while (it.hasNext()) {
				Node fmt = it.next();

				// A custom pattern uses SimpleDateFormat's default locale, not the configured one,
				// and an invalid pattern throws IllegalArgumentException out of Load.
				SimpleDateFormat sdf = new SimpleDateFormat(fmt.getTextContent());
				cfg.formatters.add(sdf);
			}
		}

		// The zone is set after the custom formats are added, so every formatter, custom ones
		// included, works in the configured zone.
		int size = cfg.formatters.size();
		for (int i = 0; i < size; i++) {
			cfg.formatters.get(i).setTimeZone(time_zone);
		}

		System.out.println("Config loaded =================");
		System.out.println("Instance  :" + getChildValue(instance, "name"));
		System.out.println("Locale    :" + locale);
		System.out.println("Time Zone :" + time_zone);
		System.out.println("Supported formats ==");
		// Prints the current time in every format as a sample of what each one accepts.
		Date d = new Date();
		for (int i = 0; i < size; i++) {
			System.out.println(" " + cfg.formatters.get(i).format(d));
		}

		return cfg;
	}

	/**
	 * Empty text counts as absent, so an empty element acts like a missing one. A null parent also
	 * gives null through getChild.
	 */
	private static String getChildValue(Node parent, String nodeType) {
		Node n = getChild(parent, nodeType);
		String s = (n != null) ? n.getTextContent() : null;
		return "".equals(s) ? null : s;
	}

	/**
	 * Searches direct children only, not deeper descendants, and returns the first name match,
	 * ignoring case. A null parent or no match gives null.
	 */
	private static Node getChild(Node parent, String nodeType) {
		if (parent != null) {
			NodeList children = parent.getChildNodes();
			for (int i = 0, count = (children != null) ? children.getLength() : 0; i < count; i++) {
				Node child = children.item(i);

				if (nodeType.compareToIgnoreCase(child.getNodeName()) == 0) {
					return child;
				}
			}
		}

		return null;
	}
}
