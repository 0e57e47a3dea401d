/*
 * Brings the plugin's ActiveObjects schema up to model version 8 and seeds three role tables with
 * group names. It first gathers group names for three permission types from the permissions
 * manager. It then migrates all ten entity types. Depending on the stored version, it clears and
 * refills the permitted, customizer and calculated-values group tables. Each refill deletes every
 * row of its table before inserting, so the table ends up holding exactly the gathered names.
 */
package com.syverix.dataplane.ao;

import com.syverix.dataplane.ao.entities.CalculatedValuesGroupEntity;
import com.syverix.dataplane.ao.entities.CustomizerGroupEntity;
import com.syverix.dataplane.ao.entities.PermittedGroupEntity;
import com.syverix.dataplane.ao.entities.RecentReportEntity;
import com.syverix.dataplane.ao.entities.ReportScheduleEntity;
import com.syverix.dataplane.ao.entities.ReportSubscriberEntity;
import com.syverix.dataplane.ao.entities.SavedReportCollectionEntity;
import com.syverix.dataplane.ao.entities.SavedReportCollectionLinkEntity;
import com.syverix.dataplane.ao.entities.SavedReportEntity;
import com.syverix.dataplane.ao.entities.SavedReportPermissionEntity;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ModelVersion;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveObjectsUpgradeTask implements com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask {

    private static final ModelVersion BASELINE_VERSION = ModelVersion.valueOf("0");
    private static final ModelVersion VERSION_6 = ModelVersion.valueOf("6");
    private static final ModelVersion VERSION_7 = ModelVersion.valueOf("7");
    private static final ModelVersion VERSION_8 = ModelVersion.valueOf("8");
    /**
     * Returned by getModelVersion. ActiveObjects calls upgrade when the stored version is older,
     * and the branches below test that stored version.
     */
    private static final ModelVersion CURRENT_VERSION = VERSION_8;

    private static final Logger LOG = LoggerFactory.getLogger(ActiveObjectsUpgradeTask.class);

    private AppPermissionsAndGroupsManager appPermissionsAndGroupsManager;

    public ActiveObjectsUpgradeTask(AppPermissionsAndGroupsManager appPermissionsAndGroupsManager) {
        this.appPermissionsAndGroupsManager = appPermissionsAndGroupsManager;
    }

    /**
     * Inserts and saves one row. The three create helpers differ only in the table they write to.
     */
    private void createPermittedGroup(ActiveObjects activeObjects, String name) {
        PermittedGroupEntity permittedGroupEntity = activeObjects.create(PermittedGroupEntity.class);
        permittedGroupEntity.setName(name);
        permittedGroupEntity.save();
    }

    private void createCustomizerGroup(ActiveObjects activeObjects, String name) {
        CustomizerGroupEntity customizerGroupEntity = activeObjects.create(CustomizerGroupEntity.class);
        customizerGroupEntity.setName(name);
        customizerGroupEntity.save();
    }

    private void createCalculatedValuesGroup(ActiveObjects activeObjects, String name) {
        CalculatedValuesGroupEntity customizerGroupEntity = activeObjects.create(CalculatedValuesGroupEntity.class);
        customizerGroupEntity.setName(name);
        customizerGroupEntity.save();
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        LOG.info("Upgrading Dataplane ActiveObjects from v{} to v{}", currentVersion, getModelVersion());

        // numeric permission type codes understood by the permissions manager
        Collection<String> bambooAdminGroupNames = appPermissionsAndGroupsManager.getGroupNames(44);
        Collection<String> bambooViewFavGroupNames = appPermissionsAndGroupsManager.getGroupNames(0);
        Collection<String> bambooCreateSchGroupNames = appPermissionsAndGroupsManager.getGroupNames(1);

        // A set, so a group that holds more than one of the three permissions is inserted once per
        // table and not once per permission.
        Set<String> groupNames = new HashSet<String>();

        groupNames.addAll(bambooAdminGroupNames);
        groupNames.addAll(bambooViewFavGroupNames);
        groupNames.addAll(bambooCreateSchGroupNames);

        // Runs before any find or delete below, because those queries need the tables to exist in
        // their current shape. On a fresh install it creates them.
        ao.migrate(
                SavedReportEntity.class,
                SavedReportPermissionEntity.class,
                SavedReportCollectionEntity.class,
                SavedReportCollectionLinkEntity.class,
                RecentReportEntity.class,
                PermittedGroupEntity.class,
                CustomizerGroupEntity.class,
                ReportScheduleEntity.class,
                ReportSubscriberEntity.class,
                CalculatedValuesGroupEntity.class
        );

        // Only a fresh schema, at version 0, gets permitted groups. Later upgrades leave the
        // existing rows of that table untouched.
        if (currentVersion.isSame(BASELINE_VERSION)) {
            // no previous model: seed the permitted groups

            ao.delete(ao.find(PermittedGroupEntity.class));

            for (String groupName : groupNames) {
                createPermittedGroup(ao, groupName);
            }
        }

        // From stored version 6, this block and the next both run: customizer and
        // calculated-values rows are replaced while permitted groups stay. From version 7, only
        // the next block runs. From version 8, neither runs and only migrate has any effect.
        if (currentVersion.isSame(BASELINE_VERSION) || currentVersion.isOlderThan(VERSION_7)) {
            // we add Customizer role

            ao.delete(ao.find(CustomizerGroupEntity.class));

            for (String groupName : groupNames) {
                createCustomizerGroup(ao, groupName);
            }
        }

        // Version 0 is also older than 7 and 8, so a fresh install passes this test and the one
        // above.
        if (currentVersion.isSame(BASELINE_VERSION) || currentVersion.isOlderThan(VERSION_8)) {
            // we add Calculated values role

            ao.delete(ao.find(CalculatedValuesGroupEntity.class));

            for (String groupName : groupNames) {
                createCalculatedValuesGroup(ao, groupName);
            }
        }

    }

    @Override
    public ModelVersion getModelVersion() {
        return CURRENT_VERSION;
    }

}
