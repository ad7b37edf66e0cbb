package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.PortalTestBase;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.TKeyPairRepository;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.TKeyPair;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.KeyPairCreateRequest;
import com.lannetra.server.model.request.SearchSortRequest;
import com.lannetra.server.model.response.KeyPairModel;
import com.lannetra.server.model.response.KeyPairResourceModel;
import com.lannetra.server.model.response.KeyPairResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Key pairs: made with JSch, the private key handed out once, the public part and fingerprint kept. */
class KeyPairTest extends PortalTestBase {

    @Autowired
    private KeyPairController controller;
    @Autowired
    private TKeyPairRepository keyPairRepository;
    @Autowired
    private StorageRepository storageRepository;

    private KeyPairResponse create(String name, String passphrase) throws Exception {
        KeyPairCreateRequest req = new KeyPairCreateRequest();
        req.setName(name);
        req.setPassphrase(passphrase);
        return controller.create(req, response);
    }

    private List<KeyPairModel> listed(String name) throws Exception {
        SearchSortRequest req = new SearchSortRequest();
        req.setName(name);
        return new ArrayList<>(controller.list(req).getList());
    }

    private TKeyPair stored(String name) {
        return keyPairRepository.findByDeletedAndUserOrderByIdDesc(0, user).stream()
                .filter(k -> name.equals(k.getName())).findFirst().orElse(null);
    }

    @Test
    void createsListsAndDeletesAKeyPair() throws Exception {
        String name = "kp-" + UUID.randomUUID().toString().substring(0, 8);
        KeyPairResponse res = create(name, null);
        assertEquals(1, res.getCode());
        assertTrue(res.getPrivateKeyBody().startsWith("-----BEGIN RSA PRIVATE KEY-----"));
        assertEquals(res.getPrivateKeyBody(), response.getContentAsString());
        assertEquals("attachment;filename=private_key_" + name + ".pem", response.getHeader("Content-disposition"));

        TKeyPair kept = stored(name);
        assertTrue(kept.getPublicKey().startsWith("ssh-rsa "));
        assertEquals(res.getKeyPairFingerPrint(), kept.getFingerPrint());
        List<KeyPairModel> list = listed(name);
        assertEquals(1, list.size());
        assertEquals(res.getKeyPairFingerPrint(), list.get(0).getKeyPairFingerPrint());
        assertEquals(USERNAME, list.get(0).getUsername());
        assertTrue(controller.mountList().getList().stream().anyMatch(m -> m.getId().equals(kept.getId())));

        IdsRequest ids = new IdsRequest();
        ids.setIds(List.of(kept.getId()));
        assertEquals(1, controller.remove(ids, request).getCode());
        assertTrue(listed(name).isEmpty());
    }

    @Test
    void keepsNoKeyPairWhenThePassphraseIsTooShort() throws Exception {
        String name = "kp-" + UUID.randomUUID().toString().substring(0, 8);
        assertEquals(0, create(name, "abcd").getCode());
        assertNull(stored(name));
        assertEquals(1, create(name, "abcde").getCode()); // the name is still free
    }

    @Test
    void refusesTakenOrMalformedNamesShortPassphrasesAndDeletingAKeyInUse() throws Exception {
        String name = "kp-" + UUID.randomUUID().toString().substring(0, 8);
        create(name, "secret");
        KeyPairResponse taken = create(name, null);
        assertEquals(0, taken.getCode());
        assertEquals("A key pair with this name already exists.", taken.getMessage());
        KeyPairResponse malformed = create("1" + name, null);
        assertEquals(0, malformed.getCode());
        assertEquals("Invalid key pair name.", malformed.getMessage());
        KeyPairResponse shortPass = create(name + "b", "abcd");
        assertEquals(0, shortPass.getCode());
        assertEquals("Wrong key pair passphrase.", shortPass.getMessage());

        // a key pair a storage still uses stays
        TKeyPair used = stored(name);
        Storage storage = new Storage();
        storage.setName("st-" + name);
        storage.setDeleted(0);
        storage.setTKeyPair(used);
        storage.setUser(user);
        storage.setDomain(domain);
        storage.setStatus(1);
        Long storageId = storageRepository.save(storage).getId();
        IdsRequest ids = new IdsRequest();
        ids.setIds(List.of(used.getId()));
        try {
            KeyPairResourceModel holder = controller.keyPairResources(used.getId(), request).getList().iterator().next();
            assertEquals(1, holder.getType());
            assertEquals(storageId, holder.getId());
            assertEquals(USERNAME, holder.getUsername());
            MessageCodeException refused = assertThrows(MessageCodeException.class, () -> controller.remove(ids, request));
            assertEquals("msg.keypair.can.not.delete.batch", refused.getCode());
            assertArrayEquals(new String[]{name}, refused.getArgs());
            assertEquals(used.getId(), stored(name).getId());
        } finally {
            storageRepository.deleteById(storageId);
        }
    }
}
