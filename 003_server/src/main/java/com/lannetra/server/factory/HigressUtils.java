/*
 * Each public call resolves the current user's domain again through ShiroUtils and
 * FactoryCollection and works on that domain's gateway provider and Kubernetes client; the only
 * state held here is the shared HTTP client. A model is published in three steps: setSecret stores
 * the provider key, setProvider reads that key back into the provider's tokens, and setRoute
 * creates the route, its ai-quota plugin instance and the per-consumer quotas. An MCP server is
 * published in two steps: createOrUpdateServiceSource returns the upstream that createOrUpdateMcp
 * then points at. A disabled route or server is recognised by disabled(), and the update methods
 * keep that state.
 */
package com.lannetra.server.factory;

import com.alibaba.fastjson.JSON;
import com.alibaba.higress.sdk.model.RouteAuthConfig;
import com.alibaba.higress.sdk.model.ServiceSource;
import com.alibaba.higress.sdk.model.WasmPluginInstance;
import com.alibaba.higress.sdk.model.ai.AiRoute;
import com.alibaba.higress.sdk.model.ai.AiUpstream;
import com.alibaba.higress.sdk.model.ai.LlmProvider;
import com.alibaba.higress.sdk.model.consumer.Consumer;
import com.alibaba.higress.sdk.model.consumer.Credential;
import com.alibaba.higress.sdk.model.consumer.KeyAuthCredential;
import com.alibaba.higress.sdk.model.mcp.ConsumerAuthInfo;
import com.alibaba.higress.sdk.model.mcp.DirectRouteConfig;
import com.alibaba.higress.sdk.model.mcp.McpServer;
import com.alibaba.higress.sdk.model.route.RoutePredicate;
import com.alibaba.higress.sdk.model.route.UpstreamService;
import com.alibaba.higress.sdk.service.HigressServiceProvider;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.request.McpCreateRequest;
import com.sun.jndi.toolkit.url.Uri;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Secret;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway (Higress) objects of the current user's domain: consumers and their API keys, the LLM
 * providers and AI routes of the model square with their token quotas (ai-quota plugin), and the
 * MCP servers. Every consumer gets one key-auth credential, sent as "Authorization: Bearer key".
 * A route or MCP server is disabled by allowing no consumer while auth stays on.
 */
public class HigressUtils {

    private static final Logger logger = LoggerFactory.getLogger(HigressUtils.class);

    /**
     * Passed to the ai-quota plugin as its admin_consumer. quotaCall authenticates on the admin
     * path with the domain's configured admin quota token.
     */
    private static final String ADMIN_CONSUMER = "admin-quota";

    /**
     * One client serves every domain and thread; java.net.http.HttpClient may be shared across
     * threads.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private HigressUtils() {
    }

    /**
     * Nothing is cached, so a method that calls config() or provider() several times resolves the
     * domain each time.
     */
    private static HigressConfig config() {
        return FactoryCollection.higress(ShiroUtils.getDomain());
    }

    private static HigressServiceProvider provider() {
        return config().getProvider();
    }

    public static String gatewayUrl() {
        return config().getHigressGatewayUrl();
    }

    public static String prometheusUrl() {
        return config().getPrometheusApiUrl();
    }

    public static String lokiUrl() {
        return config().getLokiApiUrl();
    }

    /**
     * The two-argument form below takes the provider directly instead of resolving it from the
     * current user's domain.
     */
    public static Consumer createConsumer(String name) {
        return createConsumer(name, provider());
    }

    /**
     * Returns the consumer as it is when it already has an API key, else stores it with one new key.
     */
    public static Consumer createConsumer(String name, HigressServiceProvider provider) {
        // query returns null when there is no consumer of that name, which falls through to
        // creating one.
        Consumer consumer = provider.consumerService().query(name);
        // Any key-auth credential counts, so calling this again returns the same key instead of
        // rotating it. A consumer that has only other kinds of credential is passed to addOrUpdate
        // with just the new key credential.
        if (null != consumer && null != consumer.getCredentials()
                && consumer.getCredentials().stream().anyMatch(c -> c instanceof KeyAuthCredential)) {
            return consumer;
        }
        // The key is "sk-" followed by configured-length random letters and digits, lowercased, so
        // only a–z and 0–9 follow the prefix.
        String key = "sk-" + RandomStringUtils.randomAlphanumeric(Constants.HIGRESS_CONSUMER_CREDENTIAL_LENGTH).toLowerCase();
        List<Credential> credentials = new ArrayList<>();
        credentials.add(new KeyAuthCredential("BEARER", null, new ArrayList<>(Collections.singletonList(key))));
        return provider.consumerService().addOrUpdate(new Consumer(name, credentials));
    }

