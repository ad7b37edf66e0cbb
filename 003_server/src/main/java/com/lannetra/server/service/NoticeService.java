/*
 * Sends scheduled notices by SMS through Aliyun and by SMTP email, and fills the SMS template
 * table from the Aliyun account. notice() uses the notice's send record, send count and cycle to
 * decide whether a send is due, calls aliyunSendSms or sendSmtpEmail for each requested channel,
 * and saves the updated record. Both senders build the message from the notice's JSON sendContent,
 * with credentials read from SystemConfig by name. getCheckSum is a separate helper that hashes
 * three strings to hex.
 */
package com.lannetra.server.service;

import com.aliyun.sdk.service.dysmsapi20170525.models.AddSmsTemplateResponseBody;
import com.aliyun.sdk.service.dysmsapi20170525.models.QuerySmsTemplateListResponseBody;
import com.google.gson.Gson;
import com.lannetra.server.common.SecurityUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.common.imageUtil;
import com.lannetra.server.common.mail.SmtpSendMail;
import com.lannetra.server.common.sms.AliyunSms;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.NoticeRepository;
import com.lannetra.server.dao.PortalConfigRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.TemplateEmailRepository;
import com.lannetra.server.dao.TemplateSmsRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Notice;
import com.lannetra.server.entity.PortalConfig;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.TemplateEmail;
import com.lannetra.server.entity.TemplateSms;
import com.lannetra.server.factory.FactoryCollection;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.mail.MessagingException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class NoticeService {

    private static final Logger logger = Logger.getLogger(NoticeService.class);
    @Autowired private NoticeRepository noticeRepository;
    @Autowired private SystemConfigRepository systemConfigRepository;
    @Autowired private TemplateSmsRepository templateSmsRepository;
    @Autowired private TemplateEmailRepository templateEmailRepository;
    @Autowired private PortalConfigRepository portalConfigRepository;
    @Autowired private DomainRepository domainRepository;

    /**
     * Base64 logo used in emails when the portal logo URL is a relative "../" path.
     */
    @Value("${default.logo.image.base64.value}")
    private String defaultImage;

    /**
     * Returns true only when this call attempted a send. It returns false when the notice is null
     * or already complete, when no send is due or none are left, or when a step threw. Channel
     * failures do not change the result.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    public Boolean notice(Notice notice){
        Boolean flag = false;
        if(notice == null){
            return flag;
        }
        if(notice.getSendComplete() == 1){
            return flag;
        }
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            JSONArray jsona = new JSONArray();
            // sendRecord is a JSON array of "yyyy-MM-dd HH:mm:ss" send times; an empty record
            // means the first send goes out at once.
            if(StringUtils.isEmpty(notice.getSendRecord())){
                jsona.add(sdf.format(new Date()));
                flag = true;
            }else{
                jsona = JSONArray.fromObject(notice.getSendRecord());
                // This check runs before a new time is appended, so a notice that already reached
                // sendTimes is closed and saved without sending.
                if(jsona.size() >= notice.getSendTimes()){
                    //已发送次数达到发送次数，不再发送
                    notice.setSendComplete(1);
                    noticeRepository.save(notice);
                    return flag;
                }
                Calendar cal = Calendar.getInstance();
                // The next send is due sendCycle hours after the last recorded time. For example,
                // with a last entry at 08:00 and a cycle of 2, calls are skipped until 10:00.
                // Nothing is saved on this early return.
                cal.setTime(sdf.parse(jsona.getString(jsona.size()-1)));
                cal.add(Calendar.HOUR, notice.getSendCycle());
                if(cal.getTime().getTime() > new Date().getTime()){
                    //下次发送时间未到
                    return flag;
                }

                jsona.add(sdf.format(new Date()));
                flag = true;
            }
            // The new time is recorded before the channels run, so a failed SMS or email still
            // counts as one of the sendTimes attempts.
            notice.setSendRecord(jsona.toString());
            if(flag){
                // sendType is a JSON array of channel codes. Only string entries "1" (SMS) and "2"
                // (email) are acted on, and each needs a non-empty phone or email.
                for(Object o : JSONArray.fromObject(notice.getSendType())){
                    if("1".equals(o)){
                        //短信
                        if(!StringUtils.isEmpty(notice.getPhone())){
                            try{
                                aliyunSendSms(notice);
                            }catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    }else if("2".equals(o)){
                        //邮件
                        if(!StringUtils.isEmpty(notice.getEmail())){
                            try{
                                sendSmtpEmail(notice);
                            }catch (Exception e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    }
                }
            }
            // This re-check after appending lets the send that reaches the limit also close the
            // notice; with sendTimes 3, the third recorded time sets sendComplete to 1.
            if(jsona.size() >= notice.getSendTimes()){
                //已发送次数达到发送次数，不再发送
                notice.setSendComplete(1);
            }
            notice.setUpdatedAt(new Date());
            noticeRepository.save(notice);
        }catch (Exception e) {
            logger.error(e.getMessage(), e);
            flag = false;
        }
        return flag;
    }

    /**
     * 邮件发送
     * @param notice
     */
    @SuppressWarnings({"rawtypes","unchecked"})
    public void sendSmtpEmail(Notice notice){
        SystemConfig smtpEmail = systemConfigRepository.findByConfigName("NOTICE_SMTP_EMAIL");
        SystemConfig smtpHost = systemConfigRepository.findByConfigName("NOTICE_SMTP_HOST");
        SystemConfig smtpPort = systemConfigRepository.findByConfigName("NOTICE_SMTP_PORT");
        SystemConfig smtpPwd = systemConfigRepository.findByConfigName("NOTICE_SMTP_PWD");
        SystemConfig platform = systemConfigRepository.findByConfigName("PLATFORM");
        PortalConfig img = portalConfigRepository.findTopByRemark("门户首页导航logo");
        // Uses the first entry of the logo's JSON URL array. A "../" path becomes the configured
        // default image. An "http" URL goes through imageUtil.imgToBase64. An "/ai-pic" path is
        // prefixed with the minioUrl of the first domain found with deleted 0 and status 1, then
        // converted the same way. Any other value is used unchanged.
        String imgUrl = JSONArray.fromObject(img.getLogoUrl()).getString(0);
        if(imgUrl.startsWith("../")){
            imgUrl = defaultImage;
        }else if (imgUrl.startsWith("http")){
            imgUrl = imageUtil.imgToBase64(imgUrl);
        }else if (imgUrl.startsWith("/ai-pic")){
            List<Domain> domains = domainRepository.findByDeletedAndStatus(0,1);
            imgUrl = imageUtil.imgToBase64(FactoryCollection.minioUrl(domains.get(0).getId())+imgUrl);
        }
        // sendContent must hold an "email" object with a templateName that names a TemplateEmail
        // row, plus a param object of placeholder values.
        JSONObject email = JSONObject.fromObject(notice.getSendContent()).getJSONObject("email");
        // The type-0 template is the outer layout; the named template supplies the title and body
        // placed into its %title% and %content% slots.
        TemplateEmail temp = templateEmailRepository.findTopByType(0);
        TemplateEmail tempContent = templateEmailRepository.findByTemplateName(email.getString("templateName"));
        //补充标题
        String title = tempContent.getTemplateTitle().replaceAll("%platform%", platform.getConfigValue());
        JSONObject param = email.getJSONObject("param");
        // The body is inserted before the param loop, so placeholders inside it are replaced too;
        // with param {"code":"1234"}, a body "Code: %code%" ends as "Code: 1234".
        String content = temp.getTemplateContent().replaceAll("%img%", imgUrl)
                .replaceAll("%title%", title)
                .replaceAll("%content%", tempContent.getTemplateContent())
                .replaceAll("%platform%", platform.getConfigValue());
        for(Object o : param.keySet()){
            content = content.replaceAll("%"+o+"%", param.getString(o+""));
        }
        // Above, the title received only %platform%, so param values are applied to it when any %
        // remains.
        if(title.contains("%")){
            for(Object o : param.keySet()){
                title = title.replaceAll("%"+o+"%", param.getString(o+""));
            }
        }
        Map<String,String> map01 = new HashMap<String, String>();
        map01.put("sendEmail", notice.getEmail());
        map01.put("subject", title);
        map01.put("content", content);
        List<Map<String,String>> list = new ArrayList<Map<String,String>>();
        list.add(map01);

        try {
            // The stored SMTP password is decrypted just before use. A MessagingException is only
            // printed, not thrown, so notice() sees no failure.
            new SmtpSendMail().sendMail(list
                    , smtpHost.getConfigValue()
                    , smtpEmail.getConfigValue()
                    , SecurityUtil.decrypt(smtpPwd.getConfigValue())
                    , smtpPort.getConfigValue());
        } catch (MessagingException e) {
            e.printStackTrace();
        }

    }


    /**
     * 阿里云短信发送
     *
     * @param notice
     */
    public void aliyunSendSms(Notice notice){
        AliyunSms sms = new AliyunSms();
        // sendContent must hold a "phone" object whose templateCode and param string are passed to
        // AliyunSms.sendSms along with the configured key pair and signature.
        SystemConfig accesskey_id = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID");
        SystemConfig accesskey_secret = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_SECRET");
        SystemConfig smssign = systemConfigRepository.findByConfigName("NOTICE_SMS_SMSSIGN");
        JSONObject phone = JSONObject.fromObject(notice.getSendContent()).getJSONObject("phone");
        logger.info("aliyunSendSms phone = " + notice.getPhone());
        // Every exception is printed and swallowed here, so notice() never sees an SMS failure.
        try {
            sms.sendSms(accesskey_id.getConfigValue(), accesskey_secret.getConfigValue()
                    , notice.getPhone(), smssign.getConfigValue()
                    , phone.getString("templateCode")
                    , phone.getString("param"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins appSecret, nonce and curTime in that order, hashes the result with the JDK "SHA"
     * algorithm (SHA-1) and returns 40 lowercase hex characters.
     */
    public String getCheckSum(String appSecret, String nonce, String curTime) {
        return encode("SHA",appSecret + nonce + curTime);

    }

    private static String encode(String algorithm, String value) {
        if (value == null) {
            return null;
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently on machines with different defaults.
            messageDigest.update(value.getBytes());
            return getFormattedText(messageDigest.digest());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String getFormattedText(byte[] bytes) {
        int len = bytes.length;
        StringBuilder buf = new StringBuilder(len * 2);
        for (int j = 0; j < len; j++) {
            // Each byte gives two hex digits, high nibble first. The & 0x0f masks off sign
            // extension, so byte -85 (0xab) yields 'a' then 'b'.
            buf.append(HEX_DIGITS[(bytes[j] >> 4) & 0x0f]);
            buf.append(HEX_DIGITS[bytes[j] & 0x0f]);
        }
        return buf.toString();
    }

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 短信模板创建
     * @param accesskey_id
     * @param accesskey_secret
     * @param platform
     * @throws InterruptedException
     * @throws ExecutionException
     */
    @Async
    public void createAliyunTemplateCode(String accesskey_id, String accesskey_secret, String platform) throws InterruptedException, ExecutionException {
        AliyunSms sms = new AliyunSms();
        // Type-0 local templates are loaded before the sync, so the type 2 and type 1 rows saved
        // below are not in this list.
        List<TemplateSms> listTemplate = templateSmsRepository.findByType(0);

        //同步已存在模板
        Boolean flag = true;
        Integer i = 1;
        while(flag){
            // Reads the account's templates 50 per page, starting at page 1. The loop stops at the
            // first page whose Gson-serialized response lacks smsTemplateList, or after page 51.
            QuerySmsTemplateListResponseBody querySmsTemplate = sms.QuerySmsTemplateList(accesskey_id, accesskey_secret, i, 50);
            if(JSONObject.fromObject(new Gson().toJson(querySmsTemplate)).containsKey("smsTemplateList")){
                JSONArray querySmsTemplateJson = JSONObject.fromObject(new Gson().toJson(querySmsTemplate)).getJSONArray("smsTemplateList");

                for(Object obj : querySmsTemplateJson){
                    JSONObject jsono = JSONObject.fromObject(obj);
                    // Only the four fixed verification-code template names fall through to be
                    // saved. The empty branches mark a match, and any other name is skipped.
                    if("登录确认验证码".equals(jsono.getString("templateName"))){
                    }else if("用户注册验证码".equals(jsono.getString("templateName"))){
                    }else if("修改密码验证码".equals(jsono.getString("templateName"))){
                    }else if("信息变更验证码".equals(jsono.getString("templateName"))){
                    }else{
                        continue;
                    }
                    TemplateSms temp = new TemplateSms();
                    temp.setAccessKeyId(accesskey_id);
                    temp.setCreatedAt(new Date());
                    temp.setRemark(jsono.getString("templateName"));
                    temp.setTemplateCode(jsono.getString("templateCode"));
                    temp.setTemplateName(jsono.getString("templateName"));
                    temp.setTemplateType(jsono.getInt("templateType"));
                    // Type 2 marks a template copied from the account; rows are inserted without
                    // looking for earlier copies.
                    temp.setType(2);
                    temp.setDeleted(0);
                    templateSmsRepository.save(temp);
                }
            }else{
                flag = false;
            }
            if(i > 50){
                flag = false;
            }
            i++;
        }

        for (TemplateSms template : listTemplate) {
            logger.info("templateId = " + template.getId());
            // The ##platform## placeholder in each local template is filled with the given
            // platform name before submission.
            String content = template.getTemplateContent().replaceAll("##platform##", platform);
            AddSmsTemplateResponseBody resp = sms.AddSmsTemplate(accesskey_id, accesskey_secret,
                    template.getTemplateType(),
                    template.getTemplateName(), content,
                    template.getRemark());
            JSONObject json = JSONObject.fromObject(new Gson().toJson(resp));
            logger.info("resp = " + json.toString());
            // Only an "OK" code creates a type-1 row, which holds the returned templateCode and
            // points to its source through parentTemplate. Other responses are only logged.
            if("OK".equals(json.getString("code"))){
                TemplateSms temp = new TemplateSms();
                temp.setAccessKeyId(accesskey_id);
                temp.setCreatedAt(new Date());
                temp.setRemark(template.getRemark());
                temp.setTemplateCode(json.getString("templateCode"));
                temp.setTemplateName(template.getTemplateName());
                temp.setTemplateType(template.getTemplateType());
                temp.setParentTemplate(template);
                temp.setType(1);
                temp.setDeleted(0);
                templateSmsRepository.save(temp);
            }
        }
    }
}
