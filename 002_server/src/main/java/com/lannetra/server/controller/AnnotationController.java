/*
 * Runs the REST endpoints that manage annotation workspaces. Each workspace is a Label Studio
 * container deployed to Kubernetes as a one-replica deployment plus a NodePort service, inside a
 * namespace named after the annotation's guid, and it is bound to one storage and one price
 * package. create validates the request and saves the Annotation row, then builds the namespace,
 * service and deployment. stop, start, restart and schedule all find that deployment again by the
 * fixed DEPLOY_NAME inside the guid namespace. schedule reads pod state to move the stored status
 * between starting, running and failed, and it closes and opens type-7 Materials records as the
 * container comes and goes. The export and release endpoints create a DatasetVersion and postpone
 * the data copy to an after-commit callback; the Label Studio API calls retry once with a token
 * read from the container when the stored token is refused.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.DatasetRepository;
import com.lannetra.server.dao.DatasetVersionRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.StorageDeptRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.Dataset;
import com.lannetra.server.entity.DatasetVersion;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.StorageDept;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.Project;
import com.lannetra.server.harbor.model.Repository;
import com.lannetra.server.model.request.AnnoExportRequest;
import com.lannetra.server.model.request.AnnotationReleaseRequest;
import com.lannetra.server.model.request.AnnotationRequest;
import com.lannetra.server.model.request.AnnotationSortPageRequest;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.MetricRequest;
import com.lannetra.server.model.request.PasswordEditRequest;
import com.lannetra.server.model.response.AnnotationInfoResponse;
import com.lannetra.server.model.response.AnnotationModel;
import com.lannetra.server.model.response.FrameworkModel;
import com.lannetra.server.model.response.IdNameModel;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.PackageInfoModel;
import com.lannetra.server.model.response.RangeMetricModel;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.StorageMountModel;
import com.lannetra.server.model.response.StorageMountResponse;
import com.lannetra.server.service.AnnotationService;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.DatasetService;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerState;
import io.kubernetes.client.openapi.models.V1ContainerStateTerminated;
import io.kubernetes.client.openapi.models.V1ContainerStateWaiting;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1DeploymentSpec;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1HostPathVolumeSource;
import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;
import io.kubernetes.client.openapi.models.V1ResourceRequirements;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.openapi.models.V1ServiceSpec;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;
import io.minio.MinioClient;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import javax.validation.Valid;

import lombok.AllArgsConstructor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lombok generates the all-args constructor from the final fields in declaration order, and the
 * ConstructorProperties names must list the same fields in that same order, so adding, removing or
 * reordering a field means editing this list in step.
 */
@Api(tags = "数据标注")
@RestController
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"storageRepository", "userRepository", "orgConfigDepartmentRepository",
        "depUsersRepository", "annotationRepository", "domainRepository", "storageServiceFactory", "messageUtil", "pricePackageRepository",
        "balancesRepository", "commonService", "materialsRepository", "storageDeptRepository", "datasetRepository", "datasetVersionRepository",
        "datasetService", "annotationService"})))
public class AnnotationController {

    final StorageRepository storageRepository;
    final UserRepository userRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final DepUsersRepository depUsersRepository;
    final AnnotationRepository annotationRepository;
    final DomainRepository domainRepository;
    final StorageServiceFactory storageServiceFactory;
    final MessageUtil messageUtil;
    final PricePackageRepository pricePackageRepository;
    final BalancesRepository balancesRepository;
    final CommonService commonService;
    final MaterialsRepository materialsRepository;
    final StorageDeptRepository storageDeptRepository;
    final DatasetRepository datasetRepository;
    final DatasetVersionRepository datasetVersionRepository;
    final DatasetService datasetService;
    final AnnotationService annotationService;

    private static final Logger logger = LoggerFactory.getLogger(AnnotationController.class);
    // These names are the same in every annotation namespace because the namespace (the guid) is
    // what keeps each workspace apart; stop, start, restart and schedule read the deployment back
    // by DEPLOY_NAME, so renaming it would orphan workspaces that already exist.
    private static final String DEPLOY_NAME = "deploy-annotation";
    private static final String SERVICE_NAME = "svc-annotation";

    // Every field is joined by a hyphen, so the timestamp that genFileName puts into an object
    // path has no colons or spaces; DateTimeFormatter is immutable, so one instance can be shared
    // across request threads.
    private final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");

    // 以单引号包裹 shell 参数，防止命令注入
    private static String shellQuote(String arg) {
        // An embedded single quote becomes '\'' (close the quote, add an escaped quote, reopen),
        // so it's becomes 'it'\''s'; String.valueOf turns a null argument into the text null
        // rather than throwing.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    // Runs the label-studio user command inside the workspace namespace and parses only the last
    // output line. Replacing None with '' turns that Python-style value into a quoted empty string
    // that fastjson can read. The method returns null when the command prints nothing, and callers
    // then send the header Token null.
    private String getToken(String username, String namespace, Long domain) throws Exception {
        String[] cmd = {"bash", "-c", "label-studio user --username " + shellQuote(username)};
        // The namespace passed in is the annotation guid, the same namespace that create used for
        // the deployment.
        List<String> results = FactoryCollection.k8sFactory(domain).exec(namespace, cmd, true);
        if (!CollectionUtils.isEmpty(results)) {
            String s = results.get(results.size() - 1).replace("None", "''");
            JSONObject object = JSON.parseObject(s);
            return object.getString("token");
        }
        return null;
    }

    @ApiOperation(value = "获取label studio 项目列表", notes = "v3.6新增")
    @Transactional
    @GetMapping("api/annotation/{id}/projects")
    public ListResultResponse<IdNameModel> labelStudioProjects(@ApiParam("标注id") @PathVariable("id") Long id) throws Exception {
        ListResultResponse<IdNameModel> res = new ListResultResponse<>();
        Long domainId = ShiroUtils.getDomain();
        Annotation annotation = annotationRepository.findOne(id);
        String url = "http://" + FactoryCollection.k8sAddr(domainId) + ":" + annotation.getPort() + "/api/projects?include=id,title";
        Request.Builder builder = new Request.Builder().addHeader("Authorization", "Token " + annotation.getToken()).url(url).get();
        try (Response response = Constants.HTTP_CLIENT.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                String token = getToken(annotation.getUsername(), annotation.getGuid(), domainId);
                // OkHttp's header() replaces the Authorization value set by addHeader instead of
                // adding a second one, so the retry carries only the new token.
                builder.header("Authorization", "Token " + token);
                try (Response result = Constants.HTTP_CLIENT.newCall(builder.build()).execute()) {
                    if (result.isSuccessful()) {
                        annotation.setToken(token);
                        projects(res, result);
                    }
                }
            } else {
                projects(res, response);
            }
        }
        return res;
    }

