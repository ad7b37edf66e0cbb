/*
 * Exposes model dataset administration under /mgr/modeldataset by forwarding requests to
 * GitlabProjectService, tagging most calls with the PLATFORM_MGR platform string. Listing fixes
 * the project type to the model dataset code, while file list, branches, content, commits, diff
 * and CSV views read their project id, path and ref from validated request bodies. The download
 * endpoint is the only one returning a raw stream: it picks the LFS or normal download, sets
 * attachment and no-cache headers, and turns any failure into a 404.
 */
package com.lannetra.server.controller;

import com.lannetra.server.enums.PlatfromEnum;
import com.lannetra.server.enums.ProjectTypeEnum;
import com.lannetra.server.request.DeleteProjectRequest;
import com.lannetra.server.request.GetCsvFileContentRequest;
import com.lannetra.server.request.GetFileCommitListRequest;
import com.lannetra.server.request.GetFileContentRequest;
import com.lannetra.server.request.GetFileDiffRequest;
import com.lannetra.server.request.GetProjectBranchAndTagRequest;
import com.lannetra.server.request.GetProjectDetailRequest;
import com.lannetra.server.request.GetProjectFileListRequest;
import com.lannetra.server.request.ModelLibraryListRequest;
import com.lannetra.server.request.UpdateProjectStatusRequest;
import com.lannetra.server.response.DownloadFileResponse;
import com.lannetra.server.response.R;
import com.lannetra.server.service.GitlabProjectService;
import com.lannetra.server.service.ProjectSetService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;

import org.gitlab4j.api.GitLabApiException;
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

@Api("管理端-数据集")
@RestController
@RequestMapping("/mgr/modeldataset")
public class Mgr_ModelDatasetController {

    private static final Logger log = LoggerFactory.getLogger(Mgr_ModelDatasetController.class);

    @Autowired
    private GitlabProjectService gitlabProjectService;

    @Autowired
    private ProjectSetService projectSetService;

    /**
     * The project type code for model datasets is fixed here, so this endpoint only queries that
     * type.
     */
    @PostMapping("/list")
    @ApiOperation("分页查询模型库列表")
    public R list(@RequestBody @Validated ModelLibraryListRequest request) throws GitLabApiException {
        return R.ok(gitlabProjectService.getModelLibraryListV3ForMgr(request, ProjectTypeEnum.PROJECT_TYPE_MODEL_DATASET.getCode()));
    }

    @PostMapping("/detail/{id}")
    @ApiOperation("根据ID查询项目详情")
    public R getProjectById(@PathVariable String id, @RequestBody @Validated GetProjectDetailRequest request) throws GitLabApiException {
        // The id comes from the path, while the ref to read comes from the request body.
        return R.ok(gitlabProjectService.getProjectDetailByIdV2ForMgr(id, request.getRef()));
    }

    @PostMapping("/fileList")
    @ApiOperation("获取项目文件列表")
    public R getProjectFileList(@RequestBody @Validated GetProjectFileListRequest request) throws GitLabApiException {
        // The platform argument marks the call as coming from the management side; the service
        // receives it as a plain string.
        return R.ok(gitlabProjectService.getProjectFileList(request, PlatfromEnum.PLATFORM_MGR.getPlatform()));
    }

    @PostMapping("/branches")
    @ApiOperation("获取分支列表")
    public R getProjectBranchAndTag(@RequestBody @Validated GetProjectBranchAndTagRequest request) throws GitLabApiException {
        // Returns branches and tags together, scoped by the same management platform string.
        return R.ok(gitlabProjectService.getProjectBranchAndTag(request, PlatfromEnum.PLATFORM_MGR.getPlatform()));
    }

