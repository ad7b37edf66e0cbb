package com.lannetra.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Start of the management server (routes /v1.1/mgr, /mgr, /oapi).
 */
@SpringBootApplication
public class ManagementServerApplication {

    /**
     * Boots the Spring context; component scanning starts from this class's package,
     * com.lannetra.server.
     */
    public static void main(String[] args) {
        SpringApplication.run(ManagementServerApplication.class, args);
    }
}
