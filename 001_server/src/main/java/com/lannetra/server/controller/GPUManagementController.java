/*
 * Serves the GPU-card management endpoints for one domain: a paged list of cards with live usage
 * figures, a list of card types with their slice counts, and an edit of those slice counts. Each
 * handler reads the caller's domain id from the request attribute "domain" and builds a Domain
 * holding only that id, which scopes every repository query. Card rows come from
 * K8sEngineGpuRepository, slice counts are stored on Price rows whose charge item is the engine's
 * GPU type, and a per-domain K8sFactory from FactoryCollection runs metric queries and pushes
 * slice changes to the cluster. The list handlers report failure as code 1 in the body, while the
 * edit handler throws.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.K8sEngineGpuRepository;
import com.lannetra.server.dao.PriceRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.K8sEngineGpu;
import com.lannetra.server.entity.Price;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.model.request.EditGpuNumOfCutRequest;
import com.lannetra.server.model.response.ListK8sEngineGpuProcessResponse;
import com.lannetra.server.model.response.ListK8sEngineGpuResponse;
import com.lannetra.server.model.response.ListK8sEngineGpuTypeResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.utils.LogUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(description = "运维管理-gpu卡管理接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class GPUManagementController {

    private static final Logger logger = Logger
            .getLogger(GPUManagementController.class);

    @Autowired
    private K8sEngineGpuRepository k8sEngineGpuRepository;

    @Autowired
    private PriceRepository priceRepository;

    @Autowired
    private MessageUtil messageUtil;

    /**
     * Shared prefix of all three mappings; the type endpoints append "/type" and "/type/edit".
     */
    public static final String BASE_PATH = "/v1.1/mgr/gpumanagement";

    /**
     * Pages non-deleted cards of the caller's domain, newest id first, optionally filtered by a
     * UUID substring, and decorates each card on the page with utilisation, memory and process
     * data taken from metric queries; createdAt and updatedAt are accepted but not used in the
     * query.
     */
    @RequiresPermissions("user:gpumanager")
    @RequestMapping(value = BASE_PATH, method = {RequestMethod.GET})
    @Transactional(value = "transactionManager", rollbackFor = {Exception.class})
    @ApiOperation(value = "gpu卡管理列表", notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "search", value = "搜索项(归属客户,数据集名称)", required = false, dataType = "String"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListK8sEngineGpuResponse> listGPU(@RequestParam(required = false) String search,
                                                                @RequestParam(required = false) String createdAt,
                                                                @RequestParam(required = false) String updatedAt,
                                                                @RequestParam(required = true, defaultValue = "1") Integer currentPage,
                                                                @RequestParam(required = false, defaultValue = "10") Integer pagesize,
                                                                HttpServletRequest request) {
        ResultListResponse<ListK8sEngineGpuResponse> res = new ResultListResponse<>();
        try {
            Domain domain = new Domain();

            // -1 is the fallback when the attribute is missing or not numeric, so such a request
            // is scoped to domain id -1 rather than failing.
            Long domainId = -1l;
            try {
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            } catch (Exception ignored) {
            }
            domain.setId(domainId);

            Sort sort = Sort.by(Sort.Direction.DESC, "id");

            // Callers count pages from 1 while PageRequest counts from 0, so currentPage 0 or -5
            // is clamped to 1 and becomes page index 0.
            if (currentPage < 1) {
                currentPage = 1;
            }

            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
            // Builds the WHERE clause directly on the query: deleted = 0, the engine's domain
            // equals the caller's domain, and, when search is non-blank, gpuUUID LIKE '%search%'.
            Specification<K8sEngineGpu> spec = new Specification<K8sEngineGpu>() {

                @Override
                public Predicate toPredicate(Root<K8sEngineGpu> root, CriteriaQuery<?> query,
                                             CriteriaBuilder cb) {

                    List<Predicate> lstPredicates = new ArrayList<>();
                    lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    lstPredicates.add(cb.equal(root.get("k8sEngine").get("domain"), domain));
                    if (!StringUtils.isEmpty(search)) {
                        // The term is trimmed before wrapping in wildcards, so " abc " matches any
                        // UUID containing "abc"; the single-argument or() adds no extra
                        // alternatives.
                        lstPredicates.add(cb.or(cb.like(root.get("gpuUUID"), "%" + search.trim() + "%")));
                    }

                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];

                    query.where((Expression<Boolean>) cb.and(lstPredicates.toArray(arrayPredicates)));

                    // The conditions were already set on the query through where(), so no
                    // predicate is returned here.
                    return null;
                }
            };
            Page<K8sEngineGpu> gpus = k8sEngineGpuRepository.findAll(spec, pageable);

            // Query templates for the Prometheus HTTP API; "##gpuUUID##" is replaced with each
            // card's UUID before the factory runs the query.
            String usageRateProm = "/api/v1/query?query=DCGM_FI_DEV_GPU_UTIL{UUID='##gpuUUID##'}";
            String memoryUsageRateFreeProm = "/api/v1/query?query=DCGM_FI_DEV_FB_FREE{UUID='##gpuUUID##'}";
            String memoryUsageRateUsedProm = "/api/v1/query?query=DCGM_FI_DEV_FB_USED{UUID='##gpuUUID##'}";
            String gpuProcessProm = "/api/v1/query?query=nvidia_smi_process{GPU_UUID='##gpuUUID##'}";
            // One factory per request, chosen by domain id, serves every card on the page.
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain.getId());
            for (K8sEngineGpu gpu : gpus.getContent()) {
                ListK8sEngineGpuResponse dto = new ListK8sEngineGpuResponse();
                dto.setId(gpu.getId());
                dto.setNodeName(gpu.getK8sEngine().getNode());
                dto.setGpuUUID(gpu.getGpuUUID());
                dto.setGpuType(gpu.getGpuType());
                // Status is always sent as an empty string.
                dto.setStatus("");
                String usageRate = k8sFactory.parsePromResultReturnString(usageRateProm
                        .replaceAll("##gpuUUID##", gpu.getGpuUUID()));

                // Utilisation is shown as the returned string plus "%", e.g. "37" becomes "37%".
                dto.setUsageRate(usageRate + "%");
                String memoryUsageRateFree = k8sFactory.parsePromResultReturnString(memoryUsageRateFreeProm
                        .replaceAll("##gpuUUID##", gpu.getGpuUUID()));
                String memoryUsageRateUsed = k8sFactory.parsePromResultReturnString(memoryUsageRateUsedProm
                        .replaceAll("##gpuUUID##", gpu.getGpuUUID()));
                // Total memory is free plus used, e.g. used "2048" and free "14336" give
                // "2048MB/16384MB"; a non-numeric value makes Long.valueOf throw and the whole
                // list falls into the catch below.
                dto.setMemoryUsageRate(memoryUsageRateUsed + "MB/" + (Long.valueOf(memoryUsageRateFree) + Long.valueOf(memoryUsageRateUsed)) + "MB");
                JSONArray gpuProcessJSON = k8sFactory.parsePromResult(gpuProcessProm
                        .replaceAll("##gpuUUID##", gpu.getGpuUUID()));
                List<ListK8sEngineGpuProcessResponse> processesInfo = new ArrayList<>();
                // Each result element carries a "metric" object whose PROCESS_NAME, PID and
                // USED_GPU_MEMORY labels describe one process on this card; an empty result leaves
                // the card with an empty process list.
                for (Object gpuProcessObj : gpuProcessJSON) {
                    JSONObject jsonObject = JSONObject.parseObject(gpuProcessObj.toString());
                    JSONObject metric = jsonObject.getJSONObject("metric");
                    ListK8sEngineGpuProcessResponse processDto = new ListK8sEngineGpuProcessResponse();
                    processDto.setGpuUUID(gpu.getGpuUUID());
                    processDto.setProcessName(metric.getString("PROCESS_NAME"));
                    processDto.setPid(metric.getString("PID"));
                    processDto.setUsedGpuMemory(metric.getString("USED_GPU_MEMORY") + "MB");

                    processesInfo.add(processDto);
                }
                dto.setProcessesInfo(processesInfo);

                res.getList().add(dto);
            }

            // The page echoed back is the clamped 1-based value.
            res.setPage(currentPage);

            // Size carries the page count, not the page length: 23 cards at pagesize 10 give size
            // 3 and total 23.
            res.setSize((long) gpus.getTotalPages());
            res.setTotal(gpus.getTotalElements());
            res.setCode(0);
            return res;
        } catch (Exception e) {
            // Any failure, including a metric query or number parse for one card, discards the
            // partial list and returns code 1.
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.getlist.error"));
            return res;
        }
    }


    /**
     * Lists each distinct GPU type of the domain with its share and mGPU slice counts, read from
     * the first matching Price row, and the update time of one representative card; the paging
     * parameters are accepted but not applied.
     */
    @RequiresPermissions("user:gpumanager")
    @RequestMapping(value = BASE_PATH + "/type", method = {RequestMethod.GET})
    @Transactional(value = "transactionManager", rollbackFor = {Exception.class})
    @ApiOperation(value = "gpu卡类型列表", notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListK8sEngineGpuTypeResponse> listGPUType(@RequestParam(required = true, defaultValue = "1") Integer currentPage,
                                                                        @RequestParam(required = false, defaultValue = "10") Integer pagesize,
                                                                        HttpServletRequest request) {
        ResultListResponse<ListK8sEngineGpuTypeResponse> res = new ResultListResponse<>();
        try {
            Domain domain = new Domain();

            Long domainId = -1l;
            try {
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            } catch (Exception ignored) {
            }
            domain.setId(domainId);

            List<String> gpuTypeDistinct = k8sEngineGpuRepository.findDistinctGpuType(domain);

            for (String gpuType : gpuTypeDistinct) {
                // A representative non-deleted card of this type supplies the engine, whose own
                // GPU type is the charge item used to look up prices.
                K8sEngineGpu topByGpuType = k8sEngineGpuRepository.findTopByGpuTypeAndK8sEngineDomainAndDeleted(gpuType, domain, 0);
                ListK8sEngineGpuTypeResponse dto = new ListK8sEngineGpuTypeResponse();
                dto.setGpuType(gpuType);
                List<Price> gpuPrices = priceRepository.findByChargeItemAndDomainAndDeleted(topByGpuType.getK8sEngine().getGpuType(), domain, 0);
                // Without a price row the slice counts stay unset in the response; only the first
                // row is read when several match.
                if(!gpuPrices.isEmpty()){
                    dto.setShareNumOfCut(gpuPrices.get(0).getShareSlice());
                    dto.setMGPUNumOfCut(gpuPrices.get(0).getMgpuSlice());
                }
                dto.setUpdatedAt(topByGpuType.getUpdatedAt());

                res.getList().add(dto);
            }
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.getlist.error"));
            return res;
        }
    }


    /**
     * Writes new share and mGPU slice counts onto every non-deleted Price row for the card type's
     * charge item, then sends the mGPU count to the cluster through the factory.
     */
    @RequiresPermissions("user:gpumanager")
    @RequestMapping(value = BASE_PATH + "/type/edit", method = {RequestMethod.POST})
    @Transactional(value = "transactionManager", rollbackFor = {Exception.class})
    @ApiOperation(value = "修改gpu卡切割数", notes = "3.6新增")
    public ResultResponse editGpuNumOfCut(@Valid @RequestBody EditGpuNumOfCutRequest req, BindingResult result,
                                            HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        // Code starts at 1 and the attributes start as a failed operation record, so every early
        // return is reported as a failure; "result" is switched to "true" only after the edits
        // succeed.
        res.setCode(1);
        request.setAttribute("menu", "user:gpumanager");
        request.setAttribute("result", "false");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.gputype.edit.numofcut");
        request.setAttribute("param", req.getGpuType());
        // Validation errors return the first error's message, resolved through MessageUtil,
        // without touching data.
        if (result.hasErrors()) {
            res.setMessage(messageUtil.getMessage(result.getAllErrors().get(0).getDefaultMessage()));
            return res;
        }
        try {
            Domain domain = new Domain();
            Long domainId = -1l;
            try {
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            } catch (Exception ignored) {
            }
            domain.setId(domainId);

            K8sFactory k8sFactory = FactoryCollection.k8sFactory(domain.getId());
            String gpuTypeInDatabase = null;
            // An unknown type finds no card, and the request then succeeds with code 0 while
            // changing nothing.
            K8sEngineGpu k8sEngineGpu = k8sEngineGpuRepository.findTopByGpuTypeAndK8sEngineDomainAndDeleted(req.getGpuType(), domain, 0);
            if(k8sEngineGpu != null){
                gpuTypeInDatabase = k8sEngineGpu.getK8sEngine().getGpuType();
                List<Price> gpuPrices = priceRepository.findByChargeItemAndDomainAndDeleted(gpuTypeInDatabase, domain, 0);
                // Each matching Price row receives the same two counts, so all duplicates stay
                // consistent.
                for (Price gpuPrice : gpuPrices){
                    gpuPrice.setShareSlice(req.getShareNumOfCut());
                    gpuPrice.setMgpuSlice(req.getMGPUNumOfCut());
                    priceRepository.save(gpuPrice);
                }
                k8sEngineGpuRepository.save(k8sEngineGpu);
                if(gpuTypeInDatabase != null){
                    // The cluster is updated only after the price rows are saved, and only with
                    // the mGPU count; the share count is stored in the database alone.
                    k8sFactory.editVgpuCount(gpuTypeInDatabase, req.getMGPUNumOfCut());
                }
            }
            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.engine.patch.share.error"));
            // Throwing rather than returning lets the transaction, declared to roll back on
            // Exception, undo the price updates when the cluster call or a save fails; the message
            // set on res is therefore never returned.
            throw new Exception(messageUtil.getMessage("msg.engine.patch.share.error"));
        }
    }

}
