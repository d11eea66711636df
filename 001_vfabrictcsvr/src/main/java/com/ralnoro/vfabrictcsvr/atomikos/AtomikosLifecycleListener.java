/*
 * Ties one Atomikos UserTransactionManager to the Tomcat lifecycle of the component this listener
 * is registered on. A START event creates and initializes the manager, and an AFTER_STOP event
 * closes it and drops the reference. The single field holds the manager between those events, and
 * its null checks keep repeated events from creating or closing twice.
 */
package com.ralnoro.vfabrictcsvr.atomikos;

import com.atomikos.icatch.jta.UserTransactionManager;

import javax.transaction.SystemException;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * When Tomcat starts, this code ensures that an instance of UserTransactionManager is created and initialized. After Tomcat
 * has stopped, the instance is closed again.
 * 
 *      <Listener className="com.ralnoro.vfabrictcsvr.atomikos.AtomikosLifecycleListener" />         
 */ 
public class AtomikosLifecycleListener implements LifecycleListener
{
    /** Logging */
    private static final Log log = LogFactory.getLog(AtomikosLifecycleListener.class);
    
    /** UserTransactionManager wrapper instance */
    private UserTransactionManager userTransactionManager = null;

    
    @Override
    public void lifecycleEvent(LifecycleEvent event)
    {
        try
        {
            // The null check makes a second START event a no-op instead of building another
            // manager.
            if (event.getType().equals(Lifecycle.START_EVENT) && userTransactionManager == null)
            {
            	if (log.isDebugEnabled())
                    log.debug("Creating instance of: "+ UserTransactionManager.class.getName());
            	
                userTransactionManager = new UserTransactionManager();
                
                if (log.isDebugEnabled())
                    log.debug("Initializing instance of UserTransactionManager");
                
                // init() can throw SystemException, which the catch below rethrows unchecked
                // because lifecycleEvent declares no checked exceptions.
                userTransactionManager.init();
            }
            else if (event.getType().equals(Lifecycle.AFTER_STOP_EVENT) && userTransactionManager != null)
            {
            	if (log.isDebugEnabled())
                    log.debug("Closing instance of UserTransactionManager");
            	
                userTransactionManager.close();
                // Clearing the field lets a later START event build a fresh manager.
                userTransactionManager = null;
            }
        }
        catch (SystemException e)
        {
            // Only the message is kept, and the original exception is not attached as the cause.
            throw new IllegalStateException(e.getMessage());
        }
    } 
}
