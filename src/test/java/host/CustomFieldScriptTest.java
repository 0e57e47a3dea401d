/*
 * Writes a Groovy custom-field processor script into the plug-in home under one field's id, then
 * builds the index. It checks that the field, whose type the plug-in does not know, is mapped with
 * the script's TEXT column type and its values are formatted by the script. A second field of the
 * same type, with no script, must stay unmapped. Teardown deletes the script before it removes the
 * fixture rows and closes the host.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.DataColumnType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A custom-field processor script in the plug-in's home directory, read when the index build registers
 * the custom fields: its field, of a type the plug-in does not know, is reported on through the script.
 */
class CustomFieldScriptTest {
    private static final long BASE = 977000;
    /**
     * The processor declares a TEXT column and formats a value as the field's untranslated name, a
     * colon and the value. customField is not declared in the script, so it must come from the
     * processor it extends.
     */
    private static final String SCRIPT = "import com.syverix.dataplane.groovy.GroovyCustomFieldProcessor\n"
            + "import com.syverix.dataplane.util.DataColumnType\n"
            + "new GroovyCustomFieldProcessor() {\n"
            + "    DataColumnType getType() { DataColumnType.TEXT }\n"
            + "    String processCustomField(long id, String key, Object value, Object parent, String format) {"
            + " customField.untranslatedName + ': ' + value }\n"
            + "}\n";
    private HostUnderTest host;
    private HistoryFixture data;
    private File script;

    @BeforeEach
    void start() throws Exception {
        host = HostUnderTest.start();
        data = new HistoryFixture(host, BASE, "CFS");
        // The path is customfield/cf977001.groovy, so the script belongs to the first field only.
        script = new File(host.handle().getContext().getBean(AppUtil.class)
                .getPathWithinDataplaneHomeDirectory("customfield", "cf" + (BASE + 1) + ".groovy"));
    }

    @AfterEach
    void stop() throws Exception {
        try {
            Files.deleteIfExists(script.toPath());
            data.cleanUp();
        } finally {
            host.close();
        }
    }

    @Test
    void theIndexBuildReadsTheProcessorScriptOfAField() throws Exception {
        data.issue(BASE + 1, "1", "1", null, null, "2024-01-02 10:00");
        // Two fields, 977001 and 977002, get the same unknown type key and one value, high, each
        // on the same issue.
        for (long field = BASE + 1; field <= BASE + 2; field++) {
            data.update("INSERT INTO customfield (id, customfieldtypekey, cfname) VALUES (?, 'com.example.scripted:score', ?)",
                    field, "CFS Score " + field);
            data.update("INSERT INTO customfieldvalue (id, issue, customfield, stringvalue) VALUES (?, ?, ?, 'high')", field, BASE + 1, field);
        }
        script.getParentFile().mkdirs();
        Files.write(script.toPath(), SCRIPT.getBytes(StandardCharsets.UTF_8));
        CustomFieldTrackerManager tracker = host.handle().getContext().getBean(CustomFieldTrackerManager.class);
        // No script is loaded yet even though the file exists: scripts are read only when the
        // build registers the custom fields.
        assertNull(tracker.getScriptForField(BASE + 1));

        data.buildAll(BASE + 1);

        // the field of a type the plug-in does not know is reported on through its script, with the script's column type
        assertEquals(DataColumnType.TEXT, tracker.getCustomFieldMappingForCurrent().get("CFS Score " + (BASE + 1)).getType());
        assertTrue(tracker.getCustomFieldMappingForViews().containsKey("CFS Score " + (BASE + 1)));
        // Traced through the script, field 977001 with value high gives "CFS Score 977001: high".
        assertEquals("CFS Score " + (BASE + 1) + ": high", tracker.getScriptForField(BASE + 1).processCustomField(BASE + 1, "CFS-1", "high", null, null));
        // Field 977002 has no script file, so the build leaves it out of the mapping and no script
        // is found for it.
        assertFalse(tracker.getCustomFieldMappingForCurrent().containsKey("CFS Score " + (BASE + 2)));
        assertNull(tracker.getScriptForField(BASE + 2));
    }
}
