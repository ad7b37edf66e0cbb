package com.lannetra.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Boots the whole server and checks over HTTP that the licence-type endpoint answers with code 1
 * and an invalid-licence message when no licence is present.
 */
class ManagementServerApplicationTest extends ManagementTestBase {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void answersTheLicenceTypeWithoutALicence() {
        // TestRestTemplate targets the random port chosen by the base class's SpringBootTest
        // setting.
        JSONObject answer = JSONObject.parseObject(rest.getForObject("/oapi/v1.1/mgr/license/type", String.class));
        assertEquals(1, answer.getIntValue("code"));
        assertEquals("The license is invalid.", answer.getString("message"));
    }
}
