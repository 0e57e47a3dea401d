/*
 * Minimal HttpServletRequest that RequestContextHelper.beginRequest installs, together with
 * StubHttpServletResponse2, as the ExecutingHttpRequest thread-local value when no request is
 * already set. Only the context path is backed by state. Each other method throws an
 * IllegalStateException with no message, so code that reads headers, parameters, the session or
 * attributes during such a request fails at once instead of getting empty values.
 * RequestContextHelper.endRequest later resets the thread-local to nulls. Because the class is
 * concrete, it has to provide every abstract method of HttpServletRequest.
 */
package com.syverix.dataplane;

import java.io.BufferedReader;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

/**
 * Stub request that only provides a context path; every other call throws IllegalStateException.
 */
public class StubHttpServletRequest2 implements HttpServletRequest {

    /**
     * Holds the context path passed in by beginRequest and returns it unchanged; a null is kept as
     * given because nothing checks it.
     */
    private String contextPath;

    /**
     * Takes the base path as it is: beginRequest("/app") builds a stub whose getContextPath
     * returns "/app".
     */
    public StubHttpServletRequest2(String contextPath) {
        this.contextPath = contextPath;
    }

    /**
     * Identity and authentication queries throw rather than report an anonymous caller, because
     * the stub carries no user.
     */
    public String getAuthType() {
        throw new IllegalStateException();
    }

    public Cookie[] getCookies() {
        throw new IllegalStateException();
    }

    /**
     * Throws instead of returning -1 for a missing header, so date and integer header lookups
     * cannot fall back to a default here.
     */
    public long getDateHeader(String s) {
        throw new IllegalStateException();
    }

    /**
     * Header lookups throw rather than return null, so code that treats an absent header as
     * optional still fails under this stub.
     */
    public String getHeader(String s) {
        throw new IllegalStateException();
    }

    public Enumeration<String> getHeaders(String s) {
        throw new IllegalStateException();
    }

    public Enumeration<String> getHeaderNames() {
        throw new IllegalStateException();
    }

    public int getIntHeader(String s) {
        throw new IllegalStateException();
    }

    public String getMethod() {
        throw new IllegalStateException();
    }

    public String getPathInfo() {
        throw new IllegalStateException();
    }

    public String getPathTranslated() {
        throw new IllegalStateException();
    }

    /**
     * The only method that does not throw; it returns the value given to the constructor, so
     * callers can read the base path and nothing else.
     */
    public String getContextPath() {
        return contextPath;
    }

    public String getQueryString() {
        throw new IllegalStateException();
    }

    public String getRemoteUser() {
        throw new IllegalStateException();
    }

    public boolean isUserInRole(String s) {
        throw new IllegalStateException();
    }

    public Principal getUserPrincipal() {
        throw new IllegalStateException();
    }

    public String getRequestedSessionId() {
        throw new IllegalStateException();
    }

    public String getRequestURI() {
        throw new IllegalStateException();
    }

    public StringBuffer getRequestURL() {
        throw new IllegalStateException();
    }

    public String getServletPath() {
        throw new IllegalStateException();
    }

    /**
     * Throws even when create is false, where a real request would return null for no session, so
     * a session check cannot be used as a probe.
     */
    public HttpSession getSession(boolean create) {
        throw new IllegalStateException();
    }

    public HttpSession getSession() {
        throw new IllegalStateException();
    }

    public boolean isRequestedSessionIdValid() {
        throw new IllegalStateException();
    }

    public boolean isRequestedSessionIdFromCookie() {
        throw new IllegalStateException();
    }

    public boolean isRequestedSessionIdFromURL() {
        throw new IllegalStateException();
    }

    public boolean isRequestedSessionIdFromUrl() {
        throw new IllegalStateException();
    }

    /**
     * Reading, writing and removing attributes all throw, so request-scoped attribute storage is
     * not available while the stub is installed.
     */
    public Object getAttribute(String s) {
        throw new IllegalStateException();
    }

    public Enumeration<String> getAttributeNames() {
        throw new IllegalStateException();
    }

    public String getCharacterEncoding() {
        throw new IllegalStateException();
    }

    public void setCharacterEncoding(String s) {
        throw new IllegalStateException();
    }

    public int getContentLength() {
        throw new IllegalStateException();
    }

    public String getContentType() {
        throw new IllegalStateException();
    }

    public ServletInputStream getInputStream() {
        throw new IllegalStateException();
    }

    /**
     * Parameter access throws rather than returning null or an empty collection.
     */
    public String getParameter(String s) {
        throw new IllegalStateException();
    }

    public Enumeration<String> getParameterNames() {
        throw new IllegalStateException();
    }

    public String[] getParameterValues(String s) {
        throw new IllegalStateException();
    }

    public Map<String, String[]> getParameterMap() {
        throw new IllegalStateException();
    }

    public String getProtocol() {
        throw new IllegalStateException();
    }

    public String getScheme() {
        throw new IllegalStateException();
    }

    public String getServerName() {
        throw new IllegalStateException();
    }

    public int getServerPort() {
        throw new IllegalStateException();
    }

    /**
     * Reading the body through either the reader or the input stream throws, because the stub has
     * no content.
     */
    public BufferedReader getReader() {
        throw new IllegalStateException();
    }

    public String getRemoteAddr() {
        throw new IllegalStateException();
    }

    public String getRemoteHost() {
        throw new IllegalStateException();
    }

    public void setAttribute(String s, Object o) {
        throw new IllegalStateException();
    }

    public void removeAttribute(String s) {
        throw new IllegalStateException();
    }

    /**
     * Locale lookups throw, so locale-dependent code cannot take its locale from this request.
     */
    public Locale getLocale() {
        throw new IllegalStateException();
    }

    public Enumeration<Locale> getLocales() {
        throw new IllegalStateException();
    }

    public boolean isSecure() {
        throw new IllegalStateException();
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        throw new IllegalStateException();
    }

    public String getRealPath(String path) {
        throw new IllegalStateException();
    }

    public int getRemotePort() {
        throw new IllegalStateException();
    }

    public String getLocalName() {
        throw new IllegalStateException();
    }

    public String getLocalAddr() {
        throw new IllegalStateException();
    }

    public int getLocalPort() {
        throw new IllegalStateException();
    }

    /**
     * authenticate, login and logout all throw, so no authentication state can be set up through
     * the stub.
     */
    public boolean authenticate(HttpServletResponse arg0) {
        throw new IllegalStateException();
    }

    public void login(String arg0, String arg1) {
        throw new IllegalStateException();
    }

    public void logout() {
        throw new IllegalStateException();
    }

    public Collection<Part> getParts() {
        throw new IllegalStateException();
    }

    public Part getPart(String s) {
        throw new IllegalStateException();
    }
    
    /**
     * Throws, so the servlet context cannot be reached through this request.
     */
    public ServletContext getServletContext() {
        throw new IllegalStateException();
    }

    /**
     * Both startAsync overloads and all the async queries throw, so asynchronous processing is
     * never available.
     */
    public AsyncContext startAsync() {
        throw new IllegalStateException();
    }

    @Override
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
        throw new IllegalStateException();
    }

    @Override
    public boolean isAsyncStarted() {
        throw new IllegalStateException();
    }

    @Override
    public boolean isAsyncSupported() {
        throw new IllegalStateException();
    }

    @Override
    public AsyncContext getAsyncContext() {
        throw new IllegalStateException();
    }

    @Override
    public DispatcherType getDispatcherType() {
        // Throws instead of naming a dispatcher type, so dispatch-aware code cannot classify this
        // request.
        throw new IllegalStateException();
    }

}
