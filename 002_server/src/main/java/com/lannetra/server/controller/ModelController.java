/*
 * Serves the model-management REST endpoints: working out the next version number, listing frame
 * labels and frame images from Harbor, importing a model version from a job's output or a storage
 * path, listing candidate jobs and models, soft-deleting, renaming, annotating, describing and
 * downloading model versions. Every handler reads the current domain, user and department from
 * ShiroUtils and checks access through the caller's DepUsers membership type, where type 3 (or no
 * membership) limits a user to their own records. Imports save the ModelVersion and Model rows
 * first and start modelAsyncService.modelImport only after the transaction commits. Deletions set
 * deleted to 1 instead of removing rows and clear the matching objects in the ai-model bucket.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSON;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.HarborFrameRepoRepository;
import com.lannetra.server.dao.HarborPlatformImageLogoRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.ModelRepository;
import com.lannetra.server.dao.ModelVersionRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.ServiceDeployRecordRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.HarborFrameRepo;
import com.lannetra.server.entity.HarborPlatformImageLogo;
import com.lannetra.server.entity.HarborProject;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobStorage;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.Model;
import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.harbor.model.Project;
import com.lannetra.server.harbor.model.Repository;
import com.lannetra.server.model.request.IdRequest;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.ModelCreateRequest;
import com.lannetra.server.model.request.RJSortPageRequest;
import com.lannetra.server.model.request.RemarkUpdateRequest;
import com.lannetra.server.model.response.IdNameModel;
import com.lannetra.server.model.response.IdResponse;
import com.lannetra.server.model.response.InferenceServiceFrameListResponse;
import com.lannetra.server.model.response.JobOriginModel;
import com.lannetra.server.model.response.JobVersionModel;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.ModelModel;
import com.lannetra.server.model.response.ModelVersionModel;
import com.lannetra.server.model.response.ModelVersionResponse;
import com.lannetra.server.model.response.PackageInfoModel;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.ServiceFrameModel;
import com.lannetra.server.model.response.VersionResponse;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.ModelAsyncService;

import io.minio.Result;
import io.minio.messages.Item;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import lombok.AllArgsConstructor;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模型控制接口
 */
@Api(tags = "模型管理")
@RestController
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"modelRepository", "modelVersionRepository", "domainRepository", "userRepository",
        "orgConfigDepartmentRepository", "jobVersionRepository", "storageRepository", "depUsersRepository",
        "serviceDeployRecordRepository", "jobRepository", "harborFrameRepoRepository",
        "commonService", "harborPlatformImageLogoRepository", "messageUtil", "modelAsyncService"})))
public class ModelController {
    // All final fields without an initialiser are filled by the Lombok all-args constructor, in
    // declaration order; the ConstructorProperties list above names them in that same order, so
    // adding or moving a field means editing that list to match.
    final ModelRepository modelRepository;
    final ModelVersionRepository modelVersionRepository;
    final DomainRepository domainRepository;
    final UserRepository userRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final JobVersionRepository jobVersionRepository;
    final StorageRepository storageRepository;
    final DepUsersRepository depUsersRepository;
    final ServiceDeployRecordRepository serviceDeployRecordRepository;
    final JobRepository jobRepository;
    final HarborFrameRepoRepository harborFrameRepoRepository;
    final CommonService commonService;
    final HarborPlatformImageLogoRepository harborPlatformImageLogoRepository;
    final MessageUtil messageUtil;
    final ModelAsyncService modelAsyncService;
    // Initialised inline, so Lombok leaves it out of the generated constructor and out of the
    // ConstructorProperties names.
    private final Logger logger = LoggerFactory.getLogger(ModelController.class);

    // Proposes the next version string by adding one to the last dot-separated number of the
    // newest non-deleted version; a missing id or a model with no live versions gets 1.0.0.
    @ApiOperation("获取模型版本,新增版本时传model id")
    @Transactional
    @PutMapping("api/model/version")
    public VersionResponse getVersion(@RequestBody IdRequest dto) {
        VersionResponse res = new VersionResponse();
        if (dto.getId() != null) {
            // Newest means highest row id, not the highest version string, so saving 2.0.0 and
            // then 1.5.0 makes the next proposal 1.5.1.
            ModelVersion version = modelVersionRepository.findTopByModelIdAndDeletedOrderByIdDesc(dto.getId(), 0);
            if (version != null) {
                String[] split = version.getVersion().split("\\.");
                // Only the last segment is parsed, e.g. 1.0.9 becomes 1.0.10; a non-numeric last
                // segment such as 1.0.0-rc makes parseInt throw NumberFormatException.
                split[split.length - 1] = String.valueOf(Integer.parseInt(split[split.length - 1]) + 1);
                res.setVersion(String.join(".", split));
            } else {
                res.setVersion("1.0.0");
            }
        } else {
            res.setVersion("1.0.0");
        }
        return res;
    }

