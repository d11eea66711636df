package com.ralnoro.vfabrictcsvr.authenticator;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.bind.DatatypeConverter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.valves.ValveBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Valve for remote user authentication based on the presence of the
 * X-Remote-User header in the request.  If a secretPassword is configured,
 * it must additionally be passed as the password of a Basic Authorization header
 * (the user name part of that header is ignored).
 *
 * Example 1:
 * GET /SASLogon/login HTTP/1.1
 * X-Remote-User: anonymous
 *
 * Example 2:
 * GET /SASLogon/login HTTP/1.1
 * X-Remote-User: user1
 * Authorization: Basic &lt;Base64 of "anyuser:secretPassword"&gt;
 */
public class PrincipalFromRequestHeadersValve extends ValveBase {
    private static final Log log = LogFactory.getLog(PrincipalFromRequestHeadersValve.class);

	protected volatile String uriPattern = "/SASLogon/login.*$";
    protected volatile boolean fallThrough = true;
	protected volatile String userHeader = "X-Remote-User";
	protected volatile String secretPassword = null;
	protected volatile String roleName = "ROLE_USER";
    
    public void setUriPattern(final String uriPattern) {
        this.uriPattern = uriPattern;
    }

    public void setFallThrough(final String fallThrough) {
    	this.fallThrough = Boolean.parseBoolean(fallThrough);
    }

    public void setUserHeader(final String userHeader) {
		this.userHeader = userHeader;
	}

	
	public void setSecretPassword(final String secretPassword) {
		this.secretPassword = secretPassword;
	}

	public void setRoleName(final String roleName) {
		this.roleName = roleName;
	}

	
    /**
     * A principal is created only when none exists yet and the URI plus query string matches
     * uriPattern. On failure, fallThrough decides between a 401 response and passing the request
     * on.
     */
    @Override
    public void invoke(final Request request, final Response response)
            throws IOException, ServletException {
        // The query string is appended so the pattern can match parameters. matches() must cover
        // the whole string, so "/SASLogon/login?x=1" matches "/SASLogon/login.*$".
        String requestURI = request.getRequestURI();
        if (request.getQueryString() != null && request.getQueryString().length() > 0) {
            requestURI += "?" + request.getQueryString();
        }
        if (log.isDebugEnabled()) {
        	log.debug("URI: " + requestURI);
        }
        
        Principal principal = request.getUserPrincipal();
        if (principal != null) {
        	if (this.containerLog.isDebugEnabled()) {
        		this.containerLog.debug("Already authenticated '" + principal.getName() + "'");
        	}
        } else if (requestURI.matches(uriPattern)) {
        	// Request URI matches pattern
        	final String remoteUser = request.getHeader(userHeader);
        	boolean success = false;
        	// Any non-null header value counts as a user name, including an empty one.
        	if (remoteUser != null) {
        		success = true;
        		// With no secretPassword configured, the user header alone is enough.
        		if (secretPassword != null) {
        			// Check password in addition to username
        			String password = getPassword(request);
        			if (password == null || !password.equals(secretPassword)) {
        				log.warn("Incorrect Authorization header in request");
        				success = false;
        			}
        		}
        		if (success) {
        			// No secret password configured or correct password specified
                	if (log.isDebugEnabled()) {
                		log.debug("Creating principal from remote user: " + remoteUser);
                	}
                	List<String> list = new ArrayList<>();
                	list.add(roleName);
            		// The principal has no password and exactly one role, roleName.
            		principal = new GenericPrincipal(remoteUser, null, list);
            		request.setUserPrincipal(principal);
                	success = true;
        		}
        	}        	
        	// A missing user header ends up here as well.
        	if (!success) {
        		if (!fallThrough) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED, sm.getString("authenticator.unauthorized"));
                    if (log.isDebugEnabled()) {
                    	log.debug("Authentication with Realm failed");
                    }
                    return;
                }
        	}
        }

        // Pass to next Valve
        this.getNext().invoke(request, response);
    }

    /**
     * Parse the Authorization request header and return the password
     *
     * @param request Servlet request
     * @return password from the Authorization header
     */
    private String getPassword(Request request) throws UnsupportedEncodingException {
    	String authorization = request.getHeader("Authorization");
    	if (authorization == null) {
    		return null;
    	}
    	
        // Validate any credentials already included with this request
        String authType = "";
        // The scheme is compared case-sensitively, so "basic" is rejected. A header with no space
        // gives an empty type, which is also rejected.
        int delim = authorization.indexOf(" ");
    	if (delim != -1) {
    		authType = authorization.substring(0, delim);
    	}
        if (!authType.equals("Basic")) {
    		log.warn("Authorization type not supported: '" + authType + "'");
        	return null;
        }
        
        // Decode credentials from request header
		byte[] decoded = DatatypeConverter.parseBase64Binary(authorization.substring(6));
		// The token starts after the six characters of "Basic ", which the check above guarantees.
		// The decoded bytes are read as UTF-8.
		String decodedToken = new String(decoded, "UTF-8");
		
		// Extract password from credentials
        delim = decodedToken.indexOf(":");
        if (delim == -1) {
    		log.warn("Invalid format of Authorization header");
        	return null;
        }
        // The split is at the first colon, so the password may contain colons: "u:a:b" yields
        // "a:b". The user name part is never used.
        return decodedToken.substring(delim + 1);
    }
}
