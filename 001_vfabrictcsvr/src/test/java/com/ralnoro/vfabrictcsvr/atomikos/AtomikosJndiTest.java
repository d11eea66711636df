/*
 * Tests the transaction manager listener and the two JNDI object factories directly, without a
 * running server. The listener test delivers start and after-stop events by hand and checks that a
 * transaction manager exists between them and is gone after. The bean factory test builds a data
 * source from a JNDI reference over an in-memory H2 database and also checks its two failure
 * cases. The last test switches the manager class through a system property and clears that
 * property afterwards.
 */
package com.ralnoro.vfabrictcsvr.atomikos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardServer;
import org.junit.jupiter.api.Test;

import com.atomikos.icatch.jta.J2eeTransactionManager;
import com.atomikos.icatch.jta.TransactionManagerImp;
import com.atomikos.icatch.jta.UserTransactionManager;
import com.atomikos.jdbc.AtomikosDataSourceBean;

/**
 * Jobs 12, 13 and 14: the transaction manager listener and the two JNDI resource factories.
 */
class AtomikosJndiTest {

	/**
	 * The system property the transaction manager factory reads to choose which class it creates.
	 */
	private static final String TM_PROPERTY = "com.ralnoro.transactionmanager";

	@Test
	void lifecycleListenerRunsTransactionManagerFromStartToAfterStop() throws Exception {
		AtomikosLifecycleListener listener = new AtomikosLifecycleListener();
		StandardServer server = new StandardServer();
		// No server is started here; the listener gets the event straight from the test, with a
		// bare StandardServer as its source.
		listener.lifecycleEvent(new LifecycleEvent(server, Lifecycle.START_EVENT, null));
		TransactionManager tm = TransactionManagerImp.getTransactionManager();
		assertNotNull(tm);
		// Reaching STATUS_ACTIVE after begin shows the manager works. The rollback leaves no open
		// transaction when the stop event arrives.
		tm.begin();
		assertEquals(Status.STATUS_ACTIVE, tm.getStatus());
		tm.rollback();
		listener.lifecycleEvent(new LifecycleEvent(server, Lifecycle.AFTER_STOP_EVENT, null));
		// After the stop event the static lookup returns null, so the listener has shut the
		// manager down.
		assertNull(TransactionManagerImp.getTransactionManager());
	}

	@Test
	void beanFactoryBuildsInitialisedDataSource() throws Exception {
		Reference ref = new Reference(AtomikosDataSourceBean.class.getName());
		// The factory address names BeanFactory. The remaining addresses carry the settings that
		// the built bean is checked against below.
		ref.add(new StringRefAddr("factory", BeanFactory.class.getName()));
		ref.add(new StringRefAddr("auth", "Container"));
		ref.add(new StringRefAddr("uniqueResourceName", "jdbc/beanfactory001"));
		ref.add(new StringRefAddr("xaDataSourceClassName", "org.h2.jdbcx.JdbcDataSource"));
		ref.add(new StringRefAddr("xaProperties.URL", "jdbc:h2:mem:beanfactory001"));
		AtomikosDataSourceBean bean = (AtomikosDataSourceBean) new BeanFactory().getObjectInstance(ref, null, null, null);
		try (Connection conn = bean.getConnection()) {
			ResultSet result = conn.createStatement().executeQuery("select 1");
			result.next();
			assertEquals(1, result.getInt(1));
		} finally {
			// Closing in finally releases the bean even when the connection or the query fails.
			bean.close();
		}
		assertEquals("jdbc/beanfactory001", bean.getUniqueResourceName());

		// An object that is not a Reference yields null rather than an exception. A Reference to a
		// class that cannot be loaded raises NamingException.
		assertNull(new BeanFactory().getObjectInstance("not a reference", null, null, null));
		assertThrows(NamingException.class,
				() -> new BeanFactory().getObjectInstance(new Reference("no.such.Bean"), null, null, null));
	}

	@Test
	void transactionManagerFactoryHonoursSystemProperty() throws Exception {
		J2eeTransactionManagerFactory factory = new J2eeTransactionManagerFactory();
		// With the property unset, the factory returns a J2eeTransactionManager.
		assertEquals(J2eeTransactionManager.class, factory.getObjectInstance(null, null, null, null).getClass());
		System.setProperty(TM_PROPERTY, UserTransactionManager.class.getName());
		try {
			assertEquals(UserTransactionManager.class, factory.getObjectInstance(null, null, null, null).getClass());
		} finally {
			// Cleared in finally so the property does not leak into later tests in the same JVM.
			System.clearProperty(TM_PROPERTY);
		}
	}
}
