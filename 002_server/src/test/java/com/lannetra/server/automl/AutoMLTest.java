/*
 * Drives the AutoML controller directly, after PortalTestBase has signed in the test user and set
 * its team and domain. trainingVersion pushes and labels an image, saves a small package and
 * creates a TensorFlow job, then waits for its TFJob. experiment builds a tuning request over that
 * version. The tests create, list, stop and remove an experiment, check that another team is
 * refused, and check the refusals for taken names and oversized parallelism.
 */
package com.lannetra.server.automl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.PortalTestBase;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.controller.JobController;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.kubeflow.katib.V1beta1AlgorithmSpec;
import com.lannetra.server.kubeflow.katib.V1beta1Experiment;
import com.lannetra.server.kubeflow.katib.V1beta1FeasibleSpace;
import com.lannetra.server.kubeflow.katib.V1beta1ObjectiveSpec;
import com.lannetra.server.kubeflow.katib.V1beta1ParameterSpec;
import com.lannetra.server.model.request.CreateJobRequest;
import com.lannetra.server.model.request.ExperimentRequest;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.JobParamSortPageRequest;
import com.lannetra.server.model.response.ExperimentParamModel;

import io.kubernetes.client.openapi.ApiException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Hyper-parameter tuning: a Katib experiment in its own namespace of the Kubernetes stand-in, whose trials are the
 * TFJob of a training version (made through the job route).
 */
class AutoMLTest extends PortalTestBase {

    @Autowired
    private AutoMLController controller;
    @Autowired
    private JobController jobController;
    @Autowired
    private ExperimentRepository experimentRepository;
    @Autowired
    private JobVersionRepository jobVersionRepository;
    @Autowired
    private PricePackageRepository packageRepository;

