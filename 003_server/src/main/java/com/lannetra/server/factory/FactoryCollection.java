/*
 * Keeps one shared cache of per-domain clients and configuration strings, and gives static
 * accessors that build each client the first time and reuse it afterwards. Every configuration
 * value is read from the domain config repository by key name and domain id, and is cached under
 * that key joined to the id. The Kubernetes, Harbor, MinIO and Elasticsearch accessors first check
 * a cached client with a cheap call and rebuild it when that call throws, while the Higress, GPU
 * and GitLab accessors never recheck. Spring startup copies the injected beans and properties into
 * static fields and then warms the clients for every active domain. The same class also seeds
 * default price and system-config rows for a domain, copies data into MinIO through a pod, and
 * streams MinIO objects to an HTTP response.
 */
package com.lannetra.server.factory;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.higress.sdk.config.HigressServiceConfig;
import com.alibaba.higress.sdk.model.consumer.Consumer;
import com.alibaba.higress.sdk.model.consumer.KeyAuthCredential;
import com.alibaba.higress.sdk.model.wasmplugin.WasmPluginServiceConfig;
import com.alibaba.higress.sdk.service.HigressServiceProvider;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.DomainConfigValueRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.DomainConfigValue;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.harbor.api.ProductsApi;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1ServiceSpec;
import io.minio.MinioClient;
import io.minio.Result;
import io.minio.messages.Item;
import io.minio.policy.PolicyType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.message.BasicHeader;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.gitlab4j.api.GitLabApi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring singleton whose instance exists mainly so that init can hand its injected repositories
 * and properties to the static accessors, which hold no instance of their own.
 */
@Component
@RequiredArgsConstructor
public class FactoryCollection {
    final DomainRepository domainRepository;

    final SystemConfigRepository systemConfigRepository;

    final PriceRepository priceRepository;
    /**
     * Copied into the static harborFactory during init, because harborApi is static and cannot
     * reach instance fields.
     */
    final HarborFactory hFactory;

    final DomainConfigValueRepository configValueRepository;

    private static final Logger logger = LoggerFactory.getLogger(FactoryCollection.class);

    /**
     * Process-wide cache for both client objects and plain config strings, keyed by a name plus
     * the domain id, so "minio" and domain 3 give "minio3". Nothing in this class removes entries,
     * so a config value stays as first read until the process restarts, even when a client is
     * rebuilt.
     */
    private static final Map<String, Object> objects = new ConcurrentHashMap<>();

    /**
     * Static copies of beans and properties, filled once by init; a static accessor called before
     * init has run finds them null.
     */
    private static DomainConfigValueRepository domainConfigValueRepository;

    private static HarborFactory harborFactory;

    private static String esUsername;
    private static String esPassword;
    private static String esHost;
    private static Integer esPort;

    private static String k8sProxyIp;

    @Value("${ai.es.username}")
    private String es_username;
    @Value("${ai.es.password}")
    private String es_password;
    /**
     * Defaults to an empty string, and an empty host makes esClient look up the cluster service in
     * place of a fixed address.
     */
    @Value("${ai.es.host:}")
    private String es_host;
    @Value("${ai.es.port}")
    private Integer es_port;
    @Value("${ai.k8s.svc.proxy.ip}")
    private String k8s_proxy_ip;

    /**
     * Maps a caller-chosen key to the exec process started by minioCP, so that the
     * minioRemoveObjects overload can destroy a copy that is still running. minioCP adds the entry
     * and removes it again in its finally block.
     */
    public static final Map<String, Process> PROCESS_MAP = new HashMap<>();

