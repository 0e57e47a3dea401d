/*
 * An in-memory HttpServletRequest describing a GET request, built from a base URL, a context path,
 * a request path and a parameter map. The constructor stores these and derives the query string
 * from the parameters once; the URI and URL getters join the stored strings on each call.
 * Parameter lookups read the caller's map directly, headers come from a map the constructor
 * creates empty, and the body stream has no bytes. Most other request methods throw
 * IllegalStateException, so callers can rely only on the parameter, header, path, query, method
 * and input-stream methods.
 */
package com.syverix.dataplane;

import java.io.BufferedReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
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

import org.apache.commons.collections.iterators.IteratorEnumeration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubHttpServletRequest implements HttpServletRequest {
  private static final Logger log = LoggerFactory.getLogger(StubHttpServletRequest.class);

  private String contextPath;
  private String baseUrl;
  private String requestPath;
  private String queryString;
  /**
   * Held by reference as passed to the constructor and returned as-is by getParameterMap. The
   * query string is computed once, so later changes to this map show up in parameter lookups but
   * not in getQueryString.
   */
  private Map<String, String[]> parameters;
  private Map<String, String> headers;
  /**
   * Only assigned here, so getInputStream returns this same empty stream on every call.
   */
  private ServletInputStream inputStream = new EmptyServletInputStream();

  /**
   * read returns -1 on the first call, which signals end of stream, so any body read yields zero
   * bytes.
   */
  static class EmptyServletInputStream extends ServletInputStream {
    @Override
    public int read() {
      return -1;
    }
  }

  /**
   * parameters must be assigned before buildQueryString runs because it iterates that map, and it
   * must not be null since entrySet is called on it.
   */
  public StubHttpServletRequest(String baseUrl, String contextPath, String requestPath, Map<String, String[]> parameters) {
    this.contextPath = contextPath;
    this.baseUrl = baseUrl;
    this.requestPath = requestPath;
    this.headers = new HashMap<String, String>();
    this.parameters = parameters;
    buildQueryString();
  }

  /**
   * Each value becomes one URL-encoded key=value pair joined by "&", in the map's iteration order.
   * Example: a map with "a" to ["1", "x y"] and "b" to [null] gives "a=1&a=x+y&b=" (with that
   * iteration order), since URLEncoder turns a space into "+" and a null value becomes an empty
   * right side. A key with a null array or an empty array adds nothing, and an empty map gives "".
   */
  private void buildQueryString() {
    try {
      StringBuilder strBuilder = new StringBuilder();
      for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
        String[] values = entry.getValue();
        if (values != null) {
          for (String value : values) {
            // The separator is added only once something has been written, so no leading "&"
            // appears.
            if (strBuilder.length() != 0)
              strBuilder.append("&");
            strBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
            .append("=")
            .append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
          }
        }
      }
      queryString = strBuilder.toString();
    } catch (UnsupportedEncodingException e) {
      // On an encoding failure the error is logged, queryString keeps its default null, and
      // construction still completes.
      log.error("Could not encode query string", e);
    }
  }

  @Override
  public Object getAttribute(String arg0) {
    // Unsupported operations throw IllegalStateException instead of returning a default, so a
    // caller relying on them fails at once.
    throw new IllegalStateException();
  }

  @Override
  public Enumeration<String> getAttributeNames() {
    throw new IllegalStateException();
  }

  @Override
  public String getCharacterEncoding() {
    throw new IllegalStateException();
  }

  @Override
  public void setCharacterEncoding(String arg0) {
    throw new IllegalStateException();
  }

  @Override
  public int getContentLength() {
    throw new IllegalStateException();
  }

  @Override
  public String getContentType() {
    throw new IllegalStateException();
  }

  @Override
  public ServletInputStream getInputStream() {
    return inputStream;
  }

  @Override
  public String getParameter(String key) {
    String[] values = getParameterValues(key);
    // Returns the first value of the array, or null when the key is missing or mapped to null.
    return values != null ? values[0] : null;
  }

  @Override
  public Enumeration<String> getParameterNames() {
    // Wraps an iterator over the live key set, so the enumeration reflects the caller's map at the
    // time it is walked.
    return new IteratorEnumeration(parameters.keySet().iterator());
  }

  @Override
  public String[] getParameterValues(String key) {
    return parameters.get(key);
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    return parameters;
  }

  @Override
  public String getProtocol() {
    throw new IllegalStateException();
  }

  @Override
  public String getScheme() {
    throw new IllegalStateException();
  }

  @Override
  public String getServerName() {
    throw new IllegalStateException();
  }

  @Override
  public int getServerPort() {
    throw new IllegalStateException();
  }

  @Override
  public BufferedReader getReader() {
    throw new IllegalStateException();
  }

  @Override
  public String getRemoteAddr() {
    throw new IllegalStateException();
  }

  @Override
  public String getRemoteHost() {
    throw new IllegalStateException();
  }

  @Override
  public void setAttribute(String arg0, Object arg1) {
    throw new IllegalStateException();
  }

  @Override
  public void removeAttribute(String arg0) {
    throw new IllegalStateException();
  }

  @Override
  public Locale getLocale() {
    throw new IllegalStateException();
  }

  @Override
  public Enumeration<Locale> getLocales() {
    throw new IllegalStateException();
  }

  @Override
  public boolean isSecure() {
    throw new IllegalStateException();
  }

  @Override
  public RequestDispatcher getRequestDispatcher(String arg0) {
    throw new IllegalStateException();
  }

  @SuppressWarnings("deprecation")
  @Override
  public String getRealPath(String arg0) {
    throw new IllegalStateException();
  }

  @Override
  public int getRemotePort() {
    throw new IllegalStateException();
  }

  @Override
  public String getLocalName() {
    throw new IllegalStateException();
  }

  @Override
  public String getLocalAddr() {
    throw new IllegalStateException();
  }

  @Override
  public int getLocalPort() {
    throw new IllegalStateException();
  }

  @Override
  public String getAuthType() {
    throw new IllegalStateException();
  }

  @Override
  public Cookie[] getCookies() {
    throw new IllegalStateException();
  }

  @Override
  public long getDateHeader(String arg0) {
    throw new IllegalStateException();
  }

  @Override
  public String getHeader(String arg0) {
    return headers.get(arg0);
  }

  @Override
  public Enumeration<String> getHeaders(String arg0) {
    // Each name holds at most one value, so a present header becomes a one-element enumeration; an
    // absent one returns null.
    String header = headers.get(arg0);
    if (header == null)
      return null;
    List<String> list = Collections.singletonList(header);
    return new IteratorEnumeration(list.iterator());
  }

  @Override
  public Enumeration<String> getHeaderNames() {
    // Enumerates the names currently in the headers map, which the constructor creates empty.
    return new IteratorEnumeration(headers.keySet().iterator());
  }

  @Override
  public int getIntHeader(String arg0) {
    return getHeader(arg0) == null ? -1 : Integer.parseInt(arg0);
  }

  @Override
  public String getMethod() {
    // Fixed to GET, which matches a request whose parameters travel in the query string and whose
    // body stream is empty.
    return "GET";
  }

  @Override
  public String getPathInfo() {
    throw new IllegalStateException();
  }

  @Override
  public String getPathTranslated() {
    throw new IllegalStateException();
  }

  @Override
  public String getContextPath() {
    // Returned exactly as passed to the constructor, with no normalisation of slashes.
    return contextPath;
  }

  @Override
  public String getQueryString() {
    return queryString;
  }

  @Override
  public String getRemoteUser() {
    throw new IllegalStateException();
  }

  @Override
  public boolean isUserInRole(String arg0) {
    throw new IllegalStateException();
  }

  @Override
  public Principal getUserPrincipal() {
    throw new IllegalStateException();
  }

  @Override
  public String getRequestedSessionId() {
    throw new IllegalStateException();
  }

  @Override
  public String getRequestURI() {
    // Plain concatenation: contextPath "/app" and requestPath "/data/x" give "/app/data/x". No
    // query string is appended, and a null part becomes the text "null".
    return contextPath + requestPath;
  }

  @Override
  public StringBuffer getRequestURL() {
    // Uses baseUrl rather than contextPath as the prefix. A new buffer is built on each call, so a
    // caller that appends to it does not change later results.
    return new StringBuffer(baseUrl + requestPath);
  }

  @Override
  public String getServletPath() {
    throw new IllegalStateException();
  }

  /**
   * Session lookup is unsupported; both getSession overloads and the session-id checks below
   * throw.
   */
  @Override
  public HttpSession getSession(boolean arg0) {
    throw new IllegalStateException();
  }

  @Override
  public HttpSession getSession() {
    throw new IllegalStateException();
  }

  @Override
  public boolean isRequestedSessionIdValid() {
    throw new IllegalStateException();
  }

  @Override
  public boolean isRequestedSessionIdFromCookie() {
    throw new IllegalStateException();
  }

  @Override
  public boolean isRequestedSessionIdFromURL() {
    throw new IllegalStateException();
  }

  @Override
  public boolean isRequestedSessionIdFromUrl() {
    throw new IllegalStateException();
  }

  /**
   * Authentication, login and logout are unsupported, as are multipart parts and the servlet
   * context.
   */
  @Override
  public boolean authenticate(HttpServletResponse httpServletResponse) {
    throw new IllegalStateException();
  }

  @Override
  public void login(String s, String s1) {
    throw new IllegalStateException();
  }

  @Override
  public void logout() {
    throw new IllegalStateException();
  }

  @Override
  public Collection<Part> getParts() {
    throw new IllegalStateException();
  }

  @Override
  public Part getPart(String s) {
    throw new IllegalStateException();
  }

  @Override
  public ServletContext getServletContext() {
    throw new IllegalStateException();
  }

  /**
   * Async processing is unsupported: starting, querying and fetching an async context all throw,
   * as does getDispatcherType at the end of the class.
   */
  @Override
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
    throw new IllegalStateException();
  }
}
