/*
 * Serves the security-audit list: a paged, filtered view of management operation-log rows,
 * available once TokenService accepts the token header. Sorting and paging come from request
 * parameters. Filtering is a JPA Specification built per query from the search text, the result, a
 * date range and the caller's domain. Each returned row is then rendered for display: its content
 * key is resolved through MessageUtil and formatted with the "##"-separated param, [[key]] markers
 * in the before/after details are localized, and menu and result get readable labels.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.MgrOperationLogRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.MgrOperationLog;
import com.lannetra.server.model.response.ListMgrOperationLogResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.service.TokenService;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.common.TimeUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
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
 * 控制层
 *
 */
@RestController
@Api(description = "安全中心-安全审计")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class MgrOperationLogController extends BaseController {

    private static final Logger logger = Logger.getLogger(MgrOperationLogController.class);
    public static final String BASE_PATH = "/v1.1/mgr/mgroperation";

    @Autowired
    private MgrOperationLogRepository mgrOperationLogRepository;
    @Autowired
    private TokenService tokenService;

    @Autowired
    private MessageUtil messageUtil;

    /**
     * 获取安全审计列表
     *
     * @param search
     * @param dateType
     * @param res
     * @param createdAt
     * @param updatedAt
     * @param currentPage
     * @param pagesize
     * @param request
     * @return
     */
    @RequiresPermissions(value = {"user:selectmgroperlog"})
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "安全审计列表", notes = "")
    @ApiImplicitParams({@ApiImplicitParam(name = "search", value = "搜索内容", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "res", value = "-1表示失败，0表示成功", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListMgrOperationLogResponse> listOperation(@RequestParam(required = false) String search,
                                                                         @RequestParam(required = false) Integer dateType,
                                                                         @RequestParam(required = false) String res,
                                                                         @RequestParam(required = false) String createdAt,
                                                                         @RequestParam(required = false) String updatedAt,
                                                                         @RequestParam(required = true, defaultValue = "1") Integer currentPage,
                                                                         @RequestParam(required = false, defaultValue = "10") Integer pagesize,
                                                                         HttpServletRequest request) {
        ResultListResponse<ListMgrOperationLogResponse> result = new ResultListResponse<>();
        try {

            // checkToken returns 0 for a valid token. Any other value becomes the response code
            // and, as a string, the message key; a result of 2, for instance, looks up message
            // "2".
            int auth = tokenService.checkToken(request.getHeader("token"));
            if (0 != auth) {
                result.setCode(auth);
                result.setMessage(messageUtil.getMessage(auth + ""));
                return result;
            }
            // The default order is id descending. dateType 0 sorts by createdAt ascending, 1 by
            // createdAt descending, and any other value keeps the id order.
            Sort sort = Sort.by(Sort.Direction.DESC, "id");
            if (null != dateType && 0 == dateType) {
                sort = Sort.by(Sort.Direction.ASC, "createdAt");
            } else if (null != dateType && 1 == dateType) {
                sort = Sort.by(Sort.Direction.DESC, "createdAt");
            }
            // Pages are 1-based here and 0-based in PageRequest, so currentPage 1 becomes index 0
            // and values below 1 are raised to 1. A pagesize below 1 makes PageRequest.of throw,
            // which the outer catch turns into code 1.
            if (currentPage < 1) {
                currentPage = 1;
            }
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);

            Specification<MgrOperationLog> spec = new Specification<MgrOperationLog>() {
                @Override
                public Predicate toPredicate(Root<MgrOperationLog> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<>();
                    Domain domain = new Domain();
                    // The domain id comes from request attribute "domain"; if it is absent or not
                    // a number, -1 is used.
                    Long domainId = -1L;
                    try {
                        domainId = Long.valueOf(request.getAttribute("domain").toString());
                    } catch (Exception e1) {
                    }
                    domain.setId(domainId);
                    // A row passes this first condition if it is a password-change or login entry,
                    // the two content keys LoginController writes, or if it belongs to the
                    // caller's domain. All later conditions are ANDed with it.
                    lstPredicates.add(cb.or(cb.equal(root.get("content"), "msg.operationloginterceptor.2.0.edit.mgruser.pwd"),
                            cb.equal(root.get("content"), "msg.operationloginterceptor.2.0.mgruser.login"),
                            cb.equal(root.get("domain"), domain)
                    ));

                    // The search text is trimmed and matched as a substring of operator or param;
                    // a search for an IP therefore finds login rows through their "name##ip"
                    // param.
                    if (!StringUtils.isEmpty(search)) {
                        lstPredicates.add(cb.or((Expression) cb.like(root.get("operator"), "%" + search.trim() + "%"),
                                (Expression) cb.like(root.get("param"), "%" + search.trim() + "%")));
                    }
                    if (!StringUtils.isEmpty(res)) {
                        // res is compared as given, for example "0" or "-1".
                        lstPredicates.add(cb.equal(root.get("res"), res));
                    }

                    // Dates use yyyy-MM-dd, and an unparseable value adds no condition. createdAt
                    // sets a lower bound at the start of its day; updatedAt bounds the same
                    // createdAt column at the end of its day, so one date in both keeps that whole
                    // day.
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");

                    if (!StringUtils.isEmpty(createdAt)) {
                        try {
                            Date date = d.parse(createdAt);
                            lstPredicates.add(cb.greaterThanOrEqualTo(root.get("createdAt"), TimeUtil.startOfDay(date)));
                        } catch (Exception e1) {
                        }
                    }
                    if (!StringUtils.isEmpty(updatedAt)) {
                        try {
                            Date date = d.parse(updatedAt);
                            lstPredicates.add(cb.lessThanOrEqualTo(root.get("createdAt"), TimeUtil.endOfDay(date)));
                        } catch (Exception e1) {
                        }
                    }
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    // The conditions take effect through query.where, and the method itself
                    // returns null.
                    query.where((Expression) cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            Page<MgrOperationLog> operatorList = mgrOperationLogRepository.findAll(spec, pageable);
            Long total = operatorList.getTotalElements();
            for (MgrOperationLog oper : operatorList.getContent()) {
                ListMgrOperationLogResponse dto = new ListMgrOperationLogResponse();
                dto.setId(oper.getId());
                dto.setOperator(oper.getOperator());
                // Content starts as "--" and is replaced only when the message lookup and
                // formatting succeed.
                dto.setContent("--");
                try {
                    String param = oper.getParam();
                    for (String p : param.split("##")) {
                        if (p.startsWith("%")) {
                            param = param.replaceAll(p, messageUtil.getMessage(p.substring(1)));
                        }
                    }
                    dto.setContent(String.format(messageUtil.getMessage(oper.getContent()), (Object[]) param.split("##")));
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    dto.setContent(oper.getContent());
                }
                dto.setContent(StringUtils.isEmpty(dto.getContent()) ? "--" : dto.getContent());

                try {
                    String before = oper.getContentDetailsBefore();
                    String after = oper.getContentDetailsAfter();
                    if (StringUtils.isEmpty(after)) {
                        dto.setContentDetailsAfter("");
                    } else {
                        // Each [[key]] marker is replaced by its localized message, so
                        // "[[msg.operationloginterceptor.2.0.pwd]]=******" becomes the localized
                        // label followed by "=******".
                        List<String> list = StringUtils.getStrContainData(after, "\\[\\[", "\\]\\]", false);
                        for (String message : list) {
                            after = after.replaceAll("\\[\\[" + message + "\\]\\]", messageUtil.getMessage(message));
                        }
                        // String.format with no arguments throws if the text holds a conversion
                        // needing one; the catch below then keeps both detail strings unchanged.
                        dto.setContentDetailsAfter(String.format(after));
                    }
                    if (StringUtils.isEmpty(before)) {
                        dto.setContentDetailsBefore("");
                    } else {
                        List<String> list = StringUtils.getStrContainData(before, "\\[\\[", "\\]\\]", false);
                        for (String message : list) {
                            before = before.replaceAll("\\[\\[" + message + "\\]\\]", messageUtil.getMessage(message));
                        }
                        dto.setContentDetailsBefore(String.format(before));
                    }
                } catch (Exception e) {
                    dto.setContentDetailsAfter(oper.getContentDetailsAfter());
                    dto.setContentDetailsBefore(oper.getContentDetailsBefore());
                }
                dto.setDuration(oper.getDuration());
                dto.setIndex(oper.getIndex());
                dto.setIndexZh_cn("--");
                // A type 1 menu joins the parent and own names with "-", and a type 2 joins the
                // grandparent and parent names. No menu or any other type leaves "--", as for the
                // login and password rows, which are saved with a null menu.
                if (oper.getMenu() != null) {
                    if (oper.getMenu().getType() == 1) {
                        dto.setIndexZh_cn(oper.getMenu().getParentMenu().getName() + "-" + oper.getMenu().getName());
                    } else if (oper.getMenu().getType() == 2) {
                        dto.setIndexZh_cn(oper.getMenu().getParentMenu().getParentMenu().getName() + "-" + oper.getMenu().getParentMenu().getName());
                    }
                }
                dto.setRes(oper.getRes());
                // A null or -1 result is labelled failed and 0 succeeded; any other value gets no
                // label.
                if (oper.getRes() != null && oper.getRes() != -1) {
                    if (oper.getRes() == 0) {
                        dto.setResZh_cn(messageUtil.getMessage("msg.mgroperation.operation.success"));
                    }
                } else {
                    dto.setResZh_cn(messageUtil.getMessage("msg.mgroperation.operation.failed"));
                }
                dto.setCreatedAt(oper.getCreatedAt());
                result.getList().add(dto);
            }
            // page echoes the clamped request page, size carries the page count and total the
            // number of matching rows.
            result.setPage(currentPage);
            result.setSize((long) operatorList.getTotalPages());
            result.setTotal(total);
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