    /**
     * Null when there is no consumer of that name.
     */
    public static Consumer consumer(String name) {
        return provider().consumerService().query(name);
    }

    public static List<Consumer> consumers() {
        return provider().consumerService().list();
    }

    public static void addOrUpdateConsumer(Consumer consumer) {
        provider().consumerService().addOrUpdate(consumer);
    }

    public static void deleteConsumer(String name) {
        provider().consumerService().delete(name);
    }

    /**
     * Null entries are skipped, and names keep the order of the list.
     */
    private static List<String> names(List<Consumer> consumers) {
        return consumers.stream().filter(Objects::nonNull).map(Consumer::getName).collect(Collectors.toList());
    }

    /**
     * True only for the marker written by disableRoute and disableMcpServer. For example,
     * enabled=true with [] is disabled; enabled=false with [] is not, because auth is off and the
     * target is open; enabled=true with ["a"] is not. A null enabled never counts as disabled.
     */
    private static boolean disabled(Boolean enabled, List<String> allowedConsumers) {
        return Boolean.TRUE.equals(enabled) && (null == allowedConsumers || allowedConsumers.isEmpty());
    }

    public static List<LlmProvider> llmProviders() {
        return provider().llmProviderService().list();
    }

    /**
     * setSecret and setProvider must derive the same name; provider "p1" gives "llm-provider-p1".
     */
    private static String secretName(String providerName) {
        return "llm-provider-" + providerName;
    }

    /**
     * Keeps the API key of an LLM provider in a Secret of the gateway namespace.
     */
    public static void setSecret(String providerName, String apikey) {
        // The Secret is read first: a 404 creates it and returns, any other API error is rethrown
        // and then wrapped below, and a found Secret is replaced. The apikey must not be null,
        // because getBytes is called on it.
        String namespace = config().getHigressNamespaceName();
        String name = secretName(providerName);
        V1Secret secret = new V1Secret().metadata(new V1ObjectMeta().name(name).namespace(namespace))
                .putDataItem("apikey", apikey.getBytes(StandardCharsets.UTF_8));
        try {
            CoreV1Api api = FactoryCollection.k8sFactory(ShiroUtils.getDomain()).coreV1Api;
            try {
                api.readNamespacedSecret(name, namespace, null);
            } catch (ApiException e) {
                if (e.getCode() != 404) {
                    throw e;
                }
                api.createNamespacedSecret(namespace, secret, null, null, null, null);
                return;
            }
            api.replaceNamespacedSecret(name, namespace, secret, null, null, null, null);
        } catch (ApiException e) {
            throw new IllegalStateException("set secret " + name + ": " + e.getResponseBody(), e);
        }
    }

    /**
     * Stores an OpenAI-compatible provider calling baseUrl with the key kept by setSecret. With
     * update, the stored provider is changed rather than replaced, keeping its other settings.
     */
    public static void setProvider(String providerName, String baseUrl, boolean update) {
        // Without update, any stored provider of that name is ignored and a fresh object replaces
        // it; with update but nothing stored, a fresh object is built as well.
        LlmProvider provider = update ? provider().llmProviderService().query(providerName) : null;
        if (null == provider) {
            provider = new LlmProvider();
            provider.setName(providerName);
        }
        provider.setType("openai");
        provider.setProtocol("openai/v1");
        // Existing raw configs are kept, and only openaiCustomUrl is overwritten.
        Map<String, Object> rawConfigs = null == provider.getRawConfigs() ? new HashMap<>() : provider.getRawConfigs();
        rawConfigs.put("openaiCustomUrl", baseUrl);
        provider.setRawConfigs(rawConfigs);
        // The token list is rebuilt from the Secret on every call. A missing Secret (404), or a
        // Secret without an apikey entry, leaves the provider with an empty list instead of
        // failing.
        List<String> tokens = new ArrayList<>();
        try {
            V1Secret secret = FactoryCollection.k8sFactory(ShiroUtils.getDomain()).coreV1Api
                    .readNamespacedSecret(secretName(providerName), config().getHigressNamespaceName(), null);
            if (null != secret.getData() && null != secret.getData().get("apikey")) {
                tokens.add(new String(secret.getData().get("apikey"), StandardCharsets.UTF_8));
            }
        } catch (ApiException e) {
            if (e.getCode() != 404) {
                throw new IllegalStateException("read secret of provider " + providerName + ": " + e.getResponseBody(), e);
            }
        }
        provider.setTokens(tokens);
        provider().llmProviderService().addOrUpdate(provider);
    }

