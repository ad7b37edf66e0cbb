/*
 * Manages model-library and dataset projects, each a GitLab repository mirrored by a local
 * GitlabProjectEntity row that records domain, owner, visibility, status, type and label links.
 * Creation writes to GitLab first through GitlabApiService and then saves the local rows. Listing
 * and detail methods combine JPA queries with live GitLab calls for files, commits, branches,
 * tags, download statistics and README text. Most browsing methods pick the management client
 * getGitLabApi() when the platform is PLATFORM_MGR, and getUserGitLabApi() otherwise. Detail views
 * parse the README front matter and rewrite the project's typed label rows to match it.
 */
package com.lannetra.server.service.impl;

import com.lannetra.server.common.SecurityUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.GitlabProjectEntityRepository;
import com.lannetra.server.dao.GitlabProjectLabelEntityRepository;
import com.lannetra.server.dao.GitlabProjectSettingRepository;
import com.lannetra.server.dao.LabelEntityRepository;
import com.lannetra.server.dao.ModelSquareRepository;
import com.lannetra.server.entity.GitlabProjectEntity;
import com.lannetra.server.entity.GitlabProjectLabelEntity;
import com.lannetra.server.entity.GitlabProjectSettingEntity;
import com.lannetra.server.entity.GitlabUserEntity;
import com.lannetra.server.entity.LabelEntity;
import com.lannetra.server.entity.ModelSquareServiceEntity;
import com.lannetra.server.enums.CommonEnum;
import com.lannetra.server.enums.ModelLibraryEnum;
import com.lannetra.server.enums.ModelSquareEnum;
import com.lannetra.server.enums.PlatfromEnum;
import com.lannetra.server.enums.ProjectLabelTypeEnums;
import com.lannetra.server.enums.ProjectTypeEnum;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.request.GetProjectBranchAndTagRequest;
import com.lannetra.server.request.GetProjectFileListRequest;
import com.lannetra.server.request.ModelLibraryListRequest;
import com.lannetra.server.response.DownloadFileResponse;
import com.lannetra.server.response.GetFileDiffResponse;
import com.lannetra.server.response.GetGitlabProjectByIdResponse;
import com.lannetra.server.response.GetProjectBranchAndTagResponse;
import com.lannetra.server.response.GetProjectFileListResponse;
import com.lannetra.server.service.GitlabApiService;
import com.lannetra.server.service.GitlabProjectService;
import com.lannetra.server.service.GitlabUserService;
import com.lannetra.server.vo.GitProjectIdModelNameVo;
import com.lannetra.server.vo.GitlabProjectWithLabelsVo;
import com.lannetra.server.vo.IdNameVo;
import com.lannetra.server.vo.LabelInfoVo;
import com.lannetra.server.vo.PageVo;
import com.lannetra.server.vo.ReadmeMetadataVo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.Branch;
import org.gitlab4j.api.models.Commit;
import org.gitlab4j.api.models.CommitAction;
import org.gitlab4j.api.models.CommitRef;
import org.gitlab4j.api.models.Diff;
import org.gitlab4j.api.models.Group;
import org.gitlab4j.api.models.Member;
import org.gitlab4j.api.models.Project;
import org.gitlab4j.api.models.ProjectFetches;
import org.gitlab4j.api.models.RepositoryFile;
import org.gitlab4j.api.models.TreeItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Spring singleton whose only fields are injected beans and a constant, so every method reads the
 * caller's domain, user id, name and email from ShiroUtils or the Shiro subject each time it is
 * called.
 */
@Service
public class GitlabProjectServiceImp implements GitlabProjectService {
    private static final Logger logger = LoggerFactory.getLogger(GitlabProjectServiceImp.class);
    /**
     * Local project rows. The projectId passed to most methods here is this table's String key,
     * while gitlabProjectId on the row is the numeric GitLab id used for every API call.
     */
    @Autowired
    private GitlabProjectEntityRepository repository;

    @Autowired
    private GitlabUserService gitlabUserService;

    @Autowired
    private LabelEntityRepository labelEntityRepository;

    /**
     * All GitLab calls go through this service. getGitLabApi(token) is given a user's own token,
     * getGitLabApi() with no argument is used for management views and for reads outside the
     * caller's own access, and getUserGitLabApi() is used for caller-scoped browsing and writes.
     */
    @Autowired
    private GitlabApiService gitlabApiService;

    /**
     * Queried only for the enabled, non-deleted service published from a project, whose model
     * context and creation time are shown in both detail views.
     */
    @Autowired
    private ModelSquareRepository modelSquareRepository;

    /**
     * Join rows that link a project to a label. Each row carries a ProjectLabelTypeEnums code such
     * as license, pipeline tag, library name, language or professional, and the README sync works
     * one type at a time.
     */
    @Autowired
    private GitlabProjectLabelEntityRepository gitlabProjectLabelEntityRepository;

    /**
     * Optional per-project settings: a branch name pattern and the pull-request and discussion
     * switches. They are looked up by local project id among non-deleted rows.
     */
    @Autowired
    private GitlabProjectSettingRepository gitlabProjectSettingRepository;

    private final String gitlabRootUserName = "root";

    @Override
    @Transactional
    public void createProject(String modelName, String modelId, String licenseLabelId, Integer publicFlag, Integer type) throws GitLabApiException {
        // The caller's GitLab identity supplies the token for project creation and the dataset
        // group id.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();

        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
        // Dataset projects live under a per-user GitLab group. When the user has none, one is
        // created and named after the Shiro principal, and its id is set on the user entity. This
        // runs before the duplicate-name check and for both project types.
        Long groupId = gitlabUser.getGitlabDatasetGroupId();
        if (groupId == null) {
            Group group = gitlabApiService.createGroup(SecurityUtils.getSubject().getPrincipal().toString(), gitLabApi);
            groupId = group.getId();
            gitlabUser.setGitlabDatasetGroupId(groupId);
        }
        // 检查项目名称是否已存在
        Integer count = repository.countByDomainIdAndUserIdAndModelNameAndProjectTypeAndDelFlag(ShiroUtils.getDomain(), ShiroUtils.getUserId(),
                modelName, type, CommonEnum.NORMAL.getCode());
        // A name must be unique among the caller's non-deleted projects of the same type in the
        // current domain. The same name may therefore exist once as a model library and once as a
        // dataset.
        if (count > 0) {
            throw new BusinessException((type == ProjectTypeEnum.PROJECT_TYPE_MODEL_LIBRARY.getCode() ? "模型库名称已存在" : "数据集名称已存在"));
        }
        //1. 在gitlab创建一个项目
        Project userNewProject = type == ProjectTypeEnum.PROJECT_TYPE_MODEL_LIBRARY.getCode() ? gitlabApiService.createUserProject(modelName, publicFlag, gitLabApi) : gitlabApiService.createUserProjectDataset(modelName, publicFlag, gitLabApi, groupId);
        // The license label must exist. Its code goes into the README commit, and the entity
        // itself is linked below as the project's LABEL_TYPE_LICENSE label.
        LabelEntity labelEntity = labelEntityRepository.findOne(licenseLabelId);
        // The README is committed under the caller's name and email, so the repository's first
        // commit is authored by the creator.
        gitlabApiService.commitReadme(userNewProject.getId(), ShiroUtils.getUsername(), ShiroUtils.getEmail(), labelEntity.getLabelCode(), gitLabApi);
        //2.数据库记录一个项目
        GitlabProjectEntity gitlabProjectEntity = GitlabProjectEntity.builder().
                gitlabProjectId(userNewProject.getId()).
                status(ModelLibraryEnum.STATUS_FLAG_ENABLED.getCode()).
                modelName(modelName).
                userId(gitlabUser.getUserId()).
                modelId(modelId).
                licenseTemplate(licenseLabelId).
                publicFlag(publicFlag).
                projectOwner(ShiroUtils.getUsername()).
                domainId(ShiroUtils.getDomain()).
                projectWebUrl(userNewProject.getWebUrl()).
                httpUrlToRepo(userNewProject.getHttpUrlToRepo()).
                sshUrlToRepo(userNewProject.getSshUrlToRepo()).
                projectType(type).
                build();
        // Saved before the link row so the link references a persisted project. projectPath is not
        // set here; getProjectPath fills it in the first time the project is listed or opened.
        repository.save(gitlabProjectEntity);
        //3.保存label
        GitlabProjectLabelEntity gitlabProjectLabelEntity = new GitlabProjectLabelEntity();
        gitlabProjectLabelEntity.setProject(gitlabProjectEntity);
        gitlabProjectLabelEntity.setLabel(labelEntity);
        // The type code on the link row is what lets syncSingleLabel later replace this license
        // when the README declares a different one.
        gitlabProjectLabelEntity.setType(ProjectLabelTypeEnums.LABEL_TYPE_LICENSE.getCode());
        gitlabProjectLabelEntityRepository.save(gitlabProjectLabelEntity);
    }


