/*
 * Exercises the user-facing model square controller against services published through
 * ModelSquareService: listing, detail, online-trial request info, chat completions and moving a
 * service off a shared provider. Each test publishes its own services, with a random
 * eight-character suffix or name, so searches and name lookups match only rows made in that run.
 * The publish helper writes through createOrUpdateModelService and then finds the saved entity by
 * scanning every row for the exact name, so names must stay unique. Assertions then read back the
 * side effects: the listed page, the provider ConfigMap in the cluster, the user's key rows and
 * the remaining token quota.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.PortalTestBase;
import com.lannetra.server.dao.LabelEntityRepository;
import com.lannetra.server.dao.ModelSquareRepository;
import com.lannetra.server.dao.UserApikeyRepository;
import com.lannetra.server.entity.LabelEntity;
import com.lannetra.server.entity.ModelSquareServiceEntity;
import com.lannetra.server.enums.CommonEnum;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.HigressUtils;
import com.lannetra.server.request.ChatCompletionRequest;
import com.lannetra.server.request.ChatMessage;
import com.lannetra.server.request.ModelServiceRequest;
import com.lannetra.server.request.ModelSquareServiceQuery;
import com.lannetra.server.response.ModelServiceRequestInfoResponse;
import com.lannetra.server.response.R;
import com.lannetra.server.response.SquareServiceDetailResponse;
import com.lannetra.server.service.ModelSquareService;
import com.lannetra.server.service.UserApikeyService;
import com.lannetra.server.vo.ModelSquareServiceEntityVo;
import com.lannetra.server.vo.PageVo;

import java.util.List;
import java.util.UUID;


import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The user's model square: the gateway model services (published through the management side's service), their
 * detail and the online-trial request info, which hands out the user's API key.
 */
class ModelSquareTest extends PortalTestBase {

    /**
     * Called directly; the listing and detail go through the base class's request wrapper, while
     * the request-info and chat calls do not.
     */
    @Autowired
    private User_ModelSquareController controller;
    @Autowired
    private ModelSquareService modelSquareService;
    @Autowired
    private ModelSquareRepository modelSquareRepository;
    @Autowired
    private LabelEntityRepository labelEntityRepository;
    @Autowired
    private UserApikeyRepository userApikeyRepository;
    @Autowired
    private UserApikeyService userApikeyService;


    /**
     * Publishes with no token quota, which the first test's detail reports as a null tokenFree.
     */
    private ModelSquareServiceEntity publish(String name, String labelId) {
        return publish(name, labelId, null);
    }

    /**
     * The base URL embeds the name, so each service gets its own upstream address unless a test
     * reuses one. The lookup after saving uses findFirst().get(), which throws
     * NoSuchElementException if no row with that name was stored.
     */
    private ModelSquareServiceEntity publish(String name, String labelId, Long tokens) {
        ModelServiceRequest req = new ModelServiceRequest();
        req.setTokens(tokens);
        req.setGitlabProjectId("no-such-project"); // its model library was removed
        req.setBaseUrl("http://127.0.0.1:18999/" + name + "/v1");
        req.setApikey("provider-key");
        req.setName(name);
        req.setModelName("model-" + name);
        req.setLabels(List.of(labelId));
        modelSquareService.createOrUpdateModelService(req);
        // The create call returns nothing usable here, so the entity, with its generated id, route
        // and provider, is fetched back by name.
        return modelSquareRepository.findAll().stream().filter(s -> name.equals(s.getName())).findFirst().get();
    }

