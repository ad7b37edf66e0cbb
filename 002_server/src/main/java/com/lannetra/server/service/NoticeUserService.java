/*
 * Turns platform events into notifications: channel requests (Notice) handed to NoticeService for
 * phone or email delivery, and in-app account notices (AccountNoticePush) saved directly. Channel
 * methods first read a system config value (NOTICE_SEND_MGR for managers, NOTICE_SEND_USER for
 * users) and treat it as a set of flags by substring: "1" enables phone messages, "2" enables
 * email. Each Notice carries a JSON send content with a "type" label plus optional "email" and
 * "phone" objects, each holding a templateName, a "param" map and, for phone, a templateCode
 * looked up under the configured SMS access key. In-app notices store bilingual JSON content with
 * "zh" and "en" texts resolved from the MessageSource for fixed locales.
 */
package com.lannetra.server.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.lannetra.server.dao.AccountNoticePushRepository;
import com.lannetra.server.dao.MgrUserRepository;
import com.lannetra.server.dao.NoticeRepository;
import com.lannetra.server.dao.PortalConfigRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.TemplateSmsRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.AccountNoticePush;
import com.lannetra.server.entity.MgrUser;
import com.lannetra.server.entity.Notice;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.TemplateSms;
import com.lannetra.server.entity.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.AllArgsConstructor;
import net.sf.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Lombok builds a constructor over all nine final fields, so Spring injects every repository and
 * service through it; the static logger and formatter are not part of it.
 */
@Component
@AllArgsConstructor
public class NoticeUserService {
	final SystemConfigRepository systemConfigRepository;
    final MgrUserRepository mgrUserRepository;
	final NoticeRepository noticeRepository;
	final PortalConfigRepository portalConfigRepository;
	final MessageSource messageSource;
	final AccountNoticePushRepository accountNoticePushRepository ;
	final UserRepository userRepository ;
	final NoticeService noticeService ;
	final TemplateSmsRepository templateSmsRepository ;

	/**
	 * Resolves a message key without passing a locale; with no default message, a missing key
	 * makes MessageSource throw rather than return null.
	 */
	private String message(String key,String... args) {
		return messageSource.getMessage(key, args, null);
	}
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	private static final Logger logger = LoggerFactory.getLogger(NoticeUserService.class);

	/**
	 * Notifies every manager whose active and notice status are both 1 that an environment awaits
	 * review; type 0 selects the creation-review label and template, any other value the
	 * scaling-review ones.
	 */
	public void send(Integer type,String name,User user) {

        // A missing config row or an empty value disables manager notifications entirely.
        SystemConfig notice_send_mgr = systemConfigRepository.findByConfigName("NOTICE_SEND_MGR");

        if(notice_send_mgr==null || Strings.isNullOrEmpty(notice_send_mgr.getConfigValue())){
            return ;
        }
        String sendMgr  = notice_send_mgr.getConfigValue();

        if(sendMgr == null || sendMgr.isEmpty()){
            return  ;
        }
        boolean message = false ;
        boolean email = false ;
        // Flags are found by substring, so "1", "12" and "1,2" all enable phone, and a value
        // containing neither digit ends the call here before any manager lookup.
        if(sendMgr.contains("1")){
            message = true ;
        }
        if(sendMgr.contains("2")){
            email = true ;
        }

        if(false == message && false == email){
            return  ;
        }

        List<MgrUser> users = mgrUserRepository.findByActiveAndNoticeStatus(1,1);

        if(null == users || users.isEmpty()){
            return ;
        }

        // The channel list is shared by every manager's notice; with both channels on it
        // serialises as ["1","2"].
        JSONArray sendType = new JSONArray();
        if(message){
            sendType.add("1") ;
        }
        if(email){
            sendType.add("2") ;
        }

        // The try wraps the whole loop, so an exception for one manager is logged and the managers
        // after it get no notice.
        try{
            for(MgrUser mgr:users){
                Notice notice = new Notice();
                notice.setSendType(String.valueOf(sendType));
                JSONObject json = new JSONObject();
                // A null type fails unboxing here and ends up in the catch below.
                json.put("type",type==0? "创建环境待审核":"环境资源扩缩容待审核") ;

                // The email part gets an empty param map: the review templates take no parameters
                // from this code.
                if(email){
                    notice.setEmail(mgr.getEmail());

                    JSONObject jsonEmail = new JSONObject();
                    jsonEmail.put("templateName",type==0? "resource_to_be_audited":"resource_scale_audited");

                    Map<String,String> map = new HashMap<>();
                    jsonEmail.put("param",map);

                    json.put("email",jsonEmail);
                }
                if(message){
                    notice.setPhone(mgr.getTel());
                    JSONObject jsonPhone = new JSONObject();
                    // Phone and email use the same template name, chosen by type in the same way.
                    String templateName = type==0? "resource_to_be_audited":"resource_scale_audited" ;
                    jsonPhone.put("templateName",templateName);

                    // The SMS template is looked up per manager: the access key from
                    // NOTICE_SMS_ACCESSKEY_ID plus the template name, restricted to rows with
                    // deleted 0; if the key or template is absent the phone part is sent without a
                    // templateCode.
                    SystemConfig accesskeyId = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID");
                    if(accesskeyId != null && accesskeyId.getConfigValue() != null){
                        TemplateSms smsTemplateCode = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(accesskeyId.getConfigValue(), templateName, 0) ;
                        if(smsTemplateCode != null){
                            jsonPhone.put("templateCode",smsTemplateCode.getTemplateCode());
                        }
                    }

                    Map<String,String> map = new HashMap<>();
                    jsonPhone.put("param",map);

                    json.put("phone",jsonPhone);
                }
                // With both channels the content looks like
                // {"type":label,"email":{"templateName":"resource_to_be_audited","param":{}},"phone":{"templateName":...,"templateCode":...,"param":{}}}.
                notice.setSendContent(json.toString());
                notice.setUser(user);
                notice.setName(name);
                // Every notice starts with a send count of 1 and a completion flag of 0.
                notice.setSendTimes(1);
                notice.setSendComplete(0);
                notice.setCreatedAt(new Date());
                noticeService.notice(notice) ;
            }
        }catch (Exception e){
            logger.error(e.getLocalizedMessage(),e);
        }
	}

