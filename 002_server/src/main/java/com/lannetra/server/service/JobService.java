/*
 * Starts, stops and removes training jobs on Kubernetes for job versions, and frees capacity by
 * preempting lower-priority versions. judgeSysResource asks CommonService whether resources are
 * short. If they are, it stops candidate versions until enough replicas fit and logs each one as a
 * system preemption. doCreate runs asynchronously and creates a namespace named by the version
 * guid. It builds limits, node selectors, volumes (through storage) and a command, submits a
 * TFJob, PyTorchJob, MXJob or MPIJob, then calls tensorboard. doStop and doRemove close open
 * Materials and ReferDuration rows with one shared timestamp and delete the namespace. Entity
 * fields change only through setters here, with no repository save call for them.
 */
package com.lannetra.server.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonSyntaxException;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.StorageDeptRepository;
import com.lannetra.server.dto.JudgeResourceDto;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobStorage;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.OperationLog;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.StorageDept;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.GpuConfig;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.kubeflow.kfjob.V1MPIJob;
import com.lannetra.server.kubeflow.kfjob.V1MPIJobSpec;
import com.lannetra.server.kubeflow.kfjob.V1MXJob;
import com.lannetra.server.kubeflow.kfjob.V1MXJobSpec;
import com.lannetra.server.kubeflow.kfjob.V1PyTorchJob;
import com.lannetra.server.kubeflow.kfjob.V1PyTorchJobSpec;
import com.lannetra.server.kubeflow.kfjob.V1ReplicaSpec;
import com.lannetra.server.kubeflow.kfjob.V1RunPolicy;
import com.lannetra.server.kubeflow.kfjob.V1SchedulingPolicy;
import com.lannetra.server.kubeflow.kfjob.V1TFJob;
import com.lannetra.server.kubeflow.kfjob.V1TFJobSpec;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1DeploymentSpec;
import io.kubernetes.client.openapi.models.V1EmptyDirVolumeSource;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1HostPathVolumeSource;
import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1LocalObjectReference;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PersistentVolume;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;
import io.kubernetes.client.openapi.models.V1ResourceRequirements;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.openapi.models.V1ServiceSpec;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;
import io.kubernetes.client.util.generic.KubernetesApiResponse;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"messageUtil",
        "jobVersionRepository", "materialsRepository", "referDurationRepository",
        "operationLogService", "commonService", "storageDeptRepository", "storageServiceFactory"})))
public class JobService {
    final MessageUtil messageUtil;
    final JobVersionRepository jobVersionRepository;
    final MaterialsRepository materialsRepository;
    final ReferDurationRepository referDurationRepository;
    // Used only by preemptLog to record each version that judgeSysResource stops.
    final OperationLogService operationLogService;
    final CommonService commonService;
    // Consulted by storage to decide whether a storage owned by another user may be mounted with
    // write access.
    final StorageDeptRepository storageDeptRepository;
    // Delegate that turns each attached storage into a volume and mount, chosen by the storage
    // type.
    final StorageServiceFactory storageServiceFactory;
    private static final Logger LOGGER = LoggerFactory.getLogger(JobService.class);
    // The same literal is the deployment name, service name, container name, command and app label
    // value, so all of these change together and must match deployments that already exist in job
    // namespaces.
    private static final String TENSORBOARD = "tensorboard";


    // Does nothing when preJudgeSysResource returns null. Otherwise it walks lower-priority
    // candidate versions in ascending priority order and adds each to reclaimJobs. After each
    // nodeFreeCalculate call it reads jrd.getAllMultiple(), so that call is expected to update
    // jrd. Example: dto asks for 2 replicas, the first candidate lifts allMultiple to 1 and the
    // second to 2, so both are stopped and logged. If the list runs out first,
    // sysResourceInsufficientException is called.
    @Transactional
    public void judgeSysResource(ResourceIdentityDto dto) throws ApiException {
        JudgeResourceDto jrd = commonService.preJudgeSysResource(dto);
        if (null == jrd) {
            return;
        }
        // packType is unboxed in the comparisons below, so it must not be null.
        Integer packType = jrd.getPackType();
        String gpuType = jrd.getGpuType();
        Integer priority = dto.getPriority();
        Long domainId = dto.getDomain().getId();
        List<JobVersion> lowerJobs;
        // 0, 1 and 2 pick the VGPU, whole-GPU and GPU-share queries filtered by gpuType. Any other
        // value uses the x86 query, which ignores gpuType.
        if (packType == 0) {
            lowerJobs = jobVersionRepository.getVGPUByDomainAndPriorityAndGpuType(domainId, priority, gpuType);
        } else if (packType == 1) {
            lowerJobs = jobVersionRepository.getByDomainAndPriorityAndGpuType(domainId, priority, gpuType);
        } else if (packType == 2) {
            lowerJobs = jobVersionRepository.getGpuShareByDomainAndPriorityAndGpuType(domainId, priority, gpuType);
        } else {
            lowerJobs = jobVersionRepository.getX86ByDomainAndPriority(domainId, priority);
        }
        // Sorts the list returned by the repository in place, so that list must be mutable.
        // Smaller priority values come first and are freed first.
        lowerJobs.sort(Comparator.comparingInt(JobVersion::getPriority));

        // Keeps every candidate examined so far, because the freed capacity is the sum over all of
        // them, not just the last one.
        List<JobVersion> reclaimJobs = new ArrayList<>();
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        Integer replicas = dto.getReplica();
        for (JobVersion version : lowerJobs) {
            reclaimJobs.add(version);
            // A version's guid is also its namespace name (doCreate creates the namespace with
            // it), so this lists that version's pods.
            commonService.nodeFreeCalculate(k8sFactory.listPods(version.getGuid()), jrd, version.getPack(), dto.getPack());
            if (jrd.getAllMultiple() >= replicas) {
                for (JobVersion r : reclaimJobs) {
                    // Stopping starts only once the target is reached, so no version is stopped
                    // when the candidates can never free enough.
                    doStop(r, domainId);
                    preemptLog(r);
                }
                return;
            }
        }
        // Reached only when every candidate has been counted and the replica target was still not
        // met.
        commonService.sysResourceInsufficientException(jrd);
    }

