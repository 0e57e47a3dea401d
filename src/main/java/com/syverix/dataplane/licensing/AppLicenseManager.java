/*
 * Decides whether the add-on's UPM license is usable, supplies message keys for the evaluation
 * banner, and exposes license fields as display strings. getLicenseError is the central check: it
 * maps UPM license errors to message keys and applies an extra restriction to evaluation licenses.
 * Along the way it compares a hash of the support entitlement number and purchase date against the
 * value stored through ConfigManager, rewriting the stored value when they differ. The bean
 * registers with the UPM license event registry after construction and unregisters on destroy, and
 * the three event handlers rewrite the same stored hash when a license is added, updated or
 * removed.
 */
package com.syverix.dataplane.licensing;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.event.api.EventListener;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;
import com.atlassian.upm.api.util.Option;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class AppLicenseManager implements DisposableBean, InitializingBean{

    private static final Logger log = LoggerFactory.getLogger(AppLicenseManager.class);

    private static final Boolean licenseCheckEnabled=true;
    /**
     * Both dates use the deprecated Date constructor, which takes the year minus 1900 and a
     * zero-based month; isEvalRestricted always returns false before evalCheckDate.
     */
    private static final Date betaExpiryDate=new Date(113, 6, 31);
    private static final Date evalCheckDate=new Date(115, 10, 8);

    /**
     * Holds message keys and arguments for the two banner slots; getEvalLicenseBanner fills
     * exactly one slot and leaves the other slot's key and args null.
     */
    public class EvalBanner {
        private I18nKey topKey;
        private Serializable[] topArgs;
        private I18nKey bottomKey;
        private Serializable[] bottomArgs;
        public EvalBanner(I18nKey topKey, Serializable[] topArgs, I18nKey bottomKey, Serializable[] bottomArgs)
        {
            this.topKey=topKey;
            this.topArgs=topArgs;
            this.bottomKey=bottomKey;
            this.bottomArgs=bottomArgs;
        }
        public I18nKey getTopKey() {return topKey;}
        public Serializable[] getTopArgs() {return topArgs;}
        public I18nKey getBottomKey() {return bottomKey;}
        public Serializable[] getBottomArgs() {return bottomArgs;}
    }

    private PluginLicenseManager pluginLicenseManager;
    private JiraLicenseManager jiraLicenseManager;
    private AppUtil appUtil;
    private PluginLicenseEventRegistry pluginLicenseEventRegistry;
    private ConfigManager configManager;

    public AppLicenseManager(@ComponentImport PluginLicenseManager pluginLicenseManager,
                             @ComponentImport JiraLicenseManager jiraLicenseManager,
                             AppUtil appUtil,
                             @ComponentImport PluginLicenseEventRegistry pluginLicenseEventRegistry,
                             ConfigManager configManager)
    {
        this.pluginLicenseManager=pluginLicenseManager;
        this.jiraLicenseManager=jiraLicenseManager;
        this.appUtil=appUtil;
        this.pluginLicenseEventRegistry=pluginLicenseEventRegistry;
        this.configManager=configManager;
    }


    @Override
    public void afterPropertiesSet() {
        // From here on the registry delivers license added, updated and removed events to the
        // handleEvent methods.
        pluginLicenseEventRegistry.register(this);
    }

    public void destroy() {
        pluginLicenseEventRegistry.unregister(this);
    }

    /**
     * Valid exactly when getLicenseError returns no key, so this call also triggers the stored
     * hash check and the evaluation restriction.
     */
    public Boolean isLicenseValid() {
        return getLicenseError() == null;
    }

    /**
     * Returns null when there is no license, when the license is not an evaluation, when it
     * carries a UPM error, or when anything below throws; otherwise it builds an EvalBanner.
     */
    public EvalBanner getEvalLicenseBanner() {
        try {
            if (!pluginLicenseManager.getLicense().isDefined())
                return null;

            PluginLicense pl = pluginLicenseManager.getLicense().get();

            if (!pl.isEvaluation() || pl.getError().isDefined())
                return null;

            DateTime now = new DateTime();

            DateTime created = pl.getPurchaseDate();
            // For an evaluation without an expiry date, get() throws, and the catch below turns
            // that into a null banner; the maintenance expiry get() behaves the same way.
            DateTime expiration = pl.getExpiryDate().get();

            DateTime maintenanceExpiration = pl.getMaintenanceExpiryDate().get();

            if (expiration == null)
                return null;

            // Whole calendar days from purchase to today; the value is negative if the purchase
            // date lies in the future.
            int daysSinceBuilt = Days.daysBetween(created.toLocalDate(), now.toLocalDate()).getDays();

            // Counted to the maintenance expiry date and left null when that date is null, which
            // disables the ten-day test.
            Integer daysUntilExpiration = null;

            if (maintenanceExpiration != null)
                daysUntilExpiration = Days.daysBetween(now.toLocalDate(), maintenanceExpiration.toLocalDate()).getDays();

            I18nKey defaultTopKey = null;
            Serializable[] defaultTopArgs = null;

            // By default only the bottom slot is used, with the quote link as its argument.
            I18nKey defaultBottomKey = new I18nKey("com.syverix.dataplane.licensing.evalExpirationBottom");
            Serializable[] defaultBottomArgs = new Serializable[]{"http://www.vendor.example/get-quote"};

            // Late in the evaluation the message moves from the bottom to the top banner
            if (created.isAfter(now) || daysSinceBuilt >= 30 || (daysUntilExpiration != null && daysUntilExpiration.intValue() <= 10)) {
                // Example: purchased 12 days ago with maintenance expiring in 4 days gives
                // daysUntilExpiration 4, so the top slot gets the expiration key with the args 4
                // and the link; at -1 days it gets the has-expired key instead.
                if (daysUntilExpiration != null && daysUntilExpiration.intValue() <= 10) {
                    if (daysUntilExpiration.intValue() >= 0) {
                        defaultTopKey = new I18nKey("com.syverix.dataplane.licensing.evalExpirationTop");
                        defaultTopArgs = new Serializable[]{daysUntilExpiration.intValue(), "http://www.vendor.example/get-quote"};
                    } else {
                        defaultTopKey = new I18nKey("com.syverix.dataplane.licensing.evalHasExpiredTop");
                        defaultTopArgs = new Serializable[]{"http://www.vendor.example/get-quote"};
                    }
                } else {
                    // Reached when the banner is late only by age (30 or more days since purchase,
                    // or a purchase date in the future); the bottom message moves to the top
                    // unchanged.
                    defaultTopKey = defaultBottomKey;
                    defaultTopArgs = defaultBottomArgs;
                }

                // Clearing the bottom slot keeps the message from appearing in both banners.
                defaultBottomKey = null;
                defaultBottomArgs = null;
            }

            return new EvalBanner(defaultTopKey, defaultTopArgs, defaultBottomKey, defaultBottomArgs);
        } catch (Throwable ex) {
            // Any exception, including get() on an empty Option, is logged and yields no banner.
            log.error("Could not generate banner from license", ex);
        }

        // Error path
        return null;
    }

    /**
     * Steps run in order: stored hash sync, then missing license, then UPM error mapping, then the
     * evaluation restriction; null means the license is usable.
     */
    public I18nKey getLicenseError() {
        if( licenseCheckEnabled ) {
            Option<PluginLicense> option = pluginLicenseManager.getLicense();
            // Runs on every check, even when no license is installed, so the stored hash follows
            // the current license; with no license the hash is the empty string.
            checkSen(option);
            if (option.isDefined()) {
                PluginLicense license = option.get();
                if (license.getError().isDefined()) {
                    // Error kinds without a dedicated key fall through the switch to the
                    // unknown-error key.
                    switch (license.getError().get()) {
                        case EXPIRED:
                            return new I18nKey("com.syverix.dataplane.licensing.licenseExpired");
                        case TYPE_MISMATCH:
                            return new I18nKey("com.syverix.dataplane.licensing.typeMismatch");
                        case USER_MISMATCH:
                            return new I18nKey("com.syverix.dataplane.licensing.userMismatch");
                        case VERSION_MISMATCH:
                            return new I18nKey("com.syverix.dataplane.licensing.versionMismatch");
                        default:
                            break;
                    }
                    return new I18nKey("com.syverix.dataplane.licensing.unknownError");
                } else {
                    // A license with no UPM error can still be rejected here, and it is then
                    // reported with the same key as an expired license.
                    if( isEvalRestricted() )
                        return new I18nKey("com.syverix.dataplane.licensing.licenseExpired");
                    else // Otherwise we good
                        return null;
                }
            } else
                return new I18nKey("com.syverix.dataplane.licensing.noLicenseInstalled");
        } else {
            Date now = new Date();
            if( now.before(betaExpiryDate) ) // Active beta
                return null;
            else // Expired beta
                return new I18nKey("com.syverix.dataplane.licensing.betaExpired");
        }
    }

    /**
     * Writes only when the freshly computed hash differs from the stored one, so repeated checks
     * with the same license leave storage untouched.
     */
    private void checkSen(Option<PluginLicense> plOpt) {
        String senSha = senHash(plOpt);

        if( !senSha.equals(this.configManager.getPSValue("com.syverix.dataplane.sen")) )
            updateSenValue();
    }

    /**
     * Hashes the support entitlement number concatenated with the purchase date in epoch
     * milliseconds, and a missing number contributes nothing; for example, no number and a
     * purchase at 1000 ms hashes the string 1000.
     */
    private String senHash(Option<PluginLicense> plOpt) {
        if( plOpt.isDefined() ) {
            PluginLicense pl = plOpt.get();
            String sen = pl.getSupportEntitlementNumber().isDefined() ? pl.getSupportEntitlementNumber().get() : "";
            return AppUtil.sha256String(sen + pl.getPurchaseDate().toDate().getTime());
        }

        return "";
    }

    private String organizationName(PluginLicense pl) { return pl.getOrganization().getName(); }

    private String supportNumber(PluginLicense pl) {
        Option<String> sen = pl.getSupportEntitlementNumber();
        return sen.isDefined() ? sen.get() : "";
    }

    /**
     * Appends an evaluation marker to the UPM license type name, so a type named X becomes X
     * (EVALUATION).
     */
    private String licenseTypeLabel(PluginLicense pl) {
        String typeLabel = pl.getLicenseType().name();
        if( pl.isEvaluation() )
            typeLabel = typeLabel + " (EVALUATION)";
        return typeLabel;
    }

    private String creationDateText(PluginLicense pl) { return pl.getCreationDate().toString(); }

    private String maintenanceExpiryText(PluginLicense pl) {
        Option<DateTime> expiryDate = pl.getMaintenanceExpiryDate();
        return expiryDate.isDefined() ? expiryDate.get().toString() : "";
    }

    /**
     * Returns null when UPM holds no license; each public getter below maps that case to an empty
     * string.
     */
    private PluginLicense currentLicense() {
        Option<PluginLicense> plOpt = pluginLicenseManager.getLicense();
        return plOpt.isDefined() ? plOpt.get() : null;
    }

    public String getLicenseOrg() {
        PluginLicense pl = currentLicense();
        return pl != null ? organizationName(pl) : "";
    }

    public String getLicenseSen() {
        PluginLicense pl = currentLicense();
        return pl != null ? supportNumber(pl) : "";
    }

    public String getLicenseType() {
        PluginLicense pl = currentLicense();
        return pl != null ? licenseTypeLabel(pl) : "";
    }

    public String getLicenseCreationDate() {
        PluginLicense pl = currentLicense();
        return pl != null ? creationDateText(pl) : "";
    }

    public String getLicenseExpirationDate() {
        PluginLicense pl = currentLicense();
        return pl != null ? maintenanceExpiryText(pl) : "";
    }

    /**
     * Joins all display fields into one line; with no license the result is empty rather than a
     * line of blank fields.
     */
    public String getPluginLicenseString() {
        PluginLicense pl = currentLicense();
        return pl != null ?
                String.format("%s: %s; Type: %s; Creation: %s; Expiration: %s",
                        organizationName(pl),
                        supportNumber(pl),
                        licenseTypeLabel(pl),
                        creationDateText(pl),
                        maintenanceExpiryText(pl)) : "";
    }

    /**
     * Entries are stored in rot13 form and passed through rot13 before comparison; the trailing
     * space in the first entry is part of the match.
     */
    private String[] restrictedNames=new String[] { "vpnc ", "bagencbeg", "fdhnergenqr" };

    /**
     * Only the name is lower-cased, so matching relies on the entries being lower case, which
     * rot13 preserves; each entry is tested as a substring.
     */
    private boolean containsRestrictedName(String name) {
        String lower=name.toLowerCase();
        for(String restriction:restrictedNames) {
            if( lower.contains(rot13(restriction)) )
                return true;
        }
        return false;
    }

    /**
     * Applies only after evalCheckDate and only to evaluation licenses. It holds if the add-on
     * license organisation or, on 6.3 and later, any Jira license organisation contains a listed
     * name, and any exception, including get() on a missing license, counts as not restricted.
     */
    private boolean isEvalRestricted() {
        try {
            if( new Date().before(evalCheckDate) )
                return false;

            PluginLicense pl = pluginLicenseManager.getLicense().get();

            if (!pl.isEvaluation())
                return false;

            if( containsRestrictedName(pl.getOrganization().getName()) )
                return true;

            if( appUtil.isJira63Plus() ) {
                for (LicenseDetails jl : jiraLicenseManager.getLicenses()) {
                    if (containsRestrictedName(jl.getOrganisation().toLowerCase()))
                        return true;
                }
            }

            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Rotates ASCII letters by 13 within their case and leaves every other character unchanged, so
     * applying it twice returns the input; for example, 'a' becomes 'n' and 'N' becomes 'A'.
     */
    static String rot13(String s) {
        StringBuilder s2 = new StringBuilder();

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            if (c >= 'a' && c <= 'm') c += 13;
            else if (c >= 'n' && c <= 'z') c -= 13;
            else if (c >= 'A' && c <= 'M') c += 13;
            else if (c >= 'N' && c <= 'Z') c -= 13;

            s2.append(c);
        }

        return s2.toString();
    }

    /**
     * Each license change rewrites the stored hash at once, instead of waiting for the next
     * getLicenseError call to notice the difference.
     */
    @EventListener
    public void handleEvent(PluginLicenseAddedEvent event) {
        updateSenValue();
    }

    @EventListener
    public void handleEvent(PluginLicenseUpdatedEvent event) {
        updateSenValue();
    }

    @EventListener
    public void handleEvent(PluginLicenseRemovedEvent event) {
        updateSenValue();
    }

    /**
     * Writes unconditionally; after a license is removed, the stored value becomes the empty
     * string.
     */
    private void updateSenValue() {
        String senSha = senHash(pluginLicenseManager.getLicense());
        configManager.setPSValue("com.syverix.dataplane.sen", senSha);
    }
}
