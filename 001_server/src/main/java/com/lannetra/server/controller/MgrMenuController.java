/*
 * Exposes REST endpoints under one base path to list, read, create, edit, change the state of and
 * delete admin menu entries stored through MgrMenuRepository. Every handler returns a result whose
 * code is 0 on success, 3 on a validation or lookup failure and 1 when its outer catch runs. Menus
 * form a tree through parentMenu: a null parent marks a first-level entry, and creating or
 * promoting a second-level entry also creates three child entries carrying REST URL patterns.
 * Create and edit splice the menu into its ordered sibling list, renumber menuOrder from 1 and
 * save the whole list. Delete walks the subtree recursively and removes descendants before their
 * ancestors.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.MgrMenuRepository;
import com.lannetra.server.entity.MgrMenu;
import com.lannetra.server.model.request.MgrMenuCreateRequest;
import com.lannetra.server.model.request.MgrMenuUpdateRequest;
import com.lannetra.server.model.request.MgrMenuUpdateStateRequest;
import com.lannetra.server.model.response.BaseResultListResponse;
import com.lannetra.server.model.response.GetMgrMenuLevelResponse;
import com.lannetra.server.model.response.GetMgrMenuParentMenuResponse;
import com.lannetra.server.model.response.GetMgrMenuResponse;
import com.lannetra.server.model.response.ListMgrMenuLevelResponse;
import com.lannetra.server.model.response.ListMgrMenuParentMenuResponse;
import com.lannetra.server.model.response.ListMgrMenuResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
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
import java.util.UUID;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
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
 * Served from the path in BASE_PATH, and accepts cross-origin requests with credentials from any
 * origin pattern.
 */
