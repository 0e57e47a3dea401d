/*
 * Carries a SoyTemplate as report data; the field is transient, so Java serialization skips it and
 * it is null after deserialization.
 */
package com.syverix.dataplane.report.data.view;

import com.syverix.dataplane.report.data.ReportData;
import com.syverix.dataplane.util.SoyTemplate;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SoyTemplateReportData extends ReportData {

    private transient SoyTemplate value;

    public SoyTemplateReportData(SoyTemplate value) {
        this.value = value;
    }

    public SoyTemplate getValue() {
        return this.value;
    }
    
}
