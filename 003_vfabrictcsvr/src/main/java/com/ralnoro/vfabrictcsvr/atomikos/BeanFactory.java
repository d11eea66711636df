/*
 * Builds a bean for a JNDI lookup from a Reference. It loads the class named in the Reference and
 * creates it with its no-argument constructor. Each address on the Reference is then set as a
 * property, except for Tomcat's resource attributes. When the class is the Atomikos data source
 * bean and its uniqueResourceName arrives, a JMX monitor for the bean is also registered under
 * that name. Finally the bean's public no-argument init method is called, and any failure along
 * the way is rethrown as a NamingException.
 */
package com.ralnoro.vfabrictcsvr.atomikos;

import com.atomikos.beans.PropertyUtils;
import com.atomikos.jdbc.internal.AbstractDataSourceBean;
import com.atomikos.jmx.jdbc.JmxAtomikosDataSourceBean;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Custom factory for Atomikos resource beans.
 * AtomikosDataSourceBean instances are additionally registered with JMX.
 */
public class BeanFactory implements ObjectFactory {
	private static final Log log = LogFactory.getLog(BeanFactory.class);
	
	/**
	 * Returns null for anything that is not a Reference, which tells JNDI that this factory cannot
	 * build the object.
	 */
	@Override
	public Object getObjectInstance(final Object obj, final Name name, final Context nameCtx,
			final Hashtable environment) throws NamingException {
		if (obj == null || !(obj instanceof Reference)) {
			return null;
		}
		final Reference ref = (Reference)obj;
		final String beanClassName = ref.getClassName();
		try {
			Class<?> beanClass = Class.forName(beanClassName);
			
			if (log.isDebugEnabled()) {
				log.debug("Creating instance of " + beanClassName);
			}
			
			// Create and configure bean from Reference
			Object bean = beanClass.newInstance();
			Enumeration<RefAddr> properties = ref.getAll();
			while (properties.hasMoreElements()) {
				RefAddr refAddr = properties.nextElement();
				String propertyName = refAddr.getType();
				
				// Ignore Tomcat factory properties
				if (propertyName.equals("factory") || propertyName.equals("singleton")
						|| propertyName.equals("description") || propertyName.equals("scope")
						|| propertyName.equals("auth")) {
					// These are attributes of Tomcat's Resource element, not bean properties, so
					// they are never passed to PropertyUtils.
					continue;
				}
				
				// Each address content is cast to String, so every configured value arrives as
				// text for PropertyUtils to set.
				final String propertyValue = (String)refAddr.getContent();

				// Registration happens at the moment this property is read, so the MBean name is,
				// for example, "atomikos:dataSource=myDs". It monitors the same bean instance,
				// which is registered before its remaining properties are set and before init
				// runs.
				if ("com.atomikos.jdbc.AtomikosDataSourceBean".equals(beanClassName) &&
						"uniqueResourceName".equals(propertyName)) {
					// Register JMX
					MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
					ObjectName mBeanName = new ObjectName("atomikos:dataSource=" + propertyValue);
					JmxAtomikosDataSourceBean jadsb = new JmxAtomikosDataSourceBean();
					jadsb.setMonitoredBean((AbstractDataSourceBean)bean);
					jmx.registerMBean(jadsb, mBeanName);
					log.debug("registered " + mBeanName);	
				}

				if (log.isDebugEnabled()) {
					// Do NOT print password property
					if (!"password".equals(propertyName) && !"xaProperties.password".equals(propertyName)) {
						log.debug("Setting " + propertyName + "=" + propertyValue);
					}
				}
				PropertyUtils.setProperty(bean, propertyName, propertyValue);
			}

		
			// These beans must perform an additional "init" step after property setup
			if (log.isDebugEnabled()) {
				log.debug("Initializing " + bean);
			}
			// A bean class without a public no-argument init method makes this throw, and that
			// error is wrapped below like any other.
			Method method = beanClass.getMethod("init", (Class[])null);
			method.invoke(bean, (Object[])null);

			return bean;
		} catch (Exception e) {
			log.error(e.getClass().getName() + ": " + e.getMessage());
			// Keeps the original exception as the cause, because the error log above records only
			// its class and message.
			throw (NamingException)new NamingException("Error creating instance of: " + beanClassName).initCause(e);
		}
	}

}
