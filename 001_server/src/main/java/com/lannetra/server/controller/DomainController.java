/*
 * Serves the REST endpoints for resource domains. It lists configuration keys and domains, reads
 * one domain with its values, creates, edits, enables or disables and soft-deletes domains, and
 * sets which organizations may use a domain through per-domain organization quota rows. Create,
 * edit and test pass the submitted configs through checkReq, which probes the Harbor, MinIO and
 * Kubernetes endpoints they describe and returns an empty string only when all three answer.
 * Responses start at code 1 for failure, use 3 for rejected input or a missing domain, and switch
 * to 0 on success. Write handlers record audit data as request attributes and rethrow failures as
 * a new Exception, so the transaction, which is declared to roll back on Exception, is undone.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.SerialUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.DepQuotasRepository;
import com.lannetra.server.dao.DomainConfigKeyRepository;
import com.lannetra.server.dao.DomainConfigValueRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.MgrUserRepository;
import com.lannetra.server.dao.OrganizationQuotasRepository;
import com.lannetra.server.dao.OrganizationRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.DepQuotas;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.DomainConfigKey;
import com.lannetra.server.entity.DomainConfigValue;
import com.lannetra.server.entity.MgrUser;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.OrganizationQuotas;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.HarborFactory;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.MinioFactory;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.model.request.AddDomainRequest;
import com.lannetra.server.model.request.EditDomainOrgStatusRequest;
import com.lannetra.server.model.request.EditDomainPlatformIpRequest;
import com.lannetra.server.model.request.EditDomainRequest;
import com.lannetra.server.model.request.MgrUserLoginRequest;
import com.lannetra.server.model.response.BaseDomainResponse;
import com.lannetra.server.model.response.BatchDeleteResultResponse;
import com.lannetra.server.model.response.ListDomainOrgResponse;
import com.lannetra.server.model.response.ListDomainResponse;
import com.lannetra.server.model.response.OperationResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.common.Md5;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import joptsimple.internal.Strings;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 运维管理 区域管理
 */
