/*
 * Runs a Spring cron job that hands the daily cleanup of expired invitation links to
 * ProjectSetService.
 */
package com.lannetra.server.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class Scheduler {

    @Autowired
    private ProjectSetService projectSetService;

    /**
     * 每天凌晨2点执行过期邀请链接清理
     */
    @Scheduled(cron = "0 0 2 * * ?")
    public void schedule() {
        projectSetService.cleanupExpiredInvitations();
    }
}
