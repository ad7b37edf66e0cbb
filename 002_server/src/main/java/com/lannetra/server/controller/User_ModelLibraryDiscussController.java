/*
 * Serves POST endpoints under /user/modellibrary/discuss for a user to create, list, view, edit
 * and delete project discussions, comments on those discussions and replies to those comments.
 * Other endpoints change a discussion's lock, close, top and per-type top flags and its accepted
 * answer. Each handler passes its request body, or the path id for detail, straight to the
 * injected ProjectDiscussService and wraps the result in R. The controller keeps no state of its
 * own beyond that service reference. Because @Validated sits on every body parameter, a body that
 * fails its constraints is rejected before the service is called.
 */
package com.lannetra.server.controller;

import com.lannetra.server.request.CreateProjectDiscussCommentsReplyRequest;
import com.lannetra.server.request.CreateProjectDiscussCommentsRequest;
import com.lannetra.server.request.CreateProjectDiscussRequest;
import com.lannetra.server.request.DeleteProjectDiscussCommentsReplyRequest;
import com.lannetra.server.request.DeleteProjectDiscussCommentsRequest;
import com.lannetra.server.request.DeleteProjectDiscussRequest;
import com.lannetra.server.request.ModelLibraryDiscussListRequest;
import com.lannetra.server.request.UpdateDiscussAnswerRequest;
import com.lannetra.server.request.UpdateDiscussCloseStatusRequest;
import com.lannetra.server.request.UpdateDiscussLockStatusRequest;
import com.lannetra.server.request.UpdateDiscussTopStatusRequest;
import com.lannetra.server.request.UpdateDiscussTypeTopStatusRequest;
import com.lannetra.server.request.UpdateProjectDiscussCommentsReplyRequest;
import com.lannetra.server.request.UpdateProjectDiscussCommentsRequest;
import com.lannetra.server.request.UpdateProjectDiscussRequest;
import com.lannetra.server.response.R;
import com.lannetra.server.service.ProjectDiscussService;
import com.lannetra.server.vo.PageVo;
import com.lannetra.server.vo.ProjectDiscussEntityVo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 用户端 项目讨论管理
 */
@RestController
@RequestMapping({"/user/modellibrary/discuss"})
@Tag(name = "USER ModelLibrary Discuss", description = "用户端-模型库-讨论")
public class User_ModelLibraryDiscussController {

    private static final Logger log = LoggerFactory.getLogger(User_ModelLibraryDiscussController.class);
    // Field-injected by name or type through @Resource; every endpoint below delegates to this one
    // service, so all business rules and persistence live there.
    @Resource
    private ProjectDiscussService projectDiscussService;

    // The response is a bare R.ok() with no id, so a client that needs the new discussion must
    // find it again through /list.
    @PostMapping("/create")
    @Operation(summary = "创建项目讨论")
    public R createDiscuss(@RequestBody @Validated CreateProjectDiscussRequest req){
        this.projectDiscussService.create(req);
        return R.ok();
    }

    // Same pattern as creation: validation, then one service call, and no payload is returned to
    // the caller.
    @PostMapping("/comments/create")
    @Operation(summary = "评论项目中的讨论")
    public R createDiscussComments(@RequestBody @Validated CreateProjectDiscussCommentsRequest req){
        this.projectDiscussService.createComments(req);
        return R.ok();
    }

    @PostMapping("/comments/reply/create")
    @Operation(summary = "回复项目中的讨论中的评论")
    public R createDiscussCommentsReply(@RequestBody @Validated CreateProjectDiscussCommentsReplyRequest req){
        this.projectDiscussService.createCommentsReply(req);
        return R.ok();
    }

    // Paging and filter fields come from ModelLibraryDiscussListRequest, and the service builds
    // the PageVo page that is returned unchanged inside R.
    @PostMapping("/list")
    @Operation(summary = "获取项目讨论列表")
    public R<PageVo<ProjectDiscussEntityVo>> list(@RequestBody @Validated ModelLibraryDiscussListRequest req){
        return R.ok(this.projectDiscussService.getDiscussListPage(req));
    }

