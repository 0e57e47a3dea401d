/*
 * Collects every byte written by servlet code into an in-memory buffer, so the whole response body
 * can be read back later as UTF-8 text through getContent.
 */
package com.syverix.dataplane;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CapturingOutputStream extends ServletOutputStream {
		private static final Logger log = LoggerFactory.getLogger(CapturingOutputStream.class);

		private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		public CapturingOutputStream() {
		}
		
		@Override
		public void write(byte[] b) {
			try {
			buffer.write(b);
			} catch (IOException e) {
				// ByteArrayOutputStream inherits a write(byte[]) that declares IOException, so the
				// checked exception is passed on unchanged without widening this override's
				// signature.
				throw sneakyThrow(e);
			}
		}

		@Override
		public void write(int b) {
			buffer.write(b);
		}

		@Override
		public void close() {
			try {
				super.close();
			} catch (IOException e) {
				throw sneakyThrow(e);
			}
		}

		public String getContent() {
			try {
				return new String(buffer.toByteArray(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				log.error("Could not find encoding for response", e);
				// Every Java platform must support UTF-8, so this null return is not expected in
				// practice.
				return null;
			}
		}

		// rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
