/*
 * Wraps one Kubernetes cluster connection. The constructor authenticates with client certificates,
 * builds typed APIs for the core groups and generic or dynamic clients for training-job, serving,
 * tuning, Istio and Volcano custom resources, and records the first master node's internal IP.
 * Many create helpers read first and create only when the object is absent, logging or swallowing
 * read errors. Metric methods build PromQL strings and send them through the API server's service
 * proxy to Prometheus, parsing the JSON with fastjson; GPU methods combine an in-pod exec with
 * those queries. The vGPU helpers share a component label and a split-count flag:
 * createVGpuDaemonSet creates a per-type plugin DaemonSet, vgpuCount reads the flag from its pods
 * and editVgpuCount rewrites it.
 */
package com.lannetra.server.factory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.kubeflow.istio.V1beta1VirtualService;
import com.lannetra.server.kubeflow.istio.V1beta1VirtualServiceList;
import com.lannetra.server.kubeflow.katib.V1beta1Experiment;
import com.lannetra.server.kubeflow.katib.V1beta1ExperimentList;
import com.lannetra.server.kubeflow.katib.V1beta1Suggestion;
import com.lannetra.server.kubeflow.katib.V1beta1SuggestionList;
import com.lannetra.server.kubeflow.katib.V1beta1Trial;
import com.lannetra.server.kubeflow.katib.V1beta1TrialList;
import com.lannetra.server.kubeflow.kfjob.V1MPIJob;
import com.lannetra.server.kubeflow.kfjob.V1MPIJobList;
import com.lannetra.server.kubeflow.kfjob.V1MXJob;
import com.lannetra.server.kubeflow.kfjob.V1MXJobList;
import com.lannetra.server.kubeflow.kfjob.V1PyTorchJob;
import com.lannetra.server.kubeflow.kfjob.V1PyTorchJobList;
import com.lannetra.server.kubeflow.kfjob.V1TFJob;
import com.lannetra.server.kubeflow.kfjob.V1TFJobList;
import com.lannetra.server.kubeflow.kserve.V1beta1InferenceService;
import com.lannetra.server.kubeflow.kserve.V1beta1InferenceServiceList;
import com.lannetra.server.model.GPUMetricModel;
import com.lannetra.server.model.InstantMetricModel;

import io.kubernetes.client.Exec;
import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.ApiResponse;
import io.kubernetes.client.openapi.Pair;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.AutoscalingV2beta2Api;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.apis.NetworkingV1Api;
import io.kubernetes.client.openapi.apis.StorageV1Api;
import io.kubernetes.client.openapi.models.CoreV1EndpointPort;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1DaemonSet;
import io.kubernetes.client.openapi.models.V1DaemonSetSpec;
import io.kubernetes.client.openapi.models.V1DeleteOptions;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1EndpointAddress;
import io.kubernetes.client.openapi.models.V1EndpointSubset;
import io.kubernetes.client.openapi.models.V1Endpoints;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1EnvVarSource;
import io.kubernetes.client.openapi.models.V1ExecAction;
import io.kubernetes.client.openapi.models.V1HostPathVolumeSource;
import io.kubernetes.client.openapi.models.V1IPBlock;
import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1Lifecycle;
import io.kubernetes.client.openapi.models.V1LifecycleHandler;
import io.kubernetes.client.openapi.models.V1LocalVolumeSource;
import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1NetworkPolicy;
import io.kubernetes.client.openapi.models.V1NetworkPolicyIngressRule;
import io.kubernetes.client.openapi.models.V1NetworkPolicyPeer;
import io.kubernetes.client.openapi.models.V1NetworkPolicySpec;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1NodeAddress;
import io.kubernetes.client.openapi.models.V1NodeSelector;
import io.kubernetes.client.openapi.models.V1NodeSelectorRequirement;
import io.kubernetes.client.openapi.models.V1NodeSelectorTerm;
import io.kubernetes.client.openapi.models.V1ObjectFieldSelector;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PersistentVolume;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaim;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaimSpec;
import io.kubernetes.client.openapi.models.V1PersistentVolumeSpec;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;
import io.kubernetes.client.openapi.models.V1ResourceRequirements;
import io.kubernetes.client.openapi.models.V1Secret;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.openapi.models.V1ServiceSpec;
import io.kubernetes.client.openapi.models.V1StorageClass;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;
import io.kubernetes.client.openapi.models.V1VolumeNodeAffinity;
import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.ModelMapper;
import io.kubernetes.client.util.credentials.Authentication;
import io.kubernetes.client.util.credentials.ClientCertificateAuthentication;
import io.kubernetes.client.util.generic.GenericKubernetesApi;
import io.kubernetes.client.util.generic.KubernetesApiResponse;
import io.kubernetes.client.util.generic.dynamic.DynamicKubernetesApi;
import io.kubernetes.client.util.generic.dynamic.DynamicKubernetesObject;
import io.kubernetes.client.util.generic.options.DeleteOptions;
import io.kubernetes.client.util.generic.options.ListOptions;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance is bound to one cluster; every API field below shares the single ApiClient built in
 * the constructor, so its TLS credentials and disabled timeouts apply to all of them.
 */
public class K8sFactory {

    private static final Logger logger = LoggerFactory.getLogger(K8sFactory.class);

    /**
     * Zero grace period with Foreground propagation, so the API server removes dependents such as
     * a namespace's objects before the owner itself; used as the body of the core API deletes
     * below.
     */
    public static final V1DeleteOptions DELETE_OPTIONS_FG = new V1DeleteOptions()
            .gracePeriodSeconds(0L)
            .propagationPolicy("Foreground");
    /**
     * Configured in the static block with the same zero-grace Foreground settings, in the option
     * type of the generic clients. These static instances are mutable and shared by every
     * instance, so changing them affects all callers.
     */
    public static final DeleteOptions DELETE_OPTIONS = new DeleteOptions();
    public static final ListOptions LIST_OPTIONS = new ListOptions();

    /**
     * Built once in the constructor; every typed, generic and dynamic API in this class, plus the
     * raw proxy and metrics calls, go through it.
     */
    public final ApiClient client;
    /**
     * Internal IP of the first node labeled as master, or null when that node reports no
     * InternalIP address.
     */
    public String masterAddr;
    /**
     * Source CIDR admitted by the namespace network policy; stays unset until setK8sProxyIp is
     * called.
     */
    public String k8sProxyIp;
    /**
     * Runs commands inside pods over the same client; used by getPodGpuUid and exec.
     */
    public final Exec exec;
    public final CoreV1Api coreV1Api;
    public final BatchV1Api batchV1Api;
    public final AppsV1Api appsV1Api;
    public final StorageV1Api storageV1Api;
    public final NetworkingV1Api networkingV1Api;
    public final AutoscalingV2beta2Api autoscalingV2beta2Api;
    /**
     * Generic typed clients for custom resources, each bound in the constructor to a group,
     * version and plural, e.g. tfjobs in kubeflow.org/v1.
     */
    public final GenericKubernetesApi<V1TFJob, V1TFJobList> tfJobApi;
    public final GenericKubernetesApi<V1PyTorchJob, V1PyTorchJobList> pyTorchJobApi;
    public final GenericKubernetesApi<V1MXJob, V1MXJobList> mxJobApi;
    public final GenericKubernetesApi<V1MPIJob, V1MPIJobList> mpiJobApi;
    public final GenericKubernetesApi<V1beta1InferenceService, V1beta1InferenceServiceList> inferenceServiceApi;
    public final GenericKubernetesApi<V1beta1VirtualService, V1beta1VirtualServiceList> istioVirtualServiceApi;
    public final GenericKubernetesApi<V1beta1Experiment, V1beta1ExperimentList> experimentApi;
    public final GenericKubernetesApi<V1beta1Trial, V1beta1TrialList> trialApi;
    public final GenericKubernetesApi<V1beta1Suggestion, V1beta1SuggestionList> suggestionApi;
    /**
     * Untyped clients for resources with no model class here; callers hand them
     * DynamicKubernetesObject instances built from JSON, as createPodGroup and createIstioRa do.
     */
    private final DynamicKubernetesApi volcanoPodGroupApi;
    private final DynamicKubernetesApi istioRaApi;
    private final DynamicKubernetesApi istioAuthzApi;

    /**
     * Standard annotation key; defaultStorageClass picks the class whose value for it is the
     * string "true".
     */
    private static final String DEFAULT_STORAGE_CLASS = "storageclass.kubernetes.io/is-default-class";
    /**
     * Filled by String.format with name, namespace and minMember in that order, then parsed with
     * Gson; e.g. name job-a, namespace ns1 and 3 give a PodGroup job-a in ns1 with minMember 3.
     */
    private static final String pgTemplate = "{\"apiVersion\": \"scheduling.volcano.sh/v1beta1\",\"kind\": \"PodGroup\",\"metadata\":{\"name\": %s, \"namespace\": %s},\"spec\":{\"minMember\": %d, \"queue\": default, \"priorityClassName\": \"preempt-never\"}}";
    /**
     * JSON Patch with a single replace of /spec/minMember; e.g. 5 yields one operation setting it
     * to 5.
     */
    private static final String pgPatchTemplate = "[{\"op\": \"replace\", \"path\": \"/spec/minMember\",\"value\": %d}]";

