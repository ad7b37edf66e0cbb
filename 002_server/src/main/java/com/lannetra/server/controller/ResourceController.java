/*
 * Serves the HTTP API for training environments, stored as Resource rows whose guid is also their
 * Kubernetes namespace, covering their whole life cycle plus ports, storage mounts, passwords, key
 * pairs, snapshots and image commits. Most endpoints read domain, user and department ids from
 * ShiroUtils, load the undeleted Resource, check the caller with isMemberDepPermission or
 * canManage, change the entity inside the transaction, and call the cluster and the Harbor
 * registry through FactoryCollection. Commits and snapshots run as THREAD_POOL jobs whose Future
 * is kept in FUTURE_MAP under the returned repo string, so probeImageCommit must be called
 * afterwards to finish them.
 */
package com.lannetra.server.controller;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.SerialUtils;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.ExpansionRepository;
import com.lannetra.server.dao.HarborPlatformImageLogoRepository;
import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.dao.HarborRepoTagRepository;
import com.lannetra.server.dao.HarborUserRepository;
import com.lannetra.server.dao.K8sEventRepository;
import com.lannetra.server.dao.MLabProjectRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.OperationLogRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.PortRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ResourceSnapRepository;
import com.lannetra.server.dao.StorageDeptRepository;
import com.lannetra.server.dao.StorageExpansionRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.TKeyPairRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.HarborPlatformImageLogo;
import com.lannetra.server.entity.HarborProject;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.harbor.model.Project;
import com.lannetra.server.harbor.model.Repository;
import com.lannetra.server.model.response.DistributedNodeResponse;
import com.lannetra.server.model.response.DomainResourceModel;
import com.lannetra.server.model.response.FrameworkModel;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.PackageInfoModel;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.SysConfigResponse;
import com.lannetra.server.service.AsyncPayService;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.NoticeUserService;
import com.lannetra.server.service.ResourceScheduleService;
import com.lannetra.server.service.ResourceService;
import io.kubernetes.client.custom.V1Patch;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.request.CreateResourceRequest;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.PasswordEditRequest;
import io.kubernetes.client.Exec;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1Pod;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import javax.validation.Valid;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import com.lannetra.server.entity.Payment;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.ResourceExpansion;
import com.lannetra.server.entity.ResourceSnap;
import com.lannetra.server.entity.ResourceStorage;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.StorageExpansion;
import com.lannetra.server.model.response.CephExpandModel;
import com.lannetra.server.model.response.CephModel;
import com.lannetra.server.model.response.ExpansionModel;
import com.lannetra.server.model.response.MountModel;
import com.lannetra.server.model.response.PortModel;
import com.lannetra.server.model.response.ResourceResponse;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import java.util.Date;
import org.springframework.beans.BeanUtils;
import com.lannetra.server.entity.K8sEvent;
import com.lannetra.server.model.request.RJSortPageRequest;
import com.lannetra.server.model.request.ScaleRequest;
import com.lannetra.server.model.response.ResourceModel;
import java.time.OffsetDateTime;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import com.lannetra.server.common.DateUtil;
import com.lannetra.server.model.InstantMetricModel;
import com.lannetra.server.model.request.MetricRequest;
import com.lannetra.server.model.request.ResourceSnapSelectRequest;
import com.lannetra.server.model.response.GapResponse;
import com.lannetra.server.model.response.RangeMetricModel;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import java.util.Calendar;
import java.util.Random;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.servlet.support.RequestContext;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.HarborRepoTag;
import com.lannetra.server.harbor.model.ProjectSummary;
import com.lannetra.server.model.request.ImageCreateRequest;
import com.lannetra.server.model.response.DataSetCapacityResponse;
import com.lannetra.server.model.response.ImageCommitResponse;
import com.lannetra.server.model.response.NotebookMetricResponse;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.swagger.annotations.ApiImplicitParam;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import com.lannetra.server.entity.HarborUser;
import com.lannetra.server.harbor.model.ProjectMember;
import com.lannetra.server.harbor.model.ProjectMemberEntity;
import com.lannetra.server.harbor.model.ProjectMetadata;
import com.lannetra.server.harbor.model.ProjectReq;
import com.lannetra.server.harbor.model.UserEntity;
import com.lannetra.server.model.request.ResourceSnapPageRequest;
import com.lannetra.server.model.request.ResourceSnapRequest;
import com.lannetra.server.model.request.StorageCapacityRequest;
import com.lannetra.server.model.response.ResourceSnapModel;
import com.lannetra.server.entity.MLabText;
import com.lannetra.server.entity.OperationLog;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.harbor.model.RepositoryDescription;
import com.lannetra.server.model.request.TensorboardRequest;
import com.lannetra.server.model.request.UpdateFrameworkRequest;
import com.lannetra.server.model.response.MLabInfoResponse;
import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.StorageDept;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.model.request.ResourceStorageRequest;
import com.lannetra.server.model.response.GfsModel;
import com.lannetra.server.model.response.ResourceStorageResponse;
import io.kubernetes.client.openapi.models.V1ConfigMapVolumeSource;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1EmptyDirVolumeSource;
import io.kubernetes.client.openapi.models.V1HostPathVolumeSource;
import io.kubernetes.client.openapi.models.V1KeyToPath;
import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaimVolumeSource;
import io.kubernetes.client.openapi.models.V1StatefulSet;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;
import java.util.Collection;
import com.lannetra.server.common.TimeUtil;
import com.lannetra.server.harbor.model.RetagReq;
import com.lannetra.server.entity.TKeyPair;
import com.lannetra.server.model.request.KeyPairEditRequest;
import com.lannetra.server.model.request.UpdateResourceRequest;

/**
 * All request state lives in locals; the shared pieces are the static pool, future map and date
 * format and the fixed scale-to-zero patch in array. Changes to loaded entities are mostly written
 * back when the method's transaction commits, which is why many endpoints set fields and return
 * without calling save.
 */
@Api(tags = "训练环境")
@RestController
public class ResourceController {

    /**
     * Collaborators set once by the constructor at the end of the class. pricePackageRepository
     * and packageRepository have the same repository type; create, scale and updateResource look
     * packages up through the first, getGap through the second.
     */
    final UserRepository userRepository;
    final HarborProjectRepository harborProjectRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final SystemConfigRepository systemConfigRepository;
    final ResourceRepository resourceRepository;
    final BalancesRepository balancesRepository;
    final PricePackageRepository pricePackageRepository;
    final StorageRepository storageRepository;
    final StorageDeptRepository storageDeptRepository;
    final MaterialsRepository materialsRepository; 
    final PaymentRepository paymentRepository;
    final ExpansionRepository expansionRepository;
    final PortRepository portRepository;
    final PricePackageRepository packageRepository;
    final AsyncPayService payService;
    final NoticeUserService noticeUserService;
    final DepUsersRepository depUsersRepository;
    final DomainRepository domainRepository;
    final OrganizationQuotasRepository organizationQuotasRepository;
    final PriceRepository priceRepository;
    final StorageExpansionRepository storageExpansionRepository;
    final ReferDurationRepository referDurationRepository;
    final DepQuotasRepository depQuotasRepository;
    final ResourceSnapRepository resourceSnapRepository;
    final MessageSource messageSource;
    final MLabProjectRepository mLabProjectRepository;
    final K8sEventRepository k8sEventRepository;
    final OperationLogRepository operationLogRepository;
    final ResourceService resourceService;
    final StorageServiceFactory storageServiceFactory;
    final MessageUtil messageUtil;
    final HarborRepoTagRepository harborRepoTagRepository;
    final HarborUserRepository harborUserRepository;
    final CommonService commonService;
    final HarborPlatformImageLogoRepository harborPlatformImageLogoRepository;
    final TKeyPairRepository keyPairRepository;
    final ResourceScheduleService resourceScheduleService;

    private static final Logger logger = LoggerFactory.getLogger(ResourceController.class);
    private static final String SNAP_REPO = "-snapshot";
    /**
     * Shared pattern for yyyy-MM-dd HH:mm:ss. Callers clone it before formatting, because
     * SimpleDateFormat keeps mutable state while formatting and one instance is not safe across
     * concurrent request threads.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // JSON patch that scales replicas down to zero
    V1Patch array = new V1Patch("[{\"op\": \"replace\", "
        + "\"path\": \"/spec/replicas\",\"value\": 0}]");
    /**
     * Unbounded cached pool that runs the docker commit-and-push jobs started by commitImage,
     * snapshotImage and scheduleSnapshot; each submitted job's Future is kept in FUTURE_MAP so a
     * later probe can read its result.
     */
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();
    /**
     * A concurrent map, since request threads and the scheduled snapshot job all access it.
     */
    private static final Map<String, Future<?>> FUTURE_MAP = new ConcurrentHashMap<>();

    /**
     * Returns two collections of node values, one for environments (nodes) and one for jobs
     * (nodeJobs). The edition is the first field of the decoded SYSTEM_LICENSE value and stays "1"
     * when decoding returns null. Edition "1" always yields the single value "1"; other editions
     * read the JSON map stored under NUMBER_OF_NODES_<domainId>. Either collection stays unset
     * when its config row or value is missing.
     */
    @ApiOperation("分布式节点数")
    @Transactional(readOnly = true)
    @RequestMapping(value = "/api/distributed/nodes", method = RequestMethod.GET)
    public DistributedNodeResponse nodes() {
        DistributedNodeResponse res = new DistributedNodeResponse();
        Long domainId = ShiroUtils.getDomain();
        SystemConfig system_license = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");

        String edition = "1";
        String[] info = SerialUtils.decodeLicense(system_license.getConfigValue());
        if (null != info) {
            edition = info[0];
        }

        // A one-entry map is built only to hand setNodes a Collection; the key node_1 is discarded
        // and the response holds just the value "1".
        if ("1".equals(edition)) {
            Map<String, String> configs = new HashMap<>();
            configs.put("node_1", "1");
            res.setNodes(configs.values());
        } else {
            SystemConfig packageDuration = systemConfigRepository.findByConfigName("NUMBER_OF_NODES_" + domainId);
            if (null != packageDuration && packageDuration.getConfigValue()!=null) {
                // Only the map's values reach the response: a stored value such as
                // {"a":"1","b":"2"} yields the collection "1","2" and the keys are dropped.
                Map<String,String> configs = JSON.parseObject(packageDuration.getConfigValue(), Map.class);
                res.setNodes(configs.values());
            }
        }
        // Job node values are read for every edition, including edition "1", from the separate
        // NUMBER_OF_NODES_JOB_<domainId> row.
        SystemConfig packageDuration = systemConfigRepository.findByConfigName("NUMBER_OF_NODES_JOB_" + domainId);
        if (null != packageDuration && packageDuration.getConfigValue()!=null) {
            Map<String,String> configs = JSON.parseObject(packageDuration.getConfigValue(), Map.class);
            res.setNodeJobs(configs.values());
        }
        return res;
    }


