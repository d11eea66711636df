/*
 * Tests that PropertyDecoder, used as a Tomcat IntrospectionUtils property source, replaces a
 * ${key} placeholder with the decoded value of an encoded entry in the properties file named by a
 * system property. Each test writes that file through useProperties, and the system property is
 * cleared after every test so one test's file does not carry into the next.
 */
package com.ralnoro.vfabrictcsvr.decoder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tomcat.util.IntrospectionUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 3: PropertyDecoder as the property source that resolves ${key} in Tomcat's configuration.
 */
class PropertySourceTest {

	@TempDir
	Path dir;

	@AfterEach
	void clearPropertiesFile() {
		System.clearProperty(PropertyDecoder.PROPERTIES_FILE);
	}

	/** Writes a properties file with an encoded key, naming the given passphrase file, and points the decoder at it. */
	static void useProperties(Path dir, Path passphraseFile, String entries) throws Exception {
		// The passphrase file always holds the text that encode uses, so decoding works only when
		// the properties file names this file; the second test names a file that does not exist.
		Files.write(dir.resolve("passphrase"), "test passphrase".getBytes());
		Path properties = dir.resolve("catalina.properties");
		Files.write(properties, (entries + "\n" + PropertyDecoder.PASSPHRASE_FILE + "=" + passphraseFile + "\n").getBytes());
		System.setProperty(PropertyDecoder.PROPERTIES_FILE, properties.toString());
	}

	static String encode(String value) throws Exception {
		// The config name and passphrase given here must match the ones the decoder uses later, or
		// the value cannot be decoded.
		return new PropertyDecoder().encodeProperty("sasmtr01", "test passphrase", value);
	}

	private static String resolve(String text) {
		// PropertyDecoder is the only source given, so a key it cannot resolve stays as the
		// literal ${...} text, which is what the missing-passphrase test expects.
		return IntrospectionUtils.replaceProperties(text, null,
				new IntrospectionUtils.PropertySource[] { new PropertyDecoder() }, null);
	}

	@Test
	void placeholderGetsDecodedValue() throws Exception {
		useProperties(dir, dir.resolve("passphrase"), "connector.port=" + encode("8443"));
		assertEquals("port=8443", resolve("port=${connector.port}"));
	}

	@Test
	void missingPassphraseFileLeavesPlaceholder() throws Exception {
		useProperties(dir, dir.resolve("no-such-file"), "connector.port=" + encode("8443"));
		assertEquals("port=${connector.port}", resolve("port=${connector.port}"));
	}
}
