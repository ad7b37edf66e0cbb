/*
 * Serves the REST API for storage volumes: it creates, resizes, renames, shares, lists, starts,
 * stops and deletes them, and it browses, uploads, removes and downloads their files. Each storage
 * lives in a Kubernetes namespace named by its guid, which holds a deployment called
 * deploy-storage. Quota checks stack organization, department and, for members of type 3, per-user
 * limits from the repositories, then add the cluster capacity reported by StorageServiceFactory; a
 * quota of -1 sets no bound at that layer. Mutations are setter calls on entities loaded inside
 * each handler's transaction. File access goes either through exec into the first pod of the
 * namespace or over HTTP to a web file service on the storage's web port, after logging in as
 * admin to get a token. The schedule method polls storages and opens a Materials row when a pod
 * becomes ready.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.api.client.util.Lists;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.HashUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.TimeUtil;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUserQuotasRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.ExperimentRepository;
import com.lannetra.server.dao.JobStorageRepository;
import com.lannetra.server.dao.MLabProjectRepository;
import com.lannetra.server.dao.MLabProjectStorageRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.ModelVersionRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ResourceStorageRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageDeptRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.TKeyPairRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.dto.ResourceIdentityDto;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUserQuotas;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Experiment;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.JobStorage;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.MLabProjectStorage;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceStorage;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.StorageDept;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.TKeyPair;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.KeyPairEditRequest;
import com.lannetra.server.model.request.PathRequest;
import com.lannetra.server.model.request.StorageCapacityRequest;
import com.lannetra.server.model.request.StorageNameRequest;
import com.lannetra.server.model.request.StoragePwdRequest;
import com.lannetra.server.model.request.StorageRequest;
import com.lannetra.server.model.request.StorageSortPageRequest;
import com.lannetra.server.model.response.BoundResourceModel;
import com.lannetra.server.model.response.DataSetCapacityResponse;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.ObjectResponse;
import com.lannetra.server.model.response.PackageInfoModel;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.StorageInfoResponse;
import com.lannetra.server.model.response.StorageModel;
import com.lannetra.server.model.response.StorageMountModel;
import com.lannetra.server.model.response.StorageMountResponse;
import com.lannetra.server.model.response.StorageMountsModel;
import com.lannetra.server.model.response.StorageTypeResponse;
import com.lannetra.server.model.response.UploadFileResponse;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.service.StorageService;
import com.lannetra.server.service.StorageType;

import io.kubernetes.client.Exec;
import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.openapi.models.V1StorageClass;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import lombok.RequiredArgsConstructor;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 存储服务
 **/
@Api(tags = "存储服务")
@RestController
@RequiredArgsConstructor
public class StorageController {
    /**
     * Collaborators supplied through the Lombok-generated constructor for the final fields.
     * departmentRepository and orgConfigDepartmentRepository have the same type: share() loads
     * departments through the first, and the other handlers use the second.
     */
    final StorageRepository storageRepository;
    final MaterialsRepository materialsRepository;
    final SystemConfigRepository systemConfigRepository;
    final UserRepository userRepository;
    final BalancesRepository balancesRepository;
    final PaymentRepository paymentRepository;
    final StorageDeptRepository storageDeptRepository;
    final OrgConfigDepartmentRepository departmentRepository;
    final PriceRepository priceRepository;
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final DepUsersRepository depUsersRepository;
    final DomainRepository domainRepository;
    final OrganizationQuotasRepository organizationQuotasRepository;
    final DepQuotasRepository depQuotasRepository;
    final MLabProjectRepository mLabProjectRepository;
    final AnnotationRepository annotationRepository;
    final ModelVersionRepository modelVersionRepository;
    final ServiceRepository serviceRepository;
    final DepUserQuotasRepository depUserQuotasRepository;
    final ResourceStorageRepository resourceStorageRepository;
    final JobStorageRepository jobStorageRepository;
    final StorageService storageService;
    final StorageServiceFactory storageServiceFactory;
    final MLabProjectStorageRepository mLabProjectStorageRepository;
    final ExperimentRepository experimentRepository;
    final CommonService commonService;
    final TKeyPairRepository keyPairRepository;
    final MessageUtil messageUtil;

    private final static Logger logger = LoggerFactory.getLogger(StorageController.class);
    /**
     * Deployment name looked up in each storage's namespace, where the namespace is the storage
     * guid. updatePwd patches it; stop, start, restart and schedule read it, and stop and start
     * replace it with a new replica count.
     */
    private final static String DEPLOY_NAME = "deploy-storage";
    /**
     * Directory inside the storage pod where uploadPackage writes files and under which removeFile
     * deletes paths. Request paths are appended to it as they are, so a leading slash in the
     * request produces a double slash in the joined path.
     */
    private final static String STORAGE_MOUNT_PATH = "/var/www/html/data/User/admin/home/";

    /**
     * Extensions that getFileContent will fetch, compared case-sensitively with the text after the
     * last dot. A file named "a.TXT" is therefore refused. zip, tar and gz go to the archive
     * listing call and the others go to the text fetch.
     */
    List<String> fileTypes = Arrays.asList("py", "sh", "txt", "csv", "json", "md", "zip", "tar", "gz");

