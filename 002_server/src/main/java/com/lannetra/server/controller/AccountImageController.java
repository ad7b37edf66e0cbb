/*
 * Serves the REST endpoints of a per-domain Harbor image registry. It creates and lists project
 * groups, activates and labels image tags, adapts an image by running a Kubernetes Job, imports
 * images through Harbor replication policies, and reports and raises storage quotas. Each handler
 * reads the caller's user, department and domain ids from ShiroUtils, loads local JPA records, and
 * gets the Harbor client and Kubernetes factory for that domain from FactoryCollection.
 * HarborRepoTag and ImagePullHistory rows mirror remote state and are refreshed only when they are
 * listed: imageTag probes adaptation pods, and imagePullHistories polls replication executions.
 * Those refreshes change managed entities inside @Transactional methods, so the changes are
 * written at commit without explicit saves.
 */
package com.lannetra.server.controller;

import com.google.common.base.Strings;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.ElasticsearchUtils;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.common.TimeUtil;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.HarborLabelRepository;
import com.lannetra.server.dao.HarborProjectDeptRepository;
import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.dao.HarborRepoTagRepository;
import com.lannetra.server.dao.HarborUserRepository;
import com.lannetra.server.dao.ImagePullHistoryRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.HarborLabel;
import com.lannetra.server.entity.HarborProject;
import com.lannetra.server.entity.HarborProjectDept;
import com.lannetra.server.entity.HarborRepoTag;
import com.lannetra.server.entity.HarborUser;
import com.lannetra.server.entity.ImagePullHistory;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.harbor.model.Project;
import com.lannetra.server.harbor.model.ProjectMember;
import com.lannetra.server.harbor.model.ProjectMetadata;
import com.lannetra.server.harbor.model.ProjectReq;
import com.lannetra.server.harbor.model.ProjectSummary;
import com.lannetra.server.harbor.model.Quota;
import com.lannetra.server.harbor.model.QuotaUpdateReq;
import com.lannetra.server.harbor.model.Registry;
import com.lannetra.server.harbor.model.ReplicationExecution;
import com.lannetra.server.harbor.model.ReplicationFilter;
import com.lannetra.server.harbor.model.ReplicationPolicy;
import com.lannetra.server.harbor.model.ReplicationTask;
import com.lannetra.server.harbor.model.ReplicationTrigger;
import com.lannetra.server.harbor.model.Repository;
import com.lannetra.server.harbor.model.ResourceList;
import com.lannetra.server.harbor.model.RetagReq;
import com.lannetra.server.harbor.model.UserEntity;
import com.lannetra.server.model.request.IdRequest;
import com.lannetra.server.model.request.ImageAdaptRequest;
import com.lannetra.server.model.request.ImageLabelSetRequest;
import com.lannetra.server.model.request.ImagePullHistorySortPageRequest;
import com.lannetra.server.model.request.ImageSelectRequest;
import com.lannetra.server.model.request.ImageTagsRequest;
import com.lannetra.server.model.request.LogSearchRequest;
import com.lannetra.server.model.request.NewRepoRequest;
import com.lannetra.server.model.request.RepoCapacityRequest;
import com.lannetra.server.model.request.RepositorysRequest;
import com.lannetra.server.model.response.HarborStorageSetCapacityResponse;
import com.lannetra.server.model.response.IdNameModel;
import com.lannetra.server.model.response.ImageInfoResponse;
import com.lannetra.server.model.response.ImageLabelModel;
import com.lannetra.server.model.response.ImageLabelSelectModel;
import com.lannetra.server.model.response.ImagePullHistoryModel;
import com.lannetra.server.model.response.ImagePullLogResponse;
import com.lannetra.server.model.response.ImagePullRequest;
import com.lannetra.server.model.response.ImageTagModel;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.ListTagResultResponse;
import com.lannetra.server.model.response.LogResponse;
import com.lannetra.server.model.response.RepositoryProjectModel;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.SysConfigResponse;
import com.lannetra.server.service.CommonService;

import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1EnvVarSource;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1JobBuilder;
import io.kubernetes.client.openapi.models.V1ObjectFieldSelector;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring REST controller whose dependencies are all final and set in the constructor. Apart from
 * the static logger and constants it keeps no fields, so handlers share no mutable state between
 * requests.
 */
@RestController
@Api(tags = "镜像服务-框架镜像（训练环境和训练任务）")
public class AccountImageController {

    /**
     * Injected collaborators. Local rows (projects, repo tags, labels, pull history, quotas) live
     * in these repositories, while Harbor and Kubernetes are reached per domain through
     * FactoryCollection rather than through fields.
     */
    final UserRepository userRepository;
    final HarborProjectRepository harborProjectRepository;
    final HarborProjectDeptRepository harborProjectDeptRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final DepUsersRepository depUsersRepository;
    final DomainRepository domainRepository;
    final HarborUserRepository harborUserRepository;
    final MessageUtil messageUtil;
    final SystemConfigRepository systemConfigRepository;
    final HarborRepoTagRepository harborRepoTagRepository;
    final HarborLabelRepository harborLabelRepository;
    final CommonService commonService;
    final DepQuotasRepository depQuotasRepository;
    final OrganizationQuotasRepository organizationQuotasRepository;
    final ImagePullHistoryRepository imagePullHistoryRepository;

    private static final Logger logger = LoggerFactory.getLogger(AccountImageController.class);

    /**
     * Name of the adaptation Job. Every adaptation runs in its own freshly created namespace, so
     * this fixed name never meets an existing Job of the same name.
     */
    private static final String ADAPT_JOB = "user-image-adaptor";
    private static final String ADAPT_JOB_SCRIPT = "ADAPT_JOB_SCRIPT";
    /**
     * Used both as the ConfigMap name inside the adaptation namespace and as the pod volume name
     * that mounts it, so imageAdaptProbe can read the script back by this name.
     */
    private static final String SCRIPT_NAME = "adapt-script";
    /**
     * Key of the script inside the ConfigMap; the Job volume maps this key to a file called
     * Dockerfile under /tmp in the container.
     */
    private static final String SCRIPT_FILE_NAME = "dockerfile";
    /**
     * Harbor execution status text compared in imagePullHistories: a "Succeed" execution carrying
     * this text is recorded as Failed with the image-not-found message, because nothing was
     * copied.
     */
    private static final String IMAGE_NOTFOUND_LOG = "no resources need to be replicated";

    /**
     * Constructor injection; each argument is stored unchanged in the matching final field.
     */
    public AccountImageController(UserRepository userRepository, HarborProjectRepository harborProjectRepository,
                                  HarborProjectDeptRepository harborProjectDeptRepository,
                                  OrgConfigDepartmentRepository orgConfigDepartmentRepository,
                                  DepUsersRepository depUsersRepository, DomainRepository domainRepository,
                                  HarborUserRepository harborUserRepository, MessageUtil messageUtil,
                                  SystemConfigRepository systemConfigRepository,
                                  HarborRepoTagRepository harborRepoTagRepository,
                                  HarborLabelRepository harborLabelRepository, CommonService commonService,
                                  DepQuotasRepository depQuotasRepository,
                                  OrganizationQuotasRepository organizationQuotasRepository,
                                  ImagePullHistoryRepository imagePullHistoryRepository) {
        this.userRepository = userRepository;
        this.harborProjectRepository = harborProjectRepository;
        this.harborProjectDeptRepository = harborProjectDeptRepository;
        this.orgConfigDepartmentRepository = orgConfigDepartmentRepository;
        this.depUsersRepository = depUsersRepository;
        this.domainRepository = domainRepository;
        this.harborUserRepository = harborUserRepository;
        this.messageUtil = messageUtil;
        this.systemConfigRepository = systemConfigRepository;
        this.harborRepoTagRepository = harborRepoTagRepository;
        this.harborLabelRepository = harborLabelRepository;
        this.commonService = commonService;
        this.depQuotasRepository = depQuotasRepository;
        this.organizationQuotasRepository = organizationQuotasRepository;
        this.imagePullHistoryRepository = imagePullHistoryRepository;
    }

    /**
     * Returns only the external Harbor address of the caller's domain; no credentials are placed
     * in the response.
     */
    @RequestMapping(value = "/api/account/image/info", method = RequestMethod.GET)
    @Transactional
    @ApiOperation(value = "获取镜像仓库地址和登录信息", notes = "3.5修改，用户名、密码不返回，和平台一致")
    public ImageInfoResponse getImageInfo(HttpServletRequest request) {
        // The code starts as SC_ERROR so any early return that does not set its own code reports
        // failure; the unauthenticated branch overrides it with SC_MSG.
        ImageInfoResponse res = new ImageInfoResponse();
        res.setCode(Constants.SC_ERROR);
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        Long domainId = ShiroUtils.getDomain();
        // Only a domain whose deleted flag is 0 counts. An unknown or deleted domain returns with
        // the unavailable message and the initial SC_ERROR code.
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            return res;
        }

        res.setHarborUrl(FactoryCollection.harborDomainExternal(domainId));
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Creates a Harbor project ("group") for the caller. The order is fixed: session checks,
     * department permission, Harbor user lookup, name validation, duplicate check, project
     * creation, re-query for its Harbor id, local HarborProject row, then admin membership. Each
     * early exit sets errorMessage on the request.
     */
    @ApiOperation("创建分组")
    @Transactional
    @RequestMapping(value = "/api/frame/repository/new", method = RequestMethod.POST)
    @ResponseBody
    public ResultResponse newRepo(@Valid @RequestBody NewRepoRequest dto, HttpServletRequest request) throws ApiException {
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);

        // These request attributes describe the touched resource; the same type value 6 is also
        // set by the activate, deactivate and label handlers and by the LogAnnotation on import
        // and expansion.
        request.setAttribute("resourceType", 6);
        request.setAttribute("resourceName", dto.getName());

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

