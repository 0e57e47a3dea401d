package com.syverix.dataplane.indexer;

import com.syverix.dataplane.BaseGroovyScript;
import com.syverix.dataplane.ColumnDescriptor;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.groovy.GroovyCustomFieldProcessor;
import com.syverix.dataplane.groovy.GroovyManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.tempo.TempoHelper;
import com.syverix.dataplane.util.tempo.TempoWorklogAttribute;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.statistics.CustomFieldStattable;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reads the installed Jira custom fields, identifies those supported for
 * reporting, and provides a mapping between the fields and their names. This
 * class also manages per-field Groovy scripts, which allow the user to
 * customize how a custom field is processed.
 */
@Component
public class CustomFieldTrackerManager {
    private static final Logger logger = LoggerFactory.getLogger(CustomFieldTrackerManager.class);

    /**
     * Registration replaces these maps wholesale and never clears them in place, so a map a getter
     * already handed out keeps its old contents.
     */
    private Map<String, ColumnDescriptor> indexingFieldMap;
    private Map<String, ColumnDescriptor> viewFieldMap;
    private Map<String, ColumnDescriptor> currentFieldMap;
    private Map<String, String> translatedNameMap;
    private List<TempoWorklogAttribute> worklogAttributes;
    /**
     * Keyed by custom field ID. Holds entries only for fields whose script returned a
     * GroovyCustomFieldProcessor during the latest registration.
     */
    private Map<Long, GroovyCustomFieldProcessor> scriptsById;

    private CustomFieldManager customFieldManager;
    private AppUtil appUtil;
    private GroovyManager groovyManager;
    private TranslationManager translationManager;
    private LocaleManager localeManager;
    private TempoHelper tempoHelper;

    /**
     * Keyed by custom field type key. initTypeSettings rebuilds it, and prepareCustomField adds
     * types that have a CustomFieldStattable searcher.
     */
    private Map<String, TypeSettings> settingsByType;

    public CustomFieldTrackerManager(@ComponentImport CustomFieldManager customFieldManager,
            GroovyManager groovyManager,
            @ComponentImport TranslationManager translationManager,
            @ComponentImport LocaleManager localeManager,
            AppUtil appUtil,
            TempoHelper tempoHelper) {
        this.customFieldManager = customFieldManager;
        this.appUtil = appUtil;
        this.groovyManager = groovyManager;
        this.translationManager = translationManager;
        this.localeManager = localeManager;
        this.tempoHelper = tempoHelper;

        indexingFieldMap = new HashMap<>();
        currentFieldMap = new HashMap<>();
        viewFieldMap = new HashMap<>();
        translatedNameMap = new HashMap<>();
        worklogAttributes = new ArrayList<>();

        // Reads tempoHelper, so it must stay after the field assignments above.
        initTypeSettings();
    }

