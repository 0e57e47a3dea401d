package com.syverix.dataplane;

import com.syverix.dataplane.util.LogMonitorManager;

import java.io.StringWriter;

import org.apache.log4j.Layout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.impl.Log4jLoggerAdapter;

/**
 * LogMonitorAppender
 * <p>
 *     Writes each formatted log event into a fresh buffer and hands it to the LogMonitorManager. Only events
 *     whose logger name starts with com.syverix.dataplane are recorded.
 * </p>
 */
public class LogMonitorAppender extends WriterAppender {
    private LogMonitorManager monitor;
    private StringWriter buffer;

    /**
     * Immediate flush makes each formatted event visible in the buffer as soon as super.subAppend
     * returns.
     */
    public LogMonitorAppender(LogMonitorManager monitor, Layout pl) {
        this.buffer = new StringWriter();
        this.setWriter(buffer);
        this.setImmediateFlush(true);
        this.setLayout(pl);
        this.monitor = monitor;
    }

    @Override
    protected void subAppend(LoggingEvent event) {
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The context class loader is switched for the write and restored in finally, even
            // when recording fails.
            Thread.currentThread().setContextClassLoader(Log4jLoggerAdapter.class.getClassLoader());
            if (event.getLoggerName().startsWith("com.syverix.dataplane")) {
                super.subAppend(event);
                monitor.addLogEntry(buffer.getBuffer().toString());
                //create new next StringWriter
                buffer = new StringWriter();
                this.setWriter(buffer);
            }
        }
        catch (Throwable t) {
            // failures while recording are ignored
        }
        finally {
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }
}
