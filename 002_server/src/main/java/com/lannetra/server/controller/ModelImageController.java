/*
 * Serves REST endpoints that manage image projects and repositories held on a Harbor registry,
 * mirroring part of their state in local tables. Handlers usually resolve the current user,
 * department and domain through ShiroUtils, load the matching local rows, check a permission, then
 * call the domain's ProductsApi from FactoryCollection.harborApi and update local records to
 * match. Most handlers start the response code at SC_ERROR and switch it to SC_MSG for expected
 * refusals or SC_OK on success. Many also set request attributes such as resourceType,
 * resourceName, errorMessage and result. The private helpers getPermission and getProjectByName
 * wrap remote lookups, turning remote failures into 0 or null.
 */
package com.lannetra.server.controller;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.TimeUtil;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.HarborLabelRepository;
import com.lannetra.server.dao.HarborProjectDeptRepository;
import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.dao.HarborRepoTagRepository;
import com.lannetra.server.dao.HarborUserRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.HarborProject;
import com.lannetra.server.entity.HarborProjectDept;
import com.lannetra.server.entity.HarborRepoTag;
import com.lannetra.server.entity.HarborUser;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.harbor.model.Project;
import com.lannetra.server.harbor.model.ProjectMemberEntity;
import com.lannetra.server.harbor.model.Repository;
import com.lannetra.server.harbor.model.RepositoryDescription;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.ImageAllSearchRequest;
import com.lannetra.server.model.request.ImageRepoNamesRequest;
import com.lannetra.server.model.request.ImageSelectRequest;
import com.lannetra.server.model.request.ImageSelectsRequest;
import com.lannetra.server.model.request.RepoDepSelectRequest;
import com.lannetra.server.model.request.UpdateImageRequest;
import com.lannetra.server.model.response.BooleanResponse;
import com.lannetra.server.model.response.DepSelectModel;
import com.lannetra.server.model.response.ImageModel;
import com.lannetra.server.model.response.ImageTagInfoModel;
import com.lannetra.server.model.response.ListImageAllResultResponse;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.CommonService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import lombok.RequiredArgsConstructor;

import okhttp3.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模型仓库-镜像仓库
 */
@Api(tags={"镜像仓库-服务镜像（模型服务）"})
@RestController
@RequiredArgsConstructor
public class ModelImageController {

    private static final Logger logger = LoggerFactory.getLogger(ModelImageController.class);

    final UserRepository userRepository;

    final HarborProjectRepository harborProjectRepository;

    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;

    final HarborProjectDeptRepository harborProjectDeptRepository;

    final DepUsersRepository depUsersRepository;

    final DomainRepository domainRepository;

    final HarborUserRepository harborUserRepository;

    // Turns message keys into text: getMessage fills the response message, while getMessageJson
    // fills the errorMessage request attribute, so both are derived from the same key at each
    // refusal.
    final MessageUtil messageUtil;

    // Local tag records keyed by repository name and tag. The listing reads their id and type, and
    // the delete handlers remove them after the matching remote deletion succeeds.
    final HarborRepoTagRepository harborRepoTagRepository;

    // Used through countByImageLikeAndDomainAndDeleted to find non-deleted resources whose image
    // string contains a given repository or tag, which blocks deleting images still in use.
    final ResourceRepository resourceRepository;

    final HarborLabelRepository harborLabelRepository;

    // Supplies, per domain, the list of names that the listing compares with tag label names when
    // it computes isLabeled.
    final CommonService commonService;

    // okhttp JSON media type with a UTF-8 charset, shared as a public constant.
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");


