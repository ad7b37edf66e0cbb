package com.lannetra.server.controller;

import com.alibaba.fastjson.JSON;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.BeanMapper;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.OrgConfigDepPackageRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepPackage;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.request.DomainDepRequest;
import com.lannetra.server.model.response.DepAllocationResponse;
import com.lannetra.server.model.response.PackageModel;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.validation.Valid;
import net.sf.json.JSONObject;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "团队相关")
@RestController
public class DepartmentController {

    final UserRepository userRepository;

    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;

    final ResourceRepository resourceRepository;

    final JobRepository jobRepository;

    final ServiceRepository serviceRepository;

    final StorageRepository storageRepository;

    final OrgConfigDepPackageRepository orgConfigDepPackageRepository;

    final HarborProjectRepository harborProjectRepository;

    final AnnotationRepository annotationRepository;

    final OrganizationQuotasRepository organizationQuotasRepository;

    final DomainRepository domainRepository;

    final DepQuotasRepository depQuotasRepository;

    final PriceRepository priceRepository;

    final MessageUtil messageUtil;

    @ApiOperation(value = "团队-资源配置详情", notes = "v3.3修改，返回新增参数automlCount，automlTime；" +
            "3.5修改，新增返回数据标注套餐")
    @Transactional
    @RequestMapping(value = "/api/dep/package/allocation", method = RequestMethod.POST)
    public DepAllocationResponse depAllocation(@Valid @RequestBody DomainDepRequest requestDto) {
        DepAllocationResponse res = new DepAllocationResponse();
        List<PackageModel> packageSelects = new ArrayList<>();
        res.setCode(Constants.SC_ERROR);
        User user = userRepository.findOne(ShiroUtils.getUserId());
        if (user == null) {
            res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
            return res;
        }
        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(requestDto.getDepId());

        Domain domain = domainRepository.findByIdAndDeleted(requestDto.getDomainId(), 0);
        Organization org = dep.getOrgConfig().getOrganization();

        List<PricePackage> allPackage = new ArrayList<>();
        List<PricePackage> allResources = org.getResourcePricePackage();
        List<PricePackage> allK8sJobs = org.getJobPricePackage();
        List<PricePackage> allServices = org.getModelPricePackage();
        List<PricePackage> allAnnotations = org.getAnnotationPackage();

        allPackage.addAll(allResources);
        allPackage.addAll(allK8sJobs);
        allPackage.addAll(allServices);
        allPackage.addAll(allAnnotations);
        allPackage = allPackage.stream().distinct().collect(Collectors.toList());
        //套餐的domain和想要的domain不一样，去掉
        for (int i = allPackage.size() - 1; i >= 0; i--) {
            PricePackage pricePackage = allPackage.get(i);
            if (pricePackage.getDomain() == null || pricePackage.getDomain().getId().equals(requestDto.getDomainId()) == false) {
                allPackage.remove(pricePackage);
            }
        }
        List<OrgConfigDepPackage> orgConfigdepPackages = dep.getOrgConfigdepPackages();
        if (orgConfigdepPackages != null && orgConfigdepPackages.size() > 0) {
            for (OrgConfigDepPackage p : orgConfigdepPackages) {
                PricePackage pricePackage = p.getPricePackage();
                if (pricePackage.getDomain() == null || pricePackage.getDomain().getId().equals(requestDto.getDomainId()) == false) {
                    allPackage.remove(pricePackage);
                    continue;
                }
                if (allPackage.contains(pricePackage) == false) {
                    OrgConfigDepPackage depPackage = orgConfigDepPackageRepository.findTopByDepartmentAndPricePackageAndDomain(dep, pricePackage, domain);
                    if (depPackage != null) {
                        orgConfigDepPackageRepository.delete(depPackage);
                    }
                } else {
                    //部门已配置的机构套餐，以部门配置为准，去掉
                    allPackage.remove(pricePackage);
                    if (pricePackage.getDeleted() != 1 && pricePackage.getStatus() == 1) {
                        PackageModel pack = BeanMapper.map(pricePackage, PackageModel.class);
                        packageSelects.add(pack);
                    }
                }
            }
        }
        List<PackageModel> packages = BeanMapper.mapList(allPackage, PricePackage.class, PackageModel.class);
        //倒序排列时间最新的优先展示
        packages.sort((a1, a2) -> a2.getCreatedAt().compareTo(a1.getCreatedAt()));
        packageSelects.sort((a1, a2) -> a2.getCreatedAt().compareTo(a1.getCreatedAt()));
        res.setPackages(packages);
        res.setPackageSelects(packageSelects);

        //团队配额
        Integer capacity;
        Integer userStorage = -1;
        Map<String, Integer> orgGpu = new HashMap<>();
        Integer orgCapacity;
        Integer orgResourceCount;
        Integer orgJobCount;
        Integer orgModelCount;
        Integer orgCpu;
        Integer orgMemory;
        //组织HarborStorage
        Integer orgHarborStorage;
        //团队配额
        Integer depCapacity;
        Integer depCpu = -1;
        Integer depMemory = -1;
        Map<String, Integer> depGpu = new HashMap<>();
        Integer depResourceAllocated;
        Integer depJobAllocated;
        Integer depModelAllocated;
        //团队自动化建模量/时配额
        Integer depAutomlAllocated;
        Double resourceTime;
        Double jobTime;
        Double modelTime;
        Double automlTime;
        //团队配额使用情况
        Double depCpuBuild = 0.0;
        Double depMemoryBuild = 0.0;
        Map<String, Integer> depGpuBuild = new HashMap<>();
        Integer cpuRange;
        Integer memoryRange;
        Integer harborStorageRange;
        Integer depHarborStorage;

        List<Price> priceGpuList = priceRepository.findByTypeAndDomainAndDeleted(1, domain, 0);
        //获取gpu类型
        List<String> gpuType = new ArrayList<>();
        for (Price price : priceGpuList) {
            if (!gpuType.contains(price.getChargeItem())) {
                gpuType.add(price.getChargeItem());
            }
        }

        OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org, requestDto.getDomainId());

