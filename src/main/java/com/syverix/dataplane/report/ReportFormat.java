/*
 * Lists the report output formats, each with the MIME type and file extension the download code
 * uses; the three HTML variants share the same type and extension.
 */
package com.syverix.dataplane.report;

public enum ReportFormat {
    HTML("text/html", ".html"),
    HTML_GADGET("text/html", ".html"),
    HTML_GADGET_WALLBOARD("text/html", ".html"),
    PDF("application/pdf", ".pdf"),
    CSV("text/csv", ".csv"),
    EXCEL("application/vnd.ms-excel", ".xls");

    private String mimeType;
    private String fileExtension;

    private ReportFormat(String mimeType, String fileExtension) {
        this.mimeType = mimeType;
        this.fileExtension = fileExtension;
    }

    /**
     * Lower-cases the constant name, for example EXCEL gives "excel", the form used in the format
     * request parameter.
     */
    public String getKey() {
        return name().toLowerCase();
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