    @Override
    public PageVo<IdNameVo> getUnPublishedProjects(Integer pageNum, Integer pageSize) {
        // pageNum is 1-based and converted to Spring's 0-based index, so pageNum 1 reads page 0. A
        // pageNum below 1 or a pageSize below 1 makes PageRequest.of throw
        // IllegalArgumentException.
        Pageable pageable = PageRequest.of(pageNum - 1, pageSize, Sort.Direction.DESC, "createTime");
        // Keeps the domain's model-library projects whose status is enabled, newest createTime
        // first, projected straight to id/name items by the repository.
        Page<IdNameVo> page = repository.findByDomainIdAndStatusAndProjectType(ShiroUtils.getDomain(), ModelLibraryEnum.STATUS_FLAG_ENABLED.getCode(), ProjectTypeEnum.PROJECT_TYPE_MODEL_LIBRARY.getCode(), pageable);
        PageVo<IdNameVo> response = new PageVo<>();
        response.setList(page.getContent());
        response.setTotal(page.getTotalElements());
        response.setPages(page.getTotalPages());
        return response;
    }

    /**
     * Lists projects of one type that the caller may see, with download totals, active labels and
     * the project path. The status filter is forced to enabled whatever the request carried. The
     * query already keeps rows the caller owns, public rows and GitLab member projects. The loop
     * then checks again any non-public row owned by someone else with getMember, and skips it when
     * the member is null or the call throws.
     */
    @Override
    @Transactional
    public Map<String, Object> getModelLibraryListV3ForUser(ModelLibraryListRequest request, Integer type) throws GitLabApiException {
        Map<String, Object> result = new HashMap<>();

        request.setStatus(ModelLibraryEnum.STATUS_FLAG_ENABLED.getCode());
        // 私有项目在分页之前筛选：只列出自己的、公开的和自己是成员的项目
        List<Long> memberProjectIds = gitlabApiService.getUserGitLabApi().getProjectApi().getMemberProjects()
                .stream().map(Project::getId).collect(Collectors.toList());
        Page<GitlabProjectEntity> pages = getProjectPage(request, type, ShiroUtils.getUserId(), memberProjectIds);

        List<GitlabProjectWithLabelsVo> resultProjects = new ArrayList<>();
        // The management client is used for the per-row membership check and the statistics,
        // because the caller's own token may not reach every listed project.
        GitLabApi root = gitlabApiService.getGitLabApi();
        // Read once before the loop; the GitLab user id is the same for every row.
        GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
        for (GitlabProjectEntity project : pages) {
            if (!Objects.equals(project.getPublicFlag(), ModelLibraryEnum.PUBLIC_FLAG_PUBLIC.getCode())) {
                if (!project.getUserId().equals(ShiroUtils.getUserId())) {
                    try {
                        // Checks the caller's GitLab user id against this project's members. A
                        // null member or any exception means no access, and the row is left out of
                        // the returned list.
                        Member member = root.getProjectApi().getMember(project.getGitlabProjectId(), gitlabUser.getGitlabUserId());
                        if (member == null) {
                            continue;
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
            GitlabProjectWithLabelsVo projectWithLabels = new GitlabProjectWithLabelsVo();
            // BeanUtils.copyProperties copies properties with matching names, so VO fields that
            // have no counterpart on the entity keep their defaults until they are set below.
            BeanUtils.copyProperties(project, projectWithLabels);

            // 获取下载次数
            try {
                // Any GitLabApiException from the statistics call becomes a download count of 0
                // rather than failing the whole page.
                ProjectFetches statistics = gitlabApiService.getStatistics(project.getGitlabProjectId(), root);
                projectWithLabels.setDownloadCount(statistics.getFetches().getTotal());
            } catch (GitLabApiException e) {
                projectWithLabels.setDownloadCount(0);
            }

            // 获取项目标签
            List<GitlabProjectLabelEntity> labels = gitlabProjectLabelEntityRepository.findByProjectIdAndDelFlag(
                            project.getId(), CommonEnum.NORMAL.getCode());
            List<LabelInfoVo> labelInfoVos = new ArrayList<>();
            for (GitlabProjectLabelEntity gitlabProjectLabelEntity : labels) {
                LabelInfoVo labelInfo = new LabelInfoVo();
                LabelEntity labelEntity = gitlabProjectLabelEntity.getLabel();
                // Links whose label entity is missing are dropped. The level is turned into text
                // with + "", so a null level appears as the text null.
                if (labelEntity != null) {
                    labelInfo.setLabelName(labelEntity.getLabelName());
                    labelInfo.setLabelLevel(labelEntity.getLabelLevel()+"");
                    labelInfo.setIconFile(labelEntity.getIconFile());
                    labelInfoVos.add(labelInfo);
                }
            }
            projectWithLabels.setLabels(labelInfoVos);
            // Returns the stored path or resolves it from GitLab. When it resolves the path, it
            // also writes it onto the entity, which this method's transaction then persists.
            projectWithLabels.setProjectPath(getProjectPath(project.getGitlabProjectId(), project.getProjectPath(), project.getId(), root));
            resultProjects.add(projectWithLabels);
        }

        // The result is a plain map with keys list and total, and total is the element count
        // reported by the page query.
        result.put("list", resultProjects);
        result.put("total", pages.getTotalElements());
        return result;
    }

    /**
     * Returns the stored path when it is non-blank. Otherwise it resolves the path as the GitLab
     * namespace name, then '/', then the project path; for example, namespace ns and path demo
     * give ns/demo. The resolved value is set on the entity re-read by id without calling save. It
     * therefore reaches the database only through JPA dirty checking in an active transaction,
     * which every caller in this class provides.
     */
    public String getProjectPath(Long gitlabProjectId, String projectPath, String id, GitLabApi root) throws GitLabApiException {
        if(!StringUtils.isNotBlank(projectPath)){
            Project gitlabProject = gitlabApiService.getProject(gitlabProjectId, root);
            String path = gitlabProject.getNamespace().getName() + "/" + gitlabProject.getPath();
            GitlabProjectEntity project = repository.findOne(id);
            project.setProjectPath(path);
            return path;
        }
        return projectPath;
    }

    /**
     * Management listing. getProjectPage receives a null userId, so no visibility filter applies,
     * and every call uses the management client. Each row also carries a branch count. The request
     * status is used as sent, so a null status lists projects of every status.
     */
    @Override
    @Transactional
    public Map<String, Object> getModelLibraryListV3ForMgr(ModelLibraryListRequest request, Integer type) throws GitLabApiException {
        Map<String, Object> result = new HashMap<>();
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi();
        Page<GitlabProjectEntity> projectPage = getProjectPage(request, type, null, null);

        List<GitlabProjectWithLabelsVo> resultProjects = new ArrayList<>();

        for (GitlabProjectEntity project : projectPage) {
            GitlabProjectWithLabelsVo projectWithLabels = new GitlabProjectWithLabelsVo();
            BeanUtils.copyProperties(project, projectWithLabels);

            // 获取下载次数
            try {
                // A failed statistics call shows zero downloads instead of aborting the listing.
                ProjectFetches statistics = gitlabApiService.getStatistics(project.getGitlabProjectId(), gitLabApi);
                projectWithLabels.setDownloadCount(statistics.getFetches().getTotal());
            } catch (GitLabApiException e) {
                projectWithLabels.setDownloadCount(0);
            }

            // 获取分支数量
            try {
                // Counts whatever getBranches returns. A failing call is shown as zero branches.
                List<Branch> branches = gitlabApiService.getBranches(project.getGitlabProjectId(), gitLabApi);
                projectWithLabels.setBranchCount(branches.size());
            } catch (GitLabApiException e) {
                projectWithLabels.setBranchCount(0);
            }

            // 获取项目标签
            List<GitlabProjectLabelEntity> labels = gitlabProjectLabelEntityRepository.findByProjectIdAndDelFlag(
                            project.getId(), CommonEnum.NORMAL.getCode());

            List<LabelInfoVo> labelInfoVos = new ArrayList<>();
            for (GitlabProjectLabelEntity gitlabProjectLabelEntity : labels) {
                LabelInfoVo labelInfo = new LabelInfoVo();
                LabelEntity labelEntity = gitlabProjectLabelEntity.getLabel();
                if (labelEntity != null) {
                    labelInfo.setLabelName(labelEntity.getLabelName());
                    labelInfo.setLabelLevel(labelEntity.getLabelLevel()+"");
                    labelInfo.setIconFile(labelEntity.getIconFile());
                    labelInfoVos.add(labelInfo);
                }
            }
            projectWithLabels.setLabels(labelInfoVos);
            // Same lazy path resolution as the user listing, but done with the management client.
            projectWithLabels.setProjectPath(getProjectPath(project.getGitlabProjectId(), project.getProjectPath(), project.getId(), gitLabApi));
            resultProjects.add(projectWithLabels);
        }

        result.put("list", resultProjects);
        result.put("total", projectPage.getTotalElements());
        return result;
    }

    /**
     * Builds one JPA Specification that ANDs all predicates, then pages by createTime descending
     * using the same 1-based pageNum conversion as getUnPublishedProjects. Domain, type and
     * non-deleted rows are always required. The visibility OR is added only when userId is given,
     * so passing null lists every row of the domain and type.
     */
    private Page<GitlabProjectEntity> getProjectPage(ModelLibraryListRequest request, Integer type, Long userId, List<Long> memberProjectIds) {
        Specification<GitlabProjectEntity> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // ShiroUtils.getDomain() is read when the specification is evaluated, which
            // repository.findAll does on the calling thread.
            predicates.add(cb.equal(root.get("domainId"), ShiroUtils.getDomain()));
            predicates.add(cb.equal(root.get("projectType"), type));
            predicates.add(cb.equal(root.get("delFlag"), CommonEnum.NORMAL.getCode()));
            // 根据用户角色设置不同的查询条件
            if (userId != null) {
                // A row passes when the caller owns it, when it is public, or when its GitLab id
                // is in memberProjectIds. For example, a private row owned by someone else with
                // GitLab id 42 passes only if 42 is in the list.
                predicates.add(cb.or(
                        cb.equal(root.get("userId"), userId),
                        cb.equal(root.get("publicFlag"), ModelLibraryEnum.PUBLIC_FLAG_PUBLIC.getCode()),
                        root.get("gitlabProjectId").in(memberProjectIds)
                ));
            }

            // 通用查询条件
            if (null != request.getStatus()) {
                // Applies only when the request carries a status. The user listing always sets it
                // to enabled before calling this method.
                predicates.add(cb.equal(root.get("status"), request.getStatus()));
            }

            if (!CollectionUtils.isEmpty(request.getLabelIds())) {
                // The requested label entities are loaded inside the specification and passed to
                // cb.isMember against the project's labels collection.
                predicates.add(cb.isMember(
                        labelEntityRepository.findAll(request.getLabelIds()),
                        root.get("labels")
                ));
            }

            if (StringUtils.isNotBlank(request.getSearch())) {
                // Search is a substring LIKE on projectPath or projectOwner. The term is inserted
                // as given, so % and _ inside it act as SQL wildcards, and a row whose projectPath
                // is still null can match only through the owner.
                predicates.add(cb.or(
                        cb.like(root.get("projectPath"), "%" + request.getSearch() + "%"),
                        cb.like(root.get("projectOwner"), "%" + request.getSearch() + "%")
                ));
            }

            return cb.and(predicates.toArray(new Predicate[0]));
        };

        Pageable pageable = PageRequest.of(request.getPageNum() - 1, request.getPageSize(), Sort.Direction.DESC, "createTime");
        // The total count of the returned Page covers every row that matches the specification,
        // not only the current page.
        return repository.findAll(spec, pageable);
    }



    /**
     * The match rules live in the repository query; this method only supplies the caller's domain,
     * the type and the search text.
     */
    @Override
    public List<GitProjectIdModelNameVo> searchNameList(String search, Integer projectType) {
        return repository.searchGitlabProject(ShiroUtils.getDomain(), projectType, search);
    }

    /**
     * Plain lookup by local id with no delFlag or domain filter. It returns null when no row has
     * that id.
     */
    @Override
    public GitlabProjectEntity getProjectById(String id) {
        return repository.findOne(id);
    }


    //用户界面模型详情
    @Override
    @Transactional
    public GetGitlabProjectByIdResponse getProjectDetailByIdV2ForUser(String id, String ref) throws GitLabApiException {
        // User detail view. It loads the row and, when an enabled model-square service is keyed by
        // this local id, that service's context and release time; all other fields are filled only
        // when the row exists. Access is probed by fetching the project with the caller's own
        // token. Success unlocks role, file list, README parsing with label sync, archive flag and
        // settings. Failure falls back to reading only the README with the management client, and
        // only when the project is public or owned by the caller.
        GitlabProjectEntity project = repository.findOne(id);
        GetGitlabProjectByIdResponse result = new GetGitlabProjectByIdResponse();
        result.setProject(project);
        ModelSquareServiceEntity service = modelSquareRepository.getFirstByGitlabProjectIdAndStatusAndDelFlag(id, ModelSquareEnum.STATUS_ENABLE.getCode(), CommonEnum.NORMAL.getCode());
        if(service != null){
            result.setModelContext(service.getModelContext());
            result.setReleaseTime(service.getCreateTime());
        }
        if (project != null) {
            //获取当前用户的token
            GitlabUserEntity gitlabUser = gitlabUserService.getCurrentUser();
            GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUser.getGitlabToken());
            GitLabApi root = gitlabApiService.getGitLabApi();
            // Stays false when the caller's token cannot read the project, and that failure is
            // treated as the caller having no GitLab access.
            Boolean hasPermissions = false;

            Project gitlabProject = new Project();
            // 以当前用户身份获取项目信息
            try {
                // Any GitLabApiException here counts as no access. The empty Project above is then
                // used only if the public or owner branch below replaces it.
                gitlabProject = gitlabApiService.getProject(project.getGitlabProjectId(), gitLabApi);
                hasPermissions = true;
            } catch (GitLabApiException e) {
                //ignore 获取失败说明这个用户没有权限
            }

            List<String> labelNames = new ArrayList<>();
            if (hasPermissions) {
                //project_access_level gitlab 项目权限
                if (gitlabProject.getNamespace().getName().contains("-dataset")) {
                    try {
                        List<Member> projectAllMembers = gitlabApiService.getProjectAllMembers(project.getGitlabProjectId(), gitLabApi);
                        for (Member member : projectAllMembers) {
                            if (Objects.equals(member.getId(), gitlabUser.getGitlabUserId())) {
                                result.setProjectRole(member.getAccessLevel().name());
                                break;
                            }
                        }
                    } catch (GitLabApiException e) {
                        //ignore 数据集获取不到权限信息，说明没有
                    }
                } else {
                    Member projectMember;
                    try {
                        // Fails with an exception when the caller is not a direct member, and the
                        // role is then left unset.
                        projectMember = gitlabApiService.getProjectMember(project.getGitlabProjectId(), gitlabUser.getGitlabUserId(), gitLabApi);
                        result.setProjectRole(projectMember.getAccessLevel().name());
                    } catch (GitLabApiException e) {
                        //ignore 项目获取不到权限信息，说明没有
                    }
                }


                try {
                    //获取项目下所有文件
                    List<String> fileNames = getAllFiles(project.getGitlabProjectId(),"",ref==null?gitlabProject.getDefaultBranch():ref,gitLabApi);
                    result.setFileNames(fileNames);
                } catch (GitLabApiException e) {
                    result.setFileNames(new ArrayList<>());
                }


                try {
                    // 获取README内容
                    String readmeContent = gitlabApiService.getProjectFileContent(project.getGitlabProjectId(), "README.md",ref==null?gitlabProject.getDefaultBranch():ref, gitLabApi);
                    result.setReadmeContent(readmeContent);
                    ReadmeMetadataVo readmeMetadata = parseMarkdown(readmeContent);
                    // README中的标签同步到项目标签
                    if (readmeMetadata.getLanguage() != null) {
                        labelNames.addAll(readmeMetadata.getLanguage());
                    }
                    if (readmeMetadata.getProfessional() != null) {
                        labelNames.addAll(readmeMetadata.getProfessional());
                    }
                    // The three single-valued fields are added even when null, so labelNames is
                    // non-empty whenever a README was read. Blank and null codes are filtered out
                    // before the lookup further down.
                    labelNames.add(readmeMetadata.getLicense());
                    labelNames.add(readmeMetadata.getPipeline_tag());
                    labelNames.add(readmeMetadata.getLibrary_name());
                    // Runs inside this method's transaction, so a detail view can delete and
                    // insert label rows as a side effect of reading.
                    syncProjectLabels(project.getId(),readmeMetadata);
                } catch (GitLabApiException e) {
                    logger.error("获取README文件内容失败", e);
                    result.setReadmeContent("");
                }

                // 获取归档状态
                result.setArchiveFlag(gitlabProject.getArchived());

                // Settings are optional. Without them the pull-request and discussion flags stay
                // unset in the response.
                GitlabProjectSettingEntity setting = gitlabProjectSettingRepository.findByProjectIdAndDelFlag(project.getId(), CommonEnum.NORMAL.getCode());
                if(setting != null){
                    result.setPullRequestEnabled(setting.getPullRequestEnabled());
                    result.setDiscussEnabled(setting.getDiscussEnabled());
                }

            } else if (Objects.equals(project.getPublicFlag(), ModelLibraryEnum.PUBLIC_FLAG_PUBLIC.getCode())
                    || Objects.equals(project.getUserId(), ShiroUtils.getUserId())) {
                try {
                    gitlabProject = gitlabApiService.getProject(project.getGitlabProjectId(), root);
                    // 获取README内容
                    String readmeContent = gitlabApiService.getProjectFileContent(project.getGitlabProjectId(), "README.md", ref==null?gitlabProject.getDefaultBranch():ref,root);
                    result.setReadmeContent(readmeContent);
                } catch (GitLabApiException e) {
                    logger.error("获取README文件内容失败", e);
                    result.setReadmeContent("");
                }
            }

            try {
                // Download details always use the management client, whatever access the caller
                // has. On failure an empty fetch record with total 0 and no days is returned, so
                // the response keeps the same shape.
                ProjectFetches statistics = gitlabApiService.getStatistics(project.getGitlabProjectId(), root);
                result.setDownloadDetails(statistics.getFetches());
            } catch (GitLabApiException e) {
                ProjectFetches.Fetches fetches = new ProjectFetches.Fetches();
                fetches.setDays(new ArrayList<>());
                fetches.setTotal(0);
                result.setDownloadDetails(fetches);
            }


            result.setUserName(ShiroUtils.getUsername());
            // The response carries the caller's user name and own GitLab token alongside the
            // detail.
            result.setGitlabToken(gitlabUser.getGitlabToken());

            List<Map<String, Object>> collect = new ArrayList<>();
            List<LabelEntity> labels;
            // Labels come from the README codes when any were collected, and otherwise from the
            // stored label rows. For example, a project whose README could not be read shows its
            // saved license label.
            if(labelNames.isEmpty()){
                List<GitlabProjectLabelEntity> projectLabels = gitlabProjectLabelEntityRepository.findByProjectIdAndDelFlag(project.getId(), CommonEnum.NORMAL.getCode());
                labels = projectLabels.stream().map(GitlabProjectLabelEntity::getLabel).collect(Collectors.toList());
            }else {
                // Codes are matched against active labels by labelCode. Codes with no matching
                // label are simply absent from the result.
                labels = labelEntityRepository.findByLabelCodeInAndDelFlag(labelNames.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList()), CommonEnum.NORMAL.getCode());
            }
            if(!CollectionUtils.isEmpty(labels)){
                labels.forEach(label->{
                    Map<String, Object> map = new HashMap<>();
                    map.put("labelName",label.getLabelName());
                    map.put("iconFile",label.getIconFile());
                    collect.add(map);
                });
            }
            result.setLabels(collect);
            result.setProjectPath(getProjectPath(project.getGitlabProjectId(), project.getProjectPath(), project.getId(), root));
        }
        return result;
    }
    //运营界面模型详情
    @Override
    @Transactional
    public GetGitlabProjectByIdResponse getProjectDetailByIdV2ForMgr(String id, String ref) throws GitLabApiException {
        // Management detail view. Every call uses the management client. getProject is not caught,
        // so a project missing from GitLab makes the whole call throw. The labels shown come only
        // from README codes, so without a readable README the label list is empty.
        GitlabProjectEntity project = repository.findOne(id);
        GetGitlabProjectByIdResponse result = new GetGitlabProjectByIdResponse();
        result.setProject(project);
        ModelSquareServiceEntity service = modelSquareRepository.getFirstByGitlabProjectIdAndStatusAndDelFlag(id, ModelSquareEnum.STATUS_ENABLE.getCode(), CommonEnum.NORMAL.getCode());
        if(service != null){
            result.setModelContext(service.getModelContext());
            result.setReleaseTime(service.getCreateTime());
        }
        if (project != null) {
            //获取token
            GitLabApi gitLabApi = gitlabApiService.getGitLabApi();

            // 获取项目信息
            Project gitlabProject = gitlabApiService.getProject(project.getGitlabProjectId(), gitLabApi);

            List<String> labelNames = new ArrayList<>();
            // Same file listing as the user view, including the fallback to the default branch
            // when ref is null.
            try {
                //获取项目下所有文件
                List<String> fileNames = getAllFiles(project.getGitlabProjectId(),"",ref==null?gitlabProject.getDefaultBranch():ref,gitLabApi);
                result.setFileNames(fileNames);
            } catch (GitLabApiException e) {
                result.setFileNames(new ArrayList<>());
            }


            try {
                String readmeContent = gitlabApiService.getProjectFileContent(project.getGitlabProjectId(), "README.md",ref==null?gitlabProject.getDefaultBranch():ref, gitLabApi);
                result.setReadmeContent(readmeContent);
                ReadmeMetadataVo readmeMetadata = parseMarkdown(readmeContent);

                // README中的标签同步到项目标签
                if (readmeMetadata.getLanguage() != null) {
                    labelNames.addAll(readmeMetadata.getLanguage());
                }
                if (readmeMetadata.getProfessional() != null) {
                    labelNames.addAll(readmeMetadata.getProfessional());
                }
                labelNames.add(readmeMetadata.getLicense());
                labelNames.add(readmeMetadata.getPipeline_tag());
                labelNames.add(readmeMetadata.getLibrary_name());
                // Even a management view writes label rows, since README labels are reconciled
                // here just as in the user view.
                syncProjectLabels(project.getId(),readmeMetadata);
            } catch (GitLabApiException e) {
                logger.error("获取README文件内容失败", e);
                result.setReadmeContent("");
            }



            try {
                // Same zero-total fallback for statistics as the user view.
                ProjectFetches statistics = gitlabApiService.getStatistics(project.getGitlabProjectId(), gitLabApi);
                result.setDownloadDetails(statistics.getFetches());
            } catch (GitLabApiException e) {
                ProjectFetches.Fetches fetches = new ProjectFetches.Fetches();
                fetches.setDays(new ArrayList<>());
                fetches.setTotal(0);
                result.setDownloadDetails(fetches);
            }


            // The response names user root and carries the domain's API token from
            // FactoryCollection instead of any user token.
            result.setUserName("root");
            result.setGitlabToken(FactoryCollection.gitlabApiToken(ShiroUtils.getDomain()));

            List<Map<String, Object>> collect = new ArrayList<>();
            if(!CollectionUtils.isEmpty(labelNames)){
                // Null and blank entries added for missing single-valued fields are removed before
                // querying labels.
                List<LabelEntity> labels = labelEntityRepository.findByLabelCodeInAndDelFlag(labelNames.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList()), CommonEnum.NORMAL.getCode());
                if(!CollectionUtils.isEmpty(labels)){
                    labels.forEach(label->{
                        Map<String, Object> map = new HashMap<>();
                        map.put("labelName",label.getLabelName());
                        map.put("iconFile",label.getIconFile());
                        collect.add(map);
                    });
                }
            }
            result.setLabels(collect);
            result.setProjectPath(getProjectPath(project.getGitlabProjectId(), project.getProjectPath(), project.getId(), gitLabApi));
        }
        return result;
    }