    public static List<AiRoute> aiRoutes() {
        return provider().aiRouteService().list();
    }

    /**
     * Null when there is no route of that name.
     */
    public static AiRoute aiRoute(String name) {
        return provider().aiRouteService().query(name);
    }

    /**
     * Naming of the plugin target for a route: route "r1" gives "ai-route-r1.internal".
     */
    private static String aiRouteTarget(String routeName) {
        return "ai-route-" + routeName + ".internal";
    }

    /**
     * Auth is switched on only when someone is allowed. With no consumers yet, auth is off and the
     * route is open, which disabled() does not treat as disabled.
     */
    private static RouteAuthConfig authConfig(List<String> allowedConsumers) {
        return RouteAuthConfig.builder().enabled(!allowedConsumers.isEmpty()).allowedConsumers(allowedConsumers).build();
    }

    /**
     * Stores the route /{routeName} to the provider, open to every consumer. With tokens, each
     * consumer gets that token quota on the route; without, the route has no quota.
     */
    public static void setRoute(String providerName, String routeName, Long tokens) {
        // Consumers are listed once, and that list feeds both the allow list and the quota
        // seeding. A consumer created after this call gets neither from it.
        List<Consumer> consumers = consumers();
        AiRoute route = new AiRoute();
        route.setName(routeName);
        // Prefix match on "/" + routeName. The quota admin URL built in quotaCall starts with the
        // same prefix, so it reaches this route.
        route.setPathPredicate(new RoutePredicate("PRE", "/" + routeName));
        // A single upstream with weight 100 receives all of the route's traffic.
        route.setUpstreams(Collections.singletonList(new AiUpstream(providerName, 100)));
        route.setAuthConfig(authConfig(names(consumers)));
        // Going through updateRoute keeps a route that was disabled still disabled.
        updateRoute(route);

        HigressConfig config = config();
        Map<String, Object> redis = new HashMap<>();
        redis.put("service_name", config.getRedisServiceName());
        redis.put("service_port", config.getRedisServicePort());
        redis.put("username", config.getRedisUsername());
        redis.put("password", config.getRedisPassword());
        redis.put("database", config.getRedisDatabase());
        redis.put("timeout", config.getRedisTimeout());
        Map<String, Object> quota = new HashMap<>();
        quota.put("redis_key_prefix", "chat_quota:");
        quota.put("admin_consumer", ADMIN_CONSUMER);
        // quotaCall reaches this path as "/{route}/v1/chat/completions/quota", optionally followed
        // by "/refresh".
        quota.put("admin_path", "/quota");
        quota.put("redis", redis);
        provider().wasmPluginInstanceService().addOrUpdate(
                new WasmPluginInstance("ai-quota", "ROUTE", aiRouteTarget(routeName), null != tokens, quota));
        if (null != tokens) {
            // Seeding runs after the plugin instance is stored, because each refresh call goes
            // through that plugin's admin path.
            setTokenQuota(tokens, consumers, routeName);
        }
    }

    /**
     * Stores the route; a disabled route keeps allowing no consumer.
     */
    public static void updateRoute(AiRoute route) {
        // Only a stored route that matches the disabled marker overrides the caller's auth config;
        // any other stored auth config is replaced.
        AiRoute stored = aiRoute(route.getName());
        if (null != stored && null != stored.getAuthConfig()
                && disabled(stored.getAuthConfig().getEnabled(), stored.getAuthConfig().getAllowedConsumers())) {
            route.setAuthConfig(stored.getAuthConfig());
        }
        provider().aiRouteService().addOrUpdate(route);
    }

    public static void disableRoute(String name) {
        // The route must exist, because aiRoute returns null when it does not.
        AiRoute route = aiRoute(name);
        route.setAuthConfig(RouteAuthConfig.builder().enabled(true).allowedConsumers(new ArrayList<>()).build());
        provider().aiRouteService().addOrUpdate(route);
    }

