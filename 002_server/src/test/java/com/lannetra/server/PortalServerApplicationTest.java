package com.lannetra.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class PortalServerApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsAndAnswers() {
        ResponseEntity<String> answer = rest.getForEntity("/api/none", String.class);
        assertEquals(404, answer.getStatusCodeValue());
    }
}