@RestController
@Api(description = "运维管理-资源区域")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class DomainController extends BaseController{

    private final static Logger logger = Logger.getLogger(DomainController.class);

    /**
     * Shared URL prefix. Every endpoint here is this path alone or this path plus a suffix such as
     * /key, /{id}, /orgs, /orgstatus, /test, /platformIp or /check/password.
     */
    public final static String BASE_PATH = "/v1.1/mgr/domain";

    @Autowired
    private DomainRepository domainRepository;

    @Autowired
    private DomainConfigKeyRepository domainConfigKeyRepository;

    @Autowired
    private DomainConfigValueRepository domainConfigValueRepository;

    @Autowired
    private JobRepository jobRepository;

    @Autowired
    private ResourceRepository resourceRepository;

    @Autowired
    private ServiceRepository serviceRepository;

    @Autowired
    private StorageRepository storageRepository;

    /**
     * Used in two ways: as an injected bean, to initialise the price config and the domain factory
     * after add and edit, and through its static lookups for a domain's service address and MinIO
     * keys in editDomainPlatformIp.
     */
    @Autowired
    private FactoryCollection factoryCollection;

    @Autowired
    private SystemConfigRepository systemConfigRepository;

    @Autowired
    private OrganizationRepository organizationRepository;

    @Autowired
    private OrganizationQuotasRepository organizationQuotasRepository;

    @Autowired
    private DepQuotasRepository depQuotasRepository;

    @Autowired
    private MgrUserRepository mgrUserRepository;

    /**
     * Resolves the message keys that this controller puts into response messages and exception
     * texts.
     */
    @Autowired
    private MessageUtil messageUtil;

    /**
     * 区域配置项列表
     *
     * @param request
     * @return
     */
    @RequestMapping(value = BASE_PATH + "/key" , method = RequestMethod.GET)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)

    @ApiOperation(value = "区域配置列表",notes = "")
    public ResultListResponse<BaseDomainResponse> listDomainKey(HttpServletRequest request) {
        // The code starts at 1, so an exception anywhere below leaves a failure code with the
        // key-list error message. The code becomes 0 only after every key has been copied.
        ResultListResponse<BaseDomainResponse> res = new ResultListResponse<BaseDomainResponse>();
        res.setCode(1);
        try{
            // Only keys with deleted = 0 are listed, in the order the repository returns them.
            List<DomainConfigKey> list = domainConfigKeyRepository.findByDeleted(0);
            for(DomainConfigKey key : list){
                BaseDomainResponse bdr = new BaseDomainResponse();
                // Both id and key_id carry the key's id and value is blank, so each entry has the
                // same shape as a stored config value but holds no value.
                bdr.setId(key.getId());
                bdr.setKey(key.getName());
                bdr.setKey_id(key.getId());
                bdr.setRemark(key.getDescription());
                bdr.setValue("");
                res.getList().add(bdr);
            }
            // Reached only when the whole loop finishes; a partly built list is still returned
            // with code 1 if an exception interrupts it.
            res.setCode(0);
        }catch (Exception e){
            LogUtil.exception(logger , e);
            res.setMessage(messageUtil.getMessage("msg.domain.key.list.error"));
        }
        return res;
    }

    /**
     * 区域基本信息
     *
     * @param request
     * @return
     */
    @RequiresPermissions(value = "user:selectdomain")
    @RequestMapping(value = BASE_PATH + "/{id}" , method = RequestMethod.GET)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)
    @ApiOperation(value = "区域基本信息",notes = "")
    public ResultListResponse<ListDomainResponse> getDomain(@PathVariable(value = "id") Long id, HttpServletRequest request) {
        ResultListResponse<ListDomainResponse> res = new ResultListResponse<ListDomainResponse>();
        res.setCode(1);
        try{
            //判段域是否存在
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.domain.id.empty"));
                return res;
            }
            // findOne gives null for an unknown id, which is reported as code 3 with the not-exist
            // message rather than as an exception.
            Domain domain = domainRepository.findOne(id);
            if (null == domain) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.domain.exist.error"));
                return res;
            }

            ListDomainResponse listDomainResponse = new ListDomainResponse();
            listDomainResponse.setId(domain.getId());
            listDomainResponse.setName(domain.getName());
            // Type 0, or a type the string check treats as empty, maps to the public label. Any
            // other stored type is reported as 1 with the closed label, so the response type is 0
            // or 1 in both branches.
            if(StringUtils.isEmpty(domain.getType() + "") || 0 == domain.getType()){
                listDomainResponse.setType(0);
                listDomainResponse.setTypeZh_cn(messageUtil.getMessage("msg.domain.type.public"));
            }else{
                listDomainResponse.setType(1);
                listDomainResponse.setTypeZh_cn(messageUtil.getMessage("msg.domain.type.close"));
            }
            // Configs are built from the full list of active keys, not from the stored values. A
            // key the domain has no value for still appears, with only key_id, key and remark
            // filled.
            List<DomainConfigKey> keys = domainConfigKeyRepository.findByDeleted(0);

            for(DomainConfigKey key : keys){
                BaseDomainResponse dto = new BaseDomainResponse();
                // The match is on key id. If several stored values share one key, findAny may
                // return any of them.
                DomainConfigValue configValue = domain.getDomainConfigValues().stream()
                        .filter(value -> value.getKey().getId().equals(key.getId()))
                        .findAny()
                        .orElse(null);
                dto.setKey_id(key.getId());
                dto.setKey(key.getName());
                dto.setRemark(key.getDescription());
                // Without a stored value, id and value keep whatever BaseDomainResponse starts
                // with.
                if(configValue != null){
                    dto.setId(configValue.getId());
                    dto.setValue(configValue.getValue());
                }
                listDomainResponse.getConfigs().add(dto);
            }

            // The list holds exactly one entry, the requested domain.
            res.getList().add(listDomainResponse);

            res.setCode(0);
        }catch (Exception e){
            LogUtil.exception(logger , e);
            res.setMessage(messageUtil.getMessage("msg.domain.base.error"));
        }
        return res;
    }

    /**
     *　区域列表
     *
     * @param request
     * @return
     */
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)

    @ApiOperation(value = "区域列表",notes = "v3.5新增返回platformIp")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "search", value = "搜索内容", required = false, dataType = "String"),
            @ApiImplicitParam(name = "status", value = "0禁用，１启用", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListDomainResponse> listDomain(@RequestParam(required = false) final String search,
                                              @RequestParam(required = false) final Integer status,
                                              @RequestParam(required = true,defaultValue = "1") Integer currentPage,
                                              @RequestParam(required = false,defaultValue = "10") Integer pagesize,
                                              HttpServletRequest request) {
        ResultListResponse<ListDomainResponse> res = new ResultListResponse<ListDomainResponse>();
        res.setCode(1);
        try{

            // Results are ordered newest first by id. A page number below 1 is raised to 1 before
            // it is turned into Spring's zero-based index; for example, currentPage 0 and
            // currentPage 1 both become page index 0.
            Sort sort = Sort.by(Sort.Direction.DESC, "id");
            if (currentPage < 1) {
                currentPage = 1;
            }
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);

            // findAll(spec, pageable) applies this specification to both the page query and its
            // count query, so the total and the page count reflect the same filters.
            Specification<Domain> spec = new Specification<Domain>() {
                @Override
                public Predicate toPredicate(Root<Domain> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<>();

                    // Soft-deleted domains are excluded in every case.
                    lstPredicates.add(cb.equal(root.get("deleted"), 0));

                    if(!StringUtils.isEmpty(search)){
                        // Searching inner-joins the config values and matches the text as a
                        // substring of the domain name, of any config value or of any config key
                        // name. Because the join is inner, domains with no config values cannot
                        // appear in search results.
                        Join<Domain, DomainConfigValue> join = root.join("domainConfigValues");
                        lstPredicates.add(cb.or(cb.like(root.get("name"), "%" + search + "%"), cb.like(join.get("value"), "%" + search + "%"),cb.like(join.get("key").get("name"), "%" + search + "%")));
                    }

                    // When a status is given, only domains with that status are returned.
                    if(!StringUtils.isEmpty(status+"")){
                        lstPredicates.add(cb.equal(root.get("status"), status));
                    }

                    // distinct is needed because the config-value join yields one row per matching
                    // value, which would repeat a domain within a page and inflate the count.
                    query.distinct(true);
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));

                    // The filter is installed directly with query.where. Returning null tells
                    // Spring Data to add no predicate of its own, so the where clause set above
                    // stands.
                    return null;
                }
            };

            // The total comes from the count query, while the list is only the requested page.
            Page<Domain> domainList = domainRepository.findAll(spec,pageable);
            Long total = domainList.getTotalElements();
            for (Domain d : domainList.getContent()) {
                ListDomainResponse dto = new ListDomainResponse();
                dto.setId(d.getId());
                dto.setName(d.getName());
                dto.setStatus(d.getStatus());
                // A status of 0, or one the string check treats as empty, reads as disabled;
                // anything else reads as enabled.
                if(StringUtils.isEmpty(dto.getStatus() + "") || 0 == dto.getStatus()){
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.domain.status.disabled"));
                }else{
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.domain.status.enabled"));
                }
                if(StringUtils.isEmpty(dto.getType() + "") || 0 == dto.getType()){
                    dto.setType(0);
                    dto.setTypeZh_cn(messageUtil.getMessage("msg.domain.type.public"));
                }else{
                    dto.setType(1);
                    dto.setTypeZh_cn(messageUtil.getMessage("msg.domain.type.close"));
                }

                // Each stored config value becomes one entry in configs, whether or not its key is
                // still active.
                for(DomainConfigValue configValue : d.getDomainConfigValues()){
                    BaseDomainResponse bdr = new BaseDomainResponse();
                    // Copying is guarded so that a value whose key cannot be read is still added
                    // as a partly filled entry instead of failing the whole list.
                    try {
                        bdr.setId(configValue.getId());
                        bdr.setKey_id(configValue.getKey().getId());
                        bdr.setKey(configValue.getKey().getName());
                        bdr.setValue(configValue.getValue());
                        bdr.setRemark(configValue.getKey().getDescription());
                    }catch (Exception e){
                    }
                    dto.getConfigs().add(bdr);
                    //外网ip字段添加
                    DomainConfigValue ipConfigValue = d.getDomainConfigValues().stream().filter(c->"ai.service.address".equals(c.getKey().getName())).findAny().get();
                    dto.setPlatformIp(ipConfigValue.getValue());
                }
                res.getList().add(dto);
            }
            res.setPage(currentPage);
            // size holds the number of pages, not the page size. For example, 23 matching domains
            // at pagesize 10 give total 23 and size 3.
            res.setSize(Long.valueOf(domainList.getTotalPages()));
            res.setTotal(total);
            res.setCode(0);
        }catch (Exception e){
            LogUtil.exception(logger , e);
            res.setMessage(messageUtil.getMessage("msg.domain.list.error"));
        }
        return res;
    }

    /**
     * 区域组织列表
     *
     * @param search
     * @param status
     * @param request
     * @return
     */
    @RequestMapping(value = BASE_PATH + "/orgs", method = RequestMethod.GET)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)

    @ApiOperation(value = "区域组织列表" , notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "search", value = "搜索内容", required = false, dataType = "String"),
            @ApiImplicitParam(name = "domain", value = "区域id", required = false, dataType = "Long"),
            @ApiImplicitParam(name = "status", value = "0禁用，１启用", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListDomainOrgResponse> listDomainOrg(@RequestParam(required = false) final String search,
                                                                   @RequestParam(required = false) final Long domain,
                                                                   @RequestParam(required = false) final Integer status,
                                                                   @RequestParam(required = true,defaultValue = "1") Integer currentPage,
                                                                   @RequestParam(required = false,defaultValue = "10") final Integer pagesize,
                                                                   HttpServletRequest request) throws Exception {
        ResultListResponse<ListDomainOrgResponse> res = new ResultListResponse<ListDomainOrgResponse>();
        res.setCode(1);
        try{

            // When the domain parameter counts as empty, an empty list with code 0 is returned and
            // no query runs.
            if (StringUtils.isEmpty(domain + "")) {
                res.setCode(0);
                request.setAttribute("result","true");
                return res;
            }

            // Organizations are ordered newest first by createdAt.
            Sort sort = Sort.by(Sort.Direction.DESC, "createdAt");
            if(currentPage < 1) {
                currentPage = 1;
            }

            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);

            // The query covers every non-deleted organization, whatever its relation to the
            // requested domain. The domain only decides which quota row supplies each
            // organization's status.
            Specification<Organization> spec = new Specification<Organization>(){
                @Override
                public Predicate toPredicate(Root<Organization> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<>();

                    lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    if(!StringUtils.isEmpty(search)){
                        // Searching joins the organization's users, so the trimmed text may match
                        // the guid, the organization name or any member's username. The inner join
                        // drops organizations without users from search results, and distinct
                        // removes the duplicate rows it creates.
                        Join<Organization,User> join = root.join("users");
                        lstPredicates.add(cb.or(cb.like(root.get("guid"), "%" + search.trim() + "%") , cb.like(join.get("username"), "%" + search.trim() + "%") , cb.like(root.get("name"), "%" + search.trim() + "%")));
                    }

                    query.distinct(true);
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));

                    return null;
                }
            };

            // Status lives on quota rows and is worked out in Java. So with a status filter, every
            // matching organization is loaded unpaged, filtered here and paged in memory; without
            // one, the database does the paging.
            if(!StringUtils.isEmpty(status+"")){
                List<Organization> orgalls = organizationRepository.findAll(spec,sort);
                List<ListDomainOrgResponse> r = new ArrayList<ListDomainOrgResponse>();
                for(Organization org1 : orgalls) {
                    ListDomainOrgResponse o = new ListDomainOrgResponse();
                    o.setStatus(0);
                    // An organization's status for this domain is the status of its quota row for
                    // that domain, or 0 when it has none. If several rows match, the last one
                    // iterated decides.
                    for(OrganizationQuotas quota : org1.getOrganizationQuotas()) {
                        if(domain.longValue() == quota.getDomain().getId().intValue()) {
                            o.setStatus(StringUtils.isEmpty(quota.getStatus() + "") ? 0 : quota.getStatus());
                        }
                    }
                    o.setGuid(org1.getGuid());
                    o.setId(org1.getId());
                    o.setName(org1.getName());
                    String u = "";
                    // The user column concatenates name-username for each level-1 user whose
                    // organization is this one, with no separator. Users N1/u1 and N2/u2 give
                    // "N1-u1N2-u2", and no such user gives an empty string.
                    for(User user : org1.getUsers()) {
                        if(Integer.valueOf(1).equals(user.getLevel()) && org1.getId().intValue() == user.getOrganization().getId().intValue()) {
                            u += user.getName() + "-" + user.getUsername();
                        }
                    }
                    o.setUser(u);
                    // Only organizations whose computed status equals the requested one are kept.
                    // A requested status other than 0 or 1 keeps none.
                    if(0 == status && o.getStatus().intValue() == status.intValue()) {
                        o.setStatusZh_cn(messageUtil.getMessage("msg.domain.disabled"));
                        r.add(o);
                    }else if(1 == status && o.getStatus().intValue() == status.intValue()){
                        o.setStatus(1);
                        o.setStatusZh_cn(messageUtil.getMessage("msg.domain.enabled"));
                        r.add(o);
                    }
                }
                res.setPage(currentPage);
                // The page count is a ceiling division over the filtered list, and the slice is
                // cut from that list. With 23 matches and pagesize 10: size is 3, and page 3 gives
                // indexes 20 to 30, clamped to 23.
                res.setSize((long) (r.size() / pagesize + (r.size() % pagesize > 0 ? 1 : 0)));
                res.setTotal((long) r.size());
                int fromIndex = pagesize * (currentPage - 1);
                int toIndex = fromIndex + pagesize;
                if(toIndex >= r.size()){
                    toIndex = r.size();
                }
                // A page more than one past the page count returns an empty slice. With size 3,
                // page 5 yields indexes 0 to 0.
                if(currentPage > res.getSize() + 1){
                    fromIndex = 0;
                    toIndex = 0;
                }
                res.setList(r.subList(fromIndex, toIndex));
                res.setCode(0);
                request.setAttribute("result","true");
            }else{
                // Unfiltered branch: the status is derived the same way, but every organization on
                // the database page is returned with its label, and paging figures come from the
                // Page.
                Page<Organization> orgs = organizationRepository.findAll(spec, pageable);
                List<Organization> list = orgs.getContent();
                for (Organization org1 : list) {
                    ListDomainOrgResponse o = new ListDomainOrgResponse();
                    o.setGuid(org1.getGuid());
                    o.setId(org1.getId());
                    o.setName(org1.getName());
                    o.setStatus(0);
                    for(OrganizationQuotas quota : org1.getOrganizationQuotas()) {
                        if(domain.longValue() == quota.getDomain().getId().intValue()) {
                            o.setStatus(StringUtils.isEmpty(quota.getStatus() + "") ? 0 : quota.getStatus());
                        }
                    }
                    // The label follows the derived status: 0 is disabled and any other value is
                    // enabled.
                    if(0 == o.getStatus()) {
                        o.setStatusZh_cn(messageUtil.getMessage("msg.domain.disabled"));
                    }else{
                        o.setStatusZh_cn(messageUtil.getMessage("msg.domain.enabled"));
                    }
                    String u = "";
                    for(User user : org1.getUsers()) {
                        if(Integer.valueOf(1).equals(user.getLevel()) && org1.getId().intValue() == user.getOrganization().getId().intValue()) {
                            u += user.getName() + "-" + user.getUsername();
                        }
                    }
                    o.setUser(u);
                    res.getList().add(o);
                }
                res.setCode(0);
                res.setPage(currentPage);
                res.setSize((long) orgs.getTotalPages());
                res.setTotal(orgs.getTotalElements());
                request.setAttribute("result","true");
            }
        }catch(Exception e){
            LogUtil.exception(logger , e);
            res.setMessage(messageUtil.getMessage("msg.domain.org.list"));
            // Rethrowing makes the declared rollback apply and turns the failure into an error for
            // the caller instead of a code-1 body.
            throw new Exception(messageUtil.getMessage("msg.domain.org.list"));
        }
        return res;
    }

    /**
     * For one domain, sets the status on each listed organization's quota row for that domain, and
     * creates a row with zero counts and the requested status when there is none. The audit
     * entries record each organization's guid and the organization's own status field before and
     * after the loop.
     */
    @RequiresPermissions("user:editdomainorgstatus")
    @RequestMapping(value = BASE_PATH + "/orgstatus", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)

    @ApiOperation(value = "批量修改区域组织状态", notes = "", response = ResultResponse.class)
    public BatchDeleteResultResponse editDomainOrgStatus(@Valid @RequestBody EditDomainOrgStatusRequest req,
                                                         BindingResult result,
                                                         HttpServletRequest request) throws Exception {
        BatchDeleteResultResponse res = new BatchDeleteResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:editdomainorgstatus");
        List<Long>error_id = new ArrayList<Long>();
        List<Map<String,Object>>before = new ArrayList<Map<String,Object>>();
        List<Map<String,Object>>after = new ArrayList<Map<String,Object>>();
        try {
            // A validation error returns code 1, with the first error's default message resolved
            // as a message key.
            if (result.hasErrors()) {
                res.setMessage(messageUtil.getMessage(result.getAllErrors().get(0).getDefaultMessage()));
                return res;
            }

            // The target domain is loaded once and reused for every organization; its name and
            // guid also form the audit param.
            Domain d = domainRepository.findOne(req.getDomain());

            for (Long id : req.getIds()) {
                Map<String,Object>t_b = new HashMap<String,Object>();
                Map<String,Object>t_a = new HashMap<String,Object>();
                // Each id is handled independently; ids rejected by the null check are skipped and
                // get no audit entry.
                Organization org1 = organizationRepository.getOne(id);
                if(null == org1) {
                    error_id.add(id);
                    continue;
                }else{
                    t_b.put("[[msg.operationloginterceptor.2.0.dep.guid]]",org1.getGuid());
                    t_b.put("[[msg.operationloginterceptor.2.0.status]]",org1.getStatus());
                    // An organization with no quota rows at all gets one for this domain, with
                    // zero counts and the requested status.
                    if(org1.getOrganizationQuotas() == null || org1.getOrganizationQuotas().size() == 0) {
                        OrganizationQuotas quota = new OrganizationQuotas();
                        quota.setDomain(d);
                        quota.setOrganization(org1);
                        quota.setJobCount(0);
                        quota.setResourceCount(0);
                        quota.setModelCount(0);
                        quota.setStorage(0);
                        quota.setStatus(req.getStatus());
                        quota.setDeleted(0);
                        organizationQuotasRepository.save(quota);
                    }else{
                        // Otherwise, every row pointing at this domain (ids compared as int) gets
                        // the new status. flag stays true only if no row matched, in which case a
                        // new row is added, so the organization ends with at least one row for
                        // this domain carrying the requested status.
                        Boolean flag = true;
                        for(OrganizationQuotas quota : org1.getOrganizationQuotas()) {
                            if(d.getId().intValue() == quota.getDomain().getId().intValue()) {
                                quota.setStatus(req.getStatus());
                                organizationQuotasRepository.save(quota);
                                flag = false;
                            }
                        }
                        if(flag) {
                            OrganizationQuotas quota = new OrganizationQuotas();
                            quota.setDomain(d);
                            quota.setOrganization(org1);
                            quota.setJobCount(0);
                            quota.setResourceCount(0);
                            quota.setModelCount(0);
                            quota.setStorage(0);
                            quota.setStatus(req.getStatus());
                            quota.setDeleted(0);
                            organizationQuotasRepository.save(quota);
                        }
                    }
                }
                // Before and after entries are appended in the same order, so position i in both
                // lists refers to the same organization.
                t_a.put("[[msg.operationloginterceptor.2.0.dep.guid]]", org1.getGuid());
                t_a.put("[[msg.operationloginterceptor.2.0.status]]", org1.getStatus());
                before.add(t_b);
                after.add(t_a);
            }
            request.setAttribute("content","msg.operationloginterceptor.2.0.edit.domain.org.status");
            request.setAttribute("param",d.getName() + "##" + d.getGuid());
            // The list's toString has its outer brackets cut off. "[{a=1}, {b=2}]" becomes "{a=1},
            // {b=2}", and an empty list "[]" becomes an empty string.
            request.setAttribute("content_details_before",before.toString().substring(1,before.toString().length() - 1));
            request.setAttribute("content_details_after",after.toString().substring(1,after.toString().length() - 1));

            res.setCode(0);
            request.setAttribute("result","true");
        } catch (Exception e) {
            LogUtil.exception(logger,e);
            res.setMessage(messageUtil.getMessage("msg.storage.del.error"));
            // Any failure, including an unknown domain id, rethrows so the quota saves made so far
            // are rolled back.
            throw new Exception(messageUtil.getMessage("msg.storage.del.error"));
        }
        return res;
    }


    /**
     * 测试区域配置是否正确
     *
     * @param req
     * @param result
     * @param request
     * @return
     */
    @RequiresPermissions(value = {"user:adddomain" , "user:editdomain"}, logical = Logical.OR)
    @RequestMapping(value = BASE_PATH + "/test", method = RequestMethod.POST)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)

    @ApiOperation(value = "测试区域配置是否正确",notes = "")
    public OperationResponse testDomain(@Valid @RequestBody AddDomainRequest req, BindingResult result,
                                          HttpServletRequest request) throws Exception {
        // Only probes the submitted endpoints through checkReq; nothing is stored or changed.
        OperationResponse res = new OperationResponse();
        res.setCode(1);
        try {

            // A non-empty message names every service whose probe failed and is returned with code
            // 3.
            String msg = checkReq(req.getConfigs());
            if(!StringUtils.isEmpty(msg)){
                res.setCode(3);
                res.setMessage(msg);
                return res;
            }
            res.setCode(0);
            request.setAttribute("result", "true");

        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.domain.test.error"));
            throw new Exception(messageUtil.getMessage("msg.domain.test.error"));
        }
        return res;
    }

    /**
     * 添加区域
     *
     * @param req
     * @param result
     * @param request
     * @return
     */
    @RequiresPermissions(value = "user:adddomain")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.POST)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)

    @ApiOperation(value = "添加区域",notes = "")
    public OperationResponse addDomain(@Valid @RequestBody AddDomainRequest req,BindingResult result,
                                          HttpServletRequest request) throws Exception {
        OperationResponse res = new OperationResponse();
        res.setCode(1);
        // menu names the permission behind this operation for the audit attributes.
        request.setAttribute("menu", "user:adddomain");
        try {
            if (result.hasErrors()) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage(result.getAllErrors().get(0).getDefaultMessage()));
                return res;
            }

            // licenseType defaults to "1". It changes only when the stored SYSTEM_LICENSE value
            // decodes to a non-null array, whose first element is then used.
            String licenseType = "1";
            SystemConfig systemLicense = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");

            // A missing or empty license sets the error message but does not return, so processing
            // continues with the default license type.
            if (null == systemLicense || Strings.isNullOrEmpty(systemLicense.getConfigValue())) {
                res.setCode(1);
                res.setMessage(messageUtil.getMessage("mgs.system.license.error"));
            }
            // Decoding errors are swallowed, including the exception raised when no license row
            // exists, and licenseType stays "1".
            try {
                String[] info = SerialUtils.decodeLicense(systemLicense.getConfigValue());
                if (info != null) {
                    licenseType = info[0];
                }
            } catch (Exception e) {
            }



            // The audit content and param are set before the checks below, so refused requests
            // still carry them.
            request.setAttribute("content","msg.operationloginterceptor.2.0.add.domain");
            request.setAttribute("param",req.getName());
            //校验license是否启用区域管理功能
            if(!"0".equals(licenseType)){
                Long count = domainRepository.count();
                if(null != count && count > 0) {
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.domain.license.notallow"));
                    return res;
                }
            }

            //判断域名称是否已经存在
            Integer count = domainRepository.countByNameAndDeleted(req.getName() , 0);
            if(0 < count) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.domain.name.exist"));
                return res;
            }

            // Every backing service is probed before anything is written, so a failing endpoint
            // blocks creation with code 3.
            String msg = checkReq(req.getConfigs());
            if(!StringUtils.isEmpty(msg)){
                res.setCode(3);
                res.setMessage(msg);
                return res;
            }

            Domain domain = new Domain();
            String username = "";
            // Reading the username is guarded. If the attribute is absent, toString throws,
            // username stays empty and none of the four audit fields in this block is set.
            try {
                username = request.getAttribute("username").toString();
                domain.setUpdater(StringUtils.isEmpty(username) ? null : username);
                domain.setUpdatedAt(new Date());
                domain.setCreatedAt(new Date());
                domain.setCreator(StringUtils.isEmpty(username) ? null : username);
            }catch (Exception e){}
            // A type the string check treats as empty is stored as 0.
            domain.setType(StringUtils.isEmpty(req.getType() + "") ? 0 : req.getType());
            // The guid is a random UUID with its hyphens removed, which gives 32 hex characters.
            domain.setGuid(UUID.randomUUID().toString().replaceAll("-",""));
            domain.setDeleted(0);
            // New domains start enabled, and initOrgQuotaByNewDomain copies this status into its
            // quota rows.
            domain.setStatus(1);
            domain.setName(req.getName());
            // map collects key name to submitted value for the audit record. It keeps each value
            // as sent, before any trailing-slash trim.
            Map<String,String>map = new ConcurrentHashMap<String,String>();
            for(BaseDomainResponse bdr : req.getConfigs()) {
                // Entries whose key_id does not resolve to a key are skipped without error.
                DomainConfigKey configKey = domainConfigKeyRepository.findOne(bdr.getKey_id());
                if(null != configKey) {
                    DomainConfigValue configValue = new DomainConfigValue();
                    configValue.setKey(configKey);
                    // A trailing slash on minio.server.url is dropped before saving; a value
                    // ending in ":9000/" is stored ending in ":9000". checkReq applies the same
                    // trim when probing.
                    if("minio.server.url".equalsIgnoreCase(configKey.getName()) && bdr.getValue().endsWith("/")) {
                        configValue.setValue(bdr.getValue().substring(0,bdr.getValue().length() - 1));
                    }else{
                        configValue.setValue(bdr.getValue());
                    }
                    configValue.setCreatedAt(new Date());
                    configValue.setCreator(StringUtils.isEmpty(username) ? null : username);
                    configValue.setDeleted(0);
                    // Each value is only attached to the domain's collection; no separate
                    // repository save is made for it here.
                    configValue.setDomain(domain);
                    configValue.setUpdatedAt(new Date());
                    configValue.setUpdater(StringUtils.isEmpty(username) ? null : username);
                    map.put(configKey.getName(),bdr.getValue());
                    domain.getDomainConfigValues().add(configValue);
                }
            }
            // saveAndFlush writes the domain now, before the quota rows below reference it and
            // before its id is passed to the factory collection.
            domainRepository.saveAndFlush(domain);

            // For type 0, every non-deleted organization gets a quota row for the new domain with
            // zero counts and status 1.
            if(0 == req.getType()) {
                List<Organization> orgs = organizationRepository.findByDeleted(0);
                for(Organization org1 : orgs) {
                    OrganizationQuotas quota = new OrganizationQuotas();
                    quota.setDomain(domain);
                    quota.setOrganization(org1);
                    quota.setJobCount(0);
                    quota.setResourceCount(0);
                    quota.setModelCount(0);
                    quota.setStorage(0);
                    quota.setStatus(1);
                    quota.setDeleted(0);
                    organizationQuotasRepository.save(quota);
                }
            }

            // Unlike the other audit details, this is stored as a Map rather than a string.
            request.setAttribute("content_details_after",map);

            res.setCode(0);
            request.setAttribute("result", "true");

            // The factories are initialised after the success flags are set but still inside the
            // try, so a failure here rethrows and rolls back the whole creation.
            factoryCollection.initPriceSystemconfig(domain);
            factoryCollection.initDomainFactory(domain.getId());

            // Called directly on this object, so Spring's @Async and @Transactional proxies are
            // not involved: it runs synchronously inside this transaction. Its rows are added
            // alongside any rows created above for a type 0 domain.
            initOrgQuotaByNewDomain(domain);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.domain.add.error"));
            throw new Exception(messageUtil.getMessage("msg.domain.add.error"));
        }
        return res;
    }

    /**
     * 修改区域
     *
     * @param req
     * @param result
     * @param request
     * @return
     */
    @RequiresPermissions(value = "user:editdomain")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.PUT)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)

    @ApiOperation(value = "修改区域",notes = "")
    public OperationResponse editDomain(@Valid @RequestBody EditDomainRequest req,BindingResult result,
                                           HttpServletRequest request) throws Exception {
        OperationResponse res = new OperationResponse();
        res.setCode(1);
        // Unlike addDomain, a validation error here returns code 1, not 3.
        request.setAttribute("menu", "user:editdomain");
        try {
            if (result.hasErrors()) {
                res.setMessage(messageUtil.getMessage(result.getAllErrors().get(0).getDefaultMessage()));
                return res;
            }
            //判定域是否存在
            Domain domain = domainRepository.findOne(req.getId());
            if(null == domain){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.domain.exist.error"));
                return res;
            }

            // The endpoints are probed before any change is made, so a failing probe leaves the
            // domain untouched.
            String msg = checkReq(req.getConfigs());
            if(!StringUtils.isEmpty(msg)){
                res.setCode(3);
                res.setMessage(msg);
                return res;
            }
            request.setAttribute("content","msg.operationloginterceptor.2.0.edit.domain");
            // param has the form name##guid, taken from the domain before its name changes.
            request.setAttribute("param",domain.getName() + "##" + domain.getGuid());
            //判断域名称是否已经存在
            Integer count = domainRepository.countByNameAndIdNotAndDeleted(req.getName(),req.getId(), 0);
            if(0 < count) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.domain.name.exist"));
                return res;
            }
            // before_map captures the name and each stored key-value pair before any change. When
            // two stored values share a key name, the later one overwrites the earlier one.
            Map<String,String>before_map = new ConcurrentHashMap<String,String>();
            before_map.put("[[msg.operationloginterceptor.2.0.name]]",domain.getName());
            for(DomainConfigValue configValue : domain.getDomainConfigValues()) {
                before_map.put(configValue.getKey().getName(), configValue.getValue());
            }
            request.setAttribute("content_details_before",before_map);
            String username = "";
            try {
                username = request.getAttribute("username").toString();
                domain.setUpdater(StringUtils.isEmpty(username) ? null : username);
                domain.setUpdatedAt(new Date());
            }catch (Exception e){}
            // flagType is true when the type is unchanged. Only a type change triggers the
            // organization quota update below.
            Boolean flagType = domain.getType().intValue() == req.getType().intValue();
            domain.setType(StringUtils.isEmpty(req.getType() + "") ? 0 : req.getType());
            domain.setName(req.getName());
            // Request configs are consumed through an iterator. Matched and new entries are
            // removed from req.getConfigs(), so each is applied at most once.
            Iterator<BaseDomainResponse> ci = req.getConfigs().iterator();
            for(DomainConfigValue configValue : domain.getDomainConfigValues()) {
                //先遍历保存新增的数据，然后剔除
                while(ci.hasNext()) {
                    BaseDomainResponse cdcv = ci.next();
                    if(null == cdcv.getId()) {
                        DomainConfigValue newConfigValue = new DomainConfigValue();
                        newConfigValue.setDomain(domain);
                        newConfigValue.setKey(domainConfigKeyRepository.findOne(cdcv.getKey_id()));
                        newConfigValue.setValue(cdcv.getValue());
                        newConfigValue.setDeleted(0);
                        domainConfigValueRepository.save(newConfigValue);
                        ci.remove();
                    }
                    // The null check keeps the comparison from unboxing a missing id for entries
                    // just handled above.
                    if(null != cdcv.getId() && configValue.getId().longValue() == cdcv.getId().longValue()) {
                        // The trailing-slash trim depends on the key name sent in the request
                        // entry, not on the stored key's name.
                        if("minio.server.url".equalsIgnoreCase(cdcv.getKey()) && cdcv.getValue().endsWith("/")) {
                            configValue.setValue(cdcv.getValue().substring(0,cdcv.getValue().length() - 1));
                        }else{
                            configValue.setValue(cdcv.getValue());
                        }
                        configValue.setUpdatedAt(new Date());
                        configValue.setUpdater(StringUtils.isEmpty(username) ? null : username);
                        ci.remove();
                    }
                }
                // The iterator is recreated over the remaining entries, because the inner loop has
                // run it to the end.
                ci = req.getConfigs().iterator();
            }
            // Flushing writes the changed domain together with the config values modified on the
            // managed collection.
            domainRepository.saveAndFlush(domain);
            // On a type change, every non-deleted organization's rows for this domain are reset to
            // status 1 for type 0 or status 0 for type 1, and organizations without such a row get
            // a new one with zero counts. Switching to type 1, for example, sets status 0 for all
            // of them.
            if(!flagType) {
                List<Organization> orgs = organizationRepository.findByDeleted(0);
                for(Organization org1 : orgs) {
                    Boolean flag = true;
                    for (OrganizationQuotas quota : org1.getOrganizationQuotas()) {
                        if (domain.getId().intValue() == quota.getDomain().getId().intValue()) {
                            if (0 == req.getType()) {
                                quota.setStatus(1);
                            } else if (1 == req.getType()) {
                                quota.setStatus(0);
                            }
                            organizationQuotasRepository.save(quota);
                            flag = false;
                        }
                    }
                    if(flag) {
                        OrganizationQuotas quota = new OrganizationQuotas();
                        quota.setDomain(domain);
                        quota.setOrganization(org1);
                        quota.setJobCount(0);
                        quota.setResourceCount(0);
                        quota.setModelCount(0);
                        quota.setStorage(0);
                        quota.setDeleted(0);
                        if (0 == req.getType()) {
                            quota.setStatus(1);
                        } else if (1 == req.getType()) {
                            quota.setStatus(0);
                        }
                        organizationQuotasRepository.save(quota);
                    }
                }
            }
            // after_map is built from the domain's collection after the flush; values created
            // through the repository above appear only if that collection includes them.
            Map<String,String>after_map = new ConcurrentHashMap<String,String>();
            after_map.put("[[msg.operationloginterceptor.2.0.name]]", domain.getName());
            for(DomainConfigValue configValue : domain.getDomainConfigValues()) {
                after_map.put(configValue.getKey().getName(), configValue.getValue());
            }
            request.setAttribute("content_details_after", after_map);

            res.setCode(0);
            request.setAttribute("result", "true");

            //修改地址时更新地址
            factoryCollection.initPriceSystemconfig(domain);
            // Both factory calls come after the flush and inside the try, so an error from either
            // rethrows and rolls back the edit.
            factoryCollection.initDomainFactory(domain.getId());
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.domain.add.error"));
            throw new Exception(messageUtil.getMessage("msg.domain.add.error"));
        }
        return res;
    }

    /**
     * 启动／禁用区域
     *
     * @param id
     * @param request
     * @return
     */
    @RequiresPermissions(value = "user:statusdomain")
    @RequestMapping(value = BASE_PATH + "/{id}" , method = RequestMethod.PATCH)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)

    @ApiOperation(value = "启动/禁用区域", notes = "")
    public OperationResponse statusDomain(@PathVariable(value = "id") Long id, HttpServletRequest request) throws Exception {
        OperationResponse res = new OperationResponse();
        res.setCode(1);
        // Each call toggles the status, so the same request alternately disables and enables a
        // domain.
        request.setAttribute("menu", "user:statusdomain");
        try {
            //判段域是否存在
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.domain.id.empty"));
                return res;
            }
            Domain domain = domainRepository.findOne(id);
            if (null == domain) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.domain.exist.error"));
                return res;
            }
            request.setAttribute("content","msg.operationloginterceptor.2.0.status.domain");
            request.setAttribute("param",domain.getName() + "##" + domain.getGuid());
            String before = "";
            String after = "";
            //判断占用
            if(1 == domain.getStatus()) {
                int count = 0;
                count += jobRepository.countByDomainAndDeleted(domain,0);
                count += resourceRepository.countByDomainAndDeleted(domain,0);
                count += serviceRepository.countByDomainAndDeleted(domain,0);
                count += storageRepository.countByDomainAndDeleted(domain,0);
                if(count > 0) {
                    res.setMessage(messageUtil.getMessage("msg.domain.used.error"));
                    return res;
                }
                // The before and after labels are message keys in double brackets rather than
                // resolved text.
                before = "[[msg.operationloginterceptor.2.0.enable]]";
                after = "[[msg.operationloginterceptor.2.0.disable]]";
                // No save call follows: domain is managed within this transaction, so the new
                // status, updater and time are written on commit.
                domain.setStatus(0);
            }else{
                // Enabling has no precondition.
                before = "[[msg.operationloginterceptor.2.0.disable]]";
                after = "[[msg.operationloginterceptor.2.0.enable]]";
                domain.setStatus(1);
            }
            String username = "";
            try {
                username = request.getAttribute("username").toString();
                domain.setUpdater(StringUtils.isEmpty(username) ? null : username);
                domain.setUpdatedAt(new Date());
            }catch (Exception e){}
            // The before and after details here are plain strings, not maps.
            request.setAttribute("content_details_before",before);
            request.setAttribute("content_details_after",after);
            res.setCode(0);
            request.setAttribute("result", "true");
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.domain.edit.status.error"));
            throw new Exception(messageUtil.getMessage("msg.domain.edit.status.error"));
        }
        return res;
    }

    /**
     * 删除区域
     *
     * @param id
     * @param request
     * @return
     */
    @RequiresPermissions(value = "user:deletedomain")
    @RequestMapping(value = BASE_PATH + "/{id}" , method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)

    @ApiOperation(value = "删除区域",notes = "")
    public OperationResponse delDomain(@PathVariable(value = "id") Long id, HttpServletRequest request) throws Exception {
        OperationResponse res = new OperationResponse();
        res.setCode(1);
        // Like the other write handlers, this one records the permission name as menu for the
        // audit attributes.
        request.setAttribute("menu", "user:deletedomain");
        try {
            //判段域是否存在
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.domain.id.empty"));
                return res;
            }
            Domain domain = domainRepository.findOne(id);
            if (null == domain) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.domain.exist.error"));
                return res;
            }

            // The name and config values are captured before any change so that the audit record
            // shows what was deleted.
            Map<String,String>before_map = new ConcurrentHashMap<String,String>();
            before_map.put("[[msg.operationloginterceptor.2.0.name]]",domain.getName());
            for(DomainConfigValue configValeu : domain.getDomainConfigValues()) {
                before_map.put(configValeu.getKey().getName(), configValeu.getValue());
            }
            request.setAttribute("content_details_before",before_map);
            request.setAttribute("content","msg.operationloginterceptor.2.0.delete.domain");
            request.setAttribute("param",domain.getName() + "##" + domain.getGuid());

            // Per-domain system config rows are named by a prefix plus the domain id; domain 7,
            // for example, has RESOURCE_CONFIG_7. Each row found is deleted by id, and any error
            // in this cleanup is swallowed so it cannot block the delete.
            try {
                SystemConfig r_config = systemConfigRepository.findByConfigName("RESOURCE_CONFIG_" + domain.getId());
                SystemConfig s_config = systemConfigRepository.findByConfigName("STORAGE_CONFIG_" + domain.getId());
                SystemConfig n_config = systemConfigRepository.findByConfigName("NUMBER_OF_NODES_" + domain.getId());
                SystemConfig ra_config = systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + domain.getId());
                if(null != r_config) {
                    systemConfigRepository.delete(r_config.getId());
                }
                if(null != s_config) {
                    systemConfigRepository.delete(s_config.getId());
                }
                if(null != n_config) {
                    systemConfigRepository.delete(n_config.getId());
                }
                if(null != ra_config) {
                    systemConfigRepository.delete(ra_config.getId());
                }
            }catch (Exception e){}


            String username = "";
            try {
                username = request.getAttribute("username").toString();
                domain.setUpdater(StringUtils.isEmpty(username) ? null : username);
                domain.setUpdatedAt(new Date());
            }catch (Exception e){}
            // Deletion is soft: each config value and then the domain are flagged deleted = 1 on
            // managed entities and written at commit. Quota rows are not touched here.
            for(DomainConfigValue dcv : domain.getDomainConfigValues()) {
                dcv.setDeleted(1);
                dcv.setUpdatedAt(new Date());
                dcv.setUpdater(StringUtils.isEmpty(username) ? null : username);
            }
            // Soft-deleted domains drop out of listDomain's filter and out of the name-uniqueness
            // checks.
            domain.setDeleted(1);
            res.setCode(0);
            request.setAttribute("result", "true");
        } catch (Exception e) {
            LogUtil.exception(logger,e);
            res.setMessage(messageUtil.getMessage("msg.domain.del.error"));
            throw new Exception(messageUtil.getMessage("msg.domain.del.error"));
        }
        return res;
    }

    /**
     * Gathers the Harbor, MinIO and Kubernetes settings from the configs and tries one call
     * against each service. Returns the concatenated failure texts, or an empty string when all
     * three calls succeed. Each probe has its own try, so one failure does not stop the others and
     * all failures are reported at once.
     */
    public String checkReq(List<BaseDomainResponse> configs) {
        // Settings that are not supplied stay as empty strings and are passed to the factories
        // unchanged.
        String h_url = "";
        String h_user = "";
        String h_pwd = "";
        String m_url = "";
        String m_ak = "";
        String m_sk = "";
        String k_url = "";
        String k_cad = "";
        String k_ccd = "";
        String k_ckd = "";
        for(BaseDomainResponse config : configs) {
            // Each key_id is looked up; an id with no key leaves configKey null, and the name
            // check then throws to the calling handler. Names compare case-insensitively, unknown
            // keys are ignored, and a repeated key keeps its last value.
            DomainConfigKey configKey = domainConfigKeyRepository.findOne(config.getKey_id());
            if ("harbor.server.url".equalsIgnoreCase(configKey.getName())) {
                h_url = config.getValue();
            } else if ("harbor.server.username".equalsIgnoreCase(configKey.getName())) {
                h_user = config.getValue();
            } else if ("harbor.server.password".equalsIgnoreCase(configKey.getName())) {
                h_pwd = config.getValue();
            } else if ("minio.server.url".equalsIgnoreCase(configKey.getName())) {
                // The MinIO URL is trimmed the same way it is stored, so "…:9000/" is probed as
                // "…:9000".
                if(config.getValue().endsWith("/")) {
                    m_url = config.getValue().substring(0,config.getValue().length() - 1);
                }else{
                    m_url = config.getValue();
                }
            } else if ("minio.server.accesskey".equalsIgnoreCase(configKey.getName())) {
                m_ak = config.getValue();
            } else if ("minio.server.secretkey".equalsIgnoreCase(configKey.getName())) {
                m_sk = config.getValue();
            } else if ("k8s.server.url".equalsIgnoreCase(configKey.getName())) {
                k_url = config.getValue();
            } else if ("k8s.server.cad".equalsIgnoreCase(configKey.getName())) {
                k_cad = config.getValue();
            } else if ("k8s.server.ccd".equalsIgnoreCase(configKey.getName())) {
                k_ccd = config.getValue();
            } else if ("k8s.server.ckd".equalsIgnoreCase(configKey.getName())) {
                k_ckd = config.getValue();
            }
        }
        String msg = "";
        try{
            HarborFactory harborFactory = new HarborFactory();
            // Harbor passes when the current-user call succeeds with the given URL, username and
            // password.
            ProductsApi api = harborFactory.checkHarborApi(h_url,h_user,h_pwd);
            api.usersCurrentGet();
        }catch (Exception e){
            // Each failure appends the service name, the resolved fail text, the related key names
            // in angle brackets and a space. With only MinIO failing, the result is "Minio " plus
            // that text plus "<minio.server.url,minio.server.accesskey,minio.server.secretkey> ".
            msg += "Harbor " + messageUtil.getMessage("msg.domain.test.fail") + "<harbor.server.url,harbor.server.username,harbor.server.password> ";
        }

        try{
            MinioFactory minioFactory = new MinioFactory(m_url,m_ak,m_sk);
            // MinIO passes when listing buckets succeeds with the given URL and keys.
            minioFactory.getClient().listBuckets();
        }catch (Exception e){
            msg += "Minio " + messageUtil.getMessage("msg.domain.test.fail") + "<minio.server.url,minio.server.accesskey,minio.server.secretkey> ";
        }

        try{
            K8sFactory k8sFactory = new K8sFactory(k_url,k_cad,k_ccd,k_ckd);
            // Kubernetes passes when listing namespaces succeeds; all ten optional arguments are
            // passed as null.
            k8sFactory.coreV1Api.listNamespace(null,null,null,null,null,null,null,null,null,null).getItems();
        }catch (Exception e){
            msg += "Kubernetes " + messageUtil.getMessage("msg.domain.test.fail") + "<k8s.server.url,k8s.server.cad,k8s.server.ccd,k8s.server.ckd> ";
        }
        // Callers treat any non-empty result as failure and return it as the message with code 3.
        return msg;
    }

    /**
     * v3.5
     * 编辑域的外网地址
     */
    @RequiresPermissions(value = "user:editdomain")
    @RequestMapping(value = BASE_PATH + "/platformIp" , method = RequestMethod.PUT)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)
    @ApiOperation(value = "修改区域外网地址",notes = "v3.5新增接口")
    public OperationResponse editDomainPlatformIp(@Valid @RequestBody EditDomainPlatformIpRequest req,
                                                  BindingResult result,
                                                  HttpServletRequest request) throws Exception {
        OperationResponse res = new OperationResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:editdomain");
        try {
            if (result.hasErrors()) {
                res.setMessage(messageUtil.getMessage(result.getAllErrors().get(0).getDefaultMessage()));
                return res;
            }
            //判定域是否存在
            Domain domain = domainRepository.findOne(req.getId());
            if(null == domain){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.domain.exist.error"));
                return res;
            }
            request.setAttribute("content","msg.operationloginterceptor.2.0.edit.domain");
            request.setAttribute("param",domain.getName() + "##" + domain.getGuid());
            Map<String,String>before_map = new ConcurrentHashMap<String,String>();
            // before records the address FactoryCollection currently holds for this domain, which
            // may differ from the stored config value.
            before_map.put("[[msg.operationloginterceptor.2.0.ip]]", FactoryCollection.serviceAddr(req.getId()));
            request.setAttribute("content_details_before",before_map);
            try {
                MinioFactory minioFactory = new MinioFactory("http://" + req.getIp() + ":9000",FactoryCollection.minioAccessKey(req.getId()),FactoryCollection.minioSecretKey(req.getId()));
                minioFactory.getClient().setTimeout(1000,1000,1000);
                minioFactory.getClient().listBuckets();
            } catch (Exception e) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.domain.edit.fail"));
                return res;
            }


            // Both values must exist. If the domain lacks an ai.service.address or a
            // minio.server.url value (names matched case-sensitively), get() throws, and the
            // request rethrows with the add-error message.
            DomainConfigValue ipConfigValue = domain.getDomainConfigValues().stream()
                    .filter(configValue->"ai.service.address".equals(configValue.getKey().getName()))
                    .findAny()
                    .get();
            DomainConfigValue minioConfigValue = domain.getDomainConfigValues().stream()
                    .filter(configValue->"minio.server.url".equals(configValue.getKey().getName()))
                    .findAny()
                    .get();
            ipConfigValue.setValue(req.getIp());
            minioConfigValue.setValue("http://" + req.getIp() + ":9000");

            Map<String,String>after_map = new ConcurrentHashMap<String,String>();
            after_map.put("[[msg.operationloginterceptor.2.0.ip]]", req.getIp());
            request.setAttribute("content_details_after",after_map);
            request.setAttribute("result", "true");
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.domain.add.error"));
            throw new Exception(messageUtil.getMessage("msg.domain.add.error"));
        }
        // Code 0 is set only when the try completes; early returns keep code 1 or 3.
        res.setCode(0);
        return res;
    }

    /**
     * For each non-deleted organization, adds a quota row for the domain, then one department
     * quota row per department of each of its org configs. The quota status copies the domain's
     * current status.
     */
    @Async
    @Transactional
    public void initOrgQuotaByNewDomain(Domain domain) throws ApiException{
        List<Organization> orgs = organizationRepository.findByDeleted(0);
        for(Organization org :orgs){
            OrganizationQuotas orgQuota = new OrganizationQuotas();
            // Counts and times are set to -1, storage to 100 and Harbor storage to 50, in both the
            // organization and the department rows.
            orgQuota.setResourceCount(-1);
            orgQuota.setJobCount(-1);
            orgQuota.setModelCount(-1);
            orgQuota.setStorage(100);
            orgQuota.setHarborStorage(50);
            orgQuota.setCreatedAt(new Date());
            orgQuota.setDeleted(0);
            orgQuota.setDomain(domain);
            orgQuota.setStatus(domain.getStatus());
            orgQuota.setGuid(UUID.randomUUID().toString().replaceAll("-",""));
            orgQuota.setOrganization(org);
            orgQuota.setUpdatedAt(new Date());

            organizationQuotasRepository.save(orgQuota);

            // Rows are created per department entry, so a department listed under two configs gets
            // two rows.
            for(OrgConfig orgConfig: org.getOrgConfigs()){
                for(OrgConfigDepartment dep : orgConfig.getDepartment()){
                    DepQuotas depQuotas = new DepQuotas();
                    depQuotas.setStorage(100);
                    depQuotas.setHarborStorage(50);
                    depQuotas.setUserStorage(-1);
                    depQuotas.setOrganization(org);
                    depQuotas.setDepartment(dep);
                    depQuotas.setDomain(domain);
                    depQuotas.setResourceCount(-1);
                    depQuotas.setJobCount(-1);
                    depQuotas.setModelCount(-1);
                    depQuotas.setResourceTime(-1.0);
                    depQuotas.setJobTime(-1.0);
                    depQuotas.setModelTime(-1.0);
                    depQuotas.setAutomlCount(-1);
                    depQuotas.setAutomlTime(-1.0);

                    depQuotasRepository.save(depQuotas);
                }
            }
        }
    }
    
    /**
     * @description  
     *  删除区域时进行密码验证
     */
    @RequiresPermissions(value = "user:selectdomain")
    @RequestMapping(value = BASE_PATH + "/check/password" , method = RequestMethod.POST)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)
    @ApiOperation(value = "删除区域时验证密码正确性",notes = "3.6新增")
    public ResultResponse checkPassword(@RequestBody MgrUserLoginRequest req, HttpServletRequest request){
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        try{
            // Code stays 1, with no message, for an unknown user or for a password whose MD5
            // digest differs from the stored pwd. Code 0 means the username and password match.
            MgrUser mgrUser = mgrUserRepository.findByName(req.getUsername());
            if (mgrUser == null || !mgrUser.getPwd().equals(Md5.MD5(req.getPassword()))) {
                return res;
            }
            res.setCode(0);
        }catch (Exception e){
            LogUtil.exception(logger , e);
            res.setMessage(messageUtil.getMessage("msg.domain.base.error"));
        }
        return res;
    }
}
