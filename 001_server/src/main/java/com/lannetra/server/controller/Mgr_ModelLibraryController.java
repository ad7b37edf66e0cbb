/*
 * Serves the management side's model-library endpoints under /mgr/modellibrary. Project, file,
 * branch, download, status and delete requests go to GitlabProjectService, and user search,
 * sharing and member lists go to ProjectSetService. Most service calls pass
 * PlatfromEnum.PLATFORM_MGR's platform value to identify the caller as the management side, while
 * the list endpoint passes the model-library project type code instead. Results are wrapped in R,
 * and the boolean-returning operations map false to R.fail. The two injected services are the only
 * shared state, and no handler depends on another having been called first.
 */
package com.lannetra.server.controller;

import com.lannetra.server.enums.PlatfromEnum;
import com.lannetra.server.enums.ProjectTypeEnum;
import com.lannetra.server.request.DeleteProjectRequest;
import com.lannetra.server.request.GetFileCommitListRequest;
import com.lannetra.server.request.GetFileContentRequest;
import com.lannetra.server.request.GetFileDiffRequest;
import com.lannetra.server.request.GetProjectBranchAndTagRequest;
import com.lannetra.server.request.GetProjectDetailRequest;
import com.lannetra.server.request.GetProjectFileListRequest;
import com.lannetra.server.request.ModelLibraryListRequest;
import com.lannetra.server.request.ProjectMemberSearchRequest;
import com.lannetra.server.request.ProjectShareMemberRequest;
import com.lannetra.server.request.UpdateProjectStatusRequest;
import com.lannetra.server.response.DownloadFileResponse;
import com.lannetra.server.response.R;
import com.lannetra.server.service.GitlabProjectService;
import com.lannetra.server.service.ProjectSetService;
import com.lannetra.server.vo.GitLibraryShareEntityVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.User;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api("管理端-模型库")
@RestController
@RequestMapping("/mgr/modellibrary")
public class Mgr_ModelLibraryController {
    /**
     * Used only by download, to record why a download failed before the 404 is returned.
     */
    private static final Logger log = LoggerFactory.getLogger(Mgr_ModelLibraryController.class);
    /**
     * Handles every GitLab-backed project operation here: listing, detail, files, branches,
     * downloads, status, deletion, commits and diffs.
     */
    @Autowired
    private GitlabProjectService gitlabProjectService;

    /**
     * Handles the membership side: searching GitLab users, sharing a project and listing its
     * members and shares.
     */
    @Autowired
    private ProjectSetService projectSetService;

    /**
     * 分页查询模型库列表
     *
     * @param request 请求参数
     */
    @PostMapping("/list")
    @ApiOperation("分页查询模型库列表")
    public R list(@RequestBody @Validated ModelLibraryListRequest request) throws GitLabApiException {

        // The model-library type code is passed through Integer.valueOf as the project type
        // argument, so this endpoint lists model-library projects rather than every project the
        // service knows.
        return R.ok(gitlabProjectService.getModelLibraryListV3ForMgr(request, Integer.valueOf(ProjectTypeEnum.PROJECT_TYPE_MODEL_LIBRARY.getCode())));
    }

    /**
     * 根据ID查询项目详情
     */
    @PostMapping("/detail/{id}")
    @ApiOperation("根据ID查询项目详情")
    public R getProjectById(@PathVariable String id,
                            @RequestBody @Validated GetProjectDetailRequest request) throws GitLabApiException {
        // The project id comes from the path and only the ref is read from the validated body, so
        // a body is still required even when it carries nothing else.
        return R.ok(gitlabProjectService.getProjectDetailByIdV2ForMgr(id, request.getRef()));
    }

    /**
     * 获取项目文件列表
     */
    @PostMapping("/fileList")
    @ApiOperation(value = "获取项目文件列表")
    public R getProjectFileList(@RequestBody @Validated GetProjectFileListRequest request) throws GitLabApiException {
        return R.ok(gitlabProjectService.getProjectFileList(request, PlatfromEnum.PLATFORM_MGR.getPlatform()));
    }

    /**
     * 获取分支
     */
    @PostMapping("/branches")
    @ApiOperation("获取分支列表")
    public R getProjectBranchAndTag(@RequestBody @Validated GetProjectBranchAndTagRequest request) throws GitLabApiException {
        return R.ok(gitlabProjectService.getProjectBranchAndTag(request, PlatfromEnum.PLATFORM_MGR.getPlatform()));
    }


