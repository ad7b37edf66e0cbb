/*
 * Tests OperationLogController.listOperation on log rows saved directly through log(), one fresh
 * portal user per test. The user's name is passed as the first argument, so each test sees only
 * its own two rows. The other arguments narrow the listing, and the tests check which rows and
 * which error messages come back.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.dao.OperationLogRepository;
import com.lannetra.server.entity.OperationLog;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.response.ListOperationLogResponse;
import com.lannetra.server.model.response.ResultListResponse;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class OperationLogTest extends ManagementTestBase {

    @Autowired
    private OperationLogController operationLogController;
    @Autowired
    private OperationLogRepository operationLogRepository;

    /**
     * Saves one row for the user's organisation with a fixed content text and the current time.
     */
    private void log(User user, int resourceType, int res, String error) {
        OperationLog log = new OperationLog();
        log.setUsername(user.getUsername());
        log.setOrganization(user.getOrganization());
        log.setContent("created a resource");
        log.setResourceType(resourceType);
        log.setRes(res);
        log.setErrorMessage(error);
        log.setCreatedAt(new Date());
        operationLogRepository.save(log);
    }

    @Test
    void listsThePortalLogsOfAUserWithTheirOrganisation() {
        User user = newPortalUser();
        // Both rows are given an error message, yet the listing below returns one of them without
        // it.
        log(user, 1, 1, "ignored");
        log(user, 2, 0, "quota exceeded");

        ResultListResponse<ListOperationLogResponse> all = operationLogController.listOperation(user.getUsername(), 0, null, null, null, null, 1, 10, request);
        assertEquals(0, all.getCode());
        assertEquals(2, all.getList().size());
        assertEquals(user.getOrganization().getName(), all.getList().get(0).getOrgName());
        assertNull(all.getList().get(0).getErrorMessage());

        // Passing 2 in the third position leaves only the row logged with resource type 2, and its
        // error message is returned.
        ResultListResponse<ListOperationLogResponse> failed = operationLogController.listOperation(user.getUsername(), null, 2, null, null, null, 1, 10, request);
        assertEquals(1, failed.getList().size());
        assertEquals("quota exceeded", failed.getList().get(0).getErrorMessage());
    }

    @Test
    void listsOnlyTheLogsOfTheAskedResult() {
        User user = newPortalUser();
        log(user, 1, 0, null);
        log(user, 1, -1, "quota exceeded");

        // The result filter is passed as the string "-1". It keeps only the row saved with result
        // -1, not the one with result 0.
        ResultListResponse<ListOperationLogResponse> failed = operationLogController.listOperation(user.getUsername(), null, null, "-1", null, null, 1, 10, request);
        assertEquals(0, failed.getCode());
        assertEquals(1, failed.getList().size());
        assertEquals("quota exceeded", failed.getList().get(0).getErrorMessage());
    }
}
