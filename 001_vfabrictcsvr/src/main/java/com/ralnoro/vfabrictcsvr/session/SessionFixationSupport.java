/*
 * A process-wide singleton that remembers the user name each HTTP session was authenticated with.
 * Entries are keyed by session id plus context path, so the same id in two web apps gives two
 * entries, and unregistering removes only the entry for the session's own context.
 * getAuthenticatedName instead matches by id alone, so a login in any web app sharing that id is
 * reported. The map is concurrent, so threads share it without extra locking.
 */
package com.ralnoro.vfabrictcsvr.session;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class SessionFixationSupport {

    private static final SessionFixationSupport instance = new SessionFixationSupport();
    private Map<String, AuthenticatedSession> authenticatedSessions = new ConcurrentHashMap<>();
    private static final String HASH_KEY_SEPARATOR = " ";


    public static SessionFixationSupport getInstance() {
        return instance;
    }

    public void registerAuthenticatedHttpSession(HttpSession session, String name) {
        // Registering the same session and context again replaces the earlier name.
        authenticatedSessions.put(getHashKey(session), new AuthenticatedSession(session, name));
        Logger.getLogger(SessionFixationSupport.class).debug("Registered authenticated session "+session.getId()+" for user "+name);
    }

    public void unregisterHttpSession(HttpSession session) {
        String key = getHashKey(session);
        AuthenticatedSession authenticatedSession = authenticatedSessions.remove(key);
        if (authenticatedSession != null) {
            Logger.getLogger(SessionFixationSupport.class).debug("Session " + session.getId() + " unregistered");
        }
    }

    private String getHashKey(HttpSession session) {
        // Example: id "A1B2" in context "/shop" gives "A1B2 /shop"; the root context, with its
        // empty path, gives "A1B2 ".
        return session.getId() + HASH_KEY_SEPARATOR + session.getServletContext().getContextPath();
    }

    public String getAuthenticatedName(HttpSession session) {
        Logger logger =  Logger.getLogger(SessionFixationSupport.class);
        // A linear scan of all entries. If several contexts registered the same id under different
        // names, which one is returned follows ConcurrentHashMap's unspecified iteration order.
        Iterator<Map.Entry<String, AuthenticatedSession>> iterator = authenticatedSessions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AuthenticatedSession> entry = iterator.next();
            AuthenticatedSession authenticatedSession = entry.getValue();
            // matches on session id only, in any context
            if (session.getId().equals(authenticatedSession.getSession().getId()) ) {

                String name = authenticatedSession.getName();
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("User %s is authenticated in session %s ,context %s", name,
                            session.getId(),
                            authenticatedSession.getSession().getServletContext().getContextPath()));
                }
                return name;
            }
        }
        if (logger.isDebugEnabled()) {
            Logger.getLogger(SessionFixationSupport.class).debug("Session " + session.getId() + " is not authenticated in any web apps");
        }
        // Null means no web app registered this session id.
        return null;
    }

    /**
     * An inner class that keeps the session itself, not just its id, so that lookups can read both
     * its id and its context path.
     */
    class AuthenticatedSession {
        private final HttpSession session;
        private final String name;

        public AuthenticatedSession(HttpSession session, String name) {
            this.session = session;
            this.name=name;
        }

        public HttpSession getSession() {
            return session;
        }

        public String getName() {
            return name;
        }
    }
}
