/*
 * Serves the manager-user administration endpoints: building the navigation menu tree for the
 * logged-in user, paging and filtering the user list, and creating, reading, editing, deleting,
 * enabling or disabling users, resetting passwords and listing roles. Handlers read the acting
 * user from the session attribute "user", load and save MgrUser and MgrRole entities through the
 * repositories, and answer with a numeric code where 0 is success, 1 a general failure, 3 a
 * rejected input and 401 a missing session user. The handlers that change data also put
 * operation-log data into request attributes such as "content", "param", "content_details_before",
 * "content_details_after" and "result". On an exception the create, detail, edit, delete, state
 * and password handlers throw a new Exception instead of returning, so a transaction declared with
 * rollbackFor = Exception.class is rolled back. The user with id 1 is treated as a protected
 * account by the edit, delete, state and password handlers.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.SerialUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.MgrMenuRepository;
import com.lannetra.server.dao.MgrRoleRepository;
import com.lannetra.server.dao.MgrUserRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.MgrMenu;
import com.lannetra.server.entity.MgrRole;
import com.lannetra.server.entity.MgrUser;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.model.request.CreateMgrUserRequest;
import com.lannetra.server.model.request.EditMgrUserRequest;
import com.lannetra.server.model.request.ModMgrUserPwdRequest;
import com.lannetra.server.model.request.ModMgrUserRequest;
import com.lannetra.server.model.response.GetMgrRoleResponse;
import com.lannetra.server.model.response.GetMgrUserResponse;
import com.lannetra.server.model.response.ListMgrUserResponse;
import com.lannetra.server.model.response.OperationResponse;
import com.lannetra.server.model.response.ResulMgrUsertListResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.model.response.RolesResponse;
import com.lannetra.server.model.response.UserMenuResponse;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.common.Md5;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import joptsimple.internal.Strings;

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

/**
 * Every handler except userMenu is gated by a Shiro permission string, and CORS accepts
 * credentialed requests from any origin pattern.
 */
