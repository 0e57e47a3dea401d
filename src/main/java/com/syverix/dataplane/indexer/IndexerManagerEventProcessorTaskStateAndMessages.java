/*
 * Serializable snapshot of the indexer processor's state, published through
 * IndexerManager.setIndexerStatus and read back for status and warning output. It carries an
 * internal State, an i18n status key with arguments and a show-date flag, optional warning title
 * and body keys with their string arguments, and a list of history calculator messages. Keys
 * arrive as I18nKey objects but are stored as plain strings, and the key getters rebuild a new
 * I18nKey on each call, returning null when no key was given. equals and hashCode cover every
 * field and compare arrays by content.
 */
package com.syverix.dataplane.indexer;

import com.syverix.dataplane.indexer.tasks.IndexerManagerEventProcessorTask;
import com.syverix.dataplane.util.I18nKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IndexerManagerEventProcessorTaskStateAndMessages implements Serializable {
    static final long serialVersionUID = 2170490710697935785L;

    /**
     * Internal processor state; IndexerManager maps it to the user-visible state and treats null
     * as an error.
     */
    private IndexerManagerEventProcessorTask.State state;

    // The I18N keys are stored as strings rather than I18nKey objects.
    private String i18nStatus;                 // to be displayed in the indexer status html fragment in case of normal operation
    private Serializable[] i18nArgs;           // the arguments to be substitute into the I18N pattern

    private Boolean showDate;                  // whether to display the current date/time or not

    private String warningTitle;             // to be displayed in the Indexer Warnings section in the admin page
    private String[] warningTitleArgs;         // the arguments to be substitute into the I18N pattern

    private String warningBody;                // to be displayed in the Indexer Warnings section in the admin page
    private String[] warningBodyArgs;          // the arguments to be substitute into the I18N pattern

    private List<HistoryCalculatorMessage> messages;

    /**
     * Default used when nothing has been published: NO_INDEX, no date, no warning title or body,
     * empty argument arrays and an empty message list.
     */
    public IndexerManagerEventProcessorTaskStateAndMessages() {
        this(IndexerManagerEventProcessorTask.State.NO_INDEX, new I18nKey(""),
            new String [] {}, false,
            null, new String[0], null, new String[0],
            new ArrayList<HistoryCalculatorMessage>());
    }

    /**
     * Arrays and the message list are stored as given, not copied, so a caller that changes them
     * later changes this snapshot.
     */
    public IndexerManagerEventProcessorTaskStateAndMessages(
            final IndexerManagerEventProcessorTask.State state,
            final I18nKey i18nStatusKey, final Serializable[] i18nArgs,
            final Boolean showDate,
            final I18nKey warningTitleKey, final String[] warningTitleArgs,
            final I18nKey warningBodyKey, final String[] warningBodyArgs,
            final List<HistoryCalculatorMessage> messages) {

        this.state = state;

        // A null key is stored as null, so the matching getters return null rather than an
        // I18nKey.
        this.i18nStatus = i18nStatusKey != null ? i18nStatusKey.getKey() : null;
        this.i18nArgs = i18nArgs;
        this.showDate = showDate;

        this.warningTitle = warningTitleKey != null ? warningTitleKey.getKey() : null;
        this.warningTitleArgs = warningTitleArgs;

        this.warningBody = warningBodyKey != null ? warningBodyKey.getKey() : null;
        this.warningBodyArgs = warningBodyArgs;

        this.messages = messages;
    }

    public IndexerManagerEventProcessorTask.State getState() {
        return state;
    }

    public void setI18nStatus(final String i18nStatus) { }

    public String getI18nStatus() {
        return i18nStatus;
    }

    public I18nKey getI18nStatusKey() {
        // Returns a new I18nKey on each call, so two calls give distinct objects with the same
        // key.
        return i18nStatus != null ? new I18nKey(i18nStatus) : null;
    }

    public Serializable[] getI18nArgs() {
        return i18nArgs;
    }

    public Boolean getShowDate() {
        return showDate;
    }

    public I18nKey getWarningTitleKey() {
        // A null result tells IndexerManager.getIndexerWarning that there is no warning to show.
        return warningTitle != null ? new I18nKey(warningTitle) : null;
    }

    public String getWarningTitle() {
        return warningTitle;
    }

    public void setWarningTitle(final String title) {
        this.warningTitle = title;
    }

    public String[] getWarningTitleArgs() {
        return warningTitleArgs;
    }

    public I18nKey getWarningBodyKey() {
        return warningBody != null ? new I18nKey(warningBody) : null;
    }

    public String getWarningBody() {
        return warningBody;
    }

    public void setWarningBody(final String body) {
        this.warningBody = body;
    }

    public String[] getWarningBodyArgs() {
        return warningBodyArgs;
    }

    public List<HistoryCalculatorMessage> getMessages() {
        return messages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IndexerManagerEventProcessorTaskStateAndMessages stateAndMessages = (IndexerManagerEventProcessorTaskStateAndMessages) o;

        if (!Arrays.equals(i18nArgs, stateAndMessages.i18nArgs)) return false;
        if (i18nStatus != null ? !i18nStatus.equals(stateAndMessages.i18nStatus) : stateAndMessages.i18nStatus != null)
            return false;
        if (messages != null ? !messages.equals(stateAndMessages.messages) : stateAndMessages.messages != null)
            return false;
        if (showDate != null ? !showDate.equals(stateAndMessages.showDate) : stateAndMessages.showDate != null)
            return false;
        if (state != stateAndMessages.state) return false;
        if (warningBody != null ? !warningBody.equals(stateAndMessages.warningBody) : stateAndMessages.warningBody != null)
            return false;
        if (!Arrays.equals(warningBodyArgs, stateAndMessages.warningBodyArgs)) return false;
        if (warningTitle != null ? !warningTitle.equals(stateAndMessages.warningTitle) : stateAndMessages.warningTitle != null)
            return false;
        if (!Arrays.equals(warningTitleArgs, stateAndMessages.warningTitleArgs)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = state != null ? state.hashCode() : 0;
        result = 31 * result + (i18nStatus != null ? i18nStatus.hashCode() : 0);
        result = 31 * result + (i18nArgs != null ? Arrays.hashCode(i18nArgs) : 0);
        result = 31 * result + (showDate != null ? showDate.hashCode() : 0);
        result = 31 * result + (warningTitle != null ? warningTitle.hashCode() : 0);
        result = 31 * result + (warningTitleArgs != null ? Arrays.hashCode(warningTitleArgs) : 0);
        result = 31 * result + (warningBody != null ? warningBody.hashCode() : 0);
        result = 31 * result + (warningBodyArgs != null ? Arrays.hashCode(warningBodyArgs) : 0);
        result = 31 * result + (messages != null ? messages.hashCode() : 0);
        return result;
    }
}
