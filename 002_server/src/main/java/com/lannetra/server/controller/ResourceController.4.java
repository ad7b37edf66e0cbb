package com.lannetra.server.controller;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.ExpansionRepository;
import com.lannetra.server.dao.K8sEventRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ResourceSnapRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.K8sEvent;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceExpansion;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.request.RJSortPageRequest;
import com.lannetra.server.model.request.ScaleRequest;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.PackageInfoModel;
import com.lannetra.server.model.response.ResourceModel;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.NoticeUserService;
import com.lannetra.server.service.ResourceService;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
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
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "训练环境")
public class ResourceController {

    final UserRepository userRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    /**
     * Reports the deleted flag as zero for live rows; every lookup here filters on deleted = 0 so
     * soft-deleted environments are invisible.
     */
    final SystemConfigRepository systemConfigRepository;
    final ResourceRepository resourceRepository;
    final BalancesRepository balancesRepository;
    final PricePackageRepository pricePackageRepository;
    final MaterialsRepository materialsRepository;
    final ExpansionRepository expansionRepository;
    final NoticeUserService noticeUserService;
    final DepUsersRepository depUsersRepository;
    final DomainRepository domainRepository;

    final ResourceSnapRepository resourceSnapRepository;

    final K8sEventRepository k8sEventRepository;
    final ResourceService resourceService;
    final MessageUtil messageUtil;
    final CommonService commonService;

