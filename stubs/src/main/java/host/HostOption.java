// Stand-in for the host (Jira): an option of a select custom field.
package host;

import com.atlassian.jira.issue.customfields.option.Option;

/** A row of {@code customfieldoption}. */
public class HostOption implements Option {
    private final Long optionId;
    private final Long parentOptionId;
    private final String value;
    private final Long sequence;
    private final boolean disabled;

    public HostOption(Long optionId, Long parentOptionId, String value, Long sequence, boolean disabled) {
        this.optionId = optionId;
        this.parentOptionId = parentOptionId;
        this.value = value;
        this.sequence = sequence;
        this.disabled = disabled;
    }

    public Long getOptionId() {
        return optionId;
    }

    public Long getParentOptionId() {
        return parentOptionId;
    }

    public String getValue() {
        return value;
    }

    public Long getSequence() {
        return sequence;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostOption && optionId.equals(((HostOption) o).optionId);
    }

    @Override
    public int hashCode() {
        return optionId.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
