/*
 * Checks three authenticator valves end to end through EmbeddedTomcat with real HTTP requests,
 * each valve acting on URIs that match /app/login.*. The certificates are made once per class with
 * the JDK's keytool and sent in a request header as PEM text, with spaces in place of line breaks.
 * Each test builds its own server under the per-test temporary directory and closes it with
 * try-with-resources. It then judges the result by the status code or by the echo servlet's
 * principal=...;role=...; output.
 */
package com.ralnoro.vfabrictcsvr.authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.realm.NullRealm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ralnoro.vfabrictcsvr.EmbeddedTomcat;
import com.ralnoro.vfabrictcsvr.realm.TrustedX509CertificateRealm;
import com.ralnoro.vfabrictcsvr.realm.X509SubjectCnRetriever;

/**
 * Jobs 7, 8 and 9: the authenticator valves in an embedded Tomcat 9, with real HTTP requests.
 */
class AuthenticationValvesTest {

	/** A self-signed certificate for CN=alice as PEM, its line breaks turned into spaces. */
	static String certificateHeader;

	/** The same for CN=alice in a team whose name holds "CN=". */
	static String teamCertificateHeader;

	@TempDir
	Path dir;

	@BeforeAll
	static void makeCertificates(@TempDir Path keys) throws Exception {
		// The second name puts an OU that contains CN= before the real CN. The check at 1003
		// expects the real CN back, not text found inside the OU.
		certificateHeader = makeCertificate(keys, "alice", "CN=alice, OU=Test, O=Example");
		teamCertificateHeader = makeCertificate(keys, "team", "OU=\"Team CN=Sales\", CN=alice");
	}

