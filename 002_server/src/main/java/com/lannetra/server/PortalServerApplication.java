package com.lannetra.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Start of the portal server for users (routes /api, /user, /ws).
 */
@SpringBootApplication
public class PortalServerApplication {

    /**
     * Component scanning starts at this package, so beans must live under com.lannetra.server.
     */
    public static void main(String[] args) {
        SpringApplication.run(PortalServerApplication.class, args);
    }
}