    /**
     * Sets up the type settings data structure which indicates the types of
     * reporting supported for each type of custom field. See additional
     * documentation in the TypeSettings class.
     */
    private void initTypeSettings() {
        settingsByType = new HashMap<>();
        // scriptsById is reset here as well, so each registration drops every script the previous
        // one loaded.
        scriptsById = new HashMap<>();

        // Regular fields
        settingsByType.put("com.atlassian.jira.plugin.system.customfieldtypes:select", new TypeSettings(true, true, true, false, false));
        // Arguments are (forCurrent, forHistorical, forViews, filterable, groupable). These types
        // report in current, historical and views, but are neither filterable nor groupable.
        settingsByType.put("com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons", new TypeSettings(true, true, true, false, false));
        settingsByType.put("com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect", new TypeSettings(true, true, true, false, false));
        settingsByType.put("com.atlassian.jira.plugin.system.customfieldtypes:userpicker", new TypeSettings(true, true, true, false, false));
        settingsByType.put("com.keplerrominfo.jira.plugins.usergrouppicker:kgrp_userpicker", new TypeSettings(true, true, true, false, false));
        settingsByType.put("com.atlassian.jira.plugin.system.customfieldtypes:grouppicker", new TypeSettings(true, true, true, false, false));
        settingsByType.put("com.atlassian.jira.plugin.system.customfieldtypes:datepicker", new TypeSettings(true, true, true, false, false));
        settingsByType.put("com.atlassian.jira.plugin.system.customfieldtypes:datetime", new TypeSettings(true, true, true, false, false));
        settingsByType.put("com.atlassian.jira.plugin.system.customfieldtypes:textfield", new TypeSettings(true, true, true, false, false));
        settingsByType.put("com.atlassian.jira.plugin.system.customfieldtypes:float", new TypeSettings(true, true, true, false, false));
        settingsByType.put("com.atlassian.jira.plugin.system.customfieldtypes:url", new TypeSettings(true, true, true, false, false));

        // Tempo fields
        if (tempoHelper.isTempoTeamsSupported()) {
            // Tempo types are added only while the helper reports support. This method reruns on
            // each registration, so that support is checked again each time.
            settingsByType.put("com.tempoplugin.tempo-teams:team.customfield", new TypeSettings(true, true, true, false, false));
        }

        if (tempoHelper.isTempoAccountsSupported()) {
            settingsByType.put("com.tempoplugin.tempo-accounts:accounts.customfield", new TypeSettings(true, true, true, false, false));
        }

        // Multiple selection fields
        settingsByType.put("com.atlassian.jira.plugin.system.customfieldtypes:labels", new TypeSettings(true, false, true, false, true));

        // Greenhopper (Jira Agile) fields
        settingsByType.put("com.pyxis.greenhopper.jira:gh-sprint", new TypeSettings(true, false, true, false, false));
        settingsByType.put("com.pyxis.greenhopper.jira:gh-epic-label", new TypeSettings(true, false, true, false, false));
        settingsByType.put("com.pyxis.greenhopper.jira:gh-epic-link", new TypeSettings(true, false, true, false, false));
        settingsByType.put("com.pyxis.greenhopper.jira:gh-epic-status", new TypeSettings(true, false, true, false, false));

        // Multiple selection fields
        settingsByType.put("com.atlassian.jira.plugin.system.customfieldtypes:multiselect", new TypeSettings(true, false, true, false, true));
        // Multi-value types skip historical tracking but are groupable.
        settingsByType.put("com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes", new TypeSettings(true, false, true, false, true));

        // Rank -- available in views only
        settingsByType.put("com.pyxis.greenhopper.jira:gh-lexo-rank", new TypeSettings(false, false, true, false, false));

        // Scripted fields
        settingsByType.put("com.onresolve.jira.groovy.groovyrunner:scripted-field", new TypeSettings(true, false, true, true, true));

        // Calculated date, number and text fields
        settingsByType.put("com.innovalog.jmcf.jira-misc-custom-fields:calculated-date-field", new TypeSettings(true, false, true, true, false));
        // Calculated fields are filterable but not groupable, unlike the scripted field type
        // above.
        settingsByType.put("com.innovalog.jmcf.jira-misc-custom-fields:calculated-number-field", new TypeSettings(true, false, true, true, false));
        settingsByType.put("com.innovalog.jmcf.jira-misc-custom-fields:calculated-text-field", new TypeSettings(true, false, true, true, false));

        // SQL feed field
        settingsByType.put("com.valiantys.jira.plugins.SQLFeed:com.valiantys.jira.plugins.sqlfeed.customfield.type",
                new TypeSettings(true, false, true, true, true));

    }

    public void registerAllCustomFields(final PooledConnection arsConn) {
        // Errors while fetching the field list are logged.
        registerAllCustomFields(arsConn, false);
    }