    static {
        DELETE_OPTIONS.gracePeriodSeconds(0L).propagationPolicy("Foreground");
        // Every list call that passes LIST_OPTIONS asks the server for a 300-second timeout.
        LIST_OPTIONS.setTimeoutSeconds(300);
    }

    /**
     * All three credential arguments are Base64 text decoded here, and invalid Base64 throws
     * IllegalArgumentException. Construction makes a live listNode call, so it throws ApiException
     * when the cluster is unreachable or rejects the certificate.
     */
    public K8sFactory(String serverUrl, String certificateAuthorityData, String clientCertificateData,
                      String clientKeyData) throws ApiException {
        Authentication auth = new ClientCertificateAuthentication(Base64.getDecoder().decode(clientCertificateData),
                Base64.getDecoder().decode(clientKeyData));
        // Server certificates are verified against the supplied CA, and requests are authenticated
        // with the decoded client certificate and key.
        ClientBuilder builder = new ClientBuilder()
                .setBasePath(serverUrl)
                .setVerifyingSsl(true)
                .setCertificateAuthority(Base64.getDecoder().decode(certificateAuthorityData))
                .setAuthentication(auth);
        client = builder.build();
        // A timeout of 0 disables OkHttp's read and write timeouts, so long log reads, exec
        // streams and proxied queries are not cut off; newBuilder keeps the TLS setup of the
        // client it copies.
        OkHttpClient httpClient = client.getHttpClient().newBuilder().readTimeout(0, TimeUnit.SECONDS).writeTimeout(0, TimeUnit.SECONDS).build();
        client.setHttpClient(httpClient);
        coreV1Api = new CoreV1Api(client);
        batchV1Api = new BatchV1Api(client);
        appsV1Api = new AppsV1Api(client);
        storageV1Api = new StorageV1Api(client);
        autoscalingV2beta2Api = new AutoscalingV2beta2Api(client);
        exec = new Exec(client);
        networkingV1Api = new NetworkingV1Api(client);
        // Finds master nodes by the kubernetes.io/role=master label; the cluster needs at least
        // one, otherwise get(0) below throws IndexOutOfBoundsException and construction fails.
        List<V1Node> nodes = coreV1Api.listNode(null, null, null,
                null, "kubernetes.io/role=master", null, null, null, null, null)
                .getItems();
        List<V1NodeAddress> addresses = nodes.get(0).getStatus().getAddresses();
        // Takes the first address of type InternalIP; later ones are ignored.
        for (V1NodeAddress address : addresses) {
            if ("InternalIP".equals(address.getType())) {
                masterAddr = address.getAddress();
                break;
            }
        }
        // Each generic API addresses /apis/<group>/<version>/namespaces/<ns>/<plural>, so the
        // model classes must match the schema the cluster serves at that group and version.
        tfJobApi = new GenericKubernetesApi<>(V1TFJob.class, V1TFJobList.class,
                "kubeflow.org", "v1", "tfjobs", client);
        pyTorchJobApi = new GenericKubernetesApi<>(V1PyTorchJob.class, V1PyTorchJobList.class,
                "kubeflow.org", "v1", "pytorchjobs", client);
        mxJobApi = new GenericKubernetesApi<>(V1MXJob.class, V1MXJobList.class,
                "kubeflow.org", "v1", "mxjobs", client);
        mpiJobApi = new GenericKubernetesApi<>(V1MPIJob.class, V1MPIJobList.class,
                "kubeflow.org", "v1", "mpijobs", client);
        inferenceServiceApi = new GenericKubernetesApi<>(V1beta1InferenceService.class, V1beta1InferenceServiceList.class,
                "serving.kserve.io", "v1beta1", "inferenceservices", client);
        istioVirtualServiceApi = new GenericKubernetesApi<>(V1beta1VirtualService.class, V1beta1VirtualServiceList.class,
                "networking.istio.io", "v1beta1", "virtualservices", client);
        experimentApi = new GenericKubernetesApi<>(V1beta1Experiment.class, V1beta1ExperimentList.class,
                "kubeflow.org", "v1beta1", "experiments", client);
        // Registers Experiment in the client's static ModelMapper registry, so code that resolves
        // kinds by group, version and kind maps it to V1beta1Experiment.
        ModelMapper.addModelMap("kubeflow.org", "v1beta1", "Experiment", "experiments",
                true, V1beta1Experiment.class);
        trialApi = new GenericKubernetesApi<>(V1beta1Trial.class, V1beta1TrialList.class,
                "kubeflow.org", "v1beta1", "trials", client);
        suggestionApi = new GenericKubernetesApi<>(V1beta1Suggestion.class, V1beta1SuggestionList.class,
                "kubeflow.org", "v1beta1", "suggestions", client);
        // Volcano PodGroups, used by createPodGroup and createOrUpdatePodGroup.
        volcanoPodGroupApi = new DynamicKubernetesApi("scheduling.volcano.sh", "v1beta1",
                "podgroups", client);
        // Istio RequestAuthentication and AuthorizationPolicy resources, created per namespace by
        // createIstioRa and createIstiorz.
        istioRaApi = new DynamicKubernetesApi("security.istio.io", "v1beta1",
                "requestauthentications", client);
        istioAuthzApi = new DynamicKubernetesApi("security.istio.io", "v1beta1",
                "authorizationpolicies", client);
    }

    /**
     * Creates a bare namespace with no labels and no network policy.
     */
    public void createNamespace(String ns) throws ApiException {
        createNamespace(ns, null, null, null);
    }

    /**
     * Caller labels plus the owner label; no network policy, since cidr is null.
     */
    public void createNamespace(String namespace, String userGuid, Map<String, String> labels) throws ApiException {
        createNamespace(namespace, userGuid, labels, null);
    }

    /**
     * Owner label plus a network policy admitting the user's namespaces, k8sProxyIp and cidr.
     */
    public void createNamespace(String namespace, String userGuid, String cidr) throws ApiException {
        createNamespace(namespace, userGuid, null, cidr);
    }

    /**
     * Owner label only; no policy.
     */
    public void createNamespace(String namespace, String userGuid) throws ApiException {
        createNamespace(namespace, userGuid, null, null);
    }

    /**
     * Idempotent: an existing namespace is left as it is, with no label update and no policy, so a
     * policy is made only when the namespace is first created.
     */
    public void createNamespace(String ns, String userGuid, Map<String, String> labels, String cidr) throws ApiException {
        V1Namespace namespace = null;
        try {
            namespace = coreV1Api.readNamespace(ns, null);
        } catch (ApiException e) {
            // An absent namespace comes back as an ApiException whose body contains NotFound; any
            // other failure, such as forbidden, is rethrown.
            if (!e.getResponseBody().contains("NotFound")) {
                throw e;
            }
        }
        if (null == namespace) {
            V1ObjectMeta meta = new V1ObjectMeta().name(ns);
            if (null != labels) meta.labels(labels);
            // Set after the caller's labels, so it overrides an ai.user.guid entry in labels;
            // createNetworkPolicy selects namespaces by this same label.
            if (null != userGuid) meta.putLabelsItem("ai.user.guid", userGuid);
            coreV1Api.createNamespace(new V1Namespace().metadata(meta),
                    null, null, null, null);
            // Both values are needed: the guid feeds the namespace selector and cidr the second IP
            // block.
            if (null != userGuid && null != cidr) {
                createNetworkPolicy(ns, userGuid, cidr);
            }
        }
    }

    /**
     * Creates the NetworkPolicy user-specific. Its empty pod selector picks every pod in the
     * namespace, so under standard NetworkPolicy rules ingress is limited to two sources:
     * namespaces labeled with the same ai.user.guid, or the k8sProxyIp and cidr blocks.
     */
    private void createNetworkPolicy(String namespace, String userGuid, String cidr) throws ApiException {
        V1NetworkPolicy networkPolicy = new V1NetworkPolicy()
                .metadata(new V1ObjectMeta().name("user-specific"))
                .spec(new V1NetworkPolicySpec()
                        .podSelector(new V1LabelSelector())
                        .addIngressItem(new V1NetworkPolicyIngressRule()
                                .addFromItem(new V1NetworkPolicyPeer().namespaceSelector(new V1LabelSelector()
                                        .putMatchLabelsItem("ai.user.guid", userGuid))))
                        .addIngressItem(new V1NetworkPolicyIngressRule()
                                .addFromItem(new V1NetworkPolicyPeer().ipBlock(new V1IPBlock().cidr(k8sProxyIp)))
                                .addFromItem(new V1NetworkPolicyPeer().ipBlock(new V1IPBlock().cidr(cidr)))));
        // Call setK8sProxyIp before reaching this path, because the first IP block takes
        // k8sProxyIp as its CIDR.
        networkingV1Api.createNamespacedNetworkPolicy(namespace, networkPolicy, null, null, null, null);
    }

    /**
     * Failures, including an absent namespace, are only logged, so no ApiException reaches the
     * caller.
     */
    public void deleteNamespace(String ns) {
        try {
            V1Namespace namespace = coreV1Api.readNamespace(ns, null);
            if (null != namespace) {
                // Pods go first with zero grace; if deletePods throws, the namespace delete is
                // skipped and the error is logged below.
                deletePods(ns);
                coreV1Api.deleteNamespace(ns, null, null, 0, false,
                        "Foreground", DELETE_OPTIONS_FG);
            }
        } catch (ApiException e) {
            logger.info(e.getResponseBody());
        }
    }