    public static void enableRoute(String name) {
        AiRoute route = aiRoute(name);
        // Consumers are allowed as they are listed now. With no consumers, authConfig turns auth
        // off, leaving the route open.
        route.setAuthConfig(authConfig(names(consumers())));
        provider().aiRouteService().addOrUpdate(route);
    }

    /**
     * Sets the remaining token quota of each consumer on the route through the admin API of the
     * ai-quota plugin; a failure is logged and the next consumer is tried.
     */
    public static void setTokenQuota(Long tokens, List<Consumer> consumers, String route) {
        for (String name : names(consumers)) {
            try {
                // One POST per consumer. For tokens 1000 and consumer "u 1" the form is
                // "consumer=u+1&quota=1000", because URLEncoder encodes a space as "+".
                quotaCall(route, "/refresh", "consumer=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&quota=" + tokens);
            } catch (IOException e) {
                logger.warn("set token quota of {} on route {}: {}", name, route, e.getMessage());
            }
        }
    }

    /**
     * The remaining token quota of the consumer on the route, or null when the gateway does not
     * answer it.
     */
    public static Long queryTokenQuota(String consumer, String route) {
        try {
            String body = quotaCall(route, "?consumer=" + URLEncoder.encode(consumer, StandardCharsets.UTF_8), null);
            // getLong returns null when the answer has no "quota" field.
            return JSON.parseObject(body).getLong("quota");
        } catch (IOException e) {
            logger.warn("query token quota of {} on route {}: {}", consumer, route, e.getMessage());
            return null;
        }
    }

    /**
     * GET (form null) or POST a form to the quota admin path of the route, as the admin consumer.
     */
    private static String quotaCall(String route, String pathAndQuery, String form) throws IOException {
        HigressConfig config = config();
        // For route "r1" and pathAndQuery "/refresh", the path after the gateway URL is
        // "/r1/v1/chat/completions/quota/refresh".
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(config.getHigressGatewayUrl() + "/" + route
                        + "/v1/chat/completions/quota" + pathAndQuery))
                .header("Authorization", "Bearer " + config.getConsumerAdminQuotaToken());
        if (null == form) {
            request.GET();
        } else {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        try {
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Only exactly 200 is accepted, so any other status, including other 2xx codes,
            // becomes an IOException carrying the body.
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + ": " + response.body());
            }
            return response.body();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so the caller's thread still reports
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /**
     * Stores the host and port of the URI as a DNS service of the gateway.
     */
    public static ServiceSource createOrUpdateServiceSource(Uri uri) {
        boolean https = "https".equalsIgnoreCase(uri.getScheme());
        // A URI without a port reports -1, which picks 443 for https and 80 otherwise. Any scheme
        // other than https is treated as http.
        int port = uri.getPort() > 0 ? uri.getPort() : https ? 443 : 80;
        // For host "a.b.c" over https without a port, the name is "a-b-c-443", so one host and
        // port share one service source.
        String name = (uri.getHost() + "-" + port).toLowerCase().replace('.', '-');
        return provider().serviceSourceService().addOrUpdate(
                new ServiceSource(name, "dns", uri.getHost(), port, https ? "https" : "http"));
    }

    /**
     * Null when there is no MCP server of that name.
     */
    public static McpServer mcpServer(String name) {
        return provider().mcpServerService().query(name);
    }

    public static List<McpServer> mcpServers() {
        return provider().mcpServerService().list();
    }

    private static String mcpRouteTarget(String name) {
        return "mcp-server-" + name + ".internal";
    }

    private static ConsumerAuthInfo mcpAuthInfo(List<String> allowedConsumers) {
        return new ConsumerAuthInfo("key-auth", !allowedConsumers.isEmpty(), allowedConsumers);
    }

