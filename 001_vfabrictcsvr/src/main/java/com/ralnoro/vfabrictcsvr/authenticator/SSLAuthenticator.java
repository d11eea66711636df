package com.ralnoro.vfabrictcsvr.authenticator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.res.StringManager;

/**
 * Valve that attempts certificate based authentication for requests targeted at any of the configured URIs. Successful authentication results 
 * in a Principal object that can be used for container-managed security processing, such as web application authorization constraints. 
 * If certificate authentication is attempted but fails, the valve does not invoke any further pipeline valves (Realm Authenticator) for the 
 * current request, thereby denying access.
 * 
 *      <Valve className="com.ralnoro.vfabrictcsvr.authenticator.SSLAuthenticator" 
 *                   uriPattern="/login.*" 
 *                   fallThrough="false" 
 *                   sslClientCert="SSL_CLIENT_CERT" 
 *                   sslClientVerify="SSL_CLIENT_VERIFY"/>
 * 
 * Expecting the client certificate and validation headers with content transformation defined using the following configuration 
 * fragments in the Apache conf/httpd.conf file:
 *
 *       SSLVerifyClient     optional_no_ca
 *       SSLVerifyClient     optional
 *       SSLOptions          +StdEnvVars [+ExportCertData]
 *       # SSLOptions        +StdEnvVars +ExportCertData
 *       RequestHeader       Set SSL_CLIENT_CERT       "%{SSL_CLIENT_CERT}s"
 *       RequestHeader       Set SSL_CLIENT_CERT_CHAIN "%{SSL_CLIENT_CERT_CHAIN_0}s" env=SSL_CLIENT_CERT_CHAIN_0
 *       RequestHeader       Set SSL_CLIENT_CERT_CHAIN "%{SSL_CLIENT_CERT_CHAIN_1}s" env=SSL_CLIENT_CERT_CHAIN_1
 *       RequestHeader       Set SSL_CLIENT_CERT_CHAIN "%{SSL_CLIENT_CERT_CHAIN_2}s" env=SSL_CLIENT_CERT_CHAIN_2
 *       RequestHeader       Set SSL_CLIENT_CERT_CHAIN "%{SSL_CLIENT_CERT_CHAIN_3}s" env=SSL_CLIENT_CERT_CHAIN_3
 *       RequestHeader       Set SSL_CLIENT_CERT_CHAIN "%{SSL_CLIENT_CERT_CHAIN_4}s" env=SSL_CLIENT_CERT_CHAIN_4
 *       RequestHeader       Set SSL_CLIENT_CERT_CHAIN "%{SSL_CLIENT_CERT_CHAIN_5}s" env=SSL_CLIENT_CERT_CHAIN_5
 *       RequestHeader       Set SSL_CLIENT_CERT_CHAIN "%{SSL_CLIENT_CERT_CHAIN_6}s" env=SSL_CLIENT_CERT_CHAIN_6
 *       RequestHeader       Set SSL_CLIENT_CERT_CHAIN "%{SSL_CLIENT_CERT_CHAIN_7}s" env=SSL_CLIENT_CERT_CHAIN_7
 *       RequestHeader       Set SSL_CLIENT_CERT_CHAIN "%{SSL_CLIENT_CERT_CHAIN_8}s" env=SSL_CLIENT_CERT_CHAIN_8
 *       RequestHeader       Set SSL_CLIENT_CERT_CHAIN "%{SSL_CLIENT_CERT_CHAIN_9}s" env=SSL_CLIENT_CERT_CHAIN_9
 *       RequestHeader       Set SSL_CLIENT_VERIFY     "%{SSL_CLIENT_VERIFY}s"
 *      
 */ 
public class SSLAuthenticator extends ValveBase
{
    /**
     * The string manager for this package.
     */
    protected static final StringManager sm = StringManager.getManager("org.apache.catalina.authenticator");
    
    /** Logging */
    private static final Log log = LogFactory.getLog(SSLAuthenticator.class);

    /**
     * fallThrough defaults to false here, so a failed certificate check answers 401.
     */
    protected volatile String uriPattern = "/SASLogon/login.*$";
    protected volatile boolean fallThrough = false;
    protected volatile String sslClientCert = "SSL_CLIENT_CERT";
    protected volatile String sslClientVerify = "SSL_CLIENT_VERIFY";
    
    /**
     * Set the URI pattern.
     * 
     * @param uriPattern
     */
    public void setUriPattern(String uriPattern)
    {
        this.uriPattern = uriPattern;
    }
    
	/**
	 * Set the fall through flag.
	 * 
	 * @param fallThrough
	 */
	public void setFallThrough(String fallThrough)
    {
        this.fallThrough = Boolean.parseBoolean(fallThrough);
    }

    /**
     * Set the SSL client cert header name
     * 
     * @param sslClientCert    Name of client cert header
     */
    public void setSslClientCert(String sslClientCert)
    {
        this.sslClientCert =  sslClientCert;
    }

    /**
     * Set the SSL client verify header name
     * 
     * @param sslClientVerify    Name of client verify header
     */
    public void setSslClientVerify(String sslClientVerify)
    {
        this.sslClientVerify =  sslClientVerify;
    }