@RestController
@Api(description = "系统设置-菜单管理接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class MgrMenuController extends BaseController {

    /**
     * Passed to LogUtil.exception in the outer catch block of each handler.
     */
    private static final Logger logger = Logger
            .getLogger(MgrMenuController.class);
    /**
     * Prefix shared by every mapping here; the write sub-paths /add, /edit and /delete match the
     * suffixes that generated child menus append to their restUrl.
     */
    public static final String BASE_PATH = "/v1.1/mgr/mgrmenu";

    /**
     * Source of all menu reads and writes; its derived finders such as findByParentMenuIsNull and
     * the OrderBy variants supply the sibling lists used for ordering.
     */
    @Autowired
    private MgrMenuRepository mgrMenuRepository;
    
    /**
     * Resolves message keys to text for every error message, for the level and state labels, and
     * for the comma-separated level names under msg.mgrmenu.level.
     */
    @Autowired
	private MessageUtil messageUtil;

    /**
     * Returns one page of menus, oldest createdAt first, filtered by the optional parameters, with
     * each row mapped to a DTO that carries its level and state labels; page echoes the clamped
     * page number, size is the page count and total is the matched row count.
     */
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "后台菜单列表", notes = "")
    @ApiImplicitParams({
            // These entries only document the parameters; binding and defaults come from the
            // @RequestParam annotations, so currentPage falls back to 1 and pagesize to 10 when
            // omitted.
            @ApiImplicitParam(name = "name", value = "菜单名字", required = false, dataType = "String"),
            @ApiImplicitParam(name = "type", value = "1表示一级菜单，2表示二级菜单", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "parentMenuId", value = "上级菜单id", required = false, dataType = "Long"),
            @ApiImplicitParam(name = "state", value = "状态", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer") })
    public ResultListResponse<ListMgrMenuResponse> listMgrMenu(
            @RequestParam(required = false) String name,
            @RequestParam(required = false) Integer type,
            @RequestParam(required = false) Long parentMenuId,
            @RequestParam(required = false) Integer state,
            @RequestParam(required = false) String createdAt,
            @RequestParam(required = false) String updatedAt,
            @RequestParam(required = true, defaultValue = "1") Integer currentPage,
            @RequestParam(required = false, defaultValue = "10") Integer pagesize,
            HttpServletRequest request) {

        // 初始化返回结果
        ResultListResponse<ListMgrMenuResponse> res = new ResultListResponse<ListMgrMenuResponse>();
        try {
            Sort sort = Sort.by(Sort.Direction.ASC,"createdAt");

            // Callers count pages from 1 while PageRequest takes a 0-based index; clamping keeps
            // that index at 0 or above, so currentPage 0 or -5 both fetch index 0 and are echoed
            // back as page 1.
            if (currentPage < 1) {
                currentPage = 1;
            }
            Pageable pageable = PageRequest.of(currentPage - 1,
                    pagesize, sort);
            // The specification installs its conditions itself with query.where and returns null,
            // so the repository adds no predicate of its own; all collected conditions are ANDed,
            // and an empty list gives a conjunction that matches every row.
            Specification<MgrMenu> spec = new Specification<MgrMenu>() {
                public Predicate toPredicate(Root<MgrMenu> root,
                        CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> list = new ArrayList<Predicate>();
                    Path<String> namePath = root.get("name");
                    Path<Integer> statePath = root.get("state");

                    // 菜单名字查询
                    if (name != null && name.toString().trim().length() > 0) {
                        // A name matches when it contains the trimmed text anywhere, so "  user "
                        // becomes the pattern %user%; a blank name adds no condition.
                        list.add(cb.like(namePath,
                                "%" + name.toString().trim() + "%"));
                    }

                    // 菜单级别查询
                    if (!StringUtils.isEmpty(type + "")) {
                        // Level is judged by the parent link: 1 keeps menus without a parent, 2
                        // keeps those with one, and any other value adds nothing.
                        if (type == 1) {
                            list.add(cb.isNull(root.get("parentMenu")));
                        } else if (type == 2) {
                            list.add(cb.isNotNull(root.get("parentMenu")));
                        }
                    }else{
                        // When the level branch is not taken, rows whose type column equals "2"
                        // are left out instead.
                        list.add(cb.notEqual(root.get("type"), "2"));
                    }

                    // 上级菜单查询
                    if (parentMenuId != null) {
                        // The parent relation is compared with the id directly, so only direct
                        // children of that menu match.
                        list.add(cb.equal(root.get("parentMenu"), parentMenuId));
                    }

                    // 状态(是否可用)查询
                    if (state != null) {
                        list.add(cb.equal(statePath, state));
                    }

                    // One day-only format parses both bounds; a value that fails to parse is
                    // absorbed by the empty catch and adds no condition.
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
                    // 开始创始时间查询
                    if (!StringUtils.isEmpty(createdAt)) {
                        try {
                            Date date = d.parse(createdAt);
                            list.add(cb.greaterThanOrEqualTo(
                                    root.<Date> get("createdAt"),
                                    TimeUtil.startOfDay(date)));
                        } catch (Exception e) {
                        }
                    }

                    // 结束创始时间查询
                    if (!StringUtils.isEmpty(updatedAt)) {
                        try {
                            Date date = d.parse(updatedAt);
                                
                            // The updatedAt parameter bounds createdAt, not an update time, so the
                            // two date parameters together form a creation-time range.
                            list.add(cb.lessThanOrEqualTo(
                                    root.<Date> get("createdAt"),TimeUtil.endOfDay(date)));
                        } catch (Exception e) {
                        }
                    }

                    // 将所有条件用 and 联合起来
                    Predicate[] p = new Predicate[list.size()];

                    query.where(cb.and(list.toArray(p)));
                    return null;
                }
            };

            // 获得满足条件的分页数据
            Page<MgrMenu> page = mgrMenuRepository.findAll(spec, pageable);
            // total counts every row the specification matched, including rows the loop below
            // skips.
            long total = page.getTotalElements();
            for (MgrMenu menu : page.getContent()) {
                ListMgrMenuResponse dto = new ListMgrMenuResponse();
                dto.setId(menu.getId());
                dto.setName(menu.getName());
                if (menu.getParentMenu() == null) {
                    dto.setType("1");
                    dto.setTypeZh_cn(messageUtil.getMessage("msg.mgrmenu.one.level.menu"));
                } else if (menu.getParentMenu() != null) {
                    // A menu whose parent itself has a parent is a third-level entry, such as a
                    // generated 增/删/改 child; it is left out of the list but still counted in
                    // total, so a page can show fewer rows than pagesize.
                    if(null != menu.getParentMenu().getParentMenu())
                    	continue;
                    // This type is the DTO string derived from the parent link, not the entity's
                    // stored type column.
                    dto.setType("2");
                    dto.setParentMenuId(menu.getParentMenu().getId());
                    dto.setParentMenuName(menu.getParentMenu().getName());
                    dto.setTypeZh_cn(messageUtil.getMessage("msg.mgrmenu.two.level.menu"));
                }else{
                    dto.setType("1");
                    dto.setTypeZh_cn(messageUtil.getMessage("msg.mgrmenu.one.level.menu"));
                }
                dto.setMenuOrder(menu.getMenuOrder());
                dto.setDescription(menu.getDescription());
                dto.setPath(menu.getPath());
                dto.setCssid(menu.getCssid());
                dto.setState(menu.getState());
                // Only states 1 and 0 get a label; any other value is still copied to state but
                // leaves stateZh_cn unset.
                if (menu.getState() == 1) {
                    dto.setStateZh_cn(messageUtil.getMessage("msg.mgrmenu.enabled"));
                } else if (menu.getState() == 0) {
                    dto.setStateZh_cn(messageUtil.getMessage("msg.mgrmenu.disabled"));
                }
                dto.setCreatedAt(menu.getCreatedAt());
                res.getList().add(dto);
            }
            res.setPage(currentPage);
            // size is the page count rounded up: total 23 with pagesize 10 gives 2 + 1 = 3, while
            // total 20 gives exactly 2.
            res.setSize((total / pagesize)
                    + (total % pagesize > 0 ? 1 : 0));
            res.setTotal(total);
            res.setCode(0);
            return res;

        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.mgrmenu.get.error"));
            return res;
        }
    }

    /**
     * Returns a one-element list describing one menu, plus two selection lists: the configured
     * levels with the menu's level marked, and, for child menus only, all top-level menus with its
     * current parent marked.
     */
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "后台菜单信息", notes = "")
    public BaseResultListResponse<GetMgrMenuResponse> getMgrMenu(
            @PathVariable("id") Long id, HttpServletRequest request) {

        // 初始化返回结果
        BaseResultListResponse<GetMgrMenuResponse> res = new BaseResultListResponse<GetMgrMenuResponse>();
        try {

            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.id.error"));
                return res;
            }

            // findOne yields null for an unknown id, which is reported as code 3 rather than
            // through the catch block.
            MgrMenu mgrMenu = mgrMenuRepository.findOne(id);
            if (mgrMenu == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.notexsit"));
                return res;
            }

            List<GetMgrMenuResponse> list = new ArrayList<>();
            GetMgrMenuResponse getMgrMenuResponseDto = new GetMgrMenuResponse();
            getMgrMenuResponseDto.setId(mgrMenu.getId());
            getMgrMenuResponseDto.setName(mgrMenu.getName());
            getMgrMenuResponseDto.setCssid(mgrMenu.getCssid());
            getMgrMenuResponseDto.setDescription(mgrMenu.getDescription());
            getMgrMenuResponseDto.setMenuOrder(mgrMenu.getMenuOrder());
            getMgrMenuResponseDto.setPath(mgrMenu.getPath());

            // 获取菜单类型列表
            List<GetMgrMenuLevelResponse> levelList = new ArrayList<>();
            // 获取配置文件中的菜单级别配置
            String level = messageUtil.getMessage("msg.mgrmenu.level");
            // Entry i of the comma-separated setting becomes level i+1, and state 1 marks the
            // menu's own level: for "A,B,C" and a menu with a parent the result is 1/A/0, 2/B/1,
            // 3/C/0, while a top-level menu marks level 1 instead.
            if (!StringUtils.isEmpty(level)) {
                String[] levels = level.split(",");
                for (int i = 0; i < levels.length; i++) {
                    GetMgrMenuLevelResponse getMgrMenuLevelResponseDto = new GetMgrMenuLevelResponse();
                    getMgrMenuLevelResponseDto.setLevel(i + 1);
                    getMgrMenuLevelResponseDto.setName(levels[i]);
                    getMgrMenuLevelResponseDto.setState(0);
                    if (mgrMenu.getParentMenu() == null && i == 0) {
                        getMgrMenuLevelResponseDto.setState(1);
                    } else if (mgrMenu.getParentMenu() != null && i == 1) {
                        getMgrMenuLevelResponseDto.setState(1);
                    }
                    levelList.add(getMgrMenuLevelResponseDto);
                }
            }
            getMgrMenuResponseDto.setLevelList(levelList);

            // 获取上级菜单列表
            List<GetMgrMenuParentMenuResponse> parentMenuList = new ArrayList<>();
            // A top-level menu gets an empty parent list; a child menu gets every menu without a
            // parent, with its current parent flagged by state 1.
            if (mgrMenu.getParentMenu() != null) {
                List<MgrMenu> mgrList = mgrMenuRepository.findByParentMenuIsNull();

                for (MgrMenu mgrMenuTemp : mgrList) {
                    GetMgrMenuParentMenuResponse getMgrMenuParentMenuResponseDto = new GetMgrMenuParentMenuResponse();
                    getMgrMenuParentMenuResponseDto.setId(mgrMenuTemp.getId());
                    getMgrMenuParentMenuResponseDto
                            .setName(mgrMenuTemp.getName());
                    getMgrMenuParentMenuResponseDto.setState(0);
                    if (mgrMenuTemp.getId().intValue() == mgrMenu.getParentMenu().getId().longValue()) {
                        getMgrMenuParentMenuResponseDto.setState(1);
                    }
                    parentMenuList.add(getMgrMenuParentMenuResponseDto);
                }
            }
            getMgrMenuResponseDto.setParentMenuList(parentMenuList);

            list.add(getMgrMenuResponseDto);

            res.setList(list);
            res.setCode(0);

            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.mgrmenu.get.error"));
            return res;
        }
    }

    /**
     * Lists the configured level names as number and name pairs, numbered from 1 in configuration
     * order; when the setting is judged empty the list stays empty and code is still 0.
     */
    @RequestMapping(value = BASE_PATH + "/level", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取后台菜单类型列表", notes = "")
    public BaseResultListResponse<ListMgrMenuLevelResponse> getMenuLevel(
            HttpServletRequest request) {

        // 初始化返回结果
        BaseResultListResponse<ListMgrMenuLevelResponse> res = new BaseResultListResponse<ListMgrMenuLevelResponse>();
        try {
            List<ListMgrMenuLevelResponse> list = new ArrayList<>();
            ListMgrMenuLevelResponse listMgrMenuLevelResponseDto = null;
            // 获取配置文件中的菜单级别配置
            String level = messageUtil.getMessage("msg.mgrmenu.level");
            if (!StringUtils.isEmpty(level)) {
                String[] levels = level.split(",");
                for (int i = 0; i < levels.length; i++) {
                    listMgrMenuLevelResponseDto = new ListMgrMenuLevelResponse();
                    listMgrMenuLevelResponseDto.setLevel(i + 1);
                    listMgrMenuLevelResponseDto.setName(levels[i]);
                    list.add(listMgrMenuLevelResponseDto);
                }
            }

            res.setList(list);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.mgrmenu.get.level.error"));
            return res;
        }
    }

    /**
     * Returns id and name of every menu without a parent, the candidates for a second-level menu's
     * parent; unlike getParentMenu it takes no level argument and fills the list held by the
     * response.
     */
    @RequestMapping(value = BASE_PATH + "/list/parentMenu", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取后台菜单类型列表", notes = "")
    public BaseResultListResponse<ListMgrMenuParentMenuResponse> listMenu(
            HttpServletRequest request) {

        // 初始化返回结果
        BaseResultListResponse<ListMgrMenuParentMenuResponse> res = new BaseResultListResponse<ListMgrMenuParentMenuResponse>();
        try {
            List<MgrMenu> mgrList = mgrMenuRepository.findByParentMenuIsNull();
            for (MgrMenu menu : mgrList) {
                ListMgrMenuParentMenuResponse dto = new ListMgrMenuParentMenuResponse();
                dto.setId(menu.getId());
                dto.setName(menu.getName());
                res.getList().add(dto);
            }
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.mgrmenu.get.level.error"));
            return res;
        }
    }

    /**
     * Only level 1 is accepted, since only first-level menus serve as parents here; any other
     * value returns code 3 before the repository is queried.
     */
    @RequestMapping(value = BASE_PATH + "/parentMenu", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "后台菜单信息", notes = "")
    @ApiImplicitParams({ @ApiImplicitParam(name = "level", value = "上级菜单id", required = false, dataType = "Long") })
    public BaseResultListResponse<ListMgrMenuParentMenuResponse> getParentMenu(
            @RequestParam(required = false) Long level, HttpServletRequest request) {

        // 初始化返回结果
        BaseResultListResponse<ListMgrMenuParentMenuResponse> res = new BaseResultListResponse<ListMgrMenuParentMenuResponse>();
        try {

            // 如果level的值不是数字1那么提示只能获取第一个级别的菜单
            if (level.intValue() != 1) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.get.level.value.error"));
                return res;
            }

            List<MgrMenu> mgrMenuList = mgrMenuRepository
                    .findByParentMenuIsNull();

            List<ListMgrMenuParentMenuResponse> list = new ArrayList<ListMgrMenuParentMenuResponse>();
            for (MgrMenu tMgrMenu : mgrMenuList) {
                ListMgrMenuParentMenuResponse listMgrMenuParentMenuResponseDto = new ListMgrMenuParentMenuResponse();
                listMgrMenuParentMenuResponseDto.setId(tMgrMenu.getId());
                listMgrMenuParentMenuResponseDto.setName(tMgrMenu.getName());
                list.add(listMgrMenuParentMenuResponseDto);
            }
            res.setList(list);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.mgrmenu.parenrmenu.error"));
            return res;
        }
    }

    /**
     * Validates the request, builds the new menu and, for a second-level menu, three children,
     * then inserts it into its ordered sibling list and saves the renumbered list in one call.
     */
    @RequestMapping(value = BASE_PATH + "/add/mgrmenu", method = RequestMethod.POST)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "新建后台菜单", notes = "", response = ResultResponse.class)
    public ResultResponse createMgrMenu(
            @RequestBody MgrMenuCreateRequest mgrMenuCreateRequestDto,
            HttpServletRequest request) {
        // 初始化返回结果
        ResultResponse res = new ResultResponse();

        // These attributes start in the failure state: every early return leaves result as
        // "false", and only the success path at the end sets "true"; name holds the fixed
        // "MgrMenu" until the request name replaces it.
        request.setAttribute("result", "false");
        request.setAttribute("startTime", new Date());
        request.setAttribute("name", "MgrMenu");
        try {
            request.setAttribute("name", mgrMenuCreateRequestDto.getName());
            // Checks run in a fixed order and stop at the first failure with code 3: name, type,
            // menuOrder present, menuOrder not negative, description, then a clash with an
            // existing name.
            if (StringUtils.isEmpty(mgrMenuCreateRequestDto.getName())) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.name.error"));
                return res;
            }

            if (StringUtils.isEmpty(mgrMenuCreateRequestDto.getType() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.type.error"));
                return res;
            }

            if (StringUtils.isEmpty(mgrMenuCreateRequestDto.getMenuOrder()
                    + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.menuorder.error"));
                return res;
            }

            // Only negative orders are rejected; an order above the sibling count is accepted and
            // means append at the end, as handled further down.
            if (StringUtils.isInteger(mgrMenuCreateRequestDto.getMenuOrder()
                    + "")) {
                if (0 > mgrMenuCreateRequestDto.getMenuOrder()) {
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.mgrmenu.menuorder.integer.error"));
                    return res;
                }
            }

            if (StringUtils.isEmpty(mgrMenuCreateRequestDto.getDescription())) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.description.error"));
                return res;
            }

            // The name lookup is not scoped by parent, so names must be unique across all levels.
            MgrMenu m = mgrMenuRepository.findByName(mgrMenuCreateRequestDto
                    .getName());
            if (m != null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.exist"));
                return res;
            }

            MgrMenu tMgrMenu = new MgrMenu();
            tMgrMenu.setName(mgrMenuCreateRequestDto.getName());

            List<MgrMenu> list = null;

            // Request type 1 is stored as type 0 and request type 2 as type 1; the list fetched in
            // each branch is the set of siblings the new menu is ordered against.
            if (mgrMenuCreateRequestDto.getType() == 1) {
                tMgrMenu.setType(0);
                // Siblings come enabled first by state descending and then by menuOrder, so the
                // renumbering below places disabled menus after enabled ones.
                list = mgrMenuRepository
                        .findByParentMenuIsNullOrderByStateDescMenuOrderAsc();
            } else if (mgrMenuCreateRequestDto.getType() == 2) {
                tMgrMenu.setType(1);
                if (mgrMenuCreateRequestDto.getParentMenuId() == null) {
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.mgrmenu.parentmenuid.error"));
                    return res;
                }

                // The parent entity is both set on the new menu and used to fetch its siblings
                // below.
                MgrMenu menu = mgrMenuRepository.findOne(mgrMenuCreateRequestDto
                        .getParentMenuId());
                tMgrMenu.setParentMenu(menu);

                //为此二级菜单创建对应的增删改三个三级子菜单
                MgrMenu add_menu = new MgrMenu();
                // Each generated child gets type 1, a one-character name and a restUrl made of the
                // request's restUrl plus the add, delete or edit pattern; modMgrMenu later matches
                // these names when it rewrites the URLs.
                add_menu.setType(1);
                add_menu.setName("增");
                add_menu.setRestUrl(mgrMenuCreateRequestDto.getRestUrl() + "/add/**");
                add_menu.setParentMenu(tMgrMenu);

                MgrMenu del_menu = new MgrMenu();
                del_menu.setType(1);
                del_menu.setName("删");
                del_menu.setRestUrl(mgrMenuCreateRequestDto.getRestUrl() + "/delete/**");
                del_menu.setParentMenu(tMgrMenu);

                MgrMenu edit_menu = new MgrMenu();
                edit_menu.setType(1);
                edit_menu.setName("改");
                edit_menu.setRestUrl(mgrMenuCreateRequestDto.getRestUrl() + "/edit/**");
                edit_menu.setParentMenu(tMgrMenu);

                //获取兄弟级菜单进行排序
                list = mgrMenuRepository.findByParentMenuOrderByStateDescMenuOrderAsc(menu);
                //加入三个三级子菜单
                list.add(add_menu);
                list.add(del_menu);
                list.add(edit_menu);
            }
            tMgrMenu.setPath(mgrMenuCreateRequestDto.getPath());
            tMgrMenu.setCssid(mgrMenuCreateRequestDto.getCssid());
            tMgrMenu.setMenuOrder(mgrMenuCreateRequestDto.getMenuOrder());
            tMgrMenu.setDescription(mgrMenuCreateRequestDto.getDescription());
            tMgrMenu.setCreatedAt(new Date());
            // A state the check treats as empty falls back to 0.
            if (!StringUtils.isEmpty(mgrMenuCreateRequestDto.getState() + "")) {
                tMgrMenu.setState(mgrMenuCreateRequestDto.getState());
            } else {
                tMgrMenu.setState(0);
            }

            // guid is a random UUID with its dashes removed, 32 hex characters.
            tMgrMenu.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));

            // 进行菜单优先级排序
            if (mgrMenuCreateRequestDto.getMenuOrder() > list.size()) {
                // menuOrder counts from 1: a value above the list size appends, otherwise the menu
                // goes to index menuOrder-1 and later entries shift down. For a second-level menu
                // the list already ends with the three generated children, so with two siblings
                // and menuOrder 2 it becomes sibling1, new, sibling2, 增, 删, 改.
                list.add(tMgrMenu);
            } else {
                list.add(mgrMenuCreateRequestDto.getMenuOrder() - 1, tMgrMenu);
            }

            // 刷新列表中menuorder字段
            for (int i = 0; i < list.size(); i++) {
                // Every entry is renumbered, not just the new one, so gaps and duplicates close
                // up: orders 1, 4, 4 become 1, 2, 3 in list order.
                list.get(i).setMenuOrder(i + 1);
            }

            // One save call persists the new menu, any generated children and every renumbered
            // sibling within the method's transaction.
            mgrMenuRepository.save(list);

            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.mgrmenu.create.error"));
            return res;
        }
    }

    /**
     * Changes only one menu's state, leaving its order, parent and children untouched, and records
     * the new state as a request attribute.
     */
    @RequestMapping(value = BASE_PATH + "/edit/mgrmenu", method = RequestMethod.PATCH)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "修改后台菜单状态", notes = "", response = ResultResponse.class)
    public ResultResponse modstateMgrMenu(
            @RequestBody MgrMenuUpdateStateRequest menuUpdateStateRequestDto,
            HttpServletRequest request) {
        // 初始化返回结果
        ResultResponse res = new ResultResponse();

        res.setCode(1);
        request.setAttribute("result", "false");
        request.setAttribute("startTime", new Date());
        request.setAttribute("name", "MgrMenu");
        try {
            if (StringUtils.isEmpty(menuUpdateStateRequestDto.getId() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.id.error"));
                return res;
            }

            MgrMenu tMgrMenu = mgrMenuRepository.findOne(menuUpdateStateRequestDto
                    .getId());

            if (tMgrMenu == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.notexsit"));
                return res;
            }

            // name switches to the stored menu name only after the lookup succeeds, so an unknown
            // id leaves the fixed value in place.
            request.setAttribute("name", tMgrMenu.getName());

            if (StringUtils.isEmpty(menuUpdateStateRequestDto.getState() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.state.error"));
                return res;
            }

            request.setAttribute("state",
                    menuUpdateStateRequestDto.getState());

            tMgrMenu.setState(menuUpdateStateRequestDto.getState());
            mgrMenuRepository.save(tMgrMenu);

            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.mgrmenu.mod.state.error"));
            return res;
        }
    }

    /**
     * Updates one menu's fields and may move it to another level or parent before re-sorting its
     * new sibling list. Turning a top-level menu into a second-level one creates its three
     * children, while an existing child menu gets its enabled children's restUrl rewritten.
     */
    @RequestMapping(value = BASE_PATH + "/edit/mgrmenu", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "修改后台菜单", notes = "", response = ResultResponse.class)
    public ResultResponse modMgrMenu(
            @RequestBody MgrMenuUpdateRequest mgrMenuUpdateRequestDto,
            HttpServletRequest request) {
        // 初始化返回结果
        ResultResponse res = new ResultResponse();

        request.setAttribute("result", "false");
        request.setAttribute("startTime", new Date());
        request.setAttribute("name", "MgrMenu");
        try {
            // Checks follow createMgrMenu's order with id first; the menu must exist before its
            // name clash is tested.
            if (StringUtils.isEmpty(mgrMenuUpdateRequestDto.getId() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.id.error"));
                return res;
            }

            if (StringUtils.isEmpty(mgrMenuUpdateRequestDto.getName())) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.name.error"));
                return res;
            }

            if (StringUtils.isEmpty(mgrMenuUpdateRequestDto.getType() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.type.error"));
                return res;
            }

            if (StringUtils.isEmpty(mgrMenuUpdateRequestDto.getMenuOrder()
                    + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.menuorder.error"));
                return res;
            }

            if (StringUtils.isInteger(mgrMenuUpdateRequestDto.getMenuOrder()
                    + "")) {
                if (0 > mgrMenuUpdateRequestDto.getMenuOrder()) {
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.mgrmenu.menuorder.integer.error"));
                    return res;
                }
            }

            if (StringUtils.isEmpty(mgrMenuUpdateRequestDto.getDescription())) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.description.error"));
                return res;
            }

            MgrMenu mgrMenu = mgrMenuRepository.findOne(mgrMenuUpdateRequestDto
                    .getId());
            if (mgrMenu == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.notexsit"));
                return res;
            }

            // The clash lookup excludes the menu's own id, so keeping the current name passes.
            MgrMenu m = mgrMenuRepository
                    .findByNameAndIdNot(mgrMenuUpdateRequestDto.getName(),
                            mgrMenu.getId());
            if (m != null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.exist"));
                return res;
            }

            // The recorded name is the old one, read before the rename on the next line.
            request.setAttribute("name", mgrMenu.getName());
            mgrMenu.setName(mgrMenuUpdateRequestDto.getName());
            // State and cssid change only when supplied, while menuOrder, description and path
            // below are always copied from the request.
            if (!StringUtils.isEmpty(mgrMenuUpdateRequestDto.getState() + "")) {
                mgrMenu.setState(mgrMenuUpdateRequestDto.getState());
            }
            if (!StringUtils.isEmpty(mgrMenuUpdateRequestDto.getCssid())) {

                mgrMenu.setCssid(mgrMenuUpdateRequestDto.getCssid());
            }
            List<MgrMenu> list = null;

            mgrMenu.setMenuOrder(mgrMenuUpdateRequestDto.getMenuOrder());
            mgrMenu.setDescription(mgrMenuUpdateRequestDto.getDescription());
            mgrMenu.setPath(mgrMenuUpdateRequestDto.getPath());
            // Becoming first-level clears the parent and orders the menu among top-level menus;
            // children the menu already has are not touched.
            if (mgrMenuUpdateRequestDto.getType() == 1) {
                mgrMenu.setType(0);
                mgrMenu.setParentMenu(null);
                list = mgrMenuRepository
                        .findByParentMenuIsNullOrderByStateDescMenuOrderAsc();
            } else if (mgrMenuUpdateRequestDto.getType() == 2) {
                mgrMenu.setType(1);
                if (mgrMenuUpdateRequestDto.getParentMenuId() == null) {
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.mgrmenu.parentmenuid.error"));
                    return res;
                }

                MgrMenu tmp_menu = mgrMenuRepository.findOne(mgrMenuUpdateRequestDto
                        .getParentMenuId());
                // wasTopLevel must be read before setParentMenu replaces the parent, because it
                // decides between creating children and updating existing ones.
                boolean wasTopLevel = null == mgrMenu.getParentMenu();
                mgrMenu.setParentMenu(tmp_menu);

                // Siblings are fetched under the new parent; if the menu already belongs to it, it
                // can appear in this list and is filtered out by id before reinsertion.
                list = mgrMenuRepository.findByParentMenuOrderByStateDescMenuOrderAsc(tmp_menu);

                if(wasTopLevel) {
                    //为此二级菜单创建对应的增删改三个三级子菜单
                    MgrMenu add_menu = new MgrMenu();
                    add_menu.setType(1);
                    add_menu.setName("增");
                    add_menu.setRestUrl(mgrMenuUpdateRequestDto.getRestUrl() + "/add/**");
                    add_menu.setParentMenu(mgrMenu);

                    MgrMenu del_menu = new MgrMenu();
                    del_menu.setType(1);
                    del_menu.setName("删");
                    del_menu.setRestUrl(mgrMenuUpdateRequestDto.getRestUrl() + "/delete/**");
                    del_menu.setParentMenu(mgrMenu);

                    MgrMenu edit_menu = new MgrMenu();
                    edit_menu.setType(1);
                    edit_menu.setName("改");
                    edit_menu.setRestUrl(mgrMenuUpdateRequestDto.getRestUrl() + "/edit/**");
                    edit_menu.setParentMenu(mgrMenu);

                    //加入三个三级子菜单
                    list.add(add_menu);
                    list.add(del_menu);
                    list.add(edit_menu);
                } else {
                    //更新子菜单的rest的url
                    List<MgrMenu> tmp_list = mgrMenuRepository.findByParentMenuAndStateOrderByIdAsc(mgrMenu, 1);
                    // Only children with state 1 are rewritten: 增 gets the add pattern, 删 the
                    // delete pattern and every other name the edit pattern. These children are not
                    // in the saved list, so their changes are written back as managed entities of
                    // the transaction.
                    for (MgrMenu tm : tmp_list) {
                        if ("增".equalsIgnoreCase(tm.getName())) {
                            tm.setRestUrl(mgrMenuUpdateRequestDto.getRestUrl() + "/add/**");
                        } else if ("删".equalsIgnoreCase(tm.getName())) {
                            tm.setRestUrl(mgrMenuUpdateRequestDto.getRestUrl() + "/delete/**");
                        } else {
                            tm.setRestUrl(mgrMenuUpdateRequestDto.getRestUrl() + "/edit/**");
                        }
                    }
                }
            }

            // 进行菜单优先级排序
            List<MgrMenu> tmp_list = new ArrayList<MgrMenu>();
            // The comparison uses the menu's own id, which is set because it was loaded; newly
            // generated children have no id yet and always stay in the list.
            for (MgrMenu m1 : list) {
                if (!mgrMenu.getId().equals(m1.getId())) {
                    tmp_list.add(m1);
                }
            }

            // The bound is the size of the unfiltered list, so if the menu was among the siblings
            // an order equal to that size still lands at the end: siblings a, b, self with
            // menuOrder 3 leave a, b, and self goes in at index 2.
            if (mgrMenuUpdateRequestDto.getMenuOrder() > list.size()) {
                tmp_list.add(mgrMenu);
            } else {
                tmp_list.add(mgrMenuUpdateRequestDto.getMenuOrder() - 1, mgrMenu);
            }

            // 刷新列表中menuorder字段
            for (int i = 0; i < tmp_list.size(); i++) {
                // As in createMgrMenu, the whole list is renumbered from 1 and saved in one call.
                tmp_list.get(i).setMenuOrder(i + 1);
            }

            mgrMenuRepository.save(tmp_list);
            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.mgrmenu.mod.error"));
            return res;
        }
    }

    /**
     * Deletes a menu with all its descendants; for each id the permission rows go first, then the
     * menu row.
     */
    @RequestMapping(value = BASE_PATH + "/delete/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除后台菜单", notes = "")
    public ResultResponse delMgrMenu(@PathVariable("id") Long id,
            HttpServletRequest request) {

        // 初始化返回结果
        ResultResponse res = new ResultResponse();
        request.setAttribute("result", "false");
        request.setAttribute("startTime", new Date());
        request.setAttribute("name", "MgrMenu");
        try {

            // 检查是否可以删除
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.id.error"));
                return res;
            }

            MgrMenu mgrMenu = mgrMenuRepository.findOne(id);
            if (mgrMenu == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrmenu.notexsit"));
                return res;
            }

            request.setAttribute("name", mgrMenu.getName());
            // ids lists descendants before their ancestors and ends with the requested id, so
            // children are deleted before the parent they reference.
            List<Long> ids = getSubMenuList(mgrMenu.getId());

            if (ids != null && ids.size() > 0) {
                for (Long idTemp : ids) {
                    // A failure on one id is absorbed, so the remaining ids are still attempted
                    // and the call still reports success.
                    try {
                        // Null and non-positive ids are skipped.
                        if (idTemp != null && idTemp > 0) {
                            // 清除对应的权限
                            mgrMenuRepository.deleteTPermission(idTemp);

                            mgrMenuRepository.delete(idTemp);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.mgrmenu.del.error"));
            return res;
        }
    }

    /**
     * Collects the ids of a menu's subtree depth-first, one query per visited menu, with each
     * node's descendants placed before the node. For A with child B and B with child C, the call
     * on C returns [C], on B returns [C, B] and on A returns [C, B, A].
     */
    private List<Long> getSubMenuList(final Long id) {

        List<Long> ids = new ArrayList<Long>();
        // 获得子菜单列表
        Specification<MgrMenu> spec = new Specification<MgrMenu>() {
            public Predicate toPredicate(Root<MgrMenu> root,
                    CriteriaQuery<?> query, CriteriaBuilder cb) {
                List<Predicate> list = new ArrayList<Predicate>();

                // Selects only direct children; deeper levels are reached through the recursive
                // call below.
                list.add(cb.equal(root.get("parentMenu"), id));

                // 将所有条件用 and 联合起来
                Predicate[] p = new Predicate[list.size()];

                query.where(cb.and(list.toArray(p)));
                return null;
            }
        };

        List<MgrMenu> tempList = mgrMenuRepository.findAll(spec);
        if (tempList != null && tempList.size() > 0) {
            for (MgrMenu mgrMenuTemp : tempList) {
                List<Long> idsTemp = getSubMenuList(mgrMenuTemp.getId());
                if (idsTemp != null && idsTemp.size() > 0) {
                    for (Long idTemp : idsTemp) {
                        ids.add(idTemp);
                    }
                }
            }
        }
        // Adding the id after the loop is what puts every menu after all of its descendants; a
        // menu with no children yields just its own id.
        ids.add(id);
        return ids;
    }
}
