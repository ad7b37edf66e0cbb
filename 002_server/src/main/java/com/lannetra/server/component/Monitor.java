/*
 * Spring component, active only under the "env" profile, that drives periodic work by calling the
 * schedule methods of controllers and services. Two tasks share the delay set by
 * scheduler.fixed.delay. A third runs on the cron expression in scheduler.snap.fixed.delay.
 * Dependencies arrive through a Lombok all-args constructor.
 */
package com.lannetra.server.component;

import com.lannetra.server.automl.AutoMLService;
import com.lannetra.server.controller.AnnotationController;
import com.lannetra.server.controller.DatasetController;
import com.lannetra.server.controller.DepartmentController;
import com.lannetra.server.controller.JobController;
import com.lannetra.server.controller.ResourceController;
import com.lannetra.server.controller.ServiceController;
import com.lannetra.server.controller.StorageController;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.service.ResourceService;

import io.kubernetes.client.openapi.ApiException;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Profile("env")
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"resourceController", "jobController", "serviceController", "storageController", "annotationController", "departmentController", "domainRepository", "resourceService", "autoMLService", "datasetController"})))
public class Monitor {

    final ResourceController resourceController;

    final JobController jobController;

    final ServiceController serviceController;

    final StorageController storageController;

    final AnnotationController annotationController;

    final DepartmentController departmentController;

    final DomainRepository domainRepository;

    final ResourceService resourceService;

    final AutoMLService autoMLService;

    final DatasetController datasetController;

    // With a fixed delay, the next run starts only after the previous one ends. If a call throws,
    // the calls after it are skipped for that run.
    @Scheduled(fixedDelayString = "${scheduler.fixed.delay}")
    public void schedule() throws ApiException {
        resourceController.schedule();
        jobController.schedule();
        serviceController.schedule();
        storageController.schedule();
        annotationController.schedule();
        autoMLService.schedule();
        datasetController.scheduler();
    }

    // Department tasks run as a separate scheduled task, so an exception in schedule does not stop
    // them.
    @Scheduled(fixedDelayString = "${scheduler.fixed.delay}")
    public void depSchedule() {
        departmentController.resourceSchedule();
        departmentController.jobSchedule();
        departmentController.modelSchedule();
        departmentController.automlSchedule();
    }

    @Scheduled(cron = "${scheduler.snap.fixed.delay}")
    public void snapSchedule() throws ApiException, com.lannetra.server.harbor.ApiException {
        // In each run, snapshots are taken before old ones are removed.
        resourceController.scheduleSnapshot();
        resourceController.scheduleSnapshotRemove();
    }


}