    // Builds the set of frame-type labels offered to the caller from two sources: frame repos
    // stored in the database for the domain, and image tags in the Harbor projects the user can
    // reach.
    @ApiOperation("模型类型列表-v3.4新增")
    @GetMapping("api/model/frame/types")
    @Transactional
    public ListResultResponse<IdNameModel> frameTypes() throws ApiException {
        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        ListResultResponse<IdNameModel> res = new ListResultResponse<>();
        /*harbor系统镜像*/
        List<HarborFrameRepo> sysFrames = harborFrameRepoRepository.findByDomainId(domainId);

        // The filter counts labels named active or ai-serve and requires exactly two of them; from
        // each surviving repo only labels of type 0 are emitted, keyed by their Harbor id.
        Set<IdNameModel> models = sysFrames.stream().filter(t ->t.getLabels().stream().filter(l->"active".equals(l.getName()) || "ai-serve".equals(l.getName())).count() == 2).flatMap(t -> t.getLabels().stream().filter(l->l.getType() == 0).map(s -> IdNameModel.builder().id(s.getHarborId().longValue()).name(s.getName()).build())).collect(Collectors.toSet());

        // Fetched once per call; any personal-tag label whose name is in this list is dropped from
        // the result below.
        List<String> featureLabels = commonService.getFeatureLabels(domainId);

        /*harbor个人镜像*/
        ProductsApi productsApi = FactoryCollection.harborApi(domainId);
        // Personal Harbor projects come from commonService for this domain, department and user;
        // every project costs one repository call and every repository one tag call.
        List<HarborProject> projects = commonService.harborProjects(domainId, depId, userId);
        for (HarborProject project : projects) {
            List<Repository> repositories = productsApi.repositoriesGet(project.getProjectId().intValue(), null, null, null, null, null);
            for (Repository repository : repositories) {
                // Each tag must carry the same active and ai-serve pair as above, but here labels
                // are not filtered by type; every label whose name is not in featureLabels is
                // taken with its Harbor label id.
                List<DetailedTag> tags = productsApi.repositoriesRepoNameTagsGet(repository.getName(), null);
                //tag中包含“active”，“ai-serve”
                Set<IdNameModel> idNameModels = tags.stream().filter(t ->t.getLabels().stream().filter(l->"active".equals(l.getName()) || "ai-serve".equals(l.getName())).count() == 2)
                        .flatMap(r -> r.getLabels().stream().filter(l->!featureLabels.contains(l.getName())))
                        .map(l -> IdNameModel.builder().id(l.getId().longValue()).name(l.getName()).build())
                        .collect(Collectors.toSet());
                // Personal labels are merged into the same set as the system ones, so a label
                // found in both sources is returned once.
                models.addAll(idNameModels);
            }
        }

        res.setList(models);
        return res;
    }

    // Lists image tags that carry the given frame label id, grouped by repository name: tags from
    // the Harbor project named frame_system go to frames and tags from the user's own projects go
    // to uframes.
    @ApiOperation("模型框架列表-v3.4新增")
    @Transactional
    @GetMapping("api/model/frames/{frameId}")
    public InferenceServiceFrameListResponse frames(@ApiParam("框架类型LabelId") @PathVariable("frameId") Integer frameId) throws ApiException {
        InferenceServiceFrameListResponse res = new InferenceServiceFrameListResponse();
        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();

        ProductsApi harborApi = FactoryCollection.harborApi(domainId);

        /*系统镜像*/
        List<Project> h_projects = harborApi.projectsGet("frame_system", null, null, null, null);
        // projectsGet is asked for frame_system, and the exact-name filter keeps only a project
        // with exactly that name from whatever comes back.
        Optional<Project> any = h_projects.stream().filter(p -> "frame_system".equals(p.getName())).findAny();

        // When no such project exists, frames is left unset rather than set to an empty map.
        if (any.isPresent()) {
            res.setFrames(filterFrames(frameId, harborApi, any.get().getProjectId(), domainId));
        }
        /*个人镜像*/
        List<HarborProject> projects = commonService.harborProjects(domainId, depId, userId);
        // uframes is set only when the user has at least one project; otherwise it too stays
        // unset.
        if (!CollectionUtils.isEmpty(projects)) {
            Map<String, List<ServiceFrameModel>> frames = new HashMap<>();
            for (HarborProject project : projects) {
                // All projects share one map keyed by repository name, so a repository name
                // returned by a later project replaces the earlier entry.
                frames.putAll(filterFrames(frameId, harborApi, project.getProjectId().intValue(), domainId));
            }
            res.setUframes(frames);
        }

        return res;
    }