    /**
     * Upsert: a successful read selects replace, and any ApiException from the read or the replace
     * falls back to create. Namespace and name come from the map's metadata, which must be set.
     */
    public void createConfigMap(V1ConfigMap map) throws ApiException {
        String namespace = map.getMetadata().getNamespace();
        try {
            String name = map.getMetadata().getName();
            // The read only tests existence; its result is discarded.
            coreV1Api.readNamespacedConfigMap(name, namespace, null);
            coreV1Api.replaceNamespacedConfigMap(name, namespace, map, null, null, null, null);
        } catch (ApiException e) {
            // Create throws when a map of that name exists, so a failed replace of an existing map
            // ends in this create's ApiException.
            coreV1Api.createNamespacedConfigMap(namespace, map, null, null, null, null);
        }
    }

    /**
     * Returns an existing service unchanged, so a different spec in service is not applied. Read
     * errors are logged and treated as absence; create errors propagate.
     */
    public V1Service createSvc(String ns, V1Service service) throws ApiException {
        V1Service svc = null;
        try {
            svc = coreV1Api.readNamespacedService(service.getMetadata().getName(), ns, null);
        } catch (ApiException e) {
            logger.info(e.getResponseBody());
        }
        if (null == svc) {
            svc = coreV1Api.createNamespacedService(ns, service, null, null, null, null);
        }
        return svc;
    }

    /**
     * Failures, including an absent service, are logged and not rethrown.
     */
    public void deleteSvc(String ns, String svc) {
        try {
            coreV1Api.deleteNamespacedService(svc, ns, null, null, 0, null, "Foreground", DELETE_OPTIONS_FG);
        } catch (ApiException e) {
            logger.info(e.getResponseBody());
        }
    }

    /**
     * Returns null, not an empty list, when the API call fails; podsInstantMetrics and exec check
     * for null.
     */
    public List<V1Pod> listPods(String ns) {
        List<V1Pod> pods = null;
        try {
            pods = coreV1Api.listNamespacedPod(ns, null, null, null, null,
                    null, null, null, null, null, null).getItems();
        } catch (ApiException e) {
            logger.info(e.getResponseBody());
        }
        return pods;
    }

    /**
     * Removes every pod in the namespace in one call, with zero grace.
     */
    public void deletePods(String ns) throws ApiException {
        coreV1Api.deleteCollectionNamespacedPod(ns, null, null, null, null,
                0, null, null, null, "Foreground", null,
                null, null, DELETE_OPTIONS_FG);
    }

    /**
     * Exposes an outside ip and port inside the namespace under the service name: a headless
     * service with no selector plus an Endpoints object of the same name. Kubernetes pairs them by
     * name and does not manage Endpoints for selector-less services.
     */
    public void createEndpoint(String namespace, String name, String ip, Integer port) throws ApiException {
        // createSvc keeps an existing service of this name unchanged.
        createSvc(namespace, new V1Service()
                .metadata(new V1ObjectMeta().name(name).namespace(namespace))
                .spec(new V1ServiceSpec().addPortsItem(new V1ServicePort().port(1)).clusterIP("None")));
        V1Endpoints endpoints = null;
        try {
            endpoints = coreV1Api.readNamespacedEndpoints(name, namespace, null);
        } catch (ApiException e) {
            logger.info(e.getResponseBody());
        }
        // Existing Endpoints are kept as they are, so a new ip or port is not applied; otherwise
        // one subset is made, e.g. port 5432 with the given ip.
        if (null == endpoints) {
            endpoints = new V1Endpoints()
                    .metadata(new V1ObjectMeta().name(name).namespace(namespace))
                    .addSubsetsItem(new V1EndpointSubset()
                            .addAddressesItem(new V1EndpointAddress().ip(ip))
                            .addPortsItem(new CoreV1EndpointPort().port(port)));
            try {
                coreV1Api.createNamespacedEndpoints(namespace, endpoints, null, null, null, null);
            } catch (ApiException e) {
                logger.info(e.getResponseBody());
                // Logged and then rethrown so the caller sees the create failure.
                throw e;
            }
        }
    }

    /**
     * Claim named pvc-<namespace>, e.g. pvc-team1 in team1; capacity is in GiB, so 20 requests
     * 20Gi. Created only when the read fails, so an existing claim is never resized.
     */
    public void createPVC(String namespace, String accessMode, Integer capacity, String storageClass) throws ApiException {
        String pvcName = "pvc-" + namespace;
        V1PersistentVolumeClaim pvc = null;
        try {
            pvc = coreV1Api.readNamespacedPersistentVolumeClaim(pvcName, namespace, null);
        } catch (ApiException e) {
            logger.warn(e.getResponseBody());
        }
        if (null == pvc) {
            pvc = new V1PersistentVolumeClaim()
                    .metadata(new V1ObjectMeta().name(pvcName))
                    .spec(new V1PersistentVolumeClaimSpec()
                            .addAccessModesItem(accessMode)
                            .storageClassName(storageClass)
                            .resources(new V1ResourceRequirements()
                                    .putRequestsItem("storage", new Quantity(capacity + "Gi"))));
            coreV1Api.createNamespacedPersistentVolumeClaim(namespace, pvc,
                    null, null, null, null);
        }
    }

    /**
     * Cluster-scoped PersistentVolume with the same pvc-<namespace> name as createPVC; binding to
     * that claim depends on matching storage class, access mode and enough capacity.
     */
    public void createPV(String namespace, String accessMode, Integer capacity, String storageClass, String path) throws ApiException {
        String pvName = "pvc-" + namespace;
        V1PersistentVolume pv = null;
        try {
            pv = coreV1Api.readPersistentVolume(pvName, null);
        } catch (ApiException e) {
            logger.warn(e.getResponseBody());
        }
        if (null == pv) {
            // Local volume at path/pvc-<namespace>, e.g. /data/pvc-team1 for path /data. Local
            // volumes require node affinity, here nodes labeled app=explorer and schedulable=true,
            // so pods using it land only there.
            pv = new V1PersistentVolume()
                    .metadata(new V1ObjectMeta().name(pvName))
                    .spec(new V1PersistentVolumeSpec()
                            .addAccessModesItem(accessMode)
                            .storageClassName(storageClass)
                            .local(new V1LocalVolumeSource().path(path + "/" + pvName))
                            .putCapacityItem("storage", new Quantity(capacity + "Gi"))
                            .nodeAffinity(new V1VolumeNodeAffinity()
                                    .required(new V1NodeSelector()
                                            .addNodeSelectorTermsItem(new V1NodeSelectorTerm()
                                                    .addMatchExpressionsItem(new V1NodeSelectorRequirement()
                                                            .key("app").operator("In").addValuesItem("explorer"))
                                                    .addMatchExpressionsItem(new V1NodeSelectorRequirement()
                                                            .key("schedulable").operator("In").addValuesItem("true"))))));
            coreV1Api.createPersistentVolume(pv, null, null, null, null);
        }
    }

    /**
     * GETs a path through the API server's service proxy and returns the body as a String. name
     * may carry a port name after a colon, as parsePromResult passes, and path may include a query
     * string.
     */
    public String connectServiceProxy(String name, String namespace, String path) throws ApiException {
        // Template tokens are filled by regex replace with the values as given, unlike podMetrics,
        // which escapes them first.
        String localVarPath = "/api/v1/namespaces/{namespace}/services/{name}/proxy/{path}"
                .replaceAll("\\{" + "name" + "}", name)
                .replaceAll("\\{" + "namespace" + "}", namespace)
                .replaceAll("\\{" + "path" + "}", path);

        Map<String, String> localVarHeaderParams = new HashMap<>();
        String[] localVarAccepts = {
                "*/*"
        };
        String localVarAccept = client.selectHeaderAccept(localVarAccepts);
        if (localVarAccept != null) {
            localVarHeaderParams.put("Accept", localVarAccept);
        }

        // Content-Type is also chosen from the accept list; the GET sends no body.
        String localVarContentType = client.selectHeaderContentType(localVarAccepts);
        localVarHeaderParams.put("Content-Type", localVarContentType);

        String[] localVarAuthNames = new String[]{"BearerToken"};
        List<Pair> emptyList = new ArrayList<>(0);
        Map<String, String> emptyMap = new HashMap<>(0);
        Map<String, Object> objectMap = new HashMap<>(0);
        Call call = client.buildCall(localVarPath, "GET", emptyList, emptyList,
                null, localVarHeaderParams, emptyMap, objectMap,
                localVarAuthNames, null);
        // TypeToken subclass that asks execute to return the body typed as String.
        Type localVarReturnType = new TypeToken<String>() {
            private static final long serialVersionUID = 1L;
        }.getType();
        // A non-2xx response makes execute throw ApiException, which propagates up through the
        // metric helpers.
        ApiResponse<String> resp = client.execute(call, localVarReturnType);
        return resp.getData();
    }

