/*
 * A SharedPreferences store maps each sent task hash to the time it went out. syncEmailsList
 * handles each queued task in turn: it is dropped, or it is sent, its time recorded and the task
 * removed. A MessagingException leaves the task queued. send builds a new SMTP session from the
 * resources on each call.
 */
package com.zalrotia.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk.db.DBConfiguration;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk2.R;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import restmodule.models.Email;

/**
 * Sends the queued report emails by SMTP (the server set in the app's resources). A report whose
 * hash went out less than a day ago is dropped, so the same error is not mailed over and over;
 * clearEmailHash lets it go out again.
 */
public class SendEmail {
    private static final String TAG = SendEmail.class.getSimpleName();
    private static final String PREFS = "SEND_EMAIL_STORE";
    /**
     * One day is 86400000 ms.
     */
    private static final long RESEND_DELAY = TimeUnit.DAYS.toMillis(1);
    /**
     * A system property of this name overrides the port from the resources.
     */
    private static final String PORT_PROPERTY = "report.smtp.port";

    public static void syncEmailsList(List<SyncTasks> tasks) {
        for (SyncTasks task : tasks) {
            final String hash = task.getTaskHash();
            final Email email = Email.getEmailFromSyncTask(task);
            // A hash never sent reads 0, and 0 + 86400000 is far below the current time, so the
            // email is sent. One sent two hours ago gives a sum still in the future, so the task
            // is deleted without sending rather than kept for later.
            if (email.isEmpty() || getPrefs().getLong(hash, 0) + RESEND_DELAY > System.currentTimeMillis()) {
                SyncTasks.removeEmailSyncTask(hash);
                continue;
            }
            try {
                send(email);
                // The send time is stored only after Transport.send has returned, so a failed send
                // never blocks a retry.
                getPrefs().edit().putLong(hash, System.currentTimeMillis()).apply();
                SyncTasks.removeEmailSyncTask(hash);
            } catch (MessagingException e) {
                // The task stays queued for the next sync.
                Log.e(TAG, "email not sent: " + e.getMessage());
            }
        }
    }

    public static void clearEmailHash(String hash) {
        // With the key gone getLong returns 0, so the next task with this hash is sent at once.
        getPrefs().edit().remove(hash).apply();
    }

    private static SharedPreferences getPrefs() {
        return LvgApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void send(Email email) throws MessagingException {
        final Context context = LvgApplication.getContext();
        Properties properties = new Properties();
        properties.put("mail.smtp.host", context.getString(R.string.report_smtp_host));
        properties.put("mail.smtp.port", System.getProperty(PORT_PROPERTY, context.getString(R.string.report_smtp_port)));
        // Connect and read timeouts of 15000 ms keep a sync from hanging on an unreachable server.
        properties.put("mail.smtp.connectiontimeout", "15000");
        properties.put("mail.smtp.timeout", "15000");

        // No authenticator is given, so the session connects without logging in.
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        message.setFrom(new InternetAddress(context.getString(R.string.report_email_from)));
        // InternetAddress.parse takes a comma-separated list, so the resource can name several
        // recipients.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(context.getString(R.string.report_email_to)));
        message.setSubject("[" + email.getResult() + "] " + email.getSubject());

        Multipart content = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        // The exception and the file info are added only when they are non-empty, each after a
        // blank line.
        text.setText(email.getBody()
                + (email.getException().isEmpty() ? "" : "\n\nException: " + email.getException())
                + (email.getFileInfo().isEmpty() ? "" : "\n\nFile: " + email.getFileInfo()));
        content.addBodyPart(text);
        // A logs report carries the last log dump and the database.
        if (Email.LOGS_AND_DB.equals(email.getResult())) {
            // Both files are read from fixed places: log.txt in the files folder and the app
            // database.
            File[] files = {new File(context.getFilesDir(), "log.txt"),
                    context.getDatabasePath(DBConfiguration.DATABASE_NAME)};
            for (File file : files) {
                BodyPart part = Email.bodyPartFromFile(file);
                // A file that gives no body part is skipped, so the email still goes out with
                // whatever could be attached.
                if (part != null) {
                    content.addBodyPart(part);
                }
            }
        }
        message.setContent(content);
        // Transport.send throws MessagingException when it fails, which syncEmailsList catches.
        Transport.send(message);
    }
}
