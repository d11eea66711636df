/*
 * VersionedJarRepositoryLoader is set as the loader class of a WebappLoader on a started embedded
 * Tomcat. It reads a picklist, and optional excludes and includes files, from WEB-INF, then adds
 * matching jars from a folder named by the com.ralnoro.app.repository property. Before each test,
 * makeRepository fills that folder with small jars named name_version. Each jar holds which.txt
 * containing its own name and an empty name.txt, so a resource lookup through the context's class
 * loader shows which jar was chosen. The property is cleared after each test.
 */
package com.ralnoro.vfabrictcsvr.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.catalina.LifecycleState;
import org.apache.catalina.loader.WebappLoader;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ralnoro.vfabrictcsvr.EmbeddedTomcat;

/**
 * Job 21: a context's Loader adds the web application's jars from the versioned jar repository.
 */
class VersionedJarRepositoryLoaderTest {

	@TempDir
	Path dir;

	private Path repository;

	@BeforeEach
	void makeRepository() throws Exception {
		repository = Files.createDirectories(dir.resolve("repository"));
		// Four versions of lib let a range choose among them. servlet-api_3.1 is present so a test
		// can show it stays off the class path even when listed.
		for (String jar : new String[] { "lib_0.9", "lib_1.0", "lib_1.5", "lib_2.0", "extra_1.0", "other_1.0",
				"servlet-api_3.1" }) {
			try (JarOutputStream out = new JarOutputStream(new FileOutputStream(repository.resolve(jar + ".jar").toFile()))) {
				out.putNextEntry(new ZipEntry("which.txt"));
				out.write(jar.getBytes(StandardCharsets.UTF_8));
				// An empty entry named after the jar's prefix, such as lib.txt for lib_1.5, lets a
				// test ask whether any jar of that name was added.
				out.putNextEntry(new ZipEntry(jar.substring(0, jar.indexOf('_')) + ".txt"));
			}
		}
		System.setProperty("com.ralnoro.app.repository", repository.toString());
	}

	@AfterEach
	void clearRepository() {
		System.clearProperty("com.ralnoro.app.repository");
	}

	/** A started Tomcat whose /app context has the given WEB-INF files and the loader. */
	private EmbeddedTomcat tomcat(String... webInfFiles) throws Exception {
		EmbeddedTomcat tomcat = new EmbeddedTomcat(dir.toFile());
		Path webInf = Files.createDirectories(dir.resolve("webapps/app/WEB-INF"));
		// The arguments alternate file name and content, so their count must be even.
		for (int i = 0; i < webInfFiles.length; i += 2) {
			Files.write(webInf.resolve(webInfFiles[i]), webInfFiles[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		WebappLoader loader = new WebappLoader();
		// Tomcat's WebappLoader creates an instance of the class named here as the context's class
		// loader.
		loader.setLoaderClass(VersionedJarRepositoryLoader.class.getName());
		tomcat.context.setLoader(loader);
		// The context's class loader is read only after start, so the loader has to be set before
		// this line.
		return tomcat.start();
	}

	private static ClassLoader webappLoader(EmbeddedTomcat tomcat) {
		return tomcat.context.getLoader().getClassLoader();
	}

	@Test
	void highestVersionInRangeIsServed() throws Exception {
		// The range [1.0,2.0) admits lib_1.0 and lib_1.5 but neither lib_0.9 nor lib_2.0, and the
		// test expects the highest match, lib_1.5.
		try (EmbeddedTomcat tomcat = tomcat("picklist", "# the library\nlib [1.0,2.0)\n")) {
			try (InputStream in = webappLoader(tomcat).getResourceAsStream("which.txt")) {
				assertEquals("lib_1.5", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	void excludesApplyUnlessIncluded() throws Exception {
		// Extra is excluded and not included, so extra.txt is absent. Other is excluded but also
		// included, so it is served. Servlet-api matches no exclude, yet the test still expects it
		// absent.
		try (EmbeddedTomcat tomcat = tomcat("picklist", "extra\nother 1.0\nservlet-api\n",
				"picklist.excludes", "extra*.jar\nother*.jar", "picklist.includes", "other*.jar")) {
			assertNull(webappLoader(tomcat).getResource("extra.txt"));
			assertNotNull(webappLoader(tomcat).getResource("other.txt"));
			assertNull(webappLoader(tomcat).getResource("servlet-api.txt"));
		}
	}

	@Test
	void unsatisfiedPluginIsLoggedAndContextStarts() throws Exception {
		StringWriter log = new StringWriter();
		// A writer appender on the root logger of the current log4j context captures whatever the
		// loader logs during start.
		LoggerContext logging = (LoggerContext) LogManager.getContext(false);
		Appender appender = WriterAppender.newBuilder().setName("capture").setTarget(log)
				.setLayout(PatternLayout.createDefaultLayout()).build();
		appender.start();
		logging.getRootLogger().addAppender(appender);
		// No jar named absent exists, and the test expects the context to reach STARTED anyway,
		// with the log naming the plugin and its range.
		try (EmbeddedTomcat tomcat = tomcat("picklist", "absent [3.0,4.0)\n")) {
			assertEquals(LifecycleState.STARTED, tomcat.context.getState());
			assertTrue(log.toString().contains("Unsatisfied plugin absent, version [3.0,4.0)"), log.toString());
		} finally {
			// Removing the appender in finally keeps later tests from writing into this test's
			// buffer.
			logging.getRootLogger().removeAppender(appender);
		}
	}
}
