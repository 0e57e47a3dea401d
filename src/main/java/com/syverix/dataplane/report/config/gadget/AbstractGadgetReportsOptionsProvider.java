/*
 * Base class for the gadget report pickers. It holds the saved-report manager that subclasses
 * share, and it validates a chosen report id by loading that report's basic properties and turning
 * them into a select option. Subclasses list the matching options; validation and the id-to-option
 * conversion live here.
 */
package com.syverix.dataplane.report.config.gadget;

import com.syverix.dataplane.EmptyClientContext;
import com.syverix.dataplane.EmptyOptionContext;
import com.syverix.dataplane.OptionProvider;
import com.syverix.dataplane.report.BasicReportProperties;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.report.saved.InvalidSavedReportException;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.report.saved.SavedReportNotFoundException;
import com.syverix.dataplane.rest.transport.ServerSideSelect2OptionTransport;
import com.syverix.dataplane.util.PermissionException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGadgetReportsOptionsProvider extends
        OptionProvider<EmptyClientContext, EmptyOptionContext> {
    private static final Logger log = LoggerFactory
            .getLogger(AbstractGadgetReportsOptionsProvider.class);

    protected SavedReportManager savedReportManager;

    public AbstractGadgetReportsOptionsProvider(
            SavedReportManager savedReportManager) {
        this.savedReportManager = savedReportManager;
    }

    @Override
    public ReportConfigOptionValue validateOption(EmptyOptionContext context,
            String option) {
        // A null, empty or whitespace-only option returns null before the manager is called.
        if (StringUtils.isBlank(option))
            return null;

        // Permission, not-found and invalid-report failures all end in null, so callers see them
        // simply as an unacceptable option. Only the invalid case is logged, at debug level.
        try {
            BasicReportProperties properties = savedReportManager.getBasicReportProperties(option);
            return toReportOption(toSelect2Option(properties));
        } catch (PermissionException e) {
            //this is fine
        } catch (InvalidSavedReportException e) {
            log.debug("Error validating option " + option, e);
        } catch (SavedReportNotFoundException e) {
            //this is fine
        }
        return null;
    }

    /**
     * The option id is the report id and the visible text is the report name; the picker's
     * selections and later validation both rely on this id.
     */
    protected ServerSideSelect2OptionTransport toSelect2Option(
            BasicReportProperties r) {
        return new ServerSideSelect2OptionTransport(r.getId(), r.getName());
    }
}