    @Test
    void listsOnlyEnabledServicesAndGivesDetailAndRequestInfo() throws Exception {
        // Eight hex characters of a UUID keep this run's label and service names apart from rows
        // left by other runs.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        // A level-1 parent label, so the level-3 model type below has a parent to be nested under
        // in the detail's label tree.
        LabelEntity task = new LabelEntity();
        task.setLabelName("task-" + suffix);
        task.setLabelLevel(1);
        task.setStatus(1);
        task = labelEntityRepository.save(task);
        LabelEntity label = new LabelEntity();
        label.setLabelName("chat-" + suffix);
        label.setLabelLevel(3); // a model type
        label.setParentId(task.getId());
        label.setStatus(1);
        label = labelEntityRepository.save(label);
        ModelSquareServiceEntity enabled = publish("on-" + suffix, label.getId());
        ModelSquareServiceEntity disabled = publish("off-" + suffix, label.getId());
        // Flips the second service's status, so of the two services whose names contain the suffix
        // only the first stays listed.
        modelSquareService.toggleStatus(disabled.getId());

        ModelSquareServiceQuery query = new ModelSquareServiceQuery();
        query.setSearch(suffix);
        query.setStatus(1); // overwritten: the square lists enabled services only
        PageVo<ModelSquareServiceEntityVo> page = request(() -> controller.listModelService(query)).getData();
        // The search matches both names, yet the total is 1 because the disabled service is left
        // out whatever status the query asked for.
        assertEquals(1, page.getTotal());
        assertEquals(enabled.getId(), page.getList().get(0).getId());
        // The model type shown is the name of the level-3 label attached at publish time.
        assertEquals("chat-" + suffix, page.getList().get(0).getModelType());
        // A freshly published service has not been downloaded yet.
        assertEquals(0, page.getList().get(0).getDownloadCount());

        SquareServiceDetailResponse detail = (SquareServiceDetailResponse) request(() -> controller.getModelServiceDetail(enabled.getId())).getData();
        assertEquals("model-on-" + suffix, detail.getModelName());
        // The detail's labels form a tree: the first entry is the parent task label and its first
        // child is the model type label attached here.
        assertEquals(label.getId(), detail.getLabels().getList().get(0).getChildrenList().get(0).getId());
        assertNull(detail.getTokenFree()); // the route has no token quota

        ModelServiceRequestInfoResponse info = (ModelServiceRequestInfoResponse) controller.getModelServiceRequestInfo(enabled.getId()).getData();
        // The trial URL is the gateway base URL, then the service's route, then the OpenAI-style
        // chat path; a route named r gives gatewayUrl() + "/r/v1/chat/completions".
        assertEquals(HigressUtils.gatewayUrl() + "/" + enabled.getRoute() + "/v1/chat/completions", info.getUrl());
        assertEquals("model-on-" + suffix, info.getModel());
        String apiKey = info.getApiKey();
        // The key handed out must be one of the user's non-deleted keys in this domain, so request
        // info gives the user a stored key rather than the provider's own key.
        assertTrue(userApikeyRepository.findByUserIdAndDomainIdAndDelFlag(user.getId(), domain.getId(), CommonEnum.NORMAL.getCode())
                .stream().anyMatch(k -> apiKey.equals(k.getApikey())));
    }

    @Test
    void serviceMovedOffASharedProviderKeepsItsKey() throws Exception {
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        ModelSquareServiceEntity first = publish("a-" + suffix, "none");
        ModelServiceRequest req = new ModelServiceRequest();
        req.setGitlabProjectId("no-such-project");
        // Reusing the first service's base URL makes the two services share one provider entry on
        // the gateway.
        req.setBaseUrl(first.getBaseUrl()); // the same address: shares the first service's provider
        req.setApikey("provider-key");
        req.setName("b-" + suffix);
        req.setModelName("model-b-" + suffix);
        req.setLabels(List.of("none"));
        modelSquareService.createOrUpdateModelService(req);

        // Setting the id turns the next call into an update of the first service rather than a
        // third create.
        req.setId(first.getId()); // the first service moves to a new address with the same key
        req.setName("a-" + suffix);
        req.setBaseUrl("http://127.0.0.1:18999/moved-" + suffix + "/v1");
        modelSquareService.createOrUpdateModelService(req);
        String provider = modelSquareRepository.findOne(first.getId()).getProvider();
        // A new address means the first service can no longer use the shared provider, so it is
        // given a different provider name.
        assertNotEquals(first.getProvider(), provider);
        // The gateway's providers ConfigMap holds one JSON entry per provider name; this reads the
        // entry of the first service's new provider through the domain's Kubernetes client.
        String json = FactoryCollection.k8sFactory(domain.getId()).coreV1Api
                .readNamespacedConfigMap("higress-llm-providers", "higress-system", null).getData().get(provider);
        // The moved service's provider still carries exactly the one key it was published with.
        assertEquals(List.of("provider-key"), JSON.parseObject(json).getJSONArray("tokens").toJavaList(String.class));
    }