    @NotNull
    private Map<String, List<ServiceFrameModel>> filterFrames(Integer frameId, ProductsApi harborApi, Integer project, Long domainId) throws ApiException {
        Map<String, List<ServiceFrameModel>> frames = new HashMap<>();
        List<Repository> repositories = harborApi.repositoriesGet(project, null, null, null, null, null);
        // Looked up once per project and prefixed to each stored logo path below.
        String minioUrl = FactoryCollection.minioUrl(domainId);
        for (Repository repository : repositories) {
            String repo = repository.getName();
            List<DetailedTag> tags = harborApi.repositoriesRepoNameTagsGet(repo, null);
            // Repositories with no tags, or a null tag list, add no key to the result.
            if (null == tags || tags.isEmpty()) continue;

            List<DetailedTag> repoTags = tags.stream().filter(t -> {
                List<Label> labels = t.getLabels();
                if (labels == null) {
                    return false;
                }
                // Three flags rather than a count, so duplicate labels do not matter; because of
                // the else-if chain a label named active or ai-serve is never compared with
                // frameId.
                boolean isActive = false;
                boolean isServe = false;
                boolean isFrame = false;
                for (Label label : labels) {
                    if ("active".equals(label.getName())) {
                        isActive = true;
                    } else if ("ai-serve".equals(label.getName())) {
                        isServe = true;
                    } else if (frameId.equals(label.getId())) {
                        // 框架标签id
                        isFrame = true;
                    }
                }
                // A tag with a null label list was already rejected above, so getLabels is
                // non-null for every tag used further down.
                return isActive && isServe && isFrame;
            }).collect(Collectors.toList());
            // Only repositories with at least one matching tag become keys, so every list in the
            // returned map has at least one entry.
            if (CollectionUtils.isEmpty(repoTags)) continue;

            frames.put(repo, new ArrayList<>());
            for (DetailedTag tag : repoTags) {
                ServiceFrameModel model = new ServiceFrameModel();

                model.setTag(tag.getName());
                // Architecture is the first label named gpu or x86 in label order; with neither
                // present it defaults to x86.
                Optional<Label> first = tag.getLabels().stream().filter(e -> "gpu".equals(e.getName()) || "x86".equals(e.getName())).findFirst();
                model.setArch(first.isPresent() ? first.get().getName() : "x86");

                // The lookup depends only on repository and domain, so every tag of one repository
                // gets the same logo; with no live logo row, logo stays unset.
                HarborPlatformImageLogo platformImageLogo = harborPlatformImageLogoRepository.findByRepositoryAndDomainIdAndDeleted(repo, domainId, 0);
                if (null != platformImageLogo) {
                    model.setLogo(minioUrl + platformImageLogo.getLogo());
                }
                frames.get(repo).add(model);
            }
        }
        return frames;
    }

    @ApiOperation("导入模型或新建模型版本")
    @Transactional
    @PostMapping(value = "/api/model/new")
    public IdResponse create(@RequestBody @Valid ModelCreateRequest dto, HttpServletRequest request) {
        IdResponse res = new IdResponse();
        // The request attributes set here and in later steps (resourceType, resourceName,
        // errorMessage, result) record the outcome on the request; failures set errorMessage and
        // success sets result to true.
        request.setAttribute("resourceType", 4);
        request.setAttribute("resourceName", dto.getName());
        Long domain_id = ShiroUtils.getDomain();
        // The domain must exist and not be flagged deleted, otherwise nothing else is checked.
        Domain domain = domainRepository.findByIdAndDeleted(domain_id, 0);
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
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.dep.unauthenticated"));
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        // The caller's membership row in this department; its type feeds every permission check
        // below.
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);

