// Stand-in for the host's API (Jira): the cluster-wide lock service.
package com.atlassian.beehive;

import java.util.concurrent.locks.Lock;

public interface ClusterLockService {
    Lock getLockForName(String lockName);
}