	/**
	 * Invites a user to a department: the in-app invitation is always saved first, and only then
	 * is the user config checked for an optional invitation email.
	 */
	public void sendInvite(User user,OrgConfigDepartment department,User adminUser,String linkurl) {

		JSONObject noticeContentJsonObject = new JSONObject();

        // Both texts embed the link as an HTML anchor whose href and visible text are the same
        // URL; the English text adds a space after the admin's name, the Chinese one does not.
        noticeContentJsonObject.put("zh", adminUser.getName() + messageSource.getMessage("msg.notice.title",null, Locale.CHINA) + department.getName() + " ，" + messageSource.getMessage("msg.notice.content",null, Locale.CHINA)+"~\n<a href=\""+linkurl+"\" target=\"_blank\" style=\"color:#00ebf6\">"+linkurl+"</a>");
        noticeContentJsonObject.put("en", adminUser.getName()+" " + messageSource.getMessage("msg.notice.title",null, Locale.US) + department.getName() + " ，" + messageSource.getMessage("msg.notice.content",null, Locale.US)+"~\n<a href=\""+linkurl+"\" target=\"_blank\" style=\"color:#00ebf6\">"+linkurl+"</a>");

        String noticeContent = noticeContentJsonObject.toString();

		AccountNoticePush noticePush = new AccountNoticePush();
		noticePush.setContent(noticeContent);
		// The department must have an org config, or this line throws before anything is saved.
		noticePush.setOrganization(department.getOrgConfig().getOrganization());
		noticePush.setUser(user);
		// State 0, deleted 0 and type 0 mark an unread department notice; pushNotice uses type 1
		// for system notices.
		noticePush.setState(0);
		noticePush.setDepartment(department);
		noticePush.setDeleted(0);
		noticePush.setCreatedAt(new Date());
		noticePush.setCreator(adminUser.getUsername());
		noticePush.setType(0);
		accountNoticePushRepository.save(noticePush);

		// Only the email flag is read here, so a "1" in NOTICE_SEND_USER has no effect on
		// invitations.
		SystemConfig notice_send_mgr = systemConfigRepository.findByConfigName("NOTICE_SEND_USER");

		if(notice_send_mgr==null || Strings.isNullOrEmpty(notice_send_mgr.getConfigValue())){
			return ;
		}
		String sendMgr  = notice_send_mgr.getConfigValue();
		if(sendMgr == null || sendMgr.isEmpty()){
			return  ;
		}
		boolean emailState = false ;
		if(sendMgr.contains("2")){
			emailState = true ;
		}
		if(false == emailState){
			return  ;
		}

		// A null email skips the mail silently; an empty string still passes this check.
		String email = user.getEmail();
		if(email != null){
			Notice notice = new Notice();
			List<String> list = new ArrayList<>();
			list.add("2");
			// The single-element list serialises as ["2"], the email-only channel list.
			notice.setSendType(JSONArray.fromObject(list).toString()) ;

			JSONObject json = new JSONObject();
			json.put("type","部门邀请") ;

			JSONObject jsonEmail = new JSONObject();
			jsonEmail.put("templateName","invitation_join_deptment");

			Map<String,String> map = new HashMap<>();
			// The invitation template receives the admin's display name, the department name and
			// the link under keys admin, department and url.
			map.put("admin",adminUser.getName());
			map.put("department",department.getName());
			map.put("url",linkurl);
			jsonEmail.put("param",map);
			json.put("email",jsonEmail);

			notice.setSendContent(json.toString());
			notice.setUser(user);
			notice.setName(user.getUsername());
			notice.setSendTimes(1);
			notice.setEmail(email);
			notice.setSendComplete(0);
			notice.setCreatedAt(new Date());
			noticeService.notice(notice) ;
		}
	}