    /**
     * Runs once after injection; the static fields must be set before the domain loop, because
     * each factory method below reads them.
     */
    @PostConstruct
    private void init() {
        FactoryCollection.domainConfigValueRepository = this.configValueRepository;
        FactoryCollection.harborFactory = this.hFactory;

        // es
        FactoryCollection.esUsername = this.es_username;
        FactoryCollection.esPassword = this.es_password;
        FactoryCollection.esHost = this.es_host;
        FactoryCollection.esPort = this.es_port;

        FactoryCollection.k8sProxyIp = this.k8s_proxy_ip;

        // 初始化域
        List<Domain> domains = domainRepository.findByDeletedAndStatus(0, 1);
        // Each of the four warm-ups sits in its own try block, so a domain whose cluster,
        // registry, store or gateway is unreachable only logs a warning and the loop still moves
        // on to the next service and the next domain.
        for (Domain domain : domains) {
            logger.info("domain {}-{}", domain.getId(), domain.getName());
            long id = domain.getId();

            try {
                k8sFactory(id);
            } catch (ApiException e) {
                logger.warn("[init-1]:{}", e.getResponseBody());
            }
            try {
                harborApi(id);
            } catch (com.lannetra.server.harbor.ApiException e) {
                logger.warn("[init-2]:{}", e.getResponseBody());
            }
            try {
                minioClient(id);
            } catch (Exception e) {
                logger.warn("[init-3]:{}", e.getMessage());
            }
            try {
                // higress wraps checked failures in RuntimeException, which is why this block
                // catches Exception instead of a specific type.
                higress(id);
            } catch (Exception e) {
                logger.warn("[init-4]:{}", e.getMessage());
            }
        }
    }

    /**
     * Returns the cached Kubernetes factory for the domain if reading the kube-system namespace
     * still works; otherwise it builds a new one from four config values. The new factory must
     * pass the same read before it is cached, so a bad configuration throws ApiException and
     * leaves the old entry in place.
     */
    public static K8sFactory k8sFactory(Long domainId) throws ApiException {
        Object factory = objects.get("k8sFactory" + domainId);

        // An ApiException from the probe only gets logged and falls through to a rebuild; any
        // other exception propagates to the caller.
        if (null != factory) {
            K8sFactory k8sFactory = (K8sFactory) factory;
            try {
                // 判断连接是否存在
                k8sFactory.coreV1Api.readNamespace("kube-system", null);
                return k8sFactory;
            } catch (ApiException e) {
                logger.info(e.getResponseBody());
                // 重新构建
            }
        }

        // The four values come from the config cache, so a rebuild reuses what was read first and
        // does not pick up later changes made in the repository.
        K8sFactory k8sFactory = new K8sFactory(domainConfigValue("k8s.server.url", domainId), domainConfigValue("k8s.server.cad", domainId), domainConfigValue("k8s.server.ccd", domainId), domainConfigValue("k8s.server.ckd", domainId));
        k8sFactory.setK8sProxyIp(k8sProxyIp);
        k8sFactory.coreV1Api.readNamespace("kube-system", null);
        objects.put("k8sFactory" + domainId, k8sFactory);
        return k8sFactory;
    }

    /**
     * Built once per domain and never refreshed; any key that has no row becomes a null field on
     * the built object.
     */
    public static GpuConfig gpuConfig(Long domainId) {
        return (GpuConfig) cached("gpuConfig" + domainId, k -> GpuConfig.builder()
                .gpuKey(domainConfigValue("gpu.key", domainId))
                .gpuKeyVgpu(domainConfigValue("gpu.key.vgpu", domainId))
                .gpuKeyVgpuCores(domainConfigValue("gpu.key.vgpu.cores", domainId))
                .gpuKeyVgpuMemPercent(domainConfigValue("gpu.key.vgpu.mem.percent", domainId))
                .gpuShareKey(domainConfigValue("gpu.share.key", domainId))
                .gpuShareKeyNum(domainConfigValue("gpu.share.key.num", domainId))
                .gpuShareKeyMem(domainConfigValue("gpu.share.key.mem", domainId))
                .build());
    }


