/*
 * Minimal HttpServletResponse that RequestContextHelper.beginRequest pairs with
 * StubHttpServletRequest2 as the ExecutingHttpRequest thread-local response. It holds no state,
 * and each of its methods throws an IllegalStateException with no message. As a result, no status,
 * header, cookie or body can be set or read through it.
 */
package com.syverix.dataplane;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Stub response; every call throws IllegalStateException.
 */
public class StubHttpServletResponse2 implements HttpServletResponse {
    /**
     * Cookies cannot be added, because the stub has nowhere to record them.
     */
    public void addCookie(Cookie cookie) {
        throw new IllegalStateException();
    }

    public boolean containsHeader(String s) {
        throw new IllegalStateException();
    }

    /**
     * All four URL-encoding methods throw instead of returning the URL unchanged, so links cannot
     * go through response encoding while the stub is installed.
     */
    public String encodeURL(String s) {
        throw new IllegalStateException();
    }

    public String encodeRedirectURL(String s) {
        throw new IllegalStateException();
    }

    public String encodeUrl(String s) {
        throw new IllegalStateException();
    }

    public String encodeRedirectUrl(String s) {
        throw new IllegalStateException();
    }

    /**
     * Sending an error or a redirect throws rather than committing a response.
     */
    public void sendError(int i, String s) {
        throw new IllegalStateException();
    }

    public void sendError(int i) {
        throw new IllegalStateException();
    }

    public void sendRedirect(String s) {
        throw new IllegalStateException();
    }

    public void setDateHeader(String s, long l) {
        throw new IllegalStateException();
    }

    public void addDateHeader(String s, long l) {
        throw new IllegalStateException();
    }

    public void setHeader(String s, String s1) {
        throw new IllegalStateException();
    }

    public void addHeader(String s, String s1) {
        throw new IllegalStateException();
    }

    public void setIntHeader(String s, int i) {
        throw new IllegalStateException();
    }

    public void addIntHeader(String s, int i) {
        throw new IllegalStateException();
    }

    public void setStatus(int i) {
        throw new IllegalStateException();
    }

    public void setStatus(int i, String s) {
        throw new IllegalStateException();
    }

    public String getCharacterEncoding() {
        throw new IllegalStateException();
    }

    public String getContentType() {
        throw new IllegalStateException();
    }

    /**
     * Neither the output stream nor the writer is available, so no body can be produced through
     * the stub.
     */
    public ServletOutputStream getOutputStream() {
        throw new IllegalStateException();
    }

    public PrintWriter getWriter() {
        throw new IllegalStateException();
    }

    public void setCharacterEncoding(String s) {
        throw new IllegalStateException();
    }

    public void setContentLength(int i) {
        throw new IllegalStateException();
    }

    public void setContentType(String s) {
        throw new IllegalStateException();
    }

    public void setBufferSize(int i) {
        throw new IllegalStateException();
    }

    public int getBufferSize() {
        throw new IllegalStateException();
    }

    public void flushBuffer() {
        throw new IllegalStateException();
    }

    public void resetBuffer() {
        throw new IllegalStateException();
    }

    /**
     * Throws instead of reporting commit state, so code that checks isCommitted before writing
     * fails at that check.
     */
    public boolean isCommitted() {
        throw new IllegalStateException();
    }

    public void reset() {
        throw new IllegalStateException();
    }

    public void setLocale(Locale locale) {
        throw new IllegalStateException();
    }

    public Locale getLocale() {
        throw new IllegalStateException();
    }

    /**
     * Reading the status throws, since no status is ever stored.
     */
    @Override
    public int getStatus() {
        throw new IllegalStateException();
    }

    /**
     * Header reads throw just as header writes do, because headers are never kept.
     */
    public String getHeader(String name) {
        throw new IllegalStateException();
    }

    public Collection<String> getHeaders(String name) {
        throw new IllegalStateException();
    }

    public Collection<String> getHeaderNames() {
        throw new IllegalStateException();
    }
}