	/**
	 * Saves an in-app notice that someone joined (type 0) or left (type 1) a department; any other
	 * type returns before anything is stored, and a null type throws on unboxing.
	 */
	public void sendMemberChange(Integer type,String username,User user,OrgConfigDepartment department) {

		String noticeContent = null;

		JSONObject noticeContentJsonObject = new JSONObject();
		if(type == 0){
			// Text is the username, the localised verb phrase, then the department name, e.g. "u1
			// <joined-text> ops 。".
			noticeContentJsonObject.put("zh", username+" "+ messageSource.getMessage("msg.notice.join",null, Locale.CHINA) + " " + department.getName() + " 。");
			noticeContentJsonObject.put("en", username+" "+ messageSource.getMessage("msg.notice.join",null, Locale.US) + " " + department.getName() + " 。");

			noticeContent = noticeContentJsonObject.toString();
		}else if(type == 1){
			noticeContentJsonObject.put("zh", username+" "+ messageSource.getMessage("msg.notice.quit",null, Locale.CHINA) + " " + department.getName() + " 。");
			noticeContentJsonObject.put("en", username+" "+ messageSource.getMessage("msg.notice.quit",null, Locale.US) + " " + department.getName() + " 。");

			noticeContent = noticeContentJsonObject.toString();
		}else{
			return ;
		}

		AccountNoticePush noticePush = new AccountNoticePush();
		noticePush.setContent(noticeContent);
		noticePush.setOrganization(department.getOrgConfig().getOrganization());
		noticePush.setUser(user);
		noticePush.setState(0);
		noticePush.setDepartment(department);
		noticePush.setDeleted(0);
		noticePush.setCreatedAt(new Date());
		// The creator label is resolved through message(), with no locale, while the content texts
		// use explicit Chinese and US locales.
		noticePush.setCreator(message("msg.system"));
		noticePush.setType(0);
		accountNoticePushRepository.save(noticePush);
	}
	/**
	 * Saves an in-app notice that a member was removed, built from one localised template per
	 * language.
	 */
	public void sendMemberRemove(String adminName,String username,User user,OrgConfigDepartment department) {

		String noticeContent = null;

		JSONObject noticeContentJsonObject = new JSONObject();
		// Each replace swaps every occurrence of its placeholder; a template "#username# removed
		// from #department#" with username u1 and department ops gives "u1 removed from ops". A
		// null username or admin name makes String.replace throw.
		noticeContentJsonObject.put("zh", messageSource.getMessage("msg.notice.content.quit",null, Locale.CHINA).replace("#username#", username).replace("#adminname#", adminName).replace("#department#", department.getName()));
		noticeContentJsonObject.put("en", messageSource.getMessage("msg.notice.content.quit",null, Locale.US).replace("#username#", username).replace("#adminname#", adminName).replace("#department#", department.getName()));
		noticeContent = noticeContentJsonObject.toString();

		AccountNoticePush noticePush = new AccountNoticePush();
		noticePush.setContent(noticeContent);
		noticePush.setOrganization(department.getOrgConfig().getOrganization());
		noticePush.setUser(user);
		noticePush.setState(0);
		noticePush.setDepartment(department);
		noticePush.setDeleted(0);
		noticePush.setCreatedAt(new Date());
		noticePush.setCreator(message("msg.system"));
		noticePush.setType(0);
		accountNoticePushRepository.save(noticePush);
	}

