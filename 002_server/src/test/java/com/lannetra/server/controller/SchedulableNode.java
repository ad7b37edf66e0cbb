package com.lannetra.server.controller;

import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.K8sEngine;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1NodeCondition;
import io.kubernetes.client.openapi.models.V1NodeStatus;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import java.util.Date;
import java.util.UUID;

import org.springframework.context.ApplicationContext;

/**
 * A ready x86 worker (8 CPU, 32 GB) in the Kubernetes stand-in, labelled as administrators label the nodes jobs may
 * use, with the engine row the management server's EngineTask keeps for each node; for the span of the create calls
 * that need free cluster resources only, since the stand-in's cluster otherwise has no schedulable node and other
 * tests answer that.
 */
public final class SchedulableNode implements AutoCloseable {

    private final K8sFactory k8s;
    private final K8sEngineRepository engines;
    private final String name = "t6-node-" + UUID.randomUUID().toString().substring(0, 8);
    private final K8sEngine engine;

    public SchedulableNode(ApplicationContext context, Domain domain) throws Exception {
        k8s = FactoryCollection.k8sFactory(domain.getId());
        engines = context.getBean(K8sEngineRepository.class);
        k8s.coreV1Api.createNode(new V1Node().metadata(new V1ObjectMeta().name(name).putLabelsItem("schedulable", "true")
                .putLabelsItem("machine", "x86")).status(new V1NodeStatus().addConditionsItem(new V1NodeCondition().type("Ready").status("True"))
                .putAllocatableItem("cpu", new Quantity("8")).putAllocatableItem("memory", new Quantity("32Gi"))), null, null, null, null);
        K8sEngine row = new K8sEngine();
        row.setGuid(UUID.randomUUID().toString().replace("-", ""));
        row.setName(name);
        row.setNode(name);
        row.setState(1);
        row.setDomain(domain);
        row.setCreatedAt(new Date());
        engine = engines.save(row);
    }

    @Override
    public void close() throws Exception {
        engines.delete(engine);
        k8s.coreV1Api.deleteNode(name, null, null, null, null, null, null);
    }
}