@RestController
@Api(description = "安全中心-用户管理接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class MgrUserController extends BaseController {

	private static final Logger logger = Logger.getLogger(MgrUserController.class);

	/**
	 * Shared route prefix: GET and POST on it list and create users, PUT edits, PATCH changes the
	 * active state, and the "/{id}", "/pwd", "/mgrmenu" and "/getRoles" suffixes carry the other
	 * handlers.
	 */
	public static final String BASE_PATH = "/v1.1/mgr/mgruser";

	@Autowired
	private MgrUserRepository mgrUserRepository;

	@Autowired
	private MgrRoleRepository mgrRoleRepository;

	@Autowired
	private MgrMenuRepository mgrMenuRepository;

	/**
	 * Source of the SYSTEM_LICENSE row that userMenu decodes to decide which child menus are
	 * shown.
	 */
	@Autowired
	private SystemConfigRepository systemConfigRepository;

	/**
	 * Resolves the message keys used for the response texts below.
	 */
	@Autowired
	private MessageUtil messageUtil;

	/**
	 * Builds the session user's menu tree in four stages: read the license type, collect enabled
	 * top-level menus per role keyed by menuOrder, attach each parent's enabled children together
	 * with their granted sub-menus, then merge parents that several roles share. The result lists
	 * parents in ascending menuOrder. Any exception ends in code 1 with the exception's own
	 * message.
	 */
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@RequestMapping(value = BASE_PATH + "/mgrmenu", method = RequestMethod.GET)
	@ApiOperation(value = "获取当前用户角色下的菜单", notes = "")
	public ResultListResponse<UserMenuResponse> userMenu(HttpServletRequest request) {
		ResultListResponse<UserMenuResponse> res = new ResultListResponse<>();
		try {

			// Falls back to "0" when the license row is missing, the decode throws, or the decode
			// returns null; this value later selects which child menus are hidden.
			String licenseType = "0";
			SystemConfig systemLicense = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
			// Execution does not stop here; if the row is absent, the decode below throws inside
			// its own try and licenseType stays "0", and a run that reaches the end overwrites
			// this code with 0.
			if (null == systemLicense || Strings.isNullOrEmpty(systemLicense.getConfigValue())) {
				res.setCode(1);
				res.setMessage(messageUtil.getMessage("mgs.system.license.error"));
			}
			// Only the first element of the decoded license is used, as the type; every decode
			// failure is swallowed so that the menu can still be built.
			try {
				/**
				 * 解析LICENSE获取版本类型
				 */
				String[] info = SerialUtils.decodeLicense(systemLicense.getConfigValue());
				if (info != null) {
					licenseType = info[0];
				}
			} catch (Exception e) {

			}
			/**
			 * 获取当前用互角色所有的菜单
			 */
			Map<Integer, MgrMenu> map = new HashMap<Integer, MgrMenu>();

			// Together with the parent map declared just above, collects one DTO per parent per
			// role; the parent map is not cleared between roles, so the loops for a later role
			// revisit parents found for earlier roles, and the duplicates are merged further down.
			List<UserMenuResponse> list = new ArrayList<UserMenuResponse>();

			// A missing session user returns 401 before any repository access.
			MgrUser user = (MgrUser) request.getSession().getAttribute("user");
			if(null==user){
				res.setCode(401);
				res.setMessage(messageUtil.getMessage("401"));
				return res;
			}

			// Reloads the user by the session copy's token, the same token createMgrUser assigns,
			// so that roles and menus come from the repository.
			user = mgrUserRepository.findOneByToken(user.getToken());

			for (MgrRole role : user.getRoles()) {
				// Each role is reloaded by id, and its menus are copied into a local list so the
				// iterator removals below shrink only this copy, not the entity's collection.
				MgrRole roles = mgrRoleRepository.findOne(role.getId());

				List<MgrMenu> temp_role_menus = new ArrayList<MgrMenu>();
				temp_role_menus.addAll(roles.getMgrMenu());
				Iterator<MgrMenu> role_menus = temp_role_menus.iterator();

				// 获取父导航
				while (role_menus.hasNext()) {
					// A parent is a menu with no parent menu and state 1; it is keyed by
					// menuOrder, so two parents sharing an order keep only the later one, and it
					// is removed from the copy so the child scans skip it.
					MgrMenu m = role_menus.next();
					// 查询所有的父导航
					if (m.getParentMenu() == null && 1 == m.getState()) {
						map.put(m.getMenuOrder(), m);
						role_menus.remove();
					}
				}

				// 获取父导航下的子导航
				for (Integer m : map.keySet()) {
					Map<Integer, MgrMenu> temp = new HashMap<Integer, MgrMenu>();
					role_menus = temp_role_menus.iterator();
					while (role_menus.hasNext()) {
						MgrMenu t = role_menus.next();
						if (t.getParentMenu() != null) {
							if (t.getParentMenu().getId().equals(map.get(m).getId())) {
								if (1 == t.getState()) {
									temp.put(t.getMenuOrder(), t);
									role_menus.remove();
								}
							}
						}

					}

					UserMenuResponse dto = new UserMenuResponse();
					List<MgrMenu> childMenus = new ArrayList<MgrMenu>();
					for (Integer key : temp.keySet()) {
						Map<String, String> pers = new HashMap<String, String>();
						// The repository returns the child's enabled sub-menus ordered by id, and
						// only those this role also holds are put into the id-to-name permission
						// map; each match is removed from the copy.
						List<MgrMenu> per_menus = mgrMenuRepository.findByParentMenuAndStateOrderByIdAsc(temp.get(key),1);
						for (MgrMenu menu : per_menus) {
							role_menus = temp_role_menus.iterator();
							while (role_menus.hasNext()) {
								MgrMenu t = role_menus.next();
								// Ids are compared as int values, so boxed ids with the same
								// number match even when they are not the same object.
								if (t.getId().intValue() == menu.getId().intValue()) {
									pers.put(menu.getId() + "", menu.getName());
									role_menus.remove();
								}
							}
						}
						// The permission map is stored on the child before the license filter, so
						// a child skipped below still has its map set.
						temp.get(key).setPersmissions(pers);

						/**
						 * 根据当前版本类型判断菜单显示
						 */
						if ("0".equals(licenseType)) {
							if (temp.get(key).getLicenseType() != null && 2 == temp.get(key).getLicenseType().intValue()) {
								continue;
							} else {
								childMenus.add(temp.get(key));
							}
						} else {
							if (temp.get(key).getLicenseType() != null && 1 == temp.get(key).getLicenseType().intValue()) {
								continue;
							} else {
								childMenus.add(temp.get(key));
							}
						}
					}
					// Copies the parent's own fields into the DTO; childMenus holds only the
					// children found for the current role.
					dto.setCreatedAt(map.get(m).getCreatedAt());
					dto.setCssid(map.get(m).getCssid());
					dto.setDescription(map.get(m).getDescription());
					dto.setGuid(map.get(m).getGuid());
					dto.setId(map.get(m).getId());
					dto.setMenuOrder(map.get(m).getMenuOrder());
					dto.setName(map.get(m).getName());
					dto.setPath(map.get(m).getPath());
					dto.setState(map.get(m).getState());
					dto.setType(map.get(m).getType());
					dto.setUpdatedAt(map.get(m).getUpdatedAt());
					dto.setChildMenus(childMenus);
					dto.setIcon(map.get(m).getIcon());
					list.add(dto);
				}

			}
			// 父导航排序
			Map<Integer, UserMenuResponse> dmap = new TreeMap<Integer, UserMenuResponse>();
			// 去重
			for (UserMenuResponse dto : list) {
				// The TreeMap keyed by menuOrder both sorts the parents and merges duplicates.
				// When an order is already present, the two child lists are combined by child
				// menuOrder, with the newer DTO's child winning a tie. Example: stored children
				// with orders {1,3} and new ones {3,4} give {1,3,4}, with 3 taken from the new
				// DTO. Because the stored entry may already be a merged one, children from three
				// or more roles accumulate.
				if (dmap.get(dto.getMenuOrder()) != null) {

					UserMenuResponse d = dmap.get(dto.getMenuOrder());
					List<MgrMenu> clist = d.getChildMenus();
					List<MgrMenu> dclist = dto.getChildMenus();
					Map<Integer, MgrMenu> dcmap = new HashMap<Integer, MgrMenu>();
					for (MgrMenu tm : clist) {
						dcmap.put(tm.getMenuOrder(), tm);
					}
					for (MgrMenu dc : dclist) {
						dcmap.put(dc.getMenuOrder(), dc);
					}

					List<MgrMenu> newclist = new ArrayList<MgrMenu>();
					for (Integer str : dcmap.keySet()) {
						newclist.add(dcmap.get(str));
					}
					dto.setChildMenus(newclist);

					dmap.put(dto.getMenuOrder(), dto);
				} else {
					dmap.put(dto.getMenuOrder(), dto);
				}
			}

			// Iterating the TreeMap emits parents in ascending menuOrder.
			for (Integer key : dmap.keySet()) {
				res.getList().add(dmap.get(key));
			}

			res.setCode(0);
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(e.getMessage());
			return res;
		}
	}

	/**
	 * Pages the user list with optional filters on active state, notice state, free-text search,
	 * creation-date range and role. Besides the page it returns the filtered total, the page
	 * count, the unfiltered user count and every role for a filter list. Failures return code 1
	 * with a localized message.
	 */
	@RequiresPermissions("user:selectmgruser")
	@RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "用户管理列表", notes = "")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "search", value = "搜索内容", required = false, dataType = "String"),
			@ApiImplicitParam(name = "roleId", value = "角色编号", required = false, dataType = "Integer"),
			@ApiImplicitParam(name = "active", value = "状态　0禁用，1启用", required = false, dataType = "Integer"),
			@ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
			@ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
			@ApiImplicitParam(name = "noticeStatus", value = "是否接受通知　0否，1是", required = false, dataType = "Integer"),
			@ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
			@ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer") })
	public ResulMgrUsertListResponse<ListMgrUserResponse> listMgrUser(
			@RequestParam(required = false) String search,
			@RequestParam(required = false) Integer roleId,
			@RequestParam(required = false) final Integer active,
			@RequestParam(required = false) final Integer noticeStatus,
			@RequestParam(required = false) String createdAt,
			@RequestParam(required = false) String updatedAt,
			@RequestParam(required = true, defaultValue = "1") Integer currentPage,
			@RequestParam(required = false, defaultValue = "10") Integer pagesize,HttpServletRequest request) {
		ResulMgrUsertListResponse<ListMgrUserResponse> res = new ResulMgrUsertListResponse<>();
		try {
			// Converts the 1-based currentPage to Spring's 0-based page index and sorts by id
			// descending, so newest ids come first; a currentPage below 1 or a pagesize below 1
			// makes PageRequest.of throw, which ends in code 1.
			Pageable pageable = PageRequest.of(currentPage - 1, pagesize, Sort.by(
					Sort.Direction.DESC, "id"));
			// Installs its combined predicate on the query itself with query.where and then
			// returns null instead of handing the predicate back.
			Specification<MgrUser> spec = new Specification<MgrUser>() {

				@Override
				public Predicate toPredicate(Root<MgrUser> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
					List<Predicate> lstPredicates = new ArrayList<Predicate>();

					// Whether the filter applies depends on StringUtils.isEmpty of the
					// concatenated text; in Java a null Integer concatenates to the text "null",
					// not to an empty string.
					if (!StringUtils.isEmpty(active + "")) {
						lstPredicates.add(cb.equal(root.get("active"), active));
					}
					if (!StringUtils.isEmpty(noticeStatus + "")) {
						lstPredicates.add(cb.equal(root.get("noticeStatus"), noticeStatus));
					}

					// The trimmed search text is matched as a substring against name, email, tel,
					// nickname and the joined role name, and any one match is enough.
					if (!StringUtils.isEmpty(search)) {
						Join<Object, Object> role_join = root.join("roles");
						lstPredicates.add(cb.or(cb.like(root.get("name"), "%" + search.trim() + "%"),
								cb.like(root.get("email"), "%" + search.trim() + "%"),
								cb.like(root.get("tel"), "%" + search.trim() + "%"),
								cb.like(root.get("nickname"), "%" + search.trim() + "%"),
								cb.like(role_join.get("name"), "%" + search.trim() + "%")));
					}

					// Both dates use the yyyy-MM-dd pattern and the range applies only when both
					// are given, running from TimeUtil.startOfDay of the first to
					// TimeUtil.endOfDay of the second; a parse failure is logged and the range is
					// dropped while the other filters still apply.
					SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");

					if (!StringUtils.isEmpty(createdAt) && !StringUtils.isEmpty(updatedAt)) {
						try {
							lstPredicates.add(cb.between(root.get("createdAt"),
									TimeUtil.startOfDay(d.parse(createdAt)),
									TimeUtil.endOfDay(d.parse(updatedAt))));
						} catch (ParseException e) {
							logger.error(e.getMessage(), e);
						}
					}

					// This join on roles is separate from the search join, so a request using both
					// filters joins the roles table twice.
					if (!StringUtils.isEmpty(roleId + "")) {

						Join<Object, Object> join = root.join("roles");
						lstPredicates.add(cb.equal(join.get("id"), roleId));
					}

					// The role joins produce one row per matching role, so distinct keeps a user
					// from appearing more than once on a page.
					query.distinct(true);
					Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
					query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
					return null;
				}
			};
			// count() ignores the filters and goes into totalElements, while total holds the
			// filtered count and size holds the number of pages.
			long user_count = mgrUserRepository.count();
			Page<MgrUser> userList = mgrUserRepository.findAll(spec, pageable);
			res.setPage(currentPage);
			res.setSize((long) userList.getTotalPages());
			res.setTotal(userList.getTotalElements());
			res.setTotalElements(user_count);
			
			// The language defaults to "zh" and is taken from the first cookie named "language";
			// it only decides whether role id 1 is shown as "Administrator".
			Cookie[] cookies = request.getCookies();
			String language = "zh";
			if (null != cookies && cookies.length > 0) {
				for (Cookie cookie : cookies) {
					if ("language".equals(cookie.getName())) {
						language = cookie.getValue();
						break;
					}
				}
			}
 
			List<ListMgrUserResponse> resultList = new ArrayList<>();
			for (MgrUser mgrUser : userList) {
				ListMgrUserResponse dto = new ListMgrUserResponse();
				dto.setUpdatedAt(mgrUser.getUpdatedAt());
				dto.setId(mgrUser.getId());
				dto.setGuid(mgrUser.getGuid());
				// Empty name, nickname, tel and email are shown as "--".
				dto.setName(StringUtils.isEmpty(mgrUser.getName()) ? "--" : mgrUser.getName());
				dto.setNikename(StringUtils.isEmpty(mgrUser.getNickname()) ? "--" : mgrUser.getNickname());
				dto.setTel(StringUtils.isEmpty(mgrUser.getTel()) ? "--" : mgrUser.getTel());
				dto.setActive(mgrUser.getActive());
				dto.setEmail(StringUtils.isEmpty(mgrUser.getEmail()) ? "--" : mgrUser.getEmail());
				// The notice fields default to 0 and the disabled text, and only a stored notice
				// status of 1 switches them to 1 and the enabled text.
				dto.setNoticeStatus(0);

				dto.setRemark(mgrUser.getRemark());
				dto.setNoticeStatusValue(messageUtil.getMessage("msg.mgruser.notice.disenable"));
				if (!StringUtils.isEmpty(mgrUser.getNoticeStatus() + "") && 1 == mgrUser.getNoticeStatus().intValue()) {
					dto.setNoticeStatus(mgrUser.getNoticeStatus());
					dto.setNoticeStatusValue(messageUtil.getMessage("msg.mgruser.notice.enable"));
				}

				// Active null or 0 gets the disabled text and 1 the enabled text; any other value
				// leaves activeValue unset.
				if (mgrUser.getActive() == null) {
					dto.setActiveValue(messageUtil.getMessage("msg.mgruser.disenable"));
				} else if (mgrUser.getActive() == 0) {
					dto.setActiveValue(messageUtil.getMessage("msg.mgruser.disenable"));
				} else if (mgrUser.getActive() == 1) {
					dto.setActiveValue(messageUtil.getMessage("msg.mgruser.enable"));
				}
				// Role names are joined with commas and the trailing comma is cut off; level
				// becomes 1 when any role has level 1. Example: roles "A" and "B" build "A,B," and
				// then "A,B"; no roles set role to null, which is shown as "--".
				String role = "";
				Integer level = 0;
				if (mgrUser.getRoles() != null && mgrUser.getRoles().size() > 0) {
					for (MgrRole roles : mgrUser.getRoles()) {
						if(roles.getId().longValue() == 1 && "en".equals(language)){
							role += "Administrator,";
						}else{
							role += roles.getName() + ",";
						}
						if (roles.getLevel() == 1) {
	                        level = 1;
	                    }
					}
				}
				if(role.length() > 0){
				    role = role.substring(0, role.length() - 1);
				}else{
                    role = null;
                }
				dto.setRoles(StringUtils.isEmpty(role) ? "--" : role);
				dto.setLevel(level);
				resultList.add(dto);
			}
			// Every role is appended to the response for the filter list, with role id 1 renamed
			// for English in the same way.
			List<MgrRole> roles = this.mgrRoleRepository.findAll();

			for (MgrRole role : roles) {
				GetMgrRoleResponse r = new GetMgrRoleResponse();
				r.setId(role.getId());
				if(role.getId().longValue() == 1 && "en".equals(language)){
					r.setName("Administrator");
				}else{
  	                r.setName(role.getName());
				}
				res.getRoles().add(r);
			}
			res.setList(resultList);
			res.setCode(0);
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.mgruser.listmgruser.error"));
			return res;
		}

	}

	/**
	 * Creates a user after checking the fields one by one; the first failed check returns code 3
	 * and its message, while an unexpected exception is logged and thrown again so the insert is
	 * rolled back. Checks run in this order: password, name (at most 20 chars), remark (at most
	 * 256), notice contact, tel, email, nickname (at most 4), role id and name uniqueness.
	 */
	@RequiresPermissions("user:addmgruser")
	@RequestMapping(value = BASE_PATH, method = RequestMethod.POST)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "创建用户", notes = "")
	public ResultResponse createMgrUser(@RequestBody CreateMgrUserRequest dto,HttpServletRequest request) throws Exception {
		ResultResponse res = new ResultResponse();
		// The code starts at 1 and becomes 0 only after the save and the log attributes are done.
		res.setCode(1);
		request.setAttribute("menu", "user:addmgruser");
		try {
			if (StringUtils.isEmpty(dto.getPwd())) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.pwd.error"));
				return res;
			}
			if (StringUtils.isEmpty(dto.getName())) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.name.error"));
				return res;
			}
			if(dto.getName().length()>20){
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.name.length.error"));
				return res;
			}
			if(!StringUtils.isEmpty(dto.getRemark()) && dto.getRemark().length()>256){
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgrrole.remark.length"));
				return res;
			}
			// Normalizes the notice flag to 0 or 1: anything at or below 0 becomes 0 and any
			// positive value becomes 1. Example: 5 becomes 1 and -2 becomes 0.
			if (StringUtils.isEmpty(dto.getNoticeStatus() + "") || dto.getNoticeStatus() <= 0) {
				dto.setNoticeStatus(0);
			}else{
				dto.setNoticeStatus(1);
			}
			/////日志操作
			//创建主体日志
			request.setAttribute("content", "msg.operationloginterceptor.2.0.add.mgruser");
			//创建参数日志(用户名##id##其他参数,)
			request.setAttribute("param", dto.getName());
			// Turning notices on requires at least a tel or an email, since one of them must be
			// present to reach the user.
			if (1 == dto.getNoticeStatus() && StringUtils.isEmpty(dto.getTel()) && StringUtils.isEmpty(dto.getEmail())) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.tel.or.email.error"));
				return res;
			}
			if (!StringUtils.isEmpty(dto.getTel())) {
				// A tel must be eleven digits starting with 1 and must not already belong to
				// another user.
				if (!StringUtils.match("^1\\d{10}$", dto.getTel() + "")) {
					res.setCode(3);
					res.setMessage(messageUtil.getMessage("msg.user.phone.error"));
					return res;
				}

				Integer count = mgrUserRepository.countByTel(dto.getTel());

				if (count > 0) {
					res.setCode(3);
					res.setMessage(messageUtil.getMessage("msg.mgruser.tel.exist"));
					return res;
				}
			}

			// An email must pass StringUtils.isEmail and must not already be in use.
			if (!StringUtils.isEmpty(dto.getEmail())) {
				if (!StringUtils.isEmail(dto.getEmail())) {
					res.setCode(3);
					res.setMessage(messageUtil.getMessage("msg.user.email.error"));
					return res;
				}

				Integer count = mgrUserRepository.countByEmail(dto.getEmail());

				if (count > 0) {
					res.setCode(3);
					res.setMessage(messageUtil.getMessage("msg.user.email.exist.error"));
					return res;
				}
			}

            // The nickname is required and may hold at most 4 characters.
            if (StringUtils.isEmpty(dto.getNickname())){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgruser.nickname.error"));
                return res;
            }
              
            if(dto.getNickname().length()>4){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgruser.nickname.length.error"));
                return res;
            }
            if (StringUtils.isEmpty(dto.getRoleId() + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.ids.error"));
				return res;
			}
			// Names must be unique; the check runs last, after every field check has passed.
			MgrUser nameUser = mgrUserRepository.findByName(dto.getName());

			if (null != nameUser) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.name.exist"));
				return res;
			}
			MgrUser user = new MgrUser();
			user.setName(dto.getName());
			user.setTel(dto.getTel());
			user.setNickname(dto.getNickname());
			// The stored password is the result of Md5.MD5 on the submitted text, not the text
			// itself; editMgrUser and modpwdMgrUser store it the same way.
			user.setPwd(Md5.MD5(dto.getPwd()));
			// This 0 is replaced four lines down by the normalized notice flag.
			user.setNoticeStatus(0);
			user.setNoticeType(null);
			user.setEmail(dto.getEmail());
			user.setRemark(dto.getRemark());
			user.setNoticeStatus(dto.getNoticeStatus());
			List<String> rolesName = new ArrayList<String>();
			// 创建详细日志
			StringBuffer content_details_after = new StringBuffer();

			List<MgrRole> rolesList = new ArrayList<MgrRole>();
			// Only one role is assigned, looked up by roleId; if no role is found the user is
			// still created, with an empty role list.
			MgrRole role = mgrRoleRepository.findOne(dto.getRoleId());
			if (null != role) {
				rolesList.add(role);
				rolesName.add(role.getName());
			}
			user.setRoles(rolesList);
			// The token is a random UUID with its dashes removed (32 hex characters); userMenu
			// reloads the session user by this token.
			user.setToken(UUID.randomUUID().toString().replaceAll("-", ""));
			user.setCreatedAt(new Date());
			// New users start enabled.
			user.setActive(1);
			mgrUserRepository.save(user);
			
			//转成参数日志信息
			Map<String,Object> map = OperatorBaseUtil.changeValueToMap(user);
			//创建参数
			content_details_after.append(map.toString().replaceAll("\\{", "").replaceAll("\\}", "") + ", [[msg.operationloginterceptor.2.0.pwd]]=******");
			// The log text is the user's field map with the braces stripped, followed by a masked
			// password, the notice setting and the role names; the bracketed message keys are kept
			// as literal text in the string.
			if (user.getNoticeStatus() == 0 ) {
				content_details_after.append(", [[msg.operationloginterceptor.2.0.user.notic]]=[[msg.operationloginterceptor.2.0.close]]");
			}else{
				content_details_after.append(", [[msg.operationloginterceptor.2.0.user.notic]]=[[msg.operationloginterceptor.2.0.open]]");
			}
			content_details_after.append(",[[msg.operationloginterceptor.2.0.role.name]]="+rolesName);
			request.setAttribute("content_details_after", content_details_after);
			res.setCode(0);
			request.setAttribute("result", "true");
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.mgruser.create.error"));
			// Throwing rather than returning makes the transaction roll back the insert; the
			// message set on res is not returned.
			throw new Exception(messageUtil.getMessage("msg.mgruser.create.error"));
		}

	}

	/**
	 * Returns the user's editable fields in a one-element list, plus every role ordered by id with
	 * state 1 for the roles the user holds and 0 for the rest, so a client can show all roles and
	 * mark the assigned ones.
	 */
	@RequiresPermissions("user:selectmgruser")
	@RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.GET)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "获取当前用户信息", notes = "")
	public ResultListResponse<GetMgrUserResponse> detailMgrUser(@PathVariable("id") Long id,HttpServletRequest request) throws Exception {
		ResultListResponse<GetMgrUserResponse> res = new ResultListResponse<>();
		res.setCode(1);
		try {
			// The id is checked through its string form before the lookup; an unknown id returns
			// code 3.
			if (StringUtils.isEmpty(id + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.id.error"));
				return res;
			}
			MgrUser user = mgrUserRepository.findOne(id);
			if (user == null) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.user.exist.error"));
				return res;
			}
			List<GetMgrUserResponse> resultList = new ArrayList<>();
			if (user != null) {
				GetMgrUserResponse dto = new GetMgrUserResponse();
				dto.setId(user.getId());
				dto.setName(user.getName());
				dto.setTel(user.getTel());
				dto.setNickname(user.getNickname());
				dto.setNoticeStatus(user.getNoticeStatus());
				dto.setEmail(user.getEmail());
				dto.setRemark(user.getRemark());
				// All roles are listed, not only the user's, so the response holds the full set to
				// choose from.
				List<MgrRole> rolesList = mgrRoleRepository.findAll(Sort.by(Sort.Direction.ASC, "id"));
				if (rolesList != null && rolesList.size() > 0) {
					List<RolesResponse> rolesVo = new ArrayList<>();
					RolesResponse responseDto = null;
					for (MgrRole tMgrRole : rolesList) {
						responseDto = new RolesResponse();
						responseDto.setId(tMgrRole.getId());
						responseDto.setName(tMgrRole.getName());
						responseDto.setState(0);
						// The inner loop stops at the first matching role id, compared as int
						// values.
						for (MgrRole role : user.getRoles()) {
							if (tMgrRole.getId().intValue() == role.getId().intValue()) {
								responseDto.setState(1);
								break;
							}
						}
						rolesVo.add(responseDto);
					}
					dto.setRoles(rolesVo);
				}
				resultList.add(dto);
			}
			res.setCode(0);
			res.setList(resultList);
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.mgruser.get.error"));
			throw new Exception(messageUtil.getMessage("msg.mgruser.get.error"));
		}
	}

	/**
	 * Updates a user from the request: it validates, snapshots the old values for the log, applies
	 * only the non-empty fields, always overwrites the notice flag and the roles, then saves and
	 * writes before and after log text. Rejections return code 3, or code 1 for a duplicate name,
	 * and exceptions set result "false" and are thrown again to roll back.
	 */
	@RequiresPermissions("user:editmgruser")
	@RequestMapping(value = BASE_PATH, method = RequestMethod.PUT)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "编辑当前用户信息", notes = "")
	public ResultResponse editMgrUser(@RequestBody EditMgrUserRequest dto,HttpServletRequest request) throws Exception {
		ResultResponse res = new ResultResponse();
		res.setCode(1);
		request.setAttribute("menu", "user:editmgruser");
		try {
			if (StringUtils.isEmpty(dto.getId() + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.id.error"));
				return res;
			}
			MgrUser user = mgrUserRepository.findOne(dto.getId());
			if (user == null) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.user.exist.error"));
				return res;
			}
			/////日志操作
			//创建主体日志
			request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.mgruser");
			//创建参数日志(用户名##id##其他参数,)
			request.setAttribute("param", user.getName()+"##"+user.getId());
			
			MgrUser user1 = (MgrUser) request.getSession().getAttribute("user");
            // A non-admin session user may not touch user id 1; an admin editing id 1 passes here
            // but is still refused by the dto id check further down.
            if (1 == user.getId() && 1 != user1.getId()) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgruser.not.operate.on.superuser"));
                return res;
            }
			// 1.旧数据
			StringBuffer mapOld = new StringBuffer();
			// The copy is taken before any setter runs, so the before-log shows the stored values;
			// setRoles later assigns a fresh list, so the copy keeps the old role list.
			MgrUser userOld = new MgrUser();	
			BeanUtils.copyProperties(user, userOld);
			//转成参数日志信息
			mapOld.append(OperatorBaseUtil.changeValueToMap(userOld).toString().replaceAll("\\{", "").replaceAll("\\}", ""));
	        StringBuffer param_details = new StringBuffer();
		    param_details.append(userOld.getName()+"##"+userOld.getId()+"##");
			mapOld.append(",[[msg.operationloginterceptor.2.0.pwd]]=****** ");
            if(userOld.getNoticeStatus()==0){
            	mapOld.append(", [[msg.operationloginterceptor.2.0.user.notic]]=[[msg.operationloginterceptor.2.0.close]]");
            }else{
            	mapOld.append(", [[msg.operationloginterceptor.2.0.user.notic]]=[[msg.operationloginterceptor.2.0.open]]");
            }
			// A name held by a different user is refused; this branch leaves the code at its
			// starting value 1 rather than 3.
			MgrUser nameUser = mgrUserRepository.findByName(dto.getName());
			if (nameUser != null) {
				if (nameUser.getId().intValue() != user.getId().intValue()) {
					res.setMessage(messageUtil.getMessage("msg.mgruser.name.exist"));
					return res;
				}
			}
			// Same notice normalization as in create: at or below 0 gives 0, anything positive
			// gives 1.
			if (StringUtils.isEmpty(dto.getNoticeStatus() + "") || dto.getNoticeStatus() <= 0) {
				dto.setNoticeStatus(0);
			}else{
				dto.setNoticeStatus(1);
			}
			if (1 == dto.getNoticeStatus() && StringUtils.isEmpty(dto.getTel()) && StringUtils.isEmpty(dto.getEmail())) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.tel.or.email.error"));
				return res;
			}

			if (!StringUtils.isEmpty(dto.getTel())) {
				if (!StringUtils.match("^1\\d{10}$", dto.getTel() + "")) {
					res.setCode(3);
					res.setMessage(messageUtil.getMessage("msg.user.phone.error"));
					return res;
				}
				// Uniqueness excludes the edited user's own id, so saving an unchanged tel or
				// email is accepted.
				Integer count = mgrUserRepository.countByTelAndIdNot(dto.getTel(), user.getId());
				if (count > 0) {
					res.setCode(3);
					res.setMessage(messageUtil.getMessage("msg.mgruser.tel.exist"));
					return res;
				}
			}

			if (!StringUtils.isEmpty(dto.getEmail())) {
				if (!StringUtils.isEmail(dto.getEmail())) {
					res.setCode(3);
					res.setMessage(messageUtil.getMessage("msg.user.email.error"));
					return res;
				}
				Integer count = mgrUserRepository.countByEmailAndIdNot(dto.getEmail(), user.getId());
				if (count > 0) {
					res.setCode(3);
					res.setMessage(messageUtil.getMessage("msg.user.email.exist.error"));
					return res;
				}
			}

			// Length limits apply only to supplied values: name at most 20, remark at most 256,
			// nickname at most 4.
			if (!StringUtils.isEmpty(dto.getName()) && dto.getName().length()>20) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.name.length.error"));
				return res;
			}
			
			
			if (!StringUtils.isEmpty(dto.getRemark()) && dto.getRemark().length()>256) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgrrole.remark.length"));
				return res;
			}
			
            if (!StringUtils.isEmpty(dto.getNickname())&&dto.getNickname().length()>4) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgruser.nickname.length.error"));
                return res;
            }

			// User id 1 can never be edited through this handler, whoever the session user is.
			if (1 == dto.getId()) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.name.admin.error"));
				return res;
			}
			//旧数据角色
			List<String> oldName = new ArrayList<String>();
			List<String> newName = new ArrayList<String>();
			for (MgrRole r : user.getRoles()) {
				oldName.add(r.getName());
			}
			// 开始操作
			if (!StringUtils.isEmpty(dto.getName())) {
				user.setName(dto.getName());
			}
			if (!StringUtils.isEmpty(dto.getTel())) {
				user.setTel(dto.getTel());
			}
             if (!StringUtils.isEmpty(dto.getNickname())) {
                user.setNickname(dto.getNickname());
            }
			user.setNoticeStatus(dto.getNoticeStatus());
			
			if (!StringUtils.isEmpty(dto.getPwd())) {
				user.setPwd(Md5.MD5(dto.getPwd()));
			}
			if(!StringUtils.isEmpty(dto.getEmail())){
				user.setEmail(dto.getEmail());
			}
			
			if (!StringUtils.isEmpty(dto.getRemark())){
				user.setRemark(dto.getRemark());
			}
			
			// Roles are always replaced by at most one role from roleId; if the lookup finds
			// nothing, the user ends up with no roles.
			List<MgrRole> rolesList = new ArrayList<MgrRole>();
			MgrRole role = mgrRoleRepository.findOne(dto.getRoleId());
			if (null != role) {
				rolesList.add(role);
				 newName.add(role.getName());
			}
			user.setRoles(rolesList);
			user.setUpdatedAt(new Date());
			mgrUserRepository.save(user);
			//更新后的数据修改日志
			StringBuffer mapNew = new StringBuffer();
			//转成参数日志信息
			mapNew.append(OperatorBaseUtil.changeValueToMap(user).toString().replaceAll("\\{", "").replaceAll("\\}", ""));
			   
			mapNew.append(",[[msg.operationloginterceptor.2.0.pwd]]=****** ");
            if(user.getNoticeStatus()==0){
            	mapNew.append(", [[msg.operationloginterceptor.2.0.user.notic]]=[[msg.operationloginterceptor.2.0.close]]");
            }else{
            	mapNew.append(", [[msg.operationloginterceptor.2.0.user.notic]]=[[msg.operationloginterceptor.2.0.open]]");
            }
            // The old role names go to the before text and the new ones to the after text.
            mapOld.append(", [[msg.operationloginterceptor.2.0.role.name]]="+oldName);
            //创建参数
			mapNew.append(", [[msg.operationloginterceptor.2.0.role.name]]="+newName);
			request.setAttribute("content_details_before", mapOld);
			request.setAttribute("content_details_after", mapNew);
			res.setCode(0);
			request.setAttribute("result", "true");
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.mgruser.update.error"));
			request.setAttribute("result", "false");
			throw new Exception(messageUtil.getMessage("msg.mgruser.update.error"));
		}
	}

	/**
	 * Deletes a user other than id 1 and other than the session user, empties its role list first,
	 * then stores the deleted user's fields as the before text for the log. Rejections return code
	 * 3, and exceptions set result "false" and are thrown again so the delete is rolled back.
	 */
	@RequiresPermissions("user:deletemgruser")
	@RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.DELETE)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "删除用户", notes = "")
	public OperationResponse delMgrUser(@PathVariable("id") Long id,HttpServletRequest request) throws Exception {
		OperationResponse res = new OperationResponse();
		res.setCode(1);
		request.setAttribute("menu", "user:deletemgruser");
		try {
			if (StringUtils.isEmpty(id + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgrrole.id.error"));
				return res;
			}
			// Id 1 is refused before any lookup, so this handler never loads the protected
			// account.
			if (id == 1) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.del.admin.error"));
				return res;
			}
			MgrUser user = mgrUserRepository.findOne(id);
			if (null == user) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.user.exist.error"));
				return res;
			}
			///////////////////日志
			//创建主体日志
			request.setAttribute("content", "msg.operationloginterceptor.2.0.delete.mgruser");
			//创建参数日志
			request.setAttribute("param", user.getName()+"##"+user.getId());
			// Users cannot delete themselves; the ids are compared as long values.
			MgrUser user1 = (MgrUser) request.getSession().getAttribute("user");
            if (user.getId().longValue() == user1.getId().longValue()) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgruser.not.operate.on.oneself"));
                return res;
            }
			if (1 == user.getId()) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.not.operate.on.superuser"));
				return res;
			}
			// Role names are captured before the clear, so the log still lists what the user held.
			List<String> rolesName = new ArrayList<String>();
			//记录删除用户角色
			for (MgrRole r : user.getRoles()) {
				rolesName.add(r.getName());
			}
			// Emptying the managed user's role collection removes its role links in the same
			// transaction as the row delete.
			user.getRoles().clear();
			mgrUserRepository.delete(id);
			//转成参数日志信息
			Map<String,Object> map = OperatorBaseUtil.changeValueToMap(user);
			StringBuffer content_details_before = new StringBuffer();
			//创建参数
			content_details_before.append(map.toString().replaceAll("\\{", "").replaceAll("\\}", "") + ", [[msg.operationloginterceptor.2.0.pwd]]=******");
			if (user.getNoticeStatus() == 0 ) {
				content_details_before.append(", [[msg.operationloginterceptor.2.0.user.notic]]=[[msg.operationloginterceptor.2.0.close]]");
			}else{
				content_details_before.append(", [[msg.operationloginterceptor.2.0.user.notic]]=[[msg.operationloginterceptor.2.0.open]]");
			}
			content_details_before.append(",[[msg.operationloginterceptor.2.0.role.name]]="+rolesName);
			request.setAttribute("content_details_before", content_details_before);
			res.setCode(0);
			request.setAttribute("result", "true");
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.mgruser.delete.error"));
			request.setAttribute("result", "false");
			throw new Exception(messageUtil.getMessage("msg.mgruser.delete.error"));
		}
	}

	/**
	 * Enables or disables a user: the target must exist, must not be the session user or id 1, and
	 * active is reduced to 0 or 1. The new state is saved, "name" and "active" request attributes
	 * are set, and before and after texts are filled only when the state changed.
	 */
	@RequiresPermissions("user:editmgruserstate")
	@RequestMapping(value = BASE_PATH, method = RequestMethod.PATCH)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "修改用户状态", notes = "", response = ResultResponse.class)
	public ResultResponse modstateMgrUser(@RequestBody ModMgrUserRequest dto,HttpServletRequest request) throws Exception {
		ResultResponse res = new ResultResponse();
		res.setCode(1);
		request.setAttribute("menu", "user:editmgruserstate");
		try {
			if (StringUtils.isEmpty(dto.getId() + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.id.error"));
				return res;
			}
			MgrUser user = mgrUserRepository.findOne(dto.getId());
			if (null == user) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.user.exist.error"));
				return res;
			}
			//////////日志
			//创建主体日志
			request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.mgruser.state");
			//创建 参数日志
			request.setAttribute("param", user.getName()+"##"+user.getId());
			//取得操作用户
			MgrUser user1 = (MgrUser) request.getSession().getAttribute("user");
			if (user.getId().longValue() == user1.getId().longValue()) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.not.operate.on.oneself"));
				return res;
			}
			if (1 == user.getId()) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.not.operate.on.superuser"));
				return res;
			}
			if (StringUtils.isEmpty(dto.getActive() + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.active.error"));
				return res;
			}
			// Any value at or below 0 disables and any positive value enables; for example 2
			// becomes 1.
			if (dto.getActive() <= 0) {
				dto.setActive(0);
			} else {
				dto.setActive(1);
			}
			if (dto.getId() == 1) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.disenable.admin.error"));
				return res;
			}
			// The stored state is kept before overwriting it so the log can show what it was.
			Integer old = user.getActive();
			request.setAttribute("name", user.getName());
			request.setAttribute("active", dto.getActive());
			user.setActive(dto.getActive());
			user.setUpdatedAt(new Date());
			mgrUserRepository.save(user);
			//创建原数据是否可用
			String before = "";
			//创建现数据是否可用
			String after = "";
			// When the comparison finds no change, before and after stay empty strings; an old
			// value other than 0 or 1 also leaves the before text empty.
			if(old != dto.getActive()){
			if(old == 0){
				before = "[[msg.operationloginterceptor.2.0.disable]]";
			}else if(old == 1){
				before = "[[msg.operationloginterceptor.2.0.enable]]";
			}
			if(dto.getActive() == 0){
				after = "[[msg.operationloginterceptor.2.0.disable]]";
			}else if(dto.getActive() == 1){
				after = "[[msg.operationloginterceptor.2.0.enable]]";
			}
			}
			request.setAttribute("content_details_before", before);
			request.setAttribute("content_details_after", after);
			res.setCode(0);
			request.setAttribute("result", "true");
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			request.setAttribute("result", "false");
			res.setMessage(messageUtil.getMessage("msg.mgruser.mod.error"));
			throw new Exception(messageUtil.getMessage("msg.mgruser.mod.error"));
		}
	}

	/**
	 * Sets a new password for any user except id 1, storing Md5.MD5 of the submitted text. The log
	 * maps are built from the saved user, with the password entry shown only as asterisks. Unlike
	 * the state and delete handlers, there is no check against the session user here, so users can
	 * reset their own password.
	 */
	@RequiresPermissions("user:editmgruserpwd")
	@RequestMapping(value = BASE_PATH + "/pwd", method = RequestMethod.PATCH)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "修改用户密码", notes = "", response = ResultResponse.class)
	public ResultResponse modpwdMgrUser(@RequestBody ModMgrUserPwdRequest dto,HttpServletRequest request) throws Exception {
		ResultResponse res = new ResultResponse();
		res.setCode(1);
		request.setAttribute("menu", "user:editmgruserpwd");
		try {
			if (StringUtils.isEmpty(dto.getId() + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.id.error"));
				return res;
			}
			MgrUser user = mgrUserRepository.findOne(dto.getId());
			if (null == user) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.user.exist.error"));
				return res;
			}
			request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.mgruser.pwd");
			request.setAttribute("param", user.getName()+"##"+user.getId());
			if (1 == user.getId()) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.not.operate.on.superuser"));
				return res;
			}
			// The check runs on the concatenated text, so a null password is turned into the text
			// "null" before StringUtils.isEmpty sees it.
			if (StringUtils.isEmpty(dto.getPwd() + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.mgruser.pwd.error"));
				return res;
			}
			user.setPwd(Md5.MD5(dto.getPwd()));
			user.setUpdatedAt(new Date());
			mgrUserRepository.save(user);
			// Both maps come from the same user after the save, so the before and after texts
			// differ only in the number of asterisks.
			Map<String,Object> mapOld = OperatorBaseUtil.changeValueToMap(user);
			Map<String,Object> mapNew = OperatorBaseUtil.changeValueToMap(user);
			String pwd = "**********************************";
			// The asterisk count is 1 + (int)(Math.random()*10), which is between 1 and 10 and has
			// no link to the password. Example: a random value of 0.37 gives 1 + 3 = 4 asterisks.
			mapOld.put("[[msg.operationloginterceptor.2.0.pwd]]", pwd.substring(0, (1+(int)(Math.random()*10))));
			mapNew.put("[[msg.operationloginterceptor.2.0.pwd]]", pwd.substring(0, (1+(int)(Math.random()*10))));
			request.setAttribute("content_details_before", mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
			request.setAttribute("content_details_after", mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));

			res.setCode(0);
			request.setAttribute("result", "true");
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			request.setAttribute("result", "false");
			res.setMessage(messageUtil.getMessage("msg.mgruser.mod.pwd.error"));
			throw new Exception(messageUtil.getMessage("msg.mgruser.mod.pwd.error"));
		}

	}

	/**
	 * Lists every role ordered by id for selection lists, renaming role id 1 to "Administrator"
	 * when the language cookie is "en"; errors return code 1 with the exception's message instead
	 * of being thrown.
	 */
	@RequiresPermissions("user:selectmgruser")
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@RequestMapping(value = BASE_PATH + "/getRoles", method = RequestMethod.GET)
	@ApiOperation(value = "获取角色信息", notes = "")
	public ResultListResponse<GetMgrRoleResponse> listRoles(HttpServletRequest request) {
		ResultListResponse<GetMgrRoleResponse> res = new ResultListResponse<>();
		try {
			List<MgrRole> resultList = mgrRoleRepository.findAll(Sort.by(Sort.Direction.ASC, "id"));

			// Same cookie rule as in listMgrUser: the first "language" cookie wins and "zh" is the
			// default.
			Cookie[] cookies = request.getCookies();
			String language = "zh";
			if (null != cookies && cookies.length > 0) {
				for (Cookie cookie : cookies) {
					if ("language".equals(cookie.getName())) {
						language = cookie.getValue();
						break;
					}
				}
			}
			
			for (MgrRole role : resultList) {
				GetMgrRoleResponse dto = new GetMgrRoleResponse();
				if(role.getId().longValue() == 1 && "en".equals(language)){
					dto.setName("Administrator");
				}else{
					dto.setName(role.getName());
				}
				dto.setId(role.getId());
				res.getList().add(dto);
			}
			res.setCode(0);
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(e.getMessage());
			return res;
		}
	}
}