	/**
	 * Sends an email-only notice to a member about a department change; type 0 selects the
	 * department-deletion label and template, any other value the member-removal ones.
	 */
	public void sendMemberEmail(Integer type,User user,OrgConfigDepartment department,User admin) {
		SystemConfig notice_send_mgr = systemConfigRepository.findByConfigName("NOTICE_SEND_USER");

		if(notice_send_mgr==null || Strings.isNullOrEmpty(notice_send_mgr.getConfigValue())){
			return ;
		}
		String sendMgr  = notice_send_mgr.getConfigValue();
		if(sendMgr == null || sendMgr.isEmpty()){
			return  ;
		}
		boolean emailState = false ;
		if(sendMgr.contains("2")){
			emailState = true ;
		}
		// Without the "2" flag in NOTICE_SEND_USER no email is queued; nothing in-app is written
		// by this method.
		if(false == emailState){
			return  ;
		}

		String email = user.getEmail();
		if(email != null){
			Notice notice = new Notice();
			List<String> list = new ArrayList<>();
			list.add("2");
			notice.setSendType(JSONArray.fromObject(list).toString()) ;

			JSONObject json = new JSONObject();
			//0删除部门 1移除成员
			json.put("type",type == 0? "删除部门":"移除部门") ;

			JSONObject jsonEmail = new JSONObject();
			jsonEmail.put("templateName",type == 0? "delete_depment":"remove_deptment");

			Map<String,String> map = new HashMap<>();
			// The template gets both the admin's login name (admin) and display name (adminname),
			// plus the department name.
			map.put("admin",admin.getUsername());
			map.put("adminname",admin.getName());
			map.put("department",department.getName());
			jsonEmail.put("param",map);
			json.put("email",jsonEmail);

			notice.setSendContent(json.toString());
			notice.setUser(user);
			notice.setName(user.getUsername());
			notice.setSendTimes(1);
			notice.setEmail(email);
			notice.setSendComplete(0);
			notice.setCreatedAt(new Date());
			noticeService.notice(notice) ;
		}
	}

	/**
	 * Saves a titled in-app notice of type 1 with no organization or department, unlike the type 0
	 * department notices above.
	 */
	public void pushNotice(String title,String content,User user) {

		AccountNoticePush accountNoticePush = new AccountNoticePush();
		accountNoticePush.setTitle(title);
		accountNoticePush.setContent(content);
		accountNoticePush.setUser(user);
		accountNoticePush.setState(0);
		accountNoticePush.setDeleted(0);
		accountNoticePush.setCreatedAt(new Date());
		// Same resolution as message("msg.system"): no locale and no arguments.
		accountNoticePush.setCreator(messageSource.getMessage("msg.system",null,null));
		accountNoticePush.setType(1);
		accountNoticePushRepository.save(accountNoticePush);
	}

