package com.lannetra.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.HttpClientUtils;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.ExpansionRepository;
import com.lannetra.server.dao.HarborFrameRepoRepository;
import com.lannetra.server.dao.HarborRepoTagRepository;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.MLabCodelibFileRepository;
import com.lannetra.server.dao.MLabCodelibTextRepository;
import com.lannetra.server.dao.MLabNotebookRepository;
import com.lannetra.server.dao.MLabProjectForkRepository;
import com.lannetra.server.dao.MLabProjectRepository;
import com.lannetra.server.dao.MLabProjectStorageRepository;
import com.lannetra.server.dao.MLabTextRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ResourceSnapRepository;
import com.lannetra.server.dao.ResourceStorageRepository;
import com.lannetra.server.dao.StorageDeptRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.MLabCodelibFile;
import com.lannetra.server.entity.MLabCodelibText;
import com.lannetra.server.entity.MLabNotebook;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.MLabProjectFork;
import com.lannetra.server.entity.MLabProjectStorage;
import com.lannetra.server.entity.MLabText;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceExpansion;
import com.lannetra.server.entity.ResourceSnap;
import com.lannetra.server.entity.ResourceStorage;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.StorageDept;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.model.request.CodelibEditRequest;
import com.lannetra.server.model.request.CodelibFileCreateRequest;
import com.lannetra.server.model.request.CodelibNewRequest;
import com.lannetra.server.model.request.CompareJupyterRequest;
import com.lannetra.server.model.request.CreateProjectRequest;
import com.lannetra.server.model.request.CreateResourceRequest;
import com.lannetra.server.model.request.EditCodeFileRequest;
import com.lannetra.server.model.request.EditProjectRequest;
import com.lannetra.server.model.request.MLabNotebookPageRequest;
import com.lannetra.server.model.request.RecoverJupyterRequest;
import com.lannetra.server.model.request.RunProjectRequest;
import com.lannetra.server.model.request.SaveJupyterRequest;
import com.lannetra.server.model.request.SearchProjectRequest;
import com.lannetra.server.model.response.BooleanResponse;
import com.lannetra.server.model.response.CodeFileListModel;
import com.lannetra.server.model.response.CodeFileModel;
import com.lannetra.server.model.response.CodeTextModel;
import com.lannetra.server.model.response.CompareJupyterResponse;
import com.lannetra.server.model.response.DomainResourceModel;
import com.lannetra.server.model.response.ForkLogModel;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.MLabNotebookModel;
import com.lannetra.server.model.response.MLabProjectModel;
import com.lannetra.server.model.response.MLabStorageProjectModel;
import com.lannetra.server.model.response.MLabWorkspaceResponse;
import com.lannetra.server.model.response.NotebookResponse;
import com.lannetra.server.model.response.PackageInfoModel;
import com.lannetra.server.model.response.ProjectIdResponse;
import com.lannetra.server.model.response.ProjectJupyterResponse;
import com.lannetra.server.model.response.ProjectResponse;
import com.lannetra.server.model.response.ProjectStorageModel;
import com.lannetra.server.model.response.ResourceStatusResponse;
import com.lannetra.server.model.response.ResourceTimeResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.NoticeUserService;
import com.lannetra.server.service.ResourceService;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.models.V1ConfigMapVolumeSource;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1EmptyDirVolumeSource;
import io.kubernetes.client.openapi.models.V1HostPathVolumeSource;
import io.kubernetes.client.openapi.models.V1KeyToPath;
import io.kubernetes.client.openapi.models.V1PersistentVolume;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaimVolumeSource;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.openapi.models.V1StatefulSet;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * MLAB-项目相关-Controller
 * API接口
 */
@Api(tags = "MLab-项目相关")
@RestController
@RequiredArgsConstructor
public class ProjectController {


    /**
     * Every field below is final, so Lombok's RequiredArgsConstructor puts them all into one
     * constructor and Spring injects the repositories, services and helpers through it; none is
     * reassigned after construction.
     */
    final UserRepository userRepository;

    final MLabProjectRepository mLabProjectRepository;

    final DomainRepository domainRepository;

    final StorageRepository storageRepository;

    final ResourceRepository resourceRepository;

    final MaterialsRepository materialsRepository;

    final ReferDurationRepository referDurationRepository;

    final PricePackageRepository pricePackageRepository;

    final SystemConfigRepository systemConfigRepository;

    final BalancesRepository balancesRepository;

    final OrganizationQuotasRepository organizationQuotasRepository;

    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;

    final DepUsersRepository depUsersRepository;

    final DepQuotasRepository depQuotasRepository;

    final StorageDeptRepository storageDeptRepository;

    final NoticeUserService noticeUserService;

    final ExpansionRepository expansionRepository;

    final MLabNotebookRepository mLabNotebookRepository;

    final MLabTextRepository mLabTextRepository;

    final MLabProjectStorageRepository mLabProjectStorageRepository;

    final ResourceStorageRepository resourceStorageRepository;

    final MLabProjectForkRepository mLabProjectForkRepository;

    final MLabCodelibFileRepository mLabCodelibFileRepository;

    final MLabCodelibTextRepository mLabCodelibTextRepository;

    final StorageController storageController;

    final ResourceSnapRepository resourceSnapRepository;

    final ResourceService resourceService;

    final MessageUtil messageUtil;

    final StorageServiceFactory storageServiceFactory;
    final K8sEngineRepository k8sEngineRepository;

    final HarborFrameRepoRepository harborFrameRepoRepository;
    final HarborRepoTagRepository harborRepoTagRepository;

    final CommonService commonService;

    /**
     * Base address of the external rendering service; notebook() appends "/page" to it and sends
     * its request there.
     */
    @Value("${express.url}")
    private String EXPRESS_URL;
    private static final Logger logger = LoggerFactory.getLogger(ProjectController.class);

