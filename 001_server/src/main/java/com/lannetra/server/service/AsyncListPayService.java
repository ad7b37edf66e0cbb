/*
 * Runs batch passes over Materials rows that belong to organizations whose free flag is 0. Each
 * pass builds a JPA Specification, counts the matches and pages through them 1000 at a time, then
 * either hands each row to AsyncPayService or schedules Quartz notice jobs for it. autopay reads
 * two on/off settings: it runs check (recovery checks for packageType "2") and then
 * autoPayWithTime (timed charging), and pay runs that same flow through Spring's @Async proxy.
 * executeAsyncPay charges rows whose packageType is not "2", and searchAsynPay schedules prepaid
 * reminder and recovery jobs around each row's costTime. Settings are read through config, which
 * falls back to a default, and a failure on one row is logged without stopping the batch.
 */
package com.lannetra.server.service;

import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.PortalConfigRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.PortalConfig;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.model.response.RecoveryAlarm;
import com.lannetra.server.utils.JsonUtil;
import com.lannetra.server.utils.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Singleton Spring bean with only injected collaborators as fields, so each batch call builds its
 * own settings snapshot, query and lists, and shares no state with other calls.
 */
@Service
public class AsyncListPayService {


    /**
     * log4j logger used for progress lines and, through LogUtil.exception, for the stack traces of
     * failed rows.
     */
    private static final Logger logger = Logger.getLogger(AsyncListPayService.class);

    /**
     * Every batch reads its rows here, calling count once to size the page loop and then findAll
     * page by page with the same Specification.
     */
    @Autowired
    private MaterialsRepository materialsRepository;
    /**
     * Queried by config, one lookup per key on every call, so a changed setting is picked up on
     * the next run.
     */
    @Autowired
    private SystemConfigRepository systemConfigRepository;
    /**
     * Per-row worker: check calls chekMaterial, autoPayWithTime calls demandPay and
     * executeAsyncPay calls pay.
     */
    @Autowired
    private AsyncPayService asyncPayService;
    /**
     * Used only by searchAsynPay, which deletes and then creates cron jobs keyed by resource, type
     * and threshold hours.
     */
    @Autowired
    private QuartzService quartzService;

    /**
     * Source of the logo list read by check and searchAsynPay, looked up by a fixed id.
     */
    @Autowired
    private PortalConfigRepository portalConfigRepository;

    /**
     * When called through the Spring proxy, the caller returns at once and autopay runs on the
     * async executor. A call from inside this class bypasses the proxy and runs in the calling
     * thread.
     */
    @Async
    public void pay() {

        autopay();

    }

    /**
     * Recovery always runs before deduction. Each step has its own switch, read fresh on every
     * call. If a switch row is missing, config returns its default "0" and the step is skipped.
     */
    public void autopay() {
        /**
         * 自动回收
         */
        SystemConfig auto_recycling = config("0", "AUTO_RECYCLING"); // 是否开启自动回收，1-开启,其他关闭
        // Only the exact string "1" enables the step. Any other value, including the default "0",
        // is logged and the step is skipped. Putting the literal first in the comparison avoids a
        // NullPointerException.
        if ("1".equals(auto_recycling.getConfigValue())) {
            logger.info("====================check start============================================");
            check();
            logger.info("====================check end============================================");
        } else {
            logger.info("====================check start  AUTO_RECYCLING=" + auto_recycling.getConfigValue() + "==================================");
        }

        /**
         * 自动扣费
         */


        SystemConfig auto_deduction = config("0", "AUTO_DEDUCTION"); // 是否开启自动扣费，1-开启,其他关闭
        if ("1".equals(auto_deduction.getConfigValue())) {
            logger.info("====================autoPayWithTime start============================================");
            autoPayWithTime();
            logger.info("====================autoPayWithTime end============================================");
        } else {
            logger.info("====================pay start  AUTO_DEDUCTION=" + auto_deduction.getConfigValue() + "==================================");
        }


    }

