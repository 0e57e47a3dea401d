// Stand-in for the host's API (Jira): ActiveObjects base of every entity, keyed by K.
package net.java.ao;

/**
 * This stub declares only save(); the ActiveObjects interface also has init, getEntityManager and
 * the listener methods.
 */
public interface RawEntity<K> {
    void save();
}
