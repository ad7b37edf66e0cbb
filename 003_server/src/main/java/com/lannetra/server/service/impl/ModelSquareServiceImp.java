/*
 * Manages model services in a model square by mirroring each stored service onto the Higress AI
 * gateway as an LLM provider, an API-key secret and a route, while the database keeps the
 * service's labels, status and domain. Creating or updating a service picks or creates the gateway
 * provider and route under a per-base-URL lock, then saves the entity; toggling flips both the
 * route and the stored status. Both list methods share one filtered, paged JPA query. Chat
 * requests are proxied, whole or as server-sent events, only to URLs on the gateway's own
 * protocol, host and port. Token usage comes from Prometheus, with a step sized to the chart's
 * pixel width.
 */
package com.lannetra.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.higress.sdk.model.ai.AiRoute;
import com.alibaba.higress.sdk.model.ai.AiUpstream;
import com.alibaba.higress.sdk.model.ai.LlmProvider;
import com.alibaba.higress.sdk.model.consumer.Consumer;
import com.alibaba.higress.sdk.model.consumer.KeyAuthCredential;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lannetra.server.common.HttpUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.GitlabProjectEntityRepository;
import com.lannetra.server.dao.LabelEntityRepository;
import com.lannetra.server.dao.ModelSquareRepository;
import com.lannetra.server.dao.UserApikeyRepository;
import com.lannetra.server.entity.GitlabProjectEntity;
import com.lannetra.server.entity.LabelEntity;
import com.lannetra.server.entity.ModelSquareServiceEntity;
import com.lannetra.server.entity.StringBaseEntity;
import com.lannetra.server.entity.UserApikey;
import com.lannetra.server.enums.CommonEnum;
import com.lannetra.server.enums.LabelEnum;
import com.lannetra.server.enums.ModelSquareEnum;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.factory.HigressUtils;
import com.lannetra.server.request.ChatCompletionRequest;
import com.lannetra.server.request.ModelServiceRequest;
import com.lannetra.server.request.ModelSquareServiceQuery;
import com.lannetra.server.response.ModelServiceRequestInfoResponse;
import com.lannetra.server.response.SquareServiceDetailResponse;
import com.lannetra.server.service.GitlabApiService;
import com.lannetra.server.service.LabelService;
import com.lannetra.server.service.ModelSquareService;
import com.lannetra.server.service.UserApikeyService;
import com.lannetra.server.vo.LabelListResponseVo;
import com.lannetra.server.vo.ModelSquareServiceEntityVo;
import com.lannetra.server.vo.PageVo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.ProjectFetches;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

/**
 * 模型服务实现类
 */
@Service
public class ModelSquareServiceImp implements ModelSquareService {

    private static final Logger log = Logger.getLogger(ModelSquareServiceImp.class);

    /**
     * One monitor object per base URL string, so that concurrent saves for the same address run
     * one at a time while saves for different addresses run in parallel; each entry is removed
     * again when its call finishes.
     */
    private static final ConcurrentHashMap<String, Object> BASE_URL_LOCKS = new ConcurrentHashMap<>();

    @Autowired
    private ModelSquareRepository modelSquareRepository;

    @Autowired
    private LabelEntityRepository labelEntityRepository;

    @Autowired
    private LabelService labelService;

    @Autowired
    private GitlabApiService gitlabApiService;

    @Autowired
    private GitlabProjectEntityRepository gitlabProjectRepository;

    @Autowired
    private UserApikeyRepository userApikeyRepository;

    @Autowired
    private UserApikeyService userApikeyService;

