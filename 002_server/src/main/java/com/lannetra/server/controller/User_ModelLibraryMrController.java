/*
 * Maps /user/modellibrary/mr endpoints onto GitlabProjectMergeRequestService for a model library
 * project's merge requests. They check whether two branches can merge, create or update a request,
 * list and compare, read diffs, commits and notes, edit notes, add or remove award emoji, accept a
 * merge and fetch the current user. gitlab4j model objects such as MergeRequest, Diff, Commit and
 * Note are returned to the client as they are, inside R. Reads take projectId and mergeRequestId
 * as query parameters, and writes take JSON bodies. GitLabApiException propagates out of every
 * handler; only creation turns one specific GitLab error into a BusinessException.
 */
package com.lannetra.server.controller;

import com.lannetra.server.enums.MergeRequestStatus;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.request.MergeRequestAcceptRequest;
import com.lannetra.server.request.MergeRequestEmojiRequest;
import com.lannetra.server.request.MergeRequestFilterRequest;
import com.lannetra.server.request.MergeRequestNoteRequest;
import com.lannetra.server.request.MergeRequestRequest;
import com.lannetra.server.request.MergeRequestStatusRequest;
import com.lannetra.server.response.MergeRequestStatusResponse;
import com.lannetra.server.response.R;
import com.lannetra.server.service.GitlabProjectMergeRequestService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.AwardEmoji;
import org.gitlab4j.api.models.Commit;
import org.gitlab4j.api.models.CompareResults;
import org.gitlab4j.api.models.Diff;
import org.gitlab4j.api.models.Member;
import org.gitlab4j.api.models.MergeRequest;
import org.gitlab4j.api.models.Note;
import org.gitlab4j.api.models.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description 模型库 合并请求管理
 */
@RestController
@RequestMapping({"/user/modellibrary/mr"})
@Tag(name = "User Model Library Pull Requests", description = "用户端-模型库-Pull Request")
public class User_ModelLibraryMrController {

    private static final Logger log = LoggerFactory.getLogger(User_ModelLibraryMrController.class);
    // Field-injected service that owns every GitLab call made by this controller.
    @Autowired
    private GitlabProjectMergeRequestService mergeRequestService;

    @PostMapping("/status")
    @Operation(summary = "获取合并请求状态")
    public R<MergeRequestStatusResponse> getMergeRequestStatus(@RequestBody @Validated MergeRequestStatusRequest req) throws GitLabApiException {
        // The service maps the source/target branch pair to a MergeRequestStatus enum, and the
        // response exposes only its code and description, so the service must return a non-null
        // status because both getters are called on it.
        MergeRequestStatus status = mergeRequestService.getMergeRequestStatus(req.getProjectId(),req.getSourceBranch(),req.getTargetBranch());

        return R.ok(MergeRequestStatusResponse.builder()
                        .status(status.getCode())
                        .description(status.getDescription())
                .build());
    }

    @PostMapping
    @Operation(summary = "创建合并请求")
    public R<MergeRequest> newMergeRequest(@RequestBody @Validated MergeRequestRequest req) throws GitLabApiException {
        // Only creation is wrapped; /update calls the same service method without this try, so the
        // same GitLab error reaches its caller unchanged.
        try {
            return R.ok(mergeRequestService.newOrUpdateMergeRequest(req));
        } catch (GitLabApiException e){
            // The error is recognised by message prefix, and the text after the last "!" is shown
            // as the existing request's number: a message ending in "…!42" yields "#42". With no
            // "!" present, lastIndexOf gives -1 and substring(0) copies the whole message.
            if (e.getMessage().startsWith("Another open merge request already exists for this source branch")){
                throw new BusinessException("此源分支已存在另一个打开的合并请求 #" + e.getMessage().substring(e.getMessage().lastIndexOf("!") + 1));
            }
            // Every other GitLab failure is rethrown as is.
            throw e;
        }
    }

    // Shares newOrUpdateMergeRequest and the MergeRequestRequest body with the create endpoint.
    @PostMapping("/update")
    @Operation(summary = "更新合并请求")
    public R<MergeRequest> updateMergeRequest(@RequestBody @Validated MergeRequestRequest req) throws GitLabApiException {
        return R.ok(mergeRequestService.newOrUpdateMergeRequest(req));
    }


    @GetMapping
    @Operation(summary = "获取合并请求")
    public R<MergeRequest> getMergeRequest(@Parameter(description = "项目ID") String projectId, @Parameter(description = "合并请求ID") @RequestParam Long mergeRequestId) throws GitLabApiException {
        return R.ok(mergeRequestService.getMergeRequest(projectId, mergeRequestId));
    }


    @GetMapping("/project/members")
    @Operation(summary = "获取项目成员")
    public R<List<Member>> getProjectMembers(@Parameter(description = "项目ID") @RequestParam String projectId) throws GitLabApiException {
        return R.ok(mergeRequestService.getProjectMembers(projectId));
    }

    @PostMapping("/compare")
    @Operation(summary = "获取分支合并对比结果")
    public R<CompareResults> mergeCompare(@RequestBody @Validated MergeRequestStatusRequest req) throws GitLabApiException {
        // Reuses MergeRequestStatusRequest as its body but passes the target branch before the
        // source branch, the reverse of the argument order used by /status.
        return R.ok(mergeRequestService.mergeCompare(req.getProjectId(), req.getTargetBranch(), req.getSourceBranch()));
    }

