/*
 * Exercises the startup prerequisite checks on a temporary instance folder used as catalina.base.
 * makeInstance writes conf/startup.prerequisites, a passphrase file, an H2 database holding the
 * environment properties of a metadata server cluster, a server.xml whose SharedServices resource
 * points at that database, and a catalina.properties with the encoded database password and the
 * decoder as property source. StartWrapper and MetadataServerCheck run as child java processes
 * through ChildJava, so their exit codes and output can be checked. PrerequisiteServerListener,
 * the quorum rule, HostPortSet parsing and XmlHelper are tested inside this JVM. Open
 * ServerSockets stand for servers that are up, and ports from freePort for servers that are down.
 */
package com.ralnoro.vfabrictcsvr.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Collections;

import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import com.ralnoro.vfabrictcsvr.ChildJava;
import com.ralnoro.vfabrictcsvr.decoder.PropertyDecoder;

/**
 * Job 5 (StartWrapper, PrerequisiteServerListener) and job 6 (MetadataServerCheck) on a test
 * instance folder with an H2 SharedServices database.
 */
class StartupChecksTest {

	private static final String SHARED_SERVICES = "The database server for SharedServices";

	@TempDir
	Path base;

	/**
	 * Read when the test instance is created, so the value from before any test ran is restored
	 * after each test.
	 */
	private final String savedBase = System.getProperty("catalina.base");

	@AfterEach
	void restoreCatalinaBase() {
		if (savedBase == null) {
			System.clearProperty("catalina.base");
		} else {
			System.setProperty("catalina.base", savedBase);
		}
	}

