/*
 * Entry point a script uses to choose an export format. It returns a builder that wraps one of the
 * two format settings objects made once in the constructor, so repeated calls for the same format
 * edit the same settings.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.customizer.api.ExportCustomizer;
import com.syverix.dataplane.customizer.api.ExportFormatCustomizerBuilder;

import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;

public class ExportCustomizerImpl implements ExportCustomizer {
	/**
	 * The match is case-sensitive, so "PDF" is rejected.
	 */
	private static final List<String> supportedFormats = Arrays.asList("pdf", "csv");
	private CustomizerContext context;
	private ExportPdfCustomizer pdfCustomizer;
	private ExportCsvCustomizer csvCustomizer;

	public ExportCustomizerImpl(CustomizerContext context) {
		this.context = context;
		pdfCustomizer = new ExportPdfCustomizer();
		csvCustomizer = new ExportCsvCustomizer();
	}

	public ExportPdfCustomizer getPdfCustomizer() {
		return pdfCustomizer;
	}

	public ExportCsvCustomizer getCsvCustomizer() {
		return csvCustomizer;
	}

	@Override
	@SneakyThrows
	public ExportFormatCustomizerBuilder format(String format) {
		// A blank or unlisted format throws CustomizerSyntaxException, which @SneakyThrows lets
		// escape this method without a throws clause.
		if (!StringUtils.isBlank(format) && supportedFormats.contains(format)) {
			if (format.equals("pdf")) {
				return new ExportPdfCustomizerBuilderImpl(pdfCustomizer, context);
			}
			if (format.equals("csv")) {
				return new ExportCsvCustomizerBuilderImpl(csvCustomizer, context);
			}
			// Reached only if the list above holds a format with no branch here.
			return null;
		} else {
			throw new CustomizerSyntaxException("Unknown export format: " + format);
		}
	}
}
