/*
 * Lists four OAuth flow kinds as enum constants, such as accessCode.
 */
package com.lannetra.server.harbor.auth;

public enum OAuthFlow {
    accessCode, implicit, password, application
}
