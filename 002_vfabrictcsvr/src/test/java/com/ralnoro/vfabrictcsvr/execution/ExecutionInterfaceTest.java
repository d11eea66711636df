/*
 * ExecutionInterface runs as a program in a child JVM against a throwaway Tomcat instance folder,
 * and each test checks its exit code and output. The paths covered are waiting for start, waiting
 * for stop and argument checking. Before every test, makeInstance creates conf, logs, an empty
 * catalina.properties and a server.xml. A test calls serverXml again when it needs a real shutdown
 * port, connector port or host valve. Start is detected from a followed log, from an HTTP health
 * endpoint, or not at all, in which case the wait runs out.
 */
package com.ralnoro.vfabrictcsvr.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ralnoro.vfabrictcsvr.ChildJava;
import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 23 and 24, and the argument rules: ExecutionInterface run as a program on a test instance
 * folder.
 */
class ExecutionInterfaceTest {

	private static final String MAIN = ExecutionInterface.class.getName();

	@TempDir
	Path base;

	/**
	 * This is the pid of the JVM running the tests, passed as -pid so the child watches a process
	 * that stays alive for the whole run.
	 */
	private final String livePid = String.valueOf(ProcessHandle.current().pid());

	@BeforeEach
	void makeInstance() throws Exception {
		Files.createDirectories(base.resolve("conf"));
		Files.createDirectories(base.resolve("logs"));
		Files.write(base.resolve("conf/catalina.properties"), new byte[0]);
		// The defaults are shutdown port -1 and connector 8080, which tests that need a listening
		// port overwrite.
		serverXml(-1, 8080, "");
	}

	private void serverXml(int shutdownPort, int connectorPort, String hostValves) throws Exception {
		Files.write(base.resolve("conf/server.xml"), ("<Server port=\"" + shutdownPort + "\" shutdown=\"SHUTDOWN\">"
				+ "<Service name=\"Catalina\"><Connector port=\"" + connectorPort + "\" protocol=\"HTTP/1.1\"/>"
				+ "<Engine name=\"Catalina\" defaultHost=\"localhost\"><Host name=\"localhost\" appBase=\"webapps\">"
				+ hostValves + "</Host></Engine></Service></Server>").getBytes());
	}

	/** Runs ExecutionInterface on the test instance with the given JVM options, then its arguments. */
	private ChildJava run(List<String> jvmOptions, String... args) throws Exception {
		List<String> command = new ArrayList<String>(jvmOptions);
		command.add("-Dcatalina.home=" + base);
		command.add("-Dcatalina.base=" + base);
		// The JVM options come before the main class name and its arguments come after it, so the
		// order of these adds matters.
		command.add(MAIN);
		command.addAll(Arrays.asList(args));
		return ChildJava.run(null, command.toArray(new String[0]));
	}

