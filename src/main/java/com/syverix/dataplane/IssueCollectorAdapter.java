/*
 * Wraps a JqlIssueCollector so it can be passed to a Lucene search as a SimpleCollector. Each
 * Lucene callback (segment change, scorer, document hit and score need) is forwarded unchanged.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.jql.JqlIssueCollector;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.SimpleCollector;

/*
    Adapts a JqlIssueCollector to Lucene's SimpleCollector
 */
public class IssueCollectorAdapter extends SimpleCollector {
    private JqlIssueCollector collector;

    public IssueCollectorAdapter(JqlIssueCollector collector) {
        this.collector = collector;
    }

    @Override
    public void collect(int doc) throws IOException {
        // Lucene passes doc relative to the segment given by the latest doSetNextReader.
        collector.collect(doc);
    }

    @Override
    public void setScorer(org.apache.lucene.search.Scorer scorer) throws IOException {
        collector.setScorer(scorer);
    }

    @Override
    protected void doSetNextReader(LeafReaderContext context) {
        collector.doSetNextReader(context);
    }

    @Override
    public boolean needsScores() {
        return collector.needsScores();
    }

    /**
     * Call this only after the search has finished, since any later callback would reach a null
     * collector.
     */
    public void release() {
        collector = null;
    }
}