    /**
     * Stores the MCP server {name} forwarding to the URI, open to the given consumers (a disabled
     * server stays disabled). The credential of the upstream server is added to each forwarded
     * request by the transformer plugin of its route: authType basic ("Authorization: Basic",
     * credential user:password), bearer, or apikey in the header or query parameter keyName.
     */
    public static void createOrUpdateMcp(McpCreateRequest req, String name, Uri uri, List<Consumer> consumers, ServiceSource serviceSource) {
        McpServer server = new McpServer();
        server.setName(name);
        server.setDescription(req.getDescription());
        server.setType("DIRECT_ROUTE");
        // The upstream name is the source name plus its type, for example "a-b-c-443.dns", and it
        // receives all traffic at weight 100.
        server.setServices(Collections.singletonList(
                new UpstreamService(serviceSource.getName() + "." + serviceSource.getType(), serviceSource.getPort(), 100)));
        server.setDirectRouteConfig(new DirectRouteConfig(uri.getPath() + (null == uri.getQuery() ? "" : uri.getQuery()), req.getType()));
        // With no consumers, auth is off and the server is open. The stored disabled marker then
        // takes precedence below.
        server.setConsumerAuthInfo(mcpAuthInfo(names(consumers)));
        McpServer stored = mcpServer(name);
        if (null != stored && null != stored.getConsumerAuthInfo()
                && disabled(stored.getConsumerAuthInfo().getEnable(), stored.getConsumerAuthInfo().getAllowedConsumers())) {
            server.setConsumerAuthInfo(stored.getConsumerAuthInfo());
        }
        provider().mcpServerService().addOrUpdate(server);

        Map<String, Object> item = new HashMap<>();
        Map<String, Object> rule = new HashMap<>();
        rule.put("operate", "add");
        // A null authType becomes "" and the match ignores case. Any type other than basic, bearer
        // or apikey leaves item empty.
        String authType = StringUtils.defaultString(req.getAuthType()).toLowerCase();
        if ("basic".equals(authType)) {
            item.put("key", "Authorization");
            // The credential is encoded whole; "u:p" becomes "Basic dTpw".
            item.put("value", "Basic " + Base64.getEncoder().encodeToString(req.getCredential().getBytes(StandardCharsets.UTF_8)));
        } else if ("bearer".equals(authType)) {
            item.put("key", "Authorization");
            item.put("value", "Bearer " + req.getCredential());
        } else if ("apikey".equals(authType)) {
            item.put("key", req.getKeyName());
            item.put("value", req.getCredential());
        }
        // A query parameter is used only for apikey with keyPos "query" (in any case); every other
        // combination adds a header.
        rule.put("query".equalsIgnoreCase(req.getKeyPos()) && "apikey".equals(authType) ? "querys" : "headers", Collections.singletonList(item));
        Map<String, Object> transformer = new HashMap<>();
        transformer.put("reqRules", Collections.singletonList(rule));
        // The plugin is enabled only when a credential item was built. Switching the server to no
        // auth disables the stored transformer instead of deleting it.
        provider().wasmPluginInstanceService().addOrUpdate(
                new WasmPluginInstance("transformer", "ROUTE", mcpRouteTarget(name), !item.isEmpty(), transformer));
    }

    /**
     * Allows the consumers on the MCP server unless it is disabled.
     */
    public static void updateMcpConsumerAuthInfo(McpServer mcpServer, List<Consumer> consumers) {
        ConsumerAuthInfo authInfo = mcpServer.getConsumerAuthInfo();
        // A disabled server is returned from without saving anything.
        if (null != authInfo && disabled(authInfo.getEnable(), authInfo.getAllowedConsumers())) {
            return;
        }
        mcpServer.setConsumerAuthInfo(mcpAuthInfo(names(consumers)));
        provider().mcpServerService().addOrUpdate(mcpServer);
    }

    public static void deleteMcpServer(String name) {
        // The transformer instance on the server's route target is removed after the server
        // itself.
        provider().mcpServerService().delete(name);
        provider().wasmPluginInstanceService().delete("ROUTE", mcpRouteTarget(name), "transformer");
    }

    public static void disableMcpServer(String name) {
        // The server must exist, because mcpServer returns null when it does not.
        McpServer server = mcpServer(name);
        server.setConsumerAuthInfo(new ConsumerAuthInfo("key-auth", true, new ArrayList<>()));
        provider().mcpServerService().addOrUpdate(server);
    }

    public static void enableMcpServer(String name) {
        McpServer server = mcpServer(name);
        // With no consumers, mcpAuthInfo turns auth off, leaving the server open.
        server.setConsumerAuthInfo(mcpAuthInfo(names(consumers())));
        provider().mcpServerService().addOrUpdate(server);
    }
}
