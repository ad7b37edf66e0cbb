package com.lannetra.server.controller;

import com.alibaba.fastjson.JSON;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DepUserQuotasRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.DepUserQuotas;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.Service;
import com.lannetra.server.model.request.DepAllocationQuotaRequest;
import com.lannetra.server.model.response.ResultResponse;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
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
    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final ResourceRepository resourceRepository;
    final JobRepository jobRepository;
    final ServiceRepository serviceRepository;
    final StorageRepository storageRepository;
    final HarborProjectRepository harborProjectRepository;
    final OrganizationQuotasRepository organizationQuotasRepository;
    final DomainRepository domainRepository;
    final DepQuotasRepository depQuotasRepository;
    final PriceRepository priceRepository;
    final DepUserQuotasRepository depUserQuotasRepository;

    /**
     * Handler for the team quota endpoint: validates a requested storage, CPU, memory, registry
     * storage and per-GPU-type quota against what the organization still has free and what the
     * team already uses, then writes the new values onto the team's DepQuotas row. Throughout, -1
     * means "no limit" for both organization and team quotas.
     */
    final MessageUtil messageUtil;

    @ApiOperation("团队-更新资源配置(资源配额设置)")
    @Transactional
    @RequestMapping(value = "/api/dep/quota/allot", method = RequestMethod.POST)
    public ResultResponse allotAllocationQuota(@Valid @RequestBody DepAllocationQuotaRequest dto,
                                               HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        res.setCode(Constants.SC_ERROR);

        // The first failure sets SC_MSG and returns before anything is written; the CPU, memory,
        // registry and GPU range checks further down return with SC_ERROR left in place.
        OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(dto.getGroupId());
        if (department == null) {
            res.setMessage(messageUtil.getMessage("msg.account.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        Long domainId = dto.getDomainId();

        if (domainId == null) {
            res.setMessage(messageUtil.getMessage("msg.domain.is.necessary"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        if (!isDepPermission("set:resource", department.getId())) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        //查询集群配额
        Organization org = department.getOrgConfig().getOrganization();
        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(department, domainId);
        Map<String, Integer> orgGpu = new HashMap<>();
        Map<String, Integer> depGpu = new HashMap<>();
        Double depCpuBuild = 0.0;
        Double depMemoryBuild = 0.0;
        Map<String, Integer> depGpuBuild = new HashMap<>();
        //查询GPU种类
        List<Price> priceGpuList = priceRepository.findByTypeAndDomainAndDeleted(1, domain, 0);
        List<String> gpuType = new ArrayList<>();
        for (Price price : priceGpuList) {
            if (!gpuType.contains(price.getChargeItem()))
                gpuType.add(price.getChargeItem());
        }
        OrganizationQuotas orgQuotas = organizationQuotasRepository.findByOrganizationAndDomainId(org, domainId);
        for (String s : gpuType) {
            // With no organization quota row every GPU kind is unlimited; depGpuBuild starts each
            // kind at 0 so later merges add to a known value.
            if (null == orgQuotas) {
                orgGpu.put(s, -1);
            }
            depGpuBuild.put(s, 0);
        }
        Integer orgCapacity, orgCpu, orgMemory, orgHarborStorage;
        if (null == orgQuotas) {
            orgCapacity = -1;
            orgCpu = -1;
            orgMemory = -1;
            orgHarborStorage = -1;
        } else {
            // A missing organization storage value becomes 0, not -1, so it caps team storage at
            // whatever is built rather than leaving it unlimited; CPU, memory and registry storage
            // fall back to -1.
            orgCapacity = orgQuotas.getStorage() != null ? orgQuotas.getStorage().intValue() : 0;
            orgCpu = orgQuotas.getCpuQuota() != null ? orgQuotas.getCpuQuota().intValue() : -1;
            orgMemory = orgQuotas.getMemoryQuota() != null ? orgQuotas.getMemoryQuota().intValue() : -1;
            orgHarborStorage = orgQuotas.getHarborStorage() != null ? orgQuotas.getHarborStorage().intValue() : -1;
            orgGpu = (Map<String, Integer>) JSON.parse(orgQuotas.getGpuQuota());
            if (null == orgGpu || orgGpu.isEmpty()) {
                orgGpu = new HashMap<>();
                for (String s : gpuType) {
                    orgGpu.put(s, -1);
                }
            } else {
                List<String> keySetList = new ArrayList<String>(orgGpu.keySet());
                // Walking a copy of the key list backwards lets keys be removed from the map
                // without disturbing iteration. Kinds with no price are dropped and new kinds are
                // added as -1.
                for (int i = keySetList.size() - 1; i >= 0; i--) {
                    if (!gpuType.contains(keySetList.get(i))) {
                        orgGpu.remove(keySetList.get(i));
                    }
                }
                for (String s : gpuType) {
                    if (!keySetList.contains(s)) {
                        orgGpu.put(s, -1);
                    }
                }
            }
        }
        Integer depCapacity;
        // A team with no quota row gets one with every limit at -1 and is saved at once, so later
        // reads in this request see an unlimited existing quota. Note: this row has no userStorage
        // field; the first branch sets it to -1 as well.
        if (null == depQuotas) {
            depCapacity = -1;
            depQuotas = new DepQuotas();
            depQuotas.setOrganization(org);
            depQuotas.setDepartment(department);
            depQuotas.setDomain(domain);
            depQuotas.setUserStorage(-1);
            depQuotas.setStorage(-1);
            depQuotas.setCpuQuota(-1);
            Map<String, Integer> depGpuNew = new HashMap<>();
            for (Price price : priceGpuList) {
                if (!gpuType.contains(price.getChargeItem()))
                    gpuType.add(price.getChargeItem());
            }
            for (String s : gpuType) {
                depGpuNew.put(s, -1);
            }
            depQuotas.setGpuQuota(JSONObject.fromObject(depGpuNew).toString());
            depQuotas.setMemoryQuota(-1);
            depQuotas.setHarborStorage(-1);
            depQuotasRepository.save(depQuotas);
        } else {
            depCapacity = depQuotas.getStorage() != null ? depQuotas.getStorage().intValue() : -1;
            if (!StringUtils.isEmpty(depQuotas.getGpuQuota()))
                depGpu = (Map<String, Integer>) (JSON.parse(depQuotas.getGpuQuota()));
            if (null == depGpu || depGpu.isEmpty()) {
                depGpu = new HashMap<>();
                for (String s : gpuType) {
                    depGpu.put(s, -1);
                }
            } else {
                List<String> keySetList = new ArrayList<String>(depGpu.keySet());
                for (int i = keySetList.size() - 1; i >= 0; i--) {
                    if (!gpuType.contains(keySetList.get(i))) {
                        depGpu.remove(keySetList.get(i));
                    }
                }
                for (String s : gpuType) {
                    if (!keySetList.contains(s)) {
                        depGpu.put(s, -1);
                    }
                }
            }
        }

        //查询存储配额
        Integer storageAllocated = depQuotasRepository.sumOrgAllocated(org, domainId);
        if (null == storageAllocated) {
            storageAllocated = 0;
        }
        Integer storageBuild = storageRepository.sumQuotaAllocatedByDepIdAndStatusInAndDomain(dto.getGroupId(), domain);
        if (storageBuild == null) {
            storageBuild = 0;
        }

        // Storage headroom: organization total minus what is allocated to teams, adding back this
        // team's current share because it is being replaced. Example: org 100, allocated 70 with
        // this team holding 30, gives 100-70+30 = 60. The result is capped at the org total and
        // never below the storage already built (storageBuild).
        Integer capacity;
        if (orgCapacity == -1)
            capacity = -1;
        else {
            if (depCapacity == -1)
                capacity = Math.max(orgCapacity - storageAllocated, 0);
            else
                capacity = Math.max(orgCapacity - storageAllocated + depCapacity, 0);
            capacity = Math.min(orgCapacity, capacity);
            capacity = Math.max(capacity, storageBuild);
        }
        Integer storage = (dto.getStorage() == null) ? -1 : dto.getStorage().intValue();
        // An unlimited request (-1) skips the upper bound but must still cover built storage.
        if (storage != -1 && capacity != -1) {
            if (storage < -1 || storage > capacity) {
                res.setMessage(messageUtil.getMessage("msg.dep.storage.capacity.error"));
                res.setCode(Constants.SC_MSG);
                return res;
            }
        }

        if (storage != -1 && storage < storageBuild) {
            res.setMessage(messageUtil.getMessage("msg.dep.storage.capacity.less"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        // Concatenating with "" turns a null into "null", so this test is always true; a null
        // value then fails on unboxing in the comparison.
        if (!StringUtils.isEmpty(dto.getCpu() + "")) {
            if (dto.getCpu() < -1) {
                res.setMessage(messageUtil.getMessage("msg.dep.cpu.error"));
                return res;
            }
        }
        if (!StringUtils.isEmpty(dto.getMemory() + "")) {
            if (dto.getMemory() < -1) {
                res.setMessage(messageUtil.getMessage("msg.dep.memory.error"));
                return res;
            }
        }
        if (!StringUtils.isEmpty(dto.getHarborStorage() + "")) {
            if (dto.getHarborStorage() < -1) {
                res.setMessage(messageUtil.getMessage("msg.dep.harborstorage.error"));
                return res;
            }
        }
        if (dto.getGpu() != null && !dto.getGpu().isEmpty()) {
            for (String key : dto.getGpu().keySet()) {
                if (dto.getGpu().get(key) < -1) {
                    res.setMessage(messageUtil.getMessage("msg.dep.gpu.error"));
                    return res;
                }
            }
        }

        // Build usage is pack size times replica or instance count, summed over resources, jobs
        // and services; GPU usage is summed per charge item. A GPU kind absent from the price list
        // is still added here.
        List<Resource> resources = resourceRepository.findBuildByDepIdAndDomain(department.getId(), domain);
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
        List<Job> jobs = jobRepository.findBuildByDepAndDomain(department, domain);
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
        List<Service> services = serviceRepository.findBuildByDepAndDomain(department, domain);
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

        Integer cpuAllocated = depQuotasRepository.sumOrgCpuAllocated(org, domainId);
        if (null == cpuAllocated) {
            cpuAllocated = 0;
        }
        Integer memoryAllocated = depQuotasRepository.sumOrgMemoryAllocated(org, domainId);
        if (null == memoryAllocated) {
            memoryAllocated = 0;
        }

        Integer harborStorageAllocated = depQuotasRepository.sumOrgharborStorageAllocated(org, domainId);
        if (null == harborStorageAllocated) {
            harborStorageAllocated = 0;
        }

        //查询所有同级别团队的资源配额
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
        // For each limited GPU kind, subtract every other team's positive allocation from the org
        // limit, floored at 0; what remains is the ceiling for this team. Example: org 8, two
        // other teams holding 3 and 2, leaves 3. This team is skipped so its own share counts as
        // available.
        for (int i = 0; i < gpuType.size(); i++) {
            String gpuSpe = gpuType.get(i);
            if (null != orgGpu.get(gpuSpe) && orgGpu.get(gpuSpe) > 0) {
                for (int j = 0; j < depQuotasList.size(); j++) {
                    if (!depQuotasList.get(j).getDepartment().getId().equals(department.getId())) {
                        Map<String, Integer> split = (Map<String, Integer>) JSON.parse(depQuotasList.get(j).getGpuQuota());
                        if (split != null) {
                            Integer num = split.get(gpuSpe);
                            if (null != num && num > 0) {
                                orgGpu.put(gpuSpe, orgGpu.get(gpuSpe) - num >= 0 ? orgGpu.get(gpuSpe) - num : 0);
                            }
                        }
                    }
                }
            }
        }
        // CPU, memory and registry ranges work like storage: org limit minus allocated, with this
        // team's current positive quota added back. Zero, negative or -1 team quotas, or an
        // unlimited org, leave the first value.
        Integer cpuRange = -1, memoryRange = -1, harborStorageRange = -1;
        if (orgCpu != -1) cpuRange = Math.max(orgCpu - cpuAllocated, 0);
        if (orgMemory != -1) memoryRange = Math.max(orgMemory - memoryAllocated, 0);
        if (orgHarborStorage != -1)
            harborStorageRange = Math.max(orgHarborStorage - harborStorageAllocated, 0);
        if (depQuotas.getCpuQuota() == null || depQuotas.getCpuQuota() == -1 || depQuotas.getCpuQuota() <= 0) {
        } else if (cpuRange == -1) {

        } else {
            cpuRange = Math.max(orgCpu - cpuAllocated + depQuotas.getCpuQuota(), 0);
        }
        if (depQuotas.getMemoryQuota() == null || depQuotas.getMemoryQuota() == -1 || depQuotas.getMemoryQuota() <= 0) {

        } else if (memoryRange == -1) {

        } else {
            memoryRange = Math.max(orgMemory - memoryAllocated + depQuotas.getMemoryQuota(), 0);
        }
        if (depQuotas.getHarborStorage() == null || depQuotas.getHarborStorage() == -1
                || depQuotas.getHarborStorage() <= 0) {

        } else if (harborStorageRange == -1) {

        } else {
            harborStorageRange = Math.max(orgHarborStorage - harborStorageAllocated + depQuotas.getHarborStorage(), 0);
        }
        if (dto.getCpu() != null && dto.getCpu() != -1) {
            // A limited request must be at least what the team already runs and, when the org is
            // limited, at most the range.
            if (dto.getCpu() < depCpuBuild) {
                res.setMessage(messageUtil.getMessage("msg.dep.cpu.error"));
                res.setCode(Constants.SC_MSG);
                return res;
            } else if (cpuRange != -1) {
                if (dto.getCpu() > cpuRange) {
                    res.setMessage(messageUtil.getMessage("msg.dep.cpu.error"));
                    res.setCode(Constants.SC_MSG);
                    return res;
                }
            }
        }
        if (dto.getMemory() != null && dto.getMemory() != -1) {
            if (dto.getMemory() < depMemoryBuild) {
                res.setMessage(messageUtil.getMessage("msg.dep.memory.error"));
                res.setCode(Constants.SC_MSG);
                return res;
            } else if (memoryRange != -1) {
                if (dto.getMemory() > memoryRange) {
                    res.setMessage(messageUtil.getMessage("msg.dep.memory.error"));
                    res.setCode(Constants.SC_MSG);
                    return res;
                }
            }
        }
        // The registry storage sum is not null-guarded; a null result fails when compared with a
        // limited request.
        Integer depHarborStorageBuild = harborProjectRepository.sumHarborStorageByDepAndDomain(dto.getGroupId(), domainId);
        if (dto.getHarborStorage() != null && dto.getHarborStorage() != -1) {
            if (dto.getHarborStorage() < depHarborStorageBuild) {
                res.setMessage(messageUtil.getMessage("msg.dep.harborstorage.error"));
                res.setCode(Constants.SC_MSG);
                return res;
            } else if (harborStorageRange != -1) {
                if (dto.getHarborStorage() > harborStorageRange) {
                    res.setMessage(messageUtil.getMessage("msg.dep.harborstorage.error"));
                    res.setCode(Constants.SC_MSG);
                    return res;
                }
            }
        }
        // Only GPU kinds present in the request are checked, and -1 skips both bounds.
        Map<String, Integer> gpu = dto.getGpu();
        if (null != gpu) {
            for (String key : gpu.keySet()) {
                if (gpu.get(key) != -1) {
                    if ((null != depGpuBuild.get(key) && depGpuBuild.get(key) != -1
                            && gpu.get(key) < depGpuBuild.get(key)) || (
                            orgGpu.get(key) != null && orgGpu.get(key) != -1 && gpu.get(key) > orgGpu.get(key))) {
                        res.setMessage(messageUtil.getMessage("msg.dep.gpu.error"));
                        res.setCode(Constants.SC_MSG);
                        return res;
                    }
                }
            }
        }
        // Shrink is set if any limited request is below the team's current value. Note: storage,
        // CPU and memory are unboxed straight from the request here, so a null among them fails at
        // this point. The GPU loop also reads from the request map without a null check.
        Integer shrink = 0;
        if (depQuotas.getStorage() != null && dto.getStorage() != -1) {
            if (dto.getStorage() < depQuotas.getStorage())
                shrink = 1;
        }
        if (depQuotas.getCpuQuota() != null && dto.getCpu() != -1) {
            if (dto.getCpu() < depQuotas.getCpuQuota())
                shrink = 1;
        }
        if (depQuotas.getMemoryQuota() != null && dto.getMemory() != -1) {
            if (dto.getMemory() < depQuotas.getMemoryQuota())
                shrink = 1;
        }
        if (!StringUtils.isEmpty(depQuotas.getGpuQuota())) {
            Map<String, Integer> depGpuQuotas = (Map<String, Integer>) JSON.parse(depQuotas.getGpuQuota());
            for (String key : depGpuQuotas.keySet()) {
                if (depGpuQuotas.get(key) != null && gpu.get(key) != null && gpu.get(key) != -1 && gpu.get(key) < depGpuQuotas.get(key)) {
                    shrink = 1;
                }
            }
        }
        // Reducing any quota deletes all per-user quotas for this team and domain, since they may
        // no longer fit inside the smaller team limit.
        if (shrink == 1) {
            List<DepUserQuotas> userQuotas = depUserQuotasRepository.findByDepartmentAndDomain(department, domain);
            depUserQuotasRepository.delete(userQuotas);
        }
        // The entity is not saved explicitly; inside the transaction its changes are written on
        // commit. A newly created row was already saved above.
        depQuotas.setStorage(storage);
        depQuotas.setCpuQuota(dto.getCpu());
        depQuotas.setMemoryQuota(dto.getMemory());
        depQuotas.setGpuQuota(JSONObject.fromObject(gpu).toString());
        depQuotas.setHarborStorage(dto.getHarborStorage());
        res.setCode(Constants.SC_OK);
        return res;
    }
}
