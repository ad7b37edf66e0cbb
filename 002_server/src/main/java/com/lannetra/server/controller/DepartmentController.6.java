package com.lannetra.server.controller;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.OrgConfigDepPackageRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfigDepPackage;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.model.request.DepAllocationRequest;
import com.lannetra.server.model.response.ResultResponse;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.validation.Valid;
import net.sf.json.JSONObject;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = {"团队相关"})
@RestController
public class DepartmentController {

    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;
    final OrgConfigDepPackageRepository orgConfigDepPackageRepository;
    final PricePackageRepository pricePackageRepository;
    final DomainRepository domainRepository;
    final DepQuotasRepository depQuotasRepository;
    final PriceRepository priceRepository;
    final MessageUtil messageUtil;


    /**
     * 账户组更新资源配额
     *
     * @param dto : 更新资源配额参数
     * @return ResultResponse
     */
    @ApiOperation("团队-更新资源配置(套餐)")
    @Transactional
    @RequestMapping(value = "/api/dep/allocation/allot", method = RequestMethod.POST)
    public ResultResponse allotAllocation(@Valid @RequestBody DepAllocationRequest dto) {
        ResultResponse res = new ResultResponse();
        // The response starts as an error and is set to OK only after every check and write has
        // finished.
        res.setCode(Constants.SC_ERROR);
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        OrgConfigDepartment department = orgConfigDepartmentRepository.findOne(dto.getGroupId());
        if (department == null) {
            res.setMessage(messageUtil.getMessage("msg.account.not.exist"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        if (!isDepPermission("set:pack", department.getId())) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Long domainId = dto.getDomainId();
        if (domainId == null) {
            res.setMessage(messageUtil.getMessage("msg.domain.is.necessary"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // Only a domain with deleted equal to 0 is accepted.
        Domain domain = domainRepository.findByIdAndDeleted(domainId, 0);
        if (null == domain) {
            res.setMessage(messageUtil.getMessage("msg.domain.unavailable"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // A second permission, for resources, is checked after the domain is confirmed, on top of
        // the package permission above.
        if (!isDepPermission("set:resource", department.getId())) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        Organization org = department.getOrgConfig().getOrganization();
        // The quota row is looked up before the package rows are rewritten; it is only created
        // further down when none exists yet, and an existing row is left unchanged.
        DepQuotas depQuotas = depQuotasRepository.findByDepartmentAndDomainId(department, domainId);
        List<OrgConfigDepPackage> groupProducts = orgConfigDepPackageRepository.findByDepartmentAndDomain(department, null);
        // Package links with a null domain are removed along with those for the requested domain,
        // so after the save loop the department holds only the selected packages for this domain.
        orgConfigDepPackageRepository.delete(groupProducts);
        groupProducts = orgConfigDepPackageRepository.findByDepartmentAndDomain(department, domain);
        orgConfigDepPackageRepository.delete(groupProducts);
        List<Long> packages = dto.getPackageSelects();
        // Each id is saved as given; findOne returns null for an unknown id, and that null is
        // stored as the package. A null list fails here, and since the method is transactional the
        // earlier deletes roll back with it.
        for (Long id : packages) {
            PricePackage aPackage = pricePackageRepository.findOne(id);
            OrgConfigDepPackage accountGroupPackage = new OrgConfigDepPackage();
            accountGroupPackage.setDepartment(department);
            accountGroupPackage.setPricePackage(aPackage);
            accountGroupPackage.setDomain(domain);
            orgConfigDepPackageRepository.save(accountGroupPackage);
        }
        if (depQuotas == null) {
            depQuotas = new DepQuotas();
            depQuotas.setOrganization(org);
            depQuotas.setDepartment(department);
            depQuotas.setDomain(domain);
            // New quota rows start with -1 for storage, CPU, memory and every GPU type.
            depQuotas.setUserStorage(-1);
            depQuotas.setCpuQuota(-1);
            // Prices of type 1 in this domain supply the GPU charge items; each distinct item
            // becomes one key in the GPU quota JSON.
            List<Price> priceGpuList = priceRepository.findByTypeAndDomainAndDeleted(1, domain, 0);
            List<String> gpuType = new ArrayList<>();
            Map<String, Integer> depGpu = new HashMap<>();
            for (Price price : priceGpuList) {
                // Duplicate charge items across prices collapse to one entry, e.g. two prices for
                // the same item give a single key mapped to -1.
                if (!gpuType.contains(price.getChargeItem())) {
                    gpuType.add(price.getChargeItem());
                }
            }
            for (String s : gpuType) {
                depGpu.put(s, -1);
            }
            // With no matching prices, the GPU quota is stored as an empty JSON object.
            depQuotas.setGpuQuota(JSONObject.fromObject(depGpu).toString());
            depQuotas.setMemoryQuota(-1);
            depQuotasRepository.save(depQuotas);
        }
        res.setCode(Constants.SC_OK);
        return res;
    }
}
