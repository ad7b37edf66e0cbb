/*
 * Declares the operations on project discussions, their comments and replies to comments, each
 * taking one request object. Only the two reads return data: a PageVo of ProjectDiscussEntityVo
 * for a list request, and a single entity view looked up by string id. Every other method is void.
 */
package com.lannetra.server.service;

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
import com.lannetra.server.vo.PageVo;
import com.lannetra.server.vo.ProjectDiscussEntityVo;

public interface ProjectDiscussService {
    /**
     * Creation, content update and deletion each come in three forms, one per level: discussion,
     * comment and reply.
     */
    void create(CreateProjectDiscussRequest param);

    void createComments(CreateProjectDiscussCommentsRequest param);

    void createCommentsReply(CreateProjectDiscussCommentsReplyRequest param);

    PageVo<ProjectDiscussEntityVo> getDiscussListPage(ModelLibraryDiscussListRequest param);

    ProjectDiscussEntityVo getDiscussDetailById(String id);

    /**
     * The methods from here through updateTypeTopStatus each take their own request type, one per
     * status or answer field of a discussion.
     */
    void updateLockStatus(UpdateDiscussLockStatusRequest param);

    void updateCloseStatus(UpdateDiscussCloseStatusRequest param);

    void updateAnswer(UpdateDiscussAnswerRequest param);

    void updateTopStatus(UpdateDiscussTopStatusRequest param);

    void updateTypeTopStatus(UpdateDiscussTypeTopStatusRequest param);

    void updateDiscussContent(UpdateProjectDiscussRequest param);

    void updateCommentsContent(UpdateProjectDiscussCommentsRequest param);

    void updateReplyContent(UpdateProjectDiscussCommentsReplyRequest param);

    /**
     * Deletion is split the same way as creation, so removing a comment or a reply has its own
     * request type.
     */
    void deleteDiscuss(DeleteProjectDiscussRequest param);

    void deleteComments(DeleteProjectDiscussCommentsRequest param);

    void deleteReply(DeleteProjectDiscussCommentsReplyRequest param);
}