	private static String makeCertificate(Path keys, String alias, String dname) throws Exception {
		// Uses keytool from the running JDK, so no tool has to be on the PATH.
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		String store = keys.resolve("keys.p12").toString();
		// Both key pairs go into one store file under different aliases, and the two-day validity
		// covers the test run.
		Process gen = new ProcessBuilder(keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA",
				"-dname", dname, "-validity", "2", "-keystore", store,
				"-storepass", "changeit").inheritIO().start();
		// Fails the setup if keytool times out or exits with a non-zero code.
		assertTrue(gen.waitFor(60, TimeUnit.SECONDS) && gen.exitValue() == 0);
		File pem = keys.resolve(alias + ".pem").toFile();
		Process export = new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", alias, "-keystore", store,
				"-storepass", "changeit").redirectOutput(pem).start();
		assertTrue(export.waitFor(60, TimeUnit.SECONDS) && export.exitValue() == 0);
		// trim drops the trailing newline, and \R matches both \n and \r\n, so the whole PEM ends
		// up on one header line.
		return new String(Files.readAllBytes(pem.toPath()), StandardCharsets.US_ASCII).trim()
				.replaceAll("\\R", " ");
	}

	private EmbeddedTomcat sslTomcat(String fallThrough) throws Exception {
		EmbeddedTomcat tomcat = new EmbeddedTomcat(dir.toFile());
		SSLAuthenticator valve = new SSLAuthenticator();
		// The valve handles only URIs matching this pattern; the request to /app/other below shows
		// that other URIs pass through untouched.
		valve.setUriPattern("/app/login.*");
		valve.setFallThrough(fallThrough);
		valve.setSslClientCert("SSL_CLIENT_CERT");
		valve.setSslClientVerify("SSL_CLIENT_VERIFY");
		tomcat.context.getPipeline().addValve(valve);
		TrustedX509CertificateRealm realm = new TrustedX509CertificateRealm();
		realm.setCommonRole("ROLE_TRUSTED");
		// The realm gives the certificate user ROLE_TRUSTED, which the echo servlet reports as
		// role=true.
		realm.setX509UsernameRetrieverClassName(X509SubjectCnRetriever.class.getName());
		tomcat.context.setRealm(realm);
		return tomcat.start();
	}

	@Test
	void sslAuthenticatorTakesSubjectCnOfVerifiedHeaderCertificate() throws Exception {
		try (EmbeddedTomcat tomcat = sslTomcat("false")) {
			HttpResponse<String> ok = tomcat.get("/login", "SSL_CLIENT_CERT", certificateHeader, "SSL_CLIENT_VERIFY", "SUCCESS");
			assertEquals(200, ok.statusCode());
			assertTrue(ok.body().startsWith("principal=alice;role=true;"), ok.body());
			HttpResponse<String> team = tomcat.get("/login", "SSL_CLIENT_CERT", teamCertificateHeader, "SSL_CLIENT_VERIFY", "SUCCESS");
			assertTrue(team.body().startsWith("principal=alice;"), team.body());

			// With fallThrough false, a verify value other than SUCCESS gets 401, and so does a
			// request with no certificate at all.
			assertEquals(401, tomcat.get("/login", "SSL_CLIENT_CERT", certificateHeader,
					"SSL_CLIENT_VERIFY", "FAILED:unable to verify").statusCode());
			assertEquals(401, tomcat.get("/login").statusCode());
			// Outside the pattern, the request reaches the servlet with no principal.
			assertEquals("principal=null", tomcat.get("/other").body().split(";")[0]);
		}
	}

	@Test
	void sslAuthenticatorFallsThroughWhenAsked() throws Exception {
		try (EmbeddedTomcat tomcat = sslTomcat("true")) {
			// With fallThrough true, an unverified certificate is ignored and the request reaches
			// the servlet with no principal.
			HttpResponse<String> passed = tomcat.get("/login", "SSL_CLIENT_CERT", certificateHeader, "SSL_CLIENT_VERIFY", "NONE");
			assertEquals(200, passed.statusCode());
			assertTrue(passed.body().startsWith("principal=null;"), passed.body());
		}
	}

	private static String basic(String user, String password) {
		// Builds the Authorization value as the Base64 of user:password in UTF-8.
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	private EmbeddedTomcat headerTomcat(String fallThrough) throws Exception {
		// Each fallThrough value gets its own base directory, because both servers in one test
		// share the same @TempDir.
		EmbeddedTomcat tomcat = new EmbeddedTomcat(dir.resolve(fallThrough).toFile());
		PrincipalFromRequestHeadersValve valve = new PrincipalFromRequestHeadersValve();
		valve.setUriPattern("/app/login.*");
		valve.setFallThrough(fallThrough);
		valve.setUserHeader("X-Remote-User");
		valve.setSecretPassword("s3cret");
		valve.setRoleName("ROLE_TRUSTED");
		tomcat.context.getPipeline().addValve(valve);
		// NullRealm is used because the valve supplies both the principal and the role itself. The
		// test user exists in no realm, yet the servlet sees it with role=true.
		tomcat.context.setRealm(new NullRealm());
		return tomcat.start();
	}

	@Test
	void principalFromRequestHeadersValveChecksSecretPassword() throws Exception {
		try (EmbeddedTomcat tomcat = headerTomcat("false")) {
			// The user name in the Basic header is arbitrary; only the password has to equal the
			// configured secret.
			HttpResponse<String> ok = tomcat.get("/login", "X-Remote-User", "carol", "Authorization", basic("any", "s3cret"));
			assertTrue(ok.body().startsWith("principal=carol;role=true;"), ok.body());
			assertEquals(401, tomcat.get("/login", "X-Remote-User", "carol", "Authorization", basic("any", "wrong")).statusCode());
		}
		try (EmbeddedTomcat tomcat = headerTomcat("true")) {
			HttpResponse<String> passed = tomcat.get("/login");
			assertEquals(200, passed.statusCode());
			assertTrue(passed.body().startsWith("principal=null;"), passed.body());
		}
	}

	@Test
	void fallbackAuthenticatorUsesBasicUnlessXhrOrFallback() throws Exception {
		File users = dir.resolve("users.xml").toFile();
		// A MemoryRealm file holding one user with ROLE_TRUSTED.
		Files.write(users.toPath(), ("<tomcat-users><role rolename=\"ROLE_TRUSTED\"/>"
				+ "<user username=\"bob\" password=\"pw\" roles=\"ROLE_TRUSTED\"/></tomcat-users>").getBytes());
		EmbeddedTomcat tomcat = new EmbeddedTomcat(dir.toFile());
		MemoryRealm realm = new MemoryRealm();
		realm.setPathname(users.getAbsolutePath());
		tomcat.context.setRealm(realm);
		SasFallbackAuthenticatorValve valve = new SasFallbackAuthenticatorValve();
		valve.setUriPattern("/app/login.*");
		valve.setAuthMethod("BASIC");
		tomcat.context.getPipeline().addValve(valve);
		// start() returns the same object, so closing the started server also closes the one built
		// above.
		try (EmbeddedTomcat started = tomcat.start()) {
			// A login URI requested without credentials gets a 401 with a BASIC challenge.
			HttpResponse<String> challenge = started.get("/login");
			assertEquals(401, challenge.statusCode());
			assertNotNull(challenge.headers().firstValue("WWW-Authenticate").orElse(null));

			HttpResponse<String> ok = started.get("/login", "Authorization", basic("bob", "pw"));
			assertTrue(ok.body().startsWith("principal=bob;role=true;"), ok.body());

			// An XMLHttpRequest header or a fallback parameter skips the challenge, so the request
			// gets 200 with no credentials.
			assertEquals(200, started.get("/login", "X-Requested-With", "XMLHttpRequest").statusCode());
			assertEquals(200, started.get("/login?fallback=1").statusCode());
		}
	}
}
