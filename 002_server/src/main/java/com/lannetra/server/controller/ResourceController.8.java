package com.lannetra.server.controller;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.MLabProjectRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.OperationLogRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ResourceSnapRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.MLabText;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.OperationLog;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceExpansion;
import com.lannetra.server.entity.ResourceSnap;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.harbor.model.RepositoryDescription;
import com.lannetra.server.model.request.TensorboardRequest;
import com.lannetra.server.model.request.UpdateFrameworkRequest;
import com.lannetra.server.model.response.MLabInfoResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.ResourceService;
import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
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
    final BalancesRepository balancesRepository;
    final MaterialsRepository materialsRepository;
    final DepUsersRepository depUsersRepository;
    final DomainRepository domainRepository;
    final ReferDurationRepository referDurationRepository;
    final ResourceSnapRepository resourceSnapRepository;
    final MessageSource messageSource;
    final MLabProjectRepository mLabProjectRepository;
    final OperationLogRepository operationLogRepository;
    final ResourceService resourceService;
    final MessageUtil messageUtil;
    private final static Logger logger = LoggerFactory.getLogger(ResourceController.class);

    V1Patch array =
            new V1Patch("[{\"op\": \"replace\", \"path\": \"/spec/replicas\",\"value\": 0}]");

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
        Organization org1 = resource.getDepartment().getOrgConfig().getOrganization();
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
        if ((resource.getImage().contains("horovod") && !dto.getImage().contains("horovod")) ||
                (!resource.getImage().contains("horovod") && dto.getImage().contains("horovod"))) {
            throw new MessageCodeException(resource.getName(), guid, "msg.frame.horovod.incompatible");
        }
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(resource.getUser().getId()), "resource:replaceframework", depId)) {
            throw new MessageCodeException(resource.getName(), guid, "msg.account.unauthorized");
        }
        String harborDomain = FactoryCollection.harborDomain(domainId);
        String image = harborDomain + "/" + dto.getImage();
        resource.setImage(image);
        resourceService.updateWorkload(resource);
        if (null != resource.getMLabProject()) {
            resource.getMLabProject().setImage(image);
        }
        return res;
    }


    @LogAnnotation(type = 0, msgExpression = "msg.resource.tensorboard.enable")
    @ApiOperation(value = "tensorboard开关", notes = "v3.5新增")
    @Transactional
    @PostMapping(value = "/api/resource/{id}/tensorboard")
    public ResultResponse tensorboard(@PathVariable(value = "id") Long id, @RequestBody @Valid TensorboardRequest dto)
            throws io.kubernetes.client.openapi.ApiException {
        ResultResponse res = new ResultResponse();
        Resource resource = resourceRepository.findOne(id);
        String guid = resource.getGuid();
        res.setEntity(resource.getName());
        res.setGuid(guid);
        resource.setTensorboardState(dto.getState());
        resource.setLogDir(dto.getLogDir());
        resourceService.updateWorkload(resource);
        return res;
    }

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
        res.setFrame(image.substring(image.indexOf("/") + 1));
        String[] imageSplit = res.getFrame().split(":");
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

    @Transactional
    public void autoReclaimScheduler() throws io.kubernetes.client.openapi.ApiException {
        List<MLabProject> projects = mLabProjectRepository.findAllAutoReclaim();
        if(projects != null) {
            long currentTimeMillis = System.currentTimeMillis();
            Date now = new Date(currentTimeMillis);
            for(MLabProject project: projects) {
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
                            project.setLastProbe(null);
                            OperationLog log = new OperationLog();
                            log.setDepartment(resource.getDepartment());
                            log.setOrganization(resource.getDepartment().getOrgConfig().getOrganization());
                            log.setDomain(resource.getDomain());
                            log.setUsername(messageSource.getMessage("msg.system", null, null));
                            log.setResourceGuid(resource.getGuid());
                            log.setResourceName(resource.getName());
                            log.setResourceType(0);
                            log.setDuration(new Date().getTime() - now.getTime());
                            log.setRes(Constants.SC_OK);
                            log.setCreatedAt(new Date());
                            log.setContent(messageUtil.getMessageJson("msg.reclaim.auto"));
                            operationLogRepository.save(log);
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
                                    if(expansion.getStatus() != null && expansion.getStatus() == 0) {
                                        expansion.setStatus(-1);
                                    }
                                }
                            }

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
}