    /**
     * Prometheus query result listing
     *
     * @param path http path
     * @return query result array
     */
    public JSONArray parsePromResult(String path) throws ApiException {
        // Queries Prometheus through the proxy at service prom-prometheus-server, port name http,
        // in namespace prometheus. Returns data.result, an array of series with metric labels and
        // a value pair, or null when status is not success.
        String res = connectServiceProxy("prom-prometheus-server:http", "prometheus", path);
        JSONObject object = JSON.parseObject(res);
        if ("success".equalsIgnoreCase(object.getString("status"))) {
            return object.getJSONObject("data").getJSONArray("result");
        }
        return null;
    }

    /**
     * Prometheus query result string
     *
     * @param path http path
     * @return the latest result interpreted by string
     */
    public String parsePromResultReturnString(String path) throws ApiException {
        // Same query route as parsePromResult, reduced to one string or null.
        String res = connectServiceProxy("prom-prometheus-server:http", "prometheus", path);
        JSONObject object = JSON.parseObject(res);
        if ("success".equalsIgnoreCase(object.getString("status"))) {
            JSONArray result = object.getJSONObject("data").getJSONArray("result");
            // Instant values are pairs [t, "value"], so index 1 is the sample as a string, and
            // only the first series is read; e.g. [t, "42"] returns "42".
            if (result != null && result.size() > 0 && result.getJSONObject(0).containsKey("value")) {
                return result.getJSONObject(0).getJSONArray("value").getString(1);
            }
        }
        return null;
    }


    /**
     * Returns the whole log of one container as a single string.
     */
    public String logs(String pod, String namespace, String container) throws ApiException {
        return coreV1Api.readNamespacedPodLog(pod, namespace, container, null,
                null, null, null, null,
                null, null, null);
    }

    /**
     * Echoes NVIDIA_VISIBLE_DEVICES inside the pod through exec and splits it on commas; e.g.
     * output "0,1" plus newline gives ["0", "1"]. Callers match short entries on the gpu label and
     * longer ones on the UUID label.
     */
    public String[] getPodGpuUid(String namespace, String podName) throws IOException, ApiException, InterruptedException {
        String[] cmd = {"sh", "-c", "echo $NVIDIA_VISIBLE_DEVICES"};
        Process process = exec.exec(namespace, podName, cmd, false);
        // Stdout is read to its end before waitFor, so the call blocks until the remote shell
        // closes its output.
        String uuid = IOUtils.toString(process.getInputStream(), Charset.defaultCharset());
        process.waitFor();
        process.destroy();
        if (null != uuid) {
            // Newlines are stripped first, so the trailing newline from echo does not end up in
            // the last entry.
            return uuid.replace("\n", "").split(",");
        }
        return null;
    }

    /**
     * Maps each id from the pod's device list to a GPUMetricModel filled from five DCGM gauges. An
     * id with no utilization series is left out of the map; returns null only when getPodGpuUid
     * does.
     */
    public Map<String, GPUMetricModel> podGpusMetrics(String namespace, String podName, String node) throws IOException, ApiException, InterruptedException {
        String[] gpuUUIDs = getPodGpuUid(namespace, podName);
        if (null != gpuUUIDs) {
            Map<String, GPUMetricModel> gpuMap = new HashMap<>();
            for (String uuid : gpuUUIDs) {
                // Ids longer than six characters are matched on the UUID label, shorter ones on
                // the gpu label plus kubernetes_node=node; the %s is filled with each metric name
                // below.
                String query = "/api/v1/query?query=" + (uuid.length() > 6 ?
                        "%s{UUID=\"" + uuid + "\"}" :
                        "%s{gpu=\"" + uuid + "\",kubernetes_node=\"" + node + "\"}");

                JSONArray result = parsePromResult(String.format(query, "DCGM_FI_DEV_GPU_UTIL"));
                // Only GPUs with at least one utilization series get a model; the other four
                // metrics are then queried for them.
                if (null != result && result.size() > 0) {
                    GPUMetricModel gpu_model = new GPUMetricModel();
                    for (Object o : result) {
                        JSONObject obj = (JSONObject) o;
                        // When several series match, each of these loops keeps the value of the
                        // last one.
                        gpu_model.setUtilization(obj.getJSONArray("value").getString(1));
                    }

                    result = parsePromResult(String.format(query, "DCGM_FI_DEV_GPU_TEMP"));
                    for (Object o : result) {
                        JSONObject obj = (JSONObject) o;
                        gpu_model.setTemp(obj.getJSONArray("value").getString(1));
                    }

                    result = parsePromResult(String.format(query, "DCGM_FI_DEV_FAN_SPEED"));
                    for (Object o : result) {
                        JSONObject obj = (JSONObject) o;
                        gpu_model.setFan_speed(obj.getJSONArray("value").getString(1));
                    }

                    result = parsePromResult(String.format(query, "DCGM_FI_DEV_FB_USED"));
                    for (Object o : result) {
                        JSONObject obj = (JSONObject) o;
                        gpu_model.setMem_used(obj.getJSONArray("value").getLong(1));
                    }

                    result = parsePromResult(String.format(query, "DCGM_FI_DEV_FB_FREE"));
                    for (Object o : result) {
                        JSONObject obj = (JSONObject) o;
                        // Total memory is derived as used plus free from the last samples; e.g.
                        // 2048 used and 14336 free give 16384, in the units the metrics carry.
                        gpu_model.setMem_total(gpu_model.getMem_used() + obj.getJSONArray("value").getLong(1));
                    }

                    gpuMap.put(uuid, gpu_model);
                }
            }
            return gpuMap;
        }
        return null;
    }

    /**
     * Turns the pod's device list into GPU UUIDs for display. "all" becomes "--", and each id of
     * one to six characters is looked up on the node and replaced by the UUID labels of the
     * matching series. Longer ids are not copied into the new list; the original array comes back
     * only when the new list stays empty.
     */
    public String[] getPodGpuUUID(String namespace, String podName, String node) throws IOException, ApiException, InterruptedException {
        String[] gpuUUIDs = getPodGpuUid(namespace, podName);
        List<String> newAccid = new ArrayList<>();
        for (String accid : gpuUUIDs) {
            if ("all".equals(accid)) {
                newAccid.add("--");
            } else if (accid.length() > 0 && accid.length() <= 6) {
                String query = "/api/v1/query?query=" + "%s{gpu=\"" + accid + "\",kubernetes_node=\"" + node + "\"}";
                JSONArray result = parsePromResult(String.format(query, "DCGM_FI_DEV_GPU_UTIL"));
                if (null != result && result.size() > 0) {
                    for (Object o : result) {
                        JSONObject obj = (JSONObject) o;
                        String uuid = obj.getJSONObject("metric").getString("UUID");
                        newAccid.add(uuid);
                    }
                }
            }
        }
        if (!newAccid.isEmpty()) {
            return newAccid.toArray(new String[0]);
        }
        return gpuUUIDs;
    }

    /**
     * CPU is the 5-minute rate of container CPU seconds as a percent of cpuCores: a rate of 0.5
     * with cpuCores 2 gives 0.5*100/2 = 25, shown "25.00". Series are matched by an id label
     * ending in podUid, the last series of each result is used, and a field stays unset when its
     * query returns nothing.
     */
    public InstantMetricModel podCpuMemoryUsage(String podUid, Integer cpuCores) throws ApiException {
        InstantMetricModel model = new InstantMetricModel();
        String path = "/api/v1/query?query=rate(container_cpu_usage_seconds_total{" +
                "id=~\".*" + podUid + "\"}[5m])*100/" + cpuCores;
        JSONArray result = parsePromResult(path);
        if (null != result && result.size() > 0) {
            model.setCpuUsage(String.format("%.2f",
                    result.getJSONObject(result.size() - 1).
                            getJSONArray("value").getDouble(1)));
        }
        // Memory is usage bytes over the limit times 100; e.g. 512 MiB used under a 2 GiB limit
        // gives "25.00".
        path = "/api/v1/query?query=" + "container_memory_usage_bytes{" +
                "id=~\".*" + podUid + "\"}/container_spec_memory_limit_bytes*100";
        result = parsePromResult(path);
        if (null != result && result.size() > 0) {
            model.setMemUsage(String.format("%.2f",
                    result.getJSONObject(result.size() - 1).
                            getJSONArray("value").getDouble(1)));
        }
        return model;
    }

    /**
     * Same computation as the podUid variant, but series are selected by the pod and container
     * labels, so only that one container counts.
     */
    public InstantMetricModel podCpuMemoryUsage(String pod, String container, Integer cpuCores) throws ApiException {
        InstantMetricModel model = new InstantMetricModel();
        String path = "/api/v1/query?query=rate(container_cpu_usage_seconds_total{" +
                "pod=\"" + pod + "\",container=\"" + container + "\"}[5m])*100/" + cpuCores;
        JSONArray result = parsePromResult(path);
        if (null != result && result.size() > 0) {
            model.setCpuUsage(String.format("%.2f",
                    result.getJSONObject(result.size() - 1).
                            getJSONArray("value").getDouble(1)));
        }
        path = "/api/v1/query?query=" + "container_memory_usage_bytes{pod=\"" + pod + "\",container=\"" + container +
                "\"}/container_spec_memory_limit_bytes*100";
        result = parsePromResult(path);
        if (null != result && result.size() > 0) {
            model.setMemUsage(String.format("%.2f",
                    result.getJSONObject(result.size() - 1).
                            getJSONArray("value").getDouble(1)));
        }
        return model;
    }

