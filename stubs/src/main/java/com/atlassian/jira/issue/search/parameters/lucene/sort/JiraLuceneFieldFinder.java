// Stand-in for the host's API (Jira): finds the indexed terms of a Lucene field per document.
package com.atlassian.jira.issue.search.parameters.lucene.sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public class JiraLuceneFieldFinder {
    private static final JiraLuceneFieldFinder INSTANCE = new JiraLuceneFieldFinder();

    public static JiraLuceneFieldFinder getInstance() {
        return INSTANCE;
    }

    // Element i holds the terms of the field in document i (numbered across all segments);
    // documents without the field, and deleted ones, get an empty collection.
    @SuppressWarnings("unchecked")
    public Collection<String>[] getMatches(IndexReader reader, String field) throws IOException {
        Collection<String>[] matches = new Collection[reader.maxDoc()];
        for (LeafReaderContext leaf : reader.leaves()) {
            LeafReader leafReader = leaf.reader();
            Terms terms = leafReader.terms(field);
            if (terms == null) {
                continue;
            }
            Bits liveDocs = leafReader.getLiveDocs();
            TermsEnum termsEnum = terms.iterator();
            PostingsEnum postings = null;
            BytesRef term;
            while ((term = termsEnum.next()) != null) {
                String value = term.utf8ToString();
                postings = termsEnum.postings(postings, PostingsEnum.NONE);
                for (int doc = postings.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS; doc = postings.nextDoc()) {
                    if (liveDocs != null && !liveDocs.get(doc)) {
                        continue;
                    }
                    int docId = leaf.docBase + doc;
                    if (matches[docId] == null) {
                        matches[docId] = new ArrayList<>(1);
                    }
                    matches[docId].add(value);
                }
            }
        }
        for (int i = 0; i < matches.length; i++) {
            if (matches[i] == null) {
                matches[i] = new ArrayList<>(0);
            }
        }
        return matches;
    }
}