    // Records a preemption as a system action: user and name "system", loopback IP, zero duration,
    // and content from a message key. Domain and organization come from the version's job and its
    // owner, so both getJob() and getJob().getUser() must be non-null.
    private void preemptLog(JobVersion version) {
        OperationLog log = new OperationLog();
        log.setResourceName(version.getName());
        log.setResourceGuid(version.getGuid());
        log.setResourceType(0);
        log.setRes(1);
        log.setUsername("system");
        log.setName("system");
        log.setCreatedAt(new Date());
        log.setDuration(0L);
        log.setDomain(version.getJob().getDomain());
        log.setOperationIp("127.0.0.1");
        log.setOrganization(version.getJob().getUser().getOrganization());
        log.setContent(messageUtil.getMessageJson("msg.resource.preempt.reclaim"));
        operationLogService.save(log);
    }

    // Sets status 3, clears any error and stamps stopAt. It then closes open Materials of types 1,
    // 8 and 9, deletes the namespace and closes durations. One `now` value is shared so that
    // stopAt, lastedAt and the duration ends match. If deleteNamespace throws, setDuration is not
    // reached and the exception leaves the method.
    @Transactional
    public void doStop(JobVersion version, Long domainId) throws ApiException {
        version.setStatus(3);
        version.setErrorMessage(null);
        Date now = new Date();

        version.setStopAt(now);
        Integer[] mTypes = {1, 8, 9};
        // Only rows whose lastedAt is still null are returned, so materials closed earlier keep
        // their original timestamp.
        List<Materials> materials = materialsRepository.findByResourceIdAndTypeInAndLastedAtIsNull(version.getId(), mTypes);
        if (null != materials) {
            for (Materials material : materials) {
                material.setLastedAt(now);
                // Clearing operation together with lastedAt happens the same way in doRemove.
                material.setOperation(null);
            }
        }
        FactoryCollection.k8sFactory(domainId).deleteNamespace(version.getGuid());
        setDuration(version.getId(), now);
    }

    // Closes only the ReferDuration rows of refer types 1, 3 and 4 that still have no end, by
    // setting end to finish. Rows that already ended are not touched. A null result from the
    // repository skips the loop.
    public void setDuration(Long versionId, Date finish) {
        Integer[] types = {1, 3, 4};
        List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeInAndEndIsNull(versionId, types);
        if (durations != null) {
            for (ReferDuration duration : durations) {
                duration.setEnd(finish);
            }
        }
    }

