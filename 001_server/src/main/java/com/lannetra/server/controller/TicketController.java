/*
 * Serves the ticket management REST endpoints: a paged and filtered ticket list, one ticket with
 * its reply thread, posting an administrator reply, and soft deletion. Tickets are read through
 * TicketRepository, and replies are stored as TicketContinue rows through
 * TicketContinueRepository; every handler runs in the "transactionManager" transaction. Each
 * handler returns a response object with a numeric code and text resolved by MessageUtil: 0 means
 * success and 1 means an exception was caught. Code 3 is used by the detail, reply and delete
 * handlers for a rejected id, an unknown ticket or empty reply content. Reply image URLs are
 * stored as one comma-joined string, which the detail handler splits back into an array.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.TicketContinueRepository;
import com.lannetra.server.dao.TicketRepository;
import com.lannetra.server.entity.Ticket;
import com.lannetra.server.entity.TicketContinue;
import com.lannetra.server.model.request.ReplyTicketRequest;
import com.lannetra.server.model.response.GetTicketResponse;
import com.lannetra.server.model.response.ListTicketResponse;
import com.lannetra.server.model.response.OperationResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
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
import java.util.Date;
import java.util.List;
import java.util.Map;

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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 *  工单
 */
@RestController
@Api(description = "业务管理-工单管理接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class TicketController extends BaseController {
    private final static Logger logger = Logger.getLogger(TicketController.class);

    /**
     * Shared route prefix: the list and reply handlers use it as is, while the detail and delete
     * handlers append an "/{id}" segment.
     */
    public static final String BASE_PATH = "/v1.1/mgr/ticket";

    @Autowired
    private TicketRepository ticketRepository;
    /**
     * Stores reply rows; the reply handler saves through it, while the detail handler reads
     * replies through the ticket's own collection.
     */
    @Autowired
    private TicketContinueRepository ticketContinueRepository;

    /**
     * Resolves message keys into display text for status labels, operator labels and error
     * messages.
     */
    @Autowired
    private MessageUtil messageUtil;




    /**
     * 获取工单列表
     */
    @RequiresPermissions("user:selectticket")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "工单管理列表", notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "status", value = "状态：0待处理，1已处理（处理中），2已关闭", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "search", value = "标题、问题描述关键字", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "0表示时间升序，１表示时间降序", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer") })
    public ResultListResponse<ListTicketResponse> listTicket(
            @RequestParam(required = false) final Integer status,
            @RequestParam(required = false) String createdAt,
            @RequestParam(required = false) Integer dateType,
            @RequestParam(required = false) String search,
            @RequestParam(required = false) String updatedAt,
            @RequestParam(required = true, defaultValue = "1") Integer currentPage,
            @RequestParam(required = false, defaultValue = "10") Integer pagesize,
            HttpServletRequest request) {
        ResultListResponse<ListTicketResponse> res = new ResultListResponse<ListTicketResponse>();
        try {
            // Newest first is the default; dateType 0 switches to oldest first, and 1, null or any
            // other value keeps descending order.
            Sort sort = Sort.by(Sort.Direction.DESC, "createdAt");
            if (null != dateType && 0 == dateType) {
                sort = Sort.by(Sort.Direction.ASC, "createdAt");
            } else if (null != dateType && 1 == dateType) {
                sort = Sort.by(Sort.Direction.DESC, "createdAt");
            }

            // Pages are one-based at the API but zero-based in PageRequest, so 0 or -3 is raised
            // to 1 and becomes page index 0.
            if (currentPage < 1) {
                currentPage = 1;
            }
            // Example: currentPage 3 with pagesize 10 gives page index 2, which is the 21st to
            // 30th tickets in the chosen order.
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);


            // Collects the filters into a list that is ANDed into the query's where clause.
            Specification<Ticket> spec = new Specification<Ticket>() {
                @Override
                public Predicate toPredicate(Root<Ticket> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<>();
                    // Hides soft-deleted tickets, which the delete handler marks with deleted = 1.
                    lstPredicates.add(cb.equal(root.<Integer>get("deleted"), 0));
                    if (!StringUtils.isEmpty(status + "")) {
                        lstPredicates.add(cb.equal(root.<Integer>get("status"), status));
                    }
                    if (!StringUtils.isEmpty(search + "")) {
                        // A substring match against either the description or the title, after
                        // trimming; for example " disk " becomes the pattern "%disk%".
                        lstPredicates.add(cb.or(cb.like(root.<String>get("questionDescribe"), "%" + search.trim() + "%"),cb.like(root.<String>get("title"), "%" + search.trim() + "%")));
                    }
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
                    // The date filter applies only when both bounds are given; both are parsed as
                    // yyyy-MM-dd and passed through TimeUtil.startOfDay and endOfDay before the
                    // between comparison.
                    if (!StringUtils.isEmpty(createdAt) && !StringUtils.isEmpty(updatedAt)) {

                        try {
                            lstPredicates.add(cb.between(root.<Date>get("createdAt"), TimeUtil.startOfDay(d.parse(createdAt)), TimeUtil.endOfDay(d.parse(updatedAt))));
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                    }

                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };

            // Fetches one page plus the total number of matching tickets.
            Page<Ticket> userList = ticketRepository.findAll(spec, pageable);

            Long total = userList.getTotalElements();

            for (Ticket ticket: userList.getContent()) {
                ListTicketResponse dto = new ListTicketResponse();
                dto.setId(ticket.getId());
                dto.setTicketNumber(ticket.getTicketNumber());
                dto.setTitle(ticket.getTitle());
                // An empty description is shown as "--".
                if(StringUtils.isEmpty(ticket.getQuestionDescribe())){
                    dto.setQuestionDescribe("--");
                }else{
                    dto.setQuestionDescribe(ticket.getQuestionDescribe());
                }
                dto.setStatus(ticket.getStatus());
                // The ticket's user is dereferenced, so a ticket without a user throws here, and
                // the whole list answers with code 1.
                dto.setOwner(ticket.getUser().getName());
                dto.setUsername(ticket.getUser().getUsername());
                dto.setSubmitTime(ticket.getSubmitTime());
                // Keeps the raw submit time and also a "yyyy-MM-dd HH:mm:ss" text form.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dto.setSubmit(sdf.format(ticket.getSubmitTime()));
                // Tickets that already have replies get the continue-reply label; tickets with
                // none get the first-reply label.
                if(null != ticket.getTicketContinue() && ticket.getTicketContinue().size() != 0){
                    dto.setOperator(messageUtil.getMessage("msg.ticket.continue.reply"));
                }else{
                    dto.setOperator(messageUtil.getMessage("msg.ticket.reply"));
                }


                // Status 0, 1 and 2 each get a label, and 2 (closed) also blanks the operator to
                // "--"; any other status leaves the label unset.
                if(0 == ticket.getStatus()){
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.ticket.pending"));
                }else if(1 == ticket.getStatus()){
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.ticket.processed"));
                }else if(2 == ticket.getStatus()){
                    dto.setOperator("--");
                    dto.setStatusZh_cn(messageUtil.getMessage("msg.ticket.closed"));
                }

                res.getList().add(dto);
            }
            // The page echoes the clamped page number, and size holds the total page count, not
            // the page size; for example 25 tickets at pagesize 10 give size 3.
            res.setPage(currentPage);
            res.setSize((long) userList.getTotalPages());
            res.setTotal(total);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            // Any exception in building or mapping the page is logged and reported as code 1 with
            // a generic list error.
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.ticket.getlist.error"));
            return res;
        }

    }

    /**
     * 获取当前工单信息
     */
    @RequiresPermissions("user:selectticket")
    @RequestMapping(value = BASE_PATH +"/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取当前工单信息", notes = "")
    public GetTicketResponse getUser(@PathVariable("id") Long id,
            HttpServletRequest request) {
        // Codes: 3 for a rejected id or a missing ticket, 1 for an exception, 0 with the full
        // thread on success.
        GetTicketResponse res = new GetTicketResponse();
        try {
            if (StringUtils.isEmpty(id +"")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.ticket.id.error"));
                return res;
            }
            Ticket ticket = ticketRepository.findOne(id);
            if (ticket == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.ticket.not.exist.error"));
                return res;
            }

            res.setUsername(ticket.getUser().getUsername());
            res.setSubmitTime(ticket.getSubmitTime());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            res.setSubmit(sdf.format(ticket.getSubmitTime()));
            res.setTitle(ticket.getTitle());
            res.setQuestionDescribe(ticket.getQuestionDescribe());
            // The root entry always counts as the customer's question (type 1), matching how
            // replies with a nonzero type are labelled below.
            res.setType(1);
            // A ticket with no status is reported as 2.
            res.setStatus(ticket.getStatus() == null ? 2 : ticket.getStatus());
            res.setTypeZh_cn(messageUtil.getMessage("msg.ticket.ask.customer"));
            if(!StringUtils.isEmpty(ticket.getImg())){
                // Splits the stored comma-joined string, so "a.png,b.png" becomes two URLs.
                res.setImgUrls(ticket.getImg().split(","));
            }

            List<GetTicketResponse> list = new ArrayList<>();
            // Builds one entry per reply in collection order; type 0 is an administrator reply
            // shown under its creator, and any other type is attributed to the ticket owner.
            for (TicketContinue ticketContinue : ticket.getTicketContinue()) {
                GetTicketResponse ticketDto = new GetTicketResponse();
                ticketDto.setType(ticketContinue.getType());
                if (0 == ticketContinue.getType()) {
                    ticketDto.setUsername(ticketContinue.getCreator());
                    ticketDto.setTypeZh_cn(messageUtil.getMessage("msg.ticket.administrators"));
                } else {
                    ticketDto.setUsername(ticket.getUser().getUsername());
                    ticketDto.setTypeZh_cn(messageUtil.getMessage("msg.ticket.ask.customer"));
                }
                ticketDto.setSubmitTime(ticketContinue.getSubmitTime());
                // Reuses the same "yyyy-MM-dd HH:mm:ss" formatter as the root entry.
                ticketDto.setSubmit(sdf.format(ticketContinue.getSubmitTime()));
                ticketDto.setQuestionDescribe(ticketContinue.getContinueContent());
                if(!StringUtils.isEmpty(ticketContinue.getImg())){
                    ticketDto.setImgUrls(ticketContinue.getImg().split(","));
                }
                list.add(ticketDto);
            }
            res.setTicketContinue(list);

            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.ticket.get.error"));
            return res;
        }

    }

    /**
     * 工单回复
     */
    @RequiresPermissions("user:replyticket")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.POST)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "工单回复", notes = "")
    public ResultResponse ticketReply(@RequestBody ReplyTicketRequest tRequestDto,
                         HttpServletRequest request) {

        // Stores operation details as request attributes; "result" starts as "false", and the code
        // starts at 1 so that the exception path keeps it.
        ResultResponse res = new ResultResponse();
        request.setAttribute("result", "false");
        request.setAttribute("menu", "user:replyticket");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.reply.ticket");
        res.setCode(1);

        try {
            if (StringUtils.isEmpty(tRequestDto.getId() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.ticket.id.error"));
                return res;
            }
            Ticket ticket = ticketRepository.findOne(tRequestDto.getId());
            if (ticket == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.ticket.not.exist.error"));
                return res;
            }
            // Records the ticket as "title##id" once the ticket is known to exist.
            request.setAttribute("param", ticket.getTitle() + "##" + ticket.getId());

            // Empty reply text is rejected with code 3 before anything is written.
            if (StringUtils.isEmpty(tRequestDto.getContinueContent())) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.ticket.continuecontent.error"));
                return res;
            }





            TicketContinue tcontinue = new TicketContinue();
            tcontinue.setContinueContent(tRequestDto.getContinueContent());
            tcontinue.setTicket(ticket);
            // Joins the URLs with commas and trims the trailing one: ["a.png","b.png"] gives
            // "a.png,b.png,", which becomes "a.png,b.png", the form the detail handler splits.
            if(null != tRequestDto.getImgUrls() && tRequestDto.getImgUrls().size() > 0){
                String urls = "";
                for (String o : tRequestDto.getImgUrls()){
                    urls = urls + o + ",";
                }
                if(!StringUtils.isEmpty(urls) && urls.endsWith(",")){
                    urls = urls.substring(0, urls.length() -1 );
                }
                tcontinue.setImg(urls);
            }
            // Type 0 marks an administrator reply, which the detail view labels as administrators
            // and shows under the creator's name.
            tcontinue.setType(0);
            tcontinue.setSubmitTime(new Date());

            tcontinue.setCreatedAt(new Date());
            tcontinue.setUpdatedAt(new Date());
            // The username comes from a request attribute; if the attribute is absent, toString
            // throws, the exception is swallowed and creator and updater stay unset.
            try{
                String username = request.getAttribute("username").toString();
                tcontinue.setUpdatedAt(new Date());
                tcontinue.setUpdater(StringUtils.isEmpty(username)? null :username);
                tcontinue.setCreator(StringUtils.isEmpty(username) ? null : username);
            }catch (Exception ex){}

            ticketContinueRepository.save(tcontinue);

            // Status 1 is the processed (in processing) state, so a replied ticket leaves the
            // pending list.
            ticket.setStatus(1);


            // 转化成map格式
            Map<String, Object> map = OperatorBaseUtil.changeValueToMap(tcontinue);
            // Adds the ticket title and number to the reply's field map under message-key-shaped
            // keys.
            map.put("[[msg.operationloginterceptor.2.0.title]]", ticket.getTitle());
            map.put("[[msg.operationloginterceptor.2.0.ticketNumber]]", ticket.getTicketNumber());

            // Strips the braces from the map's text, so "{a=1, b=2}" becomes "a=1, b=2".
            request.setAttribute("content_details_after",map.toString().replaceAll("\\{","").replaceAll("\\}",""));

            res.setCode(0);
            // "result" becomes "true" only on this success path.
            request.setAttribute("result", "true");
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            // The code stays at the initial 1, with a reply error message.
            res.setMessage(messageUtil.getMessage("msg.ticket.create.error"));
            return res;
        }

    }

    /**
     * 删除工单
     */
    @RequiresPermissions("user:deleteticket")
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除工单", notes = "")
    public OperationResponse delSystemConfig(@PathVariable("id") Long id,
                                              HttpServletRequest request) {
        // Soft delete: the ticket row is kept and only flagged. Codes: 3 for a rejected id or a
        // missing ticket, 1 for an exception, 0 on success.
        OperationResponse res = new OperationResponse();
        request.setAttribute("result", "false");
        request.setAttribute("menu", "user:deleteticket");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.delete.ticket");
        res.setCode(1);

        try {
            // "name" starts as "ticket" and is replaced by the ticket title once the ticket is
            // found.
            request.setAttribute("startTime", new Date());
            request.setAttribute("name", "ticket");
            if (StringUtils.isEmpty(id +"")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.ticket.id.error"));
                return res;
            }
            Ticket ticket = ticketRepository.findOne(id);
            if (ticket == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.ticket.not.exist.error"));
                return res;
            }
            request.setAttribute("param", ticket.getTitle() + "##" + ticket.getId());
            request.setAttribute("name",ticket.getTitle());

            // The deleted = 1 flag makes the list's deleted = 0 filter skip this ticket.
            ticket.setDeleted(1);
            ticketRepository.save(ticket);

            Map<String, Object> map = OperatorBaseUtil.changeValueToMap(ticket);
            // Serializes the ticket's fields into the same brace-stripped "key=value" text used by
            // the reply handler.
            request.setAttribute("content_details_before",map.toString().replaceAll("\\{","").replaceAll("\\}",""));

            res.setCode(0);
            request.setAttribute("result", "true");
            // Fills the updater and creator from the username attribute; if the attribute is
            // missing, the exception is swallowed and the response is still success.
            try{
                String username = request.getAttribute("username").toString();
                ticket.setUpdatedAt(new Date());
                ticket.setUpdater(StringUtils.isEmpty(username)? null :username);
                ticket.setCreator(StringUtils.isEmpty(username) ? null : username);
            }catch (Exception ex){}

        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.ticket.delete.error"));
        }
        // One exit for the success and exception paths; an exception leaves code 1 with the delete
        // error message.
        return res;
    }


}
