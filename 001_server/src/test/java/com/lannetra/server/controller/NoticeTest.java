/*
 * Tests the management server's notice features: the mail and SMS settings in NoticeController,
 * the SMTP test mail, the SMS template submission that a new access key triggers, account notices,
 * and tickets. Tests that change the SystemConfig rows named in SETTINGS take a snapshot with
 * settings() and write it back with restore() in a finally block, so later tests see the installed
 * values. Some work finishes after the controller call returns, such as template submission and
 * mail delivery, so the tests poll with bounded sleeps. The tests call nextRequest() between
 * writing data and reading it back through a controller.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.dao.AccountNoticePushRepository;
import com.lannetra.server.dao.AccountNoticeRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.TemplateSmsRepository;
import com.lannetra.server.dao.TicketRepository;
import com.lannetra.server.entity.AccountNotice;
import com.lannetra.server.entity.AccountNoticePush;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.TemplateSms;
import com.lannetra.server.entity.Ticket;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.request.EditNoticeRequest;
import com.lannetra.server.model.request.EditNoticeSmsRequest;
import com.lannetra.server.model.request.ReplyTicketRequest;
import com.lannetra.server.model.response.GetTicketResponse;
import com.lannetra.server.model.response.ListAccountNoticeResponse;
import com.lannetra.server.model.response.ListTicketResponse;
import com.lannetra.server.model.response.NoticeResponse;
import com.lannetra.server.model.response.NoticeSmsResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Notice settings (mail, SMS), account notices and tickets of the management server. */
class NoticeTest extends ManagementTestBase {

    @Autowired
    private NoticeController noticeController;
    @Autowired
    private AccountNoticeController accountNoticeController;
    @Autowired
    private TicketController ticketController;
    @Autowired
    private SystemConfigRepository systemConfigRepository;
    @Autowired
    private TemplateSmsRepository templateSmsRepository;
    @Autowired
    private AccountNoticeRepository accountNoticeRepository;
    @Autowired
    private AccountNoticePushRepository accountNoticePushRepository;
    @Autowired
    private TicketRepository ticketRepository;

    /**
     * These are the config rows that the notice tests may overwrite. settings() calls
     * getConfigValue on each lookup directly, so every name must exist as a row.
     */
    private static final List<String> SETTINGS = Arrays.asList("NOTICE_SEND_USER", "NOTICE_SEND_MGR", "NOTICE_SMTP_EMAIL",
            "NOTICE_SMTP_HOST", "NOTICE_SMTP_PORT", "NOTICE_SMTP_PWD", "NOTICE_SMS_ACCESSKEY_ID",
            "NOTICE_SMS_ACCESSKEY_SECRET", "NOTICE_SMS_SMSSIGN", "PLATFORM");

