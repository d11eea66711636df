/*
 * JNDI object factory that ignores the reference and its arguments and returns a new instance of a
 * transaction manager class. The class comes from the system property
 * com.ralnoro.transactionmanager, or is the Atomikos J2eeTransactionManager when that property is
 * unset.
 */
package com.ralnoro.vfabrictcsvr.atomikos;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Factory object that creates the transaction manager named by the system property com.ralnoro.transactionmanager,
 * falling back to com.atomikos.icatch.jta.J2eeTransactionManager when the property is not set.
 */
public class J2eeTransactionManagerFactory  implements ObjectFactory
{
    private static final String DEFAULT_TRANSACTIONMANAGER_PROPERTY = "com.ralnoro.transactionmanager";
    private static final String DEFAULT_TRANSACTIONMANAGER = "com.atomikos.icatch.jta.J2eeTransactionManager";
    
    /** Logging */
    private static final Log log = LogFactory.getLog(J2eeTransactionManagerFactory.class);

    @Override
    public Object getObjectInstance(Object obj,Name name,Context nameCtx,Hashtable<?, ?> environment) throws Exception
    {
        // The property is read on every call, so a changed value affects later lookups.
        String tmClassName = System.getProperty(DEFAULT_TRANSACTIONMANAGER_PROPERTY);

        if (null == tmClassName) 
        {
            tmClassName = DEFAULT_TRANSACTIONMANAGER;
        }

        // An unknown class name propagates ClassNotFoundException to the caller.
        Class<?> tmClass = Class.forName(tmClassName);
        
        if (log.isDebugEnabled())
            log.debug("Creating instance of " + tmClassName);

        return tmClass.newInstance();
    }

}
