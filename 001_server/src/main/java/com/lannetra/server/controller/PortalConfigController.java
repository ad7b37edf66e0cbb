/*
 * Serves the admin REST endpoints that read and change portal configuration rows: switching a
 * row's enabled state, listing rows by parent or by page, showing one row, creating, deleting,
 * batch-editing and swapping sort numbers. Each handler loads PortalConfig entities through the
 * repository, checks the input, changes the entities inside a Spring transaction and answers with
 * code 0 on success, 3 on a rejected input or 1 after an exception. A stored status of 0 means
 * enabled and 1 disabled. logoUrl holds either a JSON array of paths or a JSON object with zh and
 * en arrays. Handlers that change data also leave menu, content, param, before/after detail and
 * result attributes on the request for the operation log.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.PortalConfigRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.TemplateSmsRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.PortalConfig;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.TemplateSms;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.request.CreatePortalConfigRequest;
import com.lannetra.server.model.request.EditPortalConfigCarouseRequest;
import com.lannetra.server.model.request.ModPortalConfigRequest;
import com.lannetra.server.model.request.PortalConfigSortRequest;
import com.lannetra.server.model.response.BaseResultListResponse;
import com.lannetra.server.model.response.PortalConfigResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.NoticeService;
import com.lannetra.server.utils.JsonUtil;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Accepts cross-origin calls from any origin pattern with credentials allowed. Every handler
 * returns a response object with a numeric code and, on failure, a localized message that
 * messageUtil looks up by key.
 */
