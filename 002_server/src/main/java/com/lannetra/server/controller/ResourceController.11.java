package com.lannetra.server.controller;

import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.MessageUtil;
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
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceExpansion;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.TKeyPair;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.model.request.KeyPairEditRequest;
import com.lannetra.server.model.request.UpdateResourceRequest;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.AsyncPayService;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.NoticeUserService;
import com.lannetra.server.service.ResourceScheduleService;
import com.lannetra.server.service.ResourceService;
import io.kubernetes.client.openapi.ApiException;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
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

    @LogAnnotation(type = 0, msgExpression = "msg.update.resource")
    @ApiOperation(value = "修改镜像及套餐")
    @Transactional
    @RequestMapping(value = "/api/resource/update", method = RequestMethod.PUT)
    public ResultResponse updateResource(@RequestBody @Valid UpdateResourceRequest dto) throws ApiException {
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
            resourceService.updateWorkload(resource);
            if (null != resource.getMLabProject()) {
                resource.getMLabProject().setImage(image);
            }
        }else {
            //调整AI框架以及套餐个数

            commonService.judgeScaleResource(identityDto,pricePackage,dto.getInstance());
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
            resourceService.updateResource(resource, expansion);
            resource.setReplicas(expansion.getInstanceNew());
            resource.setPack(expansion.getPackNew());
            if (null != resource.getMLabProject()) {
                resource.getMLabProject().setImage(image);
            }

        }
        return res;
    }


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
        Long keyPairId = dto.getKeyPairId();
        TKeyPair tKeyPair = keyPairRepository.findOne(keyPairId);
        resource.setTKeyPair(tKeyPair);
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
        // 公钥以单引号包裹，防止被 shell 解释
        String publicKey = String.valueOf(tKeyPair.getPublicKey()).replace("'", "'\"'\"'");
        String[] cmd = {"sh", "-c", "mkdir -p /root/.ssh && echo '" + publicKey + "' > /root/.ssh/authorized_keys"};
        try{
            k8sFactory.exec(resource.getGuid(),cmd,false);
            resource.setKeyPairStatus(1);
        }catch (ApiException e){
            resource.setKeyPairStatus(0);
            logger.warn(e.getResponseBody());
        }
        return res;
    }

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
