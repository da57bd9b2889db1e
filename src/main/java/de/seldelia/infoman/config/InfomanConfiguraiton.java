/*
 * Holds a properties-style configuration as raw bytes and edits its text so that lines it does not
 * touch keep their layout. merge decodes the bytes as UTF-8, removes each listed key, sets or
 * appends each update, adds a final line break and re-encodes the result. Each edit first parses
 * the current text with Properties to learn the key's value, then builds a quoted regex for that
 * key=value line to replace or delete it. setConfiguration must supply bytes before merge is
 * called.
 */
package de.seldelia.infoman.config;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Infoman configuration storage and modification class.
 */
public class InfomanConfiguraiton {

	private static final Log log = LogFactory
			.getLog(InfomanConfiguraiton.class);

	private static final String DEFAULT_ENCODING = "UTF-8";

	private byte[] configuration;

	public byte[] getConfiguration() {
		return configuration;
	}

	/**
	 * 
	 * @param updates
	 *            New values to save. Mapped by keys.
	 * @param keysToRemove
	 *            Current properties to remove.
	 */
	@SuppressWarnings("unchecked")
	public void merge(Properties updates, Set<String> keysToRemove) {

		String config = getAsString();

		// Removals run before updates, so a key named in both is removed and then appended again
		// with its new value.
		if (keysToRemove != null) {
			Iterator<String> it = keysToRemove.iterator();
			while (it.hasNext()) {
				config = remove(config, it.next());
			}
		}

		if (updates != null) {
			Enumeration en = updates.propertyNames();

			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				String newValue = updates.getProperty(key);

				config = modify(config, key, newValue);
			}
		}

		config = addLineBreakEOF(config);

		setConfiguration(config);
	}

	public void setConfiguration(byte[] configuration) {
		this.configuration = configuration;
	}

	protected String addLineBreakEOF(String text) {
		// Trimming also drops the leading line break that modify adds when it appends to an empty
		// configuration.
		text = text.trim();
		if (text.endsWith("\n")) {
			return text;
		}
		return new StringBuffer(text).append("\n").toString();
	}

	/**
	 * For key a with current value 1, this yields (^|[\r\n]) *\Qa\E *= *\Q1\E.
	 */
	protected String buildSupstituteRegex(String key, String value) {
		// The match needs the start of the text or a CR or LF before the key and allows spaces
		// around '='.
		StringBuffer buffer = new StringBuffer("(^|[\r\n]) *");
		buffer.append(encodeRegex(key));
		buffer.append(" *= *");
		buffer.append(encodeRegex(value));

		return buffer.toString();
	}

	protected byte[] convertToBytes(String text) {
		try {
			// Java platforms must support UTF-8, so the fallback is not expected to run.
			return text.getBytes(DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException ex) {
			// fallback to default encoding
			log.error("runs into", ex);
			return text.getBytes();
		}
	}

	protected String encodeRegex(String text) {
		return Pattern.quote(text);
	}

	protected String getAsString() {
		try {
			return new String(configuration, DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException ex) {
			// fallback
			log.error("runs into", ex);
			return new String(configuration);
		}
	}

	protected String getCurrentValue(String config, String key) {
		Properties properties = new Properties();
		try {
			// The IOException is wrapped so callers need not declare it.
			properties.load(new StringReader(config));
		} catch (IOException ex) {
			// IO is unlikely in memory streams
			throw new IllegalStateException(ex);
		}
		return properties.getProperty(key);
	}

	protected String modify(String config, String key, String newValue) {
		// parse the config as properties to find the current value of the key
		String currentValue = getCurrentValue(config, key);

		StringBuffer replacement = new StringBuffer();
		// The match consumes the line break before the key, so the replacement puts one back:
		// "x=1\na=1" with a set to 2 becomes "x=1\na=2".
		replacement.append('\n');
		replacement.append(key);
		replacement.append('=');
		replacement.append(newValue);

		if (currentValue != null) {

			String regex = buildSupstituteRegex(key, currentValue);
			// Every line matching the key and old value is replaced; quoteReplacement keeps any $
			// or \ in the new value literal.
			return config.replaceAll(regex,
					Matcher.quoteReplacement(replacement.toString()));
		} else {
			// append
			StringBuffer configBuffer = new StringBuffer(config);
			configBuffer.append(replacement);
			return configBuffer.toString();
		}
	}

	protected String remove(String config, String key) {
		String currentValue = getCurrentValue(config, key);

		if (currentValue == null) {
			return config;
		}

		String regex = buildSupstituteRegex(key, currentValue);
		// The preceding line break goes with the line, so "x=1\na=1\ny=2" becomes "x=1\ny=2".
		return config.replaceAll(regex, "");
	}

	protected void setConfiguration(String config) {
		configuration = convertToBytes(config);
	}
}