    /**
     * Builds "t3" plus the first 16 hex digits of a random UUID with its dashes removed, 18
     * characters in all. Titles, access keys and mail addresses made this way do not clash across
     * runs.
     */
    private static String unique() {
        return "t3" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /** The values of the notice settings rows that the install ships, for restoring. */
    private Map<String, String> settings() {
        Map<String, String> originals = new HashMap<>();
        for (String name : SETTINGS) {
            originals.put(name, systemConfigRepository.findByConfigName(name).getConfigValue());
        }
        return originals;
    }

    /**
     * Writes each saved value back into its row one by one, whatever the test left there.
     */
    private void restore(Map<String, String> originals) {
        originals.forEach((name, value) -> {
            SystemConfig c = systemConfigRepository.findByConfigName(name);
            c.setConfigValue(value);
            systemConfigRepository.save(c);
        });
    }

    @Test
    void mailAndSmsSettingsAreStoredWithTheirOwnSwitches() {
        Map<String, String> originals = settings();
        try {
            EditNoticeRequest mail = new EditNoticeRequest();
            mail.setNoticeSendUser(true);
            mail.setNoticeSendMgr(true);
            mail.setSmtpHost("127.0.0.1");
            mail.setSmtpPort("2525");
            mail.setSmtpEmail("platform@example.com");
            mail.setSmtpPwd("mail-secret");
            assertEquals(0, noticeController.editNotice(mail, request).getCode());
            NoticeResponse got = noticeController.getNotice(request);
            assertEquals(0, got.getCode());
            assertTrue(got.getNoticeSendUser());
            assertEquals("127.0.0.1", got.getSmtpHost());
            // getNotice returns the password in the form it was sent, but the stored row holds a
            // different value. Reading it back therefore depends on the controller converting it.
            assertEquals("mail-secret", got.getSmtpPwd());
            assertNotEquals("mail-secret", systemConfigRepository.findByConfigName("NOTICE_SMTP_PWD").getConfigValue());

            EditNoticeSmsRequest sms = new EditNoticeSmsRequest();
            sms.setNoticeSendUser(false);
            sms.setNoticeSendMgr(true);
            // Reusing the stored access key id means the SMS edit does not count as a new key, so
            // it starts no template submission, unlike the next test.
            sms.setAccesskeyId(systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID").getConfigValue());
            sms.setAccesskeySecret("sms-secret");
            sms.setSmsSign("sign");
            assertEquals(0, noticeController.editNoticeSms(sms, request).getCode());
            NoticeSmsResponse smsGot = noticeController.getNoticeSms(request);
            assertFalse(smsGot.getNoticeSendUser());
            assertTrue(smsGot.getNoticeSendMgr());
            assertEquals("sign", smsGot.getSmsSign());
            // switching SMS off for users leaves mail to users on
            assertTrue(noticeController.getNotice(request).getNoticeSendUser());
        } finally {
            restore(originals);
        }
    }

    @Test
    void newSmsAccessKeyGetsTheTemplatesSubmittedToTheSmsService() throws Exception {
        Map<String, String> originals = settings();
        // This is the shipped type-0 template that the check below follows. get() fails the test
        // if the install lacks it.
        TemplateSms saved = templateSmsRepository.findByType(0).stream()
                .filter(t -> "resource_audit_pass".equals(t.getTemplateName())).findFirst().get();
        String key = unique();
        try {
            EditNoticeSmsRequest sms = new EditNoticeSmsRequest();
            sms.setNoticeSendUser(true);
            sms.setNoticeSendMgr(true);
            sms.setAccesskeyId(key);
            sms.setAccesskeySecret("sms-secret");
            sms.setSmsSign("sign");
            assertEquals(0, noticeController.editNoticeSms(sms, request).getCode());
            // the shipped templates are submitted in the background, one copy each under the key
            int sources = templateSmsRepository.findByType(0).size();
            // Polls for at most 80 × 250 ms = 20 s until there is one live copy under the new key
            // for each type-0 template. If the limit is reached, the lookup that follows fails.
            for (int i = 0; i < 80 && templateSmsRepository.countByAccessKeyIdAndDeleted(key, 0) < sources; i++) {
                Thread.sleep(250);
            }
            nextRequest();
            // Finds the copy made from the resource_audit_pass template through its parent link.
            // Copies carry type 1, while the shipped templates are type 0.
            TemplateSms submitted = templateSmsRepository.findByAccessKeyIdAndDeleted(key, 0).stream()
                    .filter(t -> t.getParentTemplate() != null && saved.getId().equals(t.getParentTemplate().getId()))
                    .findFirst().get();
            assertEquals(1, submitted.getType());
            // the SMS service holds the template with the platform name filled in
            String platform = systemConfigRepository.findByConfigName("PLATFORM").getConfigValue();
            // Asks the SMS service for the submitted template by its code. The expected text shows
            // that the platform name from the PLATFORM row was put in front, while ${resourceName}
            // is left for later.
            HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                    "http://127.0.0.1:8086/?Action=QuerySmsTemplate&TemplateCode=" + submitted.getTemplateCode())).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(platform + ": your environment ${resourceName} was approved.", JSON.parseObject(answer.body()).getString("TemplateContent"));

            // the same key again submits nothing more
            int count = templateSmsRepository.countByAccessKeyIdAndDeleted(key, 0);
            assertEquals(0, noticeController.editNoticeSms(sms, request).getCode());
            // Waits a second to give any background submission time to run, then checks that the
            // count under the key has not grown.
            Thread.sleep(1000);
            assertEquals(count, templateSmsRepository.countByAccessKeyIdAndDeleted(key, 0));
        } finally {
            // Removes every live copy made under the test key before restoring the settings, so
            // later edits do not find stale templates.
            List<TemplateSms> made = templateSmsRepository.findByAccessKeyIdAndDeleted(key, 0);
            templateSmsRepository.delete(made);
            restore(originals);
        }
    }