@RestController
@Api(description = "配置管理-门户网站接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class PortalConfigController extends BaseController {
    /**
     * Receives the exception details that LogUtil.exception writes from each handler's outer catch
     * block; the inner empty catches log nothing.
     */
    private static final Logger logger = Logger.getLogger(PortalConfigController.class);

    /**
     * Prefix for every handler except mgrConfig, and each handler under it also carries a Shiro
     * RequiresPermissions check.
     */
    public static final String BASE_PATH = "/v1.1/mgr/portalconfig";

    /**
     * Used only by mgrConfig, the one handler here with no RequiresPermissions annotation.
     */
    public static final String BASE_OAPI_PATH = "/oapi/v1.1/mgr/portalconfig";

    /**
     * Source of every PortalConfig read and write in this class; entities it returns inside a
     * handler's transaction are changed in place before they are saved.
     */
    @Autowired
    private PortalConfigRepository portalConfigRepository;

    /**
     * Holds the PLATFORM row that saveCarouse rewrites when the Chinese title changes, and the SMS
     * access key rows it reads when new templates are requested.
     */
    @Autowired
    private SystemConfigRepository systemConfigRepository;

    /**
     * Used only during the title sync in saveCarouse, to find the current SMS templates for an
     * access key and flag them deleted.
     */
    @Autowired
    private TemplateSmsRepository templateSmsRepository;

    /**
     * Queried only by mgrConfig, to pick the domain whose storage prefix is put in front of
     * relative logo paths.
     */
    @Autowired
    private DomainRepository domainRepository;

    /**
     * Called at most once per changed user_title item, and only when that item asks for new
     * templates.
     */
    @Autowired
    private NoticeService noticeService;

    /**
     * Turns message keys into the localized texts placed in error responses and in the status
     * labels of detail and list items.
     */
    @Autowired
    private MessageUtil messageUtil;

    /**
     * Sets one row's status from the request and records enabled/disabled labels for the old and
     * new state in the operation-log attributes. The permission string is the one also stored as
     * the menu attribute.
     */
    @RequiresPermissions("user:editprotalconfigstate")
    @RequestMapping(value = BASE_PATH + "/case", method = RequestMethod.PATCH)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "启用/禁用门户网站", notes = "")
    public ResultResponse modeCase(@RequestBody ModPortalConfigRequest modPortalConfigRequestDto,
            HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        // menu and content are set before any check, so a rejected call still carries them on the
        // request; result is set to true only after the save returns.
        request.setAttribute("menu", "user:editprotalconfigstate");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.protalconfig.state");
        try {
            // Each early return answers code 3 and leaves the stored row untouched.
            if (StringUtils.isEmpty(modPortalConfigRequestDto.getId() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.portalconfig.id.isnull"));
                return res;
            }

            if (StringUtils.isEmpty(modPortalConfigRequestDto.getStatus() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.portalconfig.status.isnull"));
                return res;
            }

            // An id with no row leads to the notexisits message rather than an exception.
            PortalConfig portalConfig = portalConfigRepository.findOne(modPortalConfigRequestDto.getId());

            if (null == portalConfig) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.portalconfig.id.notexisits"));
                return res;
            }

            // param joins name and id with ##, e.g. name Home and id 7 give Home##7; delete and
            // batch edit use the same format.
            request.setAttribute("param", portalConfig.getName() + "##" + portalConfig.getId());
            try {
                // A missing username attribute makes toString throw. The empty catch then skips
                // only the updater change, and the status update still goes ahead.
                String username = request.getAttribute("username").toString();
                portalConfig.setUpdatedAt(new Date());
                portalConfig.setUpdater(StringUtils.isEmpty(username) ? null : username);
            } catch (Exception e) {

            }
            String  before = "";
            String  after = "";
            // 操作日志详情
            Integer old = portalConfig.getStatus();
            // Labels follow the stored convention, where 0 is enabled and any other value is
            // disabled. For example, stored 1 with requested 0 logs disable as before and enable
            // as after.
            if (old == 0) {
                before = "[[msg.operationloginterceptor.2.0.enable]]";
            } else {
                before = "[[msg.operationloginterceptor.2.0.disable]]";
            }
            // The requested status is tested the same way, so a requested 2 would also be logged
            // as disable.
            if (modPortalConfigRequestDto.getStatus() == 0) {
                after = "[[msg.operationloginterceptor.2.0.enable]]";
            } else {
                after = "[[msg.operationloginterceptor.2.0.disable]]";
            }
            // The requested value is stored as given, without limiting it to 0 or 1.
            portalConfig.setStatus(modPortalConfigRequestDto.getStatus());
            portalConfig.setUpdatedAt(new Date());

            portalConfigRepository.save(portalConfig);
            // The detail attributes are set only after the save returns, so a failing save leaves
            // them unset and the catch answers code 1.
            request.setAttribute("content_details_before", before);
            request.setAttribute("content_details_after", after);
            request.setAttribute("result", "true");
            res.setCode(0);

            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.portalconfig.case.status.mode.error"));
            return res;
        }
    }

    /**
     * 获取管理端页面图标及标题
     */
    @RequestMapping(value = BASE_OAPI_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "管理端页面图标及标题", notes = "extra中 sysType 0:完整版 1:基础版" , response = ResultResponse.class)
    public ResultResponse mgrConfig(HttpServletRequest request) {
        // Collects every row whose parentId is 8 into a list response, with no paging, no sort and
        // no login-dependent state. Relative logo paths get the prefix of the first domain that
        // findByDeletedAndStatus(0, 1) returns, the one the code's comment calls the first enabled
        // organisation.
        BaseResultListResponse<PortalConfigResponse> res = new BaseResultListResponse<PortalConfigResponse>();
        try {
            // 图标地址取第一个启用机构的存储地址
            List<Domain> domains= domainRepository.findByDeletedAndStatus(0,1);

            // 拼装条件
            Specification<PortalConfig> spec = new Specification<PortalConfig>() {
                @Override
                public Predicate toPredicate(Root<PortalConfig> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    // The filter is installed through query.where and the method returns null, so
                    // it lives on the query itself and not in the return value. Every
                    // specification in this class follows the same pattern.
                    List<Predicate> lstPredicates = new ArrayList<>();
                    lstPredicates.add(cb.equal(root.get("parentId"), 8));
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };

            // Unsorted, so items come back in whatever order the database returns them.
            List<PortalConfig> list = portalConfigRepository.findAll(spec);

            for (PortalConfig config : list) {
                // Each row becomes one response item. The status label and statusValue are not
                // filled in here, unlike in the detail and list handlers.
                PortalConfigResponse dto = new PortalConfigResponse();
                dto.setId(config.getId());
                dto.setCreatedAt(config.getCreatedAt());
                dto.setExpect(config.getExpect());
                dto.setKey(config.getPortalKey());
                // logo地址
                try {
                    // The logo format is chosen by a substring test on the raw text, not by
                    // parsing. Text that mentions both zh and en is treated as the bilingual
                    // object and passed through unchanged as a string. Anything else is parsed as
                    // a JSON array of paths.
                    if (config.getLogoUrl().contains("zh") && config.getLogoUrl().contains("en")) {
                        dto.setLogoUrl(config.getLogoUrl());
                    } else {
                        List<String> listUrl = JsonUtil.convertJsonToList(config.getLogoUrl());
                        List<String> newList = new ArrayList<>();
                        for (String url :
                                listUrl) {
                            // Paths starting with /ai-pic get the first domain's storage prefix.
                            // For example, /ai-pic/a.png becomes the string
                            // minioUrl(firstDomainId) returns, followed by /ai-pic/a.png. Other
                            // entries are kept as given.
                            if (url.startsWith("/ai-pic")) {
                                newList.add(FactoryCollection.minioUrl(domains.get(0).getId())+url);
                            } else {
                                newList.add(url);
                            }
                        }
                        dto.setLogoUrl(newList);
                    }

                } catch (Exception e) {

                }
                // Any failure in the logo block above is swallowed, for example a null logoUrl,
                // text that is not a JSON array, or an empty domain list reaching get(0). That
                // item then has no logoUrl, but its remaining fields are still copied.
                dto.setName(config.getName());
                dto.setOrder(config.getOrders());
                dto.setRemark(config.getRemark());
                dto.setStatus(config.getStatus());
                dto.setUpdatedAt(config.getUpdatedAt());
                dto.setUrl(config.getUrl());
                res.getList().add(dto);
            }
            // Code 0 is set only after every row is mapped. An exception from the domain or config
            // query turns the whole answer into code 1 with the detail error message.
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.portalconfig.detail.error"));
        }
        return res;
    }

    /**
     * 查询门户网站详情
     */
    @RequiresPermissions(value = {"user:selectuserlogo"}, logical = Logical.OR)
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取门户网站详情", notes = "", response = ResultResponse.class)
    public ResultResponse detailPortal(@PathVariable("id") Long id, HttpServletRequest request) {
        // Returns one row, wrapped as the only element of a list response.
        BaseResultListResponse<PortalConfigResponse> res = new BaseResultListResponse<PortalConfigResponse>();
        try {
            // 直接查询门户网站详情
            if (null == id) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.portalconfig.id.isnull"));
                return res;
            }
            // Unlike the list handlers, the row is looked up by id alone, with no parent or status
            // filter.
            PortalConfig portalConfig = portalConfigRepository.findOne(id);

            if (null == portalConfig) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.portalconfig.id.notexisits"));
                return res;
            }

            PortalConfigResponse portalConfigResponseDto = new PortalConfigResponse();

            portalConfigResponseDto.setId(portalConfig.getId());
            portalConfigResponseDto.setKey(portalConfig.getPortalKey());
            portalConfigResponseDto.setName(portalConfig.getName());
            try {
                // Uses the same bilingual substring test as the lists, but array entries come back
                // without the storage prefix.
                if (portalConfig.getLogoUrl().contains("zh") && portalConfig.getLogoUrl().contains("en")) {
                    portalConfigResponseDto.setLogoUrl(portalConfig.getLogoUrl());
                } else {
                    portalConfigResponseDto.setLogoUrl(JsonUtil.convertJsonToList(portalConfig.getLogoUrl()));
                }
            } catch (Exception e) {

            }
            portalConfigResponseDto.setUrl(portalConfig.getUrl());
            portalConfigResponseDto.setRemark(portalConfig.getRemark());
            // Status is reported as 1 and disabled unless it is stored as exactly 0, so any other
            // stored value, e.g. 2, also shows as disabled.
            portalConfigResponseDto.setStatus(1);
            portalConfigResponseDto.setStatusValue(messageUtil.getMessage("msg.portalconfig.carouse.status.disenable"));
            if (0 == portalConfig.getStatus()) {
                portalConfigResponseDto.setStatus(portalConfig.getStatus());
                portalConfigResponseDto.setStatusValue(
                        messageUtil.getMessage("msg.portalconfig.carouse.status.enable"));
            }
            // expect starts at 0 and is then replaced by the stored value when the emptiness check
            // passes.
            portalConfigResponseDto.setExpect(0);
            if (!StringUtils.isEmpty(portalConfig.getExpect() + "")) {
                portalConfigResponseDto.setExpect(portalConfig.getExpect());
            }
            portalConfigResponseDto.setOrder(portalConfig.getOrders());
            // 设置时间
            portalConfigResponseDto.setCreatedAt(portalConfig.getCreatedAt());
            portalConfigResponseDto.setUpdatedAt(portalConfig.getUpdatedAt());

            // Code 0 is set only once the single item is in the list.
            res.getList().add(portalConfigResponseDto);
            res.setCode(0);

            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.portalconfig.detail.error"));
            return res;
        }
    }

    /**
     * 分页查询网站导航
     */
    @RequiresPermissions(value = {"user:selectmgrlogo", "user:selectuserlogo"}, logical = Logical.OR)
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "网站导航", notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "datetype", value = "0表示时间升序，１表示时间降序", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "status", value = "0表示启用，1表示禁用", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "type", value = "0表示排序优先", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "parentid", value = "门户类型编号", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<PortalConfigResponse> portalConfig(
            @RequestParam(required = false) Integer datetype,
            @RequestParam(required = false) Integer status,
            @RequestParam(required = false) Integer type,
            @RequestParam(required = false) Integer parentid,
            @RequestParam(required = false, defaultValue = "1") Integer currentPage,
            @RequestParam(required = false, defaultValue = "10") Integer pagesize,
            HttpServletRequest request) {
        // Pages the rows of one parent, optionally filtered by status, and puts the caller's
        // domain storage prefix in front of relative logo paths. The answer carries the page
        // number, the page count in size and the total number of rows.
        ResultListResponse<PortalConfigResponse> res = new ResultListResponse<PortalConfigResponse>();
        try {

            // 获取当前登陆用户所属机构ID
            Long domainId = -1l;
            try {
                // domainId stays -1 when the domain attribute is missing or not a number. That -1
                // is then passed to minioUrl for /ai-pic paths.
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            } catch (Exception e) {

            }

            List<Sort.Order> ol = new ArrayList<Sort.Order>();
            // Sorting is always by orders ascending, because both branches of the type check add
            // this same order.
            Sort.Order order2 = new Sort.Order(Sort.Direction.ASC, "orders");
            if (null != type) {
                ol.add(order2);
            } else {
                ol.add(order2);
            }

            Sort sort = Sort.by(ol);
            // Pages below 1 are raised to 1 and turned into Spring's zero-based index, so
            // currentPage 1 with pagesize 10 reads rows 0 to 9. A pagesize below 1 makes
            // PageRequest.of throw, and the call ends with code 1.
            if (currentPage < 1) { currentPage = 1; }
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);

            // 拼装条件
            Specification<PortalConfig> spec = new Specification<PortalConfig>() {
                @Override
                public Predicate toPredicate(Root<PortalConfig> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<>();
                    // When the parentid check passes, rows are matched on parentId. The else
                    // branch would instead keep only rows that have a portalKey.
                    if (!StringUtils.isEmpty(parentid + "")) {
                        lstPredicates.add(cb.equal(root.get("parentId"), parentid));
                    } else {
                        lstPredicates.add(cb.isNotNull(root.get("portalKey")));
                    }

                    // The status filter is added only when its own emptiness check passes; the two
                    // predicates are combined with AND.
                    if (!StringUtils.isEmpty(status + "")) {
                        lstPredicates.add(cb.equal(root.get("status"), status));
                    }

                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };

            // One query returns both the requested page and the count used for total.
            Page<PortalConfig> portalConfigList = portalConfigRepository.findAll(spec, pageable);

            // Total counts matching rows across all pages, not just this page.
            long total = portalConfigList.getTotalElements();

            List<PortalConfigResponse> list = new ArrayList<>();

            // An empty page skips the loop, and an empty list is still returned with code 0.
            if (null != portalConfigList && null != portalConfigList.getContent()
                    && portalConfigList.getContent().size() > 0) {
                for (PortalConfig portalConfig : portalConfigList.getContent()) {
                    PortalConfigResponse dto = new PortalConfigResponse();
                    dto.setId(portalConfig.getId());
                    dto.setKey(portalConfig.getPortalKey());
                    dto.setName(portalConfig.getName());
                    try {
                        // For the bilingual object, the zh and en arrays are each rewritten with
                        // the prefix. For example, {"zh":["/ai-pic/z.png"],"en":["e.png"]} keeps
                        // e.png as is and prefixes only the zh entry with minioUrl(domainId).
                        if (portalConfig.getLogoUrl().contains("zh") && portalConfig.getLogoUrl().contains("en")) {
                            JSONObject json = JSONObject.fromObject(portalConfig.getLogoUrl());
                            JSONArray zh = json.getJSONArray("zh");
                            JSONArray en = json.getJSONArray("en");
                            List<String> listUrlZh = JsonUtil.convertJsonToList(zh.toString());
                            List<String> newListZh = new ArrayList<>();
                            for (String url :
                                    listUrlZh) {
                                if (url.startsWith("/ai-pic")) {
                                    newListZh.add(FactoryCollection.minioUrl(domainId)+url);
                                } else {
                                    newListZh.add(url);
                                }
                            }
                            // The rebuilt lists replace the original arrays so that the object
                            // written back holds the prefixed paths.
                            zh = JSONArray.fromObject(newListZh);

                            List<String> listUrlEn = JsonUtil.convertJsonToList(en.toString());
                            List<String> newListEn = new ArrayList<>();
                            for (String url :
                                    listUrlEn) {
                                if (url.startsWith("/ai-pic")) {
                                    newListEn.add(FactoryCollection.minioUrl(domainId)+url);
                                } else {
                                    newListEn.add(url);
                                }
                            }
                            en = JSONArray.fromObject(newListEn);
                            // A fresh object holds only zh and en, so any other keys in the stored
                            // object are dropped from the response. The result goes out as a JSON
                            // string, not as a list.
                            json = new JSONObject();
                            json.put("zh", zh);
                            json.put("en", en);
                            dto.setLogoUrl(json.toString());
                        } else {
                            // A plain array is returned as a list of strings, prefixed the same
                            // way, so the logoUrl type differs between the two stored formats.
                            List<String> listUrl = JsonUtil.convertJsonToList(portalConfig.getLogoUrl());
                            List<String> newList = new ArrayList<>();
                            for (String url :
                                    listUrl) {
                                if (url.startsWith("/ai-pic")) {
                                    newList.add(FactoryCollection.minioUrl(domainId)+url);
                                } else {
                                    newList.add(url);
                                }
                            }
                            dto.setLogoUrl(newList);
                        }
                    } catch (Exception e) {

                    }

                    dto.setUrl(portalConfig.getUrl());
                    dto.setRemark(portalConfig.getRemark());
                    // As in detailPortal, only a stored 0 reports enabled; every other value
                    // reports 1 and disabled.
                    dto.setStatus(1);
                    dto.setStatusValue(messageUtil.getMessage("msg.portalconfig.carouse.status.disenable"));
                    if (0 == portalConfig.getStatus()) {
                        dto.setStatus(portalConfig.getStatus());
                        dto.setStatusValue(
                                messageUtil.getMessage("msg.portalconfig.carouse.status.enable"));
                    }
                    dto.setOrder(portalConfig.getOrders());
                    // 设置时间
                    dto.setCreatedAt(portalConfig.getCreatedAt());
                    dto.setUpdatedAt(portalConfig.getUpdatedAt());
                    dto.setExpect(portalConfig.getExpect());
                    list.add(dto);
                }
            }
            // page echoes the possibly raised currentPage, not the value the caller sent.
            res.setList(list);
            res.setPage(currentPage);
            // size holds the page count, rounded up. For example, total 23 with pagesize 10 gives
            // 2 + 1 = 3, total 20 gives 2, and total 0 gives 0.
            res.setSize(total / pagesize + (total % pagesize > 0 ? 1 : 0));
            res.setTotal(total);
            res.setCode(0);

            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.portalconfig.getlist.error"));
            return res;
        }
    }

    /**
     * 新建门户网站,排序号取同一父级下最大排序号加一
     */
    @RequiresPermissions("user:addportalconfig")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.POST)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "新建门户网站", notes = "", response = ResultResponse.class)
    public ResultResponse newCarouse(@RequestBody CreatePortalConfigRequest createPortalConfigCarouseRequestDto,
            HttpServletRequest request) {
        // Starting at code 1 means every path into the catch reports failure without setting the
        // code again.
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:addportalconfig");

        try {
            // The name is the only field checked for emptiness; url, remark and logoUrl may be
            // absent.
            if (StringUtils.isEmpty(createPortalConfigCarouseRequestDto.getName())) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.portalconfig.name.isnull"));
                return res;
            }

            // content and param are set only after the name check, so a missing name leaves them
            // unset on the request.
            request.setAttribute("content", "msg.operationloginterceptor.2.0.add.protalconfig");
            request.setAttribute("param", createPortalConfigCarouseRequestDto.getName());

            if (StringUtils.isEmpty(createPortalConfigCarouseRequestDto.getParentid() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.portalconfig.parentid.isnull"));
                return res;
            }

            // The parent must itself be a PortalConfig row, and its id becomes the new row's
            // parentId.
            PortalConfig portalConfigKey = portalConfigRepository
                    .findOne(createPortalConfigCarouseRequestDto.getParentid());

            if (portalConfigKey == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.portalconfig.id.notexisits"));
                return res;
            }

            // Siblings are fetched in descending orders, so the first one has the largest value.
            // For example, sibling orders 1, 2 and 5 give the new row 6, and a parent with no
            // children leaves it at 1.
            int order = 1;

            Sort sort = Sort.by(Sort.Direction.DESC, "orders");
            // 拼装条件
            Specification<PortalConfig> spec = new Specification<PortalConfig>() {
                @Override
                public Predicate toPredicate(Root<PortalConfig> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<>();

                    // portalConfigKey is read from the enclosing method here, which is why the
                    // variable is never reassigned after the lookup.
                    lstPredicates.add(cb.equal(root.get("parentId"), portalConfigKey.getId()));

                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };

            List<PortalConfig> list = portalConfigRepository.findAll(spec, sort);
            if (!list.isEmpty() && list.size() > 0) {
                order = list.get(0).getOrders() + 1;
            }

            PortalConfig portalConfig = new PortalConfig();

            portalConfig.setName(createPortalConfigCarouseRequestDto.getName());
            try {
                // Bilingual input is recognised by a substring test on its toString and stored as
                // that text. Other input is stored as the JSON array string that
                // JSONArray.fromObject builds. A failure here is swallowed and leaves logoUrl
                // unset.
                if (createPortalConfigCarouseRequestDto.getLogoUrl().toString().contains("zh") && createPortalConfigCarouseRequestDto.getLogoUrl().toString().contains("en")) {
                    portalConfig.setLogoUrl(createPortalConfigCarouseRequestDto.getLogoUrl()+"");
                } else {
                    portalConfig.setLogoUrl(JSONArray.fromObject(createPortalConfigCarouseRequestDto.getLogoUrl()).toString());
                }
            } catch (Exception e) {

            }

            portalConfig.setUrl(createPortalConfigCarouseRequestDto.getUrl());
            portalConfig.setRemark(createPortalConfigCarouseRequestDto.getRemark());
            portalConfig.setParentId(portalConfigKey.getId());
            // expect is stored as 1 when the request flag is true and as 0 otherwise.
            portalConfig.setExpect(0);
            if (createPortalConfigCarouseRequestDto.getExpect()) {
                portalConfig.setExpect(1);
            }
            // The request's boolean is turned into the stored convention: true, meaning enabled,
            // stores 0, and false stores 1.
            if (createPortalConfigCarouseRequestDto.getStatus()) {
                portalConfig.setStatus(0);
            } else {
                portalConfig.setStatus(1);
            }
            portalConfig.setOrders(order);
            Date date = new Date();
            portalConfig.setCreatedAt(date);
            // Without a username attribute, creator, updater and the first updatedAt stay unset,
            // and the row is still saved.
            try {
                // 用户名
                String username = request.getAttribute("username").toString();
                portalConfig.setCreator(username);
                // 更新时间
                portalConfig.setUpdatedAt(new Date());
                // 更新人是自己
                portalConfig.setUpdater(StringUtils.isEmpty(username) ? null : username);
            } catch (Exception e) {

            }

            // The entity gets its id from this save before it is turned into a map for the log.
            portalConfigRepository.save(portalConfig);

            // The map's text form is logged with its braces removed; for a standard map, {name=A,
            // orders=6} becomes name=A, orders=6.
            Map<String, Object> map = OperatorBaseUtil.changeValueToMap(portalConfig);
            request.setAttribute("content_details_after", map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            res.setCode(0);
            request.setAttribute("result", "true");

            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.portalconfig.carouse.create.error"));
            return res;
        }
    }

    /**
     * 删除门户网站
     */
    @RequiresPermissions("user:deleteportalconfig")
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除门户网站", notes = "", response = ResultResponse.class)
    public ResultResponse delFrame(@PathVariable("id") Long id, HttpServletRequest request) {
        // Removes one row by id and logs its last state as the before details; children that point
        // to it through parentId are not touched here.
        ResultResponse res = new ResultResponse();
        request.setAttribute("menu", "user:deleteportalconfig");
        try {
            if (id == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.portalconfig.id.isnull"));
                return res;
            }

            // The row is loaded first so that a missing id gives code 3 instead of a repository
            // exception.
            PortalConfig portalConfig = portalConfigRepository.findOne(id);
            if (null == portalConfig) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.portalconfig.id.notexisits"));
                return res;
            }
            // content and param are set only once the row is known to exist.
            request.setAttribute("content", "msg.operationloginterceptor.2.0.delete.protalconfig");
            request.setAttribute("param", portalConfig.getName() + "##" + portalConfig.getId());

            // The entity loaded above is still readable after delete(id), so its fields can feed
            // the before-details log.
            portalConfigRepository.delete(id);
            // 操作日志详情
            request.setAttribute("content_details_before",
                    OperatorBaseUtil.changeValueToMap(portalConfig).toString().replaceAll("\\{", "")
                            .replaceAll("\\}", ""));
            // result is set to true only when the delete did not throw.
            res.setCode(0);
            request.setAttribute("result", "true");

            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.portalconfig.frame.del.error"));
            return res;
        }
    }

    /**
     * 批量保存门户网站
     */
    @RequiresPermissions("user:editportalconfig")
    @RequestMapping(value = BASE_PATH + "/carouse", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "保存门户网站", notes = "", response = ResultResponse.class)
    public ResultResponse saveCarouse(
            @RequestBody List<EditPortalConfigCarouseRequest> listEditPortalConfigCarouseDto,
            HttpServletRequest request) {
        // Applies a list of edits in one transaction and saves them together at the end. A
        // user_title edit whose Chinese text changes also rewrites the PLATFORM setting and can
        // trigger new SMS templates.
        ResultResponse res = new ResultResponse();
        res.setCode(1);

        request.setAttribute("menu", "user:editportalconfig");
        // Each edited item adds one name:fields entry to these buffers, which become the before
        // and after details.
        StringBuffer content_details_before = new StringBuffer();
        StringBuffer content_details_after = new StringBuffer();
        try {
            List<PortalConfig> listTPortalConfig = new ArrayList<>();
            if (null != listEditPortalConfigCarouseDto && listEditPortalConfigCarouseDto.size() != 0) {
                for (EditPortalConfigCarouseRequest req : listEditPortalConfigCarouseDto) {
                    // Any invalid item marks the transaction rollback-only before returning code
                    // 3. Earlier items were already changed on managed entities, so without the
                    // rollback those changes could be written at commit even though the final save
                    // was never reached.
                    if (req.getId() == null) {
                        TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                        res.setCode(3);
                        res.setMessage(messageUtil.getMessage("msg.portalconfig.id.isnull"));
                        return res;
                    }

                    if (StringUtils.isEmpty(req.getName())) {
                        TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                        res.setCode(3);
                        res.setMessage(messageUtil.getMessage("msg.portalconfig.name.isnull"));
                        return res;
                    }

                    PortalConfig tPortalConfig = portalConfigRepository.findOne(req.getId());
                    if (null == tPortalConfig) {
                        TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                        res.setCode(3);
                        res.setMessage(messageUtil.getMessage("msg.portalconfig.id.notexisits"));
                        return res;
                    }

                    // content and param are overwritten for each item, so after the loop they
                    // describe the last item only.
                    request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.protalconfig");
                    request.setAttribute("param", tPortalConfig.getName() + "##" + tPortalConfig.getId());

                    // 拷贝
                    PortalConfig tPortalConfigOld = new PortalConfig();
                    // Shallow copy of the state before the edit, used for the before log and for
                    // comparing the old title.
                    BeanUtils.copyProperties(tPortalConfig, tPortalConfigOld);

                    tPortalConfig.setName(req.getName());
                    try {
                        // Same logo handling as in creation: bilingual text is kept as text, and
                        // anything else is stored as a JSON array string.
                        if (req.getLogoUrl().toString().contains("zh") && req.getLogoUrl().toString().contains("en")) {
                            tPortalConfig.setLogoUrl(req.getLogoUrl()+"");
                        } else {
                            tPortalConfig.setLogoUrl(JSONArray.fromObject(req.getLogoUrl()).toString());
                        }
                    } catch (Exception e) {

                    }

                    tPortalConfig.setUrl(req.getUrl());
                    tPortalConfig.setRemark(req.getRemark());
                    // expect is reset on every edit, so leaving the flag false clears a stored 1.
                    tPortalConfig.setExpect(0);
                    if (req.getExpect()) {
                        tPortalConfig.setExpect(1);
                    }
                    // The two status blocks run one after the other. The values "0", "true" or an
                    // empty string store 0, while "1" or "false" store 1, and any other value
                    // keeps the stored status.
                    if (StringUtils.isEmpty(req.getStatus() + "") || "0".equals(req.getStatus())) {
                        tPortalConfig.setStatus(0);

                    } else if ("1".equals(req.getStatus())) {
                        tPortalConfig.setStatus(1);
                    }
                    if (StringUtils.isEmpty(req.getStatus() + "") || "true".equals(req.getStatus())) {
                        tPortalConfig.setStatus(0);

                    } else if ("false".equals(req.getStatus())) {
                        tPortalConfig.setStatus(1);
                    }

                    // When the emptiness check passes, the request's order replaces orders without
                    // comparing it with the other rows of the same parent.
                    if (!StringUtils.isEmpty(req.getOrder() + "")) {
                        tPortalConfig.setOrders(req.getOrder());
                    }
                    tPortalConfig.setUpdatedAt(new Date());
                    // updatedType 1 is set both before and after the username block, so it holds
                    // even when that block throws.
                    tPortalConfig.setUpdatedType(1);
                    try {
                        // 用户名
                        String username = request.getAttribute("username").toString();
                        tPortalConfig.setUpdater(StringUtils.isEmpty(username) ? null : username);
                        // 更新时间
                        tPortalConfig.setUpdatedAt(new Date());
                    } catch (Exception e) {

                    }
                    tPortalConfig.setUpdatedType(1);
                    listTPortalConfig.add(tPortalConfig);
                    // %n is appended as literal text, since no formatting is applied, so entries
                    // in the details are separated by those two characters.
                    content_details_before.append(tPortalConfig.getName() + ":"
                            + OperatorBaseUtil.changeValueToMap(tPortalConfigOld).toString().replaceAll("\\{", "")
                            .replaceAll("\\}", "") + "%n");
                    content_details_after.append(tPortalConfig.getName() + ":"
                            + OperatorBaseUtil.changeValueToMap(tPortalConfig).toString().replaceAll("\\{", "")
                            .replaceAll("\\}", "") + "%n");
                    // 修改的是门户网站标题时同步平台名称
                    if ("user_title".equals(tPortalConfig.getPortalKey())) {
                        // Names of the user_title row are JSON objects, and only their zh values
                        // are compared. A name that is not a JSON object makes fromObject throw
                        // into the outer catch, which rolls back the whole batch.
                        String platformNameNew = JSONObject.fromObject(req.getName()).getString("zh");
                        String platformNameOld = JSONObject.fromObject(tPortalConfigOld.getName()).getString("zh");
                        if (!platformNameNew.equals(platformNameOld)) {
                            // The PLATFORM setting gets the new Chinese name. This row is saved
                            // right away, but it stays inside the same transaction as the batch.
                            SystemConfig platformConfig = systemConfigRepository.findByConfigName("PLATFORM");
                            platformConfig.setConfigValue(platformNameNew);
                            systemConfigRepository.save(platformConfig);
                            // A null isCreateTemplate counts as false, so no templates are
                            // touched.
                            if (req.getIsCreateTemplate() != null && req.getIsCreateTemplate()) {
                                SystemConfig accesskeyId = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_ID");
                                SystemConfig accesskeySecret = systemConfigRepository.findByConfigName("NOTICE_SMS_ACCESSKEY_SECRET");
                                // 删除原先的模板(类型2除外)
                                List<TemplateSms> tempList = templateSmsRepository.findByAccessKeyIdAndDeleted(accesskeyId.getConfigValue(), 0);
                                // Templates of type 2 are kept, and the other current templates
                                // for the configured access key get deleted set to 1. No save call
                                // follows; the flags are set on entities loaded within this
                                // transaction.
                                for (TemplateSms temp: tempList) {
                                    if (temp.getType() != 2) {
                                        temp.setDeleted(1);
                                    }
                                }
                                // The access key pair and the new platform name are passed to the
                                // notice service after the old templates are flagged.
                                noticeService.createAliyunTemplateCode(accesskeyId.getConfigValue(), accesskeySecret.getConfigValue(), platformNameNew);
                            }
                        }
                    }
                }

            }

            // One batch save after the loop. A null or empty list saves nothing and still answers
            // code 0.
            portalConfigRepository.save(listTPortalConfig);
            res.setCode(0);
            request.setAttribute("result", "true");
            request.setAttribute("content_details_before", content_details_before);
            request.setAttribute("content_details_after", content_details_after);

            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            // The exception is caught here, so the rollbackFor setting never sees it; marking the
            // transaction rollback-only explicitly keeps the partial edits and the PLATFORM change
            // from being committed.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            res.setMessage(messageUtil.getMessage("msg.portalconfig.carouse.save.error"));
            return res;
        }
    }

    /**
     * 批量保存后台图标
     */
    @RequiresPermissions("user:editmgrlogo")
    @RequestMapping(value = BASE_PATH + "/mgr/carouse", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "保存后台图标", notes = "", response = ResultResponse.class)
    public ResultResponse savemgrCarouse(@RequestBody List<EditPortalConfigCarouseRequest> listReq,
                                         HttpServletRequest request) {
        // A batch edit for the admin logo rows. Unlike saveCarouse, omitted text fields keep their
        // stored values, the logo is always stored as an array, and there is no title or SMS sync.
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:editmgrlogo");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.mgrlogo");
        // param is set to an empty string because the edit can cover several rows.
        request.setAttribute("param", "");

        try {

            StringBuffer content_details_before = new StringBuffer();
            StringBuffer content_details_after = new StringBuffer();

            List<PortalConfig> listTPortalConfig = new ArrayList<PortalConfig>();
            if (null != listReq && listReq.size() != 0) {
                for (EditPortalConfigCarouseRequest req : listReq) {
                    // Uses the same rollback-then-return pattern as saveCarouse, so a bad item
                    // anywhere discards the changes already made to earlier items.
                    if (req.getId() == null) {
                        TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                        res.setCode(3);
                        res.setMessage(messageUtil.getMessage("msg.portalconfig.id.isnull"));
                        return res;
                    }

                    if (StringUtils.isEmpty(req.getName())) {
                        TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                        res.setCode(3);
                        res.setMessage(messageUtil.getMessage("msg.portalconfig.name.isnull"));
                        return res;
                    }

                    PortalConfig portalConfig = portalConfigRepository.findOne(req.getId());
                    if (null == portalConfig) {
                        TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                        res.setCode(3);
                        res.setMessage(messageUtil.getMessage("msg.portalconfig.id.notexisits"));
                        return res;
                    }

                    // 拷贝
                    PortalConfig portalConfigOld = new PortalConfig();
                    // Shallow copy of the row before the edit, used only for the before-details
                    // log.
                    BeanUtils.copyProperties(portalConfig, portalConfigOld);

                    // name, url and remark are overwritten only when non-empty.
                    if (!StringUtils.isEmpty(req.getName())) { portalConfig.setName(req.getName()); }
                    // Any non-null logo is wrapped by JSONArray.fromObject, so bilingual objects
                    // are not kept as text here.
                    if (null != req.getLogoUrl()) {
                        portalConfig.setLogoUrl(JSONArray.fromObject(req.getLogoUrl()).toString());
                    }
                    if (!StringUtils.isEmpty(req.getUrl())) { portalConfig.setUrl(req.getUrl()); }
                    if (!StringUtils.isEmpty(req.getRemark())) { portalConfig.setRemark(req.getRemark()); }
                    // Status changes only for exactly "true" or "false": true stores 0 and false
                    // stores 1, and any other value leaves it unchanged.
                    if ("true".equals(req.getStatus()) || "false".equals(req.getStatus())) {
                        if (StringUtils.isEmpty(req.getStatus() + "") || "true".equals(req.getStatus())) {
                            portalConfig.setStatus(0);

                        } else {
                            portalConfig.setStatus(1);
                        }
                    }
                    // expect is still reset every time, so it is not one of the fields kept when
                    // omitted.
                    portalConfig.setExpect(0);
                    if (req.getExpect()) {
                        portalConfig.setExpect(1);
                    }
                    // orders is taken from the request whenever the emptiness check passes, with
                    // no check against other rows.
                    if (!StringUtils.isEmpty(req.getOrder() + "")) { portalConfig.setOrders(req.getOrder()); }
                    portalConfig.setUpdatedAt(new Date());
                    try {
                        // 用户名
                        String username = request.getAttribute("username").toString();
                        portalConfig.setUpdater(StringUtils.isEmpty(username) ? null : username);
                        // 更新时间
                        portalConfig.setUpdatedAt(new Date());
                    } catch (Exception e) {

                    }
                    // updatedType is set outside the username block, so it is recorded even
                    // without a username.
                    portalConfig.setUpdatedType(1);
                    listTPortalConfig.add(portalConfig);
                    content_details_before.append(portalConfig.getName() + ":"
                            + OperatorBaseUtil.changeValueToMap(portalConfigOld).toString().replaceAll("\\{", "")
                            .replaceAll("\\}", "") + "%n");
                    content_details_after.append(portalConfig.getName() + ":"
                            + OperatorBaseUtil.changeValueToMap(portalConfig).toString().replaceAll("\\{", "")
                            .replaceAll("\\}", "") + "%n");

                }
            }

            // 操作日志详情

            request.setAttribute("content_details_before", content_details_before);
            request.setAttribute("content_details_after", content_details_after);

            // The detail attributes were set just before this save, but result is set to true only
            // after the save returns.
            portalConfigRepository.save(listTPortalConfig);

            res.setCode(0);

            request.setAttribute("result", "true");

            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            // The catch swallows the exception, so this explicit rollback-only mark is what undoes
            // the edits made to earlier items.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            res.setMessage(messageUtil.getMessage("msg.portalconfig.carouse.save.error"));
            return res;
        }
    }

    /**
     * 拖拽排序,交换两条记录的排序号
     */
    @RequiresPermissions("user:editprotalconfigsort")
    @RequestMapping(value = BASE_PATH + "/sort", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "拖拽排序", notes = "")
    public ResultResponse portalConfigSort(@RequestBody PortalConfigSortRequest dto, HttpServletRequest request) {
        // Swaps the orders values of two rows, which the handler's own comment calls drag-and-drop
        // sorting. It does not check that the two rows share a parent.
        ResultResponse res = new ResultResponse();
        request.setAttribute("menu", "user:editprotalconfigsort");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.protalconfig.sort");
        request.setAttribute("param", "");

        StringBuffer content_details_before = new StringBuffer();
        StringBuffer content_details_after = new StringBuffer();

        try {
            // The first id is checked and loaded before the second id is checked, so an unknown
            // first id is reported even when the second id is also missing.
            if (null == dto.getFirstId()) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.portalconfig.id.isnull"));
                return res;
            }

            PortalConfig portalConfigFirst = portalConfigRepository.findOne(dto.getFirstId());
            if (null == portalConfigFirst) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.portalconfig.id.notexisits"));
                return res;
            }

            if (null == dto.getSecondId()) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.portalconfig.id.isnull"));
                return res;
            }

            PortalConfig portalConfigSecond = portalConfigRepository.findOne(dto.getSecondId());
            if (null == portalConfigSecond) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.portalconfig.id.notexisits"));
                return res;
            }

            // 操作日志详情
            content_details_before.append(portalConfigFirst.getName() + ":[[msg.operationloginterceptor.2.0.order]]="
                    + portalConfigFirst.getOrders() + "%n" + portalConfigSecond.getName()
                    + ":[[msg.operationloginterceptor.2.0.order]]=" + portalConfigSecond.getOrders());
            // Both log strings are built from the values read before the swap, and the after
            // string gives each row the other's old number. For example, orders 2 and 5 are logged
            // as 2 and 5 before and as 5 and 2 after.
            content_details_after.append(portalConfigFirst.getName() + ":[[msg.operationloginterceptor.2.0.order]]="
                    + portalConfigSecond.getOrders() + "%n" + portalConfigSecond.getName()
                    + ":[[msg.operationloginterceptor.2.0.order]]=" + portalConfigFirst.getOrders());
            // 交换顺序
            Integer orderFirst = portalConfigFirst.getOrders();
            // Both old values are held in locals before either setter runs, so neither is lost.
            // For example, first 2 and second 5 become first 5 and second 2.
            Integer orderSecond = portalConfigSecond.getOrders();
            portalConfigFirst.setOrders(orderSecond);
            portalConfigSecond.setOrders(orderFirst);

            // Both saves run in one transaction, so a failure on the second also rolls back the
            // first and the catch answers code 1.
            portalConfigRepository.save(portalConfigFirst);
            portalConfigRepository.save(portalConfigSecond);
            res.setCode(0);

            request.setAttribute("content_details_before", content_details_before);
            request.setAttribute("content_details_after", content_details_after);
            // result is marked true only after both saves have returned.
            request.setAttribute("result", "true");

            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.portalconfig.sort.error"));
            return res;
        }
    }
}
