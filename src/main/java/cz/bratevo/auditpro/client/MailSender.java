package cz.bratevo.auditpro.client;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender extends Authenticator {
	private String sHost;
	private String sPort;
	private String sUser;
	private String sPass;
	private boolean bAuth;
	private boolean bSSL;
	private Multipart multipart = new MimeMultipart();

	public MailSender(String sHost, String sPort, String sUser, String sPass, boolean bAuth, boolean bSSL) {
		this.sHost = sHost;
		this.sPort = sPort;
		this.sUser = sUser;
		this.sPass = sPass;
		this.bAuth = bAuth;
		this.bSSL = bSSL;
	}

	public void addAttachment(String sPath, String sName) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(new FileDataSource(sPath)));
		part.setFileName(sName);
		multipart.addBodyPart(part);
	}

	// true when the SMTP server took the message
	public boolean sendMail(String sSubject, String sBody, String sFrom, String sTo) throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", sHost);
		props.put("mail.smtp.port", sPort);
		props.put("mail.smtp.auth", String.valueOf(bAuth));
		props.put("mail.smtp.ssl.enable", String.valueOf(bSSL));

		MimeMessage message = new MimeMessage(Session.getInstance(props, this));
		message.setFrom(new InternetAddress(sFrom));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(sTo));
		message.setSubject(sSubject);
		MimeBodyPart body = new MimeBodyPart();
		body.setText(sBody);
		multipart.addBodyPart(body, 0);
		message.setContent(multipart);
		Transport.send(message);
		return true;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(sUser, sPass);
	}
}