    /**
     * 解析Markdown文件内容
     *
     * @param content Markdown内容
     * @return ReadmeMetadata对象
     */
    private ReadmeMetadataVo parseMarkdown(String content) {
        // Reads only the YAML front matter. Lines before the first --- are ignored and parsing
        // stops at the second ---. Recognised keys are language, license, pipeline_tag,
        // library_name and professional; other keys are skipped, and fields that never appear stay
        // null.
        ReadmeMetadataVo metadata = new ReadmeMetadataVo();

        if (StringUtils.isBlank(content)) {
            return metadata;
        }

        try {
            // Splits on \n only. The trim() below also removes a trailing \r left by CRLF line
            // endings.
            String[] lines = content.split("\n");
            boolean inYamlHeader = false;

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();

                // A line that trims to exactly --- opens the header the first time and ends
                // parsing the second time. For example, the lines ---, license: apache-2.0, ---
                // yield license apache-2.0.
                if (line.equals("---")) {
                    if (inYamlHeader) {
                        // 结束YAML头部解析
                        break;
                    } else {
                        // 开始YAML头部解析
                        inYamlHeader = true;
                    }
                } else if (inYamlHeader) {
                    // 解析YAML头部
                    if (line.startsWith("language:")) {
                        // 处理多行language配置
                        List<String> languages = new ArrayList<>();

                        // Without a dash on the key line, an inline value is kept and the
                        // following lines are consumed. Dash items and other non-blank lines
                        // without a colon become values, blank lines are passed over, and a line
                        // with a colon or --- ends the list. For example, language:, - zh, - en,
                        // license: x gives [zh, en] and leaves the license line to the outer loop.
                        if (!line.contains("-")) {
                            String languageStr = line.substring("language:".length()).trim();
                            if (StringUtils.isNotBlank(languageStr)) {
                                languages.add(languageStr);
                            }
                            // 查找后续的列表项
                            int j = i + 1;
                            while (j < lines.length) {
                                String nextLine = lines[j].trim();
                                if (nextLine.startsWith("-")) {
                                    languageStr = nextLine.substring(1).trim();
                                    languages.add(languageStr);
                                    // i moves to the last consumed line so the outer loop's i++
                                    // resumes right after it. Blank lines passed over are not
                                    // recorded in i, so the outer loop visits them again, which
                                    // does nothing.
                                    i = j; // 更新i以跳过已处理的行
                                    j++;
                                } else if (nextLine.contains(":") || nextLine.equals("---")) {
                                    // 遇到新属性或头部结尾，停止
                                    break;
                                } else if (StringUtils.isNotBlank(nextLine)){
                                    languages.add(nextLine);
                                    i = j; // 更新i以跳过已处理的行
                                    j++;
                                } else {
                                    j++;
                                }
                            }
                        } else {
                            // A dash on the key line itself is read as one inline item made of
                            // everything after the first dash. For example, language: - zh gives
                            // [zh].
                            String languageStr = line.substring(line.indexOf("-") + 1).trim();
                            languages.add(languageStr);
                        }

                        metadata.setLanguage(languages);
                    } else if (line.startsWith("license:")) {
                        // Single-valued keys keep the trimmed text after the key. A repeated key
                        // overwrites the earlier value.
                        String licenseStr = line.substring("license:".length()).trim();
                        metadata.setLicense(licenseStr);
                    } else if (line.startsWith("pipeline_tag:")) {
                        String pipelineTagStr = line.substring("pipeline_tag:".length()).trim();
                        metadata.setPipeline_tag(pipelineTagStr);
                    } else if (line.startsWith("library_name:")) {
                        String libraryNameStr = line.substring("library_name:".length()).trim();
                        metadata.setLibrary_name(libraryNameStr);
                    } else if (line.startsWith("professional")) {
                        // 处理多行professional配置
                        List<String> professionals = new ArrayList<>();

                        // professional follows the same list rules as language, including the
                        // inline dash form and the stop at the next key or ---.
                        if (!line.contains("-")) {
                            String languageStr = line.substring("professional:".length()).trim();
                            if (StringUtils.isNotBlank(languageStr)) {
                                professionals.add(languageStr);
                            }
                            // 查找后续的列表项
                            int j = i + 1;
                            while (j < lines.length) {
                                String nextLine = lines[j].trim();
                                if (nextLine.startsWith("-")) {
                                    languageStr = nextLine.substring(1).trim();
                                    professionals.add(languageStr);
                                    i = j; // 更新i以跳过已处理的行
                                    j++;
                                } else if (nextLine.contains(":") || nextLine.equals("---")) {
                                    // 遇到新属性或头部结尾，停止
                                    break;
                                } else if (StringUtils.isNotBlank(nextLine)){
                                    professionals.add(nextLine);
                                    i = j; // 更新i以跳过已处理的行
                                    j++;
                                } else {
                                    j++;
                                }
                            }
                        } else {
                            String professionalStr = line.substring(line.indexOf("-") + 1).trim();
                            professionals.add(professionalStr);
                        }
                        metadata.setProfessional(professionals);
                    }
                }
            }

        } catch (Exception e) {
            // Any parsing error is logged, and the metadata collected up to that point is still
            // returned.
            logger.error("解析README内容时出错", e);
        }