    /**
     * Finds and registers custom fields upon which subsequent custom field
     * lookup functions operate.
     *
     * @param arsConn A connection to the Arsenale database, used to load the
     *            Tempo worklog attributes.
     * @param doNotLogExceptionsRetrievingCustomFields Whether to suppress
     *            logging of errors while fetching the list of custom fields.
     */
    @SuppressWarnings("unchecked")
    public void registerAllCustomFields(final PooledConnection arsConn, final boolean doNotLogExceptionsRetrievingCustomFields) {
        logger.debug("Registering all custom fields");

        // Rebuilds the type settings, so stattable types cached earlier and the Tempo support
        // checks start fresh.
        initTypeSettings();

        Collection<CustomField> customFields;

        try {
            // Copied into a modifiable list before sorting. Ascending ID order makes processing
            // repeatable, so it decides which field is seen first when names repeat.
            customFields = new ArrayList<>(customFieldManager.getCustomFieldObjects());
            Collections.sort((List<CustomField>) customFields, idComparator);
        } catch (Exception e) {
            // Log but don't crash: continue with an empty list of custom fields
            if (!doNotLogExceptionsRetrievingCustomFields) {
                logger.error("Could not fetch list of custom fields due to Jira internal error", e);
            }
            customFields = new ArrayList<>();
        }

        // Filled as fresh local maps and published only at the end, so readers keep the previous
        // complete maps until registration finishes.
        Map<String, ColumnDescriptor> indexingMap = new HashMap<>();
        Map<String, ColumnDescriptor> currentMap = new HashMap<>();
        Map<String, ColumnDescriptor> viewMap = new HashMap<>();
        Map<String, String> translatedMap = new HashMap<>();

        // Find the Greenhopper epic label field so the epic link field can refer to it
        CustomField greenhopperEpicLabelField = findEpicLabelField(customFields);

        // Find the Tempo Account field (com.tempoplugin.tempo-accounts:accounts.customfield) for the Tempo worklog attributes
        CustomField tempoAccountField = findAccountsField(customFields);

        for (CustomField field : customFields) {
            try {
                prepareCustomField(field, greenhopperEpicLabelField, indexingMap, currentMap, viewMap, translatedMap);
            } catch (Throwable re) {
                // Log and continue, so that one failing field does not stop the others from being registered
                logger.error("Could not prepare custom field \"" + field.getUntranslatedName()
                        + "\" for use in reports due to the following error. After correcting the underlying error, try disabling and re-enabling Dataplane.", re);
            }
        }

        // Loaded before the maps are published, so the field maps and worklog attributes are
        // swapped in together.
        List<TempoWorklogAttribute> newWorklogAttributes = tempoHelper.getTempoWorklogAttributes(arsConn, tempoAccountField);

        // Set up internal field mappings
        currentFieldMap = currentMap;
        viewFieldMap = viewMap;
        indexingFieldMap = indexingMap;
        translatedNameMap = translatedMap;
        worklogAttributes = newWorklogAttributes;
    }

