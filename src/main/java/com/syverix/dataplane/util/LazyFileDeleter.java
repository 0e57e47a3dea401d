/*
 * Tracks files in one directory that are to be deleted once no HTTP session holds this object any
 * more. It is stored as a session attribute and learns of binding and unbinding through the
 * servlet callbacks. Binding withdraws it from the temp file manager's deletion list, unbinding
 * hands it over together with the session id, and purgeFiles then deletes every queued file.
 * Identity rests on a random UUID, so equals and hashCode match the same deleter across those
 * calls.
 */
package com.syverix.dataplane.util;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LazyFileDeleter implements Serializable, HttpSessionBindingListener {
    private static final long serialVersionUID = 908712781234L;
    private static final Logger logger = LoggerFactory.getLogger(LazyFileDeleter.class);
    
    private String uuid;
    private String directoryPath;
    /**
     * A thread-safe sorted set, so queuing a name twice keeps one entry, and names queued while a
     * purge iterates do not cause an exception.
     */
    private Collection<String> fileNames;
    private HttpSession lastBoundSession;
    /**
     * Kept after unbinding so purgeFiles can still log which session the files came from.
     */
    private String lastBoundSessionId;
    
    public LazyFileDeleter(String directoryPath) {
        this(directoryPath, null);
    }
    
    public LazyFileDeleter(String directoryPath, List<String> fileNames) {
        this.uuid = UUID.randomUUID().toString();
        this.directoryPath = directoryPath;
        this.fileNames = new ConcurrentSkipListSet<String>();
        if (fileNames != null) {
            this.fileNames.addAll(fileNames);
        }
        this.lastBoundSession = null;
        this.lastBoundSessionId = null;
    }
    
    // HttpSessionBindingListener implementation
    public void valueBound(HttpSessionBindingEvent event) {
        logger.debug("LazyFileDeleter {} bound to session {}", uuid, event.getSession().getId());
        lastBoundSession = event.getSession();
        lastBoundSessionId = lastBoundSession.getId();
        TempFileManager tfm = getTempFileManager();
        if (tfm != null) {
            // A deleter that is bound again is taken off the manager's deletion list, so its files
            // survive while a session holds it.
            tfm.unregisterLazyDeleterForDeletion(this);
        }
    }
    
    public void valueUnbound(HttpSessionBindingEvent event) {
        lastBoundSession = null;
        logger.debug("LazyFileDeleter {} unbound from session {}", uuid, event.getSession().getId());
        TempFileManager tfm = getTempFileManager();
        if (tfm != null) {
            tfm.registerLazyDeleterForDeletion(this, event.getSession().getId());
        }
    }
    
    public Boolean isBound() {
        return lastBoundSession != null;
    }
    
    public HttpSession getLastBoundSession() {
        return lastBoundSession;
    }
    
    public void purgeFiles() {
        if (fileNames.size() > 0) logger.debug("Now lazily purging files from unbound session " + lastBoundSessionId);
        for (String fn : fileNames) {
            File f = new File(directoryPath, fn);
            logger.debug("Removing file: " + f.getName());
            // Deletion failures are ignored and the name is still cleared below, so a file that
            // could not be removed is not tried again.
            try { f.delete(); } catch (Exception e) {}
        }
        fileNames.clear();
    }
    
    public void queueForDeletion(String fileName) {
        logger.debug("Queued file for deletion: " + fileName);
        fileNames.add(fileName);
    }
    
    private static TempFileManager getTempFileManager() {
        try {
            return ArsenalePluginContainerManager.getInstance().getComponent(
                    "tempFileManager", TempFileManager.class);
        }
        catch (Throwable t) {
            // Any failure to look up the component, whatever its cause, yields null, and the
            // binding callbacks then skip registration.
            return null;
        }
    }
    
    public String getUuid() {
        return uuid;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (this.getClass() != o.getClass()))
            return false;
        LazyFileDeleter lfd = (LazyFileDeleter) o;
        if (!uuid.equals(lfd.uuid))
            return false;
        return true;
    }
    
    public int hashCode() {
        return uuid.hashCode();
    }
}
