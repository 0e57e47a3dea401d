package com.syverix.dataplane.report;

import com.syverix.dataplane.util.AppUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common helper methods for servlets that generate downloads.
 */
public abstract class DownloadServlet extends HttpServlet {
	private static final Logger logger = LoggerFactory.getLogger(DownloadServlet.class);

	/**
	 * Returns an HTTP header value for downloading a document as an attachment.
	 * IE 8 gets only the URI-encoded filename.
	 */
	protected static String getAttachmentHeader(HttpServletRequest request, String filename) {
		// A missing User-Agent takes the standard branch.
		String ua = request.getHeader("User-Agent");
		// Matched case-insensitively. IE 8 gets only the URI-encoded name.
		if (ua != null && ua.toLowerCase().toLowerCase().contains("compatible; msie 8")) {
			return "attachment;filename=" + AppUtil.uriEncode(filename);

		} else {
			// Other clients get a quoted plain name plus a UTF-8 filename* parameter for names
			// that are not ASCII.
			return "attachment;filename=\"" + filename + "\"; filename*=UTF-8''" + AppUtil.uriEncode(filename);
		}
	}

	/**
	 * Sets the HTTP headers on an HttpServletResponse to indicate that file
	 * returned requires downloading.
	 */
	public static void setHeadersForDownload(HttpServletRequest httpReq, HttpServletResponse httpResp, String filename, String mimeType) {
		httpResp.setContentType(mimeType);
		// "private" keeps shared caches from storing the download.
		httpResp.setHeader("Cache-Control", "private");
		httpResp.setHeader("Content-disposition", getAttachmentHeader(httpReq, filename));
	}

	protected void sendErrorIfUncommitted(HttpServletResponse httpResp, int sc) throws IOException {
		// On a committed response the call silently does nothing, since status and headers have
		// already been sent.
		if (!httpResp.isCommitted()) {
			httpResp.sendError(sc);
		}
	}

	/**
	 * Same rule as sendErrorIfUncommitted, with a message.
	 */
	protected void sendErrorWithMessageIfUncommitted(HttpServletResponse httpResp, int sc, String msg) throws IOException {
		if (!httpResp.isCommitted()) {
			httpResp.sendError(sc, msg);
		}
	}
}