    // A read mapped as POST that takes its id from the path rather than a body, so no bean
    // validation runs on it; an unknown or blank id is handled, or not, entirely by the service.
    @PostMapping("/detail/{id}")
    @Operation(summary = "根据ID查询讨论详情")
    public R<ProjectDiscussEntityVo> getDiscussById(@PathVariable String id){
        return R.ok(this.projectDiscussService.getDiscussDetailById(id));
    }

    // The lock, close, top and per-type top flags each have their own request type and endpoint,
    // so a call changes only the one flag it names.
    @PostMapping("/lock/update")
    @Operation(summary = "修改讨论锁定状态")
    public R updateLockStatus(@RequestBody @Validated UpdateDiscussLockStatusRequest req){
        this.projectDiscussService.updateLockStatus(req);
        return R.ok();
    }

    @PostMapping("/close/update")
    @Operation(summary = "修改讨论关闭状态")
    public R updateCloseStatus(@RequestBody @Validated UpdateDiscussCloseStatusRequest req){
        this.projectDiscussService.updateCloseStatus(req);
        return R.ok();
    }

    // Marks a discussion's answer as accepted; which comment is chosen is carried in
    // UpdateDiscussAnswerRequest.
    @PostMapping("/answer/update")
    @Operation(summary = "采纳讨论回答")
    public R updateAnswer(@RequestBody @Validated UpdateDiscussAnswerRequest req){
        this.projectDiscussService.updateAnswer(req);
        return R.ok();
    }

    @PostMapping("/top/update")
    @Operation(summary = "修改讨论置顶状态")
    public R updateTopStatus(@RequestBody @Validated UpdateDiscussTopStatusRequest req){
        this.projectDiscussService.updateTopStatus(req);
        return R.ok();
    }

    @PostMapping("/typeTop/update")
    @Operation(summary = "修改讨论置顶当前分类状态")
    public R updateTypeTopStatus(@RequestBody @Validated UpdateDiscussTypeTopStatusRequest req){
        this.projectDiscussService.updateTypeTopStatus(req);
        return R.ok();
    }

    // The three content updates for discussion, comment and reply go to three separate service
    // methods, one per level.
    @PostMapping("/update")
    @Operation(summary = "修改项目讨论内容")
    public R updateDiscuss(@RequestBody @Validated UpdateProjectDiscussRequest req){
        this.projectDiscussService.updateDiscussContent(req);
        return R.ok();
    }

    @PostMapping("/comments/update")
    @Operation(summary = "修改项目讨论评论内容")
    public R updateDiscussComments(@RequestBody @Validated UpdateProjectDiscussCommentsRequest req){
        this.projectDiscussService.updateCommentsContent(req);
        return R.ok();
    }

    @PostMapping("/comments/reply/update")
    @Operation(summary = "修改项目讨论评论回复内容")
    public R updateDiscussCommentsReply(@RequestBody @Validated UpdateProjectDiscussCommentsReplyRequest req){
        this.projectDiscussService.updateReplyContent(req);
        return R.ok();
    }

    // Deletion is split by level in the same way, and each level has its own request type.
    @PostMapping("/delete")
    @Operation(summary = "删除项目讨论")
    public R deleteDiscuss(@RequestBody @Validated DeleteProjectDiscussRequest req){
        this.projectDiscussService.deleteDiscuss(req);
        return R.ok();
    }

    @PostMapping("/comments/delete")
    @Operation(summary = "删除项目讨论评论")
    public R deleteDiscussComments(@RequestBody @Validated DeleteProjectDiscussCommentsRequest req){
        this.projectDiscussService.deleteComments(req);
        return R.ok();
    }

    @PostMapping("/comments/reply/delete")
    @Operation(summary = "删除项目讨论评论回复")
    public R deleteDiscussCommentsReply(@RequestBody @Validated DeleteProjectDiscussCommentsReplyRequest req){
        this.projectDiscussService.deleteReply(req);
        return R.ok();
    }
}
