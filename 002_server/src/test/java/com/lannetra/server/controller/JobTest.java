/*
 * Tests the training job controller end to end against Kubernetes, an image registry and
 * Elasticsearch. Images are pushed over HTTP and, when wanted, marked active through
 * CommonService. createJob returns at once with a version guid, and the Kubeflow PyTorchJob and
 * the version's tensorboard appear later, so await polls for them. The guid names the job's
 * namespace, and part of it names the job itself. Log lines are written straight into
 * Elasticsearch and read back through the log and download routes, and a WebSocket read checks the
 * pod's command. The tests then cover versions, listing, stopping and removal, and refusals for
 * bad parameter names, another user's storage, taken names, unavailable packages, inactive or
 * missing images and unknown frames. The @BeforeEach hook makes the shared request look as it does
 * behind the Shiro filter and the DispatcherServlet.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.lannetra.server.PortalTestBase;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.kubeflow.kfjob.V1PyTorchJob;
import com.lannetra.server.model.request.CreateJobRequest;
import com.lannetra.server.model.request.IdRequest;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.LogSearchRequest;
import com.lannetra.server.model.request.RJSortPageRequest;
import com.lannetra.server.model.response.JobModel;
import com.lannetra.server.model.response.JobVersionInfoModel;
import com.lannetra.server.model.response.JobVersionResponse;
import com.lannetra.server.model.response.LogResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.CommonService;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Container;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.shiro.web.servlet.ShiroHttpServletRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.DispatcherServlet;

/** Training jobs: each version becomes a Kubeflow job in its own namespace of the Kubernetes stand-in. */
class JobTest extends PortalTestBase {

    @Autowired
    private JobController controller;
    @Autowired
    private JobVersionRepository jobVersionRepository;
    @Autowired
    private CommonService commonService;
    @Autowired
    private StorageRepository storageRepository;
    @Autowired
    private WebApplicationContext webApplicationContext;
    /**
     * Two properties joined as "username:password", the form that HTTP Basic authorization encodes
     * in Base64.
     */
    @Value("${ai.es.username}:${ai.es.password}")
    private String esCredentials;