    /**
     * Collects CPU, memory and GPU metrics for the pods whose first container status is ready;
     * pods without container statuses are skipped. Returns null when listing fails or the
     * namespace has no pods, and an empty list when none qualify.
     */
    public List<InstantMetricModel> podsInstantMetrics(String namespace, Integer cpuCores) throws IOException, ApiException, InterruptedException {
        List<V1Pod> podList = listPods(namespace);
        if (null != podList && podList.size() > 0) {
            List<InstantMetricModel> models = new ArrayList<>();
            for (V1Pod pod : podList) {
                if (pod.getStatus().getContainerStatuses() != null && pod.getStatus().getContainerStatuses().get(0).getReady()) {
                    InstantMetricModel model = podCpuMemoryUsage(pod.getMetadata().getUid(), cpuCores);
                    // Each qualifying pod costs one exec plus up to five Prometheus queries per
                    // device, on top of the two CPU and memory queries.
                    model.setGpuUsage(podGpusMetrics(namespace, pod.getMetadata().getName(),
                            pod.getSpec().getNodeName()));
                    models.add(model);
                }
            }
            return models;
        }
        return null;
    }

    /**
     * Reads the metrics.k8s.io PodMetrics object for one pod and returns its raw JSON text; name
     * and namespace are escaped into the path.
     */
    public String podMetrics(String name, String namespace) throws Exception {
        try {
            String localVarPath = "/apis/metrics.k8s.io/v1beta1/namespaces/{namespace}/pods/{name}"
                    .replaceAll("\\{" + "name" + "\\}", coreV1Api.getApiClient().escapeString(name))
                    .replaceAll("\\{" + "namespace" + "\\}", coreV1Api.getApiClient().escapeString(namespace));

            Map<String, String> localVarHeaderParams = new HashMap<>();

            String[] localVarAccepts = {
                    "*/*"
            };
            String localVarAccept = coreV1Api.getApiClient().selectHeaderAccept(localVarAccepts);
            if (localVarAccept != null) localVarHeaderParams.put("Accept", localVarAccept);

            String[] localVarContentTypes = {
                    "*/*"
            };
            String localVarContentType = coreV1Api.getApiClient().selectHeaderContentType(localVarContentTypes);
            localVarHeaderParams.put("Content-Type", localVarContentType);

            String[] localVarAuthNames = new String[]{"BearerToken"};
            List<Pair> emptyList = new ArrayList<>(0);
            Map<String, String> emptyMap = new HashMap<>(0);
            Map<String, Object> objectMap = new HashMap<>(0);
            Call call = coreV1Api.getApiClient().buildCall(localVarPath, "GET", emptyList, emptyList, null,
                    localVarHeaderParams, emptyMap, objectMap, localVarAuthNames, null);
            // call.execute runs the request straight through OkHttp, so a non-2xx answer comes
            // back as its body text instead of raising ApiException.
            return call.execute().body().string();
        } catch (ApiException e) {
            // An ApiException from building the call is rewrapped as a plain Exception carrying
            // the response body.
            throw new Exception(e.getResponseBody());
        }
    }

    /**
     * Scans every storage class and returns the first whose default-class annotation equals
     * "true"; any other value, such as "false", does not count.
     */
    public V1StorageClass defaultStorageClass() throws ApiException {
        List<V1StorageClass> storageClassList = storageV1Api.listStorageClass(null, null, null,
                null, null, null, null, null, null, null)
                .getItems();
        for (V1StorageClass sc : storageClassList) {
            Map<String, String> annotations = sc.getMetadata().getAnnotations();
            if (null != annotations &&
                    annotations.containsKey(DEFAULT_STORAGE_CLASS) &&
                    "true".equals(annotations.get(DEFAULT_STORAGE_CLASS))) {
                return sc;
            }
        }
        // Raised as ApiException so callers handle it like an API failure, though it carries no
        // HTTP code.
        throw new ApiException("Default storage class is not found");
    }

    /**
     * First class in list order whose name contains subName, or null; e.g. subName local matches
     * local-path.
     */
    public V1StorageClass getStorageClassNameContain(String subName) throws ApiException {
        List<V1StorageClass> storageClassList = storageV1Api.listStorageClass(null, null, null,
                null, null, null, null, null, null, null)
                .getItems();
        Optional<V1StorageClass> first = storageClassList.stream().filter(e -> e.getMetadata().getName().contains(subName)).findFirst();
        return first.orElse(null);
    }

    /**
     * Creates a Volcano PodGroup from pgTemplate with minMember set to replicas; a failed create,
     * including an existing group of that name, surfaces as ApiException through
     * throwsApiException.
     */
    public void createPodGroup(String namespace, String name, Integer replicas) throws ApiException {
        JsonObject podGroup = new Gson().fromJson(String.format(pgTemplate, name, namespace, replicas),
                JsonObject.class);
        volcanoPodGroupApi.create(new DynamicKubernetesObject(podGroup)).throwsApiException();
    }

    /**
     * Upsert: any ApiException from the get, not-found included, leaves podGroup null and leads to
     * create; otherwise only minMember is patched, e.g. replicas 4 sets it to 4.
     */
    public void createOrUpdatePodGroup(String namespace, String name, Integer replicas) throws ApiException {
        KubernetesApiResponse<DynamicKubernetesObject> podGroup = null;
        try {
            podGroup = volcanoPodGroupApi.get(namespace, name).throwsApiException();
        } catch (ApiException e) {
            // a missing pod group is created below
        }
        if (null != podGroup) {
            // The JSON Patch content type sends pgPatchTemplate as a JSON Patch.
            volcanoPodGroupApi.patch(namespace, name, V1Patch.PATCH_FORMAT_JSON_PATCH,
                            new V1Patch(String.format(pgPatchTemplate, replicas)))
                    .throwsApiException();
        } else {
            createPodGroup(namespace, name, replicas);
        }
    }

    /**
     * Smallest per-GPU shared memory among ready schedulable nodes labeled gpushare=true and
     * gpu=gpuType. Example: node A allocates 32 over 4 GPUs, giving 8, node B 24 over 4, giving 6,
     * so the result is 6. Returns null when no node exposes the memory key.
     */
    public Integer getMinMemoryOfSharedGPU(String gpuType, Long domainId) throws ApiException {
        List<V1Node> nodeList = schedulableNodes("gpushare=true,gpu=" + gpuType);
        if (null != nodeList) {
            BigDecimal gpuMemMin = null;
            // Names of the memory and count resource keys are looked up from the domain's
            // GpuConfig.
            GpuConfig gpuConfig = FactoryCollection.gpuConfig(domainId);
            for (V1Node node : nodeList) {
                Map<String, Quantity> allocatable = node.getStatus().getAllocatable();
                if (null != allocatable) {
                    if (allocatable.containsKey(gpuConfig.getGpuShareKeyMem())) {
                        // The count key is read with no containsKey check, so a node that exposes
                        // the memory key must also expose the count key.
                        BigDecimal gpuMem = allocatable.get(gpuConfig.getGpuShareKeyMem()).getNumber().divide(
                                allocatable.get(gpuConfig.getGpuShareKeyNum()).getNumber());
                        if (null == gpuMemMin || gpuMem.compareTo(gpuMemMin) < 0) {
                            gpuMemMin = gpuMem;
                        }
                    }
                }
            }
            if (null != gpuMemMin) {
                // intValue drops any fraction, e.g. 7.5 becomes 7.
                return gpuMemMin.intValue();
            }
        }
        return null;
    }

    /**
     * True when at least one ready schedulable node carries both gpushare=shareType and
     * gpu=gpuType.
     */
    public Boolean checkGpuNode(String gpuType, String shareType) throws ApiException {
        List<V1Node> nodeList = schedulableNodes(String.format("gpushare=%s,gpu=%s", shareType, gpuType));
        return !nodeList.isEmpty();
    }

    /**
     * get schedulable nodes
     *
     * @param labelSelector additional labelSelector
     * @return filtered schedulable nodes
     * @throws ApiException ApiException
     */
    public List<V1Node> schedulableNodes(String labelSelector) throws ApiException {
        // The label selector always requires schedulable=true and appends the caller's selector,
        // e.g. gpushare=vgpu,gpu=typeA gives schedulable=true,gpushare=vgpu,gpu=typeA. The field
        // selector excludes cordoned nodes.
        String selector = "schedulable=true";
        List<V1Node> nodes = coreV1Api.listNode(null, null, null,
                        "spec.unschedulable!=true", (null == labelSelector) ? selector :
                                selector + "," + labelSelector,
                        null, null, null, null, null)
                .getItems();
        // Keeps only nodes whose Ready condition has status True, so NotReady and Unknown nodes
        // drop out; each node must report its conditions.
        return nodes.stream().filter(n -> n.getStatus().getConditions().stream().anyMatch(c -> "Ready".equals(c.getType()) && "True".equals(c.getStatus()))).collect(Collectors.toList());
    }

    public List<V1Node> schedulableNodes() throws ApiException {
        return schedulableNodes(null);
    }