    /**
     * Eight hex characters of a random UUID, appended to names so repeated runs against the same
     * database do not collide.
     */
    private static String uid() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Polls up to 100 times, 200 ms apart (about 20 s), and returns the first non-null result;
     * persistent null ends in an AssertionError, and an exception from the callable propagates at
     * once.
     */
    private static <T> T waitFor(Callable<T> found) throws Exception {
        for (int i = 0; i < 100; i++) {
            T t = found.call();
            if (t != null) {
                return t;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("not there in time");
    }

    /** A TensorFlow training version on an active image, whose TFJob the job route has made. */
    private Long trainingVersion() throws Exception {
        String repository = "ai/t6-train-" + uid();
        ProductsApi harbor = FactoryCollection.harborApi(domain.getId());
        // The admin push route sits at the server root, so the API suffix is stripped from the
        // client's base path.
        String base = harbor.getApiClient().getBasePath().replace("/api/v2.0", "");
        HttpResponse<String> pushed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/admin/push?image=" + repository + ":v1"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, pushed.statusCode(), pushed.body());
        try {
            // Only the registry client's ApiException is caught; either way the label is fetched
            // by name below, so both paths attach the same label.
            harbor.labelsPost(new Label().name("active").scope("g").projectId(0));
        } catch (com.lannetra.server.harbor.ApiException exists) {
            // made by an earlier run
        }
        // Takes the first label named active in scope g for project 0 and attaches it to tag v1 of
        // the new repository.
        harbor.repositoriesRepoNameTagsTagLabelsPost(repository, "v1", harbor.labelsGet("g", "active", 0L, null, null).get(0));
        PricePackage pack = new PricePackage();
        pack.setName("t6-job-pack-" + uid());
        pack.setGuid(UUID.randomUUID().toString().replace("-", ""));
        pack.setCpuNum(1);
        pack.setMemoryNum(1);
        pack.setGpuNum(0);
        pack.setSlice(1);
        pack.setCost(0d);
        pack.setType(2);
        pack.setStatus(1);
        pack.setDeleted(0);
        pack.setDomain(domain);
        CreateJobRequest job = new CreateJobRequest();
        job.setName("train-" + uid());
        job.setVersion("v1");
        job.setRepository(repository);
        job.setTag("v1");
        job.setFrameType("tensorflow");
        job.setEntrypoint("/ai/code/train.py");
        job.setPackageId(packageRepository.save(pack).getId());
        job.setType(0);
        // The returned guid is the key that both the TFJob listing and the job version lookup
        // below use.
        String guid = jobController.createJob(job).getGuid();
        K8sFactory k8s = FactoryCollection.k8sFactory(domain.getId());
        // The TFJob appears asynchronously, so an empty list maps to null to keep polling and any
        // item maps to true.
        waitFor(() -> k8s.tfJobApi.list(guid).getObject().getItems().isEmpty() ? null : true);
        return jobVersionRepository.findByGuid(guid).getId();
    }

    /**
     * One double parameter lr in 0.01 to 0.1, random search maximizing accuracy toward 0.9, at
     * most 3 trials run one at a time with 1 failure allowed, and saveParam 1 with a unique
     * paramName.
     */
    private ExperimentRequest experiment(Long versionId) throws Exception {
        V1beta1ParameterSpec lr = new V1beta1ParameterSpec();
        lr.setName("lr");
        lr.setParameterType("double");
        V1beta1FeasibleSpace space = new V1beta1FeasibleSpace();
        space.setMin("0.01");
        space.setMax("0.1");
        lr.setFeasibleSpace(space);
        V1beta1AlgorithmSpec algorithm = new V1beta1AlgorithmSpec();
        algorithm.setAlgorithmName("random");
        V1beta1ObjectiveSpec objective = new V1beta1ObjectiveSpec();
        objective.setType("maximize");
        objective.setObjectiveMetricName("accuracy");
        objective.setGoal(0.9);
        ExperimentRequest dto = new ExperimentRequest();
        dto.setName("exp-" + uid());
        dto.setRemark("tuning");
        dto.setJobVersionId(versionId);
        dto.setParallelTrialCount(1);
        dto.setMaxTrialCount(3);
        dto.setMaxFailedTrialCount(1);
        dto.setAlgorithm(algorithm);
        dto.setObjective(objective);
        dto.setParameters(List.of(lr));
        dto.setSaveParam(1);
        dto.setParamName("params-" + uid());
        return dto;
    }

    private String create(ExperimentRequest dto) throws Exception {
        return controller.create(dto).getGuid();
    }

    @Test
    void createsAKatibExperimentOverTheTrainingJobAndStopsAndRemovesIt() throws Exception {
        ExperimentRequest dto = experiment(trainingVersion());
        String guid = create(dto);
        K8sFactory k8s = FactoryCollection.k8sFactory(domain.getId());
        // The cluster object appears after create returns, so it is polled; it is looked up by the
        // guid, which also names the namespace checked at the end.
        V1beta1Experiment exp = waitFor(() -> k8s.experimentApi.get(guid, "exp").getObject());
        assertEquals("random", exp.getSpec().getAlgorithm().getAlgorithmName());
        assertEquals(3, exp.getSpec().getMaxTrialCount());
        assertEquals("lr", exp.getSpec().getTrialTemplate().getTrialParameters().get(0).getName());
        // The row's yaml is filled in after creation, so the row is polled until yaml is non-null.
        Experiment row = waitFor(() -> {
            Experiment e = experimentRepository.findByGuid(guid);
            return e.getYaml() == null ? null : e;
        });
        assertEquals(0, row.getStatus());
        // The stored yaml passes the parameter to the entrypoint as a command-line flag bound to
        // the trial parameter.
        assertTrue(row.getYaml().contains("--lr=${trialParameters.lr}"), row.getYaml());

        JobParamSortPageRequest params = new JobParamSortPageRequest();
        params.setName(dto.getParamName());
        // The saved settings are found by the paramName given at creation, and the first match
        // keeps maxTrialCount 3.
        List<ExperimentParamModel> saved = List.copyOf(controller.list(params).getList());
        assertEquals(3, saved.get(0).getMaxTrialCount());

        // Stopping sets status 3 on the row and removes the experiment object, so the get below
        // returns null.
        assertEquals(Constants.SC_OK, controller.stop(row.getId()).getCode());
        assertEquals(3, experimentRepository.findOne(row.getId()).getStatus());
        assertEquals(null, k8s.experimentApi.get(guid, "exp").getObject());

        IdsRequest ids = new IdsRequest();
        ids.setIds(List.of(row.getId()));
        // Removal answers with the experiment's name and marks the row deleted rather than erasing
        // it; the namespace named by the guid then reads as 404.
        assertEquals(dto.getName(), controller.remove(ids).getEntity());
        assertEquals(1, experimentRepository.findOne(row.getId()).getDeleted());
        assertEquals(404, assertThrows(ApiException.class, () -> k8s.coreV1Api.readNamespace(guid, null)).getCode());
    }

    @Test
    void anotherTeamNeitherRenamesNorReadsAnExperiment() throws Exception {
        // Saved straight through the repository under the test user's first team, so no cluster
        // object is made.
        Experiment exp = new Experiment();
        exp.setName("exp-" + uid());
        exp.setGuid(UUID.randomUUID().toString().replace("-", ""));
        exp.setUser(user);
        exp.setDepartment(department);
        exp.setDomain(domain);
        exp.setStatus(3);
        exp.setDeleted(0);
        Long id = experimentRepository.save(exp).getId();
        // Switching the context to a newly created team makes the current team differ from the
        // experiment's, so both calls below must fail.
        ShiroUtils.updateUserContext(newTeam("automl-" + uid()).getId(), domain.getId());

        assertEquals("msg.account.unauthorized",
                assertThrows(MessageCodeException.class, () -> controller.nameEdit(id, "exp-" + uid())).getCode());
        assertEquals("msg.account.unauthorized",
                assertThrows(MessageCodeException.class, () -> controller.experimentYaml(id)).getCode());
        assertEquals(exp.getName(), experimentRepository.findOne(id).getName());
    }

    @Test
    void refusesTakenNamesTakenParameterNamesAndAFullCluster() throws Exception {
        Long versionId = trainingVersion();
        ExperimentRequest first = experiment(versionId);
        create(first);

        ExperimentRequest sameName = experiment(versionId);
        sameName.setName(first.getName());
        // A reused experiment name raises MessageJsonException, while a reused parameter name
        // raises MessageCodeException; each type is pinned.
        assertEquals("msg.dep.resource.name.exist.error",
                assertThrows(MessageJsonException.class, () -> controller.create(sameName)).getCode());
        ExperimentRequest sameParams = experiment(versionId);
        sameParams.setParamName(first.getParamName());
        assertEquals("msg.job.param.name.exist",
                assertThrows(MessageCodeException.class, () -> controller.create(sameParams)).getCode());
        // 256 trials at once: more than the cluster holds
        ExperimentRequest third = experiment(versionId);
        third.setParallelTrialCount(256);
        third.setMaxTrialCount(256);
        assertEquals("msg.sys.resource.create.insufficient.info",
                assertThrows(MessageJsonException.class, () -> controller.create(third)).getCode());
        // The refused request leaves no undeleted row with its name in the current team.
        assertEquals(0, experimentRepository.countByNameAndDepartmentIdAndDeleted(third.getName(), department.getId(), 0));

        // An id of -1 matches no experiment, so start answers with a not-found message instead of
        // throwing.
        assertEquals("The AutoML experiment does not exist.", controller.start(-1L).getMessage());
    }
}
