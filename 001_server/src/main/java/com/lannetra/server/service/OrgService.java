/*
 * Drives the organization expiry lifecycle: reminders before expiry, expiry notices, disabling the
 * organization, reclaiming or deleting department resources, and the Quartz jobs that trigger
 * these steps. Timings come from JSON lists of RecoveryAlarm entries read from system config
 * (ORG-ALARM-TIME for reminders, ORG-DELETE-TIME for expiry and deletion), with built-in defaults
 * supplied through config(). orgRecovery() and orgExpire() scan all undeleted organizations that
 * have an expiry end and act at once. quartzOrg schedules per-organization jobs keyed
 * "ORG_<guid>_..." in group guid, and their data maps carry the same fields that quartz_Recovery
 * and quartz_Expire take as parameters. Repeat notices are avoided by looking up a remark key
 * built from the organization, the alarm hours and the expiry timestamp.
 */
package com.lannetra.server.service;

import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AccountNoticePushRepository;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.MgrOperationLogRepository;
import com.lannetra.server.dao.NoticeRepository;
import com.lannetra.server.dao.OrganizationRepository;
import com.lannetra.server.dao.PortalConfigRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.TemplateSmsRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.AccountNoticePush;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.MgrOperationLog;
import com.lannetra.server.entity.Notice;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.PortalConfig;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.TemplateSms;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.response.RecoveryAlarm;
import com.lannetra.server.utils.JsonUtil;
import com.lannetra.server.utils.LogUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import net.sf.json.JSONArray;

import org.apache.log4j.Logger;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional("transactionManager")
public class OrgService {
    /**
     * Suffix that ends the remark key of expiry notices; orgExpire and quartz_Expire append it
     * when they build their keys.
     */
    private static String _Expiry_recovery = "_Expiry_recovery";
    /**
     * Suffix that ends the remark key of pre-expiry reminders; orgRecovery and quartz_Recovery
     * build the same key shape, so a reminder saved by either one is found by the other's
     * findByRemark check.
     */
    private static String _Reminding = "_Reminding";
    private static final Logger logger = Logger.getLogger(OrgService.class);
    @Autowired
    private OrganizationRepository organizationRepository;
    @Autowired
    private SystemConfigRepository systemConfigRepository;
    @Autowired
    private NoticeRepository noticeRepository;
    @Autowired
    private NoticeService noticeService;
    @Autowired
    private UserRepository userRepository;
    /**
     * Self-reference used for forbiddenQuartzOrg and deleteOrgAllResource, so those calls go
     * through the Spring proxy, and its transactional handling applies to them, rather than being
     * plain this-calls.
     */
    @Autowired
    private OrgService orgService;
    @Autowired
    private UserService userService;
    @Autowired
    private AccountNoticePushRepository accountNoticePushRepository;
    @Autowired
    private MgrOperationLogRepository mgrOperationLogRepository;
    @Autowired
    private QuartzService quartzService;
    @Autowired
    private MaterialsRepository materialsRepository;
    @Autowired
    private PortalConfigRepository portalConfigRepository;
    @Autowired
    private TemplateSmsRepository templateSmsRepository;
    @Autowired
    private AsyncPayService asyncPayService;
    @Autowired
    private BalancesRepository balancesRepository;

    /**
     * Returns the config row for key, or a fallback carrying defaultValue. Only a null value is
     * replaced, so a stored empty string is returned as is.
     */
    public  SystemConfig config(String defaultValue, String key) {
        SystemConfig config = systemConfigRepository.findByConfigName(key);
        try {
            // When the row exists but its value is null, the default is written into the loaded
            // entity object itself.
            config.setConfigValue(config.getConfigValue()==null?defaultValue:config.getConfigValue());
        } catch (Exception e) {
            // A missing row makes config null, so the getConfigValue call above throws; the catch
            // returns a new, unsaved SystemConfig holding the default instead.
            config = new SystemConfig();
            config.setConfigValue(defaultValue);
        }
        return config;
    }

    /**
     * Returns "used_time" (milliseconds between start and now) and "used_remark" ("start~end" in
     * the same pattern). A span that is not a whole number of minutes has one full minute added to
     * it: start 10:00:00 and end 10:02:30 give 150000 ms, which is not divisible by 60000, so end
     * becomes 10:03:30 and used_time is 210000. A span of exactly 120000 ms is kept unchanged.
     */
    public Map<String, Object> new_date(Date start, Date now) throws Exception{
        Map<String,  Object> map = new HashMap<>();
        // Formatting and parsing both dates through this pattern drops their milliseconds, so the
        // difference is always a whole number of seconds.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String s = format.format(start);
        String end = format.format(now);
        long dateTime  = format.parse(end).getTime() - format.parse(s).getTime();
        try {
            // An exact multiple of a minute, including a zero span, is stored without adjustment.
            if(dateTime % 60000 == 0){
                map.put("used_time",dateTime);
                map.put("used_remark",s + "~"+ end);
            }else{
                Calendar c_date = Calendar.getInstance();
                c_date.setTime(format.parse(end));
                c_date.add(Calendar.MINUTE,1);
                dateTime = c_date.getTime().getTime() - format.parse(s).getTime();
                map.put("used_time",dateTime);
                map.put("used_remark",s + "~"+ end);
            }
        }catch (Exception e){
            Calendar c_date = Calendar.getInstance();
            c_date.setTime(format.parse(end));
            c_date.add(Calendar.MINUTE,1);
            dateTime = c_date.getTime().getTime() - format.parse(s).getTime();
            map.put("used_time",dateTime);
            map.put("used_remark",s + "~"+ end);
        }
        return  map;
    }

    /**
     * Builds one Notice and either dispatches it through noticeService (flag true) or only stores
     * it (flag false). The argument named type becomes the Notice remark, which callers use as the
     * lookup key for duplicates, while the argument named remark only becomes the "type" field
     * inside the JSON content. The email body is stored twice, in the JSON and as the email
     * content field.
     */
    public void saveNotice(String email,String title,String sms_template,List<String> sms_params,Integer frequency,String type, Boolean flag,String remark,String userEmail,String userPhone,String resource_name){
        String tmp_user = "1,2";
        // Channel list defaulting to "1,2"; when the configured value is empty, the method returns
        // without creating anything.
        SystemConfig notice_send_user = config(tmp_user,"NOTICE_SEND_USER");
        String sendUser = notice_send_user.getConfigValue();
        if(!StringUtils.isEmpty(sendUser)){
            Notice t_notic = new Notice();
            t_notic.setEmail(userEmail);
            t_notic.setName(resource_name);
            t_notic.setPhone(userPhone);
            Map<String, Object> content_map = new HashMap<>();
            Map<String, Object> sms_p = new HashMap<>();
            sms_p.put("number",sms_template);
            sms_p.put("param",sms_params);
            content_map.put("type",remark);
            // The SMS part nests the template number and the ordered parameter list, so the
            // parameter positions must match the template's placeholders.
            content_map.put("phone",sms_p);
            content_map.put("email",email);
            t_notic.setSendComplete(0);
            t_notic.setSendContentEmailContent(email);
            t_notic.setSendContentEmailTitle(title);
            t_notic.setSendContent(JsonUtil.toJson(content_map));
            t_notic.setCreatedAt(new java.util.Date());
            // "1,2" splits into ["1","2"], and sendType is stored as the JSON array text of those
            // strings.
            List<String> list= Arrays.asList(sendUser.split(","));
            t_notic.setSendType(JSONArray.fromObject(list).toString());
            // Integer division: frequency 1 gives a 24-hour cycle, 3 gives 8 and 5 gives 4. A
            // frequency of 0 throws ArithmeticException, and a null frequency throws on unboxing.
            t_notic.setSendCycle(24/frequency);
            t_notic.setSendTimes(frequency);
            t_notic.setRemark(type);
            // flag is a Boolean that is unboxed here, so a null flag throws NullPointerException.
            if(flag){
                noticeService.notice(t_notic);
            }else{
                noticeRepository.save(t_notic);
            }

        }
    }

