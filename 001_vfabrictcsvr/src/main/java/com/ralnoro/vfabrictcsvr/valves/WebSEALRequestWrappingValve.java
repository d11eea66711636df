/*
 * Tomcat valve that wraps any request carrying a non-empty user header so that its scheme, host,
 * port and request URL reflect configured values instead of the incoming connection, with the
 * junction path put before the URI. Requests without the header go on unchanged. The wrapper reads
 * the valve's volatile settings on each call.
 */
package com.ralnoro.vfabrictcsvr.valves;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class WebSEALRequestWrappingValve extends ValveBase {
	private static final Log log = LogFactory.getLog(WebSEALRequestWrappingValve.class);
	protected volatile String userHeader = "iv-user";
	protected volatile String host = null;
	protected volatile String scheme = null;
	protected volatile Integer port = null;
	protected volatile String junctionName = "";

	public void setUserHeader(String userHeader) {
		this.userHeader = userHeader;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for a non-numeric value.
	 */
	public void setPort(String port) {
		this.port = Integer.parseInt(port);
	}

	public void setJunctionName(String junctionName) {
		// Adds a leading slash, so "app" is stored as "/app"; a null argument throws
		// NullPointerException here.
		if (!junctionName.startsWith("/")) {
			junctionName = "/" + junctionName;
		}
		this.junctionName = junctionName;
	}

	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException {

		String remoteUser = request.getHeader(this.userHeader);
		// An empty header value counts as absent, so such a request is not wrapped.
		if (remoteUser != null && remoteUser.length() > 0) {
			if (log.isDebugEnabled()) {
				log.debug("Request contains '" + this.userHeader + "' header, will be wrapped");
			}
			request = new WebSEALJunctionRequestWrapper(request);
		}
		getNext().invoke(request, response);
	}

	/**
	 * Non-static so each getter can read the enclosing valve's current settings; a null setting
	 * falls back to the wrapped request's value.
	 */
	class WebSEALJunctionRequestWrapper extends RequestWrapper {

		public WebSEALJunctionRequestWrapper(Request request) {
			super(request);
		}

		@Override
		public String getScheme() {
			if (WebSEALRequestWrappingValve.this.scheme != null) {
				return WebSEALRequestWrappingValve.this.scheme;
			}
			return super.getScheme();
		}

		@Override
		public String getServerName() {
			if (WebSEALRequestWrappingValve.this.host != null) {
				return WebSEALRequestWrappingValve.this.host;
			}
			return super.getServerName();
		}

		@Override
		public int getServerPort() {
			if (WebSEALRequestWrappingValve.this.port != null) {
				return WebSEALRequestWrappingValve.this.port.intValue();
			}
			return super.getServerPort();
		}

		@Override
		public StringBuffer getRequestURL() {
			StringBuffer url = new StringBuffer();
			// Calls the overridden getters, so configured scheme, host and port take effect here.
			String scheme = getScheme();
			int port = getServerPort();
			if (port < 0)
				port = 80;

			url.append(scheme);
			url.append("://");
			url.append(getServerName());
			if (((scheme.equals("http")) && (port != 80)) || ((scheme.equals("https")) && (port != 443))) {
				url.append(':');
				url.append(port);
			}
			url.append(WebSEALRequestWrappingValve.this.junctionName);
			url.append(getRequestURI());
			if (log.isDebugEnabled()) {
				log.debug("getRequestURL: " + url);
			}
			return url;
		}
	}
}
