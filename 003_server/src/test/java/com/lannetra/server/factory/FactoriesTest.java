/*
 * Builds a Kubernetes factory from the message config of the first domain in the management
 * server's domain.json, taking the proxy IP from its application.properties. It then uses a live
 * cluster: it creates a uniquely named namespace twice, checks the namespace's user label and its
 * network policy, deletes the namespace and expects a 404 when reading it back.
 */
package com.lannetra.server.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1NetworkPolicy;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Kubernetes client built, as FactoryCollection builds it, from the config values of the management
 * server's default domain, against the host stand-in.
 */
class FactoriesTest {

    private static JSONObject config;

    @BeforeAll
    static void readDomainConfig() throws Exception {
        // Takes the message object of the first array element; the k8s.server.* keys read later
        // must be present there.
        config = JSON.parseArray(new String(Files.readAllBytes(Paths.get("../001_server/src/main/resources/domain.json")),
                StandardCharsets.UTF_8)).getJSONObject(0).getJSONObject("message");
    }

    @Test
    void k8sFactoryCreatesAUserNamespaceWithItsPolicy() throws Exception {
        Properties settings = new Properties();
        try (FileReader in = new FileReader("../001_server/src/main/resources/application.properties")) {
            settings.load(in);
        }
        K8sFactory k8s = new K8sFactory(config.getString("k8s.server.url"), config.getString("k8s.server.cad"),
                config.getString("k8s.server.ccd"), config.getString("k8s.server.ckd"));
        k8s.setK8sProxyIp(settings.getProperty("ai.k8s.svc.proxy.ip"));
        assertEquals("127.0.0.1", k8s.masterAddr);

        // The first eight characters of a random UUID are hex digits, giving names such as
        // t7-3f2a9c1d so that runs do not reuse each other's namespaces.
        String ns = "t7-" + UUID.randomUUID().toString().substring(0, 8);
        String guid = UUID.randomUUID().toString();
        k8s.createNamespace(ns, guid, "10.0.0.0/8");
        // a second call finds the namespace and leaves it as it is
        k8s.createNamespace(ns, guid, "10.0.0.0/8");
        V1Namespace read = k8s.coreV1Api.readNamespace(ns, null);
        assertEquals(guid, read.getMetadata().getLabels().get("ai.user.guid"));
        // The first ingress rule admits namespaces labelled with the same user guid. The second
        // admits the proxy address as a single-host /32 block, then the CIDR passed to
        // createNamespace.
        V1NetworkPolicy policy = k8s.networkingV1Api.readNamespacedNetworkPolicy("user-specific", ns, null);
        assertEquals(guid, policy.getSpec().getIngress().get(0).getFrom().get(0).getNamespaceSelector()
                .getMatchLabels().get("ai.user.guid"));
        assertEquals("127.0.0.1/32", policy.getSpec().getIngress().get(1).getFrom().get(0).getIpBlock().getCidr());
        assertEquals("10.0.0.0/8", policy.getSpec().getIngress().get(1).getFrom().get(1).getIpBlock().getCidr());

        k8s.deleteNamespace(ns);
        // Deletion is checked by expecting readNamespace to throw an ApiException whose HTTP code
        // is 404.
        assertEquals(404, assertThrows(io.kubernetes.client.openapi.ApiException.class,
                () -> k8s.coreV1Api.readNamespace(ns, null)).getCode());
    }
}
