// Stand-in for the host's API (Jira): ActiveObjects entity with an integer ID primary key.
package net.java.ao;

public interface Entity extends RawEntity<Integer> {
    int getID();
}
