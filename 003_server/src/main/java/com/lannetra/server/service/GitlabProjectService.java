package com.lannetra.server.service;

import com.lannetra.server.entity.GitlabProjectEntity;
import com.lannetra.server.request.GetProjectBranchAndTagRequest;
import com.lannetra.server.request.GetProjectFileListRequest;
import com.lannetra.server.request.ModelLibraryListRequest;
import com.lannetra.server.response.DownloadFileResponse;
import com.lannetra.server.response.GetFileDiffResponse;
import com.lannetra.server.response.GetGitlabProjectByIdResponse;
import com.lannetra.server.response.GetProjectBranchAndTagResponse;
import com.lannetra.server.vo.GitProjectIdModelNameVo;
import com.lannetra.server.vo.IdNameVo;
import com.lannetra.server.vo.PageVo;

import java.util.List;
import java.util.Map;

import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.Branch;
import org.gitlab4j.api.models.Commit;

/**
 * Project operations for the platform's own records. Ids and user ids arrive as Strings, apart
 * from the Integer ids of createProject and the list queries, and callers convert them before
 * using GitlabApiService, which takes Long ids.
 */
public interface GitlabProjectService {

    /**
     * projectId and type are Integer, while the other ids in this interface are String; what type
     * values mean is set by the implementation.
     */
    void createProject(String name, String path, String description, Integer projectId, Integer type) throws GitLabApiException;

    /**
     * 查询可关联的算法或数据集
     *
     * @param pageNum  页码
     * @param pageSize 个数
     * @return 列表
     */
    PageVo<IdNameVo> getUnPublishedProjects(Integer pageNum, Integer pageSize);

    /**
     * 获取用户项目列表
     *
     * @param modelLibraryListRequest
     * @param userId
     * @return
     * @throws GitLabApiException
     */

    Map<String, Object> getModelLibraryListV3ForUser(ModelLibraryListRequest modelLibraryListRequest, Integer userId)
            throws GitLabApiException;

    /**
     * 管理员查询模型数据集列表
     *
     * @param modelLibraryListRequest
     * @param userId
     * @return
     * @throws GitLabApiException
     */
    Map<String, Object> getModelLibraryListV3ForMgr(ModelLibraryListRequest modelLibraryListRequest, Integer userId)
            throws GitLabApiException;

    /**
     * 输入关键词搜索
     *
     * @param keyword 关键字
     * @param type    类型
     * @return 列表
     */
    List<GitProjectIdModelNameVo> searchNameList(String keyword, Integer type);

    /**
     * 根据id获取仓库
     *
     * @param id
     * @return
     * @throws GitLabApiException
     */
    GitlabProjectEntity getProjectById(String id) throws GitLabApiException;

    /**
     * 获取仓库详情
     *
     * @param projectId
     * @return
     * @throws GitLabApiException
     */
    GetGitlabProjectByIdResponse getProjectDetailByIdV2ForUser(String projectId, String userId)
            throws GitLabApiException;

    /**
     * 获取仓库详情
     *
     * @param projectId
     * @return
     * @throws GitLabApiException
     */
    GetGitlabProjectByIdResponse getProjectDetailByIdV2ForMgr(String projectId, String userId)
            throws GitLabApiException;

    /**
     * 获取仓库文件列表
     *
     * @param getProjectFileListRequest
     * @return
     * @throws GitLabApiException
     */
    Map<String, Object> getProjectFileList(GetProjectFileListRequest getProjectFileListRequest, String userId)
            throws GitLabApiException;

    /**
     * 获取分支和标签
     *
     * @param getProjectBranchAndTagRequest
     * @param userId
     * @return
     * @throws GitLabApiException
     */
    GetProjectBranchAndTagResponse getProjectBranchAndTag(GetProjectBranchAndTagRequest getProjectBranchAndTagRequest,
                                                          String userId) throws GitLabApiException;

    /**
     * 创建分支
     *
     * @param id
     * @param branchName
     * @param ref
     * @return
     */
    Branch createBranch(String id, String branchName, String ref) throws GitLabApiException;

    /**
     * 下载文件
     *
     * @param projectId
     * @param filePath
     * @param branch
     * @return
     * @throws GitLabApiException
     */
    DownloadFileResponse downloadFile(String projectId, String filePath, String branch) throws GitLabApiException;

    /**
     * 下载LFS文件
     *
     * @param projectId
     * @param filePath
     * @param branch
     * @return
     * @throws GitLabApiException
     */
    DownloadFileResponse downloadLfsFile(String projectId, String filePath, String branch) throws GitLabApiException;

    /**
     * 更新项目状态（算法是否已发布，数据集是否已发布）
     *
     * @param gitlabProjectId
     * @return
     */
    boolean updateProjectStatus(String gitlabProjectId, Integer status);


    /**
     * 删除库
     *
     * @param id
     * @param userId
     * @return
     */
    boolean deleteProject(String id, String userId) throws GitLabApiException;

    /**
     * 提交
     *
     * @param id
     * @param startBranch
     * @param message
     * @param content
     * @return
     */
    Commit commitProject(String id, String startBranch, String commitBranch, String message, String filePath,
                         String content) throws GitLabApiException;

    /**
     * 获取文件内容
     *
     * @param id
     * @param filePath
     * @param userId
     * @return
     */
    Map<String, Object> getFileContent(String id, String filePath, String branch, String userId)
            throws GitLabApiException;

    /**
     * 获取文件提交列表
     *
     * @param id
     * @return
     */
    Map<String, Object> getFileCommitList(String id, String filePath, String branch, Integer pageNum, Integer pageSize,
                                          String userId) throws GitLabApiException;

    /**
     * 获取提交差异
     *
     * @param id
     * @param commitId
     * @param filePath
     * @return
     */
    GetFileDiffResponse getFileDiff(String id, String commitId, String filePath) throws GitLabApiException;

    /**
     * 修改模型标签
     *
     * @param gitlabProjectId 仓库id
     * @param labelMessage    标签信息
     */
    void editProjectLabel(String gitlabProjectId, List<String> labelMessage);

    /**
     * 获取csv文件内容
     */
    Map<String, Object> getCsvFileContent(String id, String filePath, String branch, String userId, Integer pageNum,
                                          Integer pageSize) throws GitLabApiException;
}
