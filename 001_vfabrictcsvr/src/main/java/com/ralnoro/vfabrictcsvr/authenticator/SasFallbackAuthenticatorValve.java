package com.ralnoro.vfabrictcsvr.authenticator;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Example configuration in the conf/server.xml file:

    
    <Valve className="com.ralnoro.vfabrictcsvr.authenticator.SSLAuthenticator"
                   uriPattern="/SASLogon/login.*$" 
                   fallThrough="false" 
                   sslClientCert="SSL_CLIENT_CERT" 
                   sslClientVerify="SSL_CLIENT_VERIFY"/>
     
    
    <Valve className="com.ralnoro.vfabrictcsvr.authenticator.PrincipalFromRequestHeadersValve"
                   uriPattern="/SASLogon/login.*$"
                   fallThrough="false"
                   userHeader="X-Remote-User"
                   secretPassword="SECRET_PASSWORD_PLACEHOLDER" 
                   roleName="ROLE_TRUSTED"/>

    <Valve className="com.ralnoro.vfabrictcsvr.authenticator.SasFallbackAuthenticatorValve" 
                   uriPattern="/SASLogon/login.*"
                   authMethod="BASIC"/>

 * 
 * Valve that attempts non-XHR request defined authentication for requests targeted at any of the configured URIs. XHR requests are 
 * ignored, as are requests carrying a non-empty "fallback" parameter. Successful authentication results in a Principal object that can 
 * be used for container-managed security processing, such as web application authorization constraints.
 * 
 *      <Valve className="com.ralnoro.vfabrictcsvr.authenticator.SasFallbackAuthenticatorValve" 
 *               uriPattern="/login.*"
 *               authMethod="BASIC"/>
 * 
 */ 
public class SasFallbackAuthenticatorValve extends ValveBase
{
    /** Logging */
    private static final Log log = LogFactory.getLog(SasFallbackAuthenticatorValve.class);

    /** Fallback request parameter */
    private static final String   FALLBACK_REQUEST_PARAM = "fallback";

    /** Authentication class names mapped to allow for valve authMethod definition */
    private static final String AUTHENTICATORS = "org/apache/catalina/startup/Authenticators.properties";
    
    /** URI pattern to match for Authenticator hand-off */
    protected volatile String uriPattern = "/SASLogon/login.*";
    
    /** Authentication type */
    protected volatile String authMethod;
    
    /** Actual Authenticator instance */
    protected AuthenticatorBase authenticator;
    
    /** Is client certificate required? */
    protected volatile boolean clientCert = false;
    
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
     * Set the authentication method.
     * 
     * @param authMethod    Set authentication type
     */
    public void setAuthMethod(String authMethod)
    {
        this.authMethod = authMethod;
    }
    
	/**
	 * Start fails unless authMethod names an entry in Authenticators.properties. The matching
	 * authenticator is created once here and shared by all requests.
	 */
	@Override
	protected void startInternal() throws LifecycleException
    {
		super.startInternal();
		
        if (authMethod == null || authMethod.length() == 0)
            throw new LifecycleException("authMethod attribute not set in valve configuration");

        String className = null;
        Properties prop = new Properties();
        
        try
        {
            // The properties file is read through the loader of this class, so it must be visible
            // there.
            ClassLoader loader = SasFallbackAuthenticatorValve.class.getClassLoader();  
            
            try (InputStream stream = loader.getResourceAsStream(AUTHENTICATORS))
            {
                prop.load(stream);
            }
            // Property keys are case-sensitive, so "basic" does not find a "BASIC" entry.
            className = prop.getProperty(authMethod);
        }
        catch (IOException ioe)
        {
            throw new LifecycleException("Unable to read properties file: " + AUTHENTICATORS);
        }

        try
        {
            // An authMethod with no entry leaves className null; Class.forName then throws, and
            // start aborts with the LifecycleException below.
            Class<?> authenticatorClass = Class.forName(className);
            @SuppressWarnings("unchecked")
            Constructor<AuthenticatorBase> constructor = (Constructor<AuthenticatorBase>) authenticatorClass.getConstructor(new Class[0]);
            authenticator = constructor.newInstance();
            // The authenticator is bound to this valve's container before init is called.
            authenticator.setContainer(getContainer());
            authenticator.init();  
        }
        catch (Exception e)
        {
            throw new LifecycleException(e);
        }        
	}

	@Override
	protected void stopInternal() throws LifecycleException
    {
		super.stopInternal();
	}
	
    /**
	 * Authenticate the request.
	 */
	@Override
    public void invoke(Request request, Response response) throws IOException, ServletException
    {
        String requestURI = request.getRequestURI();
        
        if (request.getQueryString() != null && request.getQueryString().length() > 0)
            requestURI += "?" + request.getQueryString();
 
        // String.matches anchors the whole "path?query" text, so the default pattern works without
        // a trailing "$".
        if (requestURI.matches(uriPattern))
        {
            // Check to see if this is an XHR request - we don't prompt for authentication in the case of XHR requests
            if (isXhrRequest(request))
            {
                if (log.isDebugEnabled())
                    log.debug("Ignoring XHR request");
            }
            else
            {
                // A non-empty fallback parameter skips authentication. getParameter reads it from
                // the query string or from a form body.
                String fallback = request.getParameter(FALLBACK_REQUEST_PARAM);

                if (fallback == null || fallback.length() == 0)
                {
                    if (log.isDebugEnabled())
                        log.debug("Attempting to authenticate with " + authMethod);
                    
                    // Past this point, the request continues only when the authenticator returns
                    // true.
                    boolean retval = authenticator.authenticate(request, response);

                    if (!retval)
                    {
                        // The authenticator did not authenticate the request, don't proceed any further.
                        return;
                    }
                }
            }
        }

        // Invoke any remaining valves in the pipeline.
        getNext().invoke(request, response);
    }

    /**
     * A request counts as XHR if it carries X-Requested-With with any value. It also counts if it
     * is a preflight that lists X-Requested-With in Access-Control-Request-Headers.
     */
    protected boolean isXhrRequest(Request request)
    {
        if (request.getHeader("X-Requested-With") != null)
            return true;

        String accessControlRequestHeaders = request.getHeader("Access-Control-Request-Headers");
        
        if (accessControlRequestHeaders != null)
            return containsHeader(accessControlRequestHeaders, "X-Requested-With");
        
        return false;
    }

    protected boolean containsHeader(String accessControlRequestHeaders, String header)
    {
        List<String> headers = splitCommaDelimitedString(accessControlRequestHeaders);
        return containsIgnoreCase(headers, header);
    }
    
    /**
     * Spaces are removed before splitting, so "Content-Type, X-Requested-With" gives
     * ["Content-Type", "X-Requested-With"]. An empty string yields [""], not an empty list.
     */
    protected List<String> splitCommaDelimitedString(String s)
    {
        String[] list = s.replace(" ", "").split(",");
        
        // split never returns null. The empty-list branch is reached only when every piece is
        // empty, as for ",".
        if (list != null && list.length != 0)
            return  Arrays.asList(list);
                    
        return Collections.emptyList();
    }

    /**
     * The comparison ignores case, so "x-requested-with" matches. findMe must not be null; a null
     * entry in the list simply does not match.
     */
    public static boolean containsIgnoreCase(List<String> list, String findMe)
    {
        for (String s : list)
        {
            if (findMe.equalsIgnoreCase(s))
                return true;
        }
        return false;
    }

}