    @BeforeEach
    void shiroRequest() {
        // as the Shiro filter hands it on: the request's session is the signed-in subject's (read by the log aspect)
        ShiroHttpServletRequest wrapped = new ShiroHttpServletRequest(request, request.getServletContext(), false);
        // Binds the wrapped request to the current thread, so code reading RequestContextHolder
        // gets the Shiro request and its session.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(wrapped, response));
        // the log route reads its messages through a RequestContext, which finds the context where the DispatcherServlet puts it
        request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, webApplicationContext);
    }

    /** A free one-CPU training package of the domain (type 2), made once. */
    private PricePackage pack() {
        // Each call returns the same package, so every job request built here refers to one
        // package id.
        return freePackage("t5-train-1c2g", 2);
    }

    /** Pushes an image to the registry stand-in (its docker push) and, if wanted, marks it active through the program. */
    private String image(boolean active) throws Exception {
        // A fresh repository name per call keeps pushes and activations of different tests apart.
        String repo = "ai/t5-train-" + UUID.randomUUID().toString().substring(0, 8);
        // An empty POST with the repository and tag v1 in the query makes the registry hold the
        // image.
        HttpResponse<String> pushed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:8083/admin/push?image=" + repo + ":v1")).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        // The response body is the failure message if the push does not return 200.
        assertEquals(200, pushed.statusCode(), pushed.body());
        if (active) {
            // The image record is looked up for tag v1 and marked active; image(false) skips this,
            // leaving an inactive image for the refusal test.
            commonService.imageActive(domain.getId(), repo, commonService.getHarborImage(domain.getId(), repo, "v1"));
        }
        return repo;
    }

    /** Files a log line of the version's namespace in Elasticsearch, as the cluster's log collector does. */
    private void putLog(JobVersion version, int uid, String message) throws Exception {
        // Elasticsearch has one index per day, named by the version's creation day in
        // year.month.day form.
        String index = "logstash-" + new SimpleDateFormat("yyyy.MM.dd").format(version.getCreatedAt());
        // The namespace is the version guid and the message ends with an escaped newline, so each
        // line read back ends in "\n".
        String doc = "{\"kubernetes\":{\"namespace_name\":\"" + version.getGuid() + "\",\"container_name\":\"pytorch\"},\"uid\":\"" + uid
                + "\",\"message\":\"" + message + "\\n\",\"@timestamp\":\"" + Instant.now() + "\"}";
        // The document id is the guid plus uid, so putting the same uid again would replace a line
        // rather than add one.
        HttpResponse<String> put = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:9200/" + index + "/_doc/" + version.getGuid() + "-" + uid))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(esCredentials.getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(doc)).build(),
                HttpResponse.BodyHandlers.ofString());
        // 201 means a new document was created; a repeated id would answer 200 and fail here.
        assertEquals(201, put.statusCode(), put.body());
    }

    /**
     * parentVersion goes into the request id; null makes a first version.
     */
    private CreateJobRequest job(String name, String repo, String frame, Long parentVersion, String version) {
        CreateJobRequest req = new CreateJobRequest();
        req.setId(parentVersion);
        req.setName(name);
        req.setVersion(version);
        req.setRepository(repo);
        req.setTag("v1");
        req.setFrameType(frame);
        req.setType(0);
        // "/mnt/code/train.py" becomes working directory "/mnt/code" and command file "/train.py",
        // and the epochs parameter becomes "--epochs 3", as the first test asserts.
        req.setEntrypoint("/mnt/code/train.py");
        req.setParams(JSONArray.parseArray("[{\"name\":\"epochs\",\"value\":\"3\"}]"));
        req.setLogDir("/mnt/code/logs");
        req.setPackageId(pack().getId());
        return req;
    }

    /**
     * Polls up to 100 times with 200 ms pauses, about 20 seconds, and returns the first non-null
     * value; an exception from the supplier ends the wait at once.
     */
    private static <T> T await(Supplier<T> read) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T value = read.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("not there after 20 s");
    }

    private V1PyTorchJob torchJob(K8sFactory k8s, String guid) {
        // The job's name is "pytorch-job" plus the guid from index 24 on, the last 8 characters of
        // a 32-character guid; await relies on getObject being null while the job is absent.
        return k8s.pyTorchJobApi.get(guid, "pytorch-job" + guid.substring(24)).getObject();
    }

    private boolean namespaceExists(K8sFactory k8s, String namespace) {
        try {
            // Reading the namespace throws ApiException when it is absent; any code other than 404
            // fails the assertion instead of counting as absent.
            k8s.coreV1Api.readNamespace(namespace, null);
            return true;
        } catch (ApiException e) {
            assertEquals(404, e.getCode());
            return false;
        }
    }

    private List<JobModel> listed(String name) {
        RJSortPageRequest req = new RJSortPageRequest();
        req.setName(name);
        return new ArrayList<>(controller.listJob(req).getList());
    }

    @Test
    void createsATrainingJobInKubernetesAddsAVersionStopsAndRemovesIt() throws Exception {
        String name = "job-" + UUID.randomUUID().toString().substring(0, 8);
        // An active image is needed, since an inactive one is refused.
        String repo = image(true);
        ResultResponse created = controller.createJob(job(name, repo, "pytorch", null, "V0001"));
        assertEquals(1, created.getCode());
        String guid = created.getGuid();

        K8sFactory k8s = FactoryCollection.k8sFactory(domain.getId());
        // Creation runs after createJob returns, so the job is polled for.
        V1PyTorchJob torch = await(() -> torchJob(k8s, guid));
        // The container of the Master replica; a single-node job has no Worker replica.
        V1Container container = torch.getSpec().getPytorchReplicaSpecs().get("Master").getTemplate().getSpec().getContainers().get(0);
        assertEquals(FactoryCollection.harborDomain(domain.getId()) + "/" + repo + ":v1", container.getImage());
        assertEquals(List.of("python", "/train.py", "--epochs", "3"), container.getCommand());
        assertEquals("/mnt/code", container.getWorkingDir());
        // The one-CPU package gives a CPU limit of "1".
        assertEquals("1", container.getResources().getLimits().get("cpu").toSuffixedString());
        assertFalse(torch.getSpec().getPytorchReplicaSpecs().containsKey("Worker"));

        // A version is done being created once it holds its tensorboard, so its status and error
        // are read only then.
        JobVersion version = await(() -> {
            JobVersion v = jobVersionRepository.findByGuid(guid);
            return v.getTensorboard() != null ? v : null;
        });
        assertEquals(0, version.getStatus());
        assertNull(version.getErrorMessage());
        Long jobId = version.getJob().getId();
        JobVersionResponse detail = controller.getVersion(version.getId());
        assertEquals(name, detail.getJobName());
        assertEquals(guid, detail.getNamespace());
        assertEquals(repo + ":v1", detail.getImage());
        // The detail builds the tensorboard path as "k8s/", the stored tensorboard value and a
        // slash.
        assertEquals("k8s/" + version.getTensorboard() + "/", detail.getTensorboard());
        // the training pod's log (the command it runs), streamed by /ws/pod/log
        await(() -> k8s.listPods(guid).stream().anyMatch(p -> p.getMetadata().getLabels().containsKey("log")) ? true : null);
        List<String> podLog = webSocket("/ws/pod/log?namespace=" + guid + "&domain=" + domain.getId(), null);
        // The pod echoes its command with a "$ " prompt and CRLF line ending.
        assertTrue(String.join("", podLog).contains("$ python /train.py --epochs 3\r\n"), podLog.toString());

        // the version's log lines, read back from Elasticsearch by the log route and the log download
        putLog(version, 1, "epoch 1 loss 0.9");
        putLog(version, 2, "epoch 2 loss 0.5");
        LogSearchRequest logs = new LogSearchRequest();
        // An end one minute ahead keeps the lines just written inside the searched time range.
        logs.setEnd(new Date(System.currentTimeMillis() + 60000));
        LogResponse log = controller.log(version.getId(), logs, request);
        // Lines come back in uid order, each ending in a newline; the response message is shown on
        // failure.
        assertEquals("epoch 1 loss 0.9\nepoch 2 loss 0.5\n", log.getLog(), log.getMessage());
        controller.logDownload(version.getId(), logs, request, response);
        // The download writes the same text into the response.
        assertEquals(log.getLog(), response.getContentAsString());

        IdRequest jobRef = new IdRequest();
        jobRef.setId(jobId);
        // Asked by job id, getVersion offers the next version name, V0002 after V0001.
        assertEquals("V0002", controller.getVersion(jobRef).getVersion());
        // The second version names the first version's id as its parent.
        String guid2 = controller.createJob(job(name, repo, "pytorch", version.getId(), "V0002")).getGuid();
        await(() -> torchJob(k8s, guid2));
        // the creation has ended (and committed) once the version holds its tensorboard port
        await(() -> jobVersionRepository.findByGuid(guid2).getTensorboard());
        List<JobVersionInfoModel> versions = controller.listVersion(jobId).getList();
        // Versions are listed newest first, and the new one records V0001 as its parent.
        assertEquals(List.of("V0002", "V0001"), List.of(versions.get(0).getVersion(), versions.get(1).getVersion()));
        assertEquals("V0001", versions.get(0).getParentVersion());
        List<JobModel> list = listed(name);
        assertEquals(1, list.size());
        assertEquals(2, list.get(0).getVersions());
        // The job's row counts both versions and points at the latest guid.
        assertEquals(guid2, list.get(0).getSeq());

        // stopping takes the current version's namespace down; a stopped job cannot be stopped again
        assertEquals(1, controller.stopJob(jobId).getCode());
        // Stopping sets the current version to status 3 and deletes only its namespace; the first
        // version's namespace stays.
        assertEquals(3, jobVersionRepository.findByGuid(guid2).getStatus());
        assertFalse(namespaceExists(k8s, guid2));
        assertTrue(namespaceExists(k8s, guid));
        MessageCodeException again = assertThrows(MessageCodeException.class, () -> controller.stopJob(jobId));
        // The code is spelled "mgs", as the controller throws it.
        assertEquals("mgs.job.cannot.stop", again.getCode());

        IdsRequest ids = new IdsRequest();
        ids.setIds(List.of(jobId));
        // Removal deletes the remaining namespaces and marks the versions deleted instead of
        // dropping their rows.
        assertEquals(1, controller.remove(ids).getCode());
        assertTrue(listed(name).isEmpty());
        assertFalse(namespaceExists(k8s, guid));
        assertEquals(1, jobVersionRepository.findByGuid(guid).getDeleted());
    }

    @Test
    void keepsNoJobWhoseParameterNameIsRefused() throws Exception {
        String name = "job-" + UUID.randomUUID().toString().substring(0, 8);
        CreateJobRequest req = job(name, image(true), "pytorch", null, "V0001");
        // A space in the parameter name is refused before anything is saved, so the listing stays
        // empty.
        req.setParams(JSONArray.parseArray("[{\"name\":\"learning rate\",\"value\":\"0.1\"}]"));
        assertEquals("msg.job.params.name.not.match", assertThrows(MessageCodeException.class, () -> controller.createJob(req)).getCode());
        assertTrue(listed(name).isEmpty());
    }

    @Test
    void refusesToMountTheStorageOfAnotherUser() throws Exception {
        String name = "job-" + UUID.randomUUID().toString().substring(0, 8);
        CreateJobRequest req = job(name, image(true), "pytorch", null, "V0001");
        // Another user's storage is found by the row named with that user's guid and not deleted.
        req.setStorages(Map.of(storageRepository.findTopByNameAndDeleted(otherUser().getGuid(), 0).getId(), "/ai/data"));
        assertEquals("msg.account.unauthorized", assertThrows(MessageCodeException.class, () -> controller.createJob(req)).getCode());
        assertTrue(listed(name).isEmpty());
        // the user's own storage is mounted
        req.setStorages(Map.of(storageRepository.findTopByNameAndDeleted(user.getGuid(), 0).getId(), "/ai/data"));
        // The user's own storage passes the check, and the job is removed again afterwards.
        assertEquals(1, controller.createJob(req).getCode());
        IdsRequest ids = new IdsRequest();
        ids.setIds(List.of(listed(name).get(0).getId()));
        controller.remove(ids);
    }

    @Test
    void refusesTakenNamesUnavailablePackagesInactiveOrMissingImagesAndFailsUnknownFrames() throws Exception {
        String name = "job-" + UUID.randomUUID().toString().substring(0, 8);
        String repo = image(true);
        // "caffe" passes the request checks; the version is saved and only its later creation
        // fails.
        CreateJobRequest first = job(name, repo, "caffe", null, "V0001");
        // Saves the parameters as a named set, which the later request must not reuse.
        first.setParamName("params-" + name);
        String guid = controller.createJob(first).getGuid();
        // the version is saved, then its creation fails on the frame type
        JobVersion failed = await(() -> {
            JobVersion v = jobVersionRepository.findByGuid(guid);
            // Status -2 is set when creation fails, so the version is polled until it shows.
            return v.getStatus() == -2 ? v : null;
        });
        assertEquals("Unsupported framework type: caffe", failed.getErrorMessage());

        MessageJsonException taken = assertThrows(MessageJsonException.class,
                () -> controller.createJob(job(name, repo, "pytorch", null, "V0001")));
        // A second job with a taken name throws MessageJsonException, with the job type key as its
        // first argument.
        assertEquals("msg.dep.resource.name.exist.error", taken.getCode());
        assertEquals("msg.type.job", taken.getArgs()[0]);

        String other = name + "-b";
        // the parameter set saved with the first job keeps its name
        CreateJobRequest sameParams = job(other, repo, "pytorch", null, "V0001");
        sameParams.setParamName("params-" + name);
        assertEquals("msg.job.param.name.exist", assertThrows(MessageCodeException.class, () -> controller.createJob(sameParams)).getCode());
        CreateJobRequest noPack = job(other, repo, "pytorch", null, "V0001");
        // No package has id -1.
        noPack.setPackageId(-1L);
        assertEquals("msg.package.not.available",
                assertThrows(MessageCodeException.class, () -> controller.createJob(noPack)).getCode());
        String inactive = image(false);
        assertEquals("msg.repo.tag.inactive", assertThrows(MessageCodeException.class,
                () -> controller.createJob(job(other, inactive, "pytorch", null, "V0001"))).getCode());
        // A repository that was never pushed fails with a BusinessException carrying plain English
        // text, not a message code.
        assertEquals("The image repository does not exist.", assertThrows(BusinessException.class,
                () -> controller.createJob(job(other, repo + "-none", "pytorch", null, "V0001"))).getMessage());
        // None of these refusals leaves a job under the new name.
        assertTrue(listed(other).isEmpty());

        // renaming onto a name in use is refused, a free name is taken
        Long jobId = failed.getJob().getId();
        // A second caffe job takes the name other, so renaming onto it must clash.
        Long otherId = jobVersionRepository.findByGuid(controller.createJob(job(other, repo, "caffe", null, "V0001")).getGuid())
                .getJob().getId();
        // A clashing rename answers code 0 with a message instead of throwing.
        ResultResponse rename = controller.update(jobId, other, request);
        assertEquals(0, rename.getCode());
        assertEquals("The name is already used by another training job in the department.", rename.getMessage());
        assertEquals(1, controller.update(jobId, name + "-c", request).getCode());
        assertEquals(1, listed(name + "-c").size());
        // The negated id matches no job, so stopping throws msg.job.not.exist.
        assertEquals("msg.job.not.exist", assertThrows(MessageCodeException.class, () -> controller.stopJob(-jobId)).getCode());
        IdsRequest ids = new IdsRequest();
        ids.setIds(List.of(jobId, otherId));
        // Removes both jobs this test created.
        controller.remove(ids);
    }
}
