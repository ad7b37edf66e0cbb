/*
 * Tests AuToMLController against the database and the Katib Experiment and Trial objects in the
 * cluster reached through k8s(). newExperiment stores a job, its version and an experiment row.
 * The row's YAML is also loaded into a Katib Experiment named exp, in a namespace named after the
 * experiment's guid, alongside one succeeded Trial exp-t1. The tests check the detail, trial list
 * and YAML the controller derives from those objects. They also check what stop, start and delete
 * do to the cluster and to the stored row. After stop the row has status 3 and a stop time; after
 * delete it is flagged deleted and its namespace is gone.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.kubeflow.katib.V1beta1Experiment;
import com.lannetra.server.kubeflow.katib.V1beta1Trial;
import com.lannetra.server.model.response.ExperimentDetailResponse;
import com.lannetra.server.model.response.ListTrialsResponse;
import com.lannetra.server.model.response.ResultResponse;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.util.Yaml;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * AutoML experiments (Katib Experiment and Trial objects in the Kubernetes stand-in) as the administrator reads,
 * stops, starts and deletes them.
 */
class AutoMLTest extends PortalFixture {

    @Autowired
    private AuToMLController auToMLController;
    @Autowired
    private ExperimentRepository experimentRepository;
    @Autowired
    private JobRepository jobRepository;
    @Autowired
    private JobVersionRepository jobVersionRepository;

    @Test
    void readsTheKatibExperimentAndItsTrialsThenStopsAndDeletesIt() throws Exception {
        Experiment experiment = newExperiment(newDepartment());

        // Algorithm, collector and maximum trial count come from the Katib spec: random, StdOut
        // and 3 in the stored YAML.
        ExperimentDetailResponse detail = auToMLController.experimentDetail(experiment.getId(), request);
        assertEquals(0, detail.getCode(), detail.getMessage());
        assertEquals("random", detail.getAlgorithm());
        assertEquals("StdOut", detail.getCollector());
        assertEquals(3, detail.getMaxTrial());
        // Here the type maximize, the metric accuracy and the goal 0.9 show as the goal text
        // "accuracy > 0.9".
        assertEquals("accuracy > 0.9", auToMLController.getAutoML(experiment.getId(), request).getList().get(0).getObjectiveGoal());

        // Header 2 is the objective metric and header 3 the parameter lr; the first two headers
        // are not checked.
        ListTrialsResponse trials = auToMLController.listTrials(experiment.getId(), request);
        assertEquals(0, trials.getCode(), trials.getMessage());
        assertEquals(1, trials.getSize());
        assertEquals("accuracy", trials.getHeaders().get(2).getName());
        assertEquals("lr", trials.getHeaders().get(3).getName());
        assertEquals("Succeeded", trials.getTrials().get(0).getStatus());
        // The metrics are the trial's accuracy 0.93, which is both its max and latest observation
        // rather than the min 0.80, followed by the assigned lr 0.05.
        assertEquals(Arrays.asList("0.93", "0.05"), trials.getTrials().get(0).getMetrics());
        assertTrue(auToMLController.experimentYaml(experiment.getId(), request).getYaml().contains("objectiveMetricName: accuracy"));

        // Stop deletes the Katib Experiment, so a get of exp returns no object, and marks the row
        // with status 3 and a stop time.
        ResultResponse res = auToMLController.stopAutoML(experiment.getId(), request);
        assertEquals(0, res.getCode(), res.getMessage());
        assertNull(k8s().experimentApi.get(experiment.getGuid(), "exp").getObject());
        clear();
        assertEquals(3, experimentRepository.findOne(experiment.getId()).getStatus());
        assertNotNull(experimentRepository.findOne(experiment.getId()).getStopAt());

        // Delete takes the id as a string. It flags the row deleted and removes the namespace,
        // which then reads as 404.
        assertEquals(0, auToMLController.deleteAutoML(String.valueOf(experiment.getId()), request).getCode());
        clear();
        assertEquals(1, experimentRepository.findOne(experiment.getId()).getDeleted());
        assertEquals(404, assertThrows(ApiException.class, () -> k8s().coreV1Api.readNamespace(experiment.getGuid(), null)).getCode());
    }

    @Test
    void stoppingAnExperimentWhoseKatibObjectIsGoneIsReportedAsFailed() throws Exception {
        Experiment experiment = newExperiment(newDepartment());
        // Removing the Katib object beforehand makes stop fail. The response then carries SC_ERROR
        // and the stop-failed message instead of an exception.
        k8s().experimentApi.delete(experiment.getGuid(), "exp").throwsApiException();

        ResultResponse res = auToMLController.stopAutoML(experiment.getId(), request);
        assertEquals(Constants.SC_ERROR, res.getCode());
        assertEquals(msg("msg.stop.experiment.failed"), res.getMessage());
    }

