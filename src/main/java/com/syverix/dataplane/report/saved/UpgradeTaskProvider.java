/*
 * Supplies the report upgrade tasks as one fixed list and only hands it out if their upgrade-to
 * versions never decrease along it.
 */
package com.syverix.dataplane.report.saved;

import com.syverix.dataplane.UpgradeVersion2To3;
import com.syverix.dataplane.UpgradeVersion3To4;
import com.syverix.dataplane.UpgradeVersion4To5;
import com.syverix.dataplane.UpgradeVersion5To6;
import com.syverix.dataplane.UpgradeVersion6To7;
import com.syverix.dataplane.UpgradeVersion7To8;
import com.syverix.dataplane.UpgradeTask;
import com.syverix.dataplane.ReportVersionUpgradeTask;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class UpgradeTaskProvider {
    public List<UpgradeTask> provideTasks() {
        // Arrays.asList returns a fixed-size list, so callers can't add or remove tasks.
        List<UpgradeTask> tasks = Arrays.asList(
                new ReportVersionUpgradeTask(),
                new UpgradeVersion2To3(),
                new UpgradeVersion3To4(),
                new UpgradeVersion4To5(),
                new UpgradeVersion5To6(),
                new UpgradeVersion6To7(),
                new UpgradeVersion7To8());

        validateUpgradeOrder(tasks);

        return tasks;
    }

    /**
     * Compares each task with the one before it. Equal versions pass; the first descending pair
     * throws IllegalStateException naming both tasks, so provideTasks fails instead of returning a
     * misordered list.
     */
    private void validateUpgradeOrder(List<UpgradeTask> tasks) {
        UpgradeTask last = null;
        for (UpgradeTask task : tasks) {
            if (last != null && last.getUpgradeToVersion() > task.getUpgradeToVersion()) {
                throw new IllegalStateException(last + " should not have higher upgrade-to version than " + task);
            }
            last = task;
        }
    }
}
