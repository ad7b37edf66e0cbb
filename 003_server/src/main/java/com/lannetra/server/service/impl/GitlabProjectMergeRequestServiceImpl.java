/*
 * Wraps GitLab merge request, compare, note, award emoji, pipeline and member calls behind the
 * application's own project id. Most methods first call preCheck, which rejects projects whose
 * live setting turns pull requests off. They then load the project entity to get the GitLab
 * project id and call gitlab4j through the per-user client from GitlabApiService.
 * getMergeRequestStatus and newOrUpdateMergeRequest share a convention: a merge request whose
 * description is exactly "hide" is a probe, created only to read a merge status and deleted before
 * a real one is created. acceptMergeRequest builds its merge commit message from the request, the
 * project settings and the Shiro principal.
 */
package com.lannetra.server.service.impl;

import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.GitlabProjectEntityRepository;
import com.lannetra.server.dao.GitlabProjectSettingRepository;
import com.lannetra.server.entity.GitlabProjectEntity;
import com.lannetra.server.entity.GitlabProjectSettingEntity;
import com.lannetra.server.entity.GitlabUserEntity;
import com.lannetra.server.enums.CommonEnum;
import com.lannetra.server.enums.MergeRequestStatus;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.request.MergeRequestAcceptRequest;
import com.lannetra.server.request.MergeRequestFilterRequest;
import com.lannetra.server.request.MergeRequestRequest;
import com.lannetra.server.service.GitlabApiService;
import com.lannetra.server.service.GitlabProjectMergeRequestService;
import com.lannetra.server.service.GitlabUserService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.gitlab4j.api.AwardEmojiApi;
import org.gitlab4j.api.Constants;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.MergeRequestApi;
import org.gitlab4j.api.NotesApi;
import org.gitlab4j.api.ProjectApi;
import org.gitlab4j.api.RepositoryApi;
import org.gitlab4j.api.models.AcceptMergeRequestParams;
import org.gitlab4j.api.models.AwardEmoji;
import org.gitlab4j.api.models.Commit;
import org.gitlab4j.api.models.CompareResults;
import org.gitlab4j.api.models.Diff;
import org.gitlab4j.api.models.Member;
import org.gitlab4j.api.models.MergeRequest;
import org.gitlab4j.api.models.MergeRequestFilter;
import org.gitlab4j.api.models.MergeRequestParams;
import org.gitlab4j.api.models.Note;
import org.gitlab4j.api.models.Pipeline;
import org.gitlab4j.api.models.User;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GitlabProjectMergeRequestServiceImpl implements GitlabProjectMergeRequestService {
    @Autowired
    private GitlabApiService gitlabApiService;

    @Autowired
    private GitlabProjectEntityRepository gitlabProjectRepository;

    @Autowired
    private GitlabProjectSettingRepository projectSettingRepository;

    @Autowired
    private GitlabUserService gitlabUserService;

    /**
     * 检查当前项目是否可以访问 pr功能
     *
     * @param projectId
     */
    private void preCheck(String projectId) {
        // Only a setting row with the NORMAL delete flag counts. With no row, or with the flag
        // null or true, the call goes on.
        GitlabProjectSettingEntity setting = projectSettingRepository.findByProjectIdAndDelFlag(projectId, CommonEnum.NORMAL.getCode());
        if (null != setting && Boolean.FALSE.equals(setting.getPullRequestEnabled())) {
            // Only an explicit FALSE gets here, so every guarded method stops with this
            // BusinessException, whose message says the path does not exist.
            throw new BusinessException("路径不存在");
        }
    }

    /**
     * Works out whether sourceBranch can be merged into targetBranch. It returns SAME_REF when
     * there is nothing to merge, otherwise the status of an open merge request for the branch
     * pair, creating a hidden probe request when none is open.
     */
    @Override
    public MergeRequestStatus getMergeRequestStatus(String projectId, String sourceBranch, String targetBranch) throws GitLabApiException {
        preCheck(projectId);
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        MergeRequestApi api = gitlabApiService.getUserGitLabApi().getMergeRequestApi();
        Long gitlabProjectId = project.getGitlabProjectId();

        // The arguments are swapped on purpose. mergeCompare(from=target, to=source) lists what
        // the source adds over the target, so an empty diff list means the source brings no
        // changes. This call runs preCheck and the project lookup a second time.
        CompareResults compareResults = this.mergeCompare(projectId, targetBranch, sourceBranch);
        if (compareResults.getDiffs().isEmpty()) {
            return MergeRequestStatus.SAME_REF;
        }

        MergeRequestFilter filter = new MergeRequestFilter();
        filter.withProjectId(gitlabProjectId);
        filter.withState(Constants.MergeRequestState.OPENED);
        filter.withSourceBranch(sourceBranch);
        filter.withTargetBranch(targetBranch);

        List<MergeRequest> existingMergeRequests = api.getMergeRequests(filter);
        // Both branches return, so only the first open merge request decides the result. Any
        // others are ignored.
        for (MergeRequest mr : existingMergeRequests) {
            if ("can_be_merged".equalsIgnoreCase(mr.getMergeStatus())) {
                return MergeRequestStatus.MERGEABLE;
            } else {
                // The detailed status is upper-cased to match an enum constant, so "ci_must_pass"
                // becomes "CI_MUST_PASS". A value with no matching MergeRequestStatus constant
                // makes valueOf throw IllegalArgumentException.
                return MergeRequestStatus.valueOf(mr.getDetailedMergeStatus().toUpperCase());
            }
        }

        // 没有打开的合并请求时，创建一个隐藏的合并请求以获取合并状态
        MergeRequestParams params = new MergeRequestParams();
        params.withSourceBranch(sourceBranch);
        params.withTargetBranch(targetBranch);
        // For GitLab project 42 and branches feature into main, the title is "Merge Request Title
        // 42 feature->main".
        params.withTitle("Merge Request Title " + gitlabProjectId + " " + sourceBranch + "->" + targetBranch);
        // "hide" is the exact marker newOrUpdateMergeRequest looks for when it deletes probe
        // requests.
        params.withDescription("hide");
        // The probe is a real open merge request, so a later status call for the same branches
        // finds it through the filter above and does not create a second one.
        MergeRequest mergeRequest = api.createMergeRequest(gitlabProjectId, params);

        return MergeRequestStatus.valueOf(mergeRequest.getDetailedMergeStatus().toUpperCase());
    }

    /**
     * Updates the merge request named by req.getMergeRequestId() when that id is set. Otherwise it
     * deletes hidden probe requests for the same branches and creates a new request.
     */
    @Override
    public MergeRequest newOrUpdateMergeRequest(MergeRequestRequest req) throws GitLabApiException {
        preCheck(req.getProjectId());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(req.getProjectId());
        Long gitlabProjectId = project.getGitlabProjectId();

        MergeRequestParams params = new MergeRequestParams();
        params.withTitle(req.getTitle());
        params.withDescription(req.getDescription());
        params.withSourceBranch(req.getSourceBranch());
        params.withTargetBranch(req.getTargetBranch());
        params.withAssigneeIds(req.getAssigneeIds());
        params.withAssigneeId(req.getAssigneeId());
        // Any nonzero value asks GitLab to remove the source branch. acceptMergeRequest is
        // stricter and only accepts 1.
        params.withRemoveSourceBranch(req.getRemoveSourceBranch() != 0);
        if (req.getStateEvent() != null) {
            // The state event string is upper-cased into Constants.StateEvent, so "close" becomes
            // CLOSE. An unknown word throws IllegalArgumentException before any GitLab call.
            params.withStateEvent(Constants.StateEvent.valueOf(req.getStateEvent().toUpperCase()));
        }

        MergeRequestApi api = gitlabApiService.getUserGitLabApi().getMergeRequestApi();

        if (null != req.getMergeRequestId()) {
            // Only a reopen is checked against the project setting. As in preCheck, only an
            // explicit FALSE blocks it, and a missing setting row allows it.
            if ("REOPEN".equalsIgnoreCase(req.getStateEvent())) {
                GitlabProjectSettingEntity setting = projectSettingRepository.findByProjectIdAndDelFlag(req.getProjectId(), CommonEnum.NORMAL.getCode());
                if (null != setting && Boolean.FALSE.equals(setting.getAfterDisablingPrAllowedReopened())) {
                    throw new BusinessException("根据项目设置，不支持重新打开已关闭的PR");
                }
            }
            // The update sends every field built above, including title, description, branches and
            // assignees, together with the state event.
            return api.updateMergeRequest(gitlabProjectId, req.getMergeRequestId(), params);
        }

        MergeRequestFilter filter = new MergeRequestFilter();
        filter.withProjectId(gitlabProjectId);
        filter.withState(Constants.MergeRequestState.OPENED);
        filter.withSourceBranch(req.getSourceBranch());
        filter.withTargetBranch(req.getTargetBranch());

        List<MergeRequest> existingMergeRequests = api.getMergeRequests(filter);
        for (MergeRequest mr : existingMergeRequests) {
            // The match is case-sensitive and exact, so a user description of "Hide" is kept. Each
            // probe is deleted through the domain-level client from FactoryCollection, not the
            // per-user client.
            if ("hide".equals(mr.getDescription())) {
                FactoryCollection.gitlabApi(ShiroUtils.getDomain()).getMergeRequestApi().deleteMergeRequest(gitlabProjectId, mr.getIid());
            }
        }
        // The request is created even if an open, non-hidden merge request for the same branch
        // pair still exists.
        return api.createMergeRequest(gitlabProjectId, params);
    }


    /**
     * Skips preCheck, so members are returned even when pull requests are turned off for the
     * project.
     */
    @Override
    public List<Member> getProjectMembers(String projectId) throws GitLabApiException {
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        Long gitlabProjectId = project.getGitlabProjectId();
        ProjectApi projectApi = gitlabApiService.getUserGitLabApi().getProjectApi();
        return projectApi.getMembers(gitlabProjectId);
    }

    @Override
    public List<Diff> listMergeRequestDiffs(String projectId, Long mergeRequestId) throws GitLabApiException {
        preCheck(projectId);
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        Long gitlabProjectId = project.getGitlabProjectId();
        // Diffs come from the custom per-user client, not from gitlab4j's MergeRequestApi.
        return gitlabApiService.getCustomUserGitLabApi().getDiffs(gitlabProjectId, mergeRequestId);
    }

    @Override
    public CompareResults mergeCompare(String projectId, String from, String to) throws GitLabApiException {
        preCheck(projectId);
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        Long gitlabProjectId = project.getGitlabProjectId();

        RepositoryApi api = gitlabApiService.getUserGitLabApi().getRepositoryApi();
        // Returns the commits and diffs that take "from" to "to". getMergeRequestStatus relies on
        // this order.
        return api.compare(gitlabProjectId, from, to);
    }

    @Override
    public MergeRequest getMergeRequest(String projectId, Long mergeRequestId) throws GitLabApiException {
        preCheck(projectId);
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        Long gitlabProjectId = project.getGitlabProjectId();
        return gitlabApiService.getUserGitLabApi().getMergeRequestApi().getMergeRequest(gitlabProjectId, mergeRequestId);
    }

    @Override
    public List<MergeRequest> listMergeRequests(MergeRequestFilterRequest req) throws GitLabApiException {
        preCheck(req.getProjectId());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(req.getProjectId());
        Long gitlabProjectId = project.getGitlabProjectId();

        // Each string filter is optional and is upper-cased into a gitlab4j enum. For example,
        // sort "desc" becomes SortOrder.DESC and state "merged" becomes MergeRequestState.MERGED.
        // A value with no matching constant throws IllegalArgumentException.
        MergeRequestFilter filter = new MergeRequestFilter();
        // 设置过滤条件...
        if (req.getScope() != null) {
            filter.withScope(Constants.MergeRequestScope.valueOf(req.getScope().toUpperCase()));
        }
        if (req.getSort() != null) {
            filter.withSort(Constants.SortOrder.valueOf(req.getSort().toUpperCase()));
        }
        if (req.getOrderBy() != null) {
            filter.withOrderBy(Constants.MergeRequestOrderBy.valueOf(req.getOrderBy().toUpperCase()));
        }
        if (req.getState() != null) {
            filter.withState(Constants.MergeRequestState.valueOf(req.getState().toUpperCase()));
        }
        // Author, assignee and search are passed through even when null.
        filter.withAuthorId(req.getAuthorId());
        filter.withAssigneeId(req.getAssigneeId());
        filter.withSearch(req.getSearch());
        // The project id is set last and does not depend on the request, so results are always
        // limited to this project.
        filter.withProjectId(gitlabProjectId);

        MergeRequestApi api = gitlabApiService.getUserGitLabApi().getMergeRequestApi();
        return api.getMergeRequests(filter);
    }

    @Override
    public List<Commit> getMergeRequestCommits(String projectId, Long mergeRequestId) throws GitLabApiException {
        preCheck(projectId);
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        Long gitlabProjectId = project.getGitlabProjectId();

        MergeRequestApi api = gitlabApiService.getUserGitLabApi().getMergeRequestApi();
        return api.getCommits(gitlabProjectId, mergeRequestId);
    }

    @Override
    public void createNote(String projectId, Long mergeRequestId, String note) throws GitLabApiException {
        preCheck(projectId);
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        Long gitlabProjectId = project.getGitlabProjectId();

        // The note is created on the merge request with this id in the mapped GitLab project.
        NotesApi api = gitlabApiService.getUserGitLabApi().getNotesApi();
        api.createMergeRequestNote(gitlabProjectId, mergeRequestId, note);
    }

    @Override
    public List<Note> getNotes(String projectId, Long mergeRequestId) throws GitLabApiException {
        preCheck(projectId);
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        Long gitlabProjectId = project.getGitlabProjectId();

        NotesApi api = gitlabApiService.getUserGitLabApi().getNotesApi();
        return api.getMergeRequestNotes(gitlabProjectId, mergeRequestId);
    }

    @Override
    public void updateNote(String projectId, Long mergeRequestId, Long noteId, String note) throws GitLabApiException {
        preCheck(projectId);
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        Long gitlabProjectId = project.getGitlabProjectId();

        NotesApi api = gitlabApiService.getUserGitLabApi().getNotesApi();
        api.updateMergeRequestNote(gitlabProjectId, mergeRequestId, noteId, note);
    }

    @Override
    public void deleteNote(String projectId, Long mergeRequestId, Long noteId) throws GitLabApiException {
        preCheck(projectId);
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        Long gitlabProjectId = project.getGitlabProjectId();

        NotesApi api = gitlabApiService.getUserGitLabApi().getNotesApi();
        api.deleteMergeRequestNote(gitlabProjectId, mergeRequestId, noteId);
    }

    @Override
    public void emojiAdd(String projectId, Integer mergeRequestId, Integer noteId, String name) throws GitLabApiException {
        preCheck(projectId);
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        Long gitlabProjectId = project.getGitlabProjectId();

        AwardEmojiApi api = gitlabApiService.getUserGitLabApi().getAwardEmojiApi();

        // The ids arrive as Integer. With no noteId, the merge request id is widened to Long so
        // the merge-request-level overload is chosen. With a noteId, the Integer overload awards
        // the emoji to that note.
        if (noteId == null) {
            api.addMergeRequestAwardEmoji(gitlabProjectId, Long.valueOf(mergeRequestId), name);
        } else {
            api.addMergeRequestAwardEmoji(gitlabProjectId, mergeRequestId, noteId, name);
        }
    }

    @Override
    public void emojiRemove(String projectId, Long mergeRequestId, Long noteId, Long awardId) throws GitLabApiException {
        preCheck(projectId);
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        Long gitlabProjectId = project.getGitlabProjectId();

        AwardEmojiApi api = gitlabApiService.getUserGitLabApi().getAwardEmojiApi();

        // Same dispatch as emojiAdd: with no noteId the award is removed from the merge request,
        // otherwise from the given note.
        if (noteId == null) {
            api.deleteMergeRequestAwardEmoji(gitlabProjectId, mergeRequestId, awardId);
        } else {
            api.deleteMergeRequestNoteAwardEmoji(gitlabProjectId, mergeRequestId, noteId, awardId);
        }
    }

    @Override
    public List<AwardEmoji> listMergeRequestAwardEmoji(String projectId, Long mergeRequestId, Long noteId) throws GitLabApiException {
        preCheck(projectId);
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        Long gitlabProjectId = project.getGitlabProjectId();

        AwardEmojiApi api = gitlabApiService.getUserGitLabApi().getAwardEmojiApi();

        // A null noteId lists the awards on the merge request itself, otherwise those on one of
        // its notes.
        if (noteId == null) {
            return api.getMergeRequestAwardEmojis(gitlabProjectId, mergeRequestId);
        } else {
            return api.getMergeRequestNoteAwardEmojis(gitlabProjectId, mergeRequestId, noteId);
        }
    }

    /**
     * Merges a merge request after enforcing the prevent-author-merge setting, and builds a merge
     * commit message that records author, committer, merger and a reference to the request.
     */
    @Override
    public MergeRequest acceptMergeRequest(MergeRequestAcceptRequest req) throws GitLabApiException {
        preCheck(req.getProjectId());
        GitlabProjectEntity project = gitlabProjectRepository.findOne(req.getProjectId());
        Long gitlabProjectId = project.getGitlabProjectId();
        MergeRequestApi api = gitlabApiService.getUserGitLabApi().getMergeRequestApi();

        // The request is fetched first because its author and title feed both the author check and
        // the commit message.
        MergeRequest mr = api.getMergeRequest(gitlabProjectId, req.getMergeRequestId());

        GitlabProjectSettingEntity setting = projectSettingRepository.findByProjectIdAndDelFlag(req.getProjectId(), CommonEnum.NORMAL.getCode());
        // The committer defaults to the Shiro principal's string form. Merge method 2 below
        // replaces it with the author's name.
        String commitBy = SecurityUtils.getSubject().getPrincipal().toString();

        if (setting != null) {
            // 开启防止作者合并
            if (Boolean.TRUE.equals(setting.getEnablePreventAuthorMerge())) {
                // getCurrentUser can create the GitLab user, the local row and the token as a side
                // effect before the ids are compared.
                GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
                // Compares GitLab user ids, not names, so the author cannot merge even under a
                // different display name.
                if (mr.getAuthor().getId().equals(gitlabUser.getGitlabUserId())) {
                    throw new BusinessException("禁止合入自己创建的Pull Request");
                }
            }
            if (Integer.valueOf(2).equals(setting.getMergeMethod())) {
                commitBy = mr.getAuthor().getName();
            }
        }

        // The message starts with a newline, then the title, a blank line, and Created-by,
        // Commit-by and Merged-by lines. Merged-by always uses the current principal, even when
        // Commit-by was replaced by the author's name.
        String mergeCommitMessage = ("\n"
                + mr.getTitle()
                + "\n\nCreated-by: " + mr.getAuthor().getName()
                + "\nCommit-by: " + commitBy
                + "\nMerged-by: " + SecurityUtils.getSubject().getPrincipal().toString());

        // The Description line is added only for a non-null, non-empty text. A text made of spaces
        // is still added.
        if (!StringUtils.isEmpty(req.getMergeCommitMessage())) {
            mergeCommitMessage += "\nDescription: " + req.getMergeCommitMessage();
        }

        try {
            URL url = new URL(project.getProjectWebUrl());
            // Only the URL path is used, without its leading slash. A web URL with path
            // "/group/app" and merge request 7 gives "See merge request: group/app!7".
            mergeCommitMessage += "\n\n" + "See merge request: " + url.getPath().substring(1) + "!" + req.getMergeRequestId();
        } catch (MalformedURLException e) {
            // A malformed project URL is rethrown unchecked, so the merge is not attempted.
            throw new RuntimeException(e);
        }
        AcceptMergeRequestParams params = new AcceptMergeRequestParams();
        params.withMergeCommitMessage(mergeCommitMessage);
        // Only the value 1 removes the source branch, so 2 or any other number keeps it.
        params.withShouldRemoveSourceBranch(req.getShouldRemoveSourceBranch() == 1);
        return api.acceptMergeRequest(gitlabProjectId, req.getMergeRequestId(), params);
    }

    @Override
    public List<Pipeline> listPipelines(String projectId, Long mergeRequestId) throws GitLabApiException {
        preCheck(projectId);
        GitlabProjectEntity project = gitlabProjectRepository.findOne(projectId);
        Long gitlabProjectId = project.getGitlabProjectId();

        MergeRequestApi api = gitlabApiService.getUserGitLabApi().getMergeRequestApi();
        // Lists the pipelines that GitLab has run for this merge request.
        return api.getMergeRequestPipelines(gitlabProjectId, mergeRequestId);
    }

    /**
     * Needs no project, so it skips preCheck and returns whichever GitLab user the per-user client
     * is authenticated as.
     */
    @Override
    public User getUserInfo() throws GitLabApiException {
        return gitlabApiService.getUserGitLabApi().getUserApi().getCurrentUser();
    }
}