        // A department id must be present in the session; the department row itself is loaded
        // without a null check and later supplies the organization of the new project.
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.dep.unauthenticated"));
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.domain.unavailable"));
            return res;
        }

        // Only members of type 3 need the department permission "image:create"; members with a
        // lower type pass without this check.
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (depUsers.getType() == 3
                && !DepartmentController.isDepPermission("image:create", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthorized"));
            return res;
        }

        // The local HarborUser maps the platform user to a Harbor username in this domain.
        // Harbor's user search is by name, so the loop below keeps only an exact username match.
        HarborUser huser = harborUserRepository.findTopByUserAndDomain(user, domain);
        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        List<com.lannetra.server.harbor.model.User> userList = null;
        try {
            // A failed Harbor user search is only logged. userList stays null, harborUser stays
            // null, and the request ends with the not-initialized message instead of an exception.
            userList = harborApi.usersGet(huser.getHarborUsername(), null, null, null);
        } catch (ApiException e) {
            logger.error(e.getResponseBody(), e);
        }
        com.lannetra.server.harbor.model.User harborUser = null;
        if (null != userList && !userList.isEmpty()) {
            for (com.lannetra.server.harbor.model.User u : userList) {
                if (huser.getHarborUsername().equals(u.getUsername())) {
                    harborUser = u;
                    break;
                }
            }
        }
        if (harborUser == null) {
            res.setMessage(messageUtil.getMessage("msg.repo.user.not.initialize"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.user.not.initialize"));
            return res;
        }
        // 验证分组名称
        if (dto.getName().length() < 2 || dto.getName().length() > 30) {
            res.setMessage(messageUtil.getMessage("msg.repo.project.name.length.error"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.project.name.length.error"));
            return res;
        }
        // The name must start with a lowercase letter and contain only lowercase letters and
        // digits. "cv2" passes; "2cv", "My" and "my-repo" are rejected.
        if (!dto.getName().matches("^[a-z]+[a-z0-9]*$")) {
            res.setMessage(messageUtil.getMessage("msg.repo.project.name.error"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.project.name.error"));
            return res;
        }

        // Harbor's project search by name can return more than the exact name, so existence is
        // decided by exact equality inside the loop.
        try {
            List<Project> projects = harborApi.projectsGet(dto.getName(), null, null, null, null);
            if (projects != null && projects.size() > 0) {
                for (Project p : projects) {
                    if (p.getName().equals(dto.getName())) {
                        res.setMessage(messageUtil.getMessage("msg.repo.project.exist"));
                        res.setCode(Constants.SC_MSG);
                        request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.repo.project.exist"));
                        return res;
                    }
                }
            }
            // The Harbor project is always created private. The public/private choice from the
            // request is stored only on the local row and is applied by the listing code.
            ProjectReq projectReq = new ProjectReq();
            projectReq.setProjectName(dto.getName()); // 名称
            // 项目在 harbor 中不公开
            projectReq.metadata(new ProjectMetadata()._public("false"));
            // Storage arrives in GB and Harbor expects bytes. Because the first multiplier is
            // 1024L the product is long, so 5 becomes 5368709120 without int overflow. Null or -1
            // sends no limit.
            if (null != dto.getHarborStorage() && dto.getHarborStorage().intValue() != -1) {
                projectReq.setStorageLimit(dto.getHarborStorage() * 1024L * 1024 * 1024);
            }
            // 创建项目
            harborApi.projectsPost(projectReq);
            // 查询新建的项目
            projects = harborApi.projectsGet(dto.getName(), null, null, null, null);
            // The create call returns no project object, so the project is searched again by name
            // to get the Harbor id needed for the local row and the membership call.
            Project project = null;
            if (projects != null && projects.size() > 0) {
                for (Project p : projects) {
                    if (p.getName().equals(dto.getName())) {
                        project = p;
                        break;
                    }
                }
            }
            HarborProject harborProject = new HarborProject();
            harborProject.setDomain(domain);
            harborProject.setOwner(user);
            harborProject.setType(0);
            harborProject.setProjectId((long) project.getProjectId());// harbor里的id
            harborProject.setProjectName(dto.getName());
            // Visibility comes from the request's publicType, while the Harbor project itself
            // stays private.
            harborProject.setIsPublic(dto.getPublicType());
            harborProject.setOrganization(dep.getOrgConfig().getOrganization());
            harborProject.setDepartment(dep);
            harborProject.setDeleted(0);
            // -1 is the stored marker for "no limit", matching the condition that skipped
            // setStorageLimit and the "-1" capacity shown by the listing.
            harborProject.setHarborStorage(dto.getHarborStorage() == null ? -1 : dto.getHarborStorage());
            // 保存项目
            harborProjectRepository.save(harborProject);

            // 设置项目管理员成员
            ProjectMember projectMember = new ProjectMember();
            // roleId 1-管理员，2-开发者，3-只读
            projectMember.setRoleId(1);
            // memberUser的 harbor 用户中的用户名 和 用户id
            UserEntity userEntity = new UserEntity();
            // The Harbor user id and name found above make the creator a project member with role
            // 1 on the new project.
            userEntity.setUserId(harborUser.getUserId());
            userEntity.setUsername(harborUser.getUsername());
            projectMember.setMemberUser(userEntity);
            harborApi.projectsProjectIdMembersPost((long) project.getProjectId(), projectMember);

            // Success is reported only after creation, local save and membership have all
            // completed without an ApiException.
            res.setCode(Constants.SC_OK);
        } catch (ApiException e) {
            logger.error(e.getResponseBody(), e);
            res.setMessage(e.getResponseBody());
            res.setCode(Constants.SC_ERROR);
            request.setAttribute("errorMessage", e.getResponseBody());
        }
        request.setAttribute("result", "true");

        return res;
    }

    /**
     * Lists the Harbor projects visible to the caller in the current department. Each project is
     * enriched with live Harbor data (repo count, used storage, latest repository and tag label
     * state), then filtered by search text and visibility, and sorted by creation time, newest
     * first.
     */
    @ApiOperation("镜像仓库列表(访问级别筛选，搜索)")
    @Transactional
    @RequestMapping(value = "/api/frame/repository/list", method = RequestMethod.POST)
    @ResponseBody
    public ListResultResponse<RepositoryProjectModel> getRepositories(@Valid @RequestBody RepositorysRequest dto, HttpServletRequest request) throws ApiException, ParseException {
        ListResultResponse<RepositoryProjectModel> res = new ListResultResponse<>();

        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        Long domainId = ShiroUtils.getDomain();

        // Throws BusinessException, not an error response, when the caller has no usable Harbor
        // account in this domain.
        checkHarborInit(userId, domainId);
        // 先找出用户所在部门/用户所拥有的镜像仓库, 再合并组仓库
        DepUsers user = depUsersRepository.findTopByUserIdAndDepartmentId(userId, depId);

        // A caller with no department membership row is treated as type 3, the ordinary member.
        int userType = user == null ? 3 : user.getType();
        List<HarborProject> projectList;
        // Types below 3 list every project of the department, or only those owned by dto.userId
        // when it is given; type 3 lists only projects the caller owns.
        if (userType < 3) {
            // 组织或部门管理员 查询全部
            if (null != dto.getUserId()) {
                projectList = harborProjectRepository.findByDepartmentIdAndOwnerIdAndDomainId(depId, dto.getUserId(), domainId);
            } else {
                // Projects shared with the department through HarborProjectDept are added here,
                // skipping any whose local id is already present.
                projectList = harborProjectRepository.findByDepartmentId(depId);
                List<HarborProjectDept> harborProjectDeptList = harborProjectDeptRepository.findByDepartmentId(depId);
                for (HarborProjectDept dept : harborProjectDeptList) {
                    HarborProject project = harborProjectRepository.findByProjectIdAndDomainId(dept.getProjectId(), domainId);
                    if (null != project) {
                        if (projectList.stream().noneMatch(e -> project.getId().equals(e.getId()))) {
                            projectList.add(project);
                        }
                    }
                }
            }
        } else {
            projectList = harborProjectRepository.findByDepartmentIdAndOwnerIdAndDomainId(depId, userId, domainId);
        }

        // 组仓库
        List<HarborProjectDept> harborProjectDeptList = harborProjectDeptRepository
                .findByDepartmentId(depId);

        // Shared projects are merged again for every role. Entries already in the list, deleted
        // rows and rows of another domain are skipped, so an admin's list does not gain duplicates
        // from the earlier loop.
        if (harborProjectDeptList != null) {
            for (HarborProjectDept hpd : harborProjectDeptList) {
                Long projectId = hpd.getProjectId();
                HarborProject harborProject = harborProjectRepository
                        .findByProjectIdAndDomainId(projectId, domainId);
                if (harborProject != null && !projectList.contains(harborProject)
                        && harborProject.getDeleted() != 1
                        && harborProject.getDomain().getId().equals(domainId)) {
                    projectList.add(harborProject);
                }
            }
        }

        List<RepositoryProjectModel> repoList = new ArrayList<>();

        ProductsApi harborApi = FactoryCollection.harborApi(domainId);

        // Each local project is loaded from Harbor by its Harbor id. A lookup failure is logged
        // and that project is left out of the result.
        for (HarborProject harborProject : projectList) {
            Project project = null;
            try {
                project = harborApi.projectsProjectIdGet(harborProject.getProjectId());
            } catch (ApiException e) {
                logger.error(e.getMessage(), e);
            }
            if (project == null) {
                continue;
            }
            User owner = harborProject.getOwner();
            // Regardless of role, a project is shown only if it is marked public (1) or is owned
            // by the caller.
            if (harborProject.getIsPublic() == 1 || owner.getId().equals(userId)) {
                RepositoryProjectModel rpm = new RepositoryProjectModel();
                rpm.setPermission(1);
                rpm.setProjectId((long) project.getProjectId());
                rpm.setName(project.getName());
                rpm.setPublicType(harborProject.getIsPublic() == 1);
                rpm.setCount(project.getRepoCount());
                // Creation and update times come from Harbor and are converted with
                // TimeUtil.tranDate before being sorted on below.
                rpm.setCreateTime(TimeUtil.tranDate(project.getCreationTime())); // Harbor times carry milliseconds
                rpm.setType(0);
                rpm.setUsername(owner.getUsername());
                rpm.setFullName(owner.getName() == null ? owner.getUsername() : owner.getName());

                // harbor 中已使用容量
                ProjectSummary summary = harborApi.projectsProjectIdSummaryGet(harborProject.getProjectId());
                // Used storage is the "storage" entry of the Harbor quota summary in bytes, 0 when
                // absent, formatted by SizeConverter.BTrim.
                if (null != summary) {
                    rpm.setUsed(SizeConverter.BTrim.convert(summary.getQuota().getUsed().getOrDefault("storage", 0L)));
                }

                // The configured capacity is kept in GB locally. The string "-1" is returned when
                // no limit was set (null or -1).
                if (harborProject.getHarborStorage() != null && harborProject.getHarborStorage() != -1) {
                    rpm.setCapacity(SizeConverter.GBTrim.convert(harborProject.getHarborStorage()));
                } else {
                    rpm.setCapacity("-1");
                }

                // creatorQuited is 1 when the owner no longer belongs to the current department
                // and 0 otherwise.
                DepUsers resourceDepUser = depUsersRepository.findTopByUserIdAndDepartmentId(owner.getId(), depId);
                if (resourceDepUser != null) {
                    rpm.setCreatorQuited(0);
                } else {
                    rpm.setCreatorQuited(1);
                }
                // 标签数据，最近修改的仓库含标签 打标状态
                List<Repository> repositories = harborApi.repositoriesGet(project.getProjectId(), null, "-update_time", null, 1, 1);
                // The Harbor query sorts by "-update_time" with page 1 and size 1, so only the
                // most recently updated repository is examined. Its update time replaces the
                // project's update time.
                if (CollectionUtils.isEmpty(repositories)) {
                    rpm.setUpdateTime(TimeUtil.tranDate(project.getUpdateTime()));
                } else {
                    // Framework label names for the domain; together with names starting with
                    // "ai-" they decide whether a tag counts as labeled.
                    List<String> frames = commonService.getFrames(domainId); // 框架标签数组
                    rpm.setUpdateTime(TimeUtil.tranDate(repositories.get(0).getUpdateTime()));
                    JSONArray tagList = new JSONArray();
                    for (Repository repo : repositories) {
                        List<DetailedTag> tags = harborApi.repositoriesRepoNameTagsGet(repo.getName(), null);
                        List<JSONObject> tagLabels = new ArrayList<>();
                        if (tags != null) {
                            for (DetailedTag tag : tags) {
                                // Tags ending in "-origin" are the backup copies made by the
                                // adaptor before adaptation; they are never shown as tags.
                                if (tag.getName().endsWith("-origin")) continue;
                                // isLabeled becomes 1 only when more than one of the tag's labels
                                // is a framework label or starts with "ai-". For example
                                // {tensorflow, ai-job} counts 2 and gives 1, while {ai-job,
                                // active} counts 1 and gives 0.
                                int isLabeled = 0;
                                List<Label> labels = tag.getLabels();
                                if (!CollectionUtils.isEmpty(labels)) {
                                    if (labels.stream().filter(l -> frames.contains(l.getName()) || l.getName().startsWith("ai-")).count() > 1) {
                                        isLabeled = 1;
                                    }
                                }
                                // Each tag becomes a one-entry object {tagName: 0 or 1}. These are
                                // grouped under the repository name, giving tagList entries of the
                                // form {repoName: [{tag: flag}, ...]}.
                                JSONObject tagLabel = new JSONObject();
                                tagLabel.put(tag.getName(), isLabeled);
                                tagLabels.add(tagLabel);
                            }
                        }
                        JSONObject object = new JSONObject();
                        object.put(repo.getName(), tagLabels);
                        tagList.add(object);
                    }
                    rpm.setTagList(tagList);
                }
                repoList.add(rpm);
            }
        }
        // 分组名称 模糊查询
        if (dto.getSearch() != null) {
            // Substring search on the project name, case-sensitive. The loop runs backwards so
            // removing an element does not shift the entries still to be visited.
            for (int i = repoList.size() - 1; i >= 0; i--) {
                RepositoryProjectModel rp = repoList.get(i);
                if (!rp.getName().contains(dto.getSearch())) {
                    repoList.remove(rp);
                }
            }
        }
        // 是否公开
        Integer publicType = dto.getPublicType();
        // A null publicType is treated as -1, meaning no visibility filter. 0 keeps only private
        // projects, and any other value keeps only public ones.
        if (publicType == null) publicType = -1;
        if (publicType != -1) {
            if (dto.getPublicType() == 0)
                for (int i = repoList.size() - 1; i >= 0; i--) {
                    RepositoryProjectModel rp = repoList.get(i);
                    if (rp.getPublicType()) {
                        repoList.remove(rp);
                    }
                }
            else {
                for (int i = repoList.size() - 1; i >= 0; i--) {
                    RepositoryProjectModel rp = repoList.get(i);
                    if (!rp.getPublicType()) {
                        repoList.remove(rp);
                    }
                }
            }
        }
        // 根据时间降序排序
        repoList.sort((a1, a2) -> a2.getCreateTime().compareTo(a1.getCreateTime()));
        res.setList(repoList);
        return res;
    }

    /**
     * Verifies that the caller is set up in Harbor for this domain. It needs a local HarborUser
     * with a non-empty password and an exact username match in Harbor's user search. Either
     * failure throws BusinessException with the not-initialized message.
     */
    private void checkHarborInit(Long userId, Long domainId) throws ApiException {
        HarborUser user = harborUserRepository.findTopByUserIdAndDomainId(userId, domainId);
        if (user == null || StringUtils.isEmpty(user.getHarborPassword())) {
            throw new BusinessException(messageUtil.getMessage("msg.repo.user.not.initialize"));
        }

        // Unlike in newRepo, an ApiException from the user search is not caught here and
        // propagates to the handler.
        List<com.lannetra.server.harbor.model.User> userList = FactoryCollection.harborApi(domainId)
                .usersGet(user.getHarborUsername(), null, null, null);
        if (CollectionUtils.isEmpty(userList) || userList.stream()
                .noneMatch(u -> user.getHarborUsername().equals(u.getUsername()))) {
            throw new BusinessException(messageUtil.getMessage("msg.repo.user.not.initialize"));
        }
    }

    /**
     * Deactivates one tag. The "active" label is removed through commonService only when the tag
     * currently carries it, so repeating the call changes nothing.
     */
    @ApiOperation("镜像-禁用")
    @Transactional
    @RequestMapping(value = "/api/repository/image/inactive", method = RequestMethod.POST)
    @ResponseBody
    public ResultResponse inactiveImage(@Valid @RequestBody ImageSelectRequest dto, HttpServletRequest request) throws ApiException {
        ResultResponse res = new ResultResponse();
        request.setAttribute("resourceType", 6);
        request.setAttribute("resourceName", dto.getRepoName() + ":" + dto.getTag());

        Long userId = ShiroUtils.getUserId();
        Long domainId = ShiroUtils.getDomain();

        checkHarborInit(userId, domainId);
        // Loads the tag's Harbor details, including labels, for the repository and tag in the
        // request.
        DetailedTag harborImage = commonService.getHarborImage(domainId, dto.getRepoName(), dto.getTag());
        if (harborImage.getLabels().stream().anyMatch(l -> "active".equals(l.getName()))) {
            commonService.imageInActive(domainId, dto.getRepoName(), dto.getTag());
        }
        request.setAttribute("result", "true");
        return res;
    }

    /**
     * Activates one tag through commonService using the tag details fetched from Harbor. Unlike
     * deactivation, it runs without checking the current labels first.
     */
    @ApiOperation("镜像-启用")
    @Transactional
    @RequestMapping(value = "/api/repository/image/active", method = RequestMethod.POST)
    @ResponseBody
    public ResultResponse activeImage(@Valid @RequestBody ImageSelectRequest dto, HttpServletRequest request) throws ApiException {
        ResultResponse res = new ResultResponse();
        request.setAttribute("resourceType", 6);
        request.setAttribute("resourceName", dto.getRepoName() + ":" + dto.getTag());

        Long userId = ShiroUtils.getUserId();
        Long domainId = ShiroUtils.getDomain();

        checkHarborInit(userId, domainId);
        DetailedTag harborImage = commonService.getHarborImage(domainId, dto.getRepoName(), dto.getTag());
        commonService.imageActive(domainId, dto.getRepoName(), harborImage);
        request.setAttribute("result", "true");
        return res;
    }

    /**
     * Returns the tags of one repository in a Harbor project, with owner names, repository times
     * and description. Before each tag's adaptation status, namespace and type are copied from its
     * newest HarborRepoTag row, imageAdaptProbe refreshes that row from the adaptation pods.
     */
    @ApiOperation(value = "镜像版本详情", notes = "v3.5修改，添加镜像信息")
    @Transactional
    @RequestMapping(value = "/api/repository/image/tags", method = RequestMethod.POST)
    @ResponseBody
    public ListTagResultResponse<ImageTagModel> imageTag(@Valid @RequestBody ImageTagsRequest dto, HttpServletRequest request)
            throws ApiException, io.kubernetes.client.openapi.ApiException {
        ListTagResultResponse<ImageTagModel> res = new ListTagResultResponse<>();

        Long domainId = ShiroUtils.getDomain();
        // The local project is looked up only for owner names. When none exists, username and
        // fullName stay unset and the rest of the response is still built.
        Domain domain = domainRepository.findOne(domainId);
        HarborProject harborProject = harborProjectRepository.findByProjectIdAndDomain(dto.getProjectId(), domain);
        if (harborProject != null) {
            User owner = harborProject.getOwner();

            res.setUsername(owner.getUsername());
            res.setFullName(owner.getName() == null ? owner.getUsername() : owner.getName());
        }

        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        // Harbor errors here are not caught; they propagate as ApiException out of the handler.
        Project project = harborApi.projectsProjectIdGet(dto.getProjectId());
        res.setProjectName(project.getName());
        // The search by repository name may return several matches, up to 100 on the first page,
        // so exact name equality selects the repository.
        List<Repository> repositories = harborApi.repositoriesGet(project.getProjectId(), dto.getRepoName(), null, null, 1, 100);
        Repository repo = CollectionUtils.isEmpty(repositories) ? null
                : repositories.stream().filter(r -> r.getName().equals(dto.getRepoName())).findAny().orElse(null);
        if (null != repo) {
            // The display name drops the project prefix up to the first "/", so "proj/tf-base"
            // gives "tf-base". Without a slash, indexOf returns -1 and the full name is kept.
            res.setImageName(repo.getName().substring(repo.getName().indexOf("/") + 1));
            res.setCreateTime(TimeUtil.tranDate(repo.getCreationTime()));
            res.setUpdateTime(TimeUtil.tranDate(repo.getUpdateTime()));
            String repoDescription = repo.getDescription();
            if (repoDescription != null && !repoDescription.isEmpty()) {
                res.setDescription(repoDescription);
            }
        }

        List<ImageTagModel> list = new ArrayList<>();
        List<DetailedTag> tags = harborApi.repositoriesRepoNameTagsGet(dto.getRepoName(), null);
        if (tags != null) {
            for (DetailedTag tag : tags) {
                // Backup tags made by the adaptor are hidden here as in the project listing.
                if (tag.getName().endsWith("-origin")) continue;
                ImageTagModel model = new ImageTagModel();
                model.setTag(tag.getName());
                // Defaults are status 0, state 0 and type 1. They remain when the tag has no
                // adaptation record and is not active.
                model.setStatus(0);
                model.setState(0);
                model.setType(1);
                model.setCreateTime(TimeUtil.toDate(tag.getPushTime()));

                List<Integer> module = new ArrayList<>();
                List<Label> labels = tag.getLabels();
                List<ImageLabelModel> labelsRes = new ArrayList<>();
                // The "active" label only sets state 1 and is left out of the returned labels.
                // Every other label, including the ai-* ones, is returned and may also add a
                // module code.
                for (Label label : labels) {
                    if ("active".equals(label.getName())) {
                        model.setState(1);
                        continue;
                    }
                    // Module codes are 0 for ai-develop, 1 for ai-job and 2 for ai-serve, the same
                    // mapping that setLabels uses in reverse.
                    if ("ai-develop".equals(label.getName())) {
                        module.add(0);
                    } else if ("ai-job".equals(label.getName())) {
                        module.add(1);
                    } else if ("ai-serve".equals(label.getName())) {
                        module.add(2);
                    }

                    ImageLabelModel labelModel = new ImageLabelModel();
                    labelModel.setId((long) label.getId());
                    labelModel.setName(label.getName());
                    labelsRes.add(labelModel);
                }
                model.setLabels(labelsRes);
                model.setModule(module);
                // The newest adaptation record for this repository and tag is the one with the
                // highest id.
                HarborRepoTag last = harborRepoTagRepository.findTopByRepositoryAndTagOrderByIdDesc(dto.getRepoName(), tag.getName());
                if (null != last) {
                    // The probe may change the record's status, script and sha256 on the managed
                    // entity. Those values are read right after and are written at commit.
                    imageAdaptProbe(last, domainId);
                    model.setId(last.getId());
                    model.setNamespace(last.getNamespace());
                    model.setStatus(last.getStatus());
                    model.setType(last.getType());
                }
                list.add(model);
            }
            // 根据时间降序排序
            list.sort((a1, a2) -> a2.getCreateTime().compareTo(a1.getCreateTime()));
            // When Harbor returns no tag list, list and tagCount stay unset, but the response is
            // still marked SC_OK.
            res.setList(list);
            res.setTagCount(list.size());
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Brings one adaptation record up to date from Kubernetes. Status values are 0 when the Job is
     * created, 1 while a container is ready, 2 after a container exits with code 0, and -1 after a
     * non-zero exit. When several pods or containers exist, the last one examined decides.
     */
    private void imageAdaptProbe(HarborRepoTag hrt, Long domainId) throws io.kubernetes.client.openapi.ApiException, ApiException {
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        // A record without a stored script gets it from the ConfigMap in its namespace. If the
        // ConfigMap cannot be read, that is logged and the script stays empty.
        if (StringUtils.isEmpty(hrt.getScript())) {
            try {
                V1ConfigMap cm = k8sFactory.coreV1Api
                        .readNamespacedConfigMap(SCRIPT_NAME, hrt.getNamespace(), null);
                hrt.setScript(cm.getData().get(SCRIPT_FILE_NAME));
            } catch (io.kubernetes.client.openapi.ApiException e) {
                logger.info("{}:{} can not get script configmap from {}, {}",
                        hrt.getRepository(), hrt.getTag(), hrt.getNamespace(), e.getResponseBody());
            }
        }

        // Only pods in the record's own namespace are inspected. With none, the status stays as it
        // was.
        List<V1Pod> pods = k8sFactory.listPods(hrt.getNamespace());
        if (!CollectionUtils.isEmpty(pods)) {
            for (V1Pod pod : pods) {
                List<V1ContainerStatus> containerStatuses = pod.getStatus().getContainerStatuses();
                if (!CollectionUtils.isEmpty(containerStatuses)) {
                    for (V1ContainerStatus containerStatus : containerStatuses) {
                        // A ready container sets status 1. A container that is not ready and has
                        // no terminated state, for example one still waiting, leaves the status
                        // unchanged.
                        if (!containerStatus.getReady()) {
                            if (containerStatus.getState() != null && containerStatus.getState().getTerminated() != null) {
                                Integer exitCode = containerStatus.getState().getTerminated().getExitCode();
                                // Exit code 0 means the adaptor finished and pushed the image.
                                if (exitCode == 0) {
                                    // The status-2 guard makes activation, hash capture and pod
                                    // deletion run once; later probes of a finished record skip
                                    // them.
                                    if (hrt.getStatus() != 2) {
                                        hrt.setStatus(2);
                                        // 适配成功改变镜像状态
                                        DetailedTag tag = commonService.getHarborImage(domainId, hrt.getRepository(), hrt.getTag());
                                        commonService.imageActive(domainId, hrt.getRepository(), tag);
                                        // 删除 pod 前从日志读取镜像哈希
                                        imageHash(domainId, hrt);
                                        k8sFactory.deletePods(hrt.getNamespace());
                                    }
                                } else {
                                    // Any non-zero exit code marks the adaptation failed. The pods
                                    // are not deleted on this path.
                                    if (hrt.getStatus() != -1) {
                                        hrt.setStatus(-1);
                                    }
                                }
                            }
                        } else {
                            if (hrt.getStatus() != 1) {
                                hrt.setStatus(1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts adaptation of a tag. Type 0 marks the tag active at once without running anything.
     * Any other type backs up the tag as "-origin", then runs a Kubernetes Job in a new namespace
     * that builds from the supplied script and pushes the result over the original tag. The
     * response carries the full image reference and the namespace as guid.
     */
    @ApiOperation(value = "用户镜像适配", notes = "v3.6修改")
    @Transactional
    @PutMapping("/api/image/adapt/{type}")
    public ResultResponse adaptor(@RequestBody @Valid ImageAdaptRequest dto,
                                  @ApiParam("0:手动适配;1:系统适配") @PathVariable("type") Integer type,
                                  HttpServletRequest request) throws Exception {
        Long domainId = ShiroUtils.getDomain();
        // Full reference of the tag in the internal Harbor address, for example
        // "<harbor>/proj/tf:v1". The Job receives it with "-origin" appended as its source and
        // as-is as its target.
        String userImage = FactoryCollection.harborDomain(domainId) + "/" + dto.getRepoName() + ":" + dto.getTag();

        ResultResponse res = new ResultResponse();
        res.setEntity(userImage);

        // Each call creates a new record. The previous one is found below and marked deleted, so
        // the newest record by id always describes the latest attempt.
        HarborRepoTag tag = new HarborRepoTag();
        tag.setRepository(dto.getRepoName());
        tag.setTag(dto.getTag());
        // A random UUID without hyphens gives 32 lowercase hex characters. That is a valid
        // Kubernetes namespace name, and it also keys the log endpoints through the returned guid.
        tag.setNamespace(UUID.randomUUID().toString().replace("-", ""));
        tag.setType(type);
        tag.setDeleted(0);
        tag.setScript(dto.getScript());
        res.setGuid(tag.getNamespace());

        // The record is saved before any remote step, and later status changes on this managed
        // entity are written at commit.
        harborRepoTagRepository.save(tag);
        DetailedTag harborTag = commonService.getHarborImage(domainId, dto.getRepoName(), dto.getTag());

        // Finds the newest record for the same repository and tag whose status is not 0; its
        // namespace is removed after the new Job is created.
        HarborRepoTag last = harborRepoTagRepository.findTopByRepositoryAndTagAndStatusNotOrderByIdDesc(
                dto.getRepoName(), dto.getTag(), 0);

        // Manual path: the tag is activated and marked status 2 right away, and the previous
        // record is only flagged deleted; its namespace is not removed on this path.
        if (type == 0) {
            commonService.imageActive(domainId, dto.getRepoName(), harborTag);
            tag.setStatus(2);
            if (last != null) {
                last.setDeleted(1);
            }
            return res;
        }
        // The namespace must exist before the ConfigMap and the Job are created in it. A null
        // script is stored as an empty string so the ConfigMap entry always exists.
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        // 新建 namespace
        k8sFactory.createNamespace(tag.getNamespace());
        // 创建config，用于存放dockerfile
        k8sFactory.createConfigMap(new V1ConfigMap()
                .metadata(new V1ObjectMeta().name(SCRIPT_NAME).namespace(tag.getNamespace()))
                .putDataItem(SCRIPT_FILE_NAME, dto.getScript() == null ? "" : dto.getScript())
        );
        // 节点选择：gpu 镜像调度到 gpu 节点，否则调度到 x86 节点
        Map<String, String> nodeSelector = new HashMap<>(2);
        // Tags labeled "gpu" are scheduled with node selector type=gpu; all others get
        // machine=x86.
        if (harborTag.getLabels().stream().anyMatch(e -> "gpu".equals(e.getName()))) {
            nodeSelector.put("type", "gpu");
        } else {
            nodeSelector.put("machine", "x86");
        }

        // 将当前镜像另存为 -origin 标签（覆盖已有的）
        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        // Re-tags the current digest as "<tag>-origin" with override, so an earlier backup is
        // replaced. The Job then reads this backup and writes its result to the original tag, for
        // example "proj/tf:v1-origin" is copied from "proj/tf:<digest>".
        DetailedTag detailedTag = commonService.getHarborImage(domainId, tag.getRepository(), tag.getTag());
        harborApi.repositoriesRepoNameTagsPost(tag.getRepository(),
                new RetagReq().tag(tag.getTag() + "-origin")
                        .override(true)
                        .srcImage(tag.getRepository() + ":" + detailedTag.getDigest())
        );

        // The adaptor image name is read from the ADAPT_JOB_IMAGE system config and prefixed with
        // this domain's Harbor address; a missing config row raises an exception here.
        String adapt_job_image = FactoryCollection.harborDomain(domainId) + "/" +
                systemConfigRepository.findByConfigName("ADAPT_JOB_IMAGE").getConfigValue();
        // The Job uses a manual selector on job=adapt, backoffLimit 0 so a failed pod is not
        // retried, restartPolicy Never, and a 10-second TTL after it finishes. The container gets
        // source image, target image, Harbor username and Harbor password as its four arguments in
        // that order, plus POD_NAMESPACE from the downward API. The script ConfigMap is mounted as
        // /tmp/Dockerfile, alongside host paths for timezone, docker binary and socket, container
        // logs, kubectl and kubeconfig.
        V1Job job = new V1JobBuilder()
                .withNewMetadata()
                .withName(ADAPT_JOB)
                .addToLabels("job", "adapt")
                .endMetadata()
                .withNewSpec()
                .withManualSelector(true)
                .withNewSelector()
                .addToMatchLabels("job", "adapt")
                .endSelector()
                .withBackoffLimit(0)
                .withTtlSecondsAfterFinished(10)
                .withNewTemplate()
                .withNewMetadata()
                .addToLabels("job", "adapt")
                .addToLabels("log", "true")
                .endMetadata()
                .withNewSpec()
                .withNodeSelector(nodeSelector)
                .withRestartPolicy("Never")
                .addNewContainer()
                .withName("adaptor")
                .withImage(adapt_job_image)
                .withTty(true)
                .addNewEnv()
                .withName("POD_NAMESPACE")
                .withValueFrom(new V1EnvVarSource()
                        .fieldRef(new V1ObjectFieldSelector().fieldPath("metadata.namespace")))
                .endEnv()
                .addToArgs(userImage + "-origin")
                .addToArgs(userImage)
                .addToArgs(FactoryCollection.harborUsername(domainId))
                .addToArgs(FactoryCollection.harborPassword(domainId))
                .addNewVolumeMount()
                .withName(SCRIPT_NAME)
                .withMountPath("/tmp")
                .endVolumeMount()
                .addNewVolumeMount()
                .withName("timezone")
                .withMountPath("/etc/localtime")
                .endVolumeMount()
                .addNewVolumeMount()
                .withName("docker")
                .withMountPath("/usr/bin/docker")
                .endVolumeMount()
                .addNewVolumeMount()
                .withName("docker-sock")
                .withMountPath("/var/run/docker.sock")
                .endVolumeMount()
                .addNewVolumeMount()
                .withName("docker-containers")
                .withMountPath("/var/lib/docker/containers")
                .endVolumeMount()
                .addNewVolumeMount()
                .withName("kubectl")
                .withMountPath("/usr/bin/kubectl")
                .endVolumeMount()
                .addNewVolumeMount()
                .withName("kubeconfig")
                .withMountPath("/root/.kube")
                .endVolumeMount()
                .endContainer()
                .addNewVolume()
                .withName(SCRIPT_NAME)
                .withNewConfigMap()
                .withName(SCRIPT_NAME)
                .addNewItem()
                .withKey(SCRIPT_FILE_NAME)
                .withPath("Dockerfile")
                .endItem()
                .endConfigMap()
                .endVolume()
                .addNewVolume()
                .withName("timezone")
                .withNewHostPath()
                .withPath("/usr/share/zoneinfo/Asia/Shanghai")
                .endHostPath()
                .endVolume()
                .addNewVolume()
                .withName("docker")
                .withNewHostPath()
                .withPath("/opt/kube/bin/docker")
                .endHostPath()
                .endVolume()
                .addNewVolume()
                .withName("docker-sock")
                .withNewHostPath()
                .withPath("/var/run/docker.sock")
                .endHostPath()
                .endVolume()
                .addNewVolume()
                .withName("docker-containers")
                .withNewHostPath()
                .withPath("/var/lib/docker/containers")
                .endHostPath()
                .endVolume()
                .addNewVolume()
                .withName("kubectl")
                .withNewHostPath()
                .withPath("/opt/kube/bin/kubectl")
                .endHostPath()
                .endVolume()
                .addNewVolume()
                .withName("kubeconfig")
                .withNewHostPath()
                .withPath("/root/.kube")
                .endHostPath()
                .endVolume()
                .endSpec()
                .endTemplate()
                .endSpec()
                .build();

        // The Job is created in the new namespace only after the ConfigMap and the "-origin"
        // backup exist, since the container reads both.
        k8sFactory.batchV1Api.createNamespacedJob(tag.getNamespace(), job, null, null, null, null);
        // 清理上一次适配
        if (null != last) {
            // The previous attempt's namespace is deleted only after the new Job is created, so a
            // failure before this point leaves the earlier attempt intact.
            k8sFactory.deleteNamespace(last.getNamespace());
            last.setDeleted(1);
        }
        // Status 0 marks the Job as started; imageAdaptProbe moves it to 1, 2 or -1.
        tag.setStatus(0);
        return res;
    }

    /**
     * Reads the image digest that the adaptor prints as its final log line, before the pods are
     * deleted.
     */
    private void imageHash(Long domainId, HarborRepoTag hrt) throws io.kubernetes.client.openapi.ApiException {
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        List<V1Pod> pods = k8sFactory.listPods(hrt.getNamespace());
        if (!CollectionUtils.isEmpty(pods)) {
            // Only the first listed pod is read, and the tailLines argument 1 limits the log to
            // its last line.
            String lastLine = k8sFactory.coreV1Api.readNamespacedPodLog(pods.get(0).getMetadata().getName(), hrt.getNamespace(),
                    null, false, null, null, null, false, null, 1, false);
            // The line is stored as the record's sha256 only when it starts with "sha256"; any
            // other last line leaves the field unchanged.
            if (lastLine.startsWith("sha256")) {
                hrt.setSha256(lastLine);
            }
        }
    }

    /**
     * Queries adaptation logs from Elasticsearch for one adaptation namespace. Keyword filtering
     * and scroll paging are passed through from the request.
     */
    @ApiOperation(value = "适配日志", notes = "v3.5新增")
    @Transactional(readOnly = true)
    @PostMapping("/api/image/{namespace}/log")
    public LogResponse log(@ApiParam("tag 对应的namespace")
                           @PathVariable("namespace") String namespace,
                           @RequestBody LogSearchRequest dto,
                           HttpServletRequest request) {
        LogResponse res = new LogResponse();
        // The record with this namespace supplies the entity name "repo:tag" returned with the
        // logs.
        HarborRepoTag repoTag = harborRepoTagRepository.findByNamespace(namespace);
        res.setEntity(repoTag.getRepository() + ":" + repoTag.getTag());
        res.setGuid(namespace);

        try {
            // The start time is the record's creation time, or the requested start when the record
            // has none. The end time is the requested end, or now.
            Date start = Optional.ofNullable(repoTag.getCreatedAt()).orElse(dto.getStart());
            Date end = Optional.ofNullable(dto.getEnd()).orElse(new Date());
            // The effective start is the later of the record's creation time and the requested
            // start, so a 10:00 record asked from 09:00 searches from 10:00. A given end is used
            // as-is; without one, the window runs to one hour (3600000 ms) past now.
            res = ElasticsearchUtils.query(ShiroUtils.getDomain(), namespace, null, dto.getKeyword(),
                    null != dto.getStart() && !start.after(dto.getStart()) ? dto.getStart() : start,
                    null != dto.getEnd() && !end.before(dto.getEnd()) ? dto.getEnd() : new Date(end.getTime() + 3600000L),
                    dto.getScrollId(), dto.getSize());
        } catch (Exception e) {
            // On any failure the response keeps its entity and guid and returns SC_MSG, because
            // res was not replaced.
            logger.error(e.getMessage(), e);
            res.setCode(Constants.SC_MSG);
        }
        return res;
    }

    /**
     * Streams the logs of one adaptation namespace to the HTTP response through
     * ElasticsearchUtils.downloadLog.
     */
    @ApiOperation(value = "日志下载")
    @Transactional(readOnly = true)
    @PostMapping("/api/image/{namespace}/log/download")
    public ResultResponse logDownload(@ApiParam("tag 对应的namespace")
                                      @PathVariable("namespace") String namespace,
                                      HttpServletRequest request,
                                      HttpServletResponse response) throws Exception {
        ResultResponse res = new ResultResponse();
        HarborRepoTag repoTag = harborRepoTagRepository.findByNamespace(namespace);
        res.setEntity(repoTag.getRepository() + ":" + repoTag.getTag());
        res.setGuid(namespace);
        // The namespace and the tag name are passed on. The returned ResultResponse only carries
        // entity and guid alongside the streamed download.
        ElasticsearchUtils.downloadLog(request, response, namespace, null, repoTag.getTag(), null, null);
        return res;
    }

    /**
     * Replaces a tag's Harbor labels with the requested set. The set is the requested label ids
     * plus the Harbor ids of the module labels. Labels outside the set are removed, except
     * "active", and missing ones are added.
     */
    @ApiOperation(value = "镜像版本设置标签", notes = "v3.4修改，请求新增参数module")
    @Transactional
    @RequestMapping(value = "/api/repository/image/tag/labels/set", method = RequestMethod.POST)
    @ResponseBody
    public ResultResponse setLabels(@Valid @RequestBody ImageLabelSetRequest dto, HttpServletRequest request) throws ApiException {
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        request.setAttribute("resourceType", 6);
        request.setAttribute("resourceName", dto.getRepoName() + ":" + dto.getTag());

        Long domainId = ShiroUtils.getDomain();
        Long depId = ShiroUtils.getDepartmentId();
        // This handler checks the department permission "image:label" for every caller, regardless
        // of member type.
        if (!DepartmentController.isDepPermission("image:label", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }

        DetailedTag harborImage = commonService.getHarborImage(domainId, dto.getRepoName(), dto.getTag());
        // When label ids are given, module label ids are appended to the request's own list.
        List<Integer> labelIds = dto.getLabelIds() == null ? new ArrayList<>() : dto.getLabelIds();

        // Module codes map to label names as 0 to ai-develop, 1 to ai-job and 2 to ai-serve. When
        // no modules are sent, none are added, so existing ai-* labels missing from labelIds are
        // removed.
        List<Integer> modules = dto.getModule();
        if (!CollectionUtils.isEmpty(modules)) {
            List<String> mList = new ArrayList<>(3);
            if (modules.contains(0)) {
                mList.add("ai-develop");
            }
            if (modules.contains(1)) {
                mList.add("ai-job");
            }
            if (modules.contains(2)) {
                mList.add("ai-serve");
            }

            // Module names resolve to Harbor label ids through local HarborLabel rows of this
            // domain. Names without a row add nothing.
            List<HarborLabel> labels = harborLabelRepository.findByDomainIdAndNameIn(domainId, mList);
            Optional.ofNullable(labels).ifPresent(harborLabels -> harborLabels.forEach(l -> labelIds.add(l.getHarborId())));
        }

        ProductsApi productsApi = FactoryCollection.harborApi(domainId);
        List<Label> labels = harborImage.getLabels();
        // Worked case: the image has {5, 9 active, 12 ai-job}, the request sends labelIds [5] and
        // module [0], and ai-develop resolves to 14. The desired set is {5, 14}, so 12 is removed,
        // 9 is kept because it is active, and 14 is added.
        List<Label> removeLabels = labels.stream().filter(l -> !labelIds.contains(l.getId()))
                .collect(Collectors.toList());
        for (Label label : removeLabels) {
            // The "active" label is managed only by the activate and deactivate endpoints, never
            // by this one.
            if (!"active".equals(label.getName())) {
                productsApi.repositoriesRepoNameTagsTagLabelsLabelIdDelete(dto.getRepoName(), dto.getTag(), label.getId());
            }
        }

        for (Integer labelId : labelIds) {
            // Labels already on the image are skipped; each new one is fetched by id from Harbor
            // and then attached to the tag.
            if (labels.stream().noneMatch(l -> labelId.equals(l.getId()))) {
                Label label = productsApi.labelsIdGet(labelId.longValue());
                productsApi.repositoriesRepoNameTagsTagLabelsPost(dto.getRepoName(), dto.getTag(), label);
            }
        }
        request.setAttribute("result", "true");
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Lists the domain's selectable labels (local type 0 plus the gpu and x86 labels), each marked
     * selected when its Harbor id is on the image. Each also gets the module codes it may be used
     * with.
     */
    @ApiOperation(value = "镜像版本获取标签（0未选，1已选）", notes = "v3.4修改，返回新增参数module")
    @Transactional
    @RequestMapping(value = "/api/repository/image/tag/labels", method = RequestMethod.POST)
    @ResponseBody
    public ListResultResponse<ImageLabelSelectModel> getLabels(@Valid @RequestBody ImageSelectRequest dto, HttpServletRequest request) {
        ListResultResponse<ImageLabelSelectModel> res = new ListResultResponse<>();
        Long domainId = ShiroUtils.getDomain();
        List<ImageLabelSelectModel> list = new ArrayList<>();
        DetailedTag harborImage = commonService.getHarborImage(domainId, dto.getRepoName(), dto.getTag());
        List<Label> imageLabels = harborImage.getLabels();
        // Local label rows of type 0 form the base list, and the gpu and x86 rows are appended
        // after them.
        List<HarborLabel> labels = harborLabelRepository.findByTypeAndDomainId(0, domainId);
        HarborLabel gpuLabel = harborLabelRepository.findByNameAndDomainId("gpu", domainId);
        HarborLabel x86Label = harborLabelRepository.findByNameAndDomainId("x86", domainId);
        labels.add(gpuLabel);
        labels.add(x86Label);
        for (HarborLabel label : labels) {
            ImageLabelSelectModel model = new ImageLabelSelectModel();
            model.setId(label.getHarborId());
            model.setName(label.getName());
            // Matching is by Harbor id, so a local row whose Harbor id is not on the image is
            // unselected even if a label of the same name exists.
            if (!CollectionUtils.isEmpty(imageLabels) && imageLabels.stream().anyMatch(l -> label.getHarborId().equals(l.getId()))) {
                model.setSelected(1);
            } else {
                model.setSelected(0);
            }
            List<Integer> module = new ArrayList<>();
            // Worked mapping: "matlab" and "ray" allow only module 0, "tensorflow" and "pytorch"
            // allow 0, 1 and 2, "x86" and "gpu" allow none, and any other name allows 0 and 1.
            switch (label.getName()) {
                case "matlab":
                case "ray":
                    module.add(0);
                    break;
                case "tensorflow":
                case "pytorch":
                    module.add(0);
                    module.add(1);
                    module.add(2);
                    break;
                case "x86":
                case "gpu":
                    break;
                default:
                    module.add(0);
                    module.add(1);
            }
            model.setModule(module);
            list.add(model);
        }
        res.setList(list);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Returns the stored adaptation script of one HarborRepoTag record.
     */
    @ApiOperation(value = "获取镜像适配脚本内容", notes = "v3.6修改")
    @Transactional
    @PostMapping("/api/repository/adapt/script")
    public SysConfigResponse getAdaptScript(@RequestBody @ApiParam("id为版本适配记录Id，如果id为空则不传") IdRequest dto) {
        SysConfigResponse res = new SysConfigResponse();
        // Without an id, or when the record has an empty script, the response comes back with no
        // value set.
        if (null != dto.getId()) {
            HarborRepoTag hrt = harborRepoTagRepository.findOne(dto.getId());
            if (!StringUtils.isEmpty(hrt.getScript())) {
                res.setValue(hrt.getScript());
                return res;
            }
        }
        return res;
    }

    /**
     * Computes how many GB the caller may still give a new project. The organization and the
     * department each have a remaining amount, total minus already allocated and never below 0,
     * with -1 for unlimited. The result is the smaller limited one, or -1 when both are unlimited.
     */
    @ApiOperation(value = "获取镜像仓库可用配额", notes = "v3.5新增")
    @Transactional
    @GetMapping("/api/frame/repository/quota")
    public HarborStorageSetCapacityResponse repositoryQuota(HttpServletRequest request) {
        HarborStorageSetCapacityResponse res = new HarborStorageSetCapacityResponse();

        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        Organization org = dep.getOrgConfig().getOrganization();
        Long domainId = ShiroUtils.getDomain();

        // depName is the name of the organization's level-1 config (the last one found if there
        // are several). It becomes the type label when the department quota is used up.
        String depName = null;
        for (OrgConfig config : org.getOrgConfigs()) {
            if (1 == config.getLevel()) {
                depName = config.getName();
            }
        }
        // 组织镜像可用容量=组织镜像总容量-组织镜像已分配容量
        OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org, domainId);
        // Without an organization quota row the request stops with the quota-unset message; no
        // capacity is computed.
        if (null == orgQuotas) {
            res.setMessage(messageUtil.getMessage("msg.domain.resource.quota.unset"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // The allocated sum is null when nothing is allocated, so it is treated as 0.
        Integer allAllocated = harborProjectRepository.sumQuotaAllocatedByOrgAndDomainId(org, domainId);
        if (null == allAllocated) {
            allAllocated = 0;
        }
        int orgRemained;
        // Example: organization storage 100 with 80 allocated leaves 20; with 120 allocated,
        // Math.max clamps the result to 0. Null or -1 storage means unlimited.
        if (orgQuotas.getHarborStorage() != null && orgQuotas.getHarborStorage() != -1) {
            orgRemained = Math.max(orgQuotas.getHarborStorage() - allAllocated, 0);
        } else {
            orgRemained = -1;
        }

        // type names the exhausted side. The department check runs after this one, so when both
        // are exhausted the department label is returned.
        if (orgRemained != -1 && orgRemained <= 0) {
            res.setType(messageUtil.getMessage("msg.org"));
        }

        // 部门镜像可用容量=部门的镜像容量-部门的镜像已分配容量
        // 根据所在部门（dep）查询当前的镜像容量
        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep, domainId);
        // A missing department quota row, or one without harborStorage, means the department is
        // unlimited (-1).
        int depCapacity = -1;
        if (depQuotas != null && depQuotas.getHarborStorage() != null) {
            depCapacity = depQuotas.getHarborStorage() == null ? -1 : depQuotas.getHarborStorage();
        }
        // 已分配容量
        Integer depAllAllocated = harborProjectRepository.sumHarborStorageByDepAndDomain(depId, domainId);
        // Example: department capacity 30 with 25 allocated leaves 5.
        if (null == depAllAllocated) {
            depAllAllocated = 0;
        }
        int depRemained;
        if (depCapacity == -1) {
            depRemained = -1;
        } else {
            depRemained = Math.max(depCapacity - depAllAllocated, 0);
        }
        // A department with 0 remaining sets type to depName, or to the generic department message
        // when depName is null.
        if (depRemained != -1 && depRemained <= 0) {
            res.setType(depName != null ? depName : messageUtil.getMessage("msg.dep"));
        }

        // 组织和部门都不限制时为 -1，否则取有限制的一方，都有限制取两者最小值
        int capacity = -1;
        // With organization 20 and department 5 remaining, capacity is 5. With organization
        // unlimited and department 5, it is 5. With both unlimited, it stays -1.
        if (orgRemained != -1 && depRemained != -1) {
            capacity = Math.min(orgRemained, depRemained);
        } else if (orgRemained != -1) {
            capacity = orgRemained;
        } else if (depRemained != -1) {
            capacity = depRemained;
        }

        res.setCapacity(capacity);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Lists the registries configured in this domain's Harbor as source choices for image import.
     */
    @ApiOperation(value = "获取镜像仓库列表", notes = "v3.5新增")
    @GetMapping("api/image/registries")
    public ListResultResponse<IdNameModel> registries(HttpServletRequest request) throws ApiException {
        ListResultResponse<IdNameModel> res = new ListResultResponse<>();
        Long domainId = ShiroUtils.getDomain();
        // A Harbor error is not caught here, and an empty registry list leaves the response list
        // unset.
        List<Registry> registries = FactoryCollection.harborApi(domainId).registriesGet(null);
        if (!CollectionUtils.isEmpty(registries)) {
            List<IdNameModel> urls = registries.stream().map(r -> IdNameModel.builder().id(r.getId())
                    .name(r.getName()).registry(r.getUrl().split("//")[1]).build()).collect(Collectors.toList());
            res.setList(urls);
        }
        return res;
    }

    /**
     * Imports an external image into a Harbor project. It reuses or creates a manual replication
     * policy filtered by image name and tag, runs it at once, and records an InProgress history
     * row that imagePullHistories later updates.
     */
    @LogAnnotation(type = 6, msgExpression = "msg.image.pull")
    @ApiOperation(value = "镜像导入", notes = "v3.5新增")
    @Transactional
    @PostMapping("api/image/pull")
    public ResultResponse imageImport(@RequestBody @Valid ImagePullRequest dto) throws ApiException {
        ResultResponse res = new ResultResponse();
        res.setEntity(dto.getImage());
        res.setGuid(UUID.randomUUID().toString());

        // 镜像格式
        if (!dto.getImage().matches("^[a-z0-9][-_/a-z0-9]*[a-z0-9]:[a-z0-9][-.a-z0-9]*[a-z0-9]$")) {
            // The reference failed the pattern. Both name and tag must be at least two characters,
            // lowercase, with one colon. "nginx:1.19" and "tensorflow/tensorflow:2.4.0-gpu" pass,
            // while "nginx:1", "Nginx:1.19" and "nginx" do not.
            res.setMessage(messageUtil.getMessage("msg.image.name.error"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Long domainId = ShiroUtils.getDomain();
        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        // The registry selected in the request is loaded from Harbor; its name, URL and id go into
        // the policy and the history row.
        Registry registry = harborApi.registriesIdGet(dto.getId());

        String image = dto.getImage();
        // For registries whose name starts with "DockerHub", a single-segment name gets the
        // "library/" namespace, so "nginx:1.19" becomes "library/nginx:1.19".
        if (registry.getName().startsWith("DockerHub") && !image.contains("/")) {
            image = "library/" + image;
        }
        // The newest history for the same image, target project and registry may point to a policy
        // that still exists in Harbor and can be run again.
        ImagePullHistory oldHistory = imagePullHistoryRepository
                .findTopByImageAndProjectAndRegistryIdOrderByIdDesc(image, dto.getProject(), dto.getId());

        ReplicationPolicy policy = null;
        // The listing deletes a policy once its execution has finished, so this lookup fails in
        // that case. The failure is only logged and a new policy is created below.
        if (null != oldHistory) {
            try {
                policy = harborApi.replicationPoliciesIdGet(oldHistory.getPolicyId());
            } catch (ApiException e) {
                logger.info(e.getResponseBody());
            }
        }
        if (null == policy) {
            // The policy name is the last 12 characters of the guid (from index 24 of the
            // 36-character UUID string), that is, its final hex group.
            String policyName = res.getGuid().substring(24);
            // The pattern allows exactly one colon, so split always yields the name at index 0 and
            // the tag at index 1, used as the policy's name and tag filters.
            String[] split = image.split(":");
            // 创建 policy
            policy = new ReplicationPolicy()
                    .name(policyName) // 策略名称
                    .deletion(false)
                    .destNamespace(dto.getProject())
                    .enabled(true)
                    .override(true)
                    .addFiltersItem(new ReplicationFilter().type("name").value(split[0]))
                    .addFiltersItem(new ReplicationFilter().type("tag").value(split[1]))
                    .srcRegistry(registry)
                    .trigger(new ReplicationTrigger().type("manual"));
            // The create call does not return the policy id, so the policy is searched again by
            // its unique name to get it.
            harborApi.replicationPoliciesPost(policy);

            List<ReplicationPolicy> policies = harborApi.replicationPoliciesGet(policyName, 1, 10);
            Optional<ReplicationPolicy> any = policies.stream().filter(p -> policyName.equals(p.getName())).findAny();
            // When the created policy is not found by name, policy stays the local object built
            // above.
            if (any.isPresent()) {
                policy = any.get();
            }
        }
        // 立即执行
        harborApi.replicationExecutionsPost(new ReplicationExecution()
                .policyId(policy.getId().intValue()));

        // The history row links to the policy by id and name. Its execution id, task id, log and
        // final status are filled in later by imagePullHistories.
        ImagePullHistory history = new ImagePullHistory();
        history.setImage(image);
        history.setProject(dto.getProject());
        history.setName(registry.getName());
        history.setRegistry(registry.getUrl());
        history.setRegistryId(registry.getId());
        // "InProgress" marks a non-final state; the listing polls Harbor until the status becomes
        // "Succeed" or "Failed".
        history.setStatus("InProgress");
        history.setDomain(domainRepository.findOne(domainId));
        history.setDepartment(orgConfigDepartmentRepository.findOne(ShiroUtils.getDepartmentId()));
        history.setUser(userRepository.findOne(ShiroUtils.getUserId()));

        history.setPolicyId(policy.getId());
        history.setPolicy(policy.getName());
        imagePullHistoryRepository.save(history);
        return res;
    }

    @ApiOperation(value = "镜像导入日志列表", notes = "v3.5新增")
    @Transactional
    @PostMapping("api/image/pull/history")
    public ListResultResponse<ImagePullHistoryModel> imagePullHistories(
            @RequestBody @Valid ImagePullHistorySortPageRequest dto) throws ApiException {
        // Pages the caller's import history and, on the way, moves each record forward against
        // Harbor. It finds the execution, polls status and task until the execution is final, then
        // stores the task log and deletes the policy once.
        ListResultResponse<ImagePullHistoryModel> res = new ListResultResponse<>();

        Pageable pageable;
        // The page number is 1-based in the request. The sort is by status if requested, otherwise
        // by pull time, otherwise by id descending. A sort value of 0 means descending, and any
        // other value uses Spring Data's default direction.
        if (dto.getStatusSort() != null) {
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(),
                    dto.getStatusSort() == 0 ? Sort.Direction.DESC : Sort.DEFAULT_DIRECTION, "status");
        } else if (dto.getTimeSort() != null) {
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(),
                    dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.DEFAULT_DIRECTION, "pullTime");
        } else {
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), Sort.Direction.DESC, "id");
        }

        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        final OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);

        // Members of type 3, and callers with no membership row, are limited to their own imports;
        // other types see the whole department.
        DepUsers depUsers = depUsersRepository.findTopByUserIdAndDepartmentId(userId, depId);
        Specification<ImagePullHistory> spec = new Specification<ImagePullHistory>() {
            @Override
            public Predicate toPredicate(Root<ImagePullHistory> root, CriteriaQuery<?> cq, CriteriaBuilder cb) {
                final List<Predicate> predicates = new ArrayList<>(5);
                predicates.add(cb.equal(root.get("department"), dep));
                predicates.add(cb.equal(root.get("domain").get("id"), domainId));
                if (depUsers == null || depUsers.getType() == 3) {
                    predicates.add(cb.equal(root.get("user").get("id"), userId));
                }
                // The name filter is a substring match on the stored registry URL, not on the
                // image.
                if (!Strings.isNullOrEmpty(dto.getName())) {
                    predicates.add(cb.like(root.get("registry"), "%" + dto.getName() + "%"));
                }
                // dto.userId narrows the results to one importer, on top of the own-records rule
                // above.
                if (dto.getUserId() != null) {
                    predicates.add(cb.equal(root.get("user").get("id"), dto.getUserId()));
                }

                return cb.and(predicates.toArray(new Predicate[0]));
            }
        };

        // The page holds managed entities, so every field changed in the loop below is written at
        // commit.
        Page<ImagePullHistory> page = imagePullHistoryRepository.findAll(spec, pageable);
        res.setSize(page.getTotalElements());
        res.setPages(page.getTotalPages());

        if (page.getTotalElements() > 0) {
            ProductsApi harborApi = FactoryCollection.harborApi(domainId);
            List<ImagePullHistoryModel> models = new ArrayList<>();
            res.setList(models);
            List<ImagePullHistory> content = page.getContent();
            for (ImagePullHistory history : content) {
                ImagePullHistoryModel model = new ImagePullHistoryModel();
                // A record without an execution takes the id of the first execution Harbor lists
                // for its policy; on an API error it stays without one until a later call.
                if (history.getExecutionsId() == null) {
                    List<ReplicationExecution> executions = null;
                    try {
                        executions = harborApi.replicationExecutionsGet(history.getPolicyId().intValue(), null, null, 1, 10);
                    } catch (ApiException e) {
                        // 查询失败时此处不设置状态
                        logger.info("Get harbor policy: {} --- executions---{}", history.getPolicy(), e.getResponseBody());
                    }
                    if (!CollectionUtils.isEmpty(executions)) {
                        history.setExecutionsId((long) executions.get(0).getId());
                    }
                }
                if (null != history.getExecutionsId()) {
                    // Records are polled only until their status is "Succeed" or "Failed". After
                    // that, the else branch runs once to collect the log and delete the policy.
                    if (!"Succeed".equals(history.getStatus())
                            && !"Failed".equals(history.getStatus())) {
                        try {
                            ReplicationExecution execution = harborApi.replicationExecutionsIdGet(history.getExecutionsId());
                            if (null != execution) {
                                // A "Succeed" execution whose status text is the not-found text is
                                // stored as "Failed", since nothing was copied.
                                if ("Succeed".equals(execution.getStatus())
                                        &&
                                        IMAGE_NOTFOUND_LOG.equals(execution.getStatusText())) {
                                    history.setStatus("Failed");
                                } else {
                                    history.setStatus(execution.getStatus());
                                }
                                // The not-found text is replaced by the image-not-exist message,
                                // and any other non-empty status text is kept as the error
                                // message.
                                if (IMAGE_NOTFOUND_LOG.equals(execution.getStatusText())) {
                                    history.setErrorMessage(messageUtil.getMessage("msg.image.not.exist"));
                                } else if (!StringUtils.isEmpty(execution.getStatusText())) {
                                    history.setErrorMessage(execution.getStatusText());
                                }
                                // pullTime takes the execution's start time, which is why the time
                                // sort orders by when the copy started.
                                history.setPullTime(execution.getStartTime());
                            }
                        } catch (ApiException e) {
                            logger.info("Get harbor executions: {} --- policy: {} ---{}",
                                    history.getExecutionsId(), history.getPolicy(), e.getResponseBody());
                        }
                        // The first task's id is stored so that the log can be fetched by
                        // execution id and task id.
                        try {
                            List<ReplicationTask> tasks = harborApi.replicationExecutionsIdTasksGet(history.getExecutionsId());
                            if (!CollectionUtils.isEmpty(tasks)) {
                                history.setTaskId((long) tasks.get(0).getId());
                            }
                        } catch (ApiException e) {
                            logger.info("Get harbor tasks policy: {} --- executions: {} ---{}",
                                    history.getPolicy(), history.getExecutionsId(), e.getResponseBody());
                        }
                    } else {
                        // A record that becomes final in this call gets its log and policy
                        // deletion on the next listing call, because this runs only in the else
                        // branch.
                        if (null == history.getPolicyRemoved()
                                || history.getPolicyRemoved() == 0) {
                            try {
                                String log = harborApi.replicationExecutionsIdTasksTaskIdLogGet(history.getExecutionsId(), history.getTaskId());
                                history.setLog(log);
                                harborApi.replicationPoliciesIdDelete(history.getPolicyId());
                            } catch (ApiException e) {
                                logger.info("delete policy {} --- {}", history.getPolicy(), e.getResponseBody());
                            }
                            // policyRemoved is set even when fetching the log or deleting the
                            // policy failed, so neither is retried on later listings.
                            history.setPolicyRemoved(1);
                        }
                    }
                }
                // Fields of the history are copied to the model by matching property names; the
                // user fields are then set explicitly.
                BeanUtils.copyProperties(history, model);
                // A failed import shows the generic check-the-log message instead of the stored
                // error, which imagePullLog still returns when there is no log.
                if ("Failed".equals(history.getStatus())) {
                    model.setErrorMessage(messageUtil.getMessage("msg.error.check.log"));
                }
                User user = history.getUser();
                model.setUserId(user.getId());
                model.setUsername(user.getUsername());
                model.setFullName(user.getName());

                // creatorQuited is 1 when the importer no longer belongs to the current
                // department.
                DepUsers resourceDepUser = depUsersRepository.findByUserAndDepartment(user, dep);
                if (resourceDepUser != null) {
                    model.setCreatorQuited(0);
                } else {
                    model.setCreatorQuited(1);
                }
                models.add(model);
            }
        }
        return res;
    }

    @ApiOperation(value = "获取镜像导入日志", notes = "v3.5新增")
    @GetMapping("api/image/history/{id}/log")
    @Transactional
    public ImagePullLogResponse imagePullLog(@PathVariable("id") Long id, HttpServletRequest request) {
        // Returns the log of one import. With no record, the response comes back without logs.
        ImagePullLogResponse res = new ImagePullLogResponse();
        ImagePullHistory history = imagePullHistoryRepository.findOne(id);
        if (null != history) {
            // The log is fetched live from Harbor only while the policy is not yet removed and
            // both execution and task ids are known. After removal the saved log is used.
            if (Optional.ofNullable(history.getPolicyRemoved()).orElse(0) == 0
                    && history.getExecutionsId() != null && history.getTaskId() != null) {
                try {
                    Long domainId = ShiroUtils.getDomain();
                    String log = FactoryCollection.harborApi(domainId)
                            .replicationExecutionsIdTasksTaskIdLogGet(history.getExecutionsId(), history.getTaskId());
                    history.setLog(log);
                } catch (ApiException e) {
                    // 获取失败时沿用已保存的日志
                    logger.warn(e.getResponseBody());
                }
            }
            String log = history.getLog();
            // An empty log falls back to the stored error message.
            res.setLogs(StringUtils.isEmpty(log) ? history.getErrorMessage() : log);
        }
        return res;
    }

    /**
     * Raises a project's Harbor storage limit by dto.capacity GB and keeps the local GB value in
     * step.
     */
    @LogAnnotation(type = 6, msgExpression = "msg.repo.expansion")
    @ApiOperation(value = "分组容量扩容", notes = "v3.5新增")
    @Transactional
    @RequestMapping(value = "/api/frame/repository/expansion", method = RequestMethod.PUT)
    @ResponseBody
    public ResultResponse expansion(@RequestBody @Valid RepoCapacityRequest dto, HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);
        Long domainId = ShiroUtils.getDomain();
        // The domain check runs before the session user check here, unlike newRepo.
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.domain.unavailable"));
            return res;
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
            return res;
        }
        // The project is looked up by Harbor id in this domain; its name becomes the response
        // entity.
        HarborProject harborProject = harborProjectRepository.findByProjectIdAndDomain(dto.getProjectId(), domain);
        res.setEntity(harborProject.getProjectName());
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, harborProject.getDepartment());
        // Only the owner, or a department member whose type is not 3, may expand. Anyone else gets
        // a MessageCodeException naming the project.
        if (!userId.equals(harborProject.getOwner().getId()) && depUsers.getType() == 3) {
            throw new MessageCodeException(harborProject.getProjectName(), null, "msg.account.unauthorized", new String[0]);
        }

        try {
            ProductsApi harborApi = FactoryCollection.harborApi(domainId);
            // Quotas are listed for the project reference, and the one whose ref "name" equals the
            // local project name is chosen.
            List<Quota> quotas = harborApi.quotasGet("project", String.valueOf(dto.getProjectId()), null, null, null);
            Integer quotaId = null;
            for (Quota quota : quotas) {
                if (harborProject.getProjectName().equals(quota.getRef().get("name"))) {
                    quotaId = quota.getId();
                    break;
                }
            }
            // 旧容量 单位GB
            Integer harborStorage;
            // A null or negative stored capacity counts as 0. Expanding an unlimited (-1) project
            // by 10 therefore sets a finite limit of 10 GB.
            if (harborProject.getHarborStorage() != null && harborProject.getHarborStorage() >= 0) {
                harborStorage = harborProject.getHarborStorage();
            } else {
                harborStorage = 0;
            }
            QuotaUpdateReq quotaUpdateReq = new QuotaUpdateReq();
            ResourceList resourceList = new ResourceList();
            // count -1 leaves the artifact count unlimited, and storage becomes the new total in
            // bytes.
            resourceList.put("count", -1L);
            // The GB sum is computed as int and cast to long before the byte multiplication. For
            // example, 20 + 10 = 30 gives 32212254720 without int overflow.
            resourceList.put("storage", (long) (harborStorage + dto.getCapacity()) * 1024 * 1024 * 1024);
            quotaUpdateReq.setHard(resourceList);
            harborApi.quotasIdPut(quotaId, quotaUpdateReq);

            // The local value is updated only after Harbor accepts the new quota, so a Harbor
            // failure leaves both unchanged.
            harborProject.setHarborStorage(harborStorage + dto.getCapacity());
            res.setCode(Constants.SC_OK);
        } catch (ApiException e) {
            logger.error(e.getResponseBody(), e);
            res.setMessage(e.getResponseBody());
            res.setCode(Constants.SC_ERROR);
        }
        return res;
    }
}
