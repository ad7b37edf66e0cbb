/*
 * Drives the discussion and merge-request controllers of a library project through their Spring
 * beans, and each test creates its own project with LibraryProjects. The discussion test takes one
 * thread through create, comment, reply, accept-as-answer, close, comment delete and thread
 * delete. After each step it reads state back through the list and detail calls, because the write
 * calls return nothing the test uses. A second test checks ordering by comment count. The
 * merge-request tests first commit to a feature branch so that status, creation and diff checks
 * have a change against main. They then cover notes, emoji, merge, and the project settings that
 * refuse merge, reopen and read.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.PortalTestBase;
import com.lannetra.server.dao.GitlabProjectSettingRepository;
import com.lannetra.server.entity.GitlabProjectEntity;
import com.lannetra.server.entity.GitlabProjectSettingEntity;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.request.CreateProjectDiscussCommentsReplyRequest;
import com.lannetra.server.request.CreateProjectDiscussCommentsRequest;
import com.lannetra.server.request.CreateProjectDiscussRequest;
import com.lannetra.server.request.DeleteProjectDiscussCommentsRequest;
import com.lannetra.server.request.DeleteProjectDiscussRequest;
import com.lannetra.server.request.MergeRequestAcceptRequest;
import com.lannetra.server.request.MergeRequestEmojiRequest;
import com.lannetra.server.request.MergeRequestFilterRequest;
import com.lannetra.server.request.MergeRequestNoteRequest;
import com.lannetra.server.request.MergeRequestRequest;
import com.lannetra.server.request.MergeRequestStatusRequest;
import com.lannetra.server.request.ModelLibraryDiscussListRequest;
import com.lannetra.server.request.UpdateDiscussAnswerRequest;
import com.lannetra.server.request.UpdateDiscussCloseStatusRequest;
import com.lannetra.server.service.GitlabProjectService;
import com.lannetra.server.vo.PageVo;
import com.lannetra.server.vo.ProjectDiscussCommentsEntityVo;
import com.lannetra.server.vo.ProjectDiscussEntityVo;

import java.util.List;

import org.gitlab4j.api.models.MergeRequest;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/** Discussions and merge requests (on the GitLab stand-in) of a model library project. */
class ModelLibraryDiscussMrTest extends PortalTestBase {

    @Autowired
    private User_ModelLibraryDiscussController discuss;
    @Autowired
    private User_ModelLibraryMrController mr;
    @Autowired
    private GitlabProjectService projectService;
    @Autowired
    private GitlabProjectSettingRepository settings;
    @Autowired
    private ApplicationContext context;

    /**
     * Lists the project's discussions with default paging and returns the first entry, or null
     * when the total is zero. Callers use it only on a fresh project holding at most one
     * discussion, so the first entry is the discussion under test.
     */
    private ProjectDiscussEntityVo only(String projectId) {
        ModelLibraryDiscussListRequest req = new ModelLibraryDiscussListRequest();
        req.setProjectId(projectId);
        PageVo<ProjectDiscussEntityVo> page = discuss.list(req).getData();
        return page.getTotal() == 0 ? null : page.getList().get(0);
    }

    /**
     * Adds a top-level comment and returns nothing, so callers read the new id back through
     * getDiscussById. Exceptions propagate, which lets the closed-discussion check assert on the
     * refusal.
     */
    private void comment(String discussId, String content) {
        CreateProjectDiscussCommentsRequest req = new CreateProjectDiscussCommentsRequest();
        req.setProjectDiscussId(discussId);
        req.setContent(content);
        discuss.createDiscussComments(req);
    }