    /**
     * Creates RequestAuthentication default-rq, which validates JWTs from a fixed issuer against a
     * key set fetched from an in-cluster service; the namespace goes into that key-set URI as the
     * kid parameter.
     */
    public void createIstioRa(String namespace) throws ApiException {
        DynamicKubernetesObject dko = new DynamicKubernetesObject();
        dko.setApiVersion("security.istio.io/v1beta1");
        dko.setKind("RequestAuthentication");
        dko.setMetadata(new V1ObjectMeta().name("default-rq").namespace(namespace));
        String specStr = "{\"jwtRules\": [{\"issuer\": \"jwt@istio.platform.example\"," +
                "\"jwksUri\":\"http://jwt.istio-jwt.svc.cluster.local/api/token?kid=" + namespace + "\"}]}";
        JsonObject spec = new Gson().fromJson(specStr, JsonObject.class);
        dko.getRaw().add("spec", spec);
        // Creation fails with ApiException if default-rq already exists in the namespace.
        istioRaApi.create(dko).throwsApiException();
    }

    /**
     * Creates AuthorizationPolicy default-aq with action ALLOW and one rule admitting only the
     * inference-service-access-jwt request principal. In Istio an ALLOW policy denies traffic that
     * matches none of its rules, and request principals come from JWTs validated by a
     * RequestAuthentication such as createIstioRa's.
     */
    public void createIstiorz(String namespace) throws ApiException {
        DynamicKubernetesObject dko = new DynamicKubernetesObject();
        dko.setApiVersion("security.istio.io/v1beta1");
        dko.setKind("AuthorizationPolicy");
        dko.setMetadata(new V1ObjectMeta().name("default-aq").namespace(namespace));
        String specStr = "{\"action\": \"ALLOW\"," +
                "\"rules\": [{\"from\":[{\"source\":{\"requestPrincipals\": [\"jwt@istio.platform.example/inference-service-access-jwt\"]}}]}]}";
        JsonObject spec = new Gson().fromJson(specStr, JsonObject.class);
        dko.getRaw().add("spec", spec);
        istioAuthzApi.create(dko).throwsApiException();
    }

    /**
     * Creates a kubernetes.io/dockerconfigjson secret whose .dockerconfigjson text comes from
     * FactoryCollection for the domain; the API server encodes stringData into data. Fails if a
     * secret of that name exists.
     */
    public void createHarborSecret(String namespace, Long domainId) throws ApiException {
        V1Secret secret = new V1Secret()
                .metadata(new V1ObjectMeta().name("harbor"))
                .type("kubernetes.io/dockerconfigjson")
                .putStringDataItem(".dockerconfigjson", FactoryCollection.harborCredential(domainId));
        coreV1Api.createNamespacedSecret(namespace, secret, null, null, null, null);
    }

    /**
     * Sums the istio_requests_total counter over all series in the namespace with response code
     * 200; getIntValue parses the string sample. Returns 0 when Prometheus has no series.
     */
    public Integer requestSuccess(String namespace) throws ApiException {
        JSONArray result = parsePromResult("/api/v1/query?query=sum(istio_requests_total{" +
                "kubernetes_namespace=\"" + namespace + "\",response_code=\"200\"})");
        if (null != result && result.size() > 0) {
            return result.getJSONObject(0).getJSONArray("value").getIntValue(1);
        }
        return 0;
    }

    /**
     * Same sum without the response-code filter; dividing requestSuccess by this gives the share
     * of 200 responses.
     */
    public Integer requestTotal(String namespace) throws ApiException {
        JSONArray result = parsePromResult("/api/v1/query?query=sum(istio_requests_total{" +
                "kubernetes_namespace=\"" + namespace + "\"})");
        if (null != result && result.size() > 0) {
            return result.getJSONObject(0).getJSONArray("value").getIntValue(1);
        }
        return 0;
    }

    /**
     * vgpu device percentage
     *
     * @return percentage of vgpu
     * @throws ApiException ApiException
     */
    public Integer vgpuPercentage(String gpuType) throws ApiException {
        // Integer division of 100 by the split count: 3 gives 33, 2 gives 50, and a count of 0
        // returns 0 without dividing.
        Integer count = vgpuCount(gpuType);
        return count > 0 ? 100 / count : 0;
    }

    /**
     * vgpu device count
     *
     * @return count of vgpu
     * @throws ApiException ApiException
     */
    public Integer vgpuCount(String gpuType) throws ApiException {
        // Reads the split count from the first device-plugin pod in kube-system with the component
        // label and gpu=gpuType. In its container named device-plugin, the first argument
        // containing --device-split-count is split on =, e.g. --device-split-count=4 gives 4.
        // Returns 0 when no such pod or container exists.
        List<V1Pod> pods = coreV1Api.listNamespacedPod("kube-system", null, null,
                        null, null, "app.kubernetes.io/component=4pd-device-plugin" +
                                ",gpu=" + gpuType,
                        null, null, null, null, null)
                .getItems();
        if (pods.size() > 0) {
            Optional<String> deviceSplitCountValue = pods.get(0).getSpec().getContainers().stream()
                    .filter(c -> c.getName().equals("device-plugin"))
                    .findFirst()
                    .map(c -> c.getCommand().stream()
                            .filter(s -> s.contains("--device-split-count"))
                            .findFirst()
                            .map(s -> s.split("=")[1])
                            .orElseGet(String::new));
            if (deviceSplitCountValue.isPresent()) {
                return Integer.parseInt(deviceSplitCountValue.get());
            }
        }
        return 0;
    }

    /**
     * edit vgpu device count
     *
     * @throws ApiException ApiException
     */
    public void editVgpuCount(String gpuType, int numOfCut) throws ApiException {
        // Finds the device-plugin DaemonSet in kube-system whose pod template carries gpu=gpuType,
        // rewrites the split-count argument of its first container and replaces the whole object.
        // Changing the pod template makes Kubernetes roll out new plugin pods per the update
        // strategy; nothing happens if no DaemonSet matches.
        List<V1DaemonSet> daemonSets = appsV1Api.listNamespacedDaemonSet("kube-system",
                null, null, null, null,
                "app.kubernetes.io/component=4pd-device-plugin", null,
                null, null, null, null)
                .getItems();
        V1DaemonSet gpuTypeDaemonSet = null;
        // The list is filtered only by the component label; the GPU type is matched on each pod
        // template's labels, and the first match wins.
        for (V1DaemonSet daemonSet : daemonSets) {
            Map<String, String> labels = daemonSet.getSpec().getTemplate().getMetadata().getLabels();
            if (labels.containsKey("gpu") && Objects.equals(labels.get("gpu"), gpuType)) {
                gpuTypeDaemonSet = daemonSet;
                break;
            }
        }
        if (gpuTypeDaemonSet != null) {
            String name = gpuTypeDaemonSet.getMetadata().getName();
            // The first container must be the device plugin, as in the manifest of
            // createVGpuDaemonSet.
            List<String> command = gpuTypeDaemonSet.getSpec().getTemplate().getSpec().getContainers().get(0).getCommand();
            int index = 0;
            // When several arguments match, the last matching index is used.
            for (int i = 0; i < command.size(); i++) {
                if (command.get(i).contains("--device-split-count")) {
                    index = i;
                }
            }
            command.set(index, "--device-split-count=" + numOfCut);
            // The object read above carries its resourceVersion, so the replace fails with a
            // conflict if the DaemonSet changed in between.
            appsV1Api.replaceNamespacedDaemonSet(name, "kube-system", gpuTypeDaemonSet, null, null, null, null);
        }
    }

    /**
     * Read-modify-replace of spec.replicas; the resourceVersion from the read makes a concurrent
     * change fail the replace rather than be overwritten.
     */
    public void editDeploymentReplicas(String deploymentName, String namespace, int replicas) throws ApiException {
        V1Deployment v1Deployment = appsV1Api.readNamespacedDeployment(deploymentName, namespace, null);
        v1Deployment.getSpec().replicas(replicas);
        appsV1Api.replaceNamespacedDeployment(deploymentName, namespace,
                v1Deployment, null, null, null, null);
    }

    /**
     * Runs cmd in a Running pod of the namespace whose Ready condition is True. With needResult
     * the stdout lines are returned, otherwise stdout is logged and null returned; a non-zero exit
     * code throws BusinessException.
     */
    public List<String> exec(String namespace, String[] cmd, Boolean needResult) throws Exception {
        List<V1Pod> pods = listPods(namespace);
        V1Pod pod = null;
        if (null != pods && !pods.isEmpty()) {
            // findAny makes no ordering promise, so with several ready pods any one of them may
            // run the command.
            Optional<V1Pod> any = pods.stream().filter(p -> "Running".equals(p.getStatus().getPhase())
                    && p.getStatus().getConditions().stream().anyMatch(c ->
                    "Ready".equals(c.getType()) && "True".equals(c.getStatus()))).findAny();
            if (any.isPresent()) {
                pod = any.get();
            }
        }
        Process proc = null;
        try {
            // The two false flags turn off stdin and tty, so stdout and stderr arrive as separate
            // streams.
            proc = exec.exec(pod, cmd, false, false);
            InputStream is = proc.getInputStream();
            List<String> result = null;
            if (null != is) {
                if (needResult) {
                    // Stdout is read to its end first, so the remote command has closed its output
                    // before the exit code is checked.
                    result = IOUtils.readLines(is, Charset.defaultCharset());
                } else {
                    logger.info(IOUtils.toString(is, Charset.defaultCharset()));
                }
            }
            if (proc.isAlive()) {
                InputStream errorStream = proc.getErrorStream();
                if (null != errorStream) {
                    logger.error(IOUtils.toString(errorStream, Charset.defaultCharset()));
                }
            }
            // exitValue is valid only once the process has ended, which waitFor ensures.
            proc.waitFor();
            if (proc.exitValue() != 0) {
                throw new BusinessException("exec command failed, exit code: " + proc.exitValue());
            }
            return result;
        } finally {
            // Destroyed only if still alive, so an exception thrown mid-read does not leave the
            // remote process running.
            if (null != proc && proc.isAlive()) {
                proc.destroy();
            }
        }
    }