    /**
     * Variant of saveNotice that stores template references instead of rendered text: the content
     * JSON holds phone={templateCode, param} and email={templateName, param}, with named parameter
     * maps. No email title or body field is set on the Notice. The type argument again becomes the
     * remark used for duplicate lookups, and frequency sets the send cycle as 24/frequency.
     */
    public void saveNoticeNew(String emailTemplateName, Map<String,String> emailParams, String smsTemplateCode,
                              Map<String,String> smsParams,Integer frequency,String type, Boolean flag,String remark,String userEmail,String userPhone,String orgName){
        String tmp_user = "1,2";
        SystemConfig notice_send_user = config(tmp_user,"NOTICE_SEND_USER");
        String sendUser = notice_send_user.getConfigValue();
        if(!StringUtils.isEmpty(sendUser)){
            Notice notice = new Notice();
            notice.setEmail(userEmail);
            notice.setName(orgName);
            notice.setPhone(userPhone);
            Map<String, Object> contentMap = new HashMap<>();
            Map<String, Object> smsMap = new HashMap<>();
            smsMap.put("templateCode",smsTemplateCode);
            smsMap.put("param",smsParams);
            contentMap.put("phone",smsMap);
            Map<String, Object> emailMap = new HashMap<>();
            emailMap.put("templateName",emailTemplateName);
            emailMap.put("param",emailParams);
            contentMap.put("email",emailMap);
            notice.setSendComplete(0);
            notice.setSendContent(JsonUtil.toJson(contentMap));
            notice.setCreatedAt(new java.util.Date());
            List<String> list= Arrays.asList(sendUser.split(","));
            notice.setSendType(JSONArray.fromObject(list).toString());
            notice.setSendCycle(24/frequency);
            notice.setSendTimes(frequency);
            notice.setRemark(type);
            if(flag){
                noticeService.notice(notice);
            }else{
                noticeRepository.save(notice);
            }

        }
    }

    /**
     * Scan-based reminder pass. Alarms default to 72 and 24 hours, each with frequency 1, and are
     * sorted ascending by hours. For each undeleted organization with an expEnd, every alarm whose
     * window [expEnd - hours, expEnd] contains now sends one reminder, unless a notice with its
     * remark key already exists. Example: with expEnd at noon on day D, a run at 13:00 on day D-1
     * is inside both the 72-hour and the 24-hour windows, so both reminders are created, each
     * under its own key.
     */
    public void orgRecovery(){
        String tmp = "[{\"time\":\"72\",\"frequency\":\"1\"},{\"time\":\"24\",\"frequency\":\"1\"}]";
        SystemConfig ai_recovery_alarm_time = config(tmp,"ORG-ALARM-TIME");
        List<RecoveryAlarm> ra_list = null;
        // The config JSON is parsed into RecoveryAlarm objects; getTime is used as an Integer in
        // the comparisons and arithmetic below.
        ra_list = (List<RecoveryAlarm>) JsonUtil.toList(ai_recovery_alarm_time.getConfigValue(), RecoveryAlarm.class);
        ra_list.sort((a1,a2) -> a1.getTime().compareTo(a2.getTime()));
        // Template texts default to an empty string, so a missing template row produces empty
        // content rather than an exception.
        SystemConfig platform = config("","PLATFORM");
        SystemConfig org_dqq_sms_0 = config("","NOTICE_ORG_REMINDING_MESSAGE_NUMBER");
        SystemConfig org_dqq_email_value_0 = config("","NOTICE_ORG_REMINDING_EMAIL_CONTENT");
        SystemConfig org_dqq_email_title_0 = config("","NOTICE_ORG_REMINDING_EMAIL_TITLE");
        SystemConfig org_dqq_zn_0 = config("","NOTICE_ORG_REMINDING_ZN");
        // Selects organizations with a non-null expEnd and deleted = 0; the conditions are set on
        // the query itself with query.where.
        Specification<Organization> spec = new Specification<Organization>() {
            @Override
            public Predicate toPredicate(Root<Organization> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                List<Predicate> lstPredicates = new ArrayList<>();
                lstPredicates.add(cb.isNotNull(root.get("expEnd")));
                lstPredicates.add(cb.equal(root.get("deleted"),0));
                Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                return null;
            }
        };
        List<Organization> list = organizationRepository.findAll(spec);
        Date now = new java.util.Date();
        for(Organization org:list){
            // The try wraps each organization separately, so a failure is logged and the loop
            // moves on to the next organization.
            try {
                for(RecoveryAlarm alarm:ra_list){
                    Calendar date = Calendar.getInstance();
                    date.setTime(org.getExpEnd());
                    date.add(Calendar.HOUR_OF_DAY, -alarm.getTime());
                    // Both bounds are inclusive; once now is past expEnd, no reminder window
                    // matches and orgExpire takes over.
                    if(now.getTime()>=date.getTime().getTime() && now.getTime()<=org.getExpEnd().getTime()){
                        // Key shape "<id>_<guid>_<name>_<hours>_<expEnd millis>_Reminding".
                        // Because the expiry timestamp is part of the key, moving expEnd produces
                        // new keys, so reminders are sent again for the new date.
                        String tm_remark = org.getId()+"_"+ org.getGuid()+"_"+org.getName() +"_"+ alarm.getTime() +"_"+ org.getExpEnd().getTime() + _Reminding;
                        List<Notice> t_notice_list = noticeRepository.findByRemark(tm_remark);
                        String time = "";
                        if(t_notice_list.isEmpty()) {
                            List<String> param = new ArrayList<>();
                            param.add(platform.getConfigValue());
                            param.add(org.getName());
                            // Hours over 24 that are a whole number of days are shown in days, so
                            // 72 becomes "3" with the day suffix. 24 is not greater than 24, so it
                            // stays "24" with the hour suffix, and 36 also stays in hours.
                            if(alarm.getTime()>24 && alarm.getTime()%24 ==0){
                                param.add(alarm.getTime()/24+"天");
                                time = alarm.getTime()/24+"天";
                            }else{
                                param.add(alarm.getTime()+"小时");
                                time = alarm.getTime()+"小时";
                            }
                                // Only level-1 users of the organization are notified. Their
                                // emails and phones are joined with a trailing ';' each, for
                                // example "u1;u2;".
                                List<User> users =userRepository.findAllByOrganizationAndLevel(org,1);
                            String userEmail ="";
                            String userPhone = "";
                            for (User u:users) {
                                userEmail += u.getEmail()+ ";";
                                userPhone += u.getPhone()+ ";";
                            }
                            // The email template placeholders #platform#, #org#, #resourcename#
                            // and #time# are filled in; #org# and #resourcename# both receive the
                            // organization name.
                            String content = org_dqq_email_value_0.getConfigValue().replaceAll("#platform#",platform.getConfigValue())
                                    .replaceAll("#org#",org.getName())
                                    .replaceAll("#resourcename#",org.getName())
                                    .replaceAll("#time#",time);
                            // tm_remark is passed as the type argument, so it becomes the Notice
                            // remark that the findByRemark check above looks up; flag true
                            // dispatches the notice at once.
                            saveNotice(content,org_dqq_email_title_0.getConfigValue(),org_dqq_sms_0.getConfigValue(),param,alarm.getFrequency(),tm_remark,true,"组织到期前提醒",userEmail,userPhone,org.getName());
                            String znContent = org_dqq_zn_0.getConfigValue().replaceAll("#platform#",platform.getConfigValue())
                                    .replaceAll("#org#",org.getName())
                                    .replaceAll("#resourcename#",org.getName())
                                    .replaceAll("#time#",time);
                            // The in-site message uses its own template but reuses the email
                            // title.
                            saveAccountNoticePush(znContent,org_dqq_email_title_0.getConfigValue(),users);               //站内信
                            logger.info("Org Recovery name="+org.getName()+" guid="+org.getGuid()+" expEnd="+org.getExpEnd());
                        }
                    }
                }

            }catch (Exception e){
                logger.error("Org 到期前提醒 ["+ org.getId()+"]" + org.getName()+e.getMessage());
                LogUtil.exception(logger, e);
            }
        }
    }

