/*
 * Checks the SessionFixationSupport singleton on a running embedded Tomcat with two contexts, /app
 * and /other. The name is found by session id, so the same id created in both contexts leads to
 * one name. Unregistering one of those sessions leaves the name reachable through the other, and
 * the name is gone only once both are unregistered.
 */
package com.ralnoro.vfabrictcsvr.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ralnoro.vfabrictcsvr.EmbeddedTomcat;

/**
 * Job 15: the registry of authenticated sessions, across the contexts of a running Tomcat.
 */
class SessionFixationSupportTest {

	@TempDir
	Path dir;

	@Test
	void registeredUserIsFoundBySessionIdInAnyContext() throws Exception {
		EmbeddedTomcat tomcat = new EmbeddedTomcat(dir.toFile());
		Context other = tomcat.tomcat.addContext("/other", dir.toString());
		try (EmbeddedTomcat started = tomcat.start()) {
			SessionFixationSupport registry = SessionFixationSupport.getInstance();
			// Explicit ids let both contexts hold a session with the same id, SESSION-1.
			HttpSession first = tomcat.context.getManager().createSession("SESSION-1").getSession();
			HttpSession second = other.getManager().createSession("SESSION-1").getSession();
			HttpSession unknown = other.getManager().createSession("SESSION-2").getSession();
			registry.registerAuthenticatedHttpSession(first, "erin");
			registry.registerAuthenticatedHttpSession(second, "erin");

			assertEquals("erin", registry.getAuthenticatedName(second));
			assertNull(registry.getAuthenticatedName(unknown));
			registry.unregisterHttpSession(first);
			assertEquals("erin", registry.getAuthenticatedName(first));
			registry.unregisterHttpSession(second);
			assertNull(registry.getAuthenticatedName(first));
		}
	}
}