	/** A loopback port that nobody listens on. */
	private static int freePort() throws Exception {
		// Port 0 asks the system for any free port; closing the socket frees it again, so nothing
		// listens there unless something else takes it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Writes conf/ and logs/ of an instance whose SharedServices database is an H2 database
	 * holding the metadata cluster of the given ports, the first one primary.
	 */
	private void makeInstance(String prerequisites, int... metadataPorts) throws Exception {
		Path conf = Files.createDirectories(base.resolve("conf"));
		Files.createDirectories(base.resolve("logs"));
		Files.write(conf.resolve("startup.prerequisites"), prerequisites.getBytes());
		Files.write(conf.resolve("passphrase"), "instance passphrase".getBytes());

		// An H2 file database inside the instance folder; the same URL goes into server.xml so the
		// programs under test reach this data.
		String url = "jdbc:h2:" + base.resolve("shared").toAbsolutePath();
		// The first connection creates the H2 database with this user and password, so the
		// password must equal the value that pw.sas.jdbc.SharedServices decodes to.
		try (Connection conn = DriverManager.getConnection(url, "SharedServices", "db-pw")) {
			conn.createStatement().execute("create table SAS_APPLICATION_PROPERTY (PROPERTYSET_NM varchar(64),"
					+ " PROPERTY_NM varchar(64), PROPERTY_VALUE_TXT varchar(256))");
			StringBuilder ports = new StringBuilder();
			for (int port : metadataPorts) {
				// Joins the ports with single spaces, for example 8561 8562 8563.
				ports.append(ports.length() == 0 ? "" : " ").append(port);
			}
			// The first port becomes the primary's omr_port, and the single host is paired with
			// every port in the cluster list.
			String[][] rows = { { "omr_host", "127.0.0.1" }, { "omr_port", String.valueOf(metadataPorts[0]) },
					{ "omr_cluster_hosts", "127.0.0.1" }, { "omr_cluster_ports", ports.toString() } };
			PreparedStatement insert = conn.prepareStatement("insert into SAS_APPLICATION_PROPERTY values (?, ?, ?)");
			for (String[] row : rows) {
				insert.setString(1, "Environment.Properties");
				insert.setString(2, row[0]);
				insert.setString(3, row[1]);
				insert.executeUpdate();
			}
		}
		// The resource gives a username but no password; the password exists only as the encoded
		// pw.sas.jdbc.SharedServices entry written below.
		Files.write(conf.resolve("server.xml"), ("<Server port=\"-1\"><GlobalNamingResources>"
				+ "<Resource name=\"sas/jdbc/SharedServices\" auth=\"Container\" type=\"javax.sql.DataSource\""
				+ " url=\"" + url + "\" driverClassName=\"org.h2.Driver\" username=\"SharedServices\"/>"
				+ "</GlobalNamingResources></Server>").getBytes());

		String encodedPw = new PropertyDecoder().encodeProperty("sasmtr01", "instance passphrase", "db-pw");
		// The passphrase path is written with ${catalina.base} unexpanded, so the file only works
		// when catalina.base is set for the process that reads it.
		Files.write(conf.resolve("catalina.properties"), ("pw.sas.jdbc.SharedServices=" + encodedPw + "\n"
				+ "org.apache.tomcat.util.digester.PROPERTY_SOURCE=" + PropertyDecoder.class.getName() + "\n"
				+ PropertyDecoder.PASSPHRASE_FILE + "=${catalina.base}/conf/passphrase\n").getBytes());
	}

	private String log() throws Exception {
		// Fails with an exception if the program under test did not create logs/saswrapper.log.
		return new String(Files.readAllBytes(base.resolve("logs/saswrapper.log")));
	}

	@Test
	void metadataServerCheckPrintsClusterAndPrimary() throws Exception {
		makeInstance("", 8561, 8562, 8563);
		ChildJava result = ChildJava.run(null, "-Dcatalina.base=" + base, MetadataServerCheck.class.getName());
		assertEquals(0, result.exitCode, result.out + result.err);
		// Nothing listens on 8561 to 8563 here; only the printed cluster and the printed primary
		// are checked.
		assertTrue(result.out.contains("toString:{(127.0.0.1:8561), (127.0.0.1:8562), (127.0.0.1:8563)}"), result.out);
		assertTrue(result.out.contains("Primary:127.0.0.1:8561"), result.out);
	}

	@Test
	void startWrapperPassesWithDatabaseAndTwoOfThreeMetadataServers() throws Exception {
		// The database and two metadata servers are up, while the third metadata port comes from
		// freePort and stays down.
		try (ServerSocket db = new ServerSocket(0); ServerSocket ms1 = new ServerSocket(0);
				ServerSocket ms2 = new ServerSocket(0)) {
			int down = freePort();
			// A prerequisites line holds host, port, a timeout and a description, here a timeout
			// of 30 for the database.
			makeInstance("127.0.0.1 " + db.getLocalPort() + " 30 " + SHARED_SERVICES + "\n",
					ms1.getLocalPort(), ms2.getLocalPort(), down);
			ChildJava result = ChildJava.run(null, "-Dcatalina.base=" + base, StartWrapper.class.getName());
			assertEquals(0, result.exitCode, log());
			String log = log();
			// With three metadata servers the logged quorum is 1, and two of the three listening
			// is enough for the wrapper to go on starting.
			assertTrue(log.contains("Cluster: SAS Metadata Server    Quorum: 1"), log);
			assertTrue(log.contains("SAS Metadata Server is listening on port " + ms2.getLocalPort()), log);
			assertTrue(log.contains("SAS Metadata Server is not ready on port " + down), log);
			assertTrue(log.contains("Starting SAS Web Application Server"), log);
		}
	}

	@Test
	void startWrapperFailsAfterTimeout() throws Exception {
		Files.createDirectories(base.resolve("conf"));
		Files.createDirectories(base.resolve("logs"));
		// Nothing listens on the port from freePort, so the wrapper waits out its timeout of 1 and
		// then must give up with exit code 255.
		Files.write(base.resolve("conf/startup.prerequisites"), ("127.0.0.1 " + freePort() + " 1 Some server\n").getBytes());
		ChildJava result = ChildJava.run(null, "-Dcatalina.base=" + base, StartWrapper.class.getName());
		assertEquals(255, result.exitCode);
		assertTrue(log().contains("will not be started"), log());
	}

	@Test
	void startWrapperWithoutLogsFolderLogsToStandardOutput() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// No logs folder is created here, so the wrapper's messages are expected on standard
			// output instead of in saswrapper.log.
			Files.createDirectories(base.resolve("conf"));
			Files.write(base.resolve("conf/startup.prerequisites"),
					("127.0.0.1 " + server.getLocalPort() + " 5 Some server\n").getBytes());
			ChildJava result = ChildJava.run(null, "-Dcatalina.base=" + base, StartWrapper.class.getName());
			assertEquals(0, result.exitCode, result.err);
			assertTrue(result.out.contains("Starting SAS Web Application Server"), result.out);
		}
	}

	@Test
	void prerequisiteServerListenerChecksBeforeInit() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Files.createDirectories(base.resolve("conf"));
			Files.createDirectories(base.resolve("logs"));
			Files.write(base.resolve("conf/startup.prerequisites"),
					("127.0.0.1 " + server.getLocalPort() + " 5 Some server\n").getBytes());
			// The listener runs in this JVM and finds the instance through catalina.base, which
			// restoreCatalinaBase resets after the test.
			System.setProperty("catalina.base", base.toString());
			// The type string is the value of Lifecycle.BEFORE_INIT_EVENT, the event on which the
			// listener runs its checks.
			new PrerequisiteServerListener().lifecycleEvent(new LifecycleEvent(new StandardServer(), "before_init", null));
			assertTrue(log().contains("Some server is listening on port " + server.getLocalPort()), log());
			assertTrue(log().contains("Starting SAS Web Application Server"), log());
		}
	}

	/** Adds a metadata cluster of localhost on the given ports to a new StartWrapper, as check() does, and tests its quorum. */
	private static boolean metadataQuorum(String ports, String primaryHost, int primary) {
		// msPrimary is set before addMetadataServers, which also receives it; the cluster is then
		// looked up in servers under its cluster name.
		StartWrapper wrapper = new StartWrapper();
		wrapper.msPrimary = HostPortSet.newInstance(primaryHost, String.valueOf(primary));
		wrapper.addMetadataServers(HostPortSet.newInstance("localhost", ports), wrapper.msPrimary);
		return wrapper.metadataServerHasQuorum(wrapper.servers.get("SAS Metadata Server"));
	}

	@Test
	void metadataQuorumNeedsPrimaryOnlyForEvenClusters() throws Exception {
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			int c = freePort();
			int d = freePort();
			Files.createDirectories(base.resolve("conf"));
			Files.createDirectories(base.resolve("logs"));
			// An empty prerequisites file under catalina.base is put in place before the quorum
			// checks create StartWrapper instances.
			Files.write(base.resolve("conf/startup.prerequisites"), new byte[0]);
			System.setProperty("catalina.base", base.toString());
			String even = a.getLocalPort() + " " + b.getLocalPort() + " " + c + " " + d;

			// four servers, quorum 2: two listening pass only with the primary among them
			assertTrue(metadataQuorum(even, "localhost", a.getLocalPort()));
			assertFalse(metadataQuorum(even, "localhost", c));
			// the primary named by its qualified host name is the same server
			assertTrue(metadataQuorum(even, "localhost.localdomain", a.getLocalPort()));
			// three servers, quorum 1: one listening is not enough
			assertFalse(metadataQuorum(a.getLocalPort() + " " + c + " " + d, "localhost", a.getLocalPort()));
		}
	}

	@Test
	void hostPortSetListRules() {
		// Host and port lists are paired by position, and a single host or a single port is
		// repeated against every item of the other list. Lists of other unequal lengths are
		// rejected, and so is a port that is not a number.
		assertEquals("{(a:1), (b:2)}", HostPortSet.newInstance("a b", "1 2").toString());
		assertEquals("{(a:1), (b:1)}", HostPortSet.newInstance("a b", "1").toString());
		assertEquals("{(a:1), (a:2)}", HostPortSet.newInstance("a", "1 2").toString());
		assertThrows(IllegalArgumentException.class, () -> HostPortSet.newInstance("a b c", "1 2"));
		assertThrows(IllegalArgumentException.class, () -> HostPortSet.newInstance("a", "x"));
	}

	@Test
	void xmlHelperEditsAndWritesServerXml() throws Exception {
		File serverXml = base.resolve("server.xml").toFile();
		Files.write(serverXml.toPath(), ("<Server port=\"8005\"><Service name=\"Catalina\">"
				+ "<Connector port=\"8080\"/><Connector port=\"8009\"/><Engine name=\"Catalina\"/>"
				+ "</Service></Server>").getBytes());
		XmlHelper helper = new XmlHelper();
		helper.parse(serverXml);
		// The path matches both Connector elements, and the reread expects the address on both of
		// them.
		helper.setAttribute("/Server/Service/Connector", "address", "127.0.0.1");
		Element listener = helper.createElement("Listener");
		helper.setAttributes(listener, Collections.singletonMap("className", "a.B"));
		Element server = helper.findNode("/Server");
		helper.appendChildElement(server, listener);
		// The comment is inserted before the listener, which is why the reread finds it as the
		// listener's preceding sibling.
		helper.insertComment(listener, helper.createComments("added"));
		// Takes the parent node together with the path of the node to remove, here the Engine
		// under Service.
		helper.findAndRemoveNode(helper.findNode("/Server/Service"), "/Server/Service/Engine");
		helper.write(serverXml);

		XmlHelper reread = new XmlHelper();
		reread.parse(serverXml);
		assertEquals(2, reread.findNodes("/Server/Service/Connector[@address='127.0.0.1']").getLength());
		assertEquals("a.B", reread.findNode("/Server/Listener").getAttribute("className"));
		assertEquals("added", reread.findNodes("/Server/Listener/preceding-sibling::comment()").item(0).getNodeValue());
		assertFalse(reread.nodeExists("/Server/Service/Engine"));
	}
}
