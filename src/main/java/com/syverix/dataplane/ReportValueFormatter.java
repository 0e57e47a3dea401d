/*
 * Turns raw report cell values into display text, according to a DisplayFormat (plain text or one
 * of the HTML forms) and a ReportFormat such as PDF, Excel or CSV. Most formatters first send null
 * or empty input to formatNone. They then look up or translate the value through the
 * ReportContext2 render context. They HTML-encode the result, or wrap it in a link, only for HTML
 * display formats. Numbers go through a locale-aware NumberFormat, while issue keys and projects
 * are checked against the current user's permissions. All methods are static and share no state.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.DisplayFormat;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.RenderingPermissionException;
import com.atlassian.jira.project.Project;
import com.atlassian.sal.api.ApplicationProperties;
import com.opensymphony.util.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;

public class ReportValueFormatter {
  private static final DisplayFormat defaultFormat = DisplayFormat.PLAIN_TEXT;

  /**
   * Null or unparsable input yields 0.0, so "abc" gives 0.0 while "1.5" gives 1.5.
   */
  public static double parseNumberOrZero(String val) {
    double ret;
    try {
      ret = (val != null) ? Double.parseDouble(val) : 0.0;
    } catch (NumberFormatException e) {
      ret = 0.0;
    }
    return ret;
  }

  /**
   * Empty input is rendered as the "none" placeholder. Other text is HTML-encoded only for HTML
   * formats, so markup in the data is shown literally.
   */
  public static String formatText(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    if (val == null || val.isEmpty()) {
      return formatNone(displayFormat, renderCtx, reportFormat);
    }

    String result;

    if (displayFormat.isHtml()) {
      result = TextUtils.htmlEncode(val);
    } else {
      result = val;
    }

    return result;
  }

  /**
   * The base URI lets Jsoup resolve relative links. For non-HTML formats, the no-HTML whitelist
   * strips every tag and leaves only the text.
   */
  public static String formatSanitizedHtml(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    if (val == null || val.isEmpty())
      return formatNone(displayFormat, renderCtx, reportFormat);

    return Jsoup.clean(val,
      renderCtx.getBaseUri(),
      displayFormat.isHtml() ? HtmlSafety.RELAXED_WHITELIST : HtmlSafety.NO_HTML_WHITELIST,
      HtmlSafety.XML_OUTPUT_SETTINGS);
  }

  /**
   * Fixes exactly two fraction digits, so 3.14159 becomes 3.14 and 2 becomes 2.00 when the locale
   * uses a dot.
   */
  public static String formatDecimal(double val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    return formatNumberWithDigits(val, 2, 2, displayFormat, renderCtx, reportFormat);
  }

  public static String formatDecimalString(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    return formatNumberText(val, 2, 2, displayFormat, renderCtx, reportFormat);
  }

  public static String formatDecimalValue(double val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    return formatNumberWithDigits(val, 2, 2, displayFormat, renderCtx, reportFormat);
  }

  public static String formatDecimalText(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    return formatNumberText(val, 2, 2, displayFormat, renderCtx, reportFormat);
  }

  /**
   * Empty input becomes "none" only for HTML_LEGEND_AND_CHROME. Every other format treats it as
   * zero, giving "0.00" with two digits. The text must use a dot, since Double.parseDouble ignores
   * the locale.
   */
  public static String formatNumberText(String val, int minFractionDigits, int maxFractionDigits, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    if (val == null || val.isEmpty()) {
      if (displayFormat == DisplayFormat.HTML_LEGEND_AND_CHROME)
        return formatNone(displayFormat, renderCtx, reportFormat);
      val = "0.0";
    }

    String result;

    try {
      double numeric = Double.parseDouble(val);
      result = formatNumberWithDigits(numeric, minFractionDigits, maxFractionDigits, displayFormat, renderCtx, reportFormat);
    } catch (NumberFormatException e) {
      // Non-numeric text is shown as an asterisk
      result = "*";
    }

    return result;
  }

  /**
   * Grouping is turned off only for plain text. In a US locale, 12345.6 with two digits gives
   * "12345.60" as plain text but "12,345.60" for HTML.
   */
  public static String formatNumberWithDigits(double val, int minFractionDigits, int maxFractionDigits, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    NumberFormat format = NumberFormat.getNumberInstance(renderCtx.getCurrentUserLocale());
    format.setMinimumFractionDigits(minFractionDigits);
    format.setMaximumFractionDigits(maxFractionDigits);
    if (displayFormat == DisplayFormat.PLAIN_TEXT)
      format.setGroupingUsed(false);
    return format.format(val);
  }

  /**
   * Returns null when the locale's NumberFormat is not a DecimalFormat. The two separator getters
   * then fall back to '.' and ','.
   */
  private static DecimalFormatSymbols getDecimalFormatSymbols(Locale locale) {
    NumberFormat format = NumberFormat.getNumberInstance(locale);
    if (format instanceof DecimalFormat) {
      DecimalFormat decimalFormat = (DecimalFormat) format;
      return decimalFormat.getDecimalFormatSymbols();

    } else {
      return null;
    }
  }

  public static char getDecimalSeparator(Locale locale) {
    DecimalFormatSymbols symbols = getDecimalFormatSymbols(locale);
    if (symbols != null) {
      return symbols.getDecimalSeparator();
    } else {
      return '.';
    }
  }

  public static char getGroupingSeparator(Locale locale) {
    DecimalFormatSymbols symbols = getDecimalFormatSymbols(locale);
    if (symbols != null) {
      return symbols.getGroupingSeparator();
    } else {
      return ',';
    }
  }

  public static String formatTimestamp(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    if (val == null || val.isEmpty())
      return formatNone(displayFormat, renderCtx, reportFormat);

    // Keeps the first 19 characters: a 10-character date, one separator and an 8-character time,
    // which drops any fraction of a second. Shorter input makes substring throw.
    String result = val.substring(0, 10 + 1 + 8);

    if (displayFormat.isHtml())
      result = TextUtils.htmlEncode(result);

    return result;
  }

  public static String formatDate(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    if (val == null || val.isEmpty())
      return formatNone(displayFormat, renderCtx, reportFormat);

    // Keeps only the first 10 characters, the date part. Shorter input makes substring throw.
    String result = val.substring(0, 10);

    if (displayFormat.isHtml())
      result = TextUtils.htmlEncode(result);

    return result;
  }

  /**
   * Empty input gives "0" instead of the none placeholder. The value is truncated at the locale's
   * decimal separator, or at a dot if that is absent, so "12,7" in a comma locale and "12.7" both
   * give "12". Text that is still not an integer throws.
   */
  public static String formatIntegerText(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    if (val == null || val.isEmpty())
      return "0";

    Locale locale = renderCtx.getCurrentUserLocale();
    char decimalSeparator = getDecimalSeparator(locale);

    int index = val.indexOf(decimalSeparator);
    if (index == -1)
      index = val.indexOf('.');
    if (index != -1)
      val = val.substring(0, index);

    // This will raise a NumberFormatException if the value is
    // not a valid integer.
    Integer result = Integer.valueOf(val);
    return result.toString();
  }

  /**
   * Excel and CSV get an empty string so their cells stay blank. Other reports get the localized
   * "none" text, in italics for HTML.
   */
  private static String formatNone(DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    if (reportFormat == ReportFormat.EXCEL || reportFormat == ReportFormat.CSV)
      return "";

    String result = renderCtx.getText(new I18nKey("com.syverix.dataplane.reportValue.none"));
    if (displayFormat.isHtml())
      result = "<i>" + TextUtils.htmlEncode(result) + "</i>";

    return result;
  }

  /**
   * The two subtask link identifiers become localized parent and child labels. Any other value
   * passes through unchanged.
   */
  public static String formatIssueLinkType(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    String outwardLinkType = "jira_subtask_outward";
    String inwardLinkType = "jira_subtask_inward";

    String retval;
    if (outwardLinkType.equals(val))
      retval = renderCtx.getText("com.syverix.dataplane.common.parentIssueLinkType");
    else if (inwardLinkType.equals(val))
      retval = renderCtx.getText("com.syverix.dataplane.common.childIssueLinkType");
    else
      retval = val;
    return formatText(retval, displayFormat, renderCtx, reportFormat);
  }

  /**
   * An unknown project name is returned as given, encoded for HTML. A failed permission check with
   * id 10 throws RenderingPermissionException carrying the none text, leaving the caller to decide
   * what to show. Otherwise the result is "Name (KEY)", linked to the project's browse page in
   * HTML.
   */
  public static String formatProject(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) throws RenderingPermissionException {
    if (val == null || val.isEmpty())
      return formatNone(displayFormat, renderCtx, reportFormat);

    Project project = renderCtx.getProjectManager().getProjectObjByName(val);
    if (project == null)
      return (displayFormat.isHtml()) ? TextUtils.htmlEncode(val) : val;

    if (!renderCtx.getAppPermissionsAndGroupsManager().hasPermission(10, project, renderCtx.getCurrentUser())) {
      String none = formatNone(displayFormat, renderCtx, reportFormat);
      throw new RenderingPermissionException(none);
    }

    String projectDescriptor = project.getName() + " (" + project.getKey() + ")";
    if (displayFormat.isHtml()) {
      String linkUrl = renderCtx.getAbsoluteUri("/browse/" + project.getKey());
      String resultHtml = "<a href=\"" + linkUrl + "\" target=\"_blank\">" + TextUtils.htmlEncode(projectDescriptor) + "</a>";
      return resultHtml;

    } else {
      return projectDescriptor;
    }
  }

  /**
   * Looks the user up by key. An unknown key is returned as given, encoded for HTML. Found users
   * show their display name, or a profile link in HTML.
   */
  public static String formatUser(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    if (val == null || val.isEmpty())
      return formatNone(displayFormat, renderCtx, reportFormat);

    AppUser user = renderCtx.getAppUserManager().getUserByKey(val);
    if (user == null)
      return (displayFormat.isHtml()) ? TextUtils.htmlEncode(val) : val;

    String userDescriptor = user.getDisplayName();
    if (displayFormat.isHtml()) {
      return userProfileLink(renderCtx.getApplicationProperties(), user);

    } else {
      return userDescriptor;
    }
  }

  public static String userProfileLink(ApplicationProperties appProps, AppUser user) {
    String displayName = user.getDisplayName();
    String userName = user.getName();

    try {
      // The user name is URL-encoded for the query string and entity-encoded for the rel
      // attribute. If encoding fails, only the encoded name is returned.
      String linkUrl = AppUtil.getAbsoluteUri(appProps, "/secure/ViewProfile.jspa?name=" + URIUtil.encodeWithinQuery(userName));
      String resultHtml = "<a class=\"user-hover\" rel=\"" + htmlEntityEncode(userName) + "\" href=\"" + linkUrl + "\" target=\"_blank\">" +
        TextUtils.htmlEncode(displayName) + "</a>";
      return resultHtml;
    } catch (URIException e) {
      // Fall back to the plain user name without a link
      return TextUtils.htmlEncode(userName);
    }
  }

  /**
   * Empty input and the exact string "false" count as disabled. Any other value, including
   * "FALSE", counts as enabled.
   */
  public static String formatCheckbox(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    if (StringUtils.isEmpty(val) || "false".equals(val))
      return renderCtx.getText(new I18nKey("com.syverix.dataplane.reportValue.checkbox.disabled"));
    return renderCtx.getText(new I18nKey("com.syverix.dataplane.reportValue.checkbox.enabled"));
  }

  public static String formatList(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    if (val == null || val.isEmpty())
      return formatNone(displayFormat, renderCtx, reportFormat);

    // StringUtils.split treats each character of ", " as a separator and skips empty pieces, so
    // "A-1,B-2  C-3" yields three items. Each item is formatted as an issue key and rejoined with
    // ", ".
    String[] items = StringUtils.split(val, ", ");
    StringBuilder buffer = new StringBuilder();

    for (String item : items) {
      if (buffer.length() != 0)
        buffer.append(", ");

      String formattedItem = formatIssueKey(item, displayFormat, renderCtx, reportFormat);
      buffer.append(formattedItem);
    }

    return buffer.toString();
  }

  /**
   * Only HTML_LEGEND_AND_CHROME turns URLs into links. The generated anchor is then passed through
   * the Jsoup sanitizer.
   */
  public static String formatUrl(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    if (displayFormat != DisplayFormat.HTML_LEGEND_AND_CHROME)
      return formatText(val, displayFormat, renderCtx, reportFormat);

    if (val == null || val.isEmpty())
      return formatNone(displayFormat, renderCtx, reportFormat);

    String linkText = TextUtils.linkURL(val, "_blank");
    return formatSanitizedHtml(linkText, displayFormat, renderCtx, reportFormat);
  }

  public static String formatIssueKey(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    if (val == null || val.isEmpty())
      return formatNone(displayFormat, renderCtx, reportFormat);
    // Only a key with exactly two dash-separated parts, such as "ABC-12", triggers the project
    // permission check. Keys with an unknown project or a different shape skip it.
    String[] keyParts = StringUtils.split(val, "-");
    Project project;
    if (keyParts.length == 2) {
      project = renderCtx.getProjectManager().getProjectObjByKey(keyParts[0]);
      if (project != null && !renderCtx.getAppPermissionsAndGroupsManager().hasPermission(10, project, renderCtx.getCurrentUser()))
        return formatNone(displayFormat, renderCtx, reportFormat);
    }

    // PDF and the legend format get a link whose class gains "resolution" for resolved issues. The
    // main table gets encoded text. Other formats get the raw key.
    if (reportFormat == ReportFormat.PDF || displayFormat == DisplayFormat.HTML_LEGEND_AND_CHROME) {
      try {
        String linkPath = "/browse/" + ((val != null) ? URIUtil.encodePath(val) : "");
        String linkUrl = renderCtx.getAbsoluteUri(linkPath);

        boolean isResolved = renderCtx.isIssueResolved(val);
        String resolutionClassList = isResolved ? " resolution" : "";
        String resultHtml = "<a class=\"link-title lazyIssueLoad" + resolutionClassList + "\" href=\"" + linkUrl + "\" title=\"\" target=\"_blank\">" +
          TextUtils.htmlEncode(val) + "</a>";
        return resultHtml;

      } catch (URIException e) {
        // Fall back to the encoded key without a link
        return TextUtils.htmlEncode(val);
      }

    } else if (displayFormat == DisplayFormat.HTML_MAIN_TABLE) {
      return TextUtils.htmlEncode(val);

    } else {
      return val;
    }
  }

  public static String formatStatus(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    // Empty input still goes through formatText, which renders the none placeholder.
    if (val == null || val.isEmpty())
      return formatText(val, displayFormat, renderCtx, reportFormat);

    // Prefer the translation's HTML rendering when present, otherwise use the translated text
    StatusTranslation translationPair = renderCtx.getTranslationHelper().translateStatus(val, renderCtx.getCurrentUserLocaleString());
    if (displayFormat.isHtml() && StringUtils.isNotBlank(translationPair.getHtml()))
      return translationPair.getHtml();
    else
      return formatText(translationPair.getName(), displayFormat, renderCtx, reportFormat);
  }

  /**
   * The status category, priority, resolution and issue type formatters all follow this pattern.
   * They translate non-empty values into the user's locale, then let formatText handle encoding
   * and empty input.
   */
  public static String formatStatusCategory(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    String retval = val;
    if (retval != null && !retval.isEmpty()) {
      retval = renderCtx.getTranslationHelper().translateStatusCategory(retval, renderCtx.getCurrentUserLocaleString());
    }
    return formatText(retval, displayFormat, renderCtx, reportFormat);
  }

  public static String formatPriority(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    String retval = val;
    if (retval != null && !retval.isEmpty()) {
      retval = renderCtx.getTranslationHelper().translatePriority(retval, renderCtx.getCurrentUserLocaleString());
    }
    return formatText(retval, displayFormat, renderCtx, reportFormat);
  }

  public static String formatResolution(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    String retval = val;
    if (retval != null && !retval.isEmpty()) {
      retval = renderCtx.getTranslationHelper().translateResolution(retval, renderCtx.getCurrentUserLocaleString());
    }
    return formatText(retval, displayFormat, renderCtx, reportFormat);
  }

  public static String formatIssueType(String val, DisplayFormat displayFormat, ReportContext2 renderCtx, ReportFormat reportFormat) {
    String retval = val;
    if (retval != null && !retval.isEmpty()) {
      retval = renderCtx.getTranslationHelper().translateIssueType(retval, renderCtx.getCurrentUserLocaleString());
    }
    return formatText(retval, displayFormat, renderCtx, reportFormat);
  }

  /**
   * Replaces every character below 256 that is not a letter or digit with a decimal entity, so
   * "a.b" becomes "a&#46;b". Letters, digits and characters from 256 upward pass through
   * unchanged.
   */
  public static String htmlEntityEncode(String input) {
    StringBuilder buffer = new StringBuilder();
    int len = input.length();
    for (int i = 0; i < len; i++) {
      Character ch = input.charAt(i);
      if (!Character.isLetterOrDigit(ch) && ch < 256)
        buffer.append("&#").append(String.format("%d", (int) ch)).append(";");
      else
        buffer.append(ch);
    }
    return buffer.toString();
  }

  public static String joinValues(Collection<String> vals) {
    return StringUtils.join(vals, ", ");
  }

  /**
   * Returns an ArrayList, so callers may add to it afterward.
   */
  public static List<String> singletonList(String val) {
    List<String> ret = new ArrayList<>();
    ret.add(val);
    return ret;
  }
}
