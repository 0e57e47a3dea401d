package com.syverix.dataplane;

import com.syverix.dataplane.customizer.ExportCsvCustomizer;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.ReportRenderException;
import com.syverix.dataplane.report.data.ReportData;
import com.syverix.dataplane.report.data.ReportDataSet;
import com.syverix.dataplane.report.data.TableReportData;
import com.syverix.dataplane.report.data.view.TableDataViewCell;
import com.syverix.dataplane.util.DataColumn;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The CSV view of a report: the rows of its one table data view, with a header
 * of the visible column names, separated by the export customizer's separator
 * (a comma by default).
 */
public class SingleValueDataView extends ReportView {

	private static final char DEFAULT_SEPARATOR = ',';

	private DataView view;

	public SingleValueDataView(DataView view) {
		// This report view holds just this one data view.
		super(Collections.singletonList(view));
		this.view = view;
	}

	public DataView getView() {
		return view;
	}

	@Override
	public ReportFormat getReportFormat() {
		return ReportFormat.CSV;
	}

	/**
	 * @return the rendered table of the view, or null if it was not rendered
	 */
	protected TableReportData getTable(ReportDataSet dataSet) throws ReportRenderException {
		// Rendered data is keyed by the view's name. No entry means the view was not rendered, and
		// callers then write nothing.
		ReportData data = dataSet.get(view.getName());
		if (data == null) {
			return null;
		}
		// Any other kind of data is an error rather than an empty export.
		if (!(data instanceof TableReportData)) {
			throw new ReportRenderException("View '" + view.getName() + "' did not render a table");
		}
		return (TableReportData) data;
	}

	/**
	 * @return the indexes of the table's columns that are not hidden
	 */
	protected static List<Integer> getVisibleColumns(TableReportData table) {
		// These are indexes into table.getColumns(), in column order. A table whose columns are
		// all hidden gives an empty list.
		List<Integer> visible = new ArrayList<Integer>();
		List<DataColumn> columns = table.getColumns();
		for (int i = 0; i < columns.size(); i++) {
			if (!columns.get(i).isHidden()) {
				visible.add(i);
			}
		}
		return visible;
	}

	/**
	 * @return the text of a table cell ("" for an empty cell)
	 */
	protected static String getCellText(List<Comparable> row, int column) {
		// Rows may be shorter than the column list. Missing and null cells export as empty.
		if (column >= row.size() || row.get(column) == null) {
			return "";
		}
		Comparable cell = row.get(column);
		if (cell instanceof TableDataViewCell) {
			String value = ((TableDataViewCell) cell).getValue();
			return value != null ? value : "";
		}
		return cell.toString();
	}

	@Override
	protected void renderContent(OutputStream output, ReportDataSet dataSet, QueryResultSet results, String reportKey, String reportTitle, String host, ReportRenderState context) throws ReportRenderException {
		TableReportData table = getTable(dataSet);
		if (output == null || table == null) {
			return;
		}

		char separator = DEFAULT_SEPARATOR;
		ExportCsvCustomizer csvCustomizer = context.getExportCustomizer().getCsvCustomizer();
		// A null separator from the customizer keeps the comma.
		if (csvCustomizer.getSeparator() != null) {
			separator = csvCustomizer.getSeparator();
		}

		List<Integer> visible = getVisibleColumns(table);
		try {
			// The writer is only flushed, not closed, so the caller's stream stays open.
			Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
			List<String> header = new ArrayList<String>();
			for (int column : visible) {
				header.add(table.getColumns().get(column).getName());
			}
			writeLine(writer, header, separator);
			for (List<Comparable> row : table.getRows()) {
				List<String> values = new ArrayList<String>();
				for (int column : visible) {
					values.add(getCellText(row, column));
				}
				writeLine(writer, values, separator);
			}
			writer.flush();
		} catch (IOException e) {
			throw new ReportRenderException("Could not write CSV output", e);
		}
	}

	private static void writeLine(Writer writer, List<String> values, char separator) throws IOException {
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				writer.write(separator);
			}
			writer.write(quote(values.get(i), separator));
		}
		// Lines end in CRLF, as RFC 4180 has them.
		writer.write("\r\n");
	}

	/**
	 * Quotes a value holding the separator, a quote or a line break, doubling its quotes (RFC 4180).
	 */
	private static String quote(String value, char separator) {
		if (value == null) {
			return "";
		}
		// Only fields holding the separator, a quote or a line break are quoted, e.g. a"b becomes
		// "a""b".
		if (value.indexOf(separator) < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
			return value;
		}
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}
}
