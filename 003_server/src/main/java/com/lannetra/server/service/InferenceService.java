/*
 * Provisions and sizes KServe model-serving deployments on a per-domain Kubernetes cluster.
 * doCreate runs asynchronously: it creates a namespace named by the deployment guid, adds S3
 * credentials, a service account and an image-pull secret, then calls doInferenceService. That
 * method turns the record's price package, model version, image and optional user code into an
 * InferenceService and an Istio VirtualService. Any failure in that chain deletes the namespace
 * and stores status -3 and the error text on the record. judgeSysScaleResource totals the current
 * pods' CPU, memory and GPU limits per node before a rescale and passes them with the new package
 * to CommonService, and genJwt issues an RSA-signed access token and stores its public key set.
 */
package com.lannetra.server.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonSyntaxException;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.JwtRepository;
import com.lannetra.server.dao.ServiceDeployRecordRepository;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.Jwt;
import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.ServiceDeployRecord;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.GpuConfig;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.kubeflow.istio.CorsPolicy;
import com.lannetra.server.kubeflow.istio.Destination;
import com.lannetra.server.kubeflow.istio.HTTPMatchRequest;
import com.lannetra.server.kubeflow.istio.HTTPRoute;
import com.lannetra.server.kubeflow.istio.HTTPRouteDestination;
import com.lannetra.server.kubeflow.istio.HeaderOperations;
import com.lannetra.server.kubeflow.istio.Headers;
import com.lannetra.server.kubeflow.istio.StringMatch;
import com.lannetra.server.kubeflow.istio.V1beta1VirtualService;
import com.lannetra.server.kubeflow.istio.V1beta1VirtualServiceSpec;
import com.lannetra.server.kubeflow.kserve.V1beta1InferenceService;
import com.lannetra.server.kubeflow.kserve.V1beta1InferenceServiceSpec;
import com.lannetra.server.kubeflow.kserve.V1beta1PredictorSpec;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1ConfigMapVolumeSource;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1EmptyDirVolumeSource;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1HostPathVolumeSource;
import io.kubernetes.client.openapi.models.V1LocalObjectReference;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1ObjectReference;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1ResourceRequirements;
import io.kubernetes.client.openapi.models.V1Secret;
import io.kubernetes.client.openapi.models.V1ServiceAccount;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@AllArgsConstructor
public class InferenceService {

    final MessageUtil messageUtil;
    final JwtRepository jwtRepository;
    final ServiceDeployRecordRepository serviceDeployRecordRepository;
    final CommonService commonService;

