/*
 * Exposes the user's own API keys over HTTP under /user/myspace, with endpoints to create, remove,
 * list and update them. Each endpoint reads its JSON body, passes only the fields the operation
 * needs to UserApikeyService, and wraps the outcome in R. The controller keeps no state and does
 * no checks of its own. Any exception thrown by the service is left to the controller advice in
 * ControllerExceptionHandler.
 */
package com.lannetra.server.controller;

import com.lannetra.server.entity.UserApikey;
import com.lannetra.server.request.ApiKeyRequest;
import com.lannetra.server.request.ApiKeyUpdateRequest;
import com.lannetra.server.request.DeleteApikeyRequest;
import com.lannetra.server.response.R;
import com.lannetra.server.service.UserApikeyService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "用户端-我的空间")
@RestController
@RequestMapping("/user/myspace")
public class User_MySpaceController {
    private static final Logger log = LoggerFactory.getLogger(User_MySpaceController.class);
    @Resource
    private UserApikeyService userApikeyService;

    @PostMapping("/createApikey")
    @ApiOperation("创建API密钥")
    public R createApikey(@RequestBody ApiKeyRequest req){
        // Only the description taken from the request reaches the service, and R.ok() is returned
        // once the call completes without throwing.
        userApikeyService.createApiKey(req.getDescription());
        return R.ok();
    }

    @PostMapping("/removeApikey")
    @ApiOperation("删除API密钥")
    public R deleteApiKey(@RequestBody DeleteApikeyRequest req){
        // Removal is keyed by the id alone.
        userApikeyService.deleteApiKey(req.getApikeyId());
        return R.ok();
    }

    @GetMapping("/listApikey")
    @ApiOperation("获取API密钥列表")
    public R<List<UserApikey>> listApikey(){
        // Takes no parameters, so the service alone decides which keys are listed.
        return R.ok(userApikeyService.listApiKeys());
    }

    @PostMapping("/updateApikey")
    @ApiOperation("更新API密钥")
    public R updateApikey(@RequestBody ApiKeyUpdateRequest req){
        // Both the target id and the new description are passed, so the update locates the key by
        // id and replaces its description.
        userApikeyService.updateApiKey(req.getApikeyId(), req.getDescription());
        return R.ok();
    }

}
