package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.PortalTestBase;
import com.lannetra.server.common.AesGcmUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.entity.User;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/** /api/anon/token is an anonymous route (outside the licence check), so it is driven over HTTP. */
class ApiTokenTest extends PortalTestBase {

    @Autowired private TestRestTemplate rest;
    @Autowired private MessageUtil messageUtil;
    /**
     * The route decrypts the bearer value with this key and encrypts its answer with it.
     */
    @Value("${aes.secret.key}") private String secretKey;

    @Test
    void givesAUserATokenThatSignsHimIn() throws Exception {
        User u = new User();
        u.setUsername("tok" + UUID.randomUUID().toString().substring(0, 12));
        u.setState(1);
        // Status 1 lets the token sign in; the next test shows that status -1 does not.
        u.setStatus(1);
        u.setDeleted(0);
        u = userRepository.save(u);

        // For this route the bearer value is the username encrypted with AES-GCM, not a token.
        JSONObject res = get("/api/anon/token", "Bearer " + AesGcmUtil.encrypt(u.getUsername(), secretKey));
        assertEquals(200, res.getIntValue("code"));
        String token = AesGcmUtil.decrypt(res.getString("data"), secretKey);
        // The answer decrypts to a 32-character token that is stored on the user row.
        assertEquals(32, token.length());
        assertEquals(token, userRepository.findByUsername(u.getUsername()).getApiToken());
        // asked again, the same token comes back
        assertEquals(token, AesGcmUtil.decrypt(get("/api/anon/token", "Bearer " + AesGcmUtil.encrypt(u.getUsername(), secretKey)).getString("data"), secretKey));
        // the token signs in (TokenAuthFilter): past the 401 of an anonymous caller, up to the licence check in force
        assertEquals(401, get("/api/domain/list", null).getIntValue("code"));
        JSONObject signedIn = get("/api/domain/list", "Bearer " + token);
        // Code 0 with the licence message shows the token got past authentication.
        assertEquals(0, signedIn.getIntValue("code"));
        assertEquals(messageUtil.getMessage("mgs.system.license.error"), signedIn.getString("message"));
    }

    @Test
    void theTokenOfAUserWhoseAuditFailedSignsHimNotIn() throws Exception {
        User u = new User();
        u.setUsername("tok" + UUID.randomUUID().toString().substring(0, 12));
        u.setState(1);
        u.setStatus(-1);
        u.setDeleted(0);
        u.setApiToken(UUID.randomUUID().toString().replace("-", ""));
        u = userRepository.save(u);

        // The token is on the row, yet a user with status -1 gets the same 401 as an anonymous
        // caller.
        assertEquals(401, get("/api/domain/list", "Bearer " + u.getApiToken()).getIntValue("code"));
    }

    @Test
    void refusesMissingOrForgedCredentials() throws Exception {
        JSONObject res = get("/api/anon/token", null);
        // With no header the route answers code 500 and puts its text under "msg", not "message".
        assertEquals(500, res.getIntValue("code"));
        assertEquals("用户验证失败", res.getString("msg"));
        assertEquals("获取token失败", get("/api/anon/token", "Bearer not-a-cipher").getString("msg"));
        // A valid cipher of an unknown username fails the same way as an unreadable one.
        assertEquals("获取token失败", get("/api/anon/token", "Bearer " + AesGcmUtil.encrypt("nobody-" + UUID.randomUUID(), secretKey)).getString("msg"));
    }

    /**
     * A null authorization sends no header; the body is parsed as JSON whatever the HTTP status.
     */
    private JSONObject get(String path, String authorization) {
        HttpHeaders headers = new HttpHeaders();
        if (authorization != null) {
            headers.set("Authorization", authorization);
        }
        return JSONObject.parseObject(rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
    }
}
