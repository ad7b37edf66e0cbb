package com.lannetra.server.service;

import com.lannetra.server.enums.MergeRequestStatus;
import com.lannetra.server.request.MergeRequestAcceptRequest;
import com.lannetra.server.request.MergeRequestFilterRequest;
import com.lannetra.server.request.MergeRequestRequest;

import java.util.List;

import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.AwardEmoji;
import org.gitlab4j.api.models.Commit;
import org.gitlab4j.api.models.CompareResults;
import org.gitlab4j.api.models.Diff;
import org.gitlab4j.api.models.Member;
import org.gitlab4j.api.models.MergeRequest;
import org.gitlab4j.api.models.Note;
import org.gitlab4j.api.models.Pipeline;
import org.gitlab4j.api.models.User;

/**
 * Merge request operations. Unlike GitlabApiService, no GitLabApi client is passed in, so the
 * credentials used are chosen inside the implementation. Project ids are Strings here, not Longs.
 */
public interface GitlabProjectMergeRequestService {

    /**
     * 返回库可合并状态
     *
     * @param id
     * @param sourceBranch
     * @param targetBranch
     * @return
     */
    MergeRequestStatus getMergeRequestStatus(String id, String sourceBranch, String targetBranch)
            throws GitLabApiException;

    /**
     * 创建或更新合并请求
     *
     * @param mergeRequestRequest
     * @return
     */
    MergeRequest newOrUpdateMergeRequest(MergeRequestRequest mergeRequestRequest) throws GitLabApiException;

    /**
     * 返回库权限成员列表
     *
     * @param id
     * @return
     * @throws GitLabApiException
     */
    List<Member> getProjectMembers(String id) throws GitLabApiException;

    /**
     * 获取合并请求差异列表
     *
     * @param id
     * @param mergeRequestIid
     * @return
     * @throws GitLabApiException
     */
    List<Diff> listMergeRequestDiffs(String id, Long mergeRequestIid) throws GitLabApiException;

    /**
     * 比较两个分支
     *
     * @param id
     * @param sourceBranch
     * @param targetBranch
     * @return
     * @throws GitLabApiException
     */
    CompareResults mergeCompare(String id, String sourceBranch, String targetBranch) throws GitLabApiException;

    /**
     * 获取合并请求
     *
     * @param id
     * @param mergeRequestIid
     * @return
     * @throws GitLabApiException
     */
    MergeRequest getMergeRequest(String id, Long mergeRequestIid) throws GitLabApiException;

    /**
     * 获取合并请求列表
     *
     * @param mergeRequestFilterRequest
     * @return
     * @throws GitLabApiException
     */
    List<MergeRequest> listMergeRequests(MergeRequestFilterRequest mergeRequestFilterRequest)
            throws GitLabApiException;

    /**
     * 获取合并请求中的提交
     *
     * @param id
     * @param mergeRequestIid
     * @return
     * @throws GitLabApiException
     */
    List<Commit> getMergeRequestCommits(String id, Long mergeRequestIid) throws GitLabApiException;

    /**
     * 评论
     *
     * @param id
     * @param mergeRequestIid
     * @param body
     * @throws GitLabApiException
     */
    void createNote(String id, Long mergeRequestIid, String body) throws GitLabApiException;

    /**
     * 查询所有评论列表
     *
     * @param id
     * @param mergeRequestIid
     * @return
     * @throws GitLabApiException
     */
    List<Note> getNotes(String id, Long mergeRequestIid) throws GitLabApiException;

    /**
     * 更新评论
     *
     * @param id
     * @param mergeRequestIid
     * @param noteId
     * @param body
     * @throws GitLabApiException
     */
    void updateNote(String id, Long mergeRequestIid, Long noteId, String body) throws GitLabApiException;

    /**
     * 删除评论
     *
     * @param id
     * @param mergeRequestIid
     * @param noteId
     * @throws GitLabApiException
     */
    void deleteNote(String id, Long mergeRequestIid, Long noteId) throws GitLabApiException;

    /**
     * 评论点赞
     *
     * @param id
     * @param mergeRequestIid
     * @param noteId
     * @param emojiName
     * @throws GitLabApiException
     */
    void emojiAdd(String id, Integer mergeRequestIid, Integer noteId, String emojiName) throws GitLabApiException;

    /**
     * 取消点赞
     *
     * @param id
     * @param mergeRequestIid
     * @param noteId
     * @param emojiId
     * @throws GitLabApiException
     */
    void emojiRemove(String id, Long mergeRequestIid, Long noteId, Long emojiId) throws GitLabApiException;

    /**
     * 查询评论或合并请求emoji点赞列表
     *
     * @param id
     * @param mergeRequestIid
     * @param noteId
     * @return
     * @throws GitLabApiException
     */
    List<AwardEmoji> listMergeRequestAwardEmoji(String id, Long mergeRequestIid, Long noteId) throws GitLabApiException;

    /**
     * 合并接受
     *
     * @param mergeRequestAcceptRequest
     * @return
     */
    MergeRequest acceptMergeRequest(MergeRequestAcceptRequest mergeRequestAcceptRequest) throws GitLabApiException;

    /**
     * 获取合并请求流水线
     *
     * @param id
     * @param mergeRequestIid
     * @return
     * @throws GitLabApiException
     */
    List<Pipeline> listPipelines(String id, Long mergeRequestIid) throws GitLabApiException;

    /**
     * 返回当前登录用户信息
     *
     * @return
     * @throws GitLabApiException
     */
    User getUserInfo() throws GitLabApiException;
}
