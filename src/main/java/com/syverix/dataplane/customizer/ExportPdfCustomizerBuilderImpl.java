/*
 * Validates PDF export settings passed in by a script and writes them into a shared
 * ExportPdfCustomizer. Every file argument goes through filenameToResourceUri, which accepts only
 * a bare file name and turns it into an export resource URI. Size and orientation must exactly
 * match a fixed list. Invalid input raises a CustomizerSyntaxException whose message comes from
 * the context's i18n resolver, and each setter returns this so calls can be chained.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.ReportValueFormatter;
import com.syverix.dataplane.customizer.api.ExportPdfCustomizerBuilder;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.util.AppUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;

@GroovySandboxAccessible
public class ExportPdfCustomizerBuilderImpl implements ExportPdfCustomizerBuilder {

    /**
     * Accepted orientations; matching is exact, so "Landscape" is rejected.
     */
    private static final List<String> ORIENTATIONS = Arrays.asList("portrait", "landscape");

    /**
     * Accepted page sizes, also matched exactly: "A4" passes, "a4" fails.
     */
    private static final List<String> SIZES = Arrays.asList("letter", "legal", "ledger", "A3", "A4", "A5", "B4", "B5");
    private ExportPdfCustomizer customizer;
    private CustomizerContext context;

    public ExportPdfCustomizerBuilderImpl(ExportPdfCustomizer customizer, CustomizerContext context) {
        this.customizer = customizer;
        this.context = context;
    }

    /**
     * Lombok's SneakyThrows lets the syntax exception leave this method without a throws clause.
     */
    @SneakyThrows
    private String filenameToResourceUri(String filenameOrPath) {
        //If the filename points beyond one of the resource directories, throw an exception
        String patternString = "[/\\\\:;,\\|]";
        // Splitting on any of / \ : ; , | gives more than one piece when a separator sits between
        // text. For example, "css/main.css" gives two pieces and is rejected, while "main.css"
        // gives one and passes.
        if (filenameOrPath.split(patternString).length > 1) {
            throw new CustomizerSyntaxException(context.getI18nResolver().getText("com.syverix.dataplane.customizer.exportPdf.invalidResourceUri", new Serializable[]{filenameOrPath}));
        }

        return AppUtil.buildExportFileResourceUri(filenameOrPath);
    }


    @Override
    public ExportPdfCustomizerBuilder stylesheet(String filenameOrPath) {

        List<String> stylesheetUris = customizer.getStylesheetUris();
        // The list is cleared before the name is checked, so a rejected name leaves no stylesheet
        // at all.
        stylesheetUris.clear();
        stylesheetUris.add(filenameToResourceUri(filenameOrPath));


        return this;
    }

    @Override
    public ExportPdfCustomizerBuilder stylesheets(String... filenamesOrPaths) {
        List<String> stylesheetUris = customizer.getStylesheetUris();

        // This replaces the list rather than appending to it; if a later name is rejected, the
        // URIs added before it stay in the list.
        stylesheetUris.clear();

        for (String filenameOrPath : filenamesOrPaths) {
            stylesheetUris.add(filenameToResourceUri(filenameOrPath));
        }


        return this;
    }

    @Override
    public ExportPdfCustomizerBuilder backgroundImage(String filenameOrPath) {

        customizer.setBackgroundImageUri(filenameToResourceUri(filenameOrPath));

        return this;
    }


    @Override
    @SneakyThrows
    public ExportPdfCustomizerBuilder size(String size) {
        // The blank check also covers null, and the error message lists every allowed size.
        if (StringUtils.isBlank(size) || !SIZES.contains(size)) {
            throw new CustomizerSyntaxException(context.getI18nResolver().getText("com.syverix.dataplane.customizer.exportPdf.unknownSize", new Serializable[]{size, ReportValueFormatter.joinValues(SIZES)}));
        }

        customizer.setSize(size);

        return this;
    }

    @Override
    @SneakyThrows
    public ExportPdfCustomizerBuilder orientation(String orientation) {
        if (StringUtils.isBlank(orientation) || !ORIENTATIONS.contains(orientation)) {
            throw new CustomizerSyntaxException(context.getI18nResolver().getText("com.syverix.dataplane.customizer.exportPdf.unknownOrientation", new Serializable[]{orientation, ReportValueFormatter.joinValues(ORIENTATIONS)}));
        }

        customizer.setOrientation(orientation);

        return this;
    }

}
