/*
 * Opens one SMTP connection, sends each message in the list over it, and closes it in finally even
 * when a send fails. The whole batch shares one Session and one sender address.
 */
package com.lannetra.server.common.mail;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 通过 SMTP 发送 HTML 邮件。每封邮件为一个 Map：sendEmail 收件人，subject 标题，content 内容
 */
public class SmtpSendMail {

    /**
     * @param from     发件邮箱，同时作为登录用户名
     * @param password 登录口令；为空时不登录
     */
    public void sendMail(List<Map<String, String>> mails, String host, String from, String password, String port)
            throws MessagingException {
        boolean auth = password != null && !password.isEmpty();
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", port);
        props.put("mail.smtp.auth", String.valueOf(auth));
        // Port 465 uses implicit TLS, so SSL is enabled from the start; other ports get no SSL
        // setting.
        if ("465".equals(port)) {
            props.put("mail.smtp.ssl.enable", "true");
        }
        Session session = Session.getInstance(props);
        Transport transport = session.getTransport("smtp");
        // Integer.parseInt throws NumberFormatException for a non-numeric port; null credentials
        // connect without logging in.
        transport.connect(host, Integer.parseInt(port), auth ? from : null, auth ? password : null);
        try {
            for (Map<String, String> mail : mails) {
                MimeMessage message = new MimeMessage(session);
                message.setFrom(new InternetAddress(from));
                // InternetAddress.parse accepts a comma-separated list, so one map can address
                // several recipients.
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.get("sendEmail")));
                // The subject is encoded as UTF-8 so that non-ASCII titles are kept.
                message.setSubject(mail.get("subject"), "UTF-8");
                message.setContent(mail.get("content"), "text/html;charset=UTF-8");
                message.setSentDate(new Date());
                message.saveChanges();
                // A failure here ends the loop, so later messages are not sent; finally still
                // closes the transport.
                transport.sendMessage(message, message.getAllRecipients());
            }
        } finally {
            transport.close();
        }
    }
}
