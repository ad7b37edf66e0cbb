package com.lannetra.server.controller;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.HarborUserRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ResourceSnapRepository;
import com.lannetra.server.dao.StorageExpansionRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.HarborUser;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceSnap;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.StorageExpansion;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.Project;
import com.lannetra.server.harbor.model.ProjectMember;
import com.lannetra.server.harbor.model.ProjectMemberEntity;
import com.lannetra.server.harbor.model.ProjectMetadata;
import com.lannetra.server.harbor.model.ProjectReq;
import com.lannetra.server.harbor.model.UserEntity;
import com.lannetra.server.model.request.ResourceSnapPageRequest;
import com.lannetra.server.model.request.ResourceSnapRequest;
import com.lannetra.server.model.request.StorageCapacityRequest;
import com.lannetra.server.model.response.ImageCommitResponse;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.ResourceSnapModel;
import com.lannetra.server.model.response.ResultResponse;

import io.kubernetes.client.Exec;
import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Pod;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "训练环境")
@RestController
public class ResourceController {

    final UserRepository userRepository;

    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;

    final ResourceRepository resourceRepository;

    final StorageRepository storageRepository;

    final MaterialsRepository materialsRepository;

    final DepUsersRepository depUsersRepository;

    final DomainRepository domainRepository;

    final StorageExpansionRepository storageExpansionRepository;

    final ResourceSnapRepository resourceSnapRepository;

    final MessageUtil messageUtil;

    final HarborUserRepository harborUserRepository;


    private static final Logger logger = LoggerFactory.getLogger(ResourceController.class);
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();

    private static final Map<String, Future<?>> FUTURE_MAP = new HashMap<>();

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
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(storage.getUser().getId()), "resource:cephcapacity", depId))
            throw new MessageCodeException(storage.getName(), storage.getGuid(), "msg.account.unauthorized");

        // 计算剩余可用空间
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        JSONArray result = k8sFactory.parsePromResult("/api/v1/query?query=ceph_osd_total_bytes");

        String p_value = result.getJSONObject(0).getJSONArray("value").getString(1);

        Integer allocatedQuota = storageRepository.sumRbdAllocatedQuota(domainId);
        allocatedQuota = allocatedQuota == null ? 0 : allocatedQuota;

        // 剩余2G，为CEPH集群预留
        long free = Long.parseLong(p_value) / 1024 / 1024 / 1024 - allocatedQuota - 2;
        if (dto.getCapacity() > free) {
            throw new MessageCodeException(storage.getName(), storage.getGuid(), "msg.storage.sys.insufficient");
        }

        StorageExpansion expansion = new StorageExpansion();
        expansion.setStorage(storage);
        expansion.setBeforeCapacity(storage.getCapacity());
        expansion.setAfterCapacity(storage.getCapacity() + dto.getCapacity());

        try {
            V1Patch patch = new V1Patch("[{\"op\":\"replace\",\"path\":\"/spec/resources/requests/storage\",\"value\":\"" + dto.getCapacity() + "Gi\"}]");
            k8sFactory.coreV1Api.patchNamespacedPersistentVolumeClaim("pvc-" + storage.getGuid(), storage.getGuid(), patch, null, null, null, null, null);

            //修改资源变更记录
            storage.setCapacity(storage.getCapacity() + dto.getCapacity());

            Date now = new Date();
            List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(storage.getId(), 2);
            if (null != materials && materials.size() > 0) {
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

        storageExpansionRepository.save(expansion);

        res.setCode(Constants.SC_OK);
        return res;
    }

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
            pageable = new PageRequest(pageNum - 1, pageSize, dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.DEFAULT_DIRECTION, "createdAt");
        } else {
            pageable = new PageRequest(pageNum - 1, pageSize, Sort.Direction.DESC, "id");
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

        User user = userRepository.findOne(userId);
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);

        String harborDomain = FactoryCollection.harborDomain(domainId);

        if (dto.getName().length() > 10) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.snap.name.is.not.correct");
        }

        // 1. 资源名称跟着训练环境走
        // 2. 创建项目
        // 3. 快照版本号自增
        ProductsApi harborApi = FactoryCollection.harborApi(domainId);
        HarborUser huser = harborUserRepository.findTopByUserAndDomain(user, domain);
        String harborUsername = user.getUsername() + user.getGuid().substring(0, 12);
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

            if (harborUser == null) {
                throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.snap.repo.user.not.initialize");
            }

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
            logger.info(e.getResponseBody(), e);
        }


        String image = resource.getImage();
        String[] imageSplit = image.replace(harborDomain + "/", "").replace(":", "/").split("/");

        // 取最新一个快照的版本号并自增
        String randomTag = "0.0.001";
        List<ResourceSnap> resourceSnapList = resourceSnapRepository.findByResourceUserAndImageNameAndDeleted(user, imageSplit[1], 0);
        if (resourceSnapList != null && resourceSnapList.size() > 0) {

            resourceSnapList.sort((first, second) -> second.getId().compareTo(first.getId()));

            ResourceSnap snap = resourceSnapList.get(0);
            String[] snapImageSplit = snap.getImage().replace(harborDomain + "/", "").replace(":", "/").split("/");

            if (snapImageSplit[2].matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
                int version = Integer.parseInt(snapImageSplit[2].replace(".", ""));
                version ++;
                if (version > 999999) {
                    randomTag = String.format("%03d", Integer.valueOf(Integer.toString(version).substring(0, Integer.toString(version).length() - 6))) + "." +
                            String.format("%03d", Integer.valueOf(Integer.toString(version).substring(Integer.toString(version).length() - 6, Integer.toString(version).length() - 3))) + "." +
                            String.format("%03d", Integer.valueOf(Integer.toString(version).substring(Integer.toString(version).length() - 3)));
                }
                else if (version > 999) {
                    randomTag = "0." + String.format("%03d", Integer.valueOf(Integer.toString(version).substring(0, Integer.toString(version).length() - 3))) + "." +
                            String.format("%03d", Integer.valueOf(Integer.toString(version).substring(Integer.toString(version).length() - 3)));
                }
                else {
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
                                    sb.append(container).append(" ").append(image_full)
                                            .append(" && docker login -u ").append(FactoryCollection.harborUsername(domainId))
                                            .append(" -p ").append(FactoryCollection.harborPassword(domainId))
                                            .append(" ").append(harborDomain)
                                            .append(" && docker push ").append(image_full)
                                            .append(" && docker rmi ").append(image_full);

                                    String[] cmd = {"bash", "-c", sb.toString()};

                                    Process proc = null;
                                    BufferedReader br = null;
                                    try {
                                        proc = new Exec(k8sFactory.client).exec(es_items.get(0), cmd, true, true);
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

}
