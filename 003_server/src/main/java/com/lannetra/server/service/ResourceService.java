/*
 * Manages user compute environments on a per-cluster Kubernetes API. It turns a create request
 * into a saved Resource and validates mounts, ports, image labels, quotas and balances, throwing
 * MessageCodeException on failure. It then creates, scales, updates, recovers, reclaims or removes
 * the workloads in a namespace named by the resource guid. Every workload method relies on fixed
 * names in that namespace: deploy-resource, deploy-worker or the mnist-horovod StatefulSet,
 * svc-resource-master and pod group pg-resource. doRecovery shows the expected order, running the
 * checks before it touches the workload. Outside assembly, mount checks and logging, entities and
 * billing rows are changed in place with no save call here.
 */
package com.lannetra.server.service;

import com.alibaba.fastjson.JSONArray;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUserQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.MLabProjectRepository;
import com.lannetra.server.dao.MLabProjectStorageRepository;
import com.lannetra.server.dao.MLabTextRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ResourceSnapRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageDeptRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.TKeyPairRepository;
import com.lannetra.server.dto.JudgeResourceDto;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.dto.VolumeMountDto;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.MLabProjectStorage;
import com.lannetra.server.entity.MLabText;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.OperationLog;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.Port;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceExpansion;
import com.lannetra.server.entity.ResourceSnap;
import com.lannetra.server.entity.ResourceStorage;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.StorageDept;
import com.lannetra.server.entity.TKeyPair;
import com.lannetra.server.entity.User;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.exception.MessageCodeException;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.GpuConfig;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.model.request.CephRequest;
import com.lannetra.server.model.request.CreateResourceRequest;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1ConfigMapVolumeSource;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerPort;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1DeploymentSpec;
import io.kubernetes.client.openapi.models.V1DeploymentStrategy;
import io.kubernetes.client.openapi.models.V1EmptyDirVolumeSource;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1ExecAction;
import io.kubernetes.client.openapi.models.V1HostPathVolumeSource;
import io.kubernetes.client.openapi.models.V1KeyToPath;
import io.kubernetes.client.openapi.models.V1LabelSelector;
import io.kubernetes.client.openapi.models.V1LocalObjectReference;
import io.kubernetes.client.openapi.models.V1Namespace;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaimVolumeSource;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodTemplateSpec;
import io.kubernetes.client.openapi.models.V1Probe;
import io.kubernetes.client.openapi.models.V1ResourceRequirements;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.openapi.models.V1ServiceSpec;
import io.kubernetes.client.openapi.models.V1StatefulSet;
import io.kubernetes.client.openapi.models.V1StatefulSetSpec;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.beans.ConstructorProperties;
import java.nio.charset.StandardCharsets;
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

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 资源服务.
 *
 */
@Service
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"orgConfigDepartmentRepository",
    "organizationQuotasRepository", "resourceRepository", "messageUtil", "depUsersRepository",
    "depQuotasRepository", "referDurationRepository", "jobVersionRepository", "materialsRepository",
    "k8sEngineRepository", "depUserQuotasRepository", "priceRepository", "jobRepository",
    "serviceRepository", "pricePackageRepository", "operationLogService", "storageRepository",
    "storageDeptRepository", "storageService", "balancesRepository", "mLabProjectRepository",
    "mLabTextRepository", "storageServiceFactory", "commonService", "resourceSnapRepository",
    "experimentRepository", "mLabProjectStorageRepository", "systemConfigRepository",
    "keyPairRepository"})))
public class ResourceService {


  // Lombok generates the constructor with parameters in field declaration order, and the
  // ConstructorProperties names above are matched to them by position. Adding, removing or
  // reordering a field therefore needs the same change at the same position in that list.
  final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
  final OrganizationQuotasRepository organizationQuotasRepository;
  final ResourceRepository resourceRepository;
  final MessageUtil messageUtil;
  final DepUsersRepository depUsersRepository;
  final DepQuotasRepository depQuotasRepository;
  final ReferDurationRepository referDurationRepository;
  final JobVersionRepository jobVersionRepository;
  final MaterialsRepository materialsRepository;
  final K8sEngineRepository k8sEngineRepository;
  final DepUserQuotasRepository depUserQuotasRepository;
  final PriceRepository priceRepository;
  final JobRepository jobRepository;
  final ServiceRepository serviceRepository;
  final PricePackageRepository pricePackageRepository;
  final OperationLogService operationLogService;
  final StorageRepository storageRepository;
  final StorageDeptRepository storageDeptRepository;
  final StorageService storageService;
  final BalancesRepository balancesRepository;
  final MLabProjectRepository mLabProjectRepository;
  final MLabTextRepository mLabTextRepository;
  final StorageServiceFactory storageServiceFactory;
  final CommonService commonService;
  final ResourceSnapRepository resourceSnapRepository;
  final ExperimentRepository experimentRepository;
  final MLabProjectStorageRepository mLabProjectStorageRepository;
  final SystemConfigRepository systemConfigRepository;
  final TKeyPairRepository keyPairRepository;

  private static final Logger LOGGER = LoggerFactory.getLogger(ResourceService.class);
  // A JSON Patch that only replaces /spec/replicas with 0, so doReclaim can stop a workload
  // without deleting its spec. updateWorkload, updateResource and doScale later put the master
  // back to 1 replica.
  private static final V1Patch PATCH_ZERO =
      new V1Patch("[{\"op\": \"replace\", \"path\": \"/spec/replicas\",\"value\": 0}]");

  /**
   * 从资源实体组装M-Lab项目实体.
   *
   * @param resource 资源实体
   */
  public void assembleProject(Resource resource) {

    // Acts only when no project is attached, so calling this again on the same resource creates
    // nothing new.
    if (null == resource.getMLabProject()) {
      MLabProject mLabProject = new MLabProject();
      mLabProject.setUser(resource.getUser());
      mLabProject.setDepartment(resource.getDepartment());
      mLabProject.setName(resource.getName());
      mLabProject.setImage(resource.getImage());
      // A random UUID with its hyphens stripped gives a 32-character hex guid; the text created
      // below uses the same scheme.
      mLabProject.setGuid(UUID.randomUUID().toString().replace("-", ""));
      mLabProject.setType(1);
      mLabProject.setStatus(0);
      mLabProject.setDeleted(0);
      mLabProject.setDomain(resource.getDomain());
      mLabProject.setAutoSave(5);
      List<Storage> storageList = new ArrayList<>();
      List<ResourceStorage> storages = resource.getStorages();
      // A null or empty storage list still yields a project with an empty storage list.
      if (null != storages && !storages.isEmpty()) {
        for (ResourceStorage rs : storages) {
          // Skips the storage whose name equals its owner's guid without hyphens, as
          // checkMlabStorageMount also does. Each storage here must have a non-null user, or this
          // line throws.
          if (rs.getStorage().getName().equals(rs.getStorage().getUser().getGuid().replace("-", ""))) {
            continue;
          }
          storageList.add(rs.getStorage());
        }
      }
      mLabProject.setStorages(storageList);
      // Saved first so the managed instance returned by save is the one the text and the resource
      // link to.
      mLabProject = mLabProjectRepository.save(mLabProject);

      MLabText mLabText = new MLabText();
      mLabText.setGuid(UUID.randomUUID().toString().replace("-", ""));
      // The text row with id 1 acts as a template. If it is absent, the new text keeps no content
      // but is still saved and linked.
      MLabText defaultText = mLabTextRepository.findOne(1L);
      if (null != defaultText) {
        mLabText.setTextContent(defaultText.getTextContent());
      }
      mLabText.setDeleted(0);
      mLabText.setCreatedAt(new Date());
      mLabText = mLabTextRepository.save(mLabText);
      // The project is not saved again after this link is set.
      mLabProject.setMLabText(mLabText);

      resource.setMLabProject(mLabProject);

    }

  }

  // Builds and saves a Resource from the request and the caller's identity. The image is the
  // cluster's Harbor address, '/', the repository, ':' and the tag; for example address "reg",
  // repository "lib/app" and tag "v1" give "reg/lib/app:v1". The same string is stored as the
  // initial image, which doRecovery restores when called without a snapshot id. The request
  // password must be non-null, since it is read before encoding.
  public Resource assembleResource(CreateResourceRequest dto, ResourceIdentityDto identity) {

    // namespace=resource=GUID
    String guid = UUID.randomUUID().toString().replace("-", "");
    String harborAddr = FactoryCollection.harborDomain(identity.getDomain().getId());
    //组装Resource
    Resource resource = new Resource();
    resource.setDomain(identity.getDomain());
    resource.setName(dto.getName());
    resource.setPack(identity.getPack());
    resource.setDeleted(0);
    resource.setGuid(guid);
    resource.setUser(identity.getUser());
    resource.setStatus(4);
    resource.setErrorMessage(null);
    resource.setImage(harborAddr + '/' + dto.getRepository() + ':' + dto.getTag());
    resource.setPackageType(dto.getPackageType());
    resource.setPackageDuration(dto.getPackageDuration());
    // The password is stored as Base64 of its UTF-8 bytes. doCreate, doScale and the update
    // methods pass it through EncodeUtil.rawInput before putting it into container environment
    // variables.
    resource.setPassword(EncodeUtil.encodeBase64(dto.getPassword().getBytes(StandardCharsets.UTF_8)));
    resource.setRenewal(dto.getRenewal());
    resource.setDepartment(identity.getDepartment());
    resource.setReplicas(dto.getReplicas());
    resource.setSnapStatus(0);
    resource.setInitialImage(harborAddr + '/' + dto.getRepository() + ':' + dto.getTag());
    resource.setPriority(identity.getPriority());
    resource.setLicense(dto.getLicense());
    //如果有日志目录，则启用TensorBoard
    if (!StringUtils.isEmpty(dto.getLogDir())) {
      resource.setTensorboardState(1);
      resource.setLogDir(dto.getLogDir());
    } else {
      resource.setTensorboardState(0);
    }
    //取公钥
    if (null != dto.getKeypairId()) {
      // The key pair is looked up only when an id is supplied; otherwise the resource keeps none.
      TKeyPair keyPair = keyPairRepository.findOne(dto.getKeypairId());
      resource.setTKeyPair(keyPair);
    }

    //保存返回
    return resourceRepository.save(resource);
  }


  // Adds a block storage of type 2 to the resource. A null request is a no-op. Type 2 is the value
  // doCreate turns into a cephrbd PVC and doRemove marks deleted. The resource's storage list must
  // already be non-null, because the new link is appended to it and is not saved here.
  public void assembleBlockStorage(CephRequest cephRequest, Resource resource) {
    if (null != cephRequest) {
      // 将块存储视为一种存储
      Storage storage = new Storage();
      storage.setType(2);
      // The storage shares the resource guid, so storage and namespace can be matched by the same
      // id.
      storage.setGuid(resource.getGuid());
      storage.setDepartment(resource.getDepartment());
      storage.setUser(resource.getUser());
      // For a 32-character guid, substring(25) keeps the last 7 characters; for example, name
      // "box" and a guid ending "abc1234" give "boxabc1234".
      storage.setName(resource.getName() + resource.getGuid().substring(25));
      storage.setCapacity(cephRequest.getCapacity());
      // Copies the resource password into the storage through EncodeUtil.rawInput.
      storage.setPassword(EncodeUtil.rawInput(resource.getPassword()));
      storage.setStatus(0);
      storage.setShared(0);
      storage.setDomain(resource.getDomain());
      // The Storage row is saved here, but the ResourceStorage link below is only added in memory.
      storageRepository.save(storage);

      ResourceStorage r_storage = new ResourceStorage();
      r_storage.setResource(resource);
      r_storage.setStorage(storage);
      r_storage.setPath(cephRequest.getPath());

      resource.getStorages().add(r_storage);
    }
  }

