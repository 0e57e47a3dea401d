package com.syverix.dataplane.chart.jfreechart.datasets;

import com.syverix.dataplane.SeriesComparator;
import com.syverix.dataplane.Tally;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.UnknownKeyException;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.AbstractDataset;

/**
 * A category dataset (series as rows, categories as columns) that keeps, for
 * each cell, the drilldown references and the issue tally behind its value.
 * Series are kept in the order of a {@link SeriesComparator} when sorting is
 * requested, else in the order they were added.
 */
public class CategoryDatasetWithReferences extends AbstractDataset implements CategoryDataset {

    private static final long serialVersionUID = 64109873251234L;

    private boolean sortRows;

    private SeriesComparator comparator;

    private List<Comparable> rowKeys = new ArrayList<Comparable>();

    private List<Comparable> columnKeys = new ArrayList<Comparable>();

    private Map<Comparable, Map<Comparable, Cell>> cells = new HashMap<Comparable, Map<Comparable, Cell>>();

    private static class Cell {
        private double value;
        private List<String> references = new ArrayList<String>();
        private Tally tally;
    }

    /**
     * @param sortRows true to keep the series (rows) in the comparator's order
     * @param comparator the series comparator
     */
    public CategoryDatasetWithReferences(boolean sortRows, SeriesComparator comparator) {
        this.sortRows = sortRows;
        this.comparator = comparator;
    }

    /**
     * Adds a value with its references and tally to a cell, summing with what the cell already has.
     *
     * @param value the value
     * @param rowKey the series
     * @param columnKey the category
     * @param references drilldown references of the rows behind the value
     * @param tally the tally of the value
     */
    public void addValue(double value, Comparable rowKey, Comparable columnKey, List<String> references, Tally tally) {
        if (!rowKeys.contains(rowKey)) {
            insertRowKey(rowKey);
        }
        if (!columnKeys.contains(columnKey)) {
            columnKeys.add(columnKey);
        }
        Map<Comparable, Cell> row = cells.get(rowKey);
        if (row == null) {
            row = new HashMap<Comparable, Cell>();
            cells.put(rowKey, row);
        }
        Cell cell = row.get(columnKey);
        if (cell == null) {
            cell = new Cell();
            cell.tally = Tally.zero();
            row.put(columnKey, cell);
        }
        cell.value += value;
        if (references != null) {
            cell.references.addAll(references);
        }
        cell.tally.add(tally);
        fireDatasetChanged();
    }

    /**
     * Same as {@link #addValue(double, Comparable, Comparable, List, Tally)}.
     */
    public void add(double value, Comparable rowKey, Comparable columnKey, List<String> references, Tally tally) {
        addValue(value, rowKey, columnKey, references, tally);
    }

    private void insertRowKey(Comparable rowKey) {
        int index = rowKeys.size();
        if (sortRows && comparator != null) {
            index = 0;
            while (index < rowKeys.size() && comparator.compare(rowKeys.get(index), rowKey) <= 0) {
                index++;
            }
        }
        rowKeys.add(index, rowKey);
    }

    private Cell getCell(Comparable rowKey, Comparable columnKey) {
        Map<Comparable, Cell> row = cells.get(rowKey);
        return row != null ? row.get(columnKey) : null;
    }

    /**
     * @return the drilldown references of a cell, or null if the cell is empty
     */
    public List<String> getReferences(Comparable rowKey, Comparable columnKey) {
        Cell cell = getCell(rowKey, columnKey);
        return cell != null ? cell.references : null;
    }

    /**
     * @return the tally of a cell, or null if the cell is empty
     */
    public Tally getTally(Comparable columnKey, Comparable rowKey) {
        Cell cell = getCell(rowKey, columnKey);
        return cell != null ? cell.tally : null;
    }

    @Override
    public int getRowCount() {
        return rowKeys.size();
    }

    @Override
    public int getColumnCount() {
        return columnKeys.size();
    }

    @Override
    public Number getValue(int row, int column) {
        return getValue(rowKeys.get(row), columnKeys.get(column));
    }

    @Override
    public Comparable getRowKey(int row) {
        return rowKeys.get(row);
    }

    @Override
    public int getRowIndex(Comparable key) {
        return rowKeys.indexOf(key);
    }

    @Override
    public List getRowKeys() {
        return new ArrayList<Comparable>(rowKeys);
    }

    @Override
    public Comparable getColumnKey(int column) {
        return columnKeys.get(column);
    }

    @Override
    public int getColumnIndex(Comparable key) {
        return columnKeys.indexOf(key);
    }

    @Override
    public List getColumnKeys() {
        return new ArrayList<Comparable>(columnKeys);
    }

    @Override
    public Number getValue(Comparable rowKey, Comparable columnKey) {
        if (!rowKeys.contains(rowKey)) {
            throw new UnknownKeyException("Unrecognised rowKey: " + rowKey);
        }
        if (!columnKeys.contains(columnKey)) {
            throw new UnknownKeyException("Unrecognised columnKey: " + columnKey);
        }
        Cell cell = getCell(rowKey, columnKey);
        return cell != null ? Double.valueOf(cell.value) : null;
    }
}
