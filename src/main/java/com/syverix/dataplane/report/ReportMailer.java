/*
 * Generates a saved report as a PDF temporary file and emails it through the Jira default SMTP
 * server, either sent at once or handed to the mail queue. Both public sendReport overloads lead
 * into deliverReport. It checks the mail setup and the sender, then switches the current user to
 * the sender while the report is generated. For each recipient it switches to that user to render
 * an HTML body from a Soy template and derive a plain-text copy, and it attaches the file unless
 * generation failed. One temporary file serves every message in a run: queued messages share it
 * through a reference count, and immediate sends delete it in the finally block.
 */
package com.syverix.dataplane.report;

import com.syverix.dataplane.ReportDataSetOutcome;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.ReportSchedule;
import com.syverix.dataplane.ReportValueFormatter;
import com.syverix.dataplane.query.filters.InvalidReportObjectException;
import com.syverix.dataplane.query.jql.SyntheticDatabaseTableException;
import com.syverix.dataplane.report.saved.InvalidSavedReportException;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.report.saved.SavedReportNotFoundException;
import com.syverix.dataplane.report.schedule.SendReportException;
import com.syverix.dataplane.rest.transport.ReportDataSetTransport;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.ApplicationMessage;
import com.syverix.dataplane.util.PermissionException;
import com.syverix.dataplane.util.TempFileManager;
import com.syverix.dataplane.util.UserDateHelper;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.examples.HtmlToPlainText;
import org.jsoup.nodes.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReportMailer {

    private static final Logger log = LoggerFactory.getLogger(ReportMailer.class);
    /**
     * Fixed to PDF and used three ways: as the temporary file suffix, as the download filename
     * extension and as the attachment MIME type.
     */
    private static final ReportFormat reportFormat = ReportFormat.PDF;

    // Internal helper classes
    class RefCountedFile {
        private File file;
        /**
         * Starts at 0, so a file that is never retained is never deleted by release.
         */
        private int refCount = 0;

        public RefCountedFile(File file) {
            this.file = file;
        }

        public void retain() {
            this.refCount++;
        }

        /**
         * Decrements only while the count is positive, so extra releases do nothing; the decrement
         * that reaches zero deletes the file if there is one. Example: after two retains, the
         * first release leaves 1 and the second deletes the file. With a null file (failed
         * generation) only the count changes.
         */
        public void release() {
            if (this.refCount > 0) {
                this.refCount--;
                if (this.refCount == 0) {
                    if (this.file != null) {
                        this.file.delete();
                    }
                }
            }
        }
    }

    /**
     * Mail item that holds one reference on the shared report file from construction until its
     * send completes. deliverReport builds every item before adding any of them to the queue, so
     * the count equals the number of queued messages before the first send.
     */
    class RefCountedMailItem extends SingleMailQueueItem {
        private RefCountedFile refCountedFile;

        public RefCountedMailItem(Email email, RefCountedFile refCountedFile) {
            super(email);
            this.refCountedFile = refCountedFile;
            this.refCountedFile.retain();
        }

        @Override
        public void send() {
            // The release comes only after super.send returns, so the attachment file still exists
            // while the message is being written out.
            super.send();
            this.refCountedFile.release();
        }
    }

    private MailServerManager mailServerManager;
    private AppUserManager appUserManager;
    private I18nResolver i18nResolver;
    private SoyTemplateRenderer soyTemplateRenderer;
    private ApplicationProperties applicationProperties;
    private TempFileManager tempFileManager;
    private UserDateHelper userDateHelper;
    /**
     * Takes the RefCountedMailItems built by deliverReport; flush empties its buffer.
     */
    private MailQueue mailQueue;

    public ReportMailer(@ComponentImport MailServerManager mailServerManager,
                        AppUserManager appUserManager,
                        @ComponentImport I18nResolver i18nResolver,
                        @ComponentImport SoyTemplateRenderer soyTemplateRenderer,
                        @ComponentImport ApplicationProperties applicationProperties,
                        TempFileManager tempFileManager,
                        UserDateHelper userDateHelper,
                        @ComponentImport MailQueue mailQueue) {
        this.mailServerManager = mailServerManager;
        this.appUserManager = appUserManager;
        this.i18nResolver = i18nResolver;
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.applicationProperties = applicationProperties;
        this.tempFileManager = tempFileManager;
        this.userDateHelper = userDateHelper;
        this.mailQueue = mailQueue;
    }

    /**
     * Streams the report into a new temporary file and returns the file together with the
     * generator's transport. Every listed checked exception is logged and swallowed. In that case
     * the outcome has a null file and a transport carrying one error message. The caller tells the
     * two cases apart with outcome.hasErrors().
     */
    private ReportDataSetOutcome generateReportFile(String reportId, ReportGenerator reportGenerator)
    {
       File file = null;
       FileOutputStream fileOutputStream = null;
       ReportDataSetTransport transport = null;
       // Prepared before the try so every failure branch has a message; only the JQL branch
       // replaces it with the exception's own user message.
       ApplicationMessage errorMessage = new ApplicationMessage(i18nResolver.getText("com.syverix.dataplane.scheduleReport.testButtonSent.error"));
       try {
          file = this.tempFileManager.createTempFileUsingSuffix(reportFormat.getFileExtension());

          fileOutputStream = new FileOutputStream(file);
          transport = reportGenerator.generateReport(
                  reportId,
                  reportFormat,
                  true,
                  fileOutputStream);

          // Closed explicitly so the bytes are flushed before the file is attached. The finally
          // block closes it again on the failure paths, where the helper ignores any exception.
          fileOutputStream.close();

       } catch (SQLException e) {
           log.error("Could not obtain SQL connection", e);
       } catch (InvalidSavedReportException e) {
           log.error("Invalid report for " + reportId, e);
       } catch (SavedReportNotFoundException e) {
           log.error("Could not find report " + reportId, e);
       } catch (PermissionException e) {
           log.error("No permission to run report " + reportId, e);
       } catch (InvalidQueryTemplateException e) {
           log.error("Invalid query template for report " + reportId, e);
       } catch (InvalidReportObjectException e) {
           log.error("Invalid report object for report " + reportId, e);
       } catch (CustomizerException e) {
           log.error("Customizer error in report " + reportId, e);
       } catch (InvalidReportRequestException e) {
           log.error("Could not process report request for report " + reportId, e);
       } catch (SyntheticDatabaseTableException e) {
           log.error("JQL converter error in report " + reportId + ": " + e.getUserMessage(), e);
           errorMessage = new ApplicationMessage(e.getUserMessage());   // display JQL exception message
       } catch (UserVisibleInputFormatException e) {
           log.error("Configuration error in report " + reportId, e);
       } catch (IOException e) {
           log.error("IO error generating report output file " + reportId, e);
       } finally{
           AppUtil.optionallyCloseOutputStreamEatExceptions(fileOutputStream);
       }

       // Success is judged by a non-null transport, so a generator that returns null without
       // throwing also yields the error outcome.
       if(transport != null) {
          return new ReportDataSetOutcome(file, transport);
       } else {
          return new ReportDataSetOutcome(null, new ReportDataSetTransport(errorMessage));
       }
    }


    // Attach a file under the given filename, with explicit Content-Disposition and Content-Type headers
    //
    private MimeBodyPart createAttachment(File file, String attachmentFilename, String mimeType)
            throws IOException, MessagingException
    {
       MimeBodyPart messageBodyPart = new MimeBodyPart();

       try {
           // Non-ASCII names become MIME encoded-words and ASCII names pass through unchanged; if
           // encoding fails, the raw name is used and a warning is logged.
           attachmentFilename = MimeUtility.encodeText(attachmentFilename);
       } catch (UnsupportedEncodingException e) {
           log.warn("Can't encode attachment filename, \"{}\"", attachmentFilename);
       }

       // attachFile makes the file's bytes the part's content; the explicit headers set below
       // replace what it derives.
       messageBodyPart.attachFile(file);

       // "Content-Description:" We set the attachment filename as a description
       messageBodyPart.setDescription(attachmentFilename);
       
       // The filename is set both here and as the Content-Type name parameter below, so mail
       // clients that read either header show the intended name rather than the temporary file's
       // name.
       ContentDisposition cd = new ContentDisposition("attachment");

       // "Content-Disposition"
       cd.setParameter("filename", attachmentFilename);
       messageBodyPart.setHeader("Content-Disposition", cd.toString());

       // "Content-type"
       try {
           // If mimeType cannot be parsed, the ParseException is ignored and the part keeps
           // whatever Content-Type attachFile gave it.
           ContentType ct = new ContentType(mimeType);
           ct.setParameter("name", attachmentFilename);
           messageBodyPart.setHeader("Content-Type", ct.toString());
       } catch (ParseException pe) {}
       
       return messageBodyPart;
    }

    private String renderSubscriptionEmail(ReportProperties reportProperties,
                                           AppUser owner,
                                           AppUser recipient,
                                           String subject,
                                           ReportSchedule schedule,
                                           Date reportGeneratedTime,
                                           List<ApplicationMessage> errors) throws SendReportException {

        // Renders the HTML body of one message. deliverReport calls it after making the recipient
        // the current user, so the generated date and the schedule text are formatted for that
        // recipient. A template failure becomes a SendReportException. deliverReport catches that
        // outside its recipient loop, so the whole delivery stops: later recipients are skipped
        // and nothing collected so far is queued.
        String baseUrl = applicationProperties.getBaseUrl();

        String scheduleDescription = null;
        // Scheduled sends pass their schedule and get a freshly described text; on-demand sends
        // pass null and fall back to the description stored with the report.
        if (schedule != null) {
            scheduleDescription = schedule.describe(i18nResolver, this.userDateHelper, true);
        } else {
            scheduleDescription = reportProperties.getScheduleDescription();
        }
        
        Map<String,Object> templateParams = new HashMap<String,Object>();
        // Drives the template's sendingToOwner flag, which is true for on-demand sends because
        // there the owner is the only recipient.
        boolean ownerIsRecipient = owner.equals(recipient);
        String reportName = reportProperties.getName();
        
        // Built from an i18n message whose parameters are the owner's email, the subject and the
        // report name.
        String unsubscribeUri = i18nResolver.getText("com.syverix.dataplane.reportSchedule.subscriptionEmail.unsubscribeUri",
                owner.getEmail(),
                subject,
                reportName);
        
        templateParams.put("reportName", reportName);
        templateParams.put("reportDescription", reportProperties.getShortDescription());
        templateParams.put("scheduleDescription", scheduleDescription);
        
        templateParams.put("ownerDisplayName", ReportValueFormatter.userProfileLink(applicationProperties, owner));
        templateParams.put("generatedDate", userDateHelper.formatAbsoluteDateTimeForCurrentUser(reportGeneratedTime));
        templateParams.put("dataplaneJiraUri", AppUtil.getReportDirectoryUri(baseUrl));
        templateParams.put("viewReportInJiraUri", AppUtil.getRunReportUri(baseUrl, reportProperties.getId()));
        templateParams.put("unsubscribeUri",unsubscribeUri);
        templateParams.put("sendingToOwner", ownerIsRecipient);
        // The transport's error list is passed even when it is empty, so the template can always
        // test it.
        templateParams.put("errors", errors);
        
        try {
            return soyTemplateRenderer.render("com.syverix.dataplane:emailTemplates",
                    "com.syverix.dataplane.email.reportSchedule.reportSubscriptionEmail",
                    templateParams);
        } catch (SoyException e) {
            throw new SendReportException("Error rendering report subscription email template", e);
        }
    }

    // Build the sender name from Jira's configured from-header format
    private String buildFromHeader(final AppUser user) {
        // Blank or null display names become the empty string so the placeholder replacement below
        // never inserts "null".
        String displayName = user.getDisplayName();
        if (StringUtils.isBlank(displayName)) {
            displayName = "";
        }

        String senderEmail = user.getEmail();
        // Takes the text after the first '@'; for an address without '@', indexOf gives -1 and the
        // whole address is used.
        String emailHostName = senderEmail.substring(senderEmail.indexOf("@") + 1);

        // With no configured format, the display name alone is the sender name.
        String header = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.email.fromheader.format");
        if (null == header) {
            return displayName;
        }
        // Each placeholder is replaced literally. Example: a format of "${fullname} (Jira)" with
        // display name "QA Team" gives "QA Team (Jira)".
        header = com.atlassian.core.util.StringUtils.replaceAll(header, "${fullname}", displayName);
        header = com.atlassian.core.util.StringUtils.replaceAll(header, "${email}", senderEmail);
        header = com.atlassian.core.util.StringUtils.replaceAll(header, "${email.hostname}", emailHostName);
        return header;
    }

    // Public methods
    public boolean sendReport(
            final String reportId,
            final AppUser sendingUser,
            final SavedReportManager savedReportManager,
            final ReportGenerator reportGenerator,
            final boolean queueEmail) throws SavedReportNotFoundException, InvalidSavedReportException, PermissionException {
        // On-demand send: the requesting user is both sender and sole recipient, no schedule is
        // passed, and the caller chooses between queueing and sending at once.
        return deliverReport(reportId,
                sendingUser,
                Arrays.asList(sendingUser),
                null,
                savedReportManager,
                reportGenerator,
                queueEmail);
    }

    public boolean sendReport(
            final ReportSchedule reportSchedule,
            final SavedReportManager savedReportManager,
            final ReportGenerator reportGenerator) throws SavedReportNotFoundException, InvalidSavedReportException, PermissionException {
        // Scheduled send: the schedule's user is the sender, its subscribers are the recipients,
        // and messages are always queued.
        return deliverReport(reportSchedule.getReportId(),
                reportSchedule.getUser(),
                reportSchedule.getSubscribers(),
                reportSchedule,
                savedReportManager,
                reportGenerator,
                true);
    }

    /**
     * Returns true when at least one message was sent at once or at least one item was added to
     * the queue. Returns false when every recipient was skipped or failed, or when a precondition
     * below fails.
     */
    private boolean deliverReport(
            final String reportId,
            final AppUser sender,
            final List<AppUser> recipients,
            final ReportSchedule schedule,
            final SavedReportManager savedReportManager,
            final ReportGenerator reportGenerator,
            final boolean queue) throws SavedReportNotFoundException, InvalidSavedReportException, PermissionException {

        // Do we have a mail server defined?
        SMTPMailServer mailServer = mailServerManager.getDefaultSMTPMailServer();
        // Each precondition returns false before the current user is changed or any file is
        // created, so these exits need no cleanup.
        if (mailServer == null) {
            log.warn("Not sending report \"{}\": no Jira mail server configured.", reportId);
            return false;
        }

        // Don't spam if mail-sending is disabled.
        if (MailFactory.getSettings().isSendingDisabled()) {
            log.warn("Not sending report \"{}\": Jira mail sending disabled.", reportId);
            return false;
        }

        // Some sanity testing for we know that we have someone to send to and someone has asked for it.
        if (recipients == null || recipients.isEmpty()) {
            log.warn("Not sending report \"{}\": empty recipients list.", reportId);
            return false;
        }

        if (sender == null) {
            log.warn("Not sending report \"{}\": sender does not exist.", reportId);
            return false;
        }

        if (!sender.isActive()) {
            log.warn("Not sending report \"{}\": sender {} is inactive user.", reportId, sender.getDisplayName());
            return false;
        }

        boolean sent = false;
        // Taken once, so every message in this run shows the same generated time.
        Date reportGeneratedTime = new Date();

        // Set the current timezone user AppUser context to be the sending AppUser
        AppUser prevLoggedInUser = appUserManager.getCurrentUser();

        // Declared outside the try so the finally block can delete the file after immediate sends.
        File file = null;
        try {
            // Report loading and generation run as the sender, so they use the sender's
            // permissions and timezone.
            appUserManager.setCurrentUser(sender);

            // Load the saved report's properties.
            ReportProperties reportProperties = savedReportManager.getReportProperties(reportId);


            // Determine elements of the "from" information: address, name, replyTo.
            String senderEmail = mailServer.getDefaultFrom();
            // The From address is the mail server's default while the display name and Reply-To
            // come from the sender, so replies go to the sender.
            String senderName = buildFromHeader(sender);
            String replyTo = sender.getEmail();

            String reportName = reportProperties.getName();
            String downloadFilename = AppUtil.getDownloadFilename(reportName, reportFormat.getFileExtension());

            ReportDataSetOutcome outcome = generateReportFile(reportId, reportGenerator);
            // When generation failed, only the sender is mailed: the error subject prefix is used,
            // the body lists the errors and there is no attachment.
            boolean hasErrors = outcome.hasErrors();
            if (hasErrors) {
                logGenerationErrors(reportId, outcome.getErrors());
            }
            // Null when generation failed; the attachment step below is skipped in that case.
            file = outcome.getFile();

            // If there was a report generation error then the only person to "send to" is the sender.
            List<AppUser> genericRecipients = hasErrors
                    ? Arrays.asList(sender)
                    : recipients;

            // One report is sent to many recipients.
            // Handle the queueing and sending in one place, rather than deal with code variations when sending one vs. all. 
            final RefCountedFile refCountedFile = new RefCountedFile(file);
            // Queued items are only collected here and added to the queue after the loop, so every
            // reference on the file is taken before any send can release one.
            List<SingleMailQueueItem> queuedItems = new ArrayList<SingleMailQueueItem>();
             
            // Send the report one by one as needed to all recipients.
            for (AppUser recipient : genericRecipients) {

                // Inactive recipients are treated like users without an email and skipped
                // silently.
                final String recipientEmail = recipient.isActive()
                        ? recipient.getEmail()
                        : null;

                if (StringUtils.isBlank(recipientEmail)) {
                    continue;
                }

                try {
                    // Initialised so the variables are definitely assigned for use after the inner
                    // try block.
                    String subject = "";
                    String body = "";

                    // Suspend current context to the recipients: needed for timezone while rendering message.
                    String msgCat[] = new String[] {reportName};  // Message parameter substitution catagory
                    // The current user here is the sender; it is saved and restored around each
                    // recipient so the next iteration and the outer finally see the expected
                    // context.
                    final AppUser prevLoggedInUser2 = appUserManager.getCurrentUser();
                    try {
                        appUserManager.setCurrentUser(recipient);

                        // Prepend the message subject if there are errors
                        String subjectI18nKey = hasErrors
                                ? "com.syverix.dataplane.reportSchedule.subscriptionEmail.subject.errorPrefix"
                                : "com.syverix.dataplane.reportSchedule.subscriptionEmail.subject";
                        
                        // The report name fills the message's single parameter in both the normal
                        // and the error subject.
                        subject = i18nResolver.getText(subjectI18nKey,msgCat);
                        
                        body = renderSubscriptionEmail(
                                    reportProperties,
                                    sender,
                                    recipient,
                                    subject,
                                    schedule,
                                    reportGeneratedTime,
                                    outcome.getTransport().getErrors());
                    } finally {
                        // Resume the current context
                        appUserManager.setCurrentUser(prevLoggedInUser2);
                    }

                    // Email structure:
                    // message{
                    // +from
                    // +replyTo
                    // +recipient
                    // +subject
                    // +mixed-multipart{
                    //     +alternative-multipart-part{
                    //       +txt-body
                    //       +html-body
                    //     }
                    //     +attachment  (if no errors)
                    // }
                    
                    // Create the structure (alternative, 2 bodies, ) for the email message
                    final Email email = new Email(recipientEmail);
                    // The message body is set as a multipart below rather than as plain text.
                    email.setFrom(senderEmail);  // defaultFrom is the setting in the default mail server configured
                    email.setFromName(senderName);
                    email.setReplyTo(replyTo);
                    email.setSubject(subject);
                    
                    // Create multipart alternative parms
                    Multipart mp = new MimeMultipart("alternative");
                    
                    // txt PlainTextPart
                    Document htmlDoc = Jsoup.parse(body);
                    // The plain-text alternative is derived from the rendered HTML, so both
                    // versions carry the same content.
                    HtmlToPlainText plainTextGenerator = new HtmlToPlainText();
                    String txtBody = plainTextGenerator.getPlainText(htmlDoc);
                    MimeBodyPart txtPart = new MimeBodyPart();
                    txtPart.setText(txtBody);
                    txtPart.setHeader("Content-Type", "text/plain; charset=\"utf-8\"");  
                    txtPart.setHeader("Content-Transfer-Encoding", "quoted-printable"); 
                    mp.addBodyPart(txtPart);
                   
                    // html Alternative
                    MimeBodyPart htmlPart = new MimeBodyPart();
                    // Added after the text part because in a multipart/alternative the last part
                    // is the preferred one, so capable clients show the HTML.
                    htmlPart.setText(body);
                    htmlPart.setHeader("Content-Type", "text/html; charset=\"utf-8\"");
                    htmlPart.setHeader("Content-Transfer-Encoding", "quoted-printable"); 
                    mp.addBodyPart(htmlPart);

                    // Add the alternative body part to MimeMultipart
                    Multipart mixedMultipart = new MimeMultipart("mixed");
                    // The mixed container wraps the alternative part first and the attachment
                    // second, so the body is shown before the file.
                    email.setMultipart(mixedMultipart);
                    MimeBodyPart mimeBodyPart = new MimeBodyPart();
                    mimeBodyPart.setContent(mp);
                    mixedMultipart.addBodyPart(mimeBodyPart);
                   
                    // Add attachment if not generating error(s)
                    if (!hasErrors) {
                        // Each message gets its own body part, but every part points at the same
                        // shared file.
                        MimeBodyPart attachment = createAttachment(file, downloadFilename, reportFormat.getMimeType());
                        mixedMultipart.addBodyPart(attachment);
                    }

                    if (queue) {
                        log.debug("Queueing email with report \"" + reportName + "\"" + " to " + recipientEmail + " at " + reportGeneratedTime);
                        // Building the item takes a reference on the shared file.
                        queuedItems.add(new RefCountedMailItem(email, refCountedFile));  // Build a list of mail items to add to the queue
                    } else {
                        log.debug("Sending email immediately with report \"" + reportName + "\"" + " to " + recipientEmail + " at " + reportGeneratedTime);
                        sendEmail(email, mailServer);
                        // Set only after sendEmail returns, so a failed send does not count.
                        sent = true;
                    }
                } catch (IOException|MessagingException |MailException e) {
                    // A failure affects only this recipient; the loop goes on with the next one.
                    log.warn("Error emailing report \"" + reportName + "\"" + " to " + recipientEmail, e);
                }
            }
                                    
            // Process the queued items
            for (SingleMailQueueItem queuedItem : queuedItems) {
                    // Any item added here makes the method return true, whether or not the queue
                    // later sends it successfully.
                    mailQueue.addItem(queuedItem);
                    sent = true;
            }

        } catch (SendReportException e) {
            log.error("Error sending report " + reportId, e);
        } finally {
            // Always restore where we came from.
            appUserManager.setCurrentUser(prevLoggedInUser);

            // When sending immediately the generated file is no longer needed;
            // queued items delete it through the reference count.
            if (!queue && file != null) {
                // Queued runs leave deletion to the reference count released by each item's send.
                file.delete();
            }
        }

        return sent;
    }

    /**
     * Sends one combined warning line for all the error messages.
     */
    private void logGenerationErrors(String reportId, List<ApplicationMessage> errors) {
        log.warn(
                "Error generating report {} : {}",
                reportId,
                formatErrorMessages(errors));
    }

    /**
     * Joins each title, plus " : " and the body when there is one, with ", " between entries.
     * Example: [A with body b, B without body] gives "A : b, B"; an empty list gives "".
     */
    private String formatErrorMessages(List<ApplicationMessage> errors) {
        String messages = "";
        for (int i = 0; i < errors.size(); i++) {
            ApplicationMessage m = errors.get(i);
            messages += m.getTitle() + (m.getBody() != null ? " : " + m.getBody() : "");
            if (errors.size() - 1 != i) {
                messages += ", ";
            }
        }
        return messages;
    }

    /**
     * Sends the queue's buffered items; each RefCountedMailItem's send then releases its hold on
     * the shared file.
     */
    public void flush() {
        log.debug("Flushing the mail queue.");
        mailQueue.sendBuffer();
    }

    private void sendEmail(Email email, SMTPMailServer mailServer) throws MailException {

        // Send with the mail library's class loader as the context class loader
        ClassLoader prev = Thread.currentThread().getContextClassLoader();
        // Lookups through the thread context class loader during sending resolve against the
        // loader of javax.mail's Session; the previous loader is put back in finally even when
        // send throws.
        Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
        try {
            mailServer.send(email);
        } finally {
            Thread.currentThread().setContextClassLoader(prev);
        }
    }
}
