// Stand-in for the host (Jira): a status category.
package host;

import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.util.I18nHelper;

/** A row of the host's {@code statuscategory} table. */
public class HostStatusCategory implements StatusCategory {
    /** The i18n key prefix of a category's name; the category's key completes it. */
    static final String I18N_PREFIX = "common.statuscategory.";
    private final Long id;
    private final String key;
    private final String name;
    private final String colorName;
    private final Long sequence;

    public HostStatusCategory(Long id, String key, String name, String colorName, Long sequence) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.colorName = colorName;
        this.sequence = sequence;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getColorName() {
        return colorName;
    }

    @Override
    public Long getSequence() {
        return sequence;
    }

    /** The text of {@code common.statuscategory.<key>}; the category's name when the helper has no text for it. */
    @Override
    public String getTranslatedName(I18nHelper i18nHelper) {
        String i18nKey = I18N_PREFIX + key;
        String text = i18nHelper == null ? null : i18nHelper.getText(i18nKey);
        return text == null || text.equals(i18nKey) ? name : text;
    }

    @Override
    public String toString() {
        return name;
    }
}