    // Reports whether the signed-in user has an email address. A missing session user id or a user
    // id with no stored row returns SC_MSG with a message and leaves the boolean unset.
    @ApiOperation(value = "判断是否绑定邮箱")
    @Transactional
    @RequestMapping(value = "/api/model/isbinding/email", method = RequestMethod.GET)
    public BooleanResponse isBindingEmail() {

        BooleanResponse res = new BooleanResponse();
        res.setCode(Constants.SC_ERROR);

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        if (user == null) {
            res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        String email = user.getEmail();
        // A null or zero-length email counts as not bound; any email with at least one character
        // sets true.
        Boolean hasEmail = false;
        if (email != null && !email.isEmpty()) {
            hasEmail = true;
        }

        res.setABoolean(hasEmail);
        res.setCode(Constants.SC_OK);
        return res;
    }


    /**
     * 切换访问级别(公开、私有)
     *
     * @return
     */
    @ApiOperation(value = "切换访问级别(公开、私有)")
    @Transactional
    @RequestMapping(value = "/api/model/repository/public/{projectId}", method = RequestMethod.PUT)
    @ResponseBody
    public ResultResponse changePublic(@PathVariable(value = "projectId") Long projectId, HttpServletRequest request) throws ApiException {
        // Flips a project's local isPublic flag between 0 and 1. Before flipping, it checks that
        // the caller's registry username is listed among the members of the remote project.
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);

        // The project is looked up by its remote project id within the session's non-deleted
        // domain, so the same remote id in another domain is not touched.
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        HarborProject harborProject = harborProjectRepository.findByProjectIdAndDomain(projectId, domain);
        // resourceType and resourceName are stored before the permission check, so they are
        // already on the request when the call is refused.
        request.setAttribute("resourceType", 6);
        request.setAttribute("resourceName", harborProject.getProjectName());

        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        // The HarborUser row maps the platform user in this domain to a registry username, which
        // getPermission compares with member entity names.
        HarborUser huser = harborUserRepository.findTopByUserAndDomain(user, domain);
        String harborUsername = huser.getHarborUsername();

        // getPermission returns 0 both for a non-member and when the member listing fails
        // remotely, so either case ends in the same permission-denied refusal.
        Integer flag = getPermission(projectId, harborUsername, harborApi);
        if (flag == 0) {
            res.setMessage(messageUtil.getMessage("msg.repo.project.permission.denied"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.project.permission.denied"));
            return res;
        }

        // A stored 0 becomes 1, and any other value becomes 0. No save call follows, so the new
        // value is kept only if the persistence layer writes back the modified, loaded entity when
        // the transaction commits.
        if (harborProject.getIsPublic() == 0) {
            harborProject.setIsPublic(1);
        } else {
            harborProject.setIsPublic(0);
        }

        request.setAttribute("result", "true");
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 批量删除镜像仓库
     *
     * @return
     */
    @ApiOperation(value = "批量删除镜像仓库")
    @Transactional
    @RequestMapping(value = "/api/model/repository/delete", method = RequestMethod.DELETE)
    @ResponseBody
    public ResultResponse deleteRepos(@ApiParam(value = "projectId") @Valid @RequestBody IdsRequest dto, HttpServletRequest request) throws ApiException {
        // Deletes remote projects by id, then removes their share rows and sets the local deleted
        // flag. It works in two passes. The first pass checks the permission and emptiness of
        // every listed project before anything is removed, so a refusal there leaves all projects
        // untouched. The second pass performs the deletions.
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        // resourceType is set before any check, so even the early refusals below carry it on the
        // request.
        request.setAttribute("resourceType", 6);
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);

        // The session department feeds both the membership lookup and the permission call; without
        // it the request stops here with SC_MSG.
        Long depId = ShiroUtils.getDepartmentId();

        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);

        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        // Counts how many requested ids exist locally in this domain. The request is refused only
        // when none match. A mix of known and unknown ids passes, and the unknown ones are skipped
        // in both passes.
        Integer count = harborProjectRepository.countByProjectIdInAndDomain(dto.getIds(), domain);
        if (count == null || count == 0) {
            res.setMessage(messageUtil.getMessage("msg.frame.repo.not.exist"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.frame.repo.not.exist"));
            return res;
        }

        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        HarborUser huser = harborUserRepository.findTopByUserAndDomain(user, domain);
        String harborUsername = huser.getHarborUsername();

        // usersGet may return several accounts for the name, so only an exact username match
        // counts as initialized. If the remote call itself fails, the error is only logged and
        // deletion checks continue.
        try {
            List<com.lannetra.server.harbor.model.User> userList = harborApi.usersGet(harborUsername, null, null, null);
            com.lannetra.server.harbor.model.User harborUser = null;
            for (com.lannetra.server.harbor.model.User u : userList) {
                if (harborUsername.equals(u.getUsername())) {
                    harborUser = u;
                    break;
                }
            }

            if (harborUser == null) {
                res.setMessage(messageUtil.getMessage("msg.repo.user.not.initialize"));
                res.setCode(Constants.SC_MSG);
                return res;
            }
        } catch (ApiException e) {
            logger.error("", e);
        }

        List<Long> ids = dto.getIds();
        StringBuilder resourceNames = new StringBuilder();
        // 数据校验
        if (ids != null && ids.size() > 0) {
            for (Long projectId : ids) {
                HarborProject harborProject = harborProjectRepository.findByProjectIdAndDomain(projectId, domain);
                if (harborProject == null) {
                    continue;
                }
                // Names accumulate with a leading comma that substring(1) strips. Example:
                // projects a then b give ",a" and the attribute "a", then ",a,b" and the attribute
                // "a,b". A refusal therefore reports the names reached so far.
                resourceNames.append("," + harborProject.getProjectName());
                request.setAttribute("resourceName", String.valueOf(resourceNames).substring(1));
                DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
                // Permission depends on the caller's membership type, whether the caller owns this
                // project, the key image:repo-delete and the department id. One false result ends
                // the whole request before any project is deleted.
                if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(harborProject.getOwner().getId()), "image:repo-delete", depId)) {
                    res.setCode(Constants.SC_MSG);
                    res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
                    request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthorized"));
                    return res;
                }

                try {
                    // A project still holding repositories blocks the request, whether shown by a
                    // positive repoCount or by an error body mentioning contains repositories. A
                    // null repoCount passes.
                    Project project = harborApi.projectsProjectIdGet(projectId);
                    if (project == null) {
                        res.setMessage(messageUtil.getMessage("msg.repo.project.not.exist"));
                        res.setCode(Constants.SC_MSG);
                        request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.project.not.exist"));
                        return res;
                    }
                    Integer repoCount = project.getRepoCount();
                    if (repoCount != null && repoCount > 0) {
                        res.setMessage(messageUtil.getMessage("msg.harbor.image.remove.error"));
                        res.setCode(Constants.SC_MSG);
                        request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.harbor.image.remove.error"));
                        return res;
                    }
                } catch (ApiException e) {
                    // Remote errors in this checking pass whose body lacks that phrase are only
                    // logged, and checking moves on to the next id.
                    logger.error(e.getResponseBody());
                    if (e.getResponseBody().contains("contains repositories")) {
                        res.setMessage(messageUtil.getMessage("msg.harbor.image.remove.error"));
                        res.setCode(Constants.SC_MSG);
                        request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.harbor.image.remove.error"));
                        return res;
                    }
                }
            }
            // 进行镜像删除
            for (Long projectId : ids) {
                // The project is fetched again by the same query. Ids skipped in the first pass
                // are skipped here too, so only checked projects are deleted.
                HarborProject harborProject = harborProjectRepository.findByProjectIdAndDomain(projectId, domain);
                // 未找到的项目未经过上面的权限校验，不能删除
                if (harborProject == null) {
                    continue;
                }

                try {
                    // The remote delete runs first. Share rows and the local soft-delete flag
                    // change only after the registry accepts the removal.
                    harborApi.projectsProjectIdDelete(projectId);
                    harborProjectDeptRepository.removeByProjectId(projectId);
                    harborProject.setDeleted(1);
                    res.setCode(Constants.SC_OK);
                } catch (ApiException e) {
                    logger.error(e.getResponseBody());
                    if (e.getResponseBody().contains("contains repositories")) {
                        res.setMessage(messageUtil.getMessage("msg.harbor.image.remove.error"));
                        res.setCode(Constants.SC_MSG);
                        request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.harbor.image.remove.error"));
                        return res;
                    }
                    // Any other remote error returns the raw response body as the message with
                    // SC_ERROR. Because this returns normally instead of throwing, the transaction
                    // commits, and projects removed earlier in this loop keep their deleted flag
                    // and lose their share rows.
                    res.setMessage(e.getResponseBody());
                    res.setCode(Constants.SC_ERROR);
                    request.setAttribute("errorMessage", res.getMessage());
                    return res;
                }
            }
        }

        // result true is set only after both passes finish. That includes the case where ids is
        // null or empty and nothing was deleted.
        request.setAttribute("result", "true");
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 镜像管理列表，v3.5新增，返回所有project下镜像
     * @param dto
     * @return
     * @throws ApiException
     */
    @ApiOperation(value = "镜像管理列表，v3.5新增，返回所有project下镜像")
    @Transactional
    @RequestMapping(value = "/api/model/repository/image/all", method = RequestMethod.POST)
    @ResponseBody
    public ListImageAllResultResponse<ImageModel> getAllImageList(@Valid @RequestBody ImageAllSearchRequest dto, HttpServletRequest request) throws ApiException {
        // Builds one ImageModel per repository in every project the caller may see, with one entry
        // per tag, and returns them newest first with a total size. Which projects are read
        // depends on the caller's membership type in the session department. Each project is then
        // read from the registry and combined with local tag records.
        ListImageAllResultResponse<ImageModel> res = new ListImageAllResultResponse<>();

        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);

        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depOwner = depUsersRepository.findByUserAndDepartment(user, dep);
        // The default 3 applies when the user has no membership row in the session department.
        // That puts such a user in the owner-only branch below.
        Integer userType = 3;
        if (depOwner != null) {
            userType = depOwner.getType();
        }

        List<HarborProject> projectList;
        // A type below 3 sees the projects of one requested owner when dto.getUserId is given.
        // Otherwise it sees the department's projects plus projects shared to the department. Any
        // other type sees only the caller's own projects in the department.
        if (userType < 3) {
            if (null != dto.getUserId()) {
                projectList = harborProjectRepository.findByDepartmentIdAndOwnerIdAndDomainId(depId, dto.getUserId(), domainId);
            } else {
                projectList = harborProjectRepository.findByDepartmentId(depId);
                List<HarborProjectDept> harborProjectDeptList = harborProjectDeptRepository.findByDepartmentId(depId);
                //查询共享镜像
                for (HarborProjectDept dept : harborProjectDeptList) {
                    HarborProject project = harborProjectRepository.findByProjectIdAndDomainId(dept.getProjectId(), domainId);
                    // A shared project is added only if its local id is not already listed, so a
                    // project both owned by and shared with the department appears once.
                    if (null != project && projectList.stream().noneMatch(e -> project.getId().equals(e.getId()))) {
                        projectList.add(project);
                    }
                }
            }
        } else {
            projectList = harborProjectRepository.findByDepartmentIdAndOwnerIdAndDomainId(depId, userId, domainId);
        }
        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        List<ImageModel> imageList = new ArrayList<>();
        for (HarborProject harborProject : projectList) {
            Long projectId = harborProject.getProjectId();
            try {
                // The project owner's registry account, not the caller's, must exist with an exact
                // username match. If it does not, the project is skipped without any message.
                HarborUser huser = harborUserRepository.findTopByUserAndDomain(harborProject.getOwner(), domain);
                List<com.lannetra.server.harbor.model.User> userList = harborApi.usersGet(huser.getHarborUsername(), null, null, null);
                com.lannetra.server.harbor.model.User harborUser = null;
                for (com.lannetra.server.harbor.model.User u : userList) {
                    if (huser.getHarborUsername().equals(u.getUsername())) {
                        harborUser = u;
                        break;
                    }
                }
                if (harborUser == null) {
                    continue;
                }

                List<Repository> repositories = null;
                if (dto.getSearch() != null && !dto.getSearch().isEmpty()) {
                    // A non-empty search term is passed to repositoriesGet as a filter. In both
                    // branches a single call with 1 and 100 is made, and no loop asks for further
                    // results.
                    repositories = harborApi.repositoriesGet(projectId.intValue(), dto.getSearch(), null, null, 1, 100);
                } else {
                    repositories = harborApi.repositoriesGet(projectId.intValue(), null, null, null, 1, 100);
                }
                User owner = harborProject.getOwner();
                // Permission is 1 for a public project or when the caller owns it, and 0
                // otherwise. The value is the same for every repository in the project.
                Integer flag = 0;
                if (harborProject.getIsPublic() == 1) {
                    flag = 1;
                } else if (owner.getId().equals(user.getId())) {
                    flag = 1;
                }
                Project project = harborApi.projectsProjectIdGet(projectId);
                if (repositories != null && repositories.size() > 0) {
                    for (Repository repo : repositories) {
                        List<DetailedTag> tags = harborApi.repositoriesRepoNameTagsGet(repo.getName(), null);
                        ImageModel imageModel = new ImageModel();
                        imageModel.setPermission(flag);
                        imageModel.setProjectId(projectId);
                        imageModel.setProjectName(project.getName());

                        // Only the part after the last slash is shown as the name. For example,
                        // proj/team/model becomes model. A name without a slash stays whole,
                        // because lastIndexOf returns -1 and the substring starts at 0.
                        imageModel.setName(repo.getName().substring(repo.getName().lastIndexOf("/") + 1));
                        imageModel.setCreateTime(TimeUtil.tranDate(repo.getCreationTime()));
                        imageModel.setUpdateTime(TimeUtil.tranDate(repo.getUpdateTime()));
                        imageModel.setUserName(harborProject.getOwner().getUsername());
                        imageModel.setFullName(harborProject.getOwner().getName());
                        List<ImageTagInfoModel> tagList = new ArrayList<>();
                        List<String> frames = commonService.getFrames(domainId);
                        if (tags != null) {
                            // The address uses the tag with the latest push time, ignoring names
                            // ending in -origin. Example: v1 pushed before v2, plus v2-origin,
                            // gives the address ending ":v2". An empty tag list leaves no address.
                            DetailedTag latest = tags.stream().filter(t -> !t.getName().endsWith("-origin")).max(Comparator.comparing(DetailedTag::getPushTime)).orElse(null);
                            if (latest != null) {
                                imageModel.setAddress(FactoryCollection.harborDomainExternal(domainId) + "/" + repo.getName() + ":" + latest.getName());
                            }
                            for (DetailedTag tag : tags) {
                                // Tags ending in -origin are left out of the tag list as well,
                                // matching the address choice above.
                                if (tag.getName().endsWith("-origin")) continue;
                                ImageTagInfoModel tagInfoModel = new ImageTagInfoModel();
                                int state = 0;
                                List<Label> labels = tag.getLabels();
                                // state is 1 only when a label named active is attached to the
                                // tag.
                                if (!CollectionUtils.isEmpty(labels) && labels.stream().anyMatch(l -> "active".equals(l.getName()))) {
                                    state = 1;
                                }
                                int isLabeled = 0;
                                // isLabeled needs at least two labels that are frame names, gpu or
                                // x86, and at least one label starting with ai-. Example: a frame
                                // name, gpu and ai-x give a count of 2 plus an ai- label, so the
                                // result is 1. Labels gpu and ai-x give a count of 1, so the
                                // result is 0.
                                if (!CollectionUtils.isEmpty(labels) && labels.stream().filter(l -> frames.contains(l.getName()) || l.getName().equals("gpu") || l.getName().equals("x86")).count() > 1L && labels.stream().anyMatch(l -> l.getName().startsWith("ai-"))) {
                                    isLabeled = 1;
                                }
                                tagInfoModel.setIsLabeled(isLabeled);
                                // The newest local record for this repository and tag, highest id
                                // first, supplies id and type. Without a record, both stay unset.
                                HarborRepoTag hrt = harborRepoTagRepository.findTopByRepositoryAndTagOrderByIdDesc(repo.getName(), tag.getName());
                                if (null != hrt) {
                                    tagInfoModel.setId(hrt.getId());
                                    tagInfoModel.setType(hrt.getType());
                                }
                                tagInfoModel.setTag(tag.getName());
                                tagInfoModel.setState(state);
                            tagList.add(tagInfoModel);
                        }
                        } else {
                            // When the registry returns a null tag list, a single entry for tag
                            // latest is built. Its labels are read directly and the address ends
                            // in ":latest". The same state and isLabeled rules apply.
                            List<Label> labels = harborApi.repositoriesRepoNameTagsTagLabelsGet(repo.getName(), "latest");
                            imageModel.setAddress(FactoryCollection.harborDomainExternal(domainId) + "/" + repo.getName() + ":latest");
                            ImageTagInfoModel tagInfoModel = new ImageTagInfoModel();
                            int state = 0;
                            if (!CollectionUtils.isEmpty(labels) && labels.stream().anyMatch(l -> "active".equals(l.getName()))) {
                                state = 1;
                            }
                            int isLabeled = 0;
                            if (!CollectionUtils.isEmpty(labels) && labels.stream().filter(l -> frames.contains(l.getName()) || l.getName().equals("gpu") || l.getName().equals("x86")).count() > 1L && labels.stream().anyMatch(l -> l.getName().startsWith("ai-"))) {
                                isLabeled = 1;
                            }
                            tagInfoModel.setIsLabeled(isLabeled);
                            HarborRepoTag hrt = harborRepoTagRepository.findTopByRepositoryAndTagOrderByIdDesc(repo.getName(), "latest");
                            if (null != hrt) {
                                tagInfoModel.setId(hrt.getId());
                                tagInfoModel.setType(hrt.getType());
                            }
                            tagInfoModel.setState(state);
                            tagInfoModel.setTag("latest");
                            tagList.add(tagInfoModel);
                        }
                        imageModel.setTagList(tagList);
                        // The description is copied only when it is non-empty, so blank
                        // descriptions stay unset on the model.
                        String repoDescription = repo.getDescription();
                        if (repoDescription != null && !repoDescription.isEmpty()) {
                            imageModel.setDescription(repoDescription);
                        }

                        imageList.add(imageModel);
                    }
                }

            } catch (Exception e) {
                // An exception in one project is logged and the loop moves to the next project.
                // Models already added from that project stay in the list.
                logger.error(e.getMessage(), e);
            }
        }
        // Comparing a2 with a1 reverses the natural order, so a repository created later comes
        // before one created earlier.
        imageList.sort((a1, a2) -> a2.getCreateTime().compareTo(a1.getCreateTime()));
        res.setList(imageList);
        // size is the full list length, because the whole result is returned in one list.
        res.setSize((long) imageList.size());
        return res;
    }

    /**
     * 删除镜像
     *
     * @return
     */
    @ApiOperation(value = "删除镜像")
    @Transactional
    @RequestMapping(value = "/api/repository/image/delete", method = RequestMethod.DELETE)
    @ResponseBody
    public ResultResponse deleteImage(@Valid @RequestBody ImageSelectsRequest dto, HttpServletRequest request) throws ApiException {
        // Deletes either selected tags of one repository or the whole repository. It refuses while
        // a non-deleted resource in the domain still references the image. Checks run in this
        // order: session user, department, domain, resource references, registry account, remote
        // project, then a permission key that depends on whether tags were given.
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        request.setAttribute("resourceType", 6);
        request.setAttribute("resourceName", dto.getRepoName());
        if (dto.getTags() != null) {
            // The operation attribute is set whenever tags is non-null, even for an empty list
            // that goes on to delete the whole repository.
            request.setAttribute("operation", messageUtil.getMessageJson("msg.delete.version"));
        }
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthenticated"));
            return res;
        }
        User user = userRepository.findOne(userId);
        if (user == null) {
            res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.user.not.exist"));
            // This refusal leaves the code at SC_ERROR, unlike the SC_MSG refusals around it.
            return res;
        }

        Long depId = ShiroUtils.getDepartmentId();

        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.dep.unauthenticated"));
            return res;
        }

        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.domain.unavailable"));
            return res;
        }

        String harborAddr = FactoryCollection.harborDomain(domainId);
        // The image prefix is built from the domain's registry address. Example: address reg and
        // repoName p/m give "reg/p/m:". Tag v1 then gives the LIKE pattern "%reg/p/m:v1%".
        String image = harborAddr + "/" + dto.getRepoName() + ":";

        if (dto.getTags() != null && !dto.getTags().isEmpty()) {
            List<String> tags = dto.getTags();
            for (String tag : tags) {
                Integer count = resourceRepository.countByImageLikeAndDomainAndDeleted("%" + image + tag + "%", domain, 0);
                if (count > 0) {
                    res.setMessage(messageUtil.getMessage("msg.image.tag.can.not.delete"));
                    res.setCode(Constants.SC_MSG);
                    request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.image.tag.can.not.delete"));
                    return res;
                }
            }
        } else {
            // Without tags, the pattern "%reg/p/m:%" matches a reference to any tag of the
            // repository.
            Integer count = resourceRepository.countByImageLikeAndDomainAndDeleted("%" + image + "%", domain, 0);

            if (count > 0) {
                res.setMessage(messageUtil.getMessage("msg.image.can.not.delete"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.image.can.not.delete"));
                return res;
            }
        }

        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        // The project name is the text before the first slash, so p/m gives p. repoName must
        // contain a slash, otherwise substring(0, -1) throws StringIndexOutOfBoundsException.
        String projectName = dto.getRepoName().substring(0, dto.getRepoName().indexOf("/"));

        HarborUser huser = harborUserRepository.findTopByUserAndDomain(user, domain);
        String harborUsername = huser.getHarborUsername();

        try {
            List<com.lannetra.server.harbor.model.User> userList = harborApi.usersGet(huser.getHarborUsername(), null, null, null);
            com.lannetra.server.harbor.model.User harborUser = null;
            for (com.lannetra.server.harbor.model.User u : userList) {
                if (huser.getHarborUsername().equals(u.getUsername())) {
                    harborUser = u;
                    break;
                }
            }

            if (harborUser == null) {
                res.setMessage(messageUtil.getMessage("msg.repo.user.not.initialize"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.user.not.initialize"));
                return res;
            }
        } catch (ApiException e) {
            logger.error("", e);
        }

        try {
            // getProjectByName returns null both when no project matches exactly and when the
            // remote search fails. Both cases are reported as a missing project.
            Project project = getProjectByName(projectName, harborApi);

            if (project == null) {
                res.setMessage(messageUtil.getMessage("msg.repo.project.not.exist"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.project.not.exist"));
                return res;
            }
            HarborProject harborProject = harborProjectRepository.findByProjectIdAndDomain(Long.valueOf(project.getProjectId()), domain);
            // Removing selected tags needs image:version-delete, while removing the whole
            // repository needs image:delete. Both checks also pass whether the caller owns the
            // project.
            if (dto.getTags() != null && !dto.getTags().isEmpty()) {
                if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(harborProject.getOwner().getId()), "image:version-delete", depId)) {
                    res.setCode(Constants.SC_MSG);
                    res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
                    return res;
                }
            } else {
                if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(harborProject.getOwner().getId()), "image:delete", depId)) {
                    res.setCode(Constants.SC_MSG);
                    res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
                    return res;
                }
            }

            // Only tags not ending in -origin are counted. Example: v1, v2 and v2-origin give a
            // count of 2.
            List<DetailedTag> harborTags = harborApi.repositoriesRepoNameTagsGet(dto.getRepoName(), null);
            Integer count = 0;
            for (DetailedTag tag : harborTags) {
                if (tag.getName().endsWith("-origin")) continue;
                count++;
            }
            List<String> tags = dto.getTags();
            // Requests covering at least as many tags as counted delete the whole repository. With
            // a count of 2, a request for [v1, v2] removes the repository, while [v1] removes only
            // tag v1. A null or empty list also removes the repository.
            if (tags == null || tags.size() <= 0 || tags.size() >= count) {
                harborApi.repositoriesRepoNameDelete(dto.getRepoName());

                // Local tag rows are removed only after the remote delete succeeds, so they follow
                // the registry.
                harborRepoTagRepository.deleteByRepository(dto.getRepoName());
            } else {
                for (String tag : tags) {
                    harborApi.repositoriesRepoNameTagsTagDelete(dto.getRepoName(), tag);
                    harborRepoTagRepository.deleteByRepositoryAndTag(dto.getRepoName(), tag);
                }
            }

            res.setCode(Constants.SC_OK);
        } catch (ApiException e) {
            // The remote response body becomes the message, and the code stays SC_ERROR. Tags
            // removed earlier in the loop stay removed, both remotely and locally.
            logger.error(e.getMessage(), e);
            res.setMessage(e.getResponseBody());
            request.setAttribute("errorMessage", res.getMessage());
            return res;
        }

        request.setAttribute("result", "true");
        return res;
    }

    /**
     * 批量删除镜像
     *
     * @param dto
     * @return
     */
    @LogAnnotation(type = 6, msgExpression = "msg.remove.image")
    @ApiOperation(value = "批量删除镜像")
    @Transactional
    @RequestMapping(value = "/api/repository/image/delete/batch", method = RequestMethod.DELETE)
    @ResponseBody
    public ResultResponse deleteImagesBatch(@Valid @RequestBody ImageRepoNamesRequest dto, HttpServletRequest request) throws ApiException {
        // Deletes whole repositories named in the request after checking that no live resource
        // references any of them. Refusals are thrown as MessageCodeException carrying the joined
        // names instead of being returned. The in-use check covers every name before any deletion
        // starts.
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        StringBuilder resourceNames = new StringBuilder();
        // Example: names a/x and b/y give ",a/x,b/y", which becomes "a/x,b/y". This is used as the
        // response entity and as the first argument of each thrown exception. With no names, names
        // stays null.
        for (String repoName : dto.getRepoNames()) {
            resourceNames.append("," + repoName);
        }
        String names = null;
        if (resourceNames.length() > 1) {
            names = String.valueOf(resourceNames).substring(1);
            res.setEntity(names);
        }

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            throw new MessageCodeException(names, null, "msg.account.unauthenticated", new String[0]);
        }
        User user = userRepository.findOne(userId);
        if (user == null) {
            throw new MessageCodeException(names, null, "msg.user.not.exist", new String[0]);
        }

        Long depId = ShiroUtils.getDepartmentId();

        if (depId == null) {
            throw new MessageCodeException(names, null, "msg.account.dep.unauthenticated", new String[0]);
        }

        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            throw new MessageCodeException(names, null, "msg.domain.unavailable", new String[0]);
        }

        String harborAddr = FactoryCollection.harborDomain(domainId);

        // One client for the session domain serves the account check and every deletion in the
        // loop below.
        ProductsApi harborApi = FactoryCollection.harborApi(domainId);

        HarborUser huser = harborUserRepository.findTopByUserAndDomain(user, domain);
        try {
            List<com.lannetra.server.harbor.model.User> userList = harborApi.usersGet(huser.getHarborUsername(), null, null, null);
            com.lannetra.server.harbor.model.User harborUser = null;
            for (com.lannetra.server.harbor.model.User u : userList) {
                if (huser.getHarborUsername().equals(u.getUsername())) {
                    harborUser = u;
                    break;
                }
            }

            if (harborUser == null) {
                throw new MessageCodeException(names, null, "msg.repo.user.not.initialize", new String[0]);
            }
        } catch (ApiException e) {
            logger.error("", e);
        }

        StringBuilder resourceUsedNames = new StringBuilder();
        // Used repositories are collected first. Example: if only b/y is referenced, ",b/y"
        // becomes the message argument "b/y", and nothing is deleted.
        for (String repoName : dto.getRepoNames()) {
            String image = harborAddr + "/" + repoName + ":";
            Integer usedCount = resourceRepository.countByImageLikeAndDomainAndDeleted("%" + image + "%", domain, 0);
            if (usedCount > 0) {
                resourceUsedNames.append("," + repoName);
            }
        }
        if (resourceUsedNames.length() > 0) {
            throw new MessageCodeException(names, null, "msg.image.can.not.delete.batch", new String[]{String.valueOf(resourceUsedNames).substring(1)});
        } else {
            for (String repoName : dto.getRepoNames()) {
                // Each repository name is split at its first slash to find its project, so each
                // name must contain a slash.
                String projectName = repoName.substring(0, repoName.indexOf("/"));
                try {
                    Project project = getProjectByName(projectName, harborApi);

                    if (project == null) {
                        throw new MessageCodeException(names, null, "msg.repo.project.not.exist", new String[0]);
                    }
                    HarborProject harborProject = harborProjectRepository.findByProjectIdAndDomain(Long.valueOf(project.getProjectId()), domain);
                    // The image:delete key is checked per repository against that repository's
                    // project owner. A refusal stops the loop after any earlier repositories were
                    // already removed remotely.
                    if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(harborProject.getOwner().getId()), "image:delete", depId)) {
                        throw new MessageCodeException(names, null, "msg.account.unauthorized", new String[0]);
                    }
                    harborApi.repositoriesRepoNameDelete(repoName);
                    harborRepoTagRepository.deleteByRepository(repoName);
                    res.setCode(Constants.SC_OK);
                } catch (ApiException e) {
                    // A remote error returns SC_ERROR with the response body and stops the loop.
                    // Repositories deleted before it stay deleted.
                    logger.error(e.getMessage(), e);
                    res.setMessage(e.getResponseBody());
                    res.setCode(Constants.SC_ERROR);
                    return res;
                }
            }
        }

        // The code becomes SC_OK after at least one deletion. An empty name list checks and
        // deletes nothing and keeps SC_ERROR.
        return res;
    }

    /**
     * 修改镜像
     *
     * @return
     */
    @ApiOperation(value = "镜像-修改镜像")
    @Transactional
    @RequestMapping(value = "/api/repository/image/update", method = RequestMethod.POST)
    @ResponseBody
    public ResultResponse updateImage(@Valid @RequestBody UpdateImageRequest dto, HttpServletRequest request) throws ApiException {
        // Replaces the description of one repository on the registry. The image:remark permission
        // check uses the local project found by domain, project name and deleted 0. It runs before
        // the registry account check, so an unauthorized caller is refused before any remote call.
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        request.setAttribute("resourceType", 6);
        request.setAttribute("resourceName", dto.getRepoName());
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthenticated"));
            return res;
        }
        User user = userRepository.findOne(userId);

        Long depId = ShiroUtils.getDepartmentId();

        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.dep.unauthenticated"));
            return res;
        }


        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.domain.unavailable"));
            return res;
        }

        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        String projectName = dto.getRepoName().substring(0, dto.getRepoName().indexOf("/"));

        // The local project is found by name here, not by remote id as in the delete handlers. It
        // supplies the owner for the ownership argument of the permission check.
        HarborProject harborProject = harborProjectRepository.findTopByDomainAndProjectNameAndDeleted(domain, projectName, 0);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);

        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(harborProject.getOwner().getId()), "image:remark", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }

        HarborUser huser = harborUserRepository.findTopByUserAndDomain(user, domain);
        try {
            List<com.lannetra.server.harbor.model.User> userList = harborApi.usersGet(huser.getHarborUsername(), null, null, null);
            com.lannetra.server.harbor.model.User harborUser = null;
            for (com.lannetra.server.harbor.model.User u : userList) {
                if (huser.getHarborUsername().equals(u.getUsername())) {
                    harborUser = u;
                    break;
                }
            }

            if (harborUser == null) {
                res.setMessage(messageUtil.getMessage("msg.repo.user.not.initialize"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.user.not.initialize"));
                return res;
            }
        } catch (ApiException e) {
            logger.error("", e);
        }

        try {
            Project project = getProjectByName(projectName, harborApi);

            if (project == null) {
                res.setMessage(messageUtil.getMessage("msg.repo.project.not.exist"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.project.not.exist"));
                return res;
            }

            Repository repo = null;
            // The repository name is passed as a search filter, and only an exact name match among
            // the results is accepted for the update.
            List<Repository> repositories = harborApi.repositoriesGet(project.getProjectId(), dto.getRepoName(), null, null, 1, 100);
            if (repositories != null && repositories.size() > 0) {
                for (Repository r : repositories) {
                    if (r.getName().equals(dto.getRepoName())) {
                        repo = r;
                        break;
                    }
                }
            }

            if (repo == null) {
                res.setMessage(messageUtil.getMessage("msg.repo.project.repository.not.exist"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.project.repository.not.exist"));
                return res;
            }
            // The new description is sent as a RepositoryDescription body through
            // repositoriesRepoNamePut.
            RepositoryDescription description = new RepositoryDescription();
            description.setDescription(dto.getDescription());
            harborApi.repositoriesRepoNamePut(repo.getName(), description);


            res.setCode(Constants.SC_OK);
        } catch (ApiException e) {
            logger.error(e.getMessage(), e);
            res.setMessage(e.getResponseBody());
            request.setAttribute("errorMessage", res.getMessage());
            return res;
        }

        request.setAttribute("result", "true");
        return res;
    }

    /**
     * 镜像-禁用
     *
     * @return
     */
    @ApiOperation(value = "镜像-禁用")
    @Transactional
    @RequestMapping(value = "/api/model/repository/image/inactive", method = RequestMethod.POST)
    @ResponseBody
    public ResultResponse inactiveImage(@Valid @RequestBody ImageSelectRequest dto, HttpServletRequest request) throws ApiException {
        // Disables an image by removing the label named active, from one tag when a tag is given
        // or from the whole repository otherwise. Unlike the delete and update handlers, it checks
        // only the department permission image:status, with no ownership test.
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        request.setAttribute("resourceType", 6);
        // Example: repoName p/m with tag v1 gives "p/m:v1". A null tag is concatenated as the text
        // null.
        request.setAttribute("resourceName", dto.getRepoName() + ":" + dto.getTag());

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthenticated"));
            return res;
        }
        User user = userRepository.findOne(userId);
        if (user == null) {
            res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.user.not.exist"));
            return res;
        }


        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.domain.unavailable"));
            return res;
        }

        Long depId = ShiroUtils.getDepartmentId();

        if (!DepartmentController.isDepPermission("image:status", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }

        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        HarborUser huser = harborUserRepository.findTopByUserAndDomain(user, domain);
        try {
            List<com.lannetra.server.harbor.model.User> userList = harborApi.usersGet(huser.getHarborUsername(), null, null, null);
            com.lannetra.server.harbor.model.User harborUser = null;
            for (com.lannetra.server.harbor.model.User u : userList) {
                if (huser.getHarborUsername().equals(u.getUsername())) {
                    harborUser = u;
                    break;
                }
            }

            if (harborUser == null) {
                res.setMessage(messageUtil.getMessage("msg.repo.user.not.initialize"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.user.not.initialize"));
                return res;
            }
        } catch (ApiException e) {
            logger.error("", e);
        }

        try {
            String projectName = dto.getRepoName().substring(0, dto.getRepoName().indexOf("/"));
            Project project = getProjectByName(projectName, harborApi);

            if (project == null) {
                res.setMessage(messageUtil.getMessage("msg.repo.project.not.exist"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.project.not.exist"));
                return res;
            }

            Repository repo = null;
            List<Repository> repositories = harborApi.repositoriesGet(project.getProjectId(), dto.getRepoName(), null, null, 1, 100);
            if (repositories != null && repositories.size() > 0) {
                for (Repository r : repositories) {
                    if (r.getName().equals(dto.getRepoName())) {
                        repo = r;
                        break;
                    }
                }
            }

            if (repo == null) {
                res.setMessage(messageUtil.getMessage("msg.repo.project.repository.not.exist"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.project.repository.not.exist"));
                return res;
            }
            // labelsGet is called with "g" and the name active, and the first returned label is
            // used. If none comes back, nothing is removed, yet the call still ends with SC_OK.
            List<Label> labels = harborApi.labelsGet("g", "active", null, null, null);
            Label active = CollectionUtils.isEmpty(labels) ? null : labels.get(0);

            // A non-empty tag removes the label from that tag only. A null or empty tag removes it
            // at repository level.
            if (dto.getTag() != null && !dto.getTag().isEmpty()) {
                if (active != null) {
                    harborApi.repositoriesRepoNameTagsTagLabelsLabelIdDelete(dto.getRepoName(), dto.getTag(), active.getId());
                }
            } else {
                if (active != null) {
                    harborApi.repositoriesRepoNameLabelsLabelIdDelete(dto.getRepoName(), active.getId());
                }
            }

            res.setCode(Constants.SC_OK);
        } catch (ApiException e) {
            logger.error(e.getMessage(), e);
            res.setMessage(e.getResponseBody());
            request.setAttribute("errorMessage", res.getMessage());
            return res;
        }

        request.setAttribute("result", "true");
        return res;
    }

    /**
     * 镜像-启用
     *
     * @return
     */
    @ApiOperation(value = "镜像-启用")
    @Transactional
    @RequestMapping(value = "/api/model/repository/image/active", method = RequestMethod.POST)
    @ResponseBody
    public ResultResponse activeImage(@Valid @RequestBody ImageSelectRequest dto, HttpServletRequest request) throws ApiException {
        // Enables an image by attaching the active label. It mirrors inactiveImage, with the same
        // checks in the same order, the same label lookup and the same tag-or-repository choice.
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        request.setAttribute("resourceType", 6);
        request.setAttribute("resourceName", dto.getRepoName() + ":" + dto.getTag());

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthenticated"));
            return res;
        }
        User user = userRepository.findOne(userId);
        if (user == null) {
            res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.user.not.exist"));
            return res;
        }

        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.domain.unavailable"));
            return res;
        }

        Long depId = ShiroUtils.getDepartmentId();

        // As in inactiveImage, only the department-wide image:status permission is checked, with
        // no ownership argument.
        if (!DepartmentController.isDepPermission("image:status", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }

        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        HarborUser huser = harborUserRepository.findTopByUserAndDomain(user, domain);
        try {
            List<com.lannetra.server.harbor.model.User> userList = harborApi.usersGet(huser.getHarborUsername(), null, null, null);
            com.lannetra.server.harbor.model.User harborUser = null;
            for (com.lannetra.server.harbor.model.User u : userList) {
                if (huser.getHarborUsername().equals(u.getUsername())) {
                    harborUser = u;
                    break;
                }
            }

            if (harborUser == null) {
                res.setMessage(messageUtil.getMessage("msg.repo.user.not.initialize"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.user.not.initialize"));
                return res;
            }
        } catch (ApiException e) {
            logger.error("", e);
        }

        try {
            String projectName = dto.getRepoName().substring(0, dto.getRepoName().indexOf("/"));
            Project project = getProjectByName(projectName, harborApi);

            if (project == null) {
                res.setMessage(messageUtil.getMessage("msg.repo.project.not.exist"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.project.not.exist"));
                return res;
            }

            Repository repo = null;
            List<Repository> repositories = harborApi.repositoriesGet(project.getProjectId(), dto.getRepoName(), null, null, 1, 100);
            if (repositories != null && repositories.size() > 0) {
                for (Repository r : repositories) {
                    if (r.getName().equals(dto.getRepoName())) {
                        repo = r;
                        break;
                    }
                }
            }

            if (repo == null) {
                res.setMessage(messageUtil.getMessage("msg.repo.project.repository.not.exist"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.project.repository.not.exist"));
                return res;
            }
            // The label to attach is the first result for "g" and the name active. With no such
            // label, nothing is attached and the code still becomes SC_OK.
            List<Label> labels = harborApi.labelsGet("g", "active", null, null, null);
            Label active = CollectionUtils.isEmpty(labels) ? null : labels.get(0);

            if (dto.getTag() != null && !dto.getTag().isEmpty()) {
                if (active != null) {
                    // The whole Label object from the lookup is posted, so the attached label is
                    // exactly the one returned above.
                    harborApi.repositoriesRepoNameTagsTagLabelsPost(dto.getRepoName(), dto.getTag(), active);
                }
            } else {
                if (active != null) {
                    harborApi.repositoriesRepoNameLabelsPost(dto.getRepoName(), active);
                }
            }

            res.setCode(Constants.SC_OK);
        } catch (ApiException e) {
            logger.error(e.getMessage(), e);
            res.setMessage(e.getResponseBody());
            request.setAttribute("errorMessage", res.getMessage());
            return res;
        }

        request.setAttribute("result", "true");
        return res;
    }

    /**
     * 共享镜像-部门选择列表
     *
     * @param projectId 镜像仓库分组id
     * @return
     */
    @ApiOperation(value = "共享镜像-部门选择列表")
    @Transactional
    @RequestMapping(value = "/api/model/repository/share/{projectId}", method = RequestMethod.GET)
    public ListResultResponse<DepSelectModel> RepoShareDeps(@ApiParam("镜像仓库分组id") @PathVariable("projectId") Long projectId, HttpServletRequest request) throws ApiException {

        // Lists the departments a project can be shared with and marks those it is already shared
        // with. Candidates are the non-deleted departments under the same org config as the
        // project's own department, in which the project owner has a membership row with state 1.
        ListResultResponse<DepSelectModel> res = new ListResultResponse<>();
        res.setCode(Constants.SC_ERROR);
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        ProductsApi harborApi = FactoryCollection.harborApi(domainId);

        List<DepSelectModel> list = new ArrayList<>();

        try {
            // The project must exist both remotely and locally in this domain. The remote check
            // comes first.
            Project project = harborApi.projectsProjectIdGet(projectId);
            if (project == null) {
                res.setMessage(messageUtil.getMessage("msg.repo.project.not.exist"));
                res.setCode(Constants.SC_MSG);
                return res;
            }
            HarborProject harborProject = harborProjectRepository.findByProjectIdAndDomain(projectId, domain);
            if (harborProject == null) {
                res.setMessage(messageUtil.getMessage("msg.repo.project.not.exist"));
                res.setCode(Constants.SC_MSG);
                return res;
            }

            User owner = harborProject.getOwner();
            // The candidate set is derived through a chain: project, then its department, then
            // that department's org config, then all non-deleted departments of that config.
            Long depId = harborProject.getDepartment().getId();
            OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
            Long orgConfigId = dep.getOrgConfig().getId();
            List<OrgConfigDepartment> departments = orgConfigDepartmentRepository.findByOrgConfigIdAndDeleted(orgConfigId, 0);
            for (OrgConfigDepartment d : departments) {
                // Departments where the owner has no membership row with state 1 are left out
                // entirely, not listed with status 0.
                DepUsers depUsers = depUsersRepository.findByUserAndDepartmentAndState(owner, d, 1);

                if (depUsers == null) {
                    continue;
                }

                HarborProjectDept projectDept = harborProjectDeptRepository.findByDepartmentIdAndProjectId(d.getId(), projectId);

                DepSelectModel depSelectModel = new DepSelectModel();
                depSelectModel.setId(d.getId());
                depSelectModel.setName(d.getName());
                depSelectModel.setOrgName(d.getOrgConfig().getOrganization().getName());

                // status 1 means a share row already links this department to the project, and 0
                // means it does not.
                if (projectDept != null) {
                    depSelectModel.setStatus(1);
                } else {
                    depSelectModel.setStatus(0);
                }

                depSelectModel.setCreatedAt(d.getCreatedAt());
                list.add(depSelectModel);
            }
        } catch (ApiException e) {
            // A remote error is logged, and the departments collected so far, possibly none, are
            // returned with SC_OK.
            logger.error("", e);
        }
        // Newest department first, by reversing the comparison of createdAt.
        list.sort((a1, a2) -> a2.getCreatedAt().compareTo(a1.getCreatedAt()));
        res.setList(list);
        res.setCode(Constants.SC_OK);
        return res;
    }


    /**
     * 共享镜像
     *
     * @return
     */
    @ApiOperation(value = "共享镜像")
    @Transactional
    @RequestMapping(value = "/api/model/repository/share", method = RequestMethod.POST)
    public ResultResponse repoShare(@Valid @RequestBody RepoDepSelectRequest dto, HttpServletRequest request) throws ApiException {

        // Replaces the set of departments a project is shared with by the ids in groupSelects.
        // Existing share rows for the project are deleted, then one new row is saved for each
        // selected id.
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        request.setAttribute("resourceType", 6);

        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.domain.unavailable"));
            return res;
        }

        Long projectId = dto.getProjectId();
        HarborProject harborProject = harborProjectRepository.findByProjectIdAndDomain(projectId, domain);
        if (harborProject == null) {
            res.setMessage(messageUtil.getMessage("msg.repo.project.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // The project is resolved before the session user is checked, so resourceName is already
        // set when an unauthenticated request is refused.
        request.setAttribute("resourceName", harborProject.getProjectName());
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthenticated"));
            return res;
        }

        Long depId = ShiroUtils.getDepartmentId();

        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.dep.unauthenticated"));
            return res;
        }
        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);

        // Sharing needs the image:share key, evaluated with the caller's membership type and
        // whether the caller owns the project.
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(harborProject.getOwner().getId()), "image:share", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }

        ProductsApi harborApi = FactoryCollection.harborApi(domainId);

        // groupSelects must be non-null, because size() is called on it. An empty list removes all
        // shares, and an id listed twice produces two rows.
        List<Long> groupSelects = dto.getGroupSelects();
        try {
            Project project = harborApi.projectsProjectIdGet(projectId);
            if (project == null) {
                res.setMessage(messageUtil.getMessage("msg.repo.project.not.exist"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.project.not.exist"));
                return res;
            }

            List<HarborProjectDept> harborProjectDepts = harborProjectDeptRepository.findByProjectId(projectId);
            // Rows are deleted before new ones are saved within the same transaction, so the
            // result reflects only the current selection.
            harborProjectDeptRepository.delete(harborProjectDepts);

            for (int i = 0; i < groupSelects.size(); i++) {
                HarborProjectDept harborProjectDept = new HarborProjectDept();
                harborProjectDept.setProjectId(projectId);
                // Each row stores the remote project's current name alongside its id.
                harborProjectDept.setProjectName(project.getName());
                harborProjectDept.setDepartment(orgConfigDepartmentRepository.findOne(groupSelects.get(i)));
                harborProjectDeptRepository.save(harborProjectDept);
            }

        } catch (ApiException e) {
            // A remote error is only logged, and the response still reports SC_OK with result
            // true. The rows are not changed, because the failure happens before the delete.
            logger.error("", e);
        }


        request.setAttribute("result", "true");
        res.setCode(Constants.SC_OK);

        return res;
    }

    // Returns 1 when the given username equals the entity name of any member listed for the remote
    // project, and 0 otherwise. A failed member listing is logged and treated as an empty one, so
    // it also yields 0.
    private Integer getPermission(Long projectId, String username, ProductsApi harborApi) {
        List<ProjectMemberEntity> users = null;
        try {
            users = harborApi.projectsProjectIdMembersGet(projectId, null);
        } catch (ApiException e) {
            logger.error(e.getMessage(), e);
        }
        Integer flag = 0;
        if (users != null && users.size() > 0) {
            for (ProjectMemberEntity u : users) {
                if (username.equals(u.getEntityName())) {
                    flag = 1;
                    break;
                }
            }
        }
        return flag;
    }

    // Finds a remote project by exact name. projectsGet receives the name as a filter, and only a
    // result whose name equals projectName is returned. Null means no exact match or a failed
    // remote call, and callers report both as a missing project.
    private Project getProjectByName(String projectName, ProductsApi harborApi) {
        Project project = null;

        List<Project> projects = null;
        try {
            projects = harborApi.projectsGet(projectName, null, null, null, null);
        } catch (ApiException e) {
            logger.error(e.getMessage(), e);
        }
        if (projects != null && projects.size() > 0) {
            for (Project p : projects) {
                if (p.getName().equals(projectName)) {
                    project = p;
                    break;
                }
            }
        }

        return project;
    }
}
