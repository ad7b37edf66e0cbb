/*
 * REST endpoints under /v1.1/mgr/mgrrole list, create, read, edit and delete management roles, and
 * build the menu tree used to assign menus to a role. Each handler checks a permission string and
 * validates its input. It then works through MgrRoleRepository and MgrMenuRepository and reports
 * the outcome in a response code: 0 for success, 3 for a rejected request and 1 when an exception
 * was caught. Three handlers build the same three-level tree of active menus: top-level menus
 * keyed by menu order, their children keyed by menu order, and a third level queried per child;
 * the role-aware versions mark each node whose id the role holds. The writing handlers set request
 * attributes describing the change (menu key, content key, param, before/after details, result),
 * and nothing in this class reads them back.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.MgrMenuRepository;
import com.lannetra.server.dao.MgrRoleRepository;
import com.lannetra.server.entity.MgrMenu;
import com.lannetra.server.entity.MgrRole;
import com.lannetra.server.model.request.CreateMgrRoleRequest;
import com.lannetra.server.model.request.EditMgrRoleRequest;
import com.lannetra.server.model.response.GetTMgrRoleWithMenuResponse;
import com.lannetra.server.model.response.ListMgrRoleResponse;
import com.lannetra.server.model.response.MgrRoleMenuResponse;
import com.lannetra.server.model.response.MgrRoleMenuVoResponse;
import com.lannetra.server.model.response.OperationResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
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
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 角色管理
 */