    /**
     * Queues a phone notice about a training job: type 0 means started, 1 failed, any other value
     * completed; e.g. type 5 picks job_training_complete.
     */
    public void jobMessage(Integer type,User user,String resourceName) {
        SystemConfig notice_send_user = systemConfigRepository.findByConfigName("NOTICE_SEND_USER");

        if(notice_send_user==null || Strings.isNullOrEmpty(notice_send_user.getConfigValue())){
            return ;
        }
        String sendUser  = notice_send_user.getConfigValue();

        if(sendUser == null || sendUser.isEmpty()){
            return  ;
        }
        boolean message = false ;
        boolean email = false ;
        // The call goes on if either flag is present, so a value of just "2" still reaches the
        // notice below.
        if(sendUser.contains("1")){
            message = true ;
        }
        if(sendUser.contains("2")){
            email = true ;
        }

        if(false == message && false == email){
            return  ;
        }
        // Only "1" can enter this channel list; with a config of "2" the list serialises as [].
        JSONArray sendType = new JSONArray();
        if(message){
            sendType.add("1") ;
        }

        String typeName ;
        String templateName ;
        if(type==0){
            typeName = "训练任务训练开始" ;
            templateName = "job_training_start" ;
        }else if(type==1){
            typeName = "训练任务训练失败" ;
            templateName = "job_training_fail" ;
        }else{
            typeName = "训练任务训练完成" ;
            templateName = "job_training_complete" ;
        }

        Notice notice = new Notice();
        notice.setSendType(String.valueOf(sendType));
        JSONObject json = new JSONObject();
        json.put("type",typeName) ;

            // The number comes from the user's phone field, where send() uses the manager's tel
            // field.
            notice.setPhone(user.getPhone());
            JSONObject jsonPhone = new JSONObject();

            jsonPhone.put("templateName",templateName);

            // Same SMS template lookup as in send(): access key from NOTICE_SMS_ACCESSKEY_ID,
            // matching name, deleted 0, and no templateCode when either is missing.
            SystemConfig accesskeyId = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID");
            if(accesskeyId != null && accesskeyId.getConfigValue() != null){
                TemplateSms smsTemplateCode = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(accesskeyId.getConfigValue(), templateName, 0) ;
                if(smsTemplateCode != null){
                    jsonPhone.put("templateCode",smsTemplateCode.getTemplateCode());
                }
            }

            Map<String,String> map = new HashMap<>();
            // The SMS template gets the resource name under the key resourceName; it is also used
            // as the notice name below.
            map.put("resourceName",resourceName) ;
            jsonPhone.put("param",map);

            json.put("phone",jsonPhone);

        notice.setSendContent(json.toString());
        notice.setUser(user);
        notice.setName(resourceName);
        notice.setSendTimes(1);
        notice.setSendComplete(0);
        notice.setCreatedAt(new Date());
        // No exception handling here: a repository or NoticeService failure propagates to the
        // caller.
        noticeService.notice(notice) ;
    }
    /**
     * Same flow as jobMessage for a hyperparameter-tuning experiment: type 0 picks
     * experiment_running_start, 1 experiment_running_fail, anything else
     * experiment_running_complete.
     */
    public void automlMessage(Integer type,User user,String resourceName) {
        SystemConfig notice_send_user = systemConfigRepository.findByConfigName("NOTICE_SEND_USER");

        if(notice_send_user==null || Strings.isNullOrEmpty(notice_send_user.getConfigValue())){
            return ;
        }
        String sendUser  = notice_send_user.getConfigValue();

        if(sendUser == null || sendUser.isEmpty()){
            return  ;
        }
        boolean message = false ;
        boolean email = false ;
        if(sendUser.contains("1")){
            message = true ;
        }
        if(sendUser.contains("2")){
            email = true ;
        }

        if(false == message && false == email){
            return  ;
        }
        // As in jobMessage, the list holds "1" only when phone messages are on, so a "2"-only
        // config yields [].
        JSONArray sendType = new JSONArray();
        if(message){
            sendType.add("1") ;
        }

        String typeName ;
        String templateName ;
        if(type==0){
            typeName = "超参调优试验开始运行" ;
            templateName = "experiment_running_start" ;
        }else if(type==1){
            typeName = "超参调优试验运行失败" ;
            templateName = "experiment_running_fail";
        }else{
            typeName = "超参调优试验运行完成" ;
            templateName = "experiment_running_complete" ;
        }

        Notice notice = new Notice();
        notice.setSendType(String.valueOf(sendType));
        JSONObject json = new JSONObject();
        json.put("type",typeName) ;

        // The phone part is filled from the user's phone field and the resource name, whichever
        // flags were set.
        notice.setPhone(user.getPhone());
        JSONObject jsonPhone = new JSONObject();

        jsonPhone.put("templateName",templateName);

        SystemConfig accesskeyId = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID");
        if(accesskeyId != null && accesskeyId.getConfigValue() != null){
            TemplateSms smsTemplateCode = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(accesskeyId.getConfigValue(), templateName, 0) ;
            if(smsTemplateCode != null){
                jsonPhone.put("templateCode",smsTemplateCode.getTemplateCode());
            }
        }

        Map<String,String> map = new HashMap<>();
        map.put("resourceName",resourceName) ;
        jsonPhone.put("param",map);

        json.put("phone",jsonPhone);

        // The resulting content looks like
        // {"type":label,"phone":{"templateName":...,"templateCode":...,"param":{"resourceName":...}}}.
        notice.setSendContent(json.toString());
        notice.setUser(user);
        notice.setName(resourceName);
        notice.setSendTimes(1);
        notice.setSendComplete(0);
        notice.setCreatedAt(new Date());
        noticeService.notice(notice) ;
    }
}
