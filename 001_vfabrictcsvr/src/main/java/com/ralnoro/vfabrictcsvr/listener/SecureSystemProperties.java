/*
 * Runs on the server's before-init event and copies protected values into plain system properties.
 * It scans for system properties whose names start with the secure prefix and resolves each one
 * through a PropertySource class named by the digester property. It then sets the result under the
 * same name with the prefix removed, so later configuration can read the plain name.
 */
package com.ralnoro.vfabrictcsvr.listener;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.IntrospectionUtils;

public class SecureSystemProperties implements LifecycleListener {
    private static final Log log = LogFactory.getLog(SecureSystemProperties.class);

    private static final String TOMCAT_DIGESTER_CLASS = "org.apache.tomcat.util.digester.PROPERTY_SOURCE";
    private static final String SECURE_PROPERTY_PREFIX="secure.system.property.";

    @Override
    public void lifecycleEvent(LifecycleEvent event) {
        // Only BEFORE_INIT_EVENT is handled, so the values are in place before the component
        // initializes; every other event is ignored.
        if (event.getType().equals(Lifecycle.BEFORE_INIT_EVENT)) {
            log.info("SecureSystemProperties: initialized");
            String decoderClass = System.getProperty(TOMCAT_DIGESTER_CLASS);
            try {
                // The source class is loaded and instantiated by reflection; any exception here or
                // in the loop is only printed, and the properties not yet handled stay unset.
                IntrospectionUtils.PropertySource psource = (IntrospectionUtils.PropertySource)Class.forName(decoderClass).newInstance();
                for (String p : System.getProperties().stringPropertyNames()) {
                    if(p.startsWith(SECURE_PROPERTY_PREFIX)) {
                        // Example: "secure.system.property.db.pw" becomes "db.pw"; replaceFirst
                        // reads the prefix as a regex, whose dots also match the literal dots.
                        String propertyName = p.replaceFirst(SECURE_PROPERTY_PREFIX,"");
                        log.info("found secure property: "+p+" setting system property "+propertyName);
                        // The source is asked for the full prefixed name, and its answer is stored
                        // under the stripped name.
                        System.setProperty(propertyName, psource.getProperty(p));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