    @Test
    void testMailGoesToTheSmtpServerAndAWrongServerIsReported() throws Exception {
        // the shipped settings name the SMTP server, the shipped templates and logo make the mail
        String to = unique() + "@example.com";
        // The first call uses the mail address, host and port already stored in the settings, and
        // an empty final argument.
        NoticeResponse res = noticeController.testSmtp(to, systemConfigRepository.findByConfigName("NOTICE_SMTP_EMAIL").getConfigValue(),
                systemConfigRepository.findByConfigName("NOTICE_SMTP_HOST").getConfigValue(),
                systemConfigRepository.findByConfigName("NOTICE_SMTP_PORT").getConfigValue(), "", request);
        assertEquals(0, res.getCode(), res.getMessage());
        assertTrue(mailTo(to), "no mail to " + to);

        // Port 1 on the local host is expected to refuse the connection. The controller reports
        // that as code 3 with the SMTP hint.
        res = noticeController.testSmtp(to, "platform@example.com", "127.0.0.1", "1", "", request);
        assertEquals(3, res.getCode());
        assertEquals("Failed to connect to the mail server. Check the SMTP settings.", res.getMessage());
    }

    /** Whether the SMTP stand-in's mailbox holds a mail to that address (waits a little for delivery). */
    private static boolean mailTo(String address) throws Exception {
        // The mailbox directory comes from HOSTS_RUN_DIR, with a fixed fallback when that variable
        // is unset. Its mail/new folder holds one file per delivered mail.
        File box = new File(System.getenv().getOrDefault("HOSTS_RUN_DIR", "/tmp/lannetra-hosts"), "mail/new");
        // Checks for at most 20 × 250 ms = 5 s. A missing directory makes listFiles return null,
        // which is treated as an empty mailbox until it appears.
        for (int i = 0; i < 20; i++) {
            File[] mails = box.listFiles();
            for (File mail : mails == null ? new File[0] : mails) {
                // Matches the "To: " header line, so a mail counts only if this exact address is
                // one of its recipients.
                if (new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8).contains("To: " + address)) {
                    return true;
                }
            }
            Thread.sleep(250);
        }
        return false;
    }

    @Test
    void accountNoticeIsListedAndDeletedWithItsPushes() throws Exception {
        User user = newPortalUser();
        String title = unique();
        AccountNotice notice = new AccountNotice();
        notice.setTitle(title);
        notice.setContent("content");
        notice.setState(1);
        notice.setDeleted(0);
        notice.setUser(user);
        notice.setOrganization(user.getOrganization());
        // The notice and its push are saved straight through the repositories, so the controller
        // sees them as if a user had created them.
        notice = accountNoticeRepository.save(notice);
        AccountNoticePush push = new AccountNoticePush();
        push.setNotice(notice);
        push.setTitle(title);
        push.setUser(user);
        push.setOrganization(user.getOrganization());
        push.setState(0);
        push.setDeleted(0);
        push = accountNoticePushRepository.save(push);
        nextRequest();

        ResultListResponse<ListAccountNoticeResponse> list = accountNoticeController.listAccountNotice(title, null, null, null, 1, 10, request);
        assertEquals(0, list.getCode());
        assertEquals(1L, list.getTotal());
        ListAccountNoticeResponse listed = list.getList().get(0);
        assertEquals(user.getOrganization().getName(), listed.getOrgName());
        assertEquals(user.getUsername(), listed.getUsername());
        // The listing shows "--" in place of department names for this user.
        assertEquals("--", listed.getDepartmentsName());
        // the organisation name finds it as well
        assertEquals(1L, accountNoticeController.listAccountNotice(user.getOrganization().getName(), 1, null, null, 1, 10, request).getTotal());

        // Deleting the notice also marks its push deleted, and the notice drops out of the title
        // search.
        assertEquals(0, accountNoticeController.delNotice(notice.getId(), request).getCode());
        nextRequest();
        assertEquals(0L, accountNoticeController.listAccountNotice(title, null, null, null, 1, 10, request).getTotal());
        assertEquals(1, accountNoticePushRepository.findOne(push.getId()).getDeleted());
        // The id -1 matches no notice, so the delete answers with code 3 and a not-found message.
        ResultResponse res = accountNoticeController.delNotice(-1L, request);
        assertEquals(3, res.getCode());
        assertEquals("The notice does not exist.", res.getMessage());
    }

    @Test
    void ticketIsListedAnsweredShownAndDeleted() {
        User user = newPortalUser();
        String title = unique();
        Ticket ticket = new Ticket();
        ticket.setTitle(title);
        ticket.setTicketNumber(title);
        ticket.setQuestionDescribe("question");
        ticket.setStatus(0);
        ticket.setDeleted(0);
        ticket.setSubmitTime(new Date());
        ticket.setUser(user);
        ticket = ticketRepository.save(ticket);
        nextRequest();

        // A ticket with status 0 is listed as "Pending" and offers "Reply" as its action.
        ResultListResponse<ListTicketResponse> list = ticketController.listTicket(null, null, null, title, null, 1, 10, request);
        assertEquals(1L, list.getTotal());
        assertEquals("Pending", list.getList().get(0).getStatusZh_cn());
        assertEquals("Reply", list.getList().get(0).getOperator());
        assertEquals(user.getUsername(), list.getList().get(0).getUsername());

        ReplyTicketRequest reply = new ReplyTicketRequest();
        reply.setId(ticket.getId());
        reply.setContinueContent("answer");
        reply.setImgUrls(Arrays.asList("/a.png", "/b.png"));
        // The reply moves the ticket to status 1 and appends a follow-up entry. The entry is
        // written by the administrator and keeps the image URLs in the order they were given.
        assertEquals(0, ticketController.ticketReply(reply, request).getCode());
        nextRequest();
        GetTicketResponse got = ticketController.getUser(ticket.getId(), request);
        assertEquals(0, got.getCode());
        assertEquals(1, got.getStatus());
        GetTicketResponse answer = got.getTicketContinue().get(0);
        assertEquals("answer", answer.getQuestionDescribe());
        assertEquals("Administrator", answer.getTypeZh_cn());
        assertEquals(ADMIN, answer.getUsername());
        assertEquals(Arrays.asList("/a.png", "/b.png"), Arrays.asList(answer.getImgUrls()));
        // Filtering with 1 in the first position finds the answered ticket, which now offers
        // "Follow-up" as its action.
        list = ticketController.listTicket(1, null, null, title, null, 1, 10, request);
        assertEquals("Follow-up", list.getList().get(0).getOperator());

        // an empty reply and a missing ticket are refused
        reply.setContinueContent("");
        ResultResponse res = ticketController.ticketReply(reply, request);
        assertEquals(3, res.getCode());
        assertEquals("The reply cannot be empty.", res.getMessage());
        reply.setId(-1L);
        res = ticketController.ticketReply(reply, request);
        assertEquals("The ticket does not exist.", res.getMessage());

        // delSystemConfig removes the ticket from the listing and marks its row deleted rather
        // than erasing it.
        assertEquals(0, ticketController.delSystemConfig(ticket.getId(), request).getCode());
        assertEquals(0L, ticketController.listTicket(null, null, null, title, null, 1, 10, request).getTotal());
        assertEquals(1, ticketRepository.findOne(ticket.getId()).getDeleted());
    }
}
