/*
 * Lists and edits the register-page settings stored as UserConfigs rows. The GET handler turns
 * every row into a response entry, and the PUT handler overwrites rows from a list of edit
 * requests and saves them in one batch. Both report their outcome through a numeric code: 0 for
 * success, 3 for empty or invalid input, and 1 when an exception is caught. The PUT also stores
 * request attributes that describe the operation, including before and after text for each row
 * whose remark is non-empty, and it sets result to "true" only when it succeeds.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.UserConfigsRepository;
import com.lannetra.server.entity.UserConfigs;
import com.lannetra.server.model.request.EditRegisterPageRequest;
import com.lannetra.server.model.response.ListUserConfigResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(description = "配置管理-注册页")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class RegisterPageController extends BaseController {
	private static final Logger logger = Logger.getLogger(RegisterPageController.class);
	@Autowired
	private UserConfigsRepository userConfigsRepository;
	@Autowired
	private MessageUtil messageUtil;
	/**
	 * The list and edit handlers share this path and differ only by HTTP method.
	 */
	public static final String BASE_PATH = "/v1.1/mgr/registerpage";

	/**
	 * Either of the two permissions is enough, because of Logical.OR.
	 */
	@RequiresPermissions(value = {"user:selectmgrlogo", "user:selectuserlogo"}, logical = Logical.OR)
	@RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "注册页列表", notes = "")
	public ResultListResponse<ListUserConfigResponse> listUserConfig(HttpServletRequest request) {
		ResultListResponse<ListUserConfigResponse> res = new ResultListResponse<>();
		try {
			List<UserConfigs> list = userConfigsRepository.findAll();
			// An empty table is reported as code 3 with a message, not as a successful empty list.
			if (list == null || list.size() == 0) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.registerpage.userconfig.null"));
				return res;
			}
			for (UserConfigs userConfig : list) {
				ListUserConfigResponse dto = new ListUserConfigResponse();
				dto.setId(userConfig.getId());
				dto.setName(userConfig.getName());
				dto.setStatus(userConfig.getStatus());
				// Only the phone and email rows carry type, isLogin and a localized display name,
				// so these DTO fields stay unset for any other row.
				if ("phone".equals(userConfig.getName()) || "email".equals(userConfig.getName())) {
					dto.setType(userConfig.getType());
					dto.setIsLogin(userConfig.getIsLogin());
					if ("phone".equals(userConfig.getName())) {
						dto.setNameZh_cn(messageUtil.getMessage("msg.registerpage.phone"));
					} else if ("email".equals(userConfig.getName())) {
						dto.setNameZh_cn(messageUtil.getMessage("msg.registerpage.email"));
					}
				}
				dto.setRemark(userConfig.getRemark());
				res.getList().add(dto);
			}
			// If any row throws during conversion, control goes to the catch, which returns code 1
			// together with whatever entries were already added.
			res.setCode(0);
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.registerpage.getlist.error"));
			return res;
		}
	}

	@RequiresPermissions("user:editportalconfig")
	@RequestMapping(value = BASE_PATH, method = RequestMethod.PUT)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "更新注册页设置", notes = "")
	public ResultResponse editRegisterPage(@RequestBody List<EditRegisterPageRequest> listRequest, HttpServletRequest request) {
		ResultResponse res = new ResultResponse();
		// These attributes are set before any validation, so a rejected or failed request still
		// carries menu and content, but never result.
		request.setAttribute("menu", "user:editregisterpage");
		request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.registerpage");
		request.setAttribute("param", "");
		// Each audited row adds one line to these buffers, and each line ends with the literal
		// text "%n".
		StringBuffer content_details_after = new StringBuffer();
		StringBuffer content_details_before = new StringBuffer();
		try {
			if (listRequest != null && listRequest.size() != 0) {
				List<UserConfigs> listTUserConfigs = new ArrayList<UserConfigs>();
				for (EditRegisterPageRequest dto : listRequest) {
					// Rejecting here returns before the batch save, so earlier valid rows in the
					// same list are not written either.
					if (StringUtils.isEmpty(dto.getId() + "")) {
						res.setCode(3);
						res.setMessage(messageUtil.getMessage("msg.registerpage.id.error"));
						return res;
					}
					UserConfigs userConfig = userConfigsRepository.findOne(dto.getId());
					UserConfigs userConfigsOld = new UserConfigs();
					// The snapshot is copied before any setter runs, so the before text reflects
					// the stored values.
					BeanUtils.copyProperties(userConfig, userConfigsOld);
					// Every field below is overwritten from the request, including with nulls,
					// except the remark guarded by the next condition.
					userConfig.setName(dto.getName());
					// the remark of entries 1 and 2 is kept as stored
					if (dto.getId().longValue() != 1L
							&& dto.getId().longValue() != 2L) {
						userConfig.setRemark(dto.getRemark());
					}
					userConfig.setStatus(dto.getStatus());
					userConfig.setType(dto.getType());
					userConfig.setIsLogin(dto.getIsLogin());
					userConfig.setUpdatedAt(new Date());
					try{
						// A blank username stores a null updater. If the attribute is absent,
						// toString throws, the exception is ignored, and the row is still saved
						// with its updater unchanged.
						String username = request.getAttribute("username").toString();
						userConfig.setUpdater(StringUtils.isEmpty(username) ? null : username);
						userConfig.setUpdatedAt(new Date());
					}catch(Exception ex){
					}
					// Rows are collected and written together after the loop, so nothing is saved
					// unless every request passes the id check.
					listTUserConfigs.add(userConfig);
					// Audit text is built only when the remark after the update is non-empty.
					if (!StringUtils.isEmpty(userConfig.getRemark())) {
						Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(userConfigsOld);
						// The value under the registration-open key becomes a disable label when
						// it reads "0" and an enable label otherwise. For example, a row changed
						// from 0 to 1 is shown as disabled before and enabled after. If the key is
						// missing, get returns null and toString throws, which leads to code 1.
						String value = mapOld.get("[[msg.operationloginterceptor.2.0.registerpage.is.open]]").toString()
							.equals("0") ? "[[msg.operationloginterceptor.2.0.disable]]" : "[[msg.operationloginterceptor.2.0.enable]]";
						mapOld.put("[[msg.operationloginterceptor.2.0.registerpage.is.open]]", value);
						Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(userConfig);
						value = mapNew.get("[[msg.operationloginterceptor.2.0.registerpage.is.open]]").toString()
							.equals("0") ? "[[msg.operationloginterceptor.2.0.disable]]" : "[[msg.operationloginterceptor.2.0.enable]]";
						mapNew.put("[[msg.operationloginterceptor.2.0.registerpage.is.open]]", value);
						// The braces from Map.toString are stripped, so "{a=1, b=2}" becomes "a=1,
						// b=2".
						content_details_before.append(mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", "") + "%n");
						content_details_after.append(mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", "") + "%n");
					}
				}
				userConfigsRepository.save(listTUserConfigs);	
				request.setAttribute("content_details_before", content_details_before);
				request.setAttribute("content_details_after", content_details_after);
				request.setAttribute("result", "true");
				res.setCode(0);
				return res;
			} else {
				// A null or empty request list returns code 3.
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.registerpage.list.error"));
				return res;
			}
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.registerpage.update.error"));
			return res;
		}
	}
	
}