    /**
     * Renames an environment and, when it has one, its MLab project, with the new name taken from
     * the path of a GET request. A missing environment returns SC_REDIRECT with a message instead
     * of throwing, while a missing login, a failed resource:name check or a duplicate name throw
     * MessageCodeException carrying the old name and guid. The new name is stored only by setting
     * it on the loaded entities inside the transaction.
     */
    @LogAnnotation(type = 0, msgExpression = "msg.edit.name")
    @ApiOperation(value = "修改环境名称")
    @Transactional
    @GetMapping("/api/resource/{id}/{name}")
    public ResultResponse update(@PathVariable("id") Long id,
        @PathVariable("name") @ApiParam(value = "环境新名称") String name) {
        ResultResponse res = new ResultResponse();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
            return res;
        } else {
            // entity and guid are filled before setName runs, so the response reports the
            // environment under its old name.
            res.setEntity(resource.getName());
            res.setGuid(resource.getGuid());
        }
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            throw new MessageCodeException(resource.getName(),resource.getGuid(),"msg.account.unauthenticated");
        }
        Long depId = ShiroUtils.getDepartmentId();
        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        // Permission is judged on the caller's membership in the session department; the second
        // argument tells isMemberDepPermission whether the caller created this environment.
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(resource.getUser().getId()),
            "resource:name", depId)) {
            throw new MessageCodeException(resource.getName(),resource.getGuid(),"msg.account.unauthorized");
        }
        // The count covers every other undeleted environment with this name, excluding this one by
        // id, so renaming to the current name passes; create checks names only within one
        // department.
        Integer count = resourceRepository.countByNameAndDeletedAndIdNot(name, 0, resource.getId());
        if (count > 0) {
            throw new MessageCodeException(resource.getName(),resource.getGuid(),"msg.resource.name.exist");
        }
        resource.setName(name);
        MLabProject mLabProject = resource.getMLabProject();
        if (null != mLabProject) {
            mLabProject.setName(name);
        }
        return res;
    }

    /**
     * Lists the images a user can start as a framework of the given type: first the shared
     * frame_system project, then each Harbor project commonService.harborProjects returns for this
     * domain, department and user. All entries are merged and sorted by short repository name. The
     * Accept-Language choice applies to the system project only: a header starting with en picks
     * "en", anything else or no header picks "zh", and the other projects get no language.
     */
    @ApiOperation(value = "获取可用框架列表(公共、自建)-v3.4修改:增加参数frameId")
    @Transactional
    @RequestMapping(value = "api/framework/list/{type}", method = RequestMethod.GET)
    public ListResultResponse<FrameworkModel> listFramework(
            @ApiParam(value = "框架类型0:开发环境; 1:模型训练; 2:LLM; 3:TTI") @PathVariable("type") Integer type,
            HttpServletRequest request) throws ApiException {
        ListResultResponse<FrameworkModel> res = new ListResultResponse<>();
        Long domainId = ShiroUtils.getDomain();
        Long depId = ShiroUtils.getDepartmentId();
        Long userId = ShiroUtils.getUserId();
        String acceptLanguage = request.getHeader("Accept-Language");
        String language = acceptLanguage != null && acceptLanguage.startsWith("en") ? "en" : "zh";
        List<FrameworkModel> models = harborFrames(domainId, "frame_system", type, language);
        List<HarborProject> projects = commonService.harborProjects(domainId, depId, userId);
        for (HarborProject project : projects) {
            models.addAll(harborFrames(domainId, project.getProjectName(), type, null));
        }
        // Sorting after the merge interleaves system and project frameworks alphabetically;
        // FrameworkModel.type still tells them apart (0 system, 1 project).
        models.sort(Comparator.comparing(FrameworkModel::getName));
        res.setList(models);
        return res;
    }

    /**
     * Turns the tagged images of one Harbor project into FrameworkModel entries. A tag qualifies
     * only when it carries the label active and the label for the requested type (0 ai-develop, 1
     * ai-job, 2 ai-llm, 3 ai-tti). The framework label is the first tag label found in the
     * domain's frame list, taken from getJobFrames for type 1 and getFrames otherwise. An empty
     * list comes back when Harbor knows no such project; Harbor errors propagate as ApiException.
     */
    private List<FrameworkModel> harborFrames(Long domainId, String projectName, Integer type, String language) throws ApiException{
        Domain domain = domainRepository.findOne(domainId);
        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        List<Project> projects = harborApi.projectsGet(projectName, null, null, null, null);
        List<FrameworkModel> list = new ArrayList<>();
        if (null == projects || projects.isEmpty()) {
            return list;
        }
        // frameConfigs stays null except for type 1 with a non-empty LABEL_DESCRIPTION row, a JSON
        // array of objects with the keys label, code and description_<language>.
        List<JSONObject> frameConfigs = null;
        List<String> frames;
        if(type == 1){
            frames = commonService.getJobFrames(domainId);
            SystemConfig labelDescription = systemConfigRepository.findByConfigName("LABEL_DESCRIPTION");
            if (null != labelDescription && !Strings.isNullOrEmpty(labelDescription.getConfigValue())){
                frameConfigs = JSONArray.parseArray(labelDescription.getConfigValue(), JSONObject.class);
            }
        } else {
            frames = commonService.getFrames(domainId);
        }
        String minioUrl = FactoryCollection.minioUrl(domainId);
        for (Project project : projects) {
            // Only the project whose name equals projectName exactly contributes entries, whatever
            // else the name query returned.
            if (!projectName.equals(project.getName())) {
                continue;
            }
            List<Repository> repositories = harborApi.repositoriesGet(project.getProjectId(), null, null, null, null, null);
            if (null == repositories || repositories.isEmpty()) {
                continue;
            }
            for (Repository repository : repositories) {
                String repo = repository.getName();
                List<DetailedTag> tags = harborApi.repositoriesRepoNameTagsGet(repo, null);
                if (null == tags || tags.isEmpty()) {
                    continue;
                }
                // A tag passes only if both flags end up true: a tag labelled active, ai-job and
                // x86 passes for type 1 but not for type 0, and a tag without labels is dropped.
                List<DetailedTag> repoTags = tags.stream().filter(t -> {
                    List<Label> labels = t.getLabels();
                    if (labels == null) {
                        return false;
                    }
                    boolean isActive = false;
                    boolean isMatch = false;
                    for (Label label : labels) {
                        if ("active".equals(label.getName())) {
                            isActive = true;
                        } else if ((type == 0 && "ai-develop".equals(label.getName()))
                            || (type == 1 && "ai-job".equals(label.getName()))
                            || (type == 2 && "ai-llm".equals(label.getName()))
                            || (type == 3 && "ai-tti".equals(label.getName()))) {
                            isMatch = true;
                        }
                    }
                    return isActive && isMatch;
                }).collect(Collectors.toList());
                for (DetailedTag tag : repoTags) {
                    FrameworkModel model = new FrameworkModel();
                    // When no label is in the frame list, frameId, frame, description and code
                    // stay unset but the entry is still added.
                    Optional<Label> opt = tag.getLabels().stream().filter(l -> frames.contains(l.getName())).findFirst();
                    if (opt.isPresent()) {
                        Label frame = opt.get();
                        model.setFrameId(frame.getId());
                        model.setFrame(frame.getName());
                        if (null != frameConfigs) {
                            // The config entry is picked by its label field, and the description
                            // key depends on the language, so an English request for a system job
                            // framework reads description_en.
                            Optional<JSONObject> configOpt = frameConfigs.stream().filter(c -> frame.getName().equals(c.get("label"))).findFirst();
                            if (configOpt.isPresent()) {
                                JSONObject conf = configOpt.get();
                                model.setDescription(conf.getString("description_" + language));
                                model.setCode(conf.getString("code"));
                            }
                        }
                    }
                    // The short name is the part after the last slash: repository
                    // frame_system/pytorch gives pytorch.
                    model.setName(repo.substring(repo.lastIndexOf("/") + 1));
                    model.setTag(tag.getName());
                    Optional<Label> arch = tag.getLabels().stream().filter(e -> "gpu".equals(e.getName()) || "x86".equals(e.getName())).findFirst();
                    // arch is 0 when the first gpu-or-x86 label is x86, 1 when it is gpu, and 2
                    // when the tag has neither label.
                    model.setArch(arch.map(harborLabel -> "x86".equals(harborLabel.getName()) ? 0 : 1).orElse(2));
                    model.setRepository(repo);
                    model.setCreatedAt(tag.getCreated());
                    model.setRemark(repository.getDescription());
                    // type 0 marks the shared frame_system project, 1 every other project.
                    model.setType("frame_system".equals(projectName) ? 0 : 1);
                    HarborPlatformImageLogo platformImageLogo = harborPlatformImageLogoRepository.findByRepositoryAndDomainAndDeleted(repo, domain, 0);
                    if (null != platformImageLogo) {
                        // The stored logo is a path appended to the URL from
                        // FactoryCollection.minioUrl; repositories without a logo row for this
                        // domain keep logo unset.
                        model.setLogo(minioUrl + platformImageLogo.getLogo());
                    }
                    list.add(model);
                }
            }
        }
        return list;
    }

    /**
     * Lists the price packages the caller's department may buy for one product type and marks
     * whether the domain has room for each. A package must be in the department's list, in the
     * organization's list for that type, belong to this domain and have the requested type;
     * repeats are skipped. An unauthenticated caller gets SC_MSG, a caller without department an
     * empty response, and the list is sorted by id, newest first.
     */
    @ApiOperation(value = "获取套餐列表", notes = "v3.5修改，添加类型 4:标注")
    @Transactional(readOnly = true)
    @GetMapping("/api/package/{type}/list")
    public ListResultResponse<PackageInfoModel> listPackage(@ApiParam(value = "type: 1训练环境 2训练任务 3模型服务 4标注")
        @PathVariable("type") Integer type,@ApiParam("扩缩容时传递资源guid") @RequestParam(value = "guid",required = false)String guid) {
        ListResultResponse<PackageInfoModel> res = new ListResultResponse<>();
        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        if (userId == null){
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null){
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        Organization organization = dep.getOrgConfig().getOrganization();
        List<PricePackage> orgPricePackage;
        // Type 4 reads the annotation list, 3 the model list, 2 the job list, and any other type
        // falls back to the organization's environment list.
        if (type == 4){
            orgPricePackage = organization.getAnnotationPackage();
        } else if (type == 3){
            orgPricePackage =organization.getModelPricePackage();
        } else if (type == 2){
            orgPricePackage =organization.getJobPricePackage();
        } else {
            orgPricePackage =organization.getResourcePricePackage();
        }
        List<PricePackage> pricePackages = dep.getPricePackage();
        List<PricePackage> packages = new ArrayList<>();
        if (pricePackages != null && pricePackages.size() > 0) {
            for (PricePackage pack : pricePackages) {
                // A package is kept when its type and domain match, it is not already in packages,
                // and the organization's list for the type also contains it.
                if (type.equals(pack.getType()) && domainId.equals(pack.getDomain().getId()) && !packages.contains(pack) &&
                    orgPricePackage.contains(pack)) {
                    packages.add(pack);
                }
            }
        }
        if (!packages.isEmpty()) {
            // The free-capacity data is fetched only when some package survived; guid, passed when
            // resizing an existing environment, goes through unchanged to
            // commonService.domainResourceFree.
            JSONObject object = commonService.domainResourceFree(domainId,guid);
            // Each entry of resource_list carries the free cpu, memory and gpu count, the gpu
            // type, the gpu share mode and the machine kind compared below.
            List<DomainResourceModel> resourceList = (List<DomainResourceModel>) object.getObject("resource_list", ArrayList.class);
            SystemConfig resourceAudit = systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + domainId);
            boolean sysCheck = null != resourceAudit && "true".equals(resourceAudit.getConfigValue());
            List<PackageInfoModel> list = new ArrayList<>(packages.size());
            for (PricePackage pack : packages) {
                PackageInfoModel model = BeanMapper.map(pack, PackageInfoModel.class);
                // For environment packages (type 1), autoCheck is 0 when the
                // RESOURCE_AUDIT_<domainId> switch is "true" or the package itself is not
                // auto-checked; every other type reports 1 regardless.
                if (type == 1 && (sysCheck || pack.getAutoCheck() != 1)) {
                    model.setAutoCheck(0);
                } else {
                    model.setAutoCheck(1);
                }
                if (null != pack.getGpuNum() && pack.getGpuNum() > 0){
                    model.setGpuType(pack.getGpu().getChargeItem());
                }
                // available starts at 0 and becomes 1 on the first entry the package fits, which
                // also ends the loop.
                model.setAvailable(0);
                for (DomainResourceModel d : resourceList){
                    // Job packages (type 2) skip the cpu, memory and gpu-count tests. A GPU
                    // package needs the same gpu type and a share mode matching its slice: "false"
                    // needs slice 1, "true" slice above 1, "vgpu" slice 0, "mig" slice -1. A
                    // package without GPUs fits only an x86 entry. Example: 4 cpu, 16 memory, 1
                    // gpu at slice 1 fits an entry with 8 cpu, 32 memory, 2 gpus of that type and
                    // share "false".
                    if ((type == 2 || (model.getCpuNum() <= d.getCpuNum() && model.getMemoryNum() <= d.getMemoryNum())) && (
                            model.getGpuNum() != null && model.getGpuNum() > 0 ?
                                    (type == 2 || d.getGpuNum() >=  model.getGpuNum()) &&
                                    (!"false".equals(d.getGpuShare()) || model.getSlice() == 1) &&
                                    (!"true".equals(d.getGpuShare()) || model.getSlice() > 1) &&
                                    (!"vgpu".equals(d.getGpuShare()) || model.getSlice() == 0) &&
                                    (!"mig".equals(d.getGpuShare()) || model.getSlice() == -1) &&
                                    model.getGpuType().equals(d.getGpuType()) :
                                    "x86".equals(d.getMachine()))) {
                        model.setAvailable(1);
                        break;
                    }
                }
                list.add(model);
            }
            // Sorted by id descending, so the most recently added packages come first.
            list.sort(Comparator.comparing(PackageInfoModel::getId).reversed());
            res.setList(list);
        }
        return res;
    }

    /**
     * Returns the raw RESOURCE_CONFIG_<domainId> text for the client to parse; value stays unset
     * when the row or its value is missing.
     */
    @ApiOperation("套餐购买时长列表")
    @Transactional(readOnly = true)
    @RequestMapping(value = "/api/resource/package/duration", method = RequestMethod.GET)
    public SysConfigResponse getPackageDuration() {
        SysConfigResponse res = new SysConfigResponse();
        Long domainId = ShiroUtils.getDomain();
        SystemConfig packageDuration = systemConfigRepository.findByConfigName("RESOURCE_CONFIG_" + domainId);
        if (null != packageDuration && packageDuration.getConfigValue()!=null) {
            res.setValue(packageDuration.getConfigValue());
        }
        return res;
    }

    /**
     * Creates a development environment. Checks run in order: department permission, password
     * defaults and MATLAB and horovod rules, package availability, name uniqueness, then
     * organization and department quotas, block storage, image and capacity through
     * ResourceService and CommonService. The entity is assembled with balance, port, storage and
     * project data; under audit it stays at status 0 with a notice, otherwise reclaim candidates
     * are preempted and doCreate starts it. rollbackFor makes checked exceptions roll back the
     * database work too.
     */
    @LogAnnotation(type = 0, msgExpression = "msg.create.resource")
    @ApiOperation(value = "新建开发环境", notes = "v3.6修改，增加参数密钥对")
    @Transactional(rollbackFor = Exception.class)
    @PostMapping(value = "/api/resource")
    public ResultResponse create(@RequestBody @Valid
                                          CreateResourceRequest dto) throws ApiException, io.kubernetes.client.openapi.ApiException, InterruptedException {

        ResultResponse res = new ResultResponse();
        res.setEntity(dto.getName());

        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);

        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // Only members of type 3 are checked against the department's resource:create permission;
        // members of any other type skip this check.
        if (depUsers.getType().intValue() == 3) {
            if (!DepartmentController.isDepPermission("resource:create", depId)) {
                throw new MessageCodeException(dto.getName(), null, "msg.account.unauthorized");
            }
        }

        if (StringUtils.isEmpty(dto.getPassword())) {
            // An empty password becomes the first 12 hex characters of a random UUID, so every
            // environment has one.
            dto.setPassword(UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        }

        // The MATLAB rules apply when the repository name contains matlab: a password of at least
        // 6 characters without '%', and a non-empty licence.
        if (dto.getRepository().contains("matlab")) {
            if (dto.getPassword().length() < 6 || dto.getPassword().contains("%")) {
                throw new MessageCodeException(dto.getName(), null, "msg.resource.password.invalid");
            }

            if (Strings.isNullOrEmpty(dto.getLicense())) {
                throw new MessageCodeException(dto.getName(), null, "msg.resource.matlab.license.empty");
            }

        }

        // A horovod repository needs at least two replicas; replicas 1 with a horovod image is
        // rejected.
        if (dto.getReplicas() < 2 && dto.getRepository().contains("horovod")) {
            throw new MessageCodeException(dto.getName(), null, "msg.resource.horovod.replicas");
        }

        // The package must be live: status 1 and not deleted.
        PricePackage pack = pricePackageRepository.findByIdAndStatusAndDeleted(dto.getPackageId(), 1, 0);
        if (null == pack) {
            throw new MessageCodeException(dto.getName(), null, "msg.package.not.available");
        }

        // Names are unique among the department's undeleted environments only.
        Integer count = resourceRepository.countByNameAndDepartmentIdAndDeleted(dto.getName(), depId, 0);
        if (null != count && count > 0) {
            throw new MessageJsonException(dto.getName(), null,
                    "msg.dep.resource.name.exist.error", new String[]{"msg.type.resource"});
        }

        Long domain_id = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domain_id);
        Organization org = dep.getOrgConfig().getOrganization();

        // A user without a resource priority gets 0; identityDto carries it into the quota,
        // capacity and reclaim checks below.
        Integer priority = Optional.ofNullable(user.getResourcePriority()).orElse(0);
        ResourceIdentityDto identityDto = ResourceIdentityDto.builder().domain(domain).organization(org).department(dep)
                .user(user).audit(false)
                .name(dto.getName()).pack(pack).replica(dto.getReplicas())
                .priority(priority)
                .operate("create").build();
        // Each check throws to abort creation. They all read the same identityDto, which describes
        // the requested name, package, replica count, owner and organization before any Resource
        // exists.
        resourceService.checkOrgQuota(identityDto, org);
        resourceService.checkDepQuota(dto.getPackageType(), identityDto);
        resourceService.checkCephStorage(identityDto, dto.getCephStorage());
        resourceService.checkImage(identityDto, dto.getRepository(), dto.getTag(), domain.getId());
        commonService.judgeResource(identityDto);
        // judgeSysResource returns the environments to preempt when capacity has to be freed, or
        // null when none are needed; they are preempted only after the audit decision below.
        List<Resource> reclaims = resourceService.judgeSysResource(identityDto);

        // assembleResource builds the new Resource from the request and the identity; its guid
        // exists from here on and goes into the response.
        Resource resource = resourceService.assembleResource(dto, identityDto);

        resourceService.checkBalance(resource, org);
        res.setGuid(resource.getGuid());

        resourceService.checkPort(resource, dto.getPorts());

        resourceService.checkStorageMount(dto.getStorages(), resource);

        // ceph挂载
        resourceService.assembleBlockStorage(dto.getCephStorage(), resource);

        //组装子项目
        resourceService.assembleProject(resource);

        SystemConfig audit = systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + domain_id);
        // && binds before ||, so the environment waits for approval when the domain audit switch
        // is "true" or the package is not auto-checked; that path preempts nothing and starts no
        // workload.
        if ((null != audit && "true".equals(audit.getConfigValue())) || pack.getAutoCheck().intValue() != 1) {
            resource.setStatus(0);
            noticeUserService.send(0, resource.getName(), user);
            return res;
        }

        // Preemption runs before doCreate, so the capacity it frees is there when the new workload
        // is created.
        if (null != reclaims) {
            resourceService.doPreempt(reclaims, FactoryCollection.k8sFactory(domain_id));
        }

        resourceService.doCreate(resource);

        return res;
    }

    /**
     * Sets a new environment password. The entity keeps it Base64-encoded, and the running
     * environment is updated in one of two ways: MATLAB images get the plain password in the
     * PASSWORD env of deploy-resource and their pods are deleted, while other images get a bash
     * command in every pod that sets the Jupyter and root passwords and restarts the notebook.
     * Permission uses resource:password in the session department.
     */
    @LogAnnotation(type = 0, msgExpression = "msg.reset.pwd")
    @ApiOperation("重置环境密码")
    @Transactional
    @PutMapping(value = "/api/resource/{id}/password")
    public ResultResponse restPwd(
            @ApiParam("资源环境id")
            @PathVariable("id") Long id,
            @Valid @RequestBody PasswordEditRequest dto) throws Exception {
        ResultResponse res = new ResultResponse();
        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();

        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            throw new MessageCodeException(null, null, "msg.resource.not.exist");
        }
        res.setEntity(resource.getName());
        res.setGuid(resource.getGuid());

        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(
                depUsers.getType(),
                userId.equals(resource.getUser().getId()),
                "resource:password", depId)) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
        }

        String password = dto.getPassword();
        // Stored as Base64 of the UTF-8 bytes; list and reStorage turn it back with
        // EncodeUtil.rawInput.
        resource.setPassword(EncodeUtil.encodeBase64(password.getBytes(StandardCharsets.UTF_8)));

        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        // The MATLAB password rules match create: at least 6 characters and no '%'.
        if (resource.getImage().contains("matlab")) {
            if (password.length() < 6 || password.contains("%")) {
                throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.resource.password.invalid");
            }

            AppsV1Api appsV1Api = k8sFactory.appsV1Api;
            V1Deployment deployment = appsV1Api.readNamespacedDeployment("deploy-resource",
                    resource.getGuid(), null);

            if (null != deployment) {
                // Only the first container's env is edited; entries other than PASSWORD keep their
                // values.
                List<V1EnvVar> env = deployment.getSpec().getTemplate().getSpec().getContainers().get(0).getEnv();
                for (V1EnvVar var : env) {
                    if ("PASSWORD".equals(var.getName())) {
                        var.setValue(password);
                    }
                }
                appsV1Api.replaceNamespacedDeployment("deploy-resource", resource.getGuid(), deployment, null, null, null, null);
                // Status 5 is the same value reStorage sets after it rewrites the workload and
                // deletes its pods.
                resource.setStatus(5);
                // The deleted pods are recreated by their Deployment from the replaced template,
                // which now holds the new PASSWORD.
                k8sFactory.deletePods(resource.getGuid());
            }

        } else {
            List<V1Pod> podList = k8sFactory.listPods(resource.getGuid());
            if (!CollectionUtils.isEmpty(podList)) {
                // single-quote the password so the shell treats it as literal text
                String quotedPassword = "'" + password.replace("'", "'\"'\"'") + "'";
                // Example: the password it's is quoted as 'it'"'"'s', which bash reads back as
                // it's, so quotes or spaces in the password cannot split the command.
                String[] cmd = {"bash", "-c", "export JUPYTER_PWD=" + quotedPassword + " && echo root:" + quotedPassword + " | chpasswd && notebook restart"};
                Process proc = null;
                // Each pod gets its own exec; the loop waits for it to finish and destroys the
                // process before moving to the next pod.
                for (V1Pod pod : podList) {
                    try {
                        proc = new Exec(k8sFactory.client).exec(pod, cmd, false, false);
                        proc.waitFor();
                    } finally {
                        if (null != proc) {
                            proc.destroy();
                        }
                    }
                }
            }
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Turns automatic renewal on (1) or off (0) for an environment and for its newest type-0
     * material, if one exists. Values other than 0 and 1 return SC_MSG with a plain-text message
     * instead of throwing. The caller needs a department and the resource:renew permission.
     */
    @LogAnnotation(type = 0, msgExpression = "msg.renew.auto")
    @ApiOperation("开启或关闭自动续费")
    @Transactional
    @RequestMapping(value = "/api/resource/{id}/renew/{flag}", method = RequestMethod.PATCH)
    public ResultResponse renewResource(
            @ApiParam("资源环境id")
            @PathVariable("id") Long id,
            @ApiParam("0:关闭自动续费 1:开启")
            @PathVariable("flag") Integer flag) {
        ResultResponse res = new ResultResponse();

        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            throw new MessageCodeException(null, null, "msg.resource.not.exist");
        }
        res.setEntity(resource.getName());
        res.setGuid(resource.getGuid());

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.dep.unauthenticated");
        }

        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(
                depUsers.getType(),
                userId.equals(resource.getUser().getId()),
                "resource:renew", depId)) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
        }

        // The flag range check comes after the permission check, so an invalid flag from an
        // unauthorized caller is reported as unauthorized.
        if (flag != 0 && flag != 1) {
            res.setMessage("flag value [0,1]");
            res.setCode(Constants.SC_MSG);
            return res;
        } else {
            resource.setRenewal(flag);
            // Only the latest type-0 material, the one with the highest id, gets the flag.
            Materials materials = materialsRepository.findTopByResourceIdAndTypeOrderByIdDesc(resource.getId(), 0);
            resource.setRenewal(flag);
            if (null != materials) {
                materials.setRenewal(flag);
            }
        }

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Deletes a batch of environments by id. Names and guids of all found environments go into the
     * response first; then each one is permission-checked and passed to resourceService.doRemove
     * in list order, and the first failing resource:delete throws and stops the loop. Ids that are
     * unknown or already deleted are simply not returned by the lookup.
     */
    @LogAnnotation(type = 0, msgExpression = "msg.remove.resource")
    @ApiOperation("删除环境")
    @Transactional
    @RequestMapping(value = "/api/resource/remove", method = RequestMethod.DELETE)
    public ResultResponse remove(@RequestBody @Valid IdsRequest dto)
            throws Exception {
        ResultResponse res = new ResultResponse();

        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);

        List<Resource> resources = resourceRepository.findByIdInAndDeleted(dto.getIds(), 0);
        if (null == resources) {
            return res;
        }

        StringBuilder resourceNames = new StringBuilder();
        StringBuilder resourceGuids = new StringBuilder();
        for (Resource resource : resources) {
            // Each value gets a leading comma that is cut off below: names A and B build ",A,B"
            // and end up as "A,B".
            resourceNames.append(",").append(resource.getName());
            resourceGuids.append(",").append(resource.getGuid());
        }

        // With nothing found both builders are empty, so entity and guid stay unset.
        if (resourceNames.length() > 1 && resourceGuids.length() > 1) {
            res.setEntity(resourceNames.substring(1));
            res.setGuid(resourceGuids.substring(1));
        }

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            res.setMessage(this.messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);

        for (Resource resource : resources) {

            // Permission is checked per environment, because the creator flag differs between them
            // while the caller's membership type is the same.
            if (!DepartmentController.isMemberDepPermission(
                    depUsers.getType(),
                    userId.equals(resource.getUser().getId()),
                    "resource:delete", depId)) {
                throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
            }

            resourceService.doRemove(resource);
        }

        return res;
    }

	/**
	 * Builds the detail view of one environment from the database, the cluster and billing
	 * records. Access is given to the creator and to members of the environment's own department
	 * whose type is not 3. The svc-resource-master service supplies ssh, Jupyter or VNC,
	 * TensorBoard and extra ports, and the namespace supplies the pod list; a missing service is
	 * only logged. Storage mounts, block storage usage, scaling history, spend, last payment, GPU
	 * ids and the key pair name are added after that.
	 */
	@ApiOperation(value = "环境详情", notes = "v3.6修改:返回参数tensorboard为相对地址，返回密钥对名称")
	@Transactional
	@GetMapping("/api/resource/{id}")
	public ResourceResponse resource(@PathVariable("id") Long id) throws Exception {
		ResourceResponse res = new ResourceResponse();
		Long domainId = ShiroUtils.getDomain();
		//检察是否登陆
		//获取用户所在部门
		Long userId = ShiroUtils.getUserId();

		if (userId == null) {
			res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		User user = userRepository.findOne(userId);

		Long depId = ShiroUtils.getDepartmentId();
		if (depId == null) {
			res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
			res.setCode(Constants.SC_MSG);
			return res;
		}
		OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
		Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
		if (null == resource) {
			res.setCode(Constants.SC_REDIRECT);
			res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
			return res;
		}

		//获取用户申请环境所在部门的owner
		OrgConfigDepartment mmDep = resource.getDepartment();
		DepUsers depOwner = depUsersRepository.findByUserAndDepartment(user, mmDep);
		// A caller who is not a member of the environment's department is treated as type 3.
		Integer userType = 3;
		if (depOwner != null) {
			userType = depOwner.getType();
		}
		if (!(userId.equals(resource.getUser().getId())) && userType == 3) {
			res.setCode(Constants.SC_REDIRECT);
			res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
			return res;
		}

		// copyProperties fills every matching property first; the lines below overwrite the ones
		// that need conversion.
		BeanUtils.copyProperties(resource, res);
		// Status -6 is reported to clients as -9; list applies the same mapping.
		res.setStatus(res.getStatus() == -6 ? -9 : res.getStatus());
		res.setUsername(resource.getUser().getUsername());
		res.setFullName(resource.getUser().getName() == null ? resource.getUser().getUsername() : resource.getUser().getName());

		// creatorQuited is 1 when the creator is no longer a member of the session department, 0
		// otherwise.
		DepUsers depUsers = depUsersRepository.findByUserAndDepartment(resource.getUser(), dep);
		if (depUsers != null) {
			res.setCreatorQuited(0);
		} else {
			res.setCreatorQuited(1);
		}
		res.setGuid(resource.getGuid());
		PricePackage pack = resource.getPack();
		PackageInfoModel model = BeanMapper.map(pack, PackageInfoModel.class);
		if (pack.getGpuNum() != null && pack.getGpuNum() > 0) {
			model.setGpuType(pack.getGpu().getChargeItem());
		}
		res.setPack(model);
		// seq is the first 12 characters of the guid.
		res.setSeq(resource.getGuid().substring(0, 12));

		// recoverAt comes from the most recently recovered undeleted snapshot whose image is the
		// environment's current image.
		ResourceSnap snap = resourceSnapRepository.findTopByResourceAndImageAndDeletedOrderByRecoverAtDesc(resource, resource.getImage(), 0);
		if (snap != null) {
			res.setRecoverAt(snap.getRecoverAt());
		}

		res.setSnapStatus(resource.getSnapStatus());

		K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
		String address = FactoryCollection.serviceAddr(domainId);
		res.setAddress(address);



		try {
			// The service is named svc-resource-master in the namespace equal to the guid; every
			// port on it is sorted into the fields below by its name.
			V1Service service = k8sFactory.coreV1Api.readNamespacedService("svc-resource-master", resource.getGuid(), null);

			List<V1ServicePort> ports = service.getSpec().getPorts();

			List<PortModel> portModels = new ArrayList<>();
			for (V1ServicePort port : ports) {
				if ("ssh".equals(port.getName())) {
					// The ssh line joins the domain's service address and the node port: address
					// host1 and node port 30022 give ssh root@host1 -p 30022.
					res.setSsh("ssh root@" + address + " -p " + port.getNodePort());
				} else if ("jupyter".equals(port.getName())) {
					// The port named jupyter serves VNC for MATLAB images and Jupyter for all
					// others.
					if (resource.getImage().contains("matlab")) {
						res.setVnc(port.getNodePort());
					} else {
						res.setJupyter(port.getNodePort());
					}
				} else if (resource.getTensorboardState() == 1 && "tensorboard".equals(port.getName())) {
					// A tensorboard port is shown only while tensorboardState is 1, as the
					// relative path k8s/<nodePort>/; otherwise it falls through to the generic
					// port list.
					res.setTensorboard("k8s/" + port.getNodePort() + "/");
				} else {
					PortModel portModel = new PortModel();
					portModel.setPort(port.getPort());
					portModel.setName(port.getName());
					portModel.setNodePort(port.getNodePort());
					portModels.add(portModel);
				}
			}
			res.setPorts(portModels);
		} catch (io.kubernetes.client.openapi.ApiException e) {
			// A missing service or other API error leaves ssh, jupyter and ports unset rather than
			// failing the request.
			logger.info(e.getResponseBody());
		}
		res.setLogDir(resource.getLogDir());
		res.setTensorboardState(resource.getTensorboardState());

		List<V1Pod> pods = k8sFactory.listPods(resource.getGuid());
		if (null != pods && !pods.isEmpty()) {
			List<Map<String, String>> podList = new ArrayList<>();
			for (V1Pod pod : pods) {
				Map<String, String> p = new HashMap<>();
				p.put("podName", pod.getMetadata().getName());
				p.put("ip", pod.getStatus().getPodIP());
				Map<String, String> label = pod.getMetadata().getLabels();
				// Pods labelled master=true are typed master, all others node.
				if (label.containsKey("master") && "true".equals(label.get("master"))) {
					p.put("type", "master");
				} else {
					p.put("type", "node");
				}
				podList.add(p);
			}
			res.setPodList(podList);
		}


		List<ResourceStorage> storages = resource.getStorages();
		if (null != storages && storages.size() > 0) {
			List<MountModel> mountModels = new ArrayList<>(storages.size());
			CephModel cephModel = null;
			Price price = priceRepository.findByTypeAndDomainId(4, domainId);
			for (ResourceStorage storage : storages) {
				Storage s = storage.getStorage();
				// Storage type 2 is the block storage; if several were mounted only the last one
				// would remain in cephModel.
				if (s.getType() != null && s.getType() == 2) {//ceph
					cephModel = new CephModel();
					cephModel.setId(s.getId());
					cephModel.setName(s.getName());
					cephModel.setPath(storage.getPath());
					// The price shown is the domain's type-4 Price row, read once before the loop.
					cephModel.setPrice(price.getPrice());
					String volumeUsed = storageServiceFactory.getVolumeUsed(s, k8sFactory);
					// Capacity reads "used/total": used bytes from the volume, or 0 when unknown,
					// and total as GiB shifted by 30 bits, so capacity 10 gives 10737418240 bytes
					// before HumanFilesize formats both.
					cephModel.setCapacity(StringUtils.HumanFilesize(Long.parseLong(volumeUsed == null ? "0" : volumeUsed)) + "/" + StringUtils.HumanFilesize(s.getCapacity().longValue() * (1L << 30)));
					// Cost sums the type-2 payments recorded against the storage id.
					Double payment = paymentRepository.sumByResourceIdAndType(s.getId(), 2);
					cephModel.setCost(payment);

					List<StorageExpansion> expansions = s.getExpansions();
					if (null != expansions && !expansions.isEmpty()) {
						List<CephExpandModel> cephExpandModels = new ArrayList<>(expansions.size());
						for (StorageExpansion expansion : expansions) {
							CephExpandModel expandModel = new CephExpandModel();
							expandModel.setBefore(expansion.getBeforeCapacity());
							expandModel.setAfter(expansion.getAfterCapacity());
							expandModel.setState(expansion.getState());
							expandModel.setWhen(expansion.getCreatedAt());
							cephExpandModels.add(expandModel);
						}
						cephModel.setExpands(cephExpandModels);
					}

				} else {
					MountModel mountModel = new MountModel();
					mountModel.setId(s.getId());
					mountModel.setName(s.getName());
					mountModel.setPath(storage.getPath());
					// Other storages show only the first 12 characters of their guid.
					mountModel.setGuid(s.getGuid().substring(0, 12));
					mountModels.add(mountModel);
				}
			}
			res.setCephModel(cephModel);
			res.setStorages(mountModels);
		}

		List<ResourceExpansion> expansions = resource.getExpansions();
		if (null != expansions && expansions.size() > 0) {
			List<ExpansionModel> expansionModels = new ArrayList<>(expansions.size());
			for (ResourceExpansion expansion : expansions) {
				ExpansionModel eModel = new ExpansionModel();
				// Each scaling record shows the package before and after; GPU type and count are
				// filled only when that package has a GPU.
				PricePackage old = expansion.getPackOld();
				eModel.setPackageNameBefore(old.getName());
				if (null != old.getGpu()) {
					eModel.setGpuTypeBefore(old.getGpu().getChargeItem());
					eModel.setGpuBefore(old.getGpuNum());
				}
				eModel.setCpuBefore(old.getCpuNum());
				eModel.setMenBefore(old.getMemoryNum());
				eModel.setSliceBefore(old.getSlice());


				PricePackage newer = expansion.getPackNew();
				eModel.setPackageNameAfter(newer.getName());
				if (null != newer.getGpu()) {
					eModel.setGpuTypeAfter(newer.getGpu().getChargeItem());
					eModel.setGpuAfter(newer.getGpuNum());
				}
				eModel.setCpuAfter(newer.getCpuNum());
				eModel.setMenAfter(newer.getMemoryNum());
				eModel.setSliceAfter(newer.getSlice());
				// A record without status is reported as -2.
				eModel.setStatus(expansion.getStatus() == null ? -2 : expansion.getStatus());
				eModel.setUpdatedAt(expansion.getUpdatedAt());
				eModel.setRemark(expansion.getRemark());
				eModel.setInstanceBefore(expansion.getInstanceOld());
				eModel.setInstanceAfter(expansion.getInstanceNew());
				expansionModels.add(eModel);
			}

			res.setExpansions(expansionModels);
		}
		// Total spend is the sum of type-0 payments for this environment by its creator, 0.0 when
		// there are none.
		Double money = paymentRepository.sumByResourceIdAndTypeAndUser(resource.getId(), 0, resource.getUser());
		res.setMoney(null != money ? money : 0.0);

		Payment lastPay = paymentRepository.findTopByMaterialResourceIdAndTypeAndMaterialUserOrderByIdDesc(resource.getId(), 0, resource.getUser());
		if (null != lastPay) {
			res.setLatestPay(lastPay.getCreatedAt());
		}

		// lastAt is the latest cost time among the environment's type-0 materials, left unset when
		// there is none.
		Date latestCostTime = materialsRepository.getLatestCostTimeByResource(resource.getId(), 0);
		if (null != latestCostTime) {
			res.setLastAt(latestCostTime);
		}

		// GPU ids are gathered only for GPU packages, pod by pod, with a fresh pod list.
		if (pack.getGpuNum() != null && pack.getGpuNum() > 0) {
			pods = k8sFactory.listPods(resource.getGuid());
			if (null != pods && !pods.isEmpty()) {
				List<String> gpuIds = new ArrayList<>();
				for (V1Pod pod : pods) {
					String[] gpuUUIDs = k8sFactory.getPodGpuUid(resource.getGuid(), pod.getMetadata().getName());
					if (null != gpuUUIDs) {
						for (String uuid : gpuUUIDs) {
							// Ids longer than six characters are reduced to the part from index 28
							// on; shorter ones are kept whole.
							gpuIds.add(uuid.length() > 6 ? uuid.substring(28) : uuid);
						}
					}
				}
				res.setGpuIds(gpuIds);
			}
		}

		if (null != resource.getMLabProject()) {
			res.setProjectId(resource.getMLabProject().getId());
		}

		res.setImageRemoved(0);
		// An environment running a snapshot image is flagged imageRemoved = 1 once no undeleted
		// snapshot record points at that image.
		if (resource.getImage().contains("-snapshot")) {
			Integer count = resourceSnapRepository.countByResourceAndImageAndDeleted(resource, resource.getImage(), 0);
			if (count == 0) {
				res.setImageRemoved(1);
			}
		}

		if (null != resource.getTKeyPair()) {
			res.setKeyPairName(resource.getTKeyPair().getName());
		}
		return res;
	}

    /**
     * Pages through the environments of the session department and domain, with optional filters
     * on name, status, creator and single or multi-instance training. Members of type 3, and
     * callers who are not members, see only their own environments. Each row gets package and
     * cost, connection details when the environment runs (status 1), and an error message that may
     * come from the newest Kubernetes warning event and is then cached on the entity.
     */
    @ApiOperation(value = "环境列表", notes = "v3.6修改:返回参数tensorboard为相对地址")
    @Transactional
    @PostMapping("/api/resource/list")
    public ListResultResponse<ResourceModel> list(@RequestBody @Valid RJSortPageRequest dto, HttpServletRequest request) throws io.kubernetes.client.openapi.ApiException {
        ListResultResponse<ResourceModel> res = new ListResultResponse<>();

        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);

        Long depId = ShiroUtils.getDepartmentId();
        // Without a department the response is empty and carries no code.
        if (depId == null) return res;
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        Integer level = 3;
        if (depUsers != null) level = depUsers.getType();
        final Integer finalLevel = level;
        Specification<Resource> spec = new Specification<Resource>() {
            @Override
            public Predicate toPredicate(Root<Resource> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // A fresh predicate list is built on each call, since the count query calls this
                // again with its own root.
                final List<Predicate> predicates = new ArrayList<>();
                // Level 3 restricts rows to environments created by the caller.
                if (finalLevel == 3) predicates.add(cb.equal(root.get("user").as(User.class), user));
                predicates.add(cb.equal(root.get("deleted"), 0));
                predicates.add(cb.equal(root.get("department").get("id"), depId));
                predicates.add(cb.equal(root.get("domain").get("id"), domainId));
                // name is a substring match: gpu matches my-gpu-env.
                if (dto.getName() != null) predicates.add(cb.like(root.get("name"), "%" + dto.getName() + "%"));
                if (dto.getStatus() != null) predicates.add(cb.equal(root.get("status"), dto.getStatus()));
                if (dto.getUserId() != null) predicates.add(cb.equal(root.get("user").get("id"), dto.getUserId()));
                // trainType 0 selects single-instance environments (replicas = 1), any other value
                // multi-instance ones (replicas above 1).
                if (dto.getTrainType() != null) {
                    if (dto.getTrainType() == 0)
                        predicates.add(cb.equal(root.get("replicas"), 1));
                    else
                        predicates.add(cb.gt(root.get("replicas"), 1));
                }
                return cb.and(predicates.toArray(new Predicate[0]));
            }
        };

        Pageable pageable;
        if (dto.getTimeSort() != null) {
            // page is 1-based in the request and 0-based for PageRequest. timeSort 0 sorts by
            // createdAt descending and any other value ascending; without timeSort the newest id
            // comes first.
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.Direction.ASC, "createdAt");
        } else {
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), Sort.Direction.DESC, "id");
        }
        Page<Resource> page = resourceRepository.findAll(spec, pageable);
        if (null != page) {
            List<Resource> resources = page.getContent();
            res.setPages(page.getTotalPages());
            res.setSize(page.getTotalElements());
            List<ResourceModel> models = new ArrayList<>(resources.size());
            for (Resource resource : resources) {
                ResourceModel model = new ResourceModel();
                model.setId(resource.getId());
                model.setName(resource.getName());
                model.setImage(resource.getImage());
                // Status -6 is shown as -9, as in the detail view.
                model.setStatus(resource.getStatus() == -6 ? -9 : resource.getStatus());
                model.setCreatedAt(resource.getCreatedAt());
                model.setAuditedAt(resource.getAuditedAt());
                model.setPackageType(resource.getPackageType());
                model.setReclaimedAt(resource.getReclaimedAt());
                model.setStartedAt(resource.getStartedAt());
                // Unlike the detail view, seq here carries the full guid.
                model.setSeq(resource.getGuid());
                model.setRemark(resource.getRemark());
                model.setUserId(resource.getUser().getId());
                model.setUsername(resource.getUser().getUsername());
                model.setFullName(resource.getUser().getName() == null ? resource.getUser().getUsername() : resource.getUser().getName());
                model.setReplicas(resource.getReplicas());
                model.setImageRemoved(0);
                //标记环境镜像是否被删除
                if (resource.getImage().contains("-snapshot")) {
                    Integer count = resourceSnapRepository.countByResourceAndImageAndDeleted(resource, resource.getImage(), 0);
                    if (count == 0) model.setImageRemoved(1);
                }
                if (null != resource.getTKeyPair()) {
                    model.setKeyPairName(resource.getTKeyPair().getName());
                    model.setKeyPairId(resource.getTKeyPair().getId());
                }
                //判断环境创建者是否离职
                DepUsers resourceDepUser = depUsersRepository.findByUserAndDepartment(resource.getUser(), dep);
                if (resourceDepUser != null) model.setCreatorQuited(0);
                else model.setCreatorQuited(1);
                //套餐
                PricePackage pack = resource.getPack();
                PackageInfoModel PackageModel = BeanMapper.map(pack, PackageInfoModel.class);
                if (pack.getGpuNum() != null && pack.getGpuNum() > 0) PackageModel.setGpuType(pack.getGpu().getChargeItem());
                model.setPack(PackageModel);
                // Cost scales with the instance count: a package cost of 0.5 and 3 replicas give
                // 1.5.
                model.setCost(pack.getCost() * resource.getReplicas());//计费要根据实例数计算
                // lastAt is looked up only for packageType 0.
                if (resource.getPackageType() != null && resource.getPackageType() == 0) {
                    Date latestCostTime = materialsRepository.getLatestCostTimeByResource(resource.getId(), 0);
                    if (null != latestCostTime) model.setLastAt(latestCostTime);
                }
                //查询所属的工程
                if (null != resource.getMLabProject()) model.setProjectId(resource.getMLabProject().getId());
                model.setTensorboardState(resource.getTensorboardState());
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
                String address = FactoryCollection.serviceAddr(resource.getDomain().getId());
                //k8s节点ip
                if (resource.getStatus() == 1) {
                    try {
                        // Connection details and the password are filled only for running
                        // environments (status 1); all others skip the cluster call.
                        V1Service service = k8sFactory.coreV1Api.readNamespacedService("svc-resource-master", resource.getGuid(), null);
                        List<V1ServicePort> ports = service.getSpec().getPorts();
                        for (V1ServicePort port : ports) {
                            if ("ssh".equals(port.getName())) {
                                model.setSsh("ssh root@" + address + " -p " + port.getNodePort());
                            } else if ("jupyter".equals(port.getName())) {
                                if (resource.getImage().contains("matlab")) {
                                    model.setVnc(port.getNodePort());
                                } else {
                                    model.setJupyter(port.getNodePort());
                                }
                            } else if (resource.getTensorboardState() == 1 && "tensorboard".equals(port.getName())) {
                                model.setTensorboard("k8s/" + port.getNodePort() + "/");
                            }
                        }
                        // The password is decoded from its stored Base64 form, and only after the
                        // service read succeeded.
                        model.setPassword(EncodeUtil.rawInput(resource.getPassword()));
                    } catch (io.kubernetes.client.openapi.ApiException e) {
                        logger.info(e.getResponseBody());
                    }

                }
                String errorMessage = null;
                // Error text is looked for only in statuses outside 0 to 3; a stored errorMessage
                // is used as it is.
                if (resource.getStatus() != 0 && resource.getStatus() != 1 && resource.getStatus() != 2 && resource.getStatus() != 3) {
                    //获取错误消息
                    errorMessage = resource.getErrorMessage();
                    if (null == errorMessage || errorMessage.isEmpty()) {
                        // For statuses -4, -3, -2, 4, 5 and 6 with no stored message, the newest
                        // Warning event in the namespace since the environment's last update is
                        // consulted.
                        if (resource.getStatus() == -4 || resource.getStatus() == -3 || resource.getStatus() == -2 || resource.getStatus() == 4 || resource.getStatus() == 5 || resource.getStatus()== 6) {
                            Pageable eventPageable = PageRequest.of(0, 1, Sort.Direction.DESC, "id");
                            // The predicates are set on the query directly through query.where and
                            // the lambda returns null.
                            Specification<K8sEvent> eventSpec = (root, query, cb) -> {
                                List<Predicate> lstPredicates = new ArrayList<>();
                                lstPredicates.add(
                                        cb.equal(root.get("namespace"), resource.getGuid())
                                );
                                lstPredicates.add(
                                        cb.equal(root.get("type"), "Warning")
                                );
                                // lastOccurrenceTime is compared with updatedAt formatted as
                                // yyyy-MM-dd HH:mm:ss, using a clone of DATE_FORMAT for this call.
                                lstPredicates.add(
                                        cb.greaterThanOrEqualTo(root.get("lastOccurrenceTime"), ((SimpleDateFormat) DATE_FORMAT.clone()).format(resource.getUpdatedAt()))
                                );
                                Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                                query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                                return null;
                            };
                            Page<K8sEvent> eventPage = k8sEventRepository.findAll(eventSpec, eventPageable);
                            if (null != eventPage && eventPage.getContent().size() > 0) {
                                K8sEvent event = eventPage.getContent().get(0);
                                // popup caches the decision on the event: 1 means show the
                                // message, -1 means it belongs to an older pod and stays hidden,
                                // null or 0 means not decided yet.
                                if (null != event.getPopup() && event.getPopup() != 0) {
                                    if (event.getPopup() == 1) errorMessage = event.getMessage();
                                } else {
                                    List<V1Pod> v1Pods = k8sFactory.listPods(resource.getGuid());
                                    if (!v1Pods.isEmpty()) {
                                        OffsetDateTime preTime = null;
                                        String podName = null;
                                        // The newest pod by creation time is picked; the event's
                                        // message is used only if the event was raised for that
                                        // pod.
                                        for (V1Pod pod : v1Pods) {
                                            OffsetDateTime creationTimestamp = pod.getMetadata().getCreationTimestamp();
                                            if (null == preTime || creationTimestamp.isAfter(preTime)) {
                                                preTime = creationTimestamp;
                                                podName = pod.getMetadata().getName();
                                            }
                                        }
                                        if (event.getName().equals(podName)) {
                                            errorMessage = event.getMessage();
                                            event.setPopup(1);
                                        } else {
                                            event.setPopup(-1);
                                        }
                                    } else {
                                        // With no pods the event is marked 1 without showing it on
                                        // this call; errorMessage stays null, so the next listing
                                        // reads the event again and then shows its message.
                                        event.setPopup(1);
                                    }
                                }
                            }
                            // The chosen message, or null, is stored on the entity, so a later
                            // listing uses it without querying events.
                            resource.setErrorMessage(errorMessage);
                        }

                    }
                }
                // Messages stored as JSON hold one text per language: an Accept-Language starting
                // with en picks the en entry, otherwise zh, and the whole JSON text is shown if
                // that key is missing.
                if (null != errorMessage && StringUtils.isJson(errorMessage)) {
                    String language = "zh";
                    String header = request.getHeader("Accept-Language");
                    if (header != null && header.startsWith("en")) {
                        language = "en";
                    }
                    net.sf.json.JSONObject jsonObject = net.sf.json.JSONObject.fromObject(errorMessage);
                    model.setErrorMessage(jsonObject.get(language) != null ? jsonObject.get(language).toString() : jsonObject.toString());
                } else {
                    model.setErrorMessage(errorMessage);
                }
                models.add(model);
            }
            res.setList(models);
        }

        res.setCode(Constants.SC_OK);
        return res;
    }


    /**
     * Changes an environment's package, instance count, or both. The environment must be in the
     * session department and domain and the caller must pass resource:capacity; horovod
     * environments cannot go down to one instance, the target package must be live, and a paid
     * package needs a balance that is not negative unless the organization is free. An expansion
     * record is always saved; under audit it waits at status 0, otherwise preemption runs and
     * doScale applies it at once.
     */
    @LogAnnotation(type = 0, msgExpression = "msg.scale.resource")
    @ApiOperation("升降配置")
    @Transactional
    @PutMapping(value = "/api/resource/{id}/scale")
    public ResultResponse scale(@ApiParam("环境id") @PathVariable("id") Long id, @RequestBody @Valid ScaleRequest dto) throws io.kubernetes.client.openapi.ApiException {
        ResultResponse res = new ResultResponse();
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);
        Long userId = ShiroUtils.getUserId();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) throw new MessageCodeException(null, null, "msg.resource.not.exist");
        res.setEntity(resource.getName());
        res.setGuid(resource.getGuid());
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.dep.unauthenticated");
        // Like reclaim, this endpoint also requires the environment to belong to the session
        // department and domain.
        if (!depId.equals(resource.getDepartment().getId()) || !domainId.equals(resource.getDomain().getId()))
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        User user = userRepository.findOne(userId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if(!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(resource.getUser().getId()), "resource:capacity", depId))
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
        //horovod脚本任务只能多实例
        if (resource.getImage().contains("horovod") && dto.getInstance() == 1) throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.resource.horovod.replicas");
        PricePackage pricePackage = pricePackageRepository.findByIdAndStatusAndDeleted(dto.getPack(), 1, 0);
        if (null == pricePackage) throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.package.not.available");
        //余额检测
        Organization org = dep.getOrgConfig().getOrganization();
        // A balance of exactly 0 passes; only a null or negative sum is rejected, and
        // organizations with free = 1 skip the check.
        if (pricePackage.getCost() > 0) {
            if (null == org.getFree() || org.getFree() != 1) {
                Double balance = balancesRepository.sumBalance(org, 0);
                if (null == balance || balance < 0) throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.org.balance.insufficient");
            }
        }
        //套餐和实例数相同，不做调整
        if (resource.getPack().getId().equals(pricePackage.getId()) && dto.getInstance().equals(resource.getReplicas())) return res;
        // Same package id and same instance count returned above with the default response and no
        // expansion record. identityDto describes the environment as it is now, with the old
        // package and replicas; the target values go to judgeScaleResource separately.
        ResourceIdentityDto identityDto = ResourceIdentityDto.builder()
                .name(resource.getName()).guid(resource.getGuid())
                .domain(domain).department(dep).organization(org)
                .priority(resource.getPriority()).pack(resource.getPack())
                .replica(resource.getReplicas())
                .user(user).operate("scale")
                .build();
        commonService.judgeScaleResource(identityDto, pricePackage, dto.getInstance());
        //写入工单
        ResourceExpansion expansion = new ResourceExpansion();
        expansion.setPackNew(pricePackage);
        expansion.setPackOld(resource.getPack());
        expansion.setResource(resource);
        expansion.setStatus(1);
        expansion.setInstanceNew(dto.getInstance());
        // A null replica count is recorded as 1 in the old-instance field.
        expansion.setInstanceOld(resource.getReplicas() == null ? 1 : resource.getReplicas());
        // Reclaim candidates are worked out before the record is saved and before the audit
        // decision, but they are preempted only when the change is applied right away.
        List<Resource> reclaims = resourceService.judgeSysScaleResource(expansion, identityDto);
        expansionRepository.save(expansion);
        SystemConfig audit = systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + domainId);
        // && binds before ||, so the change waits for approval when the domain audit switch is
        // "true" or the target package is not auto-checked.
        if (null != audit && "true".equals(audit.getConfigValue()) || pricePackage.getAutoCheck() != 1) {
            //开启了审核选项或者套餐配置了需要审批
            expansion.setStatus(0);
            // Status 2 marks the environment as waiting for the scaling approval, and any earlier
            // error text is cleared.
            resource.setStatus(2);
            resource.setErrorMessage(null);
            noticeUserService.send(1, resource.getName(), user);
            return res;
        } else {
            if (null != reclaims)
                resourceService.doPreempt(reclaims, FactoryCollection.k8sFactory(domainId));
            resourceService.doScale(resource, expansion);
            // Replicas and package are written after doScale, so doScale still sees the old values
            // on the resource and the new ones on the expansion.
            resource.setReplicas(expansion.getInstanceNew());
            resource.setPack(expansion.getPackNew());
            // doScale may leave a remark on the expansion; it is then returned as an SC_MSG
            // message instead of SC_OK.
            if (null != expansion.getRemark()) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(expansion.getRemark());
                return res;
            }
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Releases an environment through resourceService.doReclaim after the same department, domain
     * and permission checks as scale, here with resource:change. Any exception from doReclaim is
     * logged with its stack trace and rethrown as msg.system.error.
     */
    @LogAnnotation(type = 0, msgExpression = "msg.reclaim.resource")
    @ApiOperation("回收环境")
    @Transactional
    @PutMapping(value = "/api/resource/{id}/reclaim")
    public ResultResponse reclaim(@ApiParam("环境id") @PathVariable("id") Long id) {
        ResultResponse res = new ResultResponse();
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        Long mDomainId = ShiroUtils.getDomain();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) throw new MessageCodeException(null, null, "msg.resource.not.exist");
        res.setEntity(resource.getName());
        res.setGuid(resource.getGuid());
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.dep.unauthenticated");
        if (!depId.equals(resource.getDepartment().getId()) || !mDomainId.equals(resource.getDomain().getId()))
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if(!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(resource.getUser().getId()), "resource:change", depId))
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
        try {
            // The cluster client is chosen by the session domain, which the check above requires
            // to equal the environment's domain.
            resourceService.doReclaim(FactoryCollection.k8sFactory(mDomainId), resource);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.system.error");
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 环境恢复
     *
     * @param id 环境id
     * @return ResultResponse
     * @throws io.kubernetes.client.openapi.ApiException
     */
    @LogAnnotation(type = 0, msgExpression = "msg.recovery.resource")
    @ApiOperation("恢复环境")
    @Transactional
    @PutMapping("/api/resource/{id}/recovery")
    public ResultResponse recovery(@ApiParam(value = "环境id") @PathVariable("id") Long id, @RequestBody ResourceSnapSelectRequest dto) throws io.kubernetes.client.openapi.ApiException {
        // The environment is recovered by resourceService.doRecovery with the snapshot id from the
        // body, which may be null. The identity uses the environment's own owner, domain, package,
        // replicas and priority, but the organization of the caller's session department.
        // Permission uses resource:change.
        ResultResponse res = new ResultResponse();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            throw new MessageCodeException(null, null, "msg.resource.not.exist");
        }
        res.setEntity(resource.getName());
        res.setGuid(resource.getGuid());
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(resource.getUser().getId()), "resource:change", depId)) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
        }

        Organization org = dep.getOrgConfig().getOrganization();
        ResourceIdentityDto identityDto = ResourceIdentityDto.builder()
                .domain(resource.getDomain())
                .organization(org)
                .department(dep)
                .user(resource.getUser())
                .name(resource.getName())
                .guid(resource.getGuid())
                .pack(resource.getPack())
                .replica(resource.getReplicas())
                .priority(resource.getPriority())
                .operate("recovery")
                .build();
        resourceService.doRecovery(resource, identityDto, dto.getId());

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 环境重置
     *
     * @param id 环境id
     * @return ResultResponse
     * @throws io.kubernetes.client.openapi.ApiException
     */
    @LogAnnotation(type = 0, msgExpression = "msg.reset.resource")
    @ApiOperation("重置环境")
    @Transactional
    @PutMapping("/api/resource/{id}/reset")
    public ResultResponse reset(@ApiParam(value = "环境id") @PathVariable("id") Long id, @RequestBody ResourceSnapSelectRequest dto) throws io.kubernetes.client.openapi.ApiException {
        // Points the environment back at an image and rewrites its workload: a snapshot id other
        // than 0 uses that snapshot's image, a null id uses the initial image, or the current one
        // when none was recorded, and id 0 keeps the current image while the workload is still
        // rewritten. Permission uses resource:reset.
        ResultResponse res = new ResultResponse();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            throw new MessageCodeException(null, null, "msg.resource.not.exist");
        }
        res.setEntity(resource.getName());
        res.setGuid(resource.getGuid());
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.dep.unauthenticated");
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(resource.getUser().getId()), "resource:reset", depId)) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
        }

        if (null!=dto.getId()&&dto.getId()!=0){
            ResourceSnap snap=resourceSnapRepository.findOne(dto.getId());
            resource.setImage(snap.getImage());
        }else if (null==dto.getId()){//未选快照: 原始镜像
            // Environments created before initialImage was recorded fall back to their current
            // image, so a null id then only rewrites the workload.
            String initialImage=resource.getInitialImage()==null?resource.getImage():resource.getInitialImage();
            resource.setImage(initialImage);
        }
        resourceService.updateWorkload(resource);

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 环境删除端口
     *
     * @param id 环境id
     * @return ResultResponse
     * @throws io.kubernetes.client.openapi.ApiException
     */
    @LogAnnotation(type = 0, msgExpression = "msg.port.resource")
    @ApiOperation(value = "删除端口")
    @Transactional
    @DeleteMapping("/api/resource/{id}/port/{port}")
    public ResultResponse ports(@ApiParam(value = "环境id") @PathVariable("id") Long id,
                                @ApiParam(value = "端口号") @PathVariable("port") Integer port) throws io.kubernetes.client.openapi.ApiException {
        // Removes one port from the environment's svc-resource-master service and its stored port
        // row. The port is found by its position in spec.ports and removed with a JSON patch:
        // ports 22, 8888, 6006 and port 8888 give the path /spec/ports/1. A port the service does
        // not expose changes nothing and still returns SC_OK.
        ResultResponse res = new ResultResponse();
        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            throw new MessageCodeException(null, null, "msg.resource.not.exist");
        }
        res.setEntity(resource.getName());
        res.setGuid(resource.getGuid());
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.dep.unauthenticated");
        }
        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(resource.getUser().getId()), "resource:port", depId)) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
        }

        String guid = resource.getGuid();
        CoreV1Api coreV1Api = FactoryCollection.k8sFactory(domainId).coreV1Api;
        V1Service service = coreV1Api.readNamespacedService("svc-resource-master", guid, null);
        List<V1ServicePort> servicePorts = service.getSpec().getPorts();
        // idx counts the entries before the match, which is the array index the JSON patch path
        // needs.
        int idx = 0;
        boolean find = false;
        for (V1ServicePort servicePort : servicePorts) {
            if (servicePort.getPort().equals(port)) {
                find = true;
                break;
            }
            idx++;
        }
        if (find) {
            coreV1Api.patchNamespacedService("svc-resource-master", guid, new V1Patch("[{\"op\": \"remove\", \"path\": \"/spec/ports/" + idx + "\"}]"), null, null, null, null, null);
            // The database row is removed only after the patch call returned without error.
            portRepository.removeByEntityIdAndTypeAndPort(resource.getId(), 0, port);
        }

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 环境添加端口
     *
     * @param id 环境id
     * @return ResultResponse
     * @throws io.kubernetes.client.openapi.ApiException
     */
    @LogAnnotation(type = 0, msgExpression = "msg.ports.resource")
    @ApiOperation(value = "添加端口")
    @Transactional(rollbackFor = Exception.class)
    @PutMapping("/api/resource/{id}/ports")
    public ResultResponse ports(@ApiParam(value = "环境id") @PathVariable("id") Long id, @ApiParam(value = "开放端口 key:端口名称(英文小写字母或数字) value:端口号") @RequestBody Map<String, Integer> ports) throws io.kubernetes.client.openapi.ApiException {
        // Adds ports to the svc-resource-master service. resourceService.checkPort gets the
        // requested name-to-port map before the permission check; the service then gains a port
        // for each entry of resource.getPorts() whose number it does not expose yet, and the whole
        // service object is written back. A caller without resource:port gets SC_MSG instead of an
        // exception.
        ResultResponse res = new ResultResponse();
        Long domainId = ShiroUtils.getDomain();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            throw new MessageCodeException(null, null, "msg.resource.not.exist");
        }
        res.setEntity(resource.getName());
        res.setGuid(resource.getGuid());
        resourceService.checkPort(resource, ports);
        Long depId = ShiroUtils.getDepartmentId();
        Long userId = ShiroUtils.getUserId();
        // Membership is looked up by ids here, through findTopByUserIdAndDepartmentId, rather than
        // by loaded entities.
        DepUsers depUsers = depUsersRepository.findTopByUserIdAndDepartmentId(userId, depId);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(resource.getUser().getId()), "resource:port", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }
        String guid = resource.getGuid();
        CoreV1Api coreV1Api = FactoryCollection.k8sFactory(domainId).coreV1Api;
        V1Service service = coreV1Api.readNamespacedService("svc-resource-master", guid, null);
        List<V1ServicePort> servicePorts = service.getSpec().getPorts();
        // Ports already on the service are matched by number and kept as they are, names and node
        // ports included.
        resource.getPorts().stream()
                .filter((p) -> servicePorts.stream().noneMatch(sp -> sp.getPort().equals(p.getPort())))
                .forEach((p) -> servicePorts.add(new V1ServicePort().name(p.getName()).port(p.getPort())));

        coreV1Api.replaceNamespacedService("svc-resource-master", guid, service, null, null, null, null);
        res.setCode(Constants.SC_OK);
        return res;
    }


    /**
     * 手动续租
     *
     * @param id       环境id
     * @param duration 续租时长
     * @return ResultResponse
     */
    @LogAnnotation(type = 0, msgExpression = "msg.duration.resource")
    @ApiOperation(value = "手动续租")
    @Transactional
    @PutMapping("/api/resource/{id}/duration/{duration}")
    public ResultResponse renew(@ApiParam(value = "环境id") @PathVariable("id") Long id,
                                @ApiParam(value = "续租时长") @PathVariable("duration") String duration,
                                HttpServletRequest request) throws Exception {

        // Extends a prepaid environment (packageType 0) by a duration such as m_3, y_1 or w_2: the
        // text after the first two characters is the count, m_ means months, y_ years and any
        // other prefix weeks. Free organizations only move the cost time of the newest type-0
        // material forward; others pay first, and the payment records the old and new end. A count
        // that is not a number throws NumberFormatException.
        ResultResponse res = new ResultResponse();
        RequestContext context = new RequestContext(request);
        Long userId = ShiroUtils.getUserId();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            throw new MessageCodeException(null, null, "msg.resource.not.exist");
        }
        res.setEntity(resource.getName());
        res.setGuid(resource.getGuid());
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.dep.unauthenticated");
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        User user = userRepository.findOne(userId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(resource.getUser().getId()), "resource:relet", depId)) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
        }

        // Only prepaid environments can be renewed by hand; others throw
        // msg.resource.charge.type.error.
        if (resource.getPackageType() != 0) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.resource.charge.type.error");
        }
        // The newest type-0 material holds the cost time that both branches below move forward.
        Materials materials = materialsRepository.findTopByResourceIdAndTypeOrderByIdDesc(resource.getId(), 0);
        Organization org = dep.getOrgConfig().getOrganization();
        //免费
        if (null != org.getFree() && org.getFree() == 1) {
            // Free organizations get no balance check and no payment record. Example: w_2 adds 14
            // days and m_3 adds 3 months to the material's cost time.
            int count = Integer.parseInt(duration.substring(2));
            int calendar_type;
            if (duration.startsWith("m_")) {
                calendar_type = Calendar.MONTH;
            } else if (duration.startsWith("y_")) {
                calendar_type = Calendar.YEAR;
            } else {
                calendar_type = Calendar.DAY_OF_MONTH;
                count *= 7;
            }
            Calendar date = Calendar.getInstance();
            date.setTime(materials.getCostTime());
            date.add(calendar_type, count);
            Date end = date.getTime();
            materials.setCostTime(end);

        } else {
            // A missing balance counts as 0; a paid package then needs a positive balance before
            // any price is computed.
            Double balance = balancesRepository.sumBalance(org, 0);
            if (null == balance) {
                balance = 0d;
            }
            //没余额，且不是免费套餐
            if (resource.getPack().getCost() > 0 && balance <= 0) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.org.balance.insufficient"));
                return res;
            }

            int count = Integer.parseInt(duration.substring(2));
            int calendar_type;
            double cost;
            int tmp_package_type;
            String remark;
            if (duration.startsWith("m_")) {
                calendar_type = Calendar.MONTH;
                // Package types recorded on the payment: 9 for months, 8 for years, 10 for weeks.
                tmp_package_type = 9;
                cost = resource.getPack().getMonthCost() * count;
                remark = context.getMessage("msg.renew") + "-" + count + context.getMessage("msg.month.num");
            } else if (duration.startsWith("y_")) {
                calendar_type = Calendar.YEAR;
                tmp_package_type = 8;
                cost = resource.getPack().getYearCost() * count;
                remark = context.getMessage("msg.renew") + "-" + count + context.getMessage("msg.year");
            } else {
                calendar_type = Calendar.DAY_OF_MONTH;
                tmp_package_type = 10;
                // The weekly price multiplies the package cost by 10080, the minutes in a week:
                // cost 0.01 and w_2 give 0.01 × 10080 × 2 = 201.6.
                cost = resource.getPack().getCost() * (60 * 24 * 7) * count;
                remark = context.getMessage("msg.renew") + "-" + count + context.getMessage("msg.week");
                // count becomes days only after the remark is built, so the remark still shows the
                // number of weeks.
                count *= 7;
            }
            //需要续租的金额:金额*副本数
            cost *= resource.getReplicas();
            // The price was already multiplied by the replica count: 201.6 for 2 replicas becomes
            // 403.2, which the balance must cover.
            if (balance < cost) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.org.balance.insufficient"));
                return res;
            }
            Payment payment = new Payment();

            // saveBlance receives the organization and the amount and returns the Payment that is
            // filled in below.
            payment = payService.saveBlance(org, cost, payment);

            // The trade number is the order number from DateUtil followed by a random number below
            // 99999999.
            payment.setTradeNo(DateUtil.getOrderNum() + new Random().nextInt(99999999));
            payment.setGuid(UUID.randomUUID().toString());
            payment.setResourceStatus(resource.getStatus());
            payment.setMoney(cost);
            payment.setPackageType(tmp_package_type);
            payment.setMaterial(materials);
            Calendar date = Calendar.getInstance();
            date.setTime(materials.getCostTime());
            date.add(calendar_type, count);
            Date end = date.getTime();
            SimpleDateFormat dateFormat = (SimpleDateFormat) DATE_FORMAT.clone();
            // costTime on the payment reads start~end, both as yyyy-MM-dd HH:mm:ss, from the
            // material's old cost time to the new one.
            payment.setCostTime(dateFormat.format(materials.getCostTime()) + "~" + dateFormat.format(end));
            // The material's cost time moves to the new end only after the range text has used the
            // old value.
            materials.setCostTime(end);
            payment.setRemark(remark);
            payment.setType(materials.getType());
            paymentRepository.save(payment);
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 获取扩容差额
     *
     * @param id       环境id
     * @param packId   套餐id
     * @param instance 实例数
     * @return GapResponse
     */
    @ApiOperation(value = "获取扩容差额")
    @Transactional
    @RequestMapping(value = "/api/resource/{id}/package/{pack}/{instance}", method = RequestMethod.GET)
    public GapResponse getGap(@ApiParam(value = "资源环境id") @PathVariable("id") Long id,
                              @ApiParam(value = "套餐id") @PathVariable("pack") Long packId,
                              @ApiParam(value = "实例数") @PathVariable("instance") Integer instance) throws Exception {
        // Prices a pending change of package or instance count for a prepaid environment. For each
        // open type-0 material (lastedAt null) it builds a copy with the new package and count,
        // created and closed now, and adds what payService.calculate returns for it; the copies
        // are never saved. Pay-as-you-go environments, an unchanged package and count, or no open
        // material give a gap of 0; an unknown environment or dead package returns SC_MSG.
        GapResponse res = new GapResponse();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
            return res;
        }
        PricePackage pack = packageRepository.findByIdAndStatusAndDeleted(packId, 1, 0);
        if (null == pack) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.package.not.available"));
            return res;
        }
        Date now = new Date();
        double gap = 0;
        if (resource.getPackageType() == 0) {
            //套餐改变或副本数改变
            if (!packId.equals(resource.getPack().getId()) || !instance.equals(resource.getReplicas())) {
                //资源材料
                List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
                if (materials != null && materials.size() > 0) {
                    for (Materials m : materials) {
                        Materials material = new Materials();
                        material.setDomain(resource.getDomain());
                        material.setResourceId(resource.getId());
                        material.setUser(m.getUser());
                        material.setOrganization(m.getOrganization());
                        material.setType(0);
                        material.setCreatedAt(now);
                        material.setLastedAt(now);
                        material.setParentMaterials(m);
                        material.setRenewal(resource.getRenewal());
                        material.setPack(pack);
                        material.setPackageType(m.getPackageType());
                        material.setResourceInstance(instance);
                        material.setPackageDuration(m.getPackageDuration());
                        // Each copy links back to its open material as parent and keeps that
                        // material's user, organization, package type and duration, so calculate
                        // sees the same billing terms with the new size.
                        gap += payService.calculate(material);
                    }

                }
            }
        }


        res.setGap(gap);
        return res;
    }

    /**
     * 时间段内训练环境节点资源图表
     *
     * @param id 训练环境id
     * @return RangeMetricModel
     * @throws Exception
     */
    @ApiOperation(value = "时间段内监控")
    @Transactional
    @PostMapping("api/resource/{id}/metrics")
    public ListResultResponse<RangeMetricModel> metric(@ApiParam(value = "环境id") @PathVariable("id") Long id,
                                               @RequestBody MetricRequest dto,
                                               HttpServletRequest request) throws Exception {
        // Returns range metrics for the environment's namespace between the requested begin and
        // end through commonService.rangeMetric, passing the package CPU count along; an unknown
        // environment returns SC_MSG.
        ListResultResponse<RangeMetricModel> res =new ListResultResponse<>();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
            return res;
        }
        res.setList(commonService.rangeMetric(ShiroUtils.getDomain(), resource.getGuid(), dto.getBegin(),dto.getEnd(), resource.getPack().getCpuNum()));
        return res;
    }

    /**
     * 实时训练环境节点资源图表
     *
     * @param id 训练环境id
     * @return InstantMetricModel
     * @throws Exception
     */
    @ApiOperation(value = "实时监控")
    @Transactional
    @GetMapping("api/resource/{id}/metrics")
    public ListResultResponse<InstantMetricModel> metric(@ApiParam(value = "环境id") @PathVariable("id") Long id) throws Exception {
        // Returns current per-pod metrics for the namespace from k8sFactory.podsInstantMetrics,
        // with the package CPU count passed along; a caller without department gets an empty list.
        ListResultResponse<InstantMetricModel> res =new ListResultResponse<>();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
            return res;
        }
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            return res;
        }
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(ShiroUtils.getDomain());
        List<InstantMetricModel> instantMetricModels = k8sFactory.podsInstantMetrics(resource.getGuid(), resource.getPack().getCpuNum());
        res.setList(instantMetricModels);
        return res;
    }

    /**
     * Gathers usage for an MLab notebook, found by project id: total run time, time left against
     * the department quota, personal storage use, and CPU, memory, disk and GPU use of the first
     * pod. timeRemain -1 means no limit applies; only type-3 members whose department has a time
     * quota get a real value. The pod metrics are filled only when the first container of the
     * first pod is ready.
     */
    @ApiOperation("notebook监控")
    @Transactional
    @GetMapping("api/notebook/{id}/metrics")
    public NotebookMetricResponse notebookMetricModel(@PathVariable("id") Long id) throws Exception {

        NotebookMetricResponse res = new NotebookMetricResponse();
        Resource resource = resourceRepository.findByMLabProjectIdAndDeleted(id, 0);
        if (null == resource) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
            return res;
        }

        Long domainId = ShiroUtils.getDomain();
        Long depId = ShiroUtils.getDepartmentId();
        Long userId = ShiroUtils.getUserId();
        // The total run time is summed in seconds for this environment within the session
        // department and domain.
        Long all = referDurationRepository.calculateAllByReferTypeAndReferenceAndDepAndDomain(0, resource.getId(), depId, domainId);
        res.setDuration(all);
        res.setTimeRemain(-1L);
        DepUsers depUser = depUsersRepository.findTopByUserIdAndDepartmentId(userId, depId);
        if (null != depUser && depUser.getType() == 3) {
            DepQuotas depQuotas = depQuotasRepository.findByDepartmentIdAndDomainId(depId, domainId);
            if (null != depQuotas && depQuotas.getResourceTime() != -1L) {
                // the quota is in hours, the duration in seconds
                long remainedTime = (long) (depQuotas.getResourceTime() * 60 * 60 - all);
                // Example: a 10-hour quota and 30000 s used give 36000 − 30000 = 6000 s; usage
                // beyond the quota is reported as 0.
                res.setTimeRemain(remainedTime > 0 ? remainedTime : 0L);
            }
        }
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        Storage pvs = storageRepository.findByUserIdAndGuidAndDomainId(userId, domainId);
        if (pvs != null) {
            String volumeUsed = storageServiceFactory.getVolumeUsed(pvs, k8sFactory);
            String pvsSize = SizeConverter.convertBytes(Float.parseFloat(volumeUsed == null ? "0" : volumeUsed), true);
            // The denominator is the fixed text 2 GB; the used size comes from the volume, 0 when
            // unknown.
            res.setPvcUsage(pvsSize + "/2 GB");
        }
        String namespace = resource.getGuid();
        List<V1Pod> podList = k8sFactory.listPods(namespace);
        if (null != podList && podList.size() > 0) {
            V1Pod pod = podList.get(0);
            if (pod.getStatus().getContainerStatuses() != null && pod.getStatus().getContainerStatuses().get(0).getReady()) {
                //cpu、memory使用率
                InstantMetricModel model = k8sFactory.podCpuMemoryUsage(pod.getMetadata().getUid(), resource.getPack().getCpuNum());
                res.setCpuUsage(model.getCpuUsage());
                res.setMemUsage(model.getMemUsage());
                //磁盘use/limit
                String container = pod.getSpec().getContainers().get(0).getName();
                // The %s slot takes the metric name, so one filter on namespace and container
                // serves both disk queries.
                String query = "/api/v1/query?query=%s{namespace=\"" + namespace + "\",container=\"" + container + "\"}";
                JSONArray result = k8sFactory.parsePromResult(String.format(query, "container_fs_usage_bytes"));
                if (!result.isEmpty()) {
                    // Each result's value is a [timestamp, value] pair, so index 1 holds the byte
                    // count; the limit is queried only after usage returned data.
                    String fsUsage = SizeConverter.convertBytes(Float.parseFloat(result.getJSONObject(0).getJSONArray("value").getString(1)), true);
                    result = k8sFactory.parsePromResult(String.format(query, "container_fs_limit_bytes"));
                    if (!result.isEmpty()) {
                        String fsLimit = SizeConverter.convertBytes(Float.parseFloat(result.getJSONObject(0).getJSONArray("value").getString(1)), true);
                        res.setDiskUsage(fsUsage + "/" + fsLimit);
                    }
                }
                //gpu使用率
                Map<String, String> nodeSelector = pod.getSpec().getNodeSelector();
                // GPU use is queried only for pods whose nodeSelector has a gpu key.
                if (nodeSelector.containsKey("gpu")) {
                    res.setGpuUsage(k8sFactory.podGpusMetrics(namespace, pod.getMetadata().getName(), pod.getSpec().getNodeName()));
                }
            }
        }
        return res;
    }

    /**
     * 调度待处理的资源
     */
    public void schedule() {
        // Each environment returned by findSchedule is passed by id to
        // resourceScheduleService.scheduleResource; a failure is logged with the environment's
        // name and the loop goes on with the next one.
        List<Resource> resources = resourceRepository.findSchedule();
        if (null != resources && resources.size() > 0) {
            for (Resource resource : resources) {
                try {
                    resourceScheduleService.scheduleResource(resource.getId());
                } catch (Exception e) {
                    logger.error("schedule resource[{}] failed", resource.getName(), e);
                }
            }
        }
    }

    /**
     * Reports how many GiB of block storage can still be allocated in the domain, together with
     * the unit price. Block storage counts as enabled only when the STORAGE_TYPE_CONFIG_<domainId>
     * JSON has CEPH set to "1"; otherwise capacity and price are both 0. The amount comes from the
     * ceph_osd_total_bytes query minus the quota already allocated and a reserve.
     */
    @ApiOperation("获取块存储可分配容量")
    @Transactional(readOnly = true)
    @RequestMapping(value = "api/rawblock/capacity/remained", method = RequestMethod.GET)
    public DataSetCapacityResponse getCapacityRemained() throws io.kubernetes.client.openapi.ApiException {

        DataSetCapacityResponse res = new DataSetCapacityResponse();
        Long domainId = ShiroUtils.getDomain();
        SystemConfig config = systemConfigRepository.findByConfigName("STORAGE_TYPE_CONFIG_" + domainId);
        if (null == config || null == config.getConfigValue() || !"1".equals(JSON.parseObject(config.getConfigValue()).getString("CEPH"))) {
            res.setCapacity(0L);
            res.setPrice(0D);
            return res;
        }
        res.setCapacity(0L);
        String query = "/api/v1/query?query=ceph_osd_total_bytes";
        JSONArray result = FactoryCollection.k8sFactory(domainId).parsePromResult(query);
        // query prometheus result
        if (result.size() > 0) {
            String p_value = result.getJSONObject(0).getJSONArray("value").getString(1);
            // free space allocable = total - allocated - 2 GB
            if (null != p_value) {
                Integer allocatedQuota = storageRepository.sumRbdAllocatedQuota(domainId);
                allocatedQuota = (null == allocatedQuota) ? 0 : allocatedQuota;
                // Example: 1099511627776 bytes is 1024 GiB; with 300 allocated the result is 1024
                // − 300 − 2 = 722. Integer division drops any partial GiB, and a negative result
                // is reported as 0.
                long free = Long.parseLong(p_value) / 1073741824L - allocatedQuota - 2;
                res.setCapacity(free > 0 ? free : 0L);
            }
        }
        Price price = priceRepository.findByTypeAndDomainId(4, domainId);
        res.setPrice(price.getPrice());
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Reports the state of a job started by commitImage, snapshotImage or scheduleSnapshot, keyed
     * by the repo text they return, such as project/image:tag. Status 0 means still running. A
     * finished job's JSON result drives the follow-up: snap marks the snapshot record ready,
     * status -1 reports a Harbor quota error, replaceId switches the environment to the new image,
     * and adapt activates the image and saves a HarborRepoTag. Any exception, including one
     * rethrown by future.get, ends in status -1.
     */
    @ApiOperation("监控镜像制作状态")
    @GetMapping("api/commit/probe")
    @Transactional
    @ApiImplicitParam(name = "image", value = "上一步(提交制作镜像请求)返回的repo内容")
    public ImageCommitResponse probeImageCommit(HttpServletRequest request) {
        ImageCommitResponse res = new ImageCommitResponse();
        String image = request.getParameter("image");
        if (null == image || image.isEmpty()) {
            res.setCode(Constants.SC_MSG);
            res.setMessage("parameter [image] not found");
            return res;
        }
        Future<?> future = FUTURE_MAP.get(image);
        if (null == future) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.image.not.exist"));
            return res;
        }
        if (future.isDone()) {
            Long domainId = ShiroUtils.getDomain();
            String[] split = image.split(":");
            ResourceSnap snap = null;
            try {
                //删除map缓存
                FUTURE_MAP.remove(image);
                // The entry is removed before get, so a finished job is reported once; a later
                // probe for the same image gets msg.image.not.exist.
                JSONObject result = (JSONObject) future.get();
                if (null != result) {
                    if (result.containsKey("snap")) {
                        snap = resourceSnapRepository.findOne(result.getLong("snap"));
                        if (null != snap) {
                            snap.setStatus(1);
                        }
                    } else {
                        if (result.containsKey("status") && result.getInteger("status") == -1) {
                            res.setStatus(-1);
                            res.setMessage(messageUtil.getMessage("msg.harbor.quota.exceeded"));
                            // A quota failure returns before the Harbor lookup, so no
                            // HarborRepoTag is saved for it.
                            return res;
                        } else if (result.containsKey("replaceId")) {
                            // The environment's image field holds full names, so the Harbor host
                            // is put in front of the short repo text.
                            String image_full = FactoryCollection.harborDomain(domainId) + "/" + image;
                            res = updateImage(result.getLong("replaceId"), image_full, res);
                        }
                    }
                }
                //检查是否有数据适配
                DetailedTag harborImage = commonService.getHarborImage(domainId, split[0], split[1]);
                // split[0] is the repository and split[1] the tag; an image without a colon throws
                // and ends in status -1. Only the presence of the adapt key matters, since
                // commitImage stores it with a null value.
                if (null != result && result.containsKey("adapt")) {
                    //镜像适配
                    commonService.imageActive(domainId, split[0], harborImage);
                    //保存harbor镜像签名到数据库
                    HarborRepoTag tag = new HarborRepoTag();
                    tag.setRepository(split[0]);
                    tag.setTag(split[1]);
                    tag.setNamespace(UUID.randomUUID().toString().replace("-", ""));
                    tag.setType(1);
                    tag.setStatus(2);
                    tag.setDeleted(0);
                    // Type 1 with status 2 marks a committed image here; reTagImage saves status 3
                    // for published snapshots.
                    harborRepoTagRepository.save(tag);
                }
                res.setStatus(1);
            } catch (Exception e) {
                logger.error("ImageCommitResponse [" + image + "] ", e);
                //设置状态为提交失败
                res.setStatus(-1);
                if (null != snap) {
                    snap.setStatus(-1);
                }
            }
        } else {
            res.setStatus(0);
        }
        return res;
    }

    /**
     * Commits a running environment's container as a new image in a Harbor project and pushes it
     * in the background. Image and tag names are validated, an existing tag is refused, the caller
     * needs resource:frame, and the project must be registered for the domain and readable in
     * Harbor. For each ready deploy-resource pod, a job runs docker commands inside the fluentd-es
     * pod on the same node; its Future goes into FUTURE_MAP and the repo text is returned for
     * probeImageCommit.
     */
    @ApiOperation("镜像制作")
    @LogAnnotation(type = 0, msgExpression = "msg.commit.resource")
    @PostMapping("/api/resource/{id}/commit")
    @Transactional
    public ImageCommitResponse commitImage(@PathVariable("id") Long id, @RequestBody @Valid ImageCreateRequest dto) throws ApiException {
        ImageCommitResponse res = new ImageCommitResponse();
        res.setCode(Constants.SC_MSG);
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            throw new MessageCodeException(null, null, "msg.resource.not.exist");
        }
        res.setEntity(resource.getName());
        res.setGuid(resource.getGuid());
        Long domainId = ShiroUtils.getDomain();
        String harborDomain = FactoryCollection.harborDomain(domainId);
        // matches() tests the whole string: my-image2 passes, while My_Image or a trailing hyphen
        // fails.
        if (!dto.getImage().matches("^[a-z0-9]+(?:-[a-z0-9]+)*")) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.resource.commit.name.invalid");
        }
        // Tags are dot-separated lowercase letters and digits: v1.0 passes, 1..0 and 1.0- fail.
        if (!dto.getTag().matches("^[a-z0-9]+(?:\\.[a-z0-9]+)*")) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.resource.commit.tag.invalid");
        }
        String repoName = dto.getProject() + "/" + dto.getImage();
        String repo = repoName + ":" + dto.getTag();
        String image_full = harborDomain + "/" + repo;
        ProductsApi productsApi = FactoryCollection.harborApi(domainId);
        try {
            // A successful lookup means the tag already exists and throws; the real work lives in
            // the catch block below, reached when the lookup fails with ApiException.
            productsApi.repositoriesRepoNameTagsTagGet(repoName, dto.getTag());
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.resource.commit.image.exist");
        } catch (ApiException e) {
            Long depId = ShiroUtils.getDepartmentId();
            if (depId == null) {
                throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.dep.unauthenticated");
            }
            Long userId = ShiroUtils.getUserId();
            DepUsers depUsers = depUsersRepository.findTopByUserIdAndDepartmentId(userId, depId);
            if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(resource.getUser().getId()), "resource:frame", depId)) {
                throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
            }
            // The project id must be registered for this domain in the local HarborProject table
            // before Harbor itself is asked.
            Integer count = harborProjectRepository.countByProjectIdAndDomainId(dto.getProjectId(), domainId);
            if (count == 0) {
                throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.repo.project.not.exist");
            }
            try {
                Project project = productsApi.projectsProjectIdGet(dto.getProjectId());
                if (null == project) {
                    res.setMessage(messageUtil.getMessage("msg.repo.project.not.exist"));
                    return res;
                }
            } catch (ApiException e3) {
                logger.error(e3.getResponseBody(), e3);
                throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.repo.inaccessible");
            }
            try {
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
                List<V1Pod> podList = k8sFactory.listPods(resource.getGuid());
                if (null != podList && podList.size() > 0) {
                    for (V1Pod pod : podList) {
                        if (pod.getMetadata().getName().startsWith("deploy-resource") && pod.getStatus().getContainerStatuses() != null) {
                            V1ContainerStatus containerStatus = pod.getStatus().getContainerStatuses().get(0);
                            if (containerStatus.getReady()) {
                                // The fluentd-es pod in kube-system on the same node is found by
                                // field selector spec.nodeName and label k8s-app=fluentd-es; the
                                // docker commands are executed inside it.
                                List<V1Pod> es_items = k8sFactory.coreV1Api.listNamespacedPod("kube-system", null, null, null, "spec.nodeName=" + pod.getSpec().getNodeName(),
                                        "k8s-app=fluentd-es", null, null, null, null, null).getItems();
                                Future<JSONObject> future = THREAD_POOL.submit(() -> {
                                    if (null != es_items && !es_items.isEmpty()) {
                                        //fluentd-es-xxx
                                        V1Pod fluentd = es_items.get(0);
                                        ProjectSummary summary = productsApi.projectsProjectIdSummaryGet(dto.getProjectId());
                                        // A hard storage quota of -1 counts as unlimited and skips
                                        // the size check below.
                                        long total = (long) summary.getQuota().getHard().getOrDefault("storage", 0L);
                                        String container = containerStatus.getContainerID().substring(9);
                                        StringBuilder sb = new StringBuilder("docker commit ");
                                        Map<String, String> nodeSelector = pod.getSpec().getNodeSelector();
                                        // On GPU nodes the committed image gets
                                        // NVIDIA_VISIBLE_DEVICES=all through a Dockerfile ENV
                                        // change.
                                        if (nodeSelector.containsKey("gpu")) {
                                            sb.append("-c \"ENV NVIDIA_VISIBLE_DEVICES=all\" ");
                                        }
                                        sb.append(container).append(" ").append(shellQuote(image_full));
                                        Process proc = null;
                                        BufferedReader br = null;
                                        String[] cmd = new String[]{"bash", "-c", ""};
                                        if (total != -1) {
                                            long used = (long) summary.getQuota().getUsed().getOrDefault("storage", 0L);
                                            // With a quota the commit runs alone first, followed
                                            // by docker inspect, whose last output line is the
                                            // image size in bytes.
                                            sb.append(" && docker inspect -f {{.Size}} ").append(shellQuote(image_full));
                                            cmd[2] = sb.toString();
                                            try {
                                                proc = new Exec(k8sFactory.client).exec(fluentd, cmd, true, true);
                                                br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                                                String size = null, readLine;
                                                while (null != (readLine = br.readLine())) {
                                                    size = readLine;
                                                    logger.info(readLine);
                                                }
                                                //阻塞直到制作镜像执行完成，返回0表示执行成功
                                                proc.waitFor();
                                                // If the size exceeds the quota left, e.g. hard
                                                // 10000, used 9000 and size 2000, the local image is
                                                // removed and the job returns status -1 without
                                                // pushing.
                                                if (null != size && total - used < Long.parseLong(size)) {
                                                    JSONObject jsonObject = new JSONObject(2);
                                                    jsonObject.put("status", -1);
                                                    proc.destroy();
                                                    br.close();
                                                    cmd[2] = "docker rmi " + shellQuote(image_full);
                                                    proc = new Exec(k8sFactory.client).exec(fluentd, cmd, false, true);
                                                    br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                                                    while (null != (readLine = br.readLine())) {
                                                        logger.info(readLine);
                                                    }
                                                    proc.waitFor();
                                                    return jsonObject;
                                                }
                                            } finally {
                                                if (null != proc) {
                                                    proc.destroy();
                                                }
                                                if (null != br) {
                                                    br.close();
                                                }
                                            }
                                            // sb starts empty again because the commit already
                                            // ran; only login, push and rmi follow.
                                            sb = new StringBuilder();
                                        } else {
                                            // Without a quota the commit is chained with && to
                                            // login, push and rmi in one shell, so a failed step
                                            // skips the rest.
                                            sb.append(" && ");
                                        }
                                        //push成功后删除镜像
                                        sb.append("docker login -u ")
                                                .append(FactoryCollection.harborUsername(domainId)).append(" -p ")
                                                .append(FactoryCollection.harborPassword(domainId)).append(" ").append(harborDomain)
                                                .append(" && docker push ").append(shellQuote(image_full))
                                                .append(" && docker rmi ").append(shellQuote(image_full));
                                        cmd[2] = sb.toString();
                                        try {
                                            proc = new Exec(k8sFactory.client).exec(fluentd, cmd, true, true);
                                            br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                                            JSONObject jsonObject = new JSONObject(4);
                                            logger.info("start push image [{}]", image_full);
                                            String readLine;
                                            while (null != (readLine = br.readLine())) {
                                                // A line containing Quota exceeded stops reading and
                                                // reports status -1 to the probe.
                                                if (readLine.contains("Quota exceeded")) {
                                                    jsonObject.put("status", -1);
                                                    logger.warn("push image [{}]-{}", image_full, readLine);
                                                    return jsonObject;
                                                }
                                            }
                                            proc.waitFor();
                                            logger.info("finish push image [{}]", image_full);
                                            //镜像适配
                                            String[] split = resource.getImage().replace(harborDomain + "/", "").split(":");
                                            //保存harbor镜像签名
                                            harborTag(split[0], split[1], productsApi, repoName, dto.getTag(), dto.getRemark());
                                            // Before this, the labels of the environment's current
                                            // image tag, split from the full name without the
                                            // Harbor host, were copied to the new tag. adapt is
                                            // stored with a null value; probeImageCommit checks
                                            // only that the key exists.
                                            jsonObject.put("adapt", null);
                                            if (null != dto.getReplaceFramework() && dto.getReplaceFramework() == 1) {
                                                // replaceId tells probeImageCommit to switch this
                                                // environment to the new image once the push
                                                // finished.
                                                jsonObject.put("replaceId", id);
                                            }
                                            return jsonObject;
                                        } finally {
                                            if (null != proc) {
                                                proc.destroy();
                                            }
                                            if (null != br) {
                                                br.close();
                                            }
                                        }
                                    }
                                    return null;
                                });
                                //设置正在提交状态
                                FUTURE_MAP.put(repo, future);
                                // The Future was stored under the short repo text, the same text
                                // the client sends back as image to probeImageCommit.
                                res.setCode(Constants.SC_OK);
                                res.setRepo(repo);
                            }
                        }
                    }
                }
            } catch (Exception e2) {
                logger.error("commitImage error !", e2);
                throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.system.error");
            }
        }
        // SC_OK is also returned when no ready pod started a job; repo then stays unset.
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Switches an environment to image_full and rewrites its workload. probeImageCommit calls it
     * on this object, so it runs inside that method's transaction. A missing environment throws
     * msg.resource.not.exist and a Kubernetes error becomes msg.image.update.failed.
     */
    @Transactional
    public ImageCommitResponse updateImage(Long resourceId, String image_full, ImageCommitResponse res) {
        Resource resource = resourceRepository.findByIdAndDeleted(resourceId, 0);
        try {
            if (resource == null) {
                throw new MessageCodeException(null, null, "msg.resource.not.exist");
            }
            //设置镜像
            resource.setImage(image_full);
            //修改工作负载镜像
            resourceService.updateWorkload(resource);
            return res;
        } catch (io.kubernetes.client.openapi.ApiException e4) {
            logger.error(e4.getResponseBody(), e4);
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.image.update.failed");
        }
    }

    /**
     * Wraps a value in single quotes for bash, closing and reopening the quotes around each
     * embedded quote: a'b becomes 'a'"'"'b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * True for the environment's creator and for members of the environment's own department whose
     * type is not 3; false without a login or membership. Used by the snapshot, TensorBoard and
     * key pair endpoints in place of isMemberDepPermission.
     */
    private boolean canManage(Resource resource) {
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            return false;
        }
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(userRepository.findOne(userId), resource.getDepartment());
        return userId.equals(resource.getUser().getId()) || (null != depUsers && depUsers.getType() != 3);
    }

    /**
     * Grows a block storage volume by dto.capacity GiB. The free pool is computed as in
     * getCapacityRemained and the increase must fit in it; the PVC pvc-<guid> in namespace <guid>
     * then gets a JSON patch on its storage request. On success the capacity is raised, open
     * type-2 materials are closed and a new one opens at the new size; on any exception the
     * expansion is saved with state -1 and the capacity stays unchanged.
     */
    @LogAnnotation(type = 2, msgExpression = "msg.ceph.resource")
    @ApiOperation(value = "块存储扩容")
    @Transactional
    @PutMapping("/api/resource/ceph/{id}/expand")
    public ResultResponse cephExpand(@RequestBody @Valid StorageCapacityRequest dto, @PathVariable("id") @ApiParam("块存储id") Long id) throws io.kubernetes.client.openapi.ApiException {
        ResultResponse res = new ResultResponse();

        Long domainId = ShiroUtils.getDomain();
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) {
            throw new MessageCodeException(null, null, "msg.storage.not.exist");
        }

        res.setEntity(storage.getName());
        res.setGuid(storage.getGuid());

        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null)
            throw new MessageCodeException(storage.getName(), storage.getGuid(), "msg.account.dep.unauthenticated");

        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // Permission uses resource:cephcapacity, with the creator flag taken from the storage's
        // owner rather than an environment's.
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(storage.getUser().getId()), "resource:cephcapacity", depId))
            throw new MessageCodeException(storage.getName(), storage.getGuid(), "msg.account.unauthorized");

        // 计算剩余可用空间
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        JSONArray result = k8sFactory.parsePromResult("/api/v1/query?query=ceph_osd_total_bytes");

        // Dividing by 1024 three times below equals the 2^30 used in getCapacityRemained.
        String p_value = result.getJSONObject(0).getJSONArray("value").getString(1);

        Integer allocatedQuota = storageRepository.sumRbdAllocatedQuota(domainId);
        allocatedQuota = allocatedQuota == null ? 0 : allocatedQuota;

        // 剩余2G，为CEPH集群预留
        long free = Long.parseLong(p_value) / 1024 / 1024 / 1024 - allocatedQuota - 2;
        // Example: with 722 GiB free an increase of up to 722 is accepted and 723 is refused.
        if (dto.getCapacity() > free) {
            throw new MessageCodeException(storage.getName(), storage.getGuid(), "msg.storage.sys.insufficient");
        }

        StorageExpansion expansion = new StorageExpansion();
        expansion.setStorage(storage);
        expansion.setBeforeCapacity(storage.getCapacity());
        expansion.setAfterCapacity(storage.getCapacity() + dto.getCapacity());

        try {
            // Example: a 10 GiB volume grown by 5 gets the request value "15Gi".
            V1Patch patch = new V1Patch("[{\"op\":\"replace\",\"path\":\"/spec/resources/requests/storage\",\"value\":\"" + (storage.getCapacity() + dto.getCapacity()) + "Gi\"}]");
            k8sFactory.coreV1Api.patchNamespacedPersistentVolumeClaim("pvc-" + storage.getGuid(), storage.getGuid(), patch, null, null, null, null, null);

            //修改资源变更记录
            storage.setCapacity(storage.getCapacity() + dto.getCapacity());

            Date now = new Date();
            List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(storage.getId(), 2);
            if (null != materials && materials.size() > 0) {
                // Closing the open type-2 materials ends billing at the old size; the new material
                // below bills the new size from now.
                for (Materials material: materials) {
                    material.setLastedAt(now);
                    material.setOperation(null);
                }
            }

            // 生成计量数据
            storage.setStatus(1);
            Materials material = new Materials();
            material.setUser(storage.getUser());
            material.setDepartment(storage.getDepartment());
            material.setOrganization(dep.getOrgConfig().getOrganization());
            material.setResourceId(storage.getId());
            material.setType(2);
            material.setPackageType(2);
            material.setStorageNum(storage.getCapacity().doubleValue());
            material.setCreatedAt(now);
            material.setCostTime(now);
            material.setResourceInstance(1);
            material.setDomain(storage.getDomain());
            materialsRepository.save(material);

            expansion.setState(1);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            expansion.setState(-1);
        }

        // The expansion is saved whether the patch succeeded (state 1) or failed (state -1), and
        // SC_OK is returned either way.
        storageExpansionRepository.save(expansion);

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Pages through the finished (status 1), undeleted snapshots of one environment whose name
     * contains the search text. Access follows the detail view: the creator or a non-type-3 member
     * of the environment's department. Page and size default to 1 and 10 when missing or not
     * positive, and each row is flagged using = 1 when it is the image the environment runs now.
     */
    @ApiOperation(value = "获取快照列表")
    @Transactional
    @RequestMapping(value = "/api/resource/snapshots", method = RequestMethod.POST)
    public ListResultResponse<ResourceSnapModel> snaps(@RequestBody @Valid ResourceSnapPageRequest dto) {
        ListResultResponse<ResourceSnapModel> res = new ListResultResponse<>();

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        User user = userRepository.findOne(userId);

        Resource resource = resourceRepository.findByIdAndDeleted(dto.getResourceId(), 0);
        if (null == resource) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
            return res;
        }

        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, resource.getDepartment());
        Integer level = 3;
        if (depUsers != null)
            level = depUsers.getType();

        if (!userId.equals(resource.getUser().getId()) && level.intValue() == 3) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }

        Integer pageNum = dto.getPage();
        Integer pageSize = dto.getSize();
        if (pageNum == null || pageNum <= 0) {
            pageNum = 1;
        }

        if (pageSize == null || pageSize <= 0) {
            pageSize = 10;
        }

        Pageable pageable;
        if (dto.getTimeSort() != null) {
            // timeSort 0 gives newest createdAt first; any other value uses Spring's default
            // direction, ascending.
            pageable = PageRequest.of(pageNum - 1, pageSize, dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.DEFAULT_DIRECTION, "createdAt");
        } else {
            pageable = PageRequest.of(pageNum - 1, pageSize, Sort.Direction.DESC, "id");
        }

        String search = dto.getName();

        Specification<ResourceSnap> spec = (Specification<ResourceSnap>) (root, query, cb) -> cb.and(cb.equal(root.get("status"), 1),
                cb.equal(root.get("deleted"), 0),
                cb.equal(root.get("resource"), resource),
                cb.like(root.get("name"), "%" + search.trim() + "%")
        );
        Page<ResourceSnap> snapPage = resourceSnapRepository.findAll(spec, pageable);
        res.setPages(snapPage.getTotalPages());
        res.setSize(snapPage.getTotalElements());
        List<ResourceSnap> snapList = snapPage.getContent();


        List<ResourceSnapModel> models = new ArrayList<>();
        for (ResourceSnap snap : snapList) {
            ResourceSnapModel model = new ResourceSnapModel();
            model.setId(snap.getId());
            model.setName(snap.getName());
            model.setRemark(snap.getRemark());
            model.setCreatedAt(snap.getCreatedAt());
            model.setRecoverAt(snap.getRecoverAt());
            // The image shown is name:version, e.g. pytorch:0.0.003, without project or host.
            model.setImage(snap.getImageName() + ":" + snap.getImageVersion());

            if (resource.getImage().equals(snap.getImage())) {
                model.setUsing(1);
            }
            else {
                model.setUsing(0);
            }
            models.add(model);
        }

        res.setList(models);
        res.setCode(Constants.SC_OK);
        return res;
    }


    /**
     * Starts a snapshot of a running environment: the container is committed and pushed as a new
     * version of the environment's image into the user's private snapshot project. The
     * ResourceSnap record is saved at status 0 first. The project is created if missing and the
     * user's Harbor account added as a member. The version is the user's newest snapshot version
     * of the same image name plus one. The Future goes into FUTURE_MAP and the repo text is
     * returned for probeImageCommit.
     */
    @LogAnnotation(type = 0, msgExpression = "msg.snapshot.resource")
    @ApiOperation(value = "创建快照")
    @PostMapping("/api/resource/{id}/snapshot")
    @Transactional
    public ImageCommitResponse snapshotImage(@PathVariable("id") Long id, @RequestBody @Valid ResourceSnapRequest dto) throws io.kubernetes.client.openapi.ApiException, ApiException {
        ImageCommitResponse res = new ImageCommitResponse();
        res.setCode(Constants.SC_MSG);

        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
            return res;
        }

        res.setEntity(resource.getName());
        res.setGuid(resource.getGuid());

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthenticated");
        }
        if (!canManage(resource)) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
        }

        User user = userRepository.findOne(userId);
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);

        String harborDomain = FactoryCollection.harborDomain(domainId);

        // Snapshot names longer than 10 characters are rejected.
        if (dto.getName().length() > 10) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.snap.name.is.not.correct");
        }

        // 1. 资源名称跟着训练环境走
        // 2. 创建项目
        // 3. 快照版本号自增
        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        HarborUser huser = harborUserRepository.findTopByUserAndDomain(user, domain);
        String harborUsername = user.getUsername() + user.getGuid().substring(0, 12);
        // Example: username Dev and a guid starting abcdef12-3456 give devabcdef12-345-snapshot.
        String projectName = harborUsername.toLowerCase() + "-snapshot";

        Project project = null;
        try {
            com.lannetra.server.harbor.model.User harborUser = null;
            List<com.lannetra.server.harbor.model.User> userList = harborApi.usersGet(huser.getHarborUsername(), null, null, null);
            for (com.lannetra.server.harbor.model.User u: userList) {
                if (huser.getHarborUsername().equals(u.getUsername())) {
                    harborUser = u;
                    break;
                }
            }

            // A user without a matching Harbor account cannot take snapshots.
            if (harborUser == null) {
                throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.snap.repo.user.not.initialize");
            }

            // Projects are matched by exact name; if none matches, a private project is created
            // and listed again to obtain its id.
            List<Project> projects = harborApi.projectsGet(projectName, null, null, null, null);
            if (projects != null && projects.size() > 0) {
                boolean project_exist = false;
                for (Project p: projects) {
                    if (p.getName().equals(projectName)) {
                        project_exist = true;
                        project = p;
                        break;
                    }
                }

                if (!project_exist) {
                    ProjectReq projectReq = new ProjectReq();
                    projectReq.setProjectName(projectName);
                    projectReq.metadata(new ProjectMetadata()._public("false"));
                    harborApi.projectsPost(projectReq);

                    projects = harborApi.projectsGet(projectName, null, null, null, null);
                    if (projects != null && projects.size() > 0) {
                        for (Project p: projects) {
                            if (p.getName().equals(projectName)) {
                                project = p;
                                break;
                            }
                        }
                    }
                }
            }
            else {
                ProjectReq projectReq = new ProjectReq();
                projectReq.setProjectName(projectName);
                projectReq.metadata(new ProjectMetadata()._public("false"));
                harborApi.projectsPost(projectReq);

                projects = harborApi.projectsGet(projectName, null, null, null, null);
                if (projects != null && projects.size() > 0) {
                    for (Project p: projects) {
                        if (p.getName().equals(projectName)) {
                            project = p;
                            break;
                        }
                    }
                }
            }

            // 查询项目对应用户是否存在
            List<ProjectMemberEntity> projectMemberList = harborApi.projectsProjectIdMembersGet(project.getProjectId().longValue(), harborUser.getUsername());
            boolean memberFlag = false;
            for (ProjectMemberEntity member: projectMemberList) {
                if (member.getEntityName().equals(harborUser.getUsername())) {
                    memberFlag = true;
                    break;
                }
            }

            // The Harbor account joins the project with role id 1 unless it is already a member.
            if (!memberFlag) {
                ProjectMember projectMember = new ProjectMember();
                projectMember.setRoleId(1);

                UserEntity userEntity = new UserEntity();
                userEntity.setUserId(harborUser.getUserId());
                userEntity.setUsername(harborUser.getUsername());

                projectMember.setMemberUser(userEntity);
                harborApi.projectsProjectIdMembersPost(project.getProjectId().longValue(), projectMember);
            }
        } catch (ApiException e) {
            // Harbor errors during project setup are only logged; the snapshot still goes ahead.
            logger.info(e.getResponseBody(), e);
        }


        String image = resource.getImage();
        // Example: <harborDomain>/frame_system/pytorch:1.0 becomes frame_system/pytorch/1.0 and
        // splits into project, image name and tag, so imageSplit[1] is pytorch.
        String[] imageSplit = image.replace(harborDomain + "/", "").replace(":", "/").split("/");

        // 取最新一个快照的版本号并自增
        String randomTag = "0.0.001";
        // Versions continue from the user's newest undeleted snapshot of the same image name,
        // across all their environments, ordered by id.
        List<ResourceSnap> resourceSnapList = resourceSnapRepository.findByResourceUserAndImageNameAndDeleted(user, imageSplit[1], 0);
        if (resourceSnapList != null && resourceSnapList.size() > 0) {

            resourceSnapList.sort((first, second) -> second.getId().compareTo(first.getId()));

            ResourceSnap snap = resourceSnapList.get(0);
            String[] snapImageSplit = snap.getImage().replace(harborDomain + "/", "").replace(":", "/").split("/");

            // Only x.y.z tags with one to three digits per part are continued; anything else
            // restarts at 0.0.001. The dots are dropped and the digits read as one number: 0.0.007
            // gives 7, so the next tag is 0.0.008.
            if (snapImageSplit[2].matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
                int version = Integer.parseInt(snapImageSplit[2].replace(".", ""));
                version ++;
                // Above 999999 the number is split into three groups of three digits from the
                // right: 999999 + 1 = 1000000 gives 001.000.000.
                if (version > 999999) {
                    randomTag = String.format("%03d", Integer.valueOf(Integer.toString(version).substring(0, Integer.toString(version).length() - 6))) + "." +
                            String.format("%03d", Integer.valueOf(Integer.toString(version).substring(Integer.toString(version).length() - 6, Integer.toString(version).length() - 3))) + "." +
                            String.format("%03d", Integer.valueOf(Integer.toString(version).substring(Integer.toString(version).length() - 3)));
                }
                else if (version > 999) {
                    // From 1000 to 999999 the first part is 0: 0.0.999 reads as 999, plus one is
                    // 1000, giving 0.001.000.
                    randomTag = "0." + String.format("%03d", Integer.valueOf(Integer.toString(version).substring(0, Integer.toString(version).length() - 3))) + "." +
                            String.format("%03d", Integer.valueOf(Integer.toString(version).substring(Integer.toString(version).length() - 3)));
                }
                else {
                    // Up to 999 only the last part is used, padded to three digits: 12 gives
                    // 0.0.012.
                    randomTag = "0.0." + String.format("%03d", version);
                }
            }
        }

        String repo = projectName + "/" + imageSplit[1];
        String repoName = repo + ":" + randomTag;
        String image_full = harborDomain + "/" + repoName;

        // 写入数据库
        ResourceSnap snap = new ResourceSnap();
        snap.setName(dto.getName());
        snap.setRemark(dto.getRemark());
        snap.setImage(image_full);
        snap.setImageName(imageSplit[1]);
        snap.setImageVersion(randomTag);
        snap.setResource(resource);
        snap.setStatus(0);
        snap.setDeleted(0);
        // The record exists at status 0 before the job starts, so its id can go into the job's
        // result for probeImageCommit to mark.
        resourceSnapRepository.save(snap);


        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        try {
            List<V1Pod> podList = k8sFactory.listPods(resource.getGuid());
            if (null != podList && podList.size() > 0) {
                for (V1Pod pod : podList) {
                    if (pod.getMetadata().getName().startsWith("deploy-resource") && pod.getStatus().getContainerStatuses() != null) {
                        final V1ContainerStatus containerStatus = pod.getStatus().getContainerStatuses().get(0);
                        if (containerStatus.getReady()) {
                            List<V1Pod> es_items = k8sFactory.coreV1Api.listNamespacedPod(
                                    "kube-system", null, null,
                                    null, "spec.nodeName=" + pod.getSpec().getNodeName(),
                                    "k8s-app=fluentd-es", null, null, null, null, null).getItems();

                            // randomTag is reassigned above, so the lambda needs this effectively
                            // final copy.
                            String finalRandomTag = randomTag;
                            Future<JSONObject> future = THREAD_POOL.submit(() -> {
                                if (es_items != null && !es_items.isEmpty()) {
                                    String container = containerStatus.getContainerID().substring(9);
                                    StringBuilder sb = new StringBuilder("docker commit ");
                                    // GPU节点上提交镜像时显式设置 NVIDIA_VISIBLE_DEVICES 环境变量
                                    Map<String, String> nodeSelector = pod.getSpec().getNodeSelector();
                                    if (nodeSelector.containsKey("gpu")) {
                                        sb.append("-c \"ENV NVIDIA_VISIBLE_DEVICES=all\" ");
                                    }
                                    // commit, login, push and rmi are chained with &&, so a failed
                                    // step skips the rest.
                                    sb.append(container).append(" ").append(shellQuote(image_full))
                                            .append(" && docker login -u ").append(FactoryCollection.harborUsername(domainId))
                                            .append(" -p ").append(FactoryCollection.harborPassword(domainId))
                                            .append(" ").append(harborDomain)
                                            .append(" && docker push ").append(shellQuote(image_full))
                                            .append(" && docker rmi ").append(shellQuote(image_full));

                                    String[] cmd = {"bash", "-c", sb.toString()};

                                    Process proc = null;
                                    BufferedReader br = null;
                                    try {
                                        proc = new Exec(k8sFactory.client).exec(es_items.get(0), cmd, true, true);
                                        br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                                        String readLine;
                                        logger.info("start push image [{}]", image_full);
                                        while (null != (readLine = br.readLine())) {
                                            // Unlike commitImage, a quota line is only logged here
                                            // and the job still returns the snapshot id.
                                            if (readLine.contains("Quota exceeded")) {
                                                logger.warn("push image [{}]-{}", image_full, readLine);
                                            }
                                        }
                                        proc.waitFor();
                                        logger.info("finish push image [{}]", image_full);

                                        String[] split = image.replace(harborDomain + "/", "").split(":");
                                        // Labels of the source image's tag are copied to the new
                                        // snapshot tag, and the snapshot remark becomes the
                                        // repository description.
                                        harborTag(split[0], split[1], harborApi, repo, finalRandomTag, dto.getRemark());
                                    } catch (Exception e1) {
                                        logger.error("commitImage error !", e1);
                                    } finally {
                                        if (null != proc) {
                                            proc.destroy();
                                        }
                                        if (null != br) {
                                            br.close();
                                        }
                                    }
                                }

                                JSONObject jsonObject = new JSONObject(2);
                                // probeImageCommit reads snap from this result to find and update
                                // the snapshot record.
                                jsonObject.put("snap", snap.getId());
                                return jsonObject;
                            });
                            FUTURE_MAP.put(repoName, future);
                            res.setCode(Constants.SC_OK);
                            res.setRepo(repoName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("commitImage error !", e);
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.system.error");
        }

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Copies the labels of repo:tag onto repoNew:tagNew, sets the repository description of
     * repoNew when remark is not empty, and returns the digest of the source tag. When there are
     * labels, it first waits for the new tag to appear, polling up to 120 times with 500 ms
     * pauses, about one minute, and logging each failed lookup; the labels are posted after that
     * wait.
     */
    private String harborTag(String repo, String tag, ProductsApi harborApi,
            String repoNew, String tagNew, String remark) throws com.lannetra.server.harbor.ApiException, InterruptedException {
        DetailedTag detailedTag = harborApi.repositoriesRepoNameTagsTagGet(repo,tag);
        List<Label> labels = detailedTag.getLabels();
        if(null != labels && !labels.isEmpty()) {
            for(int _count = 0; _count < 120; _count ++) {
                try {
                    DetailedTag dTag = harborApi.repositoriesRepoNameTagsTagGet(repoNew,tagNew);
                    if(dTag != null) break;
                } catch (com.lannetra.server.harbor.ApiException e)
                {
                    logger.error(e.getResponseBody(),e);
                }
                Thread.sleep(500);
            }
            for(Label label: labels) {
                harborApi.repositoriesRepoNameTagsTagLabelsPost(repoNew, tagNew, label);
            }
        }
        if(!StringUtils.isEmpty(remark)) {
            harborApi.repositoriesRepoNamePut(repoNew, new RepositoryDescription().description(remark));
        }
        return detailedTag.getDigest();
    }

    /**
     * Switches an environment to the image of one snapshot and rewrites its workload, stamping the
     * snapshot's recoverAt, which the detail view shows. The caller must pass canManage, and a
     * paid package in an organization that is not free needs a balance above 0. A Kubernetes error
     * returns SC_ERROR.
     */
    @LogAnnotation(type = 0, msgExpression = "msg.snapshot.recover.resource")
    @ApiOperation(value = "快照恢复")
    @Transactional
    @RequestMapping(value = "/api/resource/snapshot/{id}", method = RequestMethod.PUT)
    public ResultResponse snapRecover(@ApiParam(value = "快照ID") @PathVariable(value = "id") Long id) {
        ResultResponse res = new ResultResponse();
        ResourceSnap snap = resourceSnapRepository.findOne(id);
        Resource resource = snap.getResource();
        if (null == resource) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
            return res;
        }
        res.setEntity(resource.getName());
        res.setGuid(resource.getGuid());
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthenticated");
        }
        if (!canManage(resource)) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
        }
        Organization org1 = resource.getDepartment().getOrgConfig().getOrganization();
        // Here a zero balance is refused, while scale and updateResource only refuse a negative
        // one.
        if (resource.getPack().getCost() > 0 && (null == org1.getFree() || org1.getFree() != 1)) {
            Double balance = balancesRepository.sumBalance(org1, 0);
            if (null == balance || balance <= 0) {
                throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.org.balance.insufficient");
            }
        }
        String image = snap.getImage();
        try {
            resource.setImage(image);
            snap.setRecoverAt(new Date());
            resourceService.updateWorkload(resource);
        } catch (io.kubernetes.client.openapi.ApiException e) {
            logger.info(e.getResponseBody(), e);
            res.setCode(Constants.SC_ERROR);
            return res;
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Replaces an environment's image with another Harbor image, given without host, and rewrites
     * its workload; a linked MLab project gets the same image. Horovod and other images cannot be
     * swapped for each other: both must contain horovod or neither. Permission uses
     * resource:replaceframework.
     */
    @LogAnnotation(type = 0, msgExpression = "msg.framework.resource")
    @ApiOperation(value = "更新框架")
    @Transactional
    @RequestMapping(value = "/api/resource/framework", method = RequestMethod.PUT)
    public ResultResponse updateFramework(@RequestBody @Valid UpdateFrameworkRequest dto)
            throws io.kubernetes.client.openapi.ApiException {
        ResultResponse res = new ResultResponse();
        Resource resource = resourceRepository.findOne(dto.getId());
        String guid = resource.getGuid();
        res.setEntity(resource.getName());
        res.setGuid(guid);
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            throw new MessageCodeException(resource.getName(), guid, "msg.domain.unavailable");
        }
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            throw new MessageCodeException(resource.getName(), guid, "msg.account.unauthenticated");
        }
        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            throw new MessageCodeException(resource.getName(), guid, "msg.account.dep.unauthenticated");
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        // Example: moving from a horovod image to pytorch:1.0 is refused, while pytorch to
        // tensorflow is allowed.
        if ((resource.getImage().contains("horovod") && !dto.getImage().contains("horovod")) ||
                (!resource.getImage().contains("horovod") && dto.getImage().contains("horovod"))) {
            throw new MessageCodeException(resource.getName(), guid, "msg.frame.horovod.incompatible");
        }
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(resource.getUser().getId()), "resource:replaceframework", depId)) {
            throw new MessageCodeException(resource.getName(), guid, "msg.account.unauthorized");
        }
        String harborDomain = FactoryCollection.harborDomain(domainId);
        // The stored image is the full name with host, e.g.
        // <harborDomain>/frame_system/pytorch:1.0.
        String image = harborDomain + "/" + dto.getImage();
        resource.setImage(image);
        resourceService.updateWorkload(resource);
        if (null != resource.getMLabProject()) {
            resource.getMLabProject().setImage(image);
        }
        return res;
    }


    /**
     * Sets the TensorBoard switch and log directory on the environment and rewrites its workload
     * through updateWorkload; the detail view and list show the tensorboard port only while the
     * state is 1. The caller must pass canManage.
     */
    @LogAnnotation(type = 0, msgExpression = "msg.resource.tensorboard.enable")
    @ApiOperation(value = "tensorboard开关", notes = "v3.5新增")
    @Transactional
    @PostMapping(value = "/api/resource/{id}/tensorboard")
    public ResultResponse tensorboard(@PathVariable(value = "id") Long id, @RequestBody @Valid TensorboardRequest dto)
            throws io.kubernetes.client.openapi.ApiException {
        ResultResponse res = new ResultResponse();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            throw new MessageCodeException(null, null, "msg.resource.not.exist");
        }
        String guid = resource.getGuid();
        res.setEntity(resource.getName());
        res.setGuid(guid);
        if (!canManage(resource)) {
            throw new MessageCodeException(resource.getName(), guid, "msg.account.unauthorized");
        }
        resource.setTensorboardState(dto.getState());
        resource.setLogDir(dto.getLogDir());
        resourceService.updateWorkload(resource);
        return res;
    }

    /**
     * Describes the environment behind an MLab project: package sizes, replicas, framework image
     * and type, CPU or GPU architecture from the image's Harbor labels, and total and last run
     * durations. A missing project gives SC_REDIRECT, a project without an undeleted environment
     * SC_MSG, and a Harbor error only leaves arch unset.
     */
    @ApiOperation(value = "MLab环境详情", notes = "v3.3修改，返回新增参数slice")
    @Transactional
    @GetMapping(value = "api/notebook/{id}/labInfo")
    public MLabInfoResponse labInfo(@PathVariable("id") Long id) throws com.lannetra.server.harbor.ApiException {
        MLabInfoResponse res = new MLabInfoResponse();
        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        if(userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        MLabProject mLProject = mLabProjectRepository.findOne(id);
        if (null == mLProject) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        res.setProjectName(mLProject.getName());
        MLabText text = mLProject.getMLabText();
        if(text != null)
            res.setLastSaveTime(text.getUpdatedAt());
        Resource resource = resourceRepository.findByMLabProjectIdAndDeleted(id, 0);
        if (null == resource) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
            return res;
        }
        res.setNamespace(resource.getGuid());
        res.setResourceId(resource.getId());
        PricePackage pack = resource.getPack();
        res.setPackName(pack.getName());
        res.setCpuNum(pack.getCpuNum());
        res.setMemoryNum(pack.getMemoryNum());
        res.setReplicas(resource.getReplicas());
        res.setPackId(pack.getId());
        res.setSlice(pack.getSlice());
        if (pack.getGpuNum() != null && pack.getGpuNum() > 0) {
            res.setGpuNum(pack.getGpuNum());
            res.setGpuType(pack.getGpu().getChargeItem());
        }
        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        String image = resource.getImage();
        // frame drops everything up to the first slash: <host>/frame_system/pytorch:1.0 gives
        // frame_system/pytorch:1.0.
        res.setFrame(image.substring(image.indexOf("/") + 1));
        String[] imageSplit = res.getFrame().split(":");
        // frameType 0 means an image from the shared frame_system project, 1 an image from any
        // other project.
        if (imageSplit[0].startsWith("frame_system")) {
            res.setFrameType(0);
        } else {
            res.setFrameType(1);
        }
        try {
            DetailedTag tag = harborApi.repositoriesRepoNameTagsTagGet(imageSplit[0], imageSplit[1]);
            List<Label> labels = tag.getLabels();
            if (null != labels) {
                Optional<Label> arch = labels.stream()
                        .filter(e -> "gpu".equals(e.getName()) || "x86".equals(e.getName()))
                        .findFirst();
                res.setArch(arch.map(harborLabel -> "x86".equals(harborLabel.getName()) ? 0 : 1).orElse(2));
            }
        }catch (com.lannetra.server.harbor.ApiException e)
        {
            logger.warn(e.getResponseBody());
        }
        // Durations are summed for the project's department, not the session department, and a
        // null sum becomes 0.
        Long all = referDurationRepository.calculateAllByReferTypeAndReferenceAndDepAndDomain(
                0, resource.getId(), mLProject.getDepartment().getId(), domainId);
        res.setAllDuration(null == all?0L:all);
        Long lastDuration = referDurationRepository.calculateByReferTypeAndReferenceAndDepAndDomain(Integer.valueOf(0),
                resource.getId(), mLProject.getDepartment().getId(), domainId);
        res.setLastDuration(null == lastDuration?0L:lastDuration);
        MLabProject mLabProject = resource.getMLabProject();
        if (null != mLabProject) {
            res.setAutoSave(mLabProject.getAutoSave());
        }
        return res;
    }

    /**
     * Stores the notebook auto-save interval in minutes on the linked MLab project. 0 is accepted,
     * negative values return SC_REDIRECT, and an environment without a project changes nothing.
     */
    @ApiOperation(value = "设置notebook自动保存时间")
    @Transactional
    @PutMapping(value = "api/resource/{id}/autosave/{minutes}")
    public ResultResponse autoSave(@ApiParam(value="环境id")@PathVariable(value = "id")Long id,
                                   @ApiParam(value="自动保存间隔(分钟)")@PathVariable(value = "minutes")Integer minutes){
        ResultResponse res = new ResultResponse();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
            return res;
        }
        if (minutes < 0) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage("minutes should be greater than 0");
            return res;
        }
        MLabProject mLabProject = resource.getMLabProject();
        if (mLabProject != null) {
            mLabProject.setAutoSave(minutes);
        }
        return res;
    }

    /**
     * Stores the auto-reclaim delay in minutes on the linked MLab project and resets lastProbe to
     * now, so autoReclaimScheduler measures the delay from this call.
     */
    @ApiOperation(value = "设置notebook页面关闭自动释放资源时间，v3.5取消")
    @Transactional
    @PutMapping(value = "api/resource/{id}/autoreclaim/{minutes}")
    public ResultResponse autoReclaim(@ApiParam(value="环境id")@PathVariable(value = "id")Long id,
                                   @ApiParam(value="自动回收(分钟)0表示禁用")@PathVariable(value = "minutes")Integer minutes){
        ResultResponse res = new ResultResponse();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
            return res;
        }
        if (minutes < 0) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage("minutes should be greater than 0");
            return res;
        }
        MLabProject mLabProject = resource.getMLabProject();
        if (mLabProject != null) {
            mLabProject.setAutoReclaim(minutes);
            mLabProject.setLastProbe(System.currentTimeMillis());
        }
        return res;
    }

    /**
     * Heartbeat from an open notebook page: it stamps lastProbe with the current time, which
     * autoReclaimScheduler compares against the project's autoReclaim minutes.
     */
    @ApiOperation(value = "notebook页面探测")
    @Transactional
    @PutMapping(value = "api/mlab/{id}/probe")
    public ResultResponse notebookProbe(@ApiParam(value="项目id")@PathVariable(value = "id")Long id){
        ResultResponse res = new ResultResponse();
        Long userId = ShiroUtils.getUserId();
        if(userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        MLabProject mLProject = mLabProjectRepository.findOne(id);
        if (null == mLProject) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        mLProject.setLastProbe(System.currentTimeMillis());
        return res;
    }

    /**
     * Stops notebooks whose page has not probed for longer than their autoReclaim minutes. Each
     * such project gets status 0; if it has an undeleted environment, deploy-resource is scaled to
     * zero with the array patch and the environment is marked reclaimed (status 3) with an
     * automatic message and a system operation log. Open materials of packageType 1, waiting
     * scaling records and open durations are closed with one timestamp; a failure for one project
     * is logged and the rest continue.
     */
    @Transactional
    public void autoReclaimScheduler() throws io.kubernetes.client.openapi.ApiException {
        List<MLabProject> projects = mLabProjectRepository.findAllAutoReclaim();
        if(projects != null) {
            long currentTimeMillis = System.currentTimeMillis();
            Date now = new Date(currentTimeMillis);
            for(MLabProject project: projects) {
                // Example: autoReclaim 30 gives 30 × 60 × 1000 = 1800000 ms, so a project last
                // probed more than 30 minutes ago is reclaimed.
                if(currentTimeMillis - project.getLastProbe() > project.getAutoReclaim() * 60 * 1000) {
                    project.setStatus(0);
                    Resource resource = resourceRepository.findByMLabProjectAndDeleted(project, 0);
                    if(resource != null) {
                        AppsV1Api appsV1Api = FactoryCollection.k8sFactory(resource.getDomain().getId()).appsV1Api;
                        try {
                            // scale the deployment down to zero replicas
                            appsV1Api.patchNamespacedDeployment("deploy-resource", resource.getGuid(), array, null, null, null, null, null);
                            resource.setStatus(3);
                            resource.setErrorMessage(messageSource.getMessage("msg.reclaim.auto.resource", null ,null));
                            resource.setReclaimedAt(now);
                            // lastProbe is cleared once the notebook has been stopped.
                            project.setLastProbe(null);
                            OperationLog log = new OperationLog();
                            log.setDepartment(resource.getDepartment());
                            log.setOrganization(resource.getDepartment().getOrgConfig().getOrganization());
                            log.setDomain(resource.getDomain());
                            log.setUsername(messageSource.getMessage("msg.system", null, null));
                            log.setResourceGuid(resource.getGuid());
                            log.setResourceName(resource.getName());
                            log.setResourceType(0);
                            // duration is the time since this run started, in milliseconds.
                            log.setDuration(new Date().getTime() - now.getTime());
                            log.setRes(Constants.SC_OK);
                            log.setCreatedAt(new Date());
                            log.setContent(messageUtil.getMessageJson("msg.reclaim.auto"));
                            operationLogRepository.save(log);
                            // Only pay-as-you-go environments (packageType 1) have their open
                            // type-0 materials closed at the reclaim time.
                            if(resource.getPackageType() == 1) {
                                List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
                                if(null != materials && !materials.isEmpty()) {
                                    for(Materials material: materials) {
                                        material.setLastedAt(now);
                                        material.setOperation(null);
                                    }
                                }
                            }
                            List<ResourceExpansion> expansions = resource.getExpansions();
                            if(expansions != null) {
                                for (ResourceExpansion expansion: expansions) {
                                    // Scaling requests still waiting for approval (status 0) are
                                    // set to -1.
                                    if(expansion.getStatus() != null && expansion.getStatus() == 0) {
                                        expansion.setStatus(-1);
                                    }
                                }
                            }

                            // Open duration records of this environment end at the reclaim time,
                            // which stops the run time counted by the quota checks.
                            List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(), 0);
                            if(durations != null) {
                                for(ReferDuration duration: durations) {
                                    duration.setEnd(now);
                                }
                            }
                        } catch (Exception e){
                            logger.info("method:{}----message:{}","autoReclaimScheduler"+"["+"3105"+"]",e.getMessage());
                        }
                    }
                }
            }
        }
    }

  /**
   * Lists the storages mounted in one environment: block storage (type 2) with usage, price, cost
   * and expansion history in cephModel, and every other kind as a GfsModel entry with id, name and
   * path. A storage whose name equals its owner's guid without hyphens is left out. Missing login
   * or department returns SC_MSG and an unknown environment SC_REDIRECT.
   */
  @ApiOperation(value = "环境存储详情")
  @Transactional
  @GetMapping("/api/resource/{id}/storage")
  public ResourceStorageResponse resourceStorage(@PathVariable("id") Long id) throws Exception {
    ResourceStorageResponse res = new ResourceStorageResponse();
    Long domainId = ShiroUtils.getDomain();
    Long userId = ShiroUtils.getUserId();
    if (userId == null) {
      res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
      res.setCode(Constants.SC_MSG);
      return res;
    }
    Long depId = ShiroUtils.getDepartmentId();
    if (depId == null) {
      res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
      res.setCode(Constants.SC_MSG);
      return res;
    }
    Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
    if (null == resource) {
      res.setCode(Constants.SC_REDIRECT);
      res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
      return res;
    }

    K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);

    List<ResourceStorage> storages = resource.getStorages();
    if (null != storages && storages.size() > 0) {
      List<GfsModel> mountModels = new ArrayList<>(storages.size());
      CephModel cephModel = null;
      Price price = priceRepository.findByTypeAndDomainId(4, domainId);
      for (ResourceStorage storage : storages) {
        Storage s = storage.getStorage();
        // Skips storage named after its owner's guid with the hyphens removed.
        if (s.getName().equals(s.getUser().getGuid().replace("-", ""))) {
          continue;
        }
        if (s.getType() != null && s.getType() == 2) {
          cephModel = new CephModel();
          cephModel.setId(s.getId());
          cephModel.setName(s.getName());
          cephModel.setPath(storage.getPath());

          cephModel.setPrice(price.getPrice());
          String volumeUsed = storageServiceFactory.getVolumeUsed(s, k8sFactory);

          // capacity is a long here, so multiplying by 1024 three times gives the same byte total
          // as the detail view without int overflow.
          cephModel.setCapacity(
              StringUtils.HumanFilesize(Long.parseLong(volumeUsed == null ? "0" : volumeUsed))
                  + "/"
                  + StringUtils.HumanFilesize(s.getCapacity().longValue() * 1024 * 1024 * 1024));
          Double payment =
              paymentRepository.sumByResourceIdAndType(s.getId(), 2);
          cephModel.setCost(payment);
          List<StorageExpansion> expansions = s.getExpansions();
          if (null != expansions && !expansions.isEmpty()) {
            List<CephExpandModel> cephExpandModels = new ArrayList<>(expansions.size());
            for (StorageExpansion expansion : expansions) {
              CephExpandModel expandModel = new CephExpandModel();
              expandModel.setBefore(expansion.getBeforeCapacity());
              expandModel.setAfter(expansion.getAfterCapacity());
              expandModel.setState(expansion.getState());
              expandModel.setWhen(expansion.getCreatedAt());
              cephExpandModels.add(expandModel);
            }
            cephModel.setExpands(cephExpandModels);
          }
          continue;
        }
        GfsModel mountModel = new GfsModel();
        mountModel.setId(s.getId());
        mountModel.setName(s.getName());
        mountModel.setPath(storage.getPath());
        mountModels.add(mountModel);
      }
      res.setCephModel(cephModel);
      res.setStorages(mountModels);
    }
    res.setCode(Constants.SC_OK);
    return res;
  }

  /**
   * Replaces the storages mounted in an environment and rewrites its workloads. New mounts are
   * validated and stored on the entity; if the namespace is gone, the environment is created
   * afresh with doCreate. Otherwise the full volume and mount lists are rebuilt and written into
   * deploy-resource, into deploy-worker for multi-instance non-horovod environments and into the
   * mnist-horovod StatefulSet for multi-instance horovod ones, and the pods are deleted so they
   * restart with them.
   */
  @LogAnnotation(type = 0, msgExpression = "msg.storage.resource")
  @ApiOperation(value = "更换存储")
  @Transactional
  @RequestMapping(value = "/api/resource/storage", method = RequestMethod.PUT)
  public ResultResponse reStorage(@RequestBody @Valid ResourceStorageRequest dto)
      throws Exception {
    ResultResponse res = new ResultResponse();
    Resource resource = resourceRepository.findByIdAndDeleted(dto.getId(), 0);
    if (null == resource) {
      throw new MessageCodeException(null, null, "msg.resource.not.exist", new String[0]);
    }
    res.setEntity(resource.getName());
    res.setGuid(resource.getGuid());

    Long userId = ShiroUtils.getUserId();
    if (userId == null) {
      throw new MessageCodeException(
          resource.getName(), resource.getGuid(), "msg.account.unauthenticated", new String[0]);
    }
    Long depId = ShiroUtils.getDepartmentId();
    if (depId == null) {
      throw new MessageCodeException(
          resource.getName(), resource.getGuid(), "msg.account.dep.unauthenticated", new String[0]);
    }
    User user = userRepository.findOne(userId);
    OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
    DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
    if (!DepartmentController.isMemberDepPermission(
        depUsers.getType(),
        userId.equals(resource.getUser().getId()),
        "resource:replacestorage",
        depId)) {
      throw new MessageCodeException(
          resource.getName(), resource.getGuid(), "msg.account.unauthorized", new String[0]);
    }

    MLabProject mLabProject = resource.getMLabProject();

    // Existing mounts are dropped before validation; an empty or missing map leaves the
    // environment without extra storage.
    resource.getStorages().clear();
    Map<Long, String> dtoStorages = dto.getStorages();
    if (null != dtoStorages && !dtoStorages.isEmpty()) {
      Collection<String> values = dtoStorages.values();
      // Duplicate mount paths are refused: {1: /ai/data, 2: /ai/data} has two values but one
      // distinct one.
      long count = values.stream().distinct().count();
      if (values.size() > count) {
        throw new MessageCodeException(
            resource.getName(), resource.getGuid(), "msg.storage.mount.path.duplicated",
            new String[0]);
      }
      String[] args = {"/ai/"};
      dtoStorages.forEach(
          (k, v) -> {
            // Paths must lie below /ai/: /ai/data passes, while /ai/ itself and /data fail.
            if (!(v.startsWith("/ai/") && !"/ai/".equals(v))) {
              throw new BusinessException(
                  messageUtil.getMessage("msg.storage.mount.path.error", args));
            }

            Storage mountStorage = storageRepository.findOne(k);
            // The storage must exist and belong to the caller or to the environment's creator, or
            // be shared with the environment's department through StorageDept.
            if (null == mountStorage
                || !(userId.equals(mountStorage.getUser().getId())
                    || resource.getUser().getId().equals(mountStorage.getUser().getId())
                    || null
                        != storageDeptRepository.findByStorageIdAndDepartmentId(
                            mountStorage.getId(), resource.getDepartment().getId()))) {
              throw new BusinessException(messageUtil.getMessage("msg.account.unauthorized"));
            }

            ResourceStorage r_storage = new ResourceStorage();
            r_storage.setResource(resource);
            r_storage.setStorage(mountStorage);
            r_storage.setPath(v);
            resource.getStorages().add(r_storage);
          });
      if (null != mLabProject) {
        resourceService.checkMlabStorageMount(dtoStorages, mLabProject);
      }
    }

    Long domain = resource.getDomain().getId();
    K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain);
    V1Namespace namespace = null;
    try {
      namespace = k8sFactory.coreV1Api.readNamespace(resource.getGuid(), null);
    } catch (io.kubernetes.client.openapi.ApiException e) {
      logger.info(e.getResponseBody());
      // Only a 404 means the namespace is gone; other API errors are rethrown.
      if (e.getCode() != 404) {
        throw e;
      }
    }
    // Without a namespace, doCreate builds the environment from scratch with the new mounts and
    // the method returns.
    if (null == namespace) {
      resourceService.doCreate(resource);
      return res;
    }
    List<V1Volume> volumes = new ArrayList<>();
    // The lists always start with shared memory at /dev/shm, the host timezone file and the lxcfs
    // proc files; they replace the template's lists wholesale below, so nothing else from the old
    // template survives.
    volumes.add(
        new V1Volume()
            .name("shm")
            .emptyDir(new V1EmptyDirVolumeSource().medium("Memory")));
    volumes.add(
        new V1Volume()
            .name("timezone")
            .hostPath(new V1HostPathVolumeSource().path("/usr/share/zoneinfo/Asia/Shanghai")));
    volumes.add(
        new V1Volume()
            .name("cpuinfo")
            .hostPath(
                new V1HostPathVolumeSource()
                    .path("/var/lib/lxcfs/proc/cpuinfo")
                    .type("File")));
    volumes.add(
        new V1Volume()
            .name("diskstats")
            .hostPath(
                new V1HostPathVolumeSource()
                    .path("/var/lib/lxcfs/proc/diskstats")
                    .type("File")));
    volumes.add(
        new V1Volume()
            .name("meminfo")
            .hostPath(
                new V1HostPathVolumeSource()
                    .path("/var/lib/lxcfs/proc/meminfo")
                    .type("File")));
    volumes.add(
        new V1Volume()
            .name("stat")
            .hostPath(
                new V1HostPathVolumeSource()
                    .path("/var/lib/lxcfs/proc/stat")
                    .type("File")));
    volumes.add(
        new V1Volume()
            .name("swaps")
            .hostPath(
                new V1HostPathVolumeSource()
                    .path("/var/lib/lxcfs/proc/swaps")
                    .type("File")));
    volumes.add(
        new V1Volume()
            .name("uptime")
            .hostPath(
                new V1HostPathVolumeSource()
                    .path("/var/lib/lxcfs/proc/uptime")
                    .type("File")));
    List<V1VolumeMount> volumeMounts = new ArrayList<>();
    volumeMounts.add(new V1VolumeMount().name("shm").mountPath("/dev/shm"));
    volumeMounts.add(new V1VolumeMount().name("timezone").mountPath("/etc/localtime"));
    // The lxcfs files are mounted read-only over the matching /proc paths.
    volumeMounts.add(
        new V1VolumeMount().name("cpuinfo").mountPath("/proc/cpuinfo").readOnly(true));
    volumeMounts.add(
        new V1VolumeMount().name("diskstats").mountPath("/proc/diskstats").readOnly(true));
    volumeMounts.add(
        new V1VolumeMount().name("meminfo").mountPath("/proc/meminfo").readOnly(true));
    volumeMounts.add(new V1VolumeMount().name("stat").mountPath("/proc/stat").readOnly(true));
    volumeMounts.add(new V1VolumeMount().name("swaps").mountPath("/proc/swaps").readOnly(true));
    volumeMounts.add(new V1VolumeMount().name("uptime").mountPath("/proc/uptime").readOnly(true));
    List<ResourceStorage> resourceStorages = resource.getStorages();
    if (null != resourceStorages && resourceStorages.size() > 0) {
      for (ResourceStorage rs : resourceStorages) {
        Storage storage = rs.getStorage();

        // Mounts are read-only unless the caller owns the storage or the share to the
        // environment's department has rw = 1; ownership is compared with the caller, not the
        // environment's creator.
        boolean readOnly = !storage.getUser().getId().equals(userId);
        if (readOnly) {
          StorageDept storageDept =
              storageDeptRepository.findByStorageIdAndDepartmentId(
                  storage.getId(), resource.getDepartment().getId());
          if (null != storageDept && storageDept.getRw() == 1) {
            readOnly = false;
          }
        }
        if (storage.getType() != null && storage.getType() == 2) {
          // Block storage is mounted from its PVC pvc-<guid> under the fixed volume name ceph.
          volumes.add(
              new V1Volume()
                  .name("ceph")
                  .persistentVolumeClaim(
                      new V1PersistentVolumeClaimVolumeSource()
                          .claimName("pvc-" + storage.getGuid())));

          volumeMounts.add(new V1VolumeMount().name("ceph").mountPath(rs.getPath()));
        } else {
          // Other storage types add their own volume and mount through
          // storageServiceFactory.volumeMountPrepare, chosen by type.
          storageServiceFactory.volumeMountPrepare(
              storage.getType(),
              volumes,
              volumeMounts,
              VolumeMountDto.builder()
                  .k8sFactory(k8sFactory)
                  .namespace(resource.getGuid())
                  .orgId(resource.getDepartment().getOrgConfig().getOrganization().getId())
                  .storage(storage.getName())
                  .storageGuid(storage.getGuid())
                  .mountPath(rs.getPath())
                  .readOnly(readOnly)
                  .build());
        }
      }
    }
    AppsV1Api appsV1Api = k8sFactory.appsV1Api;

    // Multi-instance horovod environments also mount the hostfile.config key of the mnist-horovod
    // ConfigMap as /horovod/generated/hostfile, file mode 0666 in octal, and their StatefulSet
    // gets the same lists.
    if (resource.getReplicas() > 1 && resource.getImage().contains("horovod")) {
      V1Volume volume_hostfile =
          new V1Volume()
              .name("mnist-horovod-cm")
              .configMap(
                  new V1ConfigMapVolumeSource()
                      .name("mnist-horovod")
                      .addItemsItem(
                          new V1KeyToPath().key("hostfile.config").path("hostfile").mode(0666)));
      volumes.add(volume_hostfile);
      V1VolumeMount cm_mount =
          new V1VolumeMount().name("mnist-horovod-cm").mountPath("/horovod/generated");
      volumeMounts.add(cm_mount);

      V1StatefulSet sts =
          appsV1Api.readNamespacedStatefulSet("mnist-horovod", resource.getGuid(), null);

      sts.getSpec().getTemplate().getSpec().setVolumes(volumes);
      sts.getSpec().getTemplate().getSpec().getContainers().get(0).setVolumeMounts(volumeMounts);

      appsV1Api.replaceNamespacedStatefulSet(
          "mnist-horovod", resource.getGuid(), sts, null, null, null, null);
    }

    V1Deployment deployment =
        appsV1Api.readNamespacedDeployment("deploy-resource", resource.getGuid(), null);
    // volumes(...) sets the list on the pod spec and returns it, so the chain also reaches the
    // first container, sets its mounts and reads its env.
    List<V1EnvVar> envList =
        deployment
            .getSpec()
            .getTemplate()
            .getSpec()
            .volumes(volumes)
            .getContainers()
            .get(0)
            .volumeMounts(volumeMounts)
            .getEnv();
    // One env entry named JUPYTER_PWD or PASSWORD gets the decoded stored password.
    envList.stream()
        .filter(e -> "JUPYTER_PWD".equals(e.getName()) || "PASSWORD".equals(e.getName()))
        .findAny()
        .ifPresent(e -> e.setValue(EncodeUtil.rawInput(resource.getPassword())));

    appsV1Api.replaceNamespacedDeployment(
        "deploy-resource", resource.getGuid(), deployment, null, null, null, null);

    // Multi-instance environments that are not horovod also have a deploy-worker Deployment, which
    // gets the same lists and password.
    if (resource.getReplicas() > 1 && !resource.getImage().contains("horovod")) {
      V1Deployment deploymentWork =
          appsV1Api.readNamespacedDeployment("deploy-worker", resource.getGuid(), null);
      List<V1EnvVar> envVars =
          deploymentWork
              .getSpec()
              .getTemplate()
              .getSpec()
              .volumes(volumes)
              .getContainers()
              .get(0)
              .volumeMounts(volumeMounts)
              .getEnv();
      envVars.stream()
          .filter(
              e -> "JUPYTER_PWD".equals(e.getName()) || "PASSWORD".equals(e.getName()))
          .findAny()
          .ifPresent(e -> e.setValue(EncodeUtil.rawInput(resource.getPassword())));
      appsV1Api.replaceNamespacedDeployment(
          "deploy-worker", resource.getGuid(), deploymentWork, null, null, null, null);
    }

    // Deleting the pods makes them restart from the new templates; a running environment (status
    // 1) moves to status 5 with its error cleared.
    k8sFactory.deletePods(resource.getGuid());
    if (resource.getStatus() == 1) {
      resource.setStatus(5);
      resource.setErrorMessage(null);
    }

    res.setCode(Constants.SC_OK);
    return res;
  }

  /**
   * Tells the client whether the caller may create one more environment, returning SC_OK or SC_MSG
   * with the reason. It checks that the domain is live, that the organization has an enabled quota
   * for it, the organization-wide environment count, and for type-3 members the department's
   * per-user count and run-time limits. Each limit counts as unlimited when it is null or -1.
   */
  @ApiOperation(value = "开发环境-资源是否可用")
  @Transactional
  @RequestMapping(value = "/api/resource/quota", method = RequestMethod.GET)
  public ResultResponse resourceQuota() {
    ResultResponse res = new ResultResponse();

    Long domain_id = ShiroUtils.getDomain();
    Domain domain = domainRepository.findByIdAndDeleted(domain_id, 0);
    if (null == domain) {
      res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
      res.setCode(Constants.SC_MSG);
      return res;
    }

    Long userId = ShiroUtils.getUserId();
    Long depId = ShiroUtils.getDepartmentId();

    User user = userRepository.findOne(userId);

    if (depId == null) {
      res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
      res.setCode(Constants.SC_MSG);
      return res;
    }
    OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);

    Organization org = dep.getOrgConfig().getOrganization();
    OrganizationQuotas orgQuotas =
        organizationQuotasRepository.findByOrganizationAndDomainId(org, domain_id);
    if (null == orgQuotas) {
      res.setMessage(messageUtil.getMessage("msg.domain.resource.quota.unset"));
      res.setCode(Constants.SC_MSG);
      return res;
    }
    if (orgQuotas.getStatus() != 1) {
      res.setMessage(messageUtil.getMessage("msg.account.org.domain.disabled"));
      res.setCode(Constants.SC_MSG);
      return res;
    }
    List<OrgConfig> orgConfigs = org.getOrgConfigs();
    OrgConfig orgConfig = null;
    // depName defaults to the lowercased text of msg.dep and becomes the name of the
    // organization's level-1 config when one exists; it fills the limit messages below.
    String depName = messageUtil.getMessage("msg.dep").toLowerCase();
    for (OrgConfig c : orgConfigs) {
      if (c.getLevel() == 1) {
        orgConfig = c;
        depName = orgConfig.getName();
        break;
      }
    }

    Integer res_limit = orgQuotas.getResourceCount();
    // Example: a limit of 10 with 10 undeleted environments across the departments of the level-1
    // config is refused, while 9 passes.
    if (null != res_limit && res_limit != -1) {
      // 统计集团已用资源
      List<Long> depIds =
          orgConfigDepartmentRepository.findIdsByOrgConfigAndDeleted(orgConfig, 0);
      Integer org_count = 0;
      if (depIds != null && depIds.size() > 0) {
        for (Long d_id : depIds) {
          org_count +=
              resourceRepository
                  .countByDepartmentIdAndDeletedAndDomain(d_id, 0, domain);
        }
      }
      if (org_count >= res_limit) {
        res.setCode(Constants.SC_MSG);
        res.setMessage(messageUtil.getMessage("msg.resource.org.insufficient"));
        return res;
      }
    }

    DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
    // The department limits apply only to members of type 3; other members pass once the
    // organization limit is met.
    if (null != depUsers && depUsers.getType() == 3) {
      DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep, domain_id);
      if (null != depQuotas) {
        if (null != depQuotas.getResourceCount() && depQuotas.getResourceCount() != -1) {
          Integer user_count =
              resourceRepository.countByDepartmentIdAndDeletedAndDomainAndUser(
                  depId, 0, domain, user);
          if (null != user_count && user_count >= depQuotas.getResourceCount()) {
            res.setMessage(
                messageUtil.getMessage(
                    "msg.dep.resource.insufficient.error",
                    new String[] {depName}));
            res.setCode(Constants.SC_MSG);
            return res;
          }
        }
        if (null != depQuotas.getResourceTime() && depQuotas.getResourceTime() != -1) {
          // Run time is counted from the quota's timeStart, converted from milliseconds to
          // seconds.
          Long rUserDuration =
              referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(
                  0,
                  userId,
                  depId,
                  domain_id,
                  depQuotas.getTimeStart().getTime() / 1000); // 数据单位：秒

          if (rUserDuration == null) {
            rUserDuration = 0L;
          }
          // Example: resourceTime 5 hours is 18000 s, so 18000 s or more already used is refused.
          if (rUserDuration >= (depQuotas.getResourceTime() * 60 * 60)) {
            res.setMessage(
                messageUtil.getMessage(
                    "msg.dep.resource.time.insufficient.error",
                    new String[] {depName}));
            res.setCode(Constants.SC_MSG);
            return res;
          }
        }
      }
    }

    res.setCode(Constants.SC_OK);
    return res;
  }

    /**
     * Turns scheduled snapshots on for an environment by setting snapStatus 1; scheduleSnapshot
     * picks environments through getSnapResource(1). A caller failing canManage gets SC_MSG.
     */
    @ApiOperation("开启定时快照")
    @Transactional
    @PutMapping({"/api/resource/{id}/snapshot/enable"})
    public ResultResponse enableSnapshot(@ApiParam("环境id") @PathVariable("id") Long id) {
        ResultResponse res = new ResultResponse();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
            return res;
        }
        if (!canManage(resource)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }
        resource.setSnapStatus(1);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Turns scheduled snapshots off by setting snapStatus 0; scheduleSnapshotRemove works on the
     * environments from getSnapResource(0).
     */
    @ApiOperation("关闭定时快照")
    @Transactional
    @PutMapping({"/api/resource/{id}/snapshot/close"})
    public ResultResponse closeSnapshot(@ApiParam("环境id") @PathVariable("id") Long id) {
        ResultResponse res = new ResultResponse();
        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
            return res;
        }
        if (!canManage(resource)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }
        resource.setSnapStatus(0);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Deletes one snapshot: its Harbor tag is removed unless the snapshot was published with
     * reTagImage (reTag 1), then the record is marked deleted. The environment's type, guid and
     * name are put on the request as attributes before the checks, with errorMessage on each
     * failure and result = "true" on success.
     */
    @ApiOperation("快照删除")
    @Transactional
    @RequestMapping(value = {"/api/resource/snapshot/{id}"}, method = {RequestMethod.DELETE})
    public ResultResponse snapRemove(@ApiParam("快照ID") @PathVariable("id") Long id, HttpServletRequest request) throws ApiException {
        ResultResponse res = new ResultResponse();
        Long domainId = ShiroUtils.getDomain();
        ResourceSnap snap = (ResourceSnap) this.resourceSnapRepository.findOne(id);
        Resource resource = null == snap ? null : snap.getResource();
        if (null == resource) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
            return res;
        }
        request.setAttribute("resourceType", 0);
        request.setAttribute("resourceGuid", resource.getGuid());
        request.setAttribute("resourceName", resource.getName());
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthenticated"));
            return res;
        }
        if (!canManage(resource)) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthorized"));
            return res;
        }
        // A published snapshot (reTag 1) keeps its Harbor tag; only the record is marked deleted.
        if (null == snap.getReTag() || snap.getReTag().intValue() == 0) {
            // repo is the text between the first slash and the last colon:
            // <host>/dev-snapshot/pytorch:0.0.003 gives dev-snapshot/pytorch, and the tag comes
            // from imageVersion.
            String repo = snap.getImage().substring(snap.getImage().indexOf("/") + 1, snap.getImage().lastIndexOf(":"));
            ProductsApi harborApi = FactoryCollection.harborApi(domainId);
            try {
                harborApi.repositoriesRepoNameTagsTagDelete(repo, snap.getImageVersion());
            } catch (ApiException e) {
                // A Harbor failure returns SC_ERROR and leaves the record undeleted.
                logger.error(e.getLocalizedMessage(), e);
                res.setMessage(messageUtil.getMessage("msg.system.error"));
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.system.error"));
                res.setCode(Constants.SC_ERROR);
                return res;
            }
        }
        snap.setDeleted(1);
        request.setAttribute("result", "true");
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Takes a snapshot of each environment returned by getSnapResource(1), following
     * snapshotImage: prune old snapshots, make sure the user's snapshot project and membership
     * exist, compute the next version, save the record and start the commit-and-push job. An
     * environment is skipped when the user's Harbor account is not found or a snapshot with the
     * same full image already exists.
     */
    @Transactional
    public void scheduleSnapshot() throws io.kubernetes.client.openapi.ApiException, ApiException {
        List<Resource> resources = this.resourceRepository.getSnapResource(1);
        if (null != resources && resources.size() > 0) {

            for (Resource resource : resources) {
                User user = resource.getUser();
                Domain domain = resource.getDomain();
                Long domainId = domain.getId();

                String harborDomain = FactoryCollection.harborDomain(domainId);

                ProductsApi harborApi = FactoryCollection.harborApi(domainId);

                HarborUser huser = this.harborUserRepository.findTopByUserAndDomain(user, domain);

                String HarborUsername = user.getUsername() + user.getGuid().substring(0, 12);

                String projectName = HarborUsername.toLowerCase() + "-snapshot";

                List<ResourceSnap> snapList = this.resourceSnapRepository.findByResourceAndDeletedOrderByIdDesc(resource, 0);
                // The newest 19 are kept so the new snapshot makes 20: with 22 records, indices
                // 21, 20 and 19, the oldest three, are deleted.
                if (null != snapList && snapList.size() >= 20) {
                    for (int i = snapList.size() - 1; i >= 19; i--) {
                        ResourceSnap snap = snapList.get(i);
                        String repo = snap.getImage().substring(snap.getImage().indexOf("/") + 1, snap.getImage().lastIndexOf(":"));
                        try {
                            harborApi.repositoriesRepoNameTagsTagDelete(repo, snap.getImageVersion());
                        } catch (ApiException e) {
                            logger.error(e.getLocalizedMessage(), e);
                        }
                        // The record is marked deleted even when the Harbor delete failed.
                        snap.setDeleted(1);
                    }
                }

                Project project = null;

                try {
                    com.lannetra.server.harbor.model.User harborUser = null;
                    List<com.lannetra.server.harbor.model.User> userList = harborApi.usersGet(huser.getHarborUsername(), null, null, null);
                    for (com.lannetra.server.harbor.model.User u : userList) {
                        if (huser.getHarborUsername().equals(u.getUsername())) {
                            harborUser = u;
                            break;
                        }
                    }
                    if (harborUser == null) {
                        // continue skips this environment completely; no snapshot is taken for it.
                        continue;
                    }

                    List<Project> projects = harborApi.projectsGet(projectName, null, null, null, null);
                    if (projects != null && projects.size() > 0) {
                        boolean project_exist = false;
                        for (Project p : projects) {
                            if (p.getName().equals(projectName)) {
                                project_exist = true;
                                project = p;
                                break;
                            }
                        }

                        if (!project_exist) {
                            ProjectReq projectReq = new ProjectReq();
                            projectReq.setProjectName(projectName);
                            projectReq.metadata((new ProjectMetadata())._public("false"));
                            harborApi.projectsPost(projectReq);

                            projects = harborApi.projectsGet(projectName, null, null, null, null);
                            if (projects != null && projects.size() > 0) {
                                for (Project p : projects) {
                                    if (p.getName().equals(projectName)) {
                                        project = p;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        ProjectReq projectReq = new ProjectReq();
                        projectReq.setProjectName(projectName);
                        projectReq.metadata((new ProjectMetadata())._public("false"));
                        harborApi.projectsPost(projectReq);

                        projects = harborApi.projectsGet(projectName, null, null, null, null);
                        if (projects != null && projects.size() > 0) {
                            for (Project p : projects) {
                                if (p.getName().equals(projectName)) {
                                    project = p;
                                    break;
                                }
                            }
                        }
                    }

                    List<ProjectMemberEntity> projectMemberList = harborApi.projectsProjectIdMembersGet(
                            (long) project.getProjectId().intValue(), harborUser.getUsername());
                    boolean memberFlag = false;
                    for (ProjectMemberEntity member : projectMemberList) {
                        if (member.getEntityName().equals(harborUser.getUsername())) {
                            memberFlag = true;
                            break;
                        }
                    }
                    if (!memberFlag) {
                        ProjectMember projectMember = new ProjectMember();
                        projectMember.setRoleId(Integer.valueOf(1));
                        UserEntity userEntity = new UserEntity();
                        userEntity.setUserId(harborUser.getUserId());
                        userEntity.setUsername(harborUser.getUsername());
                        projectMember.setMemberUser(userEntity);
                        harborApi.projectsProjectIdMembersPost((long) project.getProjectId().intValue(), projectMember);
                    }
                } catch (ApiException e) {
                    // Harbor errors during project setup are logged and the snapshot still goes
                    // ahead.
                    logger.info("method:{}----message:{}", "scheduleSnapshot[3665]", e.getResponseBody());
                }

                String image = resource.getImage();
                String[] imageSplit = image.replace(harborDomain + "/", "").replace(":", "/").split("/");

                // Next tag: the latest snapshot's x.y.z version plus one, each part zero-padded to three digits
                String randomTag = "0.0.001";
                // The next version is computed exactly as in snapshotImage: 0.0.999 is followed by
                // 0.001.000.
                List<ResourceSnap> resourceSnapList = this.resourceSnapRepository.findByResourceUserAndImageNameAndDeleted(user, imageSplit[1], Integer.valueOf(0));
                if (resourceSnapList != null && resourceSnapList.size() > 0) {
                    resourceSnapList.sort((a1, a2) -> a2.getId().compareTo(a1.getId()));
                    ResourceSnap snap = resourceSnapList.get(0);
                    String[] snapImageSplit = snap.getImage().replace(harborDomain + "/", "").replace(":", "/").split("/");
                    if (snapImageSplit[2].matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
                        int version = Integer.parseInt(snapImageSplit[2].replace(".", ""));
                        if (++version > 999999) {
                            randomTag = (
                                    String.format("%03d", new Object[]{Integer.valueOf(Integer.toString(version).substring(0, Integer.toString(version).length() - 6))}) + "." +
                                            String.format("%03d", new Object[]{
                                                    Integer.valueOf(Integer.toString(version).substring(
                                                            Integer.toString(version).length() - 6, Integer
                                                                    .toString(version).length() - 3))
                                            })) +
                                            "." +
                                            String.format("%03d", new Object[]{Integer.valueOf(Integer.toString(version).substring(Integer.toString(version).length() - 3))});
                        } else if (version > 999) {
                            randomTag = "0." + String.format("%03d", new Object[]{Integer.valueOf(Integer.toString(version).substring(0, Integer.toString(version).length() - 3))}) + "." +
                                    String.format("%03d", new Object[]{
                                            Integer.valueOf(Integer.toString(version).substring(Integer.toString(version).length() - 3))
                                    });
                        } else {
                            randomTag = "0.0." + String.format("%03d", new Object[]{Integer.valueOf(version)});
                        }
                    }
                }

                String repo = projectName + "/" + imageSplit[1];
                String repoName = repo + ":" + randomTag;
                String image_full = harborDomain + "/" + repoName;
                // A record with the same full image means this version already exists, so no
                // second record or job is made.
                Integer count = this.resourceSnapRepository.countByResourceAndImageAndDeleted(resource, image_full, 0);
                if (count.intValue() <= 0) {
                    ResourceSnap snap = new ResourceSnap();
                    Date now = new Date();
                    // The name is snapshot followed by TimeUtil.dateToNumber of the current time.
                    snap.setName("snapshot" + TimeUtil.dateToNumber(now));
                    snap.setImage(image_full);
                    snap.setImageName(imageSplit[1]);
                    snap.setImageVersion(randomTag);
                    snap.setResource(resource);
                    snap.setStatus(Integer.valueOf(0));
                    snap.setDeleted(Integer.valueOf(0));
                    this.resourceSnapRepository.save(snap);

                    K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
                    try {
                        List<V1Pod> podList = k8sFactory.listPods(resource.getGuid());
                        if (null != podList && podList.size() > 0) {
                            for (V1Pod pod : podList) {
                                if (pod.getMetadata().getName().startsWith("deploy-resource") && pod.getStatus().getContainerStatuses() != null) {
                                    V1ContainerStatus containerStatus = (V1ContainerStatus) pod.getStatus().getContainerStatuses().get(0);
                                    if (containerStatus.getReady().booleanValue()) {
                                        logger.info("start schedule snapshot {} at {}", resource.getName(), now);
                                        List<V1Pod> es_items = k8sFactory.coreV1Api.listNamespacedPod("kube-system", null, null, null, "spec.nodeName=" + pod
                                                .getSpec().getNodeName(), "k8s-app=fluentd-es", null, null, null, null, null).getItems();
                                        String finalRandomTag = randomTag;
                                        // Commit the container through the fluentd pod on the same node, then push it to Harbor
                                        Future<JSONObject> future = THREAD_POOL.submit(() -> {
                                            if (es_items != null && !es_items.isEmpty()) {
                                                logger.info("do schedule snapshot {} at {}", resource.getName(), now);
                                                String container = containerStatus.getContainerID().substring(9);

                                                StringBuilder sb = new StringBuilder("docker commit ");
                                                Map<String, String> nodeSelector = pod.getSpec().getNodeSelector();
                                                if (nodeSelector.containsKey("gpu")) {
                                                    sb.append("-c \"ENV NVIDIA_VISIBLE_DEVICES=all\" ");
                                                }

                                                sb.append(container).append(" ").append(shellQuote(image_full)).append(" && docker login -u ")
                                                        .append(FactoryCollection.harborUsername(domainId)).append(" -p ")
                                                        .append(FactoryCollection.harborPassword(domainId)).append(" ")
                                                        .append(harborDomain).append(" && docker push ")
                                                        .append(shellQuote(image_full)).append(" && docker rmi ").append(shellQuote(image_full));

                                                String[] cmd = {"bash", "-c", sb.toString()};

                                                Process proc = null;
                                                BufferedReader br = null;
                                                try {
                                                    proc = (new Exec(k8sFactory.client)).exec(es_items.get(0), cmd, true, true);
                                                    br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                                                    String readLine;
                                                    logger.info("start push image [{}]", image_full);
                                                    while (null != (readLine = br.readLine())) {
                                                        if (readLine.contains("Quota exceeded")) {
                                                            logger.warn("push image [{}]-{}", image_full, readLine);
                                                        }
                                                    }
                                                    proc.waitFor();
                                                    logger.info("finish push image [{}]", image_full);

                                                    String[] split = image.replace(harborDomain + "/", "").split(":");
                                                    harborTag(split[0], split[1], harborApi, repo, finalRandomTag, null);
                                                } catch (Exception e) {
                                                    logger.error("commitImage error !", e);
                                                    // A failed commit or push marks the record -1 from
                                                    // the pool thread.
                                                    snap.setStatus(-1);
                                                } finally {
                                                    if (null != proc) {
                                                        proc.destroy();
                                                    }
                                                    if (null != br) {
                                                        br.close();
                                                    }
                                                }
                                            }
                                            JSONObject jsonObject = new JSONObject(1);
                                            jsonObject.put("snap", snap.getId());
                                            return jsonObject;
                                        });
                                        // The record is set to 1 right after submission, before
                                        // the push has finished.
                                        snap.setStatus(Integer.valueOf(1));
                                        FUTURE_MAP.put(repoName, future);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("commitImage error !", e);
                        // A failure before the job starts, such as listing pods, marks the record
                        // -1.
                        snap.setStatus(Integer.valueOf(-1));
                    }
                }
            }
        }
    }

    /**
     * For each environment returned by getSnapResource(0), keeps the newest 20 undeleted snapshots
     * and deletes the rest from Harbor and the database: 23 records lose indices 22, 21 and 20. A
     * Harbor delete failure is logged and the record is still marked deleted.
     */
    public void scheduleSnapshotRemove() throws ApiException {
        List<Resource> resources = this.resourceRepository.getSnapResource(0);
        if (null != resources && resources.size() > 0) {
            for (Resource resource : resources) {
                Domain domain = resource.getDomain();
                Long domainId = domain.getId();
                ProductsApi harborApi = FactoryCollection.harborApi(domainId);
                List<ResourceSnap> snapList = this.resourceSnapRepository.findByResourceAndDeletedOrderByIdDesc(resource, Integer.valueOf(0));
                if (null != snapList && snapList.size() > 20) {
                    for (int i = snapList.size() - 1; i >= 20; i--) {
                        ResourceSnap snap = snapList.get(i);
                        String repo = snap.getImage().substring(snap.getImage().indexOf("/") + 1, snap.getImage().lastIndexOf(":"));
                        try {
                            harborApi.repositoriesRepoNameTagsTagDelete(repo, snap.getImageVersion());
                        } catch (ApiException e) {
                            logger.error(e.getLocalizedMessage(), e);
                        }
                        snap.setDeleted(Integer.valueOf(1));
                    }
                }
            }
        }
    }

    /**
     * Publishes a snapshot as project/image:tag by asking Harbor to copy the tag with override on,
     * copies its labels and remark with harborTag, marks the snapshot reTag = 1 and saves a
     * HarborRepoTag with status 3 and the source digest. The tag's random namespace is returned as
     * guid. A Conflict maps to msg.image.exist, a body mentioning Quota exceeded to
     * msg.harbor.quota.exceeded, any other Harbor error to SC_ERROR.
     */
    @ApiOperation(value = "快照发布", notes = "v3.5新增")
    @LogAnnotation(type = 0, msgExpression = "msg.snapshot.deploy")
    @PostMapping("/api/resource/snapshot/{id}/tags")
    @Transactional
    public ResultResponse reTagImage(@PathVariable("id") Long id, @RequestBody @Valid ImageCreateRequest dto) throws InterruptedException {
        ResultResponse res = new ResultResponse();
        ResourceSnap snap = (ResourceSnap) this.resourceSnapRepository.findOne(id);
        try {
            // image drops the host: <host>/dev-snapshot/pytorch:0.0.003 gives
            // dev-snapshot/pytorch:0.0.003, the source of the copy.
            String image = snap.getImage().substring(snap.getImage().indexOf("/") + 1);
            String repo = String.format("%s/%s", new Object[]{dto.getProject(), dto.getImage()});
            ProductsApi productsApi = FactoryCollection.harborApi(ShiroUtils.getDomain());
            productsApi.repositoriesRepoNameTagsPost(repo, (new RetagReq()).srcImage(image).tag(dto.getTag()).override(Boolean.TRUE));
            String[] split = image.split(":");
            String digest = harborTag(split[0], split[1], productsApi, repo, dto.getTag(), dto.getRemark());

            // reTag 1 keeps snapRemove from deleting this snapshot's Harbor tag.
            snap.setReTag(1);
            HarborRepoTag tag = new HarborRepoTag();
            tag.setRepository(repo);
            tag.setTag(dto.getTag());
            tag.setNamespace(UUID.randomUUID().toString().replace("-", ""));
            tag.setType(Integer.valueOf(1));
            tag.setStatus(Integer.valueOf(3));
            tag.setSha256(digest);
            tag.setDeleted(Integer.valueOf(0));
            res.setGuid(tag.getNamespace());
            this.harborRepoTagRepository.save(tag);
        } catch (ApiException e) {
            res.setCode(Constants.SC_MSG);
            if ("Conflict".equals(e.getMessage())) {
                res.setMessage(this.messageUtil.getMessage("msg.image.exist"));
            } else if (e.getResponseBody().contains("Quota exceeded")) {
                res.setMessage(this.messageUtil.getMessage("msg.harbor.quota.exceeded"));
            } else {
                res.setCode(Constants.SC_ERROR);
            }
            logger.error(e.getResponseBody(), e);
        }

        return res;
    }

    /**
     * Changes package and count, image, or both in one call, with the checks of updateFramework
     * and scale. isPack is true when the package id or count differs, isFramework when the full
     * image name differs. A package-only change scales as in scale; an image-only change rewrites
     * the workload at once without audit; otherwise an expansion is recorded, the image set, and
     * after the audit decision resourceService.updateResource applies both.
     */
    @LogAnnotation(type = 0, msgExpression = "msg.update.resource")
    @ApiOperation(value = "修改镜像及套餐")
    @Transactional
    @RequestMapping(value = "/api/resource/update", method = RequestMethod.PUT)
    public ResultResponse updateResource(@RequestBody @Valid UpdateResourceRequest dto) throws io.kubernetes.client.openapi.ApiException {
        ResultResponse res = new ResultResponse();
        Resource resource = resourceRepository.findOne(dto.getId());
        String guid = resource.getGuid();
        res.setEntity(resource.getName());
        res.setGuid(guid);
        //校验帐号
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            throw new MessageCodeException(resource.getName(),guid,"msg.domain.unavailable");
        }
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            throw new MessageCodeException(resource.getName(),guid,"msg.account.unauthenticated");
        }
        User user = userRepository.findOne(userId);

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            throw new MessageCodeException(resource.getName(),guid,"msg.account.dep.unauthenticated");
        }
        //根据部门和用户权限判断是否可以操作资源
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), (userId.equals(resource.getUser().getId())), "resource:replaceframework", depId)) {
            throw new MessageCodeException(resource.getName(),guid,"msg.account.unauthorized");
        }
        if ((resource.getImage().contains("horovod") && !dto.getImage().contains("horovod")) || (!resource.getImage().contains("horovod") && dto.getImage().contains("horovod"))) {
            throw new MessageCodeException(resource.getName(),guid,"msg.frame.horovod.incompatible");
        }
        if (resource.getImage().contains("horovod") && dto.getInstance() == 1) {
            throw new MessageCodeException(resource.getName(),resource.getGuid(),"msg.resource.horovod.replicas");
        }

        PricePackage pricePackage = pricePackageRepository.findByIdAndStatusAndDeleted(dto.getPack(), 1, 0);
        if (null == pricePackage) {
            throw new MessageCodeException(resource.getName(),resource.getGuid(),"msg.package.not.available");
        }
        Organization org = dep.getOrgConfig().getOrganization();
        if (pricePackage.getCost() > 0 && (null == org.getFree() || org.getFree() != 1)) {
            Double balance = balancesRepository.sumBalance(org, 0);
            if (null == balance || balance < 0) {
                throw new MessageCodeException(resource.getName(),resource.getGuid(),"msg.org.balance.insufficient");
            }
        }
        // 判断是否触发抢占流程
        ResourceIdentityDto identityDto = ResourceIdentityDto.builder()
                .name(resource.getName())
                .guid(resource.getGuid())
                .domain(domain)
                .department(dep)
                .organization(org)
                .priority(resource.getPriority())
                .pack(resource.getPack())
                .replica(resource.getReplicas())
                .user(user)
                .operate("scale")
                .build();

        // Example: same package and count but a new image give isPack false and isFramework true,
        // so only the image branch runs.
        Boolean isPack = !resource.getPack().getId().equals(pricePackage.getId()) || !dto.getInstance().equals(resource.getReplicas());
        String harborDomain = FactoryCollection.harborDomain(domainId);
        String image = harborDomain + "/" + dto.getImage();
        Boolean isFramework = !resource.getImage().equals(image);
        List<Resource> reclaims;
        SystemConfig audit;
        if (isPack&&!isFramework){
            //只调整套餐及个数
            commonService.judgeScaleResource(identityDto, pricePackage, dto.getInstance());
            // 创建扩容记录
            ResourceExpansion expansion = new ResourceExpansion();
            expansion.setPackNew(pricePackage);
            expansion.setPackOld(resource.getPack());
            expansion.setResource(resource);
            expansion.setStatus(1);
            expansion.setInstanceNew(dto.getInstance());
            expansion.setInstanceOld(resource.getReplicas() == null ? 1 : resource.getReplicas());
            // 判断是否触发抢占流程
            reclaims = resourceService.judgeSysScaleResource(expansion, identityDto);
            expansionRepository.save(expansion);
            audit = systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + domainId);
            // A package that is not auto-checked needs approval even when the domain audit switch
            // is off.
            boolean isExempt = pricePackage.getAutoCheck() != 1;
            if (null != audit && "true".equals(audit.getConfigValue()) || isExempt) {
                expansion.setStatus(0);
                resource.setStatus(2);
                resource.setErrorMessage(null);
                // 发送通知
                noticeUserService.send(1, resource.getName(), user);
                return res;
            }
            // 进行配额回收
            if (null != reclaims) {
                resourceService.doPreempt(reclaims, FactoryCollection.k8sFactory(domainId));
            }
            // 更改副本数
            resourceService.doScale(resource, expansion);
            resource.setReplicas(expansion.getInstanceNew());
            resource.setPack(expansion.getPackNew());
        }else if (!isPack&&isFramework){
            // 只调整镜像
            // 更新资源镜像
            resource.setImage(image);
            // The image-only branch creates no expansion record and sends no notice.
            resourceService.updateWorkload(resource);
            if (null != resource.getMLabProject()) {
                resource.getMLabProject().setImage(image);
            }
        }else {
            //调整AI框架以及套餐个数

            commonService.judgeScaleResource(identityDto,pricePackage,dto.getInstance());
            // The last branch runs when both package and image change, and also when neither does;
            // either way a scaling record is saved.
            ResourceExpansion expansion = new ResourceExpansion();
            expansion.setPackNew(pricePackage);
            expansion.setPackOld(resource.getPack());
            expansion.setResource(resource);
            expansion.setStatus(1);
            expansion.setInstanceNew(dto.getInstance());
            expansion.setInstanceOld(resource.getReplicas() == null ? 1 : resource.getReplicas());
            // 判断是否触发抢占流程
            reclaims = resourceService.judgeSysScaleResource(expansion, identityDto);
            expansionRepository.save(expansion);
            // 更新资源镜像
            resource.setImage(image);
            // The new image is already set on the entity here, so the audited path below also
            // keeps it on the record.
            audit = systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + domainId);
            boolean isExempt = pricePackage.getAutoCheck() != 1;
            if (null != audit && "true".equals(audit.getConfigValue()) || isExempt) {
                expansion.setStatus(0);
                resource.setStatus(2);
                resource.setErrorMessage(null);
                // 发送通知
                noticeUserService.send(1, resource.getName(), user);
                return res;
            }
            // 进行配额回收
            if (null != reclaims) {
                resourceService.doPreempt(reclaims, FactoryCollection.k8sFactory(domainId));
            }
            // updateResource applies package, count and image together; replicas and package are
            // written after it, as in scale.
            resourceService.updateResource(resource, expansion);
            resource.setReplicas(expansion.getInstanceNew());
            resource.setPack(expansion.getPackNew());
            if (null != resource.getMLabProject()) {
                resource.getMLabProject().setImage(image);
            }

        }
        return res;
    }


    /**
     * Assigns a key pair to an environment and writes its public key to /root/.ssh/authorized_keys
     * through k8sFactory.exec in the environment's namespace, replacing keys already there.
     * keyPairStatus is 1 on success and 0 when the exec fails with an ApiException. An unknown
     * environment returns an empty response; a caller failing canManage throws.
     */
    @LogAnnotation(type = 0, msgExpression = "msg.edit.keypair")
    @ApiOperation(value = "修改密钥对", notes = "v3.6新增")
    @Transactional
    @RequestMapping(value = "/api/resource/keyPair", method = RequestMethod.PUT)
    public ResultResponse editKeyPair(@RequestBody @Valid KeyPairEditRequest dto, HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        Resource resource = resourceRepository.findByIdAndDeleted(dto.getId(), 0);
        if (null == resource) {
            return res;
        }
        res.setEntity(resource.getName());
        res.setGuid(resource.getGuid());
        if (!canManage(resource)) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
        }
        Long keyPairId = dto.getKeyPairId();
        TKeyPair tKeyPair = keyPairRepository.findOne(keyPairId);
        resource.setTKeyPair(tKeyPair);
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
        // 公钥以单引号包裹，防止被 shell 解释
        String publicKey = String.valueOf(tKeyPair.getPublicKey()).replace("'", "'\"'\"'");
        // Example: key text a'b becomes echo 'a'"'"'b', which the shell prints as a'b.
        String[] cmd = {"sh", "-c", "mkdir -p /root/.ssh && echo '" + publicKey + "' > /root/.ssh/authorized_keys"};
        try{
            k8sFactory.exec(resource.getGuid(),cmd,false);
            resource.setKeyPairStatus(1);
        }catch (io.kubernetes.client.openapi.ApiException e){
            resource.setKeyPairStatus(0);
            logger.warn(e.getResponseBody());
        }
        return res;
    }

    /**
     * Receives every collaborator and stores it in the matching final field; Spring uses this
     * single constructor for injection.
     */
    public ResourceController(UserRepository userRepository, HarborProjectRepository harborProjectRepository,
            OrgConfigDepartmentRepository orgConfigDepartmentRepository, SystemConfigRepository systemConfigRepository,
            ResourceRepository resourceRepository, BalancesRepository balancesRepository,
            PricePackageRepository pricePackageRepository, StorageRepository storageRepository,
            StorageDeptRepository storageDeptRepository, MaterialsRepository materialsRepository,
            PaymentRepository paymentRepository, ExpansionRepository expansionRepository, PortRepository portRepository,
            PricePackageRepository packageRepository, AsyncPayService payService, NoticeUserService noticeUserService,
            DepUsersRepository depUsersRepository, DomainRepository domainRepository,
            OrganizationQuotasRepository organizationQuotasRepository, PriceRepository priceRepository,
            StorageExpansionRepository storageExpansionRepository, ReferDurationRepository referDurationRepository,
            DepQuotasRepository depQuotasRepository, ResourceSnapRepository resourceSnapRepository,
            MessageSource messageSource, MLabProjectRepository mLabProjectRepository,
            K8sEventRepository k8sEventRepository, OperationLogRepository operationLogRepository,
            ResourceService resourceService, StorageServiceFactory storageServiceFactory, MessageUtil messageUtil,
            HarborRepoTagRepository harborRepoTagRepository, HarborUserRepository harborUserRepository,
            CommonService commonService, HarborPlatformImageLogoRepository harborPlatformImageLogoRepository,
            TKeyPairRepository keyPairRepository, ResourceScheduleService resourceScheduleService) {
        this.userRepository = userRepository;
        this.harborProjectRepository = harborProjectRepository;
        this.orgConfigDepartmentRepository = orgConfigDepartmentRepository;
        this.systemConfigRepository = systemConfigRepository;
        this.resourceRepository = resourceRepository;
        this.balancesRepository = balancesRepository;
        this.pricePackageRepository = pricePackageRepository;
        this.storageRepository = storageRepository;
        this.storageDeptRepository = storageDeptRepository;
        this.materialsRepository = materialsRepository;
        this.paymentRepository = paymentRepository;
        this.expansionRepository = expansionRepository;
        this.portRepository = portRepository;
        this.packageRepository = packageRepository;
        this.payService = payService;
        this.noticeUserService = noticeUserService;
        this.depUsersRepository = depUsersRepository;
        this.domainRepository = domainRepository;
        this.organizationQuotasRepository = organizationQuotasRepository;
        this.priceRepository = priceRepository;
        this.storageExpansionRepository = storageExpansionRepository;
        this.referDurationRepository = referDurationRepository;
        this.depQuotasRepository = depQuotasRepository;
        this.resourceSnapRepository = resourceSnapRepository;
        this.messageSource = messageSource;
        this.mLabProjectRepository = mLabProjectRepository;
        this.k8sEventRepository = k8sEventRepository;
        this.operationLogRepository = operationLogRepository;
        this.resourceService = resourceService;
        this.storageServiceFactory = storageServiceFactory;
        this.messageUtil = messageUtil;
        this.harborRepoTagRepository = harborRepoTagRepository;
        this.harborUserRepository = harborUserRepository;
        this.commonService = commonService;
        this.harborPlatformImageLogoRepository = harborPlatformImageLogoRepository;
        this.keyPairRepository = keyPairRepository;
        this.resourceScheduleService = resourceScheduleService;
    }
}
