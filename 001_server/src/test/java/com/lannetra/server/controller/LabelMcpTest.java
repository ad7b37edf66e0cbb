/*
 * Integration tests of the label, model-square and MCP controllers, which report success as code
 * 200. They use repository rows, the gateway's config maps in namespace "higress-system", and
 * calls made through the gateway. The label test saves a level-1 root directly and builds two more
 * levels under it through the controller. It then checks listing, the square's tree, duplicate
 * codes, disabling, editing, deleting and reuse of a code, and finally sets delFlag to 0 on the
 * root and all its descendants. The MCP tests create services through the controller, then read
 * the gateway's config and HigressUtils and the audit of calls within a window that starts before
 * creation. The token test publishes a model service, sends one chat through it, and polls the
 * token statistics until a series appears.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.dao.LabelEntityRepository;
import com.lannetra.server.dao.McpEntityRepository;
import com.lannetra.server.dao.ModelSquareRepository;
import com.lannetra.server.entity.LabelEntity;
import com.lannetra.server.entity.McpEntity;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.HigressUtils;
import com.lannetra.server.request.ChatCompletionRequest;
import com.lannetra.server.request.ChatMessage;
import com.lannetra.server.request.CreateLabelRequest;
import com.lannetra.server.request.DeleteLabelRequest;
import com.lannetra.server.request.LabelListParamRequest;
import com.lannetra.server.request.McpAuditResponse;
import com.lannetra.server.request.McpCreateRequest;
import com.lannetra.server.request.McpDetailResponse;
import com.lannetra.server.request.ModelServiceRequest;
import com.lannetra.server.request.SearchRequest;
import com.lannetra.server.request.TokenStatisticRequest;
import com.lannetra.server.request.UpdateLabelRequest;
import com.lannetra.server.request.UpdateLabelStatusRequest;
import com.lannetra.server.response.ModelServiceRequestInfoResponse;
import com.lannetra.server.vo.LabelEntityVo;
import com.lannetra.server.vo.LabelHierarchyVo;
import com.lannetra.server.vo.PageVo;
import com.sun.net.httpserver.HttpServer;

import io.kubernetes.client.openapi.models.V1ConfigMap;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Labels and MCP services of the management server. */
class LabelMcpTest extends ManagementTestBase {

    @Autowired
    private Mgr_LabelController labelController;
    @Autowired
    private Mgr_ModelSquareController modelSquareController;
    @Autowired
    private Mgr_McpController mcpController;
    @Autowired
    private LabelEntityRepository labelEntityRepository;
    @Autowired
    private McpEntityRepository mcpEntityRepository;
    @Autowired
    private ModelSquareRepository modelSquareRepository;

