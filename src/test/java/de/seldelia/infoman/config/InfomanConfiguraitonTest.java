/*
 * Tests that merging property updates and key removals into stored configuration text rewrites
 * matching lines in place, appends new keys, drops removed ones and ends the result in one line
 * break. Each test runs a UTF-8 string through setConfiguration, merge and getConfiguration.
 */
package de.seldelia.infoman.config;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

public class InfomanConfiguraitonTest {

	/**
	 * Null updates or keysToRemove are passed straight to merge, which several tests rely on.
	 */
	private static String merge(String text, Properties updates, Set<String> keysToRemove) {
		InfomanConfiguraiton configuration = new InfomanConfiguraiton();
		configuration.setConfiguration(text.getBytes(StandardCharsets.UTF_8));
		configuration.merge(updates, keysToRemove);
		return new String(configuration.getConfiguration(), StandardCharsets.UTF_8);
	}

	private static Properties update(String key, String value) {
		Properties properties = new Properties();
		properties.setProperty(key, value);
		return properties;
	}

	@Test
	public void updatesExistingKeyInPlace() {
		assertEquals("#c\na=3\nb=2\n", merge("#c\na=1\nb=2\n", update("a", "3"), null));
	}

	@Test
	public void appendsNewKey() {
		assertEquals("#c\na=1\nb=2\n", merge("#c\na=1", update("b", "2"), null));
	}

	@Test
	public void removesKey() {
		assertEquals("#c\nb=2\n", merge("#c\na=1\nb=2\n", null, Set.of("a")));
	}

	@Test
	public void keyRemovedAndUpdatedEndsWithNewValue() {
		// Removal does not cancel the update: the old line goes, and the new value is appended
		// after a blank line.
		assertEquals("#c\nb=2\n\na=3\n", merge("#c\na=1\nb=2\n", update("a", "3"), Set.of("a")));
	}

	@Test
	public void missingKeyAndNullArgumentsChangeNothingAndResultEndsInOneLineBreak() {
		assertEquals("#c\na=1\n", merge("#c\na=1\n", null, Set.of("zz")));
		assertEquals("#c\na=1\n", merge("#c\na=1\n\n\n", null, null));
	}

	@Test
	public void regexCharactersAreLiteral() {
		// The dot in a.b must not match axb, and $1 and the backslash must reach the output as
		// written.
		assertEquals("#c\na.b=x$1\\y\naxb=1x0\n",
				merge("#c\na.b=1.0\naxb=1x0\n", update("a.b", "x$1\\y"), null));
	}

	@Test
	public void spacesAroundEqualsAreMatched() {
		// The line " a = 1" still counts as key a and is rewritten without its spaces.
		assertEquals("#c\na=2\n", merge("#c\n a = 1\n", update("a", "2"), null));
	}

	@Test
	public void firstLineIsUpdatedAndRemoved() {
		assertEquals("port=8080\nhost=x\n", merge("port=80\nhost=x\n", update("port", "8080"), null));
		assertEquals("host=x\n", merge("port=80\nhost=x\n", null, Set.of("port")));
	}

	@Test
	public void nonAsciiKeyAndValueAreUpdatedAndRemoved() {
		assertEquals("#c\ngröße=2\n", merge("#c\ngröße=1\n", update("größe", "2"), null));
		assertEquals("#c\nname=Meier\n", merge("#c\nname=Müller\n", update("name", "Meier"), null));
		assertEquals("#c\n", merge("#c\nname=Müller\n", null, Set.of("name")));
	}
}
