package com.lannetra.server.factory;

/**
 * SSH connection settings of the domain's Ansible control host.
 */
public class AnsibleFactory {
    private final String ip;
    private final String username;
    private final String password;
    private final Integer port;

    /**
     * Holds the values exactly as given. port is boxed and may be null.
     */
    public AnsibleFactory(String ip, String username, String password, Integer port) {
        this.ip = ip;
        this.username = username;
        this.password = password;
        this.port = port;
    }
}
