/*
 * Drives two Server lifecycle listeners directly, with LifecycleEvents built on a fresh
 * StandardServer and no running Tomcat. One test checks that SecureSystemProperties, on
 * before_init, takes a system property named with the secure.system.property. prefix, decodes it,
 * and stores the plain value under the rest of the name. The other checks that ThreadMaxSleep
 * starts a daemon thread after start and ends it on before_stop when os.name looks like Windows.
 * With the host's own os.name, it must start no such thread. Both tests change global system
 * properties and put them back in finally blocks.
 */
package com.ralnoro.vfabrictcsvr.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ralnoro.vfabrictcsvr.decoder.PropertyDecoder;

/**
 * Jobs 4 and 11: SecureSystemProperties and ThreadMaxSleep as Server listeners.
 */
class ServerListenersTest {

	private static final String PROPERTY_SOURCE = "org.apache.tomcat.util.digester.PROPERTY_SOURCE";

	@TempDir
	Path dir;

	private static LifecycleEvent event(String type) {
		return new LifecycleEvent(new StandardServer(), type, null);
	}

	@Test
	void secureSystemPropertyBecomesDecodedSystemProperty() throws Exception {
		String encoded = new PropertyDecoder().encodeProperty("sasmtr01", "listener passphrase", "db-user");
		Files.write(dir.resolve("passphrase"), "listener passphrase".getBytes());
		Files.write(dir.resolve("catalina.properties"), ("secure.system.property.test.db.user=" + encoded + "\n"
				+ PropertyDecoder.PASSPHRASE_FILE + "=" + dir.resolve("passphrase") + "\n").getBytes());
		// Tomcat turns the entries of catalina.properties into system properties
		System.setProperty("secure.system.property.test.db.user", encoded);
		// The decoder is named as the digester property source and pointed at the properties file,
		// from which it reads the passphrase file entry.
		System.setProperty(PROPERTY_SOURCE, PropertyDecoder.class.getName());
		System.setProperty(PropertyDecoder.PROPERTIES_FILE, dir.resolve("catalina.properties").toString());
		try {
			new SecureSystemProperties().lifecycleEvent(event(Lifecycle.BEFORE_INIT_EVENT));
			assertEquals("db-user", System.getProperty("test.db.user"));
		} finally {
			for (String key : new String[] { "secure.system.property.test.db.user", "test.db.user", PROPERTY_SOURCE,
					PropertyDecoder.PROPERTIES_FILE }) {
				System.clearProperty(key);
			}
		}
	}

	/** The keep-alive thread of ThreadMaxSleep, waiting up to a second for it to show. */
	private static Thread sleeper() throws InterruptedException {
		// Polls 20 times at 50 ms, about one second, because the thread may not be running yet
		// when lifecycleEvent returns. A thread counts if any of its stack frames belongs to a
		// class whose name starts with ThreadMaxSleep's name, which also matches its nested
		// classes.
		for (int i = 0; i < 20; i++) {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement frame : thread.getStackTrace()) {
					if (frame.getClassName().startsWith(ThreadMaxSleep.class.getName())) {
						return thread;
					}
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	void threadMaxSleepKeepsDaemonThreadOnWindowsOnly() throws Exception {
		String osName = System.getProperty("os.name");
		ThreadMaxSleep listener = new ThreadMaxSleep();
		try {
			// A Windows name makes the listener start its thread whatever the real host is.
			System.setProperty("os.name", "Windows Server 2019");
			listener.lifecycleEvent(event(Lifecycle.AFTER_START_EVENT));
			Thread thread = sleeper();
			assertNotNull(thread);
			assertTrue(thread.isDaemon());
			listener.lifecycleEvent(event(Lifecycle.BEFORE_STOP_EVENT));
			// Waits up to five seconds for the thread to end after the before_stop event.
			thread.join(5000);
			assertFalse(thread.isAlive());
		} finally {
			System.setProperty("os.name", osName);
		}
		// Uses the host's own os.name, restored above, and expects no keep-alive thread to show
		// within the polling second.
		new ThreadMaxSleep().lifecycleEvent(event(Lifecycle.AFTER_START_EVENT));
		assertNull(sleeper());
	}
}