  /**
   * 存储挂载检验.
   *
   * @param storageMounts 挂载路径（k-v）
   * @param resource    资源对象
   */
  public void checkStorageMount(Map<Long, String> storageMounts, Resource resource) {
    //存储挂载相关
    if (!CollectionUtils.isEmpty(storageMounts)) {
      //校验挂载路径不能重复
      Collection<String> values = storageMounts.values();
      // Duplicate paths are found by comparing the distinct count with the size; for example
      // {1:"/ai/a", 2:"/ai/a"} has size 2 and 1 distinct value, so it throws.
      long count = values.stream().distinct().count();
      if (values.size() > count) {
        throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.storage.mount.path.duplicated");
      }
      //进一步校验各个挂载路径，以"/ai/"为挂载根路径
      List<ResourceStorage> list = new ArrayList<>(storageMounts.size());
      storageMounts.forEach((k, v) -> {
        // A path must start with "/ai/" and have something after it: "/ai/data" passes, while
        // "/ai/" and "/data/x" throw.
        if (!v.startsWith("/ai/") || "/ai/".equals(v)) {
          throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.storage.mount.path.error", "/ai/");
        }
        ResourceStorage r_storage = new ResourceStorage();
        r_storage.setResource(resource);
        r_storage.setStorage(storageRepository.findOne(k));
        r_storage.setPath(v);
        list.add(r_storage);
      });
      // Replaces the whole storage list. A null or empty map leaves the current list as it was.
      resource.setStorages(list);
    }
  }

  /**
   * m-lab存储挂载检验.
   *
   * @param storageMounts 挂载路径（k-v）
   * @param mLabProject   项目对象
   */
  public void checkMlabStorageMount(Map<Long, String> storageMounts, MLabProject mLabProject) {
    //存储挂载相关
    if (mLabProject.getMLabProjectStorage() != null && !mLabProject.getMLabProjectStorage().isEmpty()) {
      // All existing project storage links are deleted before any new path is checked. An empty or
      // null map therefore clears the project's mounts.
      mLabProjectStorageRepository.delete(mLabProject.getMLabProjectStorage());
    }
    if (!CollectionUtils.isEmpty(storageMounts)) {
      //进一步校验各个挂载路径，以"/ai/"为挂载根路径
      for (Long id : storageMounts.keySet()) {
        Storage storage = storageRepository.findOne(id);
        // The user's own storage, whose name equals its owner's guid without hyphens, is skipped
        // and never linked.
        if (storage.getName().equals(storage
            .getUser().getGuid().replace("-", ""))) {
          continue;
        }
        // A null path is allowed and defaults to "/ai/" plus the storage name. A non-null path
        // must follow the same "/ai/" rule as checkStorageMount.
        if (storageMounts.get(id) != null && (!storageMounts.get(id).startsWith("/ai/") || "/ai/".equals(storageMounts.get(id)))) {
          throw new MessageCodeException(mLabProject.getName(), mLabProject.getGuid(), "msg.storage.mount.path.error", "/ai/");
        }
        MLabProjectStorage r_storage = new MLabProjectStorage();
        r_storage.setMLabProject(mLabProject);
        r_storage.setStorage(storage);
        r_storage.setPath(storageMounts.get(id) == null ? "/ai/" + storage.getName() : storageMounts.get(id));
        // Each link is saved as it is built, so a throw on a later entry comes after earlier links
        // have already been saved in this call.
        mLabProjectStorageRepository.save(r_storage);
      }
    }
  }

  public void checkPort(Resource resource, Map<String, Integer> ports) {
    if (!CollectionUtils.isEmpty(ports)) {
      // New ports are appended to the resource's existing list, or to a fresh one. Their names are
      // not compared with ports already on the resource.
      List<Port> resourcePorts = Optional.ofNullable(resource.getPorts()).orElse(new ArrayList<>(ports.size()));
      for (Iterator<Map.Entry<String, Integer>> iterator = ports.entrySet().iterator(); iterator.hasNext(); ) {
        Map.Entry<String, Integer> entry = iterator.next();
        // The name must match the DNS-label shape: a lowercase letter first, then optional
        // lowercase letters, digits or hyphens, ending in a letter or digit. "web-1" passes;
        // "1web" and "web-" throw. No length limit is checked.
        if (!entry.getKey().matches("[a-z]([-a-z0-9]*[a-z0-9])?")) {
          throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.port.name.illegal", entry.getKey());
        } else if (entry.getValue() < 1 || entry.getValue() > 65535) {
          throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.port.range.illegal", entry.getValue().toString());
        } else if (entry.getValue() == 22 || entry.getValue() == 8888 || entry.getValue() == 6006) {
          throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.port.system.reserved", entry.getValue().toString());
        }
        Port port = new Port();
        port.setName(entry.getKey());
        port.setPort(entry.getValue());
        port.setType(0);
        // The entity id is copied from the resource as it is at call time.
        port.setEntityId(resource.getId());
        resourcePorts.add(port);
      }
      resource.setPorts(resourcePorts);
    }
  }


  public void checkImage(ResourceIdentityDto identityDto, String repository, String tagName, Long domain_id) throws ApiException {
    DetailedTag tag = commonService.getHarborImage(domain_id, repository, tagName);
    // The tag must carry a label named exactly "active". A tag with no labels fails noneMatch and
    // throws.
    if (tag.getLabels().stream().noneMatch(e -> "active".equals(e.getName()))) {
      throw new MessageCodeException(identityDto.getName(), identityDto.getGuid(), "msg.repo.tag.inactive");
    }
  }


  /**
   * 检测存储(ceph块存储)余额.
   *
   * @param dto   申请验证对象
   * @param ceph  块存储请求
   * @throws io.kubernetes.client.openapi.ApiException k8s异常
   */
  public void checkCephStorage(ResourceIdentityDto dto, CephRequest ceph) throws io.kubernetes.client.openapi.ApiException {
    // A null request means no block storage was asked for, so no check runs.
    if (null != ceph) {
      Long domain_id = dto.getDomain().getId();
      // Asks the cluster's Prometheus for ceph_osd_total_bytes. An empty result is reported as
      // insufficient block space.
      JSONArray result = FactoryCollection.k8sFactory(domain_id).parsePromResult("/api/v1/query?query=ceph_osd_total_bytes");
      if (result.size() <= 0) {
        throw new MessageCodeException(dto.getName(), dto.getGuid(), "msg.raw.block.insufficient");
      }
      // In a Prometheus instant-vector result, each "value" is [timestamp, sample], so index 1 of
      // the first series is the total byte count as a string.
      String p_value = result.getJSONObject(0).getJSONArray("value").getString(1);
      Integer allocatedQuota = storageRepository.sumRbdAllocatedQuota(domain_id);
      // A null sum, when no block storage is allocated yet, counts as 0.
      allocatedQuota = allocatedQuota == null ? 0 : allocatedQuota.intValue();
      //GB做单位，扣除已分配量并预留2GB后不足申请容量时提醒块存储空间不足
      if (null == p_value || (Long.parseLong(p_value) / 1024 / 1024 / 1024 - allocatedQuota - 2) < ceph.getCapacity()) {
        throw new MessageCodeException(dto.getName(), dto.getGuid(), "msg.raw.block.insufficient");
      }
    }
  }


  /**
   * 检查部门配额.
   *
   * @param packageType 套餐使用方案
   * @param dto         dto
   */
  public void checkDepQuota(Integer packageType, ResourceIdentityDto dto) {
    //是否已有部门配额
    DepUsers depUsers = depUsersRepository
        .findByUserAndDepartment(dto.getUser(), dto.getDepartment());
    // Only membership rows of type 3 are checked. Users with no membership or another type skip
    // every department limit.
    if (depUsers != null && depUsers.getType().intValue() == 3) {
      DepQuotas depQuotas = depQuotasRepository
          .findByDepartmentAndDomain(dto.getDepartment(), dto.getDomain());
      if (null != depQuotas) {
        Organization org = dto.getDepartment().getOrgConfig()
            .getOrganization();
        // The department label in error messages defaults to the localized "msg.dep" text in
        // lowercase. The organization's level-1 config name replaces it when one exists.
        String depName = messageUtil.getMessage("msg.dep").toLowerCase();
        for (OrgConfig config : org.getOrgConfigs()) {
          if (1 == config.getLevel().intValue()) {
            depName = config.getName();
            break;
          }
        }
        // A null or -1 count limit means unlimited.
        if (null != depQuotas.getResourceCount()
            && depQuotas.getResourceCount().intValue() != -1) {
          Integer user_count = resourceRepository
              .countByDepartmentIdAndDeletedAndDomainAndUser(dto.getDepartment().getId(), 0, dto.getDomain(), dto.getUser());
          // In audit mode the count is reduced by one. For example, 3 existing resources with a
          // limit of 3 become 2 and pass, while outside audit they throw.
          user_count = dto.getAudit() ? --user_count : user_count;
          if (user_count >= depQuotas.getResourceCount()) {
            throw new MessageCodeException(dto.getName(), dto.getGuid(), "msg.dep.resource.insufficient.error", depName);
          }
        }
        // A null or -1 time limit means unlimited. When a time limit is set, only package type 1
        // may be created and any other type throws.
        if (null != depQuotas.getResourceTime() && depQuotas.getResourceTime().doubleValue() != -1) {
          if (packageType != 1) {
            throw new MessageCodeException(dto.getName(), dto.getGuid(), "msg.dep.resource.create.limited");
          }
          // Sums type-0 durations for this user, department and cluster since the quota start,
          // passed as epoch seconds (getTime()/1000). A null sum counts as 0.
          Long rUserDuration = referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(0, dto.getUser().getId(), dto.getDepartment().getId(), dto.getDomain().getId(), depQuotas.getTimeStart().getTime() / 1000);
          if (rUserDuration == null) {
            rUserDuration = 0L;
          }
          // The limit is in hours and is converted to seconds for the comparison; for example, 10
          // hours is 36000, so a used total of 36000 or more throws.
          if (rUserDuration >= (depQuotas.getResourceTime()
              * 60 * 60)) {
            throw new MessageCodeException(dto.getName(), dto.getGuid(), "msg.dep.resource.time.insufficient.error", depName);
          }
        }

      }
    }

  }

  /**
   * 检查资源组织配额.
   *
   * @param dto  dto
   * @param org org
   */
  public void checkOrgQuota(ResourceIdentityDto dto, Organization org) {
    //组织配额情况
    OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomain(org, dto.getDomain());
    // An organization with no quota row for the cluster cannot create resources at all.
    if (null == orgQuotas) {
      throw new MessageCodeException(dto.getName(), dto.getGuid(), "msg.domain.resource.quota.unset");
    }
    // Status 1 is the only status that allows creation; any other value throws.
    if (orgQuotas.getStatus() != 1) {
      throw new MessageCodeException(dto.getName(), dto.getGuid(), "msg.account.org.domain.disabled");
    }
    // 检测组织内本级部门
    List<OrgConfig> orgConfigs = org.getOrgConfigs();
    OrgConfig orgConfig = null;
    // Picks the first level-1 config; its departments are the ones counted below.
    for (OrgConfig c : orgConfigs) {
      if (c.getLevel() == 1) {
        orgConfig = c;
        break;
      }
    }
    Integer res_limit = orgQuotas.getResourceCount();
    // A null or -1 limit means unlimited, and then no counting is done.
    if (null != res_limit && res_limit != -1) {
      //获取orgConfig下所有部门ID
      List<Long> depIds = orgConfigDepartmentRepository.findIdsByOrgConfigAndDeleted(orgConfig, 0);
      Integer org_count = 0;
      if (depIds != null && depIds.size() > 0) {
        for (Long dId : depIds) {
          // The organization total is the sum of non-deleted resources in this cluster over each
          // of its active departments.
          org_count += resourceRepository.countByDepartmentIdAndDeletedAndDomain(dId, 0, dto.getDomain());
        }
      }
      // Audit mode subtracts one, as in checkDepQuota. For example, a total of 5 with a limit of 5
      // passes only in audit.
      org_count = dto.getAudit() ? --org_count : org_count;
      if (org_count >= res_limit) {
        throw new MessageCodeException(dto.getName(), dto.getGuid(), "msg.resource.org.insufficient");
      }
    }
  }