    /**
     * Reads all notice settings once, packs them into one map keyed by prefix, channel and a
     * suffix from 0 to 3, and parses the two threshold lists. It then passes the same map and
     * lists with every matching packageType "2" row to chekMaterial, so all rows in one run see
     * identical SystemConfig objects.
     */
    private void check() {


        // If the portal row is absent, or its logo JSON fails to parse or is empty, the exception
        // is swallowed and the logo falls back to an empty value.
        PortalConfig portal = portalConfigRepository.findOne(348L);
        // Built in memory rather than read through config, so it carries only the name "logo" and
        // the first logo URL.
        SystemConfig logo_config = new SystemConfig();
        logo_config.setConfigName("logo");
        String logo = "";
        if (null != portal) {
            try {
                // Only the first element of the parsed list is used. An empty list throws here and
                // is handled like a parse error.
                logo = JsonUtil.convertJsonToList(portal.getLogoUrl()).get(0);
            } catch (Exception e) {

            }
        }
        logo_config.setConfigValue(logo);

        // Default used when AI-RECOVERY-ALARM-TIME is missing or its value is null: three entries
        // with time 120, 72 and 24.
        String tmp = "[{\"time\":\"120\",\"frequency\":\"1\"},{\"time\":\"72\",\"frequency\":\"1\"},{\"time\":\"24\",\"frequency\":\"1\"}]";
        SystemConfig ai_recovery_alarm_time = config(tmp, "AI-RECOVERY-ALARM-TIME");
        List<RecoveryAlarm> ra_list = null;
        ra_list = JsonUtil.toList(ai_recovery_alarm_time.getConfigValue(), RecoveryAlarm.class);
        // Sorts thresholds by time in ascending order, so the default reaches chekMaterial as 24,
        // 72, 120.
        ra_list.sort((a1, a2) -> {
            return a1.getTime().compareTo(a2.getTime());
        });
        // Default for AI-DELETE-TIME, which also carries an expire value per entry. This list is
        // passed on in the order the JSON gives, without sorting.
        String tmp_delete_time = "[{\"time\":\"120\",\"frequency\":\"1\",\"expire\":\"1\"},{\"time\":\"72\",\"frequency\":\"1\",\"expire\":\"72\"},{\"time\":\"24\",\"frequency\":\"1\",\"expire\":\"120\"}]";
        SystemConfig tmp_ai_delete_time = config(tmp_delete_time, "AI-DELETE-TIME");
        List<RecoveryAlarm> delete_time_list = null;
        delete_time_list = JsonUtil.toList(tmp_ai_delete_time.getConfigValue(), RecoveryAlarm.class);


        SystemConfig platform = config("", "PLATFORM");

        /*
        按包年包月
         */
        SystemConfig yf_hstx_sms_0 = config("", "NOTICE_PREPAID_RESOURCE_EXPIRES_MESSAGE_NUMBER");
        SystemConfig yf_hstx_email_value_0 = config("", "NOTICE_PREPAID_RESOURCE_EXPIRES_EMAIL_CONTENT");
        SystemConfig yf_hstx_email_title_0 = config("", "NOTICE_PREPAID_RESOURCE_EXPIRES_EMAIL_TITLE");
        SystemConfig yf_hstx_zn_0 = config("", "NOTICE_PREPAID_RESOURCE_EXPIRES_ZN");

        // Prepaid recovery settings, one per channel (MESSAGE_NUMBER, EMAIL_CONTENT, EMAIL_TITLE,
        // ZN), each defaulting to empty.
        SystemConfig yf_hs_sms_0 = config("", "NOTICE_PREPAID_RESOURCE_RECOVERY_MESSAGE_NUMBER");
        SystemConfig yf_hs_email_value_0 = config("", "NOTICE_PREPAID_RESOURCE_RECOVERY_EMAIL_CONTENT");
        SystemConfig yf_hs_email_title_0 = config("", "NOTICE_PREPAID_RESOURCE_RECOVERY_EMAIL_TITLE");
        SystemConfig yf_hs_zn_0 = config("", "NOTICE_PREPAID_RESOURCE_RECOVERY_ZN");

        // These four are new objects, not read from config, so the yf_sc keys map to objects
        // carrying whatever a new SystemConfig holds.
        SystemConfig yf_sc_sms_0 = new SystemConfig();
        SystemConfig yf_sc_email_value_0 = new SystemConfig();
        SystemConfig yf_sc_email_title_0 = new SystemConfig();
        SystemConfig yf_sc_zn_0 = new SystemConfig();

        /*
	 	按小时
	 	*/
        SystemConfig hf_yebz_sms_0 = config("", "NOTICE_BALANCE_NOT_ENOUGH_MESSAGE_NUMBER");
        // Hourly balance settings, placed under hf_yebz for every suffix.
        SystemConfig hf_yebz_email_value_0 = config("", "NOTICE_BALANCE_NOT_ENOUGH_EMAIL_CONTENT");
        SystemConfig hf_yebz_email_title_0 = config("", "NOTICE_BALANCE_NOT_ENOUGH_EMAIL_TITLE");
        SystemConfig hf_yebz_zn_0 = config("", "NOTICE_BALANCE_NOT_ENOUGH_ZN");

        // As with yf_sc, the hf_sc objects are new ones with no stored name or value.
        SystemConfig hf_sc_sms_0 = new SystemConfig();
        SystemConfig hf_sc_email_value_0 = new SystemConfig();
        SystemConfig hf_sc_email_title_0 = new SystemConfig();
        SystemConfig hf_sc_zn_0 = new SystemConfig();

        // Hourly resource recovery settings, which become hf_hs with suffix 0.
        SystemConfig hf_hs_sms_0 = config("", "NOTICE_PAY_RESOURCE_RECOVERY_MESSAGE_NUMBER");
        SystemConfig hf_hs_email_value_0 = config("", "NOTICE_PAY_RESOURCE_RECOVERY_EMAIL_CONTENT");
        SystemConfig hf_hs_email_title_0 = config("", "NOTICE_PAY_RESOURCE_RECOVERY_EMAIL_TITLE");
        SystemConfig hf_hs_zn_0 = config("", "NOTICE_PAY_RESOURCE_RECOVERY_ZN");

        // Job recovery settings, which become hf_hs with suffix 1.
        SystemConfig hf_hs_sms_1 = config("", "NOTICE_PAY_JOB_RECOVERY_MESSAGE_NUMBER");
        SystemConfig hf_hs_email_value_1 = config("", "NOTICE_PAY_JOB_RECOVERY_EMAIL_CONTENT");
        SystemConfig hf_hs_email_title_1 = config("", "NOTICE_PAY_JOB_RECOVERY_EMAIL_TITLE");
        SystemConfig hf_hs_zn_1 = config("", "NOTICE_PAY_JOB_RECOVERY_ZN");

        // Service recovery settings, which become hf_hs with suffix 3.
        SystemConfig hf_hs_sms_3 = config("", "NOTICE_PAY_SERVICE_RECOVERY_MESSAGE_NUMBER");
        SystemConfig hf_hs_email_value_3 = config("", "NOTICE_PAY_SERVICE_RECOVERY_EMAIL_CONTENT");
        SystemConfig hf_hs_email_title_3 = config("", "NOTICE_PAY_SERVICE_RECOVERY_EMAIL_TITLE");
        SystemConfig hf_hs_zn_3 = config("", "NOTICE_PAY_SERVICE_RECOVERY_ZN");

        // Storage volume cleaning settings, which become hf_hs with suffix 2.
        SystemConfig hf_hs_sms_2 = config("", "NOTICE_CLEAN_STORAGE_VOLUME_MESSAGE_NUMBER");
        SystemConfig hf_hs_email_value_2 = config("", "NOTICE_CLEAN_STORAGE_VOLUME_EMAIL_CONTENT");
        SystemConfig hf_hs_email_title_2 = config("", "NOTICE_CLEAN_STORAGE_VOLUME_EMAIL_TITLE");
        SystemConfig hf_hs_zn_2 = config("", "NOTICE_CLEAN_STORAGE_VOLUME_ZN");


        // Read here and placed in the map under notice_sms_accesskey_id, defaulting to empty.
        SystemConfig notice_sms_accesskey_id = config("", "NOTICE_SMS_ACCESSKEY_ID");


        // Keys follow prefix_channel_suffix. The yf groups hold prepaid settings and the hf groups
        // hold hourly ones. Across suffixes 0 to 3, only hf_hs points at different settings; every
        // other group reuses its suffix-0 objects.
        Map<String, SystemConfig> map = new HashMap();
        map.put("platform", platform);
        map.put("logo", logo_config);


        map.put("yf_hstx_sms_0", yf_hstx_sms_0);
        map.put("yf_hstx_email_value_0", yf_hstx_email_value_0);
        map.put("yf_hstx_email_title_0", yf_hstx_email_title_0);
        map.put("yf_hstx_zn_0", yf_hstx_zn_0);


        map.put("yf_hs_sms_0", yf_hs_sms_0);
        map.put("yf_hs_email_value_0", yf_hs_email_value_0);
        map.put("yf_hs_email_title_0", yf_hs_email_title_0);
        map.put("yf_hs_zn_0", yf_hs_zn_0);

        map.put("yf_sc_sms_0", yf_sc_sms_0);
        map.put("yf_sc_email_value_0", yf_sc_email_value_0);
        map.put("yf_sc_email_title_0", yf_sc_zn_0);
        map.put("yf_sc_zn_0", yf_sc_email_title_0);

        map.put("hf_yebz_sms_0", hf_yebz_sms_0);
        map.put("hf_yebz_email_value_0", hf_yebz_email_value_0);
        map.put("hf_yebz_email_title_0", hf_yebz_email_title_0);
        map.put("hf_yebz_zn_0", hf_yebz_zn_0);

        map.put("hf_sc_sms_0", hf_sc_sms_0);
        map.put("hf_sc_email_value_0", hf_sc_email_value_0);
        map.put("hf_sc_email_title_0", hf_sc_email_title_0);
        map.put("hf_sc_zn_0", hf_sc_zn_0);

        map.put("hf_hs_sms_0", hf_hs_sms_0);
        map.put("hf_hs_email_value_0", hf_hs_email_value_0);
        map.put("hf_hs_email_title_0", hf_hs_email_title_0);
        map.put("hf_hs_zn_0", hf_hs_zn_0);


        // Suffix-1 entries alias the suffix-0 objects except hf_hs, so a value changed through one
        // key is also seen through the other.
        map.put("yf_hstx_sms_1", yf_hstx_sms_0);
        map.put("yf_hstx_email_value_1", yf_hstx_email_value_0);
        map.put("yf_hstx_email_title_1", yf_hstx_email_title_0);
        map.put("yf_hstx_zn_1", yf_hstx_zn_0);

        map.put("yf_hs_sms_1", yf_hs_sms_0);
        map.put("yf_hs_email_value_1", yf_hs_email_value_0);
        map.put("yf_hs_email_title_1", yf_hs_email_title_0);
        map.put("yf_hs_zn_1", yf_hs_zn_0);

        map.put("yf_sc_sms_1", yf_sc_sms_0);
        map.put("yf_sc_email_value_1", yf_sc_email_value_0);
        map.put("yf_sc_email_title_1", yf_sc_email_title_0);
        map.put("yf_sc_zn_1", yf_sc_zn_0);

        map.put("hf_yebz_sms_1", hf_yebz_sms_0);
        map.put("hf_yebz_email_value_1", hf_yebz_email_value_0);
        map.put("hf_yebz_email_title_1", hf_yebz_email_title_0);
        map.put("hf_yebz_zn_1", hf_yebz_zn_0);

        map.put("hf_sc_sms_1", hf_sc_sms_0);
        map.put("hf_sc_email_value_1", hf_sc_email_value_0);
        map.put("hf_sc_email_title_1", hf_sc_email_title_0);
        map.put("hf_sc_zn_1", hf_sc_zn_0);

        map.put("hf_hs_sms_1", hf_hs_sms_1);
        map.put("hf_hs_email_value_1", hf_hs_email_value_1);
        map.put("hf_hs_email_title_1", hf_hs_email_title_1);
        map.put("hf_hs_zn_1", hf_hs_zn_1);

        // Suffix-2 entries: only hf_hs differs, pointing at the storage volume cleaning settings.
        map.put("yf_hstx_sms_2", yf_hstx_sms_0);
        map.put("yf_hstx_email_value_2", yf_hstx_email_value_0);
        map.put("yf_hstx_email_title_2", yf_hstx_email_title_0);
        map.put("yf_hstx_zn_2", yf_hstx_zn_0);

        map.put("yf_hs_sms_2", yf_hs_sms_0);
        map.put("yf_hs_email_value_2", yf_hs_email_value_0);
        map.put("yf_hs_email_title_2", yf_hs_email_title_0);
        map.put("yf_hs_zn_2", yf_hs_zn_0);

        map.put("yf_sc_sms_2", yf_sc_sms_0);
        map.put("yf_sc_email_value_2", yf_sc_email_value_0);
        map.put("yf_sc_email_title_2", yf_sc_email_title_0);
        map.put("yf_sc_zn_2", yf_sc_zn_0);

        map.put("hf_yebz_sms_2", hf_yebz_sms_0);
        map.put("hf_yebz_email_value_2", hf_yebz_email_value_0);
        map.put("hf_yebz_email_title_2", hf_yebz_email_title_0);
        map.put("hf_yebz_zn_2", hf_yebz_zn_0);

        map.put("hf_sc_sms_2", hf_sc_sms_0);
        map.put("hf_sc_email_value_2", hf_sc_email_value_0);
        map.put("hf_sc_email_title_2", hf_sc_email_title_0);
        map.put("hf_sc_zn_2", hf_sc_zn_0);

        map.put("hf_hs_sms_2", hf_hs_sms_2);
        map.put("hf_hs_email_value_2", hf_hs_email_value_2);
        map.put("hf_hs_email_title_2", hf_hs_email_title_2);
        map.put("hf_hs_zn_2", hf_hs_zn_2);

        // Suffix-3 entries: only hf_hs differs, pointing at the service recovery settings.
        map.put("yf_hstx_sms_3", yf_hstx_sms_0);
        map.put("yf_hstx_email_value_3", yf_hstx_email_value_0);
        map.put("yf_hstx_email_title_3", yf_hstx_email_title_0);
        map.put("yf_hstx_zn_3", yf_hstx_zn_0);

        map.put("yf_hs_sms_3", yf_hs_sms_0);
        map.put("yf_hs_email_value_3", yf_hs_email_value_0);
        map.put("yf_hs_email_title_3", yf_hs_email_title_0);
        map.put("yf_hs_zn_3", yf_hs_zn_0);

        map.put("yf_sc_sms_3", yf_sc_sms_0);
        map.put("yf_sc_email_value_3", yf_sc_email_value_0);
        map.put("yf_sc_email_title_3", yf_sc_email_title_0);
        map.put("yf_sc_zn_3", yf_sc_zn_0);

        map.put("hf_yebz_sms_3", hf_yebz_sms_0);
        map.put("hf_yebz_email_value_3", hf_yebz_email_value_0);
        map.put("hf_yebz_email_title_3", hf_yebz_email_title_0);
        map.put("hf_yebz_zn_3", hf_yebz_zn_0);

        map.put("hf_sc_sms_3", hf_sc_sms_0);
        map.put("hf_sc_email_value_3", hf_sc_email_value_0);
        map.put("hf_sc_email_title_3", hf_sc_email_title_0);
        map.put("hf_sc_zn_3", hf_sc_zn_0);

        map.put("hf_hs_sms_3", hf_hs_sms_3);
        map.put("hf_hs_email_value_3", hf_hs_email_value_3);
        map.put("hf_hs_email_title_3", hf_hs_email_title_3);
        map.put("hf_hs_zn_3", hf_hs_zn_3);


        map.put("notice_sms_accesskey_id", notice_sms_accesskey_id);

        // Rows per page, which is also the divisor for the page count.
        int pagesize = 1000;
        // Matches rows with organization.free = 0, packageType "2", non-null createdAt and
        // costTime, and either no lastedAt or a non-null operation. The where clause is set on the
        // query itself and null is returned; Spring Data applies a returned predicate only when it
        // is non-null, so this where clause stays in effect for both count and findAll.
        Specification<Materials> spec = new Specification<Materials>() {
            @Override
            public Predicate toPredicate(Root<Materials> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                List<Predicate> lstPredicates = new ArrayList<Predicate>();
                lstPredicates.add(cb.equal(root.get("organization").get("free"), 0));
                lstPredicates.add(cb.equal(root.get("packageType"), "2"));
                lstPredicates.add(cb.isNotNull(root.get("createdAt")));
                // True when lastedAt is null or operation is set. Rows that have a lastedAt but no
                // operation are left out.
                lstPredicates.add(cb.or((Expression) cb.isNull(root.get("lastedAt")), cb.isNotNull(root.get("operation"))));
                lstPredicates.add(cb.isNotNull(root.get("costTime")));
                Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                return null;
            }
        };

        // Page count is the ceiling of count over pagesize. For example, 2500 rows give 2 + 1 = 3
        // pages, 2000 rows give exactly 2, and 0 rows give 0, so the loop does not run.
        long size = materialsRepository.count(spec) / pagesize + (materialsRepository.count(spec) % pagesize > 0 ? 1 : 0);
        // Highest ids are processed first. Pages are requested by index, each with a fresh query.
        Sort sort = Sort.by(Sort.Direction.DESC, "id");
        for (int i = 0; i < size; i++) {
            //PageRequest(页数,每页展示的内容,排序的规则)
            Pageable pageable = PageRequest.of(i, pagesize, sort);
            Page<Materials> list_page = materialsRepository.findAll(spec, pageable);
            List<Materials> list = list_page.getContent();
            for (Materials m : list) {
                try {
                    // Each row is wrapped in its own try, so one failing row is logged and the
                    // loop moves on to the next.
                    asyncPayService.chekMaterial(m, map, ra_list, delete_time_list);
                } catch (Exception e) {
                    LogUtil.exception(logger, e);
                }
            }
        }


    }


