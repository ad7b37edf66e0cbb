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

@Api(tags = "训练环境")
@RestController
public class ResourceController {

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
     * SimpleDateFormat is not thread-safe, so this shared instance must not be used from several
     * request threads at once.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // JSON patch that scales replicas down to zero
    V1Patch array = new V1Patch("[{\"op\": \"replace\", "
        + "\"path\": \"/spec/replicas\",\"value\": 0}]");
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();
    /**
     * HashMap is not synchronized. Access from several threads needs outside locking.
     */
    private static final Map<String, Future<?>> FUTURE_MAP = new HashMap<>();

    @ApiOperation("分布式节点数")
    @Transactional(readOnly = true)
    @RequestMapping(value = "/api/distributed/nodes", method = RequestMethod.GET)
    public DistributedNodeResponse nodes() {
        DistributedNodeResponse res = new DistributedNodeResponse();
        Long domainId = ShiroUtils.getDomain();
        SystemConfig system_license = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");

        // The edition defaults to "1" when the license cannot be decoded. Edition 1 always reports
        // a single node, "node_1", and ignores the NUMBER_OF_NODES_ config.
        String edition = "1";
        String[] info = SerialUtils.decodeLicense(system_license.getConfigValue());
        if (null != info) {
            edition = info[0];
        }

        if ("1".equals(edition)) {
            Map<String, String> configs = new HashMap<>();
            configs.put("node_1", "1");
            res.setNodes(configs.values());
        } else {
            SystemConfig packageDuration = systemConfigRepository.findByConfigName("NUMBER_OF_NODES_" + domainId);
            if (null != packageDuration && packageDuration.getConfigValue()!=null) {
                // The config value is a JSON object, and only its values are returned as the node
                // list.
                Map<String,String> configs = JSON.parseObject(packageDuration.getConfigValue(), Map.class);
                res.setNodes(configs.values());
            }
        }
        // Job nodes are read for every edition, even edition 1, from a separate per-domain key.
        SystemConfig packageDuration = systemConfigRepository.findByConfigName("NUMBER_OF_NODES_JOB_" + domainId);
        if (null != packageDuration && packageDuration.getConfigValue()!=null) {
            Map<String,String> configs = JSON.parseObject(packageDuration.getConfigValue(), Map.class);
            res.setNodeJobs(configs.values());
        }
        return res;
    }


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
            // The old name and guid are set before the checks so that the log annotation and any
            // MessageCodeException carry the resource's identity.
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
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // Owner status is passed as a flag so the department rule for "resource:name" can tell
        // owners apart from other members.
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(resource.getUser().getId()),
            "resource:name", depId)) {
            throw new MessageCodeException(resource.getName(),resource.getGuid(),"msg.account.unauthorized");
        }
        // The name must be unique among undeleted resources, not counting this resource itself.
        Integer count = resourceRepository.countByNameAndDeletedAndIdNot(name, 0, resource.getId());
        if (count > 0) {
            throw new MessageCodeException(resource.getName(),resource.getGuid(),"msg.resource.name.exist");
        }
        // The rename is not saved explicitly. It relies on the managed entity being flushed when
        // the transaction commits, and it renames the linked MLab project too.
        resource.setName(name);
        MLabProject mLabProject = resource.getMLabProject();
        if (null != mLabProject) {
            mLabProject.setName(name);
        }
        return res;
    }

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
        // Any Accept-Language value that starts with "en" selects English, and everything else,
        // including a missing header, selects "zh". The language is applied only to system frames.
        // User projects pass null.
        String language = acceptLanguage != null && acceptLanguage.startsWith("en") ? "en" : "zh";
        List<FrameworkModel> models = harborFrames(domainId, "frame_system", type, language);
        List<HarborProject> projects = commonService.harborProjects(domainId, depId, userId);
        for (HarborProject project : projects) {
            models.addAll(harborFrames(domainId, project.getProjectName(), type, null));
        }
        // System and user frames are merged into one list and sorted by name.
        models.sort(Comparator.comparing(FrameworkModel::getName));
        res.setList(models);
        return res;
    }

    private List<FrameworkModel> harborFrames(Long domainId, String projectName, Integer type, String language) throws ApiException{
        Domain domain = domainRepository.findOne(domainId);
        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        List<Project> projects = harborApi.projectsGet(projectName, null, null, null, null);
        List<FrameworkModel> list = new ArrayList<>();
        if (null == projects || projects.isEmpty()) {
            return list;
        }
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
            // The project search can return names that only partly match, so anything that is not
            // an exact name match is skipped.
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
                // A tag is kept only when it carries the "active" label and also the label for the
                // requested type: "ai-develop" for 0, "ai-job" for 1, "ai-llm" for 2 and "ai-tti"
                // for 3. Tags with null labels, and types outside 0 to 3, yield nothing.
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
                    // The first label found in the domain's frame list sets frameId and frame. A
                    // description and code are added only when a LABEL_DESCRIPTION entry has that
                    // label, and that config is loaded only for type 1. The description key is
                    // "description_" plus the language, which gives "description_null" for user
                    // projects.
                    Optional<Label> opt = tag.getLabels().stream().filter(l -> frames.contains(l.getName())).findFirst();
                    if (opt.isPresent()) {
                        Label frame = opt.get();
                        model.setFrameId(frame.getId());
                        model.setFrame(frame.getName());
                        if (null != frameConfigs) {
                            Optional<JSONObject> configOpt = frameConfigs.stream().filter(c -> frame.getName().equals(c.get("label"))).findFirst();
                            if (configOpt.isPresent()) {
                                JSONObject conf = configOpt.get();
                                model.setDescription(conf.getString("description_" + language));
                                model.setCode(conf.getString("code"));
                            }
                        }
                    }
                    // The display name is the last path segment of the repository. For example,
                    // "proj/sub/torch" becomes "torch".
                    model.setName(repo.substring(repo.lastIndexOf("/") + 1));
                    model.setTag(tag.getName());
                    Optional<Label> arch = tag.getLabels().stream().filter(e -> "gpu".equals(e.getName()) || "x86".equals(e.getName())).findFirst();
                    // Arch is 0 for an "x86" label and 1 for a "gpu" label, whichever of the two
                    // comes first. It is 2 when neither label is present.
                    model.setArch(arch.map(harborLabel -> "x86".equals(harborLabel.getName()) ? 0 : 1).orElse(2));
                    model.setRepository(repo);
                    model.setCreatedAt(tag.getCreated());
                    model.setRemark(repository.getDescription());
                    // Type 0 marks the shared "frame_system" project, and 1 marks a user project.
                    model.setType("frame_system".equals(projectName) ? 0 : 1);
                    HarborPlatformImageLogo platformImageLogo = harborPlatformImageLogoRepository.findByRepositoryAndDomainAndDeleted(repo, domain, 0);
                    if (null != platformImageLogo) {
                        // The logo is stored as a path and is prefixed with the domain's MinIO
                        // URL.
                        model.setLogo(minioUrl + platformImageLogo.getLogo());
                    }
                    list.add(model);
                }
            }
        }
        return list;
    }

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
        // Type 1 and any unrecognised type both fall through to the organization's resource
        // package list.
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
                // A package is kept only when four things hold: its type matches, it belongs to
                // the caller's domain, it is not already in the list, and the organization's list
                // for this type also contains it. The result is the intersection of the
                // department's packages and the organization's packages.
                if (type.equals(pack.getType()) && domainId.equals(pack.getDomain().getId()) && !packages.contains(pack) &&
                    orgPricePackage.contains(pack)) {
                    packages.add(pack);
                }
            }
        }
        if (!packages.isEmpty()) {
            JSONObject object = commonService.domainResourceFree(domainId,guid);
            // The resource_list is read from the free-resource summary. When the guid is passed on
            // a scale request, it is handed to commonService.domainResourceFree along with the
            // domain.
            List<DomainResourceModel> resourceList = (List<DomainResourceModel>) object.getObject("resource_list", ArrayList.class);
            SystemConfig resourceAudit = systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + domainId);
            boolean sysCheck = null != resourceAudit && "true".equals(resourceAudit.getConfigValue());
            List<PackageInfoModel> list = new ArrayList<>(packages.size());
            for (PricePackage pack : packages) {
                PackageInfoModel model = BeanMapper.map(pack, PackageInfoModel.class);
                // Only environment packages (type 1) can come out as manual-check. A domain-wide
                // RESOURCE_AUDIT_ value of "true" forces every package to 0, and so does any
                // package whose own autoCheck is not 1. Every other type always reports 1.
                if (type == 1 && (sysCheck || pack.getAutoCheck() != 1)) {
                    model.setAutoCheck(0);
                } else {
                    model.setAutoCheck(1);
                }
                // The GPU type is read only when the package has a positive GPU count. Packages
                // without a GPU leave gpuType unset, and the matching below relies on that, since
                // it compares gpuType only for GPU packages.
                if (null != pack.getGpuNum() && pack.getGpuNum() > 0){
                    model.setGpuType(pack.getGpu().getChargeItem());
                }
                // The package starts as unavailable and is set to 1 only when a resource entry
                // below fits it.
                model.setAvailable(0);
                for (DomainResourceModel d : resourceList){
                    // A package is marked available as soon as one resource entry fits it. Job
                    // packages (type 2) skip the CPU, memory and GPU-count checks. GPU packages
                    // must match the GPU type, and the entry's share mode fixes the slice value:
                    // "false" needs slice 1, "true" needs slice above 1, "vgpu" needs slice 0 and
                    // "mig" needs slice -1. Packages with no GPU only need an entry whose machine
                    // is "x86".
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
            // Packages are sorted by id, highest first.
            list.sort(Comparator.comparing(PackageInfoModel::getId).reversed());
            res.setList(list);
        }
        return res;
    }

    @ApiOperation("套餐购买时长列表")
    @Transactional(readOnly = true)
    @RequestMapping(value = "/api/resource/package/duration", method = RequestMethod.GET)
    public SysConfigResponse getPackageDuration() {
        SysConfigResponse res = new SysConfigResponse();
        Long domainId = ShiroUtils.getDomain();
        SystemConfig packageDuration = systemConfigRepository.findByConfigName("RESOURCE_CONFIG_" + domainId);
        // The raw config string is returned unparsed. When the key is absent, value stays unset.
        if (null != packageDuration && packageDuration.getConfigValue()!=null) {
            res.setValue(packageDuration.getConfigValue());
        }
        return res;
    }

}
