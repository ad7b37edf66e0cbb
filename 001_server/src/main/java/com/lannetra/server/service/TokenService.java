package com.lannetra.server.service;

import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.MgrUserRepository;
import com.lannetra.server.entity.MgrUser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Checks the administrator token sent in the "token" header.
 */
@Service
public class TokenService {

    @Autowired
    private MgrUserRepository mgrUserRepository;

    /**
     * 0 for the token of an active administrator, otherwise 401 (also the message key).
     */
    public int checkToken(String token) {
        // A null or empty token is rejected before any lookup.
        if (StringUtils.isEmpty(token)) {
            return 401;
        }
        MgrUser user = mgrUserRepository.findOneByToken(token);
        // An active value that is null counts as inactive.
        if (null == user || null == user.getActive() || 0 == user.getActive()) {
            return 401;
        }
        return 0;
    }
}
