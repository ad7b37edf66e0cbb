/*
 * Manages project discussion threads on three levels: a discussion, its comments (linked by
 * discussId) and the replies to each comment (linked by commentsId), each one stamped with the
 * user from ShiroUtils.getUserId(). Before a comment or reply is created, the code checks the
 * parent discussion's close and lock flags, and a locked discussion accepts posts only from users
 * that isInProject finds among the GitLab project's members. The list query builds one JPA
 * Specification that holds the filters, a comment-count subquery and pin-first ordering, while the
 * detail view nests the discussion, its comments and their replies into VOs, each with a canEdit
 * flag. Content edits and the lock, close, answer and delete operations first check that the
 * current user is the author, and the transactional ones change the loaded entities without
 * calling save. Discussions, comments and replies are soft-deleted through delFlag, but replies
 * under a deleted comment or discussion are removed outright.
 */
package com.lannetra.server.service.impl;

import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.GitlabProjectEntityRepository;
import com.lannetra.server.dao.GitlabUserRepository;
import com.lannetra.server.dao.ProjectDiscussCommentsReplyRepository;
import com.lannetra.server.dao.ProjectDiscussCommentsRepository;
import com.lannetra.server.dao.ProjectDiscussRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.GitlabProjectEntity;
import com.lannetra.server.entity.GitlabUserEntity;
import com.lannetra.server.entity.ProjectDiscussCommentsEntity;
import com.lannetra.server.entity.ProjectDiscussCommentsReplyEntity;
import com.lannetra.server.entity.ProjectDiscussEntity;
import com.lannetra.server.entity.User;
import com.lannetra.server.enums.CommonEnum;
import com.lannetra.server.enums.ProjectDiscussEnum;
import com.lannetra.server.exception.BusinessException;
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
import com.lannetra.server.service.GitlabApiService;
import com.lannetra.server.service.ProjectDiscussService;
import com.lannetra.server.vo.PageVo;
import com.lannetra.server.vo.ProjectDiscussCommentsEntityVo;
import com.lannetra.server.vo.ProjectDiscussCommentsReplyEntityVo;
import com.lannetra.server.vo.ProjectDiscussEntityVo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.apache.commons.lang3.StringUtils;
import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.Member;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectDiscussServiceImp implements ProjectDiscussService {

    /**
     * The three discussion repositories form the parent-child chain discussion, comment, reply,
     * and the methods below walk it by id instead of through entity associations.
     */
    @Autowired
    private ProjectDiscussRepository discussRepository;

    @Autowired
    private ProjectDiscussCommentsRepository discussCommentsRepository;

    @Autowired
    private ProjectDiscussCommentsReplyRepository discussCommentsReplyRepository;

    @Autowired
    private GitlabUserRepository gitlabUserRepository;

    @Autowired
    private GitlabProjectEntityRepository gitlabProjectRepository;

    @Autowired
    private GitlabApiService gitlabApiService;

    @Autowired
    private UserRepository userRepository;

    @Override
    @Transactional
    public void create(CreateProjectDiscussRequest request) {
        // Only project, title, content, author and type come from the request, so the lock, close,
        // answer, pin and delete flags keep whatever defaults the entity or database supplies.
        ProjectDiscussEntity projectDiscussEntity = new ProjectDiscussEntity();
        projectDiscussEntity.setProjectId(request.getProjectId());
        projectDiscussEntity.setTitle(request.getTitle());
        projectDiscussEntity.setContent(request.getContent());
        // The author is resolved from the session user id, never from the request, so a client
        // cannot post under another user.
        projectDiscussEntity.setUser(userRepository.findOne(ShiroUtils.getUserId()));
        projectDiscussEntity.setType(request.getType());
        discussRepository.save(projectDiscussEntity);
    }

    @Override
    public void createComments(CreateProjectDiscussCommentsRequest request) {
        //查询讨论是否已关闭
        ProjectDiscussEntity projectDiscussEntity = discussRepository.findOne(request.getProjectDiscussId());
        // A discussion id that matches nothing makes the method return quietly, with nothing saved
        // and no exception thrown.
        if (projectDiscussEntity != null) {
            // The closed check comes first and has no exemption, so even project members and the
            // author cannot comment on a closed discussion.
            if (ProjectDiscussEnum.PROJECT_DISCUSS_CLOSE_YES.getCode().equals(projectDiscussEntity.getCloseFlag())) {
                throw new BusinessException("项目讨论已关闭");
            }
            // Because of short-circuit evaluation, isInProject and its GitLab call run only when
            // the discussion is locked, so open discussions cost no remote request.
            if (ProjectDiscussEnum.PROJECT_DISCUSS_LOCK_YES.getCode().equals(projectDiscussEntity.getLockFlag()) &&
                    !isInProject(ShiroUtils.getUserId(), projectDiscussEntity.getProjectId())) {
                throw new BusinessException("项目讨论已锁定");
            }
            ProjectDiscussCommentsEntity projectDiscussCommentsEntity = new ProjectDiscussCommentsEntity();
            projectDiscussCommentsEntity.setDiscussId(request.getProjectDiscussId());
            projectDiscussCommentsEntity.setContent(request.getContent());
            projectDiscussCommentsEntity.setUser(userRepository.findOne(ShiroUtils.getUserId()));
            discussCommentsRepository.save(projectDiscussCommentsEntity);
        }
    }

    @Override
    public void createCommentsReply(CreateProjectDiscussCommentsReplyRequest request) {
        //查询讨论是否已关闭
        ProjectDiscussCommentsEntity projectDiscussCommentsEntity = discussCommentsRepository.findOne(request.getProjectDiscussCommentsId());
        // A missing comment id makes the method return without saving a reply.
        if (projectDiscussCommentsEntity != null) {
            // If the comment exists but its discussion does not, both flag checks are skipped and
            // the reply is still saved.
            ProjectDiscussEntity projectDiscussEntity = discussRepository.findOne(projectDiscussCommentsEntity.getDiscussId());
            if (projectDiscussEntity != null) {
                if (ProjectDiscussEnum.PROJECT_DISCUSS_CLOSE_YES.getCode().equals(projectDiscussEntity.getCloseFlag())) {
                    throw new BusinessException("项目讨论已关闭");
                }
                if (ProjectDiscussEnum.PROJECT_DISCUSS_LOCK_YES.getCode().equals(projectDiscussEntity.getLockFlag()) &&
                        !isInProject(ShiroUtils.getUserId(), projectDiscussEntity.getProjectId())) {
                    throw new BusinessException("项目讨论已锁定");
                }
            }
            ProjectDiscussCommentsReplyEntity projectDiscussCommentsReplyEntity = new ProjectDiscussCommentsReplyEntity();
            projectDiscussCommentsReplyEntity.setCommentsId(request.getProjectDiscussCommentsId());
            projectDiscussCommentsReplyEntity.setContent(request.getContent());
            projectDiscussCommentsReplyEntity.setUser(userRepository.findOne(ShiroUtils.getUserId()));
            discussCommentsReplyRepository.save(projectDiscussCommentsReplyEntity);
        }


    }

    /**
     * Finds the user's GitLab binding and the project's GitLab id, builds an API client from the
     * user's stored token, and scans the project's member list for the user's GitLab id.
     */
    public Boolean isInProject(Long userId, String projectId) {
        List<Member> projectAllMembers;
        boolean hasPermissions = false;
        // The binding is looked up by user, by the domain from the current session and by the
        // NORMAL delete flag, so a binding in another domain or a deleted one is not used.
        GitlabUserEntity gitlabUser = gitlabUserRepository.findByUserIdAndDomainIdAndDelFlag(userId,
                ShiroUtils.getDomain(), CommonEnum.NORMAL.getCode());
        GitlabProjectEntity gitlabProject = gitlabProjectRepository.findOne(projectId);
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        try {
            projectAllMembers = gitlabApiService.getProjectAllMembers(gitlabProject.getGitlabProjectId(), gitLabApi);
            for (Member member : projectAllMembers) {
                // The first member whose id equals the stored GitLab user id ends the scan, so the
                // result is true.
                if (member.getId().equals(gitlabUser.getGitlabUserId())) {
                    hasPermissions = true;
                    break;
                }
            }
        } catch (GitLabApiException e) {

        }

        return hasPermissions;
    }


    @Override
    @Transactional
    public PageVo<ProjectDiscussEntityVo> getDiscussListPage(ModelLibraryDiscussListRequest req) {

        // 构建 Specification
        Specification<ProjectDiscussEntity> spec = (root, query, cb) -> {
            // Every predicate collected here is ANDed by the return statement at the end, and the
            // search condition is the only OR, nested inside that AND.
            List<Predicate> predicates = new ArrayList<>();

            // The project filter and the NORMAL delete-flag filter are always applied, so
            // soft-deleted discussions never appear in the list.
            predicates.add(cb.equal(root.get("projectId"), req.getProjectId()));

            predicates.add(cb.equal(root.get("delFlag"), CommonEnum.NORMAL.getCode()));

            // A null, empty or whitespace-only search adds no filter; a search of "abc" keeps rows
            // whose title or content contains abc anywhere.
            if (StringUtils.isNotBlank(req.getSearch())) {
                predicates.add(cb.or(
                        cb.like(root.get("title"), "%" + req.getSearch() + "%"),
                        cb.like(root.get("content"), "%" + req.getSearch() + "%")
                ));
            }


            // Each optional flag filter is added only when its request value is non-null, so a
            // missing value means any value.
            if (null != req.getLockFlag()) {
                predicates.add(cb.equal(root.get("lockFlag"), req.getLockFlag()));
            }


            if (null != req.getCloseFlag()) {
                predicates.add(cb.equal(root.get("closeFlag"), req.getCloseFlag()));
            }


            if (null != req.getAnswerFlag()) {
                predicates.add(cb.equal(root.get("answerFlag"), req.getAnswerFlag()));
            }


            if (req.getType() != null) {
                predicates.add(cb.equal(root.get("type"), req.getType()));
            }

            // A correlated subquery counts the comment rows whose discussId equals the outer row's
            // id; it is both selected as commentsCount and reused for sorting.
            Subquery<Long> subquery = query.subquery(Long.class);
            Root<ProjectDiscussCommentsEntity> comentRoot = subquery.from(ProjectDiscussCommentsEntity.class);
            subquery.where(cb.equal(comentRoot.get("discussId"), root.get("id")));
            subquery.select(cb.count(comentRoot.get("id")));

            // join User 表
            Join<ProjectDiscussEntity, User> userJoin = root.join("user", JoinType.LEFT);
            // The predicate ties the joined user row to the discussion's own user reference.
            predicates.add(cb.equal(userJoin.get("id"), root.get("user").get("id")));

            // These thirteen values, in this order, make up each row that the repository reads
            // into ProjectDiscussEntityVo, so adding or reordering columns here must match that
            // class.
            query.multiselect(
                    root.get("id"),
                    root.get("projectId"),
                    root.get("title"),
                    root.get("content"),
                    userJoin.get("username"),
                    root.get("type"),
                    root.get("lockFlag"),
                    root.get("closeFlag"),
                    root.get("answerFlag"),
                    root.get("answerCommentsId"),
                    root.get("createTime"),
                    root.get("updateTime"),
                    subquery.alias("commentsCount")
            );


            List<Order> orders = new ArrayList<>();


            // When the list is filtered by type, the type-specific pin flag leads the ordering;
            // otherwise the global pin flag does. Either way it is descending, and it outranks the
            // chosen sort.
            if (req.getType() != null) {
                orders.add(cb.desc(root.get("typeTopFlag")));
            } else {
                orders.add(cb.desc(root.get("topFlag")));
            }

            // Only "create_time" and "comments_count" add a second sort key; any other or null
            // sortField leaves the rows ordered by the pin flag alone. Only "asc", in any letter
            // case, sorts ascending; anything else, null included, sorts descending.
            if ("create_time".equals(req.getSortField())) {
                if ("asc".equalsIgnoreCase(req.getSortOrder())) {
                    orders.add(cb.asc(root.get("createTime")));
                } else {
                    orders.add(cb.desc(root.get("createTime")));
                }
            } else if ("comments_count".equals(req.getSortField())) {
                // HQL orders by a subquery only inside a function call
                if ("asc".equalsIgnoreCase(req.getSortOrder())) {
                    orders.add(cb.asc(cb.coalesce(subquery, 0L)));
                } else {
                    orders.add(cb.desc(cb.coalesce(subquery, 0L)));
                }
            }

            query.orderBy(orders);


            return cb.and(predicates.toArray(new Predicate[0]));
        };

        // pageNum is 1-based for clients and PageRequest is 0-based: pageNum 1 becomes page 0, and
        // pageNum 0 gives -1, which PageRequest.of rejects with IllegalArgumentException.
        PageRequest pr = PageRequest.of(req.getPageNum() - 1, req.getPageSize());
        Page<ProjectDiscussEntityVo> page = discussRepository.findAll(spec, pr, ProjectDiscussEntityVo.class);

        // The Spring page is copied into PageVo, and pages is the total page count, e.g. 45 rows
        // at pageSize 20 give 3.
        PageVo<ProjectDiscussEntityVo> result = new PageVo<>();
        result.setList(page.getContent());
        result.setTotal(page.getTotalElements());
        result.setPages(page.getTotalPages());

        return result;
    }

    @Override
    public ProjectDiscussEntityVo getDiscussDetailById(String id) {
        // An unknown id returns null, not an exception, so callers must handle a null detail.
        ProjectDiscussEntity projectDiscussEntity = discussRepository.findOneWithUser(id);
        if (projectDiscussEntity == null) {
            return null;
        }

        ProjectDiscussEntityVo discussEntityVo = new ProjectDiscussEntityVo();
        // copyProperties copies the properties whose names match; username and canEdit are set
        // afterwards because the entity holds a User object rather than those values.
        BeanUtils.copyProperties(projectDiscussEntity, discussEntityVo);

        // 设置作者信息
        User user = projectDiscussEntity.getUser();
        discussEntityVo.setUsername(user != null ? user.getUsername() : null);

        // 判断是否可编辑（是否是作者）
        Long currentUserId = ShiroUtils.getUserId();
        // canEdit is true only when the author exists and has the session user's id, so a
        // discussion with no author can be edited by no one.
        discussEntityVo.setCanEdit(user != null && currentUserId.equals(user.getId()));

        // 查询评论列表
        List<ProjectDiscussCommentsEntity> commentsList =
                discussCommentsRepository.findByDiscussIdWithUser(discussEntityVo.getId());

        // Each comment triggers its own reply query in convertToCommentVo, so a discussion with 20
        // comments costs 22 repository calls: one for the discussion, one for the comments and 20
        // for replies. With no comments, setCommentsList is never called and the VO keeps its
        // default.
        if (commentsList != null && !commentsList.isEmpty()) {
            List<ProjectDiscussCommentsEntityVo> commentsVoList = commentsList.stream()
                    .map(comment -> convertToCommentVo(comment, currentUserId))
                    .collect(Collectors.toList());
            discussEntityVo.setCommentsList(commentsVoList);
        }

        return discussEntityVo;
    }

    /**
     * 将评论实体转换为评论VO
     */
    private ProjectDiscussCommentsEntityVo convertToCommentVo(ProjectDiscussCommentsEntity comment, Long currentUserId) {
        // Each comment VO gets the same author and canEdit treatment as the discussion, then nests
        // its replies.
        ProjectDiscussCommentsEntityVo commentVo = new ProjectDiscussCommentsEntityVo();
        BeanUtils.copyProperties(comment, commentVo);

        // 设置评论者信息
        User user = comment.getUser();
        commentVo.setUsername(user != null ? user.getUsername() : null);

        // 判断是否可编辑（是否是评论者）
        commentVo.setCanEdit(user != null && currentUserId.equals(user.getId()));

        // 查询回复列表
        List<ProjectDiscussCommentsReplyEntity> replyList =
                discussCommentsReplyRepository.findByCommentsIdWithUser(comment.getId());

        // An empty reply list leaves replyList unset instead of setting an empty list.
        if (replyList != null && !replyList.isEmpty()) {
            List<ProjectDiscussCommentsReplyEntityVo> replyVoList = replyList.stream()
                    .map(reply -> convertToReplyVo(reply, currentUserId))
                    .collect(Collectors.toList());
            commentVo.setReplyList(replyVoList);
        }

        return commentVo;
    }

    /**
     * 将回复实体转换为回复VO
     */
    private ProjectDiscussCommentsReplyEntityVo convertToReplyVo(ProjectDiscussCommentsReplyEntity reply, Long currentUserId) {
        // Replies are leaves, so no further query runs, and canEdit again compares the reply's
        // author with the current user.
        ProjectDiscussCommentsReplyEntityVo replyVo = new ProjectDiscussCommentsReplyEntityVo();
        BeanUtils.copyProperties(reply, replyVo);

        // 设置回复者信息
        User user = reply.getUser();
        replyVo.setUsername(user != null ? user.getUsername() : null);

        // 判断是否可编辑（是否是回复者）
        replyVo.setCanEdit(user != null && currentUserId.equals(user.getId()));

        return replyVo;
    }


    @Override
    @Transactional
    public void updateLockStatus(UpdateDiscussLockStatusRequest request) {
        ProjectDiscussEntity projectDiscussEntity = discussRepository.findOne(request.getDiscussId());
        // A missing discussion and a non-author caller raise the same "no permission" exception,
        // so callers cannot tell the two apart. The new flag is written by transactional change
        // tracking without an explicit save.
        if (projectDiscussEntity != null && projectDiscussEntity.getUser().getId().equals(ShiroUtils.getUserId())) {
            projectDiscussEntity.setLockFlag(request.getLockFlag());
        } else {
            throw new BusinessException("没有权限修改");
        }
    }

    @Override
    @Transactional
    public void updateCloseStatus(UpdateDiscussCloseStatusRequest request) {
        ProjectDiscussEntity projectDiscussEntity = discussRepository.findOne(request.getDiscussId());
        if (projectDiscussEntity != null && projectDiscussEntity.getUser().getId().equals(ShiroUtils.getUserId())) {
            projectDiscussEntity.setCloseFlag(request.getCloseFlag());
        } else {
            throw new BusinessException("没有权限修改");
        }
    }

    @Override
    @Transactional
    public void updateAnswer(UpdateDiscussAnswerRequest request) {
        ProjectDiscussEntity projectDiscussEntity = discussRepository.findOne(request.getDiscussId());
        // Only the discussion's author may accept or withdraw an answer.
        if (projectDiscussEntity == null || !projectDiscussEntity.getUser().getId().equals(ShiroUtils.getUserId())) {
            throw new BusinessException("没有权限修改");
        }
        // The flag is set before the comment checks below, but every exception thrown afterwards
        // is unchecked, so the @Transactional rollback discards this change.
        projectDiscussEntity.setAnswerFlag(request.getAnswerFlag());
        // Accepting needs a non-empty comment id that belongs to this same discussion; naming a
        // comment from another discussion throws "评论不属于该讨论". Any other flag value clears
        // answerCommentsId.
        if (ProjectDiscussEnum.PROJECT_DISCUSS_ANSWER_YES.getCode().equals(request.getAnswerFlag())) {
            if (request.getAnswerCommentsId() == null || request.getAnswerCommentsId().isEmpty()) {
                throw new RuntimeException("采纳回答时，评论ID不能为空");
            }
            ProjectDiscussCommentsEntity answerComment = discussCommentsRepository.findOne(request.getAnswerCommentsId());
            if (answerComment == null || !request.getDiscussId().equals(answerComment.getDiscussId())) {
                throw new BusinessException("评论不属于该讨论");
            }
            projectDiscussEntity.setAnswerCommentsId(request.getAnswerCommentsId());
        } else {
            projectDiscussEntity.setAnswerCommentsId(null);
        }
    }

    @Override
    @Transactional
    public void updateTopStatus(UpdateDiscussTopStatusRequest request) {
        // Sets the global pin flag that leads the list ordering when no type filter is given.
        ProjectDiscussEntity projectDiscussEntity = discussRepository.findOne(request.getDiscussId());
        projectDiscussEntity.setTopFlag(request.getTopFlag());
    }

    @Override
    @Transactional
    public void updateTypeTopStatus(UpdateDiscussTypeTopStatusRequest request) {
        ProjectDiscussEntity projectDiscussEntity = discussRepository.findOne(request.getDiscussId());
        // Sets the type-specific pin flag that leads the list ordering when the list is filtered
        // by type.
        projectDiscussEntity.setTypeTopFlag(request.getTypeTopFlag());
    }

    @Override
    @Transactional
    public void updateDiscussContent(UpdateProjectDiscussRequest request) {
        ProjectDiscussEntity discussEntity = discussRepository.findOne(request.getDiscussId());

        // Only the author may edit, and the check compares the session id with the stored author
        // id.
        if (!ShiroUtils.getUserId().equals(discussEntity.getUser().getId())) {
            throw new RuntimeException("无权限修改该讨论");
        }

        // A blank title or content leaves the stored value as it is, and a null type keeps the
        // current type, so partial updates are possible.
        if (StringUtils.isNotBlank(request.getTitle())) {
            discussEntity.setTitle(request.getTitle());
        }
        if (StringUtils.isNotBlank(request.getContent())) {
            discussEntity.setContent(request.getContent());
        }
        if (request.getType() != null) {
            discussEntity.setType(request.getType());
        }

    }

    @Override
    @Transactional
    public void updateCommentsContent(UpdateProjectDiscussCommentsRequest request) {
        ProjectDiscussCommentsEntity commentsEntity = discussCommentsRepository.findOne(request.getCommentsId());

        if (!ShiroUtils.getUserId().equals(commentsEntity.getUser().getId())) {
            throw new RuntimeException("无权限修改该评论");
        }

        // Unlike discussion edits, comment content is replaced as given, blank values included.
        commentsEntity.setContent(request.getContent());
    }

    @Override
    @Transactional
    public void updateReplyContent(UpdateProjectDiscussCommentsReplyRequest request) {
        ProjectDiscussCommentsReplyEntity replyEntity = discussCommentsReplyRepository.findOne(request.getReplyId());

        if (!ShiroUtils.getUserId().equals(replyEntity.getUser().getId())) {
            throw new RuntimeException("无权限修改该回复");
        }

        // Reply content is likewise replaced as given, with the same author-only rule.
        replyEntity.setContent(request.getContent());
    }

    @Override
    @Transactional
    public void deleteDiscuss(DeleteProjectDiscussRequest request) {
        ProjectDiscussEntity discussEntity = discussRepository.findOne(request.getDiscussId());

        // Only the author may delete a discussion, and the whole cascade below runs in one
        // transaction.
        if (!ShiroUtils.getUserId().equals(discussEntity.getUser().getId())) {
            throw new RuntimeException("无权限删除该讨论");
        }

        // 逻辑删除讨论
        discussEntity.setDelFlag(CommonEnum.DELETED.getCode());

        // 查询该讨论下的所有评论
        List<ProjectDiscussCommentsEntity> commentsList =
                discussCommentsRepository.findByDiscussIdAndDelFlag(request.getDiscussId(), CommonEnum.NORMAL.getCode());

        // 物理删除每个评论下的回复并逻辑删除评论
        for (ProjectDiscussCommentsEntity comment : commentsList) {
            // The replies of each comment are physically removed, and then the comment itself is
            // soft-deleted.
            discussCommentsReplyRepository.removeByCommentsId(comment.getId());
            comment.setDelFlag(CommonEnum.DELETED.getCode());
        }

    }

    @Override
    @Transactional
    public void deleteComments(DeleteProjectDiscussCommentsRequest request) {
        ProjectDiscussCommentsEntity commentsEntity = discussCommentsRepository.findOne(request.getCommentsId());

        // Only the comment's author may delete it.
        if (!ShiroUtils.getUserId().equals(commentsEntity.getUser().getId())) {
            throw new RuntimeException("无权限删除该评论");
        }

        //物理删除评论下的所有回复
        discussCommentsReplyRepository.removeByCommentsId(request.getCommentsId());

        // 逻辑删除评论
        commentsEntity.setDelFlag(CommonEnum.DELETED.getCode());

        // 如果该评论被采纳了，取消采纳
        ProjectDiscussEntity projectDiscussEntity = discussRepository.findOne(commentsEntity.getDiscussId());
        // If the deleted comment was the accepted answer, the discussion goes back to having no
        // answer, so answerCommentsId never points at a deleted comment.
        if (request.getCommentsId().equals(projectDiscussEntity.getAnswerCommentsId())) {
            projectDiscussEntity.setAnswerCommentsId(null);
            projectDiscussEntity.setAnswerFlag(ProjectDiscussEnum.PROJECT_DISCUSS_ANSWER_NO.getCode());
        }
    }

    @Override
    @Transactional
    public void deleteReply(DeleteProjectDiscussCommentsReplyRequest request) {
        ProjectDiscussCommentsReplyEntity replyEntity = discussCommentsReplyRepository.findOne(request.getReplyId());
        // Only the reply's author may delete it.
        if (!ShiroUtils.getUserId().equals(replyEntity.getUser().getId())) {
            throw new RuntimeException("无权限删除该回复");
        }
        // A reply deleted on its own is only soft-deleted, unlike replies swept away when their
        // comment or discussion is deleted.
        replyEntity.setDelFlag(CommonEnum.DELETED.getCode());
    }

}
