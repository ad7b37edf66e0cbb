/*
 * Serves a paged, filterable list of operation-log entries over GET. The request parameters become
 * a sort order, a zero-based page request and a JPA Specification whose filters are combined with
 * AND. The repository runs that query, and each returned entity is copied field by field into a
 * response item. Any exception, including bad numeric or paging input raised while the query runs,
 * is caught and turned into code 1 with a localized message, so the caller gets a response object
 * rather than a thrown exception.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.OperationLogRepository;
import com.lannetra.server.entity.OperationLog;
import com.lannetra.server.model.response.ListOperationLogResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.common.TimeUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(description = "产品管理-安全审计")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class OperationLogController extends BaseController {
    /**
     * Class-level logger, used both for date parse failures inside the specification and for the
     * catch-all in listOperation.
     */
    private static final Logger logger = Logger.getLogger(OperationLogController.class);
    public static final String BASE_PATH = "/v1.1/mgr/operation";

    @Autowired
    private OperationLogRepository operationLogRepository;
    @Autowired
    private MessageUtil messageUtil;

    @RequiresPermissions("user:selectmgroperlog")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = {Exception.class})
    @ApiOperation(value = "安全审计列表", notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "search", value = "搜索内容", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType="Integer"),
            @ApiImplicitParam(name = "resourceType", value = "资源类型", required = false, dataType="Integer"),
            @ApiImplicitParam(name = "res", value = "-1表示失败，0表示成功", required = false, dataType="Integer"),
            @ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType="Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType="Integer")
    })
    public ResultListResponse<ListOperationLogResponse> listOperation(@RequestParam(required = false) String search,
                                                              @RequestParam(required = false) Integer dateType,
                                                              @RequestParam(required = false) Integer resourceType,
                                                              @RequestParam(required = false) String res,
                                                              @RequestParam(required = false) String createdAt,
                                                              @RequestParam(required = false) String updatedAt,
                                                              @RequestParam(required = true, defaultValue = "1") Integer currentPage,
                                                              @RequestParam(required = false, defaultValue = "10") Integer pagesize,
                                                              HttpServletRequest request) {
        ResultListResponse<ListOperationLogResponse> result = new ResultListResponse<>();
        try {
            // The default order is newest id first; dateType 0 or 1 switches to createdAt
            // ascending or descending, and any other value keeps the id order.
            Sort sort = Sort.by(Sort.Direction.DESC, "id");
            if (null != dateType && 0 == dateType) {
                sort = Sort.by(Sort.Direction.ASC, "createdAt");
            } else if (null != dateType && 1 == dateType) {
                sort = Sort.by(Sort.Direction.DESC, "createdAt");
            }
            // Clamps page numbers below 1 so that currentPage - 1 is never negative; for example 0
            // and -5 both become page 1, the first rows.
            if (currentPage < 1) {
                currentPage = 1;
            }
            // Spring pages are zero-based while this API's pages are one-based, so currentPage 3
            // with pagesize 10 becomes PageRequest.of(2, 10), rows 21 to 30 in sort order.
            // pagesize is passed on unchanged, and a value below 1 makes PageRequest throw, which
            // the outer catch reports as code 1.
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
            // The anonymous Specification captures the request parameters and is evaluated by the
            // repository when findAll runs, not here.
            Specification<OperationLog> spec = new Specification<OperationLog>() {
                public Predicate toPredicate(Root<OperationLog> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    // A non-empty search term is trimmed and matched as a substring against six
                    // text columns, and a match in any one of them is enough; for example "10.0"
                    // matches an entry whose operationIp contains it.
                    if (!StringUtils.isEmpty(search)) {
                        lstPredicates.add(cb.or(
                                cb.like(root.get("name"), "%" + search.trim() + "%"),
                                cb.like(root.get("username"), "%" + search.trim() + "%"),
                                cb.like(root.get("operationIp"), "%" + search.trim() + "%"),
                                cb.like(root.get("address"), "%" + search.trim() + "%"),
                                cb.like(root.get("content"), "%" + search.trim() + "%"),
                                cb.like(root.get("resourceName"), "%" + search.trim() + "%")
                        ));
                    }
                    if (null != resourceType) {
                        lstPredicates.add(cb.equal(root.get("resourceType"), resourceType));
                    }
                    // res arrives as a string and is trimmed and parsed here, so a non-numeric
                    // value throws NumberFormatException during findAll and the request ends with
                    // code 1.
                    if (!StringUtils.isEmpty(res)) {
                        lstPredicates.add(cb.equal(root.get("res"), Integer.valueOf(res.trim())));
                    }

                    // The formatter is created on each evaluation, so concurrent requests never
                    // share this non-thread-safe SimpleDateFormat.
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");

                    // The date filter applies only when both bounds are given, and a lone
                    // createdAt or updatedAt is ignored. Both bounds restrict the createdAt
                    // column, widened with TimeUtil.startOfDay and endOfDay.
                    if (!StringUtils.isEmpty(createdAt) && !StringUtils.isEmpty(updatedAt)) {
                        try {
                            lstPredicates.add(cb.between(root.get("createdAt"), TimeUtil.startOfDay(d.parse(createdAt)), TimeUtil.endOfDay(d.parse(updatedAt))));
                        } catch (ParseException e) {
                            logger.error(e.getMessage(),e);
                        }
                    }

                    // With no filters the array is empty, and cb.and of no predicates is an
                    // always-true conjunction, so every row matches.
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));

                    // the restriction is set on the query itself
                    return null;
                }
            };
            // Runs the filtered, sorted page query; getTotalElements is the matching row count
            // across all pages, not just this page.
            Page<OperationLog> operatorList = operationLogRepository.findAll(spec, pageable);
            Long total = operatorList.getTotalElements();

            for (OperationLog oper : operatorList.getContent()) {
                ListOperationLogResponse dto = new ListOperationLogResponse();
                dto.setId(oper.getId());
                dto.setName(oper.getName());
                dto.setUsername(oper.getUsername());
                // Each entry needs an organization: a null one throws here, and the whole request
                // returns code 1 instead of a partial list.
                dto.setOrgName(oper.getOrganization().getName());
                dto.setOrgGuid(oper.getOrganization().getGuid());
                dto.setIp(oper.getOperationIp());
                dto.setAddress(oper.getAddress());
                dto.setContent(oper.getContent());
                dto.setResourceName(oper.getResourceName());
                dto.setResourceType(oper.getResourceType());
                dto.setDuration(oper.getDuration());
                dto.setRes(oper.getRes());
                dto.setCreatedAt(oper.getCreatedAt());
                // errorMessage is copied only when res is not 1; when res is 1 the item's
                // errorMessage is left unset.
                if (oper.getRes() != 1) {
                    dto.setErrorMessage(oper.getErrorMessage());
                }
                result.getList().add(dto);
            }
            // page echoes the clamped page number, so a request for page 0 reports 1. size holds
            // the number of pages, not the page size: 45 matches with pagesize 10 give 5.
            result.setPage(currentPage);
            result.setSize((long) operatorList.getTotalPages());
            result.setTotal(total);
            // Code 0 marks success; the catch below uses 1.
            result.setCode(0);
            return result;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            result.setCode(1);
            result.setMessage(messageUtil.getMessage("msg.mgroperation.getlist.error"));
            return result;
        }

    }

}
