package com.ralnoro.vfabrictcsvr.authenticator;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.catalina.Globals;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.res.StringManager;

/**
 * Valve for client SSL authentication that is meant to be used instead of
 * client certificates in cases where the SSL layer is terminated elsewhere
 * (e.g. by a load balancer or proxy).  Instead of the client certificate,
 * the certificate is assumed to be passed in an HTTP header by the SSL layer.
 *
 * Example:
 * SSL_CLIENT_CERT: MIIEPDCCAySgAwIBAgISbJbY+qfTHQJXHvTfuv3HK3vQC ...
 * SSL_CLIENT_VERIFY: SUCCESS
 */
public class SSLAuthenticator extends ValveBase {
    protected static final StringManager sm =
            StringManager.getManager("org.apache.catalina.authenticator");
    private static final Log log = LogFactory.getLog(SSLAuthenticator.class);

    protected volatile String uriPattern = "/SASLogon/login.*$";
    /**
     * Defaults to false here, so a matching request without an accepted certificate gets a 401
     * response.
     */
    protected volatile boolean fallThrough = false;
    protected volatile String sslClientCert = "SSL_CLIENT_CERT";
    protected volatile String sslClientVerify = "SSL_CLIENT_VERIFY";
    
    public void setUriPattern(final String uriPattern) {
        this.uriPattern = uriPattern;
    }

    public void setFallThrough(final String fallThrough) {
    	this.fallThrough = Boolean.parseBoolean(fallThrough);
    }

    public void setSslClientCert(final String sslClientCert) {
		this.sslClientCert = sslClientCert;
	}

	public void setSslClientVerify(final String sslClientVerify) {
		this.sslClientVerify = sslClientVerify;
	}

	/**
	 * Runs only for unauthenticated requests whose URI plus query string matches uriPattern.
	 * Authentication needs a parseable certificate header, a verify header of exactly "SUCCESS",
	 * and a principal from the container realm.
	 */
	@Override
    public void invoke(final Request request, final Response response)
            throws IOException, ServletException {
        String requestURI = request.getRequestURI();
        if (request.getQueryString() != null && request.getQueryString().length() > 0) {
            requestURI += "?" + request.getQueryString();
        }
        Principal principal = request.getUserPrincipal();
        if (principal != null) {
        	if (this.containerLog.isDebugEnabled()) {
        		this.containerLog.debug("Already authenticated '" + principal.getName() + "'");
        	}
        } else if (requestURI.matches(uriPattern)) {
        	// Request URI matches pattern
        	final String certString = request.getHeader(sslClientCert);
        	final String verify = request.getHeader(sslClientVerify);
        	boolean success = false;
        	// If either header is missing, the request fails without any log entry.
        	if (certString != null && verify != null) {
        		X509Certificate[] certs = parseCertificate(certString);
        		if (certs != null && certs.length > 0) {
        			// The comparison is case-sensitive and exact.
        			if (verify.equals("SUCCESS")) {
                        // Place the certificate in a request attribute
                        request.setAttribute(Globals.CERTIFICATES_ATTR, certs);
                		// Registered principal authentication
        		    	principal = this.getContainer().getRealm().authenticate(certs);
                		// The certificate attribute set above stays on the request even when the
                		// realm returns null.
                		if (principal != null) {
                			request.setUserPrincipal(principal);
                			log.info("Successfully authenticated " + principal.getName());
                        	success = true;
                		} else {
                    		log.info("Authentication with Realm failed");
                		}
                	} else {
                		log.info("Client certificate not verified, received SSL verify code = " + verify);
                	}
	                if (!success) {
    	            	// certs always has exactly one element when parsing succeeds.
    	            	log.info("SubjectDN = " + certs[0]);
                	}
        		} else {
    		    	log.info("Unable to parse certificate from HTTP header");
        		}
        	}        	
        	if (!success) {
        		if (!fallThrough) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, sm.getString("authenticator.unauthorized"));
                    return;
                }
        	}
        }

        // continue
        getNext().invoke(request, response);
    }

    /**
     * Parse a HTTP header containing an SSL client certificate and return the certificate(s),
     * the input certificate is assumed to be in Base64 encoded PEM format.
     *
     * @param certString Certificate in one line with its line breaks replaced by spaces
     * @return An array of certificates or null
     */
    protected X509Certificate[] parseCertificate(final String certString) {
        // Returns null on any failure; the exception is logged only at debug level. Otherwise the
        // array holds exactly one certificate.
        X509Certificate[] certs = null;

        try {
        	if (log.isDebugEnabled()) {
        		log.debug("Attempting to parse certificate from HTTP header " + sslClientCert + ":\n" + certString);
        	}
        	
        	// Restore the line breaks: the space following -----BEGIN CERTIFICATE-----,
        	// the space after every 64 Base64 characters and the space before -----END CERTIFICATE-----
        	byte[] raw = certString.getBytes("UTF-8");
	        StringBuffer stringBuffer = new StringBuffer();
    	    for (int i = 0; i < raw.length; i++) {
        	    // "-----BEGIN CERTIFICATE-----" is 27 characters, so index 27 is the space after
        	    // it. Each 64-character Base64 line plus its separator takes 65, putting the next
        	    // separators at 92, 157 and so on. "-----END CERTIFICATE-----" is 25 characters,
        	    // so the space before it sits at length - 26. Only spaces at these positions are
        	    // replaced.
        	    if ((i - 27) % 65 == 0 || i == raw.length - 26) {
            	    if (raw[i] == (byte)' ') {
                	    raw[i] = (byte)'\n';
	                }
    	        }
        	    // Each byte becomes one char, which holds for ASCII PEM text.
        	    stringBuffer.append((char)raw[i]);
	        }
        	
        	if (log.isDebugEnabled()) {
        		log.debug("Base64-Encoded certificate:\n" + stringBuffer.toString());
        	}
        	
            // Process client certificate
            InputStream is = new ByteArrayInputStream(stringBuffer.toString().getBytes("UTF-8"));
            BufferedInputStream bis = new BufferedInputStream(is);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Only the first certificate in the stream is read.
            X509Certificate cert  = (X509Certificate)cf.generateCertificate(bis);
            is.close();
            certs = new X509Certificate[1];
            certs[0] = cert;
        } catch (Exception e) {
        	// consume exception
            if (log.isDebugEnabled()) {
            	log.debug(e.getMessage());
            }
        }
        if (log.isDebugEnabled() && certs != null) {
    		for (final X509Certificate cert : certs) {
            	log.debug("\n" + cert.toString());
            }
        }

        return certs;
    }
}
