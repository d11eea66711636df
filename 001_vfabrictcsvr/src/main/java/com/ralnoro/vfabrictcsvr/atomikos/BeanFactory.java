/*
 * JNDI object factory that turns a Reference into a configured bean. It loads the class named by
 * the reference and creates it with the no-argument constructor. It then copies each reference
 * address onto the bean property of the same name and calls the bean's public no-argument init
 * method. A failure in any of these steps is logged and rethrown as a NamingException with the
 * original as its cause, and input that is not a Reference yields null.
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

/**
 * Object factory that creates an instance of the referenced bean class, sets the reference properties on it using
 * com.atomikos.beans.PropertyUtils and then calls its init method.
 */ 
public class BeanFactory  implements ObjectFactory
{
    /** Logging */
    private static final Log log = LogFactory.getLog(BeanFactory.class);
    
    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws NamingException
    {
        if (obj != null && obj instanceof Reference)
        {
            Reference ref = (Reference) obj;
            String beanClassName = ref.getClassName();

            try
            {
                // Class.forName(String) uses this factory's class loader, so the bean class must
                // be visible to it.
                Class<?> beanClass = Class.forName(beanClassName);
                
                if (log.isDebugEnabled())
                    log.debug("Creating instance of " + beanClassName);
                
                // Needs an accessible no-argument constructor; otherwise the exception goes to the
                // catch below.
                Object bean = beanClass.newInstance();
                Enumeration<RefAddr> properties = ref.getAll();
                RefAddr refAddr;
                String propertyName, propertyValue;

                while (properties.hasMoreElements())
                {
                	refAddr = properties.nextElement();
                    // The address type is used directly as the property name, so an address of
                    // type maxPoolSize with content "5" becomes setProperty(bean, "maxPoolSize",
                    // "5").
                    propertyName = refAddr.getType();

                    // ignore some ResourceLink properties of no interest here.
                    if (!propertyName.equals("factory") && !propertyName.equals("singleton") &&
                        !propertyName.equals("description") && !propertyName.equals("scope") &&
                        !propertyName.equals("auth"))
                    {
                        // The cast assumes string content; any other content type raises
                        // ClassCastException, which is reported as a NamingException.
                        propertyValue = (String) refAddr.getContent();
    
                        if (log.isDebugEnabled())
                            log.debug("Setting " + propertyName + "=" + propertyValue);
                                   
                        PropertyUtils.setProperty(bean, propertyName, propertyValue);
                    }
                }

                if (log.isDebugEnabled())
                    log.debug("Initializing " + bean);
                
                // Null parameter types select init(). It runs only after every property is set, so
                // it sees the final configuration, and a missing init method ends in the catch.
                Method method = beanClass.getMethod("init", (Class<?>[])null);
                method.invoke(bean, (Object[])null);
                
                return bean;
            }
            catch (Exception e)
            {
            	log.error(e.getClass().getName() +": "+ e.getMessage());
                // initCause returns Throwable, hence the cast back so the exception can be thrown
                // as a NamingException.
                throw (NamingException) new NamingException("Error creating instance of: " + beanClassName).initCause(e);
            }
        }
        
        // Returning null tells the JNDI naming manager that this factory produced nothing for obj.
        return null;
    }

}