    /**
     * This returns "t3" plus 12 lowercase hex digits with no dash, e.g. "t30f3c9a127b4d". It is
     * used as label codes and MCP names, which also appear in URL paths and gateway keys.
     */
    private static String unique() {
        return "t3" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * Name, engine name and code are all the same string; only the model flag is set.
     */
    private CreateLabelRequest label(String code, String parentId) {
        CreateLabelRequest create = new CreateLabelRequest();
        create.setLabelName(code);
        create.setLabelEngineName(code);
        create.setLabelCode(code);
        create.setParentId(parentId);
        create.setModelFlag(1);
        create.setDatasetFlag(0);
        create.setSquareFlag(0);
        return create;
    }

    @SuppressWarnings("unchecked")
    private List<LabelEntityVo> list(LabelListParamRequest request) {
        // The list call's data is a map whose "list" entry holds the rows.
        return (List<LabelEntityVo>) ((Map<String, Object>) labelController.list(request).getData()).get("list");
    }

    /**
     * This filters by the level-1 ancestor's id and asks for page 1 of 10.
     */
    private LabelListParamRequest under(String maxLabelId) {
        LabelListParamRequest request = new LabelListParamRequest();
        request.setMaxLabelId(maxLabelId);
        request.setPageNum(1);
        request.setPageSize(10);
        return request;
    }

    @Test
    void labelsAreCreatedUnderTheirParentsListedEditedSwitchedAndDeleted() {
        // The root is saved directly at level 1 with status 1, so everything the test creates lies
        // under an id known here.
        LabelEntity level1 = new LabelEntity();
        level1.setLabelName(unique());
        level1.setLabelChineseName(level1.getLabelName());
        level1.setLabelCode(level1.getLabelName());
        level1.setLabelLevel(1);
        level1.setStatus(1);
        level1.setModelFlag(1);
        LabelEntity root = labelEntityRepository.save(level1);
        try {
            String childCode = unique();
            // The controller derives level 2 and the root's name as the child's top-level Chinese
            // name from the parent id.
            assertEquals(200, labelController.create(label(childCode, root.getId())).getCode());
            List<LabelEntityVo> listed = list(under(root.getId()));
            assertEquals(1, listed.size());
            LabelEntityVo child = listed.get(0);
            assertEquals(2, child.getLabelLevel());
            assertEquals(root.getLabelName(), child.getMaxLabelChineseName());
            String grandCode = unique();
            // For the grandchild, level is 3 and maxLabelId is the root, not its parent.
            assertEquals(200, labelController.create(label(grandCode, child.getId())).getCode());
            LabelEntity grand = labelEntityRepository.findAll().stream().filter(l -> grandCode.equals(l.getLabelCode())).findFirst().get();
            assertEquals(3, grand.getLabelLevel());
            assertEquals(root.getId(), grand.getMaxLabelId());
            assertTrue(labelController.getNames().getData().toString().contains(root.getLabelName()));

            // the square's model labels come as a tree under the level-1 label
            LabelHierarchyVo tree = modelSquareController.list((String) null).getData().getList().stream()
                    .filter(l -> l.getId().equals(root.getId())).findFirst().get();
            assertEquals(child.getId(), tree.getChildrenList().get(0).getId());
            assertEquals(grand.getId(), tree.getChildrenList().get(0).getChildrenList().get(0).getId());

            // a code in use is refused, also when renaming another label to it
            BusinessException e = assertThrows(BusinessException.class, () -> labelController.create(label(childCode, root.getId())));
            assertEquals("分类编码已存在", e.getMessage());
            UpdateLabelRequest update = new UpdateLabelRequest();
            update.setId(grand.getId());
            update.setLabelName("renamed");
            update.setLabelCode(childCode);
            e = assertThrows(BusinessException.class, () -> labelController.update(update));
            assertEquals("分类编码已存在", e.getMessage());

            // Status 0 disables the child, and the list filtered by status "1" (a string) no
            // longer includes it.
            UpdateLabelStatusRequest status = new UpdateLabelStatusRequest();
            status.setLabelId(child.getId());
            status.setStatus(0);
            assertEquals(200, labelController.updateStatus(status).getCode());
            LabelListParamRequest enabled = under(root.getId());
            enabled.setStatus("1");
            assertTrue(list(enabled).stream().noneMatch(l -> l.getId().equals(child.getId())));
            // saving an edit enables the label again
            update.setId(child.getId());
            // The update object is reused, so its name "renamed" is applied too, which is checked
            // below; the code is the child's own, so no clash arises.
            update.setLabelCode(childCode);
            update.setDescribe("described");
            assertEquals(200, labelController.update(update).getCode());
            assertTrue(list(enabled).stream().anyMatch(l -> l.getId().equals(child.getId())));
            assertEquals("described", labelController.getLabelDetailById(child.getId()).getData().getDescribe());
            assertEquals("renamed", labelController.getLabelDetailById(child.getId()).getData().getLabelName());

            DeleteLabelRequest delete = new DeleteLabelRequest();
            delete.setLabelId(child.getId());
            // After the delete, the child is missing from the unfiltered listing as well.
            assertEquals(200, labelController.deleteLabel(delete).getCode());
            assertTrue(list(under(root.getId())).stream().noneMatch(l -> l.getId().equals(child.getId())));
            // a deleted label's code can be used again
            assertEquals(200, labelController.create(label(childCode, root.getId())).getCode());
            // An unknown id returns data with a null id instead of an error.
            assertNull(labelController.getLabelDetailById("none").getData().getId());
        } finally {
            // Every label whose id or maxLabelId is the root's is covered, which includes the
            // label made again with the reused code.
            for (LabelEntity l : labelEntityRepository.findAll()) {
                if (root.getId().equals(l.getId()) || root.getId().equals(l.getMaxLabelId())) {
                    l.setDelFlag(0);
                    labelEntityRepository.save(l);
                }
            }
        }
    }

    /**
     * The upstream URL puts the name in its path. The bearer credential is what the gateway adds
     * toward the upstream.
     */
    private McpCreateRequest mcp(String name) {
        McpCreateRequest create = new McpCreateRequest();
        create.setName(name);
        create.setDescription("tools of " + name);
        create.setUrl("http://127.0.0.1:18001/" + name + "/mcp");
        create.setType("sse");
        create.setAuthType("bearer");
        create.setCredential("upstream-token");
        return create;
    }

    private V1ConfigMap gateway(String configMap) throws Exception {
        // This reads a config map of the gateway's namespace in the test domain's cluster.
        return FactoryCollection.k8sFactory(domainId()).coreV1Api.readNamespacedConfigMap(configMap, "higress-system", null);
    }

    @Test
    void mcpServiceIsPublishedOnTheGatewaySwitchedDescribedAndDeleted() throws Exception {
        String name = unique();
        assertEquals(200, mcpController.createMcpServer(mcp(name)).getCode());
        SearchRequest search = new SearchRequest();
        search.setSearch(name);
        search.setPageNum(1);
        search.setPageSize(10);
        @SuppressWarnings("unchecked")
        PageVo<McpEntity> official = (PageVo<McpEntity>) mcpController.listMcpServer(search).getData();
        assertEquals(1L, official.getTotal());
        McpEntity entity = official.getList().get(0);
        @SuppressWarnings("unchecked")
        PageVo<McpEntity> users = (PageVo<McpEntity>) mcpController.listMcpUserServer(search).getData();
        assertEquals(0L, users.getTotal());

        // the gateway forwards /mcp-servers/{name} to the upstream path and adds the upstream's token
        JSONObject server = JSON.parseObject(gateway("higress-mcp-servers").getData().get(entity.getMcpName()));
        assertEquals("/" + name + "/mcp", server.getJSONObject("directRouteConfig").getString("path"));
        // The upstream host and port become "127-0-0-1-18001.dns": dots turn into dashes, the port
        // follows, and ".dns" is appended.
        assertEquals("127-0-0-1-18001.dns", server.getJSONArray("services").getJSONObject(0).getString("name"));
        assertTrue(server.getJSONObject("consumerAuthInfo").getJSONArray("allowedConsumers").contains("admin-quota"));
        // The transformer entry is keyed as "transformer.ROUTE.mcp-server-" plus mcpName plus
        // ".internal".
        String transformer = gateway("higress-wasm-plugin-instances").getData()
                .get("transformer.ROUTE.mcp-server-" + entity.getMcpName() + ".internal");
        assertTrue(transformer.contains("Bearer upstream-token"), transformer);

        McpDetailResponse detail = (McpDetailResponse) mcpController.mcpDetail(entity.getId()).getData();
        // The detail URL is the gateway URL, then "/mcp-servers/", then the mcpName.
        assertEquals(HigressUtils.gatewayUrl() + "/mcp-servers/" + entity.getMcpName(), detail.getMcpUrl());
        assertFalse(detail.getApiKey().isEmpty());

        // The first toggle sets status 1 and empties the allowed consumers; the second sets status
        // 0 and restores them.
        assertEquals(200, mcpController.toggleMcpStatus(entity.getId()).getCode());
        assertEquals(1, mcpEntityRepository.findOne(entity.getId()).getStatus());
        assertTrue(HigressUtils.mcpServer(entity.getMcpName()).getConsumerAuthInfo().getAllowedConsumers().isEmpty());
        assertEquals(200, mcpController.toggleMcpStatus(entity.getId()).getCode());
        assertEquals(0, mcpEntityRepository.findOne(entity.getId()).getStatus());
        assertFalse(HigressUtils.mcpServer(entity.getMcpName()).getConsumerAuthInfo().getAllowedConsumers().isEmpty());

        // the name is taken while the service lives
        BusinessException e = assertThrows(BusinessException.class, () -> mcpController.createMcpServer(mcp(name)));
        assertEquals("The name " + name + " is already in use.", e.getMessage());

        // After deletion the row remains with delFlag 0, its gateway server entry is gone, and the
        // search no longer lists it.
        assertEquals(200, mcpController.deleteMcpServer(entity.getId()).getCode());
        assertEquals(0, mcpEntityRepository.findOne(entity.getId()).getDelFlag());
        assertNull(HigressUtils.mcpServer(entity.getMcpName()));
        assertEquals(0L, ((PageVo<?>) mcpController.listMcpServer(search).getData()).getTotal());
    }

    @Test
    void tokenStatisticsCountTheTokensTheGatewayAnswered() throws Exception {
        String name = unique();
        // The provider's base URL puts the name in its path; the label list holds only "none".
        ModelServiceRequest publish = new ModelServiceRequest();
        publish.setBaseUrl("http://127.0.0.1:18999/" + name + "/v1");
        publish.setApikey("provider-key");
        publish.setName(name);
        publish.setModelName("model-" + name);
        publish.setLabels(List.of("none"));
        assertEquals(200, modelSquareController.createModelService(publish).getCode());
        // The service id is looked up by the unique name among all rows.
        String serviceId = modelSquareRepository.findAll().stream().filter(s -> name.equals(s.getName())).findFirst().get().getId();
        ModelServiceRequestInfoResponse info = modelSquareController.getModelServiceRequestInfo(serviceId).getData();
        ChatCompletionRequest chat = new ChatCompletionRequest();
        chat.setUrl(info.getUrl());
        chat.setApiKey(info.getApiKey());
        chat.setModel(info.getModel());
        ChatMessage message = new ChatMessage();
        message.setRole("user");
        message.setContent("Count me in.");
        chat.setMessages(List.of(message));
        // The chat uses the URL, key and model from the request info unchanged; the response
        // JSON's usage.total_tokens is the expected count.
        int tokens = JSON.parseObject(modelSquareController.chatCompletions(chat, response).getData()).getJSONObject("usage").getIntValue("total_tokens");

        TokenStatisticRequest statistic = new TokenStatisticRequest();
        statistic.setServiceId(serviceId);
        // The window runs from 60 seconds before to 60 seconds after now, in epoch seconds.
        statistic.setStartTime(System.currentTimeMillis() / 1000 - 60);
        statistic.setEndTime(System.currentTimeMillis() / 1000 + 60);
        statistic.setPixelWidth(100);
        JSONArray series = new JSONArray();
        for (int i = 0; i < 30 && series.isEmpty(); i++) { // until Prometheus has scraped the gateway
            Thread.sleep(1000);
            series = modelSquareController.tokenStatistic(statistic).getData();
        }
        // The series belongs to the "admin-quota" consumer. Its last point is [time, value], and
        // the value must equal the chat's token count.
        assertEquals("admin-quota", series.getJSONObject(0).getJSONObject("metric").getString("ai_consumer"));
        JSONArray values = series.getJSONObject(0).getJSONArray("values");
        assertEquals(String.valueOf(tokens), values.getJSONArray(values.size() - 1).getString(1));
    }

    @Test
    void mcpAuditListsEachCallOfTheServer() throws Exception {
        String name = unique();
        // Start is taken before the server is created, so the window covers both detail calls.
        long start = System.currentTimeMillis() / 1000;
        assertEquals(200, mcpController.createMcpServer(mcp(name)).getCode());
        McpEntity entity = mcpEntityRepository.findAll().stream().filter(m -> name.equals(m.getName())).findFirst().get();
        mcpController.mcpDetail(entity.getId()); // each detail calls tools/list on the server through the gateway
        mcpController.mcpDetail(entity.getId());

        @SuppressWarnings("unchecked")
        List<McpAuditResponse> audit = (List<McpAuditResponse>) mcpController.mcpSysAudit(entity.getId(), null, start, start + 60).getData();
        // Two detail calls give exactly two entries, so creating the server adds none.
        assertEquals(2, audit.size());
    }

    @Test
    void mcpCallsThroughTheGatewayReachTheUpstreamAndTheAudit() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is read back below; backlog 0
        // uses the system default.
        HttpServer upstream = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same fixed JSON-RPC body, sent with its exact length.
        upstream.createContext("/", x -> { // answers tools/list with its one tool
            byte[] body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"tools\":[{\"name\":\"echo\"}]}}".getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        upstream.start();
        try {
            String name = unique();
            McpCreateRequest create = mcp(name);
            // The URL is pointed at the local server's chosen port, keeping the name in the path.
            create.setUrl("http://127.0.0.1:" + upstream.getAddress().getPort() + "/" + name + "/mcp");
            long start = System.currentTimeMillis() / 1000;
            assertEquals(200, mcpController.createMcpServer(create).getCode());
            McpEntity entity = mcpEntityRepository.findAll().stream().filter(m -> name.equals(m.getName())).findFirst().get();
            McpDetailResponse detail = (McpDetailResponse) mcpController.mcpDetail(entity.getId()).getData();
            // The tools in the detail come from the local server's reply, forwarded by the
            // gateway.
            assertEquals("echo", detail.getTools().getJSONArray("tools").getJSONObject(0).getString("name"));

            @SuppressWarnings("unchecked")
            List<McpAuditResponse> audit = (List<McpAuditResponse>) mcpController.mcpSysAudit(entity.getId(), null, start, start + 60).getData();
            // A single detail call gives a single entry, recorded for "admin-quota" with the
            // upstream's reply as its response content.
            assertEquals(1, audit.size());
            assertEquals("admin-quota", audit.get(0).getConsumer());
            assertTrue(audit.get(0).getResponseContent().contains("\"name\":\"echo\""), audit.get(0).getResponseContent());
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            upstream.stop(0);
        }
    }
}