    /**
     * Prepares a custom field for use, saving its reference to the appropriate
     * maps
     *
     * @param cf The custom field object
     * @param greenhopperEpicLabelField The greenhopper epic-label field, which
     *            the epic link field refers to
     * @param indexingMap The map of fields which need to be tracked during
     *            indexing
     * @param currentMap The map of fields for reporting on the current state
     * @param viewMap The map of fields used in views
     * @param translatedMap The map of translated field names that are
     *            registered for tracking during indexing.
     */
    private void prepareCustomField(
            final CustomField cf,
            final CustomField greenhopperEpicLabelField,
            final Map<String, ColumnDescriptor> indexingMap,
            final Map<String, ColumnDescriptor> currentMap,
            final Map<String, ColumnDescriptor> viewMap,
            final Map<String, String> translatedMap) {

        long customFieldId = cf.getIdAsLong();
        CustomFieldType cft = cf.getCustomFieldType();
        String customFieldName = cf.getUntranslatedName();
        String customFieldTypeKey = cft.getKey();

        // Null means the type key is not in the static list.
        TypeSettings ts = settingsByType.get(customFieldTypeKey);

        // Not found in the static list of types -- but the field may support reporting by having a CustomFieldStattable searcher
        if (ts == null && cf.getCustomFieldSearcher() instanceof CustomFieldStattable) {
            // Cached in settingsByType so later fields of the same type hit the map directly. The
            // cache lasts until the next initTypeSettings.
            ts = new TypeSettings(true, false, true, true, true);
            settingsByType.put(customFieldTypeKey, ts);
        }

        // Check to see if this is a scripted field whose script we can read,
        // adding it to the list of tracked custom fields if so
        String scriptPath = appUtil.getPathWithinDataplaneHomeDirectory("customfield", "cf" + customFieldId + ".groovy");

        // For field ID 10000 the file name is cf10000.groovy, under the "customfield" directory
        // that appUtil resolves.
        File scriptFile = new File(scriptPath);

        // If we have a configuration script for this field, load and get it
        if (scriptFile.exists()) {
            try {
                // executeSystemScript may throw CustomizerException without declaring it
                if (false) {
                    throw (CustomizerException) null;
                }
                // No encoding is passed, so the file is read with the platform default charset.
                String configScriptText = FileUtils.readFileToString(scriptFile);

                Map<String, Object> bindings = new HashMap<>();
                // The script sees the field under the binding name customField.
                bindings.put("customField", cf);

                Object o = groovyManager.executeSystemScript(BaseGroovyScript.class, bindings, configScriptText);

                // Any other result, including null, leaves ts unchanged, so the field keeps its
                // static or stattable settings.
                if (o instanceof GroovyCustomFieldProcessor) {
                    // Assign TypeSettings object only if this is a 'real' custom field descriptor
                    ts = new TypeSettings(true, false, true, true, true);

                    // A script overrides the static settings. For example, a select field with a
                    // script loses historical tracking but becomes filterable and groupable.
                    scriptsById.put(customFieldId, ((GroovyCustomFieldProcessor) o));
                } else {
                    logger.error("Custom field script for field " + customFieldId + " must return a class of type GroovyCustomFieldProcessor in " + scriptFile);
                }
            } catch (CustomizerException e) {
                // Script failures are logged per field. The field can still register with the
                // settings it had before the script.
                logger.error("Encountered error parsing Groovy script for custom field " + customFieldId + " in " + scriptFile, e);
            } catch (IOException e) {
                logger.error("Could not read Groovy script for custom field " + customFieldId + " in " + scriptFile, e);
            }
        }

        /*
         * If the settings object has been assigned in any figuration above, it
         * indicates that the field is supported. Add it to the list of columns
         * that we will try to have the generic CustomFieldValue table track.
         */
        if (ts != null) {
            DataColumnType columnType = null;

            // Found only when this registration loaded a script for the field, since scriptsById
            // was reset at its start.
            GroovyCustomFieldProcessor proc = scriptsById.get(customFieldId);

            if (proc != null) {
                try {
                    // columnType stays null when there is no processor or getType throws.
                    columnType = proc.getType();
                } catch (Throwable t) {
                    logger.error("Error getting type of custom field " + customFieldId, t);
                }
            }

            ColumnDescriptor descriptor =
                    new ColumnDescriptor(
                            customFieldName,
                            customFieldTypeKey,
                            cft.getKey(),
                            customFieldId,
                            cf,
                            ts.getFilterable(),
                            ts.getGroupable(),
                            columnType);

            // Link the epic link field's descriptor to the epic label field
            if (descriptor.getDisplayName().equals("com.pyxis.greenhopper.jira:gh-epic-link")) {
                if (greenhopperEpicLabelField != null) {
                    descriptor.setCachedRid(greenhopperEpicLabelField.getIdAsLong());
                }
            }

            if (ts.getForHistorical()) {
                // Only the first field with a given untranslated name reaches this branch.
                if (!indexingMap.containsKey(customFieldName)) {
                    // Before doing anything further, we need to check the translated
                    // field names. If a custom field other than this one matches any
                    // translated name, we have to disable historical tracking.

                    Set<Locale> languages = localeManager.getInstalledLocales();

                    // Load the translated names for the current custom field
                    Set<String> customFieldTranslatedNames = new HashSet<>();

                    // Null translations, and translations equal to the untranslated name, are
                    // skipped. The set drops duplicates across locales.
                    for (Locale language : languages) {
                        String translatedName = translationManager.getCustomFieldNameTranslation(cf, language);

                        // Only use translated names that are unique (ignore obvious non-translations, which
                        // would definitely match the original name)
                        if (translatedName != null && !translatedName.equals(customFieldName)) {
                            customFieldTranslatedNames.add(translatedName);
                        }
                    }

                    // Now look through all the custom field names that will actually
                    // be displayed, looking for overlaps between translated names and
                    // names of custom fields that we'd otherwise recognize. Remove
                    // the offending fields so that we don't run into namespace
                    // problems elsewhere.
                    boolean conflictDetected = false;

                    checkloop: for (String transName : customFieldTranslatedNames) {
                        // A clash is with another field's indexed name or with another field's
                        // translated name.
                        if (indexingMap.containsKey(transName) || translatedMap.containsKey(transName)) {
                            logger.warn("Custom field '" + customFieldName + "' and other custom fields share the same translated name '" + transName + "'. "
                                    + "Historical reporting disabled for these fields, as unique translated names are required.");
                            conflictDetected = true;
                            break checkloop;
                        }
                    }

                    if (conflictDetected) {
                        // On a clash this field stays out of indexingMap and translatedMap. It can
                        // still enter the current and view maps below.
                        removeFieldByName(customFieldName, indexingMap, translatedMap);
                    } else { // put both the non-translated and translated names into the map of custom fields for tracking and indexing
                        for (String transName : customFieldTranslatedNames) {
                            logger.debug("Recording translated field name: {} --> {}", transName, customFieldName);

                            translatedMap.put(transName, customFieldName);
                        }

                        indexingMap.put(customFieldName, descriptor);
                    }
                } else {
                    // Finding a custom field entry that is already present indicates a
                    // name conflict, since it is a field other than this one sharing name. So, remove the
                    // offending field with the same name while putting this field into
                    // the list of all views and current fields
                    logger.warn("Found duplicate custom fields named '" + customFieldName + "'. Historical reporting disabled for these fields, as unique names are required.");

                    // Removing the earlier field's entry means no field with this name is tracked
                    // historically at this point.
                    removeFieldByName(customFieldName, indexingMap, translatedMap);
                }
            }

            if (ts.getForCurrent()) {
                // Current and view maps keep the last field written under a name. Fields arrive in
                // ascending ID order, so the higher ID replaces the earlier one.
                currentMap.put(customFieldName, descriptor);
            }

            if (ts.getForViews()) {
                viewMap.put(customFieldName, descriptor);
            }
        }
    }