	/**
	 * Authenticate the request.
	 */
	@Override
    public void invoke(Request request, Response response) throws IOException, ServletException
    {
        // The query string is appended so that uriPattern is tested against path plus "?query".
        String requestURI = request.getRequestURI();
        
        if (request.getQueryString() != null && request.getQueryString().length() > 0)
            requestURI += "?" + request.getQueryString();
        
        Principal principal = request.getUserPrincipal();
        
        if (principal != null)
        {
            // The client was already authenticated.
            if (containerLog.isDebugEnabled())
                containerLog.debug("Already authenticated '" + principal.getName() + "'");
        }
        else
        {
            // String.matches anchors both ends, so the pattern must cover the whole "path?query"
            // text.
            if (requestURI.matches(uriPattern))
            {
                boolean success = false;
                
                // Get HTTP headers
                String certString = request.getHeader(sslClientCert);
                String verify = request.getHeader(sslClientVerify);
                
                // Both headers must be present. If either is missing, no parsing happens and the
                // request counts as failed.
                if (certString != null && verify != null)
                {
                    X509Certificate certs[] = parseCertificate(certString);
                
                    if (certs != null && certs.length > 0)
                    {
                        // Only the exact, case-sensitive value "SUCCESS" counts as verified. The
                        // certificate is parsed before this check so that it can be logged on
                        // failure.
                        if (verify.equals("SUCCESS"))
                        {
                            // Store the certificate in the servlet API attribute.
                            request.setAttribute("javax.servlet.request.X509Certificate", certs);
                                                        
                            // Authenticate the certificate.
                            principal = getContainer().getRealm().authenticate(certs);
        
                            // The certificate attribute stays on the request even when the Realm
                            // rejects the certificate.
                            if (principal != null)
                            {
                                // Assign the Principal to the associated request for this SSL connection.
                                request.setUserPrincipal(principal);
                                log.info("Successfully authenticated " + principal.getName());
                                success = true;
                            }
                            else
                                log.info("Authentication with Realm failed");
                        }
                        else
                            log.info("Client certificate not verified, received SSL verify code = " + verify);
                        
                        // Logs the first certificate for any failure that happens after a
                        // successful parse.
                        if (!success)
                            log.info("SubjectDN = " + certs[0]);
                    }
                    else
                        log.info("Unable to parse certificate from HTTP header");
                }

                // Covers missing headers, parse failures, failed verification and Realm rejection
                // alike.
                if (!success && !fallThrough)
                {
                    // Authenticate with CLIENT-CERT has failed.  Send an error response.
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, sm.getString("authenticator.unauthorized"));
                    return;
                }
            }
        }
        
        // Invoke any remaining valves in the pipeline.
        getNext().invoke(request, response);
    }

    
    
    /**
     * Currently only configured to parse one base64 certificate from the string.
     * Spaces at the line break positions of the PEM text are turned back into newlines before parsing.
     * 
     * @param certString
     * 
     * @return Array of X509Certificate's
     */
    protected X509Certificate[] parseCertificate(String certString)
    {
        // Returns null on any failure, because every exception is caught below and certs stays
        // null. On success the array holds exactly one certificate.
        X509Certificate[] certs = null;
        
        InputStream is = null;
        
        try
        {
            if (log.isDebugEnabled())
                log.debug("Attempting to parse certificate from HTTP header "+ sslClientCert +":\n" + certString);
            
            // Each UTF-8 byte is appended as one char, which leaves ASCII PEM text unchanged.
            byte[] raw = certString.getBytes("UTF-8");
            StringBuffer stringBuffer = new StringBuffer(); 
            
            for (int i = 0; i < raw.length; i++)  
            {
                // PEM base64 lines are 64 characters long, so with one separator each, the breaks
                // fall every 65 characters after the 27-character BEGIN line: at indexes 27, 92,
                // 157 and so on. For i below 27, (i - 27) % 65 is negative and never 0. The second
                // test hits the separator just before the 25-character END line; for 1000 bytes of
                // input that is index 974. Only a space at these positions becomes a newline, so
                // input that already has newlines passes unchanged.
                if (    (   ( (i - "-----BEGIN CERTIFICATE-----".length()) % 65) == 0 || i == (raw.length - "-----END CERTIFICATE-----".length() - 1) ) && 
                        raw[i] == 0x20)
                        raw[i] = 0x0A;
                
                stringBuffer.append((char)raw[i]);
            }
    
            if (log.isDebugEnabled())
                log.debug("Base64-Encoded certificate:\n" + stringBuffer.toString());
            
            is = new ByteArrayInputStream(stringBuffer.toString().getBytes("UTF-8"));
            BufferedInputStream bis = new BufferedInputStream(is);
            
            // generateCertificate reads only the first certificate from the stream; any further
            // certificates in the header are ignored.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            
            X509Certificate cert = (X509Certificate) cf.generateCertificate(bis);
            
            is.close();
        
            certs = new X509Certificate[1];
            certs[0] = cert;
        }
        catch (Exception e) 
        {
            // Parse errors are logged at debug level only and reach the caller as a null result.
            if (log.isDebugEnabled())
                log.debug(e.getMessage());
        }
        
        if (log.isDebugEnabled() && certs != null)
        {
            for (X509Certificate cert : certs)
                log.debug("\n" + cert.toString());
        }
    
        
        return certs;
    }

}
