/*
 * Turns the query result into a pivot table of one statistic broken down by two chosen views.
 * customizeReport swaps the time and chart controls for single-select "rows" and "columns"
 * controls. validateCustomization rejects identical choices and copies both into
 * masterControlViews so the query returns those columns. finishCustomization truncates dates,
 * pivots the column at index 1, tags heading cells and appends a total column, and it stores the
 * chosen column names, which the three-argument getAdditionalDescription later reads.
 * initCustomization sorts the rendered table by priority when the first column holds priorities.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.customizer.ConfigCustomizerImpl;
import com.syverix.dataplane.customizer.CustomizerContext;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.customizer.CustomizerSyntaxException;
import com.syverix.dataplane.customizer.CustomizerUserVisibleException;
import com.syverix.dataplane.customizer.PivotAggregateSumDouble;
import com.syverix.dataplane.customizer.PivotAggregateSumLong;
import com.syverix.dataplane.customizer.QueryCustomizer;
import com.syverix.dataplane.customizer.RenderCustomizerImpl;
import com.syverix.dataplane.customizer.ReportCustomizerImpl;
import com.syverix.dataplane.customizer.ResultCustomizerImpl;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.result.MatrixRow;
import com.syverix.dataplane.query.result.QueryResult;
import com.syverix.dataplane.report.ReportDescriptor;
import com.syverix.dataplane.util.AppWebResource;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnPrimitiveType;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.I18nKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PivotTableReport extends FlatCurrentReport {

	public PivotTableReport() {
		super("reportKey.pivotTableReport", new I18nKey("com.syverix.dataplane.builtin.reports.PivotTableReport.name"),
				new I18nKey("com.syverix.dataplane.builtin.reports.PivotTableReport.summary"), new I18nKey("com.syverix.dataplane.builtin.reports.PivotTableReport.description"),
				new I18nKey("com.syverix.dataplane.builtin.reports.PivotTableReport.usage"), new I18nKey("com.syverix.dataplane.builtin.reports.PivotTableReport.shortDescription"),
				Arrays.asList("current", "advanced", "program"), null, null, new AppWebResource("com.syverix.dataplane:builtInReports", "PivotTableReport/reportThumbnail.png"));

		// The report is constructed disabled and stays off until setEnabled(true) is called on it.
		setEnabled(false);
	}
	
	@Override
	public void customizeReport(final CustomizerContext customizerContext, final ReportCustomizerImpl reportCustomizer) {
		super.customizeReport(customizerContext, reportCustomizer);

		ConfigCustomizerImpl configCustomizer = reportCustomizer.getConfigCustomizer();
		// Both controls are single-select controls of type "columns", so each yields one view key.
		// The defaults, status for rows and priority for columns, differ, which lets the duplicate
		// check in validateCustomization pass when the user keeps both defaults.
		configCustomizer
			.addControl("rows")
			.type("columns")
			.label("com.syverix.dataplane.builtin.reports.PivotTableReport.controls.rows.label")
			.multiselect(false)
			.defaultValue(OptionalDataViews.statusView.getKey());
		configCustomizer
			.addControl("columns")
			.type("columns")
			.label("com.syverix.dataplane.builtin.reports.PivotTableReport.controls.columns.label")
			.multiselect(false)
			.defaultValue(OptionalDataViews.priorityView.getKey());
	
		// These controls are hidden from the user. Of them, only masterControlViews is given a
		// value later, in validateCustomization.
		configCustomizer.removeControl("masterControlViews");
		configCustomizer.removeControl("reportChartFormat");
		configCustomizer.removeControl("optionalDataViews");
		configCustomizer.removeControl("masterControlMetaTimePeriod");
		configCustomizer.removeControl("masterControlMetaTimePeriodIncludeCurrent");
		configCustomizer.removeControl("masterControlTimePeriod");
		configCustomizer.removeControl("masterControlDateFrom");
		configCustomizer.removeControl("masterControlDateTo");
		configCustomizer.removeControl("showInChart");
		configCustomizer.removeControl("maxCategories");
	}	
	
	@Override
	public void validateCustomization(final CustomizerContext customizerContext, final ReportCustomizerImpl reportCustomizer) throws CustomizerSyntaxException, CustomizerUserVisibleException {
		super.validateCustomization(customizerContext, reportCustomizer);

		// Example: choosing the status view for both rows and columns raises the duplicateColumns
		// error, because a pivot needs two distinct axes.
		if (reportCustomizer.getQueryCustomizer().getSingleConfigOption("rows")
			.equals(reportCustomizer.getQueryCustomizer().getSingleConfigOption("columns"))) {
			throw new CustomizerUserVisibleException("com.syverix.dataplane.builtin.reports.PivotTableReport.errors.duplicateColumns");
		}
				
		// Now set sensible values for the config options we removed.
		QueryCustomizer queryCustomizer = reportCustomizer.getQueryCustomizer();
		
		// Rows is passed first and columns second. Both views must reach the query so that their
		// columns exist in the result that finishCustomization pivots.
		queryCustomizer.setConfigOption("masterControlViews", 
				queryCustomizer.getSingleConfigOption("rows"),
				queryCustomizer.getSingleConfigOption("columns"));
	}
	
	@Override
	public void finishCustomization(final CustomizerContext customizerContext, final ReportCustomizerImpl reportCustomizer) throws CustomizerException {
		super.finishCustomization(customizerContext, reportCustomizer);

		ResultCustomizerImpl resultCustomizer = reportCustomizer.getResultCustomizer();

		String rowsOptionName = resultCustomizer.getSingleConfigOption("rows");
		String columnsOptionName = resultCustomizer.getSingleConfigOption("columns");
		
		// Resolves the chosen view keys to the actual result columns that the pivot and the
		// persisted names depend on.
		DataColumn rowColumn = resultCustomizer.getColumnFromViewName(rowsOptionName);
		DataColumn colColumn = resultCustomizer.getColumnFromViewName(columnsOptionName);
		
		// Persisted here so that the three-argument getAdditionalDescription can show the axis
		// names after the result has been built.
		reportCustomizer.setPersistedValue("rowColumnName", resultCustomizer.getUserNameForColumn(rowColumn));
		reportCustomizer.setPersistedValue("columnColumnName", resultCustomizer.getUserNameForColumn(colColumn));
		
		QueryResult queryResult = resultCustomizer.getQueryResultSet().getPrimaryQueryResult();
		Matrix newMatrix = queryResult.getMatrix();
		// The statistic to pivot is taken from the column at index 1 of the primary result.
		DataColumn statColumn = newMatrix.getColumnByIndex(1);
		
		// Truncate date values of the row and column before pivoting.
		if (rowColumn.getType().isDateType()) {
			// Truncation runs before the pivot so that grouping uses the truncated dates rather
			// than the raw ones.
			resultCustomizer.truncateDates(newMatrix, rowColumn);
		}
		if (colColumn.getType().isDateType()) {
			resultCustomizer.truncateDates(newMatrix, colColumn);
		}

		// Pivot the statistic by the row and column values.
		newMatrix = resultCustomizer.pivot(newMatrix, statColumn, rowColumn, colColumn, null, null);

		// Mark the heading column with a CSS class.
		DataColumn firstColumn = newMatrix.getColumnByIndex(0);
		// Tags the first-column cell of every pivoted row, so the styling covers each heading
		// whatever the number of rows.
		for (int i=0; i< newMatrix.rowCount(); i++) {
			newMatrix.setMetadata(i, firstColumn, "cssClass", "pivotHeading");
		}
		
		// Add a total column.
		addTotalColumn(newMatrix, customizerContext);
		
		// The pivot produces a new matrix, so it must be written back; otherwise the result would
		// keep the unpivoted data.
		queryResult.setMatrix(newMatrix);
	}
	
	@Override
	public void initCustomization(final CustomizerContext customizerContext) {
		super.initCustomization(customizerContext);
	
		RenderCustomizerImpl renderCustomizer = customizerContext.getReportCustomizer().getRenderCustomizer();
		Matrix matrix = renderCustomizer.getMatrix();
		// Sort descending by the first column when it holds priorities.
		DataColumn firstColumn = matrix.getColumnByIndex(0);
		// The sort is applied only when the row axis holds priorities; any other first column
		// keeps its existing order.
		if (firstColumn.getType() == DataColumnType.PRIORITY) {
			renderCustomizer.table()
				.sort(firstColumn)
				.order("descending");		
		}
	}

	@Override
	public String getAdditionalDescription(ReportRenderState renderState, ReportDescriptor reportDescr) {
		// The two-argument form returns a fixed source text, without any per-run detail.
		return renderState.getI18nResolver().getText("com.syverix.dataplane.builtin.reports.PivotTableReport.description.source");
	}
	
	@Override
	public String getAdditionalDescription(ReportRenderState renderState, ReportDescriptor reportDescr, CustomizerContext ccontext) {
		ReportCustomizerImpl reportCustomizer = ccontext.getReportCustomizer();
		
		String rowName = (String)reportCustomizer.getPersistedValue("rowColumnName");
		String colName = (String)reportCustomizer.getPersistedValue("columnColumnName");
		
		// The row and column names saved during finishCustomization fill the two placeholders of
		// the data description, rows first.
		return renderState.getI18nResolver().getText("com.syverix.dataplane.builtin.reports.PivotTableReport.description.data", new Serializable[]{rowName, colName});
	}

	/**
	 * Add a "Total" column to the pivot table matrix.
	 */
	private void addTotalColumn(final Matrix matrix, final CustomizerContext customizerContext) {
		// The total column's type is LONG unless any existing column, the heading column included,
		// has a DOUBLE primitive type. In that case it becomes FLOAT and the double-sum aggregator
		// is used for every row.
		String newColumnName = customizerContext.getI18nResolver().getText("com.syverix.dataplane.builtin.reports.stat.total.name");
		DataColumnType newColumnType = DataColumnType.LONG;

		// Determine the type we need for the new column.
		for(DataColumn col : matrix.getColumns()) {
			if (col.getType().getPrimitiveType() == DataColumnPrimitiveType.DOUBLE) {
				newColumnType = DataColumnType.FLOAT;
				break;
			}
		}
		
		// Sums are collected before the column is added, so the loops over columns and rows never
		// see the new total column.
		List<Comparable<?>> newColumnData = new ArrayList<Comparable<?>>();
		
		for (Iterator<MatrixRow> it = matrix.rows(); it.hasNext();) {
			MatrixRow row = it.next();
			Comparable<?> sum;
			// The whole row, heading cell included, is handed to the aggregator.
			List<Comparable> rowData = Arrays.asList(row.getRow());
			
			if (newColumnType == DataColumnType.FLOAT) {
				sum = PivotAggregateSumDouble.INSTANCE.aggregate(rowData);
			} else {
				sum = PivotAggregateSumLong.INSTANCE.aggregate(rowData);
			}
			
			newColumnData.add(sum);
		}
		
		DataColumn newColumn = new DataColumn(newColumnName, newColumnType);
		matrix.addColumn(newColumn);
		// Assumes that rows() yields rows in index order, so that the i-th sum lands on row i.
		for (int i = 0; i < newColumnData.size(); i++) {
			matrix.setValue(i, newColumn, newColumnData.get(i));
		}		
	}
}