        for (String s : gpuType) {
            if (null == orgQuotas) {
                orgGpu.put(s, -1);
            }
            depGpuBuild.put(s, 0);
        }
        if (null == orgQuotas) {
            orgCapacity = -1;
            orgResourceCount = -1;
            orgJobCount = -1;
            orgModelCount = -1;
            orgCpu = -1;
            orgMemory = -1;
            orgHarborStorage = -1;
        } else {
            orgCapacity = orgQuotas.getStorage() != null ? orgQuotas.getStorage() : 0;
            orgResourceCount = orgQuotas.getResourceCount() != null ? orgQuotas.getResourceCount() : -1;
            orgJobCount = orgQuotas.getJobCount() != null ? orgQuotas.getJobCount() : -1;
            orgModelCount = orgQuotas.getModelCount() != null ? orgQuotas.getModelCount() : -1;
            orgCpu = orgQuotas.getCpuQuota() != null ? orgQuotas.getCpuQuota() : -1;
            orgMemory = orgQuotas.getMemoryQuota() != null ? orgQuotas.getMemoryQuota() : -1;
            orgHarborStorage = orgQuotas.getHarborStorage() != null ? orgQuotas.getHarborStorage() : -1;
            orgGpu = (Map<String, Integer>) JSON.parse(orgQuotas.getGpuQuota());
            if (null == orgGpu || orgGpu.isEmpty()) {
                orgGpu = new HashMap<>();
                for (String s : gpuType) {
                    orgGpu.put(s, -1);
                }
            } else {
                //去掉定价中已没有的GPU类型
                List<String> keySetList = new ArrayList<>(orgGpu.keySet());
                for (int i = keySetList.size() - 1; i >= 0; i--) {
                    if (!gpuType.contains(keySetList.get(i))) {
                        orgGpu.remove(keySetList.get(i));
                    }
                }
                //新增的GPU类型配额默认值-1
                for (String s : gpuType) {
                    if (!keySetList.contains(s)) {
                        orgGpu.put(s, -1);
                    }
                }
            }
        }
        res.setOrgStorage(orgCapacity);
        res.setOrgCpu(orgCpu);
        res.setOrgMemory(orgMemory);
        res.setOrgGpu(orgGpu);
        res.setOrgHarborStorage(orgHarborStorage);

