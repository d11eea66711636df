/*
 * Stand-in for Atomikos' JMX data source bean, which no open-source artifact holds: see the README.
 */
package com.atomikos.jmx.jdbc;

import com.atomikos.jdbc.internal.AbstractDataSourceBean;

/**
 * Standard MBean that reads its attributes live from the monitored data source bean.
 */
public class JmxAtomikosDataSourceBean implements JmxAtomikosDataSourceBeanMBean {

	private AbstractDataSourceBean monitoredBean;

	public void setMonitoredBean(AbstractDataSourceBean monitoredBean) {
		this.monitoredBean = monitoredBean;
	}

	@Override
	public String getUniqueResourceName() {
		return monitoredBean.getUniqueResourceName();
	}

	@Override
	public int getPoolTotalSize() {
		return monitoredBean.poolTotalSize();
	}

	@Override
	public int getPoolAvailableSize() {
		return monitoredBean.poolAvailableSize();
	}
}