    /**
     * Based on name, removes a field and its translations from the approved
     * custom field lists. Used to prevent name clashes and translation
     * problems.
     *
     * @param name The untranslated name of the custom field
     * @param indexingFields The indexing field map that will have the entry
     *            removed.
     * @param translatedFields The map of translated fields that will have the
     *            entries removed.
     */
    private void removeFieldByName(final String name, final Map<String, ColumnDescriptor> indexingFields, final Map<String, String> translatedFields) {
        indexingFields.remove(name);

        // Keys are collected first, because removing from translatedFields while iterating its
        // entry set would throw ConcurrentModificationException.
        Set<String> removables = new HashSet<>();

        for (Map.Entry<String, String> translatedMapEntry : translatedFields.entrySet()) {
            if (name.equals(translatedMapEntry.getValue())) {
                removables.add(translatedMapEntry.getKey());
            }
        }

        // Now actually remove the translated keys, which we've only been looking at above
        for (String k : removables) {
            translatedFields.remove(k);
        }
    }

    /**
     * Searches the list of custom fields for the Greenhopper epic label field
     * ("gh-epic-label").
     *
     * @param fields The list of all custom fields
     * @return The epic label field, or null if not found
     */
    private CustomField findEpicLabelField(final Collection<CustomField> fields) {
        for (CustomField cf : fields) {
            // Fields arrive sorted by ID, so the lowest-ID match wins if several exist. An empty
            // list returns null.
            if (cf.getCustomFieldType().getKey().equals("com.pyxis.greenhopper.jira:gh-epic-label")) {
                return cf;
            }
        }
        return null;
    }

    /**
     * Searches the list of custom fields for the Tempo Account custom field.
     *
     * @param fields The list of all custom fields
     * @return The Tempo Account field, or null if not found
     */
    private CustomField findAccountsField(final Collection<CustomField> fields) {
        for (CustomField cf : fields) {
            // Fields arrive sorted by ID, so the lowest-ID match wins.
            if (cf.getCustomFieldType().getKey().equals("com.tempoplugin.tempo-accounts:accounts.customfield")) {
                return cf;
            }
        }
        return null;
    }

    /**
     * Provides the names of the custom fields that should be examined during
     * indexing. (Fields included only in the current data or for use only in
     * views are excluded -- see getCustomFieldMappingForCurrent() and
     * getCustomFieldMappingForViews().)
     *
     * @return The set of names of the custom fields tracked for indexing
     */
    public Set<String> getCustomFieldsToTrackForIndexing() {
        // Live key set of the current map. A later registration replaces the map, so this set no
        // longer reflects it.
        return indexingFieldMap.keySet();
    }

