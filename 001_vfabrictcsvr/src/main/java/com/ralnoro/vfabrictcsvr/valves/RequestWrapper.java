/*
 * Wraps a Catalina request by delegation: every method overridden below passes its arguments to
 * the wrapped request and returns its result as is, with no state or checks of its own. Reads and
 * writes through the wrapper all land on that one shared object. A valve earlier in the pipeline
 * that still holds the wrapped request therefore sees the same attributes, notes, session and
 * principal. A subclass that overrides one of these methods changes only what callers of the
 * wrapper see, because the wrapped request keeps calling its own methods for its internal work.
 * The inherited fields stay as the superclass constructor left them.
 */
package com.ralnoro.vfabrictcsvr.valves;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletMapping;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;
import javax.servlet.http.PushBuilder;

import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.Session;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.AsyncContextImpl;
import org.apache.catalina.mapper.MappingData;
import org.apache.tomcat.util.buf.MessageBytes;
import org.apache.tomcat.util.http.ServerCookies;

/**
 * A {@link Request} that hands every call on to the request it wraps, so a valve can override
 * a few methods and pass the wrapper down the pipeline. Only {@link #getRequest()} and
 * {@link #setRequest(HttpServletRequest)} stay this object's own: the facade given to the
 * application then reads through the wrapper, while sessions, parameters, attributes and the
 * principal stay those of the wrapped request.
 */
public class RequestWrapper extends Request {

	/**
	 * The single target of all delegation. It is final, so one wrapper serves one request for its
	 * whole life, including after recycle().
	 */
	protected final Request request;

	/**
	 * The request must not be null: its connector is read before the field is set, so a null
	 * argument fails with a NullPointerException at construction.
	 */
	public RequestWrapper(Request request) {
		// The superclass constructor needs a connector. Passing the wrapped request's connector
		// ties the inherited part to the same one, though getConnector() below answers from the
		// wrapped request anyway.
		super(request.getConnector());
		this.request = request;
	}

	@Override
	public void setCoyoteRequest(org.apache.coyote.Request coyoteRequest) {
		// Only the wrapped request receives the coyote request, and this object's inherited
		// reference is left as it was. getCoyoteRequest() reads back the wrapped request's value.
		request.setCoyoteRequest(coyoteRequest);
	}

	@Override
	public org.apache.coyote.Request getCoyoteRequest() {
		return request.getCoyoteRequest();
	}

	@Override
	public void setAsyncSupported(boolean asyncSupported) {
		request.setAsyncSupported(asyncSupported);
	}

	@Override
	public void recycle() {
		// Clears the wrapped request, not this object, so after a recycle the wrapper reads the
		// wrapped request's reset state.
		request.recycle();
	}

	@Override
	public Connector getConnector() {
		return request.getConnector();
	}

	@Override
	public Context getContext() {
		return request.getContext();
	}

	@Override
	public boolean getDiscardFacades() {
		return request.getDiscardFacades();
	}

	@Override
	public FilterChain getFilterChain() {
		return request.getFilterChain();
	}

	@Override
	public void setFilterChain(FilterChain filterChain) {
		request.setFilterChain(filterChain);
	}

	@Override
	public Host getHost() {
		return request.getHost();
	}

	@Override
	public MappingData getMappingData() {
		return request.getMappingData();
	}

	@Override
	public Response getResponse() {
		// The response belongs to the wrapped request. Setting it through setResponse below
		// replaces it for every holder of that request.
		return request.getResponse();
	}

	@Override
	public void setResponse(Response response) {
		request.setResponse(response);
	}

	@Override
	public InputStream getStream() {
		return request.getStream();
	}

	@Override
	public Wrapper getWrapper() {
		return request.getWrapper();
	}

	@Override
	public ServletInputStream createInputStream() throws IOException {
		return request.createInputStream();
	}

	@Override
	public void finishRequest() throws IOException {
		request.finishRequest();
	}

	@Override
	public Object getNote(String name) {
		// Notes are kept on the wrapped request. A note set through the wrapper by a later valve
		// is visible to earlier code holding the original request, and the other way round.
		return request.getNote(name);
	}

	@Override
	public void removeNote(String name) {
		request.removeNote(name);
	}

	@Override
	public void setLocalPort(int port) {
		request.setLocalPort(port);
	}

	@Override
	public void setNote(String name, Object value) {
		request.setNote(name, value);
	}

	@Override
	public void setRemoteAddr(String remoteAddr) {
		request.setRemoteAddr(remoteAddr);
	}

	@Override
	public void setRemoteHost(String remoteHost) {
		request.setRemoteHost(remoteHost);
	}

	@Override
	public void setSecure(boolean secure) {
		request.setSecure(secure);
	}

	@Override
	public void setServerPort(int port) {
		request.setServerPort(port);
	}

	@Override
	public Object getAttribute(String name) {
		// Attributes share one store with the wrapped request, and setAttribute and
		// removeAttribute below write to that same store.
		return request.getAttribute(name);
	}

	@Override
	public long getContentLengthLong() {
		return request.getContentLengthLong();
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return request.getAttributeNames();
	}

