/*
 * Manages per-user API keys and keeps the gateway consumer credentials, reached through
 * HigressUtils, in step with the UserApikey table. createApiKey appends a new key to the user's
 * existing key-auth credential when it can. Otherwise it creates a consumer, grants the full
 * consumer list access to every AI route and MCP server, and then records the key locally.
 * Listing, updating and deleting are limited to the logged-in user from ShiroUtils. Deletion
 * removes the key from the gateway credential first, refuses to leave that credential empty, and
 * then soft-deletes the row.
 */
package com.lannetra.server.service.impl;

import com.alibaba.higress.sdk.model.RouteAuthConfig;
import com.alibaba.higress.sdk.model.ai.AiRoute;
import com.alibaba.higress.sdk.model.consumer.Consumer;
import com.alibaba.higress.sdk.model.consumer.Credential;
import com.alibaba.higress.sdk.model.consumer.KeyAuthCredential;
import com.alibaba.higress.sdk.model.mcp.McpServer;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.ModelSquareRepository;
import com.lannetra.server.dao.UserApikeyRepository;
import com.lannetra.server.entity.ModelSquareServiceEntity;
import com.lannetra.server.entity.UserApikey;
import com.lannetra.server.enums.CommonEnum;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.factory.HigressUtils;
import com.lannetra.server.service.UserApikeyService;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserApikeyServiceImpl implements UserApikeyService {

    @Autowired
    private ModelSquareRepository modelSquareRepository;


    @Autowired
    private UserApikeyRepository userApikeyRepository;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public String createApiKey(String description) {
        String consumerName = ShiroUtils.getUsername();
        // The key is sk- followed by HIGRESS_CONSUMER_CREDENTIAL_LENGTH random letters and digits
        // in lower case; a length of 32 would give a 35-character key.
        String apikey = "sk-" + RandomStringUtils.randomAlphanumeric(Constants.HIGRESS_CONSUMER_CREDENTIAL_LENGTH.intValue()).toLowerCase();
        // Set only when the key was added to an existing key-auth credential; it decides whether a
        // consumer is created below.
        boolean appendCredential = false;
        // 如果当前用户存在，追加一个credential
        Consumer consumer = HigressUtils.consumer(consumerName);
        if (null != consumer) {
            List<Credential> credentials = consumer.getCredentials();
            if (CollectionUtils.isNotEmpty(credentials)) {
                // Only the first KeyAuthCredential receives the new key; the consumer is written
                // back once and the loop stops.
                for (Credential credential : credentials) {
                    if (credential instanceof KeyAuthCredential) {
                        KeyAuthCredential keyAuthCredential = (KeyAuthCredential) credential;
                        List<String> values = keyAuthCredential.getValues();
                        // Changes the value list held by the fetched consumer, which
                        // addOrUpdateConsumer then sends back to the gateway.
                        values.add(apikey);
                        HigressUtils.addOrUpdateConsumer(consumer);
                        appendCredential = true;
                        break;
                    }
                }
            }
        }
        // When an existing credential took the key, this block is skipped and no route or MCP
        // authorization changes.
        try {
            // 如果不存在用户，则创建用户并将所有路由且mcp均添加权限
            if (!appendCredential) {
                // This branch also runs when a consumer exists but has no key-auth credential. The
                // created consumer comes with its own generated value, which replaces the random
                // key built above so that the stored key matches the one the gateway issued.
                consumer = HigressUtils.createConsumer(consumerName);
                KeyAuthCredential credential = (KeyAuthCredential) consumer.getCredentials().get(0);
                apikey = credential.getValues().get(0);

                List<Consumer> allowedConsumers = HigressUtils.consumers();
                // 更新所有大模型路由授权用户
                RouteAuthConfig authConfig = RouteAuthConfig.builder().enabled(!allowedConsumers.isEmpty()).allowedConsumers(allowedConsumers.stream().map(Consumer::getName).collect(Collectors.toList())).build();

                List<AiRoute> routes = HigressUtils.aiRoutes();
                for (AiRoute route : routes) {
                    route.setAuthConfig(authConfig);
                    HigressUtils.updateRoute(route);
                    // token额度限流
                    ModelSquareServiceEntity serviceEntity = modelSquareRepository.getFirstByRouteAndDelFlag(route.getPathPredicate().getMatchValue().substring(1), CommonEnum.NORMAL.getCode());
                    if(null != serviceEntity) {
                        HigressUtils.setTokenQuota(serviceEntity.getTokens(), allowedConsumers, serviceEntity.getRoute());
                    }
                }
                // 更新mcp中消费者
                List<McpServer> mcpServers = HigressUtils.mcpServers();
                for (McpServer mcpServer : mcpServers) {
                    HigressUtils.updateMcpConsumerAuthInfo(mcpServer, allowedConsumers);
                }
            }
        } catch (Exception e) {
            // Removes the consumer from the gateway and rethrows, so the database transaction
            // rolls back as well.
            if (null != consumer) {
                HigressUtils.deleteConsumer(consumer.getName());
            }
            throw e;
        }
        // The row is written only after the gateway step succeeds, and it stores the key that was
        // actually issued.
        UserApikey userApikey = new UserApikey();
        userApikey.setUserId(ShiroUtils.getUserId());
        userApikey.setStatus(1);
        userApikey.setApikey(apikey);
        userApikey.setDescription(description);
        userApikey.setDelFlag(1);
        userApikey.setDomainId(ShiroUtils.getDomain());
        userApikeyRepository.save(userApikey);
        return apikey;
    }

    @Override
    public List<UserApikey> listApiKeys() {
        // Returns only the current user's keys in the current domain that are not soft-deleted.
        return userApikeyRepository.findByUserIdAndDomainIdAndDelFlag(ShiroUtils.getUserId(), ShiroUtils.getDomain(), CommonEnum.NORMAL.getCode());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateApiKey(String apikeyId, String description) {
        // A key owned by another user is reported the same way as a missing key.
        UserApikey apikey = userApikeyRepository.findOne(apikeyId);
        if (null == apikey || !Objects.equals(apikey.getUserId(), ShiroUtils.getUserId())) {
            throw new BusinessException("API密钥不存在");
        }
        apikey.setDescription(description);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteApiKey(String apikeyId) {
        UserApikey apikey = userApikeyRepository.findOne(apikeyId);
        if (null == apikey || !Objects.equals(apikey.getUserId(), ShiroUtils.getUserId())) {
            throw new BusinessException("API密钥不存在");
        }
        // 如果当前用户存在，从其credential中移除该密钥
        Consumer consumer = HigressUtils.consumer(ShiroUtils.getUsername());
        if (null != consumer) {
            List<Credential> credentials = consumer.getCredentials();
            if (CollectionUtils.isNotEmpty(credentials)) {
                for (Credential credential : credentials) {
                    if (credential instanceof KeyAuthCredential) {
                        KeyAuthCredential keyAuthCredential = (KeyAuthCredential) credential;
                        List<String> values = keyAuthCredential.getValues();
                        // The key is removed from the first key-auth credential only. If the list
                        // becomes empty, the exception stops the method before the gateway is
                        // updated and before the row is marked deleted.
                        values.remove(apikey.getApikey());
                        if (values.isEmpty()) {
                            throw new BusinessException("请至少保留一个API密钥");
                        }
                        HigressUtils.addOrUpdateConsumer(consumer);
                        break;
                    }
                }
            }
        }
        // Soft delete only: the row stays but no longer appears in listApiKeys. If the user has no
        // consumer, only this flag changes.
        apikey.setDelFlag(CommonEnum.DELETED.getCode());
    }
}
