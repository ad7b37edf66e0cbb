package com.lannetra.server.controller;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.DateUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.PortRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ResourceSnapRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.Payment;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceSnap;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.InstantMetricModel;
import com.lannetra.server.model.request.MetricRequest;
import com.lannetra.server.model.request.ResourceSnapSelectRequest;
import com.lannetra.server.model.response.GapResponse;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.RangeMetricModel;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.AsyncPayService;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.ResourceService;
import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import javax.servlet.http.HttpServletRequest;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.RequestContext;

@Api(tags = "训练环境")
@RestController
public class ResourceController {
    final UserRepository userRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final ResourceRepository resourceRepository;
    final BalancesRepository balancesRepository;
    final MaterialsRepository materialsRepository;
    final PaymentRepository paymentRepository;
    final PortRepository portRepository;
    final PricePackageRepository packageRepository;
    final AsyncPayService payService;
    final DepUsersRepository depUsersRepository;
    final ResourceSnapRepository resourceSnapRepository;
    final ResourceService resourceService;
    final MessageUtil messageUtil;
    final CommonService commonService;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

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

        if (resource.getPackageType() != 0) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.resource.charge.type.error");
        }
        Materials materials = materialsRepository.findTopByResourceIdAndTypeOrderByIdDesc(resource.getId(), 0);
        Organization org = dep.getOrgConfig().getOrganization();
        //免费
        if (null != org.getFree() && org.getFree() == 1) {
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
                cost = resource.getPack().getCost() * (60 * 24 * 7) * count;
                remark = context.getMessage("msg.renew") + "-" + count + context.getMessage("msg.week");
                count *= 7;
            }
            //需要续租的金额:金额*副本数
            cost *= resource.getReplicas();
            if (balance < cost) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.org.balance.insufficient"));
                return res;
            }
            Payment payment = new Payment();

            payment = payService.saveBlance(org, cost, payment);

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
            payment.setCostTime(DATE_FORMAT.format(materials.getCostTime()) + "~" + DATE_FORMAT.format(end));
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


}