        //已分配的团队存储配额
        Integer storageAllocated = depQuotasRepository.sumOrgAllocated(org, requestDto.getDomainId());
        if (null == storageAllocated) {
            storageAllocated = 0;
        }
        Integer storageBuild;
        storageBuild = storageRepository.sumQuotaAllocatedByDepIdAndStatusInAndDomain(requestDto.getDepId(), domain);
        if (storageBuild == null) {
            storageBuild = 0;
        }
        res.setStorageBuild(storageBuild);
        List<Resource> resources = resourceRepository.findBuildByDepIdAndDomain(dep.getId(), domain);
        for (Resource r : resources) {
            if (r.getPack().getCpuNum() != null) {
                depCpuBuild += r.getPack().getCpuNum() * r.getReplicas();
            }
            if (r.getPack().getMemoryNum() != null) {
                depMemoryBuild += r.getPack().getMemoryNum() * r.getReplicas();
            }
            if (r.getPack().getGpuNum() != null) {
                depGpuBuild.merge(r.getPack().getGpu().getChargeItem(), r.getPack().getGpuNum() * r.getReplicas(), Integer::sum);
            }
        }
        List<Job> jobs = jobRepository.findBuildByDepAndDomain(dep, domain);
        for (Job r : jobs) {
            if (r.getCurrent().getPack().getCpuNum() != null) {
                depCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getReplicas();
            }
            if (r.getCurrent().getPack().getMemoryNum() != null) {
                depMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getReplicas();
            }
            if (r.getCurrent().getPack().getGpuNum() != null) {
                depGpuBuild.merge(r.getCurrent().getPack().getGpu().getChargeItem(), r.getCurrent().getPack().getGpuNum() * r.getCurrent().getReplicas(), Integer::sum);
            }
        }
        List<Service> services = serviceRepository.findBuildByDepAndDomain(dep, domain);
        for (Service r : services) {
            if (r.getCurrent().getPack().getCpuNum() != null) {
                depCpuBuild += r.getCurrent().getPack().getCpuNum() * r.getCurrent().getInstance();
            }
            if (r.getCurrent().getPack().getMemoryNum() != null) {
                depMemoryBuild += r.getCurrent().getPack().getMemoryNum() * r.getCurrent().getInstance();
            }
            if (r.getCurrent().getPack().getGpuNum() != null) {
                depGpuBuild.merge(r.getCurrent().getPack().getGpu().getChargeItem(), r.getCurrent().getPack().getGpuNum() * r.getCurrent().getInstance(), Integer::sum);
            }
        }

        List<Annotation> annotations = annotationRepository.findBuildByDepAndDomain(dep, domain);
        for (Annotation r : annotations) {
            if (r.getPack().getCpuNum() != null) {
                depCpuBuild += r.getPack().getCpuNum();
            }
            if (r.getPack().getMemoryNum() != null) {
                depMemoryBuild += r.getPack().getMemoryNum();
            }
            if (r.getPack().getGpuNum() != null) {
                depGpuBuild.merge(r.getPack().getGpu().getChargeItem(), r.getPack().getGpuNum(), Integer::sum);
            }
        }
        Integer depHarborStorageBuild = harborProjectRepository.sumHarborStorageByDepAndDomain(requestDto.getDepId(), requestDto.getDomainId());