	@Override
	public String getCharacterEncoding() {
		// The encoding is set and read on the wrapped request, so it governs how that request
		// decodes its parameters and reader. As the servlet API requires, it has to be set before
		// the first parameter or reader call.
		return request.getCharacterEncoding();
	}

	@Override
	public int getContentLength() {
		return request.getContentLength();
	}

	@Override
	public String getContentType() {
		return request.getContentType();
	}

	@Override
	public void setContentType(String type) {
		request.setContentType(type);
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		return request.getInputStream();
	}

	@Override
	public Locale getLocale() {
		return request.getLocale();
	}

	@Override
	public Enumeration<Locale> getLocales() {
		return request.getLocales();
	}

	@Override
	public String getParameter(String name) {
		// Parameters are parsed and cached by the wrapped request, and isParametersParsed() below
		// reports that same flag.
		return request.getParameter(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return request.getParameterMap();
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return request.getParameterNames();
	}

	@Override
	public String[] getParameterValues(String name) {
		return request.getParameterValues(name);
	}

	@Override
	public String getProtocol() {
		return request.getProtocol();
	}

	@Override
	public BufferedReader getReader() throws IOException {
		return request.getReader();
	}

	@Override
	@Deprecated
	public String getRealPath(String path) {
		return request.getRealPath(path);
	}

	@Override
	public String getRemoteAddr() {
		return request.getRemoteAddr();
	}

	@Override
	public String getPeerAddr() {
		return request.getPeerAddr();
	}

	@Override
	public String getRemoteHost() {
		return request.getRemoteHost();
	}

	@Override
	public int getRemotePort() {
		return request.getRemotePort();
	}

	@Override
	public String getLocalName() {
		return request.getLocalName();
	}

	@Override
	public String getLocalAddr() {
		return request.getLocalAddr();
	}

	@Override
	public int getLocalPort() {
		return request.getLocalPort();
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		return request.getRequestDispatcher(path);
	}

	@Override
	public String getScheme() {
		return request.getScheme();
	}

	@Override
	public String getServerName() {
		return request.getServerName();
	}

	@Override
	public int getServerPort() {
		return request.getServerPort();
	}

	@Override
	public boolean isSecure() {
		return request.isSecure();
	}

	@Override
	public void removeAttribute(String name) {
		request.removeAttribute(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		request.setAttribute(name, value);
	}

	@Override
	public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
		request.setCharacterEncoding(enc);
	}

	@Override
	public ServletContext getServletContext() {
		return request.getServletContext();
	}

	@Override
	public AsyncContext startAsync() {
		// Async processing is started on the wrapped request, which runs the call as itself; the
		// wrapper takes no part in it.
		return request.startAsync();
	}

	@Override
	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
		// The given request and response pass through unchanged, so whatever the caller hands in
		// is what the async context keeps.
		return request.startAsync(servletRequest, servletResponse);
	}

	@Override
	public boolean isAsyncStarted() {
		return request.isAsyncStarted();
	}

	@Override
	public boolean isAsyncDispatching() {
		return request.isAsyncDispatching();
	}

	@Override
	public boolean isAsyncCompleting() {
		return request.isAsyncCompleting();
	}

	@Override
	public boolean isAsync() {
		return request.isAsync();
	}

	@Override
	public boolean isAsyncSupported() {
		return request.isAsyncSupported();
	}

	@Override
	public AsyncContext getAsyncContext() {
		return request.getAsyncContext();
	}

	@Override
	public AsyncContextImpl getAsyncContextInternal() {
		return request.getAsyncContextInternal();
	}

	@Override
	public DispatcherType getDispatcherType() {
		return request.getDispatcherType();
	}

	@Override
	public void addCookie(Cookie cookie) {
		request.addCookie(cookie);
	}

	@Override
	public void addLocale(Locale locale) {
		request.addLocale(locale);
	}

	@Override
	public void clearCookies() {
		request.clearCookies();
	}

	@Override
	public void clearLocales() {
		request.clearLocales();
	}

	/**
	 * The auth type, path info and principal setters write to the wrapped request. Work an
	 * authenticator does on the wrapper therefore stays visible to later valves and to the
	 * application.
	 */
	@Override
	public void setAuthType(String type) {
		request.setAuthType(type);
	}

	@Override
	public void setPathInfo(String path) {
		request.setPathInfo(path);
	}

	@Override
	public void setRequestedSessionCookie(boolean flag) {
		request.setRequestedSessionCookie(flag);
	}

	/**
	 * The requested session id and its source flags are stored on the wrapped request.
	 * getSession() and isRequestedSessionIdValid() below consult the values stored there.
	 */
	@Override
	public void setRequestedSessionId(String id) {
		request.setRequestedSessionId(id);
	}

	@Override
	public void setRequestedSessionURL(boolean flag) {
		request.setRequestedSessionURL(flag);
	}

	@Override
	public void setRequestedSessionSSL(boolean flag) {
		request.setRequestedSessionSSL(flag);
	}

