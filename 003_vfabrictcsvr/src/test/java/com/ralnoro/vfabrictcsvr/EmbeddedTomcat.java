/*
 * This helper builds an embedded Tomcat and lets a test change the /app context, such as its
 * realm, pipeline or loader, before calling start. It then sends GET requests through a client
 * that keeps cookies. The constructor fixes base folder, port, bind address and servlet mapping;
 * start launches the server and returns the same object; close stops and destroys it. Tests read
 * the servlet's semicolon-separated answer by prefix, suffix or split.
 */
package com.ralnoro.vfabrictcsvr;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;

/**
 * An embedded Tomcat on a loopback port with one context, /app, whose servlet answers with the
 * principal, whether it has the role "ROLE_TRUSTED", getRequestURL(), a session attribute and whether
 * it sees a client certificate.
 */
public class EmbeddedTomcat implements AutoCloseable {

	public final Tomcat tomcat = new Tomcat();
	public final Context context;
	/**
	 * The cookie manager carries a session cookie from one get call to the next on the same
	 * instance.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	public EmbeddedTomcat(File baseDir) throws IOException {
		tomcat.setBaseDir(baseDir.getAbsolutePath());
		// Port 0 asks for a free port, and get and port read the bound one back from the connector
		// after start.
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		File docBase = new File(baseDir, "app");
		// The document base is created under the base folder so the context has an existing folder
		// to serve from.
		Files.createDirectories(docBase.toPath());
		context = tomcat.addContext("/app", docBase.getAbsolutePath());
		Tomcat.addServlet(context, "echo", new EchoServlet());
		context.addServletMappingDecoded("/*", "echo");
	}

	public EmbeddedTomcat start() throws LifecycleException {
		tomcat.start();
		return this;
	}

	/** Sends a GET to /app + path with the given header name and value pairs. */
	public HttpResponse<String> get(String path, String... headers) throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(
				URI.create("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/app" + path));
		// Headers come in name and value pairs, so an odd count would run past the end of the
		// array.
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public int port() {
		return tomcat.getConnector().getLocalPort();
	}

	@Override
	public void close() throws LifecycleException {
		// Destroy follows stop so the server releases its resources as well as its port.
		tomcat.stop();
		tomcat.destroy();
	}

	static class EchoServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// A put parameter stores its value in a session, creating one if needed. Otherwise
			// getSession(false) returns null when none exists, and the session field prints null.
			if (req.getParameter("put") != null) {
				req.getSession().setAttribute("value", req.getParameter("put"));
			}
			HttpSession session = req.getSession(false);
			// The certificate field is true only when the request carries an X509Certificate
			// attribute.
			resp.getWriter().print("principal=" + (req.getUserPrincipal() == null ? null : req.getUserPrincipal().getName())
					+ ";role=" + req.isUserInRole("ROLE_TRUSTED") + ";url=" + req.getRequestURL()
					+ ";session=" + (session == null ? null : session.getAttribute("value"))
					+ ";certificate=" + (req.getAttribute("jakarta.servlet.request.X509Certificate") != null));
		}
	}
}
