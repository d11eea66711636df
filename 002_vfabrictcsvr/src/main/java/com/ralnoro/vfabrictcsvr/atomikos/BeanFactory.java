/*
 * Builds a bean from a JNDI Reference: the class named in the reference is loaded and created
 * through its no-argument constructor. Each reference address is then set on it as a string
 * property, except five factory attributes. The bean's public no-argument init method is called
 * before it is returned. Any failure along the way is logged and rethrown as a NamingException
 * that keeps the original cause.
 */
package com.ralnoro.vfabrictcsvr.atomikos;

import com.atomikos.beans.PropertyUtils;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class BeanFactory implements ObjectFactory {
    private static final Log log = LogFactory.getLog(BeanFactory.class);

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws NamingException {

        // Returning null rather than throwing tells JNDI this factory cannot handle the object.
        if ((obj == null) || !(obj instanceof Reference)) {
            return null;
        }

        Reference ref = (Reference) obj;

        String beanClassName = ref.getClassName();

        try {

            Class<?> beanClass = Class.forName(beanClassName);


            if (log.isDebugEnabled() ) {
                log.debug("Creating instance of " + beanClassName);
            }

            // Needs an accessible no-argument constructor; otherwise the exception is wrapped
            // below.
            Object bean = beanClass.newInstance();

            Enumeration<RefAddr> properties = ref.getAll();
            while (properties.hasMoreElements()) {

                RefAddr refAddr = properties.nextElement();
                String propertyName = refAddr.getType();
                // Skip the reference attributes that are not bean properties
                if (propertyName.equals("factory")
                        || propertyName.equals("scope")
                        || propertyName.equals("singleton")
                        || propertyName.equals("auth")
                        || propertyName.equals("description")) {

                    continue;
                }

                // Address content is cast to String, so any other content type fails the whole
                // lookup with a NamingException.
                String propertyValue = (String) refAddr.getContent();

                // Values for these two password properties are never written to the debug log.
                if (log.isDebugEnabled()
                        && !"password".equals(propertyName)
                        && !"xaProperties.password".equals(propertyName)) {

                    log.debug("Setting " + propertyName + "=" + propertyValue);
                }
                PropertyUtils.setProperty(bean, propertyName, propertyValue);

            }


            if (log.isDebugEnabled()) {
                log.debug("Initializing " + bean);
            }
            // init must exist; a class without it fails after all properties are set, and no bean
            // is returned.
            Method method = beanClass.getMethod("init", (Class[]) null);
            method.invoke(bean, (Object[]) null);

            return bean;

        } catch (Exception e) {
            log.error(e.getClass().getName() + ": " + e.getMessage());
            // initCause returns Throwable, hence the cast back.
            throw (NamingException) new NamingException(
                    "Error creating instance of: " + beanClassName)
                        .initCause(e);
        }

    }

}