        Model model = null;
        if (dto.getId() != null) {
            request.setAttribute("operation", messageUtil.getMessageJson("msg.create.version"));
            model = modelRepository.findByIdAndDeleted(dto.getId(), 0);
            // Adding a version needs model:create, judged from the membership type and whether the
            // caller owns the model; when the model is not found this check is skipped and the
            // not-exist reply below is given instead.
            if (model != null && !DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(model.getUser().getId()), "model:create", depId)) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
                return res;
            }
        // 组员没有导入权限
        } else if (depUsers.getType() == 3 && !DepartmentController.isDepPermission("model:import", depId)) {
            // Reached for an import when the membership type is 3 and the department does not
            // grant model:import.
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthorized"));
            return res;
        }

        // 模型导入，还是新建模型版本；dto.id未传导入
        if (null == dto.getId()) {
            // 校验模型名称，组内模型名称不允许重复
            Integer count = modelRepository.countByNameAndDepartmentAndDeleted(dto.getName(), dep, 0);
            // Model names must be unique among the department's non-deleted models; rename applies
            // the same rule.
            if (null != count && count > 0) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.dep.resource.name.exist.error",
                        new String[]{messageUtil.getMessage("msg.type.model")}));
                // The logged message carries the resource type in both Chinese and English, while
                // the response message uses the current locale only.
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.dep.resource.name.exist.error",
                        new String[]{messageUtil.getMessageZh("msg.type.model")}, new String[]{messageUtil.getMessageEn("msg.type.model")}));
                return res;
            }
        } else {
            if (null == model) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.model.not.exist"));
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.model.not.exist"));
                return res;
            }

            // 校验模型版本是否存在
            Integer count = modelVersionRepository.countByModelAndVersionAndDeleted(model, dto.getVersion(), 0);
            // A version string may appear only once among a model's non-deleted versions.
            if (count != null && count > 0) {
                res.setMessage(messageUtil.getMessage("msg.model.version.existed"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.model.version.existed"));
                return res;
            }
        }

        JobVersion jobVersion = null;
        // The user-given model path is used unless a job version is named, in which case that job
        // version's output path replaces it.
        String storagePath = dto.getModelPath();
        if (dto.getJobVersionId() != null) {
            jobVersion = jobVersionRepository.getByIdAndDeleted(dto.getJobVersionId(), 0);
            if (jobVersion == null) {
                res.setMessage(messageUtil.getMessage("msg.job.version.not.exist"));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.job.version.not.exist"));
                return res;
            }
            storagePath = jobVersion.getOutput();
        }

        String path = storagePath;
        Storage storage = null;
        // A path with :/ has the form storageId:path, e.g. 7:/a/b/out gives storage 7 and path
        // /a/b/out; only the second colon-separated piece is kept, so a path containing a further
        // colon is cut there.
        if (storagePath.contains(":/")) {
            // 20522:/17361999/mnist/src/minist-out..
            String[] split = storagePath.split(":");
            storage = storageRepository.findByIdAndDeleted(Long.parseLong(split[0]), 0);
            path = split[1];
        } else {
            // 17361999/mnist/src/mnist/
            String[] split = storagePath.replace("/ai/", "").split("/");
            // Without a storage id, the owning storage is matched from the job version's storages,
            // so this branch needs a job version; the loop does not stop at the first match, so
            // the last matching storage wins.
            List<JobStorage> storages = jobVersion.getStorages();
            for (JobStorage js : storages) {
                if (js.getStorage().getGuid().contains(split[0]) || storagePath.startsWith(js.getPath())) {
                    storage = js.getStorage();
                }
            }
        }

        if (storage == null) {
            res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.storage.not.exist"));
            return res;
        }

        // dto.id holds the model id, so the id is cleared after mapping, whatever the mapper
        // copied, which makes save insert a new version row.
        ModelVersion version = BeanMapper.map(dto, ModelVersion.class);
        version.setId(null);
        version.setDeleted(0);
        version.setStatus(0);
        // Precision is stored under the entity's _precision property, which a plain field copy by
        // name would not fill.
        version.set_precision(dto.getPrecision());
        version.setJobVersion(jobVersion);
        if (dto.getTags() != null) {
            // Tags are kept as one JSON string; with no tags the column keeps whatever the mapper
            // left.
            version.setTags(JSON.toJSONString(dto.getTags()));
        }
        // The version is saved before the model exists; the link to the model is filled in below
        // on the same managed entity and written at commit.
        modelVersionRepository.save(version);

        if (null == model) {
            model = new Model();
            model.setName(dto.getName());
            model.setDomain(domain);
            model.setDepartment(dep);
            model.setUser(user);
            model.setDeleted(0);
            // The sequence is the last 12 characters of a random UUID string (characters 24 to 35
            // of 36) and becomes a segment of the object storage path.
            model.setSequence(UUID.randomUUID().toString().substring(24));
            modelRepository.save(model);
        }

        // 设置当前版本为最新版本
        model.setCurrent(version);
        // These changes, and setCurrent just above, are made to managed entities, so they reach
        // the database at commit without another save call.
        version.setModel(model);
        // The object path has the form ai-model/<username>/<sequence>/<version>/0001/; version
        // delete and download both split this exact layout.
        version.setObsPath("ai-model/" + user.getUsername() + "/" + model.getSequence() + "/" + version.getVersion() + "/0001/");
        // Effectively final copies, needed because the anonymous class below captures them.
        Storage finalStorage = storage;
        String finalPath = path;
        // Runs the asynchronous import only after commit, so it sees the committed rows and the
        // generated version id; if the transaction rolls back, no import is started.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCommit() {
                modelAsyncService.modelImport(version.getId(), finalStorage, finalPath, domain_id);
            }
        });

        request.setAttribute("result", "true");
        // The response id is the new version's id, not the model's.
        res.setId(version.getId());
        return res;
    }

    @ApiOperation("模型来源-模型训练")
    @Transactional
    @RequestMapping(value = "/api/model/job/list", method = RequestMethod.GET)
    public ListResultResponse<JobOriginModel> listModelJob(@ApiParam("0:普通任务,1:模型微调 ") @RequestParam(value = "type", required = false, defaultValue = "0") Integer type) {
        ListResultResponse<JobOriginModel> res = new ListResultResponse<>();

        User user = userRepository.findOne(ShiroUtils.getUserId());
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(ShiroUtils.getDepartmentId());
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // A caller with no membership row is treated as type 3, the most restricted level, and
        // sees only their own jobs.
        Integer level = 3;
        if (depUsers != null) {
            level = depUsers.getType();
        }

        final Integer finalLevel = level;
        Specification<Job> spec = new Specification<Job>() {
            final List<Predicate> predicates = new ArrayList<>();

            @Override
            public Predicate toPredicate(Root<Job> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // 普通成员只能看到自己的
                if (finalLevel == 3) {
                    predicates.add(cb.equal(root.get("user").as(User.class), user));
                }
                predicates.add(cb.equal(root.get("deleted"), 0));
                predicates.add(cb.equal(root.get("department"), dep));
                predicates.add(cb.equal(root.get("domain").get("id"), ShiroUtils.getDomain()));
                // Any type other than 0 matches every non-zero job type, not one specific type.
                if (type == 0) {
                    predicates.add(cb.equal(root.get("type"), 0));
                } else {
                    predicates.add(cb.notEqual(root.get("type"), 0));
                }
                return cb.and(predicates.toArray(new Predicate[0]));
            }
        };
        List<Job> jobs = jobRepository.findAll(spec);
        if (null != jobs && jobs.size() > 0) {
            List<JobOriginModel> models = new ArrayList<>();
            JobOriginModel model;
            for (Job job : jobs) {
                model = new JobOriginModel();
                model.setId(job.getId());
                model.setName(job.getName());
                // Versions come newest first by id; a job whose versions all have another status
                // still appears, with an empty version list.
                List<JobVersion> versions = jobVersionRepository.getByJobAndDeletedOrderByIdDesc(job, 0);
                if (null != versions && versions.size() > 0) {
                    List<JobVersionModel> versionModels = new ArrayList<>();
                    for (JobVersion version : versions) {
                        if (version.getStatus() == 2) {
                            JobVersionModel versionModel = new JobVersionModel();
                            versionModel.setId(version.getId());
                            // parentVersion is the parent version's string, or null for a version
                            // with no parent.
                            versionModel.setParentVersion(version.getParent() != null ? version.getParent().getVersion() : null);

                            versionModel.setVersion(version.getVersion());
                            versionModel.setCreatedAt(version.getCreatedAt());
                            versionModel.setReplicas(version.getReplicas());
                            PricePackage pack = version.getPack();
                            // GPU type is added only when the package asks for at least one GPU.
                            PackageInfoModel packageInfoModel = BeanMapper.map(pack, PackageInfoModel.class);
                            // 提供配置gpuType
                            if (pack.getGpuNum() != null && pack.getGpuNum() > 0) {
                                packageInfoModel.setGpuType(pack.getGpu().getChargeItem());
                            }
                            versionModel.setPack(packageInfoModel);
                            versionModels.add(versionModel);
                        }
                    }
                    model.setVersions(versionModels);
                }
                models.add(model);
            }

            // Jobs are returned newest first by id, whatever order findAll produced.
            models.sort((a1, a2) -> a2.getId().compareTo(a1.getId()));
            res.setList(models);
        }

        // SC_OK is set even when no job matched and the list is left unset.
        res.setCode(Constants.SC_OK);
        return res;
    }

    @ApiOperation("获取模型列表-v3.4修改:返回参数frameId")
    @Transactional
    @RequestMapping(value = "/api/model/list", method = RequestMethod.POST)
    public ListResultResponse<ModelModel> listJob(@RequestBody @Valid RJSortPageRequest dto) {
        ListResultResponse<ModelModel> res = new ListResultResponse<>();

        User user = userRepository.findOne(ShiroUtils.getUserId());
        Long depId = ShiroUtils.getDepartmentId();
        // Without a department the response comes back with no list, page count or code.
        if (depId == null) {
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        Integer level = 3;
        if (depUsers != null) {
            level = depUsers.getType();
        }
        final Integer finalLevel = level;

        Specification<Model> spec = new Specification<Model>() {

            @Override
            public Predicate toPredicate(Root<Model> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // Predicates are built fresh on each call, so repeated toPredicate calls do not
                // pile up conditions.
                final List<Predicate> predicates = new ArrayList<>();
                // 普通成员只能看到自己的
                if (finalLevel == 3) {
                    predicates.add(cb.equal(root.get("user").as(User.class), user));
                }
                predicates.add(cb.equal(root.get("deleted"), 0));
                predicates.add(cb.equal(root.get("department"), dep));
                predicates.add(cb.equal(root.get("domain").get("id"), ShiroUtils.getDomain()));
                if (dto.getName() != null) {
                    // The name is matched as a substring with LIKE, so % and _ typed by the user
                    // act as wildcards.
                    predicates.add(cb.like(root.get("name"), "%" + dto.getName() + "%"));

                }
                if (dto.getUserId() != null) {
                    predicates.add(cb.equal(root.get("user").get("id"), dto.getUserId()));
                }

                if (null != dto.getStatus()) {
                    // The status filter applies to each model's current version only.
                    predicates.add(cb.equal(root.get("current").get("status"), dto.getStatus()));
                }
                return cb.and(predicates.toArray(new Predicate[0]));
            }
        };

        Pageable pageable;
        if (dto.getTimeSort() != null) {
            // Request pages start at 1 while PageRequest starts at 0, e.g. page 1 size 10 becomes
            // PageRequest.of(0, 10); timeSort 0 sorts by currentCreatedAt descending, any other
            // value ascending, and no timeSort sorts by currentId descending.
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.Direction.ASC, "currentCreatedAt");
        } else {
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), Sort.Direction.DESC, "currentId");
        }
        Page<Model> page = modelRepository.findAll(spec, pageable);
        if (null != page) {
            List<Model> models = page.getContent();
            res.setPages(page.getTotalPages());
            res.setSize(page.getTotalElements());
            List<ModelModel> _models = new ArrayList<>();
            ModelModel _model;
            for (Model model : models) {
                _model = new ModelModel();
                _model.setId(model.getId());
                _model.setName(model.getName());
                _model.setSequence(model.getSequence());
                _model.setUsername(model.getUser().getUsername());
                // Falls back to the username when the user has no display name.
                _model.setFullName(model.getUser().getName() == null ? model.getUser().getUsername() : model.getUser().getName());
                ModelVersion version = model.getCurrent();
                // Relies on every listed model having a current version; create sets one for each
                // model it saves.
                _model.setVid(version.getId());
                _model.setStatus(version.getStatus());
                _model.setVersion(version.getVersion());
                // Type 0 marks a version produced by a training job and 1 a version imported from
                // storage.
                _model.setType(version.getJobVersion() != null ? 0 : 1);
                _model.setRemark(version.getRemark());
                _model.setCreateAt(version.getCreatedAt());
                _model.setFrameId(version.getFrameId());
                _model.setFrame(version.getFrame());

                JobVersion jobVersion = version.getJobVersion();
                if (jobVersion != null) {
                    String msgType = "msg.job.train";
                    if (jobVersion.getJob().getType() != 0) {
                        msgType = "msg.type.tuning";
                    }
                    // Source reads as the localized job-kind label, a colon, then
                    // jobName/jobVersion; tuning jobs are those with a non-zero job type.
                    _model.setSource(messageUtil.getMessage(msgType) + ":"
                            + jobVersion.getName() + "/" + jobVersion.getVersion());
                } else {
                    if (null != version.getModelPath()) {
                        // Imported versions store modelPath as storageId:path, which becomes
                        // storageName:path; if the storage row is gone, source stays unset.
                        String[] split = version.getModelPath().split(":");
                        Storage storage = storageRepository.findOne(Long.parseLong(split[0]));
                        if (null != storage) {
                            _model.setSource(storage.getName() + ":" + split[1]);
                        }
                    }
                }

                List<ModelVersion> versions = model.getVersions();
                if (versions != null) {
                    List<ModelModel.VersionModel> versionModels = new ArrayList<>();
                    ModelModel.VersionModel versionModel;
                    for (ModelVersion modelVersion : versions) {
                        // The version list repeats the current-version mapping but skips versions
                        // flagged deleted.
                        if (modelVersion.getDeleted() != 0) continue;
                        versionModel = new ModelModel.VersionModel();
                        versionModel.setVid(modelVersion.getId());
                        versionModel.setStatus(modelVersion.getStatus());
                        versionModel.setVersion(modelVersion.getVersion());
                        versionModel.setType(modelVersion.getJobVersion() != null ? 0 : 1);
                        versionModel.setRemark(modelVersion.getRemark());
                        versionModel.setCreateAt(modelVersion.getCreatedAt());
                        versionModel.setFrameId(modelVersion.getFrameId());
                        versionModel.setFrame(modelVersion.getFrame());

                        // Reuses the outer jobVersion variable for each listed version.
                        jobVersion = modelVersion.getJobVersion();
                        if (jobVersion != null) {
                            String msgType = "msg.job.train";
                            if (jobVersion.getJob().getType() != 0) {
                                msgType = "msg.type.tuning";
                            }
                            versionModel.setSource(messageUtil.getMessage(msgType) + ":"
                                    + jobVersion.getName() + "/" + jobVersion.getVersion());
                        } else {
                            if (null != modelVersion.getModelPath()) {
                                String[] split = modelVersion.getModelPath().split(":");
                                Storage storage = storageRepository.findOne(Long.parseLong(split[0]));
                                if (null != storage) {
                                    versionModel.setSource(storage.getName() + ":" + split[1]);
                                }
                            }
                        }
                        versionModels.add(versionModel);
                    }
                    _model.setVersions(versionModels);
                }

                _models.add(_model);
            }
            res.setList(_models);
        }
        return res;
    }

    @LogAnnotation(type = 4, msgExpression = "msg.remove.version.model")
    @ApiOperation("删除模型版本")
    @Transactional
    @DeleteMapping("/api/model/version/{id}")
    public ResultResponse versionRemove(@ApiParam("模型版本id") @PathVariable("id") Long id) {
        ResultResponse res = new ResultResponse();

        ModelVersion modelVersion = modelVersionRepository.findByIdAndDeleted(id, 0);
        if (null == modelVersion) {
            throw new MessageCodeException(null, null, "msg.model.version.not.exist");
        }
        // The entity name goes on the response before any check, so error paths raised later
        // happen after it is set.
        res.setEntity(modelVersion.getName());

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            throw new MessageCodeException(modelVersion.getName(), modelVersion.getModel().getSequence(), "msg.account.dep.unauthenticated");
        }
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // Deletion needs model:delete, judged from the membership type and whether the caller owns
        // the model.
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(),
                userId.equals(modelVersion.getModel().getUser().getId()), "model:delete", depId)) {
            throw new MessageCodeException(modelVersion.getName(), modelVersion.getModel().getSequence(), "msg.account.unauthorized");
        }

        // 模型引用到模型发布时，不能删除模型版本
        Integer serviceDeployRefer = serviceDeployRecordRepository.countByModelVersionAndDeleted(modelVersion, 0);
        // A version referenced by any non-deleted deploy record cannot be removed; the exception
        // carries the model name and version for the message.
        if (serviceDeployRefer > 0) {
            String[] modelNames = {modelVersion.getName(), modelVersion.getVersion()};
            throw new MessageCodeException(modelVersion.getName(), modelVersion.getModel().getSequence(), "msg.model.remove.refer", modelNames);
        }
        // Any exception inside this block is caught and logged, so it does not roll back the
        // transaction; flags set before the failure are still committed and the method returns
        // normally.
        try {
            Model model = modelVersion.getModel();
            // Example: live versions by id are 9 and 7; deleting current 9 makes 7 current, while
            // deleting a current 7 picks 9, the other of the top two.
            if (model.getCurrent().getId().equals(modelVersion.getId())) {
                List<ModelVersion> top2 = modelVersionRepository.getTop2ByModelAndDeletedOrderByIdDesc(model, 0);

                if (top2.size() > 1) {
                    model.setCurrent(modelVersion.getId().equals(top2.get(0).getId()) ? top2.get(1) : top2.get(0));
                } else {
                    // 要删除的版本是唯一版本，模型也要删除
                    model.setDeleted(1);
                }
            }
            modelVersion.setDeleted(1);

            // Splitting ai-model/u/seq/1.0.0/0001/ gives pieces 1 to 3 as u, seq and 1.0.0, so
            // everything under u/seq/1.0.0/ is removed from the ai-model bucket, including the
            // 0001 folder.
            String[] split = modelVersion.getObsPath().split("/");
            FactoryCollection.minioRemoveObjects(ShiroUtils.getDomain(), "ai-model", split[1] + "/" + split[2] + "/" + split[3] + "/");
        } catch (Exception e) {
            logger.error("delete model [" + modelVersion.getName() + "] version [" + modelVersion.getVersion() + e.getMessage(), e);
        }
        return res;
    }

    @ApiOperation("删除模型")
    @Transactional
    @DeleteMapping("/api/model")
    public ResultResponse remove(@RequestBody @Valid IdsRequest dto, HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        request.setAttribute("resourceType", 4);
        List<Model> models = modelRepository.findByIdInAndDeleted(dto.getIds(), 0);
        // An empty list is not caught here; it runs through the loops below and still reports
        // success.
        if (null == models) {
            request.setAttribute("result", "true");
            return res;
        }
        StringBuilder resourceNames = new StringBuilder();
        for (Model model : models) {
            // Names are gathered with a leading comma that substring(1) removes, e.g. a and b give
            // ,a,b and then a,b; the attribute is overwritten on each pass, so the last value
            // lists every model.
            resourceNames.append("," + model.getName());
            request.setAttribute("resourceName", String.valueOf(resourceNames).substring(1));
        }
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.dep.unauthenticated"));
            return res;
        }
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);

        // Versions are only collected in this pass, so a permission or reference failure on any
        // model returns before any deletion has happened.
        List<ModelVersion> modelVersions = new ArrayList<>();
        for (Model model : models) {
            if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(model.getUser().getId()), "model:delete", depId)) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthorized"));
                return res;
            }
            // 模型引用到模型发布时，不能删除模型版本
            List<ModelVersion> versions = modelVersionRepository.findByModelAndDeleted(model, 0);
            for (ModelVersion version : versions) {
                Integer serviceDeployRefer = serviceDeployRecordRepository.countByModelVersionAndDeleted(version, 0);
                if (serviceDeployRefer > 0) {
                    res.setCode(Constants.SC_MSG);
                    String[] modelNames = {model.getName(), version.getVersion()};
                    res.setMessage(messageUtil.getMessage("msg.model.remove.refer", modelNames));
                    request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.model.remove.refer", modelNames));
                    return res;
                }
                modelVersions.add(version);
            }
        }

        if (!modelVersions.isEmpty()) {
            for (ModelVersion version : modelVersions) {
                // Each version is handed to modelRemove and then flagged; the owning model is
                // flagged through its versions, so a model with no live versions is not flagged
                // here.
                modelAsyncService.modelRemove(version, ShiroUtils.getDomain());
                version.setDeleted(1);
                version.getModel().setDeleted(1);
            }
        }
        request.setAttribute("result", "true");

        res.setCode(Constants.SC_OK);
        return res;
    }

    @LogAnnotation(type = 4, msgExpression = "msg.rename.model")
    @ApiOperation("模型重命名")
    @Transactional
    @PutMapping("/api/model/{id}/name/{name}")
    public ResultResponse rename(@PathVariable("id") Long id, @PathVariable("name") @ApiParam("模型新名称") String name) {
        ResultResponse res = new ResultResponse();
        Model model = modelRepository.findByIdAndDeleted(id, 0);
        if (null == model) {
            throw new MessageCodeException(null, null, "msg.model.not.exist");
        }
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            throw new MessageCodeException(model.getName(), model.getSequence(), "msg.account.unauthenticated");
        }
        Long depId = ShiroUtils.getDepartmentId();
        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(model.getUser().getId()), "model:name", depId)) {
            throw new MessageCodeException(model.getName(), model.getSequence(), "msg.account.unauthorized");
        }
        res.setEntity(model.getName());
        // 校验模型名称，组内模型名称不允许重复
        Integer count = modelRepository.countByNameAndDepartmentAndDeleted(name, model.getDepartment(), 0);
        if (null != count && count > 0) {
            throw new MessageJsonException(model.getName(), model.getSequence(), "msg.dep.resource.name.exist.error", new String[]{"msg.type.model"});
        }
        // The model is a managed entity, so the new name is written at commit without a save call.
        model.setName(name);

        return res;
    }

    @LogAnnotation(type = 4, msgExpression = "msg.update.remark")
    @ApiOperation("修改模型管理备注")
    @Transactional
    @RequestMapping(value = "/api/model/remark", method = RequestMethod.PUT)
    public ResultResponse updateRemark(@RequestBody @Valid RemarkUpdateRequest dto) {
        ResultResponse res = new ResultResponse();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            throw new MessageCodeException(null, null, "msg.account.unauthenticated");
        }
        ModelVersion version = modelVersionRepository.findByIdAndDeleted(dto.getId(), 0);
        if (null == version) {
            throw new MessageCodeException(null, null, "msg.model.version.not.exist");
        }
        if (!canView(version.getModel())) {
            throw new MessageCodeException(null, null, "msg.account.unauthorized");
        }
        res.setEntity(version.getName());
        version.setRemark(dto.getRemark());
        res.setCode(Constants.SC_OK);
        return res;
    }

    @ApiOperation("获取模型版本列表")
    @Transactional(readOnly = true)
    @GetMapping("api/model/{id}/versions")
    public ListResultResponse<ModelVersionModel> listVersion(@PathVariable("id") Long id) {
        ListResultResponse<ModelVersionModel> res = new ListResultResponse<>();
        Model _model = modelRepository.findOne(id);
        if (null != _model) {
            List<ModelVersion> versions = modelVersionRepository.getByModelAndDeletedOrderByIdDesc(_model, 0);

            ModelVersionModel model;
            List<ModelVersionModel> models = new ArrayList<>();
            for (ModelVersion version : versions) {
                model = new ModelVersionModel();
                model.setId(version.getId());
                model.setVersion(version.getVersion());
                model.setCreatedAt(version.getCreatedAt());
                models.add(model);
            }
            res.setList(models);
        }
        return res;
    }

    @ApiOperation(value = "获取模型详情", notes = "v3.6修改：返回参数storageAccessUrl为相对地址")
    @Transactional(readOnly = true)
    @GetMapping("api/model/version/{id}")
    public ModelVersionResponse model(@PathVariable("id") Long id) {

        Long domainId = ShiroUtils.getDomain();

        ModelVersion version = modelVersionRepository.findByIdAndDeleted(id, 0);
        if (null == version) {
            ModelVersionResponse res = new ModelVersionResponse();
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.model.not.exist"));
            return res;
        }

        if (!canView(version.getModel())) {
            ModelVersionResponse res = new ModelVersionResponse();
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }

        // Fields are copied from the entity first; the setters below then fill values whose names
        // differ or that come from related rows.
        ModelVersionResponse res = BeanMapper.map(version, ModelVersionResponse.class);
        Model model = version.getModel();
        res.setUsername(model.getUser().getUsername());
        res.setFullName(model.getUser().getName());
        res.setName(model.getName());
        res.setModelSequence(model.getSequence());
        res.setModelVersion(version.getVersion());
        res.setPrecision(version.get_precision());

        JobVersion jobVersion = version.getJobVersion();
        if (jobVersion != null) {
            // jobType mirrors the source wording: 0 for a job of type 0, 1 for any other job type.
            res.setJobId(version.getJobVersion().getJob().getId());
            res.setJobVersionId(version.getJobVersion().getId());
            String msgType = "msg.job.train";
            res.setJobType(0);
            if (jobVersion.getJob().getType() != 0) {
                msgType = "msg.type.tuning";
                res.setJobType(1);
            }
            // "任务:test/0001"
            res.setSource(messageUtil.getMessage(msgType) + ":"
                    + jobVersion.getName() + "/" + jobVersion.getVersion());
        } else {
            if (null != version.getModelPath()) {
                String[] split = version.getModelPath().split(":");
                Storage storage = storageRepository.findOne(Long.parseLong(split[0]));
                // For an imported version whose storage row no longer exists, the already-mapped
                // response is returned with an error code.
                if (null == storage) {
                    res.setCode(Constants.SC_MSG);
                    res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
                    return res;
                } else {
                    res.setModelPath(version.getModelPath());
                    res.setSource(storage.getName() + ":" + split[1]);
                    res.setStorage(storage.getName());
                    res.setStorageAccessPwd(EncodeUtil.rawInput(storage.getPassword()));
                    // The access URL is relative, built from the storage's web port.
                    res.setStorageAccessUrl("k8s/" + storage.getWebPort() + "/index.php?user/loginSubmit");
                }
            }
        }

        // The size is summed from every object under <username>/<sequence>/<version>/ in the
        // ai-model bucket; any storage error is logged and leaves size unset without failing the
        // request.
        if (null != version.getStatus() && version.getStatus() == 1) {
            try {
                Iterator<Result<Item>> iterator = FactoryCollection.minioClient(domainId).listObjects("ai-model",
                        model.getUser().getUsername() + "/" + model.getSequence() + "/" + version.getVersion() + "/").iterator();
                float size = 0;
                while (iterator.hasNext()) {
                    Item item = iterator.next().get();
                    size += item.objectSize();
                }
                res.setSize(SizeConverter.BTrim.convert(size));
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
            }

        }

        return res;
    }

    @ApiOperation("模型下载")
    @Transactional
    @PostMapping(value = "/api/model/version/{id}/download")
    public ResultResponse download(@ApiParam("模型版本id") @PathVariable("id") Long id,
                                   HttpServletResponse response) throws Exception {
        ResultResponse res = new ResultResponse();
        Long domainId = ShiroUtils.getDomain();
        ModelVersion version = modelVersionRepository.findByIdAndDeleted(id, 0);
        if (null == version) {
            res = new ModelVersionResponse();
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.model.not.exist"));
            return res;
        }
        if (!canView(version.getModel())) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }
        String obsPath = version.getObsPath();
        // Takes the text between the first and the last slash, e.g. ai-model/u/seq/1.0.0/0001/
        // gives u/seq/1.0.0/0001, the key prefix inside the ai-model bucket.
        String prefix = obsPath.substring(obsPath.indexOf("/") + 1, obsPath.lastIndexOf("/"));

        FactoryCollection.download(response, domainId, "ai-model", prefix);
        res.setCode(Constants.SC_OK);
        return res;
    }

    // 与模型列表相同的可见范围：同域同组，普通成员只能看到自己的
    private boolean canView(Model model) {
        // Returns false when the user, department or model is missing.
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        if (userId == null || depId == null || model == null) {
            return false;
        }
        // The model must belong to the caller's current department and domain, compared by id.
        if (!depId.equals(model.getDepartment().getId()) || !ShiroUtils.getDomain().equals(model.getDomain().getId())) {
            return false;
        }
        User user = userRepository.findOne(userId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, model.getDepartment());
        // With no membership row the caller counts as type 3; any other type sees all models in
        // the department, while type 3 sees only models it owns.
        Integer level = depUsers != null ? depUsers.getType() : 3;
        return level != 3 || userId.equals(model.getUser().getId());
    }
}