    /**
     * Provides a mapping between the custom fields to track and the
     * ColumnDescriptor objects that the indexer will use to deal with them.
     *
     * @return The mapping of names to those fields
     */
    public Map<String, ColumnDescriptor> getCustomFieldMappingForIndexing() {
        return indexingFieldMap;
    }

    /**
     * Gets a mapping between translated custom field names and their canonical
     * keys.
     *
     * @return The map keyed by translated names, which maps to other canonical
     *         custom field names
     */
    public Map<String, String> getCustomFieldTranslatedToCanonicalNameMapping() {
        // Keys are translated names. Values are untranslated names that were placed in the
        // indexing map.
        return translatedNameMap;
    }

    /**
     * Provides a mapping between the custom fields that will be included as
     * columns in historical tables and the ColumnDescriptor objects that deal
     * with them.
     *
     * @return The mapping of names to those fields
     */
    public Map<String, ColumnDescriptor> getCustomFieldMappingForHistorical() {
        // There's not really any difference between tracking and indexing
        return indexingFieldMap;
    }

    /**
     * Provides a mapping between custom fields available in views and their
     * underlying ColumnDescriptors
     *
     * @return The mapping of names to those fields
     */
    public Map<String, ColumnDescriptor> getCustomFieldMappingForViews() {
        return viewFieldMap;
    }

    /**
     * Provides a mapping between custom fields available for current data
     * reporting and their underlying ColumnDescriptors
     *
     * @return The mapping of names to those fields
     */
    public Map<String, ColumnDescriptor> getCustomFieldMappingForCurrent() {
        return currentFieldMap;
    }

    /**
     * Gets a list of attributes associated with worklogs supported by Tempo
     *
     * @return The list of worklog attributes
     */
    public List<TempoWorklogAttribute> getWorklogAttributes() {
        return worklogAttributes;
    }

    /**
     * Internal class that tracks information about types of custom fields and
     * how they can be used
     */
    public static class TypeSettings {
        private boolean forCurrent;
        private boolean forHistorical;
        private boolean forViews;
        private boolean filterable;
        private boolean groupable;

        /**
         * Constructor
         *
         * @param forCurrent Whether the field type can be used for current
         *            data
         * @param forHistorical Whether the field type can be used for
         *            historical data
         * @param forViews Whether the field can be used in views
         * @param filterable Whether the field can be used for filtering at the
         *            query level.
         * @param groupable Whether the field can be used for grouping related
         *            data items
         */
        TypeSettings(boolean forCurrent, boolean forHistorical, boolean forViews, boolean filterable, boolean groupable) {
            this.forCurrent = forCurrent;
            this.forHistorical = forHistorical;
            this.forViews = forViews;
            this.filterable = filterable;
            this.groupable = groupable;
        }

        public boolean getForCurrent() {
            return forCurrent;
        }

        public boolean getForHistorical() {
            return forHistorical;
        }

        public boolean getForViews() {
            return forViews;
        }

        public boolean getFilterable() {
            return filterable;
        }

        public boolean getGroupable() {
            return groupable;
        }
    }

    /**
     * Gets the custom field processing script for a particular field, if one is
     * defined.
     *
     * @param customFieldId The unique field Id such as 10000
     * @return The script that transforms custom field values
     */
    public GroovyCustomFieldProcessor getScriptForField(long customFieldId) {
        // Returns null when the field has no script, or its script did not return a
        // GroovyCustomFieldProcessor.
        return scriptsById.get(customFieldId);
    }

    /**
     * Raw Comparator ordering by ascending getIdAsLong. compare casts its arguments, so it may
     * only sort CustomField objects.
     */
    private static final Comparator<CustomField> idComparator = new Comparator() {
        public int compareById(CustomField cf1, CustomField cf2) {
            // Uses equals rather than ==, because getIdAsLong returns a boxed Long.
            if (cf1.getIdAsLong().equals(cf2.getIdAsLong())) {
                return 0;
            }
            if (cf1.getIdAsLong() < cf2.getIdAsLong()) {
                return -1;
            }
            return 1;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareById((CustomField) o1, (CustomField) o2);
        }
    };
}