    @Test
    void chatsAndStreamsWithTheUsersKeyWithinItsTokenQuota() throws Exception {
        // A 1000-token quota on the route, so the detail later reports how much of it is left.
        ModelSquareServiceEntity service = publish("chat-" + UUID.randomUUID().toString().substring(0, 8), "none", 1000L);
        ModelServiceRequestInfoResponse info = (ModelServiceRequestInfoResponse) controller.getModelServiceRequestInfo(service.getId()).getData();
        ChatCompletionRequest chat = new ChatCompletionRequest();
        chat.setUrl(info.getUrl());
        chat.setApiKey(userApikeyService.createApiKey("chat")); // a key the gateway holds, also after a Kubernetes restart
        chat.setModel(info.getModel());
        ChatMessage message = new ChatMessage();
        message.setRole("user");
        message.setContent("How tall is the gateway?");
        chat.setMessages(List.of(message));
        // Without streaming, the gateway's JSON answer comes back as a string in the result's
        // data.
        JSONObject answer = JSON.parseObject((String) controller.chatCompletions(chat, response).getData());
        assertNotNull(answer.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content"));
        // Tokens used by the first call; added to those of the streamed call to predict the
        // remaining quota.
        long used = answer.getJSONObject("usage").getLongValue("total_tokens");

        chat.setStream(true);
        MockHttpServletResponse stream = new MockHttpServletResponse();
        // When streaming, the events are written straight to the servlet response and the method
        // returns null.
        assertNull(controller.chatCompletions(chat, stream));
        String events = stream.getContentAsString();
        assertTrue(events.startsWith("data: {") && events.endsWith("data: [DONE]\n\n"), events);
        String[] chunks = events.split("\n\n"); // the last chunk before [DONE] reports the usage
        // split drops the trailing empty string, so the last element is the DONE frame and the one
        // before it carries the usage; substring(6) strips the six-character "data: " prefix.
        used += JSON.parseObject(chunks[chunks.length - 2].substring(6)).getJSONObject("usage").getLongValue("total_tokens");

        chat.setStream(false);
        // A key the gateway does not hold, so the call is rejected before reaching the model.
        chat.setApiKey("sk-not-a-key");
        // The gateway's 401 comes back as a successful result whose data is an error text with the
        // status code, not as an exception.
        assertTrue(((String) controller.chatCompletions(chat, new MockHttpServletResponse()).getData()).startsWith("模型对话请求异常：401"));
        SquareServiceDetailResponse detail = (SquareServiceDetailResponse) request(() -> controller.getModelServiceDetail(service.getId())).getData();
        // Only the two accepted calls count against the quota; with 30 and 40 tokens used, 930
        // would be left.
        assertEquals(1000L - used, detail.getTokenFree());
    }

    @Test
    void refusesUnknownServicesAndChatsOnlyThroughTheGateway() throws Exception {
        // A random id matches no service, so request info throws instead of returning an empty
        // result.
        BusinessException unknown = assertThrows(BusinessException.class,
                () -> controller.getModelServiceRequestInfo(UUID.randomUUID().toString()));
        assertEquals("服务不可用", unknown.getMessage());

        ChatCompletionRequest chat = new ChatCompletionRequest();
        // A URL outside the gateway; chats are accepted only at the gateway's address.
        chat.setUrl("http://127.0.0.1:9/v1/chat/completions");
        chat.setApiKey("sk-any");
        R answer = controller.chatCompletions(chat, response);
        // The refusal comes back as a success code with the reason in the data, not as a failure
        // code.
        assertEquals(R.SUCCESS, answer.getCode());
        assertEquals("模型对话请求异常：请求地址无效", answer.getData());
    }
}