    private static final Logger logger = LoggerFactory.getLogger(ResourceController.class);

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
        // Without a department in the session an empty response with no code is returned.
        if (depId == null) return res;
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // Level 3 is used when the user has no membership row in the department, and it restricts
        // the list to the user's own resources; other member types see every resource in the
        // department.
        Integer level = 3;
        if (depUsers != null) level = depUsers.getType();
        final Integer finalLevel = level;
        Specification<Resource> spec = new Specification<Resource>() {
            // The predicate list is a field of the specification and is not cleared, so each call
            // of toPredicate adds to it; it relies on being called once per query.
            final List<Predicate> predicates = new ArrayList<>();

            @Override
            public Predicate toPredicate(Root<Resource> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                if (finalLevel == 3) predicates.add(cb.equal(root.get("user").as(User.class), user));
                predicates.add(cb.equal(root.get("deleted"), 0));
                predicates.add(cb.equal(root.get("department").get("id"), depId));
                predicates.add(cb.equal(root.get("domain").get("id"), domainId));
                if (dto.getName() != null) predicates.add(cb.like(root.get("name"), "%" + dto.getName() + "%"));
                if (dto.getStatus() != null) predicates.add(cb.equal(root.get("status"), dto.getStatus()));
                if (dto.getUserId() != null) predicates.add(cb.equal(root.get("user").get("id"), dto.getUserId()));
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
            // Pages are 1-based in the request and 0-based for Spring Data, hence page - 1;
            // timeSort 0 means newest first, any other value oldest first.
            pageable = new PageRequest(dto.getPage() - 1, dto.getSize(), dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.Direction.ASC, "createdAt");
        } else {
            // Without a time sort, rows are ordered by id, newest first.
            pageable = new PageRequest(dto.getPage() - 1, dto.getSize(), Sort.Direction.DESC, "id");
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
                // Status -6 is reported to clients as -9.
                model.setStatus(resource.getStatus() == -6 ? -9 : resource.getStatus());
                model.setCreatedAt(resource.getCreatedAt());
                model.setAuditedAt(resource.getAuditedAt());
                model.setPackageType(resource.getPackageType());
                model.setReclaimedAt(resource.getReclaimedAt());
                model.setStartedAt(resource.getStartedAt());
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
                // The package price is per instance, so cost = package cost × replicas, e.g. 2.5 ×
                // 4 replicas = 10.
                model.setCost(pack.getCost() * resource.getReplicas());//计费要根据实例数计算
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
                        // The service is looked up in the namespace named by the resource guid, so
                        // each environment lives in its own namespace.
                        V1Service service = k8sFactory.coreV1Api.readNamespacedService("svc-resource-master", resource.getGuid(), null);
                        List<V1ServicePort> ports = service.getSpec().getPorts();
                        for (V1ServicePort port : ports) {
                            if ("ssh".equals(port.getName())) {
                                model.setSsh("ssh root@" + address + " -p " + port.getNodePort());
                            } else if ("jupyter".equals(port.getName())) {
                                // For matlab images the "jupyter" port serves VNC instead, so its
                                // node port goes into the vnc field.
                                if (resource.getImage().contains("matlab")) {
                                    model.setVnc(port.getNodePort());
                                } else {
                                    model.setJupyter(port.getNodePort());
                                }
                            } else if (resource.getTensorboardState() == 1 && "tensorboard".equals(port.getName())) {
                                // The tensorboard address is relative, built from the node port,
                                // e.g. port 31000 gives "k8s/31000/".
                                model.setTensorboard("k8s/" + port.getNodePort() + "/");
                            }
                        }
                        model.setPassword(EncodeUtil.rawInput(resource.getPassword()));
                    } catch (io.kubernetes.client.openapi.ApiException e) {
                        logger.info(e.getResponseBody());
                    }

                }
                String errorMessage = null;
                // Statuses 0 to 3 are treated as normal states with no error text; any other
                // status reads the stored message or derives one from events.
                if (resource.getStatus() != 0 && resource.getStatus() != 1 && resource.getStatus() != 2 && resource.getStatus() != 3) {
                    //获取错误消息
                    errorMessage = resource.getErrorMessage();
                    if (null == errorMessage || errorMessage.isEmpty()) {
                        // Only these statuses fall back to Kubernetes warning events; other
                        // failure statuses show the stored message or nothing.
                        if (resource.getStatus() == -4 || resource.getStatus() == -3 || resource.getStatus() == -2 || resource.getStatus() == 4 || resource.getStatus() == 5 || resource.getStatus()== 6) {
                            // Only the single most recent warning is fetched: page 0, size 1,
                            // newest id first.
                            Pageable eventPageable = new PageRequest(0, 1, Sort.Direction.DESC, "id");
                            Specification<K8sEvent> eventSpec = (root, query, cb) -> {
                                List<Predicate> lstPredicates = new ArrayList<>();
                                lstPredicates.add(
                                        cb.equal(root.get("namespace"), resource.getGuid())
                                );
                                lstPredicates.add(
                                        cb.equal(root.get("type"), "Warning")
                                );
                                // Only warnings raised since the resource last changed count, so
                                // errors from an earlier run of the same namespace are not shown
                                // again.
                                lstPredicates.add(
                                        cb.greaterThanOrEqualTo(root.get("lastOccurrenceTime"), resource.getUpdatedAt())
                                );
                                Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                                query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                                // The predicate is applied through query.where and null is
                                // returned; the repository then keeps the where clause already set
                                // on the query.
                                return null;
                            };
                            Page<K8sEvent> eventPage = k8sEventRepository.findAll(eventSpec, eventPageable);
                            if (null != eventPage && eventPage.getContent().size() > 0) {
                                K8sEvent event = eventPage.getContent().get(0);
                                // A popup value of 1 means the event was already matched to the
                                // current pod and its message is shown; -1 means it was judged
                                // stale and stays hidden; null or 0 means not yet judged.
                                if (null != event.getPopup() && event.getPopup() != 0) {
                                    if (event.getPopup() == 1) errorMessage = event.getMessage();
                                } else {
                                    List<V1Pod> v1Pods = k8sFactory.listPods(resource.getGuid());
                                    if (!v1Pods.isEmpty()) {
                                        OffsetDateTime preTime = null;
                                        String podName = null;
                                        for (V1Pod pod : v1Pods) {
                                            OffsetDateTime creationTimestamp = pod.getMetadata().getCreationTimestamp();
                                            if (null == preTime || creationTimestamp.isAfter(preTime)) {
                                                preTime = creationTimestamp;
                                                podName = pod.getMetadata().getName();
                                            }
                                        }
                                        // The warning is shown only when it belongs to the newest
                                        // pod, and popup is set to 1 so later listings reuse the
                                        // message without querying Kubernetes; an older pod's
                                        // warning is marked -1 and never shown again.
                                        if (event.getName().equals(podName)) {
                                            errorMessage = event.getMessage();
                                            event.setPopup(1);
                                        } else {
                                            event.setPopup(-1);
                                        }
                                    } else {
                                        // With no pods left there is nothing to compare against,
                                        // so the event is accepted and marked for display on later
                                        // calls, though its message is not used in this pass.
                                        event.setPopup(1);
                                    }
                                }
                            }
                            // The derived message is written back to the managed entity, and
                            // because the method is transactional it is persisted, so later
                            // listings take the stored-message path and skip the event lookup.
                            resource.setErrorMessage(errorMessage);
                        }

                    }
                }
                // A message stored as JSON carries one text per language; "en" is chosen when
                // Accept-Language starts with "en", otherwise "zh", and the whole JSON is returned
                // if that key is missing.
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
        // The resource must belong to both the caller's department and domain before any change is
        // allowed.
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
        // Free packages skip the balance check, and so do organizations whose free flag is 1;
        // otherwise a missing or negative summed balance blocks scaling.
        if (pricePackage.getCost() > 0) {
            if (null == org.getFree() || org.getFree() != 1) {
                Double balance = balancesRepository.sumBalance(org, 0);
                if (null == balance || balance < 0) throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.org.balance.insufficient");
            }
        }
        //套餐和实例数相同，不做调整
        if (resource.getPack().getId().equals(pricePackage.getId()) && dto.getInstance().equals(resource.getReplicas())) return res;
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
        // A null replica count is recorded as a single instance.
        expansion.setInstanceOld(resource.getReplicas() == null ? 1 : resource.getReplicas());
        // Returns resources that would have to be reclaimed to make room; they are preempted only
        // on the automatic path below.
        List<Resource> reclaims = resourceService.judgeSysScaleResource(expansion, identityDto);
        expansionRepository.save(expansion);
        SystemConfig audit = systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + domainId);
        // This reads as (audit enabled and set to "true") or (package does not auto-approve),
        // because && binds tighter than ||; either case leaves the order pending with status 0 and
        // the resource at status 2.
        if (null != audit && "true".equals(audit.getConfigValue()) || pricePackage.getAutoCheck() != 1) {
            //开启了审核选项或者套餐配置了需要审批
            expansion.setStatus(0);
            // The resource waits for approval, and the earlier error text is cleared so it is not
            // shown while pending.
            resource.setStatus(2);
            resource.setErrorMessage(null);
            noticeUserService.send(1, resource.getName(), user);
            return res;
        } else {
            if (null != reclaims)
                resourceService.doPreempt(reclaims, FactoryCollection.k8sFactory(domainId));
            resourceService.doScale(resource, expansion);
            // The resource is updated only after doScale returns, so it keeps the old package and
            // replicas if scaling throws.
            resource.setReplicas(expansion.getInstanceNew());
            resource.setPack(expansion.getPackNew());
            // A remark set during scaling is returned to the caller as a message in place of a
            // plain success code.
            if (null != expansion.getRemark()) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(expansion.getRemark());
                return res;
            }
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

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
        // Any failure while reclaiming is logged and turned into a generic system error, and the
        // exception rolls back the transaction.
        try {
            resourceService.doReclaim(FactoryCollection.k8sFactory(mDomainId), resource);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.system.error");
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

}
