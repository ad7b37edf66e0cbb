package com.lannetra.server.service;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Schedules the platform's Quartz jobs, one job per key and group, all run by NoticeJob:
 * "pay" (cron) runs the billing sweep; "PREPAID_..._0" / "_1" are the prepaid expiry reminder and
 * the prepaid recycling; "ORG_..._0" is the organization reminder, "ORG_..._1" and
 * "ORG_...__FORBIDDEN" the expiry notice that disables it, "ORG_..._Del" the deletion of its
 * resources.
 */
@Service
public class QuartzService {

    private static final Logger logger = Logger.getLogger(QuartzService.class);

    @Autowired
    private Scheduler scheduler;

    /**
     * A job fired every time the cron expression matches; replaces the job of the same key.
     */
    public void createCronJob(String key, String group, String cron) throws SchedulerException {
        // Cron jobs carry no job data; NoticeJob runs "pay" before it reads any id.
        schedule(key, group, null, TriggerBuilder.newTrigger().withIdentity(key, group)
                .withSchedule(CronScheduleBuilder.cronSchedule(cron)).build());
    }

    /**
     * A job fired once at date (at once if date has passed), with dataMap as its job data;
     * replaces the job of the same key.
     */
    public void createCronJob(String key, String group, Date date, Map<String, String> dataMap) throws SchedulerException {
        schedule(key, group, dataMap, TriggerBuilder.newTrigger().withIdentity(key, group).startAt(date)
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withMisfireHandlingInstructionFireNow()).build());
    }

    public void deleteCronJob(String key, String group) throws SchedulerException {
        scheduler.deleteJob(JobKey.jobKey(key, group));
    }

    private void schedule(String key, String group, Map<String, String> dataMap, Trigger trigger) throws SchedulerException {
        JobDataMap data = new JobDataMap();
        if (null != dataMap) {
            data.putAll(dataMap);
        }
        JobDetail job = JobBuilder.newJob(NoticeJob.class).withIdentity(key, group).usingJobData(data).build();
        // The existing job of this key is removed first; otherwise Quartz rejects scheduling a
        // second job with the same key.
        scheduler.deleteJob(job.getKey());
        scheduler.scheduleJob(job, trigger);
    }

    /**
     * Runs the service method that belongs to the key of the fired job (see QuartzService).
     */
    public static class NoticeJob implements Job {

        /**
         * Quartz creates a NoticeJob for each firing. These fields are filled only if the
         * scheduler's job factory autowires jobs.
         */
        @Autowired
        private AsyncListPayService asyncListPayService;
        @Autowired
        private AsyncPayService asyncPayService;
        @Autowired
        private OrgService orgService;

        @Override
        public void execute(JobExecutionContext context) {
            String key = context.getJobDetail().getKey().getName();
            JobDataMap m = context.getMergedJobDataMap();
            try {
                if ("pay".equals(key)) {
                    asyncListPayService.pay();
                    return;
                }
                // A key other than "pay" that has no id fails here; the error is logged and
                // nothing runs.
                Long id = Long.valueOf(m.getString("id"));
                String platform = m.getString("platform"), sms = m.getString("sms"), emailContent = m.getString("email_content"),
                        emailTitle = m.getString("email_title"), zn = m.getString("zn"), time = m.getString("time"), logo = m.getString("logo");
                if (key.startsWith("PREPAID_") && key.endsWith("_0")) {
                    asyncPayService.quartz_xlhj_Reminding(id, platform, sms, emailContent, emailTitle, zn, time, logo);
                } else if (key.startsWith("PREPAID_") && key.endsWith("_1")) {
                    asyncPayService.quartz_Recycling(id, platform, sms, emailContent, emailTitle, zn, time, logo);
                } else if (key.startsWith("ORG_") && key.endsWith("_Del")) {
                    orgService.orgDelResourceAfter24Hour(id);
                } else if (key.startsWith("ORG_") && (key.endsWith("__FORBIDDEN") || key.endsWith("_1"))) {
                    orgService.quartz_Expire(id, platform, sms, emailContent, emailTitle, zn, time, logo);
                } else if (key.startsWith("ORG_") && key.endsWith("_0")) {
                    orgService.quartz_Recovery(id, platform, sms, emailContent, emailTitle, zn, time, logo);
                }
            } catch (Exception e) {
                logger.error("quartz job " + key + " failed: " + e.getMessage(), e);
            }
        }
    }
}