    /**
     * 下载文件内容
     */
    @GetMapping("/download")
    @ApiOperation(value = "获取文件内容")
    public ResponseEntity<InputStreamResource> download(@RequestParam String projectId,
                                                        @RequestParam String filePath,
                                                        @RequestParam(required = false) String ref,
                                                        @RequestParam(required = false, defaultValue = "false") Boolean isLfs) throws GitLabApiException, IOException {


        // Every exception, including the GitLabApiException and IOException the signature
        // declares, is caught below, so callers of this endpoint only ever see a file response or
        // an empty 404.
        try {
            DownloadFileResponse downloadFileResponse;

            // Boolean.TRUE.equals keeps a null isLfs on the regular path; for example ?isLfs=true
            // goes to downloadLfsFile, while an omitted flag defaults to false and uses
            // downloadFile.
            if (Boolean.TRUE.equals(isLfs)) {
                downloadFileResponse = gitlabProjectService.downloadLfsFile(projectId, filePath, ref);
            } else {
                // ref is optional, so it may reach the service as null when the query omits it.
                downloadFileResponse = gitlabProjectService.downloadFile(projectId, filePath, ref);
            }

            // 构建HTTP响应
            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_TYPE, downloadFileResponse.getContentType())
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            "attachment; filename=\"" + downloadFileResponse.getFileName() + "\"")
                    .header(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate")
                    .header(HttpHeaders.PRAGMA, "no-cache")
                    .header(HttpHeaders.EXPIRES, "0")
                    .body(downloadFileResponse.getResource());
        } catch (Exception e) {
            // Passing e as the final argument logs the stack trace as well as the message, since
            // the client receives no detail beyond the 404.
            log.error("文件下载失败: {}", e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * 启用/禁用项目
     *
     * @param request 请求参数
     * @return 更新结果
     */
    @PostMapping("/updateStatus")
    @ApiOperation("更新项目状态(启用/禁用)")
    public R updateStatus(@RequestBody @Validated UpdateProjectStatusRequest request) {
        // A false result is reported as R.fail with a message rather than as an exception, so the
        // caller must check the R status.
        boolean result = gitlabProjectService.updateProjectStatus(request.getProjectId(), request.getStatus());
        if (result) {
            return R.ok("状态更新成功");
        } else {
            return R.fail("状态更新失败");
        }
    }

    /**
     * 删除项目
     *
     * @param request 请求参数
     */
    @PostMapping("/delete")
    @ApiOperation("删除项目")
    public R deleteProject(@RequestBody @Validated DeleteProjectRequest request) throws GitLabApiException {
        // Deletion passes the management platform value, so the service can apply management-side
        // rules to the delete.
        boolean result = gitlabProjectService.deleteProject(request.getProjectId(), PlatfromEnum.PLATFORM_MGR.getPlatform());
        if (result) {
            return R.ok("项目删除成功");
        } else {
            return R.fail("项目删除失败");
        }
    }


    /**
     * 获取文件内容
     */
    @PostMapping("/file/content")
    @ApiOperation(value = "获取文件内容")
    public R getFileContent(@RequestBody @Validated GetFileContentRequest request) throws GitLabApiException {
        // Returns the content inside R as JSON, unlike /download, which streams the raw file as an
        // attachment.
        return R.ok(gitlabProjectService.getFileContent(request.getProjectId(), request.getFilePath(), request.getRef(), PlatfromEnum.PLATFORM_MGR.getPlatform()));
    }


    /**
     * 获取指定文件的提交记录列表
     */
    @PostMapping("/file/commits")
    @ApiOperation(value = "获取文件提交记录列表")
    public R getFileCommitList(@RequestBody @Validated GetFileCommitListRequest request) throws GitLabApiException {
        // Paging values come straight from the request and are not checked here, so any range
        // limits rest on the request's validation annotations and the service.
        return R.ok(gitlabProjectService.getFileCommitList(request.getProjectId(), request.getFilePath(),
                request.getRef(), request.getPageNum(), request.getPageSize(), PlatfromEnum.PLATFORM_MGR.getPlatform()));
    }


    /**
     * 获取文件对比
     */
    @PostMapping("/file/diff")
    @ApiOperation(value = "获取文件对比")
    public R getFileDiff(@RequestBody @Validated GetFileDiffRequest request) throws GitLabApiException {
        // Although mapped under /file, the diff is looked up by project and commit id only; no
        // file path is passed.
        return R.ok(gitlabProjectService.getFileDiff(request.getProjectId(), request.getCommitId(), PlatfromEnum.PLATFORM_MGR.getPlatform()));
    }


    /**
     * 项目成员-邀请用户列表
     */
    @PostMapping("/members")
    @io.swagger.v3.oas.annotations.Operation(summary = "项目成员-邀请用户列表")
    public R searchMember(@RequestBody @Validated ProjectMemberSearchRequest request) {
        // The gitlab4j User objects are returned as they come, with page and perPage passed
        // through for paging.
        List<User> users = projectSetService.searchGitLabUsers(request.getProjectId(), request.getSearch(), request.getPage(), request.getPerPage());
        return R.ok(users);
    }

    /**
     * 分享项目
     *
     * @param request 包含项目ID和成员列表的请求体
     * @return 操作结果
     */
    @PostMapping("/share")
    @io.swagger.v3.oas.annotations.Operation(summary = "分享项目")
    public R shareProject(@RequestBody @Validated ProjectShareMemberRequest request) throws GitLabApiException {
        // shareProject returns nothing, so success is signalled by the absence of an exception; a
        // GitLabApiException propagates out of the handler.
        projectSetService.shareProject(request.getProjectId(), request.getMembers());
        return R.ok();
    }

    /**
     * 获取项目成员列表
     *
     * @param projectId 项目ID
     * @return 成员列表
     */
    @GetMapping("/share/{projectId}/members")
    @io.swagger.v3.oas.annotations.Operation(summary = "获取项目成员列表")
    public R getMembers(@PathVariable String projectId) {
        // The project id is a path variable here, whereas listShareMembers takes it as a query
        // parameter on a separate route.
        List<Map<String, Object>> members = projectSetService.getProjectMembers(projectId, true);
        return R.ok(members);
    }


    /**
     * 获取项目分享成员列表
     *
     * @param projectId 项目ID
     * @return 成员列表
     */
    @GetMapping("/share/members")
    @io.swagger.v3.oas.annotations.Operation(summary = "获取项目分享成员列表")
    public R<List<GitLibraryShareEntityVo>> listShareMembers(@RequestParam String projectId) {
        // The second argument is passed as null, so the listing is keyed only by the project id.
        List<GitLibraryShareEntityVo> members = projectSetService.listProjectShare(projectId, null);
        return R.ok(members);
    }


}
