/*
 * Declares creation, listing, update and deletion of user API keys, with update and deletion
 * addressed by guid.
 */
package com.lannetra.server.service;

import com.lannetra.server.entity.UserApikey;

import java.util.List;

public interface UserApikeyService {

    String createApiKey(String name);

    List<UserApikey> listApiKeys();

    void updateApiKey(String guid, String apiKey);

    void deleteApiKey(String guid);

}