	@Override
	public String getDecodedRequestURI() {
		return request.getDecodedRequestURI();
	}

	@Override
	public MessageBytes getDecodedRequestURIMB() {
		return request.getDecodedRequestURIMB();
	}

	/**
	 * The principal lives on the wrapped request. getUserPrincipal(), getRemoteUser() and
	 * isUserInRole() below all answer from that same object.
	 */
	@Override
	public void setUserPrincipal(Principal principal) {
		request.setUserPrincipal(principal);
	}

	@Override
	public boolean isTrailerFieldsReady() {
		return request.isTrailerFieldsReady();
	}

	@Override
	public Map<String, String> getTrailerFields() {
		return request.getTrailerFields();
	}

	@Override
	public PushBuilder newPushBuilder() {
		return request.newPushBuilder();
	}

	@Override
	public PushBuilder newPushBuilder(HttpServletRequest request) {
		// The parameter shadows the field, so this.request names the wrapped request and the
		// argument is passed on as given.
		return this.request.newPushBuilder(request);
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> httpUpgradeHandlerClass) throws IOException, ServletException {
		return request.upgrade(httpUpgradeHandlerClass);
	}

	@Override
	public String getAuthType() {
		return request.getAuthType();
	}

	@Override
	public String getContextPath() {
		return request.getContextPath();
	}

	@Override
	public Cookie[] getCookies() {
		return request.getCookies();
	}

	@Override
	public ServerCookies getServerCookies() {
		return request.getServerCookies();
	}

	@Override
	public long getDateHeader(String name) {
		return request.getDateHeader(name);
	}

	@Override
	public String getHeader(String name) {
		return request.getHeader(name);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		return request.getHeaders(name);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		return request.getHeaderNames();
	}

	@Override
	public int getIntHeader(String name) {
		return request.getIntHeader(name);
	}

	@Override
	public HttpServletMapping getHttpServletMapping() {
		return request.getHttpServletMapping();
	}

	@Override
	public String getMethod() {
		return request.getMethod();
	}

	@Override
	public String getPathInfo() {
		return request.getPathInfo();
	}

	@Override
	public String getPathTranslated() {
		return request.getPathTranslated();
	}

	@Override
	public String getQueryString() {
		return request.getQueryString();
	}

	@Override
	public String getRemoteUser() {
		return request.getRemoteUser();
	}

	@Override
	public MessageBytes getRequestPathMB() {
		return request.getRequestPathMB();
	}

	@Override
	public String getRequestedSessionId() {
		return request.getRequestedSessionId();
	}

	@Override
	public String getRequestURI() {
		return request.getRequestURI();
	}

	@Override
	public StringBuffer getRequestURL() {
		return request.getRequestURL();
	}

	@Override
	public String getServletPath() {
		return request.getServletPath();
	}

	@Override
	public HttpSession getSession() {
		// Sessions are found or created by the wrapped request, using its context and requested
		// id.
		return request.getSession();
	}

	@Override
	public HttpSession getSession(boolean create) {
		// With create set to false, the wrapped request's answer, which may be null, comes back
		// unchanged.
		return request.getSession(create);
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return request.isRequestedSessionIdFromCookie();
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		return request.isRequestedSessionIdFromURL();
	}

	@Override
	@Deprecated
	public boolean isRequestedSessionIdFromUrl() {
		return request.isRequestedSessionIdFromUrl();
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		return request.isRequestedSessionIdValid();
	}

	@Override
	public boolean isUserInRole(String role) {
		return request.isUserInRole(role);
	}

	@Override
	public Principal getPrincipal() {
		return request.getPrincipal();
	}

	@Override
	public Principal getUserPrincipal() {
		return request.getUserPrincipal();
	}

	@Override
	public Session getSessionInternal() {
		return request.getSessionInternal();
	}

	@Override
	public void changeSessionId(String newSessionId) {
		// Both forms change the id of the wrapped request's session. The no-argument form returns
		// the new id it chose.
		request.changeSessionId(newSessionId);
	}

	@Override
	public String changeSessionId() {
		return request.changeSessionId();
	}

	@Override
	public Session getSessionInternal(boolean create) {
		return request.getSessionInternal(create);
	}

	@Override
	public boolean isParametersParsed() {
		return request.isParametersParsed();
	}

	@Override
	public boolean isFinished() {
		return request.isFinished();
	}

	@Override
	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		// Authentication, login and logout run on the wrapped request, which reads its own headers
		// and state. A subclass of this wrapper that changes getHeader does not change what these
		// calls see.
		return request.authenticate(response);
	}

	@Override
	public void login(String username, String password) throws ServletException {
		request.login(username, password);
	}

	@Override
	public void logout() throws ServletException {
		request.logout();
	}

	@Override
	public Collection<Part> getParts() throws IOException, IllegalStateException, ServletException {
		// Multipart parts come from the wrapped request, and any IOException,
		// IllegalStateException or ServletException it throws passes out unchanged.
		return request.getParts();
	}

	@Override
	public Part getPart(String name) throws IOException, IllegalStateException, ServletException {
		return request.getPart(name);
	}
}