    /**
     * Scan-based expiry pass. Entries default to time 72 with expire 24 and time 24 with expire
     * 120, sorted ascending by time. Each entry defines a 24-hour window that ends at expEnd +
     * time. If now is already past expEnd plus the smallest time, the organization's resources are
     * deleted and no notice is sent. Otherwise, a window that contains now triggers one expiry
     * notice and then disables the organization. Example: for the entry with time 24, the window
     * runs from expEnd to expEnd + 24h.
     */
    public void orgExpire(){
        String tmp_delete_time = "[{\"time\":\"72\",\"frequency\":\"1\",\"expire\":\"24\"},{\"time\":\"24\",\"frequency\":\"1\",\"expire\":\"120\"}]";
        SystemConfig tmp_ai_delete_time = config(tmp_delete_time,"ORG-DELETE-TIME");
        List<RecoveryAlarm> delete_time_list = null;
        delete_time_list = (List<RecoveryAlarm>) JsonUtil.toList(tmp_ai_delete_time.getConfigValue(), RecoveryAlarm.class);
        delete_time_list = delete_time_list.stream()
                .sorted(Comparator.comparing(RecoveryAlarm::getTime))
                .collect(Collectors.toList());
        SystemConfig platform = config("","PLATFORM");
        SystemConfig org_dq_sms_0 = config("","NOTICE_ORG_EXPIRE_MESSAGE_NUMBER");
        SystemConfig org_dq_email_value_0 = config("","NOTICE_ORG_EXPIRE_EMAIL_CONTENT");
        SystemConfig org_dq_email_title_0 = config("","NOTICE_ORG_EXPIRE_EMAIL_TITLE");
        SystemConfig org_dq_zn_0 = config("","NOTICE_ORG_EXPIRE_EMAIL_ZN");
        Date now = new java.util.Date();
        // Uses the same filter as orgRecovery(): an expEnd is present and deleted = 0.
        Specification<Organization> spec = new Specification<Organization>() {
            @Override
            public Predicate toPredicate(Root<Organization> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                List<Predicate> lstPredicates = new ArrayList<>();
                lstPredicates.add(cb.isNotNull(root.get("expEnd")));
                lstPredicates.add(cb.equal(root.get("deleted"),0));
                Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                return null;
            }
        };
        List<Organization> list = organizationRepository.findAll(spec);
        for(Organization org:list){
            try {
                List<Map<String,Object>> d_list = new ArrayList<>();
                for(RecoveryAlarm alarm:delete_time_list){
                    Calendar date = Calendar.getInstance();
                    date.setTime(org.getExpEnd());
                    // end_date is expEnd plus the entry's hours.
                    date.add(Calendar.HOUR_OF_DAY, alarm.getTime());
                    Map<String,Object> map = new HashMap<>();
                    map.put("time",alarm.getTime());
                    map.put("frequency",alarm.getFrequency());
                    map.put("end_date",date.getTime());
                    // The start of the window is 24 hours before end_date, stored under the key
                    // "strat_date" that the check below reads.
                    date.add(Calendar.HOUR_OF_DAY, - 24);
                    map.put("strat_date",date.getTime());
                    map.put("expire",alarm.getExpire());
                    d_list.add(map);
                }
                Calendar date = Calendar.getInstance();
                date.setTime(org.getExpEnd());
                // Because the list is sorted, entry 0 has the smallest time, so deletion starts at
                // the earliest configured point. An empty list throws here, and the error is
                // logged by the per-organization catch.
                date.add(Calendar.HOUR_OF_DAY, delete_time_list.get(0).getTime());
                if(now.getTime()>date.getTime().getTime()){
                    // Goes through the proxy to the guid overload; continue skips the notice
                    // windows for an organization that has just been cleared.
                    orgService.deleteOrgAllResource(org.getGuid(), "System");
                    continue;
                }
                String tm_remark = "";
                for(Map<String,Object> tmp_m:d_list){
                    // Both comparisons are strict, so a run landing exactly on end_date or on
                    // strat_date matches neither window.
                    if(((Date)tmp_m.get("end_date")).getTime()>now.getTime() && now.getTime()>((Date)tmp_m.get("strat_date")).getTime()){
                        // Key shape "<time>_<id>_<guid>_<name>_<expEnd millis>_Expiry_recovery",
                        // with the entry's time first.
                        tm_remark = tmp_m.get("time")+"_"+ org.getId()+"_"+ org.getGuid()+"_"+org.getName() +"_"+ org.getExpEnd().getTime() + _Expiry_recovery;
                        List<Notice> t_notice_list = noticeRepository.findByRemark(tm_remark);
                        String time ="";
                        if(t_notice_list.isEmpty()){
                            List<String> param = new ArrayList<>();
                            param.add(platform.getConfigValue());
                            param.add(org.getName());
                            // The displayed duration comes from expire, not time: 120 gives "5"
                            // with the day suffix, and 24 gives "24" with the hour suffix. It is
                            // added twice because the expiry SMS template takes two time
                            // parameters.
                            if((Integer)tmp_m.get("expire")>24 && (Integer)tmp_m.get("expire")%24 ==0){
                                param.add((Integer)tmp_m.get("expire")/24+"天");
                                param.add((Integer)tmp_m.get("expire")/24+"天");
                                time=(Integer)tmp_m.get("expire")/24+"天";
                            }else{
                                param.add((Integer)tmp_m.get("expire")+"小时");
                                param.add((Integer)tmp_m.get("expire")+"小时");
                                time=(Integer)tmp_m.get("expire")+"小时";
                            }
                            List<User> users =userRepository.findAllByOrganizationAndLevel(org,1);
                            String userEmail ="";
                            String userPhone = "";
                            for (User u:users) {
                                userEmail += u.getEmail()+ ";";
                                userPhone += u.getPhone()+ ";";
                            }
                            String content = org_dq_email_value_0.getConfigValue().replaceAll("#platform#",platform.getConfigValue())
                                    .replaceAll("#org#",org.getName())
                                    .replaceAll("#resourcename#",org.getName())
                                    .replaceAll("#time#",time);
                            saveNotice(content,org_dq_email_title_0.getConfigValue(),org_dq_sms_0.getConfigValue(),param,(Integer)tmp_m.get("frequency"),tm_remark,true,"组织已到期",userEmail,userPhone,org.getName());
                            String znContent = org_dq_zn_0.getConfigValue().replaceAll("#platform#",platform.getConfigValue())
                                    .replaceAll("#org#",org.getName())
                                    .replaceAll("#resourcename#",org.getName())
                                    .replaceAll("#time#",time);
                            saveAccountNoticePush(znContent,org_dq_email_title_0.getConfigValue(),users);               //站内信
                            logger.info("Org Expire name="+org.getName()+" guid="+org.getGuid()+" expEnd="+org.getExpEnd());
                            // Disabling runs only in the branch that has just created the notice;
                            // forbiddenQuartzOrg itself does nothing for an organization whose
                            // status is already 0.
                            orgService.forbiddenQuartzOrg(org.getId(), "System");
                        }
                    }
                }
            }catch (Exception e){
                logger.error("Org 已到期 ["+ org.getId()+"]" + org.getName()+e.getMessage());
                LogUtil.exception(logger, e);
            }
        }
    }