        return metadata;

    }


    /**
     * 获取项目文件列表
     *
     * @param request  请求参数
     * @param platform 平台标识
     * @return 文件列表
     */
    @Override
    public Map<String, Object> getProjectFileList(GetProjectFileListRequest request, String platform) throws GitLabApiException {

        // Lists one directory level at request.filePath and request.ref and adds each file's size
        // and last commit. For blobs under 1024 bytes the content is also fetched to recognise a
        // Git LFS pointer and report the real size from its size line. Directories get only their
        // tree item. The newest committedDate among the files is copied to the top level of the
        // map.
        GitlabProjectEntity gitlabProject = getProjectById(request.getProjectId());
        Map<String, Object> result = new HashMap<>();
        GitLabApi gitLabApi;
        if (platform.equals(PlatfromEnum.PLATFORM_MGR.getPlatform())) {
            gitLabApi = gitlabApiService.getGitLabApi();
        } else {
            gitLabApi = gitlabApiService.getUserGitLabApi();
        }

        List<GetProjectFileListResponse> projectFileList = new ArrayList<>();
        // The tree call passes request.getRef() unchanged, while the per-file calls below
        // substitute the domain's configured default branch when ref is null.
        List<TreeItem> tree = gitlabApiService.getTree(gitlabProject.getGitlabProjectId(), request.getFilePath(), request.getRef(), gitLabApi);
        String defaultBranch = FactoryCollection.gitlabDefaultBranch(ShiroUtils.getDomain());
        for(TreeItem treeItem:tree){
            GetProjectFileListResponse res = new GetProjectFileListResponse();
            res.setTreeItem(treeItem);

            if (treeItem.getType().equals(TreeItem.Type.BLOB)) {
                // Each blob costs two or three GitLab calls (file info, last commit, and content
                // for small files), so the cost grows with the number of files in the directory.
                RepositoryFile repositoryFile = gitlabApiService.getProjectFileInfo(gitlabProject.getGitlabProjectId(), treeItem.getPath(), request.getRef()==null?defaultBranch:request.getRef(), gitLabApi);
                res.setFileSize(String.valueOf(repositoryFile.getSize()));
                Commit commit = gitlabApiService.getProjectFileCommit(gitlabProject.getGitlabProjectId(), repositoryFile, request.getRef()==null?defaultBranch:request.getRef(), gitLabApi);
                res.setCommittedDate(commit.getCommittedDate());
                res.setCommittedId(commit.getId());
                res.setMessage(commit.getMessage());
                res.setAuthor(commit.getAuthorName());
                // LFS pointers are small text files, so only files under 1024 bytes are inspected.
                // For example, a pointer containing the line size 52428800 reports 52428800 as the
                // size and sets lfsFlag.
                if(repositoryFile.getSize()<1024){
                    String fileContent = gitlabApiService.getProjectFileContent(gitlabProject.getGitlabProjectId(), treeItem.getPath(), request.getRef()==null?defaultBranch:request.getRef(), gitLabApi);
                    if(fileContent.contains("git-lfs")){
                        String[] split = fileContent.split("\n");
                        for (String s : split) {
                            if (s.startsWith("size")) {
                                res.setFileSize(s.replace("size", "").trim());
                                res.setLfsFlag(true);
                            }
                        }
                    }
                }
            }
            // Directories are added too, but without size or commit fields.
            projectFileList.add(res);
        }
        result.put("list",projectFileList);
        

        // 将最晚提交的文件信息加入到返回内容中
        Optional<GetProjectFileListResponse> latestCommit = projectFileList.stream()
                .filter(item -> item.getCommittedDate() != null)
                .max(Comparator.comparing(GetProjectFileListResponse::getCommittedDate));
                
        // Only blobs have a committedDate, so a directory holding only subdirectories adds no
        // latest-commit keys.
        if (latestCommit.isPresent()) {
            GetProjectFileListResponse latest = latestCommit.get();
            result.put("latestCommittedDate", latest.getCommittedDate());
            result.put("latestCommittedId", latest.getCommittedId());
            result.put("author", latest.getAuthor());
            result.put("message", latest.getMessage());
        }

        return result;
    }
    
    /**
     * 获取项目分支和标签信息
     *
     * @param request  请求参数，包含项目ID
     * @return 包含分支和标签列表的响应对象
     */
    @Override
    public GetProjectBranchAndTagResponse getProjectBranchAndTag(GetProjectBranchAndTagRequest request, String platform) throws GitLabApiException {
        GitlabProjectEntity gitlabProject = getProjectById(request.getProjectId());
        GitLabApi gitLabApi;
        if (platform.equals(PlatfromEnum.PLATFORM_MGR.getPlatform())) {
            gitLabApi = gitlabApiService.getGitLabApi();
        } else {
            gitLabApi = gitlabApiService.getUserGitLabApi();
        }
        GetProjectBranchAndTagResponse res=new GetProjectBranchAndTagResponse();
        // Returns every branch and tag GitLab gives for the project with the platform-selected
        // client. Errors propagate to the caller.
        res.setBranches(gitlabApiService.getBranches(gitlabProject.getGitlabProjectId(),gitLabApi));
        res.setTags(gitlabApiService.getTags(gitlabProject.getGitlabProjectId(),gitLabApi));
        return res;
    }

    @Override
    public Branch createBranch(String projectId, String branchName, String sourceBranch) throws GitLabApiException {
        // When the project has a non-blank branch name pattern, the new name must match it as a
        // whole Java regex through String.matches. For example, pattern feature/.+ accepts
        // feature/x and rejects fix/x. Without settings or a pattern, any name is passed on to
        // GitLab and the branch is created with the caller's own client.
        GitlabProjectSettingEntity setting = gitlabProjectSettingRepository.findByProjectIdAndDelFlag(projectId, CommonEnum.NORMAL.getCode());
        if(setting != null){
            //判断分支命名规范
            if(StringUtils.isNotBlank(setting.getBranchNamePattern())){
                if(!branchName.matches(setting.getBranchNamePattern())){
                    throw new BusinessException("分支名称不符合命名规范");
                }
            }
        }
        GitLabApi gitLabApi = gitlabApiService.getUserGitLabApi();
        GitlabProjectEntity gitlabProject = getProjectById(projectId);
        return gitlabApiService.createBranch(gitlabProject.getGitlabProjectId(),branchName,sourceBranch,gitLabApi);
    }

    @Override
    public DownloadFileResponse downloadFile(String projectId, String filePath, String ref) throws GitLabApiException {
        DownloadFileResponse result = new DownloadFileResponse();
        GitlabProjectEntity gitlabProject = getProjectById(projectId);
        // Raw files are always read with the caller's own client, so the caller's GitLab access
        // decides what can be downloaded.
        GitLabApi gitLabApi = gitlabApiService.getUserGitLabApi();
        // 获取原始文件内容
        InputStream inputStream = gitlabApiService.getRawFile(gitlabProject.getGitlabProjectId(), filePath, ref, gitLabApi);
        // The file name is the text after the last /. When there is no slash, lastIndexOf returns
        // -1 and the whole path is used.
        String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
        // The stream is wrapped here, not read.
        InputStreamResource resource = new InputStreamResource(inputStream);
        // 根据文件扩展名设置Content-Type
        String contentType = "application/octet-stream";
        // The content type is chosen by a case-insensitive extension match, falling back to
        // application/octet-stream. For example, REPORT.PDF gets application/pdf.
        if (fileName.toLowerCase().endsWith(".zip")) {
            contentType = "application/zip";
        } else if (fileName.toLowerCase().endsWith(".pdf")) {
            contentType = "application/pdf";
        } else if (fileName.toLowerCase().endsWith(".txt")) {
            contentType = "text/plain";
        } else if (fileName.toLowerCase().endsWith(".json")) {
            contentType = "application/json";
        } else if (fileName.toLowerCase().endsWith(".xml")) {
            contentType = "application/xml";
        }
        result.setResource(resource);
        result.setContentType(contentType);
        result.setFileName(fileName);
        return result;
    }

    @Override
    public DownloadFileResponse downloadLfsFile(String projectId, String filePath, String ref) throws GitLabApiException {
        DownloadFileResponse result = new DownloadFileResponse();
        GitlabProjectEntity gitlabProject = getProjectById(projectId);
        //获取当前用户的token
        GitlabUserEntity gitlabUserEntityVo = gitlabUserService.getCurrentUser();
        GitLabApi gitLabApi = gitlabApiService.getGitLabApi(gitlabUserEntityVo.getGitlabToken());

        // Reads the pointer file's text at ref with the caller's own token.
        String projectFileContent = gitlabApiService.getProjectFileContent(gitlabProject.getGitlabProjectId(), filePath, ref, gitLabApi);
        String oid = "";
        if(projectFileContent.contains("git-lfs")){
            String[] split = projectFileContent.split("\n");
            for (String s : split) {
                // Takes the object id from the pointer's oid sha256: line; for example, oid
                // sha256:ab12 gives ab12.
                if (s.startsWith("oid sha256:")) {
                    oid = s.substring(s.indexOf(":")+1);
                }
            }
        }
        // 获取LFS文件内容
        InputStream inputStream = gitlabApiService.getLfsFile(gitlabProject.getHttpUrlToRepo(), oid, gitLabApi);
        String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
        InputStreamResource resource = new InputStreamResource(inputStream);
        // 根据文件扩展名设置Content-Type
        String contentType = "application/octet-stream";
        // Same extension-to-type mapping as downloadFile.
        if (fileName.toLowerCase().endsWith(".zip")) {
            contentType = "application/zip";
        } else if (fileName.toLowerCase().endsWith(".pdf")) {
            contentType = "application/pdf";
        } else if (fileName.toLowerCase().endsWith(".txt")) {
            contentType = "text/plain";
        } else if (fileName.toLowerCase().endsWith(".json")) {
            contentType = "application/json";
        } else if (fileName.toLowerCase().endsWith(".xml")) {
            contentType = "application/xml";
        }
        result.setResource(resource);
        result.setContentType(contentType);
        result.setFileName(fileName);
        return result;
    }

    @Override
    @Transactional
    public boolean updateProjectStatus(String projectId, Integer status) {
        // No save call is made. The status set on the loaded entity is written by JPA dirty
        // checking when this transaction commits, and the method returns true without other
        // checks.
        GitlabProjectEntity project = getProjectById(projectId);
        project.setStatus(status);
        return true;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean deleteProject(String projectId, String platform) throws GitLabApiException {
        // Only the management platform removes the GitLab repository, and a failed removal is
        // ignored. For every platform the local row is soft-deleted through delFlag and persisted
        // at commit by dirty checking. Label rows and settings are left as they are.
        GitlabProjectEntity gitlabProject = getProjectById(projectId);
        if (PlatfromEnum.PLATFORM_MGR.getPlatform().equals(platform)) {
            GitLabApi gitLabApi = gitlabApiService.getGitLabApi();
            try {
                gitlabApiService.deleteProject(gitlabProject.getGitlabProjectId(),gitLabApi);
            } catch (GitLabApiException e) {
                //ignore gitlab删除失败时仍标记本地项目为已删除
            }
        }
        // Runs even when the GitLab deletion threw, so the local row is always marked deleted.
        gitlabProject.setDelFlag(CommonEnum.DELETED.getCode());
        return true;
    }

    /**
     * 提交文件到项目
     */
    @Override
    public Commit commitProject(String projectId,String branch, String startBranch, String commitMessage, String filePath, String content) throws GitLabApiException {
        // Checks the target branch against the project's name pattern in the same way as
        // createBranch, then commits one file with the caller's own client, name and email.
        GitLabApi gitLabApi = gitlabApiService.getUserGitLabApi();
        GitlabProjectSettingEntity setting = gitlabProjectSettingRepository.findByProjectIdAndDelFlag(projectId, CommonEnum.NORMAL.getCode());
        if(setting != null){
            //判断分支命名规范
            if(StringUtils.isNotBlank(setting.getBranchNamePattern())){
                if(!branch.matches(setting.getBranchNamePattern())){
                    throw new BusinessException("分支名称不符合命名规范");
                }
            }
        }

        GitlabProjectEntity gitlabProject = getProjectById(projectId);
        List<String> allFiles;
        try {
            //获取项目下所有文件
            if(StringUtils.isNotBlank(startBranch)){
                allFiles = getAllFiles(gitlabProject.getGitlabProjectId(),"",startBranch,gitLabApi);
            }else{
                allFiles = getAllFiles(gitlabProject.getGitlabProjectId(),"",branch,gitLabApi);
            }
        } catch (GitLabApiException e) {
            allFiles = new ArrayList<>();
        }
        // Chooses UPDATE when filePath appears in the recursive listing of startBranch, or of
        // branch when no startBranch is given, and CREATE otherwise. filePath must have the same
        // form as the getAllFiles output, with no leading slash (for example src/a.py). A listing
        // failure falls back to CREATE.
        CommitAction.Action action = allFiles.contains(filePath) ? CommitAction.Action.UPDATE : CommitAction.Action.CREATE;
        return gitlabApiService.commit(gitlabProject.getGitlabProjectId(),branch, startBranch, commitMessage, filePath, ShiroUtils.getUsername(), ShiroUtils.getEmail(), content, action, gitLabApi);
    }

    /**
     * Depth-first walk from filePath that makes one getTree call per directory and returns blob
     * paths relative to the repository root. Joining the empty root path gives a leading slash
     * that is then stripped: README.md at the root becomes /README.md and then README.md. a.py
     * under src becomes src/a.py, because the recursion passes the directory's full path.
     */
    private List<String> getAllFiles(Long projectId,String filePath,String branch,GitLabApi gitLabApi) throws GitLabApiException {
        List<String> fileNames = new ArrayList<>();
        List<TreeItem> treeItems = gitlabApiService.getTree(projectId, filePath, branch, gitLabApi);
        for (TreeItem file: treeItems) {
            if(file.getType().equals(TreeItem.Type.TREE)){
                fileNames.addAll(getAllFiles(projectId,file.getPath(),branch,gitLabApi));
            }else{
                String fileName = String.join("/",filePath,file.getName());
                if(fileName.startsWith("/")){
                    fileName = fileName.substring(1);
                }
                fileNames.add(fileName);
            }
        }
        return fileNames;
    }

    @Override
    public Map<String, Object> getFileContent(String projectId, String filePath, String ref, String platform) throws GitLabApiException {

        // Reads one file at ref, or at the domain's configured default branch when ref is null.
        // The result adds the id, time, author name, email and message of the file's last commit.
        GitlabProjectEntity gitlabProject = getProjectById(projectId);

        GitLabApi gitLabApi;
        if (platform.equals(PlatfromEnum.PLATFORM_MGR.getPlatform())) {
            gitLabApi = gitlabApiService.getGitLabApi();
        } else {
            gitLabApi = gitlabApiService.getUserGitLabApi();
        }

        // 定义图片文件扩展名常量
        Set<String> imageExtensions = new HashSet<>(Arrays.asList(".png", ".jpg", ".jpeg", ".gif", ".bmp", ".webp", ".svg", ".ico"));

        // 2.获取项目文件内容
        RepositoryFile projectFile = gitlabApiService.getProjectFile(gitlabProject.getGitlabProjectId(), filePath, ref==null?FactoryCollection.gitlabDefaultBranch(ShiroUtils.getDomain()):ref, gitLabApi);
        // The commit shown is the one GitLab reports as last touching this file on that ref,
        // fetched by its id.
        Commit lastCommit = gitlabApiService.getCommit(gitlabProject.getGitlabProjectId(), projectFile.getLastCommitId(), gitLabApi);
        Map<String, Object> result = new HashMap<>();
        result.put("commitId", lastCommit.getId());
        result.put("commitTime",lastCommit.getCommittedDate());
        result.put("authorName",lastCommit.getAuthorName());
        result.put("authorEmail",lastCommit.getAuthorEmail());
        result.put("commitMessage",lastCommit.getMessage());

        // 检查文件是否为图片类型
        if (imageExtensions.stream().anyMatch(filePath::endsWith)) {
            result.put("content", projectFile.getContent());
        } else {
            result.put("content", SecurityUtil.decodeBase64(projectFile.getContent()));
        }

        return result;
    }

    @Override
    public Map<String, Object> getFileCommitList(String projectId, String filePath, String ref, Integer pageNum, Integer pageSize, String platform) throws GitLabApiException {
        // Fetches every commit that touches filePath on ref (or on the default branch) and pages
        // the list in memory. Null or non-positive paging values default to page 1 and size 20.
        GitlabProjectEntity gitlabProject = getProjectById(projectId);

        GitLabApi gitLabApi;
        if (platform.equals(PlatfromEnum.PLATFORM_MGR.getPlatform())) {
            gitLabApi = gitlabApiService.getGitLabApi();
        } else {
            gitLabApi = gitlabApiService.getUserGitLabApi();
        }

        // 处理分页参数
        if (pageNum == null || pageNum <= 0) {
            pageNum = 1;
        }
        if (pageSize == null || pageSize <= 0) {
            pageSize = 20;
        }

        // 获取全部commit列表（用于计算总数）
        Map<String, Object> result = new HashMap<>();
        List<Commit> commits = gitlabApiService.getFileCommits(gitlabProject.getGitlabProjectId(), filePath, ref==null?FactoryCollection.gitlabDefaultBranch(ShiroUtils.getDomain()):ref, gitLabApi);
        
        // 计算分页
        int total = commits.size();
        // With 45 commits, pageNum 3 and pageSize 20, startIndex is 40 and endIndex is 45, giving
        // five commits. pageNum 4 starts at 60, past the total, so the page is empty while total
        // stays 45.
        int startIndex = (pageNum - 1) * pageSize;
        int endIndex = Math.min(startIndex + pageSize, total);
        
        List<Commit> pageCommits = new ArrayList<>();
        if (startIndex < total) {
            // subList returns a view over the fetched list, not a copy.
            pageCommits = commits.subList(startIndex, endIndex);
        }
        
        result.put("list", pageCommits);
        result.put("total", total);
        result.put("pageNum", pageNum);
        result.put("pageSize", pageSize);
        
        return result;
    }

    @Override
    public GetFileDiffResponse getFileDiff(String projectId, String commitId, String platform) throws GitLabApiException {
        // Combines three calls for one commit: the names of the refs that contain it, its message
        // and committed time, and its diffs.
        GitlabProjectEntity gitlabProject = getProjectById(projectId);

        GitLabApi gitLabApi;
        if (platform.equals(PlatfromEnum.PLATFORM_MGR.getPlatform())) {
            gitLabApi = gitlabApiService.getGitLabApi();
        } else {
            gitLabApi = gitlabApiService.getUserGitLabApi();
        }
        GetFileDiffResponse result = new GetFileDiffResponse();
        List<CommitRef> commitRefs = gitlabApiService.getCommitRefs(gitlabProject.getGitlabProjectId(), commitId, gitLabApi);
        Commit commit = gitlabApiService.getCommit(gitlabProject.getGitlabProjectId(), commitId, gitLabApi);
        List<Diff> diffs = gitlabApiService.getDiff(gitlabProject.getGitlabProjectId(), commitId, gitLabApi);
        result.setDiffs(diffs);
        result.setBranches(commitRefs.stream().map(CommitRef::getName).collect(Collectors.toList()));
        result.setCommitMessage(commit.getMessage());
        result.setCommitTime(commit.getCommittedDate());

        return result;
    }

    @Override
    @Transactional
    public void editProjectLabel(String projectId, List<String> labelCodes) {
        // Replaces the project's label links with those for labelCodes. The project is found by
        // domain and GitLab project id among non-deleted rows, and when none is found the call
        // does nothing.
        GitlabProjectEntity project = repository.findFirstByDomainIdAndGitlabProjectIdAndDelFlag(ShiroUtils.getDomain(), projectId, CommonEnum.NORMAL.getCode());
        if (null == project) {
            return;
        }
        // Every existing link is removed first, whatever its type, including the license link
        // added at creation.
        gitlabProjectLabelEntityRepository.removeByProject(project);
        List<LabelEntity> labels = labelEntityRepository.findByLabelCodeInAndDelFlag(
                labelCodes, CommonEnum.NORMAL.getCode());

        // When no code matches an active label, the project is left with no labels at all.
        if (labels.isEmpty()) {
            return;
        }
        labels.forEach(label -> {
            // New links are saved without a type code, so the README sync, which queries by type,
            // does not see them.
            GitlabProjectLabelEntity entity = new GitlabProjectLabelEntity();
            entity.setLabel(label);
            entity.setProject(project);
            gitlabProjectLabelEntityRepository.save(entity);
        });


    }

    /**
     * 根据标签编码保存项目标签（如果不存在）
     */
    private void saveProjectLabelIfNotExists(String projectId, String labelCode, Integer labelType) {
        // Adds one link of the given type only when no active link with that code and type exists
        // and an active label has that code. Blank codes and unknown labels are skipped without
        // error.
        if (StringUtils.isBlank(labelCode)) {
            return;
        }

        Integer count = gitlabProjectLabelEntityRepository.countByProjectIdAndLabelLabelCodeAndTypeAndDelFlag(
                projectId, labelCode, labelType, CommonEnum.NORMAL.getCode());

        if (count == 0) {
            LabelEntity label = labelEntityRepository.findFirstByLabelCodeAndDelFlag(
                    labelCode, CommonEnum.NORMAL.getCode());
            if (label == null) {
                // 标签不存在时忽略
                return;
            }

            GitlabProjectLabelEntity projectWithLabelName = new GitlabProjectLabelEntity();
            // The project is re-read by local id so the link row references the managed entity.
            projectWithLabelName.setProject(repository.findOne(projectId));
            projectWithLabelName.setLabel(label);
            projectWithLabelName.setType(labelType);
            gitlabProjectLabelEntityRepository.save(projectWithLabelName);
        }
    }

    // 标签需要同步到项目中
    private void syncProjectLabels(String projectId, ReadmeMetadataVo readmeMetadata) {
        // 同步单个标签类型
        syncSingleLabel(projectId, readmeMetadata.getPipeline_tag(), ProjectLabelTypeEnums.LABEL_TYPE_PIPELINE_TAG.getCode());
        // Each call reconciles only its own type. The license link saved by createProject is
        // therefore replaced here when the README declares a different license, and removed when
        // it declares none.
        syncSingleLabel(projectId, readmeMetadata.getLibrary_name(), ProjectLabelTypeEnums.LABEL_TYPE_LIBRARY_NAME.getCode());
        syncSingleLabel(projectId, readmeMetadata.getLicense(), ProjectLabelTypeEnums.LABEL_TYPE_LICENSE.getCode());

        // 同步多个标签类型
        syncMultipleLabels(projectId, readmeMetadata.getLanguage(), ProjectLabelTypeEnums.LABEL_TYPE_LANGUAGE.getCode());
        syncMultipleLabels(projectId, readmeMetadata.getProfessional(), ProjectLabelTypeEnums.LABEL_TYPE_PROFESSIONAL.getCode());
    }


    /**
     * 同步单个标签的通用方法
     */
    private void syncSingleLabel(String projectId, String labelCode, Integer labelType) {
        // Deletes active links of this type whose code differs from labelCode and adds the code
        // when no link has it. A blank code deletes every link of the type. For example, with
        // stored license A and README license B, A is deleted and B is added through
        // saveProjectLabelIfNotExists, which skips B if no such label exists and leaves the type
        // empty.
        List<GitlabProjectLabelEntity> existingLabels = 
        gitlabProjectLabelEntityRepository.findByProjectIdAndTypeAndDelFlag(projectId, labelType, CommonEnum.NORMAL.getCode());

        if (StringUtils.isNotBlank(labelCode)) {
            // 删除不在新数据中的标签
            List<GitlabProjectLabelEntity> toDeletes = existingLabels.stream()
                    .filter(label -> !labelCode.equals(label.getLabel().getLabelCode()) && 
                                     label.getProject().getId().equals(projectId) &&
                                     label.getType().equals(labelType))
                    .collect(Collectors.toList());
            if (!toDeletes.isEmpty()) {
                // Rows are removed through the repository's delete, not by setting delFlag.
                gitlabProjectLabelEntityRepository.delete(toDeletes);
            }

            boolean exists = existingLabels.stream()
                .anyMatch(label -> labelCode.equals(label.getLabel().getLabelCode()));
            if (!exists) {
                saveProjectLabelIfNotExists(projectId, labelCode, labelType);
            }
        } else if (!existingLabels.isEmpty()) {
            // 数据为空时删除所有已存在的该类型标签
            gitlabProjectLabelEntityRepository.delete(existingLabels);
        }
    }

    /**
     * 同步多个标签的通用方法
     */
    private void syncMultipleLabels(String projectId, List<String> labelCodes, Integer labelType) {
        // Same reconciliation for list-valued types. Blank codes are dropped, links whose code is
        // not in the list are deleted, and each missing code is added. For example, stored [zh,
        // en] and README [en, fr] deletes zh, keeps en and adds fr. A null or empty list deletes
        // every link of the type, and so does a list of only blanks, since no stored code is then
        // in the filtered list.
        List<GitlabProjectLabelEntity> existingLabels = 
            gitlabProjectLabelEntityRepository.findByProjectIdAndTypeAndDelFlag(projectId, labelType, CommonEnum.NORMAL.getCode());

        if (labelCodes != null && !labelCodes.isEmpty()) {
            // 过滤掉空标签名称
            List<String> validLabelCodes = labelCodes.stream()
                    .filter(StringUtils::isNotBlank)
                    .collect(Collectors.toList());

            // 删除不在新数据中的标签
            List<GitlabProjectLabelEntity> toDeletes = existingLabels.stream()
                    .filter(label -> !validLabelCodes.contains(label.getLabel().getLabelCode()) && 
                                     label.getProject().getId().equals(projectId) &&
                                     label.getType().equals(labelType))
                    .collect(Collectors.toList());
            if (!toDeletes.isEmpty()) {
                gitlabProjectLabelEntityRepository.delete(toDeletes);
            }

            // 添加新标签
            for (String labelName : validLabelCodes) {
                // Compares against the links loaded before the deletions, so a code that is
                // already linked is never inserted twice.
                boolean exists = existingLabels.stream()
                    .anyMatch(label -> labelName.equals(label.getLabel().getLabelCode()));
                if (!exists) {
                    saveProjectLabelIfNotExists(projectId, labelName, labelType);
                }
            }
        } else if (!existingLabels.isEmpty()) {
            // 数据为空时删除所有已存在的该类型标签
            gitlabProjectLabelEntityRepository.delete(existingLabels);
        }
    }




    @Override
    public Map<String, Object> getCsvFileContent(String projectId, String ref, String filePath, String platform, Integer pageNum, Integer pageSize) throws GitLabApiException {
        // Lists every file at ref, keeps the paths ending in .csv, and parses filePath when one is
        // given, otherwise the first CSV found. The method returns null when the repository has no
        // CSV file at all, even if filePath was supplied.
        GitlabProjectEntity gitlabProject = getProjectById(projectId);
        GitLabApi gitLabApi;
        if (platform.equals(PlatfromEnum.PLATFORM_MGR.getPlatform())) {
            gitLabApi = gitlabApiService.getGitLabApi();
        } else {
            gitLabApi = gitlabApiService.getUserGitLabApi();
        }
        
        // 获取项目下的所有文件
        List<String> allFiles = getAllFiles(gitlabProject.getGitlabProjectId(), "", ref, gitLabApi);
        
        // 过滤出所有CSV文件
        List<String> csvList = allFiles.stream()
                .filter(file -> file.endsWith(".csv"))
                .collect(Collectors.toList());
        
        if (!csvList.isEmpty()) {
            // 如果有CSV文件，使用第一个文件或指定文件的内容
            String contentPath = StringUtils.isNotBlank(filePath) ? filePath : csvList.get(0);
            // The chosen path is not checked against csvList, so any file path given by the caller
            // is read and parsed as CSV.
            String csvContent = gitlabApiService.getProjectFileContent(gitlabProject.getGitlabProjectId(), contentPath, ref, gitLabApi);
            
            // 解析CSV内容
            Map<String, Object> resultMap = parseCsvToJson(csvContent, pageNum, pageSize);
            // The response echoes which file was parsed and all CSV paths, so a client can switch
            // between files.
            resultMap.put("filePath", contentPath);
            resultMap.put("csvList", csvList);
            
            return resultMap;
        }
        
        return null;
    }

    /**
     * 解析CSV内容为JSON格式
     */
    private Map<String, Object> parseCsvToJson(String csvContent, Integer pageNum, Integer pageSize) {
        // Splits lines on \n and fields on commas with no quote handling. The first line becomes
        // the headers, and one page of rows is returned, keyed by header name. Null or
        // non-positive paging values default to page 1 and size 10.
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> features = new ArrayList<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        
        // 设置默认分页参数
        if (pageNum == null || pageNum < 1) {
            pageNum = 1;
        }
        if (pageSize == null || pageSize < 1) {
            pageSize = 10;
        }
        
        // Blank content returns the same map shape with no features, no rows and total 0.
        if (csvContent == null || csvContent.trim().isEmpty()) {
            result.put("features", features);
            result.put("rows", rows);
            result.put("total", 0);
            result.put("pageNum", pageNum);
            result.put("pageSize", pageSize);
            return result;
        }
        
        String[] lines = csvContent.split("\n");
        if (lines.length == 0) {
            result.put("features", features);
            result.put("rows", rows);
            result.put("total", 0);
            result.put("pageNum", pageNum);
            result.put("pageSize", pageSize);
            return result;
        }
        
        // 解析特征（第一行作为表头）
        String[] headers = lines[0].split(",");
        // Each column starts as VARCHAR, and the numeric values found below may change that type.
        for (int i = 0; i < headers.length; i++) {
            Map<String, Object> feature = new HashMap<>();
            feature.put("feature_idx", i);
            feature.put("name", headers[i]);
            feature.put("type", "VARCHAR"); // 默认类型
            features.add(feature);
        }
        
        // 解析所有行数据
        List<Map<String, Object>> allRows = new ArrayList<>();
        // row_idx is the line position minus one, so skipped blank lines still advance it. For
        // example, a header, then a blank line, then a data line gives that data line row_idx 1.
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) {
                continue;
            }
            
            String[] values = lines[i].split(",");
            Map<String, Object> row = new HashMap<>();
            row.put("row_idx", i - 1);
            
            for (int j = 0; j < headers.length && j < values.length; j++) {
                String value = values[j].trim();
                // 尝试解析数字类型
                try {
                    // A column's type is overwritten by the latest numeric value seen, so 1 then
                    // 2.5 ends as DOUBLE and 2.5 then 3 ends as BIGINT, while text values leave it
                    // unchanged. Negative numbers and exponents do not match these patterns and
                    // stay strings. Digit strings too long for a long throw NumberFormatException
                    // and are stored as text.
                    if (value.matches("\\d+")) {
                        // 整数类型，使用长整型存储
                        long longValue = Long.parseLong(value);
                        row.put(headers[j], longValue);
                        // 更新特征类型
                        features.get(j).put("type", "BIGINT");
                    } else if (value.matches("\\d+\\.\\d+")) {
                        // 浮点数类型，使用双精度存储
                        double doubleValue = Double.parseDouble(value);
                        row.put(headers[j], doubleValue);
                        // 更新特征类型
                        features.get(j).put("type", "DOUBLE");
                    } else {
                        row.put(headers[j], value);
                    }
                } catch (NumberFormatException e) {
                    row.put(headers[j], value);
                }
            }
            allRows.add(row);
        }
        
        // 计算分页参数
        int total = allRows.size();
        // Same in-memory paging as getFileCommitList. For example, 25 rows with page 3 of size 10
        // give rows 20 to 24, and a page past the end returns the empty list created above.
        int startIndex = (pageNum - 1) * pageSize;
        int endIndex = Math.min(startIndex + pageSize, total);
        
        // 获取当前页数据
        if (startIndex < total) {
            rows = allRows.subList(startIndex, endIndex);
        }
        
        result.put("features", features);
        result.put("rows", rows);
        result.put("total", total);
        result.put("pageNum", pageNum);
        result.put("pageSize", pageSize);
        
        return result;
    }
}
