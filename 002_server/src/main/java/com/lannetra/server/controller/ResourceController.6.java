package com.lannetra.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.dao.HarborRepoTagRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ResourceSnapRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.HarborRepoTag;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceSnap;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.Project;
import com.lannetra.server.harbor.model.ProjectSummary;
import com.lannetra.server.model.InstantMetricModel;
import com.lannetra.server.model.request.ImageCreateRequest;
import com.lannetra.server.model.response.DataSetCapacityResponse;
import com.lannetra.server.model.response.ImageCommitResponse;
import com.lannetra.server.model.response.NotebookMetricResponse;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.ResourceScheduleService;
import com.lannetra.server.service.ResourceService;

import io.kubernetes.client.Exec;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Pod;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;
import java.io.BufferedReader;
import java.io.InputStreamReader;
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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "训练环境")
@RestController
public class ResourceController {

    final HarborProjectRepository harborProjectRepository;
    final SystemConfigRepository systemConfigRepository;
    final ResourceRepository resourceRepository;
    final StorageRepository storageRepository;
    final DepUsersRepository depUsersRepository;
    final PriceRepository priceRepository;
    final ReferDurationRepository referDurationRepository;
    final DepQuotasRepository depQuotasRepository;
    final ResourceSnapRepository resourceSnapRepository;
    final ResourceService resourceService;
    final StorageServiceFactory storageServiceFactory;
    final MessageUtil messageUtil;
    final HarborRepoTagRepository harborRepoTagRepository;
    final CommonService commonService;
    final ResourceScheduleService resourceScheduleService;

    private static final Logger logger = LoggerFactory.getLogger(ResourceController.class);
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();
    private static final Map<String, Future<?>> FUTURE_MAP = new HashMap<>();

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
        Long all = referDurationRepository.calculateAllByReferTypeAndReferenceAndDepAndDomain(0, resource.getId(), depId, domainId);
        res.setDuration(all);
        res.setTimeRemain(-1L);
        DepUsers depUser = depUsersRepository.findTopByUserIdAndDepartmentId(userId, depId);
        if (null != depUser && depUser.getType() == 3) {
            DepQuotas depQuotas = depQuotasRepository.findByDepartmentIdAndDomainId(depId, domainId);
            if (null != depQuotas && depQuotas.getResourceTime() != -1L) {
                long remainedTime = depQuotas.getResourceTime() - all;
                res.setTimeRemain(remainedTime > 0 ? remainedTime : 0L);
            }
        }
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        Storage pvs = storageRepository.findByUserIdAndGuidAndDomainId(userId, domainId);
        if (pvs != null) {
            String volumeUsed = storageServiceFactory.getVolumeUsed(pvs, k8sFactory);
            String pvsSize = SizeConverter.convertBytes(Float.parseFloat(volumeUsed == null ? "0" : volumeUsed), true);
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
                String query = "/api/v1/query?query=%s{namespace=\"" + namespace + "\",container=\"resource\"}";
                JSONArray result = k8sFactory.parsePromResult(String.format(query, "container_fs_usage_bytes"));
                if (!result.isEmpty()) {
                    String fsUsage = SizeConverter.convertBytes(Float.parseFloat(result.getJSONObject(0).getJSONArray("value").getString(1)), true);
                    result = k8sFactory.parsePromResult(String.format(query, "container_fs_limit_bytes"));
                    if (!result.isEmpty()) {
                        String fsLimit = SizeConverter.convertBytes(Float.parseFloat(result.getJSONObject(0).getJSONArray("value").getString(1)), true);
                        res.setDiskUsage(fsUsage + "/" + fsLimit);
                    }
                }
                //gpu使用率
                Map<String, String> nodeSelector = pod.getSpec().getNodeSelector();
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
                long free = Long.parseLong(p_value) / 1073741824L - allocatedQuota - 2;
                res.setCapacity(free > 0 ? free : 0L);
            }
        }
        Price price = priceRepository.findByTypeAndDomainId(4, domainId);
        res.setPrice(price.getPrice());
        res.setCode(Constants.SC_OK);
        return res;
    }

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
        if (future.isDone()) {
            Long domainId = ShiroUtils.getDomain();
            String[] split = image.split(":");
            ResourceSnap snap = null;
            try {
                //删除map缓存
                FUTURE_MAP.remove(image);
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
                            return res;
                        } else if (result.containsKey("replaceId")) {
                            String image_full = FactoryCollection.harborDomain(domainId) + "/" + image;
                            res = updateImage(result.getLong("replaceId"), image_full, res);
                        }
                    }
                }
                //检查是否有数据适配
                DetailedTag harborImage = commonService.getHarborImage(domainId, split[0], split[1]);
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
        if (!dto.getImage().matches("^[a-z0-9]+(?:-[a-z0-9]+)*")) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.resource.commit.name.invalid");
        }
        if (!dto.getTag().matches("^[a-z0-9]+(?:\\.[a-z0-9]+)*")) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.resource.commit.tag.invalid");
        }
        String repoName = dto.getProject() + "/" + dto.getImage();
        String repo = repoName + ":" + dto.getTag();
        String image_full = harborDomain + "/" + repo;
        ProductsApi productsApi = FactoryCollection.harborApi(domainId);
        try {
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
                                List<V1Pod> es_items = k8sFactory.coreV1Api.listNamespacedPod("kube-system", null, null, null, "spec.nodeName=" + pod.getSpec().getNodeName(),
                                        "k8s-app=fluentd-es", null, null, null, null, null).getItems();
                                Future<JSONObject> future = THREAD_POOL.submit(() -> {
                                    if (null != es_items && !es_items.isEmpty()) {
                                        //fluentd-es-xxx
                                        V1Pod fluentd = es_items.get(0);
                                        ProjectSummary summary = productsApi.projectsProjectIdSummaryGet(dto.getProjectId());
                                        long total = (long) summary.getQuota().getHard().getOrDefault("storage", 0L);
                                        String container = containerStatus.getContainerID().substring(9);
                                        StringBuilder sb = new StringBuilder("docker commit ");
                                        Map<String, String> nodeSelector = pod.getSpec().getNodeSelector();
                                        if (nodeSelector.containsKey("gpu")) {
                                            sb.append("-c \"ENV NVIDIA_VISIBLE_DEVICES=all\" ");
                                        }
                                        sb.append(container).append(" ").append(shellQuote(image_full));
                                        Process proc = null;
                                        BufferedReader br = null;
                                        String[] cmd = new String[]{"bash", "-c", ""};
                                        if (total != -1) {
                                            long used = (long) summary.getQuota().getUsed().getOrDefault("storage", 0L);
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
                                            sb = new StringBuilder();
                                        } else {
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
                                            jsonObject.put("adapt", null);
                                            if (null != dto.getReplaceFramework() && dto.getReplaceFramework() == 1) {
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
        res.setCode(Constants.SC_OK);
        return res;
    }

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

    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }
}
