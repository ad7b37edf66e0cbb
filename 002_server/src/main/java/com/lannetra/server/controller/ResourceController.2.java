package com.lannetra.server.controller;
import com.google.common.base.Strings;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.exception.MessageJsonException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.model.request.CreateResourceRequest;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.PasswordEditRequest;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.NoticeUserService;
import com.lannetra.server.service.ResourceService;

import io.kubernetes.client.Exec;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1Pod;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import javax.validation.Valid;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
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

    final SystemConfigRepository systemConfigRepository;

    final ResourceRepository resourceRepository;

    final PricePackageRepository pricePackageRepository;

    final MaterialsRepository materialsRepository;

    final NoticeUserService noticeUserService;

    final DepUsersRepository depUsersRepository;

    final DomainRepository domainRepository;

    final ResourceService resourceService;

    final MessageUtil messageUtil;

    final CommonService commonService;

    @LogAnnotation(type = 0, msgExpression = "msg.create.resource")
    @ApiOperation(value = "新建开发环境", notes = "v3.6修改，增加参数密钥对")
    @Transactional(rollbackFor = Exception.class)
    @PostMapping(value = "/api/resource")
    public ResultResponse create(@RequestBody @Valid
                                          CreateResourceRequest dto) throws ApiException, io.kubernetes.client.openapi.ApiException, InterruptedException {

        ResultResponse res = new ResultResponse();
        res.setEntity(dto.getName());

        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);

        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // Only members of type 3 go through the extra department permission check. Other types are
        // not checked here.
        if (depUsers.getType().intValue() == 3) {
            if (!DepartmentController.isDepPermission("resource:create", depId)) {
                throw new MessageCodeException(dto.getName(), null, "msg.account.unauthorized");
            }
        }

        // An empty password is replaced by the first 12 hex characters of a random UUID with its
        // dashes removed. The replacement is at least 6 characters long and has no '%', so it
        // always passes the matlab rule below.
        if (StringUtils.isEmpty(dto.getPassword())) {
            dto.setPassword(UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        }

        // Matlab images need a password of at least 6 characters with no '%', plus a non-empty
        // license. The match is a substring test on the repository name.
        if (dto.getRepository().contains("matlab")) {
            if (dto.getPassword().length() < 6 || dto.getPassword().contains("%")) {
                throw new MessageCodeException(dto.getName(), null, "msg.resource.password.invalid");
            }

            if (Strings.isNullOrEmpty(dto.getLicense())) {
                throw new MessageCodeException(dto.getName(), null, "msg.resource.matlab.license.empty");
            }

        }

        // Horovod repositories need at least 2 replicas.
        if (dto.getReplicas() < 2 && dto.getRepository().contains("horovod")) {
            throw new MessageCodeException(dto.getName(), null, "msg.resource.horovod.replicas");
        }

        PricePackage pack = pricePackageRepository.findByIdAndStatusAndDeleted(dto.getPackageId(), 1, 0);
        if (null == pack) {
            throw new MessageCodeException(dto.getName(), null, "msg.package.not.available");
        }

        // Names must be unique among non-deleted environments of the same department.
        Integer count = resourceRepository.countByNameAndDepartmentIdAndDeleted(dto.getName(), depId, 0);
        if (null != count && count > 0) {
            throw new MessageJsonException(dto.getName(), null,
                    "msg.dep.resource.name.exist.error", new String[]{"msg.type.resource"});
        }

        Long domain_id = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domain_id);
        Organization org = dep.getOrgConfig().getOrganization();

        Integer priority = Optional.ofNullable(user.getResourcePriority()).orElse(0);
        ResourceIdentityDto identityDto = ResourceIdentityDto.builder().domain(domain).organization(org).department(dep)
                .user(user).audit(false)
                .name(dto.getName()).pack(pack).replica(dto.getReplicas())
                .priority(priority)
                .operate("create").build();
        // These checks run before assembleResource, so a quota, storage or image failure throws
        // before any Resource or guid exists. rollbackFor = Exception.class also rolls back on
        // checked exceptions such as ApiException.
        resourceService.checkOrgQuota(identityDto, org);
        resourceService.checkDepQuota(dto.getPackageType(), identityDto);
        resourceService.checkCephStorage(identityDto, dto.getCephStorage());
        resourceService.checkImage(identityDto, dto.getRepository(), dto.getTag(), domain.getId());
        commonService.judgeResource(identityDto);
        // judgeSysResource runs last among the checks because its result, the environments to
        // reclaim, is used only after assembly succeeds.
        List<Resource> reclaims = resourceService.judgeSysResource(identityDto);

        Resource resource = resourceService.assembleResource(dto, identityDto);

        resourceService.checkBalance(resource, org);
        res.setGuid(resource.getGuid());

        resourceService.checkPort(resource, dto.getPorts());

        resourceService.checkStorageMount(dto.getStorages(), resource);

        // ceph挂载
        resourceService.assembleBlockStorage(dto.getCephStorage(), resource);

        //组装子项目
        resourceService.assembleProject(resource);

        SystemConfig audit = systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + domain_id);
        // The environment waits for approval (status 0) when the domain's
        // RESOURCE_AUDIT_<domainId> setting is exactly "true" or the package's autoCheck is not 1.
        // It returns before preemption and doCreate, so nothing is scheduled or reclaimed until
        // approval.
        if ((null != audit && "true".equals(audit.getConfigValue())) || pack.getAutoCheck().intValue() != 1) {
            resource.setStatus(0);
            noticeUserService.send(0, resource.getName(), user);
            return res;
        }

        // Reclaims come from judgeSysResource and are preempted only on the immediate-create path,
        // after all checks and the audit branch have passed.
        if (null != reclaims) {
            resourceService.doPreempt(reclaims, FactoryCollection.k8sFactory(domain_id));
        }

        resourceService.doCreate(resource);

        return res;
    }

    @LogAnnotation(type = 0, msgExpression = "msg.reset.pwd")
    @ApiOperation("重置环境密码")
    @Transactional
    @PutMapping(value = "/api/resource/{id}/password")
    public ResultResponse restPwd(
            @ApiParam("资源环境id")
            @PathVariable("id") Long id,
            @Valid @RequestBody PasswordEditRequest dto) throws Exception {
        ResultResponse res = new ResultResponse();
        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();

        Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
        if (null == resource) {
            throw new MessageCodeException(null, null, "msg.resource.not.exist");
        }
        res.setEntity(resource.getName());
        res.setGuid(resource.getGuid());

        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // Whether access is granted depends on the member type and on whether the caller owns the
        // environment.
        if (!DepartmentController.isMemberDepPermission(
                depUsers.getType(),
                userId.equals(resource.getUser().getId()),
                "resource:password", depId)) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
        }

        String password = dto.getPassword();
        // The Base64 form is stored on the entity before the matlab length check. If the check
        // below throws, the transaction rolls back that change.
        resource.setPassword(EncodeUtil.encodeBase64(password.getBytes(StandardCharsets.UTF_8)));

        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        // For matlab, the password reaches the container through the PASSWORD env var of the first
        // container in "deploy-resource". After the deployment is replaced, its pods are deleted
        // so they restart with the new value, and the status is set to 5.
        if (resource.getImage().contains("matlab")) {
            if (password.length() < 6 || password.contains("%")) {
                throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.resource.password.invalid");
            }

            AppsV1Api appsV1Api = k8sFactory.appsV1Api;
            V1Deployment deployment = appsV1Api.readNamespacedDeployment("deploy-resource",
                    resource.getGuid(), null);

            if (null != deployment) {
                List<V1EnvVar> env = deployment.getSpec().getTemplate().getSpec().getContainers().get(0).getEnv();
                for (V1EnvVar var : env) {
                    if ("PASSWORD".equals(var.getName())) {
                        var.setValue(password);
                    }
                }
                appsV1Api.replaceNamespacedDeployment("deploy-resource", resource.getGuid(), deployment, null, null, null, null);
                resource.setStatus(5);
                k8sFactory.deletePods(resource.getGuid());
            }

        } else {
            // For other images, the password is changed in every running pod. If no pods exist,
            // only the stored password changes.
            List<V1Pod> podList = k8sFactory.listPods(resource.getGuid());
            if (!CollectionUtils.isEmpty(podList)) {
                // single-quote the password so the shell treats it as literal text
                String quotedPassword = "'" + password.replace("'", "'\"'\"'") + "'";
                // The exec runs through bash -c, so the password must be wrapped in single quotes
                // with each embedded quote written as '"'"'. Without the quoting, spaces, $, ; or
                // | in a password would be parsed by the shell.
                String[] cmd = {"bash", "-c", "export JUPYTER_PWD=" + quotedPassword + " && echo root:" + quotedPassword + " | chpasswd && notebook restart"};
                Process proc = null;
                for (V1Pod pod : podList) {
                    try {
                        // waitFor blocks until the command ends in that pod. The process is
                        // destroyed even when exec or waitFor throws, so one failing pod stops the
                        // remaining pods from being updated.
                        proc = new Exec(k8sFactory.client).exec(pod, cmd, false, false);
                        proc.waitFor();
                    } finally {
                        if (null != proc) {
                            proc.destroy();
                        }
                    }
                }
            }
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    @LogAnnotation(type = 0, msgExpression = "msg.renew.auto")
    @ApiOperation("开启或关闭自动续费")
    @Transactional
    @RequestMapping(value = "/api/resource/{id}/renew/{flag}", method = RequestMethod.PATCH)
    public ResultResponse renewResource(
            @ApiParam("资源环境id")
            @PathVariable("id") Long id,
            @ApiParam("0:关闭自动续费 1:开启")
            @PathVariable("flag") Integer flag) {
        ResultResponse res = new ResultResponse();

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

        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(
                depUsers.getType(),
                userId.equals(resource.getUser().getId()),
                "resource:renew", depId)) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
        }

        // Only 0 and 1 are accepted. Any other value returns SC_MSG without changing anything,
        // although the resource lookup and permission check have already run.
        if (flag != 0 && flag != 1) {
            res.setMessage("flag value [0,1]");
            res.setCode(Constants.SC_MSG);
            return res;
        } else {
            resource.setRenewal(flag);
            // The new flag is also copied onto the latest type-0 Materials row for this
            // environment, if one exists. The change is persisted through the transaction rather
            // than an explicit save.
            Materials materials = materialsRepository.findTopByResourceIdAndTypeOrderByIdDesc(resource.getId(), 0);
            resource.setRenewal(flag);
            if (null != materials) {
                materials.setRenewal(flag);
            }
        }

        res.setCode(Constants.SC_OK);
        return res;
    }

    @LogAnnotation(type = 0, msgExpression = "msg.remove.resource")
    @ApiOperation("删除环境")
    @Transactional
    @RequestMapping(value = "/api/resource/remove", method = RequestMethod.DELETE)
    public ResultResponse remove(@RequestBody @Valid IdsRequest dto)
            throws Exception {
        ResultResponse res = new ResultResponse();

        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);

        List<Resource> resources = resourceRepository.findByIdInAndDeleted(dto.getIds(), 0);
        // The names and guids are joined with a leading comma, which substring(1) removes. For
        // example, names a and b give ",a,b", which becomes "a,b". An empty list leaves the entity
        // and guid unset.
        if (null == resources) {
            return res;
        }

        StringBuilder resourceNames = new StringBuilder();
        StringBuilder resourceGuids = new StringBuilder();
        for (Resource resource : resources) {
            resourceNames.append(",").append(resource.getName());
            resourceGuids.append(",").append(resource.getGuid());
        }

        if (resourceNames.length() > 1 && resourceGuids.length() > 1) {
            res.setEntity(resourceNames.substring(1));
            res.setGuid(resourceGuids.substring(1));
        }

        // The department check comes after the entity and guid are filled in, so the SC_MSG
        // response still names the requested environments.
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            res.setMessage(this.messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);

        // Permission is checked per environment, in the order they are listed. An unauthorized one
        // throws, and the transaction rolls back the database changes made by the earlier doRemove
        // calls.
        for (Resource resource : resources) {

            if (!DepartmentController.isMemberDepPermission(
                    depUsers.getType(),
                    userId.equals(resource.getUser().getId()),
                    "resource:delete", depId)) {
                throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.account.unauthorized");
            }

            resourceService.doRemove(resource);
        }

        return res;
    }

}
