/*
 * Serves the REST endpoints for pricing inside a customer domain. It covers GPU price items (Price
 * rows) and price packages (PricePackage rows), where a package bundles an optional GPU item with
 * CPU, memory and hourly, monthly and yearly costs, plus the organizations and departments it is
 * offered to. Handlers that need a domain read it from the "domain" request attribute and fall
 * back to -1. They answer code 0 for success, usually 3 for a rejected input or missing record,
 * and 1 when an unexpected error was caught. Writing handlers change entities loaded in the
 * current transaction, record audit details as request attributes, and keep organization links in
 * step through saveOrgPack, delOrgPack and delDepPack.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AnnotationRepository;
import com.lannetra.server.dao.JobVersionRepository;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.OrgConfigDepPackageRepository;
import com.lannetra.server.dao.OrganizationRepository;
import com.lannetra.server.dao.PricePackageRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceDeployRecordRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.entity.Annotation;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.OrgConfig;
import com.lannetra.server.entity.OrgConfigDepPackage;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.Price;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.Service;
import com.lannetra.server.entity.ServiceDeployRecord;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.request.CreateGpuTypeRequest;
import com.lannetra.server.model.request.CreatePricePackageRequest;
import com.lannetra.server.model.request.EditPricePackageRequest;
import com.lannetra.server.model.request.ModPricePackageRequest;
import com.lannetra.server.model.response.BaseResultListResponse;
import com.lannetra.server.model.response.GetGpuPackShareCountResponse;
import com.lannetra.server.model.response.GetPricePackageResponse;
import com.lannetra.server.model.response.ListGpuPriceResponse;
import com.lannetra.server.model.response.ListPricePackageResourceResponse;
import com.lannetra.server.model.response.ListPricePackageResponse;
import com.lannetra.server.model.response.OperationResponse;
import com.lannetra.server.model.response.ResultListPackResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultMapListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;

import io.kubernetes.client.openapi.models.V1Node;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(description = "财务管理-套餐管理接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class PricePackageController extends BaseController {

    private static final Logger logger = Logger.getLogger(PricePackageController.class);

    /**
     * The request mappings below write the same path prefix out literally and do not refer to this
     * constant.
     */
    public static final String BASE_PATH = "/v1.1/mgr/pricepackage";

    @Autowired
    private PricePackageRepository pricePackageRepository;

    @Autowired
    private PriceRepository priceRepository;

    @Autowired
    private ResourceRepository resourceRepository;

    @Autowired
    private JobVersionRepository jobVersionRepository;

    @Autowired
    private ServiceRepository serviceRepository;

    @Autowired
    private OrganizationRepository organizationRepository;

    /**
     * Holds the OrgConfigDepPackage rows that link one department to one package; saveOrgPack
     * creates them and delDepPack deletes them.
     */
    @Autowired
    private OrgConfigDepPackageRepository orgConfigDepPackageRepository;

    /**
     * Used only by newGpuType, to count the engine entries of a GPU type within a domain.
     */
    @Autowired
    private K8sEngineRepository k8sEngineRepository;

    @Autowired
    private AnnotationRepository annotationRepository;

    /**
     * Resolves msg.* keys into the user-facing text placed in response messages.
     */
    @Autowired
    private MessageUtil messageUtil;

    /**
     * Counts package use for type 3 packages by deploy record, in the listing, delete and status
     * checks.
     */
    @Autowired
    private ServiceDeployRecordRepository serviceDeployRecordRepository;

    /**
     * 参数说明：
     * response:见ListGpuPriceResponse;
     * domain:客户
     */
    @RequiresPermissions("user:selectpricepackage")
    @RequestMapping(value = "/v1.1/mgr/pricepackage/prices", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "定价列表", notes = "")
    public ResultMapListResponse<ListGpuPriceResponse> listGpuPrice(HttpServletRequest request) {

        // Builds one ListGpuPriceResponse per non-deleted Price of the domain and marks which GPU
        // modes the cluster nodes offer for it. A missing attribute makes toString throw on null,
        // and non-numeric text makes valueOf throw. Either way the empty catch leaves domain at
        // -1, so the price query and the Kubernetes factory lookup then run for domain id -1.
        Domain d = new Domain();
        int domain = -1;
        try {
            domain = Integer.valueOf(request.getAttribute("domain").toString());

        } catch (Exception e) {

        }
        d.setId(Long.valueOf(domain + ""));

        ResultMapListResponse<ListGpuPriceResponse> res = new ResultMapListResponse<>();
        res.setCode(1);
        try {
            K8sFactory k8s = FactoryCollection.k8sFactory(d.getId());
            // Lists every node of the domain's cluster; the ten nulls leave all optional
            // selectors, limits and paging unset. The node list is fetched once and scanned again
            // for each price, so the work grows with prices times nodes. If the cluster call
            // fails, the catch returns code 1 with the price-list error message.
            List<V1Node> nodes = k8s.coreV1Api.listNode(null, null, null, null, null, null, null, null, null, null).getItems();

            List<Price> list = priceRepository.findByDomainAndDeleted(d, 0);
            for (Price p : list) {
                ListGpuPriceResponse dto = new ListGpuPriceResponse();
                dto.setGuid(p.getGuid());
                dto.setId(p.getId());
                dto.setName(p.getChargeItem());
                dto.setPrice(p.getPrice());
                dto.setType(p.getType());

                for (V1Node node : nodes) {
                    Map<String, String> labels = node.getMetadata().getLabels();

                    // A node matches a price when any of its label values equals the charge item
                    // name, whichever key holds that value. The gpushare label then picks the
                    // mode: "true" shared, "false" exclusive, "vgpu" virtual GPU. Other values or
                    // no gpushare label set nothing. Flags are only ever set to 1 and never
                    // cleared, so one matching node per mode is enough; for example, one node
                    // labelled true and another labelled false give the item both the shared and
                    // the exclusive flag.
                    if (labels.containsValue(p.getChargeItem())) {
                        if (labels.get("gpushare") != null && labels.get("gpushare").equals("true")) {
                            dto.setIsExistShareResource(1);
                        }
                        if (labels.get("gpushare") != null && labels.get("gpushare").equals("false")) {
                            dto.setIsExistExclusiveResource(1);
                        }
                        if (labels.get("gpushare") != null && labels.get("gpushare").equals("vgpu")) {
                            dto.setIsExistVgpuResource(1);
                        }
                    }

                }

                // isDelete and shareSlice are copied from the stored Price, not derived from the
                // node scan.
                dto.setIsDelete(p.getIsDelete());
                dto.setShareSlice(p.getShareSlice());
                res.getList().add(dto);
            }
            List<Organization> orgs = organizationRepository.findByDeleted(0);
            // Every organization returned by findByDeleted(0) becomes an id-to-name entry for the
            // client. The code is set to 0 only after this step, so a failure here still ends as
            // code 1.
            Map<Long, String> orgMap = orgs.stream().collect(Collectors.toMap(Organization::getId, Organization::getName));
            res.setOrgs(orgMap);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.pricepackage.pricelist.error"));
            return res;
        }
    }

    /**
     * v3.3 新增逻辑
     * 创建gpu规格
     * dto:见CreateGpuTypeRequest;
     * domain:客户
     */
    @RequiresPermissions("user:addpricepackage")
    @RequestMapping(value = "/v1.1/mgr/pricepackage/gpuType", method = RequestMethod.POST)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "创建Gpu型号", notes = "v3.3新增")
    public OperationResponse newGpuType(@RequestBody CreateGpuTypeRequest dto, HttpServletRequest request) throws Exception {
        // Creates a GPU Price item with zero price and default units. No catch surrounds this
        // method, so an exception thrown after the save also rolls back the inserted row.
        OperationResponse res = new OperationResponse();
        res.setCode(1);

        Domain d = new Domain();
        int domain = -1;
        try {
            domain = Integer.valueOf(request.getAttribute("domain").toString());

        } catch (Exception e) {

        }
        d.setId(Long.valueOf(domain + ""));

        // Audit attributes: the menu permission key, the message key for the action, and the new
        // name as its parameter.
        request.setAttribute("menu", "user:addpricepackagegputype");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.add.pricepackage.gpuType");
        request.setAttribute("param", dto.getName());

        // Uniqueness is checked only among non-deleted items of this domain. A name that belongs
        // only to soft-deleted items can therefore be created again, while a live duplicate
        // returns code 3.
        Price price = priceRepository.findByDomainAndChargeItemAndDeleted(d, dto.getName(), 0);

        if (price != null) {
            res.setCode(3);
            res.setMessage(messageUtil.getMessage("msg.pricepackage.gputype.exist"));
            return res;
        }

        price = new Price();

        // The guid is a random UUID with its hyphens removed, leaving 32 hexadecimal characters.
        price.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
        price.setChargeItem(dto.getName());
        price.setFreeQuantity(0.0);
        price.setPrice(0.0);
        price.setPriceUnit("元");
        price.setQuantity(1);
        price.setQuantityUnit("个");
        // Type 1 is the GPU type, as the unit mapping below shows. The item starts with one piece
        // per unit, no free quantity, a share slice of 4, and deleted 0.
        price.setUnit(2);
        price.setType(1);
        price.setDeleted(0);
        price.setDomain(d);
        price.setShareSlice(4);
        // If the domain already has at least one engine entry for this GPU type, isDelete and the
        // resource flags start at 1; otherwise they start at 0. For example, a count of 2 sets all
        // of them to 1.
        Long count = k8sEngineRepository.countByGpuTypeAndDomain(dto.getName(), d);
        if (count <= 0) {
            price.setIsDelete(0);
            price.setIsExistShareResource(0);
            price.setIsExistShareResource(0);
            price.setIsExistVgpuResource(0);
        } else {
            price.setIsDelete(1);
            price.setIsExistShareResource(1);
            price.setIsExistShareResource(1);
            price.setIsExistVgpuResource(1);
        }
        // Creation and update times are both set to the current time just before the insert.
        price.setCreatedAt(new Date());
        price.setUpdatedAt(new Date());

        priceRepository.save(price);

        // Picks the message key for the unit shown in the audit text: type 1 gpu, 2 cpu, 3 memory,
        // 4 storage, and cpu for any other value. Here the type was set to 1 above, so the gpu key
        // is always chosen.
        String unit = "[[msg.operationloginterceptor.2.0.unit.cpu]]";
        if (price.getType() == 1) {
            unit = "[[msg.operationloginterceptor.2.0.unit.gpu]]";
        } else if (price.getType() == 2) {
            unit = "[[msg.operationloginterceptor.2.0.unit.cpu]]";
        } else if (price.getType() == 3) {
            unit = "[[msg.operationloginterceptor.2.0.unit.memory]]";
        } else if (price.getType() == 4) {
            unit = "[[msg.operationloginterceptor.2.0.unit.storage]]";
        }
        StringBuffer content_details_after = new StringBuffer();
        // Audit "after" text: the entity's field map rendered as key=value text with its braces
        // stripped, followed by the unit key. The trailing %n is appended as two literal
        // characters; StringBuffer.append does not turn it into a newline.
        content_details_after.append(OperatorBaseUtil.changeValueToMap(price).toString().replaceAll("\\{", "").replaceAll("\\}", "") + unit + "%n");


        request.setAttribute("content_details_after", content_details_after);
        request.setAttribute("result", "true");

        res.setCode(0);
        return res;
    }

    /**
     * v3.3 新增逻辑
     * 删除gpu类型
     * id:gpu的id;
     */

    @RequiresPermissions("user:deletepricepackage")
    @RequestMapping(value = "/v1.1/mgr/pricepackage/gpuType/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除GPU型号", notes = "v3.3新增")
    public OperationResponse delGpuType(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
        // Soft-deletes a GPU Price by setting deleted to 1; the row stays and packages that refer
        // to it are not consulted. findOne returns an entity managed by this transaction, so the
        // changed fields are written at commit without an explicit save.
        OperationResponse res = new OperationResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:deletepricepackagegputype");


        // A null id and an unknown id both return code 3 with the same not-exist message.
        if (id == null) {
            res.setCode(3);
            res.setMessage(messageUtil.getMessage("msg.pricepackage.gputype.notexist"));
            return res;
        }
        Price price = priceRepository.findOne(id);
        if (price == null) {
            res.setCode(3);
            res.setMessage(messageUtil.getMessage("msg.pricepackage.gputype.notexist"));
            return res;
        }

        request.setAttribute("content", "msg.operationloginterceptor.2.0.delete.pricepackage.gpuType");
        // The audit parameter joins the charge item and guid with "##", for example
        // "itemA##<guid>".
        request.setAttribute("param", price.getChargeItem() + "##" + price.getGuid());
        request.setAttribute("name", price.getChargeItem());

        price.setUpdatedAt(new Date());
        try {
            // A missing username attribute makes toString throw; the catch logs it and leaves the
            // updater unchanged. updatedAt was already set just above, so it changes either way.
            String username = request.getAttribute("username").toString();

            price.setUpdater(StringUtils.isEmpty(username) ? null : username);
            price.setUpdatedAt(new Date());

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        price.setDeleted(1);
        // Success is set before the audit text is built, since the remaining steps only fill
        // request attributes.
        res.setCode(0);

        // Same unit mapping as in newGpuType, but driven by the stored type, so items of types 2
        // to 4 get their own unit key.
        String unit = "[[msg.operationloginterceptor.2.0.unit.cpu]]";
        if (price.getType() == 1) {
            unit = "[[msg.operationloginterceptor.2.0.unit.gpu]]";
        } else if (price.getType() == 2) {
            unit = "[[msg.operationloginterceptor.2.0.unit.cpu]]";
        } else if (price.getType() == 3) {
            unit = "[[msg.operationloginterceptor.2.0.unit.memory]]";
        } else if (price.getType() == 4) {
            unit = "[[msg.operationloginterceptor.2.0.unit.storage]]";
        }
        StringBuffer content_details_before = new StringBuffer();
        // The "before" snapshot is taken after deleted was set to 1, so the logged field map
        // already shows the item as deleted.
        content_details_before.append(OperatorBaseUtil.changeValueToMap(price).toString().replaceAll("\\{", "").replaceAll("\\}", "") + unit + "%n");

        request.setAttribute("content_details_before", content_details_before);
        request.setAttribute("result", "true");
        return res;
    }

    /**
     * 参数说明：
     * response:见ListPricePackageResponse;
     * domain:客户
     */
    @RequiresPermissions("user:selectpricepackage")
    @RequestMapping(value = "/v1.1/mgr/pricepackage", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "套餐列表", notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "search", value = "搜索项 套餐名/价格", required = false, dataType = "String"),
            @ApiImplicitParam(name = "packagetype", value = "套餐种类(1表示开发环境，２表示模型训练，３表示训练模型)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "dateType", value = "0表示时间升序，１表示时间降序", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "type", value = "类型名", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "status", value = "状态", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "autotype", value = "审核状态", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })

    public ResultListPackResponse<ListPricePackageResponse> listPricePackage(

            @RequestParam(required = false) String search,
            @RequestParam(required = false) Integer packagetype,
            @RequestParam(required = false) Integer dateType,
            @RequestParam(required = false) Integer type,
            @RequestParam(required = false) Integer status,
            @RequestParam(required = false) Integer autotype,
            @RequestParam(required = true, defaultValue = "1") Integer currentPage,
            @RequestParam(required = false, defaultValue = "10") Integer pagesize,
            HttpServletRequest request
    ) {
        // Lists the domain's non-deleted packages one page at a time with optional filters, and
        // turns each into display text, usage counts and organizations. orgCount is the number of
        // non-deleted organizations and is set before the try, so it is present even in a failure
        // response.
        ResultListPackResponse<ListPricePackageResponse> res = new ResultListPackResponse<>();
        res.setOrgCount(organizationRepository.countByDeleted(0));
        res.setCode(1);
        try {
            // Default order is newest first. dateType 0 gives oldest first and 1 newest first; any
            // other value keeps the default.
            Sort sort = Sort.by(Sort.Direction.DESC, "createdAt");
            if (null != dateType && 0 == dateType) {
                sort = Sort.by(Sort.Direction.ASC, "createdAt");
            } else if (null != dateType && 1 == dateType) {
                sort = Sort.by(Sort.Direction.DESC, "createdAt");
            }
            // currentPage is 1-based for clients while PageRequest is 0-based, so page 1 becomes
            // index 0, and values below 1 are raised to 1. A pagesize below 1 makes PageRequest.of
            // throw IllegalArgumentException, which the catch turns into code 1.
            if (currentPage < 1) currentPage = 1;
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);

            // findAll with a Pageable applies this specification to both the page query and the
            // count query. The predicates are installed with query.where and toPredicate returns
            // null, which leaves that where clause as the filter in both.
            Specification<PricePackage> spec = new Specification<PricePackage>() {
                @Override
                public Predicate toPredicate(Root<PricePackage> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<>();
                    Path<Integer> statusPath = root.get("status");
                    lstPredicates.add(cb.equal(root.get("deleted"), 0));

                    // The domain is read from the captured request each time the query is built,
                    // with the same -1 fallback when the attribute is missing or not numeric.
                    int domain = -1;
                    try {
                        domain = Integer.valueOf(request.getAttribute("domain").toString());

                    } catch (Exception e) {

                    }
                    lstPredicates.add(cb.equal(root.get("domain").get("id"), Integer.valueOf(domain)));


                    if (!StringUtils.isEmpty(search)) {

                        // Numeric search text also matches the cost, monthly cost and yearly cost
                        // columns cast to strings. For example, "12" matches a cost whose text
                        // contains 12, such as 112.0; any other text matches only the name. Both
                        // branches trim the text and wrap it in % for a substring LIKE.
                        if (StringUtils.isDouble(search)) {
                            lstPredicates.add(cb.or(
                                    cb.like(root.get("name"), "%" + search.trim() + "%"),
                                    cb.like(root.get("cost").as(String.class), "%" + search.trim() + "%"),
                                    cb.like(root.get("monthCost").as(String.class), "%" + search.trim() + "%"),
                                    cb.like(root.get("yearCost").as(String.class), "%" + search.trim() + "%"))
                            );
                        } else {
                            lstPredicates.add(cb.or(
                                    cb.like(root.get("name"), "%" + search.trim() + "%"))
                            );
                        }

                    }


                    // The Integer is turned into text so the project's StringUtils.isEmpty can
                    // judge it. When the filter applies, type 0 keeps packages whose gpuNum is
                    // null, and any other value keeps packages that have a gpuNum.
                    if (!StringUtils.isEmpty(type + "")) {
                        if (0 == type) {
                            lstPredicates.add(cb.isNull(root.get("gpuNum")));
                        } else {
                            lstPredicates.add(cb.isNotNull(root.get("gpuNum")));
                        }
                    }
                    if (!StringUtils.isEmpty(packagetype + "")) {
                        // A package type filter also admits packages whose type is "0", so type 0
                        // packages appear under every package type. For example, packagetype 2
                        // lists types 2 and 0.
                        lstPredicates.add(cb.or(cb.equal(root.get("type"), packagetype), cb.equal(root.get("type"), "0")));
                    }
                    if (!StringUtils.isEmpty(autotype + "")) {
                        // autoCheck must equal autotype exactly; the trailing comment gives 1 as
                        // disabled and 0 as enabled.
                        lstPredicates.add(cb.equal(root.get("autoCheck"), autotype));
                    } // 1 disbale 0 enable
                    // With no status given, packages with status 2 are hidden. A status of 0 or 1
                    // selects exactly that status. Any other value adds no status predicate at
                    // all, so status=2 lists packages of every status, including 2.
                    if (status != null) {
                        if (status == 0 || status == 1) {
                            lstPredicates.add(cb.equal(statusPath, status));
                        }
                    } else {
                        lstPredicates.add(cb.notEqual(statusPath, 2));
                    }

                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));

                    return null;
                }
            };

            Page<PricePackage> pricePackageList = pricePackageRepository.findAll(spec, pageable);
            List<ListPricePackageResponse> list = new ArrayList<>();
            if (pricePackageList != null) {
                // Each package of the requested page is mapped into a ListPricePackageResponse;
                // the entity itself is not modified.
                for (PricePackage pricePackage : pricePackageList) {
                    ListPricePackageResponse dto = new ListPricePackageResponse();
                    dto.setGuid(pricePackage.getGuid());
                    dto.setId(pricePackage.getId());
                    dto.setName(pricePackage.getName());
                    dto.setStatus(pricePackage.getStatus());
                    dto.setCreatedAt(pricePackage.getCreatedAt());
                    // A null isAllOrg is reported as false.
                    dto.setIsAllOrg(pricePackage.getIsAllOrg() == null ? false : pricePackage.getIsAllOrg());


                    // The GPU reference is tested through its string form with the project's
                    // StringUtils.isEmpty. When that counts as empty, the package is shown as type
                    // 2 with the x86 label; otherwise it is type 1 with the msg.pricepackage.yigou
                    // label.
                    if (StringUtils.isEmpty(pricePackage.getGpu() + "")) {
                        dto.setType(2);
                        dto.setTypeValue(messageUtil.getMessage("msg.pricepackage.x86"));
                    } else {
                        dto.setType(1);
                        dto.setTypeValue(messageUtil.getMessage("msg.pricepackage.yigou"));
                    }
                    // Status labels: 0 down, 1 up, 2 disable. Any other status leaves statusValue
                    // unset.
                    if (0 == pricePackage.getStatus()) {
                        dto.setStatusValue(messageUtil.getMessage("msg.pricepackage.status.down"));
                    } else if (1 == pricePackage.getStatus()) {
                        dto.setStatusValue(messageUtil.getMessage("msg.pricepackage.status.up"));
                    }
                    if (2 == pricePackage.getStatus()) {
                        dto.setStatusValue(messageUtil.getMessage("msg.pricepackage.status.disable"));
                    }
                    dto.setCheck(pricePackage.getAutoCheck());
                    // Check labels: autoCheck 0 uses the msg.pricepackage.autocheck text and 1 the
                    // disable text; other values leave checkValue unset.
                    if (0 == pricePackage.getAutoCheck()) {
                        dto.setCheckValue(messageUtil.getMessage("msg.pricepackage.autocheck"));
                    } else if (1 == pricePackage.getAutoCheck()) {
                        dto.setCheckValue(messageUtil.getMessage("msg.pricepackage.autocheck.disable"));
                    }

                    // The config text lists GPU, CPU and memory. For example, GPU item "G" with
                    // gpuNum 2, cpuNum 8 and memoryNum 32 gives "GPU:G*2" plus the kuai label and
                    // a comma, then the CPU label with ":8", the he label and a comma, then the
                    // memory label with ":32GB". The GPU part appears only when gpuNum is above 0.
                    String config = "";
                    if (!StringUtils.isEmpty(pricePackage.getGpu() + "")) {
                        if (pricePackage.getGpuNum() != null && pricePackage.getGpuNum() > 0) {

                            config += ("GPU:" + pricePackage.getGpu().getChargeItem() + "*" + pricePackage.getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",");
                        }
                    }

                    if (pricePackage.getCpuNum() != null || pricePackage.getCpuNum() > 0) {
                        config += (messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + pricePackage.getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",");
                    }
                    if (pricePackage.getMemoryNum() != null || pricePackage.getMemoryNum() > 0) {
                        config += (messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + pricePackage.getMemoryNum() + "GB");
                    }

                    dto.setConfig(config);
                    dto.setPackSlice(pricePackage.getSlice());
                    // Costs are formatted with four decimals and followed by their unit label, for
                    // example 1.5 becomes "1.5000". "0.0000" is used when the cost's text form
                    // counts as empty. A new DecimalFormat is built per value because
                    // DecimalFormat is not thread-safe.
                    dto.setPrice((StringUtils.isEmpty(pricePackage.getCost() + "") ? "0.0000" : new DecimalFormat("0.0000").format(pricePackage.getCost()) + "") + messageUtil.getMessage("msg.pricepackage.cost"));
                    dto.setMonthprice((StringUtils.isEmpty(pricePackage.getMonthCost() + "") ? "0.0000" : new DecimalFormat("0.0000").format(pricePackage.getMonthCost()) + "") + messageUtil.getMessage("msg.pricepackage.month.cost"));
                    dto.setYearprice((StringUtils.isEmpty(pricePackage.getYearCost() + "") ? "0.0000" : new DecimalFormat("0.0000").format(pricePackage.getYearCost()) + "") + messageUtil.getMessage("msg.pricepackage.year.cost"));

                    // A slice above 1 marks a shared package, shown as the slice number followed
                    // by the msg.org.share.package.error text; for example, slice 4 gives "4" plus
                    // that text.
                    if (pricePackage.getSlice() != null && pricePackage.getSlice() > 1) {
                        dto.setSharePackage(pricePackage.getSlice() + messageUtil.getMessage("msg.org.share.package.error"));
                    }
                    // The usage count adds live resources, job versions and service deploy records
                    // that point at this package, whatever the package type. For example, 2
                    // resources, 0 jobs and 1 deploy record give 3.
                    Integer countResource = resourceRepository.countByPackAndDeleted(pricePackage, 0);
                    Integer countJobVersion = jobVersionRepository.countByPackAndDeleted(pricePackage, 0);
                    Integer countServiceDeploy = serviceDeployRecordRepository.countByPackAndDeleted(pricePackage, 0);
                    dto.setCountResource(countResource + countJobVersion + countServiceDeploy);

                    // Organizations come from the collection that matches the package type: 1
                    // resource, 2 job, 3 model, 4 annotation. Any other type gives an empty map.
                    // When the same organization id appears twice, the merge function keeps the
                    // first name instead of throwing.
                    Map<Long, String> map = new HashMap<>();
                    if (pricePackage.getType() == 1) {
                        map = pricePackage.getResourceOrg().stream().collect(Collectors.toMap(Organization::getId, Organization::getName, (entity1, entity2) -> entity1));
                    } else if (pricePackage.getType() == 2) {
                        map = pricePackage.getJobOrg().stream().collect(Collectors.toMap(Organization::getId, Organization::getName, (entity1, entity2) -> entity1));
                    } else if (pricePackage.getType() == 3) {
                        map = pricePackage.getModelOrg().stream().collect(Collectors.toMap(Organization::getId, Organization::getName, (entity1, entity2) -> entity1));
                    } else if (pricePackage.getType() == 4) {
                        map = pricePackage.getAnnotationOrg().stream().collect(Collectors.toMap(Organization::getId, Organization::getName, (entity1, entity2) -> entity1));
                    }

                    dto.setOrgs(map);
                    list.add(dto);
                }
            }

            res.setList(list);
            // The page number echoes the possibly raised currentPage, size holds the total page
            // count and total holds the element count. For example, 23 packages with pagesize 10
            // give size 3 and total 23.
            res.setPage(currentPage);
            res.setSize((long) pricePackageList.getTotalPages());
            res.setTotal(pricePackageList.getTotalElements());

            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.pricepackage.getlist.error"));
            return res;
        }
    }

    /*
    参数说明：
    id:套餐的id；
    isdelete：0表示未删除的,1表示已经删除的
    search:查询的关键字；
    currentPage；当前页数；
    pagesize：每页显示多少条数据；
    注：type:1表示，普通资源，2表示任务型，3表示训练模型，4表示标注
     */
    @RequiresPermissions("user:selectpricepackage")
    @RequestMapping(value = "/v1.1/mgr/pricepackage/resource", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取套餐资源列表信息", notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "套餐id", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "isdelete", value = "0表示未删除,1已删除", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "search", value = "搜索项 客户名/手机号", required = false, dataType = "String"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })

    public ResultListResponse<ListPricePackageResourceResponse> getResourceList(
            @RequestParam(required = true) Integer id,
            @RequestParam(required = false, defaultValue = "0") Integer isdelete,
            @RequestParam(required = false) String search,
            @RequestParam(required = true, defaultValue = "1") Integer currentPage,
            @RequestParam(required = false, defaultValue = "10") Integer pagesize,
            HttpServletRequest request) {
        // Lists the entities that use one package, choosing the entity kind by the package type,
        // then sorts and pages the result in memory. Unlike listPricePackage, every matching row
        // is loaded before a page is cut from it.
        ResultListResponse<ListPricePackageResourceResponse> res = new ResultListResponse<>();
        res.setCode(1);
        try {
            // This early return leaves code 1 with the not-exist message; the other not-found
            // paths in this class use code 3.
            if (StringUtils.isEmpty(id + "")) {
                res.setMessage(messageUtil.getMessage("msg.pricepackage.notexist"));
                return res;
            }
            // An unknown id makes findOne return null, and reading its type then throws. The catch
            // answers code 1 with the resource-list error.
            PricePackage pricePackage = pricePackageRepository.findOne(id.longValue());
            List<ListPricePackageResourceResponse> dtoList = new ArrayList<>();

            // Type 1 lists Resource rows, 2 JobVersion rows, 3 Service rows and 4 Annotation rows.
            // Any other type leaves the list empty, which returns an empty page with code 0.
            if (pricePackage.getType() == 1) {
                //资源
                Specification<Resource> resource_spec = new Specification<Resource>() {
                    @Override
                    public Predicate toPredicate(Root<Resource> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                        List<Predicate> lstPredicates = new ArrayList<>();
                        // The resource must reference the requested package id.
                        lstPredicates.add(cb.equal(root.get("pack").get("id"), id));
                        // isdelete 0 (the default), or a value whose text counts as empty, lists
                        // live rows. Any other value, such as 1 or 5, lists deleted rows.
                        if (StringUtils.isEmpty(isdelete + "") || 0 == isdelete) {
                            lstPredicates.add(cb.equal(root.get("deleted"), 0));
                        } else {
                            lstPredicates.add(cb.equal(root.get("deleted"), 1));
                        }
                        if (!StringUtils.isEmpty(search)) {
                            // The search matches guid, name, the owner's organization name or the
                            // owner's username as substrings. The joins are only added when a
                            // search is given, so unowned rows are not dropped otherwise.
                            Join<Object, Object> org_join = root.join("user").join("organization");
                            Join<Object, Object> user_join = root.join("user");
                            lstPredicates.add(cb.or(
                                    cb.like(root.get("guid"), "%" + search.trim() + "%"),
                                    cb.like(root.get("name"), "%" + search.trim() + "%"),
                                    cb.like(org_join.get("name"), "%" + search.trim() + "%"),
                                    cb.like(user_join.get("username"), "%" + search.trim() + "%"))
                            );
                        }
                        // distinct keeps each entity once even when the joins produce repeated
                        // rows for it.
                        query.distinct(true);
                        Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                        query.where(cb.and(lstPredicates.toArray(arrayPredicates)));

                        return null;
                    }
                };
                List<Resource> resources = resourceRepository.findAll(resource_spec);
                for (Resource resource : resources) {
                    ListPricePackageResourceResponse dto = new ListPricePackageResourceResponse();

                    dto.setCreatedAt(resource.getCreatedAt());
                    dto.setGuid(resource.getGuid());
                    dto.setId(resource.getId());
                    dto.setResourceName(resource.getName());
                    // Owner text is organization name, a hyphen, then username, for example
                    // "orgA-u1". A resource without a user or organization throws here and ends in
                    // the catch with code 1.
                    dto.setOwner(resource.getUser().getOrganization().getName() + "-" + resource.getUser().getUsername());
                    dto.setType(1);
                    dto.setName(resource.getName());
                    dto.setUserName(resource.getUser().getUsername());
                    dto.setOrgGuid(resource.getUser().getOrganization().getGuid());
                    dto.setOrgName(resource.getUser().getOrganization().getName());

                    // Rows without a department show "--" for both the department guid and the
                    // department name.
                    if (resource.getDepartment() != null) {
                        dto.setDepartmentsGuid(resource.getDepartment().getGuid());
                        dto.setDepartmentsName(resource.getDepartment().getName());
                    } else {
                        dto.setDepartmentsGuid("--");
                        dto.setDepartmentsName("--");
                    }
                    dtoList.add(dto);
                }
            } else if (pricePackage.getType() == 2) {
                //任务
                Specification<JobVersion> job_spec = new Specification<JobVersion>() {
                    @Override
                    public Predicate toPredicate(Root<JobVersion> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                        List<Predicate> lstPredicates = new ArrayList<>();
                        // Job versions are filtered by their own package and deletion flag.
                        // Ownership and search go through the parent job's user and organization.
                        lstPredicates.add(cb.equal(root.get("pack").get("id"), id));
                        if (StringUtils.isEmpty(isdelete + "") || 0 == isdelete) {
                            lstPredicates.add(cb.equal(root.get("deleted"), 0));
                        } else {
                            lstPredicates.add(cb.equal(root.get("deleted"), 1));
                        }
                        if (!StringUtils.isEmpty(search)) {
                            Join<Object, Object> org_join = root.join("job").join("user").join("organization");
                            Join<Object, Object> user_join = root.join("job").join("user");
                            lstPredicates.add(cb.or(
                                    cb.like(root.get("guid"), "%" + search.trim() + "%"),
                                    cb.like(root.get("name"), "%" + search.trim() + "%"),
                                    cb.like(org_join.get("name"), "%" + search.trim() + "%"),
                                    cb.like(user_join.get("username"), "%" + search.trim() + "%"))
                            );
                        }
                        query.distinct(true);
                        Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                        query.where(cb.and(lstPredicates.toArray(arrayPredicates)));

                        return null;
                    }
                };
                List<JobVersion> jobs = jobVersionRepository.findAll(job_spec);
                for (JobVersion version : jobs) {
                    ListPricePackageResourceResponse dto = new ListPricePackageResourceResponse();

                    dto.setCreatedAt(version.getCreatedAt());
                    dto.setGuid(version.getGuid());
                    dto.setId(version.getId());
                    dto.setResourceName(version.getName());
                    // Owner, user, organization and department all come from the parent job, not
                    // from the version itself.
                    dto.setOwner(version.getJob().getUser().getOrganization().getName() + "-" + version.getJob().getUser().getUsername());
                    dto.setType(2);
                    dto.setName(version.getName());
                    dto.setUserName(version.getJob().getUser().getUsername());
                    dto.setOrgGuid(version.getJob().getUser().getOrganization().getGuid());
                    dto.setOrgName(version.getJob().getUser().getOrganization().getName());
                    if (version.getJob().getDepartment() != null) {
                        dto.setDepartmentsGuid(version.getJob().getDepartment().getGuid());
                        dto.setDepartmentsName(version.getJob().getDepartment().getName());
                    } else {
                        dto.setDepartmentsGuid("--");
                        dto.setDepartmentsName("--");
                    }
                    dtoList.add(dto);
                }
            } else if (pricePackage.getType() == 3) {
                /*************************  模型训练  ***********************************/
                Specification<Service> model_spec = new Specification<Service>() {
                    @Override
                    public Predicate toPredicate(Root<Service> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                        List<Predicate> lstPredicates = new ArrayList<>();
                        // 套餐id限定条件
                        lstPredicates.add(cb.equal(root.get("current").get("pack").get("id"), id));
                        // 删除状态限定条件
                        if (StringUtils.isEmpty(isdelete + "") || 0 == isdelete) {
                            lstPredicates.add(cb.equal(root.get("deleted"), 0));
                        } else {
                            lstPredicates.add(cb.equal(root.get("deleted"), 1));
                        }
                        if (!StringUtils.isEmpty(search)) {
                            Join<Object, Object> org_join = root.join("user").join("organization");
                            Join<Object, Object> user_join = root.join("user");
                            lstPredicates.add(cb.or(cb.like(root.get("current").get("guid"), "%" + search.trim() + "%"),
                                    cb.like(root.get("name"), "%" + search.trim() + "%"),
                                    cb.like(org_join.get("name"), "%" + search.trim() + "%"),
                                    cb.like(user_join.get("username"), "%" + search.trim() + "%"))
                            );
                        }
                        query.distinct(true);
                        Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                        query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                        return null;
                    }
                };
                List<Service> services = serviceRepository.findAll(model_spec);
                for (Service service : services) {
                    ListPricePackageResourceResponse dto = new ListPricePackageResourceResponse();

                    // createdAt and guid come from the current deploy record, while id and names
                    // come from the Service. The newest-first sort below therefore orders services
                    // by deployment time.
                    ServiceDeployRecord current = service.getCurrent();
                    dto.setCreatedAt(current.getCreatedAt());
                    dto.setGuid(current.getGuid());
                    dto.setId(service.getId());
                    dto.setResourceName(service.getName());
                    dto.setOwner(service.getUser().getOrganization().getName() + "-" + service.getUser().getUsername());
                    dto.setType(3);
                    dto.setName(service.getName());
                    dto.setUserName(service.getUser().getUsername());
                    dto.setOrgGuid(service.getUser().getOrganization().getGuid());
                    dto.setOrgName(service.getUser().getOrganization().getName());
                    if (service.getDepartment() != null) {
                        dto.setDepartmentsGuid(service.getDepartment().getGuid());
                        dto.setDepartmentsName(service.getDepartment().getName());
                    } else {
                        dto.setDepartmentsGuid("--");
                        dto.setDepartmentsName("--");
                    }
                    dtoList.add(dto);
                }
            } else if (pricePackage.getType() == 4) {
                //标注
                Specification<Annotation> ann_spec = new Specification<Annotation>() {
                    @Override
                    public Predicate toPredicate(Root<Annotation> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                        List<Predicate> lstPredicates = new ArrayList<>();
                        // Annotations follow the same filters as resources: own package, own
                        // deletion flag, and owner search through user and organization.
                        lstPredicates.add(cb.equal(root.get("pack").get("id"), id));
                        if (StringUtils.isEmpty(isdelete + "") || 0 == isdelete) {
                            lstPredicates.add(cb.equal(root.get("deleted"), 0));
                        } else {
                            lstPredicates.add(cb.equal(root.get("deleted"), 1));
                        }
                        if (!StringUtils.isEmpty(search)) {
                            Join<Object, Object> org_join = root.join("user").join("organization");
                            Join<Object, Object> user_join = root.join("user");
                            lstPredicates.add(cb.or(
                                    cb.like(root.get("guid"), "%" + search.trim() + "%"),
                                    cb.like(root.get("name"), "%" + search.trim() + "%"),
                                    cb.like(org_join.get("name"), "%" + search.trim() + "%"),
                                    cb.like(user_join.get("username"), "%" + search.trim() + "%"))
                            );
                        }
                        query.distinct(true);
                        Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                        query.where(cb.and(lstPredicates.toArray(arrayPredicates)));

                        return null;
                    }
                };
                List<Annotation> annotations = annotationRepository.findAll(ann_spec);
                for (Annotation annotation : annotations) {
                    ListPricePackageResourceResponse dto = new ListPricePackageResourceResponse();

                    dto.setCreatedAt(annotation.getCreatedAt());
                    dto.setGuid(annotation.getGuid());
                    dto.setId(annotation.getId());
                    dto.setResourceName(annotation.getName());
                    dto.setOwner(annotation.getUser().getOrganization().getName() + "-" + annotation.getUser().getUsername());
                    dto.setType(4);
                    dto.setName(annotation.getName());
                    dto.setUserName(annotation.getUser().getUsername());
                    dto.setOrgGuid(annotation.getUser().getOrganization().getGuid());
                    dto.setOrgName(annotation.getUser().getOrganization().getName());
                    if (annotation.getDepartment() != null) {
                        dto.setDepartmentsGuid(annotation.getDepartment().getGuid());
                        dto.setDepartmentsName(annotation.getDepartment().getName());
                    } else {
                        dto.setDepartmentsGuid("--");
                        dto.setDepartmentsName("--");
                    }
                    dtoList.add(dto);
                }
            }

            // Rows of the chosen kind are sorted newest first in memory. A row with a null
            // createdAt makes the comparator throw, which ends in the catch with code 1.
            dtoList = dtoList.stream().sorted(Comparator.comparing(ListPricePackageResourceResponse::getCreatedAt).reversed()).collect(Collectors.toList());
            res.setPage(currentPage);
            // Total pages use rounding-up integer division: 23 rows with pagesize 10 give 2 + 1 =
            // 3, 20 rows give 2 + 0 = 2, and 0 rows give 0. A pagesize of 0 throws
            // ArithmeticException here and ends in the catch.
            res.setSize(Long.valueOf(dtoList.size()) / pagesize + (dtoList.size() % pagesize > 0 ? 1 : 0));
            res.setTotal(Long.valueOf(dtoList.size()));
            // Page 3 of 23 rows gives fromIndex 20 and toIndex 30, clipped to 23, so the page
            // holds three rows.
            int fromIndex = pagesize * (currentPage - 1);
            int toIndex = fromIndex + pagesize;
            if (toIndex >= dtoList.size()) {
                toIndex = dtoList.size();
            }

            // pages past the last one yield an empty list
            if (currentPage > res.getSize()) {
                // With no rows the page count is 0, so even page 1 takes this branch and returns
                // an empty list with code 0.
                fromIndex = 0;
                toIndex = 0;
            }
            // subList returns a view backed by the sorted list, not a separate copy.
            res.setList(dtoList.subList(fromIndex, toIndex));
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.pricepackage.resourcelist.error"));
            return res;
        }
    }

    /**
     * 参数说明：
     * id:套餐的id；
     */
    @RequiresPermissions("user:selectpricepackage")
    @RequestMapping(value = "/v1.1/mgr/pricepackage/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取套餐信息", notes = "")
    public BaseResultListResponse<GetPricePackageResponse> getPricePackage(@PathVariable("id") Long id, HttpServletRequest request) {

        // Returns the editable fields of one package, wrapped as a one-element list. An empty id
        // or an unknown package gives code 3; any other failure gives code 1.
        BaseResultListResponse<GetPricePackageResponse> res = new BaseResultListResponse<>();
        res.setCode(1);
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.notexist"));
                return res;
            }

            PricePackage pricePackage = pricePackageRepository.findOne(id);
            if (pricePackage == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.notexist"));
                return res;
            }
            List<GetPricePackageResponse> list = new ArrayList<>();
            GetPricePackageResponse dto = new GetPricePackageResponse();
            dto.setAutoCheck(pricePackage.getAutoCheck());
            // A syncResource whose text form counts as empty is reported as 0.
            dto.setSyncResource(StringUtils.isEmpty(pricePackage.getSyncResource() + "") ? 0 : pricePackage.getSyncResource());
            // CPU and memory are returned as doubles. A null cpuNum or memoryNum throws during
            // this conversion and ends in the catch with code 1.
            dto.setCpu(Double.valueOf(pricePackage.getCpuNum()));
            dto.setIsAllOrg(pricePackage.getIsAllOrg() == null ? false : pricePackage.getIsAllOrg());
            // For a package without a GPU, getGpu() returns null and the call throws. The empty
            // catch swallows that, so gpuId and gpuName stay unset instead of failing the request.
            try {
                dto.setGpuId(pricePackage.getGpu().getId());
                dto.setGpuName(pricePackage.getGpu().getChargeItem());
            } catch (Exception e) {

            }
            // gpuNum is returned only when it is set, so a package without a GPU count leaves it
            // unset.
            if (pricePackage.getGpuNum() != null) {
                dto.setGpuNum(Double.valueOf(pricePackage.getGpuNum()));
            }

            dto.setId(pricePackage.getId());
            dto.setMemory(Double.valueOf(pricePackage.getMemoryNum()));
            dto.setMonthDiscount(pricePackage.getMonthDiscount());
            dto.setMonthPrice(pricePackage.getMonthCost());
            dto.setName(pricePackage.getName());
            dto.setOrders(pricePackage.getOrders());
            dto.setPrice(pricePackage.getCost());
            dto.setYearDiscount(pricePackage.getYearDiscount());
            dto.setYearPrice(pricePackage.getYearCost());
            dto.setSlice(pricePackage.getSlice());
            // orgIds come from the organization collection that matches the package type, without
            // duplicates; any other type gives an empty list.
            List<Long> ids = new ArrayList<>();
            if (pricePackage.getType() == 1) {
                ids = pricePackage.getResourceOrg().stream().map(Organization::getId).distinct().collect(Collectors.toList());
            } else if (pricePackage.getType() == 2) {
                ids = pricePackage.getJobOrg().stream().map(Organization::getId).distinct().collect(Collectors.toList());
            } else if (pricePackage.getType() == 3) {
                ids = pricePackage.getModelOrg().stream().map(Organization::getId).distinct().collect(Collectors.toList());
            } else if (pricePackage.getType() == 4) {
                ids = pricePackage.getAnnotationOrg().stream().map(Organization::getId).distinct().collect(Collectors.toList());
            }
            dto.setOrgIds(ids);
            list.add(dto);
            res.setList(list);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.pricepackage.get.error"));
            return res;
        }
    }

    /**
     * 参数说明：
     * dto:创建套餐的参数。见CreatePricePackageRequest;
     * dto.gpuNum:gpu的显卡数量;
     * dto.gpuId:gpu的id;
     * 同一客户下同类型套餐的名称不能相同。
     */
    @RequiresPermissions("user:addpricepackage")
    @RequestMapping(value = "/v1.1/mgr/pricepackage", method = RequestMethod.POST)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "创建套餐信息", notes = "v3.5新增参数orgIds")
    public OperationResponse newPricePackage(@RequestBody CreatePricePackageRequest dto, HttpServletRequest request) throws Exception {
        // Validates and creates a package in the domain, and can also offer it to organizations.
        // Each rejection returns code 3 before anything is written. Once validation has passed,
        // any exception is logged and rethrown as a new Exception, so the transaction rolls back
        // both the package and its organization links.
        Domain d = new Domain();
        int domain = -1;
        try {
            domain = Integer.valueOf(request.getAttribute("domain").toString());

        } catch (Exception e) {

        }
        d.setId(Long.valueOf(domain + ""));
        OperationResponse res = new OperationResponse();
        res.setCode(1);
        // menu is set first, but content and param are set only after the name check passes. A
        // request rejected for an empty name therefore carries no content attribute.
        request.setAttribute("menu", "user:addpricepackage");

        try {
            if (StringUtils.isEmpty(dto.getName())) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.name.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.add.pricepackage");
            request.setAttribute("param", dto.getName());


            // Names longer than 10 characters are rejected, counted in Java chars, so an
            // 11-character name returns code 3.
            if (dto.getName().length() > 10) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.name.length"));
                return res;
            }

            if (StringUtils.isEmpty(dto.getAutoCheck() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.autocheck.type"));
                return res;
            }
            // autoCheck is normalized to 0 or 1: any value at or below 0 becomes 0 and any
            // positive value becomes 1. For example, 5 becomes 1 and -3 becomes 0.
            dto.setAutoCheck(StringUtils.isEmpty(dto.getAutoCheck() + "") ? 0 : dto.getAutoCheck());

            if (dto.getAutoCheck() <= 0) {
                dto.setAutoCheck(0);
            } else {
                dto.setAutoCheck(1);
            }
            // A null, 0 or negative type becomes 1, so this endpoint never creates a package of
            // type 0.
            if (dto.getType() == null || dto.getType() <= 1) {
                dto.setType(1);
            }

            // Names must be unique only per domain and type among non-deleted packages. The same
            // name may exist under another type, or once the older package is deleted.
            Long count = pricePackageRepository.countByNameAndTypeAndDeletedAndDomain(dto.getName(), dto.getType(), 0, d);
            if (count != null && count > 0) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.name.exist"));
                return res;
            }


            PricePackage pricePackage = new PricePackage();
            // The GPU block runs only when a gpuId is given. For type 1 the slice must be present
            // and not negative, so 0 is allowed. A negative gpuNum is rejected, and the gpuId must
            // match an existing Price, otherwise code 3 is returned.
            if (!StringUtils.isEmpty(dto.getGpuId() + "")) {
                if (dto.getType() == 1) {
                    if (dto.getSlice() == null || dto.getSlice() < 0) {
                        res.setCode(3);
                        res.setMessage(messageUtil.getMessage("msg.pricepackage.slice.error"));
                        return res;
                    }
                }
                if (!StringUtils.isEmpty(dto.getGpuNum() + "")) {
                    if (dto.getGpuNum() < 0) {
                        res.setCode(3);
                        res.setMessage(messageUtil.getMessage("msg.pricepackage.gpu.num"));
                        return res;
                    }
                }


                Price price = priceRepository.findOne(dto.getGpuId());
                if (null == price) {
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.pricepackage.gpuid.error"));
                    return res;
                }
                pricePackage.setGpu(price);

            }

            // Both discounts must be present. Their values are not range-checked and are stored as
            // text further down.
            if (StringUtils.isEmpty(dto.getMonthDiscount() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.year.discount.error"));
                return res;
            }

            if (StringUtils.isEmpty(dto.getYearDiscount() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.year.discount.error"));
                return res;
            }


            // CPU and memory must be present and not negative; 0 is accepted.
            if (StringUtils.isEmpty(dto.getCpu() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.cpu.null"));
                return res;
            }
            if (dto.getCpu() < 0) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.cpu.error"));
                return res;
            }
            if (StringUtils.isEmpty(dto.getMemory() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.memory.null"));
                return res;
            }
            if (dto.getMemory() < 0) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.memory.error"));
                return res;
            }
            // Monthly and yearly prices only need to be present. The hourly price must also lie
            // between 0 and 1,000,000 inclusive.
            if (StringUtils.isEmpty(dto.getYearPrice() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.year.price.error"));
                return res;
            }
            if (StringUtils.isEmpty(dto.getMonthPrice() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.month.price.error"));
                return res;
            }
            if (StringUtils.isEmpty(dto.getPrice() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.price.null"));
                return res;
            }

            if (dto.getPrice() < 0 || dto.getPrice() > 1000000) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.price.error"));
                return res;
            }
            // A slice whose text form counts as empty defaults to 1, the exclusive mode in the
            // audit mapping below.
            if (StringUtils.isEmpty(dto.getSlice() + "")) {
                dto.setSlice(1);
            }
            pricePackage.setSlice(dto.getSlice());
            pricePackage.setAutoCheck(dto.getAutoCheck());
            pricePackage.setCost(dto.getPrice());
            // CPU, memory and GPU counts are truncated to integers; for example, 2.9 cores are
            // stored as 2.
            pricePackage.setCpuNum(dto.getCpu().intValue());
            pricePackage.setCreatedAt(new Date());
            pricePackage.setIsAllOrg(dto.getIsAllOrg());
            // When the username attribute is missing, toString throws, the empty catch skips
            // creator and updater, and they stay unset. updatedAt is assigned again further down
            // in either case.
            try {
                String username = request.getAttribute("username").toString();
                pricePackage.setUpdatedAt(new Date());
                pricePackage.setUpdater(StringUtils.isEmpty(username) ? null : username);
                pricePackage.setCreator(StringUtils.isEmpty(username) ? null : username);
            } catch (Exception e) {

            }
            pricePackage.setDeleted(0);
            if (dto.getGpuNum() != null) {
                pricePackage.setGpuNum(dto.getGpuNum().intValue());
            }
            pricePackage.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
            pricePackage.setMemoryNum(dto.getMemory().intValue());
            pricePackage.setName(dto.getName());
            // New packages start with status 1, which the listing shows with the up label.
            pricePackage.setStatus(1);
            pricePackage.setType(dto.getType());
            pricePackage.setUpdatedAt(new Date());
            pricePackage.setYearCost(dto.getYearPrice());
            // Discounts are stored as the string form of the requested values.
            pricePackage.setYearDiscount(dto.getYearDiscount() + "");
            pricePackage.setMonthCost(dto.getMonthPrice());
            pricePackage.setMonthDiscount(dto.getMonthDiscount() + "");
            pricePackage.setDomain(d);
            // A syncResource whose text form counts as empty is stored as 0.
            pricePackage.setSyncResource(StringUtils.isEmpty(dto.getSync_resource() + "") ? 0 : dto.getSync_resource());
            pricePackageRepository.save(pricePackage);

            // With sync 1, the package is offered to the organizations listed in orgIds or, when
            // that list is null or empty, to every organization returned by findByDeleted(0).
            // saveOrgPack runs after the package save, so the link rows refer to a saved package.
            if (1 == dto.getSync_resource()) {
                //组织
                List<Organization> orgs = new ArrayList<>();

                if (dto.getOrgIds() != null && !dto.getOrgIds().isEmpty()) {
                    orgs = organizationRepository.findByIdIn(dto.getOrgIds());
                } else {
                    orgs = organizationRepository.findByDeleted(0);
                }
                saveOrgPack(orgs, pricePackage, d, dto.getType());
            }


            // Audit "after" text: the package's field map plus a type label for types 1, 2 and 3;
            // type 4 gets none. Type 1 also records the slice as the resource number when gpuNum
            // is given, and a yes or no label for sync.
            Map<String, Object> map = OperatorBaseUtil.changeValueToMap(pricePackage);
            if (dto.getType() == 1) {
                map.put("[[msg.operationloginterceptor.2.0.package.type]]", "[[msg.frame.type.resource]]");
                if (!StringUtils.isEmpty(dto.getGpuNum() + "")) {
                    map.put("[[msg.operationloginterceptor.2.0.pack.resource.num]]", dto.getSlice());
                }
                if (dto.getSync_resource() == 1) {
                    map.put("[[msg.operationloginterceptor.2.0.sync]]", "[[msg.systemconfig.isencrypt]]");// 是
                } else {
                    map.put("[[msg.operationloginterceptor.2.0.sync]]", "[[msg.systemconfig.isnotencrypt]]");// 否
                }
            } else if (dto.getType() == 2) {
                map.put("[[msg.operationloginterceptor.2.0.package.type]]", "[[msg.frame.type.job]]");
            } else if (dto.getType() == 3) {
                map.put("[[msg.operationloginterceptor.2.0.package.type]]", "[[msg.frame.type.model]]");
            }

            // Slice 0 is logged as vgpu, 1 as 独享 (exclusive), and anything else as 共享 (shared);
            // for example, slice 4 is shared.
            if (dto.getSlice() == 0) {
                map.put("[[msg.operationloginterceptor.2.0.package.type.gpu]]", "vgpu");
            } else if (dto.getSlice() == 1) {
                map.put("[[msg.operationloginterceptor.2.0.package.type.gpu]]", "独享");
            } else {
                map.put("[[msg.operationloginterceptor.2.0.package.type.gpu]]", "共享");
            }

            request.setAttribute("content_details_after", map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            request.setAttribute("result", "true");

            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.pricepackage.create.error"));
            throw new Exception(messageUtil.getMessage("msg.pricepackage.create.error"));
        }
    }

    /**
     * 参数说明：
     * dto:保存套餐的参数。见EditPricePackageRequest;
     * id：套餐的id;
     * sync_resource:0表示不同步到组织,1表示同步到组织；
     * orders：套餐排序，默认是null；
     */
    @RequiresPermissions("user:editpricepackage")
    @RequestMapping(value = "/v1.1/mgr/pricepackage", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "保存套餐信息", notes = "")
    public OperationResponse editPricePackage(@RequestBody EditPricePackageRequest dto, HttpServletRequest request) throws Exception {
        // Updates only auto-check, organization sync, isAllOrg, updater and ordering; name,
        // resources and prices are left as they are. The package is managed by this transaction,
        // so field changes not covered by an explicit save are still written at commit.
        OperationResponse res = new OperationResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:editpricepackage");
        try {

            if (dto.getId() == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.notexist"));
                return res;
            }
            PricePackage pricePackage = pricePackageRepository.findOne(dto.getId());
            if (pricePackage == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.notexist"));
                return res;
            }

            request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.pricepackage");
            request.setAttribute("param", pricePackage.getName() + "##" + pricePackage.getGuid());

            // BeanUtils.copyProperties makes a shallow copy. It serves only as the snapshot for
            // the audit "before" text, taken before any field is changed.
            PricePackage pricePackageOld = new PricePackage();
            BeanUtils.copyProperties(pricePackage, pricePackageOld);

            // autoCheck must be present even though the audit content and param attributes have
            // already been set; a missing value returns code 3.
            if (StringUtils.isEmpty(dto.getAutoCheck() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.autocheck.type"));
                return res;
            }

            StringBuffer content_details_before = new StringBuffer();
            if (pricePackageOld.getAutoCheck() != null && pricePackageOld.getAutoCheck() == 0) {
                content_details_before.append("[[msg.operationloginterceptor.2.0.authcheck]]=[[msg.operationloginterceptor.2.0.authcheck.anual.audit]]");
            } else if (pricePackageOld.getAutoCheck() != null && pricePackageOld.getAutoCheck() == 1) {
                content_details_before.append("[[msg.operationloginterceptor.2.0.authcheck]]=[[msg.operationloginterceptor.2.0.authcheck.automatic.audit]]");
            }
            //资源同步处理
            if (dto.getSync_resource() == 1 && pricePackage.getSyncResource() == 0) {
                List<Organization> orgs = new ArrayList<>();
                if (dto.getIsAllOrg()) {
                    orgs = organizationRepository.findByDeleted(0);
                } else {
                    orgs = organizationRepository.findByIdIn(dto.getOrgIds());
                }
                // Links use the package's stored domain and type, not values from the request.
                saveOrgPack(orgs, pricePackage, pricePackage.getDomain(), pricePackage.getType());
            } else if (dto.getSync_resource() == 0 && pricePackage.getSyncResource() == 1) {
                delOrgPack(pricePackage, pricePackage.getType());
            } else if (dto.getSync_resource() == 1 && pricePackage.getSyncResource() == 1) {
                List<Organization> orgs = new ArrayList<>();
                if (dto.getIsAllOrg()) {
                    orgs = organizationRepository.findByDeleted(0);
                } else {
                    orgs = organizationRepository.findByIdIn(dto.getOrgIds());
                }
                delOrgPack(pricePackage, pricePackage.getType());
                saveOrgPack(orgs, pricePackage, pricePackage.getDomain(), pricePackage.getType());
            }

            pricePackage.setSyncResource(StringUtils.isEmpty(dto.getSync_resource() + "") ? 0 : dto.getSync_resource());

            dto.setAutoCheck(StringUtils.isEmpty(dto.getAutoCheck() + "") ? 0 : dto.getAutoCheck());

            // Normalized as on create: any value at or below 0 becomes 0, any positive value 1.
            if (dto.getAutoCheck() <= 0) {
                pricePackage.setAutoCheck(0);
            } else {
                pricePackage.setAutoCheck(1);
            }
            pricePackage.setUpdatedAt(new Date());
            pricePackage.setIsAllOrg(dto.getIsAllOrg());
            try {
                String username = request.getAttribute("username").toString();
                pricePackage.setUpdater(StringUtils.isEmpty(username) ? null : username);
                pricePackage.setUpdatedAt(new Date());
            } catch (Exception e) {

            }


            // Orders sets the package's position among the domain's ordered packages, listed in
            // ascending order. A requested position at or below 0 becomes null, which takes the
            // package out of the ordering. A position above the list size is clamped to size plus
            // 1; the size is taken before this package is removed from the list.
            if (!StringUtils.isEmpty(dto.getOrders() + "")) {
                List<PricePackage> list = pricePackageRepository.findByDomainAndOrdersIsNotNullOrderByOrdersAsc(pricePackage.getDomain());
                if (dto.getOrders() <= 0) {
                    dto.setOrders(null);
                } else if (dto.getOrders() > list.size()) {
                    dto.setOrders(list.size() + 1);
                }
                // The edited package is found by id and removed so it is renumbered separately.
                // The break is needed because continuing a for-each after remove would throw
                // ConcurrentModificationException.
                for (PricePackage pack : list) {
                    if (pack.getId().longValue() == pricePackage.getId().longValue()) {
                        list.remove(pack);
                        break;
                    }
                }

                // The others are renumbered from 1, skipping the requested slot. For example, with
                // A=1, B=2 and C=3, editing C to 1 leaves [A, B]. A takes i=1, which equals the
                // target, so i becomes 2 and A gets 2; B gets 3, and C gets 1.
                int i = 0;
                for (PricePackage pack : list) {
                    i++;
                    pack.setOrders(i);
                    if (dto.getOrders() != null && dto.getOrders() == i) {
                        i++;
                        pack.setOrders(i);
                    }
                }
                pricePackage.setOrders(dto.getOrders());

                // Only the renumbered other packages are saved here. The edited package was
                // removed from that list and is written at commit as a managed entity.
                pricePackageRepository.save(list);
            } else {
                // When no order is given, the package leaves the ordering and is saved directly.
                pricePackage.setOrders(null);
                pricePackageRepository.save(pricePackage);
            }
            // Audit "after" text shows the new auto-check mode in the same key=value form as the
            // "before" text.
            StringBuffer content_details_after = new StringBuffer();
            if (pricePackage.getAutoCheck() != null && pricePackage.getAutoCheck() == 0) {
                content_details_after.append("[[msg.operationloginterceptor.2.0.authcheck]]=[[msg.operationloginterceptor.2.0.authcheck.anual.audit]]");
            } else if (pricePackage.getAutoCheck() != null && pricePackage.getAutoCheck() == 1) {
                content_details_after.append("[[msg.operationloginterceptor.2.0.authcheck]]=[[msg.operationloginterceptor.2.0.authcheck.automatic.audit]]");
            }
            request.setAttribute("content_details_before", content_details_before);
            request.setAttribute("content_details_after", content_details_after);
            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.pricepackage.update.error"));
            throw new Exception(messageUtil.getMessage("msg.pricepackage.update.error"));
        }
    }

    /**
     * 参数说明：
     * id:删除套餐的id，没有关联资源的才可以删除；
     */

    @RequiresPermissions("user:deletepricepackage")
    @RequestMapping(value = "/v1.1/mgr/pricepackage/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除套餐", notes = "")
    public OperationResponse delPricePackage(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
        // Soft-deletes a package only when no live entity of its kind uses it. The deleted flag is
        // written at commit through the managed entity, and organization and department links are
        // not removed here.
        OperationResponse res = new OperationResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:deletepricepackage");

        try {
            if (id == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.notexist"));
                return res;
            }


            PricePackage pricePackage = pricePackageRepository.findOne(id);
            if (pricePackage == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.notexist"));
                return res;
            }
            // Use is counted by type: resources for 1, job versions for 2, service deploy records
            // for 3, annotations for 4. For any other type the count stays 0, so deletion goes
            // ahead.
            Integer count = 0;

            if (pricePackage.getType() == 1) {
                //资源是否拥有资源
                count = resourceRepository.countByPackAndDeleted(pricePackage, 0);
            } else if (pricePackage.getType() == 2) {
                //作业
                count = jobVersionRepository.countByPackAndDeleted(pricePackage, 0);
            } else if (pricePackage.getType() == 3) {
                //训练模型服务
                count = serviceDeployRecordRepository.countByPackAndDeleted(pricePackage, 0);
            } else if (pricePackage.getType() == 4) {
                //标注
                count = annotationRepository.countByPackAndDeleted(pricePackage, 0);
            }

            // Any live use blocks deletion with code 3, before audit attributes are set.
            if (count != null && count > 0) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.can.not.delete"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.delete.pricepackage");
            request.setAttribute("param", pricePackage.getName() + "##" + pricePackage.getGuid());
            request.setAttribute("name", pricePackage.getName());

            pricePackage.setUpdatedAt(new Date());
            try {
                String username = request.getAttribute("username").toString();

                pricePackage.setUpdater(StringUtils.isEmpty(username) ? null : username);
                pricePackage.setUpdatedAt(new Date());

            } catch (Exception e) {

            }
            pricePackage.setDeleted(1);

            // The "before" snapshot is rendered after deleted was set to 1, so it already shows
            // the deletion.
            request.setAttribute("content_details_before", OperatorBaseUtil.changeValueToMap(pricePackage).toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            res.setCode(0);
            request.setAttribute("result", "true");
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.pricepackage.delete.error"));
            throw new Exception(messageUtil.getMessage("msg.pricepackage.delete.error"));
        }
    }

    /**
     * 参数说明：
     * id:修改套餐的id;
     * status:0表示不使用，１表示使用；
     */
    @RequiresPermissions("user:editpricepackagestatus")
    @RequestMapping(value = "/v1.1/mgr/pricepackage", method = RequestMethod.PATCH)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "修改套餐状态", notes = "", response = ResultResponse.class)
    public ResultResponse modstatePricePackage(@RequestBody ModPricePackageRequest dto, HttpServletRequest request) throws Exception {
        // Toggles a package between enabled and disabled. Disabling is refused with code 3 while
        // any live entity of the package's kind uses it.
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:editpricepackagestatus");

        try {
            if (StringUtils.isEmpty(dto.getId() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.notexist"));
                return res;
            }
            PricePackage pricePackage = pricePackageRepository.findOne(dto.getId());
            if (pricePackage == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.pricepackage.notexist"));
                return res;
            }

            request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.pricepackage.state");
            request.setAttribute("param", pricePackage.getName() + "##" + pricePackage.getGuid());

            // The old status is kept for the audit "before" text before the status is changed
            // below.
            Integer old = pricePackage.getStatus();
            try {
                String username = request.getAttribute("username").toString();

                pricePackage.setUpdater(StringUtils.isEmpty(username) ? null : username);
                pricePackage.setUpdatedAt(new Date());
            } catch (Exception e) {

            }

            // A null or 0 status becomes 1 with no checks. Any other value, including 1 and 2,
            // becomes 0, but only when nothing live uses the package; for example, status 2 with
            // no users becomes 0.
            if (StringUtils.isEmpty(pricePackage.getStatus() + "") || pricePackage.getStatus() == 0) {
                pricePackage.setStatus(1);
            } else {
                //禁用
                Integer count = 0;
                // Usage is counted per type exactly as in delPricePackage; other types count 0 and
                // can always be disabled.
                if (pricePackage.getType() == 1) {

                    count = resourceRepository.countByPackAndDeleted(pricePackage, 0);

                } else if (pricePackage.getType() == 2) {
                    //作业
                    count = jobVersionRepository.countByPackAndDeleted(pricePackage, 0);
                } else if (pricePackage.getType() == 3) {
                    //训练模型服务
                    count = serviceDeployRecordRepository.countByPackAndDeleted(pricePackage, 0);
                } else if (pricePackage.getType() == 4) {
                    //标注
                    count = annotationRepository.countByPackAndDeleted(pricePackage, 0);
                }

                if (count != null && count > 0) {
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.pricepackage.can.not.disable"));
                    return res;
                }

                pricePackage.setStatus(0);
            }


            pricePackage.setUpdatedAt(new Date());

            String before = "";
            String after = "";
            // Audit text is produced only for statuses 0 and 1, so an old status of 2 leaves the
            // "before" text empty.
            if (old != null && old == 0) {
                before = "[[msg.operationloginterceptor.2.0.status]]=[[msg.operationloginterceptor.2.0.disable]]";
            } else if (old != null && old == 1) {
                before = "[[msg.operationloginterceptor.2.0.status]]=[[msg.operationloginterceptor.2.0.enable]]";
            }

            if (pricePackage.getStatus() != null && pricePackage.getStatus() == 0) {
                after = "[[msg.operationloginterceptor.2.0.status]]=[[msg.operationloginterceptor.2.0.disable]]";
            } else if (pricePackage.getStatus() != null && pricePackage.getStatus() == 1) {
                after = "[[msg.operationloginterceptor.2.0.status]]=[[msg.operationloginterceptor.2.0.enable]]";
            }


            request.setAttribute("content_details_before", before);
            request.setAttribute("content_details_after", after);
            res.setCode(0);
            request.setAttribute("result", "true");
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            // result is marked false before the rethrow, which also rolls the status change back.
            request.setAttribute("result", "false");
            res.setMessage(messageUtil.getMessage("msg.pricepackage.mod.error"));
            throw new Exception(messageUtil.getMessage("msg.pricepackage.mod.error"));
        }
    }


    /**
     * 获取有几个共享
     * gpu:gpu的型号
     */
    @RequiresPermissions("user:selectpricepackage")
    @RequestMapping(value = "/v1.1/mgr/pricepackage/share/count", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "单块GPU卡可共享给n个环境使用", notes = "")
    public GetGpuPackShareCountResponse countGpuShart(@RequestParam(required = false) String gpu, HttpServletRequest request) {
        Domain d = new Domain();

        // Here the domain is an Integer, passed to the factory via longValue, while the Domain
        // entity gets it through its string form.
        Integer domain = -1;
        try {
            domain = Integer.valueOf(request.getAttribute("domain").toString());

        } catch (Exception e) {

        }
        d.setId(Long.valueOf(domain + ""));

        GetGpuPackShareCountResponse res = new GetGpuPackShareCountResponse();
        res.setCode(1);
        try {

            // Asks the domain's Kubernetes factory for the vgpuCount of the given GPU model and
            // returns it as text; the model may be null because the parameter is optional. A null
            // count becomes the text "null". On failure the response is code 1 with the price-list
            // error key.
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain.longValue());
            Integer count = k8sFactory.vgpuCount(gpu);
            res.setResourceCount(count + "");
            res.setGpuType(gpu);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.pricepackage.pricelist.error"));
            return res;
        }
    }

    /**
     * 保存组织步骤
     * orgs:需要同步的组织；
     * pricePackage：当前的套餐信息；
     * domain:客户信息；
     */
    public void saveOrgPack(List<Organization> orgs, PricePackage pricePackage, Domain domain, Integer type) {
        // Adds the package to each organization's collection for the given type: 1 resource, 2
        // job, 3 model, 4 annotation. It then builds one OrgConfigDepPackage per department of
        // every OrgConfig, all in the given domain. For example, two organizations, each with one
        // config of three departments, yield six link rows. Department rows are built even when
        // the type matches no collection.
        List<OrgConfigDepPackage> depPackages = new ArrayList<>();
        for (Organization org : orgs) {
            if (type == 1) {
                org.getResourcePricePackage().add(pricePackage);
            } else if (type == 2) {
                org.getJobPricePackage().add(pricePackage);
            } else if (type == 3) {
                org.getModelPricePackage().add(pricePackage);
            } else if (type == 4) {
                org.getAnnotationPackage().add(pricePackage);
            }

            for (OrgConfig config : org.getOrgConfigs()) {
                for (OrgConfigDepartment ocd : config.getDepartment()) {
                    OrgConfigDepPackage accountGroupPackage = new OrgConfigDepPackage();
                    accountGroupPackage.setDepartment(ocd);
                    accountGroupPackage.setPricePackage(pricePackage);
                    accountGroupPackage.setDomain(domain);
                    depPackages.add(accountGroupPackage);
                }
            }
        }
        // All link rows are saved in a single batch call after the loop.
        orgConfigDepPackageRepository.save(depPackages);
    }

    /**
     * 删除组织步骤
     * pricePackage:需要删除的定价包;
     * type:套餐类型；
     */
    public void delOrgPack(PricePackage pricePackage, Integer type) {
        List<Organization> orgs = new ArrayList<>();
        // delDepPack must run before clear because it walks this same collection; clearing first
        // would leave the department link rows in place. Any type outside 1 to 4 changes nothing.
        if (type == 1) {
            delDepPack(pricePackage.getResourceOrg(), pricePackage);
            pricePackage.getResourceOrg().clear();
        } else if (type == 2) {
            delDepPack(pricePackage.getJobOrg(), pricePackage);
            pricePackage.getJobOrg().clear();
        } else if (type == 3) {
            delDepPack(pricePackage.getModelOrg(), pricePackage);
            pricePackage.getModelOrg().clear();
        } else if (type == 4) {
            delDepPack(pricePackage.getAnnotationOrg(), pricePackage);
            pricePackage.getAnnotationOrg().clear();
        }
    }

    /**
     * 删除部门的定价信息
     * orgs:组织。
     * pricePackage:退订的定价信息;
     */
    public void delDepPack(List<Organization> orgs, PricePackage pricePackage) {

        // Issues one delete call per department of every OrgConfig of every listed organization.
        // For example, two organizations with three departments each cause six calls.
        for (Organization org : orgs) {
            for (OrgConfig orgConfig : org.getOrgConfigs()) {
                for (OrgConfigDepartment dep : orgConfig.getDepartment()) {
                    orgConfigDepPackageRepository.deleteByDepartmentAndPricePackage(dep, pricePackage);
                }
            }
        }
    }
}
