/*
 * Tomcat valve that authenticates unauthenticated requests whose URI plus query string matches a
 * regular expression. It takes the user name from a configurable header and, when a secret is
 * configured, also requires a Basic Authorization password equal to it. On success it puts a
 * GenericPrincipal with one configured role on the request. On failure, fallThrough decides
 * whether the request continues or gets a 401. The setters receive valve attributes from the
 * server configuration, and invoke passes control to the next valve unless it has sent the 401.
 */
package com.ralnoro.vfabrictcsvr.authenticator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.valves.ValveBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Valve that attempts header based authentication for requests targeted at any of the configured URIs. Successful authentication results 
 * in a Principal object that can be used for container-managed security processing, such as web application authorization constraints. 
 * If header authentication is attempted but fails, the valve does not invoke any further pipeline valves (Realm Valve) for the current 
 * request, thereby denying access.
 * 
 *      <Valve className="com.ralnoro.vfabrictcsvr.authenticator.PrincipalFromRequestHeadersValve" 
 *                   uriPattern="/SASStoredProcess/login.*"
 *                   fallThrough="false"
 *                   userHeader="X-Remote-User"
 *                   secretPassword="SECRET_PASSWORD_PLACEHOLDER" 
 *                   roleName="ROLE_TRUSTED"/>
 */ 
public class PrincipalFromRequestHeadersValve extends ValveBase
{
    /** Logging */
    private static final Log log = LogFactory.getLog(PrincipalFromRequestHeadersValve.class);

    /**
     * Used with String.matches, so the regex must match the whole URI including any "?query". For
     * example, "/SASLogon/login?x=1" matches the default, but "/app/SASLogon/login" does not.
     */
    protected volatile String uriPattern = "/SASLogon/login.*$";
    /**
     * True lets failed requests continue without a principal; false ends them with 401.
     */
    protected volatile boolean fallThrough = true;
    protected volatile String userHeader = "X-Remote-User";
    /**
     * Null turns off the password check, so the user header alone is enough.
     */
    protected volatile String secretPassword = null;
    /**
     * The only role given to each principal this valve creates.
     */
    protected volatile String roleName = "ROLE_USER";
    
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
        // parseBoolean yields true only for "true" in any letter case, so a misspelled value
        // disables fall-through.
        this.fallThrough = Boolean.parseBoolean(fallThrough);
    }
	
    public void setUserHeader(String userHeader)
    {
        this.userHeader = userHeader;
    }

    public void setSecretPassword(String secretPassword)
    {
        this.secretPassword = secretPassword;
    }

    public void setRoleName(String roleName)
    {
        this.roleName = roleName;
    }

	/**
	 * Authenticate the request.
	 */
	@Override
    public void invoke(Request request, Response response) throws IOException, ServletException
    {
        String requestURI = request.getRequestURI();
        
        // The query string is appended so that uriPattern can select on parameters as well as on
        // the path.
        if (request.getQueryString() != null && request.getQueryString().length() > 0)
            requestURI += "?" + request.getQueryString();
        
        if (log.isDebugEnabled())
            log.debug("URI: " + requestURI);
        
        Principal principal = request.getUserPrincipal();
        
        // A principal already present on the request is left alone, and the request goes straight
        // to the next valve.
        if (principal != null)
        {
            // The client was already authenticated.
            if (containerLog.isDebugEnabled())
                containerLog.debug("Already authenticated '" + principal.getName() + "'");
        }
        else
        {
            if (requestURI.matches(uriPattern))
            {
                boolean success = false;
                
                // Get HTTP headers
                String remoteUser = request.getHeader(userHeader);
                
                // Without the header no principal is created; with fallThrough false this still
                // ends in 401.
                if (remoteUser != null)
                {
                    success = true;
                    
                    if (secretPassword != null)
                    {
                        String password = getPassword(request);

                        // The comparison is exact and case-sensitive, and a null from getPassword
                        // (missing, non-Basic or malformed header) counts as failure.
                        if (password !=null && password.equals(secretPassword))
                            success = true;
                        else
                        {
                            success = false;
                            log.warn("Incorrect Authorization header in request");
                        }
                    }     
                    
                    if (success)
                    {
                        if (log.isDebugEnabled())
                            log.debug("Creating principal from remote user: " + remoteUser);
                        
                        List<String> list = new ArrayList<String>();
                        list.add(roleName);
                        
                        // The password argument is null, and the user name is taken from the
                        // header with no Realm lookup.
                        principal = new GenericPrincipal(remoteUser, null, list);
                        
                        // Assign the Principal to the request.
                        request.setUserPrincipal(principal);
                        success = true;
                    }
                }
                
                // Reached for a missing header or a wrong password; with fallThrough true the
                // request continues unauthenticated.
                if (!success && !fallThrough)
                {
                    // Header authentication has failed, send an error response.
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, sm.getString("authenticator.unauthorized"));
                    
                    if (log.isDebugEnabled())
                        log.debug("Authentication with Realm failed");
                    // Returning skips getNext(), so no later valve or application sees the
                    // request.
                    return;
                }
            }
        }
        
        // Invoke any remaining valves in the pipeline.
        getNext().invoke(request, response);
    }
	
    private String getPassword(Request request) throws UnsupportedEncodingException
    {
        String authorization = request.getHeader("Authorization");

        if (authorization == null)
        {
            log.warn("Missing Authorization header");
            return null;
        }

        int delim;
        String authType = ""; 
         
        // The scheme is the text before the first space. A header without a space leaves authType
        // empty, which the check below rejects.
        if ((delim = authorization.indexOf(" ")) != -1)
            authType = authorization.substring(0,delim);
        
        if (!authType.equals("Basic"))
        {
            log.warn("Authorization type not supported: '" + authType + "'");
            return null;
        }
        
        // The six skipped characters are "Basic " because the check above confirmed that scheme
        // followed by a space.
        byte[] decoded = DatatypeConverter.parseBase64Binary(authorization.substring(6));
        String decodedToken = new String(decoded,"UTF-8");

        // The split is at the first colon, so the password may contain colons: "bob:a:b" yields
        // "a:b". The user part is discarded.
        if ((delim = decodedToken.indexOf(":")) != -1)
        {
            String password = decodedToken.substring(delim+1);
            return password;
        }
        else
        {
            log.warn("Invalid format of Authorization header");
            return null;
        }
        
    }


}
