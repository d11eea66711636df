/*
 * ExecutionProperties reads a properties file in loadProperties and then answers each of the four
 * timeout keys through its own getter.
 */
package com.ralnoro.vfabrictcsvr.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The four timeout keys of an execution properties file.
 */
class ExecutionPropertiesTest {

	@Test
	void readsTheFourTimeouts(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("execution.properties");
		// Each key gets a distinct value from 11 to 14, so a getter that read the wrong key fails
		// its assertion.
		Files.write(file, ("SecondsWaitForWindowsServiceStop=11\nSecondsWaitForWindowsServiceDelete=12\n"
				+ "SecondsWaitForServerStart=13\nSecondsWaitForServerStop=14\n").getBytes());
		ExecutionProperties properties = new ExecutionProperties();
		properties.loadProperties(file.toString());
		assertEquals(11, properties.getServiceStopTimeout());
		assertEquals(12, properties.getServiceDeleteTimeout());
		assertEquals(13, properties.getProcessStartTimeout());
		assertEquals(14, properties.getProcessStopTimeout());
	}
}