    /**
     * Creates one in-site message per user in the list whose level is 1 and whose deleted is 0,
     * with creator set to the system label and type 0. An empty list saves nothing.
     */
    public void saveAccountNoticePush(String content,String title, List<User> users){
        for (User u:users) {
            if(1 ==  u.getLevel() && 0 == u.getDeleted()){
                AccountNoticePush push = new AccountNoticePush();
                push.setContent(content);
                push.setTitle(title);
                push.setCreator("系统");
                push.setUser(u);
                push.setCreatedAt(new Date());
                push.setType(0);
                try{
                    // A failure while reading the user's organization is ignored, and the message
                    // is saved without an organization.
                    push.setOrganization(u.getOrganization());
                }catch (Exception e){
                }
                accountNoticePushRepository.save(push);
            }
        }
    }

    /**
     * Job-driven reminder for one organization and one alarm period given as a string of hours. It
     * returns early when the organization is missing, deleted or disabled (status 0). It uses the
     * same remark key as orgRecovery(), but the key is only stored when saveNoticeNew runs, which
     * requires an SMS template. alarm_time must parse as an integer, or Integer.valueOf throws
     * NumberFormatException.
     */
    public void quartz_Recovery(Long id,String platform,String sms,String email_content,String email_title,String zn,String alarm_time,String logo){
        Organization org = organizationRepository.findOne(id);
        if(null == org || 1 == org.getDeleted()||0 == org.getStatus()){
            return  ;
        }
        if(StringUtils.isEmpty(org.getExpEnd()+"")){
            return;
        }
        Integer temp_time = Integer.valueOf(alarm_time);

            String tm_remark = org.getId()+"_"+ org.getGuid()+"_"+org.getName() +"_"+ temp_time +"_"+ org.getExpEnd().getTime() + _Reminding;
            List<Notice> t_notice_list = noticeRepository.findByRemark(tm_remark);
            String time = "";
            if(t_notice_list.isEmpty()) {
                List<String> param = new ArrayList<>();
                param.add(platform);
                param.add(org.getName());
                // Same unit choice as elsewhere: "72" gives "3" with the day suffix, and "24"
                // gives "24" with the hour suffix.
                if(temp_time>24 && temp_time%24 ==0){
                    param.add(temp_time/24+"天");
                    time = temp_time/24+"天";
                }else{
                    param.add(temp_time+"小时");
                    time = temp_time+"小时";
                }
                List<User> users =userRepository.findAllByOrganizationAndLevel(org,1);
                String userEmail ="";
                String userPhone = "";
                for (User u:users) {
                    userEmail = u.getEmail();
                    userPhone = u.getPhone();
                }

                Map<String,String> emailParams = new HashMap<>();
                emailParams.put("org",org.getName());
                emailParams.put("time",time);
                // Read directly from the repository instead of through config(), so a missing
                // NOTICE_SMS_ACCESSKEY_ID row makes getConfigValue below throw instead of falling
                // back to a default.
                SystemConfig notice_sms_accesskey_id = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID");
                // The SMS template is looked up by the configured access key and the name
                // "org_expiration_reminder". When no template exists, the email/SMS notice is
                // skipped, and the site message is still sent.
                TemplateSms smsTemplateCode = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(notice_sms_accesskey_id.getConfigValue(),"org_expiration_reminder",0);
                Map<String,String> smsParams = new HashMap<>();
                smsParams.put("orgName",org.getName());
                smsParams.put("time",time);
                if(smsTemplateCode != null){
                    // Frequency 1 gives a 24-hour send cycle; tm_remark is passed as the type
                    // argument, so it becomes the stored remark key.
                    saveNoticeNew("org_expiration_reminder",emailParams,smsTemplateCode.getTemplateCode(),smsParams,1,tm_remark,true,"组织到期前提醒",userEmail,userPhone,org.getName());
                }

                // The in-site text comes from the zn template passed in, with the same four
                // placeholders replaced.
                String znContent = zn.replaceAll("#platform#",platform)
                        .replaceAll("#org#",org.getName())
                        .replaceAll("#resourcename#",org.getName())
                        .replaceAll("#time#",time);
                saveAccountNoticePush(znContent,email_title,users);               //站内信
                logger.info("Org Recovery name="+org.getName()+" guid="+org.getGuid()+" expEnd="+org.getExpEnd());
            }
    }

