// Stand-in for the host (Jira): the issue index, a Lucene index of the issues of Jira's tables.
package host;

import com.atlassian.jira.issue.index.IssueIndexManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.RAMDirectory;

/**
 * The host's issue index, built in memory from {@code jiraissue} each time a searcher is asked
 * for, one document an issue in id order. A document holds the fields the search's collectors
 * read: {@code issue_id}, {@code key} ({@code <project key>-<issuenum>}), {@code projid},
 * {@code type} (the issue type's id), {@code resolution} (its id, {@code -1} when unresolved),
 * and for each custom field value of the issue {@code customfield_<id>} (stored only): an option
 * id or string value, a number, a text, or a date as milliseconds.
 */
public class HostIssueIndex implements IssueIndexManager {
    /** The value of {@code resolution} for an unresolved issue. */
    static final String UNRESOLVED = "-1";
    private final HostTables tables;

    HostIssueIndex(HostTables tables) {
        this.tables = tables;
    }

    /** A searcher of the index of the issues as the tables hold them now. */
    @Override
    public IndexSearcher getIssueSearcher() {
        Map<Long, List<String[]>> customFieldValues = new HashMap<>();
        for (Object[] row : tables.query("SELECT issue, customfield, stringvalue, numbervalue, textvalue, datevalue"
                + " FROM customfieldvalue ORDER BY issue, id", HostIssueIndex::customFieldValue)) {
            if (row[2] != null) {
                customFieldValues.computeIfAbsent((Long) row[0], id -> new ArrayList<>())
                        .add(new String[] {"customfield_" + row[1], (String) row[2]});
            }
        }
        RAMDirectory directory = new RAMDirectory();
        try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig())) {
            for (Document document : tables.query("SELECT i.id, i.issuenum, i.project, i.issuetype, i.resolution, p.pkey"
                    + " FROM jiraissue i JOIN project p ON p.id = i.project ORDER BY i.id", rs -> document(rs, customFieldValues))) {
                writer.addDocument(document);
            }
            writer.commit();
            return new IndexSearcher(DirectoryReader.open(directory));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot index the host's issues", e);
        }
    }

    private static Document document(ResultSet rs, Map<Long, List<String[]>> customFieldValues) throws SQLException {
        Long id = HostTables.getLong(rs, "id");
        String resolution = rs.getString("resolution");
        Document document = new Document();
        document.add(new StringField("issue_id", String.valueOf(id), Field.Store.YES));
        document.add(new StringField("key", rs.getString("pkey") + "-" + HostTables.getLong(rs, "issuenum"), Field.Store.YES));
        document.add(new StringField("projid", String.valueOf(HostTables.getLong(rs, "project")), Field.Store.YES));
        if (rs.getString("issuetype") != null) {
            document.add(new StringField("type", rs.getString("issuetype"), Field.Store.YES));
        }
        document.add(new StringField("resolution", resolution == null || resolution.isEmpty() ? UNRESOLVED : resolution,
                Field.Store.YES));
        for (String[] value : customFieldValues.getOrDefault(id, new ArrayList<>())) {
            document.add(new StoredField(value[0], value[1]));
        }
        return document;
    }

    /** {issue id, custom field id, the value as the index holds it (null when the row has none)}. */
    private static Object[] customFieldValue(ResultSet rs) throws SQLException {
        String value = rs.getString("stringvalue");
        if (value == null && rs.getObject("numbervalue") != null) {
            value = BigDecimal.valueOf(rs.getDouble("numbervalue")).stripTrailingZeros().toPlainString();
        }
        if (value == null) {
            value = rs.getString("textvalue");
        }
        Timestamp date = rs.getTimestamp("datevalue");
        if (value == null && date != null) {
            value = String.valueOf(date.getTime());
        }
        return new Object[] {HostTables.getLong(rs, "issue"), HostTables.getLong(rs, "customfield"), value};
    }
}
