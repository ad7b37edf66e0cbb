package com.lannetra.server.controller;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.StorageDeptRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceStorage;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.StorageDept;
import com.lannetra.server.entity.StorageExpansion;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.model.request.ResourceStorageRequest;
import com.lannetra.server.model.response.CephExpandModel;
import com.lannetra.server.model.response.CephModel;
import com.lannetra.server.model.response.GfsModel;
import com.lannetra.server.model.response.ResourceStorageResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.ResourceService;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.models.V1ConfigMapVolumeSource;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1EmptyDirVolumeSource;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1HostPathVolumeSource;
import io.kubernetes.client.openapi.models.V1KeyToPath;
import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaimVolumeSource;
import io.kubernetes.client.openapi.models.V1StatefulSet;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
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
  final StorageDeptRepository storageDeptRepository;
  final PaymentRepository paymentRepository;
  final DepUsersRepository depUsersRepository;
  final DomainRepository domainRepository;
  final OrganizationQuotasRepository organizationQuotasRepository;
  final PriceRepository priceRepository;
  final ReferDurationRepository referDurationRepository;
  final DepQuotasRepository depQuotasRepository;
  final ResourceService resourceService;
  final StorageServiceFactory storageServiceFactory;
  final MessageUtil messageUtil;
  private static final Logger logger = LoggerFactory.getLogger(ResourceController.class);

  @ApiOperation(value = "环境存储详情")
  @Transactional
  @GetMapping("/api/resource/{id}/storage")
  public ResourceStorageResponse resourceStorage(@PathVariable("id") Long id) throws Exception {
    ResourceStorageResponse res = new ResourceStorageResponse();
    Long domainId = ShiroUtils.getDomain();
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
    Resource resource = resourceRepository.findByIdAndDeleted(id, 0);
    if (null == resource) {
      res.setCode(Constants.SC_REDIRECT);
      res.setMessage(messageUtil.getMessage("msg.resource.not.exist"));
      return res;
    }

    K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);

    List<ResourceStorage> storages = resource.getStorages();
    if (null != storages && storages.size() > 0) {
      List<GfsModel> mountModels = new ArrayList<>(storages.size());
      CephModel cephModel = null;
      Price price = priceRepository.findByTypeAndDomainId(4, domainId);
      for (ResourceStorage storage : storages) {
        Storage s = storage.getStorage();
        if (s.getName().equals(s.getUser().getGuid().replace("-", ""))) {
          continue;
        }
        if (s.getType() != null && s.getType() == 2) {
          cephModel = new CephModel();
          cephModel.setId(s.getId());
          cephModel.setName(s.getName());
          cephModel.setPath(storage.getPath());

          cephModel.setPrice(price.getPrice());
          String volumeUsed = storageServiceFactory.getVolumeUsed(s, k8sFactory);

          cephModel.setCapacity(
              StringUtils.HumanFilesize(Long.parseLong(volumeUsed == null ? "0" : volumeUsed))
                  + "/"
                  + StringUtils.HumanFilesize(s.getCapacity().longValue() * 1024 * 1024 * 1024));
          Double payment =
              paymentRepository.sumByResourceIdAndType(s.getId(), 2);
          cephModel.setCost(payment);
          List<StorageExpansion> expansions = s.getExpansions();
          if (null != expansions && !expansions.isEmpty()) {
            List<CephExpandModel> cephExpandModels = new ArrayList<>(expansions.size());
            for (StorageExpansion expansion : expansions) {
              CephExpandModel expandModel = new CephExpandModel();
              expandModel.setBefore(expansion.getBeforeCapacity());
              expandModel.setAfter(expansion.getAfterCapacity());
              expandModel.setState(expansion.getState());
              expandModel.setWhen(expansion.getCreatedAt());
              cephExpandModels.add(expandModel);
            }
            cephModel.setExpands(cephExpandModels);
          }
          continue;
        }
        GfsModel mountModel = new GfsModel();
        mountModel.setId(s.getId());
        mountModel.setName(s.getName());
        mountModel.setPath(storage.getPath());
        mountModels.add(mountModel);
      }
      res.setCephModel(cephModel);
      res.setStorages(mountModels);
    }
    res.setCode(Constants.SC_OK);
    return res;
  }

  @LogAnnotation(type = 0, msgExpression = "msg.storage.resource")
  @ApiOperation(value = "更换存储")
  @Transactional
  @RequestMapping(value = "/api/resource/storage", method = RequestMethod.PUT)
  public ResultResponse reStorage(@RequestBody @Valid ResourceStorageRequest dto)
      throws Exception {
    ResultResponse res = new ResultResponse();
    Resource resource = resourceRepository.findByIdAndDeleted(dto.getId(), 0);
    if (null == resource) {
      throw new MessageCodeException(null, null, "msg.resource.not.exist", new String[0]);
    }
    res.setEntity(resource.getName());
    res.setGuid(resource.getGuid());

    Long userId = ShiroUtils.getUserId();
    if (userId == null) {
      throw new MessageCodeException(
          resource.getName(), resource.getGuid(), "msg.account.unauthenticated", new String[0]);
    }
    Long depId = ShiroUtils.getDepartmentId();
    if (depId == null) {
      throw new MessageCodeException(
          resource.getName(), resource.getGuid(), "msg.account.dep.unauthenticated", new String[0]);
    }
    User user = userRepository.findOne(userId);
    OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
    DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
    if (!DepartmentController.isMemberDepPermission(
        depUsers.getType(),
        userId.equals(resource.getUser().getId()),
        "resource:replacestorage",
        depId)) {
      throw new MessageCodeException(
          resource.getName(), resource.getGuid(), "msg.account.unauthorized", new String[0]);
    }

    MLabProject mLabProject = resource.getMLabProject();

    resource.getStorages().clear();
    Map<Long, String> dtoStorages = dto.getStorages();
    if (null != dtoStorages && !dtoStorages.isEmpty()) {
      Collection<String> values = dtoStorages.values();
      long count = values.stream().distinct().count();
      if (values.size() > count) {
        throw new MessageCodeException(
            resource.getName(), resource.getGuid(), "msg.storage.mount.path.duplicated",
            new String[0]);
      }
      String[] args = {"/ai/"};
      dtoStorages.forEach(
          (k, v) -> {
            if (!(v.startsWith("/ai/") && !"/ai/".equals(v))) {
              throw new BusinessException(
                  messageUtil.getMessage("msg.storage.mount.path.error", args));
            }

            Storage mountStorage = storageRepository.findOne(k);
            if (null == mountStorage
                || !(userId.equals(mountStorage.getUser().getId())
                    || resource.getUser().getId().equals(mountStorage.getUser().getId())
                    || null
                        != storageDeptRepository.findByStorageIdAndDepartmentId(
                            mountStorage.getId(), resource.getDepartment().getId()))) {
              throw new BusinessException(messageUtil.getMessage("msg.account.unauthorized"));
            }

            ResourceStorage r_storage = new ResourceStorage();
            r_storage.setResource(resource);
            r_storage.setStorage(mountStorage);
            r_storage.setPath(v);
            resource.getStorages().add(r_storage);
          });
      if (null != mLabProject) {
        resourceService.checkMlabStorageMount(dtoStorages, mLabProject);
      }
    }

    Long domain = resource.getDomain().getId();
    K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain);
    V1Namespace namespace = null;
    try {
      namespace = k8sFactory.coreV1Api.readNamespace(resource.getGuid(), null);
    } catch (io.kubernetes.client.openapi.ApiException e) {
      logger.info(e.getResponseBody());
    }
    if (null == namespace) {
      resourceService.doCreate(resource);
      return res;
    }
    List<V1Volume> volumes = new ArrayList<>();
    volumes.add(
        new V1Volume()
            .name("shm")
            .emptyDir(new V1EmptyDirVolumeSource().medium("Memory")));
    volumes.add(
        new V1Volume()
            .name("timezone")
            .hostPath(new V1HostPathVolumeSource().path("/usr/share/zoneinfo/Asia/Shanghai")));
    volumes.add(
        new V1Volume()
            .name("cpuinfo")
            .hostPath(
                new V1HostPathVolumeSource()
                    .path("/var/lib/lxcfs/proc/cpuinfo")
                    .type("File")));
    volumes.add(
        new V1Volume()
            .name("diskstats")
            .hostPath(
                new V1HostPathVolumeSource()
                    .path("/var/lib/lxcfs/proc/diskstats")
                    .type("File")));
    volumes.add(
        new V1Volume()
            .name("meminfo")
            .hostPath(
                new V1HostPathVolumeSource()
                    .path("/var/lib/lxcfs/proc/meminfo")
                    .type("File")));
    volumes.add(
        new V1Volume()
            .name("stat")
            .hostPath(
                new V1HostPathVolumeSource()
                    .path("/var/lib/lxcfs/proc/stat")
                    .type("File")));
    volumes.add(
        new V1Volume()
            .name("swaps")
            .hostPath(
                new V1HostPathVolumeSource()
                    .path("/var/lib/lxcfs/proc/swaps")
                    .type("File")));
    volumes.add(
        new V1Volume()
            .name("uptime")
            .hostPath(
                new V1HostPathVolumeSource()
                    .path("/var/lib/lxcfs/proc/uptime")
                    .type("File")));
    List<V1VolumeMount> volumeMounts = new ArrayList<>();
    volumeMounts.add(new V1VolumeMount().name("shm").mountPath("/dev/shm"));
    volumeMounts.add(new V1VolumeMount().name("timezone").mountPath("/etc/localtime"));
    volumeMounts.add(
        new V1VolumeMount().name("cpuinfo").mountPath("/proc/cpuinfo").readOnly(true));
    volumeMounts.add(
        new V1VolumeMount().name("diskstats").mountPath("/proc/diskstats").readOnly(true));
    volumeMounts.add(
        new V1VolumeMount().name("meminfo").mountPath("/proc/meminfo").readOnly(true));
    volumeMounts.add(new V1VolumeMount().name("stat").mountPath("/proc/stat").readOnly(true));
    volumeMounts.add(new V1VolumeMount().name("swaps").mountPath("/proc/swaps").readOnly(true));
    volumeMounts.add(new V1VolumeMount().name("uptime").mountPath("/proc/uptime").readOnly(true));
    List<ResourceStorage> resourceStorages = resource.getStorages();
    if (null != resourceStorages && resourceStorages.size() > 0) {
      for (ResourceStorage rs : resourceStorages) {
        Storage storage = rs.getStorage();

        boolean readOnly = !storage.getUser().getId().equals(userId);
        if (readOnly) {
          StorageDept storageDept =
              storageDeptRepository.findByStorageIdAndDepartmentId(
                  storage.getId(), resource.getDepartment().getId());
          if (null != storageDept && storageDept.getRw() == 1) {
            readOnly = false;
          }
        }
        if (storage.getType() != null && storage.getType() == 2) {
          volumes.add(
              new V1Volume()
                  .name("ceph")
                  .persistentVolumeClaim(
                      new V1PersistentVolumeClaimVolumeSource()
                          .claimName("pvc-" + storage.getGuid())));

          volumeMounts.add(new V1VolumeMount().name("ceph").mountPath(rs.getPath()));
        } else {
          storageServiceFactory.volumeMountPrepare(
              storage.getType(),
              volumes,
              volumeMounts,
              VolumeMountDto.builder()
                  .k8sFactory(k8sFactory)
                  .namespace(resource.getGuid())
                  .orgId(resource.getDepartment().getOrgConfig().getOrganization().getId())
                  .storage(storage.getName())
                  .storageGuid(storage.getGuid())
                  .mountPath(rs.getPath())
                  .readOnly(readOnly)
                  .build());
        }
      }
    }
    AppsV1Api appsV1Api = k8sFactory.appsV1Api;

    if (resource.getReplicas() > 1 && resource.getImage().contains("horovod")) {
      V1Volume volume_hostfile =
          new V1Volume()
              .name("mnist-horovod-cm")
              .configMap(
                  new V1ConfigMapVolumeSource()
                      .name("mnist-horovod")
                      .addItemsItem(
                          new V1KeyToPath().key("hostfile.config").path("hostfile").mode(0666)));
      volumes.add(volume_hostfile);
      V1VolumeMount cm_mount =
          new V1VolumeMount().name("mnist-horovod-cm").mountPath("/horovod/generated");
      volumeMounts.add(cm_mount);

      V1StatefulSet sts =
          appsV1Api.readNamespacedStatefulSet("mnist-horovod", resource.getGuid(), null);

      sts.getSpec().getTemplate().getSpec().setVolumes(volumes);
      sts.getSpec().getTemplate().getSpec().getContainers().get(0).setVolumeMounts(volumeMounts);

      appsV1Api.replaceNamespacedStatefulSet(
          "mnist-horovod", resource.getGuid(), sts, null, null, null, null);
    }

    V1Deployment deployment =
        appsV1Api.readNamespacedDeployment("deploy-resource", resource.getGuid(), null);
    List<V1EnvVar> envList =
        deployment
            .getSpec()
            .getTemplate()
            .getSpec()
            .volumes(volumes)
            .getContainers()
            .get(0)
            .volumeMounts(volumeMounts)
            .getEnv();
    envList.stream()
        .filter(e -> "JUPYTER_PWD".equals(e.getName()) || "PASSWORD".equals(e.getName()))
        .findAny()
        .ifPresent(e -> e.setValue(EncodeUtil.rawInput(resource.getPassword())));

    appsV1Api.replaceNamespacedDeployment(
        "deploy-resource", resource.getGuid(), deployment, null, null, null, null);

    if (resource.getReplicas() > 1 && !resource.getImage().contains("horovod")) {
      V1Deployment deploymentWork =
          appsV1Api.readNamespacedDeployment("deploy-worker", resource.getGuid(), null);
      List<V1EnvVar> envVars =
          deploymentWork
              .getSpec()
              .getTemplate()
              .getSpec()
              .volumes(volumes)
              .getContainers()
              .get(0)
              .volumeMounts(volumeMounts)
              .getEnv();
      envVars.stream()
          .filter(
              e -> "JUPYTER_PWD".equals(e.getName()) || "PASSWORD".equals(e.getName()))
          .findAny()
          .ifPresent(e -> e.setValue(EncodeUtil.rawInput(resource.getPassword())));
      appsV1Api.replaceNamespacedDeployment(
          "deploy-worker", resource.getGuid(), deploymentWork, null, null, null, null);
    }

    k8sFactory.deletePods(resource.getGuid());
    if (resource.getStatus() == 1) {
      resource.setStatus(5);
      resource.setErrorMessage(null);
    }

    res.setCode(Constants.SC_OK);
    return res;
  }

  @ApiOperation(value = "开发环境-资源是否可用")
  @Transactional
  @RequestMapping(value = "/api/resource/quota", method = RequestMethod.GET)
  public ResultResponse resourceQuota() {
    ResultResponse res = new ResultResponse();

    Long domain_id = ShiroUtils.getDomain();
    Domain domain = domainRepository.findByIdAndDeleted(domain_id, 0);
    if (null == domain) {
      res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
      res.setCode(Constants.SC_MSG);
      return res;
    }

    Long userId = ShiroUtils.getUserId();
    Long depId = ShiroUtils.getDepartmentId();

    User user = userRepository.findOne(userId);

    if (depId == null) {
      res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
      res.setCode(Constants.SC_MSG);
      return res;
    }
    OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);

    Organization org = dep.getOrgConfig().getOrganization();
    OrganizationQuotas orgQuotas =
        organizationQuotasRepository.findByOrganizationAndDomainId(org, domain_id);
    if (null == orgQuotas) {
      res.setMessage(messageUtil.getMessage("msg.domain.resource.quota.unset"));
      res.setCode(Constants.SC_MSG);
      return res;
    }
    if (orgQuotas.getStatus() != 1) {
      res.setMessage(messageUtil.getMessage("msg.account.org.domain.disabled"));
      res.setCode(Constants.SC_MSG);
      return res;
    }
    List<OrgConfig> orgConfigs = org.getOrgConfigs();
    OrgConfig orgConfig = null;
    String depName = messageUtil.getMessage("msg.dep").toLowerCase();
    for (OrgConfig c : orgConfigs) {
      if (c.getLevel() == 1) {
        orgConfig = c;
        depName = orgConfig.getName();
        break;
      }
    }

    Integer res_limit = orgQuotas.getResourceCount();
    if (null != res_limit && res_limit != -1) {
      // 统计集团已用资源
      List<Long> depIds =
          orgConfigDepartmentRepository.findIdsByOrgConfigAndDeleted(orgConfig, 0);
      Integer org_count = 0;
      if (depIds != null && depIds.size() > 0) {
        for (Long d_id : depIds) {
          org_count +=
              resourceRepository
                  .countByDepartmentIdAndDeletedAndDomain(d_id, 0, domain);
        }
      }
      if (org_count >= res_limit) {
        res.setCode(Constants.SC_MSG);
        res.setMessage(messageUtil.getMessage("msg.resource.org.insufficient"));
        return res;
      }
    }

    DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
    if (null != depUsers && depUsers.getType() == 3) {
      DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep, domain_id);
      if (null != depQuotas) {
        if (null != depQuotas.getResourceCount() && depQuotas.getResourceCount() != -1) {
          Integer user_count =
              resourceRepository.countByDepartmentIdAndDeletedAndDomainAndUser(
                  depId, 0, domain, user);
          if (null != user_count && user_count >= depQuotas.getResourceCount()) {
            res.setMessage(
                messageUtil.getMessage(
                    "msg.dep.resource.insufficient.error",
                    new String[] {depName}));
            res.setCode(Constants.SC_MSG);
            return res;
          }
        }
        if (null != depQuotas.getResourceTime() && depQuotas.getResourceTime() != -1) {
          Long rUserDuration =
              referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(
                  0,
                  userId,
                  depId,
                  domain_id,
                  depQuotas.getTimeStart().getTime() / 1000); // 数据单位：秒

          if (rUserDuration == null) {
            rUserDuration = 0L;
          }
          if (rUserDuration >= (depQuotas.getResourceTime() * 60 * 60)) {
            res.setMessage(
                messageUtil.getMessage(
                    "msg.dep.resource.time.insufficient.error",
                    new String[] {depName}));
            res.setCode(Constants.SC_MSG);
            return res;
          }
        }
      }
    }

    res.setCode(Constants.SC_OK);
    return res;
  }
}