    /**
     * @return 当前用户可以分配的存储资源的容量
     */
    @ApiOperation("获取可分配容量")
    @Transactional(readOnly = true)
    @RequestMapping(value = "/api/storage/capacity/remained", method = RequestMethod.GET)
    public DataSetCapacityResponse getCapacityRemained(@RequestParam(name = "storage", required = false) @ApiParam("扩容时传storage=id值") Long storageId) throws ApiException {
        // Computes how much storage the caller may still allocate in the current domain. The
        // result is the minimum of the organization, department, member and cluster remainders,
        // and a remainder of -1 means that layer sets no limit. The type field is overwritten from
        // the outer layer to the inner one, so it ends up naming the innermost exhausted layer:
        // member over department over organization. The cluster label is used only when no quota
        // layer was flagged.
        DataSetCapacityResponse res = new DataSetCapacityResponse();
        User user = userRepository.findOne(ShiroUtils.getUserId());
        Long depId = ShiroUtils.getDepartmentId();
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        //当前部门所属组织
        Organization org = dep.getOrgConfig().getOrganization();
        //查询域信息
        Long domainId = ShiroUtils.getDomain();
        // Only a domain whose deleted flag is 0 counts. Otherwise the call returns SC_MSG before
        // any quota is read.
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        //获取层级名称
        String depName = null;
        String memberName = null;
        // Organization configs at level 1 and level 3 supply the display labels for the department
        // and member layers used in the type field. If several configs share a level, the last one
        // in iteration order wins.
        for (OrgConfig config : org.getOrgConfigs()) {
            if (1 == config.getLevel()) {
                depName = config.getName();
            } else if (3 == config.getLevel()) {
                memberName = config.getName();
            }
        }


        //查询组织-域配额信息
        OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org, domainId);
        if (null == orgQuotas) {
            res.setMessage(messageUtil.getMessage("msg.domain.resource.quota.unset"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        //获取本组织-域所有已分配存储资产量
        Integer allAllocated = storageRepository.sumQuotaAllocatedByOrgAndDomainId(org, domainId);
        // The sum query yields null when the organization has no storage in this domain, so it is
        // treated as 0 allocated.
        if (null == allAllocated) allAllocated = 0;
        int orgRemained;
        // A quota of -1 passes through as "no limit". A real remainder is clamped at 0, so an
        // over-allocated organization (quota 100, allocated 120) gets 0 rather than -20, and the
        // -1 sentinel keeps its single meaning.
        if (orgQuotas.getStorage() == -1) {
            orgRemained = -1;
        } else {
            orgRemained = Math.max(orgQuotas.getStorage() - allAllocated, 0);
        }
        // Only a bounded, exhausted organization sets the type. An unlimited organization (-1)
        // never does.
        if (orgRemained != -1 && orgRemained <= 0) {
            res.setType(messageUtil.getMessage("msg.org"));
        }
        //部门可分配的存储资源
        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep, domainId);
        // With no department quota row, or a row whose storage is null, the department stays
        // unbounded at -1.
        int depCapacity = -1;
        if (depQuotas != null && depQuotas.getStorage() != null) {
            depCapacity = depQuotas.getStorage() == null ? -1 : depQuotas.getStorage();
        }

        //本部门已经分配的存储资源
        Integer depAllAllocated = storageRepository.sumQuotaAllocatedByDepIdAndDomainId(depId, domainId);
        if (null == depAllAllocated) depAllAllocated = 0;
        int depRemained;
        if (depCapacity == -1) {
            depRemained = -1;
        } else {
            depRemained = Math.max(depCapacity - depAllAllocated, 0);
        }
        // The department label overwrites an organization label set above, so the reported type
        // points at the narrower layer that ran out.
        if (depRemained != -1 && depRemained <= 0) {
            res.setType(depName != null ? depName : messageUtil.getMessage("msg.dep"));
        }

        // The caller must have a membership row in the department, because its type is read at
        // once.
        DepUsers depUser = depUsersRepository.findTopByUserIdAndDepartmentId(ShiroUtils.getUserId(), depId);
        // For a type-3 member with a quota row, the user remainder is folded into depRemained.
        // Example: department remainder 40 and user remainder 10 give depRemained 10. If the
        // department is unbounded (-1), the user remainder 10 replaces it.
        if (null != depUser.getType() && depUser.getType() == 3) { //用户配额
            DepUserQuotas userQuotas = depUserQuotasRepository.findByUserAndDepartmentAndDomain(user, dep, domain);
            if (null != userQuotas) {
                int storageQuota = userQuotas.getStorage() != null ? userQuotas.getStorage() : -1;
                Integer userAllAllocated = storageRepository.sumQuotaAllocatedByDepIdAndDomainAndUser(depId, domain, user);
                if (null == userAllAllocated) userAllAllocated = 0;
                int userRemained;
                if (storageQuota == -1) {
                    userRemained = -1;
                } else {
                    userRemained = Math.max(storageQuota - userAllAllocated, 0);
                }
                if (userRemained != -1 && userRemained <= 0) {
                    res.setType(memberName != null ? memberName : messageUtil.getMessage("msg.member"));
                }
                // When only the department bound is set, the user bound being -1, depRemained
                // keeps the department value unchanged.
                if (userRemained != -1 && depRemained != -1) {
                    depRemained = Math.min(userRemained, depRemained);
                } else if (userRemained != -1) {
                    depRemained = userRemained;
                }
            }
        }
        //集群资源
        long devRemained;//集群可用容量
        // When expanding an existing storage, the cluster remainder is asked for relative to that
        // storage. A new storage uses the overload that takes only the cluster factory.
        if (null != storageId) {
            Storage storage = storageRepository.findOne(storageId);
            devRemained = storageServiceFactory.getSysCapacityRemained(storage, FactoryCollection.k8sFactory(domainId));
        } else {
            devRemained = storageServiceFactory.getSysCapacityRemained(FactoryCollection.k8sFactory(domainId));
        }

        // The cluster label is applied only when no quota layer has already claimed the type, so a
        // member or department shortage takes precedence in the message.
        if (null == res.getType() && devRemained != -1 && devRemained <= 0) {
            res.setType(messageUtil.getMessage("msg.system"));
        }
        long capacity;
        // Combines the bounded layers with the cluster remainder. Example: organization 80,
        // department 30, cluster 50 gives min(50, min(80, 30)) = 30. With both quota layers at -1
        // the cluster figure is returned as it is.
        if (orgRemained != -1 && depRemained != -1) {
            capacity = Math.min(devRemained, Math.min(orgRemained, depRemained));
        } else if (orgRemained != -1) {
            capacity = Math.min(devRemained, orgRemained);
        } else if (depRemained != -1) {
            capacity = Math.min(devRemained, depRemained);
        } else {
            capacity = devRemained;
        }
        res.setCapacity(capacity);
        // A price row of type 4 must exist for the domain, because its price is read directly and
        // returned alongside the capacity.
        Price price = priceRepository.findByTypeAndDomainId(4, domainId);
        res.setPrice(price.getPrice());
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 新建存储
     * v3.6修改，增加参数密钥对
     */
    @ApiOperation(value = "新建存储", notes = "v3.6修改，增加参数密钥对")
    @Transactional
    @RequestMapping(value = "/api/storage", method = RequestMethod.POST)
    public ResultResponse create(@RequestBody @Valid StorageRequest dto, HttpServletRequest request) throws Exception {
        // Runs its checks in this order: domain, login, department, permission, unique name,
        // balance, organization quota and status, department quota, member quota, cluster
        // capacity. The first failure returns SC_MSG with a localized message and an errorMessage
        // attribute. Only after all checks pass does StorageService create the volume under a
        // fresh guid, after which the optional key pair is attached.
        ResultResponse res = new ResultResponse();

        // resourceType and resourceName are set before any check, so even early error returns
        // carry them as request attributes.
        request.setAttribute("resourceType", 2);
        request.setAttribute("resourceName", dto.getName());

        Long domainId = ShiroUtils.getDomain();

        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.domain.unavailable"));
            return res;
        }

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthenticated"));
            return res;
        }
        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.dep.unauthenticated"));
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        // A membership row for the caller in the department is required here, because its type is
        // read on the next line.
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        //判断权限
        if (depUsers.getType() == 3 && !DepartmentController.isDepPermission("storage:create", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }

        //同名数据集
        Integer count = storageRepository.countByNameAndDepartmentIdAndDeleted(dto.getName(), depId, 0);
        if (null != count && count > 0) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.dep.storage.name.exist"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.dep.storage.name.exist"));
            return res;
        }
        //余额验证
        Price diskPrice = priceRepository.findByTypeAndDomainId(4, domain.getId());
        Organization org = dep.getOrgConfig().getOrganization();
        // The balance check applies only when the organization is not free (free is null or not 1)
        // and the type-4 price is positive. A price of 0 skips it. Otherwise a null or
        // non-positive summed balance rejects the request.
        if ((null == org.getFree() || org.getFree() != 1) && diskPrice.getPrice() > 0) {
            Double balance = balancesRepository.sumBalance(org, 0);
            if (null == balance || balance <= 0) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.org.balance.insufficient"));
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.org.balance.insufficient"));
                return res;
            }
        }
        //存储-组织配额
        Integer allAllocated = storageRepository.sumQuotaAllocatedByOrgAndDomainId(org, domain.getId());
        if (null == allAllocated) allAllocated = 0;
        //组织配额
        OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org, domainId);
        if (null == orgQuotas) {
            res.setMessage(messageUtil.getMessage("msg.domain.resource.quota.unset"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.domain.resource.quota.unset"));
            return res;
        }
        // The organization's quota row for this domain must have status 1. Any other status
        // rejects the request before capacity is compared.
        if (orgQuotas.getStatus() != 1) {
            res.setMessage(messageUtil.getMessage("msg.account.org.domain.disabled"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.org.domain.disabled"));
            return res;
        }
        int orgRemained;
        // An unlimited organization quota (null or -1) sets orgRemained to the requested capacity,
        // so the check below fails only if that request is negative. Otherwise example: quota 100,
        // allocated 70, request 40 gives -10, which is rejected.
        if (orgQuotas.getStorage() == null || orgQuotas.getStorage() == -1) {
            orgRemained = dto.getCapacity();
        } else {
            orgRemained = orgQuotas.getStorage() - allAllocated - dto.getCapacity();
        }
        //本次申请容量不得超过组织剩余配额
        if (orgRemained < 0) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.storage.org.insufficient"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.storage.org.insufficient"));
            return res;
        }

        // Department quota is optional. With no row, or a null storage value, depCapacity stays -1
        // and the department check below passes for any non-negative request.
        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep, domainId);
        Integer depCapacity = -1;
        if (depQuotas != null && depQuotas.getStorage() != null) {
            depCapacity = depQuotas.getStorage();
        }

        //本部门已经分配的存储资源
        Integer depAllAllocated = storageRepository.sumQuotaAllocatedByDepIdAndDomain(depId, domain);
        if (null == depAllAllocated) depAllAllocated = 0;
        //部门剩余资源
        int depRemained;
        // Same scheme as the organization check. Example: department quota 50, already allocated
        // 45, request 10 gives -5, which is rejected.
        if (depCapacity == -1) {
            depRemained = dto.getCapacity();
        } else {
            depRemained = depCapacity - depAllAllocated - dto.getCapacity();
        }
        if (depRemained < 0) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.storage.dep.insufficient"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.storage.dep.insufficient"));
            return res;
        }

        // depStorage becomes the tighter of the department quota and, for type-3 members, the
        // user's own quota, where -1 on either side defers to the other. It is then compared
        // against what this user already holds, not the department total.
        DepUserQuotas userQuotas = depUserQuotasRepository.findByUserAndDepartmentAndDomain(user, dep, domain);//用户在部门的配额
        int depStorage = -1;
        if (null != depQuotas) {
            depStorage = depQuotas.getStorage() != null ? depQuotas.getStorage() : -1;
        }
        if (null != userQuotas && depUsers.getType() == 3) {//用户为组织中的成员
            int storageQuota = userQuotas.getStorage() != null ? userQuotas.getStorage() : -1;
            if (storageQuota != -1) {
                if (depStorage == -1) {
                    depStorage = storageQuota;
                } else {
                    depStorage = Math.min(depStorage, storageQuota);
                }
            }
        }
        //本用户已经分配的存储资源
        Integer userAllAllocated = storageRepository.sumQuotaAllocatedByDepIdAndDomainAndUser(depId, domain, user);
        if (null == userAllAllocated) userAllAllocated = 0;
        // Example: department 50, user quota 20, user already holding 15, request 10. depStorage
        // is min(50, 20) = 20, and 10 > 20 - 15 rejects the request. A depStorage of -1 skips the
        // check.
        if (depStorage != -1 && dto.getCapacity() > depStorage - userAllAllocated) {
            res.setMessage(messageUtil.getMessage("msg.resource.range.illegal", new String[]{messageUtil.getMessage("msg.storage")}));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.resource.range.illegal", new String[]{messageUtil.getMessage("msg.storage")}));
            return res;
        }
        //查询集群可用存储
        long devRemained = storageServiceFactory.getSysCapacityRemained(FactoryCollection.k8sFactory(domainId));
        // A cluster remainder of -1 skips the check. Otherwise the cluster must have at least the
        // requested capacity left.
        if (devRemained != -1 && devRemained < dto.getCapacity()) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.storage.sys.insufficient"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.storage.sys.insufficient"));
            return res;
        }

        //创建存储
        String guid = UUID.randomUUID().toString().replace("-", "");
        // The guid is a random UUID with its dashes removed, giving 32 hex characters. The other
        // handlers later use it as the Kubernetes namespace name and in pod label selectors.
        request.setAttribute("resourceGuid", guid);
        storageService.createStorage(dto.getName(), guid, dto.getPassword(), dto.getCapacity(),
                ResourceIdentityDto.builder().user(user).department(dep).domain(domain).build());
        //volume绑定密钥对
        Storage storage = storageRepository.findByGuid(guid);
        // The storage is reloaded by guid after createStorage so the key pair can be set on the
        // managed entity. The transaction then persists that association.
        if (null != dto.getKeyPairId()) {
            TKeyPair tKeyPair = keyPairRepository.findOne(dto.getKeyPairId());
            storage.setTKeyPair(tKeyPair);
        }

        // The result attribute is set only when the new storage's status is not -1. The response
        // object itself is returned without its code being set here.
        if (storage.getStatus() != -1) {
            request.setAttribute("result", "true");
        }

        return res;
    }

    /**
     * 修改存储
     */
    @ApiOperation("修改存储")
    @Transactional
    @RequestMapping(value = "/api/storage/{id}", method = RequestMethod.PUT)
    public ResultResponse update(@PathVariable("id") Long id, @RequestBody @Valid StorageRequest dto, HttpServletRequest request) throws Exception {
        // Applies a rename and then a capacity change by calling the sibling handlers directly.
        // These self-calls do not go through the Spring proxy, so both steps run inside this
        // method's transaction. The request capacity is passed on as an increment, because
        // updateCapacity adds it to the current size.
        StorageNameRequest snr = new StorageNameRequest();
        snr.setName(dto.getName());
        ResultResponse res = updateName(id, snr, request);
        if (!res.getCode().equals(Constants.SC_OK)) return res;
        StorageCapacityRequest scr = new StorageCapacityRequest();
        scr.setCapacity(dto.getCapacity());
        res = updateCapacity(id, scr, request);
        // If the capacity step returns a non-OK code without throwing, the transaction still
        // commits, and the rename applied just before stays in effect.
        if (!res.getCode().equals(Constants.SC_OK)) return res;

        request.setAttribute("result", "true");

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 修改存储密码
     *
     * @param id  存储id
     * @param dto StoragePwdRequest
     */
    @ApiOperation("修改存储密码")
    @Transactional
    @RequestMapping(value = "/api/storage/pwd/{id}", method = RequestMethod.PUT)
    public ResultResponse updatePwd(@PathVariable("id") Long id, @RequestBody @Valid StoragePwdRequest dto, HttpServletRequest request) throws ApiException {
        // Changes the password only when it differs from the stored one. The check is done by
        // patching the storage deployment's container environment and then saving the new value
        // base64-encoded on the entity.
        ResultResponse res = new ResultResponse();
        Long domainId = ShiroUtils.getDomain();

        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
            return res;
        }
        request.setAttribute("resourceType", 2);
        request.setAttribute("resourceGuid", storage.getGuid());
        request.setAttribute("resourceName", storage.getName());

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.dep.unauthenticated"));
            return res;
        }
        Long userId = ShiroUtils.getUserId();

        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        // isMemberDepPermission receives the caller's membership type, whether the caller owns
        // this storage, and the permission code. The same pattern guards the other per-storage
        // mutations.
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(storage.getUser().getId()), "storage:password", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }

        // The stored value is passed through EncodeUtil.rawInput before comparison, so an
        // unchanged password sends no patch to the cluster.
        if (!EncodeUtil.rawInput(storage.getPassword()).equals(dto.getPassword())) {
            //密码作为JSON字符串转义后写入
            V1Patch patch = new V1Patch("[{\"op\":\"replace\",\"path\":\"/spec/template/spec/containers/0/env\",\"value\":[{\"name\":\"SSH_PWD\",\"value\":" + JSON.toJSONString(dto.getPassword()) + "},{\"name\":\"ADMIN_PWD\",\"value\":\"" + EncodeUtil.encodeHex(HashUtil.md5(dto.getPassword())).toLowerCase() + "\"}]}]");
            // The JSON patch's replace op sets the whole env array of the first container, so
            // SSH_PWD and ADMIN_PWD (the lowercase hex MD5 of the password) become its only
            // variables. Changing the pod template makes Kubernetes roll out new pods.
            FactoryCollection.k8sFactory(domainId).appsV1Api.patchNamespacedDeployment(DEPLOY_NAME, storage.getGuid(), patch, null, null, null, null, null);
            // The entity is updated only after the patch call returns. An ApiException from the
            // patch propagates and leaves the old stored password in place.
            storage.setPassword(EncodeUtil.encodeBase64(dto.getPassword().getBytes(StandardCharsets.UTF_8)));
        }
        request.setAttribute("result", "true");

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 修改数据集是否公开
     */
    @ApiOperation("修改数据集是否公开")
    @Transactional
    @RequestMapping(value = "/api/storage/expose/{id}/{expose}", method = RequestMethod.PUT)
    public ResultResponse exposed(@PathVariable("id") Long id, @PathVariable("expose") @ApiParam("0:不公开;1:公开") Integer expose, HttpServletRequest request) {
        // Sets the exposed flag after the storage:share permission check. list() and info() treat
        // the value 1 as visible to other members of the owning department. The value is stored as
        // given, with no range check.
        ResultResponse res = new ResultResponse();
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
            return res;
        }
        request.setAttribute("resourceType", 2);
        request.setAttribute("resourceGuid", storage.getGuid());
        request.setAttribute("resourceName", storage.getName());

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthenticated"));
            return res;
        }

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.dep.unauthenticated"));
            return res;
        }
        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(storage.getUser().getId()), "storage:share", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }
        // The change lands on the managed entity and is written when the transaction commits. No
        // cluster call is involved.
        storage.setExposed(expose);
        request.setAttribute("result", "true");
        res.setCode(Constants.SC_OK);
        return res;
    }

    @ApiOperation("修改存储名称")
    @Transactional
    @RequestMapping(value = "/api/storage/name/{id}", method = RequestMethod.PUT)
    public ResultResponse updateName(@PathVariable("id") Long id, @RequestBody @Valid StorageNameRequest dto, HttpServletRequest request) {
        // Renames a storage after a permission check. Uniqueness excludes the storage's own id, so
        // renaming to its current name succeeds.
        ResultResponse res = new ResultResponse();
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
            return res;
        }
        request.setAttribute("resourceType", 2);
        request.setAttribute("resourceGuid", storage.getGuid());
        request.setAttribute("resourceName", storage.getName());

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthenticated"));
            return res;
        }

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.dep.unauthenticated"));
            return res;
        }
        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(storage.getUser().getId()), "storage:name", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }
        //同名数据集
        Integer count = storageRepository.countByNameAndDepartmentIdAndDeletedAndIdNot(dto.getName(), depId, 0, storage.getId());
        // Counts other non-deleted storages in the caller's department that already carry the
        // requested name. Any match rejects the rename.
        if (null != count && count > 0) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.storage.name.exist"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.storage.name.exist"));
            return res;
        }
        storage.setName(dto.getName());
        request.setAttribute("result", "true");
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 修改存储-扩容
     */
    @ApiOperation("修改存储-扩容")
    @Transactional(rollbackFor = Exception.class)
    @RequestMapping(value = "/api/storage/capacity/{id}", method = RequestMethod.PUT)
    public ResultResponse updateCapacity(@PathVariable("id") Long id, @RequestBody @Valid StorageCapacityRequest dto, HttpServletRequest request) throws Exception {
        // Grows a storage by the requested increment, so the new total is the request plus the
        // current capacity. Checks run in this order: membership, status, sign, balance, member
        // quota, department quota, organization quota, cluster capacity. A zero increment passes
        // every check but leaves the storage untouched, because the total equals the current size.
        // rollbackFor = Exception.class makes checked exceptions from the cluster resize roll back
        // the entity changes too.
        ResultResponse res = new ResultResponse();
        Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
            return res;
        }
        request.setAttribute("resourceType", 2);
        request.setAttribute("resourceGuid", storage.getGuid());
        request.setAttribute("resourceName", storage.getName());

        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthenticated"));
            return res;
        }
        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.dep.unauthenticated"));
            return res;
        }

        OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, department);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(storage.getUser().getId()), "storage:capacity", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.unauthorized"));
            return res;
        }

        // 存储申请中不可修改
        if (storage.getStatus() == 0) {
            // Storages with status 0 are refused, so a second resize cannot start while one is in
            // progress; start() and restart() also set status 0.
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.storage.applying"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.storage.applying"));
            return res;
        }

        // Negative increments are rejected. Shrinking is not possible through this endpoint.
        if (dto.getCapacity() < 0) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.storage.capacity.less"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.storage.capacity.less"));
            return res;
        }
        Organization org = department.getOrgConfig().getOrganization();
        //余额验证
        if (org.getFree() != 1) {
            // The type-4 price may be absent here. A null or non-positive price skips the balance
            // requirement.
            Price diskPrice = priceRepository.findByTypeAndDomainId(4, domain.getId());
            if (null != diskPrice && diskPrice.getPrice() > 0) {
                Double balance = balancesRepository.sumBalance(org, 0);
                if (null == balance || balance <= 0) {
                    res.setCode(Constants.SC_MSG);
                    res.setMessage(messageUtil.getMessage("msg.org.balance.insufficient"));
                    request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.org.balance.insufficient"));
                    return res;
                }
            }
        }
        //组织配额
        OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org, domainId);
        // Without an organization quota row for this domain, no expansion is allowed, even though
        // the quota layers below may be unset.
        if (null == orgQuotas) {
            res.setMessage(messageUtil.getMessage("msg.domain.resource.quota.unset"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.domain.resource.quota.unset"));
            return res;
        }

        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(department, domainId);
        DepUserQuotas userQuotas = depUserQuotasRepository.findByUserAndDepartmentAndDomain(user, department, domain);//用户在部门的配额
        //本用户已经分配的存储资源
        Integer userAllAllocated = storageRepository.sumQuotaAllocatedByDepIdAndDomainAndUser(depId, domain, user);
        // A null sum means the user holds no storage in this department and domain yet.
        if (null == userAllAllocated) userAllAllocated = 0;

        // The department limit defaults to -1 (unbounded) when there is no quota row or the row's
        // storage value is null.
        int depStorage = -1;
        if (null != depQuotas) {
            depStorage = depQuotas.getStorage() != null ? depQuotas.getStorage() : -1;
        }
        //提示信息
        String depName = messageUtil.getMessage("msg.dep");
        // Default labels come from the message bundle and are replaced by the organization's own
        // level-1 and level-3 config names when present. The response message uses these labels,
        // while the errorMessage attribute uses the bundle defaults.
        String memberName = messageUtil.getMessage("msg.member");
        for (OrgConfig config : org.getOrgConfigs()) {
            if (1 == config.getLevel()) {
                depName = config.getName();
            } else if (3 == config.getLevel()) {
                memberName = config.getName();
            }
        }

        if (null != userQuotas && depUsers.getType() == 3) {//用户为组织中的成员
            int storageQuota = userQuotas.getStorage() != null ? userQuotas.getStorage() : -1;
            // Example: member quota 30, member already holding 25, increment 10. Since 10 > 30 -
            // 25, the request is rejected with the member label.
            if (storageQuota != -1 && dto.getCapacity() > storageQuota - userAllAllocated) {
                res.setMessage(messageUtil.getMessage("msg.resource.range.illegal", new String[]{memberName + messageUtil.getMessage("msg.storage")}));
                res.setCode(Constants.SC_MSG);
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.resource.range.illegal", new String[]{messageUtil.getMessage("msg.member") + messageUtil.getMessage("msg.storage")}));
                return res;
            }
        }
        // The department limit is compared with what this user holds, not the whole department's
        // allocation. Example: limit 100, user holding 60, increment 50 is rejected.
        if (depStorage != -1 && dto.getCapacity() > depStorage - userAllAllocated) {
            res.setMessage(messageUtil.getMessage("msg.resource.range.illegal", new String[]{depName + messageUtil.getMessage("msg.storage")}));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.resource.range.illegal", new String[]{messageUtil.getMessage("msg.dep") + messageUtil.getMessage("msg.storage")}));
            return res;
        }

        //扩容后的存储容量
        int capacity = dto.getCapacity() + storage.getCapacity();
        // The organization total is summed before this resize, so only the increment is added in
        // the comparison below.
        Integer allAllocated = storageRepository.sumQuotaAllocatedByOrgAndDomainId(org, domainId);
        if (null == allAllocated) allAllocated = 0;
        int orgRemained;
        // For an unlimited organization quota, orgRemained takes the new total, which is
        // non-negative after the sign check, so the check passes.
        if (orgQuotas.getStorage() == null || orgQuotas.getStorage() == -1) {
            orgRemained = capacity;
        } else {
            // Example: quota 200, allocated 150, increment 60 gives -10, which is rejected with
            // the organization label.
            orgRemained = orgQuotas.getStorage() - allAllocated - dto.getCapacity();
        }
        if (orgRemained < 0) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.resource.range.illegal", new String[]{messageUtil.getMessage("msg.org") + messageUtil.getMessage("msg.storage")}));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.resource.range.illegal", new String[]{messageUtil.getMessage("msg.org") + messageUtil.getMessage("msg.storage")}));
            return res;
        }
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        //查询集群可用存储
        long devRemained = storageServiceFactory.getSysCapacityRemained(storage, k8sFactory);
        // The cluster remainder is evaluated relative to this storage and must cover the
        // increment. Example: 20 left and increment 30 gives -10, which is rejected.
        if (devRemained - dto.getCapacity() < 0) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.storage.sys.insufficient"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.storage.sys.insufficient"));
            return res;
        }

        // Runs only when the total actually changes. Status 0 marks the resize as in progress.
        // Open Materials rows of type 2 for this storage are closed by stamping lastedAt with the
        // current time. When schedule later sees the pod ready while status is not 1, it opens a
        // new row carrying the new capacity.
        if (!storage.getCapacity().equals(capacity)) {
            storage.setStatus(0);
            Date now = new Date();
            List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(storage.getId(), 2);
            if (null != materials && materials.size() > 0) {
                for (Materials material : materials) {
                    material.setLastedAt(now);
                    material.setOperation(null);
                }
            }

            // The volume is resized in the cluster before the entity capacity is updated. If
            // addCapacity throws, the transaction rolls back the status and Materials changes
            // along with it.
            storageServiceFactory.addCapacity(storage, capacity, k8sFactory);
            storage.setCapacity(capacity);
        }
        res.setCode(Constants.SC_OK);
        request.setAttribute("result", "true");
        return res;
    }

    @ApiOperation("删除存储")
    @Transactional
    @RequestMapping(value = "/api/storage/remove", method = RequestMethod.DELETE)
    public ResultResponse remove(@RequestBody @Valid IdsRequest dto, HttpServletRequest request) throws ApiException {
        // Soft-deletes every listed storage that is not in use. In-use checks cover pods labelled
        // pvc-<guid> anywhere in the cluster, then database references from resources, services,
        // jobs and lab projects, stopping at the first hit. Each accepted storage has its
        // namespace deleted, its open Materials rows closed and its deleted flag set to 1.
        ResultResponse res = new ResultResponse();
        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        List<Storage> storages = storageRepository.findByIdInAndDeleted(dto.getIds(), 0);
        // An empty list from the query skips this branch, falls through the loops and still ends
        // with result "true".
        if (null == storages) {
            request.setAttribute("result", "true");
            return res;
        }
        request.setAttribute("resourceType", 2);
        StringBuilder resourceNames = new StringBuilder();
        StringBuilder resourceGuids = new StringBuilder();
        // Names and guids are joined with a leading comma that substring(1) strips. Example:
        // storages a and b give ",a,b", which becomes "a,b".
        for (Storage storage : storages) {
            resourceNames.append("," + storage.getName());
            resourceGuids.append("," + storage.getGuid());
        }
        if (resourceNames.length() > 1 && resourceGuids.length() > 1) {
            request.setAttribute("resourceName", String.valueOf(resourceNames).substring(1));
            request.setAttribute("resourceGuid", String.valueOf(resourceGuids).substring(1));
        }
        CoreV1Api coreV1Api = FactoryCollection.k8sFactory(domainId).coreV1Api;

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.dep.unauthenticated"));
            return res;
        }
        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);

        for (Storage storage : storages) {
            // Permission is checked per storage inside the loop. A refusal part-way through
            // returns after earlier storages in the list have already had their namespaces deleted
            // by the cluster calls, which the transaction cannot undo.
            if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(storage.getUser().getId()), "storage:delete", depId)) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
                return res;
            }
            String guid = storage.getGuid();
            long id = storage.getId();

            int referenced;
            // The selector "pvc-<guid>=" matches pods in any namespace that carry that label key
            // with an empty value. Any such pod counts as a reference, and the database checks are
            // then skipped.
            List<V1Pod> pods = coreV1Api.listPodForAllNamespaces(null, null, null, "pvc-" + guid + "=", null, null,
                    null, null, null, null).getItems();
            if (!pods.isEmpty()) {
                referenced = 1;
            } else {
                // Each reference query runs only while the previous count is below 1, so the first
                // positive source short-circuits the rest.
                referenced = storageRepository.referencedByResource(id);
                if (referenced < 1) referenced = storageRepository.referencedByService(id);
                if (referenced < 1) referenced = storageRepository.referencedByJob(id);
                if (referenced < 1) referenced = storageRepository.referencedByMlab(id);
            }
            // One storage still in use aborts the whole request with SC_MSG, and storages later in
            // the list are left untouched.
            if (referenced > 0) {
                res.setCode(Constants.SC_MSG);
                res.setMessage(messageUtil.getMessage("msg.storage.del.used"));
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.storage.del.used.error"));
                return res;
            }
            try {
                // The namespace is deleted with grace period 0 and Foreground propagation. A
                // failure is only logged, so the database soft delete below still happens.
                coreV1Api.deleteNamespace(guid, null, null, 0, null, "Foreground", null);
            } catch (Exception e) {
                logger.warn(e.getMessage());
            }
            Date now = new Date();
            // Open Materials rows of type 2 for this storage are closed with the deletion time,
            // the same way updateCapacity closes them.
            List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(id, 2);
            if (null != materials && materials.size() > 0) {
                for (Materials material : materials) {
                    material.setLastedAt(now);
                    material.setOperation(null);
                }
            }
            storage.setDeleted(1);
        }
        request.setAttribute("result", "true");
        return res;
    }

    /**
     * 获取存储挂载详情
     */
    @ApiOperation(value = "获取存储挂载详情")
    @Transactional(readOnly = true)
    @PostMapping("api/storage/{storage}/mounts")
    public ListResultResponse<StorageMountsModel> mounts(@PathVariable("storage") Long id) {
        // Gathers everything that mounts this storage into one list, tagged by type: 0 resources,
        // 1 job versions, 5 experiments of those job versions, 2 services, 3 annotations, 4 lab
        // projects. creatorQuited is 1 when the owner has no membership row in the caller's
        // department. Soft-deleted entries are skipped. For services, "mounted" means the
        // service's current model version has a model path starting with "<storageId>:".
        ListResultResponse<StorageMountsModel> res = new ListResultResponse<>();
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
            return res;
        }

        Long depId = ShiroUtils.getDepartmentId();
        // Without a department in the session, the response comes back with an empty model list
        // and no code.
        if (depId == null) return res;
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        List<StorageMountsModel> models = new ArrayList<>();
        List<ResourceStorage> resourceStorages = storage.getResourceStorages();
        if (null != resourceStorages && resourceStorages.size() > 0) {
            for (ResourceStorage rs : resourceStorages) {
                Resource resource = rs.getResource();
                // Resources flagged deleted (1) are left out. A null flag counts as not deleted.
                if (null != resource.getDeleted() && resource.getDeleted() == 1) continue;
                StorageMountsModel model = new StorageMountsModel();
                model.setId(resource.getId());
                model.setName(resource.getName());
                model.setType(0);
                model.setCreatedAt(resource.getCreatedAt());
                model.setSeq(resource.getGuid());
                model.setUsername(resource.getUser().getUsername());
                model.setFullName(resource.getUser().getName() == null ? resource.getUser().getUsername() : resource.getUser().getName());
                DepUsers depUsers = depUsersRepository.findByUserAndDepartment(resource.getUser(), dep);
                //is creator exist
                if (depUsers != null) {
                    model.setCreatorQuited(0);
                } else {
                    model.setCreatorQuited(1);
                }

                model.setStatus(resource.getStatus());
                PricePackage pack = resource.getPack();
                PackageInfoModel packageInfoModel = BeanMapper.map(pack, PackageInfoModel.class);
                // The GPU type is filled only when the package declares a positive GPU count, and
                // is then read from the package's GPU charge item.
                if (pack.getGpuNum() != null && pack.getGpuNum() > 0) {
                    packageInfoModel.setGpuType(pack.getGpu().getChargeItem());
                }
                model.setResourcePackage(packageInfoModel);
                model.setReplicas(resource.getReplicas());
                models.add(model);
            }
        }
        List<JobStorage> jobStorages = storage.getJobStorages();
        if (null != jobStorages && jobStorages.size() > 0) {
            for (JobStorage js : jobStorages) {
                JobVersion jobVersion = js.getJobVersion();
                Job job = jobVersion.getJob();
                // A job version is skipped when either the job or the version itself is flagged
                // deleted.
                if ((null != job.getDeleted() && job.getDeleted() == 1)
                        || (null != jobVersion.getDeleted() && jobVersion.getDeleted() == 1)) continue;
                StorageMountsModel model = new StorageMountsModel();
                model.setId(job.getId());
                model.setVersionId(jobVersion.getId());
                model.setName(job.getName());
                model.setType(1);
                model.setCreatedAt(jobVersion.getCreatedAt());
                model.setSeq(jobVersion.getGuid());
                User owner = job.getUser();
                model.setUsername(owner.getUsername());
                model.setFullName(owner.getName() == null ? owner.getUsername() : owner.getName());

                DepUsers depUsers = depUsersRepository.findByUserAndDepartment(owner, dep);
                //is creator exist
                if (depUsers != null) {
                    model.setCreatorQuited(0);
                } else {
                    model.setCreatorQuited(1);
                }

                model.setStatus(jobVersion.getStatus());
                PricePackage resourcePackage = jobVersion.getPack();
                PackageInfoModel packageInfoModel = BeanMapper.map(resourcePackage, PackageInfoModel.class);
                if (resourcePackage.getGpuNum() != null && resourcePackage.getGpuNum() > 0) {
                    packageInfoModel.setGpuType(resourcePackage.getGpu().getChargeItem());
                }
                model.setResourcePackage(packageInfoModel);
                model.setVersion(jobVersion.getVersion());
                model.setReplicas(jobVersion.getReplicas());
                models.add(model);

                // 一个job 多个实验
                List<Experiment> experiments = experimentRepository.findByJobVersionAndDeleted(jobVersion, 0);
                // Each non-deleted experiment of the job version is listed as type 5, reusing that
                // version's package model, version number and replica count.
                if (!CollectionUtils.isEmpty(experiments)) {
                    for (Experiment experiment : experiments) {
                        model = new StorageMountsModel();
                        model.setId(experiment.getId());
                        model.setName(experiment.getName());
                        model.setType(5);
                        model.setCreatedAt(experiment.getCreatedAt());
                        model.setSeq(experiment.getGuid());
                        owner = experiment.getUser();
                        model.setUsername(owner.getUsername());
                        model.setFullName(owner.getName() == null ? owner.getUsername() : owner.getName());

                        depUsers = depUsersRepository.findByUserAndDepartment(owner, dep);
                        //is creator exist
                        if (depUsers != null) {
                            model.setCreatorQuited(0);
                        } else {
                            model.setCreatorQuited(1);
                        }

                        model.setStatus(experiment.getStatus());
                        model.setResourcePackage(packageInfoModel);
                        model.setVersion(jobVersion.getVersion());
                        model.setReplicas(jobVersion.getReplicas());
                        models.add(model);
                    }
                }
            }

        }
        // Model versions are matched by the path prefix "<storageId>:". The colon keeps storage 1
        // from matching a path such as "12:…".
        List<ModelVersion> modelVersions = modelVersionRepository.findByModelPathStartsWithAndDeleted(storage.getId() + ":", 0);
        if (null != modelVersions && modelVersions.size() > 0) {
            for (ModelVersion modelVersion : modelVersions) {
                List<Service> services = serviceRepository.findByCurrentModelVersionAndDeleted(modelVersion, 0);
                // distinct() removes services the query returned more than once, as judged by the
                // Service entity's equals.
                services = services.stream().distinct().collect(Collectors.toList());
                if (services.size() > 0) {
                    for (Service service : services) {
                        StorageMountsModel model = new StorageMountsModel();
                        model.setId(service.getId());
                        model.setName(service.getName());
                        model.setType(2);
                        model.setCreatedAt(service.getCreatedAt());
                        model.setSeq(service.getCurrent().getGuid());
                        User owner = service.getUser();
                        model.setUsername(owner.getUsername());
                        model.setFullName(owner.getName() == null ? owner.getUsername() : owner.getName());

                        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(owner, dep);
                        //is creator exist
                        if (depUsers != null) {
                            model.setCreatorQuited(0);
                        } else {
                            model.setCreatorQuited(1);
                        }

                        model.setStatus(service.getCurrent().getStatus());
                        PricePackage resourcePackage = service.getCurrent().getPack();
                        PackageInfoModel packageInfoModel = BeanMapper.map(resourcePackage, PackageInfoModel.class);
                        if (resourcePackage.getGpuNum() != null && resourcePackage.getGpuNum() > 0) {
                            packageInfoModel.setGpuType(resourcePackage.getGpu().getChargeItem());
                        }
                        model.setResourcePackage(packageInfoModel);
                        model.setReplicas(service.getCurrent().getInstance());
                        models.add(model);
                    }
                }
            }
        }
        // Annotations attached to this storage that are not deleted are listed as type 3 without
        // package or replica details.
        List<Annotation> annotations = annotationRepository.findByStorageAndDeleted(storage, 0);
        if (null != annotations && annotations.size() > 0) {
            for (Annotation annotation : annotations) {
                if (null != annotation.getDeleted() && annotation.getDeleted() == 1) continue;
                StorageMountsModel model = new StorageMountsModel();
                model.setId(annotation.getId());
                model.setName(annotation.getName());
                model.setType(3);
                model.setCreatedAt(annotation.getCreatedAt());
                model.setSeq(annotation.getGuid());
                model.setUsername(annotation.getUser().getUsername());
                model.setFullName(annotation.getUser().getName() == null ? annotation.getUser().getUsername() : annotation.getUser().getName());
                DepUsers depUsers = depUsersRepository.findByUserAndDepartment(annotation.getUser(), dep);
                //is creator exist
                if (depUsers != null) {
                    model.setCreatorQuited(0);
                } else {
                    model.setCreatorQuited(1);
                }
                model.setStatus(annotation.getStatus());
                models.add(model);
            }
        }

        // Lab projects reached through the storage's own association are listed as type 4.
        // Replicas are shown only when the project has a backing resource.
        List<MLabProject> mLabProjects = storage.getMLabProjects();
        if (null != mLabProjects && mLabProjects.size() > 0) {
            for (MLabProject mLabProject : mLabProjects) {
                if (null != mLabProject.getDeleted() && mLabProject.getDeleted() == 1) continue;
                StorageMountsModel model = new StorageMountsModel();
                model.setId(mLabProject.getId());
                model.setName(mLabProject.getName());
                model.setType(4);
                model.setCreatedAt(mLabProject.getCreatedAt());
                model.setSeq(mLabProject.getGuid());
                model.setUsername(mLabProject.getUser().getUsername());
                model.setFullName(mLabProject.getUser().getName() == null ? mLabProject.getUser().getUsername() : mLabProject.getUser().getName());
                DepUsers depUsers = depUsersRepository.findByUserAndDepartment(mLabProject.getUser(), dep);
                //is creator exist
                if (depUsers != null) {
                    model.setCreatorQuited(0);
                } else {
                    model.setCreatorQuited(1);
                }

                model.setStatus(mLabProject.getStatus());
                if (mLabProject.getResource() != null) {
                    model.setReplicas(mLabProject.getResource().getReplicas());
                }
                models.add(model);
            }
        }
        res.setList(models);
        return res;
    }

    /**
     * 查询存储列表
     * v3.6修改：返回参数webUrl为相对地址
     */
    @ApiOperation(value = "存储列表", notes = "v3.6修改：返回参数webUrl为相对地址")
    @Transactional
    @RequestMapping(value = "/api/storage/list", method = RequestMethod.POST)
    public StorageMountResponse<StorageModel> list(@RequestBody @Valid StorageSortPageRequest dto) throws Exception {
        // Pages through storages visible to the caller in one department and domain. The
        // department comes from the lab project when projectId is given and from the session
        // otherwise. Each row is enriched with share state, cost, used space, access URLs allowed
        // by permissions, and, in project mode, the mount path inside that project.
        StorageMountResponse<StorageModel> res = new StorageMountResponse<>();
        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);

        Long depId = null;
        // A projectId naming a missing or deleted project leaves depId null, so the method returns
        // an empty response.
        if (dto.getProjectId() != null) {
            MLabProject project = mLabProjectRepository.findByIdAndDeleted(dto.getProjectId(), 0);
            if (null != project) {
                depId = project.getDepartment().getId();
            }
        } else {
            depId = ShiroUtils.getDepartmentId();
        }

        if (depId == null) return res;
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);

        Pageable pageable;
        // Pages in the request are 1-based and converted to 0-based. timeSort 0 sorts createdAt
        // descending, any other value uses Spring Data's default direction (ascending), and a null
        // timeSort sorts by id descending.
        if (dto.getTimeSort() != null) {
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(),
                    (dto.getTimeSort() == 0) ? Sort.Direction.DESC : Sort.DEFAULT_DIRECTION, "createdAt");
        } else {
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), Sort.Direction.DESC, "id");
        }
        // The department id is copied into an effectively final local so the anonymous
        // Specification can capture it.
        Long finalDepId = depId;
        Specification<Storage> spec = new Specification<Storage>() {
            @Override
            public Predicate toPredicate(Root<Storage> root, CriteriaQuery<?> cq, CriteriaBuilder cb) {
                final List<Predicate> predicates = new ArrayList<>(7);
                // Excludes the storage named after the caller's guid with its dashes removed. This
                // compare is case-sensitive, whereas mountList skips the same name
                // case-insensitively.
                predicates.add(cb.notEqual(root.get("name"), user.getGuid().replace("-", "")));
                // Storages of the CEPH type never appear in this list.
                predicates.add(cb.notEqual(root.get("type"), StorageType.CEPH.getType()));//可以查询到除ceph外的数据集
                predicates.add(cb.equal(root.get("department").get("id"), finalDepId));
                predicates.add(cb.equal(root.get("domain").get("id"), domainId));
                // Scene 0 limits the list to the caller's own storages. Any other or null scene
                // also admits storages whose exposed flag is 1.
                if (null != dto.getScene() && dto.getScene() == 0) {//我的数据集
                    predicates.add(cb.equal(root.get("user").as(User.class), user));
                } else {//我的及公开的数据集
                    predicates.add(cb.or(cb.equal(root.get("user").as(User.class), user), cb.equal(root.get("exposed"), 1)));
                }
                predicates.add(cb.equal(root.get("deleted"), 0));
                // The name filter is a plain LIKE with the text wrapped in %, so % or _ typed by
                // the user act as wildcards.
                if (!Strings.isNullOrEmpty(dto.getName())) {
                    predicates.add(cb.like(root.get("name"), "%" + dto.getName() + "%"));
                }
                if (null != dto.getStatus()) predicates.add(cb.equal(root.get("status"), dto.getStatus()));
                if (dto.getUserId() != null) {
                    predicates.add(cb.equal(root.get("user").get("id"), dto.getUserId()));
                }
                if (dto.getExposed() != null) {
                    predicates.add(cb.equal(root.get("exposed"), dto.getExposed()));
                }
                if (dto.getProjectId() != null) {
                    // In project mode, the conjunction is OR-ed with a correlated EXISTS over
                    // StorageDept rows that share the storage with the project's department.
                    // Shared storages therefore appear even when they belong to another department
                    // or domain, or fail the other filters.
                    Subquery<Storage> sq = cq.subquery(Storage.class);
                    sq.select(root);
                    Root<StorageDept> deptRoot = sq.from(StorageDept.class);
                    sq.where(cb.equal(deptRoot.get("storage"), root),
                            cb.equal(deptRoot.get("department"), dep),
                            cb.equal(root.get("deleted"), 0));
                    return cb.or(cb.and(predicates.toArray(new Predicate[0])), cb.exists(sq));
                } else {
                    return cb.and(predicates.toArray(new Predicate[0]));
                }
            }
        };
        // The query applies the specification together with the paging and sorting chosen above.
        Page<Storage> page = storageRepository.findAll(spec, pageable);
        if (null != page && page.getTotalElements() > 0) {
            res.setSize(page.getTotalElements());
            res.setPages(page.getTotalPages());
            List<Storage> storages = page.getContent();
            List<StorageModel> entities = new ArrayList<>(page.getSize());
            String address = FactoryCollection.serviceAddr(domainId);
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
            for (Storage storage : storages) {
                StorageModel model = new StorageModel();
                //判断当前部门是否有读写权限，如果有写权限就是1，否则为0
                StorageDept storageDept = storageDeptRepository.findByStorageIdAndDepartment(storage.getId(), dep);
                // rw is 1 only when this department's share row grants read-write. A missing row
                // or a null or other value gives 0.
                if (storageDept != null && null != storageDept.getRw() && storageDept.getRw() == 1) {
                    model.setRw(1);
                } else {
                    model.setRw(0);
                }
                //查询数据集与部门共享数量
                Integer count = storageDeptRepository.countByStorage(storage);
                // Counts departments the storage is shared with. A null count from the repository
                // becomes 0.
                model.setShareDepNum(Optional.ofNullable(count).orElse(0));

                model.setId(storage.getId());
                model.setName(storage.getName());
                // Capacity is multiplied by 1024^3 as a long, so 10 becomes "10737418240". The L
                // suffixes keep values such as 3 from overflowing int arithmetic.
                model.setCapacity(String.valueOf(storage.getCapacity() * 1024L * 1024L * 1024L));
                model.setCreatedAt(storage.getCreatedAt());
                model.setPassword(EncodeUtil.rawInput(storage.getPassword()));
                // The scp and web URLs are filled only when the caller holds storage:scp or
                // storage:web. The ssh command below is set for every row.
                if (DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(storage.getUser().getId()), "storage:scp", depId)) {
                    model.setScpUrl("scp -P " + storage.getSshPort() + " xxx root@" + address + ":/data");
                }
                if (DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(storage.getUser().getId()), "storage:web", depId)) {
                    model.setWebUrl("k8s/" + storage.getWebPort() + "/index.php?user/loginSubmit&link=index.php%3Fexplorer%2Findex%26path%3D%2F");
                }
                model.setSsh("ssh root@" + address + " -p " + storage.getSshPort() );

                model.setShared(storage.getShared());
                model.setStatus(storage.getStatus());
                // Cost sums payments of type 2 for this storage made by the caller, not by the
                // storage's owner.
                model.setCost(paymentRepository.sumByResourceIdAndTypeAndUser(storage.getId(), 2, user));
                // Used space comes from a cluster query per row, so each listed storage costs one
                // extra call to the cluster.
                model.setUsed(storageServiceFactory.getVolumeUsed(storage, k8sFactory));
                model.setUserId(storage.getUser().getId());
                model.setUsername(storage.getUser().getUsername());
                model.setFullName(storage.getUser().getName() == null ? storage.getUser().getUsername() : storage.getUser().getName());
                model.setGuid(storage.getGuid());

                DepUsers resourceDepUser = depUsersRepository.findByUserAndDepartment(storage.getUser(), dep);
                //is creator exist
                if (resourceDepUser != null) {
                    model.setCreatorQuited(0);
                } else {
                    model.setCreatorQuited(1);
                }

                model.setExposed(storage.getExposed());
                model.setType(storage.getType());

                // In project mode, the mount path comes from the project's resource link when the
                // project has a resource, otherwise from the direct project-storage link. The
                // project is reloaded for each row.
                if (dto.getProjectId() != null) {
                    MLabProject project = mLabProjectRepository.findOne(dto.getProjectId());
                    Resource resource = project.getResource();
                    if (resource != null) {
                        ResourceStorage resourceStorage = resourceStorageRepository.findTopByResourceAndStorage(resource, storage);
                        if (resourceStorage != null) {
                            model.setMountPath(resourceStorage.getPath());
                        }
                    } else {
                        MLabProjectStorage projectStorage = mLabProjectStorageRepository.findByMLabProjectAndStorage(project, storage);
                        if (projectStorage != null) {
                            model.setMountPath(projectStorage.getPath());
                        }
                    }
                }
                if (null != storage.getTKeyPair()) {
                    model.setKeyPairName(storage.getTKeyPair().getName());
                    model.setKeyPairId(storage.getTKeyPair().getId());
                }
                entities.add(model);
            }
            // The base directory returned here matches the /ai/ prefix that mountList puts on
            // mount paths.
            res.setBaseDir("/ai/");
            res.setList(entities);
        }
        return res;
    }

    /**
     * 数据集公共信息
     * v3.6修改：返回参数webUrl为相对地址，返回密钥对名称
     */
    @ApiOperation(value = "存储信息", notes = "v3.6修改：返回参数webUrl为相对地址，返回密钥对名称")
    @Transactional
    @RequestMapping(value = "/api/storage/info/{id}", method = RequestMethod.GET)
    public StorageInfoResponse info(@ApiParam(name = "id", value = "存储id") @PathVariable("id") Long id) throws Exception {
        // Returns one storage's details when the caller may see it, in the same shape list()
        // builds per row, plus age, price data and the key pair name.
        StorageInfoResponse res = new StorageInfoResponse();
        Long domainId = ShiroUtils.getDomain();
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        // No department in the session yields an empty response with no code or message.
        if (depId == null) return res;
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers currentUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
            return res;
        }
        // Visible when the storage belongs to the caller's department and the caller owns it or it
        // is exposed (1), or when a share row grants it to the caller's department. The domain is
        // not part of this test.
        boolean visible = (storage.getDepartment().getId().equals(depId)
                && (userId.equals(storage.getUser().getId()) || Integer.valueOf(1).equals(storage.getExposed())))
                || null != storageDeptRepository.findByStorageIdAndDepartment(storage.getId(), dep);
        if (!visible) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }
        res.setId(storage.getId());
        res.setName(storage.getName());
        res.setGuid(storage.getGuid());
        res.setCapacity(String.valueOf(storage.getCapacity() * 1024L * 1024L * 1024L));
        res.setCreatedAt(storage.getCreatedAt());
        res.setPassword(EncodeUtil.rawInput(storage.getPassword()));
        String address = FactoryCollection.serviceAddr(domainId);
        if (DepartmentController.isMemberDepPermission(currentUsers.getType(), userId.equals(storage.getUser().getId()), "storage:scp", depId)) {
            res.setScpUrl("scp -P " + storage.getSshPort() + " xxx root@" + address + ":/data");
        }
        if (DepartmentController.isMemberDepPermission(currentUsers.getType(), userId.equals(storage.getUser().getId()), "storage:web", depId)) {
            res.setWebUrl("k8s/" + storage.getWebPort() + "/index.php?user/loginSubmit");
        }
        res.setShared(storage.getShared());
        res.setStatus(storage.getStatus());
        res.setCost(paymentRepository.sumByResourceIdAndTypeAndUser(storage.getId(), 2, user));
        // Age in whole seconds since creation is passed to TimeUtil.duration. Example: created 90
        // 000 ms ago gives 90.
        res.setCreatedTime(TimeUtil.duration((System.currentTimeMillis() - storage.getCreatedAt().getTime()) / 1000));
        String volumeUsed = storageServiceFactory.getVolumeUsed(storage, FactoryCollection.k8sFactory(domainId));
        res.setUsed(volumeUsed);
        res.setUsername(storage.getUser().getUsername());
        res.setFullName(storage.getUser().getName() == null ? storage.getUser().getUsername() : storage.getUser().getName());
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(storage.getUser(), dep);
        //is creator exist
        if (depUsers != null) {
            res.setCreatorQuited(0);
        } else {
            res.setCreatorQuited(1);
        }
        // The type-4 price row for the domain supplies price, price unit, unit and quantity unit,
        // and must exist.
        Price price = priceRepository.findByTypeAndDomainId(4, domainId);
        res.setPrice(price.getPrice());
        res.setPriceUnit(price.getPriceUnit());
        res.setUnit(price.getUnit());
        res.setQuantityUnit(price.getQuantityUnit());
        res.setExposed(storage.getExposed());
        res.setType(storage.getType());
        res.setBaseDir("/ai/");
        //密钥对名称 v3.6
        if (null != storage.getTKeyPair()) {
            res.setKeyPairName(storage.getTKeyPair().getName());
        }
        //ssh地址
        res.setSsh("ssh root@" + address + " -p " + storage.getSshPort());
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 设置存储是否共享
     *
     * @param params key:部门id;value:读写权限
     */
    @Transactional
    @ApiOperation("设置存储是否共享")
    @PutMapping("/api/storage/{id}/share")
    public ResultResponse share(@ApiParam(required = true, value = "存储id") @PathVariable("id") Long id,
                                @ApiParam("key:部门id;value:0只读 1读写;空则取消共享") @RequestBody(required = false) Map<Long, Integer> params,
                                HttpServletRequest request) {
        // Replaces the storage's department sharing with the map in the body: department id to 1
        // for read-write and any other value for read-only. A null or empty body removes all
        // sharing and sets shared to 0.
        ResultResponse res = new ResultResponse();
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
            return res;
        }
        request.setAttribute("resourceType", 2);
        request.setAttribute("resourceGuid", storage.getGuid());
        request.setAttribute("resourceName", storage.getName());

        Long depId = ShiroUtils.getDepartmentId();
        if (depId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.dep.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.account.dep.unauthenticated"));
            return res;
        }
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(storage.getUser().getId()), "storage:share", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }


        // All existing share rows are removed before the new ones are built, so the map is the
        // complete new set rather than a delta.
        storageDeptRepository.removeByStorageId(id);
        if (null != params && params.size() > 0) {
            Iterator<Map.Entry<Long, Integer>> iterator = params.entrySet().iterator();
            List<StorageDept> depts = new ArrayList<>(params.size());
            while (iterator.hasNext()) {
                // The StorageDept is created before its entry is read. Entries with a null value
                // are skipped, yet shared is still set to 1 whenever the map itself is non-empty.
                StorageDept dept = new StorageDept();
                dept.setStorage(storage);
                Map.Entry<Long, Integer> entry = iterator.next();
                //判断value是否是空
                if (entry.getValue() == null) continue;
                OrgConfigDepartment department = departmentRepository.findOne(entry.getKey());
                if (null != department) dept.setDepartment(department);
                // Only the value 1 grants read-write. 0, 2 or any other non-null value is saved as
                // read-only.
                if (entry.getValue() == 1) {
                    dept.setRw(1);
                } else {
                    dept.setRw(0);
                }
                depts.add(dept);
            }
            // All new rows are saved in one call, after every entry has been processed.
            storageDeptRepository.save(depts);
            storage.setShared(1);
        } else {
            storage.setShared(0);
        }
        request.setAttribute("result", "true");
        return res;
    }

    /**
     * 可挂载的存储列表
     * v3.6修改：webUrl改为相对地址
     */
    @ApiOperation(value = "获取可挂载存储列表", notes = "v3.6修改：返回参数webUrl为相对地址")
    @Transactional(readOnly = true)
    @RequestMapping(value = "/api/storage/mount/list", method = RequestMethod.GET)
    public StorageMountResponse<StorageMountModel> mountList() throws Exception {
        // Lists storages the caller can mount: first their own running ones in this department and
        // domain, then those shared to the department in the same domain. Results are merged into
        // a set and sorted by updatedAt, newest first.
        StorageMountResponse<StorageMountModel> res = new StorageMountResponse<>();
        Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);
        Long depId = ShiroUtils.getDepartmentId();
        Long domainId = ShiroUtils.getDomain();
        //组装返回数据,先找我创建的,再找共享的
        Set<StorageMountModel> set = new HashSet<>();
        // Own storages must have status 1 and deleted 0, and a type other than 2.
        List<Storage> storages = storageRepository.findByUserIdAndDomainIdAndDepartmentIdAndStatusAndDeletedAndTypeNot(userId, domainId, depId, 1, 0, 2);
        if (null != storages) {
            for (Storage s : storages) {
                //跳过以个人guid命名的数据集
                if (s.getName().equalsIgnoreCase(user.getGuid().replace("-", ""))) continue;
                StorageMountModel model = new StorageMountModel();
                model.setId(s.getId());
                model.setName(s.getName());
                model.setShared(s.getShared());
                model.setPassword(EncodeUtil.rawInput(s.getPassword()));
                model.setWebUrl("k8s/" + s.getWebPort() + "/index.php?user/loginSubmit");
                model.setCapacity(String.valueOf(s.getCapacity() * 1024L * 1024L * 1024L));
                String volumeUsed = storageServiceFactory.getVolumeUsed(s, FactoryCollection.k8sFactory(domainId));
                model.setUsed(volumeUsed);
                model.setUpdatedAt(s.getUpdatedAt());
                // Only the first 12 characters of the guid are returned.
                model.setGuid(s.getGuid().substring(0, 12));
                // Mount paths are prefixed with "/ai/", matching the baseDir set on the response.
                model.setMountPath("/ai/" + s.getMountPath());
                set.add(model);
            }
        }


        // Shared storages are included when not deleted and in the current domain. Their status is
        // not checked, unlike the caller's own storages above.
        List<StorageDept> depts = storageDeptRepository.findByDepartmentId(depId);
        if (null != depts) {
            for (StorageDept dept : depts) {
                Storage storage = dept.getStorage();
                if (storage.getDeleted() != 1 && storage.getDomain().getId().equals(domainId)) {
                    StorageMountModel model = new StorageMountModel();
                    model.setId(storage.getId());
                    model.setName(storage.getName());
                    model.setShared(storage.getShared());
                    model.setPassword(EncodeUtil.rawInput(storage.getPassword()));
                    model.setWebUrl("k8s/" + storage.getWebPort() + "/index.php?user/loginSubmit");
                    model.setCapacity(String.valueOf(storage.getCapacity() * 1024L * 1024L * 1024L));
                    String volumeUsed = storageServiceFactory.getVolumeUsed(storage, FactoryCollection.k8sFactory(domainId));
                    model.setUsed(volumeUsed);
                    model.setUpdatedAt(storage.getUpdatedAt());
                    model.setGuid(storage.getGuid().substring(0, 12));
                    model.setMountPath("/ai/" + storage.getMountPath());
                    set.add(model);
                }
            }
        }
        // The HashSet removes a shared storage that duplicates an own one only when
        // StorageMountModel's equals and hashCode treat the two models as equal.
        ArrayList<StorageMountModel> list = Lists.newArrayList(set);
        // Sorts by updatedAt in descending order by comparing the second model against the first.
        list.sort((a1, a2) -> a2.getUpdatedAt().compareTo(a1.getUpdatedAt()));
        res.setList(list);
        res.setBaseDir("/ai/");
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 查询存储类型
     *
     * @throws ApiException
     */
    @ApiOperation("存储类型(1可选,0不可选)")
    @Transactional
    @RequestMapping(value = "/api/storage/types", method = RequestMethod.GET)
    public StorageTypeResponse getStorageType() throws ApiException {
        // Returns the JSON object stored under STORAGE_TYPE_CONFIG_<domainId>. With no config row
        // or an empty value, the response carries no code and no storage types.
        StorageTypeResponse res = new StorageTypeResponse();
        Long domainId = ShiroUtils.getDomain();
        SystemConfig STORAGE_TYPE_CONFIG = systemConfigRepository.findByConfigName("STORAGE_TYPE_CONFIG_" + domainId);

        if (STORAGE_TYPE_CONFIG != null && !Strings.isNullOrEmpty(STORAGE_TYPE_CONFIG.getConfigValue())) {
            JSONObject object = JSONObject.parseObject(STORAGE_TYPE_CONFIG.getConfigValue());
            res.setStorageType(object);
            res.setCode(Constants.SC_OK);
        }
        return res;
    }


    /**
     * 上传
     *
     * @throws Exception
     */
    @ApiOperation("数据集文件上传")
    @Transactional
    @RequestMapping(value = "/api/storage/{id}/upload", method = RequestMethod.POST)
    public UploadFileResponse uploadPackage(@ApiParam(value = "存储id") @PathVariable("id") Long id, HttpServletRequest request,
                                            @ApiParam("上传文件file") MultipartFile file) throws Exception {
        // Streams an uploaded file into the first pod of the storage namespace. The file is
        // written under STORAGE_MOUNT_PATH with its original filename, base64-encoded on the way
        // in and decoded inside the pod by a shell.
        UploadFileResponse res = new UploadFileResponse();
        Long domainId = ShiroUtils.getDomain();
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
            return res;
        }
        request.setAttribute("resourceType", 2);
        request.setAttribute("resourceGuid", storage.getGuid());
        request.setAttribute("resourceName", storage.getName());

        // A request without a file writes nothing and still reports result "true".
        if (null != file) {
            // Filenames with a ".." segment are refused with SC_MSG and no message.
            if (hasParentSegment(file.getOriginalFilename())) {
                res.setCode(Constants.SC_MSG);
                return res;
            }
            InputStream input = file.getInputStream();
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
            // Pods are listed in the namespace named by the guid. Without a pod nothing is
            // written, and the method still ends with result "true".
            List<V1Pod> v1Pods = k8sFactory.listPods(storage.getGuid());
            if (null != v1Pods && !v1Pods.isEmpty()) {
                //目标文件路径作为$0传入，不拼接进命令
                Process proc = new Exec(k8sFactory.client).exec(v1Pods.get(0), new String[]{"sh", "-c", "base64 -d - > \"$0\"", STORAGE_MOUNT_PATH + file.getOriginalFilename()}, true, false);
                // Closing the Base64OutputStream flushes the final encoded block and closes the
                // process's stdin, which gives base64 -d its end of input. The input stream is
                // closed in the same try.
                try (Base64OutputStream base64OutputStream = new Base64OutputStream(proc.getOutputStream()); InputStream i1 = input) {
                    ByteStreams.copy(i1, base64OutputStream);
                    //等待写入完成
                    Thread.sleep(1000);
                } finally {
                    // The exec process is destroyed in every case once the copy block exits,
                    // whether normally or by exception.
                    proc.destroy();
                }
            }
        }
        request.setAttribute("result", "true");
        return res;
    }

    @ApiOperation("删除已上传文件")
    @PutMapping("/api/storage/{id}/file/remove")
    public ResultResponse removeFile(@ApiParam("存储id") @PathVariable("id") Long id,
                                     @RequestBody PathRequest dto, HttpServletRequest request) throws ApiException {
        // Deletes a path under STORAGE_MOUNT_PATH in the first pod by exec-ing rm -rf. The code
        // starts at SC_MSG and becomes SC_OK only after the command exits without an exception.
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_MSG);
        Long domainId = ShiroUtils.getDomain();
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) {
            res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
            return res;
        }
        request.setAttribute("resourceType", 2);
        request.setAttribute("resourceGuid", storage.getGuid());
        request.setAttribute("resourceName", storage.getName());

        // Paths with a ".." segment are refused before any cluster call.
        if (hasParentSegment(dto.getPath())) {
            res.setMessage(messageUtil.getMessage("msg.storage.file.remove.error"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.storage.file.remove.error"));
            return res;
        }

        K8sFactory k8sFactory = FactoryCollection.k8sFactory(domainId);
        List<V1Pod> v1Pods = k8sFactory.listPods(storage.getGuid());
        if (null != v1Pods && !v1Pods.isEmpty()) {
            Process proc = null;
            try {
                // Arguments go to rm directly, without a shell. An empty path resolves to
                // STORAGE_MOUNT_PATH itself.
                proc = new Exec(k8sFactory.client).exec(v1Pods.get(0), new String[]{"rm", "-rf", STORAGE_MOUNT_PATH + dto.getPath()}, false, false);
                // waitFor blocks until rm exits, and its exit status is not inspected.
                proc.waitFor();
                res.setCode(Constants.SC_OK);
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
                res.setMessage(messageUtil.getMessage("msg.storage.file.remove.error"));
                request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.storage.file.remove.error"));
            } finally {
                if (proc != null)
                    proc.destroy();
            }
        }
        // result "true" is set even when no pod was found and the code is still SC_MSG.
        request.setAttribute("result", "true");
        return res;
    }

    /**
     * Returns true when any slash-separated segment is exactly "..". For example, "a/../b" gives
     * true, while "a..b", "..." and null give false. Backslashes are not treated as separators.
     */
    private static boolean hasParentSegment(String path) {
        if (path == null) return false;
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) return true;
        }
        return false;
    }

    @ApiOperation(value = "获取数据集文件列表", notes = "v3.6修改:get -> post, 参数path")
    @Transactional
    @PostMapping("api/storage/{id}/files")
    public ObjectResponse getFileList(@ApiParam("存储id") @PathVariable("id") Long id,
                                      @RequestBody @Valid PathRequest dto, HttpServletRequest request) {
        // Lists a directory through the storage's web file service in two calls. The first logs in
        // as admin with the stored password to obtain an access token; the second requests
        // pathList for the path with that token. The service's data is returned unchanged.
        ObjectResponse res = new ObjectResponse();
        String path = dto.getPath();
        // A missing leading slash is added, so "docs" becomes "/docs".
        path = path.startsWith("/") ? path : "/" + path;
        res.setCode(Constants.SC_MSG);
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) {
            res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
            return res;
        }
        // The service is reached over HTTP at the domain's service address on the storage's own
        // web port.
        String origin = "http://" + FactoryCollection.serviceAddr(storage.getDomain().getId()) + ":" + storage.getWebPort();
        String url = origin + "/index.php?user/loginSubmit&isAjax=1&getToken=1&name=admin&password=" + EncodeUtil.rawInput(storage.getPassword());
        Request req = new Request.Builder().url(url).build();
        try {
            Response execute = Constants.HTTP_CLIENT.newCall(req).execute();
            JSONObject jsonObject = JSONObject.parseObject(execute.body().string());
            // The service reports success as a boolean "code" field. false leads to the
            // access-error message and no result.
            if (jsonObject.getBoolean("code")) {
                String accessToken = jsonObject.getString("data");
                url = origin + "/index.php?explorer/pathList&path=" + path + "&accessToken=" + accessToken;
                req = new Request.Builder().url(url).build();
                execute = Constants.HTTP_CLIENT.newCall(req).execute();
                jsonObject = JSONObject.parseObject(execute.body().string());
                if (jsonObject.getBoolean("code")) {
                    // The service's data field is passed through unchanged as the result.
                    res.setResult(jsonObject.get("data"));
                    res.setCode(Constants.SC_OK);
                } else {
                    res.setMessage(messageUtil.getMessage("msg.storage.access.error"));
                }
            } else {
                res.setMessage(messageUtil.getMessage("msg.storage.access.error"));
            }
        } catch (IOException e) {
            logger.error(e.getLocalizedMessage(), e);
            res.setMessage(messageUtil.getMessage("msg.storage.access.error"));
        }
        return res;
    }

    @ApiOperation(value = "获取文件内容", notes = "v3.6修改:get -> post, 参数path")
    @Transactional
    @PostMapping("api/storage/{id}/file/content")
    @ApiImplicitParam(name = "path", value = "路径，以/开头", required = true)
    public ObjectResponse getFileContent(@ApiParam("存储id") @PathVariable("id") Long id, @RequestBody @Valid PathRequest dto,
                                         HttpServletRequest request) {
        // Fetches a file's content, or an archive's entry list, through the web file service.
        // Files whose extension is not in fileTypes are answered with SC_OK and no result. The
        // access-error message is preset and cleared only when the second call succeeds.
        ObjectResponse res = new ObjectResponse();
        res.setCode(Constants.SC_MSG);
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) {
            res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
            return res;
        }
        String path = dto.getPath();
        // The extension is the text after the last dot. Example: "/a/b.csv" gives "csv"; "/README"
        // has no dot, so lastIndexOf is -1 and the whole path becomes the extension and is
        // refused.
        String fileExt = path.substring(path.lastIndexOf(".") + 1);
        if (!fileTypes.contains(fileExt)) {
            res.setCode(Constants.SC_OK);
            return res;
        }
        path = path.startsWith("/") ? path : "/" + path;
        String baseUrl = "http://" + FactoryCollection.serviceAddr(storage.getDomain().getId()) + ":" + storage.getWebPort() + "/index.php?";
        String url = baseUrl + "user/loginSubmit&isAjax=1&getToken=1&name=admin&password=" + EncodeUtil.rawInput(storage.getPassword());
        Request req = new Request.Builder().url(url).build();
        // The error message is set before the calls, so any failure path, including an
        // IOException, returns it with SC_MSG.
        res.setMessage(messageUtil.getMessage("msg.storage.access.error"));
        try {
            Response execute = Constants.HTTP_CLIENT.newCall(req).execute();
            JSONObject jsonObject = JSONObject.parseObject(execute.body().string());
            if (jsonObject.getBoolean("code")) {
                String accessToken = jsonObject.getString("data");
                // Extensions zip, tar and gz go to the archive listing endpoint and every other
                // allowed extension to the editor fetch.
                if ("zip".equalsIgnoreCase(fileExt) || "tar".equalsIgnoreCase(fileExt) || "gz".equalsIgnoreCase(fileExt)) {
                    url = baseUrl + "pluginApp/to/zipView/unzipList&path=" + path + "&accessToken=" + accessToken;
                } else {
                    url = baseUrl + "editor/fileGet&filename=" + path + "&accessToken=" + accessToken;
                }
                req = new Request.Builder().url(url).build();
                execute = Constants.HTTP_CLIENT.newCall(req).execute();
                jsonObject = JSONObject.parseObject(execute.body().string());
                if (jsonObject.getBoolean("code")) {
                    res.setResult(jsonObject.get("data"));
                    res.setCode(Constants.SC_OK);
                    res.setMessage(null);
                }
            }
        } catch (IOException e) {
            logger.error(e.getLocalizedMessage(), e);
        }
        return res;
    }

    /**
     * 下载数据集
     */
    @ApiOperation(value = "下载整个数据集", notes = "v3.6修改:get -> post")
    @Transactional
    @PostMapping("/api/storage/{id}/files/download")
    public ObjectResponse downloadFiles(@ApiParam("存储id") @PathVariable("id") Long id, HttpServletRequest request) {
        // Builds a zip of the whole storage through the web file service and returns a download
        // URL. The steps are: log in, list the root, post every root file and folder to
        // zipDownload, then point the URL at the client's Origin under /k8s/<webPort>.
        ObjectResponse res = new ObjectResponse();
        res.setCode(Constants.SC_MSG);
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) {
            res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
            return res;
        }
        request.setAttribute("resourceType", 2);
        request.setAttribute("resourceGuid", storage.getGuid());
        request.setAttribute("resourceName", storage.getName());

        String baseUrl = "http://" + FactoryCollection.serviceAddr(storage.getDomain().getId()) + ":" + storage.getWebPort() + "/index.php?";
        String url = baseUrl + "user/loginSubmit&isAjax=1&getToken=1&name=admin&password=" + EncodeUtil.rawInput(storage.getPassword());
        Request req = new Request.Builder().url(url).build();
        try {
            Response execute = Constants.HTTP_CLIENT.newCall(req).execute();
            JSONObject jsonObject = JSONObject.parseObject(execute.body().string());
            res.setMessage(messageUtil.getMessage("msg.storage.access.error"));
            if (jsonObject.getBoolean("code")) {
                String accessToken = jsonObject.getString("data");
                // Only the root listing is read. Its fileList and folderList entries name
                // everything to include in the zip.
                url = baseUrl + "explorer/pathList&path=/&accessToken=" + accessToken;
                req = new Request.Builder().url(url).build();
                execute = Constants.HTTP_CLIENT.newCall(req).execute();
                jsonObject = JSONObject.parseObject(execute.body().string());
                if (jsonObject.getBoolean("code")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    JSONArray fileList = data.getJSONArray("fileList");
                    JSONArray folderList = data.getJSONArray("folderList");
                    // Builds the dataArr JSON array by hand, files first and then folders.
                    // Example: file "/a.txt" and folder "/d/" give
                    // [{"type":"file","path":"/a.txt"},{"type":"folder","path":"/d/"}].
                    StringBuilder sb = new StringBuilder("[");
                    boolean first = true;
                    if (!fileList.isEmpty()) {
                        for (Object o : fileList) {
                            JSONObject jo = JSON.parseObject(JSON.toJSONString(o));
                            if (first) {
                                sb.append("{\"type\":\"file\",\"path\":\"").append(jo.getString("path")).append("\"}");
                                first = false;
                            } else {
                                sb.append(",{\"type\":\"file\",\"path\":\"").append(jo.getString("path")).append("\"}");
                            }
                        }
                    }
                    if (!folderList.isEmpty()) {
                        for (Object o : folderList) {
                            JSONObject jo = JSON.parseObject(JSON.toJSONString(o));
                            if (first) {
                                sb.append("{\"type\":\"folder\",\"path\":\"").append(jo.getString("path")).append("\"}");
                                first = false;
                            } else {
                                sb.append(",{\"type\":\"folder\",\"path\":\"").append(jo.getString("path")).append("\"}");
                            }
                        }
                    }
                    // A length of 1 means only "[" was written, so the root was empty.
                    if (sb.length() <= 1) {
                        res.setMessage(messageUtil.getMessage("msg.storage.download.empty"));
                        request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.storage.download.empty"));
                    } else {
                        sb.append("]");
                        // A root holding only the lost+found folder is treated as having nothing
                        // to download.
                        if (sb.toString().equals("[{\"type\":\"folder\",\"path\":\"/lost+found/\"}]")) {
                            res.setMessage(messageUtil.getMessage("msg.storage.no.download"));
                            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.storage.no.download"));
                            return res;
                        }
                        url = baseUrl + "explorer/zipDownload&accessToken=" + accessToken;
                        // addEncoded sends dataArr as given, without percent-encoding it again.
                        FormBody formBody = new FormBody.Builder().addEncoded("dataArr", sb.toString()).build();
                        // The client's Accept-Language and User-Agent headers are forwarded to the
                        // file service.
                        req = new Request.Builder().header("Accept-Language", request.getHeader("Accept-Language"))
                                .header("User-Agent", request.getHeader("User-Agent"))
                                .url(url).post(formBody).build();
                        execute = Constants.HTTP_CLIENT.newCall(req).execute();
                        jsonObject = JSONObject.parseObject(execute.body().string());

                        if (jsonObject.getBoolean("code")) {
                            // The link combines the client's Origin header, the /k8s/<webPort>
                            // prefix, the server-side archive name from "info", the token, and
                            // "<storage name>.zip" as the file name.
                            res.setResult(request.getHeader("Origin") + "/k8s/" + storage.getWebPort() + "/index.php?explorer/fileDownloadRemoveWithName&path=" + jsonObject.getString("info") + "&accessToken=" + accessToken + "&name=" + storage.getName() + ".zip");
                            res.setCode(Constants.SC_OK);
                            res.setMessage(null);
                        }
                    }
                }
            }
        } catch (IOException e) {
            logger.error(e.getLocalizedMessage(), e);
        }
        // result "true" is set whether or not a link was produced.
        request.setAttribute("result", "true");
        return res;
    }

    /**
     * 单个文件下载
     */
    @ApiOperation(value = "单个文件下载", notes = "v3.6修改:get -> post, 参数path")
    @Transactional
    @PostMapping("/api/storage/{id}/file/download")
    public ObjectResponse downloadFile(@ApiParam("存储id") @PathVariable("id") Long id, @RequestBody @Valid PathRequest dto, HttpServletRequest request) {
        // Returns a download URL for one path. A path ending in "/" is zipped first through
        // zipDownload and served with fileDownloadRemove; any other path gets a direct
        // fileDownload link. Both use the client's Origin and the /k8s/<webPort> prefix.
        ObjectResponse res = new ObjectResponse();
        res.setCode(Constants.SC_MSG);
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) {
            res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
            return res;
        }
        request.setAttribute("resourceType", 2);
        request.setAttribute("resourceGuid", storage.getGuid());
        request.setAttribute("resourceName", storage.getName());

        String path = dto.getPath();
        // The exact path "/lost+found/" is refused before the leading slash is normalised.
        if ("/lost+found/".equals(path)) {
            res.setMessage(messageUtil.getMessage("msg.storage.no.download"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.storage.no.download"));
            return res;
        }
        path = path.startsWith("/") ? path : "/" + path;
        String baseUrl = "http://" + FactoryCollection.serviceAddr(storage.getDomain().getId()) + ":" + storage.getWebPort() + "/index.php?";
        String url = baseUrl + "user/loginSubmit&isAjax=1&getToken=1&name=admin&password=" + EncodeUtil.rawInput(storage.getPassword());
        Request req = new Request.Builder().url(url).build();
        try {
            Response execute = Constants.HTTP_CLIENT.newCall(req).execute();
            JSONObject jsonObject = JSONObject.parseObject(execute.body().string());
            if (jsonObject.getBoolean("code")) {
                String accessToken = jsonObject.getString("data");
                if (path.endsWith("/")) {
                    url = baseUrl + "explorer/zipDownload&accessToken=" + accessToken;
                    // A folder is sent as a one-element dataArr array of type folder, the same
                    // shape downloadFiles builds for the root.
                    FormBody formBody = new FormBody.Builder().addEncoded("dataArr", "[{\"type\":\"folder\",\"path\":\"" + path + "\"}]").build();
                    req = new Request.Builder().header("Accept-Language", request.getHeader("Accept-Language"))
                            .header("User-Agent", request.getHeader("User-Agent"))
                            .url(url).post(formBody).build();
                    execute = Constants.HTTP_CLIENT.newCall(req).execute();
                    jsonObject = JSONObject.parseObject(execute.body().string());
                    if (jsonObject.getBoolean("code")) {
                        res.setResult(request.getHeader("Origin") + "/k8s/" + storage.getWebPort() + "/index.php?explorer/fileDownloadRemove&path=" + jsonObject.getString("info") + "&accessToken=" + accessToken);
                    }
                } else {
                    // Plain files need no second call. The link carries the path and the token
                    // from the login.
                    res.setResult(request.getHeader("Origin") + "/k8s/" + storage.getWebPort() + "/index.php?explorer/fileDownload&path=" + path + "&accessToken=" + accessToken);
                }
            } else {
                res.setMessage(messageUtil.getMessage("msg.storage.access.error"));
            }
        } catch (IOException e) {
            logger.error(e.getLocalizedMessage(), e);
            res.setMessage(messageUtil.getMessage("msg.storage.access.error"));
            request.setAttribute("errorMessage", messageUtil.getMessageJson("msg.storage.access.error"));
        }
        request.setAttribute("result", "true");
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 获取存储绑定的环境
     */
    @ApiOperation(value = "获取存储绑定环境")
    @Transactional
    @RequestMapping(value = "/api/storage/capacity/{id}/bound", method = RequestMethod.GET)
    public ResultResponse getBound(@PathVariable("id") Long id, HttpServletRequest request) throws ApiException {
        // Lists what is bound to a storage, but only when the domain's default storage class is
        // named "longhorn". Type codes here are 0 resources, 1 job versions, 5 services and 3
        // annotations, so services use a different code than in mounts().
        ListResultResponse<BoundResourceModel> res = new ListResultResponse<>();
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        // A missing storage returns the empty list response with no code set.
        if (null == storage) return res;
        K8sFactory k8sFactory = FactoryCollection.k8sFactory(storage.getDomain().getId());
        V1StorageClass storageClass = k8sFactory.defaultStorageClass();
        if (null != storageClass && "longhorn".equals(storageClass.getMetadata().getName())) {
            List<BoundResourceModel> list = new ArrayList<>();
            //开发环境绑定
            List<Resource> resourceList = resourceStorageRepository.findByStorage(storage);
            // Resources linked to the storage are listed without any deleted or status filter
            // here.
            if (null != resourceList && resourceList.size() > 0) {
                for (Resource resource : resourceList) {
                    BoundResourceModel model = new BoundResourceModel();
                    model.setResourceId(resource.getGuid());
                    model.setResourceType(0);
                    model.setResourceName(resource.getName());
                    model.setResourceStatus(resource.getStatus());
                    model.setUsername(resource.getUser().getUsername());
                    model.setFullName(resource.getUser().getName());
                    list.add(model);
                }
            }

            // Job versions come straight from the job-storage links, and their job supplies the
            // name and owner.
            List<JobVersion> jobVersionList = jobStorageRepository.findByStorage(storage);
            if (null != jobVersionList && jobVersionList.size() > 0) {
                for (JobVersion version : jobVersionList) {
                    BoundResourceModel model = new BoundResourceModel();
                    model.setResourceId(version.getGuid());
                    model.setResourceType(1);
                    model.setResourceName(version.getJob().getName());
                    model.setResourceStatus(version.getStatus());
                    model.setUsername(version.getJob().getUser().getUsername());
                    model.setFullName(version.getJob().getUser().getName());
                    list.add(model);
                }
            }
            //模型服务绑定
            List<ModelVersion> modelVersions = modelVersionRepository.findByModelPathStartsWithAndDeleted(storage.getId() + ":", 0);
            // Services are found through model versions whose path starts with "<storageId>:", as
            // in mounts(), filtered by the repository's status query and de-duplicated.
            if (null != modelVersions && modelVersions.size() > 0) {
                for (ModelVersion modelVersion : modelVersions) {
                    List<Service> services = serviceRepository.findByCurrentModelVersionAndDeletedAndStstusIn(modelVersion, 0);
                    services = services.stream().distinct().collect(Collectors.toList());
                    if (null != services && services.size() > 0) {
                        for (Service service : services) {
                            BoundResourceModel model = new BoundResourceModel();
                            model.setResourceId(service.getCurrent().getGuid());
                            model.setResourceType(5);
                            model.setResourceName(service.getName());
                            model.setResourceStatus(service.getCurrent().getStatus());
                            model.setUsername(service.getUser().getUsername());
                            model.setFullName(service.getUser().getName());
                            list.add(model);
                        }
                    }
                }
            }
            List<Annotation> annotations = annotationRepository.findByStorageAndDeleted(storage, 0);
            if (null != annotations && annotations.size() > 0) {
                for (Annotation annotation : annotations) {
                    if (null != annotation.getDeleted() && annotation.getDeleted() == 1) continue;
                    BoundResourceModel model = new BoundResourceModel();
                    model.setResourceId(annotation.getGuid());
                    model.setResourceType(3);
                    model.setResourceName(annotation.getName());
                    model.setResourceStatus(annotation.getStatus());
                    model.setUsername(annotation.getUser().getUsername());
                    model.setFullName(annotation.getUser().getName());
                    list.add(model);
                }
            }
            // Only the longhorn branch sets SC_OK. Any other storage class falls through to the
            // uncoded empty response.
            res.setList(list);
            res.setCode(Constants.SC_OK);
            return res;
        }
        return res;

    }

    /**
     * 修改密钥对
     * v3.6新增
     */
    @LogAnnotation(type = 2, msgExpression = "msg.edit.keypair")
    @ApiOperation(value = "修改密钥对", notes = "v3.6新增")
    @Transactional
    @RequestMapping(value = "/api/storage/keyPair", method = RequestMethod.PUT)
    public ResultResponse editKeyPair(@RequestBody @Valid KeyPairEditRequest dto, HttpServletRequest request) throws Exception {
        // Attaches a key pair to a storage, after the storage:password permission check, and
        // writes its public key into /root/.ssh/authorized_keys inside the pod. keyPairStatus
        // records whether that exec succeeded (1) or raised an ApiException (0).
        ResultResponse res = new ResultResponse();
        Storage storage = storageRepository.findByIdAndDeleted(dto.getId(), 0);
        // An unknown or deleted storage returns an empty response with no code.
        if (null == storage) return res;

        Long userId = ShiroUtils.getUserId();
        Long depId = ShiroUtils.getDepartmentId();
        if (userId == null || depId == null) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }
        User user = userRepository.findOne(userId);
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        DepUsers depUsers = depUsersRepository.findByUserAndDepartment(user, dep);
        if (!DepartmentController.isMemberDepPermission(depUsers.getType(), userId.equals(storage.getUser().getId()), "storage:password", depId)) {
            res.setCode(Constants.SC_MSG);
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            return res;
        }

        // Name and guid are put on the response before the change, whichever way the exec turns
        // out.
        res.setEntity(storage.getName());
        res.setGuid(storage.getGuid());

        Long keyPairId = dto.getKeyPairId();
        // The key pair is attached to the entity before the exec, so it stays attached even when
        // writing it into the pod fails.
        TKeyPair tKeyPair = keyPairRepository.findOne(keyPairId);
        storage.setTKeyPair(tKeyPair);

        K8sFactory k8sFactory = FactoryCollection.k8sFactory(storage.getDomain().getId());

        try {
            // The redirect with > overwrites authorized_keys, leaving only this key in the file.
            // mkdir -p lets the command succeed whether or not .ssh already exists.
            String[] cmd = {"sh", "-c", "mkdir -p /root/.ssh && echo " + tKeyPair.getPublicKey() + " > /root/.ssh/authorized_keys"};
            k8sFactory.exec(storage.getGuid(), cmd, false);
            storage.setKeyPairStatus(1);
        } catch (ApiException e) {
            storage.setKeyPairStatus(0);
            logger.warn(e.getMessage());
        }
        return res;
    }

    /**
     * 停止存储
     * v3.6新增
     */
    @LogAnnotation(type = 2, msgExpression = "msg.edit.keypair")
    @ApiOperation(value = "停止存储", notes = "v3.6新增")
    @Transactional
    @RequestMapping(value = "/api/storage/stop/{id}", method = RequestMethod.PUT)
    public ResultResponse stop(@PathVariable("id") Long id, HttpServletRequest request) {
        // Scales the storage deployment to 0 replicas, deletes its pods and sets status 2. An
        // ApiException at any step returns SC_ERROR with the exception message and leaves the
        // status unchanged.
        ResultResponse res = new ResultResponse();
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) return res;
        res.setEntity(storage.getName());
        res.setGuid(storage.getGuid());
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(storage.getDomain().getId());
            // The deployment is read, modified and written back whole with replace, so the change
            // is made to the object as just read.
            V1Deployment deployment = k8sFactory.appsV1Api.readNamespacedDeployment(DEPLOY_NAME, storage.getGuid(), null);
            deployment.getSpec().replicas(0);
            k8sFactory.appsV1Api.replaceNamespacedDeployment(DEPLOY_NAME, storage.getGuid(), deployment, null, null, null, null);
            // Pods are deleted directly once the replica count has been set to 0.
            k8sFactory.deletePods(storage.getGuid());
            storage.setStatus(2);
        } catch (ApiException e) {
            logger.error(e.getResponseBody());
            res.setCode(Constants.SC_ERROR);
            res.setMessage(e.getMessage());
            return res;
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 启动存储
     * v3.6新增
     */
    @LogAnnotation(type = 2, msgExpression = "msg.start.storage")
    @ApiOperation(value = "启动存储", notes = "v3.6新增")
    @Transactional
    @RequestMapping(value = "/api/storage/start/{id}", method = RequestMethod.PUT)
    public ResultResponse start(@PathVariable("id") Long id, HttpServletRequest request) {
        // Scales the deployment back to 1 replica and sets status 0. The schedule pass moves it to
        // 1 once its pod is running and ready.
        ResultResponse res = new ResultResponse();
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) return res;
        res.setEntity(storage.getName());
        res.setGuid(storage.getGuid());
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(storage.getDomain().getId());
            V1Deployment deployment = k8sFactory.appsV1Api.readNamespacedDeployment(DEPLOY_NAME, storage.getGuid(), null);
            deployment.getSpec().replicas(1);
            k8sFactory.appsV1Api.replaceNamespacedDeployment(DEPLOY_NAME, storage.getGuid(), deployment, null, null, null, null);
            storage.setStatus(0);
        } catch (ApiException e) {
            logger.error(e.getResponseBody());
            res.setCode(Constants.SC_ERROR);
            res.setMessage(e.getMessage());
            return res;
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * 重启存储
     * v3.6新增
     */
    @LogAnnotation(type = 2, msgExpression = "msg.restart.storage")
    @ApiOperation(value = "重启存储", notes = "v3.6新增")
    @Transactional
    @RequestMapping(value = "/api/storage/restart/{id}", method = RequestMethod.PUT)
    public ResultResponse restart(@PathVariable("id") Long id, HttpServletRequest request) {
        // Deletes the pods of a running storage and sets status 0, so schedule records it again
        // once ready. A deployment scaled to 0 gets code 3 and a message instead.
        ResultResponse res = new ResultResponse();
        Storage storage = storageRepository.findByIdAndDeleted(id, 0);
        if (null == storage) return res;
        res.setEntity(storage.getName());
        res.setGuid(storage.getGuid());
        try {
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(storage.getDomain().getId());
            V1Deployment deployment = k8sFactory.appsV1Api.readNamespacedDeployment(DEPLOY_NAME, storage.getGuid(), null);
            // Restarting is refused when the deployment has no replicas, because there would be no
            // pod to delete.
            if (deployment.getSpec().getReplicas() <= 0) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.replicas.is.zero"));
                return res;
            }
            // Pods are deleted without changing the deployment.
            k8sFactory.deletePods(storage.getGuid());
            storage.setStatus(0);
        } catch (ApiException e) {
            logger.error(e.getResponseBody());
            res.setCode(Constants.SC_ERROR);
            res.setMessage(e.getMessage());
            return res;
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    // 存储启动后，绑定密钥对
    // 存储状态变更
    @Transactional
    public void schedule() throws ApiException {
        // Polls the storages returned by findSchedule, looking at the first pod of each namespace.
        // A Running pod whose first container is ready moves a storage that is not yet at status 1
        // to 1, opens a Materials row and binds its key pair. A Pending pod whose PodScheduled
        // condition mentions "Insufficient" marks the storage -9.
        List<Storage> storages = storageRepository.findSchedule();
        if (null != storages && storages.size() > 0) {
            for (Storage storage : storages) {
                User user = storage.getUser();
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(storage.getDomain().getId());
                List<V1Pod> podList = k8sFactory.listPods(storage.getGuid());
                if (null != podList && podList.size() > 0) {
                    V1Pod pod = podList.get(0);
                    // Only the first pod's phase is examined. Any other pods in the namespace are
                    // ignored.
                    if ("Running".equals(pod.getStatus().getPhase())) {
                        V1ContainerStatus containerStatus = pod.getStatus().getContainerStatuses().get(0);
                        // 已启动
                        if (containerStatus.getReady() && storage.getStatus() != 1) {
                            try {
                                // The deployment must also report exactly one ready replica before
                                // the storage counts as started. A null or different count leaves
                                // it for a later pass.
                                V1Deployment deploy = k8sFactory.appsV1Api.readNamespacedDeployment(DEPLOY_NAME, storage.getGuid(), null);
                                Integer readyReplicas = deploy.getStatus().getReadyReplicas();
                                if (null != readyReplicas && readyReplicas == 1) {
                                    // The container's running start time is used as both createdAt
                                    // and costTime of the new Materials row.
                                    Date startTime = Date.from(containerStatus.getState().getRunning().getStartedAt().toInstant());
                                    OrgConfigDepartment department = storage.getDepartment();
                                    Materials material = new Materials();
                                    material.setUser(user);
                                    material.setDepartment(department);
                                    material.setOrganization(department.getOrgConfig().getOrganization());
                                    material.setResourceId(storage.getId());
                                    material.setType(2);
                                    material.setPackageType(2);
                                    material.setCreatedAt(startTime);
                                    material.setCostTime(startTime);
                                    // The row records the capacity at this moment, which after a
                                    // resize is the new total set by updateCapacity.
                                    material.setStorageNum((double) storage.getCapacity());
                                    material.setDomain(storage.getDomain());
                                    materialsRepository.save(material);
                                    // Status 1 stops later passes from opening another row while
                                    // the pod stays ready.
                                    storage.setStatus(1);
                                    //绑定密钥对
                                    try {
                                        // A storage without a key pair throws on
                                        // getTKeyPair().getPublicKey(). The catch below handles it
                                        // and sets keyPairStatus 0.
                                        String[] cmd = {"sh", "-c", "mkdir -p /root/.ssh && echo " + storage.getTKeyPair().getPublicKey() + " > /root/.ssh/authorized_keys"};
                                        k8sFactory.exec(storage.getGuid(), cmd, false);
                                        storage.setKeyPairStatus(1);
                                    } catch (Exception e) {
                                        storage.setKeyPairStatus(0);
                                        logger.warn(e.getMessage());
                                    }

                                }
                            } catch (ApiException e) {
                                // An ApiException while reading the deployment is logged, and the
                                // loop moves on to the next storage.
                                logger.error(e.getResponseBody(), e);
                            }

                        }
                    } else if (storage.getStatus() != -9 && "Pending".equals(pod.getStatus().getPhase())) {
                        // Pending pods are examined only while the status is not yet -9. A storage
                        // at -9 whose pod later becomes ready is still picked up by the Running
                        // branch, since -9 is not 1.
                        List<V1PodCondition> conditions = pod.getStatus().getConditions();
                        if (null != conditions && conditions.size() > 0) {
                            for (V1PodCondition condition : conditions) {
                                // The match is a substring test on the condition message, so any
                                // message containing "Insufficient" sets status -9.
                                if ("PodScheduled".equals(condition.getType()) && null != condition.getMessage() && (condition.getMessage().contains("Insufficient"))) {
                                    storage.setStatus(-9);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
