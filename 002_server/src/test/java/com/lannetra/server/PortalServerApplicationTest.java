/*
 * Smoke tests against the server started by PortalTestBase: one calls two HTTP routes through
 * TestRestTemplate, and the other inspects the scheduled tasks Spring registered.
 */
package com.lannetra.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.component.Monitor;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.scheduling.annotation.ScheduledAnnotationBeanPostProcessor;

class PortalServerApplicationTest extends PortalTestBase {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ScheduledAnnotationBeanPostProcessor scheduler;

    @Test
    void answersTheCasConfigAndRefusesAnonymousUsers() {
        // TestRestTemplate sends no token, so the anonymous CAS config route answers for an
        // unauthenticated client; its aBoolean flag is expected false.
        JSONObject cas = JSONObject.parseObject(rest.getForObject("/api/anon/cas/config", String.class));
        assertEquals(false, cas.getBoolean("aBoolean"));
        // The same client is refused by the user info route; the check reads code 401 from the
        // JSON body, not from the HTTP status.
        JSONObject refused = JSONObject.parseObject(rest.getForObject("/api/user/info", String.class));
        assertEquals(401, refused.getIntValue("code"));
    }

    @Test
    void schedulesTheUpkeepPassesOfMonitor() {
        // Each scheduled method's runnable prints as its declaring class name, a dot and the
        // method name, which is the form the containment check matches.
        List<String> passes = scheduler.getScheduledTasks().stream().map(t -> t.getTask().getRunnable().toString())
                .collect(Collectors.toList());
        String monitor = Monitor.class.getName();
        assertTrue(passes.containsAll(List.of(monitor + ".schedule", monitor + ".depSchedule", monitor + ".snapSchedule")),
                passes.toString());
    }
}
