/*
 * Starts an embedded Tomcat whose /app context has the valve set up for an https proxy host with
 * junction jct, then checks the request URL the echo servlet sees. A request carrying an iv-user
 * header is expected to see the proxy URL, with the junction before the context path. A request
 * without that header keeps the direct loopback URL. A session attribute set during a wrapped
 * request must still be readable on a later request.
 */
package com.ralnoro.vfabrictcsvr.valves;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ralnoro.vfabrictcsvr.EmbeddedTomcat;

/**
 * Job 10: behind the valve, the application sees the reverse proxy's junction URL.
 */
class WebSEALRequestWrappingValveTest {

	@TempDir
	Path dir;

	/**
	 * Each test gets its own base folder under dir, named by the first argument.
	 */
	private EmbeddedTomcat tomcat(String name, String port) throws Exception {
		EmbeddedTomcat tomcat = new EmbeddedTomcat(dir.resolve(name).toFile());
		WebSEALRequestWrappingValve valve = new WebSEALRequestWrappingValve();
		valve.setScheme("https");
		valve.setHost("proxy.example.com");
		valve.setPort(port);
		valve.setJunctionName("jct");
		tomcat.context.getPipeline().addValve(valve);
		return tomcat.start();
	}

	@Test
	void junctionUrlWithUserHeaderAndSessionThroughWrapper() throws Exception {
		// With port 443 for https the port is left out of the URL, while 8443 in the other test
		// stays in it.
		try (EmbeddedTomcat tomcat = tomcat("443", "443")) {
			String wrapped = tomcat.get("/page?put=kept", "iv-user", "dave").body();
			assertTrue(wrapped.contains(";url=https://proxy.example.com/jct/app/page;"), wrapped);
			String again = tomcat.get("/page", "iv-user", "dave").body();
			assertTrue(again.endsWith(";session=kept"), again);

			String direct = tomcat.get("/page").body();
			assertTrue(direct.contains(";url=http://127.0.0.1:" + tomcat.port() + "/app/page;"), direct);
		}
	}

	@Test
	void nonDefaultPortStaysInUrl() throws Exception {
		try (EmbeddedTomcat tomcat = tomcat("8443", "8443")) {
			String wrapped = tomcat.get("/page", "iv-user", "dave").body();
			assertTrue(wrapped.contains(";url=https://proxy.example.com:8443/jct/app/page;"), wrapped);
		}
	}
}