    /**
     * 新建项目
     *
     * @param dto
     * @return
     */
    @ApiOperation(value = "新建项目", notes = "v3.3修改，修改传参datas类型")
    @Transactional
    @PostMapping("/api/project")
    public ProjectIdResponse create(@RequestBody @Valid CreateProjectRequest dto) {

        // On every rejected input the handler returns SC_MSG with a localized message and no
        // project id; only the success path sets SC_OK together with the id of the newly saved
        // project.
        ProjectIdResponse res = new ProjectIdResponse();

        // The session must carry both a user and a department: the new project is owned by this
        // user and attached to this department, and createPrivateProject dereferences the user to
        // copy its username.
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
        // The name is required and capped at 45 characters, so a 45-character name passes and a
        // 46-character one returns the "not correct" message; other request fields get only the
        // @Valid bean checks.
        if (null == dto.getName() || dto.getName().isEmpty()) {
            res.setMessage(messageUtil.getMessage("msg.project.name.empty"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        if (dto.getName().length() > 45) {
            res.setMessage(messageUtil.getMessage("msg.project.name.is.not.correct"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // 校验挂载目录路径重复
        Map<Long, String> datas = dto.getDatas();
        // The datas map goes from storage id to mount path, and two storages may not share a path.
        // Distinct counting catches it: {4:"/data", 9:"/data"} has 2 values but only 1 distinct,
        // so the request is rejected. This runs before the empty-path loop, so two empty paths
        // report "duplicated" rather than "empty".
        if (datas != null && !datas.isEmpty()) {
            Collection<String> values = datas.values();
            int uniqueVal = (int) values.stream().distinct().count();
            if (values.size() > uniqueVal) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.project.mount.path.duplicated"));
                return res;
            }
            // Each storage must still name a non-empty path; a single null or "" value, e.g.
            // {4:""}, passes the distinct check and is rejected here.
            for (Long id : datas.keySet()) {
                if (null == datas.get(id) || datas.get(id).isEmpty()) {
                    res.setCode(Constants.SC_MSG);
                    res.setMessage(messageUtil.getMessage("msg.project.dataset.path.empty"));
                    return res;
                }
            }
        }
        // These lookups go straight to createPrivateProject without null checks; the session
        // domain decides which registry prefix the project image gets.
        User user = userRepository.findOne(userId);

        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);

        OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(depId);

        // createPrivateProject saves and flushes, so the project already has its id when the
        // workspace text is attached below and when the id is put into the response.
        MLabProject mLabProject = createPrivateProject(user, domain, dto, department);

        MLabText mLabText = new MLabText();
        // Guids generated in this controller are random UUIDs with their hyphens stripped, giving
        // 32 hex characters.
        mLabText.setGuid(UUID.randomUUID().toString().replace("-", ""));
        // Notebook JSON sent with the request becomes the workspace text after normalization;
        // without it the workspace text is copied from the template row.
        if (null != dto.getNotebook() && !dto.getNotebook().isEmpty()) {
            String notebook = dto.getNotebook();
            JSONObject jsonObject;
            // Parse failures are logged and reported with the file-error message.
            try {
                jsonObject = JSON.parseObject(notebook);
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
                res.setMessage(messageUtil.getMessage("msg.project.file.error"));
                res.setCode(Constants.SC_MSG);
                return res;
            }
            // Each cell's "source" is flattened from an array of lines into one string.
            // String.valueOf gives the array's JSON text, StringUtils.strip removes leading and
            // trailing brackets, the substring drops the outer quotes, and the "," separators are
            // removed. Example: ["x = 1","y = 2"] becomes x = 1y = 2. An empty array "[]" becomes
            // "". A source that is already a plain string (not starting with "[") is left alone.
            // The document must have a "cells" array.
            JSONArray cells = jsonObject.getJSONArray("cells");
            for (int i = 0; i < cells.size(); i++) {
                JSONObject cell = (JSONObject) cells.get(i);
                String source = String.valueOf(cell.get("source"));
                if ("[]".equals(source)) {
                    cell.put("source", "");
                }
                if (source.startsWith("[")) {
                    String sourceString = StringUtils.strip(source, "[]");
                    if (sourceString.length() > 0) {
                        sourceString = sourceString.substring(1, sourceString.length() - 1).replace("\",\"", "");
                        cell.put("source", sourceString);
                        cells.set(i, cell);
                    }
                }
            }
            jsonObject.put("cells", cells);
            notebook = jsonObject.toString();
            // Pairs of backslashes are collapsed to one, repeatedly until none remain: the regex
            // matches two literal backslashes and the replacement is one backslash, so four
            // backslashes become two and then one. This undoes the escaping that reserializing the
            // flattened sources adds to backslashes already present in the text.
            while (notebook.contains("\\\\")) {
                notebook = notebook.replaceAll("\\\\\\\\", "\\\\");
            }
            mLabText.setTextContent(notebook);
        } else {
            // Without an uploaded notebook the workspace starts from the text row with id 1, which
            // serves as the template here and in createProject, forkProject and
            // downloadNotebookDefault; if that row is missing, the content stays null.
            MLabText defaultText = mLabTextRepository.findOne(1L);
            if (null != defaultText) {
                mLabText.setTextContent(defaultText.getTextContent());
            }
        }
        mLabText.setDeleted(0);
        mLabText.setCreatedAt(new Date());
        // The text is saved and flushed before it is linked, so the project points at a persisted
        // row; the link on the managed project is written when the transaction commits.
        mLabText = mLabTextRepository.saveAndFlush(mLabText);
        mLabProject.setMLabText(mLabText);
        res.setProjectId(mLabProject.getId());
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 新建项目(已有环境)
     *
     * @param id
     * @return
     */
    @ApiOperation("新建项目（已有环境）")
    @Transactional
    @PostMapping("/api/resource/{id}/project")
    public ProjectIdResponse createProject(@ApiParam("环境id") @PathVariable("id") Long id) {

        ProjectIdResponse res = new ProjectIdResponse();

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Resource resource = resourceRepository.findOne(id);
        MLabProject mLabProject = resource.getMLabProject();

        // An environment that already has a project returns that project's id unchanged, so
        // repeated calls yield the same id; only an environment without a project gets a new one.
        if (null == mLabProject) {
            String name = resource.getName();
            String guid = UUID.randomUUID().toString().replace("-", "");
            // 注意处理不同资源池
            String harborDomain = FactoryCollection.harborDomain(resource.getDomain().getId());
            // The stored image is "<registry>/<repository>:<tag>". Stripping the registry prefix
            // of the resource's domain and splitting on ":" reverses the format
            // createPrivateProject builds: "<registry>/team/env:1.2" gives repository "team/env"
            // and tag "1.2". The image must contain a tag, since split[1] is read.
            String[] split = resource.getImage().replace(harborDomain + "/", "").split(":");
            String repository = split[0];
            String tag = split[1];

            // 均为平台数据集
            Map<Long, String> datas = new HashMap<>();
            // The mount map is rebuilt from the environment's storages as id to path. A storage
            // whose name equals its owner's guid with hyphens removed is skipped, the same rule
            // that pubProject, getProject and listStorage apply.
            List<ResourceStorage> storages = resource.getStorages();
            if (null != storages && !storages.isEmpty()) {
                for (ResourceStorage rs : storages) {
                    if (rs.getStorage().getName().equals(rs.getStorage().getUser().getGuid().replace("-", ""))) {
                        continue;
                    }
                    datas.put(rs.getStorage().getId(), rs.getPath());
                }
            }
            // A synthetic request carries the environment's name, a fresh guid and the parsed
            // image into createPrivateProject, so the project takes its owner, domain and
            // department from the resource, not from the caller's session.
            CreateProjectRequest dto = new CreateProjectRequest();
            dto.setName(name);
            dto.setGuid(guid);
            dto.setRepository(repository);
            dto.setTag(tag);
            dto.setDatas(datas);

            mLabProject = createPrivateProject(resource.getUser(), resource.getDomain(), dto, resource.getDepartment());

            // No notebook is uploaded on this path, so the workspace text always starts as a copy
            // of template row 1.
            MLabText mLabText = new MLabText();
            mLabText.setGuid(UUID.randomUUID().toString().replace("-", ""));
            MLabText defaultText = mLabTextRepository.findOne(1L);
            if (null != defaultText) {
                mLabText.setTextContent(defaultText.getTextContent());
            }
            mLabText.setDeleted(0);
            mLabText.setCreatedAt(new Date());
            mLabText = mLabTextRepository.saveAndFlush(mLabText);
            mLabProject.setMLabText(mLabText);
            // The project is marked in use (status 1, per createPrivateProject's note) only when
            // the environment's own status is 1; otherwise it keeps the 0 set at creation.
            if (resource.getStatus() == 1) {
                mLabProject.setStatus(1);
            }
        }
        res.setProjectId(mLabProject.getId());
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 创建开发环境ai平台项目
     *
     * @return
     */
    private MLabProject createPrivateProject(User user, Domain domain, CreateProjectRequest dto,
                                             OrgConfigDepartment department) {
        // Builds and saves a private project for the given owner. The image string is the domain's
        // registry prefix, "/", repository, ":" and tag, the format that createProject,
        // deleteProject, forkProject and runProject later take apart. Callers must pass a non-null
        // user and domain.
        MLabProject mLabProject = new MLabProject();
        mLabProject.setUser(user);
        mLabProject.setDepartment(department);
        mLabProject.setName(dto.getName());
        // 注意处理不同资源池
        mLabProject.setImage(FactoryCollection.harborDomain(domain.getId()) + "/" + dto.getRepository()
                + ":" + dto.getTag());
        // A guid supplied in the request is kept, as createProject and forkProject do; otherwise a
        // fresh one is generated.
        mLabProject.setGuid(dto.getGuid()!=null?dto.getGuid():UUID.randomUUID().toString().replace("-", ""));
        mLabProject.setCreatedAt(new Date());
        mLabProject.setCreator(user.getUsername());
        mLabProject.setType(1);// 0普通，1私有，  默认1
        mLabProject.setStatus(0);// 状态，0未使用，1使用中
        mLabProject.setDeleted(0);
        mLabProject.setDomain(domain);
        mLabProject.setAutoSave(5);
        Map<Long, String> datas = dto.getDatas();
        // Mount paths are checked and applied by the resource service before the first save, so
        // what it sets on this unsaved project is part of the saveAndFlush below.
        resourceService.checkMlabStorageMount(datas,mLabProject);

        // saveAndFlush forces the insert now, so every caller gets back an entity that already has
        // its generated id.
        mLabProject = mLabProjectRepository.saveAndFlush(mLabProject);
         return mLabProject;
    }

    /**
     * 编辑项目(名称，数据集)
     *
     * @param dto
     * @return
     */
    @ApiOperation(value = "编辑项目(名称，数据集)", notes = "v3.3修改，修改传参datas类型")
    @Transactional
    @RequestMapping(value = "/api/project/edit", method = RequestMethod.PUT)
    public ResourceStatusResponse editProject(@RequestBody @Valid EditProjectRequest dto) throws Exception {

        ResourceStatusResponse res = new ResourceStatusResponse();

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        // Only the owner may edit; a missing, soft-deleted or foreign project all get the same
        // "not exist" message.
        MLabProject mLabProject = mLabProjectRepository.findOne(dto.getId());
        if (null == mLabProject || mLabProject.getDeleted() == 1 || !mLabProject.getUser().getId().equals(userId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }

        // The rename is applied to the managed project here and to its environment below, before
        // the mount checks run.
        mLabProject.setName(dto.getName());
        Map<Long, String> datas = dto.getDatas();

        // The live environment is the project's resource with deleted 0; without one, only the
        // database mapping changes.
        Resource resource = resourceRepository.findByMLabProjectAndDeleted(mLabProject, 0);
        if (null != resource) {
            resource.setName(dto.getName());
            List<ResourceStorage> resourceStorageList = resource.getStorages();
            // The current mounts are rebuilt as storage id to path and compared with the request
            // by Map.equals. When they match, e.g. {3:"/data"} against {3:"/data"}, the handler
            // stops after the rename and the cluster is not touched. A null request map never
            // equals the rebuilt map, so such a request continues.
            Map<Long, String> oldDatas = new HashMap<>();
            if (resourceStorageList != null && !resourceStorageList.isEmpty()) {
                for (ResourceStorage rs : resourceStorageList) {
                    oldDatas.put(rs.getStorage().getId(), rs.getPath());
                }
            }
            if (oldDatas.equals(datas)) {
                res.setCode(Constants.SC_OK);
                return res;
            }
        }
        // 校验挂载目录路径重复
        if (datas != null && !datas.isEmpty()) {
            // Same duplicate-path and empty-path rules as create, applied only when the request
            // names at least one storage.
            Collection<String> values = datas.values();
            int uniqueVal = (int) values.stream().distinct().count();
            if (values.size() > uniqueVal) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.project.mount.path.duplicated"));
                return res;
            }
            for (Long id : datas.keySet()) {
                if (null == datas.get(id) || datas.get(id).isEmpty()) {
                    res.setCode(Constants.SC_MSG);
                    res.setMessage(messageUtil.getMessage("msg.project.dataset.path.empty"));
                    return res;
                }
            }

            // For a public project (type 0, which pubProject sets), every newly mounted storage
            // that is still private (exposed 0) is switched to shared, matching what pubProject
            // does for the storages already linked.
            List<Long> dataIds = new ArrayList<>(datas.keySet());
            List<Storage> storages = storageRepository.findAll(dataIds);

            if (mLabProject.getType() == 0 && storages.size() > 0) {
                for (Storage storage : storages) {
                    if (storage.getExposed() == 0) {
                        storage.setExposed(1);// 1共享，0私有
                    }
                }
            }
            // The resource service checks and applies the new mounts on the project, as
            // createPrivateProject does on creation.
            resourceService.checkMlabStorageMount(datas,mLabProject);

        } else {
            // An empty or null map unmounts everything on the project side by clearing its storage
            // collection.
            if (null != mLabProject.getStorages()) {
                mLabProject.getStorages().clear();
            }
        }

        // From here on, only projects with a live environment are affected: its storage rows are
        // rebuilt from the request and the cluster deployment is rewritten to match.
        if (null != resource) {
            String guid = resource.getGuid();

            // The environment's storage list is emptied in place and refilled with one
            // ResourceStorage per requested storage id. Each storage is looked up again by id and
            // given the requested path.
            List<ResourceStorage> resourceStorages = resource.getStorages();
            if (null != resourceStorages) {
                resourceStorages.clear();
            } else {
                resourceStorages = new ArrayList<>(4);
            }
            if (null != datas && !datas.isEmpty()) {
                for (Long id : datas.keySet()) {
                    Storage storage = storageRepository.findOne(id);
                    ResourceStorage r_storage = new ResourceStorage();
                    r_storage.setResource(resource);
                    r_storage.setStorage(storage);
                    r_storage.setPath(datas.get(id));
                    resourceStorages.add(r_storage);
                }
            }

            // The volume list is rebuilt from scratch rather than merged: a fixed base set, then
            // one entry per mounted storage. The whole list then replaces the volumes in the pod
            // template.
            try {
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
                AppsV1Api appsV1Api = k8sFactory.appsV1Api;
                // The deployment is read first. If the namespace or the deployment does not exist,
                // the 404 lands in the catch below and the database changes still commit.
                V1Deployment deployment = appsV1Api.readNamespacedDeployment("deploy-resource", guid, null);
                List<V1Volume> volumes = new ArrayList<>();
                // The base set has a memory-backed emptyDir at /dev/shm, the host's timezone file
                // at /etc/localtime, and six host files under /var/lib/lxcfs/proc mounted
                // read-only over the matching /proc entries. Type "File" requires each host path
                // to exist as a file on the node.
                V1Volume shm = new V1Volume().name("shm")
                        .emptyDir(new V1EmptyDirVolumeSource().medium("Memory"));
                volumes.add(shm);

                V1Volume timezone = new V1Volume().name("timezone")
                        .hostPath(new V1HostPathVolumeSource().path("/usr/share/zoneinfo/Asia/Shanghai"));
                volumes.add(timezone);

                V1Volume cpuinfo = new V1Volume().name("cpuinfo")
                        .hostPath(new V1HostPathVolumeSource().path("/var/lib/lxcfs/proc/cpuinfo").type("File"));
                volumes.add(cpuinfo);

                V1Volume diskstats = new V1Volume().name("diskstats")
                        .hostPath(new V1HostPathVolumeSource().path("/var/lib/lxcfs/proc/diskstats").type("File"));
                volumes.add(diskstats);

                V1Volume meminfo = new V1Volume().name("meminfo")
                        .hostPath(new V1HostPathVolumeSource().path("/var/lib/lxcfs/proc/meminfo").type("File"));
                volumes.add(meminfo);

                V1Volume stat = new V1Volume().name("stat")
                        .hostPath(new V1HostPathVolumeSource().path("/var/lib/lxcfs/proc/stat").type("File"));
                volumes.add(stat);

                V1Volume swaps = new V1Volume().name("swaps")
                        .hostPath(new V1HostPathVolumeSource().path("/var/lib/lxcfs/proc/swaps").type("File"));
                volumes.add(swaps);

                V1Volume uptime = new V1Volume().name("uptime")
                        .hostPath(new V1HostPathVolumeSource().path("/var/lib/lxcfs/proc/uptime").type("File"));
                volumes.add(uptime);

                // Each mount refers to a volume by name, so these names must stay identical to the
                // volume names above.
                List<V1VolumeMount> volumeMounts = new ArrayList<>();
                V1VolumeMount shm_mount = new V1VolumeMount().name("shm").mountPath("/dev/shm");
                volumeMounts.add(shm_mount);

                V1VolumeMount timezone_mount = new V1VolumeMount().name("timezone").mountPath("/etc/localtime");
                volumeMounts.add(timezone_mount);

                V1VolumeMount cpuinfo_mount = new V1VolumeMount().name("cpuinfo").mountPath("/proc/cpuinfo")
                        .readOnly(true);
                volumeMounts.add(cpuinfo_mount);

                V1VolumeMount diskstats_mount = new V1VolumeMount().name("diskstats").mountPath("/proc/diskstats")
                        .readOnly(true);
                volumeMounts.add(diskstats_mount);

                V1VolumeMount meminfo_mount = new V1VolumeMount().name("meminfo").mountPath("/proc/meminfo")
                        .readOnly(true);
                volumeMounts.add(meminfo_mount);

                V1VolumeMount stat_mount = new V1VolumeMount().name("stat").mountPath("/proc/stat").readOnly(true);
                volumeMounts.add(stat_mount);

                V1VolumeMount swaps_mount = new V1VolumeMount().name("swaps").mountPath("/proc/swaps").readOnly(true);
                volumeMounts.add(swaps_mount);

                V1VolumeMount uptime_mount = new V1VolumeMount().name("uptime").mountPath("/proc/uptime")
                        .readOnly(true);
                volumeMounts.add(uptime_mount);

                // A storage is mounted read-write only for its owner. For anyone else it is
                // read-only unless a StorageDept row for this storage and the environment's
                // department has rw 1. Example: another user's storage with a department grant of
                // rw 1 becomes writable; with rw 0 or no row it stays read-only.
                if (resourceStorages.size() > 0) {
                    for (ResourceStorage rs : resourceStorages) {
                        Storage storage = rs.getStorage();
                        boolean readOnly = !storage.getUser().getId().equals(userId);
                        if (readOnly) {
                            StorageDept storageDept = storageDeptRepository.findByStorageIdAndDepartmentId(storage.getId(),
                                    resource.getDepartment().getId());
                            if (null != storageDept && storageDept.getRw() == 1) {
                                readOnly = false;
                            }
                        }
                        // A type-2 storage gets a claim through createPVC with ReadWriteOnce, the
                        // storage capacity and "cephrbd", and is mounted by the claim name
                        // "pvc-<guid>"; the read-only decision above is not applied to it.
                        if (null != storage.getType() && storage.getType() == 2) {
                            k8sFactory.createPVC(guid, "ReadWriteOnce", storage.getCapacity(), "cephrbd");
                            V1Volume volume = new V1Volume().name("cephrbd")
                                    .persistentVolumeClaim(
                                            new V1PersistentVolumeClaimVolumeSource().claimName("pvc-" + guid));
                            volumes.add(volume);
                            V1VolumeMount volMount = new V1VolumeMount().name("cephrbd").mountPath(rs.getPath());
                            volumeMounts.add(volMount);
                        } else {
                            // Every other storage type goes to StorageServiceFactory, which adds
                            // its volume and mount to the same two lists using the namespace, the
                            // organization id, the storage's name and guid, the mount path and the
                            // read-only flag.
                            storageServiceFactory.volumeMountPrepare(storage.getType(), volumes,
                                    volumeMounts, VolumeMountDto.builder()
                                            .k8sFactory(k8sFactory)
                                            .namespace(guid)
                                            .orgId(resource.getDepartment().getOrgConfig().getOrganization().getId())
                                            .storage(storage.getName())
                                            .storageGuid(storage.getGuid())
                                            .mountPath(rs.getPath())
                                            .readOnly(readOnly).build());
                        }
                    }
                }
                // A multi-replica horovod environment also runs the "mnist-horovod" stateful set.
                // A config-map volume exposing key hostfile.config as file hostfile (mode 0666,
                // octal) at /horovod/generated is added to the shared lists. The stateful set's
                // template gets the lists before the deployment does, so the deployment receives
                // the hostfile volume as well.
                if (resource.getReplicas() > 1) {
                    if (resource.getImage().contains("horovod")) {

                        V1Volume volume_hostfile = new V1Volume().name("mnist-horovod-cm")
                                .configMap(new V1ConfigMapVolumeSource().name("mnist-horovod")
                                        .addItemsItem(
                                                new V1KeyToPath().key("hostfile.config").path("hostfile").mode(0666)));
                        volumes.add(volume_hostfile);
                        V1VolumeMount cm_mount = new V1VolumeMount().name("mnist-horovod-cm")
                                .mountPath("/horovod/generated");
                        volumeMounts.add(cm_mount);
                        V1StatefulSet sts = appsV1Api.readNamespacedStatefulSet("mnist-horovod", guid, null);
                        sts.getSpec().getTemplate().getSpec().setVolumes(volumes);
                        sts.getSpec().getTemplate().getSpec().getContainers().get(0).setVolumeMounts(volumeMounts);
                        appsV1Api.replaceNamespacedStatefulSet("mnist-horovod", guid, sts, null, null, null, null);
                    }
                }
                // 删除原pod，拉取新pod
                deployment.getSpec().getTemplate().getSpec().setVolumes(volumes);
                // Only the first container of each template receives the mounts.
                deployment.getSpec().getTemplate().getSpec().getContainers().get(0)
                        .setVolumeMounts(volumeMounts);
                appsV1Api.replaceNamespacedDeployment("deploy-resource", guid, deployment, null, null, null, null);
                // A status-1 environment moves to status 5 with its error cleared, and its pods
                // are deleted so that replacements start from the new template; other statuses are
                // kept as they are.
                if (resource.getStatus() == 1) {
                    resource.setStatus(5);
                    resource.setErrorMessage(null);
                }
                k8sFactory.deletePods(guid);
            } catch (ApiException e) {
                // The response body is logged. Only a 404 is passed over; any other API error
                // aborts the edit with MessageCodeException, carrying the project name and
                // namespace.
                logger.info(e.getResponseBody());
                // an environment not yet made in the cluster (awaiting audit) takes the new mounts when it is made
                if (e.getCode() != 404) {
                    throw new MessageCodeException(mLabProject.getName(), guid, "msg.project.update.error");
                }
            }
            // The response reports the environment's status after the edit, e.g. 5 when a running
            // environment was restarted.
            res.setStatus(resource.getStatus());
        }
        res.setCode(Constants.SC_OK);
        return res;
    }


    /**
     * 项目公开
     *
     * @param id
     * @return
     */
    @ApiOperation("项目公开")
    @Transactional
    @RequestMapping(value = "/api/project/{id}/pub", method = RequestMethod.PUT)
    public ResultResponse pubProject(@ApiParam("项目id") @PathVariable("id") Long id) {

        ResultResponse res = new ResultResponse();

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // Only the owner can publish; any other caller gets "not exist".
        MLabProject mLabProject = mLabProjectRepository.findOne(id);
        if (null == mLabProject || !mLabProject.getUser().getId().equals(userId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        // Type 0 makes the project visible to its department in list and getProject. Every linked
        // storage except the one named after its owner's guid is exposed (1 is shared, per
        // editProject's note).
        mLabProject.setType(0);
        List<Storage> storages = mLabProject.getStorages();
        if (null != storages && storages.size() > 0) {
            for (Storage storage : storages) {
                if (storage.getName().equals(storage.getUser().getGuid().replace("-", ""))) {
                    continue;
                }
                storage.setExposed(1);
            }
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 项目停止
     *
     * @param id
     * @return
     */
    @ApiOperation("项目停止")
    @Transactional
    @RequestMapping(value = "/api/project/{id}/stop", method = RequestMethod.DELETE)
    public ResultResponse stopProject(@ApiParam("项目id") @PathVariable("id") Long id) throws ApiException {

        ResultResponse res = new ResultResponse();

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // A missing project returns without setting a code.
        MLabProject mLabProject = mLabProjectRepository.findOne(id);
        if (null == mLabProject) {
            return res;
        }
        // Without a live environment, only the project status is reset.
        Resource resource = resourceRepository.findByMLabProjectAndDeleted(mLabProject, 0);

        if (null != resource) {
            K8sFactory k8sFactoryOld = FactoryCollection.k8sFactory(resource.getDomain().getId());
            AppsV1Api appsV1Api = k8sFactoryOld.appsV1Api;
            // The JSON Patch sets spec.replicas to 0, which removes the pods while keeping the
            // namespace and the deployment object in place.
            V1Patch array = new V1Patch("[{\"op\": \"replace\", \"path\": \"/spec/replicas\",\"value\": 0}]");
            appsV1Api.patchNamespacedDeployment("deploy-resource", resource.getGuid(), array, null, null, null,
                    null,null);
            // For multi-replica environments the workers are scaled to zero as well: the
            // "mnist-horovod" stateful set for horovod images, otherwise the "deploy-worker"
            // deployment. API errors from these patches propagate out of the handler.
            if (resource.getReplicas() > 1) {
                if (resource.getImage().contains("horovod")) {
                    appsV1Api.patchNamespacedStatefulSet("mnist-horovod", resource.getGuid(), array, null,
                            null,
                            null, null,null);
                } else {
                    appsV1Api.patchNamespacedDeployment("deploy-worker", resource.getGuid(), array, null,
                            null,
                            null, null,null);
                }
            }
            // The environment gets status 3 and a reclaim time, the same fields that reclaim sets.
            resource.setStatus(3);
            resource.setErrorMessage(null);
            Date now = new Date();
            resource.setReclaimedAt(now);
            // For package type 1, this resource's open material rows (type 0, no end time) are
            // closed at the same timestamp, so their end matches the reclaim time.
            if (resource.getPackageType() == 1) {
                List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
                if (null != materials && !materials.isEmpty()) {
                    for (Materials material : materials) {
                        material.setLastedAt(now);
                        material.setOperation(null);
                    }
                }
            }
            // Scale requests still at status 0 (awaiting payment, per runProject's note) are
            // cancelled with -1; requests in any other state are left unchanged.
            List<ResourceExpansion> expansions = resource.getExpansions();
            if (expansions != null) {
                for (ResourceExpansion expansion : expansions) {
                    if (expansion.getStatus() != null && expansion.getStatus() == 0) {
                        expansion.setStatus(-1);
                    }
                }
            }
            // Open duration rows with referType 0 are closed at now. allocationCheck and
            // getYlwJupyterResourceTime sum durations of the same referType when they check or
            // report time quotas.
            List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(),
                    0);
            if (durations != null) {
                for (ReferDuration duration : durations) {
                    duration.setEnd(now);
                }
            }
        }
        // Project status 0 is set even when there was no environment.
        mLabProject.setStatus(0);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 项目删除
     *
     * @param id
     * @return
     */
    @ApiOperation("项目删除")
    @Transactional
    @RequestMapping(value = "/api/project/{id}", method = RequestMethod.DELETE)
    public ResultResponse deleteProject(@ApiParam("项目id") @PathVariable("id") Long id) throws ApiException, com.lannetra.server.harbor.ApiException {
        ResultResponse res = new ResultResponse();

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // The caller's username is recorded as the environment's updater.
        User user = userRepository.findOne(userId);
        MLabProject mLabProject = mLabProjectRepository.findOne(id);
        // A missing or foreign project returns without a code, and nothing changes.
        if (null == mLabProject || !mLabProject.getUser().getId().equals(userId)) {
            return res;
        }
        Resource resource = resourceRepository.findByMLabProjectAndDeleted(mLabProject, 0);

        // Teardown order: close open records, release per-storage volumes, delete the namespace,
        // close durations, delete snapshot images from the registry, then set the deleted flags.
        if (null != resource) {
            // 注意处理不同资源池
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());

            Date now = new Date();
            resource.setUpdatedAt(now);
            resource.setUpdater(user.getUsername());
            // Unlike stopProject, open type-0 material rows are closed whatever the package type.
            List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
            if (null != materials) {
                for (Materials material : materials) {
                    material.setLastedAt(now);
                    material.setOperation(null);
                }
            }
            // 回收专属存储
            List<ResourceStorage> storages = resource.getStorages();
            if (null != storages && storages.size() > 0) {
                for (ResourceStorage rs : storages) {
                    Storage storage = rs.getStorage();
                    if (null != storage.getType()) {
                        // A type-3 storage has a cluster-scoped persistent volume named "pv-",
                        // then the environment guid, then the storage guid from index 20 on; for a
                        // 32-character guid that is its last 12 characters. The volume is read,
                        // then deleted. Any failure, including not found, is only logged, so
                        // deletion goes on.
                        if (storage.getType() == 3) {
                            V1PersistentVolume pv = null;
                            try {
                                pv = k8sFactory.coreV1Api.readPersistentVolume("pv-" + resource.getGuid()
                                        + storage.getGuid().substring(20), null);
                                if (null != pv) {
                                    k8sFactory.coreV1Api.deletePersistentVolume("pv-" + resource.getGuid()
                                            + storage.getGuid().substring(20), null, null, null, null, null, null);
                                }
                            } catch (Exception e) {
                                logger.info(e.getMessage());
                            }
                        }
                        // For a type-2 storage, open material rows of type 2 keyed by the storage
                        // id are closed and the storage is soft-deleted.
                        if (storage.getType() == 2) {
                            List<Materials> cephMaterials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(storage.getId(), 2);
                            if (null != cephMaterials) {
                                for (Materials material : cephMaterials) {
                                    material.setLastedAt(now);
                                    material.setOperation(null);
                                }
                            }
                            // 删除云盘存储
                            storage.setDeleted(1);
                        }
                    }

                }
            }
            // 删除深度学习平台环境
            try {
                // Deleting the namespace named by the guid removes the cluster objects that live
                // in it; a failure is logged and the database cleanup still proceeds.
                k8sFactory.deleteNamespace(resource.getGuid());
            } catch (Exception e) {
                logger.info("delete resource [" + resource.getName() + "] of the project [" + mLabProject.getName() + "] " + e.getMessage());
            }
            List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(),
                    0);
            if (durations != null) {
                for (ReferDuration duration : durations) {
                    duration.setEnd(now);
                }
            }
            // Snapshots come newest first (id descending) and are walked from the end, so registry
            // deletions go oldest first. The repository name is rebuilt by stripping the registry
            // prefix, turning ":" into "/" and splitting on "/": "<registry>/team/env:v3" gives
            // "team/env". The tag comes from the snapshot's imageVersion. Registry errors are
            // logged, and the snapshot is still marked deleted.
            List<ResourceSnap> snapList = resourceSnapRepository.findByResourceAndDeletedOrderByIdDesc(resource,0);
            if (null != snapList && snapList.size() > 0) {
                // 删除镜像仓库镜像
                ProductsApi harborApi = FactoryCollection.harborApi(resource.getDomain().getId());
                for (int i = snapList.size() - 1; i >= 0; i--) {
                    ResourceSnap snap = snapList.get(i);
                    String[] imageSplit = snap.getImage().replace(FactoryCollection.harborDomain(resource.getDomain().getId()) + "/","")
                            .replace(":", "/").split("/");
                    try {
                        harborApi.repositoriesRepoNameTagsTagDelete(imageSplit[0]+"/"+imageSplit[1], snap.getImageVersion());
                    } catch (com.lannetra.server.harbor.ApiException e) {
                        logger.error(e.getLocalizedMessage(), e);
                    }
                    snap.setDeleted(1);
                }
            }
            resource.setDeleted(1);
        }

        // The project's storage links are cleared and the project is soft-deleted, whether or not
        // it had an environment.
        mLabProject.getStorages().clear();
        mLabProject.setDeleted(1);

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 项目列表
     *
     * @param dto
     * @return
     */
    @ApiOperation("项目列表")
    @Transactional
    @PostMapping("/api/project/list")
    public ListResultResponse<MLabProjectModel> list(@RequestBody @Valid SearchProjectRequest dto) {

        ListResultResponse<MLabProjectModel> res = new ListResultResponse<>();

        // Without a session user or department, an empty list is returned and no code is set.
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            return res;
        }
        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            return res;
        }

        Long domainId = ShiroUtils.getDomain();

        // The Specification keeps its predicate list as a field and appends to it on each
        // toPredicate call, so a fresh instance is built for every request.
        Specification<MLabProject> spec = new Specification<MLabProject>() {
            final List<Predicate> predicates = new ArrayList<>();

            @Override
            public Predicate toPredicate(Root<MLabProject> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                // Base filters: not deleted, in the caller's department, in the session domain.
                // Type filter: null returns the caller's own projects plus every public one; 0
                // returns all public ones; any other value returns the caller's projects of that
                // type, e.g. 1 gives the caller's private projects.
                predicates.add(cb.equal(root.get("deleted"), 0));
                predicates.add(cb.and(cb.equal(root.get("department").get("id"), depId)));
                predicates.add(cb.equal(root.get("domain").get("id"), domainId));
                if (null != dto.getType()) {
                    if (dto.getType() == 0) {
                        predicates.add(cb.equal(root.get("type"), dto.getType()));
                    } else {
                        predicates.add(
                                cb.and(cb.equal(root.get("type"), dto.getType())
                                        , cb.equal(root.get("user").as(User.class), user)));
                    }
                } else {
                    predicates.add(
                            cb.or(cb.equal(root.get("user").as(User.class), user)
                                    , cb.equal(root.get("type"), 0)));
                }
                if (null != dto.getSearch() && !dto.getSearch().isEmpty()) {
                    // Search is a substring match on the trimmed name.
                    predicates.add(cb.like(root.get("name"), "%" + dto.getSearch().trim() + "%"));
                }
                return cb.and(predicates.toArray(new Predicate[0]));
            }
        };
        // All matches are loaded at once without paging, so size is the full count.
        List<MLabProject> mLabProjectList = mLabProjectRepository.findAll(spec);

        if (null != mLabProjectList && mLabProjectList.size() > 0) {
            res.setSize((long) mLabProjectList.size());
            List<MLabProjectModel> models = new ArrayList<>(mLabProjectList.size());
            for (MLabProject mLabProject : mLabProjectList) {
                MLabProjectModel model = new MLabProjectModel();
                model.setId(mLabProject.getId());
                model.setGuid(mLabProject.getGuid());
                model.setName(mLabProject.getName());
                model.setImage(mLabProject.getImage());
                model.setRemark(mLabProject.getRemark());
                model.setType(mLabProject.getType());
                Resource resource = resourceRepository.findByMLabProjectAndDeleted(mLabProject, 0);
                // The display status starts from the project's own status. It is kept when there
                // is no environment or the environment status is 1; failures -2 and -3 show 2;
                // every other environment status shows 0. Example: a stopped environment (status
                // 3) shows 0, and one at -2 shows 2.
                Integer states = mLabProject.getStatus();
                // 失败状态(-3, -2)记为2
                if (resource == null || resource.getStatus() == 1 || resource.getStatus() == -3
                        || resource.getStatus() == -2) {
                    if (resource != null && (resource.getStatus() == -3 || resource.getStatus() == -2)) {
                        states = 2;
                    }
                } else {
                    states = 0;
                }
                model.setStatus(states);
                model.setUserId(mLabProject.getUser().getId());
                model.setUsername(mLabProject.getUser().getUsername());
                // The display name falls back to the username when the user has no name.
                model.setFullName(mLabProject.getUser().getName() == null ? mLabProject.getUser().getUsername() : mLabProject.getUser().getName());
                model.setCreatedAt(mLabProject.getCreatedAt());
                model.setStartedAt(mLabProject.getStartedAt());
                models.add(model);
            }

            // Newest first by creation time; sorting happens in memory after mapping.
            models.sort((a1, a2) -> (a2.getCreatedAt().compareTo(a1.getCreatedAt())));

            res.setList(models);
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 获取套餐
     */
    @ApiOperation("获取套餐")
    @Transactional(readOnly = true)
    @RequestMapping(value = "/api/project/package/list", method = RequestMethod.GET)
    public ListResultResponse<PackageInfoModel> listPackage() {
        ListResultResponse<PackageInfoModel> res = new ListResultResponse<>();
        // check session departmentId
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            return res;
        }
        Long domainId = ShiroUtils.getDomain();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        Organization organization = dep.getOrgConfig().getOrganization();
        // 机构资源套餐
        List<PricePackage> orgPricePackage = organization.getResourcePricePackage();
        // 部门资源套餐
        List<PricePackage> pricePackages = dep.getPricePackage();
        List<PricePackage> packages = new ArrayList<>();
        // A package is offered when it is in the department's list, has type 1, belongs to the
        // session domain and also appears in the organization's list. The contains check relies on
        // PricePackage equality and keeps duplicates out.
        if (pricePackages != null && pricePackages.size() > 0) {
            for (PricePackage pack : pricePackages) {
                if (pack.getType() == 1 && domainId.equals(pack.getDomain().getId())) {
                    if (!packages.contains(pack) && orgPricePackage.contains(pack)) {
                        packages.add(pack);
                    }
                }
            }
        }
        if (!packages.isEmpty()) {
            // cpu，内存，gpu剩余资源
            JSONObject object = commonService.domainResourceFree(domainId);
            // The domain's free capacity comes back as JSON whose "resource_list" entries carry
            // cpu, memory, GPU count, GPU type, GPU share mode and machine.
            List<DomainResourceModel> resourceList = (List<DomainResourceModel>) object.getObject("resource_list", ArrayList.class);
            // When RESOURCE_AUDIT_<domainId> is "true", every package reports autoCheck 0.
            // Otherwise a package reports 1 only if its own autoCheck is 1. runProject uses the
            // same two inputs to decide whether a start waits for audit.
            SystemConfig resourceAudit = systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + domainId);
            boolean sysCheck = null != resourceAudit && "true".equals(resourceAudit.getConfigValue());
            List<PackageInfoModel> list = new ArrayList<>(packages.size());
            for (PricePackage pack : packages) {
                // Only packages with status 1 that are not deleted are returned; the rest are
                // dropped without notice.
                if (pack.getStatus() == 1 && pack.getDeleted() == 0) {
                    PackageInfoModel model = new PackageInfoModel();
                    BeanUtils.copyProperties(pack, model);
                    if (sysCheck || pack.getAutoCheck() != 1) {
                        model.setAutoCheck(0);
                    } else {
                        model.setAutoCheck(1);
                    }
                    if (pack.getGpuNum() != null && pack.getGpuNum() > 0) {
                        model.setGpuType(pack.getGpu().getChargeItem());
                    }
                    // available becomes 1 at the first capacity entry that fits, which needs cpu
                    // and memory no larger than the entry's. A GPU package also needs the same GPU
                    // type and a share mode matching its slice: "false" needs slice 1, "true"
                    // slice above 1, "vgpu" slice 0, "mig" slice -1. At slice 1 its GPU count must
                    // fit the entry's; other slices need any free GPU. A CPU package needs machine
                    // "x86". Example: 2 GPUs at slice 1 against an entry with 1 free GPU is
                    // skipped.
                    model.setAvailable(0);
                    for (DomainResourceModel d : resourceList) {
                        if (model.getCpuNum() > d.getCpuNum() || model.getMemoryNum() > d.getMemoryNum()) {
                            continue;
                        }
                        if (null != model.getGpuNum() && model.getGpuNum() > 0) {
                            if ((("false".equals(d.getGpuShare()) && model.getSlice() != 1)
                                    || ("true".equals(d.getGpuShare()) && model.getSlice() <= 1)
                                    || ("vgpu".equals(d.getGpuShare()) && model.getSlice() != 0)
                                    || ("mig".equals(d.getGpuShare()) && model.getSlice() != -1)) ||
                                    !model.getGpuType().equals(d.getGpuType())) {
                                continue;
                            }
                            if ((model.getSlice() != 1 && d.getGpuNum() == 0)
                                    || (model.getSlice() == 1 && model.getGpuNum() > d.getGpuNum())) {
                                continue;
                            }
                        } else {
                            if (!"x86".equals(d.getMachine())) {
                                continue;
                            }
                        }
                        model.setAvailable(1);
                        break;
                    }
                    list.add(model);
                }
            }
            // Newest packages first, by descending id.
            list.sort(Comparator.comparing(PackageInfoModel::getId).reversed());

            res.setList(list);
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * fork
     *
     * @param  id
     * @return
     */
    @ApiOperation("fork")
    @Transactional
    @RequestMapping(value = "/api/project/{id}&{note}/fork", method = RequestMethod.POST)
    public ProjectIdResponse forkProject(@ApiParam("项目id") @PathVariable("id") Long id, @ApiParam("版本id") @PathVariable("note") Long note) {

        ProjectIdResponse res = new ProjectIdResponse();

        // The caller becomes the owner of the copy, which is placed in the session domain and
        // department.
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);
        MLabProject mLabProject = mLabProjectRepository.findOne(id);

        if (null == mLabProject || mLabProject.getDeleted() == 1) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        // Only public projects (type 0) are forked. For any other project the handler returns
        // SC_OK without a project id and creates nothing.
        if (mLabProject.getType() == 0) {
            // 第一步:复制项目
            CreateProjectRequest createProjectRequest = new CreateProjectRequest();
            createProjectRequest.setName(mLabProject.getName());
            String image = mLabProject.getImage();
            // The image is parsed by dropping everything up to the first "/", turning ":" into "/"
            // and splitting on "/". This expects a two-part repository: "<registry>/team/env:v1"
            // gives repository "team/env" and tag "v1".
            String[] imageSplit = image.substring(image.indexOf("/") + 1).replace(":","/").split("/");
            createProjectRequest.setRepository(imageSplit[0]+"/"+imageSplit[1]);
            createProjectRequest.setTag(imageSplit[2]);
            // Mounts are copied with the paths recorded on the source project, and
            // createPrivateProject applies them to the copy.
            Map<Long, String> datas = new HashMap<>();
            for (MLabProjectStorage projectStorage : mLabProject.getMLabProjectStorage()) {
                datas.put(projectStorage.getStorage().getId(),projectStorage.getPath());
            }
            createProjectRequest.setDatas(datas);
            createProjectRequest.setGuid(UUID.randomUUID().toString().replace("-",""));

            Long depId = ShiroUtils.getDepartmentId();
            OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(depId);
            MLabProject newMLabProject = createPrivateProject(user, domain, createProjectRequest, department);
            // 第二步:保存notebook
            Date date = new Date();
            // note is a notebook version id. When it is found, the copy gets a new version with
            // the same number, and its workspace starts from that version's text. When it is not
            // found, the copy has neither a version nor a workspace text.
            MLabNotebook notebook = mLabNotebookRepository.findOne(note);
            if (null != notebook) {
                MLabNotebook newNotebook = new MLabNotebook();
                newNotebook.setGuid(UUID.randomUUID().toString().replace("-", ""));
                newNotebook.setNVersion(notebook.getNVersion());
                newNotebook.setCreatedAt(date);
                newNotebook.setUpdatedAt(date);
                newNotebook.setCreator(user.getUsername());
                newNotebook.setUpdater(user.getUsername());
                newNotebook.setMLabProject(newMLabProject);
                newNotebook.setDeleted(0);
                // Two separate text rows are made from the same content, one for the copied
                // version and one for the new workspace, so later workspace saves leave the copied
                // version unchanged.
                if (null != notebook.getMLabText()
                        && !com.lannetra.server.common.StringUtils.isEmpty(notebook.getMLabText().getTextContent())) {
                    MLabText text = new MLabText();
                    text.setTextContent(notebook.getMLabText().getTextContent());
                    text.setDeleted(0);
                    text.setGuid(UUID.randomUUID().toString().replace("-", ""));
                    mLabTextRepository.save(text);
                    newNotebook.setMLabText(text);
                    MLabText mLabText = new MLabText();
                    mLabText.setGuid(UUID.randomUUID().toString().replace("-", ""));

                    mLabText.setTextContent(notebook.getMLabText().getTextContent());
                    mLabText.setDeleted(0);
                    mLabText.setCreatedAt(date);
                    mLabText = mLabTextRepository.saveAndFlush(mLabText);
                    newMLabProject.setMLabText(mLabText);
                } else {
                    // A version without text yields a copied version without text and a workspace
                    // copied from template row 1.
                    newNotebook.setMLabText(null);
                    MLabText mLabText = new MLabText();
                    mLabText.setGuid(UUID.randomUUID().toString().replace("-", ""));
                    MLabText defaultText = mLabTextRepository.findOne(1L);
                    if (null != defaultText) {
                        mLabText.setTextContent(defaultText.getTextContent());
                    }
                    mLabText.setDeleted(0);
                    mLabText.setCreatedAt(date);
                    mLabText = mLabTextRepository.saveAndFlush(mLabText);
                    newMLabProject.setMLabText(mLabText);
                }
                mLabNotebookRepository.save(newNotebook);
            }

            // 第三步:存储 mLabProjectFork
            MLabProjectFork mLabProjectFork = new MLabProjectFork();
            // The fork record keeps the origin's name at fork time and links origin and copy;
            // listFork reads these rows by origin id.
            mLabProjectFork.setName(mLabProject.getName());
            mLabProjectFork.setMLabProject(newMLabProject);
            mLabProjectFork.setOrigin(mLabProject);
            mLabProjectFork.setCreatedAt(date);
            mLabProjectForkRepository.save(mLabProjectFork);

            res.setProjectId(newMLabProject.getId());
        }
        res.setCode(Constants.SC_OK);
        return res;
    }
    /**
     * 部门资源校验
     *
     * @param id 项目id
     * @return
     */
    @ApiOperation("部门资源校验")
    @Transactional(readOnly = true)
    @RequestMapping(value = "/api/project/{id}/allocation", method = RequestMethod.GET)
    public BooleanResponse allocationCheck(@ApiParam("项目id") @PathVariable("id") Long id) {

        BooleanResponse res = new BooleanResponse();
        // aBoolean stays false on every early return and becomes true only after each quota check
        // passes or is skipped.
        res.setABoolean(false);

        MLabProject mLabProject = mLabProjectRepository.findOne(id);
        if (null == mLabProject) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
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

        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);

        // Quotas apply only to members whose DepUsers type is 3, and only when the department has
        // quotas for this domain; everyone else passes.
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (depUsers != null && depUsers.getType() == 3) {
            DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep, domainId);
            if (null != depQuotas) {
                // 设置机构中一级部门名称
                String depName = messageUtil.getMessage("msg.dep").toLowerCase();
                // depName names the quota holder in error messages: the name of the organization's
                // first level-1 config, or the localized "msg.dep" in lower case when there is
                // none.
                Organization org = dep.getOrgConfig().getOrganization();
                for (OrgConfig config : org.getOrgConfigs()) {
                    if (1 == config.getLevel()) {
                        depName = config.getName();
                        break;
                    }
                }

                // A count quota that is null or -1 skips this check. The caller's non-deleted
                // environments in this department and domain are counted, minus one when this
                // project already has an environment. Example: with quota 2 and a count of 2 that
                // includes this project's environment, 2 - 1 = 1 < 2, so the check passes.
                if (null != depQuotas.getResourceCount() && depQuotas.getResourceCount() != -1) {
                    Integer user_count = resourceRepository.countByDepartmentIdAndDeletedAndDomainAndUser(depId, 0,domain, user);
                    // 项目已有环境时不重复计数
                    Resource resource = resourceRepository.findByMLabProjectAndDeleted(mLabProject, 0);
                    if (null != resource) {
                        user_count -= 1;
                    }
                    if (null != user_count && user_count >= depQuotas.getResourceCount()) {
                        res.setMessage(messageUtil.getMessage("msg.dep.resource.insufficient.error", new String[]{depName}));
                        res.setCode(Constants.SC_MSG);
                        return res;
                    }
                }
                // A time quota that is null or -1 skips this check. The quota is in hours, and
                // used time is a sum of seconds counted from the quota's timeStart (epoch
                // seconds). With 10 hours the limit is 36,000 s, so a total of 36,000 s or more is
                // rejected. A null sum counts as 0.
                if (null != depQuotas.getResourceTime() && depQuotas.getResourceTime() != -1.0) {
                    Long rUserDuration = referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(0, userId, depId, domain.getId(), depQuotas.getTimeStart().getTime() / 1000);
                    if (null == rUserDuration) {
                        rUserDuration = 0L;
                    }

                    if (rUserDuration >= depQuotas.getResourceTime() * 60.0 * 60.0) {
                        res.setMessage(messageUtil.getMessage("msg.dep.resource.time.insufficient.error", new String[]{depName}));
                        res.setCode(Constants.SC_MSG);
                        return res;
                    }
                }
            }
        }

        res.setABoolean(true);
        res.setCode(Constants.SC_OK);
        return res;
    }


    /**
     * 项目运行
     *
     * @param dto
     * @return
     */
    @ApiOperation("项目运行")
    @Transactional
    @RequestMapping(value = "/api/project/run", method = RequestMethod.POST)
    public ResultResponse runProject(@RequestBody @Valid RunProjectRequest dto) throws ApiException, com.lannetra.server.harbor.ApiException {

        ResultResponse res = new ResultResponse();

        // Starts a project's environment: creates one when the project has none, otherwise
        // restarts it or rescales it to a new package or replica count.
        MLabProject mLabProject = mLabProjectRepository.findOne(dto.getId());
        if (null == mLabProject || mLabProject.getDeleted() == 1) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        // Horovod images need at least two replicas.
        if (dto.getReplicas() < 2 && mLabProject.getImage().contains("horovod")) {
            res.setMessage(messageUtil.getMessage("msg.resource.horovod.replicas"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Long userId = ShiroUtils.getUserId();

        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        Organization org = dep.getOrgConfig().getOrganization();
        PricePackage pack = pricePackageRepository.findOne(dto.getPackageId());
        // A package with a cost needs a known organization balance of at least 0, unless the
        // organization's free flag is 1. Example: a balance of -0.5 is rejected and 0.0 passes; a
        // package costing 0 skips the check.
        if (pack.getCost() > 0.0 && (null == org.getFree() || org.getFree() != 1)) {
            // 获取余额
            Double balance = balancesRepository.sumBalance(org, 0);
            if (null == balance || balance < 0.0) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.org.balance.insufficient"));
                return res;
            }
        }

        // 注意处理不同资源池
        Domain domain = pack.getDomain();
        // The cluster and the registry come from the package's domain, not from the session
        // domain.
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain.getId());

        Resource resource = resourceRepository.findByMLabProjectAndDeleted(mLabProject, 0);

        String image = mLabProject.getImage();
        // Same parse as deleteProject: the registry prefix is removed, ":" becomes "/", and the
        // result is split on "/"; "<registry>/team/env:v2" gives repository "team/env" and tag
        // "v2".
        String[] imageSplit = image.replace(FactoryCollection.harborDomain(domain.getId()) + "/","").replace(":", "/").split("/");
        String repositoryName = imageSplit[0] + "/" + imageSplit[1];
        String tagName = imageSplit[2];
        // A user without a priority gets 0; an existing environment keeps the priority it already
        // has.
        Integer priority = Optional.ofNullable(user.getResourcePriority()).orElse(0);
        // The identity carries what the resource service checks: domain, organization, department,
        // user, package, replica count and the operation "start".
        ResourceIdentityDto identityDto = ResourceIdentityDto.builder()
                .domain(domain)
                .organization(org)
                .department(dep)
                .user(user)
                .name(mLabProject.getName())
                .pack(pack)
                .audit(false)
                .priority(null != resource ? resource.getPriority() : priority)
                .replica(dto.getReplicas())
                .operate("start")
                .build();
        /**
         * 检查镜像
         */
        resourceService.checkImage(identityDto,repositoryName,tagName,domain.getId());

        // New-environment path: organization quota, department quota, resource fit and system
        // capacity are checked in that order before anything is built. judgeSysResource returns
        // the environments to preempt, or null.
        if (null == resource) {
            /**
             * 资源校验（新建环境）
             */
            // 机构资源校验
            resourceService.checkOrgQuota(identityDto,org);
            // 部门资源校验
            resourceService.checkDepQuota(1,identityDto);
            // 校验资源是否满足需求
            commonService.judgeResource(identityDto);
            // 校验系统资源是否满足需求
            List<Resource> reclaims = resourceService.judgeSysResource(identityDto);

            identityDto.setPriority(priority);


            // 默认密码,不公开
            String DEFAULT_PWD = UUID.randomUUID().toString().replace("-","").substring(0,12);
            // 构建资源
            CreateResourceRequest crr = CreateResourceRequest.builder()
                    .name(mLabProject.getName())
                    .repository(repositoryName)
                    .tag(tagName)
                    .packageType(1)
                    .password(DEFAULT_PWD)
                    .renewal(0)
                    .replicas(dto.getReplicas())
                    .build();
            // The password in the builder above is the first 12 hex characters of a random UUID;
            // getProject and getJupyter return it passed through EncodeUtil.rawInput.
            resource = resourceService.assembleResource(crr,identityDto);

            resource.setMLabProject(mLabProject);
            // 项目数据集
            List<Storage> storages = mLabProject.getStorages();
            List<ResourceStorage> list = new ArrayList<>();
            if (null != storages && storages.size() > 0) {
                // Project storages become environment storages, skipping one named exactly after
                // the user's guid. The path comes from the MLabProjectStorage row, falling back to
                // "/ai/<storage name>", e.g. "/ai/ds1" for a storage named ds1 without a recorded
                // path.
                for (Storage storage : storages) {
                    if (storage.getName().equals(user.getGuid())) {
                        continue;
                    }
                    ResourceStorage r_storage = new ResourceStorage();
                    r_storage.setResource(resource);
                    r_storage.setStorage(storage);
                    MLabProjectStorage projectStorage = mLabProjectStorageRepository.findByMLabProjectAndStorage(mLabProject, storage);
                    if (null != projectStorage && null != projectStorage.getPath()) {
                        r_storage.setPath(projectStorage.getPath());
                    } else {
                        r_storage.setPath("/ai/" + storage.getName());
                    }

                    list.add(r_storage);
                }
            }
            resource.setStorages(list);
            // 资源审核
            SystemConfig audit = systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + domain.getId());
            // With domain audit on, or a package that is not auto-checked, the new environment is
            // left at status 0, the project at 0, and the user is notified. The handler returns
            // before preemption and creation, and no response code is set.
            if ((null!=audit && "true".equals(audit.getConfigValue())) || pack.getAutoCheck() != 1) {
                resource.setStatus(0);
                mLabProject.setStatus(0);
                noticeUserService.send(0,resource.getName(),user);
                return res;
            }
            // 回收资源
            if (null != reclaims) {
                // Preempted environments are released before the new one is created.
                resourceService.doPreempt(reclaims,k8sFactory);
            }
            resourceService.doCreate(resource);
        } else {
            // Environments at status 4, 5 or 6 return SC_OK with no further work. Status -9 or -6
            // is reported as insufficient system resources.
            if (resource.getStatus() == 4 || resource.getStatus() == 5 || resource.getStatus() == 6) {
                res.setCode(Constants.SC_OK);
                return res;
            }
            if (resource.getStatus() == -9 || resource.getStatus() == -6) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.sys.resource.insufficient"));
                return res;
            }
            /**
             * 资源校验（已有环境）
             */
            List<Resource> reclaims;
            ResourceExpansion expansion = null;
            // The same package and replica count means a plain restart, checked for fit and system
            // capacity. Anything else is a scale request: an expansion row records the old and new
            // package and replica counts (old defaults to 1) at status 1, pending per its note.
            if (resource.getPack().getId().equals(dto.getPackageId()) && resource.getReplicas().equals(dto.getReplicas())) {
                // 校验资源是否满足需求
                commonService.judgeResource(identityDto);
                // 校验系统资源是否满足需求
                reclaims = resourceService.judgeSysResource(identityDto);
            } else {
                // 校验资源是否满足需求
                commonService.judgeScaleResource(identityDto, pack, dto.getReplicas());
                //保存变配详情，待操作
                expansion = new ResourceExpansion();
                expansion.setPackNew(pack);
                expansion.setPackOld(resource.getPack());
                expansion.setResource(resource);
                expansion.setStatus(1);//0 待支付,1待处理,-1取消，2已完成
                expansion.setInstanceNew(dto.getReplicas());
                expansion.setInstanceOld(resource.getReplicas()==null?1:resource.getReplicas());
                // 校验系统资源是否满足需求
                reclaims = resourceService.judgeSysScaleResource(expansion, identityDto);
                // The expansion is saved before the audit decision. When audit applies, it is set
                // to 0 (awaiting payment), the environment goes to status 2, and the handler
                // returns without scaling.
                expansionRepository.save(expansion);

                SystemConfig audit = systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + domain.getId());
                if ((null!=audit && "true".equals(audit.getConfigValue())) || pack.getAutoCheck() != 1) {
                    expansion.setStatus(0);
                    resource.setStatus(2);
                    noticeUserService.send(1,resource.getName(),user);
                    return res;
                }
            }
            // 回收资源
            if (null != reclaims) {
                resourceService.doPreempt(reclaims,k8sFactory);
            }
            // A saved expansion drives doScale; otherwise doRecovery restarts the existing
            // environment.
            if (null != expansion) {
                // 变配
                resourceService.doScale(resource, expansion);
            } else {
                // 回收状态资源恢复
                resourceService.doRecovery(resource,identityDto,null);
            }
        }

        // The chosen replicas and package are written last. The start time and the last probe
        // (epoch milliseconds) are set only when the environment was actually created, restarted
        // or scaled.
        resource.setReplicas(dto.getReplicas());
        resource.setPack(pack);

        Date now = new Date();
        mLabProject.setStartedAt(now);
        mLabProject.setLastProbe(now.getTime());
        res.setCode(Constants.SC_OK);
        return res;
    }


    /**
     * 项目详情(基础信息，名称、链接状态、创建者、创建时间、框架镜像)
     * arch:    0:x86 CPU , 1:GPU ， 2:其他
     *
     * @param id
     * @return
     */
    @ApiOperation(value = "项目详情(基础信息，名称、链接状态、创建者、创建时间、框架镜像)", notes = "3.5修改:新增返回参数ssh")
    @Transactional
    @GetMapping("/api/project/{id}")
    public ProjectResponse getProject(@ApiParam("项目id") @PathVariable("id") Long id) throws ApiException {

        ProjectResponse res = new ProjectResponse();

        Long domainId = ShiroUtils.getDomain();

        // A missing project answers SC_REDIRECT rather than SC_MSG.
        MLabProject mLabProject = mLabProjectRepository.findOne(id);
        if (null == mLabProject) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        Long userId = ShiroUtils.getUserId();
        // Access is allowed to the owner, or to others when the project is public and belongs to
        // the caller's current department. Example: another user's private project, or a public
        // one in a different department, both answer "not exist".
        if (null == userId || (!mLabProject.getUser().getId().equals(userId)
                && (mLabProject.getType() != 0
                || !mLabProject.getDepartment().getId().equals(ShiroUtils.getDepartmentId())))) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        res.setId(mLabProject.getId());
        res.setName(mLabProject.getName());
        res.setType(mLabProject.getType());
        res.setUsername(mLabProject.getUser().getUsername());
        res.setFullName(mLabProject.getUser().getName());
        res.setCreatedAt(mLabProject.getCreatedAt());
        res.setStartedAt(mLabProject.getStartedAt());
        // saveAt is the last update time of the workspace text, which saveWorkspace stamps.
        MLabText mLabText = mLabProject.getMLabText();
        if (null != mLabText) {
            res.setSaveAt(mLabText.getUpdatedAt());
        }
        List<MLabProjectStorage> mLabProjectStorages = mLabProject.getMLabProjectStorage();
        // The mounts reported are the project's storages minus the owner-guid storage and
        // soft-deleted ones. The path comes from the environment's storage row when the project
        // has an environment, otherwise from the project's own row; it is null when the
        // environment has no row for that storage.
        if (null != mLabProjectStorages && !mLabProjectStorages.isEmpty()) {
            Map<Long, String> datas = new HashMap<>();
            for (MLabProjectStorage projectStorage : mLabProjectStorages) {
                Storage storage = projectStorage.getStorage();
                if (storage.getName().equals(storage.getUser().getGuid().replace("-", ""))) {
                    continue;
                }
                if (storage.getDeleted() == 1) {
                    continue;
                }
                String path = null;
                Resource resource = mLabProject.getResource();
                if (resource != null) {
                    ResourceStorage resourceStorage = resourceStorageRepository.findTopByResourceAndStorage(resource, storage);
                    if (resourceStorage != null) {
                        path = resourceStorage.getPath();
                    }
                } else {
                    path = projectStorage.getPath();
                }
                datas.put(storage.getId(), path);
            }
            res.setDatas(datas);
        }
        Integer num = mLabNotebookRepository.countByMLabProjectAndDeleted(mLabProject, 0);
        res.setNotebookNum(num);

        // Here the newest non-deleted environment is used, found by descending id.
        Resource resource = resourceRepository.findTopByMLabProjectAndDeletedOrderByIdDesc(mLabProject, 0);

        if (null != resource) {
            // The "ssh" port of the "svc-resource-master" service gives the command "ssh
            // root@<service address> -p <node port>". The service is read through the session
            // domain's cluster, and a read failure propagates as ApiException.
            V1Service service = FactoryCollection.k8sFactory(domainId).coreV1Api.readNamespacedService("svc-resource-master", resource.getGuid(), null);
            List<V1ServicePort> ports = service.getSpec().getPorts();
            ports.stream().filter(p -> "ssh".equals(p.getName())).findAny().ifPresent(p -> {
                res.setSsh("ssh root@" + FactoryCollection.serviceAddr(domainId) + " -p " + p.getNodePort());
            });
            res.setResourceId(resource.getId());
            // The package is mapped to a model; GPU packages also get their GPU type from the
            // charge item.
            PackageInfoModel pack = BeanMapper.map(resource.getPack(), PackageInfoModel.class);
            if (null != pack.getGpuNum() && pack.getGpuNum() > 0) {
                pack.setGpuType(resource.getPack().getGpu().getChargeItem());
            }
            res.setPack(pack);
            // A running environment (status 1) marks the project as in use. This GET writes, so
            // the method is not read-only, and the change is saved at commit.
            if (resource.getStatus() == 1 && mLabProject.getStatus() != 1) {
                mLabProject.setStatus(1);
            }
            // The display status follows the same rule as list: kept for 1, 2 for -2 and -3, 0
            // otherwise. The raw environment status is returned alongside it.
            Integer states = mLabProject.getStatus();
            // 失败状态(-3, -2)记为2
            if (resource.getStatus() == 1 || resource.getStatus() == -3 || resource.getStatus() == -2) {
                if (resource.getStatus() == -3 || resource.getStatus() == -2) {
                    states = 2;
                }
            } else {
                states = 0;
            }
            res.setStatus(states);
            res.setResourceStatus(resource.getStatus());
            res.setReplicas(resource.getReplicas());
            res.setPassword(EncodeUtil.rawInput(resource.getPassword()));
        }
        res.setImage(mLabProject.getImage());
        if (null != domainId) {
            //注意处理不同资源池，拿出name和tag
            String[] imageSplit = mLabProject.getImage().substring(mLabProject.getImage().indexOf("/") + 1).split(":");

            // The image after the first "/" is split on ":" into repository path and tag. A path
            // starting with "frame_system" is a system frame (0); anything else is private (1).
            if (imageSplit[0].startsWith("frame_system")) {
                res.setFrameType(0);// 1私有,0系统
            } else {
                res.setFrameType(1);
            }

            // arch is read from the registry tag's labels: the first label named "gpu" or "x86"
            // gives 1 or 0, and no such label gives 2. A tag without labels leaves arch unset.
            DetailedTag tag = commonService.getHarborImage(domainId, imageSplit[0], imageSplit[1]);
            List<Label> labels = tag.getLabels();
            if (null != labels) {
                Optional<Label> arch = labels.stream().filter(e -> {
                    return "gpu".equals(e.getName()) || "x86".equals(e.getName());
                }).findFirst();
                res.setArch(arch.map(harborLabel -> "x86".equals(harborLabel.getName()) ? 0 : 1).orElse(2));
            }
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 项目数据集列表
     *
     * @param id
     * @return
     */
    @ApiOperation("项目数据集列表")
    @Transactional
    @RequestMapping(value = "/api/project/{id}/storage/list", method = RequestMethod.GET)
    public ListResultResponse<ProjectStorageModel> listStorage(@ApiParam("项目id") @PathVariable("id") Long id) throws Exception {
        ListResultResponse<ProjectStorageModel> res = new ListResultResponse<>();

        MLabProject mLabProject = mLabProjectRepository.findOne(id);
        if (null == mLabProject) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        List<ProjectStorageModel> list = new ArrayList<>();
        List<Storage> storages = mLabProject.getStorages();
        if (null != storages && !storages.isEmpty()) {
            res.setSize((long) storages.size());
            // The storage named after its owner's guid is left out of the list.
            for (Storage storage : storages) {
                if (storage.getName().equals(storage.getUser().getGuid().replace("-", ""))) {
                    continue;
                }
                // 注意处理不同资源池
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(storage.getDomain().getId());
                // Each storage is measured through the cluster of its own domain.
                ProjectStorageModel model = new ProjectStorageModel();
                model.setId(storage.getId());
                model.setGuid(storage.getGuid());
                model.setName(storage.getName());
                model.setCreatedAt(storage.getCreatedAt());
                model.setUpdatedAt(storage.getUpdatedAt());
                model.setStatus(storage.getStatus());
                model.setCapacity(storage.getCapacity());
                // Used space comes back as a byte count in a string, with null meaning 0, and
                // SizeConverter.BTrim turns it into the display form.
                String volumeUsed = storageServiceFactory.getVolumeUsed(storage,k8sFactory);
                model.setUsed(SizeConverter.BTrim.convert(Long.parseLong(volumeUsed == null ? "0" : volumeUsed)));
                model.setUserId(storage.getUser().getId());
                model.setGuid(storage.getGuid());
                // The mount path follows the same rule as getProject: the environment's storage
                // row when an environment exists, otherwise the project's own row; with neither,
                // it stays unset.
                Resource resource = mLabProject.getResource();
                if (resource != null) {
                    ResourceStorage resourceStorage = resourceStorageRepository.findTopByResourceAndStorage(resource, storage);
                    if(resourceStorage != null) {
                        model.setMountPath(resourceStorage.getPath());
                    }
                }else {
                    MLabProjectStorage projectStorage = mLabProjectStorageRepository.findByMLabProjectAndStorage(mLabProject, storage);
                    if(projectStorage != null) {
                        model.setMountPath(projectStorage.getPath());
                    }
                }


                list.add(model);
            }
            res.setList(list);
        }
        return res;
    }

    /**
     * 获取Jupyter
     *
     * @param id
     * @return
     */
    @ApiOperation("获取Jupyter")
    @Transactional
    @GetMapping("/api/project/Jupyter/{id}")
    public ProjectJupyterResponse getJupyter(@ApiParam("项目id") @PathVariable("id") Long id) {

        ProjectJupyterResponse res = new ProjectJupyterResponse();
        // 注意处理不同资源池
        MLabProject mLabProject = mLabProjectRepository.findOne(id);
        if (null == mLabProject) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        Resource resource = resourceRepository.findByMLabProjectAndDeleted(mLabProject, 0);
        if (null != resource) {
            // Status checks: -9 reports insufficient resources, -2 and -3 report failure, 0 and 2
            // report pending audit. Any status other than 1 returns here with that message, or
            // with no code for statuses not listed.
            if (resource.getStatus() == -9) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.sys.resource.insufficient"));
            }
            // 失败状态
            if (resource.getStatus() == -2 || resource.getStatus() == -3) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.resource.failed"));
            }
            if (resource.getStatus() == 0 || resource.getStatus() == 2) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.resource.check.pending"));
            }
            if (resource.getStatus() != 1) {
                return res;
            }
            // For status 1, the node port of the service's "jupyter" port and the environment
            // password are returned. An API error is logged, and the response is still SC_OK
            // without a port.
            try {
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
                V1Service service = k8sFactory.coreV1Api.readNamespacedService("svc-resource-master", resource.getGuid(), null);
                List<V1ServicePort> ports = service.getSpec().getPorts();
                for (V1ServicePort port : ports) {
                    if ("jupyter".equals(port.getName())) {
                        res.setJupyter(port.getNodePort());
                        break;
                    }
                }
                res.setPassword(EncodeUtil.rawInput(resource.getPassword()));
            } catch (ApiException e) {
                logger.error(e.getResponseBody(), e);
            }
        }
        // With no environment at all, the response is SC_OK with no port.
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 回收资源
     *
     * @param id
     * @return
     */
    @ApiOperation("回收资源")
    @Transactional
    @PutMapping("api/project/{id}/reclaim")
    public ResultResponse reclaim(@ApiParam("项目id") @PathVariable("id") Long id) throws ApiException {
        ResultResponse res = new ResultResponse();

        MLabProject mLabProject = mLabProjectRepository.findOne(id);
        // A missing project returns without a code.
        if (null == mLabProject) {
            return res;
        }
        Resource resource = resourceRepository.findByMLabProjectAndDeleted(mLabProject, 0);
        if (null == resource) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
            return res;
        }
        // 注意处理不同资源池
        AppsV1Api appsV1Api = FactoryCollection.k8sFactory(resource.getDomain().getId()).appsV1Api;
        // Both the "deploy-resource" deployment and the "mnist-horovod" stateful set are scaled to
        // 0 whatever the image. An environment without the stateful set fails the second patch,
        // which is caught and logged. If the first patch fails, the second is not attempted.
        V1Patch array = new V1Patch("[{\"op\": \"replace\", \"path\": \"/spec/replicas\",\"value\": 0}]");
        try {
            appsV1Api.patchNamespacedDeployment("deploy-resource", resource.getGuid(), array, null, null, null, null,null);
            appsV1Api.patchNamespacedStatefulSet("mnist-horovod", resource.getGuid(), array, null, null, null, null,null);
        } catch (ApiException e) {
            logger.info(e.getResponseBody());
        }

        // The records are closed exactly as in stopProject, but here the project's own status is
        // left unchanged.
        resource.setStatus(3);
        resource.setErrorMessage(null);
        Date now = new Date();
        resource.setReclaimedAt(now);
        if (resource.getPackageType() == 1) {
            List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
            if (null != materials && !materials.isEmpty()) {
                for (Materials material : materials) {
                    material.setLastedAt(now);
                    material.setOperation(null);
                }
            }
        }
        List<ResourceExpansion> expansions = resource.getExpansions();
        if (expansions != null) {
            for (ResourceExpansion expansion : expansions) {
                if (expansion.getStatus() != null && expansion.getStatus() == 0) {
                    expansion.setStatus(-1);
                }
            }
        }
        List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(),
                0);
        if (durations != null) {
            for (ReferDuration duration : durations) {
                duration.setEnd(now);
            }
        }

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 工作区保存
     *
     * @param dto
     * @return
     */
    @ApiOperation("工作区保存")
    @Transactional
    @PostMapping("/api/project/workspace")
    public ResultResponse saveWorkspace(@RequestBody @Valid SaveJupyterRequest dto) {
        ResultResponse res = new ResultResponse();
        MLabProject project = mLabProjectRepository.findOne(dto.getId());
        if (null == project) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        // Non-empty text replaces the workspace content, or creates the text row on first save,
        // stamping updatedAt, which getProject reports as saveAt. Empty text unlinks the workspace
        // text from the project.
        if (!com.lannetra.server.common.StringUtils.isEmpty(dto.getText())) {
            Date now = new Date();
            if (null == project.getMLabText()) {
                MLabText text = new MLabText();
                text.setTextContent(dto.getText());
                text.setDeleted(0);
                text.setGuid(UUID.randomUUID().toString().replace("-", ""));
                text.setCreatedAt(now);
                text.setUpdatedAt(now);
                mLabTextRepository.save(text);
                project.setMLabText(text);
            } else {
                project.getMLabText().setTextContent(dto.getText());
                project.getMLabText().setUpdatedAt(now);
            }
        } else {
            project.setMLabText(null);
        }

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 保存版本
     *
     * @param dto
     * @return
     */
    @ApiOperation("保存版本")
    @Transactional
    @PostMapping("/api/project/notebook")
    public ResultResponse saveNotebook(@RequestBody @Valid SaveJupyterRequest dto) {
        ResultResponse res = new ResultResponse();
        Date date = new Date();
        MLabProject project = mLabProjectRepository.findOne(dto.getId());
        if (null == project) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        // The next version number is the latest version's (by creation time) plus one, or 1 for
        // the first version; e.g. a latest version of 4 gives 5.
        MLabNotebook oldJupyter = mLabNotebookRepository.findTopByMLabProjectOrderByCreatedAtDesc(project);
        MLabNotebook notebook = new MLabNotebook();
        notebook.setGuid(UUID.randomUUID().toString().replace("-", ""));
        notebook.setNVersion(null == oldJupyter ? 1L : (oldJupyter.getNVersion() + 1L));
        notebook.setCreatedAt(date);
        notebook.setUpdatedAt(date);
        notebook.setCreator(project.getUser().getUsername());
        notebook.setUpdater(project.getUser().getUsername());
        notebook.setMLabProject(project);
        notebook.setDeleted(0);
        // Each version gets its own copy of the text, so later workspace edits leave it unchanged;
        // empty text gives a version with no text.
        if (!com.lannetra.server.common.StringUtils.isEmpty(dto.getText())) {
            MLabText text = new MLabText();
            text.setTextContent(dto.getText());
            text.setDeleted(0);
            text.setGuid(UUID.randomUUID().toString().replace("-", ""));
            mLabTextRepository.save(text);
            notebook.setMLabText(text);
        } else {
            notebook.setMLabText(null);
        }

        mLabNotebookRepository.save(notebook);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 版本列表
     *
     * @param dto
     * @return
     */
    @ApiOperation("版本列表")
    @Transactional
    @PostMapping("/api/project/notebook/list")
    public ListResultResponse<MLabNotebookModel> listNotebook(@RequestBody @Valid MLabNotebookPageRequest dto) {
        ListResultResponse<MLabNotebookModel> res = new ListResultResponse<>();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            return res;
        }
        MLabProject mLabProject = mLabProjectRepository.findOne(dto.getProjectId());
        if (null == mLabProject || mLabProject.getDeleted() == 1) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }

        Sort sort = Sort.by(Sort.Direction.DESC, "nVersion");
        // Page and size fall back to 1 and 10 through the shared StringUtils check. A page below 1
        // is clamped to 1, and PageRequest counts from 0, so page 1 is index 0.
        int currentPage = (com.lannetra.server.common.StringUtils.isEmpty(dto.getPage() + "")) ? 1 : dto.getPage();
        int pagesize = (com.lannetra.server.common.StringUtils.isEmpty(dto.getSize() + "")) ? 10 : dto.getSize();
        if (currentPage < 1)
            currentPage = 1;

        Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
        // The Specification puts the filters on the query with where() and returns null, so only
        // this project's non-deleted versions are counted and listed, highest version first.
        Specification<MLabNotebook> spec = (root, query, cb) -> {
            List<Predicate> lstPredicates = new ArrayList<>();
            lstPredicates.add(cb.equal(root.get("deleted"), 0));
            lstPredicates.add(cb.equal(root.get("mLabProject"), mLabProject));
            Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
            query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
            return null;
        };
        Page<MLabNotebook> page = mLabNotebookRepository.findAll(spec, pageable);
        List<MLabNotebook> mLabNotebooks = page.getContent();
        List<MLabNotebookModel> list = new ArrayList<>();
        for (MLabNotebook notebook : mLabNotebooks) {
            MLabNotebookModel model = new MLabNotebookModel();
            model.setGuid(notebook.getGuid());
            model.setId(notebook.getId());
            model.setVersion(notebook.getNVersion());
            model.setCreatedAt(notebook.getCreatedAt());
            model.setUpdatedAt(notebook.getUpdatedAt());
            list.add(model);
        }
        res.setList(list);
        // size is the total over all pages, and pages is the page count.
        res.setSize(page.getTotalElements());
        res.setPages(page.getTotalPages());
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 版本详情
     *
     * @param id
     * @return
     */
    @ApiOperation("版本详情")
    @Transactional
    @GetMapping("/api/anon/project/notebook/{id}")
    public MLabNotebookModel getNotebookDetail(@ApiParam("版本id") @PathVariable("id") Long id) {

        MLabNotebookModel res = new MLabNotebookModel();
        // Looked up by version id alone, with no user check; notebook() hands this endpoint's URL
        // to the rendering service.
        MLabNotebook notebook = mLabNotebookRepository.findOne(id);
        if (null == notebook) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.notebook.version.not.exist"));
            return res;
        }
        res.setGuid(notebook.getGuid());
        res.setId(notebook.getId());
        // The version must have a text; size is the character length of that text converted by
        // SizeConverter.BTrim.
        res.setText(notebook.getMLabText().getTextContent());
        res.setSize(SizeConverter.BTrim.convert(res.getText().length()) + "");
        res.setCreatedAt(notebook.getCreatedAt());
        res.setUpdatedAt(notebook.getUpdatedAt());
        res.setVersion(notebook.getNVersion());
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 工作区内容
     *
     * @param id
     * @return
     */
    @ApiOperation("工作区内容")
    @Transactional
    @GetMapping("/api/project/{id}/workspace")
    public MLabWorkspaceResponse getWorkspace(@ApiParam("项目id") @PathVariable("id") Long id) {
        MLabWorkspaceResponse res = new MLabWorkspaceResponse();
        MLabProject mLabProject = mLabProjectRepository.findOne(id);
        if (null == mLabProject) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        // With no workspace text, the response is SC_OK with text, size and time unset.
        if (null != mLabProject.getMLabText()) {
            res.setText(mLabProject.getMLabText().getTextContent());
            res.setSize(SizeConverter.BTrim.convert(res.getText().length()) + "");
            res.setUpdatedAt(mLabProject.getMLabText().getUpdatedAt());
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 版本对比
     *
     * @param dto
     * @return
     */
    @ApiOperation("版本对比")
    @Transactional
    @PostMapping("/api/project/notebook/compare")
    public CompareJupyterResponse compareNotebook(@RequestBody @Valid CompareJupyterRequest dto) {

        CompareJupyterResponse res = new CompareJupyterResponse();

        MLabNotebook oldjupyter = mLabNotebookRepository.findOne(dto.getOldNotebookId());
        if (null == oldjupyter) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.notebook.version.not.exist"));
            return res;
        }

        MLabNotebook newjupyter = mLabNotebookRepository.findOne(dto.getNewNotebookId());
        if (null == newjupyter) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.notebook.version.not.exist"));
            return res;
        }

        // The two versions are swapped so that "old" is always the one with the smaller id,
        // whatever order the request gives.
        if (oldjupyter.getId() > newjupyter.getId()) {
            oldjupyter = mLabNotebookRepository.findOne(dto.getNewNotebookId());
            newjupyter = mLabNotebookRepository.findOne(dto.getOldNotebookId());
        }
        List<Map<String, String>> list = new ArrayList<>();
        try {
            // Each result row has cell_type, old source and new source. New cells are walked in
            // order. Each is matched to a remaining old cell whose id, with hyphens removed,
            // agrees in its first 32 characters, and a matched old cell is removed from the old
            // list.
            net.sf.json.JSONArray oldjson = net.sf.json.JSONObject.fromObject(oldjupyter.getMLabText().getTextContent()).getJSONArray("cells");
            net.sf.json.JSONArray newjson = net.sf.json.JSONObject.fromObject(newjupyter.getMLabText().getTextContent()).getJSONArray("cells");

            Iterator<?> newiter = newjson.iterator();
            // The flag i is set after a match. While it is set, old cells met before the next
            // match that have no counterpart among the new cells are emitted as deletions (new "")
            // just before the current new cell's row. Meeting an old cell that still exists among
            // the new cells clears the flag.
            boolean i = false;
            while (newiter.hasNext()) {
                net.sf.json.JSONObject cell = net.sf.json.JSONObject.fromObject(newiter.next());

                Map<String, String> tmp = new HashMap<>();
                tmp.put("cell_type", cell.getString("cell_type"));
                tmp.put("old", "");
                tmp.put("new", cell.getString("source"));
                Iterator<?> olditer = oldjson.iterator();
                while (olditer.hasNext()) {
                    net.sf.json.JSONObject oldcell = net.sf.json.JSONObject.fromObject(olditer.next());
                    if (cell.getString("id") != null && oldcell.getString("id") != null
                            && cell.getString("id").replaceAll("-", "").substring(0, 32).equals(oldcell.getString("id").replaceAll("-", "").substring(0, 32))) {
                        tmp.put("old", oldcell.getString("source"));
                        olditer.remove();
                        i = true;
                        break;
                    }
                    if (i) {
                        for (Object o3 : newjson) {
                            net.sf.json.JSONObject newcell1 = net.sf.json.JSONObject.fromObject(o3);
                            if (oldcell.getString("id").replace("-", "").substring(0, 32).equals(newcell1.getString("id").replace("-", "").substring(0, 32))) {
                                i = false;
                                break;
                            }
                        }

                        if (i) {
                            Map<String, String> tmp1 = new HashMap<>();
                            tmp1.put("cell_type", oldcell.getString("cell_type"));
                            tmp1.put("old", oldcell.getString("source"));
                            tmp1.put("new", "");
                            list.add(tmp1);
                            olditer.remove();
                        }

                    }
                }

                // A matched cell with identical source gets old null, marking it unchanged; an
                // unmatched new cell keeps old "", marking an addition. Example: new "a" matched
                // to old "a" gives old null, and a new "b" with no match gives old "".
                if (tmp.get("old").equals(tmp.get("new"))) {
                    tmp.put("old", null);
                }
                list.add(tmp);

            }
            // Old cells that were never matched are appended at the end as deletions.
            Iterator<?> olditer = oldjson.iterator();
            while (olditer.hasNext()) {
                net.sf.json.JSONObject oldcell = net.sf.json.JSONObject.fromObject(olditer.next());
                Map<String, String> tmp1 = new HashMap<>();
                tmp1.put("cell_type", oldcell.getString("cell_type"));
                tmp1.put("old", oldcell.getString("source"));
                tmp1.put("new", "");
                list.add(tmp1);
            }
            res.setList(list);
            res.setOldVersion(oldjupyter.getNVersion());
            res.setNewVersion(newjupyter.getNVersion());
        } catch (Exception e) {
            // Any parse or lookup error, such as an id shorter than 32 characters, is logged, and
            // the response is still SC_OK without the list or version numbers.
            logger.error("jupyterCompare error=" + e, e);
        }
        res.setCode(Constants.SC_OK);
        return res;
    }


    /**
     * 版本恢复
     *
     * @param dto
     * @return
     */
    @ApiOperation("版本恢复")
    @Transactional
    @PostMapping("/api/project/notebook/recover")
    public ResultResponse recoverNotebook(@RequestBody @Valid RecoverJupyterRequest dto) {
        ResultResponse res = new ResultResponse();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        MLabProject mLabProject = mLabProjectRepository.findOne(dto.getProjectId());
        if (null == mLabProject) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        MLabNotebook notebook = mLabNotebookRepository.findOne(dto.getNotebookId());
        if (null == notebook) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.notebook.version.not.exist"));
            return res;
        }
        // The chosen version's text overwrites the workspace content, or becomes a new workspace
        // text when the project has none; a version without text leaves the workspace content
        // null.
        String notebookText = null;
        if (notebook.getMLabText() != null) {
            notebookText = notebook.getMLabText().getTextContent();
        }
        if (null != mLabProject.getMLabText()) {
            mLabProject.getMLabText().setTextContent(notebookText);
        } else {
            MLabText text = new MLabText();
            text.setTextContent(notebookText);
            text.setDeleted(0);
            text.setGuid(UUID.randomUUID().toString().replace("-", ""));
            text.setCreatedAt(new Date());
            mLabTextRepository.save(text);
            mLabProject.setMLabText(text);
        }
        res.setCode(Constants.SC_OK);
        return res;
    }


    /**
     * 使用时长
     *
     * @param id
     * @return
     */
    @ApiOperation("使用时长")
    @Transactional
    @PostMapping("/api/project/{id}/time")
    public ResourceTimeResponse getYlwJupyterResourceTime(@ApiParam("项目id") @PathVariable("id") Long id) {

        ResourceTimeResponse res = new ResourceTimeResponse();

        MLabProject mLabProject = mLabProjectRepository.findOne(id);
        if (null == mLabProject) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        Resource resource = resourceRepository.findByMLabProjectAndDeleted(mLabProject, 0);
        // Without an environment, the response carries no times and no code.
        if (null == resource) {
            return res;
        }
        Domain domain = resource.getDomain();
        OrgConfigDepartment dep = resource.getDepartment();
        User user = resource.getUser();
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep, domain.getId());

        // totalTimes stays -1, the value allocationCheck skips, unless the environment's owner is
        // a type-3 member and the department has quotas for the domain.
        Double totalTimes = -1.0;
        if (depQuotas != null && depUsers != null && depUsers.getType() == 3) {
            totalTimes = depQuotas.getResourceTime();
        }
        DecimalFormat df = new DecimalFormat("0.00");
        // Used time is summed in seconds for this environment, from the quota's timeStart when a
        // limit exists and from the department's creation otherwise. It is shown in hours rounded
        // to two decimals, e.g. 5,400 s gives 1.50. With a limit it is capped, so 1.5 hours
        // against a 1.0-hour quota reports 1.0.
        if (totalTimes != -1.0) {
            Long usedSeconds = referDurationRepository.calculateByReferTypeAndReferenceAndDepAndDomain(0, resource.getId(),
                    resource.getDepartment().getId(), domain.getId(), depQuotas.getTimeStart().getTime() / 1000);
            if (null == usedSeconds) usedSeconds = 0L;
            Double usedTimes = Double.valueOf(df.format(usedSeconds.doubleValue() / (60 * 60)));
            res.setTotalTimes(totalTimes);
            res.setUsedTimes(Math.min(usedTimes, totalTimes));
        } else {
            Long usedSeconds = referDurationRepository.calculateByReferTypeAndReferenceAndDepAndDomain(0, resource.getId(),
                    resource.getDepartment().getId(), domain.getId(), dep.getCreatedAt().getTime() / 1000);
            if (null == usedSeconds) usedSeconds = 0L;
            Double usedTimes = Double.valueOf(df.format(usedSeconds.doubleValue() / (60 * 60)));
            res.setTotalTimes(-1.0);
            res.setUsedTimes(usedTimes);
        }
        return res;
    }

    /**
     * 下载notebook（默认内容）
     *
     * @param id
     * @return
     */
    @ApiOperation("下载notebook（默认内容）")
    @Transactional
    @GetMapping("/api/project/{id}/notebook/download")
    public MLabNotebookModel downloadNotebookDefault(@ApiParam("项目id") @PathVariable("id") Long id, HttpServletResponse response) {
        MLabNotebookModel res = new MLabNotebookModel();
        MLabProject mLabProject = mLabProjectRepository.findOne(id);
        if (null == mLabProject) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        MLabText mLabText = mLabProject.getMLabText();
        String fileName = "Notebook.ipynb";
        // The workspace text is sent as an attachment named Notebook.ipynb in UTF-8; URL-encoding
        // leaves this ASCII name unchanged. A missing or empty workspace sends template row 1
        // instead.
        if (null != mLabText && !mLabText.getTextContent().isEmpty()) {

            OutputStream out = null;
            try {
                fileName = URLEncoder.encode(fileName, "UTF-8");
                response.setContentType("text/plain");
                response.setHeader("Content-disposition", "attachment;filename=" + fileName);

                out = response.getOutputStream();
                out.write(mLabText.getTextContent().getBytes(StandardCharsets.UTF_8));
                out.flush();
                out.close();
            } catch (IOException e) {
                logger.error(e.getLocalizedMessage(), e);
            } finally {
                // The finally block closes the stream again in case an error skipped the close in
                // the try; errors there are only logged.
                if (null != out) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        logger.error(e.getLocalizedMessage(), e);
                    }
                }
            }
        } else {
            mLabText = mLabTextRepository.findOne(1L);
            OutputStream out = null;
            try {
                fileName = URLEncoder.encode(fileName, "UTF-8");
                response.setContentType("text/plain");
                response.setHeader("Content-disposition", "attachment;filename=" + fileName);

                out = response.getOutputStream();
                out.write(mLabText.getTextContent().getBytes(StandardCharsets.UTF_8));
                out.flush();
                out.close();
            } catch (IOException e) {
                logger.error(e.getLocalizedMessage(), e);
            } finally {
                if (null != out) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        logger.error(e.getLocalizedMessage(), e);
                    }
                }
            }
        }
        res.setCode(Constants.SC_OK);
        return res;

    }


    /**
     * 数据集关联项目列表
     *
     * @param id
     * @return
     */
    @ApiOperation("数据集关联项目列表")
    @Transactional
    @GetMapping("/api/storage/{id}/projects")
    public ListResultResponse<MLabStorageProjectModel> list(@ApiParam("数据集id") @PathVariable("id") Long id) {

        ListResultResponse<MLabStorageProjectModel> res = new ListResultResponse<>();

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            return res;
        }

        // Every project linked to the storage is listed, with mountAt taken from the creation time
        // of its MLabProjectStorage link, so each project must have that link. The list is sorted
        // newest project first.
        Storage storage = storageRepository.findOne(id);
        if (null == storage) {
            return res;
        }

        List<MLabProject> mLabProjectList = storage.getMLabProjects();

        if (null != mLabProjectList && mLabProjectList.size() > 0) {
            res.setSize((long) mLabProjectList.size());
            List<MLabStorageProjectModel> models = new ArrayList<>(mLabProjectList.size());
            for (MLabProject mLabProject : mLabProjectList) {
                MLabStorageProjectModel model = new MLabStorageProjectModel();
                model.setId(mLabProject.getId());
                model.setGuid(mLabProject.getGuid());
                model.setName(mLabProject.getName());
                model.setRemark(mLabProject.getRemark());
                model.setType(mLabProject.getType());
                model.setStatus(mLabProject.getStatus());
                model.setUserId(mLabProject.getUser().getId());
                model.setUsername(mLabProject.getUser().getUsername());
                model.setFullName(mLabProject.getUser().getName() == null ? mLabProject.getUser().getUsername() : mLabProject.getUser().getName());
                model.setCreatedAt(mLabProject.getCreatedAt());
                MLabProjectStorage ps = mLabProjectStorageRepository.findByMLabProjectAndStorage(mLabProject, storage);
                model.setMountAt(ps.getCreatedAt());
                models.add(model);
            }
            models.sort((a1, a2) -> (a2.getCreatedAt().compareTo(a1.getCreatedAt())));
            res.setList(models);
        }
        res.setCode(Constants.SC_OK);

        return res;
    }

    /**
     * fork记录
     *
     * @param id
     * @return
     */
    @ApiOperation("fork记录")
    @Transactional
    @RequestMapping(value = "/api/project/{id}/fork/list", method = RequestMethod.GET)
    public ListResultResponse<ForkLogModel> listFork(@ApiParam("项目id") @PathVariable("id") Long id) {
        ListResultResponse<ForkLogModel> res = new ListResultResponse<>();
        MLabProject mLabProject = mLabProjectRepository.findOne(id);
        if (null == mLabProject) {
            res.setCode(Constants.SC_REDIRECT);
            res.setMessage(messageUtil.getMessage("msg.project.not.exist"));
            return res;
        }
        List<ForkLogModel> list = new ArrayList<>();
        // Rows come from forks whose origin is this project. Each row's id is the copy's id, its
        // name is the origin's name at fork time, and deleted is the copy's flag, so removed
        // copies still appear. Rows are sorted newest first; the response code is not set.
        List<MLabProjectFork> forks = mLabProjectForkRepository.findByOriginId(id);
        if (null != forks && !forks.isEmpty()) {
            for (MLabProjectFork f : forks) {
                ForkLogModel model = new ForkLogModel();
                model.setId(f.getMLabProject().getId());
                model.setProjectName(f.getName());
                model.setCreatedAt(f.getCreatedAt());
                model.setUsername(f.getMLabProject().getUser().getUsername());
                model.setFullName(f.getMLabProject().getUser().getName() == null ? f.getMLabProject().getUser().getUsername() : f.getMLabProject().getUser().getName());
                model.setDeleted(f.getMLabProject().getDeleted());
                list.add(model);
            }
            list.sort((a1, a2) -> (a2.getCreatedAt().compareTo(a1.getCreatedAt())));
            res.setList(list);
        }
        return res;
    }

    /**
     * notebook
     *
     * @param id
     * @param request
     * @return
     */
    @ApiOperation("notebook")
    @Transactional
    @RequestMapping(value = "/api/project/{id}/notebook", method = RequestMethod.GET)
    public NotebookResponse notebook(@ApiParam("项目id") @PathVariable("id") Long id, HttpServletRequest request) {
        NotebookResponse res = new NotebookResponse();
        // The server's base address is the request URL minus its path:
        // "<scheme>://<host>:<port>/api/project/7/notebook" gives "<scheme>://<host>:<port>". The
        // rendering service at EXPRESS_URL/page receives a url parameter pointing at
        // /api/anon/project/notebook/<id>. A failure is logged, and notebook stays null.
        String JAVA_URL = String.valueOf(request.getRequestURL()).replace(request.getRequestURI(), "");
        String url = EXPRESS_URL + "/page";
        String inputParam = "url=" + JAVA_URL + "/api/anon/project/notebook/" + id;
        try {
            String notebook = HttpClientUtils.getByHttp(url, inputParam);
            res.setNotebook(notebook);
        } catch (Exception e) {
            logger.error("get notebook " + e.getMessage(), e);
        }
        return res;
    }


    /**
     * 代码帮助-新建目录
     *
     * @param dto
     * @return
     */
    @ApiOperation("代码帮助-新建目录")
    @Transactional
    @RequestMapping(value = "/api/codelib/create", method = RequestMethod.POST)
    public ResultResponse createFile(@Valid @RequestBody CodelibFileCreateRequest dto) {
        ResultResponse res = new ResultResponse();

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);

        // Folder names are unique per user and domain among non-deleted folders; a taken name
        // returns the "name exist" message.
        MLabCodelibFile mLabCodelibFile = mLabCodelibFileRepository.findByNameAndUserAndDeletedAndDomainOrderById(dto.getName(), user, 0, domain);

        if (null != mLabCodelibFile) {
            res.setMessage(messageUtil.getMessage("msg.project.codelib.file.name.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        mLabCodelibFile = new MLabCodelibFile();
        mLabCodelibFile.setDeleted(0);
        mLabCodelibFile.setGuid(UUID.randomUUID().toString().replace("-", ""));
        mLabCodelibFile.setName(dto.getName());
        mLabCodelibFile.setUser(user);
        mLabCodelibFile.setDomain(domain);
        mLabCodelibFileRepository.save(mLabCodelibFile);

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 代码帮助-文件夹重命名
     *
     * @param dto
     * @return
     */
    @ApiOperation("代码帮助-文件夹重命名")
    @Transactional
    @RequestMapping(value = "/api/codelib/file/rename", method = RequestMethod.PUT)
    public ResourceStatusResponse editFile(@RequestBody @Valid EditCodeFileRequest dto) {
        ResourceStatusResponse res = new ResourceStatusResponse();

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);

        MLabCodelibFile mLabCodelibFile = mLabCodelibFileRepository.findOne(dto.getId());
        // Only the owner may rename. The uniqueness count excludes the folder itself, so renaming
        // to its current name succeeds.
        if (null == mLabCodelibFile || !mLabCodelibFile.getUser().getId().equals(userId)) {
            res.setMessage(messageUtil.getMessage("msg.project.codelib.file.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Integer count = mLabCodelibFileRepository.countByNameAndUserAndDomainAndDeletedAndIdNot(dto.getName(), user, domain, 0,
                dto.getId());
        if (count > 0) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.project.codelib.file.name.exist"));
            return res;
        }

        mLabCodelibFile.setName(dto.getName());
        mLabCodelibFile.setUpdatedAt(new Date());

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 代码帮助-收藏
     *
     * @param dto
     * @return
     */
    @ApiOperation("代码帮助-收藏")
    @Transactional
    @RequestMapping(value = "/api/codelib/collect", method = RequestMethod.POST)
    public ResultResponse collectCodelib(@Valid @RequestBody CodelibNewRequest dto) {
        ResultResponse res = new ResultResponse();

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);
        // The target folder is looked up by name among the caller's non-deleted folders in this
        // domain, not by id.
        MLabCodelibFile mLabCodelibFile = mLabCodelibFileRepository.findByNameAndUserAndDeletedAndDomainOrderById(dto.getFileName(), user, 0, domain);

        if (null == mLabCodelibFile || mLabCodelibFile.getDeleted() == 1) {
            res.setMessage(messageUtil.getMessage("msg.project.codelib.file.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        // Snippet names are unique within a folder. A new snippet is created only when no
        // non-deleted snippet there has the name; otherwise "code name exist" is returned.
        MLabCodelibText mLabCodelibText = mLabCodelibTextRepository.findByNameAndMlabCodelibFileAndDeleted(dto.getCodeName(), mLabCodelibFile, 0);
        if (null == mLabCodelibText) {
            mLabCodelibText = new MLabCodelibText();
            mLabCodelibText.setDeleted(0);
            mLabCodelibText.setGuid(UUID.randomUUID().toString().replace("-", ""));
            mLabCodelibText.setName(dto.getCodeName());
            mLabCodelibText.setTextContent(dto.getText());
            mLabCodelibText.setMlabCodelibFile(mLabCodelibFile);
            mLabCodelibTextRepository.save(mLabCodelibText);
        } else {
            res.setMessage(messageUtil.getMessage("msg.project.codelib.code.name.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 代码帮助-收藏-文件夹列表
     *
     * @return
     */
    @ApiOperation("代码帮助-收藏-文件夹列表")
    @Transactional
    @RequestMapping(value = "/api/codelib/collect/files", method = RequestMethod.GET)
    public ListResultResponse<CodeFileListModel> listCollectFile() {
        ListResultResponse<CodeFileListModel> res = new ListResultResponse<>();

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);
        // Returns the id and name of the caller's non-deleted folders in this domain, ordered by
        // id; with none, the list stays null and no code is set.
        List<MLabCodelibFile> mLabCodelibFiles = mLabCodelibFileRepository.findByUserAndDeletedAndDomainOrderById(user, 0, domain);
        List<CodeFileListModel> list = new ArrayList<>();
        if (null != mLabCodelibFiles && !mLabCodelibFiles.isEmpty()) {
            for (MLabCodelibFile file : mLabCodelibFiles) {
                CodeFileListModel model = new CodeFileListModel();
                model.setId(file.getId());
                model.setName(file.getName());
                list.add(model);
            }
            res.setList(list);
        }
        return res;
    }

    /**
     * 代码帮助-列表
     *
     * @return
     */
    @ApiOperation("代码帮助-列表")
    @Transactional
    @RequestMapping(value = "/api/codelib/list", method = RequestMethod.GET)
    public ListResultResponse<CodeFileModel> list() {
        ListResultResponse<CodeFileModel> res = new ListResultResponse<>();
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);

        List<CodeFileModel> list = new ArrayList<>();
        // Each folder carries every snippet in its collection, with full text; a folder without
        // snippets has a null snippet list rather than an empty one.
        List<MLabCodelibFile> mLabCodelibFiles = mLabCodelibFileRepository.findByUserAndDeletedAndDomainOrderById(user, 0, domain);
        if (null != mLabCodelibFiles && !mLabCodelibFiles.isEmpty()) {
            for (MLabCodelibFile file : mLabCodelibFiles) {
                CodeFileModel fileModel = new CodeFileModel();
                fileModel.setId(file.getId());
                fileModel.setName(file.getName());
                fileModel.setCreatedAt(file.getCreatedAt());
                fileModel.setUpdatedAt(file.getUpdatedAt());
                List<CodeTextModel> codeTextModelList = new ArrayList<>();
                List<MLabCodelibText> texts = file.getMLabCodelibTexts();
                if (null != texts && !texts.isEmpty()) {
                    for (MLabCodelibText text : texts) {
                        CodeTextModel textModel = new CodeTextModel();
                        textModel.setId(text.getId());
                        textModel.setName(text.getName());
                        textModel.setTextContent(text.getTextContent());
                        textModel.setCreatedAt(text.getCreatedAt());
                        textModel.setUpdatedAt(text.getUpdatedAt());
                        codeTextModelList.add(textModel);
                    }
                    fileModel.setCodeTextModels(codeTextModelList);
                }
                list.add(fileModel);
            }
        }
        res.setList(list);
        return res;
    }


    /**
     * 代码帮助-删除代码片段
     *
     * @param id
     * @return
     */
    @ApiOperation("代码帮助-删除代码片段")
    @Transactional
    @RequestMapping(value = "/api/codelib/code/{id}", method = RequestMethod.DELETE)
    public ResultResponse deleteCode(@ApiParam("代码片段id") @PathVariable("id") Long id) {


        ResultResponse res = new ResultResponse();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        // Soft delete; ownership is checked through the snippet's folder.
        MLabCodelibText text = mLabCodelibTextRepository.findOne(id);
        if (null == text || text.getDeleted() == 1 || !text.getMlabCodelibFile().getUser().getId().equals(userId)) {
            res.setMessage(messageUtil.getMessage("msg.project.codelib.code.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        text.setDeleted(1);
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 代码帮助-删除文件夹
     *
     * @param id
     * @return
     */
    @ApiOperation("代码帮助-删除文件夹")
    @Transactional
    @RequestMapping(value = "/api/codelib/file/{id}", method = RequestMethod.DELETE)
    public ResultResponse deleteFile(@ApiParam("文件夹id") @PathVariable("id") Long id) {
        ResultResponse res = new ResultResponse();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        MLabCodelibFile file = mLabCodelibFileRepository.findOne(id);
        if (null == file || file.getDeleted() == 1 || !file.getUser().getId().equals(userId)) {
            res.setMessage(messageUtil.getMessage("msg.project.codelib.file.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // Every snippet in the folder is soft-deleted along with the folder.
        List<MLabCodelibText> texts = file.getMLabCodelibTexts();
        if (null != texts && !texts.isEmpty()) {
            for (MLabCodelibText text : texts) {
                text.setDeleted(1);
            }
        }
        file.setDeleted(1);
        res.setCode(Constants.SC_OK);
        return res;
    }


    /**
     * 代码帮助-编辑代码
     *
     * @param dto
     * @return
     */
    @ApiOperation("代码帮助-编辑代码")
    @Transactional
    @RequestMapping(value = "/api/codelib/code/edit", method = RequestMethod.PUT)
    public ResourceStatusResponse editCode(@RequestBody @Valid CodelibEditRequest dto) {
        ResourceStatusResponse res = new ResourceStatusResponse();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);

        MLabCodelibText mLabCodelibText = mLabCodelibTextRepository.findOne(dto.getId());
        if (null == mLabCodelibText || mLabCodelibText.getDeleted() == 1
                || !mLabCodelibText.getMlabCodelibFile().getUser().getId().equals(userId)) {
            res.setMessage(messageUtil.getMessage("msg.project.codelib.code.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // fileName names the folder the snippet should belong to, so an edit can move a snippet
        // between the caller's folders. The name check excludes the snippet itself: moving "sort"
        // into a folder that already has a "sort" is rejected, while keeping the same name in
        // place is allowed.
        MLabCodelibFile mLabCodelibFile = mLabCodelibFileRepository.findByNameAndUserAndDeletedAndDomainOrderById(dto.getFileName(), user, 0, domain);
        if (null == mLabCodelibFile || mLabCodelibFile.getDeleted() == 1) {
            res.setMessage(messageUtil.getMessage("msg.project.codelib.file.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Integer count = mLabCodelibTextRepository.countByNameAndMlabCodelibFileAndDeletedAndIdNot(dto.getCodeName(), mLabCodelibFile, 0, dto.getId());
        if (count > 0) {
            res.setMessage(messageUtil.getMessage("msg.project.codelib.code.name.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        mLabCodelibText.setName(dto.getCodeName());
        mLabCodelibText.setTextContent(dto.getText());
        mLabCodelibText.setMlabCodelibFile(mLabCodelibFile);
        mLabCodelibText.setUpdatedAt(new Date());
        res.setCode(Constants.SC_OK);
        return res;
    }


}
