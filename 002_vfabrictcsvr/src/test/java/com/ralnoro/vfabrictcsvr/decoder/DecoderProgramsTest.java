/*
 * Runs RunDecoder and FileDecoder as child java processes with bin as the working directory, so
 * RunDecoder's log goes to the logs folder next to bin. encode is the shared first step: it
 * encodes a fixed value with the given passphrase option and returns the last output line, which
 * must start with the config name and a colon. Decoding then uses the same config name and
 * passphrase source. FileDecoder instead reads the encoded entry and the passphrase file location
 * from conf/catalina.properties under the catalina.base given on the command line.
 */
package com.ralnoro.vfabrictcsvr.decoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ralnoro.vfabrictcsvr.ChildJava;

/**
 * Jobs 18 and 19: RunDecoder and FileDecoder run as programs, RunDecoder logging to
 * ../logs/vfabric.decoder.log.
 */
class DecoderProgramsTest {

	private static final String RUN = RunDecoder.class.getName();

	@TempDir
	Path dir;

	/** The working directory of each run: its log goes to ../logs. */
	File bin;

	@BeforeEach
	void makeBin() throws Exception {
		bin = Files.createDirectories(dir.resolve("bin")).toFile();
	}

	private String encode(String passwordOption, String password) throws Exception {
		// -e encodes, -c names the config, -pw gives the passphrase or -pwf a file holding it, and
		// -v gives the value.
		ChildJava encoded = ChildJava.run(bin, RUN, "-e", "-c", "sasmtr01", passwordOption, password, "-v", "s3cr3t value");
		assertEquals(0, encoded.exitCode, encoded.err);
		assertTrue(encoded.lastLine().startsWith("sasmtr01:"), encoded.out);
		return encoded.lastLine();
	}

	@Test
	void runDecoderEncodesAndDecodesWithPasswordOrPasswordFile() throws Exception {
		String encoded = encode("-pw", "passphrase");
		ChildJava decoded = ChildJava.run(bin, RUN, "-d", "-c", "sasmtr01", "-pw", "passphrase", "-v", encoded);
		assertEquals(0, decoded.exitCode);
		assertEquals("s3cr3t value", decoded.lastLine());

		File pwFile = Files.write(dir.resolve("pw.txt"), "file passphrase".getBytes()).toFile();
		encoded = encode("-pwf", pwFile.getPath());
		decoded = ChildJava.run(bin, RUN, "-d", "-c", "sasmtr01", "-pwf", pwFile.getPath(), "-v", encoded);
		assertEquals("s3cr3t value", decoded.lastLine());

		// A wrong passphrase still exits with 0 but prints no plain text; the failure shows up
		// only in the log file.
		ChildJava wrong = ChildJava.run(bin, RUN, "-d", "-c", "sasmtr01", "-pw", "wrong", "-v", encoded);
		assertEquals(0, wrong.exitCode);
		assertFalse(wrong.out.contains("s3cr3t"), wrong.out);
		String log = new String(Files.readAllBytes(dir.resolve("logs/vfabric.decoder.log")));
		assertTrue(log.contains("The value is corrupted"), log);
	}

	@Test
	void runDecoderWithoutPasswordExitsOne() throws Exception {
		// With neither -pw nor -pwf the run must exit with status 1.
		ChildJava result = ChildJava.run(bin, RUN, "-e", "-c", "sasmtr01", "-v", "x");
		assertEquals(1, result.exitCode);
	}

	@Test
	void fileDecoderDecodesStoredValueWithNamedPassphraseFile() throws Exception {
		Path conf = Files.createDirectories(dir.resolve("conf"));
		Files.write(conf.resolve("passphrase"), "stored passphrase".getBytes());
		String encoded = encode("-pw", "stored passphrase");
		Files.write(conf.resolve("catalina.properties"), ("pw.db=" + encoded + "\n"
				+ "plain.key=as it is\n"
				+ PropertyDecoder.PASSPHRASE_FILE + "=${catalina.base}/conf/passphrase\n").getBytes());

		String base = "-Dcatalina.base=" + dir;
		ChildJava decoded = ChildJava.run(bin, base, FileDecoder.class.getName(), "-v", "pw.db");
		assertEquals(0, decoded.exitCode, decoded.err);
		assertEquals("s3cr3t value", decoded.lastLine());
		// A key whose value is not encoded is printed unchanged, and a key missing from the file
		// makes the program exit with status 1.
		assertEquals("as it is", ChildJava.run(bin, base, FileDecoder.class.getName(), "-v", "plain.key").lastLine());
		assertEquals(1, ChildJava.run(bin, base, FileDecoder.class.getName(), "-v", "no.such.key").exitCode);
	}

	@Test
	void encryptionUsesNewInitVectorEachTime() throws Exception {
		// initConfig picks the config before encryptData runs; two encryptions of the same value
		// with the same passphrase must still give different bytes.
		EncryptDecrypt handle = new EncryptDecrypt();
		handle.initConfig("sasmtr01");
		byte[] first = handle.encryptData("passphrase", "same value");
		assertFalse(Arrays.equals(first, handle.encryptData("passphrase", "same value")));
	}
}
