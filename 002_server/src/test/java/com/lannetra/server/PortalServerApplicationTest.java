package com.lannetra.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

class PortalServerApplicationTest extends PortalTestBase {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void answersTheCasConfigAndRefusesAnonymousUsers() {
        JSONObject cas = JSONObject.parseObject(rest.getForObject("/api/anon/cas/config", String.class));
        assertEquals(false, cas.getBoolean("aBoolean"));
        JSONObject refused = JSONObject.parseObject(rest.getForObject("/api/user/info", String.class));
        assertEquals(401, refused.getIntValue("code"));
    }
}