    // Both annotations take effect only when the method is called through the Spring proxy. The
    // caller then returns at once and the work runs on an executor. Failures inside the try set
    // status -2 with an error message instead of propagating. The three lines before the try run
    // outside it, so versionId must name an existing version with a job and domain.
    @Async
    @Transactional
    public void doCreate(Long versionId) {
        JobVersion version = jobVersionRepository.findOne(versionId);
        String guid = version.getGuid();
        Job job = version.getJob();
        Long domainId = job.getDomain().getId();
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
            // The namespace is named by the version guid, and every later resource is created
            // inside it. The owning user's guid is passed along.
            k8sFactory.createNamespace(guid, job.getUser().getGuid());
            // The pod spec keeps this same map object, so keys added below, such as gpu, gpushare
            // or machine, still reach the submitted pod spec.
            Map<String, String> nodeSelector = new HashMap<>(8);
            nodeSelector.put("schedulable", "true");

            PricePackage pack = version.getPack();
            // Only limits are set, no requests. Example: cpuNum 4 and memoryNum 16 give cpu "4"
            // and memory "16Gi".
            V1ResourceRequirements requirements = new V1ResourceRequirements()
                    .putLimitsItem("cpu", new Quantity(String.valueOf(pack.getCpuNum())))
                    .putLimitsItem("memory", new Quantity(pack.getMemoryNum() + "Gi"));

            V1PodSpec podSpec = new V1PodSpec()
                    .nodeSelector(nodeSelector)
                    .priorityClassName("p" + version.getPriority());

            String gpuType = null;
            // A null or zero gpuNum counts as CPU-only and selects nodes labelled machine=x86.
            if (null != pack.getGpuNum() && pack.getGpuNum() > 0) {
                GpuConfig gpuConfig = FactoryCollection.gpuConfig(domainId);
                gpuType = pack.getGpu().getChargeItem();
                nodeSelector.put("gpu", gpuType);
                // The vGPU keys are used only when slice is 0, a vgpu node for this GPU type
                // exists and vgpuPercentage is positive. Cores and memory percent both take that
                // percentage, for example 50 and 50, alongside the GPU count.
                if (pack.getSlice() == 0 && k8sFactory.checkGpuNode(gpuType, "vgpu")) {
                    int percentage = k8sFactory.vgpuPercentage(gpuType);
                    if (percentage > 0) {
                        nodeSelector.put("gpushare", "vgpu");
                        requirements.putLimitsItem(gpuConfig.getGpuKeyVgpu(), new Quantity(String.valueOf(pack.getGpuNum().intValue())));
                        requirements.putLimitsItem(gpuConfig.getGpuKeyVgpuCores(), new Quantity(String.valueOf(percentage)));
                        requirements.putLimitsItem(gpuConfig.getGpuKeyVgpuMemPercent(), new Quantity(String.valueOf(percentage)));
                    } else {
                        // A vgpu node exists but reports no positive percentage, so the plain GPU
                        // key is used on gpushare=true nodes.
                        requirements.putLimitsItem(gpuConfig.getGpuKey(), new Quantity(String.valueOf(pack.getGpuNum().intValue())));
                        nodeSelector.put("gpushare", "true");
                    }
                } else {
                    requirements.putLimitsItem(gpuConfig.getGpuKey(), new Quantity(String.valueOf(pack.getGpuNum().intValue())));
                    // Outside the vGPU case, slice 1 selects gpushare=false nodes. Any other slice
                    // value selects gpushare=true.
                    if (pack.getSlice() == 1) {
                        nodeSelector.put("gpushare", "false");
                    } else {
                        nodeSelector.put("gpushare", "true");
                    }
                }

            } else {
                nodeSelector.put("machine", "x86");
            }

            Map<String, String> label = new HashMap<>();
            label.put("ai.module", "training");
            List<V1VolumeMount> volumeMounts = new ArrayList<>();
            List<V1Volume> volumes = new ArrayList<>();
            // Fills both lists with the timezone, shm and per-storage volumes. The same lists are
            // later handed to the containers and to tensorboard.
            storage(version, k8sFactory, volumeMounts, volumes);

            // The secret is created in the job namespace and referenced by the name "harbor" as
            // the image pull secret.
            k8sFactory.createHarborSecret(guid, domainId);
            podSpec.volumes(volumes)
                    .addImagePullSecretsItem(new V1LocalObjectReference().name("harbor"));
            V1ObjectMeta podTemplateMeta = new V1ObjectMeta()
                    .labels(label)
                    .putAnnotationsItem("sidecar.istio.io/inject", "false");

            // For job types other than 0, commands stays null, so the container starts the image's
            // own entrypoint. path keeps /mnt/model/ as its working directory.
            List<String> args = new ArrayList<>();
            String path = "/mnt/model/";
            List<String> commands = null;
            if (job.getType() == 0) {
                String entrypoint;
                // Splits on every colon and keeps the second part. Example: "x:/work/src/train.py"
                // becomes "/work/src/train.py".
                if (version.getEntrypoint().contains(":/")) {
                    entrypoint = version.getEntrypoint().split(":")[1];
                } else {
                    entrypoint = version.getEntrypoint();
                }
                Map<String, String> params = new HashMap<>();
                // params may be a JSON array of {name, value} objects or a single JSON object. The
                // array form is collected into a HashMap, so the argument order does not follow
                // the input.
                if (!StringUtils.isEmpty(version.getParams())) {
                    if (version.getParams().startsWith("[")) {
                        JSONArray jsonArray = JSONArray.parseArray(version.getParams());
                        for (int i = 0, len = jsonArray.size(); i < len; i++) {
                            JSONObject param = jsonArray.getJSONObject(i);
                            params.put(param.getString("name"), param.getString("value"));
                        }
                    } else {
                        params = JSON.parseObject(version.getParams(), Map.class);
                    }
                    // For a .py entrypoint each key becomes "--key", followed by its value when
                    // the value is not empty. Values containing ":/" are cut like the entrypoint.
                    // Example: lr=0.1 gives "--lr", "0.1". For other entrypoints only the keys are
                    // passed and the values are dropped.
                    params.forEach((k, v) -> {
                        if (entrypoint.endsWith(".py")) {
                            args.add("--" + k);
                            if (!StringUtils.isEmpty(v)) {
                                args.add(v.contains(":/") ? v.split(":")[1] : v);
                            }
                        } else {
                            args.add(k);
                        }
                    });
                }

                commands = new ArrayList<>(args.size() + 2);
                // The entrypoint must contain "/", or lastIndexOf returns -1 and substring throws.
                // Example: "/work/src/train.py" gives working dir "/work/src", and the next step
                // yields "/train.py".
                path = entrypoint.substring(0, entrypoint.lastIndexOf("/"));
                // With no custom command, the interpreter (python for .py, bash otherwise) runs
                // the script. A custom command is split on single spaces and replaces both. In
                // either case the params arguments are appended last.
                if (StringUtils.isEmpty(version.getCommand())) {
                    if (entrypoint.endsWith(".py")) {
                        commands.add("python");
                    } else {
                        commands.add("bash");
                    }
                    commands.add(entrypoint.replace(path, ""));
                } else {
                    commands.addAll(Arrays.asList(version.getCommand().split(" ")));
                }
                commands.addAll(args);
            }
            // backoffLimit falls back to 3 when unset. The scheduling priority class equals the
            // pod's own class.
            V1RunPolicy runPolicy = new V1RunPolicy()
                    .backoffLimit(version.getBackoffLimit() == null ? 3 : version.getBackoffLimit())
                    .cleanPodPolicy("Running")
                    .schedulingPolicy(new V1SchedulingPolicy().priorityClass(podSpec.getPriorityClassName()));
            // The container gets its name only in the framework branch that adds it. The mpi
            // branch builds separate containers and uses this one's parts only indirectly.
            V1Container container = new V1Container()
                    .workingDir(path)
                    .addEnvItem(new V1EnvVar().name("LIBCUDA_LOG_LEVEL").value("0"))
                    .resources(requirements)
                    .image(version.getImage())
                    .command(commands)
                    .volumeMounts(volumeMounts);

            // Only a volume mount under /ai/ qualifies for output. The always-present timezone and
            // shm mounts never match. Example: mount "/ai/abcdef123456", job "bert", version "v2"
            // give output "/ai/abcdef123456/fine-tuning/bert/v2/output/" and logs ".../v2/logs".
            // tensorboardState 1 is set only here, so only such jobs get a running tensorboard
            // later.
            if (job.getType() > 0) {
                Optional<V1VolumeMount> first = volumeMounts.stream().filter(vm -> vm.getMountPath().startsWith("/ai/")).findFirst();
                if (first.isPresent()) {
                    String mntPath = first.get().getMountPath() + "/fine-tuning/" + job.getName() + "/" + version.getVersion();
                    version.setOutput(mntPath + "/output/");
                    container.addEnvItem(new V1EnvVar().name("output_dir").value(version.getOutput()));
                    version.setTensorboardState(1);
                    version.setLogDir(mntPath + "/logs");
                    container.addEnvItem(new V1EnvVar().name("logging_dir").value(version.getLogDir()));
                }

                // In this branch params must be a JSON array. Each entry becomes an environment
                // variable rather than a command-line argument.
                if (!StringUtils.isEmpty(version.getParams())) {
                    JSONArray jsonArray = JSONArray.parseArray(version.getParams());
                    for (int i = 0, len = jsonArray.size(); i < len; i++) {
                        JSONObject param = jsonArray.getJSONObject(i);
                        container.addEnvItem(new V1EnvVar().name(param.getString("name")).value(param.getString("value")));
                    }
                }

                if (null != pack.getGpuNum() && pack.getGpuNum() > 0) {
                    container.addEnvItem(new V1EnvVar().name("gpus").value(String.valueOf(pack.getGpuNum())));
                }

                // The credentials are looked up by ShiroUtils.getDomain(), not by the job's
                // domainId used elsewhere in this method.
                String gitLabUsername = FactoryCollection.gitlabUsername(ShiroUtils.getDomain());
                String gitLabPassword = FactoryCollection.gitlabPassword(ShiroUtils.getDomain());
                String[] split = version.getGitDatasetRepo().split("://");
                // Inserts "user:password@" after the scheme and encodes each "@" in the password
                // as "%40", so "p@1" becomes "p%401". The repo string must contain "://".
                String gitDsUrl = split[0] + "://" + gitLabUsername + ":" + gitLabPassword.replace("@", "%40") + "@" + split[1];

                // Takes the text between the last "/" and the last "." as the directory name. A
                // repo ending in "/data.git" gives "data". There must be a "." after the last "/",
                // or substring throws.
                String dsName = split[1].substring(split[1].lastIndexOf("/") + 1, split[1].lastIndexOf("."));
                String[] modelSplit = version.getGitModelRepo().split("://");
                String gitModelUrl = modelSplit[0] + "://" + gitLabUsername + ":" + gitLabPassword.replace("@", "%40") + "@" + modelSplit[1];
                String modelName = modelSplit[1].substring(modelSplit[1].lastIndexOf("/") + 1, modelSplit[1].lastIndexOf("."));

                // Kubernetes runs init containers before the main container. Here
                // /opt/git-clone.sh from the job image clones both repos into /ai/models/ and
                // /ai/datasets/ on the node, creating the directories if they are absent. Each
                // repo lands in a subdirectory named after it.
                podSpec.addInitContainersItem(new V1Container()
                        .name("git-clone")
                        .image(version.getImage())
                        .addCommandItem("/opt/git-clone.sh")
                        .addEnvItem(new V1EnvVar().name("git_model_repo").value(gitModelUrl))
                        .addEnvItem(new V1EnvVar().name("git_model_dir").value("/mnt/model/" + modelName))
                        .addEnvItem(new V1EnvVar().name("git_dataset_repo").value(gitDsUrl))
                        .addEnvItem(new V1EnvVar().name("git_dataset_dir").value("/mnt/dataset/" + dsName))
                        .addVolumeMountsItem(new V1VolumeMount().name("git-model-vol").mountPath("/mnt/model/"))
                        .addVolumeMountsItem(new V1VolumeMount().name("git-dataset-vol").mountPath("/mnt/dataset/"))
                ).addVolumesItem(new V1Volume().name("git-model-vol")
                        .hostPath(new V1HostPathVolumeSource().path("/ai/models/")
                                .type("DirectoryOrCreate")))
                        .addVolumesItem(new V1Volume().name("git-dataset-vol")
                                .hostPath(new V1HostPathVolumeSource().path("/ai/datasets/")
                                        .type("DirectoryOrCreate")));

                // The subPath mounts expose only this job's clone at /mnt/model/ and
                // /mnt/dataset/, and the two AI_*_PATH variables give those paths to the code.
                container.addVolumeMountsItem(new V1VolumeMount().name("git-model-vol").mountPath("/mnt/model/").subPath(modelName))
                        .addVolumeMountsItem(new V1VolumeMount().name("git-dataset-vol").mountPath("/mnt/dataset/").subPath(dsName))
                        .addEnvItem(new V1EnvVar().name("AI_MODEL_PATH").value("/mnt/model/"))
                        .addEnvItem(new V1EnvVar().name("AI_DATASET_PATH").value("/mnt/dataset/"));
            }

            // The frame type is compared without regard to case. The TFJob name uses the guid from
            // index 24 on, so guid must be at least 24 characters. All version.getReplicas()
            // workers share one template and restart on failure.
            if ("tensorflow".equalsIgnoreCase(version.getFrameType())) {
                podTemplateMeta.putLabelsItem("kubeflow-role", "train")
                        .putLabelsItem("log", "true");
                if (null != gpuType) {
                    podTemplateMeta.putLabelsItem("gpu", gpuType);
                }
                V1TFJob tfJob = new V1TFJob()
                        .apiVersion("kubeflow.org/v1")
                        .kind("TFJob")
                        .metadata(new V1ObjectMeta().name("tf-job-" + guid.substring(24)).namespace(guid))
                        .spec(new V1TFJobSpec()
                                .runPolicy(runPolicy)
                                .putTfReplicaSpecsItem("Worker", new V1ReplicaSpec().replicas(version.getReplicas()).restartPolicy("OnFailure")
                                        .template(new V1PodTemplateSpec()
                                                .metadata(podTemplateMeta)
                                                .spec(podSpec.addContainersItem(container.name("tensorflow"))))));

                // Only IllegalStateException and JsonSyntaxException are logged and then ignored,
                // and execution continues to tensorboard. A non-success response throws a
                // RuntimeException that reaches the outer catch, which deletes the namespace and
                // sets status -2.
                try {
                    KubernetesApiResponse<V1TFJob> response = k8sFactory.tfJobApi.create(tfJob);
                    if (!response.isSuccess()) {
                        throw new RuntimeException(response.getStatus().toString());
                    }
                } catch (IllegalStateException | JsonSyntaxException e) {
                    LOGGER.error(e.toString());
                }

            } else if ("pytorch".equalsIgnoreCase(version.getFrameType())) {
                podTemplateMeta.putLabelsItem("kubeflow-role", "train")
                        .putLabelsItem("log", "true");
                if (null != gpuType) {
                    podTemplateMeta.putLabelsItem("gpu", gpuType);
                }
                // The Master and the Workers share this one template object, so any change to it
                // applies to both roles.
                V1PodTemplateSpec podTemplateSpec = new V1PodTemplateSpec()
                        .metadata(podTemplateMeta)
                        .spec(podSpec.addContainersItem(container.name("pytorch")));
                V1PyTorchJobSpec pyTorchJobSpec = new V1PyTorchJobSpec()
                        .runPolicy(runPolicy)
                        .putPytorchReplicaSpecsItem("Master",
                                new V1ReplicaSpec().replicas(1).restartPolicy("OnFailure").template(podTemplateSpec));
                // Replicas is unboxed here and split as one Master plus the rest as Workers.
                // Example: 4 gives 1 Master and 3 Workers, while 1 gives a Master only.
                if (version.getReplicas() > 1) {
                    pyTorchJobSpec.putPytorchReplicaSpecsItem("Worker", new V1ReplicaSpec().replicas(version.getReplicas() - 1)
                            .restartPolicy("OnFailure").template(podTemplateSpec));
                }
                V1PyTorchJob torchJob = new V1PyTorchJob()
                        .apiVersion("kubeflow.org/v1")
                        .kind("PyTorchJob")
                        .metadata(new V1ObjectMeta().name("pytorch-job" + guid.substring(24)).namespace(guid))
                        .spec(pyTorchJobSpec);
                try {
                    KubernetesApiResponse<V1PyTorchJob> response = k8sFactory.pyTorchJobApi.create(torchJob);
                    if (!response.isSuccess()) {
                        throw new RuntimeException(response.getStatus().toString());
                    }
                } catch (IllegalStateException | JsonSyntaxException e) {
                    LOGGER.error(e.toString());
                }

            } else if ("mxnet".equalsIgnoreCase(version.getFrameType())) {
                // The worker pod spec and metadata are copied before the mxnet container and
                // worker labels are added. The copy therefore starts with no container and gets
                // exactly one below. Copying later would carry the container over and then add it
                // a second time.
                V1PodSpec workPodSpec = BeanMapper.map(podSpec, V1PodSpec.class);
                V1ObjectMeta workerPodTemplateMeta = BeanMapper.map(podTemplateMeta, V1ObjectMeta.class)
                        .putLabelsItem("kubeflow-role", "train")
                        .putLabelsItem("log", "true");
                if (null != gpuType) {
                    workerPodTemplateMeta.putLabelsItem("gpu", gpuType);
                }

                // Scheduler and Server share this template, which has no kubeflow-role, log or gpu
                // labels. Example: replicas 2 gives 1 Scheduler, 1 Server and 2 Workers.
                V1PodTemplateSpec podTemplateSpec = new V1PodTemplateSpec()
                        .metadata(podTemplateMeta)
                        .spec(podSpec.addContainersItem(container.name("mxnet")));
                V1MXJobSpec mxJobSpec = new V1MXJobSpec()
                        .jobMode("MXTrain")
                        .runPolicy(runPolicy)
                        .putMXReplicaSpecsItem("Scheduler", new V1ReplicaSpec()
                                .replicas(1)
                                .restartPolicy("OnFailure")
                                .template(podTemplateSpec))
                        .putMXReplicaSpecsItem("Server", new V1ReplicaSpec()
                                .replicas(1)
                                .restartPolicy("OnFailure")
                                .template(podTemplateSpec));

                mxJobSpec.putMXReplicaSpecsItem("Worker", new V1ReplicaSpec()
                        .replicas(version.getReplicas())
                        .restartPolicy("OnFailure")
                        .template(new V1PodTemplateSpec()
                                .metadata(workerPodTemplateMeta)
                                .spec(workPodSpec.addContainersItem(container.name("mxnet")))));
                V1MXJob mxJob = new V1MXJob()
                        .apiVersion("kubeflow.org/v1")
                        .kind("MXJob")
                        .metadata(new V1ObjectMeta().name("mxnet-job" + guid.substring(24)).namespace(guid))
                        .spec(mxJobSpec);
                try {
                    KubernetesApiResponse<V1MXJob> response = k8sFactory.mxJobApi.create(mxJob);
                    if (!response.isSuccess()) {
                        throw new RuntimeException(response.getStatus().toString());
                    }
                } catch (IllegalStateException | JsonSyntaxException e) {
                    LOGGER.error(e.getMessage());
                }

            } else if ("mpi".equalsIgnoreCase(version.getFrameType())) {
                // The worker spec is copied before the launcher container is added. The log label
                // is set before the worker metadata is copied, so workers carry log, kubeflow-role
                // and gpu, while the launcher carries only log.
                V1PodSpec workPodSpec = BeanMapper.map(podSpec, V1PodSpec.class);
                podTemplateMeta.putLabelsItem("log", "true");
                V1ObjectMeta workerPodTemplateMeta = BeanMapper.map(podTemplateMeta, V1ObjectMeta.class)
                        .putLabelsItem("kubeflow-role", "train");
                if (null != gpuType) {
                    workerPodTemplateMeta.putLabelsItem("gpu", gpuType);
                }
                // slotsPerWorker is the GPU count, or 1 when it is null. -np is replicas times
                // slots, for example 2 workers with 4 GPUs give -np 8. The launcher has no
                // resource limits and runs mpirun with version.getCommand() as one item plus args.
                // The workers carry the limits and no command.
                V1MPIJobSpec mpiJobSpec = new V1MPIJobSpec()
                        .cleanPodPolicy("Running")
                        .runPolicy(runPolicy)
                        .slotsPerWorker(pack.getGpuNum() != null ? pack.getGpuNum() : 1)
                        .putMpiReplicaSpecsItem("Launcher", new V1ReplicaSpec()
                                .replicas(1)
                                .restartPolicy("OnFailure")
                                .template(new V1PodTemplateSpec()
                                        .metadata(podTemplateMeta)
                                        .spec(podSpec.addContainersItem(
                                                new V1Container()
                                                        .name("mpi")
                                                        .image(version.getImage())
                                                        .workingDir(path)
                                                        .addCommandItem("mpirun")
                                                        .addCommandItem("--allow-run-as-root")
                                                        .addCommandItem("--display-map")
                                                        .addCommandItem("-np")
                                                        .addCommandItem(String.valueOf((version.getReplicas() * (pack.getGpuNum() != null ? pack.getGpuNum() : 1))))
                                                        .addCommandItem("-bind-to")
                                                        .addCommandItem("none")
                                                        .addCommandItem("-map-by")
                                                        .addCommandItem("slot")
                                                        .addCommandItem("-x")
                                                        .addCommandItem("NCCL_DEBUG=INFO")
                                                        .addCommandItem("-x")
                                                        .addCommandItem("LD_LIBRARY_PATH")
                                                        .addCommandItem("-x")
                                                        .addCommandItem("PATH")
                                                        .addCommandItem("-mca")
                                                        .addCommandItem("pml")
                                                        .addCommandItem("ob1")
                                                        .addCommandItem("-mca")
                                                        .addCommandItem("btl")
                                                        .addCommandItem("^openib")
                                                        .addCommandItem(version.getCommand())
                                                        .args(args)
                                                        .volumeMounts(volumeMounts)))))
                        .putMpiReplicaSpecsItem("Worker", new V1ReplicaSpec()
                                .replicas(version.getReplicas())
                                .restartPolicy("OnFailure")
                                .template(new V1PodTemplateSpec()
                                        .metadata(workerPodTemplateMeta)
                                        .spec(workPodSpec.addContainersItem(
                                                new V1Container()
                                                        .name("mpi")
                                                        .workingDir(path)
                                                        .image(version.getImage())
                                                        .resources(requirements)
                                                        .volumeMounts(volumeMounts)))));

                V1MPIJob mpiJob = new V1MPIJob()
                        .apiVersion("kubeflow.org/v1")
                        .kind("MPIJob")
                        .metadata(new V1ObjectMeta().name("mpi-job" + guid.substring(24)).namespace(guid))
                        .spec(mpiJobSpec);
                try {
                    KubernetesApiResponse<V1MPIJob> response = k8sFactory.mpiJobApi.create(mpiJob);
                    if (!response.isSuccess()) {
                        throw new RuntimeException(response.getStatus().toString());
                    }
                } catch (IllegalStateException | JsonSyntaxException e) {
                    LOGGER.error(e.toString());
                }
            } else {
                // An unknown frame type is recorded as status -2 with a localized message naming
                // it. The method then returns without calling tensorboard.
                version.setStatus(-2);
                String[] arg = {version.getFrameType()};
                version.setErrorMessage(messageUtil.getMessage("msg.job.type.unsuported", arg));
                return;
            }

            // Runs only after one of the four job types has been submitted. It reuses the volume
            // lists that were filled for the job.
            tensorboard(version, k8sFactory, volumes, volumeMounts);
        } catch (Exception e) {
            try {
                FactoryCollection.k8sFactory(domainId).deleteNamespace(guid);
            } catch (ApiException apiException) {
                LOGGER.info(apiException.getResponseBody());
            }
            version.setStatus(-2);
            // An ApiException contributes the server's response body. Any other exception
            // contributes its message.
            version.setErrorMessage(e instanceof ApiException ? ((ApiException) e).getResponseBody() : e.getMessage());
            LOGGER.error("job create [" + job.getId() + "]" + job.getName() + version.getErrorMessage(), e);
        }
    }

    // Closes open materials and durations with `now`, like doStop, but does not change status. It
    // also deletes the per-version persistent volumes of type 3 storages, deletes the namespace,
    // and moves or clears the job's current version. Finally it marks the version deleted.
    public void doRemove(JobVersion version, K8sFactory k8sFactory, Date now) {
        Integer[] mTypes = {1, 8, 9};
        List<Materials> materials = materialsRepository.findByResourceIdAndTypeInAndLastedAtIsNull(version.getId(), mTypes);
        if (null != materials) {
            for (Materials material : materials) {
                material.setLastedAt(now);
                material.setOperation(null);
            }
        }
        setDuration(version.getId(), now);

        List<JobStorage> storages = version.getStorages();
        if (null != storages && !storages.isEmpty()) {
            for (JobStorage js : storages) {
                Storage storage = js.getStorage();
                if (null != storage.getType() && storage.getType() == 3) {
                    try {
                        // The PV name is "pv-" plus the version guid plus the storage guid from
                        // index 20 on. A read or delete failure, such as the PV not existing, is
                        // only logged so the remaining storages are still handled.
                        V1PersistentVolume pv = k8sFactory.coreV1Api.readPersistentVolume("pv-"
                                + version.getGuid() + storage.getGuid().substring(20), null);
                        if (null != pv) {
                            k8sFactory.coreV1Api.deletePersistentVolume("pv-"
                                    + version.getGuid() + storage.getGuid().substring(20), null, null, null, null, null, null);
                        }
                    } catch (ApiException e) {
                        LOGGER.info(e.getResponseBody());
                    }
                }
            }
        }
        k8sFactory.deleteNamespace(version.getGuid());

        Job job = version.getJob();
        // The query runs before this version is marked deleted, so it can return this version
        // itself. That is why the pick below skips it. Example: versions 7 (current, being
        // removed) and 5 give current 5. If only one undeleted version is returned, the job is
        // marked deleted.
        if(job.getCurrent().getId().equals(version.getId())){
            List<JobVersion> versions = jobVersionRepository.getTop2ByJobAndDeletedOrderByIdDesc(job, 0);
            if(versions.size()>1){
                job.setCurrent(version.getId().equals(versions.get(0).getId()) ? versions.get(1) : versions.get(0));
            }else{
                job.setDeleted(1);
            }
        }
        version.setDeleted(1);
    }

    // The timezone and memory-backed /dev/shm mounts are always added first. Then one volume per
    // attached storage is added through the type-specific factory. The caller's lists are filled
    // in place.
    public void storage(JobVersion version, K8sFactory k8sFactory, List<V1VolumeMount> volumeMounts,
                        List<V1Volume> volumes) throws Exception {
        //timezone
        volumeMounts.add(new V1VolumeMount().name("timezone").mountPath("/etc/localtime"));
        volumeMounts.add(new V1VolumeMount().name("shm").mountPath("/dev/shm"));
        volumes.add(new V1Volume().name("shm").emptyDir(new V1EmptyDirVolumeSource().medium("Memory")));
        // The host's zoneinfo file is mounted over /etc/localtime, so containers report that
        // zone's local time.
        volumes.add(new V1Volume().name("timezone").hostPath(new V1HostPathVolumeSource().path("/usr/share/zoneinfo/Asia/Shanghai")));

        List<JobStorage> jobStorages = version.getStorages();
        if (null != jobStorages && !jobStorages.isEmpty()) {
            Job job = version.getJob();
            for (JobStorage js : jobStorages) {
                Storage storage = js.getStorage();
                // A storage owned by the job's user mounts read-write. Otherwise it stays
                // read-only unless a StorageDept row for this storage and the job's department has
                // rw equal to 1.
                boolean readOnly = !storage.getUser().equals(job.getUser());
                if (readOnly) {
                    StorageDept storageDept = storageDeptRepository.findByStorageIdAndDepartment(storage.getId(), job.getDepartment());
                    if (null != storageDept && storageDept.getRw() == 1) {
                        readOnly = false;
                    }
                }

                storageServiceFactory.volumeMountPrepare(storage.getType(), volumes, volumeMounts,
                        VolumeMountDto.builder()
                                .k8sFactory(k8sFactory)
                                .namespace(version.getGuid())
                                .orgId(job.getDepartment().getOrgConfig().getOrganization().getId())
                                .storage(storage.getName())
                                .storageGuid(storage.getGuid())
                                .mountPath(StringUtils.isEmpty(js.getPath()) ? "/ai/" + storage.getGuid().substring(0, 12) : js.getPath())
                                .readOnly(readOnly)
                                .build()
                );
            }
        }
    }

    // When tensorboardState is 1 and a log directory is set, it reuses an existing tensorboard
    // deployment: it sets 1 replica, the given volumes and mounts, and TENSORBOARD_LOG_DIR. If
    // reading or replacing fails with ApiException, it creates the deployment and a NodePort
    // service instead. In every other case it scales an existing deployment to 0.
    public void tensorboard(JobVersion version, K8sFactory k8sFactory, List<V1Volume> volumes,
                            List<V1VolumeMount> volumeMounts) throws ApiException {
        String guid = version.getGuid();
        AppsV1Api appsV1Api = k8sFactory.appsV1Api;
        if (version.getTensorboardState() == 1 && !StringUtils.isEmpty(version.getLogDir())) {
            try {
                V1Deployment deployment = appsV1Api.readNamespacedDeployment(TENSORBOARD, guid, null);
                // These chained calls change the deployment object that was read, in place. Its
                // first container is assumed to be the tensorboard container.
                List<V1EnvVar> envList = deployment.getSpec().replicas(1).getTemplate().getSpec().volumes(volumes)
                        .getContainers().get(0).volumeMounts(volumeMounts).getEnv();
                Optional<V1EnvVar> optional = envList.stream().filter(e -> "TENSORBOARD_LOG_DIR".equals(e.getName())).findAny();
                if (optional.isPresent()) {
                    optional.get().setValue(version.getLogDir());
                } else {
                    envList.add(new V1EnvVar().name("TENSORBOARD_LOG_DIR").value(version.getLogDir()));
                }
                appsV1Api.replaceNamespacedDeployment(TENSORBOARD, guid, deployment, null, null, null, null);
            } catch (ApiException e) {
                // no existing deployment: create it together with a NodePort service
                LOGGER.info(e.getResponseBody());
                // One metadata object names both the deployment and the service, so both are
                // called tensorboard in the job namespace.
                V1ObjectMeta meta = new V1ObjectMeta().name(TENSORBOARD).namespace(guid);
                V1Deployment deployment = new V1Deployment()
                        .metadata(meta)
                        .spec(new V1DeploymentSpec()
                                .replicas(1)
                                .selector(new V1LabelSelector().putMatchLabelsItem("app", TENSORBOARD))
                                .template(new V1PodTemplateSpec()
                                        .metadata(new V1ObjectMeta().putLabelsItem("app", TENSORBOARD))
                                        .spec(new V1PodSpec().volumes(volumes).addContainersItem(new V1Container()
                                                .name(TENSORBOARD).image(version.getImage())
                                                .addCommandItem(TENSORBOARD)
                                                .addArgsItem("--bind_all")
                                                .addArgsItem("--logdir")
                                                .addArgsItem(version.getLogDir())
                                                .addEnvItem(new V1EnvVar().name("TENSORBOARD_LOG_DIR").value(version.getLogDir()))
                                                .volumeMounts(volumeMounts)))));

                appsV1Api.createNamespacedDeployment(guid, deployment, null, null, null, null);
                V1Service svc = k8sFactory.createSvc(guid, new V1Service()
                        .metadata(meta)
                        .spec(new V1ServiceSpec().type("NodePort").putSelectorItem("app", TENSORBOARD)
                                .addPortsItem(new V1ServicePort().name(TENSORBOARD).port(6006))));
                // No node port is requested, so the cluster assigns one. The port is read back
                // from the created service and stored on the version.
                version.setTensorboard(svc.getSpec().getPorts().get(0).getNodePort());
            }
        } else {
            try {
                V1Deployment deployment = appsV1Api.readNamespacedDeployment(TENSORBOARD, guid, null);
                // Scaling to 0 keeps the deployment and its service. A later call with logs
                // enabled therefore takes the read-and-replace path and leaves the stored node
                // port unchanged.
                deployment.getSpec().replicas(0);
                appsV1Api.replaceNamespacedDeployment(TENSORBOARD, guid, deployment, null, null, null, null);
            } catch (ApiException e) {
                LOGGER.info(e.getResponseBody());
            }
        }
    }

}