    /**
     * 数据校验
     */
    @Transactional
    public void judgeSysScaleResource(Domain domain, String guid, PricePackage oldPack, PricePackage pack, Integer instances) throws ApiException {
        // scaleFree maps a node name to summed cpu (cores), memory (whole GiB) and gpu counts of
        // the pods found for guid; it stays null when no pod is found, and null is what goes into
        // the request below.
        Map<String, Map<String, Integer>> scaleFree = null;
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain.getId());
        List<V1Pod> pods = k8sFactory.listPods(guid);
        if (!pods.isEmpty()) {
            scaleFree = new HashMap<>(8);
            GpuConfig gpuConfig = FactoryCollection.gpuConfig(domain.getId());
            for (V1Pod pod : pods) {
                List<V1Container> containers = pod.getSpec().getContainers();
                // Per-pod accumulators, reset for every pod and later merged into that pod's node
                // entry.
                int cpu = 0;
                int gpuQuantity = 0;
                long memory = 0L;
                for (V1Container v1Container : containers) {
                    Map<String, Quantity> limits = v1Container.getResources().getLimits();
                    if (null != limits) {
                        // Quantity numbers are in base units, so a cpu limit of 2 adds 2 while a
                        // fractional limit such as 500m truncates to 0 through intValue; memory is
                        // summed in bytes.
                        cpu += null != limits.get("cpu") ? (limits.get("cpu")).getNumber().intValue() : 0;
                        memory += null != limits.get("memory") ? (limits.get("memory")).getNumber().longValue() : 0;
                        // GPU counting follows the old package's slice mode: above 1 counts one
                        // per container holding the shared-memory key, whatever its amount; 1 sums
                        // the whole-GPU key; 0 sums the vGPU key; a negative slice counts nothing.
                        if (oldPack.getSlice() > 1) {
                            gpuQuantity += null != limits.get(gpuConfig.getGpuShareKeyMem()) ? 1 : 0;
                        } else if (oldPack.getSlice() == 1) {
                            gpuQuantity += null != limits.get(gpuConfig.getGpuKey()) ? (limits.get(gpuConfig.getGpuKey())).getNumber().intValue() : 0;
                        } else if (oldPack.getSlice() == 0) {
                            gpuQuantity += null != limits.get(gpuConfig.getGpuKeyVgpu()) ? (limits.get(gpuConfig.getGpuKeyVgpu())).getNumber().intValue() : 0;
                        }
                    }
                }
                String nodeName = pod.getSpec().getNodeName();
                Map<String, Integer> limits_;
                // A second pod on the same node adds onto the stored totals, so scaleFree ends
                // with one entry per node rather than per pod.
                if (scaleFree.containsKey(nodeName)) {
                    limits_ = scaleFree.get(nodeName);
                    cpu += limits_.get("cpu");
                    // stored value is in GiB, convert back to bytes before summing
                    memory += limits_.get("memory") * 1073741824L;
                    // Only slice modes of 0 or above merge the stored gpu count; for a negative
                    // slice the entry is overwritten with this pod's gpuQuantity, which stays 0.
                    if (oldPack.getSlice() > -1) {
                        gpuQuantity += limits_.get("gpu");
                    }
                } else {
                    limits_ = new HashMap<>();
                }
                limits_.put("cpu", cpu);
                // Bytes are stored back as whole GiB, so 17179869184 bytes becomes 16 and any
                // remainder below 1 GiB is dropped before the next merge.
                limits_.put("memory", (int) (memory / 1073741824L));
                limits_.put("gpu", gpuQuantity);
                scaleFree.put(nodeName, limits_);
            }

        }
        // The check request carries the new package, the target replica count and the per-node
        // usage, tagged as a scale operation.
        ResourceIdentityDto dto = ResourceIdentityDto.
                builder().domain(domain).
                pack(pack).
                replica(instances).
                scaleFree(scaleFree).
                operate("scale").
                build();
        this.commonService.judgeSysResource(dto);
    }

    @Async
    @Transactional
    public void doCreate(final Long domainId, String guid, Long recordId) {

        // The catch block changes this loaded record with no explicit save call, inside this
        // transactional method.
        ServiceDeployRecord record = serviceDeployRecordRepository.findOne(recordId);
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
            CoreV1Api coreV1Api = k8sFactory.coreV1Api;
            Map<String, String> labels = new HashMap(4);
            // The istio-injection=enabled label makes Istio add its sidecar to pods created in the
            // namespace.
            labels.put("istio-injection", "enabled");
            k8sFactory.createNamespace(guid, record.getService().getUser().getGuid(), labels);
            boolean https = FactoryCollection.minioUrl(domainId).startsWith("https");
            V1Secret secret = new V1Secret()
                    .metadata(new V1ObjectMeta()
                            .name("s3secret")
                            .putAnnotationsItem("serving.kserve.io/s3-endpoint", https ? FactoryCollection.minioUrl(domainId).substring(8) : FactoryCollection.minioUrl(domainId).substring(7))
                            .putAnnotationsItem("serving.kserve.io/s3-usehttps", https ? "1" : "0")
                    )
                    .type("Opaque")
                    .putStringDataItem("AWS_ACCESS_KEY_ID", FactoryCollection.minioAccessKey(domainId))
                    .putStringDataItem("AWS_SECRET_ACCESS_KEY", FactoryCollection.minioSecretKey(domainId));
            // The secret name s3secret must match the reference in the s3sa service account, and
            // s3sa is the account the predictor spec names, so both exist before the
            // InferenceService is created.
            coreV1Api.createNamespacedSecret(guid, secret, null, null, null, null);
            coreV1Api.createNamespacedServiceAccount(guid, new V1ServiceAccount()
                    .metadata(new V1ObjectMeta().name("s3sa"))
                    .addSecretsItem(new V1ObjectReference().name("s3secret")), null, null, null, null);
            // The predictor spec refers to an image-pull secret named "harbor" in this namespace.
            k8sFactory.createHarborSecret(guid, domainId);
            // An ApiException left after the create retries, or the BusinessException for missing
            // GPU capacity, lands in the catch below.
            this.doInferenceService(record, k8sFactory);
            // These run only after the InferenceService and VirtualService exist; a failure here
            // still triggers the namespace cleanup.
            k8sFactory.createIstioRa(guid);
            k8sFactory.createIstiorz(guid);
        } catch (Exception e) {
            try {
                // Deleting the namespace removes everything created inside it so far; a failed
                // delete is only logged so the record still gets its error status.
                FactoryCollection.k8sFactory(domainId).deleteNamespace(guid);
            } catch (ApiException apiException) {
                LOGGER.info(apiException.getResponseBody());
            }
            // For an ApiException the server's response body is kept instead of the message, since
            // it carries the Kubernetes error detail; it becomes the record's error text next to
            // status -3.
            String errMsg = e instanceof ApiException ? ((ApiException) e).getResponseBody() : e.getMessage();
            LOGGER.error(errMsg, e);
            record.setStatus(-3);
            record.setErrorMessage(errMsg);
        }
    }

    /**
     * 生成JWT密钥
     *
     * @param kid kid
     * @return java.lang.String
     */
    public String genJwt(String kid) {
        try {
            // —— 生成token —— //
            JwtClaims claims = new JwtClaims();
            // Issuer and subject are fixed, so every token from this method shares iss and sub and
            // differs only by jti, times and signing key.
            claims.setIssuer("jwt@istio.lannetra.com");
            // 100 * 365 * 24 * 60 = 52,560,000 minutes, about a century, so the token does not
            // expire in practice.
            claims.setExpirationTimeMinutesInTheFuture(100 * 365 * 24 * 60);
            claims.setSubject("inference-service-access-jwt");
            // Not-before is set two minutes back so a verifier whose clock runs slightly behind
            // still accepts a fresh token.
            claims.setNotBeforeMinutesInThePast(2);
            claims.setIssuedAtToNow();
            claims.setGeneratedJwtId();
            //生成密钥
            RsaJsonWebKey rsaJsonWebKey = RsaJwkGenerator.generateJwk(2048);
            rsaJsonWebKey.setKeyId(kid);
            //签名
            JsonWebSignature jsonWebSignature = this.jsonWebSignature(rsaJsonWebKey.getPrivateKey(),
                    rsaJsonWebKey.getKeyId(), claims);
            String token = jsonWebSignature.getCompactSerialization();

            //生成jwks
            JSONObject jsonObject = new JSONObject(rsaJsonWebKey.
                    toParams(JsonWebKey.OutputControlLevel.PUBLIC_ONLY));
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(jsonObject);
            Jwt jwt = new Jwt();
            jwt.setKeyId(kid);
            jwt.setToken(token);
            // The stored value has the JWKS shape {"keys":[{...}]} with exactly one key, the one
            // for this kid.
            JSONObject jwksJSON = new JSONObject();
            jwksJSON.put("keys", jsonArray);
            jwt.setJwks(jwksJSON.toJSONString());
            // Saving the row is part of success: any exception here or earlier is logged and null
            // is returned instead of the token.
            this.jwtRepository.save(jwt);
            return token;
        } catch (Exception e) {
            LOGGER.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Builds the JWS without signing it; signing happens when the caller asks for the compact
     * serialization. The kid header is set only when a key is given, and RS256 is always declared.
     */
    private JsonWebSignature jsonWebSignature(Key key, String kid, JwtClaims claims) {
        //签名
        JsonWebSignature jsonWebSignature = new JsonWebSignature();
        jsonWebSignature.setPayload(claims.toJson());
        jsonWebSignature.setKey(key);
        if (null != key) {
            jsonWebSignature.setKeyIdHeaderValue(kid);
        }
        jsonWebSignature.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jsonWebSignature;
    }

    /**
     * Builds and submits the InferenceService for one deploy record into the namespace named by
     * the record's guid, then exposes it through a VirtualService; throws BusinessException when
     * the package asks for GPUs that no matching node mode can supply.
     */
    public void doInferenceService(ServiceDeployRecord record, K8sFactory k8sFactory) throws ApiException, InterruptedException {
        String guid = record.getGuid();
        // The record's inference name is reused as the model name argument, the working directory
        // and the base of the predictor host name below.
        V1ObjectMeta meta = new V1ObjectMeta()
                .putLabelsItem("ai.module", "inference")
                .putLabelsItem("log", "true")
                .name(record.getInference())
                .namespace(guid);

        // 1 Pricing Package Configuration
        PricePackage pack = record.getPack();
        // Requests equal limits, so a package of 4 CPUs and 16 memory gives cpu "4" and memory
        // "16Gi" in both.
        V1ResourceRequirements requirements = new V1ResourceRequirements()
                .putRequestsItem("cpu", new Quantity(String.valueOf(pack.getCpuNum())))
                .putRequestsItem("memory", new Quantity(pack.getMemoryNum() + "Gi"))
                .putLimitsItem("cpu", new Quantity(String.valueOf(pack.getCpuNum())))
                .putLimitsItem("memory", new Quantity(pack.getMemoryNum() + "Gi"));

        // 2 Machine Configuration
        Map<String, String> nodeSelector = new HashMap<>(8);
        // Every pod is held to nodes labelled schedulable=true; the GPU or CPU branch adds further
        // labels.
        nodeSelector.put("schedulable", "true");
        if (null != pack.getGpuNum() && pack.getGpuNum() > 0) {
            Long domainId = record.getService().getDomain().getId();
            GpuConfig gpuConfig = FactoryCollection.gpuConfig(domainId);
            // GPU Type
            String gpu_type = pack.getGpu().getChargeItem();
            nodeSelector.put("gpu", gpu_type);
            int percentage;
            // vGPU
            if (pack.getSlice() == 0 && k8sFactory.checkGpuNode(gpu_type, "vgpu") && (percentage = k8sFactory.vgpuPercentage(gpu_type)) > 0) {
                nodeSelector.put("gpushare", "vgpu");
                // The same percentage is set as both the core share and the memory share limit,
                // next to gpuNum vGPUs.
                requirements
                        .putLimitsItem(gpuConfig.getGpuKeyVgpu(), new Quantity(String.valueOf(pack.getGpuNum())))
                        .putLimitsItem(gpuConfig.getGpuKeyVgpuCores(), new Quantity(String.valueOf(percentage)))
                        .putLimitsItem(gpuConfig.getGpuKeyVgpuMemPercent(), new Quantity(String.valueOf(percentage)));
            } else if (pack.getSlice() == 1 && k8sFactory.checkGpuNode(gpu_type, "false")) {
                // GPU
                nodeSelector.put("gpushare", "false");
                // Whole-GPU mode asks for gpuNum devices under the plain GPU key on nodes labelled
                // gpushare=false.
                requirements.putLimitsItem(gpuConfig.getGpuKey(), new Quantity(String.valueOf(pack.getGpuNum())));
            } else if (pack.getSlice() > 1) {
                // GPU共享
                Integer minMemoryOfSharedGPU = k8sFactory.getMinMemoryOfSharedGPU(gpu_type, domainId);
                if (null != minMemoryOfSharedGPU) {
                    nodeSelector.put("gpushare", "true");
                    // Integer division splits the smallest shared GPU memory across the slices,
                    // for example 24 with slice 3 gives 8 and 10 with slice 3 gives 3.
                    requirements.putLimitsItem(gpuConfig.getGpuShareKeyMem(), new Quantity(String.valueOf(minMemoryOfSharedGPU / pack.getSlice())));
                } else {
                    throw new BusinessException(messageUtil.getMessage("msg.sys.resource.insufficient"));
                }
            } else {
                // Reached when the requested mode has no matching node, for example slice 1 with
                // no gpushare=false node of this GPU type.
                throw new BusinessException(messageUtil.getMessage("msg.sys.resource.insufficient"));
            }
        } else {
            // CPU
            nodeSelector.put("machine", "x86");
        }

        // 3 Model Version
        ModelVersion modelVersion = record.getModelVersion();

        // minReplicas comes from the record's instance count and s3sa supplies the S3 credentials
        // made in doCreate; the timezone hostPath and the in-memory shm volume are mounted later
        // at /etc/localtime and /dev/shm.
        V1beta1PredictorSpec predictorSpec = new V1beta1PredictorSpec()
                .timeout(Long.MAX_VALUE)
                .nodeSelector(nodeSelector)
                .serviceAccountName("s3sa")
                .addImagePullSecretsItem(new V1LocalObjectReference().name("harbor"))
                .minReplicas(record.getInstance())
                .addVolumesItem(new V1Volume()
                        .name("timezone")
                        .hostPath(new V1HostPathVolumeSource().path("/usr/share/zoneinfo/Asia/Shanghai")))
                .addVolumesItem(new V1Volume()
                        .name("shm")
                        .emptyDir(new V1EmptyDirVolumeSource().medium("Memory")));
        // kserve-container is the name KServe uses for a predictor's main container.
        V1Container container = new V1Container()
                .name("kserve-container")
                .image(record.getImage());
        List<V1VolumeMount> volumeMounts = new ArrayList<>(4);
        String[] modelSplit = null;
        if (null != modelVersion) {
            JobVersion jobVersion = modelVersion.getJobVersion();
            // Only a job version with a Git model repo and job type 1 gets the LoRA directory
            // argument and a clone source; any other model version points model_dir at
            // /mnt/models/.
            if (null != jobVersion && !StringUtils.isEmpty(jobVersion.getGitModelRepo()) && jobVersion.getJob().getType() == 1) {
                modelSplit = jobVersion.getGitModelRepo().split("://");
                container.addArgsItem("--lora_dir=/mnt/models/");
            } else {
                container.addArgsItem("--model_dir=/mnt/models/");
            }
        } else if (!StringUtils.isEmpty(record.getGitModelRepo())) {
            // Without a model version the record's own Git repo is used and no directory argument
            // is added here; the vllm block below adds one.
            modelSplit = record.getGitModelRepo().split("://");
        }
        // Cloning is set up only for images whose name contains "vllm"; for other images
        // modelSplit goes unused.
        if (null != modelSplit && record.getImage().contains("vllm")) {
            // Credentials go into the URL's user part, with "@" in the password encoded as %40 so
            // it can't end the user part early.
            String gitModelUrl = modelSplit[0] + "://" + FactoryCollection.gitlabUsername(ShiroUtils.getDomain()) + ":" +
                    FactoryCollection.gitlabPassword(ShiroUtils.getDomain()).replace("@", "%40") + "@" + modelSplit[1];
            // The model name is the last path segment up to the last dot, so "host/group/llm.git"
            // gives "llm".
            String modelName = modelSplit[1].substring(modelSplit[1].lastIndexOf("/") + 1, modelSplit[1].lastIndexOf("."));
            // The init container clones into /ai/models/ on the node through the git-vol hostPath,
            // created if absent, so the repository stays on that node between pods.
            predictorSpec.addInitContainersItem(new V1Container()
                            .name("git-clone")
                            .image(record.getImage())
                            .addCommandItem("/opt/git-clone.sh")
                            .addEnvItem(new V1EnvVar().name("git_model_repo").value(gitModelUrl))
                            .addEnvItem(new V1EnvVar().name("git_model_dir").value("/mnt/model/" + modelName))
                            .addVolumeMountsItem(new V1VolumeMount().name("git-vol").mountPath("/mnt/model/")))
                    .addVolumesItem(new V1Volume()
                            .name("git-vol")
                            .hostPath(new V1HostPathVolumeSource().path("/ai/models/").type("DirectoryOrCreate")));
            // The main container mounts only the model's subdirectory of git-vol at /mnt/model/,
            // inserted first in its mount list.
            volumeMounts.add(0, new V1VolumeMount().name("git-vol").mountPath("/mnt/model/").subPath(modelName));
            container.addEnvItem(new V1EnvVar().name("AI_MODEL_PATH").value("/mnt/model/"))
                    .addArgsItem("--model_dir=/mnt/model/");
        }
        // Mounting the host's zone file over /etc/localtime sets the container's local time, and
        // the memory-backed emptyDir at /dev/shm gives the process shared memory beyond the
        // container default.
        volumeMounts.add(new V1VolumeMount().name("timezone").mountPath("/etc/localtime"));
        volumeMounts.add(new V1VolumeMount().name("shm").mountPath("/dev/shm"));

        List<String> commands = null;
        // User code, when present, is stored as model.py in the ConfigMap inference-code and run
        // with python from /mnt/code/; without it commands stays null and the image's own
        // entrypoint runs.
        if (!StringUtils.isEmpty(record.getCode())) {
            k8sFactory.createConfigMap(new V1ConfigMap()
                    .metadata(new V1ObjectMeta().name("inference-code").namespace(guid))
                    .putDataItem("model.py", record.getCode()));
            predictorSpec.addVolumesItem(new V1Volume()
                    .name("inference-code")
                    .configMap(new V1ConfigMapVolumeSource().name("inference-code")));
            volumeMounts.add(new V1VolumeMount().name("inference-code").mountPath("/mnt/code/"));
            commands = new ArrayList<>(2);
            commands.add("python");
            commands.add("/mnt/code/model.py");
        }
        String workingDir = "/" + record.getInference();
        // Arguments pile up in order: the directory flag from above, then --model_name, then
        // --model_class_name when set.
        container.command(commands).workingDir(workingDir).resources(requirements)
                .addArgsItem("--model_name=" + record.getInference());
        if (null != modelVersion) {
            if (!StringUtils.isEmpty(modelVersion.getObsPath())) {
                container.addEnvItem(new V1EnvVar().name("STORAGE_URI").value("s3://" + modelVersion.getObsPath()));
            }
            if (null != modelVersion.getModelClassName()) {
                container.addArgsItem("--model_class_name=" + modelVersion.getModelClassName());
            }
        }
        predictorSpec.addContainersItem(container.volumeMounts(volumeMounts));
        V1beta1InferenceService inferenceService = new V1beta1InferenceService()
                .apiVersion("serving.kserve.io/v1beta1")
                .kind("InferenceService")
                .metadata(meta)
                .spec(new V1beta1InferenceServiceSpec().predictor(predictorSpec));
        boolean success = false;
        // Retries ApiException once a second, up to 60 attempts. IllegalStateException and
        // JsonSyntaxException are treated as success, since they are raised while reading the
        // reply after creation. After 60 failures the last ApiException is thrown.
        for (int i = 0; !success && i < 60; i++) {
            try {
                k8sFactory.inferenceServiceApi.create(inferenceService).throwsApiException();
                success = true;
            } catch (IllegalStateException | JsonSyntaxException e) {
                success = true;
                LOGGER.info(e.getMessage());
            } catch (ApiException e) {
                LOGGER.info(e.getMessage());
                if (i == 59) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        // The VirtualService accepts any host on the shared ingress gateway, allows any origin
        // through CORS, and sends /v1/ requests to the <inference>-predictor-default service with
        // Host rewritten to <inference>-<guid>.example.com.
        try {
            V1beta1VirtualService openVs = V1beta1VirtualService.builder()
                    .apiVersion("networking.istio.io/v1beta1")
                    .kind("VirtualService")
                    .metadata(new V1ObjectMeta().name("inference").namespace(guid))
                    .spec(new V1beta1VirtualServiceSpec()
                            .addHost("*")
                            .addGateway("istio-system/istio-ingressgateway")
                            .addHttpRoute(new HTTPRoute().corsPolicy(new CorsPolicy().addOrigin("*").addHeader("*")).addMatch(new HTTPMatchRequest().uri(new StringMatch().prefix("/v1/")))
                                    .addRoute(new HTTPRouteDestination()
                                            .destination(new Destination().host(record.getInference() + "-predictor-default"))
                                            .weight(100)
                                            .headers(new Headers().request(new HeaderOperations().putSetItem("Host", record.getInference() + "-" + guid + ".example.com"))))))
                    .build();
            // Created once with no retry; an ApiException here is not caught and reaches doCreate,
            // which then deletes the namespace.
            k8sFactory.istioVirtualServiceApi.create(openVs).throwsApiException();
        } catch (IllegalStateException | JsonSyntaxException e) {
            LOGGER.info(e.getMessage());
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(InferenceService.class);
}