    /**
     * Set this before createNamespace is called with a cidr, since createNetworkPolicy reads this
     * field when building the policy.
     */
    public void setK8sProxyIp(String k8sProxyIp) {
        this.k8sProxyIp = k8sProxyIp;
    }


    /**
     * Creates a vGPU device-plugin DaemonSet in kube-system for one GPU type from the YAML
     * manifest, tags it with gpu=gpuType in four places and names it vgpu-device-plugin-<type>,
     * e.g. TypeA gives vgpu-device-plugin-typea. Creation fails if that name exists.
     */
    public void createVGpuDaemonSet(String gpuType) throws ApiException, IOException {
        // The first container is device-plugin with --device-split-count=2, the starting value
        // that vgpuCount reads and editVgpuCount rewrites; pods run only on nodes labeled
        // gpushare=vgpu, and the gpu node label is added below.
        String yaml = "apiVersion: apps/v1\n" +
                "kind: DaemonSet\n" +
                "metadata:\n" +
                "  annotations:\n" +
                "    deprecated.daemonset.template.generation: \"1\"\n" +
                "    meta.helm.sh/release-name: vgpu\n" +
                "    meta.helm.sh/release-namespace: kube-system\n" +
                "  labels:\n" +
                "    app.kubernetes.io/component: 4pd-device-plugin\n" +
                "    app.kubernetes.io/instance: vgpu\n" +
                "    app.kubernetes.io/managed-by: Helm\n" +
                "    app.kubernetes.io/name: vgpu\n" +
                "    app.kubernetes.io/version: 0.0.2\n" +
                "    helm.sh/chart: vgpu-2.0.0\n" +
                "  name: vgpu-device-plugin\n" +
                "  namespace: kube-system\n" +
                "spec:\n" +
                "  revisionHistoryLimit: 10\n" +
                "  selector:\n" +
                "    matchLabels:\n" +
                "      app.kubernetes.io/component: 4pd-device-plugin\n" +
                "      app.kubernetes.io/instance: vgpu\n" +
                "      app.kubernetes.io/name: vgpu\n" +
                "  template:\n" +
                "    metadata:\n" +
                "      creationTimestamp: null\n" +
                "      labels:\n" +
                "        4pd.io/webhook: ignore\n" +
                "        app.kubernetes.io/component: 4pd-device-plugin\n" +
                "        app.kubernetes.io/instance: vgpu\n" +
                "        app.kubernetes.io/name: vgpu\n" +
                "    spec:\n" +
                "      containers:\n" +
                "      - command:\n" +
                "        - nvidia-device-plugin\n" +
                "        - --resource-name=nvidia.com/vgpu\n" +
                "        - --mig-strategy=none\n" +
                "        - --scheduler-endpoint=vgpu-scheduler:1080\n" +
                "        - --device-memory-scaling=1\n" +
                "        - --device-split-count=2\n" +
                "        - --disable-core-limit=false\n" +
                "        - -v=4\n" +
                "        env:\n" +
                "        - name: NODE_NAME\n" +
                "          valueFrom:\n" +
                "            fieldRef:\n" +
                "              apiVersion: v1\n" +
                "              fieldPath: spec.nodeName\n" +
                "        - name: NVIDIA_MIG_MONITOR_DEVICES\n" +
                "          value: all\n" +
                "        - name: HOOK_PATH\n" +
                "          value: /usr/local/vgpu\n" +
                "        image: registry.local:38080/ai-deployer/k8s-vdevice:v2.2.7\n" +
                "        imagePullPolicy: IfNotPresent\n" +
                "        lifecycle:\n" +
                "          postStart:\n" +
                "            exec:\n" +
                "              command:\n" +
                "              - /bin/sh\n" +
                "              - -c\n" +
                "              - cp -f /k8s-vgpu/lib/nvidia/* /usr/local/vgpu/\n" +
                "        name: device-plugin\n" +
                "        resources: {}\n" +
                "        securityContext:\n" +
                "          allowPrivilegeEscalation: false\n" +
                "          capabilities:\n" +
                "            add:\n" +
                "            - SYS_ADMIN\n" +
                "            drop:\n" +
                "            - ALL\n" +
                "        terminationMessagePath: /dev/termination-log\n" +
                "        terminationMessagePolicy: File\n" +
                "        volumeMounts:\n" +
                "        - mountPath: /var/lib/kubelet/device-plugins\n" +
                "          name: device-plugin\n" +
                "        - mountPath: /usr/local/vgpu\n" +
                "          name: lib\n" +
                "        - mountPath: /var/lib/4pdvgpu\n" +
                "          name: sock\n" +
                "        - mountPath: /usrbin\n" +
                "          name: usrbin\n" +
                "        - mountPath: /config\n" +
                "          name: deviceconfig\n" +
                "        - mountPath: /tmp\n" +
                "          name: hosttmp\n" +
                "      - command:\n" +
                "        - vGPUmonitor\n" +
                "        env:\n" +
                "        - name: NVIDIA_VISIBLE_DEVICES\n" +
                "          value: all\n" +
                "        - name: NVIDIA_MIG_MONITOR_DEVICES\n" +
                "          value: all\n" +
                "        image: registry.local:38080/ai-deployer/k8s-vdevice:v2.2.7\n" +
                "        imagePullPolicy: IfNotPresent\n" +
                "        name: vgpu-monitor\n" +
                "        resources: {}\n" +
                "        securityContext:\n" +
                "          allowPrivilegeEscalation: false\n" +
                "          capabilities:\n" +
                "            add:\n" +
                "            - SYS_ADMIN\n" +
                "            drop:\n" +
                "            - ALL\n" +
                "        terminationMessagePath: /dev/termination-log\n" +
                "        terminationMessagePolicy: File\n" +
                "        volumeMounts:\n" +
                "        - mountPath: /tmp/vgpu/containers\n" +
                "          name: ctrs\n" +
                "        - mountPath: /run/docker\n" +
                "          name: dockers\n" +
                "        - mountPath: /run/containerd\n" +
                "          name: containerds\n" +
                "        - mountPath: /sysinfo\n" +
                "          name: sysinfo\n" +
                "        - mountPath: /hostvar\n" +
                "          name: hostvar\n" +
                "      dnsPolicy: ClusterFirst\n" +
                "      hostPID: true\n" +
                "      nodeSelector:\n" +
                "        gpushare: vgpu\n" +
                "      priorityClassName: system-node-critical\n" +
                "      restartPolicy: Always\n" +
                "      schedulerName: default-scheduler\n" +
                "      securityContext: {}\n" +
                "      serviceAccount: vgpu-device-plugin\n" +
                "      serviceAccountName: vgpu-device-plugin\n" +
                "      terminationGracePeriodSeconds: 30\n" +
                "      volumes:\n" +
                "      - hostPath:\n" +
                "          path: /tmp/vgpu/containers\n" +
                "          type: \"\"\n" +
                "        name: ctrs\n" +
                "      - hostPath:\n" +
                "          path: /tmp\n" +
                "          type: \"\"\n" +
                "        name: hosttmp\n" +
                "      - hostPath:\n" +
                "          path: /run/docker\n" +
                "          type: \"\"\n" +
                "        name: dockers\n" +
                "      - hostPath:\n" +
                "          path: /run/containerd\n" +
                "          type: \"\"\n" +
                "        name: containerds\n" +
                "      - hostPath:\n" +
                "          path: /var/lib/kubelet/device-plugins\n" +
                "          type: \"\"\n" +
                "        name: device-plugin\n" +
                "      - hostPath:\n" +
                "          path: /usr/local/vgpu\n" +
                "          type: \"\"\n" +
                "        name: lib\n" +
                "      - hostPath:\n" +
                "          path: /usr/bin\n" +
                "          type: \"\"\n" +
                "        name: usrbin\n" +
                "      - hostPath:\n" +
                "          path: /sys\n" +
                "          type: \"\"\n" +
                "        name: sysinfo\n" +
                "      - hostPath:\n" +
                "          path: /var\n" +
                "          type: \"\"\n" +
                "        name: hostvar\n" +
                "      - configMap:\n" +
                "          defaultMode: 420\n" +
                "          name: vgpu-device-plugin\n" +
                "        name: deviceconfig\n" +
                "      - hostPath:\n" +
                "          path: /var/lib/4pdvgpu\n" +
                "          type: \"\"\n" +
                "        name: sock\n" +
                "  updateStrategy:\n" +
                "    rollingUpdate:\n" +
                "      maxUnavailable: 1\n" +
                "    type: RollingUpdate\n";
        // Jackson with the YAML factory maps the manifest onto the client's model classes; a field
        // the models do not know raises an IOException here.
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        V1DaemonSet daemonSet = mapper.readValue(yaml, V1DaemonSet.class);
        daemonSet.setApiVersion(null);
        // Template labels and selector matchLabels both get gpu=gpuType; Kubernetes requires the
        // selector to match the template labels, and the extra label keeps each type's DaemonSet
        // selecting only its own pods.
        Map<String, String> labels = daemonSet.getSpec().getTemplate().getMetadata().getLabels();
        labels.put("gpu", gpuType);
        Map<String, String> matchLabels = daemonSet.getSpec().getSelector().getMatchLabels();
        matchLabels.put("gpu", gpuType);
        Map<String, String> nodeSelector = daemonSet.getSpec().getTemplate().getSpec().getNodeSelector();
        // Scheduling is limited to nodes labeled gpu=gpuType as well as gpushare=vgpu.
        nodeSelector.put("gpu", gpuType);
        Map<String, String> labels1 = daemonSet.getMetadata().getLabels();
        labels1.put("gpu", gpuType);
        // Object names must be lowercase, hence toLowerCase; the gpu label values keep their case.
        daemonSet.getMetadata().setName("vgpu-device-plugin-" + gpuType.toLowerCase());

        appsV1Api.createNamespacedDaemonSet("kube-system", daemonSet, null, null, null, null);
    }