  /**
   * 检查组织账户余额是否充足.
   *
   * @param resource  资源对象
   * @param org org
   */
  public void checkBalance(Resource resource, Organization org) {
    // Skipped when the pack costs nothing or the organization's free flag is exactly 1. A null
    // free flag is still checked.
    if (resource.getPack().getCost() > 0 && (null == org.getFree() || org.getFree() != 1)) {
      // 校验余额
      if (resource.getPackageType() == 0) {
        // For package type 0, the balance is checked only when the latest cost time exists and is
        // not after now. A null time, or one in the future, passes without a check.
        Date last = materialsRepository.getLatestCostTimeByResource(resource.getId(), 0);
        if (null != last && !last.after(new Date())) {
          // 余额充足性校验
          Double balance = balancesRepository.sumBalance(org, 0);
          if (null == balance) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.org.balance.insufficient");
          }
          double cost = 0;
          // Duration strings are a unit prefix plus a count. Any prefix other than w_, m_ or y_
          // leaves the cost at 0, so any non-null balance passes. A non-numeric count makes
          // Integer.parseInt throw.
          if (resource.getPackageDuration().startsWith("w_")
              || resource.getPackageDuration().startsWith("m_")
              || resource.getPackageDuration().startsWith("y_")) {
            // Weeks use the base cost times 60*24*7 = 10080, the minutes in a week. For example,
            // "w_2" with cost 0.01 gives 2*0.01*10080 = 201.6. Months and years multiply the count
            // by the month or year cost.
            if (resource.getPackageDuration().startsWith("w_")) {
              // 周单位
              cost = Integer.parseInt(resource.getPackageDuration().substring(2))
                  * resource.getPack().getCost() * (60 * 24 * 7);
            } else if (resource.getPackageDuration().startsWith("m_")) {
              // 按月单位
              cost = Integer.parseInt(resource.getPackageDuration().substring(2)) * resource.getPack().getMonthCost();
            } else if (resource.getPackageDuration().startsWith("y_")) {
              // 按年单位
              cost = Integer.parseInt(resource.getPackageDuration().substring(2)) * resource.getPack().getYearCost();
            }
          }
          if (balance < cost) {
            throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.org.balance.insufficient");
          }
        }
      } else {
        // Other package types need a balance of at least one unit of the base pack cost.
        Double balance = balancesRepository.sumBalance(org, 0);
        if (null == balance || balance < resource.getPack().getCost()) {
          throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.org.balance.insufficient");
        }
      }
    }
  }


  /**
   * 检查部门配额时间.
   *
   * @param resource 资源实体
   * @param dep      部门
   * @param domain   集群
   */
  public void checkDepQuotaTime(Resource resource, OrgConfigDepartment dep, Domain domain) {
    //是否已有部门配额
    DepUsers depUsers = depUsersRepository
        .findByUserAndDepartment(resource.getUser(), dep);
    // Repeats checkDepQuota's time check for an existing resource. Here package types other than 1
    // skip the check instead of throwing.
    if (depUsers != null && depUsers.getType().intValue() == 3) {
      DepQuotas depQuotas = depQuotasRepository
          .findByDepartmentAndDomain(dep, domain);
      if (null != depQuotas && null != depQuotas.getResourceTime() && depQuotas.getResourceTime() != -1 && resource.getPackageType() == 1) {
        // The same second-based sum as in checkDepQuota: durations since the quota start, compared
        // with hours*3600.
        Long rUserDuration = referDurationRepository.calculateByReferTypeAndUserAndDepAndDomain(0, resource.getUser().getId(), dep.getId(), domain.getId(), depQuotas.getTimeStart().getTime() / 1000);
        if (rUserDuration == null) {
          rUserDuration = 0L;
        }
        if (rUserDuration >= (depQuotas.getResourceTime()
            * 60 * 60)) {
          // The department label is resolved only when the limit is reached, for the error
          // message.
          Organization org = dep.getOrgConfig().getOrganization();
          String depName = messageUtil.getMessage("msg.dep").toLowerCase();
          for (OrgConfig config : org.getOrgConfigs()) {
            if (1 == config.getLevel()) {
              depName = config.getName();
              break;
            }
          }
          throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.dep.resource.time.insufficient.error", depName);
        }
      }
    }

  }

  /**
   * 环境恢复(快照恢复/初始镜像恢复).
   *
   * @param resource 资源实例
   * @param dto      申请验证对象
   * @param snapId   恢复镜像快照id
   */
  public void doRecovery(Resource resource, ResourceIdentityDto dto, Long snapId) throws io.kubernetes.client.openapi.ApiException {
    //前置条件校验,包括部门配额,组织账户余额,资源占用,pod调度检测(无法重置成功时抢占低优先级资源)
    this.checkDepQuotaTime(resource, dto.getDepartment(), dto.getDomain());
    this.checkBalance(resource, dto.getOrganization());
    commonService.judgeResource(dto);
    // A null result means nothing needs preempting; a non-null list holds lower-priority
    // environments to reclaim.
    List<Resource> reclaims = this.judgeSysResource(dto);
    //集群连接信息封装
    K8sFactory k8sFactory = FactoryCollection.k8sFactory(dto.getDomain().getId());
    AppsV1Api appsV1Api = k8sFactory.appsV1Api;
    // Reads the master deployment of this namespace. A missing deployment throws ApiException to
    // the caller.
    V1Deployment deployment = appsV1Api.readNamespacedDeployment("deploy-resource", resource.getGuid(), null);
    // A running master (replicas above 0) gets status 5 and returns early. No preemption or image
    // change happens in that case.
    if (deployment.getSpec().getReplicas() > 0) {
      //实例在运行中，不允许恢复重置
      resource.setStatus(5);
      return;
    }
    //执行抢占
    if (null != reclaims) {
      // Lower-priority environments are reclaimed only after the running check, so a refused
      // recovery stops nothing.
      this.doPreempt(reclaims, k8sFactory);
    }
    // Three cases: a non-zero id restores that snapshot's image; a null id restores the initial
    // image, or the current one if none was stored; an id of 0 keeps the current image but still
    // rebuilds the workload.
    if (null != snapId && snapId != 0) {
      //恢复快照镜像制品
      ResourceSnap snap = resourceSnapRepository.findOne(snapId);
      // 改恢复日期
      snap.setRecoverAt(new Date());
      resource.setImage(snap.getImage());
    } else if (null == snapId) {
      //恢复初始镜像
      String initialImage = resource.getInitialImage() == null ? resource.getImage() : resource.getInitialImage();
      resource.setImage(initialImage);
    }
    // updateWorkload puts the master back to 1 replica with the chosen image and sets status 4
    // itself. The status assignment below overwrites that.
    this.updateWorkload(resource);
    //变更环境状态
    resource.setStatus(5);
  }

  /**
   * 环境回收.
   *
   * @param k8sFactory k8sFactory
   * @param resource   环境资源对象
   */
  public void doReclaim(K8sFactory k8sFactory, Resource resource) throws io.kubernetes.client.openapi.ApiException {
    //资源对象状态统一
    this.reclaimSet(resource);
    AppsV1Api appsV1Api = k8sFactory.appsV1Api;
    //自动回收：将namespace ${resource-guid}下deploy-resource副本数置0
    appsV1Api.patchNamespacedDeployment("deploy-resource", resource.getGuid(), PATCH_ZERO, null, null, null, null, null);
    //多实例时，worker副本数同样置0
    if (resource.getReplicas() > 1) {
      if (resource.getImage().contains("horovod")) {
        //Horovod类型-statefulSets
        appsV1Api.patchNamespacedStatefulSet("mnist-horovod", resource.getGuid(), PATCH_ZERO, null, null, null, null, null);
      } else {
        // Worker类型-deployment
        appsV1Api.patchNamespacedDeployment("deploy-worker", resource.getGuid(), PATCH_ZERO, null, null, null, null, null);
      }
    }
    //deletePods
    k8sFactory.deletePods(resource.getGuid());

  }


  /**
   * 回收后资源统一变更.
   *
   * @param resource 环境资源对象
   */
  private void reclaimSet(Resource resource) {
    //回收状态
    resource.setStatus(3);
    // Clears any earlier error, and moves an attached M-Lab project to status 0.
    resource.setErrorMessage(null);
    if (null != resource.getMLabProject()) {
      //m-lab变更为未运行状态
      MLabProject mLabProject = resource.getMLabProject();
      mLabProject.setStatus(0);
    }

    Date now = new Date();
    resource.setReclaimedAt(now);
    // Open billing rows of type 0 are closed at the reclaim time only for package type 1.
    if (resource.getPackageType() == 1) {
      List<Materials> materials = materialsRepository
        .findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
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
        // Expansions still at status 0 become -1; those with other or null statuses are left as
        // they are.
        if (expansion.getStatus() != null && expansion.getStatus() == 0) {
          expansion.setStatus(-1);
        }
      }
    }

    // Every open type-0 duration of this resource gets the same end time as the reclaim.
    List<ReferDuration> durations = referDurationRepository
        .findByReferenceAndReferTypeAndEndIsNull(resource.getId(), 0);
    if (durations != null) {
      for (ReferDuration duration : durations) {
        duration.setEnd(now);
      }
    }
  }

  /**
   * 申请资源时系统资源判断.
   *
   * @param dto 验证Dto
   * @return 待回收列表
   * @throws io.kubernetes.client.openapi.ApiException k8s异常
   */
  public List<Resource> judgeSysResource(ResourceIdentityDto dto) throws io.kubernetes.client.openapi.ApiException {
    // A null pre-judgement means no preemption is needed, and null is returned. doRecovery takes
    // that as an empty reclaim list.
    JudgeResourceDto jrd = commonService.preJudgeSysResource(dto);
    if (jrd == null) {
      return null;
    }
    Integer packType = jrd.getPackType();
    String gpuType = jrd.getGpuType();
    Long domainId = dto.getDomain().getId();
    List<Resource> lowerResources;
    // 资源回收
    if (packType == 0) {
      lowerResources = resourceRepository
        .getVgpuByDomainAndPriorityAndGpuType(domainId, dto.getPriority(), gpuType);
    } else if (packType == 1) {
      lowerResources = resourceRepository
        .getByDomainAndPriorityAndGpuType(domainId, dto.getPriority(), gpuType);
    } else if (packType == 2) {
      lowerResources = resourceRepository
        .getGpuShareByDomainAndPriorityAndGpuType(domainId, dto.getPriority(), gpuType);
    } else {
      lowerResources = resourceRepository
          .getX86ByDomainAndPriority(domainId, dto.getPriority());
    }
    // Sorts candidates by ascending priority so the lowest-priority environments are taken first.
    // The repository list must be mutable.
    lowerResources.sort(Comparator.comparingInt(Resource::getPriority));
    // 按优先级逐个计入抢占后可释放的节点资源
    K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
    List<Resource> reclaimResource = new ArrayList<>();
    // Greedy selection: each candidate is added, and its pods are fed to nodeFreeCalculate, which
    // updates jrd. The list is returned as soon as allMultiple reaches the requested replica
    // count; for example, with 2 needed and each candidate freeing room for 1, the first two are
    // returned.
    for (Resource resource : lowerResources) {
      //加入待回收列表
      reclaimResource.add(resource);
      commonService.nodeFreeCalculate(k8sFactory.listPods(resource.getGuid()), jrd, resource.getPack(), dto.getPack());
      if (jrd.getAllMultiple() >= dto.getReplica()) {
        return reclaimResource;
      }
    }
    //抛出异常，资源不足
    commonService.sysResourceInsufficientException(jrd);
    return null;
  }


  /**
   * 抢占日志记录.
   *
   * @param resource resource
   */
  private void preemptLog(Resource resource) {
    // Each preemption is logged as a system action: system user and name, loopback IP, zero
    // duration and result 1. The organization is taken from the preempted resource's owner.
    OperationLog log = new OperationLog();
    log.setResourceName(resource.getName());
    log.setResourceGuid(resource.getGuid());
    log.setResourceType(0);
    log.setRes(1);
    log.setUsername("system");
    log.setName("system");
    log.setCreatedAt(new Date());
    log.setDuration(0L);
    log.setDomain(resource.getDomain());
    log.setOperationIp("127.0.0.1");
    log.setOrganization(resource.getUser().getOrganization());
    log.setContent(messageUtil.getMessageJson("msg.resource.preempt.reclaim"));
    //保存日志记录
    operationLogService.save(log);
  }


  /**
   * 具体环境抢占操作.
   *
   * @param resources  待抢占列表
   * @param k8sFactory k8sFactory
   * @throws io.kubernetes.client.openapi.ApiException io.kubernetes.client.openapi.ApiException
   */
  public void doPreempt(List<Resource> resources, K8sFactory k8sFactory) throws io.kubernetes.client.openapi.ApiException {
    // Each environment is reclaimed and then logged. An ApiException stops the loop, leaving
    // earlier ones reclaimed and later ones untouched.
    for (Resource r : resources) {
      this.doReclaim(k8sFactory, r);
      this.preemptLog(r);
    }
  }


  /**
   * 待扩容资源判断.
   *
   * @param expansion expansion
   * @param dto       dto
   * @return 待抢占列表
   * @throws io.kubernetes.client.openapi.ApiException k8s
   */
  public List<Resource> judgeSysScaleResource(ResourceExpansion expansion, ResourceIdentityDto dto) throws io.kubernetes.client.openapi.ApiException {
    Resource resource = expansion.getResource();
    Domain domain = resource.getDomain();
    Map<String, Map<String, Integer>> scaleFree = null;
    // Measures what the running instance already holds on each node, so the shared judgement can
    // account for it. With no pods, scaleFree stays null.
    List<V1Pod> pods = FactoryCollection.k8sFactory(domain.getId()).listPods(resource.getGuid());
    if (!pods.isEmpty()) {
      // The old pack's slice chooses the GPU key. Above 1, each container holding the
      // shared-memory key counts as 1. At 0, the vGPU count is summed. At 1 (the only integer left
      // above -1), the whole-GPU count is summed. A negative slice counts no GPU.
      Integer slice = expansion.getPackOld().getSlice();
      // 按节点统计当前实例已占用的资源
      scaleFree = new HashMap<>(8);
      GpuConfig gpuConfig = FactoryCollection.gpuConfig(domain.getId());
      for (V1Pod pod : pods) {
        List<V1Container> containers = pod.getSpec().getContainers();
        int cpu = 0;
        int gpuQuantity = 0;
        long memory = 0L;
        for (V1Container container : containers) {
          Map<String, Quantity> limits = container.getResources().getLimits();
          if (limits != null) {
            // Quantities are read as numbers: CPU "4000m" gives 4 via intValue, and memory is
            // taken in bytes.
            cpu += limits.get("cpu") != null
                ? limits.get("cpu").getNumber().intValue() : 0;
            memory += limits.get("memory") != null
                ? limits.get("memory").getNumber().longValue() : 0;
            if (slice > 1) {
              gpuQuantity += limits.get(gpuConfig.getGpuShareKeyMem()) != null ? 1 : 0;
            } else if (slice == 0) {
              gpuQuantity += limits.get(gpuConfig.getGpuKeyVgpu()) != null
                  ? limits.get(gpuConfig.getGpuKeyVgpu()).getNumber().intValue() : 0;
            } else if (slice > -1) {
              gpuQuantity += limits.get(gpuConfig.getGpuKey()) != null
                  ? limits.get(gpuConfig.getGpuKey()).getNumber().intValue() : 0;
            }
          }
        }
        String nodeName = pod.getSpec().getNodeName();
        Map<String, Integer> limits_;
        // A second pod on the same node is merged. The stored GiB figure is turned back into bytes
        // before adding. For example, two 8Gi pods give 8 stored, then 8Gi plus 8*2^30 bytes,
        // stored as 16.
        if (scaleFree.containsKey(nodeName)) {
          limits_ = scaleFree.get(nodeName);
          cpu += limits_.get("cpu");
          memory += limits_.get("memory") * 1024L * 1024 * 1024;
          if (slice > -1) {
            gpuQuantity += limits_.get("gpu");
          }
        } else {
          limits_ = new HashMap<>();
        }
        limits_.put("cpu", cpu);
        // The int cast truncates, so any remainder under one GiB is dropped.
        limits_.put("memory", ((int) (memory / 1024 / 1024 / 1024)));
        limits_.put("gpu", gpuQuantity);
        scaleFree.put(nodeName, limits_);
      }
    }
    // The dto now carries the per-node usage, the new pack and the new instance count before the
    // shared judgement runs.
    dto.setScaleFree(scaleFree);
    dto.setPack(expansion.getPackNew());
    dto.setReplica(expansion.getInstanceNew());
    return this.judgeSysResource(dto);
  }


  /**
   * 创建环境资源.
   *
   * @param resource resource
   */
  public void doCreate(Resource resource) {
    Long domainId = resource.getDomain().getId();
    String guid = resource.getGuid();
    PricePackage pack = resource.getPack();
    // Any exception below deletes the namespace and records status -2 with an error message.
    // Nothing is rethrown, so callers learn of failure only from the resource's status and
    // message.
    try {
      User user = resource.getUser();
      K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
      // The namespace is named by the resource guid and is created with the owner's guid and the
      // cluster's tunl0 CIDR.
      k8sFactory
        .createNamespace(guid, user.getGuid(), FactoryCollection.tunl0Cidr(domainId));
      Map<String, String> nodeSelector = new HashMap<>(8);
      nodeSelector.put("schedulable", "true");
      // CPU is given in millicores and memory in MiB, with requests equal to limits; for example,
      // 4 CPUs and 16 memory give "4000m" and "16384Mi".
      V1ResourceRequirements resourceRequirements = new V1ResourceRequirements()
        .putLimitsItem("cpu", new Quantity((pack.getCpuNum() * 1000) + "m"))
        .putLimitsItem("memory", new Quantity((pack.getMemoryNum() * 1024) + "Mi"))
        .putRequestsItem("cpu", new Quantity((pack.getCpuNum() * 1000) + "m"))
        .putRequestsItem("memory",
          new Quantity((pack.getMemoryNum() * 1024) + "Mi"));
      Map<String, String> label = new HashMap<>();
      // Pods use the volcano scheduler. The pod group created next takes the replica count, and
      // every pod template below is annotated with its name, pg-resource.
      V1PodSpec podSpec = new V1PodSpec().schedulerName("volcano");
      k8sFactory
        .createPodGroup(guid, "pg-resource", resource.getReplicas());
      GpuConfig gpuConfig = FactoryCollection.gpuConfig(domainId);
      if (null != pack.getGpuNum() && pack.getGpuNum() > 0) {
        String gpu_type = pack.getGpu().getChargeItem();
        nodeSelector.put("gpu", gpu_type);
        label.put("gpu", gpu_type);
        int percentage;
        // The vGPU path needs slice 0, vgpu nodes of this GPU type, and a positive percentage. The
        // percentage is assigned only when the first two checks pass, and it sets both the cores
        // and memory-percent limits.
        if (pack.getSlice() == 0 && k8sFactory
            .checkGpuNode(gpu_type, "vgpu") && (percentage = k8sFactory.vgpuPercentage(gpu_type)) > 0) {
          //vgpu共享(静态vg)及判断
          nodeSelector.put("gpushare", "vgpu");
          resourceRequirements
              .putLimitsItem(gpuConfig.getGpuKeyVgpu(), new Quantity(String.valueOf(pack.getGpuNum())));
          resourceRequirements
              .putLimitsItem(gpuConfig.getGpuKeyVgpuCores(), new Quantity(String.valueOf(percentage)));
          resourceRequirements.putLimitsItem(gpuConfig.getGpuKeyVgpuMemPercent(),
              new Quantity(String.valueOf(percentage)));
        } else if (pack.getSlice() == 1 && k8sFactory
            .checkGpuNode(gpu_type, "false")) {
          //GPU独占
          podSpec.priorityClassName("preempt-never");
          nodeSelector.put("gpushare", "false");
          resourceRequirements.putLimitsItem(gpuConfig.getGpuKey(), new Quantity(String.valueOf(pack.getGpuNum())));
        } else if (pack.getSlice() > 1) {
          //sgpu计算
          Integer minMemoryOfSharedGPU = k8sFactory.getMinMemoryOfSharedGPU(gpu_type, domainId);
          if (null == minMemoryOfSharedGPU) {
            //gpu不足
            throw new BusinessException(
                messageUtil.getMessage("msg.sys.resource.insufficient"));
          }
          podSpec.priorityClassName("preempt-never");
          nodeSelector.put("gpushare", "true");
          resourceRequirements.putLimitsItem(gpuConfig.getGpuShareKeyMem(),
              new Quantity(String.valueOf(minMemoryOfSharedGPU / pack.getSlice())));
        } else {
          //无匹配的GPU节点，置异常状态
          resource.setStatus(-9);
        }
      } else {
        nodeSelector.put("machine", "x86");
      }
      List<V1Volume> volumeList = new ArrayList<>();
      // The pod spec holds this same list object, so storage volumes added later in the loop still
      // end up in the pod.
      podSpec.volumes(volumeList)
        .hostname("ai")
        .nodeSelector(nodeSelector);
      // /dev/shm is a memory-backed emptyDir, and the container's local time comes from the host's
      // Asia/Shanghai zone file.
      volumeList.add(new V1Volume().name("shm")
        .emptyDir(new V1EmptyDirVolumeSource().medium("Memory")));
      volumeList.add(new V1Volume().name("timezone")
        .hostPath(
          new V1HostPathVolumeSource().path("/usr/share/zoneinfo/Asia/Shanghai")));
      // Host lxcfs files are mounted read-only over the matching /proc entries. lxcfs serves /proc
      // views limited to the container's own cgroup.
      volumeList.add(new V1Volume().name("cpuinfo").hostPath(
        new V1HostPathVolumeSource().path("/var/lib/lxcfs/proc/cpuinfo").type("File")));
      volumeList.add(new V1Volume().name("diskstats").hostPath(
        new V1HostPathVolumeSource().path("/var/lib/lxcfs/proc/diskstats").type("File")));
      volumeList.add(new V1Volume().name("meminfo").hostPath(
        new V1HostPathVolumeSource().path("/var/lib/lxcfs/proc/meminfo").type("File")));
      volumeList.add(new V1Volume().name("stat").hostPath(
        new V1HostPathVolumeSource().path("/var/lib/lxcfs/proc/stat").type("File")));
      volumeList.add(new V1Volume().name("swaps").hostPath(
        new V1HostPathVolumeSource().path("/var/lib/lxcfs/proc/swaps").type("File")));
      volumeList.add(new V1Volume().name("uptime").hostPath(
        new V1HostPathVolumeSource().path("/var/lib/lxcfs/proc/uptime").type("File")));
      List<V1VolumeMount> volumeMounts = new ArrayList<>();
      volumeMounts.add(new V1VolumeMount().name("shm").mountPath("/dev/shm"));
      volumeMounts.add(
        new V1VolumeMount().name("timezone").mountPath("/etc/localtime"));
      volumeMounts.add(new V1VolumeMount().name("cpuinfo").mountPath("/proc/cpuinfo")
        .readOnly(true));
      volumeMounts.add(new V1VolumeMount().name("diskstats").mountPath("/proc/diskstats")
        .readOnly(true));
      volumeMounts.add(new V1VolumeMount().name("meminfo").mountPath("/proc/meminfo")
        .readOnly(true));
      volumeMounts
        .add(new V1VolumeMount().name("stat").mountPath("/proc/stat").readOnly(true));
      volumeMounts
        .add(new V1VolumeMount().name("swaps").mountPath("/proc/swaps").readOnly(true));
      volumeMounts
        .add(new V1VolumeMount().name("uptime").mountPath("/proc/uptime").readOnly(true));
      // 进行存储挂载相关
      List<ResourceStorage> storages = resource.getStorages();
      if (null == storages) {
        storages = new ArrayList<>(4);
      }
      CoreV1Api coreV1Api = k8sFactory.coreV1Api;
      // 遍历副本，以便移除已删除的存储
      for (ResourceStorage rs : new ArrayList<>(storages)) {
        if (rs.getStorage().getDeleted() == 1) {
          storages.remove(rs);
          continue;
        }
        Storage storage = rs.getStorage();
        // A storage is read-only unless the user owns it or the department has a storage grant
        // with rw equal to 1.
        boolean readOnly = !(storage.getUser().getId().equals(user.getId()));
        if (readOnly) {
          StorageDept storageDept = storageDeptRepository
              .findByStorageIdAndDepartmentId(storage.getId(),
                  resource.getDepartment().getId());
          if (null != storageDept && storageDept.getRw() == 1) {
            readOnly = false;
          }
        }
        // 存储处理，k8sFactory类内部进行存储创建，包含pv/pvc
        Integer storageType = storage.getType();
        // A type-2 block storage gets a ReadWriteOnce claim named "pvc-" plus the guid on the
        // cephrbd class, mounted at the link's path under the fixed volume name "cephrbd".
        if (storageType != null && storageType == 2) {
          // 块存储
          k8sFactory.createPVC(guid, "ReadWriteOnce", storage.getCapacity(), "cephrbd");
          volumeList.add(new V1Volume().name("cephrbd")
              .persistentVolumeClaim(
                  new V1PersistentVolumeClaimVolumeSource().claimName("pvc-" + guid)));
          volumeMounts
              .add(new V1VolumeMount().name("cephrbd").mountPath(rs.getPath()));
        } else {
          //文件存储
          storageServiceFactory
              .volumeMountPrepare(storageType, volumeList, volumeMounts,
                  VolumeMountDto.builder().k8sFactory(k8sFactory).namespace(guid)
                      .storage(storage.getName())
                      .orgId(resource.getDepartment().getOrgConfig()
                          .getOrganization().getId())
                      .storageGuid(storage.getGuid()).mountPath(rs.getPath())
                      .readOnly(readOnly).build());
        }
      }
      label.put("ai.module", "develop");
      label.put("log", "true");
      k8sFactory.createHarborSecret(guid, domainId);
      // Image names containing "matlab" get a different port layout and different environment
      // variables below.
      boolean matlab = resource.getImage().contains("matlab");
      List<Port> ports = resource.getPorts();
      List<V1ContainerPort> containerPorts = new ArrayList<>();
      List<V1ServicePort> servicePorts = new ArrayList<>();
      // User ports go into both the NodePort service and the container under the same names.
      if (null != ports) {
        for (Port port : ports) {
          servicePorts.add(new V1ServicePort().name(port.getName()).port(port.getPort()));
          containerPorts.add(new V1ContainerPort().name(port.getName()).containerPort(port.getPort()));
        }
      }
      // Matlab images expose only 6080 under the name jupyter. Other images expose ssh on 22 and
      // jupyter on 8888, plus tensorboard on 6006 when a log directory is set.
      if (matlab) {
        //matlab统一6080
        servicePorts.add(new V1ServicePort().name("jupyter").port(6080));
        containerPorts
          .add(new V1ContainerPort().name("jupyter").containerPort(6080));
      } else {
        //非matlab统一22，8888
        servicePorts.add(new V1ServicePort().name("ssh").port(22));
        containerPorts.add(new V1ContainerPort().name("ssh").containerPort(22));
        servicePorts.add(new V1ServicePort().name("jupyter").port(8888));
        containerPorts
          .add(new V1ContainerPort().name("jupyter").containerPort(8888));
        // 有日志目录时加上tensorboard端口
        if (!StringUtils.isEmpty(resource.getLogDir())) {
          servicePorts.add(new V1ServicePort().name("tensorboard")
            .port(6006));
          containerPorts.add(new V1ContainerPort().name("tensorboard")
            .containerPort(6006));
        }
      }

      V1LocalObjectReference lor = new V1LocalObjectReference().name("harbor");
      // 创建service-->master
      V1ObjectMeta service_meta = new V1ObjectMeta().name("svc-resource-master");
      // 分布式训练
      V1Container container = new V1Container().name("master");
      // Multi-replica horovod images get a hostfile with one line per host. For example, 3
      // replicas with 2 GPUs give "svc-resource-master slots=2", "mnist-horovod-0.mnist-horovod
      // slots=2" and "mnist-horovod-1.mnist-horovod slots=2".
      if (resource.getReplicas() > 1 && resource.getImage().contains("horovod")) {
        // 创建config-map
        StringBuilder sb = new StringBuilder("svc-resource-master slots=")
                .append(pack.getGpuNum());
        int replicas = resource.getReplicas() - 1;
        for (int i = 0; i < replicas; i++) {
          sb.append("\n").append("mnist-horovod-").append(i)
                  .append(".mnist-horovod slots=").append(pack.getGpuNum());
        }
        V1ObjectMeta meta_horovod = new V1ObjectMeta().name("mnist-horovod");
        coreV1Api.createNamespacedConfigMap(guid,
                new V1ConfigMap().metadata(meta_horovod).putDataItem("hostfile.config", sb.toString()),
                null, null, null, null);
        // Mode 438 in decimal is 0666 in octal, so the mounted hostfile is readable and writable
        // by everyone.
        V1Volume volume_hostfile = new V1Volume().name("mnist-horovod-cm").configMap(
                new V1ConfigMapVolumeSource().name("mnist-horovod")
                        .addItemsItem(new V1KeyToPath().key("hostfile.config").path("hostfile")
                                .mode(438)));
        V1EnvVar env_use_secrets = new V1EnvVar().name("USESECRETS").value("true");
        V1VolumeMount cm_mount = new V1VolumeMount().name("mnist-horovod-cm")
                .mountPath("/horovod/generated");
        // 创建worker
        Map<String, String> stsLabels = new HashMap<>();
        stsLabels.put("horovod", "worker");
        stsLabels.put("ai.module", "develop");
        if (label.containsKey("gpu")) {
          stsLabels.put("gpu", label.get("gpu"));
        }
        // The workers' pod spec takes the master's volume list object, and their container takes
        // the shared mount list. The hostfile volume and mount added here therefore also reach the
        // master pod. Worker count is replicas minus one.
        V1StatefulSet sts = new V1StatefulSet()
                .metadata(meta_horovod)
                .spec(new V1StatefulSetSpec().replicas(resource.getReplicas() - 1)
                        .podManagementPolicy("Parallel").serviceName(meta_horovod.getName())
                        .selector(new V1LabelSelector().putMatchLabelsItem("horovod", "worker"))
                        .template(new V1PodTemplateSpec()
                                .metadata(new V1ObjectMeta().labels(stsLabels)
                                        .putAnnotationsItem("scheduling.k8s.io/group-name",
                                                "pg-resource"))
                                .spec(new V1PodSpec().schedulerName(podSpec.getSchedulerName())
                                        .nodeSelector(nodeSelector).addImagePullSecretsItem(lor)
                                        .volumes(podSpec.getVolumes()).addVolumesItem(volume_hostfile)
                                        .addContainersItem(
                                                new V1Container().name("worker")
                                                        .addCommandItem("/horovod/scripts/worker-run.sh")
                                                        .addEnvItem(env_use_secrets)
                                                        .image(resource.getImage()).workingDir("/ai/").tty(true)
                                                        .resources(resourceRequirements)
                                                        .volumeMounts(volumeMounts)
                                                        .addVolumeMountsItem(cm_mount)
                                                        .readinessProbe(
                                                                new V1Probe()
                                                                        .exec(new V1ExecAction().addCommandItem(
                                                                                "/horovod/scripts/check.sh"))
                                                                        .initialDelaySeconds(1).periodSeconds(2)
                                                        )))));
        k8sFactory.appsV1Api.createNamespacedStatefulSet(guid, sts, null, null, null, null);
        // 创建无头service-->ssh
        coreV1Api.createNamespacedService(guid,
                new V1Service()
                        .metadata(meta_horovod)
                        .spec(new V1ServiceSpec()
                                .clusterIP("None")
                                .addPortsItem(new V1ServicePort().name("ssh").port(22))
                                .putSelectorItem("horovod", "worker")),
                null, null, null, null);
        //master相关容器扩充
        podSpec.addInitContainersItem(new V1Container()
                .name("wait-workers").addCommandItem("/horovod/scripts/waitWorkersReady.sh")
                .addArgsItem("/horovod/generated/hostfile").addEnvItem(env_use_secrets)
                .image(resource.getImage()).addVolumeMountsItem(cm_mount));
        // NUM_PROCESS is replicas times GPUs per pack; for example, 3 replicas with 2 GPUs give 6.
        V1EnvVar env_num_process = new V1EnvVar().name("NUM_PROCESS")
                .value(String.valueOf(resource.getReplicas() * pack.getGpuNum()));
        container.name("horovod-master").addEnvItem(env_use_secrets)
                .addEnvItem(env_num_process).addCommandItem("/horovod/scripts/run.sh")
                .addVolumeMountsItem(cm_mount);
      }
      // nodePort类型
      V1Service service = new V1Service().metadata(service_meta)
              .spec(new V1ServiceSpec().type("NodePort").selector(label).ports(servicePorts));
      // The returned service holds the node ports the cluster assigned, which the jupyter lookup
      // below needs.
      service = coreV1Api.createNamespacedService(guid, service, null, null, null, null);

      if (matlab) {
        //matlab容器启动，添加MLM_LICENSE_FILE/PASSWORD环境变量及-vnc参数
        container.addEnvItem(new V1EnvVar().name("MLM_LICENSE_FILE").value(resource.getLicense()))
                .addEnvItem(
                        new V1EnvVar().name("PASSWORD").value(EncodeUtil.rawInput(resource.getPassword())))
                .addArgsItem("-vnc");
      } else {
        //获取service中jupyter端口对应的nodePort
        Integer port = service.getSpec().getPorts().stream()
                .filter(p -> "jupyter".equals(p.getName())).findAny().get().getNodePort();
        container.addEnvItem(
                new V1EnvVar().name("JUPYTER_PWD")
                        .value(EncodeUtil.rawInput(resource.getPassword())))
                .addEnvItem(new V1EnvVar().name("JUPYTER_DIR").value("/ai/"))
                .addEnvItem(
                        new V1EnvVar().name("JUPYTER_NODE_PORT").value(String.valueOf(port)));
      }
      // 如果开启了tensorboard
      if (!StringUtils.isEmpty(resource.getLogDir())) {
        container.addEnvItem(new V1EnvVar().name("TENSORBOARD_LOG_DIR")
                .value(resource.getLogDir()));
      }
      // The same label map serves as the deployment selector and the pod labels. The master runs 1
      // replica with the Recreate strategy.
      label.put("master", "true");
      // 创建deployment
      V1Deployment masterDep = new V1Deployment().metadata(
        new V1ObjectMeta().name("deploy-resource"))
        .spec(new V1DeploymentSpec()
          .replicas(1)
          .selector(new V1LabelSelector().matchLabels(label))
          .strategy(new V1DeploymentStrategy().type("Recreate"))
          .template(new V1PodTemplateSpec()
            .metadata(new V1ObjectMeta().labels(label)
              .putAnnotationsItem("scheduling.k8s.io/group-name",
                "pg-resource"))
            .spec(podSpec.addContainersItem(
              container.image(resource.getImage())
                .tty(true).workingDir("/ai/")
                .resources(resourceRequirements)
                .ports(containerPorts)
                .volumeMounts(volumeMounts)
            ).addImagePullSecretsItem(lor))));
      k8sFactory.appsV1Api
          .createNamespacedDeployment(guid, masterDep, null, null, null, null);
      //是否需要生成工作容器
      if (resource.getReplicas() > 1 && !resource.getImage().contains("horovod")) {
        label.put("master", "false");
        podSpec.getContainers().clear();
        V1Deployment deployment1 = new V1Deployment().metadata(
                new V1ObjectMeta().name("deploy-worker"))
                .spec(new V1DeploymentSpec()
                        .replicas(resource.getReplicas() - 1)
                        .selector(new V1LabelSelector().matchLabels(label))
                        .strategy(new V1DeploymentStrategy().type("Recreate"))
                        .template(new V1PodTemplateSpec()
                                .metadata(new V1ObjectMeta().labels(label)
                                        .putAnnotationsItem("scheduling.k8s.io/group-name",
                                                "pg-resource"))
                                .spec(podSpec.addContainersItem(
                                        new V1Container().name("worker").image(resource.getImage())
                                                .tty(true).addEnvItem(
                                                new V1EnvVar().name("JUPYTER_PWD")
                                                        .value(EncodeUtil.rawInput(resource.getPassword())))
                                                .addEnvItem(new V1EnvVar().name("JUPYTER_DIR").value("/ai/"))
                                                .workingDir("/ai/")
                                                .resources(resourceRequirements)
                                                .ports(containerPorts)
                                                .volumeMounts(volumeMounts)
                                ).addImagePullSecretsItem(lor))));
        k8sFactory.appsV1Api
                .createNamespacedDeployment(guid, deployment1, null, null, null, null);
      }
    } catch (Exception e) {
      // 删除namespace创建不成功的资源
      try {
        // Cleanup deletes the whole namespace. A failure there is only logged, so the original
        // error is still recorded.
        FactoryCollection.k8sFactory(domainId).deleteNamespace(guid);
      } catch (io.kubernetes.client.openapi.ApiException apiException) {
        LOGGER.info(apiException.getResponseBody());
      }
      // The message is the exception's message, or the API response body for Kubernetes errors. A
      // null or empty result falls back to the localized creation-failure JSON.
      String errorMessage = e.getMessage();
      if (e instanceof io.kubernetes.client.openapi.ApiException) {
        LOGGER.error(((io.kubernetes.client.openapi.ApiException) e).getResponseBody());
        errorMessage = ((io.kubernetes.client.openapi.ApiException) e).getResponseBody();
      }
      LOGGER.error(
              "resource create [" + resource.getId() + "]" + resource.getName(), e);
      resource.setStatus(-2);
      if (null == errorMessage || errorMessage.isEmpty()) {
        // 为空时使用默认错误信息
        errorMessage = messageUtil.getMessageJson("msg.resource.create.faild");
      }
      resource.setErrorMessage(errorMessage);
    }
  }


  /**
   * 资源停用(DeleteResource).
   *
   * @param resource 待刪除的resource
   * @throws Exception Exception
   */
  public void doRemove(Resource resource) throws Exception {
    //修改资源删除状态deleted
    Long domainId = resource.getDomain().getId();
    Date now = new Date();
    // 结束未结算的计费记录
    List<Materials> materials = materialsRepository
        .findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
    // 返回，修改lasted对象为当前时间
    if (null != materials) {
      for (Materials material : materials) {
        material.setLastedAt(now);
        material.setOperation(null);
      }
    }

    K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
    List<ResourceStorage> storages = resource.getStorages();
    //将资源下挂载的块存储置删除状态
    if (null != storages && storages.size() > 0) {
      for (ResourceStorage rs : storages) {
        Storage storage = rs.getStorage();
        // For each block storage, the PV named "pv-" plus the guid is deleted; a failure is only
        // logged. Open type-2 billing rows keyed by the storage id are closed, and the storage is
        // marked deleted.
        if (null != storage.getType() && storage.getType() == 2) {
          try {
            k8sFactory.coreV1Api
              .deletePersistentVolume("pv-" + resource.getGuid(), null, null, null, null, null,
                null);
          } catch (io.kubernetes.client.openapi.ApiException e) {
            LOGGER.warn(e.getResponseBody());
          }
          List<Materials> cephMaterials = materialsRepository
            .findByResourceIdAndTypeAndLastedAtIsNull(storage.getId(),
              2);
          if (null != cephMaterials) {
            for (Materials material : cephMaterials) {
              material.setLastedAt(now);
              material.setOperation(null);
            }
          }
          // 添加删除标识
          storage.setDeleted(1);
        }
      }
    }
    // Namespace deletion removes every workload at once. An error here propagates after the
    // billing changes above were made in memory.
    k8sFactory.deleteNamespace(resource.getGuid());
    resource.setDeleted(1);
    List<ReferDuration> durations = referDurationRepository
        .findByReferenceAndReferTypeAndEndIsNull(resource.getId(), 0);
    if (durations != null) {
      for (ReferDuration duration : durations) {
        duration.setEnd(now);
      }
    }
    //判断是否存在M-LAB项目
    MLabProject mLabProject = resource.getMLabProject();
    // An active project loses its storage links and is marked deleted; one already deleted is left
    // alone.
    if (null != mLabProject && mLabProject.getDeleted() == 0) {
      // 项目下挂载存储清除
      mLabProject.getStorages().clear();
      mLabProject.setDeleted(1);
    }

    // 镜像版本清空
    List<ResourceSnap> snapList = resourceSnapRepository
        .findByResourceAndDeletedOrderByIdDesc(resource, 0);
    if (null != snapList && snapList.size() > 0) {
      ProductsApi harborApi = FactoryCollection.harborApi(domainId);
      // 逐个删除快照镜像
      for (int i = snapList.size() - 1; i >= 0; i--) {
        ResourceSnap snap = snapList.get(i);
        // The repository is the text between the first '/' and the last ':'; for example,
        // "reg/lib/app:v2" gives "lib/app". The tag deleted is the snapshot's image version.
        String repo = snap.getImage().substring(snap.getImage().indexOf("/") + 1,
          snap.getImage().lastIndexOf(":"));
        try {
          // Harbor failures are logged and the snapshot is still marked deleted.
          harborApi.repositoriesRepoNameTagsTagDelete(repo, snap.getImageVersion());
        } catch (ApiException e) {
          LOGGER.error(e.getLocalizedMessage(), e);
        }
        //标记删除
        snap.setDeleted(1);
      }
    }
  }


  /**
   * 环境扩容.
   *
   * @param resource  resource
   * @param expansion 需扩容资源
   */
  public void doScale(Resource resource, ResourceExpansion expansion) {
    // Only Kubernetes ApiException is caught, and it marks the expansion -2 with the response
    // body. A BusinessException from the shared-GPU branch reaches the caller.
    try {
      Long domainId = resource.getDomain().getId();
      K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
      String guid = resource.getGuid();
      V1Namespace namespace = null;
      // A 404 means the namespace is gone, and doCreate rebuilds it from the resource's current
      // fields; the expansion is not used. Other errors are rethrown.
      try {
        namespace = k8sFactory.coreV1Api.readNamespace(resource.getGuid(), null);
      } catch (io.kubernetes.client.openapi.ApiException e) {
        LOGGER.info(e.getResponseBody());
        if (e.getCode() != 404) {
          throw e;
        }
      }
      if (null == namespace) {
        this.doCreate(resource);
        return;
      }
      PricePackage newPack = expansion.getPackNew();
      Integer newReplica = expansion.getInstanceNew();
      AppsV1Api appsV1Api = k8sFactory.appsV1Api;
      V1Deployment master = appsV1Api
          .readNamespacedDeployment("deploy-resource", guid, null);
      // deployment替换
      // 提取spec置位共用，减少代码量
      V1PodSpec spec = master.getSpec().replicas(1).getTemplate().getSpec();
      // A fresh requirements object replaces all limits, so GPU keys from the old pack vanish when
      // the new pack has none.
      V1ResourceRequirements resources = new V1ResourceRequirements();
      if (newPack.getGpuNum() != null && newPack.getGpuNum() > 0) {
        GpuConfig gpuConfig = FactoryCollection.gpuConfig(domainId);
        String gpu_type = newPack.getGpu().getChargeItem();
        spec.putNodeSelectorItem("gpu", gpu_type);
        int percentage;
        // The GPU branches mirror doCreate, except that a failed slice-0 or slice-1 node check
        // returns early with the expansion at -2 before any cluster write.
        if (newPack.getSlice() == 0 && k8sFactory
            .checkGpuNode(gpu_type, "vgpu") && (percentage = k8sFactory.vgpuPercentage(gpu_type)) > 0) {
          //vgpu共享(静态vg)判断
          resources
              .putLimitsItem(gpuConfig.getGpuKeyVgpu(), new Quantity(newPack.getGpuNum().toString()));
          resources
              .putLimitsItem(gpuConfig.getGpuKeyVgpuCores(), new Quantity(String.valueOf(percentage)));
          //兼容性添加显存比
          resources.putLimitsItem(gpuConfig.getGpuKeyVgpuMemPercent(),
              new Quantity(String.valueOf(percentage)));
          spec.putNodeSelectorItem("gpushare", "vgpu");
        } else if (newPack.getSlice() == 1 && k8sFactory
            .checkGpuNode(gpu_type, "false")) {
          //GPU独占
          resources.putLimitsItem(gpuConfig.getGpuKey(), new Quantity(newPack.getGpuNum().toString()));
          spec.putNodeSelectorItem("gpushare", "false");
        } else {
          //slice<=1 异常
          if (newPack.getSlice() <= 1) {
            //异常
            expansion.setStatus(-2);
            expansion.setRemark(messageUtil.getMessage("msg.sys.resource.insufficient"));
            return;
          }
          //sgpu计算
          Integer minMemoryOfSharedGPU = k8sFactory.getMinMemoryOfSharedGPU(gpu_type, domainId);
          if (null == minMemoryOfSharedGPU) {
            //gpu不足
            throw new BusinessException(messageUtil.getMessage("msg.sys.resource.insufficient"));
          }
          resources.putLimitsItem(gpuConfig.getGpuShareKeyMem(),
              new Quantity(String.valueOf(minMemoryOfSharedGPU / newPack.getSlice())));
          spec.putNodeSelectorItem("gpushare", "true");
        }
      }
      // Whole cores and Gi are the same amounts as doCreate's millicores and Mi; for example, 4
      // and 16 give "4" and "16Gi".
      resources.putLimitsItem("cpu", new Quantity(newPack.getCpuNum().toString()));
      resources.putLimitsItem("memory", new Quantity((newPack.getMemoryNum() + "Gi")));
      // Requests share the limits map, so both always hold identical values.
      resources.requests(resources.getLimits());
      // The first container's password variable, whether JUPYTER_PWD or PASSWORD, is refreshed
      // from the stored password.
      spec.getContainers().get(0).resources(resources).getEnv().stream()
        .filter(e -> "JUPYTER_PWD".equals(e.getName()) || "PASSWORD".equals(e.getName())).findAny()
        .ifPresent(e -> e.setValue(EncodeUtil.rawInput(resource.getPassword())));
      //是否为horovod实例
      if (resource.getImage().contains("horovod")) {
        // NUM_PROCESS becomes new replicas times new GPUs; for example, 4 replicas with 2 GPUs
        // give 8.
        V1EnvVar env_num_process = new V1EnvVar().name("NUM_PROCESS")
                .value(String.valueOf(newReplica * newPack.getGpuNum()));
        spec.getContainers().get(0).addEnvItem(env_num_process);
      }
      appsV1Api.replaceNamespacedDeployment("deploy-resource", guid, master, null, null, null,
              null);
      // 副本数变化时更新podGroup
      if (!expansion.getInstanceOld().equals(newReplica)) {
        k8sFactory.createOrUpdatePodGroup(guid, "pg-resource", newReplica);
      }
      //生成worker
      if (resource.getReplicas() > 1) {
        if (newReplica == 1) {
          //变更为1
          // delete
          try {
            appsV1Api.deleteNamespacedDeployment("deploy-worker", guid, null, null, 0, null,
                null, K8sFactory.DELETE_OPTIONS_FG);
          } catch (io.kubernetes.client.openapi.ApiException e) {
            LOGGER.info(e.getResponseBody());
          }
        } else if (resource.getImage().contains("horovod")) {
          // 重写config-map
          StringBuilder sb = new StringBuilder("svc-resource-master slots=")
                  .append(newPack.getGpuNum());
          int replicas = newReplica - 1;
          for (int i = 0; i < replicas; i++) {
            sb.append("\n").append("mnist-horovod-").append(i)
                    .append(".mnist-horovod slots=").append(newPack.getGpuNum());
          }
          V1ObjectMeta meta_horovod = new V1ObjectMeta().name("mnist-horovod");
          k8sFactory.coreV1Api.replaceNamespacedConfigMap(meta_horovod.getName(), guid,
                  new V1ConfigMap().metadata(meta_horovod)
                          .putDataItem("hostfile.config", sb.toString()),
                  null, null, null, null);
          // 重写 sts
          V1StatefulSet sts = appsV1Api.readNamespacedStatefulSet(meta_horovod.getName(), guid, null);
          sts.getSpec().replicas(newReplica - 1).getTemplate().getSpec().getContainers()
                  .get(0).resources(resources);
          appsV1Api.replaceNamespacedStatefulSet(meta_horovod.getName(), guid, sts, null, null,
                  null, null);
        } else {
          // update
          try {
            // If deploy-worker cannot be read or replaced, it is built from the already-replaced
            // master spec.
            workerReplace(resource, newReplica, appsV1Api, spec.getNodeSelector(), resources);
          } catch (io.kubernetes.client.openapi.ApiException e) {
            LOGGER.info(e.getResponseBody());
            workerCreate(newReplica, guid, appsV1Api, master);
          }
        }
      } else {
        //增加
        if (newReplica > 1) {
          // create
          workerCreate(newReplica, guid, appsV1Api, master);
        }
      }
      // deletePods
      k8sFactory.deletePods(guid);
      //resource资源状态
      resource.setStatus(6);
      resource.setErrorMessage(null);

      Date now = new Date();
      // Open billing and duration rows are closed at the scale time; new ones are not opened here.
      if (resource.getPackageType() == 1) {
        List<Materials> materials = materialsRepository
          .findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
        if (null != materials && !materials.isEmpty()) {
          for (Materials material : materials) {
            material.setLastedAt(now);
            material.setOperation(null);
          }
        }
      }
      List<ReferDuration> durations = referDurationRepository
          .findByReferenceAndReferTypeAndEndIsNull(resource.getId(), 0);
      if (durations != null) {
        for (ReferDuration duration : durations) {
          duration.setEnd(now);
        }
      }
    } catch (io.kubernetes.client.openapi.ApiException e) {
      String errMsg = "resource scale error [" + resource.getName() + "]" + e.getResponseBody();
      LOGGER.error(errMsg);
      expansion.setStatus(-2);
      expansion.setRemark(errMsg);
    }

  }


  /**
   * worker容器组更新.
   *
   * @param resource     resource
   * @param newReplica   最新副本数
   * @param appsV1Api    appsV1Api
   * @param nodeSelector 节点信息,主要应对扩容时<br/>
   *                      key1:gpu(gpu集群类型),<br/>
   *                      key2:machine(x86资源),<br/>
   *                      key3:gpushare(vgpu,true,false),<br/>
   *                      value: 具体值
   * @param resources    容器资源
   * @throws io.kubernetes.client.openapi.ApiException io.kubernetes.client.openapi.ApiException
   */
  private void workerReplace(Resource resource, Integer newReplica, AppsV1Api appsV1Api,
                             Map<String, String> nodeSelector, V1ResourceRequirements resources) throws io.kubernetes.client.openapi.ApiException {
    // Null node selector or resources keep the worker's current values. The first container must
    // have a JUPYTER_PWD variable: the .get() below throws NoSuchElementException otherwise, and
    // callers' ApiException fallback does not catch that.
    V1Deployment worker = appsV1Api
        .readNamespacedDeployment("deploy-worker", resource.getGuid(), null);
    // 构造spec重复提取使用
    V1PodSpec podSpec = worker
        .getSpec()
        .replicas(newReplica - 1)
        .getTemplate()
        .getSpec();
    //将节点选择、镜像与资源配置同步到worker
    V1Container container = podSpec.nodeSelector(nodeSelector == null ? podSpec.getNodeSelector() : nodeSelector)
        .getContainers().get(0)
        .image(resource.getImage());
    container
        .resources(resources == null ? container.getResources() : resources)
        .getEnv()
        .stream()
        .filter(e -> "JUPYTER_PWD".equals(e.getName()))
        .findAny()
        .get()
        .setValue(EncodeUtil.rawInput(resource.getPassword()));
    appsV1Api.replaceNamespacedDeployment("deploy-worker", resource.getGuid(), worker,
            null, null, null, null);
  }

  /**
   * 创建worker容器组.
   *
   * @param newReplica newReplica
   * @param guid       guid
   * @param appsV1Api  appsV1Api
   * @param master     master
   * @throws io.kubernetes.client.openapi.ApiException k8s
   */
  private void workerCreate(Integer newReplica, String guid, AppsV1Api appsV1Api, V1Deployment master)
      throws io.kubernetes.client.openapi.ApiException {
    // 以master的spec为基础生成deploy-worker
    V1DeploymentSpec spec_master = master.getSpec().replicas(newReplica - 1);

    Map<String, String> labels = spec_master.getTemplate().getMetadata().getLabels();
    labels.put("master", "false");
    // The selector takes the same label map as the template, so the worker deployment selects
    // exactly its own pods.
    spec_master.getSelector().matchLabels(labels);
    V1Deployment deploy_worker = new V1Deployment()
        .metadata(new V1ObjectMeta().name("deploy-worker").labels(labels))
        .spec(spec_master);
    appsV1Api.createNamespacedDeployment(guid,
            deploy_worker, null, null, null, null);
  }

  /**
   * 更新工作负载.
   *
   * @param resource 资源对象
   * @throws io.kubernetes.client.openapi.ApiException k8s
   */
  public void updateWorkload(Resource resource) throws io.kubernetes.client.openapi.ApiException {
    // Rejects TensorBoard state 1 with no log directory before any cluster call.
    if (resource.getTensorboardState() == 1 && StringUtils.isEmpty(resource.getLogDir())) {
      throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.tensorboard.logdir.empty");
    }
    K8sFactory k8sFactory = FactoryCollection.k8sFactory(resource.getDomain().getId());
    V1Namespace namespace = null;
    try {
      namespace = k8sFactory.coreV1Api.readNamespace(resource.getGuid(), null);
    } catch (io.kubernetes.client.openapi.ApiException e) {
      LOGGER.info(e.getResponseBody());
      // A 404 on the namespace rebuilds the environment through doCreate; other errors propagate.
      if (e.getCode() != 404) {
        throw e;
      }
    }
    if (null == namespace) {
      this.doCreate(resource);
      return;
    }
    AppsV1Api appsV1Api = k8sFactory.appsV1Api;
    V1Deployment deploy = appsV1Api
      .readNamespacedDeployment("deploy-resource", resource.getGuid(), null);
    // 更新镜像版本
    List<V1EnvVar> envList = deploy.getSpec().replicas(1).getTemplate().getSpec().getContainers()
      .get(0).image(resource.getImage()).getEnv();
    envList.stream().filter(e -> "JUPYTER_PWD".equals(e.getName()) || "PASSWORD".equals(e.getName())).findAny().ifPresent(e -> e.setValue(EncodeUtil.rawInput(resource.getPassword())));
    Optional<V1EnvVar> optional = envList.stream().filter(e -> "TENSORBOARD_LOG_DIR".equals(e.getName())).findAny();
    // The TENSORBOARD_LOG_DIR variable is updated or added when TensorBoard is on, and removed
    // when it is off.
    if (resource.getTensorboardState() == 1) {
      if (optional.isPresent()) {
        optional.get().setValue(resource.getLogDir());
      } else {
        //增加/添加
        envList.add(new V1EnvVar().name("TENSORBOARD_LOG_DIR").value(resource.getLogDir()));
      }
    } else {
      //存在则删除
      optional.ifPresent(envList::remove);
    }
    appsV1Api.replaceNamespacedDeployment("deploy-resource", resource.getGuid(), deploy, null
        , null, null, null);
    // With more than one replica, horovod StatefulSets get the new count and image, and other
    // images replace or recreate deploy-worker. With one replica, deploy-worker is deleted, and a
    // 404 is only logged.
    if (resource.getReplicas() > 1) {
      if (resource.getImage().contains("horovod")) {
        // 重写sts
        V1StatefulSet sts = appsV1Api.readNamespacedStatefulSet("mnist-horovod", resource.getGuid(), null);
        sts.getSpec().replicas(resource.getReplicas() - 1).getTemplate().getSpec().getContainers().get(0).image(resource.getImage());
        appsV1Api.replaceNamespacedStatefulSet("mnist-horovod", resource.getGuid(), sts, null
            , null, null, null);
      } else {
        // update
        try {
          workerReplace(resource, resource.getReplicas(), appsV1Api, null, null);
        } catch (io.kubernetes.client.openapi.ApiException e) {
          LOGGER.info(e.getResponseBody());
          workerCreate(resource.getReplicas(), resource.getGuid(), appsV1Api, deploy);
        }
      }
    } else {
      //update后变为1---->删除
      // delete
      try {
        appsV1Api.deleteNamespacedDeployment("deploy-worker", resource.getGuid(), null, null
            , 0, null, null, K8sFactory.DELETE_OPTIONS_FG);
      } catch (io.kubernetes.client.openapi.ApiException e) {
        LOGGER.info(e.getResponseBody());
      }
    }
    // deletePods
    k8sFactory.deletePods(resource.getGuid());
    //更新service-master 是否存在日志service
    V1Service service = k8sFactory.coreV1Api
      .readNamespacedService("svc-resource-master", resource.getGuid(), null);
    // The tensorboard service port is kept in step with the state: 6006 is added when on and
    // missing, and removed when off and present.
    List<V1ServicePort> ports = service.getSpec().getPorts();
    Optional<V1ServicePort> any = ports.stream()
      .filter(p -> "tensorboard".equals(p.getName())).findAny();
    if (resource.getTensorboardState() == 1 && !any.isPresent()) {
      ports.add(new V1ServicePort().name("tensorboard").port(6006));
    } else if (resource.getTensorboardState() != 1 && any.isPresent()) {
      ports.remove(any.get());
    }
    k8sFactory.coreV1Api.replaceNamespacedService("svc-resource-master", resource.getGuid(),
      service, null, null, null, null);

    //结束未结算的计费记录
    Date now = new Date();
    // Billing, pending expansions, status and durations are settled only after every cluster call
    // succeeds; an exception above leaves them unchanged.
    if (resource.getPackageType() == 1) {
      List<Materials> materials = materialsRepository
        .findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
      if (null != materials && !materials.isEmpty()) {
        for (Materials material : materials) {
          material.setLastedAt(now);
          material.setOperation(null);
        }
      }
    }

    List<ResourceExpansion> expansions = resource.getExpansions();
    if (null != expansions) {
      for (ResourceExpansion expansion : expansions) {
        if (expansion.getStatus() != null && expansion.getStatus() == 0) {
          expansion.setStatus(-1);
        }
      }
    }
    //resource资源状态
    resource.setStatus(4);
    resource.setErrorMessage(null);
    if (null != resource.getMLabProject()) {
      //m-lab变更为未运行状态
      resource.getMLabProject().setStatus(0);
    }

    List<ReferDuration> durations = referDurationRepository
        .findByReferenceAndReferTypeAndEndIsNull(resource.getId(), 0);
    if (durations != null) {
      for (ReferDuration duration : durations) {
        duration.setEnd(now);
      }
    }
  }

  /**
   * 环境更新.
   *
   * @param resource  resource
   * @param expansion 更新资源
   */
  public void updateResource(Resource resource, ResourceExpansion expansion) throws io.kubernetes.client.openapi.ApiException {
    // Combines doScale's new pack and instance count with updateWorkload's image and TensorBoard
    // handling. Unlike doScale, Kubernetes errors are not caught and reach the caller.
    if (resource.getTensorboardState() == 1 && StringUtils.isEmpty(resource.getLogDir())) {
      throw new MessageCodeException(resource.getName(), resource.getGuid(), "msg.tensorboard.logdir.empty");
    }
    Long domainId = resource.getDomain().getId();
    K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
    V1Namespace namespace = null;
    String guid = resource.getGuid();
    try {
      namespace = k8sFactory.coreV1Api.readNamespace(resource.getGuid(), null);
    } catch (io.kubernetes.client.openapi.ApiException e) {
      LOGGER.info(e.getResponseBody());
      if (e.getCode() != 404) {
        throw e;
      }
    }
    if (null == namespace) {
      this.doCreate(resource);
      return;
    }
    PricePackage newPack = expansion.getPackNew();
    Integer newReplica = expansion.getInstanceNew();
    AppsV1Api appsV1Api = k8sFactory.appsV1Api;
    V1Deployment deploy = appsV1Api.readNamespacedDeployment("deploy-resource", guid, null);
    V1PodSpec spec = deploy.getSpec().replicas(1).getTemplate().getSpec();
    V1ResourceRequirements resources = new V1ResourceRequirements();
    if (newPack.getGpuNum() != null && newPack.getGpuNum() > 0) {
      GpuConfig gpuConfig = FactoryCollection.gpuConfig(domainId);
      String gpu_type = newPack.getGpu().getChargeItem();
      spec.putNodeSelectorItem("gpu", gpu_type);
      // Unlike doScale, the slice-0 branch only checks for vgpu nodes and sets the vGPU count,
      // without a percentage check or cores and memory-percent limits.
      if (newPack.getSlice() == 0 && k8sFactory.checkGpuNode(gpu_type, "vgpu")) {
        //vgpu共享(静态vg)判断
        resources
          .putLimitsItem(gpuConfig.getGpuKeyVgpu(), new Quantity(newPack.getGpuNum().toString()));
        spec.putNodeSelectorItem("gpushare", "vgpu");
      } else if (newPack.getSlice() == 1 && k8sFactory.checkGpuNode(gpu_type, "false")) {
        //GPU独占
        resources.putLimitsItem(gpuConfig.getGpuKey(), new Quantity(newPack.getGpuNum().toString()));
        spec.putNodeSelectorItem("gpushare", "false");
      } else {
        //slice<=1 异常
        if (newPack.getSlice() <= 1) {
          //异常
          expansion.setStatus(-2);
          expansion.setRemark(messageUtil.getMessage("msg.sys.resource.insufficient"));
          // Returns before any cluster write, with the expansion marked -2 and the
          // insufficient-resource message as its remark.
          return;
        }
        //sgpu计算
        Integer minMemoryOfSharedGPU = k8sFactory.getMinMemoryOfSharedGPU(gpu_type, domainId);
        if (null == minMemoryOfSharedGPU) {
          //gpu不足
          throw new BusinessException(messageUtil.getMessage("msg.sys.resource.insufficient"));
        }
        resources.putLimitsItem(gpuConfig.getGpuShareKeyMem(),
            new Quantity(String.valueOf(minMemoryOfSharedGPU / newPack.getSlice())));
        spec.putNodeSelectorItem("gpushare", "true");
      }
    }
    resources.putLimitsItem("cpu", new Quantity(newPack.getCpuNum().toString()));
    resources.putLimitsItem("memory", new Quantity((newPack.getMemoryNum() + "Gi")));
    resources.requests(resources.getLimits());
    // The first container gets the current image, the new resources and the refreshed password in
    // one chain.
    spec.getContainers().get(0).image(resource.getImage()).resources(resources).getEnv().stream()
      .filter(e -> "JUPYTER_PWD".equals(e.getName()) || "PASSWORD".equals(e.getName())).findAny()
      .ifPresent(e -> e.setValue(EncodeUtil.rawInput(resource.getPassword())));
    if (resource.getImage().contains("horovod")) {
      V1EnvVar env_num_process = new V1EnvVar().name("NUM_PROCESS")
              .value(String.valueOf(newReplica * newPack.getGpuNum()));
      spec.getContainers().get(0).addEnvItem(env_num_process);
    }
    List<V1EnvVar> envList = spec.getContainers().get(0).getEnv();
    Optional<V1EnvVar> optional = envList.stream()
      .filter(e -> "TENSORBOARD_LOG_DIR".equals(e.getName())).findAny();
    if (resource.getTensorboardState() == 1) {
      if (optional.isPresent()) {
        optional.get().setValue(resource.getLogDir());
      } else {
        envList.add(new V1EnvVar().name("TENSORBOARD_LOG_DIR")
          .value(resource.getLogDir()));
      }
    } else {
      //存在则删除
      optional.ifPresent(envList::remove);
    }
    appsV1Api.replaceNamespacedDeployment("deploy-resource", guid, deploy, null, null, null,
            null);
    // The pod group is updated only when the instance count changes, as in doScale.
    if (!expansion.getInstanceOld().equals(newReplica)) {
      k8sFactory.createOrUpdatePodGroup(guid, "pg-resource", newReplica);
    }
    //生成worker
    if (resource.getReplicas() > 1) {
      if (newReplica == 1) {
        //变更为1
        // delete
        try {
          appsV1Api.deleteNamespacedDeployment("deploy-worker", guid, null, null, 0, null,
            null, K8sFactory.DELETE_OPTIONS_FG);
        } catch (io.kubernetes.client.openapi.ApiException e) {
          LOGGER.info(e.getResponseBody());
        }
      } else if (resource.getImage().contains("horovod")) {
        // 重写config-map
        StringBuilder sb = new StringBuilder("svc-resource-master slots=")
                .append(newPack.getGpuNum());
        int replicas = newReplica - 1;
        for (int i = 0; i < replicas; i++) {
          sb.append("\n").append("mnist-horovod-").append(i)
                  .append(".mnist-horovod slots=").append(newPack.getGpuNum());
        }
        V1ObjectMeta meta_horovod = new V1ObjectMeta().name("mnist-horovod");
        k8sFactory.coreV1Api.replaceNamespacedConfigMap(meta_horovod.getName(), guid,
                new V1ConfigMap().metadata(meta_horovod)
                        .putDataItem("hostfile.config", sb.toString()),
                null, null, null, null);
        // 重写 sts
        V1StatefulSet sts = appsV1Api.readNamespacedStatefulSet(meta_horovod.getName(), guid, null);
        sts.getSpec().replicas(newReplica - 1).getTemplate().getSpec().getContainers()
                .get(0).resources(resources);
        appsV1Api.replaceNamespacedStatefulSet(meta_horovod.getName(), guid, sts, null, null,
                null, null);
      } else {
        // update
        try {
          workerReplace(resource, newReplica, appsV1Api, spec.getNodeSelector(), resources);
        } catch (io.kubernetes.client.openapi.ApiException e) {
          LOGGER.info(e.getResponseBody());
          // The fallback builds deploy-worker from the master already replaced above.
          workerCreate(newReplica, guid, appsV1Api, deploy);
        }
      }
    } else {
      //增加
      if (newReplica > 1) {
        // create
        workerCreate(newReplica, guid, appsV1Api, deploy);
      }
    }
    // deletePods
    k8sFactory.deletePods(resource.getGuid());
    //更新service-master 是否存在日志service
    V1Service service = k8sFactory.coreV1Api
      .readNamespacedService("svc-resource-master", resource.getGuid(), null);
    List<V1ServicePort> ports = service.getSpec().getPorts();
    Optional<V1ServicePort> any = ports.stream()
      .filter(p -> "tensorboard".equals(p.getName())).findAny();
    if (resource.getTensorboardState() == 1 && !any.isPresent()) {
      ports.add(new V1ServicePort().name("tensorboard").port(6006));
    } else if (resource.getTensorboardState() != 1 && any.isPresent()) {
      ports.remove(any.get());
    }
    k8sFactory.coreV1Api.replaceNamespacedService("svc-resource-master", resource.getGuid(),
      service, null, null, null, null);
    //结束未结算的计费记录
    Date now = new Date();
    // The closing steps match updateWorkload, except that pending expansions are not changed here.
    if (resource.getPackageType() == 1) {
      List<Materials> materials = materialsRepository
        .findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
      if (null != materials && !materials.isEmpty()) {
        for (Materials material : materials) {
          material.setLastedAt(now);
          material.setOperation(null);
        }
      }
    }
    //resource资源状态
    resource.setStatus(4);
    resource.setErrorMessage(null);
    if (null != resource.getMLabProject()) {
      //m-lab变更为未运行状态
      resource.getMLabProject().setStatus(0);
    }

    List<ReferDuration> durations = referDurationRepository
        .findByReferenceAndReferTypeAndEndIsNull(resource.getId(), 0);
    if (durations != null) {
      for (ReferDuration duration : durations) {
        duration.setEnd(now);
      }
    }
  }

}
