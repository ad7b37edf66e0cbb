/*
 * Hands out a user's API token from an anonymous endpoint: the Authorization header carries the
 * username encrypted with AesGcmUtil under aes.secret.key, and the reply is the user's API token
 * encrypted under the same key, created on first request.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.AesGcmUtil;
import com.lannetra.server.common.RandomUtil;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.User;
import com.lannetra.server.response.R;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "api token")
@RestController
public class ApiTokenController {
    private static final Logger log = LoggerFactory.getLogger(ApiTokenController.class);

    @Resource
    private UserRepository userRepository;

    @Value("${aes.secret.key}")
    private String secretKey;

    /**
     * 获取api token
     *
     * @param request 通过Authorization header传递加密的用户名进行认证
     * @return 加密后的api token
     */
    @GetMapping("api/anon/token")
    @Transactional
    @ApiOperation("获取api token")
    public R<String> getToken(HttpServletRequest request) {
        String token = request.getHeader("Authorization");
        if(token == null) {
            return R.fail("用户验证失败");
        } else {
            // Every occurrence of the literal 'Bearer ' is removed, not only a leading one.
            token = token.replace("Bearer ", "");
        }
        try {
            // A failed decryption, an unknown username (null user) or any other exception lands in
            // the catch and gets the generic failure reply.
            String username = AesGcmUtil.decrypt(token, secretKey);
            User user = userRepository.findByUsername(username);
            String apiToken = user.getApiToken();
            if(apiToken == null) {
                // No save call follows; the new token is persisted only because the entity is
                // managed inside this @Transactional method.
                user.setApiToken(RandomUtil.random(32));
            }
            return R.ok(AesGcmUtil.encrypt(user.getApiToken(), secretKey));
        }catch (Exception e) {
            log.warn("用户验证失败", e);
            return R.fail("获取token失败");
        }
    }
}