    /**
     * Shared HTTP client for both chat proxies; the streaming call uses its execute method so the
     * response body can be read line by line instead of buffered.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * Serializes the chat request straight into the outgoing request body of the streaming call.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Rejects a malformed base URL before taking any lock; every later step reads or writes
     * gateway state for that URL.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void createOrUpdateModelService(ModelServiceRequest req) {
        try {
            new URL(req.getBaseUrl());
        } catch (MalformedURLException e) {
            throw new BusinessException("请输入正确的URL");
        }

        // computeIfAbsent hands every concurrent caller with the same base URL the same object, so
        // the provider lookup below cannot race with a parallel save that would create a second
        // provider for that address.
        Object lock = BASE_URL_LOCKS.computeIfAbsent(req.getBaseUrl(), k -> new Object());
        synchronized (lock) {
            try {
                String baseUrl = null;
                String apikey = null;
                ModelSquareServiceEntity serviceEntity;
                // For an update, the stored base URL and key are remembered so that unchanged
                // values skip the provider search and the secret rewrite; for a new service both
                // stay null, so the search always runs and the key is always written.
                if (null != req.getId()) {
                    serviceEntity = modelSquareRepository.findOne(req.getId());
                    baseUrl = serviceEntity.getBaseUrl();
                    apikey = serviceEntity.getApikey();
                } else {
                    serviceEntity = new ModelSquareServiceEntity();
                    serviceEntity.setStatus(ModelSquareEnum.STATUS_ENABLE.getCode());
                }

                String providerName = serviceEntity.getProvider();
                // 检查provider是否可重用
                boolean providerUsed = false;
                // The gateway search runs only when the address is new or has changed; an
                // unchanged address keeps the entity's current provider.
                if (!req.getBaseUrl().equals(baseUrl)) {
                    boolean providerExist = false;
                    List<LlmProvider> providers = HigressUtils.llmProviders();
                    for (LlmProvider provider : providers) {
                        // A gateway provider is matched by its openaiCustomUrl raw config, so an
                        // existing provider for the same address is reused under its own name, for
                        // example "xyz" when it already points at the requested URL.
                        Object customUrl = provider.getRawConfigs().get("openaiCustomUrl");
                        if (req.getBaseUrl().equals(customUrl)) {
                            providerName = provider.getName();
                            providerExist = true;
                            break;
                        }
                    }
                    // 如果Higress中不存在同地址的provider，检查当前provider是否被其他路由使用
                    if (!providerExist && null != providerName) {
                        // Reached only when no provider matches the new address and the entity
                        // already has one; that provider may be repointed only if no route other
                        // than this service's own still lists it as an upstream.
                        List<AiRoute> routes = HigressUtils.aiRoutes();
                        for (AiRoute route : routes) {
                            // The service's own route is skipped, since repointing its provider is
                            // what this update intends.
                            if (route.getName().equals(serviceEntity.getRoute())) {
                                continue;
                            }
                            List<AiUpstream> upstreams = route.getUpstreams();
                            for (AiUpstream upstream : upstreams) {
                                if (upstream.getProvider().equals(providerName)) {
                                    providerUsed = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // provider不可复用，需要新建，或者模型服务变更，那么就重新创建一个provider
                if (StringUtils.isEmpty(providerName) || providerUsed) {
                    // A fresh random eight-character lowercase name; clearing apikey forces the
                    // request's key to be written as the new provider's secret below.
                    providerName = RandomStringUtils.randomAlphanumeric(8).toLowerCase();
                    apikey = null;
                }

                // 新建或者api-key变更
                if (!req.getApikey().equals(apikey)) {
                    // The secret is written only when the request's key differs from the known
                    // one, so an update that keeps the key and the provider leaves the gateway
                    // secret untouched.
                    serviceEntity.setApikey(req.getApikey());
                    HigressUtils.setSecret(providerName, req.getApikey());
                }
                // The third argument is true only when a previously stored key is still in effect,
                // that is, the entity had a key and the provider was not replaced.
                HigressUtils.setProvider(providerName, req.getBaseUrl(), StringUtils.isNotBlank(apikey));
                serviceEntity.setProvider(providerName);

                // An existing route name is kept so callers' gateway paths stay stable; only a
                // service without a route gets a random name.
                String routerName = StringUtils.isEmpty(serviceEntity.getRoute()) ? RandomStringUtils.randomAlphanumeric(8).toLowerCase() : serviceEntity.getRoute();
                HigressUtils.setRoute(providerName, routerName, req.getTokens());
                serviceEntity.setRoute(routerName);

                // Runs after the gateway setup, so request fields with matching names overwrite
                // the entity's, including the key and base URL.
                BeanUtils.copyProperties(req, serviceEntity);

                // Only labels that exist and are enabled are attached; unknown or disabled ids in
                // the request are dropped silently.
                List<LabelEntity> labels = labelEntityRepository.findByStatusAndIdIn(LabelEnum.STATUS_FLAG_ENABLED.getCode(), req.getLabels());
                if (null != req.getId()) {
                    // On update the managed collection is cleared and refilled in place before the
                    // list is set.
                    serviceEntity.getLabels().clear();
                    serviceEntity.getLabels().addAll(labels);
                }
                serviceEntity.setLabels(labels);

                serviceEntity.setDomainId(ShiroUtils.getDomain());
                modelSquareRepository.save(serviceEntity);
            } finally {
                // The two-argument remove deletes the entry only while it still maps to this lock
                // object, so a newer lock for the same URL is never removed by an older call.
                BASE_URL_LOCKS.remove(req.getBaseUrl(), lock);
            }

        }
    }

    /**
     * Builds list rows from the shared query; modelType is the name of the first enabled level-3
     * label and stays unset when there is none.
     */
    @Override
    @Transactional(readOnly = true)
    public PageVo<ModelSquareServiceEntityVo> selectAll(ModelSquareServiceQuery req) {
        Page<ModelSquareServiceEntity> page = query(req);

        List<ModelSquareServiceEntityVo> list = new ArrayList<>(page.getSize());
        for (ModelSquareServiceEntity entity : page) {
            ModelSquareServiceEntityVo vo = new ModelSquareServiceEntityVo();
            BeanUtils.copyProperties(entity, vo);
            entity.getLabels().stream()
                    .filter(label -> label.getStatus() == LabelEnum.STATUS_FLAG_ENABLED.getCode() && label.getLabelLevel() == 3)
                    .findFirst()
                    .ifPresent(label -> vo.setModelType(label.getLabelName()));
            // The release time shown is the record's creation time.
            vo.setReleaseTime(entity.getCreateTime());
            list.add(vo);
        }

        PageVo<ModelSquareServiceEntityVo> pageVo = new PageVo<>();
        pageVo.setList(list);
        pageVo.setPages(page.getTotalPages());
        pageVo.setTotal(page.getTotalElements());
        return pageVo;
    }

