/*
 * Authenticates matching requests by handing them to a stock Tomcat authenticator chosen by name.
 * At start, the authMethod value is looked up in Tomcat's Authenticators.properties, which maps
 * names such as BASIC or FORM to authenticator classes. That class is then instantiated and bound
 * to this valve's container. On each request, the URI and its query string are matched against
 * uriPattern. Matching requests are authenticated unless they are XHR, preflight requests that
 * announce X-Requested-With, or requests with a non-empty fallback parameter. startInternal must
 * run before invoke, because the authenticator is only created there.
 */
package com.ralnoro.vfabrictcsvr.authenticator;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Valve that authenticates requests matching the URI pattern with the Tomcat
 * authenticator selected by the authMethod attribute.  XHR requests and
 * requests carrying the 'fallback' parameter are passed on without authentication.
 */
public class SasFallbackAuthenticatorValve extends ValveBase {
    private static final Log log = LogFactory.getLog(SasFallbackAuthenticatorValve.class);
	private static final String FALLBACK_REQUEST_PARAM = "fallback";
	private static final String AUTHENTICATORS = "org/apache/catalina/startup/Authenticators.properties";
	
	/**
	 * String.matches must cover the whole URI, so "/SASLogon/login?x=1" matches, while
	 * "/app/SASLogon/login" does not.
	 */
	protected volatile String uriPattern = "/SASLogon/login.*";
	protected volatile String authMethod;
	/**
	 * Stays null until startInternal succeeds.
	 */
	protected AuthenticatorBase authenticator;
    protected volatile boolean clientCert = false;

    public void setUriPattern(final String uriPattern) {
        this.uriPattern = uriPattern;
    }

    public void setAuthMethod(final String authMethod) {
        this.authMethod = authMethod;
    }

    @Override
    protected void startInternal() throws LifecycleException {
        super.startInternal();

        // Checked first, so a missing attribute fails the start before any class loading is
        // attempted.
        if (authMethod == null || authMethod.length() == 0) {
            throw new LifecycleException("authMethod attribute not set in valve configuration");
        }

        // Create an authenticator
        Properties prop = new Properties();
    	final String className;
        try {
            ClassLoader loader = SasFallbackAuthenticatorValve.class.getClassLoader();
        	try (InputStream stream = loader.getResourceAsStream(AUTHENTICATORS)) {
        		prop.load(stream);
        	}
        	// The lookup is by exact key. An unknown name gives null, and Class.forName(null) then
        	// throws, which becomes the LifecycleException below.
        	className = prop.getProperty(authMethod);
        } catch (final IOException ioe) {
            throw new LifecycleException("Unable to read properties file: " + AUTHENTICATORS);
        }
        
        try {
        	final Class<?> authenticatorClass = Class.forName(className);
            final Constructor<?> constructor = authenticatorClass.getConstructor();
            authenticator = (AuthenticatorBase)constructor.newInstance();
            // The container is set before init, so the authenticator works against the same
            // container as this valve.
            authenticator.setContainer(getContainer());
            authenticator.init();
        } catch (final Exception e) {
            throw new LifecycleException(e);
        }
    }

    @Override
    protected void stopInternal() throws LifecycleException {
        super.stopInternal();
    }
    
    @Override
    public void invoke(final Request request, final Response response) throws IOException, ServletException {
        String requestURI = request.getRequestURI();
        // The query is appended so that the pattern can also see parameters.
        if (request.getQueryString() != null && request.getQueryString().length() > 0) {
            requestURI += "?" + request.getQueryString();
        }
        
        if (requestURI.matches(uriPattern)) {
        	if (isXhrRequest(request)) {
        		// Do not authenticate background XHR requests
            	if (log.isDebugEnabled()) {
            		log.debug("Ignoring XHR request");
            	}
        	} else {
        		// Handle non-XHR request		
        		// Skip authentication when the 'fallback' request parameter is specified
        		String fallback = request.getParameter(FALLBACK_REQUEST_PARAM);
        		// An empty value such as "?fallback=" counts as absent, so authentication still
        		// runs.
        		if (fallback == null || fallback.length() == 0) {
                	if (log.isDebugEnabled()) {
                		log.debug("Attempting to authenticate with " + authMethod);
                	}
                	// On false, the pipeline stops here and the response is left as the
                	// authenticator produced it, so later valves never see the request.
                	boolean retval = authenticator.authenticate(request, response);
                	if (!retval) {
                		return;
                	}
        		}
        	}
        }

        // Pass to next Valve
        this.getNext().invoke(request, response);
    }

    /**
     * Any X-Requested-With header counts, whatever its value, including an empty one.
     */
    protected boolean isXhrRequest(final Request request) {
    	// X-Requested-With header indicates an AJAX request
        if (request.getHeader("X-Requested-With") != null) {
        	return true;
        }
        
        // Access-Control-Request-Headers header contains X-Requested-With in a preflight request
        final String accessControlRequestHeaders = request.getHeader("Access-Control-Request-Headers");
        // A preflight listing "Content-Type, x-requested-with" is treated as XHR, because the list
        // is split and compared ignoring case.
        return (accessControlRequestHeaders != null && containsHeader(accessControlRequestHeaders, "X-Requested-With"));
    }
    
    protected boolean containsHeader(final String accessControlRequestHeaders, final String header) {
		List<String> headers = splitCommaDelimitedString(accessControlRequestHeaders);
		return containsIgnoreCase(headers, header);
	}

	protected List<String> splitCommaDelimitedString(final String s) {
		// All spaces are removed before splitting, so "a, b" yields ["a","b"], while an empty
		// string yields a single empty entry.
		final String[] list = s.replace(" ", "").split(",");
		if (list == null || list.length == 0) {
			return Collections.emptyList();
		}
		return Arrays.asList(list);
	}
	
    /**
     * A linear scan that returns on the first case-insensitive match; an empty list gives false.
     */
    public static boolean containsIgnoreCase(final List<String> list, final String findMe) {
		for (final String s : list) {
			if (findMe.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}
}