	@Test
	void waitForStartFollowsCatalinaOutLog() throws Exception {
		Path log = base.resolve("logs/catalina.out");
		Files.write(log, "starting\n".getBytes());
		Thread writer = new Thread(() -> {
			try {
				// The delay lets the child start reading before the startup lines exist, so a pass
				// shows it keeps following the file rather than reading it once.
				Thread.sleep(1500);
				Files.write(log, ("INFO Server version name:   Apache Tomcat/9.0.98\n"
						+ "INFO Server startup in [1234] milliseconds\n").getBytes(), StandardOpenOption.APPEND);
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
		writer.start();
		// The catalina.out property points the child at this log, and the 30 second timeout leaves
		// ample room for the 1.5 second delay.
		ChildJava result = run(Arrays.asList("-Dcatalina.out=" + log), "-wpr", "-pid", livePid, "-t", "30");
		writer.join();
		assertEquals(0, result.exitCode, result.out + result.err);
	}

	@Test
	void waitForStartAsksHealthCheckValve() throws Exception {
		// Port 0 lets the system pick a free loopback port, which is then written into server.xml
		// as the connector port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/health", exchange -> {
			byte[] body = "{\"status\": \"UP\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// With this valve on the host and no catalina.out written, the test expects the child
			// to learn of the start by asking /health on the connector port.
			serverXml(-1, server.getAddress().getPort(), "<Valve className=\"org.apache.catalina.valves.HealthCheckValve\"/>");
			ChildJava result = run(new ArrayList<String>(), "-wpr", "-pid", livePid, "-t", "30");
			assertEquals(0, result.exitCode, result.out + result.err);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void waitForStartTimesOutWithTimeoutFromArgumentOrPropertiesFile() throws Exception {
		Path properties = base.resolve("conf/execution.properties");
		// Without -t, the child takes its 1 second timeout from this file. With -t 2 the argument
		// wins, and the -v output of the two runs shows which value was used.
		Files.write(properties, "SecondsWaitForServerStart=1\n".getBytes());
		List<String> options = Arrays.asList("-Dsas.vfabrictcsvr.execution.properties.file=" + properties);

		// Nothing ever starts, so both runs must end with a non-zero exit code.
		ChildJava fromFile = run(options, "-wpr", "-pid", livePid, "-v");
		assertNotEquals(0, fromFile.exitCode);
		assertTrue(fromFile.out.contains("will timeout in 1 seconds"), fromFile.out);

		ChildJava fromArgument = run(options, "-wpr", "-pid", livePid, "-v", "-t", "2");
		assertNotEquals(0, fromArgument.exitCode);
		assertTrue(fromArgument.out.contains("will timeout in 2 seconds"), fromArgument.out);
	}

	@Test
	void waitForStartWithoutPidFileFails() throws Exception {
		// The catalina.pid property names a file that does not exist and no -pid is given, so the
		// child has no process to wait on and must fail.
		ChildJava result = run(Arrays.asList("-Dcatalina.pid=" + base.resolve("logs/none.pid")), "-wpr", "-t", "1");
		assertNotEquals(0, result.exitCode, result.out + result.err);
	}

	@Test
	void waitForStopSendsShutdownAndDeletesPidFile() throws Exception {
		// A sleep process stands for the server: it lives far longer than the wait, and its pid
		// reaches the child through a pid file rather than -pid.
		Process server = new ProcessBuilder("sleep", "120").start();
		Path pidFile = base.resolve("tomcat.pid");
		Files.write(pidFile, String.valueOf(server.pid()).getBytes());
		// This socket has a backlog of 1 on a free loopback port, and that port becomes the
		// shutdown port in server.xml, so the child sends its command here.
		try (ServerSocket shutdown = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			serverXml(shutdown.getLocalPort(), 8080, "");
			Thread listener = new Thread(() -> {
				try (Socket socket = shutdown.accept(); InputStream in = socket.getInputStream()) {
					// Only the exact 8 bytes SHUTDOWN, the command named in server.xml, end the
					// sleep process; anything else leaves it alive and the child's wait would run
					// out.
					if ("SHUTDOWN".equals(new String(in.readNBytes(8), StandardCharsets.US_ASCII))) {
						server.destroy();
					}
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
			});
			listener.start();
			ChildJava result = run(Arrays.asList("-Dcatalina.pid=" + pidFile), "-wps", "-t", "30");
			assertEquals(0, result.exitCode, result.out + result.err);
			// A pass requires both that the watched process has ended and that the child removed
			// the pid file afterwards.
			assertFalse(server.isAlive());
			assertFalse(Files.exists(pidFile));
		} finally {
			// This forced kill in finally ends the sleep process even when an assertion failed.
			server.destroyForcibly();
		}
	}

	@Test
	void waitForStopOfMissingProcessFails() throws Exception {
		// The true command exits at once, so after waitFor its pid names a finished process.
		Process gone = new ProcessBuilder("true").start();
		gone.waitFor();
		ChildJava result = run(new ArrayList<String>(), "-wps", "-pid", String.valueOf(gone.pid()), "-t", "2");
		assertNotEquals(0, result.exitCode);
	}

	@Test
	void argumentRules() throws Exception {
		// Each row holds the expected message first, then the arguments; the first row has no
		// arguments at all. Timeouts 0 and 4000 lie outside the allowed range, and -wss needs a
		// service name and refuses a pid.
		String[][] cases = {
				{ "An action argument is required" },
				{ "Only one action argument at a time is allowed", "-wpr", "-wps" },
				{ "not in allowed range", "-wpr", "-t", "0" },
				{ "not in allowed range", "-wpr", "-t", "4000" },
				{ "A process ID argument is not a valid for the selected action", "-wss", "-n", "Tomcat", "-pid", "12" },
				{ "An Windows service name argument is required", "-wss" } };
		for (String[] rule : cases) {
			// Copying from index 1 drops the message, and for a one-element row it yields an empty
			// argument array.
			ChildJava result = run(new ArrayList<String>(), Arrays.copyOfRange(rule, 1, rule.length));
			assertNotEquals(0, result.exitCode, rule[0]);
			// The message may appear on either stream, so both are searched together.
			assertTrue((result.out + result.err).contains(rule[0]), result.out + result.err);
		}
	}
}
