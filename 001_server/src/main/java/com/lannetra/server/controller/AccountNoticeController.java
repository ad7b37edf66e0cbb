/*
 * REST endpoints for account notices: a paged, filtered, sorted list, and a soft delete. The list
 * builds a Spring Data sort, page request and JPA Specification from the query parameters, then
 * maps each entity page to response DTOs with "--" placeholders for missing user or department.
 * The delete flags the notice and its pushes as deleted and writes operation-log fields onto the
 * request. Exceptions thrown here fall to the inherited BaseController handler.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.AccountNoticeRepository;
import com.lannetra.server.entity.AccountNotice;
import com.lannetra.server.entity.AccountNoticePush;
import com.lannetra.server.model.response.ListAccountNoticeResponse;
import com.lannetra.server.model.response.OperationResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;
import com.lannetra.server.common.TimeUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(description = "业务管理-通知管理")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class AccountNoticeController extends BaseController {

    /**
     * log日志
     */
    private static final Logger logger = Logger.getLogger(AccountNoticeController.class);

    /**
     * Shared by both endpoints; the delete path appends "/{id}".
     */
    public static final String BASE_PATH = "/v1.1/mgr/accountnotice";

    @Autowired
    private AccountNoticeRepository accountNoticeRepository;

    @Autowired
    private MessageUtil messageUtil;

    /**
     * <br>
     * <b>Description：</b><br>获取消息列表
     */
    @RequiresPermissions("user:selectaccountnotice")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "通知列表", notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "search", value = "搜索内容", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "startTime", value = "开始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "endTime", value = "结束时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListAccountNoticeResponse> listAccountNotice(@RequestParam(required = false) final String search,
                                                                           @RequestParam(required = false) Integer dateType,
                                                                           @RequestParam(required = false) final String startTime,
                                                                           @RequestParam(required = false) final String endTime,
                                                                           @RequestParam(required = true, defaultValue = "1") Integer currentPage,
                                                                           @RequestParam(required = false, defaultValue = "10") Integer pagesize,
                                                                           HttpServletRequest request) {
        ResultListResponse<ListAccountNoticeResponse> res = new ResultListResponse<>();
        try {
            // The default order is id descending. dateType 0 gives createdAt ascending, 1 gives
            // createdAt descending, and any other value keeps the id order.
            Sort sort = Sort.by(Sort.Direction.DESC, "id");
            if (null != dateType && 0 == dateType) {
                sort = Sort.by(Sort.Direction.ASC, "createdAt");
            } else if (null != dateType && 1 == dateType) {
                sort = Sort.by(Sort.Direction.DESC, "createdAt");
            }

            // The client pages from 1, but PageRequest pages from 0. For example, currentPage 0 is
            // raised to 1, which becomes page index 0 with the default pagesize of 10.
            if (currentPage < 1) {
                currentPage = 1;
            }
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
            // Adds every predicate to the query through query.where and returns null rather than
            // returning the conjunction.
            Specification<AccountNotice> spec = new Specification<AccountNotice>() {
                public Predicate toPredicate(Root<AccountNotice> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    //逻辑删除
                    lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    //搜索内容
                    if (!StringUtils.isEmpty(search)) {
                        // One search term is matched as a substring of any of four columns,
                        // including the joined organization name. For example, "abc" becomes
                        // "%abc%" in each like.
                        lstPredicates.add(cb.or(
                                cb.like(root.get("title"), "%" + search + "%"),
                                cb.like(root.get("content"), "%" + search + "%"),
                                cb.like(root.get("creator"), "%" + search + "%"),
                                cb.like(root.get("organization").get("name"), "%" + search + "%")
                        ));
                    }
                    // Dates are expected as yyyy-MM-dd. The range filter applies only when both
                    // ends are given; if either is missing or fails to parse, no createdAt filter
                    // is added.
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
                    if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)) {
                        try {
                            // Both bounds pass through TimeUtil.startOfDay and TimeUtil.endOfDay
                            // before the between comparison.
                            lstPredicates.add(cb.between(root.get("createdAt"), TimeUtil.startOfDay(d.parse(startTime)), TimeUtil.endOfDay(d.parse(endTime))));
                        } catch (ParseException e1) {
                            // unparsable dates: no time filter
                        }
                    }


                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            Page<AccountNotice> accountNoticeList = accountNoticeRepository.findAll(spec, pageable);
            Long total = accountNoticeList.getTotalElements();
            List<ListAccountNoticeResponse> list = new ArrayList<>();
            for (AccountNotice accountNotice : accountNoticeList.getContent()
                    ) {
                ListAccountNoticeResponse dto = new ListAccountNoticeResponse();
                dto.setId(accountNotice.getId());
                dto.setTitle(accountNotice.getTitle());
                dto.setContent(accountNotice.getContent());
                dto.setCreatedAt(accountNotice.getCreatedAt());
                dto.setState(accountNotice.getState());
                // Organization is dereferenced without a null check. A notice with no organization
                // throws here, and the outer catch turns the whole list into an error response.
                dto.setOrgGuid(accountNotice.getOrganization().getGuid());
                dto.setOrgName(accountNotice.getOrganization().getName());
                // A missing user or department is shown as "--" rather than left null.
                if (accountNotice.getUser() != null) {
                    dto.setUsername(accountNotice.getUser().getUsername());
                    dto.setFullName(accountNotice.getUser().getName());
                } else {
                    dto.setUsername("--");
                    dto.setFullName("--");
                }
                if (accountNotice.getOrgConfigDepartment() != null) {
                    dto.setDepartmentsGuid(accountNotice.getOrgConfigDepartment().getGuid());
                    dto.setDepartmentsName(accountNotice.getOrgConfigDepartment().getName());
                } else {
                    dto.setDepartmentsGuid("--");
                    dto.setDepartmentsName("--");
                }

                // Only states 0 and 1 get a label; a null or other state leaves stateZh_cn unset.
                if (accountNotice.getState() != null && accountNotice.getState() == 0) {
                    dto.setStateZh_cn("未推送");
                } else if (accountNotice.getState() != null && accountNotice.getState() == 1) {
                    dto.setStateZh_cn("已推送");
                }

                // With a null user, this throws before anything is set and the empty catch
                // swallows it. Username then keeps its "--" value and creator stays unset.
                try {
                    dto.setCreator(accountNotice.getUser().getName());
                    dto.setUsername(accountNotice.getUser().getUsername());
                } catch (Exception e) {
                }

                // Same pattern for the department: a null department leaves team and teamGuid
                // unset while departmentsGuid and departmentsName keep "--".
                try {
                    dto.setTeam(accountNotice.getOrgConfigDepartment().getName());
                    dto.setTeamGuid(accountNotice.getOrgConfigDepartment().getGuid());
                } catch (Exception e) {
                }
                list.add(dto);
            }
            res.setList(list);
            // page echoes the clamped page number, size carries the total page count, and total
            // carries the element count.
            res.setPage(currentPage);
            res.setSize((long) accountNoticeList.getTotalPages());
            res.setTotal(total);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            // Any failure while querying or mapping gives code 1 with a localized message instead
            // of propagating.
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.payment.requried.getlist.error"));
            return res;
        }
    }

    /**
     * <br>
     * <b>Description：</b><br>逻辑删除通知
     *
     * @param id      id
     * @param request request
     */
    @RequiresPermissions("user:deleteaccountnotice")
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除通知", notes = "")
    public OperationResponse delNotice(@PathVariable("id") Long id,
                                       HttpServletRequest request) throws Exception {
        OperationResponse res = new OperationResponse();
        // These request attributes carry the operation-log menu, message key, parameters and
        // result for whatever reads them after the handler.
        request.setAttribute("menu", "user:deleteaccountnotice");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.delete.account.notice");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.accountnotice.id.error"));
                return res;
            }
            AccountNotice accountNotice = accountNoticeRepository.findOne(id);
            if (accountNotice == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.accountnotice.not.exist"));
                return res;
            }
            // Set only after the lookup succeeds, because it needs the notice title and id, joined
            // by "##".
            request.setAttribute("param", accountNotice.getTitle() + "##" + accountNotice.getId());

            // The delete is a soft delete. The notice and each of its pushes get deleted = 1, and
            // the notice is then saved.
            accountNotice.setDeleted(1);
            for (AccountNoticePush push : accountNotice.getNoticePush()
                    ) {
                push.setDeleted(1);
            }
            accountNoticeRepository.save(accountNotice);
            //设置操作日志值
            Map<String, Object> map = OperatorBaseUtil.changeValueToMap(accountNotice);
            // The map is built after the deleted flags were set. Its braces are stripped, so
            // "{a=1, b=2}" becomes "a=1, b=2".
            request.setAttribute("content_details_before", map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            res.setCode(0);
            request.setAttribute("result", "true");
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.accountnotice.delete.error"));
            // The error is rethrown rather than returned. This matches rollbackFor =
            // Exception.class and lets BaseController's handler build the response, which carries
            // the exception message with code 1.
            throw new Exception(messageUtil.getMessage("msg.accountnotice.delete.error"));
        }
    }

}