    /**
     * Charges packageType "2" rows of organizations with free = 0 that have a createdAt and where
     * costTime and lastedAt are not both set and equal. Each such row goes to demandPay, using the
     * same descending paging as check.
     */
    public void autoPayWithTime() {
        int pagesize = 1000;
        Specification<Materials> spec = new Specification<Materials>() {
            @Override
            public Predicate toPredicate(Root<Materials> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                List<Predicate> lstPredicates = new ArrayList<Predicate>();
                lstPredicates.add(cb.equal(root.get("organization").get("free"), 0));
                lstPredicates.add(cb.equal(root.get("packageType"), "2"));
                // The explicit null tests are needed because in SQL a notEqual with a null operand
                // is not true. Without them, rows missing costTime or lastedAt would be dropped.
                lstPredicates.add(cb.or(cb.isNull(root.get("costTime")), cb.isNull(root.get("lastedAt")), cb.notEqual(root.get("costTime"), root.get("lastedAt"))));
                lstPredicates.add(cb.isNotNull(root.get("createdAt")));
                Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                return null;
            }
        };

        long size = materialsRepository.count(spec) / pagesize + (materialsRepository.count(spec) % pagesize > 0 ? 1 : 0);
        Sort sort = Sort.by(Sort.Direction.DESC, "id");
        for (int i = 0; i < size; i++) {
            //PageRequest(页数,每页展示的内容,排序的规则)
            Pageable pageable = PageRequest.of(i, pagesize, sort);
            Page<Materials> list_page = materialsRepository.findAll(spec, pageable);
            List<Materials> list = list_page.getContent();
            for (Materials m : list) {
                try {
                    asyncPayService.demandPay(m);
                } catch (Exception e) {
                    // The row id is logged before the stack trace so the failing row can be found.
                    logger.error("AsyncListPayService.autoPayWithTime() error m.id=" + m.getId());
                    LogUtil.exception(logger, e);
                }


            }
        }
    }