    /**
     * Deleted records and records of other domains are always excluded; every other filter applies
     * only when its request field is set, and all filters are combined with AND.
     */
    private Page<ModelSquareServiceEntity> query(ModelSquareServiceQuery req) {
        Specification<ModelSquareServiceEntity> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            predicates.add(cb.equal(root.get("delFlag"), CommonEnum.NORMAL.getCode()));
            predicates.add(cb.equal(root.get("domainId"), ShiroUtils.getDomain()));

            if (null != req.getStatus()) {
                predicates.add(cb.equal(root.get("status"), req.getStatus()));
            }

            if (StringUtils.isNotBlank(req.getModelName())) {
                predicates.add(cb.equal(root.get("modelName"), req.getModelName()));
            }

            // Joining labels matches a service that has any of the given labels; a service
            // matching several of them can appear once per matching label.
            if (CollectionUtils.isNotEmpty(req.getLabelIds())) {
                predicates.add(root.join("labels").get("id").in(req.getLabelIds()));
            }

            // 参数量范围过滤
            if (req.getParamBegin() != null) {
                // The range filter compares the request's begin with the stored paramBegin and the
                // request's end with the stored paramEnd, so a service passes only if its whole
                // range lies inside the requested one.
                predicates.add(cb.ge(root.get("paramBegin"), req.getParamBegin()));
            }
            if (req.getParamEnd() != null) {
                predicates.add(cb.le(root.get("paramEnd"), req.getParamEnd()));
            }

            // 关键词模糊搜索（支持服务名称或模型名称）
            if (StringUtils.isNotBlank(req.getSearch())) {
                // The keyword matches as a substring of either the service name or the model name.
                predicates.add(cb.or(
                        cb.like(root.get("name"), "%" + req.getSearch() + "%"),
                        cb.like(root.get("modelName"), "%" + req.getSearch() + "%")
                ));
            }

            return cb.and(predicates.toArray(new Predicate[0]));
        };