    /**
     * Built once per domain through cached with no liveness check, so a broken provider stays
     * cached until restart. Checked IOException or ApiException is wrapped in RuntimeException,
     * and because cached stores nothing on a throw, the next call tries again.
     */
    public static HigressConfig higress(Long domainId) {
        return (HigressConfig) cached("higress" + domainId, k -> {
            try {


                String namespace = domainConfigValue("higress.namespace", domainId);
                // Needs a working Kubernetes factory, so this call can also trigger a k8sFactory
                // rebuild; Integer.valueOf throws NumberFormatException when the port key is
                // missing or not numeric.
                HigressServiceConfig config = HigressServiceConfig.builder()
                        .withApiClient(k8sFactory(domainId).client)

                        .withControllerNamespace(namespace)

                        .withControllerServiceName(domainConfigValue("higress.controller.service.name", domainId))
                        .withControllerServiceHost(domainConfigValue("higress.controller.service.host", domainId))
                        .withControllerServicePort(Integer.valueOf(domainConfigValue("higress.controller.service.port", domainId)))
                        .withWasmPluginServiceConfig(WasmPluginServiceConfig.buildFromEnv())
                        .build();

                HigressServiceProvider provider = HigressServiceProvider.create(config);
                // The token kept below is the first value of the first credential on this
                // consumer, so the cast and both get(0) calls assume a key-auth credential with at
                // least one value.
                Consumer consumer = HigressUtils.createConsumer("admin-quota", provider);
                KeyAuthCredential keyAuthCredential = (KeyAuthCredential) consumer.getCredentials().get(0);
                String consumerAdminQuotaToken = keyAuthCredential.getValues().get(0);

                // The Redis port and database go through Integer.valueOf as well, so either key
                // being missing or non-numeric fails the whole build.
                return HigressConfig.builder()

                        .higressNamespaceName(namespace)
                        .provider(provider)
                        .config(config)
                        .consumerAdminQuotaToken(consumerAdminQuotaToken)
                        .higressGatewayUrl(domainConfigValue("higress.gateway.url", domainId))
                        .redisServiceName(domainConfigValue("higress.redis.service.name", domainId))

                        .redisServicePort(Integer.valueOf(domainConfigValue("higress.redis.service.port", domainId)))
                        .redisDatabase(Integer.valueOf(domainConfigValue("higress.redis.database", domainId)))
                        .redisUsername(domainConfigValue("higress.redis.username", domainId))
                        .redisPassword(domainConfigValue("higress.redis.password", domainId))
                        .prometheusApiUrl(domainConfigValue("higress.prometheus.api.url", domainId))
                        .lokiApiUrl(domainConfigValue("higress.loki.api.url", domainId))
                        .build();
            } catch (IOException | ApiException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Cached once per domain with whatever URL and token were read first; GitLabApi itself is not
     * probed here.
     */
    public static GitLabApi gitlabApi(Long domainId) {
        return (GitLabApi) cached("gitlabApi" + domainId, k -> new GitLabApi(gitlabApiUrl(domainId), gitlabApiToken(domainId)));
    }

    public static String gitlabApiUrl(Long domainId) {
        return domainConfigValue("gitlab.api.url", domainId);
    }

    public static String gitlabApiToken(Long domainId) {
        return domainConfigValue("gitlab.api.token", domainId);
    }

    public static String gitlabUsername(Long domainId) {
        return domainConfigValue("gitlab.username", domainId);
    }

    public static String gitlabPassword(Long domainId) {
        return domainConfigValue("gitlab.password", domainId);
    }

    public static String gitlabDefaultBranch(Long domainId) {
        return domainConfigValue("gitlab.default.branch", domainId);
    }

    public static String bishengUrl(Long domainId) {
        return domainConfigValue("bisheng.api.url", domainId);
    }

    /**
     * Long.parseLong throws NumberFormatException when the key has no row, because the config
     * value is then null.
     */
    public static Long bishengRoleId(Long domainId) {
        return Long.parseLong(domainConfigValue("bisheng.default.role.id", domainId));
    }

    /**
     * Returns the cached Elasticsearch client if ping returns true; a false result or an exception
     * from ping both lead to a rebuild.
     */
    public static RestHighLevelClient esClient(Long domainId) throws Exception {

        Object object = objects.get("esClient" + domainId);

        if (null != object) {
            RestHighLevelClient client = (RestHighLevelClient) object;
            try {
                // 判断连接是否存在
                if (client.ping(RequestOptions.DEFAULT)) {
                    return client;
                }
            } catch (Exception e) {
                logger.warn(e.getMessage());
                //重新构建
            }
        }

        // Basic auth is added only when both username and password are non-empty; for user "a" and
        // password "b" the header value is "Basic " followed by the Base64 of "a:b". With no
        // credentials, headers stays null.
        Header[] headers = null;
        if (!StringUtils.isEmpty(esUsername) && !StringUtils.isEmpty(esPassword)) {
            headers = new Header[]{new BasicHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((esUsername + ":" + esPassword).getBytes()))};
        }

        String host = esHost;
        Integer port = esPort;
        // With no configured host, the address comes from the "elasticsearch-logging" Service in
        // kube-system: its cluster IP and the port of its first listed port entry.
        if (StringUtils.isEmpty(host)) {
            V1ServiceSpec spec = k8sFactory(domainId).coreV1Api.readNamespacedService("elasticsearch-logging", "kube-system", null)
                    .getSpec();

            host = spec.getClusterIP();
            port = spec.getPorts().get(0).getPort();
        }

        RestClientBuilder builder = RestClient.builder(new HttpHost(host, port, "http")).setDefaultHeaders(headers);

        final RestHighLevelClient client = new RestHighLevelClient(builder);
        // Only an exception from this ping moves on to the fallback; a ping that returns false
        // keeps this first client and caches it.
        try {
            client.ping(RequestOptions.DEFAULT);
        } catch (Exception e) {
            // The fallback connects to the address from k8sAddr on the fixed port 30200. If that
            // ping also throws, the exception leaves the method and nothing is cached.
            builder = RestClient.builder(new HttpHost(FactoryCollection.k8sAddr(domainId),30200, "http")).setDefaultHeaders(headers);
            RestHighLevelClient client1 = new RestHighLevelClient(builder);
            client1.ping(RequestOptions.DEFAULT);
            objects.put("esClient" + domainId, client1);
            return client1;
        }
        objects.put("esClient" + domainId, client);
        return client;
    }

    /**
     * Like objects.computeIfAbsent, which throws ConcurrentModificationException when the builder
     * caches domain config values in the same map, as these builders do.
     */
    private static Object cached(String key, Function<String, Object> builder) {
        // A builder result of null is not stored, so the builder runs again on the next call; two
        // threads that miss at the same time may both build, and the later put wins.
        Object value = objects.get(key);
        if (null == value) {
            value = builder.apply(key);
            if (null != value) {
                objects.put(key, value);
            }
        }
        return value;
    }

    /**
     * A missing row makes the mapping function return null, and ConcurrentHashMap records no entry
     * for null, so absent keys go back to the repository on every call while present ones are read
     * only once.
     */
    private static String domainConfigValue(String keyName, Long domainId) {
        return (String) objects.computeIfAbsent(keyName + domainId, k -> {
            DomainConfigValue value = domainConfigValueRepository.findByKeyNameAndDomainId(keyName, domainId);
            return null == value ? null : value.getValue();
        });
    }

    public static String serviceAddr(Long domainId) {
        return domainConfigValue("ai.service.address", domainId);
    }

    /**
     * Falls back to the service address when the Kubernetes-specific address key has no row.
     */
    public static String k8sAddr(Long domainId) {
        String value = domainConfigValue("ai.app.k8s.addr", domainId);
        return null == value ? FactoryCollection.serviceAddr(domainId) : value;
    }

    public static String tunl0Cidr(Long domainId) {
        return domainConfigValue("k8s.service.inet.tunl0", domainId);
    }

    /**
     * Same probe-then-rebuild pattern as k8sFactory, with the Harbor system-info call as the
     * probe; a failed probe on the new client throws and leaves the cache unchanged.
     */
    public static ProductsApi harborApi(Long domainId) throws com.lannetra.server.harbor.ApiException {

        Object object = objects.get("harborApi" + domainId);

        if (null != object) {
            ProductsApi api = (ProductsApi) object;
            try {
                // 判断连接是否存在
                api.systeminfoGet();
                return api;
            } catch (com.lannetra.server.harbor.ApiException e) {
                logger.info(e.getResponseBody());
                //重新构建
            }
        }

        ProductsApi api = harborFactory.harborApi(domainConfigValue("harbor.server.url", domainId), harborUsername(domainId), harborPassword(domainId), domainId);
        api.systeminfoGet();
        objects.put("harborApi" + domainId, api);
        return api;
    }

    /**
     * Falls back to the internal Harbor domain when no external domain is configured.
     */
    public static String harborDomainExternal(Long domainId) {
        String config = domainConfigValue("harbor.server.domain.external", domainId);
        return null == config ? harborDomain(domainId) : config;
    }

    public static String harborDomain(Long domainId) {
        return domainConfigValue("harbor.server.domain", domainId);
    }

    public static String harborCredential(Long domainId) {
        return domainConfigValue("harbor.server.credential", domainId);
    }

    public static String harborUsername(Long domainId) {
        return domainConfigValue("harbor.server.username", domainId);
    }

    public static String harborPassword(Long domainId) {
        return domainConfigValue("harbor.server.password", domainId);
    }


    /**
     * Any exception from the cached client's bucketExists call causes a rebuild. A false result
     * does not, so a cached client is kept even when the bucket is gone.
     */
    public static MinioClient minioClient(Long domainId) throws Exception {

        Object object = objects.get("minio" + domainId);

        if (null != object) {
            MinioClient client = (MinioClient) object;
            try {
                // 判断连接是否存在
                client.bucketExists("ai-model");
                return client;
            } catch (Exception e) {
                logger.info(e.getMessage());
                //  重新构建
            }
        }

        // A new client creates the two buckets if they are missing, with PolicyType.NONE set on
        // the "*" prefix of each, and is cached only after both checks pass.
        MinioClient client = new MinioClient(minioUrl(domainId)
                , minioAccessKey(domainId)
                , minioSecretKey(domainId));
        if (!client.bucketExists("ai-model")) {
            client.makeBucket("ai-model");
            client.setBucketPolicy("ai-model", "*", PolicyType.NONE);
        }
        if (!client.bucketExists("ai-dataset")) {
            client.makeBucket("ai-dataset");
            client.setBucketPolicy("ai-dataset", "*", PolicyType.NONE);
        }
        objects.put("minio" + domainId, client);
        return client;
    }


    public static String minioAccessKey(Long domainId) {
        return domainConfigValue("minio.server.accesskey", domainId);
    }

    public static String minioSecretKey(Long domainId) {
        return domainConfigValue("minio.server.secretkey", domainId);
    }

    public static String minioUrl(Long domainId) {
        return domainConfigValue("minio.server.url", domainId);
    }

    /**
     * Removes every object that listObjects returns for the prefix, one call per object. The first
     * failure stops the loop, so later objects stay, and the error is only logged and never
     * rethrown.
     */
    public static void minioRemoveObjects(Long domainId, String bucket, String ObjectPrefix) {
        try {
            MinioClient client = minioClient(domainId);
            Iterable<Result<Item>> results = client.listObjects(bucket, ObjectPrefix);
            for (Result<Item> result : results) {
                client.removeObject(bucket, result.get().objectName());
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    /**
     * Destroys the copy process registered under processKey, if any, before deleting, so that a
     * running minioCP does not keep writing into the prefix being removed.
     */
    public static void minioRemoveObjects(Long domainId, String bucket, String ObjectPrefix, String processKey) {
        if (PROCESS_MAP.containsKey(processKey)) {
            PROCESS_MAP.get(processKey).destroy();
        }
        minioRemoveObjects(domainId, bucket, ObjectPrefix);
    }

    /**
     * 创建Ansible factory
     */
    public static AnsibleFactory ansibleFactory(Long domainId) {
        // Builds a new factory on every call with no caching; an empty or missing port defaults to
        // 22, and a non-numeric port throws NumberFormatException.
        String port = domainConfigValue("ansible.port", domainId);
        return new AnsibleFactory(domainConfigValue("ansible.ip", domainId), domainConfigValue("ansible.username", domainId), domainConfigValue("ansible.password", domainId), Integer.valueOf(StringUtils.isEmpty(port) ? 22 : Integer.parseInt(port)));
    }

    /**
     * Seeds default rows for a domain, and each row is written only when a lookup for it finds
     * nothing, so calling this again for the same domain adds no duplicates. Every exception is
     * logged and swallowed, and rows saved before a failure are not undone here.
     */
    public void initPriceSystemconfig(Domain domain) {
        try {

            // 2为CPU，3为内存，4为磁盘
            Price cpu_price = priceRepository.findTopByTypeAndDomain(2, domain);
            if (null == cpu_price) {
                Price price = new Price();
                // A random UUID with its hyphens removed leaves 32 hex characters.
                price.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
                price.setChargeItem("CPU");
                price.setPriceUnit("元");
                price.setQuantity(1);
                price.setQuantityUnit("核");
                price.setUnit(2);
                price.setType(2);
                price.setPrice(0.00);
                price.setCreatedAt(new Date());
                price.setUpdatedAt(new Date());
                price.setDeleted(0);
                price.setDomain(domain);
                priceRepository.save(price);
            }
            Price memory_price = priceRepository.findTopByTypeAndDomain(3, domain);
            if (null == memory_price) {
                Price price = new Price();
                price.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
                price.setChargeItem("内存");
                price.setPriceUnit("元");
                price.setQuantity(1);
                price.setQuantityUnit("GB");
                price.setUnit(2);
                price.setPrice(0.00);
                price.setType(3);
                price.setCreatedAt(new Date());
                price.setUpdatedAt(new Date());
                price.setDeleted(0);
                price.setDomain(domain);
                priceRepository.save(price);
            }
            Price storage_price = priceRepository.findTopByTypeAndDomain(4, domain);
            if (null == storage_price) {
                Price price = new Price();
                price.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
                price.setChargeItem("磁盘");
                price.setPriceUnit("元");
                price.setQuantity(1);
                price.setQuantityUnit("GB");
                price.setUnit(2);
                price.setPrice(0.00);
                price.setType(4);
                price.setCreatedAt(new Date());
                price.setUpdatedAt(new Date());
                price.setDeleted(0);
                price.setDomain(domain);
                priceRepository.save(price);
            }

            // System configs are keyed by a fixed name plus the domain id, such as
            // "RESOURCE_CONFIG_5" for domain 5; all four are looked up before any of them is
            // written.
            SystemConfig stc = systemConfigRepository.findByConfigName("STORAGE_TYPE_CONFIG_" + domain.getId());
            SystemConfig r_config = systemConfigRepository.findByConfigName("RESOURCE_CONFIG_" + domain.getId());
            SystemConfig n_config = systemConfigRepository.findByConfigName("NUMBER_OF_NODES_" + domain.getId());
            SystemConfig ra_config = systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + domain.getId());
            // Stored as a JSON object of string flags, with CEPH at "0" and GFS at "1".
            if (null == stc) {
                SystemConfig tsconfig = new SystemConfig();
                tsconfig.setConfigName("STORAGE_TYPE_CONFIG_" + domain.getId());
                Map<String, String> s_map = new HashMap<>();
                s_map.put("CEPH", "0");
                s_map.put("GFS", "1");
                tsconfig.setConfigValue(JSONObject.toJSONString(s_map));
                tsconfig.setCreatedAt(new Date());
                tsconfig.setRemark("GFS表示文件存储,CEPH表示块存储，1表示勾选,0表示不勾选");
                tsconfig.setEncrypt(0);
                systemConfigRepository.save(tsconfig);
            }

            // Holds the period options as a JSON map from key to count, such as "m_6" to "6".
            if (null == r_config) {
                SystemConfig tsconfig = new SystemConfig();
                tsconfig.setConfigName("RESOURCE_CONFIG_" + domain.getId());
                Map<String, String> s_map = new HashMap<>();
                s_map.put("w_1", "1");
                s_map.put("w_2", "2");
                s_map.put("w_3", "3");

                s_map.put("m_1", "1");
                s_map.put("m_2", "2");
                s_map.put("m_3", "3");
                s_map.put("m_4", "4");
                s_map.put("m_5", "5");
                s_map.put("m_6", "6");

                s_map.put("y_1", "1");
                s_map.put("y_2", "2");
                s_map.put("y_3", "3");
                tsconfig.setConfigValue(JSONObject.toJSONString(s_map));
                tsconfig.setCreatedAt(new Date());
                tsconfig.setRemark("包年包月配置");
                tsconfig.setEncrypt(0);
                systemConfigRepository.save(tsconfig);
            }

            // Stored as eight node-count options, node_1 through node_8, with values "1" to "8".
            if (null == n_config) {
                SystemConfig tsconfig = new SystemConfig();
                tsconfig.setConfigName("NUMBER_OF_NODES_" + domain.getId());
                Map<String, String> s_map = new HashMap<>();
                s_map.put("node_1", "1");
                s_map.put("node_2", "2");
                s_map.put("node_3", "3");
                s_map.put("node_4", "4");
                s_map.put("node_5", "5");
                s_map.put("node_6", "6");
                s_map.put("node_7", "7");
                s_map.put("node_8", "8");
                tsconfig.setConfigValue(JSONObject.toJSONString(s_map));
                tsconfig.setCreatedAt(new Date());
                tsconfig.setRemark("用于开发环境和模型训练分布式训练节点数选择");
                tsconfig.setEncrypt(0);
                systemConfigRepository.save(tsconfig);
            }
            // Stored as the plain string "false", not as JSON, unlike the three configs above.
            if (null == ra_config) {
                SystemConfig tsconfig = new SystemConfig();
                tsconfig.setConfigName("RESOURCE_AUDIT_" + domain.getId());
                tsconfig.setConfigValue("false");
                tsconfig.setCreatedAt(new Date());
                tsconfig.setRemark("资源审核(true开启，false不开启)");
                tsconfig.setEncrypt(0);
                systemConfigRepository.save(tsconfig);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Runs an mc copy inside a ready pod of the given namespace and blocks until it ends,
     * returning the command's exit code. The storage argument only appears in the error message.
     */
    public static Integer minioCP(
            Long domain_id,
            String namespace,
            String storage,
            String srcPath,
            String destPath,
            String processKey
    ) throws Exception {
        K8sFactory k8sFactory = k8sFactory(domain_id);

        // Picks any pod that is in phase Running and has a Ready condition with status True; when
        // none qualifies, or the list is null or empty, it throws a RuntimeException.
        List<V1Pod> pods = k8sFactory.listPods(namespace);

        V1Pod pod = null;
        if (null != pods && !pods.isEmpty()) {
            Optional<V1Pod> any = pods.stream().filter(p -> "Running".equals(p.getStatus().getPhase())
                    && p.getStatus().getConditions().stream().anyMatch(c -> "Ready".equals(c.getType()) && "True".equals(c.getStatus()))).findAny();

            if (any.isPresent()) {
                pod = any.get();
            }
        }

        if (null == pod) {
            throw new RuntimeException(String.format("storage [%s] is not ready!", storage));
        }

        String mcHost;

        String minioUrl = minioUrl(domain_id);
        if (minioUrl.startsWith("https")) {
            mcHost =  "https://"+minioAccessKey(domain_id)+":"+minioSecretKey(domain_id)+"@"+minioUrl.substring(8);
        } else {
            mcHost = "http://"+minioAccessKey(domain_id)+":"+minioSecretKey(domain_id)+"@"+minioUrl.substring(7);
        }
        // Both paths go through shellQuote, so spaces or quotes in them cannot split the sh
        // command; the destination is prefixed with the "minio" alias that the exported variable
        // defines.
        final String[] cmd = {"sh", "-c", "export MC_HOST_minio="+mcHost+" && mc cp -r "+shellQuote(srcPath)+" " + shellQuote("minio/" + destPath)+" && unset MC_HOST_minio"};
        Process process = null;
        try {

            process = k8sFactory.exec.exec(pod, cmd, true);

            // Registered before the output is read, so another thread can destroy this process
            // while the read loop below is still blocked.
            PROCESS_MAP.put(processKey, process);
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String readLine;
            while (null != (readLine = br.readLine())) {
                logger.info("importing [{} -> {}] : {}", srcPath, destPath, readLine);
            }
            // Reading standard output until it ends comes before waitFor, so the process does not
            // stall on a full pipe; exitValue is then safe to call because the process has
            // finished.
            process.waitFor();
            return process.exitValue();
        } finally {
            // Runs on success and on failure alike, so the map never keeps a finished process
            // under processKey.
            if (null != process) {
                process.destroy();
                PROCESS_MAP.remove(processKey);
            }
        }
    }


    /**
     * Wraps the value in single quotes and turns each embedded quote into the sequence quote,
     * backslash, quote, quote, so it's becomes 'it'\''s'; a null value becomes the literal text
     * 'null'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * 文件下载
     *
     * @param response           返回
     * @param domainId
     * @param bucket
     * @param prefix
     */
    public static void download(HttpServletResponse response, Long domainId, String bucket, String prefix)  throws Exception{
        // Lists the whole prefix first so that the count of objects decides the format: exactly
        // one object is streamed as is, and any other count, including zero, produces a zip. An
        // empty prefix therefore sends an empty zip archive.
        MinioClient client = minioClient(domainId);

        Iterable<Result<Item>> results = client.listObjects(bucket, prefix);
        List<String> filePaths = new ArrayList<>();
        for (Result<Item> result: results) {
            Item item = result.get();
            filePaths.add(item.objectName());
        }

        // The reset clears any headers or buffered body already set, before the download headers
        // are written.
        response.reset();
        // 指定返回类型
        response.setContentType("application/octet-stream; charset=UTF-8");
        // 返回文件
        if (filePaths.size() == 1) {
            // The file name sent is the last path segment, URL-encoded, so "a/b/report.csv" is
            // sent as "report.csv".
            String[] split = filePaths.get(0).split("/");
            response.setHeader("Content-Disposition", "attachment;fileName=" + URLEncoder.encode(split[split.length - 1], "UTF-8") + "");
            try (InputStream is = new BufferedInputStream(client.getObject(bucket, filePaths.get(0)));
                 OutputStream os = new BufferedOutputStream(response.getOutputStream())) {
                byte[] b = new byte[1024];
                int length;
                while ((length = is.read(b)) != -1) {
                    os.write(b, 0, length);
                    os.flush();
                }
            } catch (Exception e) {
                // A failure during the copy is only logged; headers may already be sent, so the
                // client can receive a truncated file.
                logger.error(e.getMessage(), e);
            }
            // 返回压缩包
        } else {
            // Slashes in the prefix become dashes before encoding, so "data/set1" gives a file
            // named "data-set1.zip".
            String zipName = new String(URLEncoder.encode(prefix.replaceAll("/", "-"), "UTF-8").getBytes(), StandardCharsets.UTF_8);
            response.setHeader("Content-Disposition", "attachment;fileName=\"" + zipName + ".zip\"");
            try (ZipOutputStream zipos = new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()))) {
                zipos.setMethod(ZipOutputStream.DEFLATED);
                for (String file : filePaths) {
                    // Entry names drop the prefix followed by a slash, so "data/set1/a/b.txt"
                    // under prefix "data/set1" is stored as "a/b.txt".
                    String packageName = file.replace(prefix + "/", "");
                    zipos.putNextEntry(new ZipEntry(packageName));
                    // Each object has its own try block, so a read failure logs the error and the
                    // loop moves to the next object, which leaves a partial entry for the failed
                    // one.
                    try (InputStream is = client.getObject(bucket, file)) {
                        // 不关闭，避免关闭压缩流
                        DataOutputStream os = new DataOutputStream(zipos);
                        byte[] b = new byte[1024];
                        int length;
                        while ((length = is.read(b)) != -1) {
                            os.write(b, 0, length);
                            os.flush();
                        }
                    } catch (IOException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }

        }
    }

    /**
     * Builds and stores the Kubernetes, Harbor and MinIO clients for a domain without first
     * checking the cache, replacing any cached entries. Each client is probed before it is stored,
     * and the first failure throws, so clients stored before that point stay replaced.
     */
    public void initDomainFactory(Long domainId) throws Exception {
        K8sFactory k8sFactory = new K8sFactory(domainConfigValue("k8s.server.url", domainId), domainConfigValue("k8s.server.cad", domainId), domainConfigValue("k8s.server.ccd", domainId), domainConfigValue("k8s.server.ckd", domainId));
        k8sFactory.setK8sProxyIp(k8sProxyIp);
        k8sFactory.coreV1Api.readNamespace("kube-system", null);
        objects.put("k8sFactory" + domainId, k8sFactory);

        ProductsApi api = harborFactory.harborApi(domainConfigValue("harbor.server.url", domainId), harborUsername(domainId), harborPassword(domainId), domainId);
        api.systeminfoGet();
        objects.put("harborApi" + domainId, api);

        MinioClient client = new MinioClient(minioUrl(domainId)
                , minioAccessKey(domainId)
                , minioSecretKey(domainId));

        // Only the ai-model bucket is ensured here, while minioClient ensures both ai-model and
        // ai-dataset when it builds a client.
        if (!client.bucketExists("ai-model")) {
            client.makeBucket("ai-model");
            client.setBucketPolicy("ai-model", "*", PolicyType.NONE);
        }
        objects.put("minio" + domainId, client);
    }

}
