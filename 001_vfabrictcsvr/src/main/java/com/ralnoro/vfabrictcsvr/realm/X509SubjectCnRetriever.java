package com.ralnoro.vfabrictcsvr.realm;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.catalina.realm.X509UsernameRetriever;

/**
 * Returns the CN of the subject, or null when the subject has none or cannot be parsed.
 */
public class X509SubjectCnRetriever implements X509UsernameRetriever {

    @Override
    public String getUsername(X509Certificate clientCert) {
        String dn = clientCert.getSubjectDN().getName();

        String cn = null;
        try {
            // The name is parsed into its attributes, so "CN=" inside another attribute's value
            // is not taken; the RDNs are listed from the end of dn, the first CN of dn wins.
            List<Rdn> rdns = new LdapName(dn).getRdns();
            // For "CN=alice, OU=dev, CN=bob" the result is "alice", because index size-1 is the
            // leftmost RDN.
            for (int i = rdns.size() - 1; i >= 0 && cn == null; i--) {
                if (rdns.get(i).getType().equalsIgnoreCase("CN")) {
                    cn = rdns.get(i).getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            // a subject that cannot be parsed has no username
        }
        return cn;
    }
}
