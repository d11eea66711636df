/*
 * A realm that accepts client certificates as identity. It gives each certificate a principal
 * named by the username retriever, and every principal gets the same role list set through
 * setCommonRole. No passwords or name lookups exist, so only certificate login yields a principal.
 */
package com.ralnoro.vfabrictcsvr.realm;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class TrustedX509CertificateRealm  extends RealmBase {
    private static final Log log = LogFactory.getLog(TrustedX509CertificateRealm.class);
    /**
     * Null until setCommonRole runs; after that, an empty list when given null, or else a
     * one-element list.
     */
    protected List<String> roles=null;

    public void setCommonRole(String commonRole) {
        roles=new ArrayList<String>();
        if (commonRole!=null) {
            roles.add(commonRole);
        }
    }

    protected String getName() {
        return "TrustedX509CertificateRealm";
    }

    protected Principal getPrincipal(X509Certificate usercert) {
        String username = x509UsernameRetriever.getUsername(usercert);
        if (log.isDebugEnabled())
            log.debug(sm.getString("realmBase.gotX509Username", username));
        // The password is null, and all principals share this one roles list.
        return new GenericPrincipal(username,null,roles);
    }

    protected String getPassword(String username) {
        return null;
    }

    protected Principal getPrincipal(String username) {
        return null;
    }
}