        // pageNum is 1-based in the request and converted to Spring's 0-based index, so pageNum 1
        // returns the newest records first by createTime.
        PageRequest pageRequest = PageRequest.of(req.getPageNum().intValue() - 1, req.getPageSize(), Sort.Direction.DESC, new String[]{"createTime"});
        return modelSquareRepository.findAll(spec, pageRequest);
    }

    /**
     * Switches the gateway route first and then the status; with no explicit save, the change to
     * the managed entity is written when the transaction commits, and a failing gateway call
     * leaves the status as it was.
     */
    @Override
    @Transactional
    public void toggleStatus(String serviceId) {
        ModelSquareServiceEntity serviceEntity = modelSquareRepository.findOne(serviceId);
        if (serviceEntity.getStatus() == ModelSquareEnum.STATUS_ENABLE.getCode()) {
            HigressUtils.disableRoute(serviceEntity.getRoute());
            serviceEntity.setStatus(ModelSquareEnum.STATUS_DISABLE.getCode());
        }else{
            HigressUtils.enableRoute(serviceEntity.getRoute());
            serviceEntity.setStatus(ModelSquareEnum.STATUS_ENABLE.getCode());
        }
    }

    /**
     * Returns what a client needs to call the service: the full chat-completions URL on the
     * gateway, the model name and an API key.
     */
    @Override
    public ModelServiceRequestInfoResponse getModelServiceRequestInfo(String serviceId, Boolean mgr) {
        ModelSquareServiceEntity entity = modelSquareRepository.findOne(serviceId);
        if (null == entity) {
            throw new BusinessException("服务不可用");
        }

        AiRoute route = HigressUtils.aiRoute(entity.getRoute());
        if (null == route) {
            throw new BusinessException("服务不可用");
        }

        ModelServiceRequestInfoResponse res = new ModelServiceRequestInfoResponse();
        // The URL is the gateway base plus the route's path match value plus the OpenAI-style
        // path, for example base + "/abc" + "/v1/chat/completions".
        res.setUrl(HigressUtils.gatewayUrl() + route.getPathPredicate().getMatchValue() + "/v1/chat/completions");
        res.setModel(entity.getModelName());

        // Managers get the first value of the first credential of the "admin-quota" gateway
        // consumer.
        if (mgr) {
            Consumer consumer = HigressUtils.consumer("admin-quota");
            res.setApiKey((String) ((KeyAuthCredential) consumer.getCredentials().get(0)).getValues().get(0));
        } else {
            // Other users get their first non-deleted key in the current domain; if they have
            // none, one named "默认密钥" is created on first request.
            UserApikey userApikey = userApikeyRepository.findFirstByUserIdAndDomainIdAndDelFlag(ShiroUtils.getUserId(), ShiroUtils.getDomain(), CommonEnum.NORMAL.getCode());
            String apikey;
            if (null == userApikey) {
                apikey = userApikeyService.createApiKey("默认密钥");
            } else {
                apikey = userApikey.getApikey();
            }
            res.setApiKey(apikey);
        }
        return res;
    }

    /**
     * Fills a detail view; labels are resolved into their hierarchy only when the service has any,
     * otherwise the labels field stays unset.
     */
    @Override
    public SquareServiceDetailResponse serviceDetail(String serviceId, Boolean isMgr) {
        SquareServiceDetailResponse response = new SquareServiceDetailResponse();
        ModelSquareServiceEntity serviceEntity = modelSquareRepository.findOne(serviceId);

        List<LabelEntity> list = serviceEntity.getLabels();
        if (!CollectionUtils.isEmpty(list)) {
            List<String> selectedIds = list.stream().map(StringBaseEntity::getId).collect(Collectors.toList());
            LabelListResponseVo labels = labelService.getSelectedLabelsHierarchy(selectedIds);
            response.setLabels(labels);
        }

        // Spring's copyProperties skips properties whose types are not assignable, so the entity's
        // label list does not replace the label hierarchy set above.
        BeanUtils.copyProperties(serviceEntity, response);

        if (!isMgr) {
            // Remaining token quota is looked up only for ordinary users, keyed by username and
            // this service's route.
            Long tokenFree = HigressUtils.queryTokenQuota(ShiroUtils.getUsername(), serviceEntity.getRoute());
            response.setTokenFree(tokenFree);
        }

        return response;
    }

    /**
     * Like selectAll, but each row also gets a download count taken from fetch statistics of its
     * linked GitLab project.
     */
    @Override
    public PageVo<ModelSquareServiceEntityVo> serviceSearchList(ModelSquareServiceQuery query) {
        Page<ModelSquareServiceEntity> page = query(query);

        // An empty page returns a bare PageVo with no list, pages or total set.
        if (!page.hasContent()) {
            return new PageVo<>();
        }

        // One GitLab client is fetched once and reused for every row of the page.
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi();
        List<ModelSquareServiceEntityVo> list = new ArrayList<>(page.getSize());
        for (ModelSquareServiceEntity entity : page) {
            ModelSquareServiceEntityVo vo = new ModelSquareServiceEntityVo();
            BeanUtils.copyProperties(entity, vo);
            entity.getLabels().stream()
                    .filter(label -> label.getStatus() == LabelEnum.STATUS_FLAG_ENABLED.getCode() && label.getLabelLevel() == 3)
                    .findFirst()
                    .ifPresent(label -> vo.setModelType(label.getLabelName()));
            vo.setReleaseTime(entity.getCreateTime());
            // Rows without a linked project id keep their download count unset rather than 0.
            if (StringUtils.isNotBlank(vo.getGitlabProjectId())) {
                try {
                    GitlabProjectEntity project = gitlabProjectRepository.findOne(vo.getGitlabProjectId());
                    // The continue skips the shared add at the end of the loop, so the row is
                    // added here, with a count of 0 when the linked project record is missing.
                    if (project == null) {
                        vo.setDownloadCount(0);
                        list.add(vo);
                        continue;
                    }
                    ProjectFetches statistics = gitlabApiService.getStatistics(project.getGitlabProjectId(), gitLabApi);
                    vo.setDownloadCount(statistics.getFetches().getTotal());
                } catch (GitLabApiException e) {
                    // A failed GitLab statistics call sets the count to 0 instead of failing the
                    // whole list.
                    vo.setDownloadCount(0);
                }
            }
            list.add(vo);
        }
        PageVo<ModelSquareServiceEntityVo> response = new PageVo<>();
        response.setPages(page.getTotalPages());
        response.setTotal(page.getTotalElements());
        response.setList(list);

        return response;
    }

    /**
     * Every failure comes back as a text message instead of an exception, the rejected-URL case
     * included, because the BusinessException thrown below is caught by the outer catch.
     */
    @Override
    public String chat(ChatCompletionRequest request) {
        try {
            // The request's URL and bearer key are supplied by the caller, so the target is
            // checked against the gateway address before anything is sent.
            if (!isGatewayUrl(request.getUrl())) {
                throw new BusinessException("请求地址无效");
            }
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
            headers.set("Authorization", "Bearer " + request.getApiKey());

            HttpEntity<ChatCompletionRequest> requestEntity = new HttpEntity<>(request, headers);

            ResponseEntity<String> responseEntity = restTemplate.exchange(
                    request.getUrl(),
                    HttpMethod.POST,
                    requestEntity,
                    String.class
            );

            // RestTemplate's default error handler throws on 4xx and 5xx, so this branch mainly
            // sees other non-200 codes; those thrown errors reach the catch below instead.
            if (responseEntity.getStatusCode() == HttpStatus.OK) {
                return responseEntity.getBody();
            } else {
                log.error("模型服务请求失败，状态码：{" + responseEntity.getStatusCode() + "}");
                return "模型服务请求失败：" + responseEntity.getStatusCode();
            }
        } catch (Exception e) {
            // The exception's message is also returned to the caller as the reply text.
            log.error("模型对话请求异常：", e);
            return "模型对话请求异常：" + e.getMessage();
        }
    }

    /**
     * Relays the upstream SSE stream to the writer as it arrives, flushing after each event so the
     * client sees tokens right away.
     */
    @Override
    public void streamChat(ChatCompletionRequest request, PrintWriter writer) {
        try {
            if (!isGatewayUrl(request.getUrl())) {
                throw new BusinessException("请求地址无效");
            }
            restTemplate.execute(
                    request.getUrl(),
                    HttpMethod.POST,
                    clientHttpRequest -> {
                        HttpHeaders headers = clientHttpRequest.getHeaders();
                        headers.setContentType(MediaType.APPLICATION_JSON);
                        headers.setAccept(Collections.singletonList(MediaType.TEXT_EVENT_STREAM));
                        headers.set("Authorization", "Bearer " + request.getApiKey());

                        objectMapper.writeValue(clientHttpRequest.getBody(), request);
                    },
                    clientHttpResponse -> {
                        // The body is read as UTF-8 lines; each upstream SSE field arrives as one
                        // line.
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(clientHttpResponse.getBody(), StandardCharsets.UTF_8)
                        );

                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Only "data: " lines are forwarded; blank separators and any other
                            // SSE fields are dropped, and each forwarded line is followed by a
                            // blank line to rebuild the event frame.
                            if (line.startsWith("data: ")) {
                                String data = line.substring(6);
                                // The "[DONE]" marker is passed on and ends reading, so anything
                                // the upstream sends after it is ignored.
                                if ("[DONE]".equals(data)) {
                                    writer.write("data: [DONE]\n\n");
                                    writer.flush();
                                    break;
                                } else {
                                    // 转发原始SSE数据
                                    writer.write(line + "\n\n");
                                    writer.flush();
                                }
                            }
                        }
                        // Nothing needs to be returned, because all output has already gone to the
                        // writer.
                        return null;
                    }
            );
        } catch (Exception e) {
            log.error("流式对话请求异常：", e);
            // Errors, including a rejected URL, reach the client as one final SSE data event that
            // carries the exception message.
            writer.write("data: {\"error\": \"" + e.getMessage() + "\"}\n\n");
            writer.flush();
        }
    }

    /**
     * A URL is accepted only if its protocol, host and effective port match the gateway's and it
     * carries no user info; blank or malformed URLs are rejected.
     */
    private static boolean isGatewayUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        try {
            URL target = new URL(url);
            URL gateway = new URL(HigressUtils.gatewayUrl());
            int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
            int gatewayPort = gateway.getPort() == -1 ? gateway.getDefaultPort() : gateway.getPort();
            return target.getProtocol().equalsIgnoreCase(gateway.getProtocol())
                    && target.getHost().equalsIgnoreCase(gateway.getHost())
                    && targetPort == gatewayPort
                    && target.getUserInfo() == null;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Returns Prometheus range-query results of input and output token counts for one service,
     * summed per consumer; an empty range fails before any lookup.
     */
    @Override
    public JSONArray tokenStatistic(String serviceId, Long startTime, Long endTime, Integer pixelWidth, String userId) {
        long duration = endTime - startTime;
        if (duration <= 0) {
            throw new BusinessException("起始时间不能晚于终止时间");
        }
        ModelSquareServiceEntity serviceEntity = modelSquareRepository.findOne(serviceId);
        if (serviceEntity == null) {
            throw new BusinessException("模型服务不存在");
        }

        String query;
        if (StringUtils.isNotBlank(userId)) {
            // 转义标签值中的反斜杠和引号，避免改写查询条件
            String escapedUserId = userId.replace("\\", "\\\\").replace("\"", "\\\"");
            // The user-specific query adds an ai_consumer match; both variants select the route
            // label "ai-route-" + route + ".internal".
            query = "sum({__name__=~\"route_upstream_model_consumer_metric_(input|output)_token\",ai_consumer=\""
                    + escapedUserId + "\",ai_route=\"ai-route-" + serviceEntity.getRoute() + ".internal\"})by(ai_consumer)";
        } else {
            query = "sum({__name__=~\"route_upstream_model_consumer_metric_(input|output)_token\",ai_route=\"ai-route-" 
                    + serviceEntity.getRoute() + ".internal\"})by(ai_consumer)";
        }
        // The step uses a 1-second scrape interval with no minute alignment; for a 3600-second
        // range at 1000 pixels it comes out as 4.
        long step = calculateOptimalStep(1, duration, pixelWidth, false);
        // The query is appended to the URL as it is, with no URL encoding.
        String url = HigressUtils.prometheusUrl() + "/query_range?" +
                "query=" + query +
                "&start=" + startTime +
                "&end=" + endTime +
                "&step=" + step;


        JSONObject jsonObject;
        try {
            // Any HTTP or parse failure lands in the catch and surfaces as a BusinessException.
            jsonObject = JSON.parseObject(HttpUtil.get(url));
            if ("success".equals(jsonObject.getString("status"))) {
                // Only the result array is returned; a non-success status gives null rather than
                // an error.
                return jsonObject.getJSONObject("data").getJSONArray("result");
            } else {
                log.warn("get [" + serviceEntity.getName() + "] token statistic failed, status " + jsonObject.getString("status"));
                return null;
            }
        } catch (Exception e) {
            log.error("[" + serviceEntity.getName() + "] token statistic failed: ", e);
            throw new BusinessException("token消耗数据查询失败");
        }
    }

    /**
     * 动态计算查询step参数（确保整数秒）
     *
     * @param scrapeInterval      采集间隔（秒）
     * @param queryDuration       查询时间范围（秒）
     * @param grafanaPixelWidth   Grafana 可视区域像素宽度
     * @param enableMinuteRound   是否启用分钟级对齐（默认 true）
     */
    public static long calculateOptimalStep(
            long scrapeInterval,
            long queryDuration,
            Integer grafanaPixelWidth,
            Boolean enableMinuteRound
    ) {
        // A null or non-positive width falls back to 1000 pixels, and a null rounding flag means
        // minute alignment is on.
        int pixelWidth = (grafanaPixelWidth != null && grafanaPixelWidth > 0) ? grafanaPixelWidth : 1000;
        boolean isMinuteRound = (enableMinuteRound == null) || enableMinuteRound;

        if (scrapeInterval <= 0) {
            throw new IllegalArgumentException("采集间隔（scrapeInterval）必须大于 0 秒");
        }
        if (queryDuration <= 0) {
            throw new IllegalArgumentException("查询时间范围（queryDuration）必须大于 0 秒");
        }

        // 计算理想步长
        BigDecimal idealStep = new BigDecimal(queryDuration)
                .divide(new BigDecimal(pixelWidth), 2, RoundingMode.HALF_UP);

        // 向上取整到采集间隔的倍数
        BigDecimal scrapeMultiple = idealStep.divide(new BigDecimal(scrapeInterval), 0, RoundingMode.CEILING);
        // The ideal step is the range divided by the width, kept to two decimals, then rounded up
        // to a whole multiple of the scrape interval: 3600 / 1000 = 3.60, and with an interval of
        // 1 that gives 4.
        BigDecimal baseStep = scrapeMultiple.multiply(new BigDecimal(scrapeInterval));

        // 可选：分钟级对齐（确保为 60 的倍数）
        if (isMinuteRound) {
            // With alignment on, the step is rounded up to a multiple of 60, so 4 becomes 60 and
            // 61 becomes 120.
            BigDecimal minuteMultiple = baseStep.divide(new BigDecimal(60), 0, RoundingMode.CEILING);
            baseStep = minuteMultiple.multiply(new BigDecimal(60));
        }

        // baseStep is already a whole number here, so longValue drops nothing.
        long finalStep = baseStep.longValue();

        // 确保 step ≥ scrapeInterval
        finalStep = Math.max(finalStep, scrapeInterval);

        // The max against scrapeInterval keeps the step from ever falling below the scrape
        // interval.
        return finalStep;
    }
}