        //根据配置动态计算团队配额已经分配出去的
        Integer cpuAllocated = depQuotasRepository.sumOrgCpuAllocated(org, requestDto.getDomainId());
        if (null == cpuAllocated) {
            cpuAllocated = 0;
        }
        Integer memoryAllocated = depQuotasRepository.sumOrgMemoryAllocated(org, requestDto.getDomainId());
        if (null == memoryAllocated) {
            memoryAllocated = 0;
        }
        //harbor存储空间分配
        Integer harborStorageAllocated = depQuotasRepository.sumOrgharborStorageAllocated(org, requestDto.getDomainId());
        if (null == harborStorageAllocated) {
            harborStorageAllocated = 0;
        }
        List<OrgConfig> orgConfigs = org.getOrgConfigs();
        OrgConfig orgConfig = null;
        for (OrgConfig c : orgConfigs) {
            if (c.getLevel() == 1) {
                orgConfig = c;
                break;
            }
        }
        List<Long> depIds = orgConfigDepartmentRepository.findIdsByOrgConfigAndDeleted(orgConfig, 0);
        List<DepQuotas> depQuotasList = depQuotasRepository.findByDepartmentIdInAndDomain(depIds, domain);
        for (int i = 0; i < gpuType.size(); i++) {
            String gpuSpe = gpuType.get(i);
            //处理-1问题
            if (!StringUtils.isEmpty(String.valueOf(orgGpu.get(gpuSpe))) && 0 < Integer.valueOf(String.valueOf(orgGpu.get(gpuSpe)))) {
                Integer orgGpuValue = Integer.valueOf(String.valueOf(orgGpu.get(gpuSpe)));
                for (int j = 0; j < depQuotasList.size(); j++) {
                    if (depQuotasList.get(j).getDepartment().getId().equals(dep.getId())) {
                        continue;
                    } else {
                        Map<String, Integer> split = (Map<String, Integer>) JSON.parse(depQuotasList.get(j).getGpuQuota());
                        if (split == null) {
                            continue;
                        }
                        Integer num = split.get(gpuSpe);
                        if (null == num || num <= 0) {
                            continue;
                        }
                        //去总配额已分配的剩余GPU
                        orgGpu.put(gpuSpe, (orgGpuValue - num) >= 0 ? (orgGpuValue - num) : 0);
                        if (depGpu.get(gpuSpe) != null && depGpu.get(gpuSpe) > 0) {
                            orgGpu.put(gpuSpe, (orgGpuValue - num + depGpu.get(gpuSpe)) >= 0 ? orgGpuValue - num + depGpu.get(gpuSpe) : 0);
                        }
                    }
                }
            }
        }

        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(dep, requestDto.getDomainId());
        if (null == depQuotas) {
            depQuotas = new DepQuotas();
            depQuotas.setStorage(-1);
            depQuotas.setUserStorage(-1);
            depQuotas.setOrganization(org);
            depQuotas.setDepartment(dep);
            Domain d = domainRepository.findByIdAndDeleted(requestDto.getDomainId(), 0);
            depQuotas.setDomain(d);
            //新增团队ResourceCount值
            depQuotas.setResourceCount(-1);
            depQuotas.setJobCount(-1);
            depQuotas.setModelCount(-1);
            depQuotas.setResourceTime(-1.0);
            depQuotas.setJobTime(-1.0);
            depQuotas.setModelTime(-1.0);
            depQuotas.setUserStorage(-1);
            depQuotas.setCpuQuota(-1);
            depQuotas.setMemoryQuota(-1);
            //新增团队automl量/时配额
            depQuotas.setAutomlCount(-1);
            depQuotas.setAutomlTime(-1.0);
            Map<String, Integer> cpuQuota = new HashMap<String, Integer>();
            for (String s : gpuType) {
                cpuQuota.put(s, -1);
            }
            depQuotas.setGpuQuota(JSONObject.fromObject(cpuQuota).toString());
            depQuotas.setHarborStorage(-1);
            //harbor默认配额-1
            depQuotasRepository.save(depQuotas);
            depCapacity = depQuotas.getStorage();
            depResourceAllocated = -1;
            depJobAllocated = -1;
            depModelAllocated = -1;
            depAutomlAllocated = -1;
            resourceTime = -1.0;
            jobTime = -1.0;
            modelTime = -1.0;
            automlTime = -1.0;
            if (orgCapacity == -1) {
                capacity = -1;
            } else {
                capacity = (orgCapacity - storageAllocated) > 0 ? (orgCapacity - storageAllocated) : 0;
                capacity = Math.min(orgCapacity, capacity);
                //如果capacity小于build则需等于build
                capacity = Math.max(capacity, storageBuild);
            }
            res.setCapacity(capacity);


            //harbor配额-1
            depHarborStorage = -1;
        } else {
            depCapacity = depQuotas.getStorage() != null ? depQuotas.getStorage() : -1;
            depResourceAllocated = depQuotas.getResourceCount() != null ? depQuotas.getResourceCount() : -1;
            depJobAllocated = depQuotas.getJobCount() != null ? depQuotas.getJobCount() : -1;
            depModelAllocated = depQuotas.getModelCount() != null ? depQuotas.getModelCount() : -1;
            depAutomlAllocated = depQuotas.getAutomlCount() != null ? depQuotas.getAutomlCount() : -1;
            resourceTime = depQuotas.getResourceTime() != null ? depQuotas.getResourceTime() : -1;
            jobTime = depQuotas.getJobTime() != null ? depQuotas.getJobTime() : -1;
            modelTime = depQuotas.getModelTime() != null ? depQuotas.getModelTime() : -1;
            automlTime = depQuotas.getAutomlTime() != null ? depQuotas.getAutomlTime() : -1;
            if (orgCapacity == -1) {
                capacity = -1;
            } else {
                if (depCapacity == -1) {
                    capacity = ((orgCapacity - storageAllocated) > 0) ? (orgCapacity - storageAllocated) : 0;
                } else {
                    capacity = (orgCapacity - storageAllocated + depCapacity) > 0 ? (orgCapacity - storageAllocated + depCapacity) : 0;
                }
                capacity = Math.min(orgCapacity, capacity);
                //如果capacity小于build则需等于build
                capacity = Math.max(capacity, storageBuild);
            }
            res.setCapacity(capacity);
            userStorage = depQuotas.getUserStorage() != null ? depQuotas.getUserStorage() : -1;
            depCpu = depQuotas.getCpuQuota() != null ? depQuotas.getCpuQuota() : -1;
            depMemory = depQuotas.getMemoryQuota() != null ? depQuotas.getMemoryQuota() : -1;
            depHarborStorage = depQuotas.getHarborStorage() != null ? depQuotas.getHarborStorage() : -1;
            if (!StringUtils.isEmpty(depQuotas.getGpuQuota())) {
                depGpu = (Map<String, Integer>) JSON.parse(depQuotas.getGpuQuota());
            }
            if (null == depGpu || depGpu.isEmpty()) {
                depGpu = new HashMap<>();
                for (String s : gpuType) {
                    depGpu.put(s, -1);
                }
            } else {
                //去掉定价中已没有的GPU类型
                List<String> keySetList = new ArrayList<>(depGpu.keySet());
                for (int i = keySetList.size() - 1; i >= 0; i--) {
                    if (!gpuType.contains(keySetList.get(i))) {
                        depGpu.remove(keySetList.get(i));
                    }
                }
                //新增的GPU类型配额默认值-1
                for (String s : gpuType) {
                    if (!keySetList.contains(s)) {
                        depGpu.put(s, -1);
                    }
                }
            }
        }
        res.setStorage(depCapacity);
        res.setUserStorage(userStorage);
        res.setResourceCount(depResourceAllocated);
        res.setJobCount(depJobAllocated);
        res.setModelCount(depModelAllocated);
        res.setResourceTime(resourceTime);
        res.setJobTime(jobTime);
        res.setModelTime(modelTime);
        res.setAutomlCount(depAutomlAllocated);
        res.setAutomlTime(automlTime);

