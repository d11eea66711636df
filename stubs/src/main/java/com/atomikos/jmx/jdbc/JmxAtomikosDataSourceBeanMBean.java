/*
 * Stand-in for Atomikos' JMX data source bean, which no open-source artifact holds: see the README.
 */
package com.atomikos.jmx.jdbc;

/**
 * Management interface of {@link JmxAtomikosDataSourceBean}.
 */
public interface JmxAtomikosDataSourceBeanMBean {

	String getUniqueResourceName();

	int getPoolTotalSize();

	int getPoolAvailableSize();
}