    @Test
    void discussionWithCommentsRepliesAnswerCloseAndDelete() throws Exception {
        // Only the platform entity id is kept, because every discussion request here takes that id
        // rather than the GitLab project id.
        String projectId = new LibraryProjects(context, user, domain.getId()).create(1).getId();
        CreateProjectDiscussRequest create = new CreateProjectDiscussRequest();
        create.setProjectId(projectId);
        create.setTitle("How to load it?");
        create.setContent("details");
        create.setType(1);
        discuss.createDiscuss(create);
        // createDiscuss gives back no id the test uses, so the id is read from the list. This
        // works only because the project is fresh and holds just this discussion.
        String discussId = only(projectId).getId();
        comment(discussId, "with the loader");
        // The comment id is recovered the same way, from the first entry of the detail view's
        // comment list.
        String commentId = discuss.getDiscussById(discussId).getData().getCommentsList().get(0).getId();
        CreateProjectDiscussCommentsReplyRequest reply = new CreateProjectDiscussCommentsReplyRequest();
        reply.setProjectDiscussCommentsId(commentId);
        reply.setContent("thanks");
        discuss.createDiscussCommentsReply(reply);

        ProjectDiscussEntityVo listed = only(projectId);
        assertEquals("How to load it?", listed.getTitle());
        assertEquals(USERNAME, listed.getUsername());
        // The count is 1 although the thread holds a comment and a reply, so replies do not add to
        // the discussion's comment count.
        assertEquals(1L, listed.getCommentsCount());
        ProjectDiscussCommentsEntityVo shown = discuss.getDiscussById(discussId).getData().getCommentsList().get(0);
        assertEquals("with the loader", shown.getContent());
        // The same user wrote and now reads the comment, and the detail view marks it editable.
        // The reply appears nested under its parent comment, not as a second comment.
        assertEquals(true, shown.getCanEdit());
        assertEquals("thanks", shown.getReplyList().get(0).getContent());

        UpdateDiscussAnswerRequest answer = new UpdateDiscussAnswerRequest();
        answer.setDiscussId(discussId);
        // An answer flag of 1 together with a comment id marks that comment as accepted, and the
        // list view then reports the id.
        answer.setAnswerFlag(1);
        answer.setAnswerCommentsId(commentId);
        discuss.updateAnswer(answer);
        assertEquals(commentId, only(projectId).getAnswerCommentsId());

        UpdateDiscussCloseStatusRequest close = new UpdateDiscussCloseStatusRequest();
        close.setDiscussId(discussId);
        close.setCloseFlag(1);
        discuss.updateCloseStatus(close);
        // Once closed, new comments are refused with a BusinessException whose message is compared
        // verbatim, so any change of wording breaks this check.
        assertEquals("项目讨论已关闭", assertThrows(BusinessException.class, () -> comment(discussId, "late")).getMessage());

        // deleting the accepted comment takes the answer back
        DeleteProjectDiscussCommentsRequest dropComment = new DeleteProjectDiscussCommentsRequest();
        dropComment.setCommentsId(commentId);
        // Deleting a comment still succeeds after the discussion is closed; closing blocks only
        // new comments here.
        discuss.deleteDiscussComments(dropComment);
        listed = only(projectId);
        assertEquals(0, listed.getAnswerFlag());
        assertNull(listed.getAnswerCommentsId());
        // With its only comment gone, the detail view returns null for the comment list rather
        // than an empty list.
        assertNull(discuss.getDiscussById(discussId).getData().getCommentsList());

        DeleteProjectDiscussRequest drop = new DeleteProjectDiscussRequest();
        drop.setDiscussId(discussId);
        discuss.deleteDiscuss(drop);
        assertNull(only(projectId));
        // After deletion, the detail call returns null data instead of throwing.
        assertNull(discuss.getDiscussById(discussId).getData());
    }

    @Test
    void discussionsSortByTheirCommentCount() throws Exception {
        String projectId = new LibraryProjects(context, user, domain.getId()).create(1).getId();
        // The creation order is not asserted as a default sort, so the busy discussion is later
        // found by title rather than by position.
        for (String title : List.of("quiet", "busy")) {
            CreateProjectDiscussRequest create = new CreateProjectDiscussRequest();
            create.setProjectId(projectId);
            create.setTitle(title);
            create.setContent("details");
            create.setType(1);
            discuss.createDiscuss(create);
        }
        ModelLibraryDiscussListRequest req = new ModelLibraryDiscussListRequest();
        req.setProjectId(projectId);
        String busy = discuss.list(req).getData().getList().stream().filter(d -> "busy".equals(d.getTitle())).findFirst().get().getId();
        comment(busy, "one");

        // The sort field uses the column-style name. With busy at 1 comment and quiet at 0, desc
        // puts busy first and asc puts quiet first.
        req.setSortField("comments_count");
        req.setSortOrder("desc");
        assertEquals("busy", discuss.list(req).getData().getList().get(0).getTitle());
        req.setSortOrder("asc");
        assertEquals("quiet", discuss.list(req).getData().getList().get(0).getTitle());
    }