    // The body can be read only once, and the caller's try-with-resources closes the response.
    // When count is 0 or missing, the list is left unset. Otherwise each result's id and title
    // become an IdNameModel, for example {"id":3,"title":"cats"} becomes id 3, name cats.
    private void projects(ListResultResponse<IdNameModel> res, Response response) throws IOException {
        JSONObject object = JSON.parseObject(response.body().string());
        if (object.getIntValue("count") > 0) {
            JSONArray results = object.getJSONArray("results");
            List<IdNameModel> list = new ArrayList<>(results.size());
            for (Object o : results) {
                JSONObject obj = (JSONObject) o;
                list.add(IdNameModel.builder().id(obj.getLong("id")).name(obj.getString("title")).build());
            }
            res.setList(list);
        }
    }

    @ApiOperation(value = "获取label studio 导出格式", notes = "v3.6新增")
    @Transactional
    @GetMapping("api/annotation/{id}/formats")
    public ListResultResponse<String> labelStudioProjectExportFormats(@ApiParam("标注id") @PathVariable("id") Long id, @ApiParam("project id") @RequestParam(name = "projectId") Long projectId) throws Exception {
        ListResultResponse<String> res = new ListResultResponse<>();
        Long domainId = ShiroUtils.getDomain();
        Annotation annotation = annotationRepository.findOne(id);
        String url = "http://" + FactoryCollection.k8sAddr(domainId) + ":" + annotation.getPort() + "/api/projects/" + projectId + "/export/formats";
        Request.Builder builder = new Request.Builder().addHeader("Authorization", "Token " + annotation.getToken()).url(url).get();
        try (Response response = Constants.HTTP_CLIENT.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                String token = getToken(annotation.getUsername(), annotation.getGuid(), domainId);
                builder.header("Authorization", "Token " + token);
                try (Response result = Constants.HTTP_CLIENT.newCall(builder.build()).execute()) {
                    if (result.isSuccessful()) {
                        annotation.setToken(token);
                        formats(res, result);
                    }
                }
            } else {
                formats(res, response);
            }
        }
        return res;
    }

    private void formats(ListResultResponse<String> res, Response response) throws IOException {
        List<JSONObject> objects = JSON.parseArray(response.body().string(), JSONObject.class);
        // getBooleanValue yields false for a missing key, so entries without a disabled flag are
        // kept. For example, [{"name":"JSON"},{"name":"COCO","disabled":true}] gives ["JSON"].
        List<String> names = objects.stream().filter(o -> !o.getBooleanValue("disabled")).map(o -> o.getString("name")).collect(Collectors.toList());
        res.setList(names);
    }

    @ApiOperation(value = "发布至数据集", notes = "v3.6新增")
    @Transactional
    @PostMapping("api/annotation/{id}/export")
    public ResultResponse exportToDataset(@ApiParam("标注id") @PathVariable("id") Long id, @RequestBody @Valid AnnoExportRequest dto) throws Exception {
        ResultResponse res = new ResultResponse();
        Long depId = ShiroUtils.getDepartmentId();
        // The entity name is set before any early return, so even the duplicate-name message
        // response carries the requested name.
        res.setEntity(dto.getName());
        if (dto.getId() == null) {
            Integer count = datasetRepository.countByDepartmentIdAndName(depId, dto.getName());
            if (count > 0) {
                res.setMessage(messageUtil.getMessage("msg.dep.resource.name.exist.error", new String[]{messageUtil.getMessage("msg.type.dataset")}));
                res.setCode(Constants.SC_MSG);
                return res;
            }
        }
        Annotation annotation = annotationRepository.findOne(id);
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        Dataset dataset;
        if (null == dto.getId()) {
            dataset = new Dataset();
            dataset.setDeleted(0);
            dataset.setName(dto.getName());
            dataset.setRemark(dto.getRemark());
            dataset.setDepartment(dep);
            dataset.setDomain(domain);
            dataset.setUser(user);
            dataset.setSequence(dto.getSeq());
            // save makes the new dataset a managed entity, so the later setCurrent on it is
            // written at commit without another save call.
            datasetRepository.save(dataset);
        } else {
            dataset = datasetRepository.findOne(dto.getId());
        }
        DatasetVersion dv = new DatasetVersion();
        BeanUtils.copyProperties(dto, dv);
        // copyProperties also copies the request's id, which is the target dataset's id, onto the
        // version; clearing it makes saveAndFlush insert a new version row instead of touching the
        // row with that id.
        dv.setId(null);
        dv.setStatus(0);
        dv.setDeleted(0);
        dv.setGuid(UUID.randomUUID().toString());
        dv.setDataset(dataset);
        // The version segment is whatever the copy step placed in dv, because nothing in this
        // method assigns it. For example, user u1, sequence s9, version V002, name cats and format
        // COCO give u1/s9/V002/cats-<timestamp>.zip.
        dv.setObsPath(user.getUsername() + "/" + dataset.getSequence() + "/" + dv.getVersion() + "/" + genFileName(dto.getName(), dto.getLsProjectExportFormat()));
        dv.setAnnotation(annotation);
        // saveAndFlush assigns the version id now, because the after-commit callback below needs
        // dv.getId().
        datasetVersionRepository.saveAndFlush(dv);
        dataset.setCurrent(dv);
        // 如果桶不存在，创建桶
        MinioClient client = FactoryCollection.minioClient(domainId);
        // If the existence check or the creation throws, the method leaves before the callback is
        // registered, so no export is scheduled for this request.
        if (!client.bucketExists("ai-dataset")) {
            client.makeBucket("ai-dataset");
        }
        // registerSynchronization needs an active transaction synchronization, which
        // @Transactional supplies; the callback runs only after a successful commit, so exportData
        // sees the committed version row, and nothing runs if the transaction rolls back.
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCommit() {
                annotationService.exportData(dv.getId(), domainId);
            }
        });
        return res;
    }

    // The check is case-sensitive and tested in order. Any format containing JSON gives json, so
    // JSON_MIN becomes json. Exactly CSV or TSV gives csv, so TSV also becomes csv. Every other
    // format, such as COCO or json in lower case, gives zip.
    private String genFileName(String prefix, String exportFormate) {
        String suffix = exportFormate.contains("JSON") ? "json" : ("CSV".equals(exportFormate) || "TSV".equals(exportFormate)) ? "csv" : "zip";
        return prefix + "-" + LocalDateTime.now().format(dtf) + "." + suffix;
    }

    @ApiOperation(value = "获取镜像列表", notes = "v3.5新增")
    @Transactional(readOnly = true)
    @GetMapping("api/annotation/images")
    public ListResultResponse<FrameworkModel> images() throws ApiException {
        ListResultResponse<FrameworkModel> res = new ListResultResponse<>();
        Long domainId = ShiroUtils.getDomain();
        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        // 查找标注的项目
        List<Project> projects = harborApi.projectsGet("ai", null, null, null, null);
        // Only a project whose name equals ai exactly is used, whatever else the name query
        // returns.
        Optional<Project> project = projects.stream().filter(p -> "ai".equals(p.getName())).findAny();
        if (project.isPresent()) {
            // 查找镜像列表
            List<Repository> repositories = harborApi.repositoriesGet(project.get().getProjectId(), null, null, null, null, null);
            // 查找镜像所有tags，找到可用的镜像返回
            List<FrameworkModel> models = repositories.stream().flatMap(r -> {
                try {
                    List<DetailedTag> tags = harborApi.repositoriesRepoNameTagsGet(r.getName(), null);
                    // The count of matching labels is 2 when the tag carries both names, so labels
                    // {active, ai-annotation, gpu} keep the tag and {active} alone drops it.
                    return tags.stream().filter(t -> t.getLabels()
                            .stream()
                            .filter(l -> "active".equals(l.getName()) || "ai-annotation".equals(l.getName())).count() == 2)
                            .map(t -> {
                                FrameworkModel model = new FrameworkModel();
                                // The display name is the repository's last path segment, so
                                // ai/label-studio becomes label-studio, while the full path stays
                                // in repository for create to build the image.
                                model.setName(r.getName().substring(r.getName().lastIndexOf("/") + 1));
                                model.setTag(t.getName());
                                model.setRepository(r.getName());
                                return model;
                            });
                } catch (ApiException e) {
                    logger.error(e.getResponseBody(), e);
                }
                // Stream.flatMap treats a null mapped stream as empty, so a repository whose tags
                // cannot be read is left out instead of failing the whole list.
                return null;
            }).collect(Collectors.toList());
            res.setList(models);
        }
        return res;
    }

    @ApiOperation(value = "获取可挂载存储列表", notes = "v3.6修改：返回参数webUrl为相对地址")
    @Transactional(readOnly = true)
    @RequestMapping(value = "api/annotation/storage/list", method = RequestMethod.GET)
    public StorageMountResponse<StorageMountModel> mountList() {
        StorageMountResponse<StorageMountModel> res = new StorageMountResponse<>();

        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);

        // 获取挂载存储列表
        Long depId = ShiroUtils.getDepartmentId();
        Long domainId = ShiroUtils.getDomain();
        Set<StorageMountModel> set = new HashSet<>();
        List<Storage> storages = storageRepository.findByUserIdAndDomainIdAndDepartmentIdAndStatusAndDeletedAndTypeNot(userId, domainId, depId, 1, 0, 2);
        if (null != storages) {
            for (Storage s : storages) {
                // The comparison ignores case and strips the hyphens from the user guid, so a user
                // guid ab-cd skips a storage named abcd or ABCD.
                if (s.getName().equalsIgnoreCase(user.getGuid().replace("-", ""))) continue; // 去除用户个人空间profile盘
                StorageMountModel model = new StorageMountModel();
                model.setId(s.getId());
                model.setName(s.getName());
                model.setShared(s.getShared());
                model.setPassword(EncodeUtil.rawInput(s.getPassword()));
                // The URL is relative, for example k8s/30081/index.php?user/loginSubmit for web
                // port 30081.
                model.setWebUrl("k8s/" + s.getWebPort() + "/index.php?user/loginSubmit");
                model.setUpdatedAt(s.getUpdatedAt());
                // substring(0, 12) throws if a storage guid is shorter than 12 characters.
                model.setGuid(s.getGuid().substring(0, 12));
                // The /ai/ prefix matches the baseDir returned at the end, so a storage mount path
                // data1 is shown as /ai/data1.
                model.setMountPath("/ai/" + s.getMountPath());
                set.add(model);
            }
        }
        // 获取共享给本部门的存储
        List<StorageDept> depts = storageDeptRepository.findByDepartmentId(depId);
        if (null != depts) {
            for (StorageDept dept : depts) {
                Storage storage = dept.getStorage();
                // Shared storages are filtered here only on deleted and domain, not on status or
                // type as in the owner query above.
                if (storage.getDeleted() == 1 || !storage.getDomain().getId().equals(domainId)) continue; // 已删除 或 非本资源池
                StorageMountModel model = new StorageMountModel();
                model.setId(storage.getId());
                model.setName(storage.getName());
                model.setShared(storage.getShared());
                model.setPassword(EncodeUtil.rawInput(storage.getPassword()));
                model.setWebUrl("k8s/" + storage.getWebPort() + "/index.php?user/loginSubmit");
                model.setUpdatedAt(storage.getUpdatedAt());
                model.setGuid(storage.getGuid().substring(0, 12));
                model.setMountPath("/ai/" + storage.getMountPath());
                set.add(model);
            }
        }
        // This runs one count query per collected storage; a storage with any non-deleted
        // annotation is removed, so a storage already backing one workspace never appears here.
        List<StorageMountModel> list = set.stream()
                .filter(s -> annotationRepository.countByStorageIdAndDeleted(s.getId(), 0) == 0)
                .sorted((a1, a2) -> a2.getUpdatedAt().compareTo(a1.getUpdatedAt())).collect(Collectors.toList());
        res.setList(list);
        res.setBaseDir("/ai/");
        res.setCode(Constants.SC_OK);
        return res;
    }

    @LogAnnotation(type = 3, msgExpression = "msg.create.annotation")
    @ApiOperation(value = "创建标注", notes = "v3.5修改")
    @Transactional
    @PostMapping("/api/annotation")
    public ResultResponse create(@RequestBody @Valid AnnotationRequest dto, HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setEntity(dto.getName());
        Long depId = ShiroUtils.getDepartmentId();
        // 检查标注名称是否存在
        Integer count = annotationRepository.countByNameAndDepartmentIdAndDeleted(dto.getName(), depId, 0);
        if (null != count && count > 0) {
            throw new MessageJsonException(dto.getName(), null, "msg.dep.resource.name.exist.error", new String[]{"msg.type.annotation"});
        }
        // 校验标注对应的存储是否被其他标注绑定
        Integer count_storage = annotationRepository.countByStorageIdAndDeleted(dto.getStorage(), 0);
        if (count_storage > 0) {
            throw new MessageCodeException(dto.getName(), null, "msg.annotation.storage.bind", new String[]{dto.getUsername()});
        }
        // 套餐可用性检查
        PricePackage pack = pricePackageRepository.findByIdAndStatusAndDeleted(dto.getPack(), 1, 0);
        if (null == pack) {
            throw new MessageCodeException(dto.getName(), null, "msg.package.not.available", new String[0]);
        }
        // 金额校验
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        // The balance is consulted only for a package with positive cost and an organisation whose
        // free flag is not 1. For example, cost 5 with free null and a summed balance of 0 is
        // rejected, while cost 5 with free 1 passes without reading the balance.
        if (pack.getCost() > 0) {
            Organization org = dep.getOrgConfig().getOrganization();
            if (null == org.getFree() || org.getFree() != 1) {
                Double balance = balancesRepository.sumBalance(org, 0);
                if (null == balance || balance <= 0) {
                    throw new MessageCodeException(dto.getName(), null, "msg.org.balance.insufficient", new String[]{});
                }
            }
        }
        // 整体资源数量校验
        Long domain_id = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        Domain domain = domainRepository.findOne(domain_id);
        ResourceIdentityDto identityDto = ResourceIdentityDto.builder()
                .domain(domain)
                .department(dep)
                .user(user)
                .audit(false)
                .name(dto.getName())
                .pack(pack)
                .replica(1)
                .operate("create")
                .build();
        // Both quota checks run before anything is persisted, so whatever they throw leaves no
        // annotation row and no namespace behind.
        commonService.judgeResource(identityDto);
        commonService.judgeSysResource(identityDto);
        // 创建标注资源
        String guid = UUID.randomUUID().toString().replace("-", "");
        Annotation annotation = new Annotation();
        // copyProperties takes fields such as name, username and password from the request, and
        // the lines that follow overwrite the relations, the flags and the guid.
        BeanUtils.copyProperties(dto, annotation);
        annotation.setDomain(domain);
        annotation.setDepartment(dep);
        annotation.setPack(pack);
        annotation.setUser(user);
        annotation.setDeleted(0);
        annotation.setGuid(guid);
        // This same token is handed to the container as LABEL_STUDIO_USER_TOKEN, so the first API
        // call can use it; getToken replaces it later if the workspace stops accepting it.
        annotation.setToken(UUID.randomUUID().toString().replace("-", ""));// 生成用户token
        annotation.setStatus(0);
        Storage storage = storageRepository.findOne(dto.getStorage());
        annotation.setStorage(storage);
        // 镜像
        annotation.setImage(FactoryCollection.harborDomain(domain_id) + "/" + dto.getRepository() + ":" + dto.getTag());

        annotationRepository.save(annotation);// 直接写持久化资源，以后无论部署成功与否都可删除
        res.setGuid(guid);

        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain_id);
        try {
            // The namespace has to exist before the service and deployment, because both are
            // created inside it under the fixed names.
            k8sFactory.createNamespace(guid, user.getGuid());

            CoreV1Api coreV1Api = k8sFactory.coreV1Api;

            // 初始化挂载
            List<V1Volume> volumes = new ArrayList<>(2);
            // Mounting the host's Asia/Shanghai zone file over /etc/localtime sets the container
            // clock's zone, and it needs that file on whichever node the pod lands on.
            volumes.add(new V1Volume().name("timezone").hostPath(new V1HostPathVolumeSource().path("/usr/share/zoneinfo/Asia/Shanghai")));
            List<V1VolumeMount> volumeMounts = new ArrayList<>(2);
            volumeMounts.add(new V1VolumeMount().name("timezone").mountPath("/etc/localtime"));
            // 存储挂载
            storageServiceFactory.volumeMountPrepare(storage.getType(), volumes, volumeMounts, VolumeMountDto.builder()
                    .k8sFactory(k8sFactory)
                    .namespace(guid)
                    .storage(storage.getName())
                    .storageGuid(storage.getGuid())
                    .mountPath("/label-studio/data")
                    .subPath("label-studio")
                    .build());

            // 资源限制与标签
            V1ResourceRequirements resourceRequirements = new V1ResourceRequirements()
                    .putLimitsItem("cpu", new Quantity(pack.getCpuNum().toString()))
                    .putLimitsItem("memory", new Quantity(pack.getMemoryNum() + "Gi"));
            Map<String, String> label = new HashMap<>();
            // The annotation=guid label must match both the service selector and the deployment
            // selector, or the service would route to nothing and the deployment would reject its
            // template.
            label.put("annotation", guid);
            label.put("pvc-" + storage.getGuid(), "");
            // 创建Service
            V1Service svc = new V1Service()
                    .metadata(new V1ObjectMeta().name(SERVICE_NAME))
                    .spec(new V1ServiceSpec().type("NodePort").putSelectorItem("annotation", guid)
                            .addPortsItem(new V1ServicePort().name("web").port(8080))
                    );
            // The service is created before the deployment because Kubernetes assigns the nodePort
            // only here, and that port is needed for LABEL_STUDIO_HOST and for every k8s/<port>/
            // URL.
            svc = coreV1Api.createNamespacedService(guid, svc, null, null, null, null);
            V1ServicePort port = svc.getSpec().getPorts().get(0);
            annotation.setPort(port.getNodePort());
            // label studio 环境变量
            List<V1EnvVar> envVars = new ArrayList<>(5);
            envVars.add(new V1EnvVar().name("LABEL_STUDIO_USERNAME").value(annotation.getUsername()));
            envVars.add(new V1EnvVar().name("LABEL_STUDIO_PASSWORD").value(annotation.getPassword()));
            envVars.add(new V1EnvVar().name("LABEL_STUDIO_USER_TOKEN").value(annotation.getToken()));
            envVars.add(new V1EnvVar().name("LABEL_STUDIO_DISABLE_SIGNUP_WITHOUT_LINK").value("true"));
            // For example, Origin <origin> and node port 31000 give <origin>/k8s/31000, which is
            // the same relative k8s/<port>/ path that list and annotation return.
            envVars.add(new V1EnvVar().name("LABEL_STUDIO_HOST").value(request.getHeader("Origin") + "/k8s/" + annotation.getPort()));
            envVars.add(new V1EnvVar().name("USE_ENFORCE_CSRF_CHECKS").value("false"));

            // 创建deployment资源
            V1Deployment deployment = new V1Deployment()
                    .metadata(new V1ObjectMeta().name(DEPLOY_NAME))
                    .spec(new V1DeploymentSpec().replicas(1)
                            .selector(new V1LabelSelector().putMatchLabelsItem("annotation", guid))
                            .template(
                                    new V1PodTemplateSpec().metadata(new V1ObjectMeta().labels(label))
                                            .spec(
                                                    new V1PodSpec()
                                                            .putNodeSelectorItem("machine", "x86")
                                                            .putNodeSelectorItem("schedulable", "true")
                                                            .addContainersItem(new V1Container()
                                                                    .name("annotation")
                                                                    .image(annotation.getImage())
                                                                    .env(envVars)
                                                                    .resources(resourceRequirements)
                                                                    .volumeMounts(volumeMounts))
                                                            .volumes(volumes)
                                            )
                            )
                    );

            k8sFactory.appsV1Api.createNamespacedDeployment(guid, deployment, null, null, null, null);

        } catch (io.kubernetes.client.openapi.ApiException e) {
            annotation.setStatus(-1);
            annotation.setErrorMessage(e.getResponseBody());
            // Deleting the whole namespace removes the service if it was already created, so a
            // failed create leaves no Kubernetes objects under this guid.
            k8sFactory.deleteNamespace(guid);
            logger.error("annotation create [" + annotation.getName() + "]" + e.getResponseBody(), e);
            res.setCode(Constants.SC_ERROR);
            return res;
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    @LogAnnotation(type = 3, msgExpression = "msg.annotation.password.edit")
    @ApiOperation(value = "修改数据标注管理员密码", notes = "v3.5新增")
    @Transactional
    @PostMapping("/api/annotation/{id}/password")
    public ResultResponse password(@PathVariable("id") Long id, @Valid @RequestBody PasswordEditRequest dto) throws Exception {
        ResultResponse res = new ResultResponse();
        Annotation annotation = annotationRepository.findOne(id);
        res.setEntity(annotation.getName());
        res.setGuid(annotation.getGuid());
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        DepUsers depUsers = depUsersRepository.findTopByUserIdAndDepartmentId(userId, depId);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(annotation.getUser().getId()), "annotation:name", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }
        annotation.setPassword(dto.getPassword());
        try {
            doPassword(annotation);
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            res.setMessage(e.getLocalizedMessage());
            res.setCode(Constants.SC_ERROR);
        }
        return res;
    }

    // Both the username and the password are shell-quoted. schedule also calls this method each
    // time a workspace turns ready, so the stored password is reapplied after every start.
    private void doPassword(Annotation annotation) throws Exception {
        String[] cmd = {"bash", "-c", "label-studio reset_password --username " + shellQuote(annotation.getUsername()) + " --password " + shellQuote(annotation.getPassword())};
        FactoryCollection.k8sFactory(annotation.getDomain().getId()).exec(annotation.getGuid(), cmd, false);
    }

    @LogAnnotation(type = 3, msgExpression = "msg.annotation.name.edit")
    @ApiOperation(value = "修改数据标注名称", notes = "v3.5修改")
    @Transactional
    @GetMapping("/api/annotation/{id}/{name}")
    public ResultResponse update(@PathVariable("id") Long id, @PathVariable("name") @ApiParam("数据标注新名称") String name) throws io.kubernetes.client.openapi.ApiException {
        ResultResponse res = new ResultResponse();
        Annotation annotation = annotationRepository.findOne(id);
        res.setEntity(annotation.getName());
        res.setGuid(annotation.getGuid());
        // 1、权限校验
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        DepUsers depUsers = depUsersRepository.findTopByUserIdAndDepartmentId(userId, depId);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(annotation.getUser().getId()), "annotation:name", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }
        // 2、名称重复校验
        Integer count = annotationRepository.countByNameAndDepartmentAndDeletedAndIdNot(name, annotation.getDepartment(), 0, id);
        if (null != count && count > 0) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.dep.resource.name.exist.error", new String[]{messageUtil.getMessage("msg.type.annotation")}));
            return res;
        }
        annotation.setName(name);
        return res;
    }

    @ApiOperation(value = "标注列表", notes = "v3.5修改")
    @Transactional
    @RequestMapping(value = "api/annotation/list", method = RequestMethod.POST)
    public ListResultResponse<AnnotationModel> list(@RequestBody @Valid AnnotationSortPageRequest dto) throws Exception {
        ListResultResponse<AnnotationModel> res = new ListResultResponse<>();
        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findTopByUserIdAndDepartmentId(userId, depId);
        Integer level = 3;
        if (depUsers != null) {
            level = depUsers.getType();
        }
        Pageable pageable;
        if (dto.getTimeSort() != null) {
            // dto.getPage() is 1-based, so page 1 with size 10 becomes PageRequest(0, 10). A
            // timeSort of 0 sorts createdAt descending, and any other non-null value uses
            // Sort.DEFAULT_DIRECTION, which is ascending.
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(),
                    dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.DEFAULT_DIRECTION,
                    new String[]{"createdAt"});
        } else {
            // Without timeSort, the newest ids come first.
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), Sort.Direction.DESC, new String[]{"id"});
        }
        final Integer finalLevel = level;
        Specification<Annotation> spec = new Specification<Annotation>() {
            @Override
            public Predicate toPredicate(Root<Annotation> root, CriteriaQuery<?> cq, CriteriaBuilder cb) {
                final List<Predicate> predicates = new ArrayList<>(6);
                predicates.add(cb.equal(root.get("department"), dep));
                predicates.add(cb.equal(root.get("domain").get("id"), domainId));
                predicates.add(cb.equal(root.get("deleted"), 0));
                if (finalLevel == 3) {
                    predicates.add(cb.equal(root.get("user").get("id"), userId));
                }
                if (!Strings.isNullOrEmpty(dto.getName())) {
                    // The value is wrapped in % on both sides and not escaped, so a % or _ typed
                    // by the user also acts as a wildcard.
                    predicates.add(cb.like(root.get("name"), "%" + dto.getName() + "%"));
                }
                if (null != dto.getStatus()) {
                    predicates.add(cb.equal(root.get("status"), dto.getStatus()));
                }
                if (dto.getUserId() != null) {
                    // This adds to the level-3 owner predicate instead of replacing it, so a
                    // level-3 caller who asks for another user's id gets an empty page.
                    predicates.add(cb.equal(root.get("user").get("id"), dto.getUserId()));
                }
                return cb.and(predicates.toArray(new Predicate[0]));
            }
        };

        Page<Annotation> page = annotationRepository.findAll(spec, pageable);
        // When nothing matches, size, pages and list are all left unset instead of being filled
        // with zeros or an empty list.
        if (null != page && page.getTotalElements() > 0) {
            res.setSize(page.getTotalElements());
            res.setPages(page.getTotalPages());
            List<AnnotationModel> entities = new ArrayList<>(page.getSize());
            for (Annotation annotation : page) {
                AnnotationModel model = new AnnotationModel();
                model.setId(annotation.getId());
                model.setName(annotation.getName());
                model.setStatus(annotation.getStatus());
                model.setCreatedAt(annotation.getCreatedAt());
                model.setImage(annotation.getImage());
                model.setAdminUsername(annotation.getUsername());
                model.setPassword(annotation.getPassword());
                model.setStoragePath(annotation.getStorage().getName() + ":" + "/label-studio/data");
                model.setPack(BeanMapper.map(annotation.getPack(), PackageInfoModel.class));
                model.setGuid(annotation.getGuid());
                User creator = annotation.getUser();
                model.setUserId(creator.getId());
                model.setUsername(creator.getUsername());
                model.setFullName(creator.getName());

                // This costs one lookup per row; creatorQuited is 1 when the creator no longer
                // belongs to the caller's department.
                DepUsers resourceDepUser = depUsersRepository.findByUserAndDepartment(creator, dep);
                if (resourceDepUser != null) {
                    model.setCreatorQuited(0);
                } else {
                    model.setCreatorQuited(1);
                }
                // The relative URL is returned only when the service has a node port and the
                // caller holds annotation:url for this annotation.
                if (null != annotation.getPort() && DepartmentController.isMemberDepPermission(finalLevel, userId.equals(annotation.getUser().getId()), "annotation:url", depId)) {
                    model.setUrl("k8s/" + annotation.getPort() + "/");
                }
                model.setErrorMessage(annotation.getErrorMessage());
                entities.add(model);
            }
            res.setList(entities);
        }
        return res;
    }

    @LogAnnotation(type = 3, msgExpression = "msg.remove.annotation")
    @ApiOperation(value = "删除标注", notes = "v3.5修改")
    @Transactional
    @RequestMapping(value = "/api/annotation/remove", method = RequestMethod.DELETE)
    public ResultResponse remove(@RequestBody @Valid IdsRequest dto) throws io.kubernetes.client.openapi.ApiException {
        ResultResponse res = new ResultResponse();
        List<Annotation> annotations = annotationRepository.findByIdInAndDeleted(dto.getIds(), 0);
        if (!annotations.isEmpty()) {
            Long domainId = ShiroUtils.getDomain();
            Long depId = ShiroUtils.getDepartmentId();
            Long userId = ShiroUtils.getUserId();
            DepUsers depUsers = depUsersRepository.findTopByUserIdAndDepartmentId(userId, depId);
            // 权限校验
            if (annotations.stream().anyMatch(annotation -> !DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(annotation.getUser().getId()), "annotation:delete", depId))) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
                return res;
            }
            StringBuilder resourceNames = new StringBuilder();
            StringBuilder resourceGuids = new StringBuilder();
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
            Date now = new Date();
            for (Annotation annotation : annotations) {
                // 关闭物资计量
                List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(annotation.getId(), 7);
                if (!CollectionUtils.isEmpty(materials)) {
                    for (Materials material : materials) {
                        material.setLastedAt(now);
                        material.setOperation(null);
                    }
                }
                // Each value is prefixed with a comma and substring(1) drops the first one, so
                // names a and b give a,b.
                resourceNames.append(",").append(annotation.getName());
                resourceGuids.append(",").append(annotation.getGuid());
                try {
                    k8sFactory.deleteNamespace(annotation.getGuid());
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
                annotation.setStatus(-10);//资源删除中
                annotation.setDeleted(1);
            }
            res.setEntity(resourceNames.substring(1));
            res.setGuid(resourceGuids.substring(1));
        }
        return res;
    }

    @ApiOperation(value = "标注详情", notes = "v3.6修改:参数url为相对地址")
    @Transactional(readOnly = true)
    @RequestMapping(value = "api/annotation/{id}", method = RequestMethod.GET)
    public AnnotationInfoResponse annotation(@PathVariable("id") Long id) throws Exception {
        AnnotationInfoResponse res = new AnnotationInfoResponse();
        Annotation annotation = annotationRepository.findOne(id);
        BeanUtils.copyProperties(annotation, res);
        res.setAdminUsername(annotation.getUsername());
        User user = annotation.getUser();
        res.setFullName(user.getName());
        res.setUsername(user.getUsername());
        res.setPack(BeanMapper.map(annotation.getPack(), PackageInfoModel.class));
        res.setStoragePath(annotation.getStorage().getName() + " : " + "/label-studio/data");

        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, annotation.getDepartment());
        if (depUsers != null) {
            res.setCreatorQuited(0);
        } else {
            res.setCreatorQuited(1);
        }

        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        Long domainId = ShiroUtils.getDomain();
        DepUsers callerDepUser = depUsersRepository.findTopByUserIdAndDepartmentId(userId, depId);
        Integer level = null != callerDepUser ? callerDepUser.getType() : 3;
        if (null != annotation.getPort() && DepartmentController.isMemberDepPermission(level, userId.equals(annotation.getUser().getId()), "annotation:url", depId)) {
            res.setUrl("k8s/" + annotation.getPort() + "/");
        }

        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        List<V1Pod> pods = k8sFactory.listPods(annotation.getGuid());
        if (!CollectionUtils.isEmpty(pods)) {
            res.setMetric(k8sFactory.podCpuMemoryUsage(pods.get(0).getMetadata().getUid(), annotation.getPack().getCpuNum()));
        }
        return res;
    }

    @ApiOperation(value = "时间段内监控", notes = "v3.5新增")
    @Transactional
    @PostMapping("api/annotation/{id}/metrics")
    public ListResultResponse<RangeMetricModel> metric(@PathVariable("id") Long id, @RequestBody @Valid MetricRequest dto) throws Exception {
        ListResultResponse<RangeMetricModel> res = new ListResultResponse<>();
        Annotation annotation = annotationRepository.findOne(id);
        Long domainId = ShiroUtils.getDomain();
        res.setList(commonService.rangeMetric(domainId, annotation.getGuid(), dto.getBegin(), dto.getEnd(), annotation.getPack().getCpuNum()));
        return res;
    }

    @ApiOperation(value = "发布到数据集", notes = "v3.6新增")
    @Transactional
    @RequestMapping(value = "api/annotation/release", method = RequestMethod.POST)
    public ResultResponse list(@RequestBody @Valid AnnotationReleaseRequest dto) throws Exception {
        ResultResponse res = new ResultResponse();
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);
        Long userId = ShiroUtils.getUserId();
        // 申请人
        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        // 获取标注资源绑定的存储信息
        Annotation annotation = annotationRepository.findOne(dto.getId());
        Storage storage = annotation.getStorage();
        Dataset dataset;
        String version;
        if (null != dto.getDatasetId()) {
            dataset = datasetRepository.findOne(dto.getDatasetId());
            // The current version string must be a V followed by digits, and the current version
            // must not be null. The number after V is incremented and padded to three digits, so
            // V009 becomes V010, V099 becomes V100 and V999 becomes V1000.
            int v = Integer.parseInt(dataset.getCurrent().getVersion().substring(1)) + 1;
            if (v < 10) {
                version = "V00" + v;
            } else if (v < 100) {
                version = "V0" + v;
            } else {
                version = "V" + v;
            }
        } else {
            if (null == dto.getName() || dto.getName().isEmpty()) {
                res.setMessage(messageUtil.getMessage("msg.dataset.name.empty"));
                res.setCode(Constants.SC_MSG);
                return res;
            }
            Integer count = datasetRepository.countByDepartmentIdAndName(depId, dto.getName());
            if (count > 0) {
                res.setMessage(messageUtil.getMessage("msg.dep.resource.name.exist.error", new String[]{messageUtil.getMessage("msg.type.dataset")}));
                res.setCode(Constants.SC_MSG);
                return res;
            }
            version = "V001";
            dataset = new Dataset();
            dataset.setDeleted(0);
            dataset.setName(dto.getName());
            dataset.setRemark(dto.getRemark());
            dataset.setDepartment(dep);
            dataset.setDomain(domain);
            dataset.setUser(user);
            // A UUID string has 36 characters, so substring(24) keeps its last 12 hex digits as
            // the sequence used in the obsPath.
            dataset.setSequence(UUID.randomUUID().toString().substring(24));
            dataset = datasetRepository.saveAndFlush(dataset);
        }
        String path = "label-studio/export/";
        // For storage id 12 this is 12:/label-studio/export/, while path stays relative to the
        // storage for importData.
        String storagePath = annotation.getStorage().getId() + ":" + "/label-studio/export/";

        DatasetVersion dv = new DatasetVersion();
        BeanUtils.copyProperties(dto, dv);
        // Here copyProperties copies the request's id, which is the annotation id, so it is
        // cleared to force an insert of a new version row.
        dv.setId(null);
        dv.setVersion(version);
        dv.setType(4);
        dv.setStoragePath(storagePath);
        dv.setStatus(0);
        dv.setDeleted(0);
        dv.setGuid(UUID.randomUUID().toString());
        dv.setDataset(dataset);
        // For example, user u1, sequence abc and version V003 give u1/abc/V003/, a directory
        // prefix with no file name, unlike exportToDataset.
        dv.setObsPath(user.getUsername() + "/" + dataset.getSequence() + "/" + dv.getVersion() + "/");
        datasetVersionRepository.saveAndFlush(dv);
        dataset.setCurrent(dv);

        // 如果桶不存在，创建桶
        MinioClient client = FactoryCollection.minioClient(domainId);
        if (!client.bucketExists("ai-dataset")) {
            client.makeBucket("ai-dataset");
        }
        // The import is scheduled only when a storage is attached; the version row is still
        // committed with status 0 either way.
        if (null != storage) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCommit() {
                    datasetService.importData(dv.getId(), storage, path, domainId);
                }
            });
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    @LogAnnotation(type = 3, msgExpression = "msg.stop.annotation")
    @ApiOperation(value = "停止数据标注", notes = "v3.6新增")
    @Transactional
    @RequestMapping(value = "/api/annotation/stop/{id}", method = RequestMethod.PUT)
    public ResultResponse stop(@PathVariable("id") Long id, HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        Annotation annotation = annotationRepository.findOne(id);
        if (null == annotation) return res;
        res.setEntity(annotation.getName());
        res.setGuid(annotation.getGuid());
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(annotation.getDomain().getId());
            V1Deployment deployment = k8sFactory.appsV1Api.readNamespacedDeployment(DEPLOY_NAME, annotation.getGuid(), null);
            // The replica count is changed on the object that was just read and written back with
            // replace, so every other field of the deployment is kept as Kubernetes holds it.
            deployment.getSpec().replicas(0);
            k8sFactory.appsV1Api.replaceNamespacedDeployment(DEPLOY_NAME, annotation.getGuid(), deployment, null, null, null, null);

            k8sFactory.deletePods(annotation.getGuid());
            annotation.setStatus(2);// 停止中
        } catch (io.kubernetes.client.openapi.ApiException e) {
            logger.error(e.getResponseBody());
            res.setCode(Constants.SC_ERROR);
            res.setMessage(e.getMessage());
            return res;
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    @LogAnnotation(type = 3, msgExpression = "msg.start.annotation")
    @ApiOperation(value = "启动数据标注", notes = "v3.6新增")
    @Transactional
    @RequestMapping(value = "/api/annotation/start/{id}", method = RequestMethod.PUT)
    public ResultResponse start(@PathVariable("id") Long id, HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        Annotation annotation = annotationRepository.findOne(id);
        if (null == annotation) return res;
        res.setEntity(annotation.getName());
        res.setGuid(annotation.getGuid());
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(annotation.getDomain().getId());
            V1Deployment deployment = k8sFactory.appsV1Api.readNamespacedDeployment(DEPLOY_NAME, annotation.getGuid(), null);
            deployment.getSpec().replicas(1);
            k8sFactory.appsV1Api.replaceNamespacedDeployment(DEPLOY_NAME, annotation.getGuid(), deployment, null, null, null, null);

            annotation.setStatus(0);// 启动中
        } catch (io.kubernetes.client.openapi.ApiException e) {
            logger.error(e.getResponseBody());
            res.setCode(Constants.SC_ERROR);
            res.setMessage(e.getMessage());
            return res;
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    @LogAnnotation(type = 3, msgExpression = "msg.restart.annotation")
    @ApiOperation(value = "重启数据标注", notes = "v3.6新增")
    @Transactional
    @RequestMapping(value = "/api/annotation/restart/{id}", method = RequestMethod.PUT)
    public ResultResponse restart(@PathVariable("id") Long id, HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        Annotation annotation = annotationRepository.findOne(id);
        if (null == annotation) return res;
        res.setEntity(annotation.getName());
        res.setGuid(annotation.getGuid());
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(annotation.getDomain().getId());
            V1Deployment deployment = k8sFactory.appsV1Api.readNamespacedDeployment(DEPLOY_NAME, annotation.getGuid(), null);
            if (deployment.getSpec().getReplicas() <= 0) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.replicas.is.zero"));
                return res;
            }
            k8sFactory.deletePods(annotation.getGuid());
            annotation.setStatus(0);// 启动中
        } catch (io.kubernetes.client.openapi.ApiException e) {
            logger.error(e.getResponseBody());
            res.setCode(Constants.SC_ERROR);
            res.setMessage(e.getMessage());
            return res;
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    @Transactional
    public void schedule() {
        // Works on whatever rows findSchedule returns, and each row is handled inside its own try,
        // so one failing workspace does not stop the rest.
        List<Annotation> annotations = annotationRepository.findSchedule();
        if (!CollectionUtils.isEmpty(annotations)) {
            for (Annotation annotation : annotations) {
                try {
                    // ready starts true and becomes false on any sign that the pod is not running
                    // or a container is not ready; startTime is filled only from a ready
                    // container's running state.
                    boolean ready = true;
                    Date startTime = null;

                    K8sFactory k8sFactory = FactoryCollection.k8sFactory(annotation.getDomain().getId());
                    String namespace = annotation.getGuid();
                    List<V1Pod> pods = k8sFactory.listPods(namespace);
                    Date now = new Date();
                    int status = annotation.getStatus();
                    if (!CollectionUtils.isEmpty(pods)) {
                        // Only the first pod in the namespace is inspected, which matches the
                        // single replica that create and start request.
                        V1Pod pod = pods.get(0);
                        String phase = pod.getStatus().getPhase();
                        if (!"Running".equals(phase)) {
                            ready = false;
                            // The status != -9 test keeps an already-recorded scheduling failure
                            // from being written again. The first PodScheduled condition that is
                            // not True sets -9 with the scheduler's message, for example when no
                            // node matches machine=x86 and schedulable=true.
                            if ("Pending".equals(phase) && status != -9) {
                                List<V1PodCondition> conditions = pod.getStatus().getConditions();
                                if (null != conditions && conditions.size() > 0) {
                                    for (V1PodCondition condition : conditions) {
                                        if ("PodScheduled".equals(condition.getType()) && !"True".equals(condition.getStatus())) {
                                            annotation.setStatus(-9);
                                            annotation.setErrorMessage(condition.getMessage());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        List<V1ContainerStatus> containerStatuses = pod.getStatus().getContainerStatuses();
                        if (!CollectionUtils.isEmpty(containerStatuses)) {
                            for (V1ContainerStatus containerStatus : containerStatuses) {
                                if (!containerStatus.getReady()) {
                                    ready = false;
                                    String message = null;
                                    // The last state is used only when the current state is null.
                                    V1ContainerState state = containerStatus.getState() != null ? containerStatus.getState() : containerStatus.getLastState();
                                    if (state != null) {
                                        V1ContainerStateWaiting waiting = state.getWaiting();
                                        if (waiting != null) {
                                            // A reason with a message becomes reason:message, for
                                            // example ImagePullBackOff:Back-off pulling image. A
                                            // reason alone, such as ContainerCreating, stays as
                                            // is.
                                            message = null != waiting.getMessage() ? waiting.getReason() + ":" + waiting.getMessage() : waiting.getReason();
                                        } else {
                                            V1ContainerStateTerminated terminated = state.getTerminated();
                                            if (terminated != null) {
                                                message = null != terminated.getMessage() ? terminated.getReason() + ":" + terminated.getMessage() : terminated.getReason();
                                            }
                                        }
                                        // 容器启动失败
                                        if (null != message && (message.contains("CrashLoopBackOff") || message.contains("Error") || message.contains("ImagePullBackOff"))) {
                                            annotation.setErrorMessage(message);
                                            annotation.setStatus(-1);
                                        }
                                    }
                                    // The loop stops at the first container that is not ready, so
                                    // containers after it are not inspected in this pass.
                                    break;
                                } else {
                                    // A ready container is expected to have a running state with a
                                    // start time; with several ready containers the last one read
                                    // supplies startTime.
                                    startTime = Date.from(containerStatus.getState().getRunning().getStartedAt().toInstant());
                                }
                            }
                        }
                        // Skips metering when the status was 1 before these checks and is still 1
                        // after them. That covers a pod still running normally, and also a
                        // not-ready pod whose messages set no new status.
                        if (status == 1 && annotation.getStatus() == 1) continue;
                        // Any other outcome first closes the open type-7 records at now. For
                        // example, a move from 1 to -1 closes the meter, and a move from 0 to
                        // ready closes any stale record before opening a new one.
                        List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(annotation.getId(), 7);
                        if (!CollectionUtils.isEmpty(materials)) {
                            for (Materials material : materials) {
                                material.setLastedAt(now);
                                material.setOperation(null);
                            }
                        }
                        // A new record begins at the container's start time rather than now, so
                        // the time between the container starting and this pass is also counted.
                        if (ready && null != startTime) {
                            Materials material = new Materials();
                            material.setDomain(annotation.getDomain());
                            material.setResourceId(annotation.getId());
                            material.setUser(annotation.getUser());
                            material.setOrganization(annotation.getDepartment().getOrgConfig().getOrganization());
                            material.setDepartment(annotation.getDepartment());
                            material.setType(7);
                            material.setCostTime(startTime);
                            material.setCreatedAt(startTime);
                            material.setPack(annotation.getPack());
                            material.setPackageType(2);
                            material.setResourceInstance(1);

                            materialsRepository.save(material);
                            annotation.setStartedAt(startTime);
                            annotation.setStatus(1);
                            annotation.setErrorMessage(null);
                            // If resetting the password throws, the outer catch only logs it, so
                            // status 1, the cleared error and the new record still commit with the
                            // transaction.
                            doPassword(annotation);
                        }
                    } else {
                        // 有可能部署资源被删除了
                        if (status == 1) {
                            try {
                                V1Deployment deploy = k8sFactory.appsV1Api.readNamespacedDeployment(DEPLOY_NAME, namespace, null);
                                if (deploy.getSpec().getReplicas() == 0) continue;
                                V1Namespace ns = k8sFactory.coreV1Api.readNamespace(namespace, null);
                                if ("Terminating".equals(ns.getStatus().getPhase())) continue;
                            } catch (io.kubernetes.client.openapi.ApiException e) {
                                logger.warn("schedule annotation[{}]-[{}] with exception {}",
                                        annotation.getName(), namespace, e.getResponseBody());
                                annotation.setDeleted(1);
                                continue;
                            }
                            List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(annotation.getId(), 7);
                            if (!CollectionUtils.isEmpty(materials)) {
                                for (Materials material : materials) {
                                    material.setLastedAt(now);
                                    material.setOperation(null);
                                }
                            }
                            annotation.setStatus(0);
                        }
                    }
                } catch (Exception e) {
                    // The Kubernetes response body is logged when the exception is a Kubernetes
                    // ApiException, because its message alone carries little detail; other
                    // exceptions log their message.
                    logger.error("schedule:" + (e instanceof io.kubernetes.client.openapi.ApiException ? ((io.kubernetes.client.openapi.ApiException) e).getResponseBody() : e.getMessage()), e);
                }
            }
        }
    }

}
