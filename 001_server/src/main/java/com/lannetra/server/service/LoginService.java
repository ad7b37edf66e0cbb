package com.lannetra.server.service;

import com.lannetra.server.dao.MgrUserRepository;
import com.lannetra.server.entity.MgrUser;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Locks an administrator out for LOCK_MINUTES after MAX_ERROR_TIMES wrong passwords in a row.
 * A successful login resets the count (LoginController).
 */
@Service
@Transactional("transactionManager")
public class LoginService {

    private static final int MAX_ERROR_TIMES = 5;
    private static final long LOCK_MINUTES = 30;

    @Autowired
    private MgrUserRepository mgrUserRepository;

    /**
     * false while the account is locked.
     */
    public boolean checkLoginErrorTime(String username) {
        MgrUser user = mgrUserRepository.findByName(username);
        // An unknown user, or one with fewer than 5 errors, is never locked.
        if (null == user || null == user.getErrorLoginTime() || user.getErrorLoginTime() < MAX_ERROR_TIMES) {
            return true;
        }
        // The 30 minutes run from the most recent error, not from the fifth.
        return !inLockPeriod(user);
    }

    /**
     * Counts a wrong password; a count whose lock period is over starts again at 1.
     */
    public void loginError(String username) {
        MgrUser user = mgrUserRepository.findByName(username);
        if (null == user) {
            return;
        }
        // A wrong password more than 30 minutes after the previous one starts again at 1. A sixth
        // error within the period extends the lock.
        int times = null == user.getErrorLoginTime() || !inLockPeriod(user) ? 0 : user.getErrorLoginTime();
        user.setErrorLoginTime(times + 1);
        user.setErrorLoginAt(new Date());
        mgrUserRepository.save(user);
    }

    private boolean inLockPeriod(MgrUser user) {
        // With no recorded error time the account is never in the lock period.
        return null != user.getErrorLoginAt()
                && System.currentTimeMillis() - user.getErrorLoginAt().getTime() < LOCK_MINUTES * 60 * 1000;
    }
}