        //团队建模量范围
        res.setResourceCountRange(orgResourceCount);
        res.setJobCountRange(orgJobCount);
        res.setModelCountRange(orgModelCount);

        //具体相减返回，需要判断
        cpuRange = -1;
        memoryRange = -1;
        harborStorageRange = -1;
        if (orgCpu != -1) {
            cpuRange = (orgCpu - cpuAllocated) > 0 ? (orgCpu - cpuAllocated) : 0;
            //包括团队配额
            if (depCpu != -1) {
                cpuRange = (orgCpu - cpuAllocated + depCpu) > 0 ? (orgCpu - cpuAllocated + depCpu) : 0;
            }
        }
        if (orgMemory != -1) {
            memoryRange = (orgMemory - memoryAllocated) > 0 ? (orgMemory - memoryAllocated) : 0;
            if (depMemory != -1) {
                memoryRange = (orgMemory - memoryAllocated + depMemory) > 0 ? (orgMemory - memoryAllocated + depMemory) : 0;
            }
        }
        if (orgHarborStorage != -1) {
            harborStorageRange = (orgHarborStorage - harborStorageAllocated) > 0 ? (orgHarborStorage - harborStorageAllocated) : 0;
            if (depHarborStorage != -1) {
                harborStorageRange = (orgHarborStorage - harborStorageAllocated + depHarborStorage) > 0 ? (orgHarborStorage - harborStorageAllocated + depHarborStorage) : 0;
            }
        }
        res.setCpuRange(cpuRange);
        res.setMemoryRange(memoryRange);
        res.setGpuRange(orgGpu);
        res.setHarborStorageRange(harborStorageRange);

        res.setCpuBuild(new Double(depCpuBuild).intValue());
        res.setMemoryBuild(new Double(depMemoryBuild).intValue());
        res.setGpuBuild(depGpuBuild);
        res.setHarborStorageBuild(depHarborStorageBuild);

        res.setCpu(depCpu);
        res.setMemory(depMemory);
        res.setGpu(depGpu);
        res.setHarborStorage(depHarborStorage);

        res.setCode(Constants.SC_OK);
        return res;
    }
}