    @Test
    void mergeRequestFromStatusToMerge() throws Exception {
        GitlabProjectEntity project = new LibraryProjects(context, user, domain.getId()).create(1);
        String id = project.getId();
        // Commits weights.txt with content w1 so that the feature branch differs from main. The
        // diff check below expects exactly this path.
        projectService.commitProject(id, "feature", "main", "add weights", "weights.txt", "w1");

        MergeRequestStatusRequest status = new MergeRequestStatusRequest();
        status.setProjectId(id);
        status.setSourceBranch("feature");
        status.setTargetBranch("main");
        // The status check runs before any merge request exists and already reports the pair as
        // mergeable.
        assertEquals("mergeable", mr.getMergeRequestStatus(status).getData().getStatus());

        MergeRequestRequest create = new MergeRequestRequest();
        create.setProjectId(id);
        create.setSourceBranch("feature");
        create.setTargetBranch("main");
        create.setTitle("Add weights");
        MergeRequest opened = mr.newMergeRequest(create).getData();
        // the hidden request the status check left is gone; only the new one is open
        MergeRequestFilterRequest filter = new MergeRequestFilterRequest();
        filter.setProjectId(id);
        filter.setState("opened");
        List<MergeRequest> open = mr.listMergeRequests(filter).getData();
        // Exactly one request is open, and it carries the title given at creation.
        assertEquals(1, open.size());
        assertEquals("Add weights", open.get(0).getTitle());
        // A second create from the same source branch is refused, and the message embeds the iid
        // of the request that is already open.
        BusinessException twice = assertThrows(BusinessException.class, () -> mr.newMergeRequest(create));
        assertEquals("此源分支已存在另一个打开的合并请求 #" + opened.getIid(), twice.getMessage());

        MergeRequestNoteRequest note = new MergeRequestNoteRequest();
        note.setProjectId(id);
        // Notes, emoji, diffs and merge all address the request by its project-scoped iid, not by
        // its global id.
        note.setMergeRequestId(opened.getIid());
        note.setComment("looks good");
        mr.addMergeRequestComment(note);
        assertTrue(mr.getMergeRequestComments(id, opened.getIid()).getData().stream().anyMatch(n -> "looks good".equals(n.getBody())));
        MergeRequestEmojiRequest emoji = new MergeRequestEmojiRequest();
        emoji.setProjectId(id);
        emoji.setMergeRequestId(opened.getIid());
        emoji.setEmoji("thumbsup");
        mr.addMergeRequestEmoji(emoji);
        assertEquals("thumbsup", mr.listMergeRequestEmoji(id, opened.getIid(), null).getData().get(0).getName());
        assertEquals("weights.txt", mr.listMergeRequestDiffs(id, opened.getIid()).getData().get(0).getNewPath());

        MergeRequestAcceptRequest accept = new MergeRequestAcceptRequest();
        accept.setProjectId(id);
        accept.setMergeRequestId(opened.getIid());
        // The merge result is checked first, then main's head commit is read straight from GitLab
        // through the domain's API client, so the message is the one GitLab actually stored.
        assertEquals("merged", mr.mergeMergeRequest(accept).getData().getState());
        String message = FactoryCollection.gitlabApi(domain.getId()).getCommitsApi()
                .getCommit(project.getGitlabProjectId(), "main").getMessage();
        // Passing the message as the assertion message prints it on failure. The trailer must name
        // the merging user, and the message must end with GitLab's "!iid" merge-request reference.
        assertTrue(message.contains("Merged-by: " + USERNAME), message);
        assertTrue(message.endsWith("!" + opened.getIid()), message);
    }

    @Test
    void projectSettingsGateMergeRequests() throws Exception {
        GitlabProjectEntity project = new LibraryProjects(context, user, domain.getId()).create(1);
        String id = project.getId();
        projectService.commitProject(id, "feature", "main", "add weights", "weights.txt", "w1");
        MergeRequestRequest create = new MergeRequestRequest();
        create.setProjectId(id);
        create.setSourceBranch("feature");
        create.setTargetBranch("main");
        create.setTitle("Add weights");
        MergeRequest opened = mr.newMergeRequest(create).getData();

        // The setting row is written directly through the repository, bypassing any controller.
        // The saved entity returned by save is kept so that the later save updates this row.
        GitlabProjectSettingEntity setting = new GitlabProjectSettingEntity();
        setting.setProjectId(id);
        setting.setGitlabProjectId(project.getGitlabProjectId());
        // The test user opened the request, so the author-merge ban applies and the merge is
        // refused with the message checked below.
        setting.setEnablePreventAuthorMerge(true);
        setting.setAfterDisablingPrAllowedReopened(false);
        setting = settings.save(setting);
        MergeRequestAcceptRequest accept = new MergeRequestAcceptRequest();
        accept.setProjectId(id);
        accept.setMergeRequestId(opened.getIid());
        assertEquals("禁止合入自己创建的Pull Request",
                assertThrows(BusinessException.class, () -> mr.mergeMergeRequest(accept)).getMessage());

        MergeRequestRequest close = new MergeRequestRequest();
        close.setProjectId(id);
        close.setMergeRequestId(opened.getIid());
        close.setStateEvent("close");
        // Closing is still allowed and returns the closed state. Only the reopen that follows is
        // blocked by the setting saved above.
        assertEquals("closed", mr.updateMergeRequest(close).getData().getState());
        close.setStateEvent("reopen");
        assertEquals("根据项目设置，不支持重新打开已关闭的PR",
                assertThrows(BusinessException.class, () -> mr.updateMergeRequest(close)).getMessage());

        // Once pull requests are disabled for the project, even reading an existing request fails
        // with the message checked below.
        setting.setPullRequestEnabled(false);
        settings.save(setting);
        assertEquals("路径不存在",
                assertThrows(BusinessException.class, () -> mr.getMergeRequest(id, opened.getIid())).getMessage());
    }
}