    @GetMapping("/download")
    @ApiOperation("获取文件内容")
    public ResponseEntity<InputStreamResource> download(
            @RequestParam String projectId,
            @RequestParam String filePath,
            @RequestParam(required = false) String ref,
            @RequestParam(required = false, defaultValue = "false") Boolean isLfs
    ) throws GitLabApiException, IOException {
        // Although the method declares GitLabApiException and IOException, every exception raised
        // inside is caught below and answered with 404.
        try {
            DownloadFileResponse downloadFileResponse;
            // Boolean.TRUE.equals keeps a null isLfs from throwing; with the default "false", only
            // an explicit true takes the LFS path.
            if (Boolean.TRUE.equals(isLfs)) {
                downloadFileResponse = gitlabProjectService.downloadLfsFile(projectId, filePath, ref);
            } else {
                downloadFileResponse = gitlabProjectService.downloadFile(projectId, filePath, ref);
            }

            return ResponseEntity.ok()
                    .header(HttpHeaders.CONTENT_TYPE, downloadFileResponse.getContentType())
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            "attachment; filename=\"" + downloadFileResponse.getFileName() + "\"")
                    .header(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate")
                    .header(HttpHeaders.PRAGMA, "no-cache")
                    .header(HttpHeaders.EXPIRES, "0")
                    .body(downloadFileResponse.getResource());
        } catch (Exception e) {
            // The message and full stack trace are logged, but the client only receives an empty
            // 404 body.
            log.error("文件下载失败: {}", e.getMessage(), e);
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * 更新项目状态（启用/禁用）
     * @param request 更新项目状态请求参数
     */
    @PostMapping("/updateStatus")
    @ApiOperation("更新项目状态(启用/禁用)")
    public R updateStatus(@RequestBody @Validated UpdateProjectStatusRequest request) {
        // Unlike the other calls here, no platform string is passed; a false result becomes R.fail
        // with a message.
        boolean result = gitlabProjectService.updateProjectStatus(request.getProjectId(), request.getStatus());
        if (result) {
            return R.ok("状态更新成功");
        } else {
            return R.fail("状态更新失败");
        }
    }

    @PostMapping("/delete")
    @ApiOperation("删除项目")
    public R deleteProject(@RequestBody @Validated DeleteProjectRequest request) throws GitLabApiException {
        // Deletion is scoped by the management platform, and a false result is reported as R.fail
        // rather than an exception.
        boolean result = gitlabProjectService.deleteProject(request.getProjectId(), PlatfromEnum.PLATFORM_MGR.getPlatform());
        if (result) {
            return R.ok("项目删除成功");
        } else {
            return R.fail("项目删除失败");
        }
    }

    @PostMapping("/file/content")
    @ApiOperation("获取文件内容")
    public R getFileContent(@RequestBody @Validated GetFileContentRequest request) throws GitLabApiException {
        // Argument order is project id, file path, ref, then platform.
        return R.ok(gitlabProjectService.getFileContent(
                request.getProjectId(),
                request.getFilePath(),
                request.getRef(),
                PlatfromEnum.PLATFORM_MGR.getPlatform()
        ));
    }

    @PostMapping("/file/commits")
    @ApiOperation("获取文件提交记录列表")
    public R getFileCommitList(@RequestBody @Validated GetFileCommitListRequest request) throws GitLabApiException {
        // Paging values come from the request body and are passed after the ref and before the
        // platform.
        return R.ok(gitlabProjectService.getFileCommitList(
                request.getProjectId(),
                request.getFilePath(),
                request.getRef(),
                request.getPageNum(),
                request.getPageSize(),
                PlatfromEnum.PLATFORM_MGR.getPlatform()
        ));
    }

    @PostMapping("/file/diff")
    @ApiOperation("获取文件对比")
    public R getFileDiff(@RequestBody @Validated GetFileDiffRequest request) throws GitLabApiException {
        // The diff is looked up by commit id alone; the request's file path, if any, is not
        // forwarded.
        return R.ok(gitlabProjectService.getFileDiff(
                request.getProjectId(),
                request.getCommitId(),
                PlatfromEnum.PLATFORM_MGR.getPlatform()
        ));
    }

    @PostMapping("/file/csv")
    @ApiOperation("数据集查看器")
    public R getCsvFileContent(@RequestBody @Validated GetCsvFileContentRequest request) throws GitLabApiException {
        // Argument order differs from getFileContent: ref comes before file path here, with the
        // platform ahead of the paging values.
        return R.ok(gitlabProjectService.getCsvFileContent(
                request.getProjectId(),
                request.getRef(),
                request.getFilePath(),
                PlatfromEnum.PLATFORM_MGR.getPlatform(),
                request.getPageNum(),
                request.getPageSize()
        ));
    }

}
