/*
 * Keeps MCP server records in the database in step with MCP servers on a Higress gateway, and
 * reads request logs from a Loki endpoint for statistics and audit lists. Creating or updating
 * checks that the name is unique in the caller's domain, registers the service source and MCP
 * server on the gateway with a consumer list, then saves the entity; delete and toggle change the
 * gateway first and then the entity. Lookups by id are scoped to ShiroUtils.getDomain(). Log
 * queries select the route "mcp-server-<mcpName>.internal", so the stored mcpName links each
 * record to its gateway route and its log lines.
 */
package com.lannetra.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.higress.sdk.model.ServiceSource;
import com.alibaba.higress.sdk.model.consumer.Consumer;
import com.alibaba.higress.sdk.model.consumer.KeyAuthCredential;
import com.alibaba.higress.sdk.model.mcp.McpServer;
import com.google.common.collect.Lists;
import com.lannetra.server.common.HttpUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.McpEntityRepository;
import com.lannetra.server.entity.McpEntity;
import com.lannetra.server.enums.CommonEnum;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.factory.HigressUtils;
import com.lannetra.server.request.McpAuditResponse;
import com.lannetra.server.request.McpCreateRequest;
import com.lannetra.server.request.McpDetailResponse;
import com.lannetra.server.request.SearchRequest;
import com.lannetra.server.service.McpService;
import com.lannetra.server.service.UserApikeyService;
import com.sun.jndi.toolkit.url.Uri;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;
import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class McpServiceImpl implements McpService {

    private static final Logger log = LoggerFactory.getLogger(McpServiceImpl.class);

    @Resource
    private McpEntityRepository mcpEntityRepository;

    @Resource
    private MessageUtil messageUtil;

    /**
     * Used only to create an API key for the current user when the gateway has no consumer under
     * that username yet.
     */
    @Resource
    private UserApikeyService userApikeyService;


    /**
     * Rolls back on any exception, and every failure after the name check reaches the caller as a
     * BusinessException.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void createOrUpdateMcp(McpCreateRequest req, Long userId) {
        // A new record (no id) is compared with all live names in the domain; an update leaves out
        // its own id so that it can keep its current name.
        Integer count;
        if (StringUtils.isEmpty(req.getId())) {
            count = mcpEntityRepository.countByNameAndDelFlagAndDomainId(req.getName(), CommonEnum.NORMAL.getCode(), ShiroUtils.getDomain());
        } else {
            count = mcpEntityRepository.countByNameAndDelFlagAndDomainIdAndIdNot(req.getName(), CommonEnum.NORMAL.getCode(), ShiroUtils.getDomain(), req.getId());
        }
        if (count > 0) {
            throw new BusinessException(messageUtil.getMessage("msg.name.used", new String[]{req.getName()}));
        }
        // Everything from here on, including the unauthorized check below, is caught at the end
        // and rethrown with the create-error message.
        try {
            Uri uri = new Uri(req.getUrl());
            ServiceSource serviceSource = HigressUtils.createOrUpdateServiceSource(uri);

            // New records get a random 12-character lowercase alphanumeric gateway name;
            // mcpUseAudit relies on this length when it parses route names.
            String name = RandomStringUtils.randomAlphanumeric(12).toLowerCase();
            McpEntity mcpEntity;
            if (StringUtils.isNotEmpty(req.getId())) {
                mcpEntity = mcpEntityRepository.findOne(req.getId());
                // A record from another domain is rejected the same way as a missing one, so
                // callers cannot tell the two cases apart.
                if (mcpEntity == null || !Objects.equals(mcpEntity.getDomainId(), ShiroUtils.getDomain())) {
                    throw new BusinessException(messageUtil.getMessage("msg.account.unauthorized"));
                }
                checkOwnership(userId, mcpEntity);
                // On update, the name of the existing gateway server is kept so that its route and
                // log history stay the same; a fresh random name is used only when the gateway no
                // longer has that server.
                McpServer mcpServer = HigressUtils.mcpServer(mcpEntity.getMcpName());
                if (mcpServer != null) {
                    name = mcpServer.getName();
                }
            } else {
                mcpEntity = new McpEntity();
            }
            List<Consumer> consumers;
            // With a user id, access is limited to that user's consumer plus the "admin-quota"
            // consumer. With a null user id, every consumer on the gateway is granted access.
            if (null != userId) {
                Consumer consumer1 = HigressUtils.consumer(ShiroUtils.getUsername());
                // The key is created with the label "默认密钥", and the consumer is then fetched again
                // so that the list holds the new consumer.
                if (null == consumer1) {
                    userApikeyService.createApiKey("默认密钥");
                    consumer1 = HigressUtils.consumer(ShiroUtils.getUsername());
                }
                Consumer consumer2 = HigressUtils.consumer("admin-quota");
                consumers = Lists.newArrayList(consumer1, consumer2);
            } else {
                consumers = HigressUtils.consumers();
            }
            // The gateway is updated before the entity is saved, so a gateway failure stops the
            // method before the database is touched.
            HigressUtils.createOrUpdateMcp(req, name, uri, consumers, serviceSource);
            // Request properties are copied first; the fields set after this line overwrite
            // whatever the request carried for them.
            BeanUtils.copyProperties(req, mcpEntity);
            mcpEntity.setMcpName(name);
            mcpEntity.setDelFlag(CommonEnum.NORMAL.getCode());
            mcpEntity.setUserId(userId);
            mcpEntity.setStatus(CommonEnum.STATUS_ENABLE.getCode());
            mcpEntity.setDomainId(ShiroUtils.getDomain());
            mcpEntityRepository.save(mcpEntity);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new BusinessException(messageUtil.getMessage("msg.mcp.create.error"));
        }
    }

    /**
     * Returns live records in the caller's domain, newest first; a non-null userId limits the
     * results to that user's records.
     */
    @Override
    public Page<McpEntity> listMcp(SearchRequest req, Long userId) {
        Specification<McpEntity> specification = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("delFlag"), CommonEnum.NORMAL.getCode()));
            predicates.add(cb.equal(root.get("domainId"), ShiroUtils.getDomain()));
            if (req.getStatus() != null) {
                predicates.add(cb.equal(root.get("status"), req.getStatus()));
            }
            if (StringUtils.isNotBlank(req.getSearch())) {
                // The search text is wrapped in % for a contains match, so any % or _ inside it
                // also acts as a wildcard.
                predicates.add(cb.like(root.get("name"), "%" + req.getSearch() + "%")); // 根据 name 搜索
            }
            if (userId != null) {
                predicates.add(cb.equal(root.get("userId"), userId));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        // pageNum is 1-based, while PageRequest pages start at 0: pageNum 1 with pageSize 10
        // returns rows 0 to 9.
        PageRequest pagerRequest = PageRequest.of(req.getPageNum() - 1, req.getPageSize(), Sort.Direction.DESC, "createTime");
        return mcpEntityRepository.findAll(specification, pagerRequest);
    }

    /**
     * Same filters as the userId overload, except that records are split by owner: isUser true
     * returns records that have any userId, false returns records whose userId is null.
     */
    @Override
    public Page<McpEntity> listMcp(SearchRequest req, Boolean isUser) {
        Specification<McpEntity> specification = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("delFlag"), CommonEnum.NORMAL.getCode()));
            predicates.add(cb.equal(root.get("domainId"), ShiroUtils.getDomain()));
            if (req.getStatus() != null) {
                predicates.add(cb.equal(root.get("status"), req.getStatus()));
            }
            if (StringUtils.isNotBlank(req.getSearch())) {
                predicates.add(cb.like(root.get("name"), "%" + req.getSearch() + "%")); // 根据 name 搜索
            }
            if (isUser) {
                predicates.add(cb.isNotNull(root.get("userId")));
            } else {
                predicates.add(cb.isNull(root.get("userId")));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        PageRequest pagerRequest = PageRequest.of(req.getPageNum() - 1, req.getPageSize(), Sort.Direction.DESC, "createTime");
        return mcpEntityRepository.findAll(specification, pagerRequest);
    }

    /**
     * Soft delete: the gateway server is removed, and delFlag is changed on the entity loaded in
     * this transaction, which JPA writes at commit without an explicit save.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteMcp(String id, Long userId) {
        // A missing id or a record from another domain returns quietly, with no error.
        McpEntity mcpEntity = mcpEntityRepository.findOne(id);
        if (mcpEntity == null || !Objects.equals(mcpEntity.getDomainId(), ShiroUtils.getDomain())) {
            return;
        }
        this.checkOwnership(userId, mcpEntity);
        HigressUtils.deleteMcpServer(mcpEntity.getMcpName());
        mcpEntity.setDelFlag(CommonEnum.DELETED.getCode());
    }

    /**
     * Any status other than enabled counts as disabled, so toggling such a record enables it.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void toggleMcp(String id, Long userId) {
        McpEntity mcpEntity = mcpEntityRepository.findOne(id);
        if (mcpEntity == null || !Objects.equals(mcpEntity.getDomainId(), ShiroUtils.getDomain())) {
            return;
        }
        this.checkOwnership(userId, mcpEntity);
        if (CommonEnum.STATUS_ENABLE.getCode().equals(mcpEntity.getStatus())) {
            HigressUtils.disableMcpServer(mcpEntity.getMcpName());
            mcpEntity.setStatus(CommonEnum.STATUS_DISABLE.getCode());
        } else {
            HigressUtils.enableMcpServer(mcpEntity.getMcpName());
            mcpEntity.setStatus(CommonEnum.STATUS_ENABLE.getCode());
        }
        mcpEntityRepository.save(mcpEntity);
    }

    /**
     * More lenient than checkOwnership: a call passes when the caller's userId is null or when the
     * record has no owner, and is refused only when both ids are set and differ.
     */
    private void checkPermission(Long userId, McpEntity mcpEntity) {
        if (null != userId && mcpEntity.getUserId() != null) {
            if (!mcpEntity.getUserId().equals(userId)) {
                throw new BusinessException(messageUtil.getMessage("msg.account.unauthorized"));
            }
        }
    }

    /**
     * A non-null userId must equal the record's owner, so a user cannot change a record whose
     * userId is null; a null userId always passes.
     */
    private void checkOwnership(Long userId, McpEntity mcpEntity) {
        if (null != userId && (mcpEntity == null || !userId.equals(mcpEntity.getUserId()))) {
            throw new BusinessException(messageUtil.getMessage("msg.account.unauthorized"));
        }
    }

    /**
     * Builds the detail from three independent remote calls, each in its own try block; a failed
     * call is logged and only leaves its fields unset.
     */
    @Override
    @Transactional
    public McpDetailResponse getMcpDetail(String id, Long userId) {
        McpEntity mcpEntity = mcpEntityRepository.findOne(id);
        if (mcpEntity == null || !Objects.equals(mcpEntity.getDomainId(), ShiroUtils.getDomain())) {
            return null;
        }
        this.checkPermission(userId, mcpEntity);
        McpDetailResponse response = new McpDetailResponse();
        BeanUtils.copyProperties(mcpEntity, response);
        try {
            // Counts POST log lines on this server's route over the last day, grouped by
            // response_code.
            String query = HigressUtils.lokiUrl() + "/query?query=sum by (response_code) (count_over_time({route_name=\"mcp-server-" + mcpEntity.getMcpName() + ".internal\",method=\"POST\"}[1d]))";
            JSONObject jsonObject = JSON.parseObject(HttpUtil.get(query));
            if ("success".equals(jsonObject.getString("status"))) {
                JSONArray results = jsonObject.getJSONObject("data").getJSONArray("result");
                Map<String, Integer> map = new HashMap<>();
                for (Object result : results) {
                    JSONObject res = (JSONObject) result;
                    String code = res.getJSONObject("metric").getString("response_code");
                    // Each Loki value is a pair of [timestamp, sample], and the sample is read
                    // from index 1.
                    Integer value = Integer.parseInt(res.getJSONArray("value").getString(1));
                    map.compute(code, (k, v) -> v == null ? value : v + value);
                }
                // Example: series 200 with 5 and 500 with 2 give rqTotal "7" and rqSuccessTotal
                // "5". If no 200 series comes back, map.get returns null and String.valueOf turns
                // it into the text "null".
                response.setRqTotal(String.valueOf(map.values().stream().mapToInt(Integer::intValue).sum()));
                response.setRqSuccessTotal(String.valueOf(map.get("200")));
            }
        } catch (Exception e) {
            log.error("mcp detail get loki error:{}", mcpEntity.getName(), e);
        }
        try {
            // Averages the duration field parsed from the JSON log lines over one day; if several
            // series come back, the value of the last one is kept.
            String query = HigressUtils.lokiUrl() + "/query?query=avg_over_time({route_name=\"mcp-server-" + mcpEntity.getMcpName() + ".internal\",method=\"POST\"} | json | unwrap duration [1d]) by (route_name)";
            JSONObject jsonObject = JSON.parseObject(HttpUtil.get(query));
            if ("success".equals(jsonObject.getString("status"))) {
                JSONArray results = jsonObject.getJSONObject("data").getJSONArray("result");
                for (Object result : results) {
                    JSONObject res = (JSONObject) result;
                    response.setRqTimeAvg(res.getJSONArray("value").getString(1));
                }
            }
        } catch (Exception e) {
            log.error("mcp detail get loki error:{}", mcpEntity.getName(), e);
        }
        // The gateway path is built from mcpName and is set on the response even when the tool
        // listing fails.
        String mcpUrl = HigressUtils.gatewayUrl() + "/mcp-servers/" + mcpEntity.getMcpName();
        try {
            Consumer consumer;
            if (null != userId) {
                consumer = HigressUtils.consumer(ShiroUtils.getUsername());
            } else {
                consumer = HigressUtils.consumer("admin-quota");
            }
            // Takes the first value of the first credential, cast to a key-auth credential, as the
            // bearer token; a user id selects the current user's consumer and a null one selects
            // "admin-quota".
            String token = (String) ((KeyAuthCredential) consumer.getCredentials().get(0)).getValues().get(0);
            // Asks the MCP server through the gateway for its tools and stores the JSON "result"
            // object as is.
            String res = HttpUtil.postJsonWithBearer(mcpUrl, token, "{\"method\": \"tools/list\"}");
            JSONObject tools = JSON.parseObject(res).getJSONObject("result");
            response.setTools(tools);
        } catch (Exception e) {
            log.error("mcp detail get tools/list error:{}", mcpEntity.getName(), e);
        }
        // Only a caller with a null user id gets the "admin-quota" key back in the response.
        if (null == userId) {
            Consumer consumer = HigressUtils.consumer("admin-quota");
            response.setApiKey((String) ((KeyAuthCredential) consumer.getCredentials().get(0)).getValues().get(0));
        }
        response.setMcpName(mcpEntity.getMcpName());
        response.setMcpUrl(mcpUrl);
        return response;
    }

    /**
     * Returns null for a missing record or one from another domain, and an empty or partial list
     * when a log query fails.
     */
    @Override
    @Transactional
    public List<McpAuditResponse> mcpSysAudit(String id, String username, Long start, Long end) {
        McpEntity mcpEntity = mcpEntityRepository.findOne(id);
        if (mcpEntity == null || !Objects.equals(mcpEntity.getDomainId(), ShiroUtils.getDomain())) {
            return null;
        }
        List<McpAuditResponse> response = new ArrayList<>();
        try {
            // Reads this server's POST lines between start and end in adaptive windows of at most
            // 100 entries, starting with a step of 600.
            List<JSONArray> arrays = paginateQueryRange("{route_name=\"mcp-server-" + mcpEntity.getMcpName() + ".internal\",method=\"POST\"}", start, end, 100, 600);
            for (JSONArray array : arrays) {
                for (int i = 0; i < array.size(); i++) {
                    // Each result entry is a log stream whose "values" holds [timestamp, line]
                    // pairs; each line is a JSON access log.
                    JSONArray jsonArray = array.getJSONObject(i).getJSONArray("values");
                    for (int j = 0; j < jsonArray.size(); j++) {
                        McpAuditResponse audit = new McpAuditResponse();
                        audit.setName(mcpEntity.getMcpName());
                        JSONArray value = jsonArray.getJSONArray(j);
                        JSONObject msgObj = JSON.parseObject(value.getString(1));
                        audit.setTime(msgObj.getString("start_time"));
                        audit.setIp(msgObj.getString("real_ip"));
                        try {
                            JSONObject aiLog = JSON.parseObject(msgObj.getString("ai_log"));
                            audit.setConsumer(aiLog.getString("consumer"));
                            // Request and response bodies are filled in only when no username
                            // filter is given or when it matches the consumer. Records for other
                            // consumers are still added, with only time, ip and consumer.
                            if (!StringUtils.isNotBlank(username) || username.equals(audit.getConsumer())) {
                                audit.setRequestContent(aiLog.getJSONObject("params").toJSONString());
                                audit.setResponseContent(aiLog.getJSONObject("results").toJSONString());
                            }
                        } catch (Exception e) {
                            // A line whose ai_log cannot be parsed is still added below, without
                            // consumer or bodies.
                            log.warn("json parse error: {}", msgObj.getString("ai_log"));
                        }
                        response.add(audit);
                    }
                }
            }
        } catch (Exception e) {
            log.error("get mcp detail get error:{}", mcpEntity.getName(), e);
        }
        return response;
    }

    /**
     * Walks from startTotal to endTotal in windows whose step grows or shrinks with how full each
     * answer is. Step, start and end share the same units, which the constants' comments describe
     * as seconds.
     */
    public List<JSONArray> paginateQueryRange(String labelQuery,
                                              long startTotal,
                                              long endTotal,
                                              int pageSize,
                                              long initTimeStep) throws IOException {
        List<JSONArray> allLogs = new ArrayList<>();
        long currentStart = startTotal;
        long currentTimeStep = initTimeStep;

        final long MAX_TIME_STEP = 3600; // 1小时
        final long MIN_TIME_STEP = 10;  // 10秒

        // The loop ends because each pass either moves currentStart forward or halves a step that
        // is still above MIN_TIME_STEP.
        while (currentStart < endTotal) {
            long currentEnd = Math.min(currentStart + currentTimeStep, endTotal);

            // 单次时间范围查询
            JSONArray array = querySingleTimeRange(labelQuery, currentStart, currentEnd, pageSize);

            // 处理当前页数据
            if (!array.isEmpty()) {
                // The array is added before any retry, so when the window shrinks it stays in the
                // list along with the results of the narrower windows that start at the same
                // point.
                allLogs.add(array);

                // 动态调整策略：数据太多则缩小窗口
                if (array.size() >= pageSize && currentTimeStep > MIN_TIME_STEP) {
                    // Example with step 600: each full answer halves it to 300, 150, 75, 37, 18
                    // and then 10. At 10 the condition no longer holds and the window moves on.
                    currentTimeStep = Math.max(currentTimeStep / 2, MIN_TIME_STEP);
                    continue; // 用更小的窗口重试当前时段
                }
            } else {
                // 动态调整策略：数据太少则放大窗口
                if (currentTimeStep < MAX_TIME_STEP) {
                    // Example: empty answers double 600 to 1200, then 2400, then the cap of 3600.
                    currentTimeStep = Math.min(currentTimeStep * 2, MAX_TIME_STEP);
                }
            }

            // 移动到下一个时间起点
            currentStart = currentEnd;
        }

        return allLogs;
    }

    /**
     * Runs one forward range query capped at limit entries. A non-success status or any error
     * gives an empty array, which the caller treats as an empty window.
     */
    private JSONArray querySingleTimeRange(
            String labelQuery,
            long start,
            long end,
            int limit) throws IOException {

        // 需要URL编码
        String encodedQuery = URLEncoder.encode(labelQuery, StandardCharsets.UTF_8.name());

        // The selector is encoded above because its braces, quotes and commas cannot go into the
        // query string as they are.
        String url = String.format(
                "%s/query_range?query=%s&start=%d&end=%d&limit=%d&direction=forward&step=1",
                HigressUtils.lokiUrl(), encodedQuery, start, end, limit
        );

        try {
            JSONObject responseJson = JSON.parseObject(HttpUtil.get(url));
            if ("success".equals(responseJson.getString("status"))) {
                return responseJson.getJSONObject("data").getJSONArray("result");
            }
        } catch (Exception e) {
            log.error("query log error:{}", url, e);
        }
        return new JSONArray();
    }

    /**
     * Lists POST calls across all MCP routes in one query of at most 1000 entries, with no domain
     * check; any failure returns what was collected so far.
     */
    @Override
    @Transactional
    public List<McpAuditResponse> mcpUseAudit(String username, Long start, Long end) {
        List<McpAuditResponse> response = new ArrayList<>();
        try {
            String query = HigressUtils.lokiUrl() + "/query_range?query={route_name=~\"mcp-server-.*\",method=\"POST\"}&limit=1000" + "&start=" + start + "&end=" + end;
            JSONObject jsonObject = JSON.parseObject(HttpUtil.get(query));
            if ("success".equals(jsonObject.getString("status"))) {
                JSONArray results = jsonObject.getJSONObject("data").getJSONArray("result");
                for (Object result : results) {
                    JSONObject res = (JSONObject) result;
                    JSONArray jsonArray = res.getJSONArray("values");
                    for (Object object : jsonArray) {
                        McpAuditResponse audit = new McpAuditResponse();
                        JSONArray value = (JSONArray) object;
                        JSONObject msgObj = JSON.parseObject(value.getString(1));
                        audit.setTime(msgObj.getString("start_time"));
                        audit.setIp(msgObj.getString("real_ip"));
                        // "mcp-server-" is 11 characters long, so substring(11, 23) takes the 12
                        // characters that follow it, matching the length of the names generated in
                        // createOrUpdateMcp.
                        List<McpEntity> mcpEntities = mcpEntityRepository.findByMcpName(msgObj.getString("route_name").substring(11, 23));
                        audit.setName(mcpEntities.get(0).getMcpName());
                        try {
                            JSONObject aiLog = JSON.parseObject(msgObj.getString("ai_log"));
                            audit.setConsumer(aiLog.getString("consumer"));
                            // Same consumer filter as mcpSysAudit: bodies are shown only when no
                            // username is given or when it matches the consumer.
                            if (!StringUtils.isNotBlank(username) || username.equals(audit.getConsumer())) {
                                audit.setRequestContent(aiLog.getJSONObject("params").toJSONString());
                                audit.setResponseContent(aiLog.getJSONObject("results").toJSONString());
                            }
                        } catch (Exception e) {
                            log.warn("json parse error: {}", msgObj.getString("ai_log"));
                        }
                        response.add(audit);
                    }
                }
            }
        } catch (Exception e) {
            log.error("mcp detail get prometheus error:{}", "mcpEntity.getName()", e);
        }
        return response;
    }

}