    @Test
    void startIsRefusedWhenTheClusterCannotHoldTheTrialsElseStartsAndAnUnknownExperimentIsNotFound() throws Exception {
        Experiment experiment = newExperiment(newDepartment());
        // The experiment is stopped first, so the start calls below act on an experiment with
        // status 3.
        auToMLController.stopAutoML(experiment.getId(), request);

        // trials of 256 CPUs and 1024 GB each: more than the cluster's worker holds
        PricePackage pack = experiment.getJobVersion().getPack();
        pack.setCpuNum(256);
        pack.setMemoryNum(1024);
        pricePackageRepository.save(pack);
        ResultResponse res = auToMLController.startAutoML(experiment.getId(), request);
        // The refusal answers code 3 with a resource message and leaves the stored status at 3.
        assertEquals(3, res.getCode());
        assertEquals("Not enough CPU, Memory in the system to start it.", res.getMessage());
        clear();
        assertEquals(3, experimentRepository.findOne(experiment.getId()).getStatus());
        // Shrinking the pack to 1 CPU and 1 memory unit lets the same start succeed.
        pack.setCpuNum(1);
        pack.setMemoryNum(1);
        pricePackageRepository.save(pack);
        assertEquals(0, auToMLController.startAutoML(experiment.getId(), request).getCode());

        // For the unknown id -1, start and listTrials answer with the not-found message rather
        // than throwing.
        assertEquals("The AutoML experiment does not exist.", auToMLController.startAutoML(-1L, request).getMessage());
        assertEquals("The AutoML experiment does not exist.", auToMLController.listTrials(-1L, request).getMessage());
    }

    /**
     * A running experiment of the department's user over a training job version, with its Katib Experiment made from
     * the stored YAML (as AutoMLAsyncService makes it) and one finished trial.
     */
    private Experiment newExperiment(OrgConfigDepartment department) throws Exception {
        // One guid names the experiment's namespace and row, and its first 8 characters tag the
        // job and experiment names.
        String guid = uid();
        Job job = new Job();
        job.setName("t2-job-" + guid.substring(0, 8));
        job.setUser(userOf(department));
        job.setDepartment(department);
        job.setDomain(domain());
        job.setType(0);
        job.setDeleted(0);
        job = jobRepository.save(job);
        JobVersion version = new JobVersion();
        version.setJob(job);
        version.setName(job.getName());
        version.setVersion("v1");
        version.setGuid(uid());
        version.setPack(newPack(0));
        version.setReplicas(1);
        version.setStatus(2);
        version.setDeleted(0);
        version = jobVersionRepository.save(version);
        // Job and version refer to each other. So the job is saved first, then the version, then
        // the job again with its current version set.
        job.setCurrent(version);
        jobRepository.save(job);

        Experiment experiment = new Experiment();
        experiment.setName("t2-exp-" + guid.substring(0, 8));
        experiment.setGuid(guid);
        experiment.setUser(userOf(department));
        experiment.setDepartment(department);
        experiment.setDomain(domain());
        experiment.setJobVersion(version);
        experiment.setStatus(1);
        experiment.setDeleted(0);
        // The YAML's namespace equals the guid, so the Katib object lands in the namespace created
        // below. It carries the values the first test asserts: algorithm random, collector StdOut,
        // 3 trials, goal 0.9 on accuracy, and parameter lr.
        experiment.setYaml(String.join("\n", "apiVersion: kubeflow.org/v1beta1", "kind: Experiment", "metadata:", "  name: exp",
                "  namespace: " + guid, "spec:", "  objective:", "    type: maximize", "    goal: 0.9", "    objectiveMetricName: accuracy",
                "  algorithm:", "    algorithmName: random", "  parallelTrialCount: 1", "  maxTrialCount: 3", "  maxFailedTrialCount: 1",
                "  metricsCollectorSpec:", "    collector:", "      kind: StdOut", "  parameters:", "  - name: lr",
                "    parameterType: double", "    feasibleSpace:", "      min: '0.01'", "      max: '0.1'"));
        Long id = experimentRepository.save(experiment).getId();

        K8sFactory k8s = k8s();
        // The namespace has to exist before the Experiment and Trial can be created in it.
        k8s.createNamespace(guid, userOf(department).getGuid());
        // throwsApiException turns an unsuccessful call into an ApiException, so a setup failure
        // stops the test here.
        k8s.experimentApi.create((V1beta1Experiment) Yaml.load(experiment.getYaml())).throwsApiException();
        // The Trial is deserialized from JSON with its status already set. It has a Succeeded
        // condition, an accuracy observation with latest value 0.93, and lr assigned 0.05.
        k8s.trialApi.create(k8s.client.getJSON().deserialize("{\"apiVersion\":\"kubeflow.org/v1beta1\",\"kind\":\"Trial\","
                + "\"metadata\":{\"name\":\"exp-t1\",\"namespace\":\"" + guid + "\"},\"spec\":{\"objective\":{\"type\":\"maximize\","
                + "\"objectiveMetricName\":\"accuracy\",\"metricStrategies\":[{\"name\":\"accuracy\",\"value\":\"max\"}]},"
                + "\"parameterAssignments\":[{\"name\":\"lr\",\"value\":\"0.05\"}]},\"status\":{\"conditions\":[{\"type\":\"Succeeded\","
                + "\"status\":\"True\"}],\"observation\":{\"metrics\":[{\"name\":\"accuracy\",\"min\":\"0.80\",\"max\":\"0.93\","
                + "\"latest\":\"0.93\"}]}}}", V1beta1Trial.class)).throwsApiException();
        // Returns the row re-read by id after clear() rather than the saved instance.
        clear();
        return experimentRepository.findOne(id);
    }
}