    /**
     * Job-driven expiry handling for one organization. Unlike quartz_Recovery, it does not check
     * status or look for an existing notice, so each call creates a new notice and new in-site
     * messages and then disables the organization. alarm_time is the duration shown to users: "72"
     * is shown as 3 days.
     */
    public void quartz_Expire(Long id,String platform,String sms,String email_content,String email_title,String zn,String alarm_time,String logo){
        Organization org = organizationRepository.findOne(id);
        if(null == org || 1 == org.getDeleted()){
            return  ;
        }
        if(StringUtils.isEmpty(org.getExpEnd()+"")){
            return;
        }
        Integer temp_time = Integer.valueOf(alarm_time);
            // Builds the key "<alarm_time>_<id>_<guid>_<name>_<expEnd millis>_Expiry_recovery",
            // which is stored as the notice remark.
            String tm_remark = alarm_time+"_"+ org.getId()+"_"+ org.getGuid()+"_"+org.getName() +"_"+ org.getExpEnd().getTime() + _Expiry_recovery;
            String time ="";
            List<String> param = new ArrayList<>();
            param.add(platform);
            param.add(org.getName());
            if(temp_time>24 && temp_time%24 ==0){
                param.add(temp_time/24+"天");
                param.add(temp_time/24+"天");
                time=temp_time/24+"天";
            }else{
                param.add(temp_time+"小时");
                param.add(temp_time+"小时");
                time=temp_time+"小时";
            }
            List<User> users =userRepository.findAllByOrganizationAndLevel(org,1);
            String userEmail ="";
            String userPhone = "";
            for (User u:users) {
                userEmail = u.getEmail();
                userPhone = u.getPhone();
            }

            Map<String,String> emailParams = new HashMap<>();
            emailParams.put("org",org.getName());
            SystemConfig notice_sms_accesskey_id = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID");
            // Looks up the "org_disabled" SMS template for the configured access key; when it is
            // absent, no email or SMS notice is created.
            TemplateSms smsTemplateCode = templateSmsRepository.findByAccessKeyIdAndTemplateNameAndDeleted(notice_sms_accesskey_id.getConfigValue(),"org_disabled",0);
            Map<String,String> smsParams = new HashMap<>();
            smsParams.put("orgName",org.getName());
            if(smsTemplateCode != null){
                // Time parameters are added only when the parent template text contains "time":
                // "time" for email, and "time1" and "time2" for SMS, all holding the same value.
                // The parent template is expected to be present.
                if(smsTemplateCode.getParentTemplate().getTemplateContent().contains("time")){
                    emailParams.put("time",time);
                    smsParams.put("time1",time);
                    smsParams.put("time2",time);
                }
                saveNoticeNew("org_disabled",emailParams,smsTemplateCode.getTemplateCode(),smsParams,1,tm_remark,true,"组织到期前提醒",userEmail,userPhone,org.getName());
            }


            String znContent = zn.replaceAll("#platform#",platform)
                    .replaceAll("#org#",org.getName())
                    .replaceAll("#resourcename#",org.getName())
                    .replaceAll("#time#",time);
            saveAccountNoticePush(znContent,email_title,users);               //站内信
            logger.info("Org Expire name="+org.getName()+" guid="+org.getGuid()+" expEnd="+org.getExpEnd());
            // Disabling comes last, after notices and messages have been created, and goes through
            // the proxy.
            orgService.forbiddenQuartzOrg(org.getId(), "System");

    }

    /**
     * Disables one organization and all of its department configs (status 0, with updater and
     * timestamp), then writes one operation-log row. The log uses message keys, with parameters
     * "name##id" and details "name##id##expEnd". Returning early for a missing or already disabled
     * organization means a repeated call neither rewrites the departments nor adds a second log
     * row.
     */
    public void forbiddenQuartzOrg(Long id, String updater) {
        Organization org = organizationRepository.findOne(id);
        if(null==org) return;
        if(0 == org.getStatus()) return;
        // Departments are changed in place on the loaded object graph; only the organization and
        // the log are saved explicitly.
        for(OrgConfig oc : org.getOrgConfigs()){
            for(OrgConfigDepartment ocd : oc.getDepartment()){
                ocd.setStatus(0);
                ocd.setUpdatedAt(new Date());
                ocd.setUpdater(updater);
            }
        }
        org.setUpdatedAt(new Date());
        org.setUpdater(updater);
        org.setStatus(0);
        organizationRepository.save(org);
        MgrOperationLog log = new MgrOperationLog();
        log.setOperator("Scheduled");
        log.setCreatedAt(new Date());
        log.setUpdatedAt(new Date());
        log.setDuration(1L);
        log.setOperatorRole(1);
        log.setRes(0);
        log.setContent("msg.operationloginterceptor.2.0.disabling.org");
        log.setParam(org.getName() +"##"+ org.getId());
        log.setContentDetails("msg.operationloginterceptor.2.0.disabling.org.details");
        log.setParamDetails(org.getName() +"##"+ org.getId() +"##"+ org.getExpEnd());
        log.setMenu(null);
        mgrOperationLogRepository.save(log);
        logger.info("Org System Forbidden name="+org.getName()+" guid="+org.getGuid()+" expEnd="+org.getExpEnd());
    }

    /**
     * Disables an organization found by guid and removes each department's team resources through
     * userService.deleteTeamResource. Then it stamps a recovery time on the organization's
     * materials and writes a deletion operation log. A failure in one department is logged and the
     * loop continues with the next department; a failure outside that inner block is swallowed by
     * the outer catch.
     */
    public void deleteOrgAllResource(String guid, String updater){
        Organization org = organizationRepository.findTopByGuid(guid);
        if(null==org || 1 == org.getDeleted()) return;
        List<String> resourceNames = new ArrayList<>();
        try{
            for(OrgConfig oc : org.getOrgConfigs()){
                for(OrgConfigDepartment ocd : oc.getDepartment()){
                    try{
                        ocd.setStatus(0);
                        ocd.setUpdatedAt(new Date());
                        ocd.setUpdater(updater);
                        logger.info("quartz delete OrgConfigDepartment ocd_id="+ocd.getId()+" ocd_name="+ocd.getName());
                        // The department is marked disabled before its resources are removed, so
                        // the status change happens even when deleteTeamResource throws.
                        resourceNames = userService.deleteTeamResource(updater,ocd);
                    }catch (Exception e){
                        logger.error("quartz delete OrgConfigDepartment error ocd_id="+ocd.getId()+" ocd_name="+ocd.getName());
                        LogUtil.exception(logger, e);
                    }

                }
            }
        }catch (Exception e){

        }
        // The organization is disabled after the department loop, whatever happened inside it.
        org.setUpdatedAt(new Date());
        org.setUpdater(updater);
        org.setStatus(0);
        organizationRepository.save(org);
        // 更新材料收回时间
        List<Materials> list = materialsRepository.findByOrganization(org);
        // Materials whose lastedAt is judged empty get the current time; materials that already
        // have a recovery time keep it.
        for (Materials m:list) {
            if(StringUtils.isEmpty(m.getLastedAt()+"")){
                m.setLastedAt(new Date());
            }
        }
        materialsRepository.save(list);

        MgrOperationLog log = new MgrOperationLog();
        log.setOperator("Scheduled");
        log.setCreatedAt(new Date());
        log.setUpdatedAt(new Date());
        log.setDuration(1L);
        log.setOperatorRole(1);
        log.setRes(0);
        log.setContent("msg.operationloginterceptor.2.0.delete.org");
        log.setParam(org.getName() +"##"+ org.getId());
        // The resource names are embedded after a bracketed message key in the "before" details of
        // the log.
        log.setContentDetailsBefore("[[msg.operationloginterceptor.2.0.delete.org.resource.names]]="+resourceNames);
        log.setMenu(null);
        mgrOperationLogRepository.save(log);
        logger.info("Org System Forbidden and Del resource name="+org.getName()+" guid="+org.getGuid()+" expEnd="+org.getExpEnd());
    }

