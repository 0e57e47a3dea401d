package com.syverix.dataplane.chart.jfreechart.datasets;

import com.syverix.dataplane.ItemLookup;
import com.syverix.dataplane.Tally;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.general.DefaultPieDataset;

/**
 * A pie dataset whose sections keep the drilldown references and the issue
 * tally behind their values.
 */
public class PieDatasetWithReferences extends DefaultPieDataset implements ItemLookup {

    private static final long serialVersionUID = 17340958712364L;

    private Map<Comparable, List<String>> references = new HashMap<Comparable, List<String>>();

    private Map<Comparable, Tally> tallies = new HashMap<Comparable, Tally>();

    public PieDatasetWithReferences() {
        super();
    }

    /**
     * Adds a value with its references and tally to a section, summing with what the section already has.
     *
     * @param key the section key
     * @param value the value
     * @param labels drilldown references of the rows behind the value
     * @param tally the tally of the value
     */
    public void addValue(Comparable key, double value, List<String> labels, Tally tally) {
        double total = value;
        if (getIndex(key) >= 0 && getValue(key) != null) {
            total += getValue(key).doubleValue();
        }
        List<String> refs = references.get(key);
        if (refs == null) {
            refs = new ArrayList<String>();
            references.put(key, refs);
        }
        if (labels != null) {
            refs.addAll(labels);
        }
        Tally sum = tallies.get(key);
        if (sum == null) {
            sum = Tally.zero();
            tallies.put(key, sum);
        }
        sum.add(tally);
        setValue(key, total);
    }

    @Override
    public List<String> getLabels(Comparable aKey) {
        return references.get(aKey);
    }

    @Override
    public Tally getItemReference(Comparable aKey) {
        return tallies.get(aKey);
    }
}
