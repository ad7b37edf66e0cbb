/*
 * Checks the operation-log listing of MgrOperationLogController. A real admin sign-in must produce
 * one entry whose text is built from message keys, entries must be limited to the current domain,
 * and the listing must answer 401 without a token. list searches by one string on page 1 of size
 * 10.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.common.Md5;
import com.lannetra.server.dao.MgrOperationLogRepository;
import com.lannetra.server.entity.MgrOperationLog;
import com.lannetra.server.entity.MgrUser;
import com.lannetra.server.model.request.MgrUserLoginRequest;
import com.lannetra.server.model.response.ListMgrOperationLogResponse;
import com.lannetra.server.model.response.ResultListResponse;

import java.util.UUID;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MgrOperationLogTest extends ManagementTestBase {

    @Autowired
    private MgrOperationLogController mgrOperationLogController;
    @Autowired
    private LoginController loginController;
    @Autowired
    private MgrOperationLogRepository mgrOperationLogRepository;

    private ResultListResponse<ListMgrOperationLogResponse> list(String search) {
        return mgrOperationLogController.listOperation(search, null, null, null, null, 1, 10, request);
    }

    @Test
    void listsTheSignInOfAnAdmin() {
        MgrUser user = new MgrUser();
        user.setName("log-" + UUID.randomUUID());
        // The row stores the MD5 of the password while the login request sends it plain, so login
        // must hash the input before comparing.
        user.setPwd(Md5.MD5("Log-pwd-1"));
        user.setActive(1);
        mgrUserRepository.save(user);
        MgrUserLoginRequest login = new MgrUserLoginRequest();
        login.setUsername(user.getName());
        login.setPassword("Log-pwd-1");
        assertEquals(0, loginController.Login(login, request).getCode());
        // After the new user's sign-in, the subject is logged in as ADMIN again so the listing is
        // done as the admin.
        subject.login(new UsernamePasswordToken(ADMIN, Md5.MD5(ADMIN_PASSWORD)));

        ResultListResponse<ListMgrOperationLogResponse> res = list(user.getName());
        assertEquals(0, res.getCode());
        assertEquals(1, res.getList().size());
        // The expected text fills the login message with the user's name and the request's remote
        // address, in that order.
        assertEquals(String.format(msg("msg.operationloginterceptor.2.0.mgruser.login"), user.getName(), request.getRemoteAddr()),
                res.getList().get(0).getContent());
        assertEquals(msg("msg.mgroperation.operation.success"), res.getList().get(0).getResZh_cn());
        mgrUserRepository.delete(user.getId());
    }

    @Test
    void listsOnlyTheLogsOfTheDomainAndNeedsAToken() {
        String operator = "op-" + UUID.randomUUID();
        // Both rows share the unique operator, but only the first carries the domain of domainId,
        // so a result of one shows the domain filter at work.
        MgrOperationLog inDomain = log(operator);
        inDomain.setDomain(domainRepository.findOne(domainId()));
        mgrOperationLogRepository.save(inDomain);
        mgrOperationLogRepository.save(log(operator));

        ResultListResponse<ListMgrOperationLogResponse> res = list(operator);
        assertEquals(0, res.getCode());
        assertEquals(1, res.getList().size());
        assertEquals(String.format(msg("msg.operationloginterceptor.2.0.add.mgruser"), operator), res.getList().get(0).getContent());
        // The stored value wraps the key in double brackets; the listing swaps that part for the
        // message text and keeps the rest, here "=******".
        assertEquals(msg("msg.operationloginterceptor.2.0.pwd") + "=******", res.getList().get(0).getContentDetailsAfter());

        // Without the token header the same call returns 401 in the body rather than a list.
        request.removeHeader("token");
        res = list(operator);
        assertEquals(401, res.getCode());
        assertEquals(msg("401"), res.getMessage());
    }

    private static MgrOperationLog log(String operator) {
        MgrOperationLog log = new MgrOperationLog();
        log.setOperator(operator);
        // content holds a message key and param holds the value formatted into it; no domain is
        // set, so this row falls outside the listed domain.
        log.setContent("msg.operationloginterceptor.2.0.add.mgruser");
        log.setParam(operator);
        log.setContentDetailsAfter("[[msg.operationloginterceptor.2.0.pwd]]=******");
        log.setRes(0);
        return log;
    }
}
