/*
 * Lists recharge records page by page, newest first, filtered by optional type, status, free-text
 * search and date range. A JPA Specification combines every active filter with AND, and the
 * repository runs it together with a Pageable. Each Recharge becomes a response row carrying its
 * money formatted to four decimals, its organization and user fields, and localized type and
 * status labels. Any failure yields code 1 with a localized error text.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.RechargeRepository;
import com.lannetra.server.entity.Recharge;
import com.lannetra.server.model.response.ListRechargesResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.common.TimeUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.text.DecimalFormat;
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

/**
 * Exposes a single GET endpoint under BASE_PATH, gated by the "user:selectrecharges" permission.
 */
@RestController
@Api(description = "财务管理-充值记录接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class RechargesController extends BaseController {
    private static final Logger logger = Logger.getLogger(RechargesController.class);
    public static final String BASE_PATH = "/v1.1/mgr/recharge";

    @Autowired private RechargeRepository rechargeRepository;
    @Autowired    private MessageUtil messageUtil;

    @RequiresPermissions("user:selectrecharges")
    @RequestMapping(method = RequestMethod.GET, value = BASE_PATH)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "充值列表", notes = "")
    @ApiImplicitParams({
        @ApiImplicitParam(name = "search", value = "搜索内容", required = false, dataType = "String"),
        @ApiImplicitParam(name = "type", value = "充值类型(0系统充值，1用户充值....)", required = false, dataType = "Integer"),
        @ApiImplicitParam(name = "status", value = "充值状态(0充值中，1充值成功)", required = false, dataType = "Integer"),
        @ApiImplicitParam(name = "startTime", value = "开始时间", required = false, dataType = "String"),
        @ApiImplicitParam(name = "endTime", value = "结束时间", required = false, dataType = "String"),
        @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
        @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer") })
    public ResultListResponse<ListRechargesResponse> listRecharges(
            @RequestParam(required = false) String search,
            @RequestParam(required = false) Integer type, 
            @RequestParam(required = false) Integer status,
            @RequestParam(required = false) String startTime, 
            @RequestParam(required = false) String endTime,
            @RequestParam(required = true, defaultValue = "1") Integer currentPage,
            @RequestParam(required = false, defaultValue = "10") Integer pagesize,
            HttpServletRequest request) {
        ResultListResponse<ListRechargesResponse> res = new ResultListResponse<ListRechargesResponse>();
        try {
            Sort sort = Sort.by(Sort.Direction.DESC, "createdAt");
            // Pages are 1-based in the API and 0-based in PageRequest. A currentPage of 0 or below
            // is clamped to 1, and page 3 becomes index 2.
            if (currentPage < 1) {
                currentPage = 1;
            }
            // pagesize is not checked. A value below 1 makes PageRequest.of throw, which the catch
            // turns into code 1.
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
            Specification<Recharge> spec = new Specification<Recharge>() {
                public Predicate toPredicate(Root<Recharge> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    // Type and status filter by equality on the entity fields of the same name.
                    if (!StringUtils.isEmpty(type + "")) {
                        lstPredicates.add(cb.equal(root.get("type"), type));
                    }

                    if (!StringUtils.isEmpty(status + "")) {
                        lstPredicates.add(cb.equal(root.get("status"), status));
                    }

                    if (!StringUtils.isEmpty(search)) {
                        // A numeric search also matches the money column cast to text, so "100"
                        // finds amounts whose text contains 100. A non-numeric search checks only
                        // trade number, organization name and guid, and user username and name.
                        if (StringUtils.isDouble(search)) {
                            lstPredicates.add(cb.or(cb.like(root.get("tradeNo"), "%" + search.trim() + "%"),
                                    cb.like(root.get("money").as(String.class), "%" + search.trim() + "%"), 
                                    cb.like(root.get("organization").get("name"), "%" + search.trim() + "%"),
                                    cb.like(root.get("organization").get("guid"), "%" + search.trim() + "%"),
                                    cb.like(root.get("user").get("username"), "%" + search.trim() + "%"),
                                    cb.like(root.get("user").get("name"), "%" + search.trim() + "%")));
                        } else {
                            lstPredicates.add(cb.or(cb.like(root.get("tradeNo"), "%" + search.trim() + "%"),
                                    cb.like(root.get("organization").get("name"), "%" + search.trim() + "%"),
                                    cb.like(root.get("organization").get("guid"), "%" + search.trim() + "%"),
                                    cb.like(root.get("user").get("username"), "%" + search.trim() + "%"),
                                    cb.like(root.get("user").get("name"), "%" + search.trim() + "%")));
                        }
                    }
                    // The date filter applies only when both ends are given. It runs from the
                    // start of the start day to the end of the end day, so equal dates cover that
                    // whole day.
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
                    if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)) {
                        try {
                            lstPredicates.add(cb.between(root.get("createdAt"), TimeUtil.startOfDay(d.parse(startTime)),TimeUtil.endOfDay(d.parse(endTime))));
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                    }

                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    // The predicates are attached through query.where rather than returned. With
                    // no filters active, the AND of zero predicates matches every row.
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));

                    return null;
                }
            };
            // One query returns both the page content and the total counts used in the response.
            Page<Recharge> rechargesList = rechargeRepository.findAll(spec,pageable);
            List<ListRechargesResponse> list = new ArrayList<ListRechargesResponse>();
            if (rechargesList != null) {
                for (Recharge recharge : rechargesList) {
                    ListRechargesResponse dto = new ListRechargesResponse();
                    dto.setId(recharge.getId());
                    dto.setCreatedAt(recharge.getCreatedAt());
                    dto.setGuid(recharge.getGuid());
                    dto.setTradeNo(recharge.getTradeNo());
                    // Money is formatted with four fixed decimals, so 12.5 becomes "12.5000".
                    dto.setMoeny(new DecimalFormat("0.0000").format(recharge.getMoney())+"");
                    dto.setOrgName(recharge.getOrganization().getName());
                    dto.setOrgGuid(recharge.getOrganization().getGuid());
                    dto.setName(recharge.getUser().getName());
                    dto.setUserName(recharge.getUser().getUsername());
                    dto.setType(recharge.getType());
                    // The label defaults to "unknown" and is replaced for type 0 (system) and type
                    // 1 (user).
                    dto.setTypeValue(messageUtil.getMessage("msg.recharge.type.notknow"));
                    if (0 == recharge.getType()) {
                        dto.setTypeValue(messageUtil.getMessage("msg.recharge.type.system"));
                    } else if (1 == recharge.getType()) {
                        dto.setTypeValue(messageUtil.getMessage("msg.recharge.type.user"));
                    }
                    dto.setStatus(recharge.getStatus());
                    // Status 0, 1 and 2 map to recharging, success and failure. Any other status
                    // leaves statusValue unset.
                    if (0 == recharge.getStatus()) {
                        dto.setStatusValue(messageUtil.getMessage("msg.recharge.recharging"));
                    } else if (1 == recharge.getStatus()) {
                        dto.setStatusValue(messageUtil.getMessage("msg.recharge.recharg.success"));
                    } else if (2 == recharge.getStatus()) {
                        dto.setStatusValue(messageUtil.getMessage("msg.recharge.recharg.fail"));
                    }
                    list.add(dto);
                }
            }
            res.setList(list);
            // page echoes the clamped 1-based page, and size carries the total page count rather
            // than the page size.
            res.setPage(currentPage);
            res.setSize(((long) rechargesList.getTotalPages()));
            // total is the number of records matching all filters across every page.
            res.setTotal(rechargesList.getTotalElements());
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.recharge.getlist.error"));
            return res;
        }
    }
}