    /**
     * Same steps as the guid overload, but the organization is looked up by primary key.
     */
    public void deleteOrgAllResource(Long id, String updater){
        Organization org = organizationRepository.findOne(id);
        if(null==org || 1 == org.getDeleted()) return;
        List<String> resourceNames = new ArrayList<>();
        try{
            for(OrgConfig oc : org.getOrgConfigs()){
                for(OrgConfigDepartment ocd : oc.getDepartment()){
                    try{
                        ocd.setStatus(0);
                        ocd.setUpdatedAt(new Date());
                        ocd.setUpdater(updater);
                        logger.info("quartz delete OrgConfigDepartment ocd_id="+ocd.getId()+" ocd_name="+ocd.getName());
                        resourceNames = userService.deleteTeamResource(updater,ocd);
                    }catch (Exception e){
                        logger.error("quartz delete OrgConfigDepartment error ocd_id="+ocd.getId()+" ocd_name="+ocd.getName());
                        LogUtil.exception(logger, e);
                    }

                }
            }
        }catch (Exception e){

        }
        org.setUpdatedAt(new Date());
        org.setUpdater(updater);
        org.setStatus(0);
        organizationRepository.save(org);
        // 更新材料收回时间
        List<Materials> list = materialsRepository.findByOrganization(org);
        for (Materials m:list) {
            if(StringUtils.isEmpty(m.getLastedAt()+"")){
                m.setLastedAt(new Date());
            }
        }
        materialsRepository.save(list);

        MgrOperationLog log = new MgrOperationLog();
        log.setOperator("Scheduled");
        log.setCreatedAt(new Date());
        log.setUpdatedAt(new Date());
        log.setDuration(1L);
        log.setOperatorRole(1);
        log.setRes(0);
        log.setContent("msg.operationloginterceptor.2.0.delete.org");
        log.setParam(org.getName() +"##"+ org.getId());
        log.setContentDetailsBefore("[[msg.operationloginterceptor.2.0.delete.org.resource.names]]="+resourceNames);
        log.setMenu(null);
        mgrOperationLogRepository.save(log);
        logger.info("Org System Forbidden and Del resource name="+org.getName()+" guid="+org.getGuid()+" expEnd="+org.getExpEnd());
    }

