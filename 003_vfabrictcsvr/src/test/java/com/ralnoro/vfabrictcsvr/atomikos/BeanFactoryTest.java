/*
 * BeanFactory acts as a JNDI object factory. Given a Reference whose class is
 * AtomikosDataSourceBean and whose string addresses carry bean settings, it must return a data
 * source that can query an in-memory H2 database. It must also register an MBean named after the
 * unique resource name. A non-Reference object must yield null, and a Reference to an unknown
 * class must raise NamingException.
 */
package com.ralnoro.vfabrictcsvr.atomikos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.junit.jupiter.api.Test;

import com.atomikos.jdbc.AtomikosDataSourceBean;

/**
 * Job 30: BeanFactory builds an initialised Atomikos data source from a JNDI Reference and
 * registers it in JMX.
 */
class BeanFactoryTest {

	@Test
	void beanFactoryBuildsDataSourceSeenInJmx() throws Exception {
		Reference ref = new Reference(AtomikosDataSourceBean.class.getName());
		ref.add(new StringRefAddr("factory", BeanFactory.class.getName()));
		ref.add(new StringRefAddr("auth", "Container"));
		// The unique resource name feeds both the data source and the MBean name checked below, so
		// the two must match.
		ref.add(new StringRefAddr("uniqueResourceName", "jdbc/beanfactory003"));
		ref.add(new StringRefAddr("xaDataSourceClassName", "org.h2.jdbcx.JdbcDataSource"));
		// The test expects the xaProperties. prefix to route URL to the H2 JdbcDataSource named
		// above, giving it an in-memory database.
		ref.add(new StringRefAddr("xaProperties.URL", "jdbc:h2:mem:beanfactory003"));
		AtomikosDataSourceBean bean = (AtomikosDataSourceBean) new BeanFactory().getObjectInstance(ref, null, null, null);
		MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
		ObjectName mbean = new ObjectName("atomikos:dataSource=jdbc/beanfactory003");
		try (Connection conn = bean.getConnection()) {
			ResultSet result = conn.createStatement().executeQuery("select 1");
			result.next();
			assertEquals(1, result.getInt(1));
			// Reading the attribute through the platform MBean server shows the registration
			// happened and reads the live bean.
			assertEquals("jdbc/beanfactory003", jmx.getAttribute(mbean, "UniqueResourceName"));
		} finally {
			// Closing the bean and unregistering the MBean in finally frees this resource name for
			// any later registration in the same JVM.
			bean.close();
			jmx.unregisterMBean(mbean);
		}

		assertNull(new BeanFactory().getObjectInstance("not a reference", null, null, null));
		assertThrows(NamingException.class,
				() -> new BeanFactory().getObjectInstance(new Reference("no.such.Bean"), null, null, null));
	}
}