    @GetMapping("/diffs")
    @Operation(summary = "获取合并请求的差异")
    public R<List<Diff>> listMergeRequestDiffs(@Parameter(description = "项目ID") @RequestParam String projectId, @Parameter(description = "合并请求ID") @RequestParam Long mergeRequestId) throws GitLabApiException {
        return R.ok(mergeRequestService.listMergeRequestDiffs(projectId, mergeRequestId));
    }

    @PostMapping("/list")
    @Operation(summary = "获取项目合并请求列表")
    public R<List<MergeRequest>> listMergeRequests(@RequestBody MergeRequestFilterRequest req) throws GitLabApiException {
        return R.ok(mergeRequestService.listMergeRequests(req));
    }

    @GetMapping("/commits")
    @Operation(summary = "获取合并请求的提交")
    public R<List<Commit>> getMergeRequestCommits(@Parameter(description = "项目ID") @RequestParam String projectId, @Parameter(description = "合并请求ID") @RequestParam Long mergeRequestId) throws GitLabApiException {
        return R.ok(mergeRequestService.getMergeRequestCommits(projectId, mergeRequestId));
    }

    @GetMapping("/comments")
    @Operation(summary = "获取合并请求的评论")
    public R<List<Note>> getMergeRequestComments(@Parameter(description = "项目ID") @RequestParam String projectId, @Parameter(description = "合并请求ID") @RequestParam Long mergeRequestId) throws GitLabApiException {
        // In GitLab, notes are the comments on a merge request, so this returns the discussion
        // under the request.
        return R.ok(mergeRequestService.getNotes(projectId, mergeRequestId));
    }

    @PostMapping("/comment/add")
    @Operation(summary = "添加合并请求的评论")
    public R addMergeRequestComment(@RequestBody @Validated MergeRequestNoteRequest req) throws GitLabApiException {
        mergeRequestService.createNote(req.getProjectId(),req.getMergeRequestId(),req.getComment());
        return R.ok();
    }

    @PostMapping("/comment/update")
    @Operation(summary = "添加合并请求的评论")
    public R updateMergeRequestComment(@RequestBody @Validated MergeRequestNoteRequest req) throws GitLabApiException {
        // Unlike /comment/add, this needs noteId to pick the note whose text is replaced by
        // comment.
        mergeRequestService.updateNote(req.getProjectId(),req.getMergeRequestId(),req.getNoteId(),req.getComment());
        return R.ok();
    }

    @PostMapping("/comment/remove")
    @Operation(summary = "删除合并请求的评论")
    public R deleteMergeRequestComment(@RequestBody @Validated MergeRequestNoteRequest req) throws GitLabApiException {
        // Only the ids are used here; the comment field of the shared request type is ignored.
        mergeRequestService.deleteNote(req.getProjectId(),req.getMergeRequestId(),req.getNoteId());
        return R.ok();
    }

    @PostMapping("/emoji/add")
    @Operation(summary = "添加表情")
    public R addMergeRequestEmoji(@RequestBody @Validated MergeRequestEmojiRequest req) throws GitLabApiException {
        // Both ids are narrowed to int for this call, and the null check keeps an absent noteId as
        // null instead of calling intValue on it, which would throw.
        mergeRequestService.emojiAdd(req.getProjectId(),req.getMergeRequestId().intValue(),req.getNoteId() == null ? null : req.getNoteId().intValue(),req.getEmoji());
        return R.ok();
    }

    @PostMapping("/emoji/remove")
    @Operation(summary = "删除表情")
    public R removeMergeRequestEmoji(@RequestBody @Validated MergeRequestEmojiRequest req) throws GitLabApiException {
        // Removal passes the Long ids unchanged together with awardId, which names the single
        // emoji award to remove.
        mergeRequestService.emojiRemove(req.getProjectId(),req.getMergeRequestId(),req.getNoteId(),req.getAwardId());
        return R.ok();
    }

    @GetMapping("/emoji/list")
    @Operation(summary = "获取表情列表")
    public R<List<AwardEmoji>> listMergeRequestEmoji(@Parameter(description = "项目ID") @RequestParam String projectId, @Parameter(description = "合并请求ID") @RequestParam Long mergeRequestId, @Parameter(description = "评论ID") @RequestParam(required = false) Long noteId) throws GitLabApiException {
        // noteId is optional, and when it is omitted the service receives null.
        return R.ok(mergeRequestService.listMergeRequestAwardEmoji(projectId,mergeRequestId,noteId));
    }

    @PostMapping("/merge")
    @Operation(summary = "合并请求")
    public R<MergeRequest> mergeMergeRequest(@RequestBody @Validated MergeRequestAcceptRequest req) throws GitLabApiException {
        // Merge options travel in MergeRequestAcceptRequest, and the merge request object returned
        // by the service is sent back inside R.
        return R.ok(mergeRequestService.acceptMergeRequest(req));
    }

    @GetMapping("/user/me")
    @Operation(summary = "获取当前用户信息")
    public R<User> getCurrentUser() throws GitLabApiException {
        // Takes no input; the service decides which user's information is returned.
        return R.ok(mergeRequestService.getUserInfo());
    }





}
