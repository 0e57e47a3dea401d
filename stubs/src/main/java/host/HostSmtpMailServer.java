// Stand-in for the host (Jira): the SMTP server, writing each message into the outbox.
package host;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.SMTPMailServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An outgoing mail server of the host: each message sent is built as a MIME message (javax.mail)
 * from the e-mail - sender (the server's default when the e-mail names none), reply-to,
 * recipients, subject after the server's prefix, the multipart or else the plain text body - and
 * written as a {@code .eml} file into the outbox (whole, once written) instead of going over SMTP.
 */
public class HostSmtpMailServer implements SMTPMailServer {
    private static final Logger log = LoggerFactory.getLogger(HostSmtpMailServer.class);
    private static final AtomicLong SENT = new AtomicLong();
    private final String name;
    private final String defaultFrom;
    private final String prefix;
    private final File outbox;

    public HostSmtpMailServer(String name, String defaultFrom, String prefix, File outbox) {
        this.name = name;
        this.defaultFrom = defaultFrom;
        this.prefix = prefix;
        this.outbox = outbox;
    }

    @Override
    public String getDefaultFrom() {
        return defaultFrom;
    }

    @Override
    public void send(Email email) throws MailException {
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            String from = email.getFrom() != null && !email.getFrom().isEmpty() ? email.getFrom() : defaultFrom;
            message.setFrom(new InternetAddress(from, email.getFromName(), "UTF-8"));
            if (email.getReplyTo() != null) {
                message.setReplyTo(InternetAddress.parse(email.getReplyTo()));
            }
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.getTo()));
            String subject = email.getSubject() == null ? "" : email.getSubject();
            message.setSubject(prefix == null || prefix.isEmpty() ? subject : prefix + " " + subject, "UTF-8");
            message.setSentDate(new Date());
            if (email.getMultipart() != null) {
                message.setContent(email.getMultipart());
            } else {
                message.setText(email.getBody() == null ? "" : email.getBody(), "UTF-8");
            }
            message.saveChanges();

            Files.createDirectories(outbox.toPath());
            String file = "mail-" + System.currentTimeMillis() + "-" + SENT.incrementAndGet();
            Path part = outbox.toPath().resolve(file + ".part");
            try (OutputStream out = Files.newOutputStream(part)) {
                message.writeTo(out);
            }
            Path eml = Files.move(part, outbox.toPath().resolve(file + ".eml"), StandardCopyOption.ATOMIC_MOVE);
            log.info("Mail server {}: mail \"{}\" to {} written to {}", name, subject, email.getTo(), eml);
        } catch (MessagingException | IOException e) {
            throw new MailException("Cannot send the mail to " + email.getTo(), e);
        }
    }
}
