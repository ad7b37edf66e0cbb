/*
 * Integration tests of JobController against the repositories and the cluster that
 * ManagementTestBase sets up for the test domain. newJob saves a price package, then a job for a
 * new portal user with a new department, then a first version that becomes the job's current one;
 * newVersion can add further versions to the same job. The first test makes a namespace named by
 * the current version's guid, then lists, stops and deletes the job. It checks the listed fields,
 * the stopped status and stop time, that the namespace is gone, and the messages for repeated or
 * unknown calls. The second test deletes the current version of a two-version job, then the last
 * version, and checks which version becomes current and that the job ends up deleted. After each
 * controller step that changes data, nextRequest() is called before the next call or repository
 * read.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.response.ListJobResponse;
import com.lannetra.server.model.response.ResultListResponse;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class JobTest extends ManagementTestBase {

    @Autowired
    private JobController jobController;
    @Autowired
    private JobRepository jobRepository;
    @Autowired
    private JobVersionRepository jobVersionRepository;
    @Autowired
    private PricePackageRepository pricePackageRepository;

    /**
     * The package costs 1.5 and carries the default domain, which the job takes as its own.
     */
    private Job newJob() {
        User user = newPortalUser();
        PricePackage pack = new PricePackage();
        pack.setName("pack-" + UUID.randomUUID());
        pack.setCpuNum(2);
        pack.setCost(1.5);
        pack.setType(2);
        pack.setDeleted(0);
        pack.setDomain(domainRepository.findOne(domainId()));
        pricePackageRepository.save(pack);
        Job job = new Job();
        // The name is "job-" plus the first 8 characters of a random UUID, which come before its
        // first dash, so listJob's name search finds only this job.
        job.setName("job-" + UUID.randomUUID().toString().substring(0, 8));
        job.setUser(user);
        job.setDepartment(accountService.createDep(user, user.getOrganization()));
        job.setDomain(pack.getDomain());
        job.setDeleted(0);
        // The job is saved before its version is built, so the version can refer to a persisted
        // job; the save at the return then records that version as current.
        jobRepository.save(job);
        job.setCurrent(newVersion(job, pack));
        return jobRepository.save(job);
    }

    private JobVersion newVersion(Job job, PricePackage pack) {
        JobVersion version = new JobVersion();
        version.setJob(job);
        version.setName(job.getName());
        // The guid is "job" plus 16 hex digits, so for UUID 0f3c9a12-7b4d-4e8a-9c21-5d6e7f8a9b0c
        // it is "job0f3c9a127b4d4e8a". The first test uses it as a namespace name.
        version.setGuid("job" + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        version.setImage("registry.local/ai/pytorch:1.0");
        version.setPack(pack);
        version.setStatus(1);
        version.setPriority(0);
        version.setDeleted(0);
        version.setCreatedAt(new Date());
        return jobVersionRepository.save(version);
    }

    @Test
    void listsStopsAndDeletesATrainingJob() throws Exception {
        Job job = newJob();
        String ns = job.getCurrent().getGuid();
        CoreV1Api k8s = FactoryCollection.k8sFactory(domainId()).coreV1Api;
        // The namespace stands for the running job, so the stop step can be checked by its
        // removal.
        k8s.createNamespace(new V1Namespace().metadata(new V1ObjectMeta().name(ns)), null, null, null, null);
        nextRequest();

        // This is the first page of 10, searching by the job's name, with every other filter null.
        ResultListResponse<ListJobResponse> list = jobController.listJob(job.getName(), null, null, null, null, null, null, 1, 10, request);
        assertEquals(0, list.getCode());
        assertEquals(1, list.getList().size());
        ListJobResponse row = list.getList().get(0);
        assertEquals(msg("msg.resource.job.xunlianzhong"), row.getStatusZh_cn());
        // The package cost of 1.5 is shown with four decimals, followed by the cost unit message.
        assertEquals("1.5000" + msg("msg.pricepackage.cost"), row.getPrice());
        // Only the part of the image after the last slash is listed.
        assertEquals("pytorch:1.0", row.getImage());
        assertEquals(1, row.getWaitNum());

        assertEquals(0, jobController.stopJob(job.getId(), request).getCode());
        nextRequest();
        JobVersion stopped = jobVersionRepository.findOne(job.getCurrent().getId());
        // After the stop, the version has status 3 instead of 1 and a stop time.
        assertEquals(3, stopped.getStatus());
        assertNotNull(stopped.getStopAt());
        // The namespace made above is gone, so reading it fails with 404.
        assertEquals(404, assertThrows(ApiException.class, () -> k8s.readNamespace(ns, null)).getCode());
        // A second stop of the stopped job gives the cannot-stop message.
        assertEquals(msg("msg.resource.job.job.cannot.stop"), jobController.stopJob(job.getId(), request).getMessage());

        assertEquals(0, jobController.deleteJob(job.getId(), request).getCode());
        nextRequest();
        // Deletion is soft: the job and its version stay readable, with deleted set to 1.
        assertEquals(1, jobRepository.findOne(job.getId()).getDeleted());
        assertEquals(1, jobVersionRepository.findOne(stopped.getId()).getDeleted());
        // Long.MAX_VALUE serves as an id that no job has.
        assertEquals(msg("msg.resource.job.not.exist.error"), jobController.deleteJob(Long.MAX_VALUE, request).getMessage());
    }

    @Test
    void deletingTheCurrentVersionFallsBackToTheOtherAndThenDeletesTheJob() throws Exception {
        Job job = newJob();
        JobVersion first = job.getCurrent();
        // The second version shares the first one's package and is made current.
        JobVersion second = newVersion(job, first.getPack());
        job.setCurrent(second);
        jobRepository.save(job);
        nextRequest();

        // Deleting the current version returns the id of the remaining version, which becomes
        // current.
        assertEquals(first.getId(), jobController.deleteJobVersion(second.getId(), request).getVersionId());
        nextRequest();
        assertEquals(first.getId(), jobRepository.findOne(job.getId()).getCurrent().getId());
        // Deleting the job's last version also marks the job deleted.
        assertEquals(0, jobController.deleteJobVersion(first.getId(), request).getCode());
        nextRequest();
        assertEquals(1, jobRepository.findOne(job.getId()).getDeleted());
    }
}