    /**
     * Charges rows of organizations with free = 0 whose packageType is not "2", that have a
     * createdAt and lack costTime or lastedAt. Each row goes to pay, with errors logged per row.
     */
    public void executeAsyncPay() {
        int pagesize = 1000;
        Specification<Materials> spec = new Specification<Materials>() {
            @Override
            public Predicate toPredicate(Root<Materials> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                List<Predicate> lstPredicates = new ArrayList<Predicate>();
                lstPredicates.add(cb.equal(root.get("organization").get("free"), 0));
                // notEqual also excludes rows whose packageType is null, since an SQL comparison
                // with null is not true.
                lstPredicates.add(cb.notEqual(root.get("packageType"), "2"));
                lstPredicates.add(cb.isNotNull(root.get("createdAt")));
                lstPredicates.add(cb.or((Expression)cb.isNull(root.get("costTime")), cb.isNull(root.get("lastedAt"))));
                Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                return null;
            }
        };

        long size = materialsRepository.count(spec) / pagesize + (materialsRepository.count(spec) % pagesize > 0 ? 1 : 0);
        Sort sort = Sort.by(Sort.Direction.DESC, "id");
        for (int i = 0; i < size; i++) {
            //PageRequest(页数,每页展示的内容,排序的规则)
            Pageable pageable = PageRequest.of(i, pagesize, sort);
            Page<Materials> list_page = materialsRepository.findAll(spec, pageable);
            List<Materials> list = list_page.getContent();
            for (Materials m : list) {
                try {
                    asyncPayService.pay(m);
                } catch (Exception e) {
                    logger.error("AsyncListPayService.executeAsyncPay() error m.id=" + m.getId());
                    LogUtil.exception(logger, e);
                }
            }
        }
    }


