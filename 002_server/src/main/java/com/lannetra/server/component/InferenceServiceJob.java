/*
 * Quartz job that stops an inference service automatically and records the action. It handles only
 * triggers whose name starts with "isvc"; any other trigger returns without doing anything. The
 * service id comes from the merged job data under "service". The job loads the service, stops its
 * Kubernetes inference service through the controller, and saves an operation log entry attributed
 * to the system user.
 */
package com.lannetra.server.component;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.controller.ServiceController;
import com.lannetra.server.dao.OperationLogRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.entity.OperationLog;
import com.lannetra.server.entity.Service;

import io.kubernetes.client.openapi.ApiException;

import java.util.Date;

import org.quartz.JobExecutionContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class InferenceServiceJob extends QuartzJobBean {

    @Autowired
    private ServiceController serviceController;

    @Autowired
    private ServiceRepository serviceRepository;
    @Autowired
    private OperationLogRepository operationLogRepository;
    @Autowired
    private MessageSource messageSource;

    @Autowired
    private MessageUtil messageUtil;


    @Override
    protected void executeInternal(JobExecutionContext jobExecutionContext) {
        String triggerKey = jobExecutionContext.getTrigger().getKey().getName();
        if (triggerKey.startsWith("isvc")) {
            Date begin = new Date();
            Long serviceId = jobExecutionContext.getMergedJobDataMap().getLong("service");
            // Loaded before the stop so that its department, domain and current version can fill
            // the log.
            Service service = serviceRepository.findOne(serviceId);
            // stop service
            try {
                // A failed stop is printed and no log is written, since the log below records
                // SC_OK.
                serviceController.stopK8sInferenceService(serviceId);
            } catch (ApiException e) {
                e.printStackTrace();
                return;
            }
            OperationLog log = new OperationLog();
            log.setDepartment(service.getDepartment());
            // Organization is reached through the department's org configuration, so the service
            // must have both a department and an org configuration.
            log.setOrganization(service.getDepartment().getOrgConfig().getOrganization());
            log.setDomain(service.getDomain());
            // The user name is the localized system label, not a real account.
            log.setUsername(messageSource.getMessage("msg.system",null,null));
            log.setResourceGuid(service.getCurrent().getGuid());
            log.setResourceName(service.getName());
            log.setResourceType(5);
            // Duration runs from before the lookup until now, so it covers the stop call.
            log.setDuration(System.currentTimeMillis() - begin.getTime());
            log.setRes(Constants.SC_OK);
            log.setCreatedAt(new Date());;
            log.setContent(messageUtil.getMessageJson("msg.stop.auto"));
            operationLogRepository.save(log);
        }
    }


}
