/*
 * Creates, lists, reads, edits and deletes SystemConfig entries, each made of a name, a value, a
 * remark and an encrypt flag, through SystemConfigRepository. Each response carries a code: 0 for
 * success and 3 for a validation failure. The read handlers return code 1 on an exception. The
 * create, edit and delete handlers log the exception and throw a new Exception, which leaves the
 * transactional method so that rollbackFor = Exception.class rolls back the transaction. Write
 * handlers leave request attributes describing the operation (menu, content, param, before and
 * after snapshot text) and set result to "true" only once they succeed. Values flagged for
 * encryption pass through SecurityUtil.encrypt and are stored with encrypt = 1.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.SecurityUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.model.request.CreateSystemConfigRequest;
import com.lannetra.server.model.request.EditSystemConfigRequest;
import com.lannetra.server.model.response.BaseResultListResponse;
import com.lannetra.server.model.response.GetSystemConfigsResponse;
import com.lannetra.server.model.response.ListSystemConfigsResponse;
import com.lannetra.server.model.response.OperationResponse;
import com.lannetra.server.model.response.ResultListResponse;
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

@RestController
@Api(description = "系统设置-环境变量接口")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class SystemConfigController extends BaseController {
	private static final Logger logger = Logger.getLogger(SystemConfigController.class);
	/**
	 * Get-one and delete append "/{id}" to this path, while list, create and edit use it as it
	 * stands.
	 */
	public static final String BASE_PATH = "/v1.1/mgr/systemconfig";
	@Autowired
	private SystemConfigRepository systemConfigRepository;
	@Autowired
	private MessageUtil messageUtil;	
	
	@RequiresPermissions(value = "user:selectenv")
	@RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "环境变量列表", notes = "")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "search", value = "搜索项 环境变量名称/值/描述", required = false, dataType = "String"),
		@ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
		@ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
	})
	public ResultListResponse<ListSystemConfigsResponse> listSystemConfig(@RequestParam(required = false) final String search,
																		  @RequestParam(required = true, defaultValue = "1") Integer currentPage,
																		  @RequestParam(required = false, defaultValue = "10") Integer pagesize,
																		  HttpServletRequest request) {
		ResultListResponse<ListSystemConfigsResponse> res = new ResultListResponse<>();
		try {
			Sort sort = Sort.by(Sort.Direction.DESC, "createdAt");
			// Clients send page numbers starting at 1. Anything below 1 is clamped to 1, and the
			// number is then shifted to the zero-based index that PageRequest expects. For
			// example, currentPage 3 with pagesize 10 gives index 2, which is rows 21 to 30 with
			// the newest createdAt first. A pagesize below 1 makes PageRequest.of throw, which
			// leads to code 1.
			if (currentPage < 1) {
				currentPage = 1;
			}
			Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
			// With a search term, the row must match the trimmed term anywhere in the name, value
			// or remark. For example, " db " becomes "%db%". With no term, cb.and receives an
			// empty array and every row matches. The condition is applied through query.where.
			Specification<SystemConfig> spec = new Specification<SystemConfig>() {
				public Predicate toPredicate(Root<SystemConfig> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
					List<Predicate> lstPredicates = new ArrayList<Predicate>();
					if (!StringUtils.isEmpty(search)) {
						lstPredicates.add(cb.or(
								cb.like(root.get("configName"), "%" + search.trim() + "%"),
								cb.like(root.get("configValue"), "%" + search.trim() + "%"),
								cb.like(root.get("remark"), "%" + search.trim() + "%")));
					}
					Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
					query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
					return null;
				}
			};
			Page<SystemConfig> configList = systemConfigRepository.findAll(spec, pageable);
			for (SystemConfig systemConfig : configList.getContent()) {
				ListSystemConfigsResponse dto = new ListSystemConfigsResponse();
				dto.setId(systemConfig.getId());
				dto.setConfigName(systemConfig.getConfigName());
				dto.setConfigValue(systemConfig.getConfigValue());
				// An empty remark is shown as "--".
				dto.setRemark(StringUtils.isEmpty((systemConfig.getRemark())) ? "--" : systemConfig.getRemark());
				dto.setCreateTime(systemConfig.getCreatedAt());
				dto.setUpdateTime(systemConfig.getUpdatedAt());
				res.getList().add(dto);
			}
			// page echoes the clamped page number, size carries the total number of pages rather
			// than the page size, and total carries the row count. For example, 25 rows with
			// pagesize 10 give size 3 and total 25.
			res.setPage(currentPage);
			res.setSize((long) configList.getTotalPages());
			res.setTotal(configList.getTotalElements());
			res.setCode(0);
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.systemconfig.getlist.error"));
			return res;
		}
	}

	@RequiresPermissions(value = "user:addenv")
	@RequestMapping(value = BASE_PATH, method = RequestMethod.POST)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "创建环境变量", notes = "")
	public OperationResponse createSystemConfig(@RequestBody CreateSystemConfigRequest tRequestDto, HttpServletRequest request) throws Exception {
		OperationResponse res = new OperationResponse();
		res.setCode(1);
		// menu is set before validation, while content and param are set only after the name has
		// passed its check.
		request.setAttribute("menu", "user:addenv");
		try {
			if (StringUtils.isEmpty(tRequestDto.getConfigName())) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.configname.error"));
				return res;
			}
			request.setAttribute("content", "msg.operationloginterceptor.2.0.add.systemconfig");
			request.setAttribute("param", tRequestDto.getConfigName());
			if (StringUtils.isEmpty(tRequestDto.getConfigValue())) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.configvalue.error"));
				return res;
			}
			// The name must be unique among existing rows, and a null count is treated as no
			// duplicate.
			Integer count = systemConfigRepository.countByConfigName(tRequestDto.getConfigName());
			if (count!=null && count > 0) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.configname.exist"));
				return res;
			}
			SystemConfig config = new SystemConfig();
			config.setConfigName(tRequestDto.getConfigName());
			config.setConfigValue(tRequestDto.getConfigValue());
			// Encryption defaults to off, and only an explicit true flag encrypts. In that case
			// the plain value is replaced by its encrypted form before saving.
			config.setEncrypt(0);
			if (tRequestDto.getEncrypt() != null && tRequestDto.getEncrypt()) {
				config.setConfigValue(SecurityUtil.encrypt(tRequestDto.getConfigValue()));
				config.setEncrypt(1);
			}
			config.setRemark(tRequestDto.getRemark());
			config.setCreatedAt(new Date());
			systemConfigRepository.save(config);
			// The snapshot is built from the saved entity, so an encrypted value shows up in its
			// encrypted form.
			Map<String, Object> map = OperatorBaseUtil.changeValueToMap(config);
			request.setAttribute("content_details_after", map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
			res.setCode(0);
			request.setAttribute("result", "true");
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.systemconfig.create.error"));
			// The message set on res is never returned, because the thrown Exception replaces the
			// response.
			throw new Exception(messageUtil.getMessage("msg.systemconfig.create.error"));
		}
		
	}

	@RequiresPermissions(value = "user:selectenv")
	@RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.GET)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "获取当前环境变量信息", notes = "")
	public BaseResultListResponse<GetSystemConfigsResponse> getSystemConfig(@PathVariable("id") Long id, HttpServletRequest request) {
		// The single entry is wrapped in a list response, and the code starts at 1 so the catch
		// path reports failure without setting it again.
		BaseResultListResponse<GetSystemConfigsResponse> res = new BaseResultListResponse<>();
		res.setCode(1);
		try {
			if (StringUtils.isEmpty(id + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.id.error"));
				return res;
			}
			SystemConfig config = systemConfigRepository.findOne(id);
			if (config == null) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.config.exist.error"));
				return res;
			}
			GetSystemConfigsResponse dto = new GetSystemConfigsResponse();
			dto.setConfigName(config.getConfigName());
			// The value is returned exactly as stored, so an encrypted entry comes back in its
			// encrypted form.
			dto.setConfigValue(config.getConfigValue());
			dto.setRemark(config.getRemark());
			// An encrypt value of 0 maps to the not-encrypted message, and any other value maps to
			// the encrypted message.
			if (StringUtils.isEmpty(config.getEncrypt() + "")
					|| 0 == config.getEncrypt())
                dto.setEncrypt(messageUtil.getMessage("msg.systemconfig.isnotencrypt"));
            else
                dto.setEncrypt(messageUtil.getMessage("msg.systemconfig.isencrypt"));
			res.getList().add(dto);
			res.setCode(0);
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.systemconfig.get.error"));
			return res;
		}
	}

	@RequiresPermissions("user:editenv")
	@RequestMapping(value = BASE_PATH, method = RequestMethod.PUT)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "编辑当前环境变量信息", notes = "")
	public OperationResponse editSystemConfig(@RequestBody EditSystemConfigRequest dto, HttpServletRequest request) throws Exception {
		OperationResponse res = new OperationResponse();
		res.setCode(1);
		request.setAttribute("menu", "user:editenv");
		try {		
			if (StringUtils.isEmpty(dto.getId() + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.id.error"));
				return res;
			}
			// The uniqueness check leaves out the row being edited, so keeping the same name
			// passes. The check runs before the empty-name validation below.
			Integer count = systemConfigRepository.countByConfigNameAndIdNot(dto.getConfigName(), dto.getId());
			if (count > 0) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.configname.exist"));
				return res;
			}
			SystemConfig config = systemConfigRepository.findOne(dto.getId());
			if (config == null) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.config.exist.error"));
				return res;
			}
			SystemConfig configOld = new SystemConfig();
			// The old copy is taken before any setter runs, so the before and after snapshots
			// differ wherever fields change.
			BeanUtils.copyProperties(config, configOld);
			request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.systemconfig");
			// param joins the old name and the id with "##", for example "db.url##7".
			request.setAttribute("param", configOld.getConfigName() + "##" + configOld.getId());
			if (StringUtils.isEmpty(dto.getConfigName())) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.configname.error"));
				return res;
			}
			if (StringUtils.isEmpty(dto.getConfigValue())) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.configvalue.error"));
				return res;
			}
			// Encryption is decided again on every edit. Without a true flag the value is stored
			// as plain text and encrypt returns to 0, even if the entry was encrypted before.
			config.setEncrypt(0);
			if (dto.getEncrypt() != null && dto.getEncrypt()) {
				config.setConfigValue(SecurityUtil.encrypt(dto.getConfigValue()));
				config.setEncrypt(1);
			} else {
				config.setConfigValue(dto.getConfigValue());
			}
			config.setConfigName(dto.getConfigName());
			config.setRemark(dto.getRemark());
			config.setUpdatedAt(new Date());
			systemConfigRepository.save(config);
			Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(config);
			Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(configOld);
			request.setAttribute("content_details_before", mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
			request.setAttribute("content_details_after", mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
			request.setAttribute("result", "true");
			res.setCode(0);
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.systemconfig.update.error"));
			throw new Exception(messageUtil.getMessage("msg.systemconfig.update.error"));
		}
	}

	@RequiresPermissions("user:deleteenv")
	@RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.DELETE)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "删除环境变量", notes = "")
	public OperationResponse delSystemConfig(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
		OperationResponse res = new OperationResponse();
		res.setCode(1);
		request.setAttribute("menu", "user:deleteenv");
		try {
			if (StringUtils.isEmpty(id + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.id.error"));
				return res;
			}
			SystemConfig config = systemConfigRepository.findOne(id);
			if (config == null) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.systemconfig.config.exist.error"));
				return res;
			}
			// The audit text is captured before the delete, because the row no longer exists
			// afterwards.
			request.setAttribute("content", "msg.operationloginterceptor.2.0.delete.systemconfig");
			request.setAttribute("param", config.getConfigName() + "##" + config.getId());
			request.setAttribute("content_details_before", OperatorBaseUtil.changeValueToMap(config).toString().replaceAll("\\{", "").replaceAll("\\}", ""));
			systemConfigRepository.delete(id);
			res.setCode(0);
			request.setAttribute("result", "true");
			return res;
		} catch (Exception e) {
			LogUtil.exception(logger, e);
			res.setMessage(messageUtil.getMessage("msg.systemconfig.delete.error"));
			throw new Exception(messageUtil.getMessage("msg.systemconfig.delete.error"));
		}
		
	}
	
	
}
