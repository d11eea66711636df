package com.ralnoro.vfabrictcsvr.realm;

import java.security.cert.X509Certificate;

import org.apache.catalina.realm.X509UsernameRetriever;

public class X509SubjectCnRetriever implements X509UsernameRetriever {

    @Override
    public String getUsername(X509Certificate clientCert) {
        String dn = clientCert.getSubjectDN().getName();

        String cn = null;
        int indexOfCn = dn.indexOf("CN=");
        if (indexOfCn >= 0) {
            cn = dn.substring(indexOfCn + 3);
            int indexOfSpace = cn.indexOf(',');
            if (indexOfSpace >= 0) {
                cn = cn.substring(0, indexOfSpace);
            }
        }
        return cn;
    }
}
