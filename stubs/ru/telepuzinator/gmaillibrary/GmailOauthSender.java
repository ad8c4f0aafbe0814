// Replacement for the Gmail library's mail sender (served by no registry): sends the mail with its
// attachments over SMTP through javax.mail, signing in with the OAuth token (XOAUTH2). The SMTP
// server is read from the system properties "gmail.smtp.host" and "gmail.smtp.port" (default
// smtp.gmail.com:587), so that tests and tries point it at a server on this machine.
package ru.telepuzinator.gmaillibrary;

import org.apache.http.auth.AuthenticationException;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class GmailOauthSender {

	/**
	 * Sends one mail from user to the comma-separated recipients; files may be null.
	 */
	public void sendMail(String subject, String body, String user, String oauthToken, String recipients, File... files)
			throws AuthenticationException, MessagingException, IOException {
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("gmail.smtp.host", "smtp.gmail.com"));
		props.put("mail.smtp.port", System.getProperty("gmail.smtp.port", "587"));
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
		Session session = Session.getInstance(props);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(user));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		message.setSubject(subject);
		MimeMultipart content = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body);
		content.addBodyPart(text);
		if (files != null) {
			for (File file : files) {
				MimeBodyPart part = new MimeBodyPart();
				part.attachFile(file);
				content.addBodyPart(part);
			}
		}
		message.setContent(content);

		Transport transport = session.getTransport("smtp");
		try {
			transport.connect(user, oauthToken);
			transport.sendMessage(message, message.getAllRecipients());
		} catch (AuthenticationFailedException e) {
			throw new AuthenticationException(e.getMessage());
		} finally {
			transport.close();
		}
	}
}
