/*
 * Stands in for an HttpServletResponse when servlet code runs without a real client. The body
 * written to getOutputStream is kept in memory and can be parsed back with getJsonResponse. Status
 * changes are recorded, header and content settings are only logged at debug level, and other
 * methods throw IllegalStateException.
 */
package com.syverix.dataplane;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubHttpServletResponse implements HttpServletResponse {
  private static final Logger log = LoggerFactory.getLogger(StubHttpServletResponse.class);

  /**
   * Starts at 200 (SC_OK) and is overwritten by setStatus, sendError and sendRedirect; the last
   * call wins.
   */
  private Integer status;
  private String statusMessage;
  private String redirectLocation;
  /**
   * Captures everything written to the body; getWriter throws, so callers must write through
   * getOutputStream.
   */
  private CapturingOutputStream outputStream = new CapturingOutputStream();

  public StubHttpServletResponse() {
    status = HttpServletResponse.SC_OK;
  }

  @Override
  public void addCookie(Cookie arg0) {
    log.debug("addCookie: {}", arg0);
  }

  @Override
  public boolean containsHeader(String arg0) {
    throw new IllegalStateException();
  }

  @Override
  public String encodeURL(String arg0) {
    throw new IllegalStateException();
  }

  @Override
  public String encodeRedirectURL(String arg0) {
    throw new IllegalStateException();
  }

  @SuppressWarnings("deprecation")
  @Override
  public String encodeUrl(String arg0) {
    throw new IllegalStateException();
  }

  @SuppressWarnings("deprecation")
  @Override
  public String encodeRedirectUrl(String arg0) {
    throw new IllegalStateException();
  }

  @Override
  public void sendError(int arg0, String arg1) {
    status = arg0;
    // sendError only records the code and message; nothing is written to the body, and the
    // captured content is left as is.
    statusMessage = arg1;
  }

  @Override
  public void sendError(int arg0) {
    status = arg0;
  }

  @Override
  public void sendRedirect(String arg0) {
    // A redirect is recorded as status 307 and its target is kept; no body is written.
    status = HttpServletResponse.SC_TEMPORARY_REDIRECT;
    redirectLocation = arg0;
  }

  @Override
  public void setDateHeader(String arg0, long arg1) {
    log.debug("setDateHeader: {} = {}", arg0, arg1);
  }

  @Override
  public void addDateHeader(String arg0, long arg1) {
    log.debug("addDateHeader: {} = {}", arg0, arg1);
  }

  @Override
  public void setHeader(String arg0, String arg1) {
    // Header values are logged, not stored, so they cannot be read back; getHeader and the related
    // getters throw.
    log.debug("setHeader: {} = {}", arg0, arg1);
  }

  @Override
  public void addHeader(String arg0, String arg1) {
    log.debug("addHeader: {} = {}", arg0, arg1);
  }

  @Override
  public void setIntHeader(String arg0, int arg1) {
    throw new IllegalStateException();
  }

  @Override
  public void addIntHeader(String arg0, int arg1) {
    throw new IllegalStateException();
  }

  @Override
  public void setStatus(int arg0) {
    status = arg0;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void setStatus(int arg0, String arg1) {
    status = arg0;
    statusMessage = arg1;
  }

  @Override
  public int getStatus() {
    return status;
  }

  @Override
  public String getCharacterEncoding() {
    throw new IllegalStateException();
  }

  @Override
  public String getContentType() {
    throw new IllegalStateException();
  }

  @Override
  public ServletOutputStream getOutputStream() {
    return this.outputStream;
  }

  @Override
  public PrintWriter getWriter() {
    throw new IllegalStateException();
  }

  @Override
  public void setCharacterEncoding(String arg0) {
    log.debug("setCharacterEncoding: {}", arg0);
  }

  @Override
  public void setContentLength(int arg0) {
    log.debug("setContentLength: {}", arg0);
  }

  @Override
  public void setContentType(String arg0) {
    log.debug("setContentType: {}", arg0);
  }

  @Override
  public void setBufferSize(int arg0) {
    throw new IllegalStateException();
  }

  @Override
  public int getBufferSize() {
    throw new IllegalStateException();
  }

  @Override
  public void flushBuffer() {
    // Nothing is buffered apart from the capture stream, so flushing only logs.
    log.debug("flushBuffer");
  }

  @Override
  public void resetBuffer() {
    throw new IllegalStateException();
  }

  @Override
  public boolean isCommitted() {
    log.debug("isCommitted");
    // Always reports uncommitted, so code that checks this before setting headers or status goes
    // ahead.
    return false;
  }

  @Override
  public void reset() {
    throw new IllegalStateException();
  }

  @Override
  public void setLocale(Locale arg0) {
    throw new IllegalStateException();
  }

  @Override
  public Locale getLocale() {
    throw new IllegalStateException();
  }

  public JSONObject getJsonResponse() {
    // Decodes the captured bytes as UTF-8, and the whole body must be a single JSON object.
    String jsonString = outputStream.getContent();
    try {
      return new JSONObject(jsonString);
    } catch (JSONException e) {
      log.error("Could not decode JSON response from REST servlet", e);
      // A parse failure is logged and returns null, so callers must check for null before reading
      // fields.
      return null;
    }
  }

	@Override
	public String getHeader(String s) {
		throw new IllegalStateException();
	}

	@Override
	public Collection<String> getHeaders(String s) {
		throw new IllegalStateException();
	}

	@Override
	public Collection<String> getHeaderNames() {
		throw new IllegalStateException();
	}
}