    /**
     * Rebuilds every scheduled job for one organization: first it deletes the existing jobs, then,
     * if expdate is set, it creates new ones. Reminder jobs "ORG_<guid>_<hours>_0" fire at expdate
     * - hours, a "ORG_<guid>__FORBIDDEN" job fires at expdate, expiry jobs "ORG_<guid>_<time>_1"
     * fire at expdate + time - 24h, and a single deletion job "ORG_<guid>_<time>_Del" is created
     * for the smallest time. Jobs whose fire time has already passed are skipped, except the
     * deletion job, which is moved to one minute from now.
     */
    public void quartzOrg(Long id, String guid, Date expdate) {
        //预警
        PortalConfig portal = portalConfigRepository.findOne(348L);
        String logo = "";
        if(null!=portal){
            try {
                // The logo is the first element of the JSON list in that portal row's logoUrl; any
                // failure, or a missing row, leaves it as an empty string.
                logo = (String) JsonUtil.convertJsonToList(portal.getLogoUrl()).get(0);
            } catch (Exception e) {

            }
        }

        String tmp = "[{\"time\":\"72\",\"frequency\":\"1\"},{\"time\":\"24\",\"frequency\":\"1\"}]";
        SystemConfig ai_recovery_alarm_time = config(tmp,"ORG-ALARM-TIME");
        List<RecoveryAlarm> ra_list = null;
        ra_list = (List<RecoveryAlarm>) JsonUtil.toList(ai_recovery_alarm_time.getConfigValue(), RecoveryAlarm.class);
        ra_list.sort((a1, a2) -> a1.getTime().compareTo(a2.getTime()));
        SystemConfig platform = config("","PLATFORM");
        SystemConfig org_dqq_sms_0 = config("","NOTICE_ORG_REMINDING_MESSAGE_NUMBER");
        SystemConfig org_dqq_email_value_0 = config("","NOTICE_ORG_REMINDING_EMAIL_CONTENT");
        SystemConfig org_dqq_email_title_0 = config("","NOTICE_ORG_REMINDING_EMAIL_TITLE");
        SystemConfig org_dqq_zn_0 = config("","NOTICE_ORG_REMINDING_ZN");

        //过期
        String tmp_delete_time = "[{\"time\":\"72\",\"frequency\":\"1\",\"expire\":\"24\"},{\"time\":\"24\",\"frequency\":\"1\",\"expire\":\"72\"}]";
        SystemConfig tmp_ai_delete_time = config(tmp_delete_time,"ORG-DELETE-TIME");
        List<RecoveryAlarm> delete_time_list = null;
        delete_time_list = (List<RecoveryAlarm>) JsonUtil.toList(tmp_ai_delete_time.getConfigValue(), RecoveryAlarm.class);
        delete_time_list = delete_time_list.stream()
                .sorted(Comparator.comparing(RecoveryAlarm::getTime))
                .collect(Collectors.toList());
        SystemConfig org_dq_sms_0 = config("","NOTICE_ORG_EXPIRE_MESSAGE_NUMBER");
        SystemConfig org_dq_email_value_0 = config("","NOTICE_ORG_EXPIRE_EMAIL_CONTENT");
        SystemConfig org_dq_email_title_0 = config("","NOTICE_ORG_EXPIRE_EMAIL_TITLE");
        SystemConfig org_dq_zn_0 = config("","NOTICE_ORG_EXPIRE_EMAIL_ZN");

        String key = "";
        String group = "";
        Date now = new java.util.Date();
        // flag limits the Del key to the first entry of the sorted delete list, that is, the one
        // with the smallest time.
        boolean flag = true;
        for(RecoveryAlarm ra:ra_list){
            try {
                key="ORG_" + guid+"_"+ra.getTime()+"_0";
                group = guid;
                // The reminder keys come from the current ORG-ALARM-TIME entries, so only jobs
                // whose hours are still configured are found and deleted.
                quartzService.deleteCronJob(key, group);
            } catch (SchedulerException t) {
                logger.error(t.getMessage(), t);
            }
        }

        try {
            key="ORG_" + guid+"__FORBIDDEN";
            quartzService.deleteCronJob(key, group);
        } catch (SchedulerException t) {
            t.printStackTrace();
        }

        for(RecoveryAlarm ra:delete_time_list){
            try{
                key="ORG_" + guid+"_"+ra.getTime()+"_1";
                group = guid;
                quartzService.deleteCronJob(key, group);
                if(flag){
                    String  new_key = "ORG_" + guid+"_"+ra.getTime()+"_Del";
                    String  new_group = guid;
                    quartzService.deleteCronJob(new_key, new_group);
                    flag = false;
                }
            }catch (Exception e){

            }
        }

        if(!StringUtils.isEmpty(expdate+"")){
            // One map is reused for all createCronJob calls below. The time and template fields
            // are overwritten before each reminder and expiry job, so each call receives the
            // values set just before it.
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("id", id+"");
            dataMap.put("platform", platform.getConfigValue()+"");
            dataMap.put("logo", logo);
            for(RecoveryAlarm ra:ra_list){
                try {
                    key ="ORG_" + guid+"_"+ra.getTime()+"_0";

                    group = guid;
                    if(!StringUtils.isEmpty(expdate+"")){
                        Calendar c_date = Calendar.getInstance();
                        c_date.setTime(expdate);
                        c_date.add(Calendar.HOUR_OF_DAY, - ra.getTime());
                        // Example: expdate T with an alarm of 72 fires at T-72h, and is skipped if
                        // that moment has passed, so an expiry set close to T only schedules the
                        // reminders still ahead.
                        if(c_date.getTimeInMillis() >= now.getTime()){
                            dataMap.put("time", ra.getTime()+"");
                            dataMap.put("sms", org_dqq_sms_0.getConfigValue());
                            dataMap.put("email_content", org_dqq_email_value_0.getConfigValue());
                            dataMap.put("email_title", org_dqq_email_title_0.getConfigValue());
                            dataMap.put("zn", org_dqq_zn_0.getConfigValue());
                            quartzService.createCronJob(key,group, c_date.getTime(), dataMap);
                        }
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    logger.error("AsyncListPayService.quartzOrg(Long id,String guid,Date expdate) ORG_0 error org.guid="+guid);
                    LogUtil.exception(logger,e);
                }
            }
            try {
                key ="ORG_" + guid+"__FORBIDDEN";
                group = guid;
                // The FORBIDDEN job is created with whatever fields the map holds at this point,
                // which are the last reminder's fields, or only id, platform and logo if no
                // reminder was scheduled.
                quartzService.createCronJob(key,group, expdate, dataMap);
            } catch (Exception e) {
                logger.error("AsyncListPayService.quartzOrg(Long id,String guid,Date expdate) ORG_FORBIDDEN error org.guid="+guid);
                LogUtil.exception(logger,e);
            }
            flag = true;
            for(RecoveryAlarm ra:delete_time_list){
                try {
                    key="ORG_" + guid+"_"+ra.getTime()+"_1";
                    group = guid;
                    // The expiry job is deleted again right before it is recreated under the same
                    // key.
                    quartzService.deleteCronJob(key, group);
                    if(flag){
                        String  new_key = "ORG_" + guid+"_"+ra.getTime()+"_Del";
                        String  new_group = guid;
                        flag = false;
                        Calendar d_date = Calendar.getInstance();
                        d_date.setTime(expdate);
                        // Deletion time is expdate plus the smallest entry's expire hours; with
                        // the defaults, the entry with time 24 and expire 72 gives T+72h.
                        d_date.add(Calendar.HOUR_OF_DAY, ra.getExpire());
                        try {
                            // When that moment has already passed, deletion is scheduled one
                            // minute from now instead of being dropped.
                            if(d_date.getTimeInMillis() < now.getTime()){
                                d_date = Calendar.getInstance();
                                d_date.setTime(now);
                                d_date.add(Calendar.MINUTE,1);
                            }
                            quartzService.createCronJob(new_key, new_group, d_date.getTime(), dataMap);
                        } catch (Exception e) {
                            logger.error("AsyncListPayService.quartzOrg(Long id,String guid,Date expdate) ORG_Del error org.guid="+guid);
                            LogUtil.exception(logger,e);
                        }
                    }
                    if(!StringUtils.isEmpty(expdate+"")){
                        Calendar c_date = Calendar.getInstance();
                        c_date.setTime(expdate);
                        c_date.add(Calendar.HOUR_OF_DAY, ra.getTime());
                        // Fire time is expdate + time - 24h: the entry with time 24 fires at T,
                        // and the entry with time 72 fires at T+48h. Its "time" field carries
                        // expire, so with the defaults the job at T reports 72 hours, shown as 3
                        // days.
                        c_date.add(Calendar.HOUR_OF_DAY, - 24);
                        if(c_date.getTimeInMillis() >= now.getTime()){
                            dataMap.put("time", ra.getExpire() + "");
                            dataMap.put("sms", org_dq_sms_0.getConfigValue());
                            dataMap.put("email_content", org_dq_email_value_0.getConfigValue());
                            dataMap.put("email_title", org_dq_email_title_0.getConfigValue());
                            dataMap.put("zn", org_dq_zn_0.getConfigValue());
                            try {
                                quartzService.createCronJob(key, group, c_date.getTime(), dataMap);
                            } catch (Exception e) {
                                logger.error("AsyncListPayService.quartzOrg(Long id,String guid,Date expdate) ORG_1 error org.guid="+guid);
                                LogUtil.exception(logger,e);
                            }
                        }
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    logger.error("AsyncListPayService.quartzOrg(Long id,String guid,Date expdate) error org.guid="+guid);
                    LogUtil.exception(logger,e);
                }
            }
        }
    }

    /**
     * Deletes the same job keys that quartzOrg creates, using the stored config rows without
     * defaults, so a missing ORG-ALARM-TIME or ORG-DELETE-TIME row throws before its loop. Because
     * flag is set to true on each pass, a Del key is deleted for every entry, which covers
     * whichever entry quartzOrg used.
     */
    public void quartzDel(String guid) {
        SystemConfig ai_recovery_alarm_time = systemConfigRepository.findByConfigName("ORG-ALARM-TIME");
        List<RecoveryAlarm> ra_list = null;
        ra_list = (List<RecoveryAlarm>) JsonUtil.toList(ai_recovery_alarm_time.getConfigValue(), RecoveryAlarm.class);
        for(RecoveryAlarm ra:ra_list){
            try {
                String key = "ORG_" + guid+"_"+ra.getTime()+"_0";
                String  group = guid;
                quartzService.deleteCronJob(key, group);
            } catch (SchedulerException t) {
                logger.error(t.getMessage(), t);
            }
        }
        try {
            String key = "ORG_" + guid+"__FORBIDDEN";
            String  group = guid;
            quartzService.deleteCronJob(key, group);
        } catch (SchedulerException t) {
            t.printStackTrace();
        }
        //过期
        SystemConfig tmp_ai_delete_time = systemConfigRepository.findByConfigName("ORG-DELETE-TIME");
        List<RecoveryAlarm> delete_time_list = null;
        delete_time_list = (List<RecoveryAlarm>) JsonUtil.toList(tmp_ai_delete_time.getConfigValue(), RecoveryAlarm.class);
        delete_time_list = delete_time_list.stream()
                .sorted(Comparator.comparing(RecoveryAlarm::getTime))
                .collect(Collectors.toList());
        for(RecoveryAlarm ra:delete_time_list){
            try{
                String key = "ORG_" + guid+"_"+ra.getTime()+"_1";
                String  group = guid;
                quartzService.deleteCronJob(key, group);
                boolean flag = true;
                if(flag){
                    String  new_key = "ORG_" + guid+"_"+ra.getTime()+"_Del";
                    String  new_group = guid;
                    quartzService.deleteCronJob(new_key, new_group);
                    flag = false;
                }
            }catch (Exception e){

            }
        }
    }

    /**
     * Reschedules jobs for every organization with deleted = 0 and status 1 that has an expEnd,
     * calling quartzOrg directly on this instance.
     */
    public void searchOrg(){
        Specification<Organization> spec = new Specification<Organization>() {
            @Override
            public Predicate toPredicate(Root<Organization> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                List<Predicate> lstPredicates = new ArrayList<>();
                lstPredicates.add(cb.equal(root.get("deleted"), 0));
                lstPredicates.add(cb.equal(root.get("status"), 1));
                Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                return null;
            }
        };
        List<Organization> list = organizationRepository.findAll(spec);
        for (Organization org:list) {
            if(!StringUtils.isEmpty(org.getExpEnd()+"")){
                this.quartzOrg(org.getId(), org.getGuid(), org.getExpEnd());
            }
        }
    }

    /**
     * Stops running items in every department of the organization and sets lastedAt to one shared
     * timestamp on their still-open materials. Resources are reclaimed (materials type 0), job
     * versions are stopped (types 1, 8 and 9, looked up by version id), current service versions
     * are stopped (type 3, looked up by service id), and experiments are stopped (type 6). Each
     * kind is handled only for undeleted items in the listed statuses.
     */
    public void orgRecovery(Organization org){

        Date now = new Date();
        Integer[] mTypes = {1, 8, 9};
        for(OrgConfig config : org.getOrgConfigs()) {//收回组织部门资源:机器、容器、自动机器，作业、服务要终止
            for(OrgConfigDepartment dep : config.getDepartment()) {
                for(Resource resource : dep.getResources()) {
                    Integer status = resource.getStatus();
                    if((status==1 || status==6 || status==5 || status==4 || status==4)
                            && (resource.getPackageType()==1) && (resource.getDeleted()==0)) {
                        asyncPayService.reclaimResource(resource);
                        List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
                        if(null != materials) {
                            for(Materials material : materials) {//更新材料的回收时间
                                material.setLastedAt(now);
                                materialsRepository.save(material);
                            }
                        }
                    }
                }

                for(Job job : dep.getJobs()) {
                    for(JobVersion version : job.getVersions()) {
                        Integer status = version.getStatus();
                        if((status==-9 || status==0 || status==1) && (version.getDeleted()==0)) {
                            asyncPayService.stopJob(version);
                            List<Materials> materials = materialsRepository.findByResourceIdAndTypeInAndLastedAtIsNull(version.getId(), mTypes);
                            if(null != materials) {//更新材料的回收时间
                                for(Materials material : materials) {
                                    material.setLastedAt(now);
                                    materialsRepository.save(material);
                                }
                            }
                        }
                    }
                }

                for(com.lannetra.server.entity.Service service : dep.getServices()) {
                    Integer status = service.getCurrent().getStatus();
                    // Both the service and its current version must be undeleted, and the status
                    // is taken from the current version.
                    if((status==1 || status==2 || status==-9) && (service.getDeleted()==0) && (service.getCurrent().getDeleted()==0)) {
                        asyncPayService.stopService(service.getCurrent());
                        List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(service.getId(), 3);
                        if(null != materials) {//更新材料的回收时间
                            for(Materials material : materials) {
                                material.setLastedAt(now);
                                materialsRepository.save(material);
                            }
                        }
                    }
                }

                for(Experiment exp : dep.getExperiments()) {
                    Integer status = exp.getStatus();
                    if((status==0 || status==1 || status==4) && (exp.getDeleted()==0)) {
                        asyncPayService.stopAuToML(exp);
                        List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(exp.getId(), 6);
                        for(Materials material : materials) {
                            material.setLastedAt(now);
                            materialsRepository.save(material);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes all of an organization's department assets when its summed balance is null or
     * negative: resources with package type 1, the current version of each job, the current
     * version of each service, storages and experiments, each only if it is not deleted. Example:
     * a sum of -5.0 deletes, 0.0 keeps everything, and no balance rows gives null, which also
     * deletes. A deleted organization is left untouched.
     */
    public void orgDelResourceAfter24Hour(Long id) throws Exception{
        Organization org = organizationRepository.findOne(id);
        if(org.getDeleted() == 1){
            return;
        }
        Double money = balancesRepository.sumBalance(org, 0);
        if(money==null || money<0){
            //删除组织部门资源: 存储、机器、容器、自动机器，作业、服务
            for(OrgConfig config : org.getOrgConfigs()) {
                for(OrgConfigDepartment dep : config.getDepartment()) {
                    for(Resource resource : dep.getResources()) {
                        if(resource.getPackageType()==1 && resource.getDeleted()==0) {
                            asyncPayService.deleteResource(null, resource, "", "", "", "");
                        }
                    }
                    for(Job job : dep.getJobs()) {
                        if(job.getDeleted()==0) {
                            asyncPayService.DeleteJob(null, job.getCurrent(), null, null, null, null);
                        }
                    }
                    for(com.lannetra.server.entity.Service service : dep.getServices()) {
                        if(service.getDeleted()==0) {
                            asyncPayService.DeleteService(null, service.getCurrent(), null, null, null, null);
                        }
                    }
                    for(Storage storage : dep.getStorages()) {
                        if(storage.getDeleted()==0) {
                            asyncPayService.DeleteStorage(null, storage, null, null, null, null);
                        }
                    }
                    for(Experiment experiment : dep.getExperiments()) {
                        if(experiment.getDeleted()==0) {
                            asyncPayService.DeleteAuToML(null, experiment);
                        }
                    }
                }
            }

        }
    }

    /**
     * For each organization with isRecharges 0, deletes the job "ORG_<guid>_24_2" in group guid
     * and sets isRecharges to null, so later runs no longer select it. A scheduler failure is
     * printed and the flag is still cleared.
     */
    public void checkOrg() {
        List<Organization> orgs = organizationRepository.findByIsRecharges(0);
        for(Organization org : orgs) {
            String key = "ORG_" + org.getGuid()+"_24"+"_2";
            try {
                quartzService.deleteCronJob(key, org.getGuid());
            } catch (SchedulerException e) {
                e.printStackTrace();
            }
            org.setIsRecharges(null);
            organizationRepository.save(org);
        }
    }
}