@RestController
@Api(description = "安全中心-角色管理接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class MgrRoleController extends BaseController {

    /**
     * Receives every exception caught by the handlers, through LogUtil.exception.
     */
    private static final Logger logger = Logger.getLogger(MgrRoleController.class);
    /**
     * Root of every route here; single-role routes append /{id} and the menu-tree routes append
     * /listRoleMenu.
     */
    public static final String BASE_PATH = "/v1.1/mgr/mgrrole";

    /**
     * Used for role paging, lookups by id and name, saves and deletes.
     */
    @Autowired
    private MgrRoleRepository mgrRoleRepository;

    /**
     * Used for the active-menu query, per-id loads of requested menus and the per-parent
     * third-level query.
     */
    @Autowired
    private MgrMenuRepository mgrMenuRepository;

    /**
     * Resolves the message keys placed in error responses.
     */
    @Autowired
    private MessageUtil messageUtil;

    /**
     * 角色管理列表
     *
     * @param search     搜索值(角色名称/备注)
     * @param currentPage 页码
     * @param pagesize    页码大小
     */
    @RequiresPermissions("user:selectmgrrole")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @org.springframework.transaction.annotation.Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "角色管理列表", notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "search", value = "搜索项 客户名/手机号", required = false, dataType = "String"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListMgrRoleResponse> listMgrRole(@RequestParam(required = false) String search,
                                                               @RequestParam(required = true, defaultValue = "1") Integer currentPage,
                                                               @RequestParam(required = false, defaultValue = "10") Integer pagesize,
                                                               HttpServletRequest request) {
        // Pages through every role except id 1 and, for each role on the page, builds the full
        // active menu tree with state 1 on the nodes the role holds. currentPage is 1-based:
        // currentPage 1 with pagesize 10 asks for page index 0, the ten newest roles. A
        // currentPage below 1 or a pagesize below 1 makes PageRequest.of throw, which the catch
        // turns into code 1.
        ResultListResponse<ListMgrRoleResponse> res = new ResultListResponse<ListMgrRoleResponse>();
        try {
            // Newest roles first, by createdAt.
            Sort sort = Sort.by(Sort.Direction.DESC, "createdAt");
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);

            // Returns null after setting the where clause itself; Spring Data only applies a
            // predicate that is returned non-null, so the clause set here stays, and the same spec
            // also filters the count query behind getTotalElements.
            Specification<MgrRole> spec = new Specification<MgrRole>() {
                @Override
                public Predicate toPredicate(Root<MgrRole> root, CriteriaQuery<?> query,
                                             CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    //除去超级管理员
                    lstPredicates.add(cb.notEqual(root.get("id"), 1));
                    // A blank search adds no filter; otherwise the trimmed text is wrapped in %
                    // and matched against name or remark, so " adm " becomes %adm%, and any % or _
                    // typed by the caller acts as a LIKE wildcard.
                    if (!StringUtils.isEmpty(search)) {
                        //名称或备注
                        lstPredicates.add(cb.or(cb.like(root.get("name"), "%" + search.trim() + "%"), cb.like(root.get("remark"), "%" + search.trim() + "%")));
                    }
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            // total counts every matching role, not only the ones on this page.
            Page<MgrRole> configList = mgrRoleRepository.findAll(spec, pageable);
            Long total = configList.getTotalElements();


            // Active menus (state 1) are loaded once, ordered by id ascending, and reused for
            // every role on the page.
            Specification<MgrMenu> spec1 = new Specification<MgrMenu>() {
                @Override
                public Predicate toPredicate(Root<MgrMenu> root, CriteriaQuery<?> query,
                                             CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    lstPredicates.add(cb.equal(root.get("state"), 1));
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            List<MgrMenu> mgrMenuList = mgrMenuRepository.findAll(spec1, Sort.by(Sort.Direction.ASC, "id"));


            for (MgrRole role : configList.getContent()) {
                ListMgrRoleResponse dto = new ListMgrRoleResponse();
                dto.setId(role.getId());
                dto.setName(role.getName());
                // An empty remark is shown as "--" in the list; detailMgrRole returns the raw
                // remark instead.
                dto.setRemark(StringUtils.isEmpty(role.getRemark()) ? "--" : role.getRemark());
                dto.setLevel(role.getLevel());

                // The role's menus are copied into a fresh list because the matching below removes
                // each found menu with Iterator.remove; the copy leaves the role's own collection
                // untouched and starts the matching over for each role.
                List<MgrMenu> list = new ArrayList<MgrMenu>();
                if (role.getMgrMenu() != null && role.getMgrMenu().size() > 0) {
                    list.addAll(role.getMgrMenu());
                }

                // With no active menus the role gets an empty menu tree.
                if (mgrMenuList != null && mgrMenuList.size() > 0) {
                    // Top-level menus are keyed by menuOrder. Two top-level menus with the same
                    // order collide, and only the later one in id order remains. Keys are then
                    // visited in HashMap order, not in the id order of the query.
                    Map<Integer, MgrMenu> map = new HashMap<Integer, MgrMenu>();
                    for (MgrMenu m : mgrMenuList) {
                        if (m.getParentMenu() == null) {
                            map.put(m.getMenuOrder(), m);
                        }
                    }
                    for (Integer m : map.keySet()) {

                        // Second-level menus of the current top-level menu, found by comparing
                        // parent ids and again keyed by menuOrder, so a duplicate order among
                        // siblings keeps only the later sibling.
                        Map<Integer, MgrMenu> temp = new HashMap<Integer, MgrMenu>();
                        for (MgrMenu t : mgrMenuList) {
                            if (t.getParentMenu() != null && t.getParentMenu().getId().equals(map.get(m).getId())) {
                                temp.put(t.getMenuOrder(), t);
                            }
                        }

                        MgrRoleMenuResponse dto2 = new MgrRoleMenuResponse();
                        List<MgrRoleMenuVoResponse> mgrRoleMenuVoResponseDtoList = new ArrayList<MgrRoleMenuVoResponse>();
                        for (Integer key : temp.keySet()) {
                            MgrRoleMenuVoResponse mgrRoleMenuVoResponseDto = new MgrRoleMenuVoResponse();
                            mgrRoleMenuVoResponseDto.setId(temp.get(key).getId());
                            mgrRoleMenuVoResponseDto.setName(temp.get(key).getName());
                            // Every node starts unselected; only a match in the role's list sets
                            // state 1.
                            mgrRoleMenuVoResponseDto.setState(0);

                            // On the first id match the child is marked, the match is removed from
                            // list so later scans are shorter, and the labelled break leaves the
                            // whole block.
                            checkRoleMenu:
                            {
                                if (null != list) {

                                    for (Iterator<MgrMenu> tmp_mgr_menus = list.iterator(); tmp_mgr_menus.hasNext(); ) {
                                        MgrMenu tMgrMenuTemp = tmp_mgr_menus.next();
                                        // Ids are compared as int values rather than with == on
                                        // the boxed objects, which would compare references.
                                        if (tMgrMenuTemp.getId().intValue() == temp.get(key).getId().intValue()) {
                                            mgrRoleMenuVoResponseDto.setState(1);
                                            tmp_mgr_menus.remove();
                                            break checkRoleMenu;

                                        }
                                    }
                                }

                            }

                            // The third level is not taken from mgrMenuList but queried per
                            // second-level menu, active only and ordered by id, so each child
                            // costs one extra query for every role on the page.
                            List<MgrRoleMenuVoResponse> tperDtoList = new ArrayList<MgrRoleMenuVoResponse>();
                            List<MgrMenu> per_menus = mgrMenuRepository
                                    .findByParentMenuAndStateOrderByIdAsc(temp.get(key), 1);
                            for (MgrMenu tmenu : per_menus) {
                                MgrRoleMenuVoResponse per_dto = new MgrRoleMenuVoResponse();
                                per_dto.setId(tmenu.getId());
                                per_dto.setName(tmenu.getName());
                                per_dto.setState(0);
                                // Same match-and-remove check, for a third-level menu.
                                checkSubMenu:
                                {
                                    if (null != list) {
                                        for (Iterator<MgrMenu> tmp_mgr_menus = list.iterator(); tmp_mgr_menus.hasNext(); ) {
                                            MgrMenu tMgrMenuTemp = tmp_mgr_menus.next();
                                            if (tMgrMenuTemp.getId().intValue() == tmenu.getId().intValue()) {
                                                per_dto.setState(1);
                                                tmp_mgr_menus.remove();
                                                break checkSubMenu;
                                            }
                                        }
                                    }


                                }

                                tperDtoList.add(per_dto);
                            }
                            mgrRoleMenuVoResponseDto.setSubDto(tperDtoList);
                            mgrRoleMenuVoResponseDtoList.add(mgrRoleMenuVoResponseDto);
                        }
                        // The top-level node is filled after its children, so its own selection is
                        // checked last against whatever list entries remain.
                        dto2.setId(map.get(m).getId());
                        dto2.setName(map.get(m).getName());
                        dto2.setState(0);
                        checkParentMenu:
                        {

                            if (null != list) {
                                for (Iterator<MgrMenu> tmp_mgr_menus = list.iterator(); tmp_mgr_menus.hasNext(); ) {
                                    MgrMenu tMgrMenuTemp = tmp_mgr_menus.next();
                                    if (tMgrMenuTemp.getId().intValue() == map.get(m).getId().intValue()) {
                                        dto2.setState(1);
                                        tmp_mgr_menus.remove();
                                        break checkParentMenu;
                                    }
                                }
                            }

                        }

                        dto2.setChildMenus(mgrRoleMenuVoResponseDtoList);
                        // Relies on getMenu() already returning a list to add to; no list is set
                        // here.
                        dto.getMenu().add(dto2);
                    }
                }

                res.getList().add(dto);
            }

            // page echoes the 1-based request, size carries the number of pages rather than the
            // page size, and total the number of matching roles; for example 23 roles with
            // pagesize 10 give size 3 and total 23.
            res.setPage(currentPage);
            res.setSize(Long.valueOf(configList.getTotalPages()));
            res.setTotal(total);
            res.setCode(0);
            return res;

        } catch (Exception e) {
            // Any failure, including a bad page number, ends here with code 1; roles already added
            // to the list stay in the response.
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.mgrrole.getlist.error"));
            return res;
        }

    }


    /**
     * 创建角色
     *
     * @param tRequestDto 接收参数
     */
    @RequiresPermissions("user:addmgrrole")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.POST)
    @org.springframework.transaction.annotation.Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "创建角色", notes = "")
    public ResultResponse createMgrRole(@RequestBody CreateMgrRoleRequest tRequestDto, HttpServletRequest request)
            throws Exception {
        // Creates a role with level 0 and the menus named by ids. Code starts at 1 and is replaced
        // by 3 for a rejected input or 0 on success. Checks run in order: name present, name at
        // most 10 chars, remark at most 256 chars, ids non-empty, name not already taken.
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        // menu is set before any check, so it is on the request for every outcome, including
        // rejected ones.
        request.setAttribute("menu", "user:addmgrrole");
        try {


            if (StringUtils.isEmpty(tRequestDto.getName())) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.name.error"));
                return res;
            }
            // content and param are set only after the name check, so an empty name leaves just
            // the menu attribute on the request.
            request.setAttribute("content", "msg.operationloginterceptor.2.0.add.mgrrole");
            request.setAttribute("param", tRequestDto.getName());
            //name最长10位
            if (tRequestDto.getName().length() > 10) {
                // Length counts Java chars: a 10-character name passes, an 11-character one is
                // refused; the remark check below skips an empty remark and refuses one over 256
                // chars.
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.name.length.error"));
                return res;
            }
            if (!StringUtils.isEmpty(tRequestDto.getRemark()) && tRequestDto.getRemark().length() > 256) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.remark.length"));
                return res;
            }
            // At least one menu id is required to create a role, while editMgrRole accepts an
            // empty list.
            if (tRequestDto.getIds() == null || tRequestDto.getIds().size() == 0) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.ids.error"));
                return res;
            }
            // Name uniqueness is checked by exact lookup before anything is written.
            MgrRole role = mgrRoleRepository.findByName(tRequestDto.getName());
            if (role != null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.exist"));
                return res;
            }

            MgrRole tMgrRole = new MgrRole();
            // guid is a random UUID with its four hyphens removed, leaving 32 hex characters; the
            // edit and delete handlers log it after the name as name##guid.
            tMgrRole.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
            tMgrRole.setName(tRequestDto.getName());
            tMgrRole.setRemark(tRequestDto.getRemark());
            tMgrRole.setLevel(0);
            tMgrRole.setCreatedAt(new java.util.Date());

            // menu collects the names of menus actually found, for the log details below.
            List<String> menu = new ArrayList<String>();
            if (tRequestDto.getIds() != null && tRequestDto.getIds().size() > 0) {
                List<MgrMenu> tMgrMenuList = new ArrayList<MgrMenu>();
                // Ids with no matching menu are skipped without error, and a repeated id adds the
                // same menu twice; the role gets only the menus found.
                for (Long id : tRequestDto.getIds()) {
                    MgrMenu tMgrMenu = mgrMenuRepository.findOne(id);
                    if (tMgrMenu != null) {
                        menu.add(tMgrMenu.getName());
                        tMgrMenuList.add(tMgrMenu);
                    }
                }
                tMgrRole.setMgrMenu(tMgrMenuList);
            }

            mgrRoleRepository.save(tMgrRole);

            // The saved role is turned into a map and every brace is stripped from its toString,
            // giving text such as name=x, remark=y,
            // [[msg.operationloginterceptor.2.0.mgrrole]]=[A, B].
            Map<String, Object> map = OperatorBaseUtil.changeValueToMap(tMgrRole);
            request.setAttribute("content_details_after", map.toString().replaceAll("\\{", "")
                    .replaceAll("\\}", "") + ", [[msg.operationloginterceptor.2.0.mgrrole]]=" + menu);


            res.setCode(0);
            request.setAttribute("result", "true");
            return res;

        } catch (Exception e) {
            // Unlike the other handlers, a failure here is rethrown as a new Exception carrying
            // only the localized message, so rollbackFor rolls back the save; the message set on
            // res is never returned.
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.mgrrole.create.error"));
            request.setAttribute("result", "false");
            throw new Exception(messageUtil.getMessage("msg.mgrrole.create.error"));
        }


    }

    //获取单个
    @RequiresPermissions("user:selectmgrrole")
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.GET)
    @org.springframework.transaction.annotation.Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取当前角色信息", notes = "")
    public ResultListResponse<ListMgrRoleResponse> detailMgrRole(@PathVariable("id") Long id, HttpServletRequest request) {
        // Returns one role's name, level and raw remark as a one-element list; the id itself is
        // not copied into the response, and a missing role gives code 3.
        ResultListResponse<ListMgrRoleResponse> res = new ResultListResponse<ListMgrRoleResponse>();
        try {

            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.id.error"));
                return res;
            }
            MgrRole role = mgrRoleRepository.findOne(id);
            if (role == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.role.exist.error"));
                return res;

            }
            ListMgrRoleResponse dto = new ListMgrRoleResponse();
            dto.setName(role.getName());
            dto.setLevel(role.getLevel());
            dto.setRemark(role.getRemark());

            res.getList().add(dto);
            res.setCode(0);
            return res;


        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.mgrrole.get.error"));
            return res;
        }
    }


    /**
     * 编辑角色
     *
     * @param editMgrRoleRequestDto 角色编辑参数
     */
    @RequiresPermissions("user:editmgrrole")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.PUT)
    @org.springframework.transaction.annotation.Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "编辑当前角色信息", notes = "")
    public ResultResponse editMgrRole(@RequestBody EditMgrRoleRequest editMgrRoleRequestDto, HttpServletRequest request) {
        // Replaces a role's name, remark and menu set. The role is loaded first so its current
        // name and guid can be logged, and a copy is taken as the before-image. Then the name,
        // remark, uniqueness and role-1 checks run. Any refusal returns code 3 before the entity
        // is changed.
        ResultResponse res = new ResultResponse();
        request.setAttribute("menu", "user:editmgrrole");
        try {
            if (StringUtils.isEmpty(editMgrRoleRequestDto.getId() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.id.error"));
                return res;
            }
            MgrRole tMgrRole = mgrRoleRepository.findOne(editMgrRoleRequestDto.getId());
            if (tMgrRole == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.role.exist.error"));
                return res;
            }

            request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.mgrrole");
            // param uses the stored name, not the requested one, so the log names the role as it
            // was before the edit.
            request.setAttribute("param", tMgrRole.getName() + "##" + tMgrRole.getGuid());
            // BeanUtils.copyProperties makes a shallow copy; it must run before the setters below
            // because it is the before-image written to content_details_before.
            MgrRole tMgrRoleOld = new MgrRole();
            BeanUtils.copyProperties(tMgrRole, tMgrRoleOld);

            if (StringUtils.isEmpty(editMgrRoleRequestDto.getName())) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.name.error"));
                return res;
            }
            if (editMgrRoleRequestDto.getName().length() > 10) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.name.length.error"));
                return res;
            }
            if (!StringUtils.isEmpty(editMgrRoleRequestDto.getRemark())
                    && editMgrRoleRequestDto.getRemark().length() > 256) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.remark.length"));
                return res;
            }
            // Uniqueness excludes the role itself, so keeping the same name passes.
            MgrRole role = mgrRoleRepository.findByNameAndIdNot(editMgrRoleRequestDto.getName(), tMgrRole.getId());
            if (role != null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.exist"));
                return res;
            }
            // Role 1 may be renamed, but every menu it holds with a state other than 0 must be
            // among the new ids. Example: role 1 holds menu 5 (state 1) and menu 7 (state 0); ids
            // [5, 9] pass, while ids [7, 9] are refused because 5 is missing. Ids are compared as
            // int values.
            if (editMgrRoleRequestDto.getId().longValue() == 1) {
                for (MgrMenu menu : tMgrRole.getMgrMenu()) {
                    if (0 == menu.getState()) {
                        continue;
                    }
                    boolean flag = false;
                    for (Long i : editMgrRoleRequestDto.getIds()) {
                        if (i.intValue() == menu.getId().intValue()) {
                            flag = true;
                            break;
                        }
                    }
                    if (flag == false) {
                        res.setCode(3);
                        res.setMessage(messageUtil.getMessage("msg.mgrrole.mod.admin.error"));
                        return res;
                    }
                }
            }


            // Level is reset to 0 on every edit, whatever it was before.
            tMgrRole.setName(editMgrRoleRequestDto.getName());
            tMgrRole.setRemark(editMgrRoleRequestDto.getRemark());
            tMgrRole.setLevel(0);
            tMgrRole.setUpdatedAt(new java.util.Date());

            // oldName is read before the collection is replaced; newName, as in creation, lists
            // only ids that resolved to a menu.
            List<String> oldName = new ArrayList<String>();
            List<String> newName = new ArrayList<String>();
            for (MgrMenu m : tMgrRole.getMgrMenu()) {
                oldName.add(m.getName());
            }
            // Null or empty ids leave the role with no menus, which is allowed here though
            // creation refuses it.
            if (editMgrRoleRequestDto.getIds() != null && editMgrRoleRequestDto.getIds().size() > 0) {
                List<MgrMenu> tMgrMenuList = new ArrayList<MgrMenu>();
                for (Long id : editMgrRoleRequestDto.getIds()) {
                    MgrMenu tMgrMenu = mgrMenuRepository.findOne(id);
                    if (tMgrMenu != null) {
                        newName.add(tMgrMenu.getName());
                        tMgrMenuList.add(tMgrMenu);
                    }
                }
                tMgrRole.setMgrMenu(tMgrMenuList);
            } else {
                tMgrRole.setMgrMenu(new ArrayList<MgrMenu>());
            }
            mgrRoleRepository.save(tMgrRole);

            // Before and after images use the same brace-stripped map text as creation, each
            // followed by its own menu name list.
            Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(tMgrRoleOld);
            Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(tMgrRole);
            request.setAttribute("content_details_before", mapOld.toString().replaceAll("\\{", "")
                    .replaceAll("\\}", "") + ", [[msg.operationloginterceptor.2.0.mgrrole]]=" + oldName);
            request.setAttribute("content_details_after", mapNew.toString().replaceAll("\\{", "")
                    .replaceAll("\\}", "") + ", [[msg.operationloginterceptor.2.0.mgrrole]]=" + newName);
            res.setCode(0);
            request.setAttribute("result", "true");
            return res;
        } catch (Exception e) {
            // The error is returned as code 1 instead of being rethrown, so the transactional
            // proxy sees a normal return from this method, unlike createMgrRole.
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.mgrrole.update.error"));
            request.setAttribute("result", "false");
            return res;
        }
    }

    // 删除角色
    @RequiresPermissions("user:deletemgrrole")
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.DELETE)
    @org.springframework.transaction.annotation.Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除角色", notes = "")
    public OperationResponse delMgrRole(@PathVariable("id") Long id, HttpServletRequest request) {

        // Deletes a role by id: id 1 is refused with code 3 before any lookup, and a missing role
        // gives code 3 through the final return.
        OperationResponse res = new OperationResponse();
        request.setAttribute("menu", "user:deletemgrrole");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.id.error"));
                return res;
            }

            //超级管理员不能删除
            if (id == 1) {
                // Reached for id 1; the Long unboxes for the comparison, and a null id would throw
                // there and leave through the catch as code 1.
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.delete.admin.error"));
                return res;
            }


            MgrRole tMgrRole = mgrRoleRepository.findOne(id);
            if (tMgrRole == null) {
                res.setCode(3);
                // No return here: control falls through to the return after the try.
                res.setMessage(messageUtil.getMessage("msg.mgrrole.role.exist.error"));
            } else {

                request.setAttribute("content", "msg.operationloginterceptor.2.0.delete.mgrrole");
                request.setAttribute("param", tMgrRole.getName() + "##" + tMgrRole.getGuid());
                // Menu names are captured before the collection is cleared below, so the
                // before-image can still list them.
                List<String> oldName = new ArrayList<String>();
                for (MgrMenu m : tMgrRole.getMgrMenu()) {
                    oldName.add(m.getName());
                }
                request.setAttribute("name", tMgrRole.getName());
                // Both the menu and the user collections of the loaded role are emptied before the
                // delete. The before-image is built after the clear, so its map text shows the
                // role with those collections empty, while the menu names come from oldName.
                tMgrRole.getMgrMenu().clear();
                tMgrRole.getMgrUser().clear();
                request.setAttribute("content_details_before", OperatorBaseUtil.changeValueToMap(tMgrRole).toString()
                        .replaceAll("\\{", "").replaceAll("\\}", "") + ", [[msg.operationloginterceptor.2.0.mgrrole]]=" + oldName);
                // Deletes by id rather than by the loaded entity.
                mgrRoleRepository.delete(id);
                res.setCode(0);
                request.setAttribute("result", "true");
                return res;
            }
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.mgrrole.delete.error"));
            request.setAttribute("result", "false");
            return res;
        }
        return res;
    }


    /**
     * Builds the full active menu tree for one role and marks each node the role holds. It sets
     * flag when the count of marked nodes reaches the count of active menus. Example: 12 active
     * menus, all 12 held and placed in the tree, give select_count 12 and flag true; holding 11
     * leaves flag unset. Only nodes that appear in the tree can be counted, so an active menu left
     * out of it, such as one dropped by a duplicate menuOrder, keeps flag unset.
     */
    @RequiresPermissions("user:selectmgrrole")
    @RequestMapping(value = BASE_PATH + "/listRoleMenu/{id}", method = RequestMethod.GET)
    @org.springframework.transaction.annotation.Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "当前角色菜单列表", notes = "")
    public ResultListResponse<GetTMgrRoleWithMenuResponse> listRoleMenu(@PathVariable("id") Long id, HttpServletRequest request) {

        ResultListResponse<GetTMgrRoleWithMenuResponse> res = new ResultListResponse<GetTMgrRoleWithMenuResponse>();
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.id.error"));
                return res;
            }
            MgrRole role = mgrRoleRepository.findOne(id);
            if (role == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.role.exist.error"));
                return res;
            }
            // Copied for the same reason as in listMgrRole; removing each match as it is found
            // also means each held menu adds at most one to select_count.
            List<MgrMenu> list = new ArrayList<MgrMenu>();
            if (role.getMgrMenu() != null && role.getMgrMenu().size() > 0) {
                list.addAll(role.getMgrMenu());
            }
            List<GetTMgrRoleWithMenuResponse> resultList = new ArrayList<GetTMgrRoleWithMenuResponse>();
            // Stays null when there are no active menus, so the response then carries a null menu
            // and flag is not set.
            List<MgrRoleMenuResponse> UserMenuResponseDtoList = null;
            //选择的个数
            int select_count = 0;
            //总个数
            int all_count = 0;
            if (role != null) {
                GetTMgrRoleWithMenuResponse getTMgrRoleWithMenuReponseDto = new GetTMgrRoleWithMenuResponse();
                getTMgrRoleWithMenuReponseDto.setId(role.getId());
                getTMgrRoleWithMenuReponseDto.setName(role.getName());
                getTMgrRoleWithMenuReponseDto.setRemark(role.getRemark());

                //菜单list

                Specification<MgrMenu> spec = new Specification<MgrMenu>() {
                    @Override
                    public Predicate toPredicate(Root<MgrMenu> root, CriteriaQuery<?> query,
                                                 CriteriaBuilder cb) {
                        List<Predicate> lstPredicates = new ArrayList<Predicate>();
                        lstPredicates.add(cb.equal(root.get("state"), 1));
                        Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                        query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                        return null;
                    }
                };

                List<MgrMenu> mgrMenuList = mgrMenuRepository.findAll(spec, Sort.by(Sort.Direction.ASC, "id"));
                if (mgrMenuList != null && mgrMenuList.size() > 0) {
                    // all_count is the number of active menus, including any the tree never shows.
                    all_count = mgrMenuList.size();
                    UserMenuResponseDtoList = new ArrayList<MgrRoleMenuResponse>();
                    Map<Integer, MgrMenu> map = new HashMap<Integer, MgrMenu>();
                    for (MgrMenu m : mgrMenuList) {
                        if (m.getParentMenu() == null) {
                            map.put(m.getMenuOrder(), m);
                        }
                    }
                    for (Integer m : map.keySet()) {

                        Map<Integer, MgrMenu> temp = new HashMap<Integer, MgrMenu>();
                        for (MgrMenu t : mgrMenuList) {
                            if (t.getParentMenu() != null && t.getParentMenu().getId().equals(map.get(m).getId())) {
                                temp.put(t.getMenuOrder(), t);
                            }
                        }

                        MgrRoleMenuResponse dto = new MgrRoleMenuResponse();
                        List<MgrRoleMenuVoResponse> mgrRoleMenuVoResponseDtoList = new ArrayList<MgrRoleMenuVoResponse>();
                        for (Integer key : temp.keySet()) {
                            MgrRoleMenuVoResponse mgrRoleMenuVoResponseDto = new MgrRoleMenuVoResponse();
                            mgrRoleMenuVoResponseDto.setId(temp.get(key).getId());
                            mgrRoleMenuVoResponseDto.setName(temp.get(key).getName());
                            mgrRoleMenuVoResponseDto.setState(0);
                            // A match marks the child, adds one to select_count and removes the
                            // menu from list; the same happens for third-level menus and for the
                            // top-level node below.
                            checkRoleMenu:
                            {
                                if (null != list) {
                                    for (Iterator<MgrMenu> tmp_mgr_menus = list.iterator(); tmp_mgr_menus.hasNext(); ) {
                                        MgrMenu tMgrMenuTemp = tmp_mgr_menus.next();
                                        if (tMgrMenuTemp.getId().intValue() == temp.get(key).getId().intValue()) {
                                            mgrRoleMenuVoResponseDto.setState(1);
                                            select_count = select_count + 1;
                                            tmp_mgr_menus.remove();
                                            break checkRoleMenu;
                                        }
                                    }
                                }

                            }
                            // The third level is queried per second-level menu, active only and
                            // ordered by id.
                            List<MgrRoleMenuVoResponse> tperDtoList = new ArrayList<MgrRoleMenuVoResponse>();
                            List<MgrMenu> per_menus = mgrMenuRepository
                                    .findByParentMenuAndStateOrderByIdAsc(temp.get(key), 1);
                            for (MgrMenu tmenu : per_menus) {
                                MgrRoleMenuVoResponse per_dto = new MgrRoleMenuVoResponse();
                                per_dto.setId(tmenu.getId());
                                per_dto.setName(tmenu.getName());
                                per_dto.setState(0);
                                checkSubMenu:
                                {
                                    if (null != list) {
                                        for (Iterator<MgrMenu> tmp_mgr_menus = list.iterator(); tmp_mgr_menus.hasNext(); ) {
                                            MgrMenu tMgrMenuTemp = tmp_mgr_menus.next();
                                            if (tMgrMenuTemp.getId().intValue() == tmenu.getId().intValue()) {
                                                per_dto.setState(1);
                                                select_count = select_count + 1;
                                                tmp_mgr_menus.remove();
                                                break checkSubMenu;
                                            }
                                        }
                                    }
                                }

                                tperDtoList.add(per_dto);
                            }
                            mgrRoleMenuVoResponseDto.setSubDto(tperDtoList);
                            mgrRoleMenuVoResponseDtoList.add(mgrRoleMenuVoResponseDto);
                        }
                        dto.setId(map.get(m).getId());
                        dto.setName(map.get(m).getName());
                        dto.setState(0);
                        checkParentMenu:
                        {
                            if (null != list) {
                                for (Iterator<MgrMenu> tmp_mgr_menus = list.iterator(); tmp_mgr_menus.hasNext(); ) {
                                    MgrMenu tMgrMenuTemp = tmp_mgr_menus.next();
                                    if (tMgrMenuTemp.getId().intValue() == map.get(m).getId().intValue()) {
                                        dto.setState(1);
                                        select_count = select_count + 1;
                                        tmp_mgr_menus.remove();
                                        break checkParentMenu;
                                    }
                                }
                            }
                        }

                        dto.setChildMenus(mgrRoleMenuVoResponseDtoList);
                        UserMenuResponseDtoList.add(dto);
                    }
                    //全选按钮狀態
                    if (all_count <= select_count) {
                        // Reached only when every active menu was counted as selected.
                        getTMgrRoleWithMenuReponseDto.setFlag(true);
                    }
                }
                getTMgrRoleWithMenuReponseDto.setMenu(UserMenuResponseDtoList);
                resultList.add(getTMgrRoleWithMenuReponseDto);
            }

            res.setCode(0);
            res.setList(resultList);
            return res;

        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.mgrrole.listRoleMenu.error"));
            return res;
        }
    }

    /**
     * Returns the same three-level active menu tree as the role-aware handlers but with no role,
     * so every node has state 0. It takes no id, and an empty active menu set yields an empty list
     * with code 0.
     */
    @RequiresPermissions("user:selectmgrrole")
    @RequestMapping(value = BASE_PATH + "/listRoleMenu", method = RequestMethod.GET)
    @org.springframework.transaction.annotation.Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "当前角色菜单列表", notes = "")
    public ResultListResponse<MgrRoleMenuResponse> listMenu(HttpServletRequest request) {
        ResultListResponse<MgrRoleMenuResponse> res = new ResultListResponse<MgrRoleMenuResponse>();
        try {
            List<MgrRoleMenuResponse> resultList = new ArrayList<MgrRoleMenuResponse>();
            //菜单list

            Specification<MgrMenu> spec = new Specification<MgrMenu>() {
                @Override
                public Predicate toPredicate(Root<MgrMenu> root, CriteriaQuery<?> query,
                                             CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    lstPredicates.add(cb.equal(root.get("state"), 1));
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            // Top-level and second-level menus come from this one query; third-level ones are
            // fetched per second-level menu below, one query each.
            List<MgrMenu> mgrMenuList = mgrMenuRepository.findAll(spec, Sort.by(Sort.Direction.ASC, "id"));
            if (mgrMenuList != null && mgrMenuList.size() > 0) {
                Map<Integer, MgrMenu> map = new HashMap<Integer, MgrMenu>();
                for (MgrMenu m : mgrMenuList) {
                    if (m.getParentMenu() == null) {
                        map.put(m.getMenuOrder(), m);
                    }
                }
                // Same ordering rules as listMgrRole: nodes keyed by menuOrder, a duplicate order
                // keeps the later menu in id order, and keys are iterated in HashMap order.
                for (Integer m : map.keySet()) {

                    Map<Integer, MgrMenu> temp = new HashMap<Integer, MgrMenu>();
                    for (MgrMenu t : mgrMenuList) {
                        if (t.getParentMenu() != null && t.getParentMenu().getId().equals(map.get(m).getId())) {
                            temp.put(t.getMenuOrder(), t);
                        }
                    }

                    MgrRoleMenuResponse dto = new MgrRoleMenuResponse();
                    List<MgrRoleMenuVoResponse> mgrRoleMenuVoResponseDtoList = new ArrayList<MgrRoleMenuVoResponse>();
                    for (Integer key : temp.keySet()) {
                        MgrRoleMenuVoResponse mgrRoleMenuVoResponseDto = new MgrRoleMenuVoResponse();
                        mgrRoleMenuVoResponseDto.setId(temp.get(key).getId());
                        mgrRoleMenuVoResponseDto.setName(temp.get(key).getName());
                        mgrRoleMenuVoResponseDto.setState(0);

                        List<MgrRoleMenuVoResponse> tperDtoList = new ArrayList<MgrRoleMenuVoResponse>();
                        List<MgrMenu> per_menus = mgrMenuRepository
                                .findByParentMenuAndStateOrderByIdAsc(temp.get(key), 1);
                        for (MgrMenu tmenu : per_menus) {
                            MgrRoleMenuVoResponse per_dto = new MgrRoleMenuVoResponse();
                            per_dto.setId(tmenu.getId());
                            per_dto.setName(tmenu.getName());
                            per_dto.setState(0);
                            tperDtoList.add(per_dto);
                        }
                        mgrRoleMenuVoResponseDto.setSubDto(tperDtoList);
                        mgrRoleMenuVoResponseDtoList.add(mgrRoleMenuVoResponseDto);
                    }
                    dto.setId(map.get(m).getId());
                    dto.setName(map.get(m).getName());
                    dto.setState(0);
                    dto.setChildMenus(mgrRoleMenuVoResponseDtoList);
                    resultList.add(dto);
                }
            }
            res.setCode(0);
            res.setList(resultList);
            return res;

        } catch (Exception e) {
            // setList runs only on success, so a failure returns code 1 with the response's
            // initial list.
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.mgrrole.listMenu.error"));
            return res;
        }

    }


}
