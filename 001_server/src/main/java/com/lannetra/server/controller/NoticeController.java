/*
 * Serves the admin REST endpoints for notification settings: it reads and writes the email and SMS
 * notice rows in the system config table, sends a test email, and starts SMS template creation
 * when a new access key is saved. The NOTICE_SEND_USER and NOTICE_SEND_MGR rows are shared by both
 * channels: a "2" in the value turns email on and a "1" turns SMS on, so each handler edits only
 * its own digit. Every handler catches its exceptions and reports the outcome through the response
 * code: 0 for success and 1 for failure, or 3 when the test mail fails during sending.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.SecurityUtil;
import com.lannetra.server.common.imageUtil;
import com.lannetra.server.common.mail.SmtpSendMail;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.PortalConfigRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.TemplateEmailRepository;
import com.lannetra.server.dao.TemplateSmsRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.PortalConfig;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.TemplateEmail;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.request.EditNoticeRequest;
import com.lannetra.server.model.request.EditNoticeSmsRequest;
import com.lannetra.server.model.response.NoticeResponse;
import com.lannetra.server.model.response.NoticeSmsResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.NoticeService;
import com.lannetra.server.utils.LogUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 通知信息控制器
 *
 */
@RestController
@Api(description = "配置管理-通知系统")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class NoticeController extends BaseController {


    /**
     * Passed to LogUtil.exception in every catch block, so failures are logged here before the
     * error code is returned.
     */
    private final static Logger logger = Logger.getLogger(NoticeController.class);
    /**
     * Prefix shared by all four routes: /email (GET and PUT), /testsmtp, and /sms (GET and PUT).
     */
    public static final String BASE_PATH = "/v1.1/mgr/notice";

	@Autowired
	private SystemConfigRepository systemConfigRepository;
	@Autowired
    private TemplateSmsRepository templateSmsRepository;
	@Autowired
    private TemplateEmailRepository templateEmailRepository;
	@Autowired
    private PortalConfigRepository portalConfigRepository;
	@Autowired
    private DomainRepository domainRepository;
	@Autowired
    private NoticeService noticeService;
	@Autowired
	private MessageUtil messageUtil;
	/**
	 * Base64 logo that testSmtp uses when the configured logo URL is a relative "../" path.
	 */
	@Value("${default.logo.image.base64.value}")
    private String defaultImage;
	
	/**
     * 获取邮件通知设置
     *
     * @return
     */
	@RequiresPermissions("user:selectnotice")
    @RequestMapping(value = BASE_PATH + "/email", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取邮件通知设置", notes = "")
    public NoticeResponse getNotice(HttpServletRequest request) {
    	NoticeResponse res = new NoticeResponse();
        try {
        	// The flag is a substring test, not a list parse: "1,2" gives true, "1" gives false. A
        	// missing config row makes getConfigValue throw, which ends in code 1.
        	String sendUser = systemConfigRepository.findByConfigName("NOTICE_SEND_USER").getConfigValue();
        	if(sendUser.contains("2")) {
        		res.setNoticeSendUser(true);
        	}
        	else {
        		res.setNoticeSendUser(false);
        	}
        	String sendMgr = systemConfigRepository.findByConfigName("NOTICE_SEND_MGR").getConfigValue();
        	if(sendMgr.contains("2")) {
        		res.setNoticeSendMgr(true);
        	}
        	else {
        		res.setNoticeSendMgr(false);
        	}
        	// The four SMTP values are copied as stored, except the password, which is stored
        	// encrypted and is decrypted here so the form shows plain text.
        	res.setSmtpEmail(systemConfigRepository.findByConfigName("NOTICE_SMTP_EMAIL").getConfigValue());
        	res.setSmtpHost(systemConfigRepository.findByConfigName("NOTICE_SMTP_HOST").getConfigValue());
        	res.setSmtpPort(systemConfigRepository.findByConfigName("NOTICE_SMTP_PORT").getConfigValue());
        	res.setSmtpPwd(SecurityUtil.decrypt(systemConfigRepository.findByConfigName("NOTICE_SMTP_PWD").getConfigValue()));
        	res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.noticecontroller.get.error"));
        }
        return res;
    }

    /**
     * 更新邮件通知设置
     *
     * @param req
     * @return
     */
    @RequiresPermissions("user:editnotice")
    @RequestMapping(value = BASE_PATH + "/email", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "更新邮件通知设置", notes = "")
    public ResultResponse editNotice(@RequestBody EditNoticeRequest req, HttpServletRequest request) {
    	ResultResponse res = new ResultResponse();
    	// Request attributes for the operation log; "result" is set to "true" only at the end of
    	// the success path, so a failed edit never carries it.
    	request.setAttribute("menu", "user:editnotice");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.noticesettings");
        request.setAttribute("param", "");
        StringBuffer user_new = new StringBuffer();
        StringBuffer user_old = new StringBuffer();
        StringBuffer mgr_new = new StringBuffer();
        StringBuffer mgr_old = new StringBuffer();
    	try {
        	SystemConfig sendUser = systemConfigRepository.findByConfigName("NOTICE_SEND_USER");
        	SystemConfig sendMgr = systemConfigRepository.findByConfigName("NOTICE_SEND_MGR");
        	SystemConfig smtpEmail = systemConfigRepository.findByConfigName("NOTICE_SMTP_EMAIL");
        	SystemConfig smtpHost = systemConfigRepository.findByConfigName("NOTICE_SMTP_HOST");
        	SystemConfig smtpPort = systemConfigRepository.findByConfigName("NOTICE_SMTP_PORT");
        	SystemConfig smtpPwd = systemConfigRepository.findByConfigName("NOTICE_SMTP_PWD");
        	
        	// Email is turned on by appending ",2" only if no "2" is present, so repeated saves
        	// don't duplicate it. For example, "1" becomes "1,2" and "" becomes ",2".
        	if(req.getNoticeSendUser()) {
        		if(!sendUser.getConfigValue().contains("2")) {
        			sendUser.setConfigValue(sendUser.getConfigValue()+",2");
        		}
        	}
        	else {
        		// Turning email off removes ",2" first and then any bare "2". For example, "1,2"
        		// becomes "1" and "2" becomes "".
        		sendUser.setConfigValue((sendUser.getConfigValue().replaceAll(",2", "")).replaceAll("2", ""));
        	}
        	if(req.getNoticeSendMgr()) {
        		if(!sendMgr.getConfigValue().contains("2")) {
        			sendMgr.setConfigValue(sendMgr.getConfigValue()+",2");
        		}
        	}
        	else {
        		sendMgr.setConfigValue((sendMgr.getConfigValue().replaceAll(",2", "")).replaceAll("2", ""));
        	}
        	// The SMTP fields are replaced wholesale with the request values, with no merge
        	// against the old ones.
        	smtpEmail.setConfigValue(req.getSmtpEmail());
        	smtpHost.setConfigValue(req.getSmtpHost());
        	smtpPort.setConfigValue(req.getSmtpPort());
        	// The password is encrypted before it is stored, to match the decrypt in getNotice.
        	smtpPwd.setConfigValue(SecurityUtil.encrypt(req.getSmtpPwd()));
        	
        	// All six rows are saved one after another. Any exception before or during these saves
        	// skips the remaining saves and returns code 1.
        	systemConfigRepository.save(sendUser);
        	systemConfigRepository.save(sendMgr);
        	systemConfigRepository.save(smtpEmail);
        	systemConfigRepository.save(smtpHost);
        	systemConfigRepository.save(smtpPort);
        	systemConfigRepository.save(smtpPwd);

            request.setAttribute("content_details_before", "[[msg.operationloginterceptor.2.0.notice.user]]: "+user_old+"%n[[msg.operationloginterceptor.2.0.notice.mgr]]: "+mgr_old);
            request.setAttribute("content_details_after", "[[msg.operationloginterceptor.2.0.notice.user]]: "+user_new+"%n[[msg.operationloginterceptor.2.0.notice.mgr]]: "+mgr_new);
            res.setCode(0);
            request.setAttribute("result", "true");
        	
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.noticecontroller.edit.error"));
        }
        return res;
    }

    /**
    * 测试发送
    *
    * @return
    */
	@RequiresPermissions("user:selectnotice")
   @RequestMapping(value = BASE_PATH + "/testsmtp", method = RequestMethod.GET)
   @Transactional(value = "transactionManager", rollbackFor = Exception.class)
   @ApiOperation(value = "测试发送", notes = "")
   @ApiImplicitParams(value = {@ApiImplicitParam(name = "email", value = "测试发送地址", required = false, dataType = "String")})
   public NoticeResponse testSmtp(@RequestParam(required = false) String email,
		   @RequestParam(required = false) String smtpEmail,
		   @RequestParam(required = false) String smtpHost,
		   @RequestParam(required = false) String smtpPort,
		   @RequestParam(required = false) String smtpPwd,
		   HttpServletRequest request) {
   	// The SMTP server and credentials come from the request parameters rather than from stored
   	// config, so settings can be tested before they are saved; only the recipient, logo, platform
   	// name and templates are read from the database.
   	NoticeResponse res = new NoticeResponse();
       try {
       	// The PLATFORM value fills every %platform% placeholder in both the subject and the body.
       	SystemConfig platform = systemConfigRepository.findByConfigName("PLATFORM");
       	PortalConfig img = portalConfigRepository.findTopByRemark("门户首页导航logo");
       	// The logo URL is the first element of a JSON array held in the portal config row with
       	// that remark. An empty array or a missing row throws, which gives code 1.
       	String imgUrl = JSONArray.fromObject(img.getLogoUrl()).getString(0);
       	// A relative path means no uploaded logo, so the default image is used. Otherwise the
       	// image is fetched from the object-storage URL of the first active, non-deleted domain and
       	// converted to Base64 for embedding.
       	if(imgUrl.startsWith("../")) {
       		imgUrl = defaultImage;
       	}
       	else {
       		List<Domain> domains = domainRepository.findByDeletedAndStatus(0, 1);
       		// If no domain matches, get(0) throws and the request ends with code 1.
       		imgUrl = imageUtil.imgToBase64(FactoryCollection.minioUrl(domains.get(0).getId())+imgUrl);
       	}
       	// temp is the outer layout template (type 0), and tempContent holds the test_smtp subject
       	// and body that fill the layout.
       	TemplateEmail temp = templateEmailRepository.findTopByType(0);
       	TemplateEmail tempContent = templateEmailRepository.findByTemplateName("test_smtp");
       	
       	String title = tempContent.getTemplateTitle().replaceAll("%platform%", platform.getConfigValue());
       	// The order of replacements matters: %content% is inserted before %platform% is replaced,
       	// so any %platform% inside the test_smtp body is also filled in.
       	String content = temp.getTemplateContent().replaceAll("%img%", imgUrl).replaceAll("%title%", title)
       			.replaceAll("%content%", tempContent.getTemplateContent()).replaceAll("%platform%", platform.getConfigValue());
       	
       	// One message map (recipient, subject, HTML body) is wrapped in a one-element list for
       	// SmtpSendMail.
       	Map<String, String> map01 = new HashMap<>();
		map01.put("sendEmail", email);
		map01.put("subject", title);
		map01.put("content", content);
		List<Map<String, String>> list = new ArrayList<>();
		list.add(map01);
		
		// The inner try separates a failed send (code 3, returned at once) from a failure while
		// building the message (code 1 from the outer catch). Both use the same message key.
		try {
			new SmtpSendMail().sendMail(list, smtpHost, smtpEmail, smtpPwd, smtpPort);
        } catch (Exception e) {
            e.printStackTrace();
            res.setCode(3);
            res.setMessage(messageUtil.getMessage("msg.noticecontroller.test.smtp"));
            return res;
        }
       	res.setCode(0);
       } catch (Exception e) {
           LogUtil.exception(logger, e);
           res.setCode(1);
           res.setMessage(messageUtil.getMessage("msg.noticecontroller.test.smtp"));
       }
       return res;
   }
	
	/**
     * 获取短信通知设置
     *
     * @return
     */
    @RequiresPermissions("user:selectnotice")
    @RequestMapping(value = BASE_PATH + "/sms", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取短信通知设置", notes = "")
    public NoticeSmsResponse getNoticeSms(HttpServletRequest request) {
    	// Mirrors getNotice but looks for the SMS digit "1" in the same two shared rows, so "1,2"
    	// turns both channels on.
    	NoticeSmsResponse res = new NoticeSmsResponse();
    	try {
        	String sendUser = systemConfigRepository.findByConfigName("NOTICE_SEND_USER").getConfigValue();
        	if(sendUser.contains("1")) {
        		res.setNoticeSendUser(true);
        	}
        	else {
        		res.setNoticeSendUser(false);
        	}
        	String sendMgr = systemConfigRepository.findByConfigName("NOTICE_SEND_MGR").getConfigValue();
        	if(sendMgr.contains("1")) {
        		res.setNoticeSendMgr(true);
        	}
        	else {
        		res.setNoticeSendMgr(false);
        	}
        	// Access key id, secret and sign are returned as stored, with no decryption step.
        	res.setAccesskeyId(systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID").getConfigValue());
        	res.setAccesskeySecret(systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_SECRET").getConfigValue());
        	res.setSmsSign(systemConfigRepository.findByConfigName("NOTICE_SMS_SMSSIGN").getConfigValue());
        	res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.noticecontroller.get.error"));
        }
        return res;
    }
    
    /**
     * 编辑短信通知
     *
     * @param req
     * @return
     */
    @RequiresPermissions("user:editnotice")
    @RequestMapping(value = BASE_PATH + "/sms", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "更新短信通知设置", notes = "")
    public ResultResponse editNoticeSms(@RequestBody EditNoticeSmsRequest req, HttpServletRequest request) {
    	ResultResponse res = new ResultResponse();
    	request.setAttribute("menu", "user:editnotice");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.noticesettings");
        request.setAttribute("param", "");
        StringBuffer user_new = new StringBuffer();
        StringBuffer user_old = new StringBuffer();
        StringBuffer mgr_new = new StringBuffer();
        StringBuffer mgr_old = new StringBuffer();
    	try {
        	SystemConfig sendUser = systemConfigRepository.findByConfigName("NOTICE_SEND_USER");
        	SystemConfig sendMgr = systemConfigRepository.findByConfigName("NOTICE_SEND_MGR");
        	SystemConfig accesskeyId = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID");
        	SystemConfig accesskeySecret = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_SECRET");
        	SystemConfig smsSign = systemConfigRepository.findByConfigName("NOTICE_SMS_SMSSIGN");
        	
        	// SMS is turned on by prepending "1" only if none is present. For example, ",2"
        	// becomes "1,2" and "2" becomes "12"; the email check still finds its "2" in both.
        	if(req.getNoticeSendUser()) {
        		if(!sendUser.getConfigValue().contains("1")) {
        			sendUser.setConfigValue("1"+sendUser.getConfigValue());
        		}
        	}
        	else {
        		// Turning SMS off removes every "1". For example, "1,2" becomes ",2" and "12"
        		// becomes "2", so the email digit survives.
        		sendUser.setConfigValue(sendUser.getConfigValue().replaceAll("1", ""));
        	}
        	if(req.getNoticeSendMgr()) {
        		if(!sendMgr.getConfigValue().contains("1")) {
        			sendMgr.setConfigValue("1"+sendMgr.getConfigValue());
        		}
        	}
        	else {
        		sendMgr.setConfigValue(sendMgr.getConfigValue().replaceAll("1", ""));
        	}
        	
        	// A template is created only when the access key id actually changes and no
        	// non-deleted SMS template exists yet for the new id (count null or 0). Re-saving the
        	// same key, or switching back to a key that already has templates, creates nothing.
        	Boolean createTemplate = false;
        	// This comparison must run before setConfigValue below overwrites the old id. A null
        	// id in the request throws here and gives code 1.
        	if(!req.getAccesskeyId().equals(accesskeyId.getConfigValue())) {
        		Integer count = templateSmsRepository.countByAccessKeyIdAndDeleted(req.getAccesskeyId(), 0);
        		if(count==null || count==0) {
        			createTemplate = true;
        		}
        	}
        	accesskeyId.setConfigValue(req.getAccesskeyId());
        	accesskeySecret.setConfigValue(req.getAccesskeySecret());
        	smsSign.setConfigValue(req.getSmsSign());
        	
        	systemConfigRepository.save(sendUser);
        	systemConfigRepository.save(sendMgr);
        	systemConfigRepository.save(accesskeyId);
        	systemConfigRepository.save(accesskeySecret);
        	systemConfigRepository.save(smsSign);

            request.setAttribute("content_details_before", "[[msg.operationloginterceptor.2.0.notice.user]]: "+user_old+"%n[[msg.operationloginterceptor.2.0.notice.mgr]]: "+mgr_old);
            request.setAttribute("content_details_after", "[[msg.operationloginterceptor.2.0.notice.user]]: "+user_new+"%n[[msg.operationloginterceptor.2.0.notice.mgr]]: "+mgr_new);
            
            // Template creation runs after the config rows are saved, using the new key pair and
            // the platform name. If it throws, the response is code 1 even though the saves have
            // already been issued.
            if(createTemplate) {
            	SystemConfig platform = systemConfigRepository.findByConfigName("PLATFORM");
            	noticeService.createAliyunTemplateCode(req.getAccesskeyId(), req.getAccesskeySecret(), platform.getConfigValue());
            }
            res.setCode(0);
            request.setAttribute("result", "true");
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.noticecontroller.edit.error"));
        }
        return res;
    }

}
