/*
 * WindowsService's waitForStop and waitForDelete take a service name and a timeout in seconds and
 * return 0 or -1. They run here with os.name set to a Windows value. Each service's state is a
 * file named after the service in the folder given by SC_STATE_DIR, and a background thread can
 * rewrite it during a wait.
 */
package com.ralnoro.vfabrictcsvr.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Jobs 25 and 26: WindowsService polls "sc query", here answered by the sc stand-in of stubs/
 * from the state files in $SC_STATE_DIR.
 */
class WindowsServiceTest {

	private final String osName = System.getProperty("os.name");

	private Path states;

	@BeforeEach
	void pretendWindows() throws Exception {
		// SC_STATE_DIR must be set in the environment, because Paths.get throws when getenv
		// returns null.
		states = Files.createDirectories(Paths.get(System.getenv("SC_STATE_DIR")));
		// the JDK reads os.name when it starts its first process
		new ProcessBuilder("true").start().waitFor();
		// This runs only after a process has started, and restoreOsName puts the real value back
		// after every test.
		System.setProperty("os.name", "Windows Server 2019");
	}

	@AfterEach
	void restoreOsName() {
		System.setProperty("os.name", osName);
	}

	/**
	 * A service with no state file is what serviceThatIsNotDefined treats as undefined.
	 */
	private void state(String service, String state) throws Exception {
		Files.write(states.resolve(service), state.getBytes());
	}

	@Test
	void waitForStopSeesRunningThenStopped() throws Exception {
		state("Stopping", "RUNNING");
		Thread stopper = new Thread(() -> {
			try {
				Thread.sleep(1500);
				state("Stopping", "STOPPED");
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
		stopper.start();
		// The state turns to STOPPED after 1.5 seconds, well inside the 10 second timeout, so the
		// wait returns 0.
		assertEquals(0, new WindowsService().waitForStop("Stopping", 10));
		stopper.join();
	}

	@Test
	void serviceThatIsNotDefined() {
		// An undefined service gives -1 when waiting for a stop, yet counts as already deleted and
		// gives 0.
		assertEquals(-1, new WindowsService().waitForStop("Undefined", 5));
		assertEquals(0, new WindowsService().waitForDelete("Undefined", 5));
	}

	@Test
	void noChangeBeforeTimeout() throws Exception {
		state("Running", "RUNNING");
		// A state that stays RUNNING makes both waits run out after 2 seconds and return -1.
		assertEquals(-1, new WindowsService().waitForStop("Running", 2));
		assertEquals(-1, new WindowsService().waitForDelete("Running", 2));
	}
}
