package com.lannetra.server.controller;
import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.TimeUtil;
import com.lannetra.server.dao.HarborRepoTagRepository;
import com.lannetra.server.dao.HarborUserRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ResourceSnapRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.HarborRepoTag;
import com.lannetra.server.entity.HarborUser;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceSnap;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.Project;
import com.lannetra.server.harbor.model.ProjectMember;
import com.lannetra.server.harbor.model.ProjectMemberEntity;
import com.lannetra.server.harbor.model.ProjectMetadata;
import com.lannetra.server.harbor.model.ProjectReq;
import com.lannetra.server.harbor.model.RetagReq;
import com.lannetra.server.harbor.model.UserEntity;
import com.lannetra.server.model.request.ImageCreateRequest;
import com.lannetra.server.model.response.ResultResponse;

import io.kubernetes.client.Exec;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Pod;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

    private static final Logger logger = LoggerFactory.getLogger(ResourceController.class);
    final ResourceRepository resourceRepository;
    final ResourceSnapRepository resourceSnapRepository;
    final MessageUtil messageUtil;
    final HarborRepoTagRepository harborRepoTagRepository;

    final HarborUserRepository harborUserRepository;

    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();

    private static final Map<String, Future<?>> FUTURE_MAP = new HashMap<>();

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
        resource.setSnapStatus(1);
        res.setCode(Constants.SC_OK);
        return res;
    }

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
        resource.setSnapStatus(0);
        res.setCode(Constants.SC_OK);
        return res;
    }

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
        if (null == snap.getReTag() || snap.getReTag().intValue() == 0) {
            String repo = snap.getImage().substring(snap.getImage().indexOf("/") + 1, snap.getImage().lastIndexOf(":"));
            ProductsApi harborApi = FactoryCollection.harborApi(domainId);
            try {
                harborApi.repositoriesRepoNameTagsTagDelete(repo, snap.getImageVersion());
            } catch (ApiException e) {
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
                if (null != snapList && snapList.size() >= 20) {
                    for (int i = snapList.size() - 1; i >= 19; i--) {
                        ResourceSnap snap = snapList.get(i);
                        String repo = snap.getImage().substring(snap.getImage().indexOf("/") + 1, snap.getImage().lastIndexOf(":"));
                        try {
                            harborApi.repositoriesRepoNameTagsTagDelete(repo, snap.getImageVersion());
                        } catch (ApiException e) {
                            logger.error(e.getLocalizedMessage(), e);
                        }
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
                        return;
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
                    logger.info("method:{}----message:{}", "scheduleSnapshot[3665]", e.getResponseBody());
                }

                String image = resource.getImage();
                String[] imageSplit = image.replace(harborDomain + "/", "").replace(":", "/").split("/");

                // Next tag: the latest snapshot's x.y.z version plus one, each part zero-padded to three digits
                String randomTag = "0.0.001";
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
                Integer count = this.resourceSnapRepository.countByResourceAndImageAndDeleted(resource, image_full, 0);
                if (count.intValue() <= 0) {
                    ResourceSnap snap = new ResourceSnap();
                    Date now = new Date();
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

                                                sb.append(container).append(" ").append(image_full).append(" && docker login -u ")
                                                        .append(FactoryCollection.harborUsername(domainId)).append(" -p ")
                                                        .append(FactoryCollection.harborPassword(domainId)).append(" ")
                                                        .append(harborDomain).append(" && docker push ")
                                                        .append(image_full).append(" && docker rmi ").append(image_full);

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
                                        snap.setStatus(Integer.valueOf(1));
                                        FUTURE_MAP.put(repoName, future);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("commitImage error !", e);
                        snap.setStatus(Integer.valueOf(-1));
                    }
                }
            }
        }
    }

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

    @ApiOperation(value = "快照发布", notes = "v3.5新增")
    @LogAnnotation(type = 0, msgExpression = "msg.snapshot.deploy")
    @PostMapping("/api/resource/snapshot/{id}/tags")
    @Transactional
    public ResultResponse reTagImage(@PathVariable("id") Long id, @RequestBody @Valid ImageCreateRequest dto) throws InterruptedException {
        ResultResponse res = new ResultResponse();
        ResourceSnap snap = (ResourceSnap) this.resourceSnapRepository.findOne(id);
        try {
            String image = snap.getImage().substring(snap.getImage().indexOf("/") + 1);
            String repo = String.format("%s/%s", new Object[]{dto.getProject(), dto.getImage()});
            ProductsApi productsApi = FactoryCollection.harborApi(ShiroUtils.getDomain());
            productsApi.repositoriesRepoNameTagsPost(repo, (new RetagReq()).srcImage(image).tag(dto.getTag()).override(Boolean.TRUE));
            String[] split = image.split(":");
            String digest = harborTag(split[0], split[1], productsApi, repo, dto.getTag(), dto.getRemark());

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
}