    /**
     * Returns a non-null SystemConfig for a key. A stored null value is replaced by defaultValue
     * on the returned entity. A missing row makes the getter throw, which yields a fresh object
     * holding the default; for example, a missing AUTO_DEDUCTION with default "0" returns value
     * "0".
     */
    public SystemConfig config(String defaultValue, String key) {

        SystemConfig config = systemConfigRepository.findByConfigName(key);

        try {
            // A non-null stored value is written back unchanged; only null is replaced.
            config.setConfigValue(config.getConfigValue() == null ? defaultValue : config.getConfigValue());
        } catch (Exception e) {
            // 处理配置不存在的情况
            config = new SystemConfig();
            // The fallback object has no config name set, only the value.
            config.setConfigValue(defaultValue);
        }

        return config;
    }


    /**
     * Schedules notice jobs for prepaid rows (packageType not "2") that have no lastedAt and a
     * costTime different from createdAt. For each top-level row, it creates one reminder job per
     * alarm threshold before costTime and one recovery job per delete threshold after it, skipping
     * any fire time already in the past. Each job receives a data map with id, platform, logo,
     * time and four channel values.
     */
    public void searchAsynPay() {
        PortalConfig portal = portalConfigRepository.findOne(348L);
        String logo = "";
        if (null != portal) {
            try {
                logo = JsonUtil.convertJsonToList(portal.getLogoUrl()).get(0);
            } catch (Exception e) {
            }
        }


        String tmp = "[{\"time\":\"120\",\"frequency\":\"1\"},{\"time\":\"72\",\"frequency\":\"1\"},{\"time\":\"24\",\"frequency\":\"1\"}]";
        SystemConfig ai_recovery_alarm_time = config(tmp, "AI-RECOVERY-ALARM-TIME");
        List<RecoveryAlarm> ra_list = null;
        ra_list = JsonUtil.toList(ai_recovery_alarm_time.getConfigValue(), RecoveryAlarm.class);
        ra_list.sort((a1, a2) -> {
            return a1.getTime().compareTo(a2.getTime());

        });


        // Default for AI-DELETE-TIME. Unlike in check, the parsed list is then sorted by time in
        // ascending order.
        String tmp_delete_time = "[{\"time\":\"120\",\"frequency\":\"1\",\"expire\":\"24\"},{\"time\":\"72\",\"frequency\":\"1\",\"expire\":\"72\"},{\"time\":\"24\",\"frequency\":\"1\",\"expire\":\"120\"}]";
        SystemConfig tmp_ai_delete_time = config(tmp_delete_time, "AI-DELETE-TIME");
        List<RecoveryAlarm> delete_time_list = null;
        delete_time_list = JsonUtil.toList(tmp_ai_delete_time.getConfigValue(), RecoveryAlarm.class);
        // Sorting builds a new list, so the parsed list itself is not reordered.
        delete_time_list = delete_time_list.stream().sorted(Comparator.comparing(RecoveryAlarm::getTime)).collect(Collectors.toList());

        SystemConfig platform = config("", "PLATFORM");



        /*
        按包年包月
         */
        SystemConfig yf_hstx_sms_0 = config("", "NOTICE_PREPAID_RESOURCE_EXPIRES_MESSAGE_NUMBER");
        SystemConfig yf_hstx_email_value_0 = config("", "NOTICE_PREPAID_RESOURCE_EXPIRES_EMAIL_CONTENT");
        SystemConfig yf_hstx_email_title_0 = config("", "NOTICE_PREPAID_RESOURCE_EXPIRES_EMAIL_TITLE");
        SystemConfig yf_hstx_zn_0 = config("", "NOTICE_PREPAID_RESOURCE_EXPIRES_ZN");

        SystemConfig yf_hs_sms_0 = config("", "NOTICE_PREPAID_RESOURCE_RECOVERY_MESSAGE_NUMBER");
        SystemConfig yf_hs_email_value_0 = config("", "NOTICE_PREPAID_RESOURCE_RECOVERY_EMAIL_CONTENT");
        SystemConfig yf_hs_email_title_0 = config("", "NOTICE_PREPAID_RESOURCE_RECOVERY_EMAIL_TITLE");
        SystemConfig yf_hs_zn_0 = config("", "NOTICE_PREPAID_RESOURCE_RECOVERY_ZN");

        SystemConfig yf_sc_sms_0 = new SystemConfig();
        SystemConfig yf_sc_email_value_0 = new SystemConfig();
        SystemConfig yf_sc_email_title_0 = new SystemConfig();
        SystemConfig yf_sc_zn_0 = new SystemConfig();

        int pagesize = 1000;

        // A null costTime or createdAt makes the notEqual not true, so such rows are excluded.
        // This is why costTime can be read below without a null check.
        Specification<Materials> spec = new Specification<Materials>() {
            @Override
            public Predicate toPredicate(Root<Materials> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                List<Predicate> lstPredicates = new ArrayList<Predicate>();
                lstPredicates.add(cb.equal(root.get("organization").get("free"), 0));
                lstPredicates.add(cb.notEqual(root.get("packageType"), "2"));
                lstPredicates.add(cb.isNull(root.get("lastedAt")));
                lstPredicates.add(cb.notEqual(root.get("costTime"), root.get("createdAt")));
                Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                return null;
            }
        };

        long size = materialsRepository.count(spec) / pagesize + (materialsRepository.count(spec) % pagesize > 0 ? 1 : 0);
        // Ascending id order here, unlike the descending order used by the charging batches.
        Sort sort = Sort.by(Sort.Direction.ASC, "id");
        for (int i = 0; i < size; i++) {
            //PageRequest(页数,每页展示的内容,排序的规则)
            Pageable pageable = PageRequest.of(i, pagesize, sort);
            Page<Materials> list_page = materialsRepository.findAll(spec, pageable);
            List<Materials> list = list_page.getContent();
            for (Materials m : list) {
                // Rows with a parent are skipped, so only top-level materials get jobs.
                if (null != m.getParentMaterials()) {
                    continue;
                }

                try {
                    String key = "";
                    String group = "";
                    // now is taken once per row, so all of that row's thresholds are compared with
                    // the same instant.
                    Date now = new Date();
                    // One map per row, passed as the same object to every createCronJob call for
                    // that row. The time and channel entries are overwritten before each call.
                    Map<String, String> data_map = new HashMap<>();
                    data_map.put("id", m.getId() + "");
                    data_map.put("platform", platform.getConfigValue() + "");
                    data_map.put("logo", logo);


                    // Reminder fire time is costTime minus time hours. With costTime 100 hours
                    // from now, time 120 gives 20 hours ago and is skipped, while time 72 gives 28
                    // hours from now and is scheduled.
                    for (RecoveryAlarm ra : ra_list) {
                        try {

                            Calendar c_date = Calendar.getInstance();
                            c_date.setTime(m.getCostTime());
                            // Calendar.add with negative hours carries across day and month
                            // boundaries.
                            c_date.add(Calendar.HOUR_OF_DAY, -ra.getTime());
                            if (c_date.getTimeInMillis() >= now.getTime()) { // 如果计算的时间在当前时间之后
                                // crontab
                                key = "PREPAID_" + m.getResourceId() + "_" + m.getType() + "_" + ra.getTime() + "_0";
                                group = m.getOrganization().getGuid();
                                // deleteCronJob is called with the same key and group before
                                // createCronJob, so a rerun reuses the same job identity.
                                quartzService.deleteCronJob(key, group);


                                // 数据
                                data_map.put("time", ra.getTime() + "");
                                data_map.put("sms", yf_hstx_sms_0.getConfigValue());
                                data_map.put("email_content", yf_hstx_email_value_0.getConfigValue());
                                data_map.put("email_title", yf_hstx_email_title_0.getConfigValue());
                                data_map.put("zn", yf_hstx_zn_0.getConfigValue());

                                quartzService.createCronJob(key, group, c_date.getTime(), data_map);


                            }
                        } catch (Exception e) {
                            // A failure on one reminder threshold is logged and the remaining
                            // thresholds are still tried.
                            logger.error("AsyncListPayService.searchAsynPay() PREPAID_0 error m.id=" + m.getId());

                            LogUtil.exception(logger, e);
                        }

                    }

                    boolean flag = true;

                    // Recovery fire time is costTime plus time hours minus 24 hours. With time 72
                    // the job fires 48 hours after costTime, and with time 24 it fires at costTime
                    // itself.
                    for (RecoveryAlarm ra : delete_time_list) {
                        Calendar c_date = Calendar.getInstance();
                        c_date.setTime(m.getCostTime());
                        // 每次后都要增加到期时间
                        c_date.add(Calendar.HOUR_OF_DAY, ra.getTime());
                        c_date.add(Calendar.HOUR_OF_DAY, -24);
                        data_map.put("id", m.getId() + "");
                        data_map.put("platform", platform.getConfigValue() + "");

                        if (c_date.getTimeInMillis() >= now.getTime()) { // 如果计算的时间在当前时间之后
                            // crontab

                            key = "PREPAID_" + m.getResourceId() + "_" + m.getType() + "_" + ra.getTime() + "_1";
                            group = m.getOrganization().getGuid();

                            try {
                                quartzService.deleteCronJob(key, group);

                                // 数据
                                data_map.put("time", ra.getExpire() + "");
                                data_map.put("sms", yf_hs_sms_0.getConfigValue());
                                data_map.put("email_content", yf_hs_email_value_0.getConfigValue());
                                data_map.put("email_title", yf_hs_email_title_0.getConfigValue());
                                data_map.put("zn", yf_hs_zn_0.getConfigValue());

                                quartzService.createCronJob(key, group, c_date.getTime(), data_map);
                            } catch (Exception e) {

                                logger.error("AsyncListPayService.searchAsynPay() PREPAID_1 error m.id=" + m.getId());
                                LogUtil.exception(logger, e);

                            }
                        }


                    }

                } catch (Exception e) {
                    // Catches failures outside the per-threshold try blocks, such as computing a
                    // recovery fire time. It logs the row id and moves on to the next row,
                    // skipping that row's remaining thresholds.
                    logger.error("AsyncListPayService.searchAsynPay() error m.id=" + m.getId());
                    LogUtil.exception(logger, e);
                }

            }
        }


    }

}