    /**
     * Assembles in memory, with the builder API, a DaemonSet model for the given GPU type.
     */
    @Deprecated
    public void vgpuDaemonSet(String gpuType) {
        new V1DaemonSet()
                .metadata(new V1ObjectMeta().name("vgpu-device-plugin-" + gpuType.toLowerCase())
                        .namespace("kube-system")
                        .putLabelsItem("app.kubernetes.io/component", "4pd-device-plugin")
                        .putLabelsItem("app.kubernetes.io/instance", "vgpu")
                        .putLabelsItem("app.kubernetes.io/managed-by", "Helm")
                        .putLabelsItem("app.kubernetes.io/name", "vgpu")
                        .putLabelsItem("app.kubernetes.io/version", "0.0.2")
                        .putLabelsItem("helm.sh/chart", "vgpu-2.0.0")
                        .putLabelsItem("gpu", gpuType))
                .spec(new V1DaemonSetSpec()
                        .selector(new V1LabelSelector()
                                .putMatchLabelsItem("4pd.io/webhook", "ignore")
                                .putMatchLabelsItem("app.kubernetes.io/component", "4pd-device-plugin")
                                .putMatchLabelsItem("app.kubernetes.io/instance", "vgpu")
                                .putMatchLabelsItem("app.kubernetes.io/name", "vgpu")
                                .putMatchLabelsItem("gpu", gpuType))
                        .template(new V1PodTemplateSpec()
                                .metadata(new V1ObjectMeta()
                                        .putLabelsItem("4pd.io/webhook", "ignore")
                                        .putLabelsItem("app.kubernetes.io/component", "4pd-device-plugin")
                                        .putLabelsItem("app.kubernetes.io/instance", "vgpu")
                                        .putLabelsItem("app.kubernetes.io/name", "vgpu")
                                        .putLabelsItem("gpu", gpuType))
                                .spec(new V1PodSpec()
                                        .addContainersItem(new V1Container()
                                                .addCommandItem("nvidia-device-plugin")
                                                .addCommandItem("--resource-name=nvidia.com/vgpu")
                                                .addCommandItem("--mig-strategy=none")
                                                .addCommandItem("--scheduler-endpoint=vgpu-scheduler:1080")
                                                .addCommandItem("--device-memory-scaling=1")
                                                .addCommandItem("--device-split-count=2")
                                                .addCommandItem("--disable-core-limit=false")
                                                .addCommandItem("-v=4")
                                                .addEnvItem(new V1EnvVar().name("NODE_NAME")
                                                        .valueFrom(new V1EnvVarSource()
                                                                .fieldRef(new V1ObjectFieldSelector()
                                                                        .apiVersion("v1")
                                                                        .fieldPath("spec.nodeName"))))
                                                .addEnvItem(new V1EnvVar().name("NVIDIA_MIG_MONITOR_DEVICES")
                                                        .value("all"))
                                                .addEnvItem(new V1EnvVar().name("HOOK_PATH").value("/usr/local/vgpu"))
                                                .image("registry.local:38080/ai-deployer/k8s-vdevice:v2.2.7")
                                                .imagePullPolicy("IfNotPresent")
                                                .lifecycle(new V1Lifecycle()
                                                        .preStop(new V1LifecycleHandler()
                                                                .exec(new V1ExecAction()
                                                                        .addCommandItem("/bin/sh")
                                                                        .addCommandItem("-c")
                                                                        .addCommandItem("cp -f /k8s-vgpu/lib/nvidia/* /usr/local/vgpu/"))))
                                                .name("vgpu-device-plugin")
                                                .addVolumeMountsItem(new V1VolumeMount()
                                                        .mountPath("/var/lib/kubelet/device-plugins")
                                                        .name("device-plugin"))
                                                .addVolumeMountsItem(new V1VolumeMount()
                                                        .mountPath("/usr/local/vgpu")
                                                        .name("lib"))
                                                .addVolumeMountsItem(new V1VolumeMount()
                                                        .mountPath("/var/lib/4pdvgpu")
                                                        .name("sock"))
                                                .addVolumeMountsItem(new V1VolumeMount()
                                                        .mountPath("/usrbin")
                                                        .name("usrbin"))
                                                .addVolumeMountsItem(new V1VolumeMount()
                                                        .mountPath("/config")
                                                        .name("deviceconfig"))
                                                .addVolumeMountsItem(new V1VolumeMount()
                                                        .mountPath("/tmp")
                                                        .name("hosttmp")))
                                        .addContainersItem(new V1Container()
                                                .addCommandItem("vGPUmonitor")
                                                .addEnvItem(new V1EnvVar().name("NVIDIA_VISIBLE_DEVICES")
                                                        .value("all"))
                                                .addEnvItem(new V1EnvVar().name("NVIDIA_MIG_MONITOR_DEVICES")
                                                        .value("all"))
                                                .image("registry.local:38080/ai-deployer/k8s-vdevice:v2.2.7")
                                                .imagePullPolicy("IfNotPresent")
                                                .name("vgpu-monitor")
                                                .addVolumeMountsItem(new V1VolumeMount()
                                                        .mountPath("/tmp/vgpu/containers")
                                                        .name("ctrs"))
                                                .addVolumeMountsItem(new V1VolumeMount()
                                                        .mountPath("/run/docker")
                                                        .name("dockers"))
                                                .addVolumeMountsItem(new V1VolumeMount()
                                                        .mountPath("/run/containerd")
                                                        .name("containerds"))
                                                .addVolumeMountsItem(new V1VolumeMount()
                                                        .mountPath("/sysinfo")
                                                        .name("sysinfo"))
                                                .addVolumeMountsItem(new V1VolumeMount()
                                                        .mountPath("/hostvar")
                                                        .name("hostvar")))
                                        .dnsPolicy("ClusterFirst")
                                        .hostPID(true)
                                        .putNodeSelectorItem("gpu", gpuType)
                                        .putNodeSelectorItem("gpushare", "vgpu")
                                        .priorityClassName("system-node-critical")
                                        .restartPolicy("restartPolicy")
                                        .schedulerName("default-scheduler")
                                        .serviceAccount("vgpu-device-plugin")
                                        .serviceAccountName("vgpu-device-plugin")
                                        .addVolumesItem(new V1Volume()
                                                .hostPath(new V1HostPathVolumeSource()
                                                        .path("/tmp/vgpu/containers")
                                                        .type(""))
                                                .name("ctrs"))
                                        .addVolumesItem(new V1Volume()
                                                .hostPath(new V1HostPathVolumeSource()
                                                        .path("/tmp")
                                                        .type(""))
                                                .name("hosttmp"))
                                        .addVolumesItem(new V1Volume()
                                                .hostPath(new V1HostPathVolumeSource()
                                                        .path("/run/docker")
                                                        .type(""))
                                                .name("dockers"))
                                        .addVolumesItem(new V1Volume()
                                                .hostPath(new V1HostPathVolumeSource()
                                                        .path("/run/containerd")
                                                        .type(""))
                                                .name("containerds"))
                                        .addVolumesItem(new V1Volume()
                                                .hostPath(new V1HostPathVolumeSource()
                                                        .path("/var/lib/kubelet/device-plugins")
                                                        .type(""))
                                                .name("device-plugin"))
                                        .addVolumesItem(new V1Volume()
                                                .hostPath(new V1HostPathVolumeSource()
                                                        .path("/usr/local/vgpu")
                                                        .type(""))
                                                .name("lib"))
                                        .addVolumesItem(new V1Volume()
                                                .hostPath(new V1HostPathVolumeSource()
                                                        .path("/usr/bin")
                                                        .type(""))
                                                .name("usrbin"))
                                        .addVolumesItem(new V1Volume()
                                                .hostPath(new V1HostPathVolumeSource()
                                                        .path("/sys")
                                                        .type(""))
                                                .name("sysinfo"))
                                        .addVolumesItem(new V1Volume()
                                                .hostPath(new V1HostPathVolumeSource()
                                                        .path("/var")
                                                        .type(""))
                                                .name("hostvar")))));
    }
}
