/*
 * Writes the rows of a report's one table data view to the output stream as a SpreadsheetML
 * workbook. renderContent gets the table and its visible columns through the inherited getTable
 * and getVisibleColumns, writes a fixed preamble with a header style and a link style, then one
 * bold header row and one row per table row through writeCell. writeCell reads text through the
 * inherited getCellText, adds a hyperlink for a cell that carries a URL, and turns text into a
 * number through toNumber for numeric columns. Every string in the XML goes through escape.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.ReportRenderException;
import com.syverix.dataplane.report.data.ReportDataSet;
import com.syverix.dataplane.report.data.TableReportData;
import com.syverix.dataplane.report.data.view.TableDataViewCell;
import com.syverix.dataplane.util.DataColumn;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * The Excel view of a report: the rows of its one table data view as an Excel
 * XML spreadsheet (SpreadsheetML), with a bold header of the visible column
 * names, numbers of numeric columns as numbers, and issue keys and URLs as
 * hyperlinks.
 */
public class ExportDataView extends SingleValueDataView {

	/**
	 * Excel's limit for a sheet name; getSheetName cuts longer titles to this length.
	 */
	private static final int MAX_SHEET_NAME_LENGTH = 31;

	public ExportDataView(DataView view) {
		super(view);
	}

	@Override
	public ReportFormat getReportFormat() {
		return ReportFormat.EXCEL;
	}

	@Override
	protected void renderContent(OutputStream output, ReportDataSet dataSet, QueryResultSet results, String reportKey, String reportTitle, String host, ReportRenderState context) throws ReportRenderException {
		TableReportData table = getTable(dataSet);
		if (output == null || table == null) {
			return;
		}

		// The header and the data rows loop over this same index list, so each cell stays under
		// its column name even when hidden columns lie between.
		List<Integer> visible = getVisibleColumns(table);
		List<DataColumn> columns = table.getColumns();
		Locale locale = context.getCurrentUserLocale();
		try {
			// The writer is flushed at the end but never closed, so the output stream stays open
			// for the caller.
			Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			writer.write("<?mso-application progid=\"Excel.Sheet\"?>\n");
			writer.write("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"");
			writer.write(" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n");
			writer.write(" <Styles>\n");
			writer.write("  <Style ss:ID=\"header\"><Font ss:Bold=\"1\"/></Style>\n");
			writer.write("  <Style ss:ID=\"link\"><Font ss:Color=\"#0000FF\" ss:Underline=\"Single\"/></Style>\n");
			writer.write(" </Styles>\n");
			// The name goes inside a double-quoted attribute, and escape turns any quote in the
			// title into &quot;.
			writer.write(" <Worksheet ss:Name=\"" + escape(getSheetName(reportTitle)) + "\">\n");
			writer.write("  <Table>\n");

			writer.write("   <Row>");
			for (int column : visible) {
				writer.write("<Cell ss:StyleID=\"header\"><Data ss:Type=\"String\">" + escape(columns.get(column).getName()) + "</Data></Cell>");
			}
			writer.write("</Row>\n");

			for (List<Comparable> row : table.getRows()) {
				writer.write("   <Row>");
				for (int column : visible) {
					writeCell(writer, row, column, columns.get(column), locale);
				}
				writer.write("</Row>\n");
			}

			writer.write("  </Table>\n");
			writer.write(" </Worksheet>\n");
			writer.write("</Workbook>\n");
			writer.flush();
		} catch (IOException e) {
			throw new ReportRenderException("Could not write Excel output", e);
		}
	}

	/**
	 * Rows shorter than the column index give empty text, and they never reach the URL lookup
	 * thanks to the size check.
	 */
	private void writeCell(Writer writer, List<Comparable> row, int column, DataColumn dataColumn, Locale locale) throws IOException {
		String text = getCellText(row, column);
		String url = null;
		if (column < row.size() && row.get(column) instanceof TableDataViewCell) {
			url = ((TableDataViewCell) row.get(column)).getUrl();
		}

		// Cell text is formatted in the user's locale, so it is parsed back with that locale. For
		// example "1,234.5" in an English locale becomes 1234.5, which Excel stores as a number.
		String number = dataColumn.getType().isNumericType() ? toNumber(text, locale) : null;

		writer.write("<Cell");
		if (StringUtils.isNotBlank(url)) {
			writer.write(" ss:StyleID=\"link\" ss:HRef=\"" + escape(url) + "\"");
		}
		writer.write(">");
		if (number != null) {
			writer.write("<Data ss:Type=\"Number\">" + number + "</Data>");
		} else {
			writer.write("<Data ss:Type=\"String\">" + escape(text) + "</Data>");
		}
		writer.write("</Cell>");
	}

	/**
	 * @return the number a cell shows in the user's locale, written as Excel reads it, or null if the text is not a number
	 */
	private static String toNumber(String text, Locale locale) {
		String trimmed = text.trim();
		if (trimmed.isEmpty()) {
			return null;
		}
		// Parsing stops at the first character it cannot read. The index check then rejects a
		// partial match: "12 days" parses 12, but the position is 2, not 7, so the cell stays
		// text.
		ParsePosition position = new ParsePosition(0);
		Number number = NumberFormat.getNumberInstance(locale).parse(trimmed, position);
		if (number == null || position.getIndex() != trimmed.length()) {
			return null;
		}
		// NaN and infinity have no decimal form, and new BigDecimal would throw on their strings.
		if (number instanceof Double && (((Double) number).isNaN() || ((Double) number).isInfinite())) {
			return null;
		}
		// toPlainString avoids exponents Excel would not read as plain numbers. For example, the
		// Double 1.0E10 becomes "10000000000".
		return new BigDecimal(number.toString()).toPlainString();
	}

	/**
	 * @return the report title as an Excel sheet name: without the characters sheet names refuse, at most 31 characters
	 */
	private String getSheetName(String reportTitle) {
		// A blank title falls back to the view's name, which is also used when nothing remains
		// after cleaning.
		String name = StringUtils.isNotBlank(reportTitle) ? reportTitle : getView().getName();
		// Each of [ ] : * ? / \ becomes an underscore, so "Q1/Q2: bugs" becomes "Q1_Q2_ bugs".
		name = name.replaceAll("[\\[\\]:*?/\\\\]", "_").trim();
		if (name.length() > MAX_SHEET_NAME_LENGTH) {
			name = name.substring(0, MAX_SHEET_NAME_LENGTH);
		}
		return name.isEmpty() ? getView().getName() : name;
	}

	/**
	 * Escapes text for XML, leaving out the control characters XML does not allow.
	 */
	private static String escape(String text) {
		// Newlines are written as &#10; so they survive inside attribute values. Other characters
		// below 0x20, apart from tab and carriage return, are dropped because XML 1.0 does not
		// allow them.
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					result.append("&amp;");
					break;
				case '<':
					result.append("&lt;");
					break;
				case '>':
					result.append("&gt;");
					break;
				case '"':
					result.append("&quot;");
					break;
				case '\n':
					result.append("&#10;");
					break;
				default:
					if (c >= 0x20 || c == '\t' || c == '\r') {
						result.append(c);
					}
					break;
			}
		}
		return result.toString();
	}
}
