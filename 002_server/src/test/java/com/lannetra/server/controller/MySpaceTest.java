/*
 * Checks the API key routes of User_MySpaceController against the key-auth credential of the
 * user's consumer on the gateway, read through HigressUtils. Keys are created, renamed and deleted
 * through the controller, and after each step the test compares the consumer's credential values
 * with the controller's key list. Descriptions carry a random UUID, so listed() finds only this
 * run's keys.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.higress.sdk.model.consumer.KeyAuthCredential;
import com.lannetra.server.PortalTestBase;
import com.lannetra.server.entity.UserApikey;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.factory.HigressUtils;
import com.lannetra.server.request.ApiKeyRequest;
import com.lannetra.server.request.ApiKeyUpdateRequest;
import com.lannetra.server.request.DeleteApikeyRequest;
import com.lannetra.server.response.R;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * API keys of "my space": each key is a value of the user's key-auth credential on the gateway consumer
 * (a ConfigMap in the Kubernetes stand-in) and a row of the user's key list.
 */
class MySpaceTest extends PortalTestBase {

    @Autowired
    private User_MySpaceController controller;

    private List<String> gatewayKeys() {
        // Reads the values of the consumer's first credential, which is taken to be its key-auth
        // credential.
        return ((KeyAuthCredential) HigressUtils.consumer(USERNAME).getCredentials().get(0)).getValues();
    }

    private UserApikey listed(String description) {
        List<UserApikey> keys = controller.listApikey().getData();
        // Returns null when no key has that description.
        return keys.stream().filter(k -> description.equals(k.getDescription())).findFirst().orElse(null);
    }

    private UserApikey create(String description) {
        ApiKeyRequest req = new ApiKeyRequest();
        req.setDescription(description);
        // The create route returns no key, so the new row is found by its description.
        assertEquals(R.SUCCESS, controller.createApikey(req).getCode());
        return listed(description);
    }

    private void delete(String id) {
        DeleteApikeyRequest req = new DeleteApikeyRequest();
        req.setApikeyId(id);
        controller.deleteApiKey(req);
    }

    @Test
    void createsListsRenamesAndDeletesKeysOnTheGatewayConsumer() {
        // Starts from no consumer, so the credential holds only the two keys made below and can be
        // compared as a whole list.
        HigressUtils.deleteConsumer(USERNAME);
        String suffix = UUID.randomUUID().toString();
        UserApikey first = create("first " + suffix);
        UserApikey second = create("second " + suffix);
        assertTrue(first.getApikey().startsWith("sk-"));
        // The credential lists the keys in the order they were created.
        assertEquals(List.of(first.getApikey(), second.getApikey()), gatewayKeys());

        ApiKeyUpdateRequest update = new ApiKeyUpdateRequest();
        update.setApikeyId(first.getId());
        update.setDescription("renamed " + suffix);
        assertEquals(R.SUCCESS, controller.updateApikey(update).getCode());
        // Renaming changes only the description; the key keeps its id.
        assertEquals(first.getId(), listed("renamed " + suffix).getId());

        delete(first.getId());
        // Deleting a key removes its value from the credential as well as from the list.
        assertEquals(List.of(second.getApikey()), gatewayKeys());
        assertEquals(null, listed("renamed " + suffix));

        // the last key of the consumer is kept
        BusinessException refused = assertThrows(BusinessException.class, () -> delete(second.getId()));
        // The refusal's message asks the user to keep at least one API key.
        assertEquals("请至少保留一个API密钥", refused.getMessage());
        assertFalse(gatewayKeys().isEmpty());
        // The refused key is still listed under its original description.
        assertEquals(second.getId(), listed("second " + suffix).getId());
    }
}
