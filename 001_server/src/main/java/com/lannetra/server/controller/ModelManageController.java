/*
 * Serves the model management REST endpoints: a paged, searchable model list, one model version's
 * details, a model's version list, and logical deletion of models (singly or in batch) and of
 * single versions. Every lookup is limited to the caller's domain, read from the request attribute
 * "domain", through the inRequestDomain check or an equality predicate. Deletions only flag rows
 * as deleted inside a transaction and best-effort remove the matching object prefixes from the
 * "ai-model" bucket. The delete handlers also store description attributes on the request ("menu",
 * "content", "param", "content_details_before", "result"); nothing in this class reads them back.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.ModelRepository;
import com.lannetra.server.dao.ModelVersionRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.Model;
import com.lannetra.server.entity.ModelVersion;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.response.BatchDeleteResultResponse;
import com.lannetra.server.model.response.GetModelManageResponse;
import com.lannetra.server.model.response.ListModelManageResponse;
import com.lannetra.server.model.response.ListModelVersionResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.utils.OperatorBaseUtil;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.common.TimeUtil;

import io.minio.MinioClient;
import io.minio.Result;
import io.minio.messages.Item;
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

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 业务管理-模型管理
 */
@RestController
@Api(description = "业务管理-模型管理")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class ModelManageController {

	private static final Logger logger = LoggerFactory.getLogger(ModelManageController.class);

	@Autowired
	private StorageRepository storageRepository;

	@Autowired
	private ModelRepository modelRepository;

	@Autowired
	private ModelVersionRepository modelVersionRepository;

	@Autowired
	private MessageUtil messageUtil;

	/**
	 * Base route shared by the list, get and delete mappings; listVersion spells the same prefix
	 * out literally in its own path.
	 */
	public static final String BASE_PATH = "/v1.1/mgr/modelmanage";

	/**
	 * Returns true only when the model and its domain are non-null and the domain id equals the
	 * request's "domain" attribute. A missing or non-numeric attribute leaves the id at -1, so the
	 * comparison is against -1.
	 */
	private boolean inRequestDomain(Model model, HttpServletRequest request) {
		Long domainId = -1L;
		try {
			domainId = Long.valueOf(request.getAttribute("domain").toString());
		} catch (Exception e) {

		}
		return model != null && model.getDomain() != null && domainId.equals(model.getDomain().getId());
	}

	/**
	 * 搜索查询
	 * 
	 * @param search
	 *            ：模型名称/编号/客户名称/用户名
	 */
	@RequiresPermissions("user:selectmodelmanage")
	@RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "模型管理列表", notes = "")
	@ApiImplicitParams({ @ApiImplicitParam(name = "search", value = "搜索项 名称/客户名", required = false, dataType = "String"),
			@ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
			@ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
			@ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
			@ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
			@ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer") })
	public ResultListResponse<ListModelManageResponse> listModelManage(@RequestParam(required = false) String search,
			@RequestParam(required = false) Integer dateType, @RequestParam(required = false) String createdAt,
			@RequestParam(required = false) String updatedAt,
			@RequestParam(required = true, defaultValue = "1") Integer currentPage,
			@RequestParam(required = false, defaultValue = "10") Integer pagesize, final HttpServletRequest request) {

		ResultListResponse<ListModelManageResponse> res = new ResultListResponse<>();
		try {
			// Default order is id descending. dateType 0 gives createdAt ascending, 1 gives
			// createdAt descending, and any other value keeps the default.
			Sort sort = Sort.by(Sort.Direction.DESC, new String[] { "id" });
			if (null != dateType && 0 == dateType) {
				sort = Sort.by(Sort.Direction.ASC, new String[] { "createdAt" });
			} else if (null != dateType && 1 == dateType) {
				sort = Sort.by(Sort.Direction.DESC, new String[] { "createdAt" });
			}
			// Page numbers start at 1 for the client but at 0 for PageRequest, so values below 1
			// are clamped first. Example: currentPage 3 with pagesize 10 becomes page index 2, the
			// rows at offsets 20 to 29.
			if (currentPage < 1) {
				currentPage = 1;
			}
			Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);
			// Builds the filter as an anonymous Specification. It captures the request and the
			// search and date parameters, so it reads the domain when the query runs.
			Specification<Model> spec = new Specification<Model>() {

				// Applies the filter through query.where and returns null, so the restrictions
				// come from the where clause rather than from a returned predicate.
				public Predicate toPredicate(Root<Model> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
					List<Predicate> lstPredicates = new ArrayList<Predicate>();
					// 登录用户租户隔离
					Domain domain = new Domain();
					Long domainId = -1L;
					try {
						domainId = Long.valueOf(request.getAttribute("domain").toString());
					} catch (Exception e1) {

					}
					domain.setId(domainId);
					lstPredicates.add(cb.equal(root.get("domain"), domain));
					// Rows that were logically deleted (deleted = 1 by the delete handlers below)
					// are left out.
					lstPredicates.add(cb.equal(root.get("deleted"), 0));
					if (!StringUtils.isEmpty(search)) {
						// The trimmed search text is matched as a substring of the model name, the
						// sequence, the owning organization's name, or the creator's username. Any
						// single match includes the row.
						lstPredicates.add(cb.or(cb.like(root.get("name"), "%" + search.trim() + "%"), cb.like(root.get("sequence"), "%" + search.trim() + "%"), cb.like(root.get("department").get("orgConfig").get("organization").get("name"), "%" + search.trim() + "%"), cb.like(root.get("user").get("username"), "%" + search.trim() + "%")));
					}
					SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
					// The date range applies only when both bounds are given, as yyyy-MM-dd. It
					// spans from the start of the first day to the end of the second. If either
					// string fails to parse, the stack trace is printed and the range is left out
					// while the other filters still apply.
					if (!StringUtils.isEmpty(createdAt) && !StringUtils.isEmpty(updatedAt)) {
						try {
							lstPredicates.add(cb.between(root.get("createdAt"), TimeUtil.startOfDay(d.parse(createdAt)), TimeUtil.endOfDay(d.parse(updatedAt))));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
					query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
					return null;
				}
			};

			Page<Model> resourceList = modelRepository.findAll(spec, pageable);
			Long total = resourceList.getTotalElements();

			// Each list row takes its created time, remark, status, version and frame from the
			// model's current version rather than from the model.
			for (Model model : resourceList.getContent()) {
				ListModelManageResponse dto = new ListModelManageResponse();
				ModelVersion version = model.getCurrent();
				dto.setId(model.getId());
				dto.setGuid(model.getSequence());
				dto.setName(model.getName());
				dto.setCreated(version.getCreatedAt());
				dto.setRemark(version.getRemark());
				dto.setStatus(version.getStatus());
				dto.setVersion(version.getVersion());
				dto.setOrgGuid(model.getDepartment().getOrgConfig().getOrganization().getGuid());
				dto.setOrgName(model.getDepartment().getOrgConfig().getOrganization().getName());
				dto.setImage(version.getFrame());
				JobVersion jobVersion = version.getJobVersion();
				// The source text comes from a training job version when there is one. Otherwise
				// modelPath is read as "storageId:rest": for "7:/data/m", storage 7 is loaded and
				// its name is joined with "/data/m". If the storage is missing, typeValue stays
				// unset.
				if (jobVersion != null) {
					dto.setType(0);
					dto.setTypeValue(messageUtil.getMessage("msg.job.train") + ":" + jobVersion.getName() + "/" + jobVersion.getVersion());
				} else if (null != version.getModelPath()) {
					String[] split = version.getModelPath().split(":");
					Storage storage = storageRepository.findOne(Long.parseLong(split[0]));
					if (null != storage) {
						dto.setTypeValue(storage.getName() + ":" + split[1]);
					}
				}

				List<Map<String, Object>> versions = new ArrayList<>();
				// Each version of the model is also exposed as a map. type is 0 for job-derived
				// versions and 1 otherwise, and typeValue is the matching localized label.
				for (ModelVersion ver : model.getVersions()) {
					Map<String, Object> map = new HashMap<>();
					map.put("vid", ver.getId());
					map.put("status", ver.getStatus());
					map.put("version", ver.getVersion());
					map.put("type", ver.getJobVersion() != null ? 0 : 1);
					map.put("typeValue", ver.getJobVersion() != null ? messageUtil.getMessage("msg.frame.type.job") : messageUtil.getMessage("msg.modelmanagecontroller.storage"));
					map.put("remark", ver.getRemark());
					map.put("createAt", ver.getCreatedAt());
					versions.add(map);
				}
				dto.setVersions(versions);
				dto.setCreator(model.getUser().getName());
				dto.setUsername(model.getUser().getUsername());
				res.getList().add(dto);
			}
			// size holds the total number of pages, not the page length; total is the element
			// count. Any exception above makes the whole response code 1 with a generic message.
			res.setPage(currentPage);
			res.setSize((long) resourceList.getTotalPages());
			res.setTotal(total);
			res.setCode(0);
		} catch (Exception e) {
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.modelmanagecontroller.getlist.error"));
		}
		return res;
	}

	/**
	 * 获取当前模型信息
	 */
	@RequiresPermissions("user:selectmodelmanage")
	@RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.GET)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "获取当前模型管理信息", notes = "")
	public ResultListResponse<GetModelManageResponse> getModelManage(@PathVariable("id") Long id, HttpServletRequest request) {

		ResultListResponse<GetModelManageResponse> res = new ResultListResponse<GetModelManageResponse>();
		try {
			// The id here is a ModelVersion id, not a Model id. The response still reports the
			// owning model's id.
			if (StringUtils.isEmpty(id + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
				return res;
			}
			ModelVersion version = modelVersionRepository.findOne(id);
			// Code 3 covers both a missing version and a version whose model is outside the
			// caller's domain, so the two cases look the same to the client.
			if (version == null || !inRequestDomain(version.getModel(), request)) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.modelmanagecontroller.exist.error"));
				return res;
			}
			Model model = version.getModel();
			GetModelManageResponse dto = new GetModelManageResponse();
			dto.setId(model.getId());
			dto.setOrgGuid(model.getDepartment().getOrgConfig().getOrganization().getGuid());
			dto.setOrgName(model.getDepartment().getOrgConfig().getOrganization().getName());
			dto.setOrgId(model.getDepartment().getOrgConfig().getOrganization().getId());
			dto.setUserName(model.getUser().getName() + "-" + model.getUser().getUsername());
			dto.setUserId(model.getUser().getId());
			dto.setModelGuid(model.getSequence());
			dto.setModelName(model.getName());
			dto.setRemark(version.getRemark());
			dto.setTeam(model.getDepartment().getName());
			dto.setTeamGuid(model.getDepartment().getGuid());
			dto.setTeamId(model.getDepartment().getId());
			dto.setUpdated(model.getUpdatedAt());
			dto.setCreated(version.getCreatedAt());
			// Tags are stored as a JSON array string. An empty or absent value yields an empty
			// JSONArray, so the field is never null in the response.
			if (StringUtils.isEmpty(version.getTags())) {
				dto.setTags(new JSONArray());
			} else {
				dto.setTags(JSONArray.fromObject(version.getTags()));
			}
			dto.setAccuracy(version.getAccuracy());
			dto.setF1(version.getF1());
			dto.setRecall(version.getRecall());
			dto.setPrecision(version.get_precision());
			dto.setFrame(version.getFrame());
			dto.setModelClassName(version.getModelClassName());
			JobVersion jobVersion = version.getJobVersion();
			// The same source choice as in the list, but it also returns job ids or storage
			// details. For a storage source it adds the raw modelPath, the decoded storage
			// password, and an access URL.
			if (jobVersion != null) {
				dto.setJobId(version.getJobVersion().getJob().getId());
				dto.setJobVersionId(version.getJobVersion().getId());
				dto.setSource(messageUtil.getMessage("msg.job.train") + ":" + jobVersion.getName() + "/" + jobVersion.getVersion());
			} else if (null != version.getModelPath()) {
				String[] split = version.getModelPath().split(":");
				Storage storage = storageRepository.findOne(Long.parseLong(split[0]));
				if (null != storage) {
					dto.setModelPath(version.getModelPath());
					dto.setSource(storage.getName() + ":" + split[1]);
					dto.setStorage(storage.getName());
					dto.setStorageAccessPwd(EncodeUtil.rawInput(storage.getPassword()));
					// The URL pattern is the domain's k8s master address followed by the storage
					// web port. Example: master address M and web port 8080 give
					// "M:8080/index.php?user/loginSubmit".
					String address = FactoryCollection.k8sFactory(model.getDomain().getId()).masterAddr + ":%s/index.php?user/loginSubmit";
					dto.setStorageAccessUrl(String.format(address, storage.getWebPort()));
				}
			}
			// Size is computed only for versions with status 1. It sums the sizes of every object
			// under username/sequence/version/ in the "ai-model" bucket. If listing fails, the
			// error is logged and size stays unset, but the rest of the response is still
			// returned.
			if (null != version.getStatus() && version.getStatus() == 1) {
				try {
					MinioClient minioClient = FactoryCollection.minioClient(model.getDomain().getId());
					Iterator<Result<Item>> iterator = minioClient.listObjects("ai-model", model.getUser().getUsername() + "/" + model.getSequence() + "/" + version.getVersion() + "/").iterator();
					// The running total is a float, so very large sums lose precision before
					// SizeConverter.BTrim formats them.
					float size = 0;
					while (iterator.hasNext()) {
						Item item = iterator.next().get();
						size += item.objectSize();
					}
					dto.setSize(SizeConverter.BTrim.convert(size));
				} catch (Exception e) {
					logger.error("", e);
				}
			}
			res.getList().add(dto);
			res.setCode(0);
		} catch (Exception e) {
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.modelmanagecontroller.get.error"));
		}
		return res;
	}

	/**
	 * 获取模型版本列表
	 */

	@ApiOperation(value = "获取模型版本列表")
	@Transactional(readOnly = true)
	@GetMapping("/v1.1/mgr/modelmanage/{id}/versions")
	public ResultListResponse<ListModelVersionResponse> listVersion(@PathVariable("id") Long id, HttpServletRequest request) {
		ResultListResponse<ListModelVersionResponse> res = new ResultListResponse<>();
		try {
			// Only versions with deleted = 0 are listed, newest id first. When the model is
			// missing or outside the domain the code is still 0 and the list keeps its default
			// contents.
			Model _model = modelRepository.findOne(id);
			if (null != _model && inRequestDomain(_model, request)) {
				List<ModelVersion> versions = modelVersionRepository.getByModelAndDeletedOrderByIdDesc(_model, 0);
				List<ListModelVersionResponse> models = new ArrayList<>();
				for (ModelVersion version : versions) {
					ListModelVersionResponse model = new ListModelVersionResponse();
					model.setId(version.getId());
					model.setVersion(version.getVersion());
					model.setCreatedAt(version.getCreatedAt());
					models.add(model);
				}
				res.setList(models);

			}
			res.setCode(0);
		} catch (Exception e) {
			res.setCode(1);
			res.setMessage(messageUtil.getMessage("msg.modelmanagecontroller.get.error"));
		}
		return res;
	}

	/**
	 * 逻辑删除
	 */
	@RequiresPermissions("user:deletemodelmanage")
	@RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.DELETE)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "删除模型管理", notes = "")
	@ApiImplicitParams({ @ApiImplicitParam(name = "id", value = "资源编号", required = true, dataType = "Long") })
	public ResultResponse deleteModelManage(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
		ResultResponse res = new ResultResponse();
		// The result defaults to failure code 1 and is set to 0 only after all versions and the
		// model have been flagged.
		res.setCode(1);
		request.setAttribute("menu", "user:deletemodelmanage");
		try {
			// Turning the Long into a string gives "null" for a null id, so this check only
			// catches an empty string.
			if (StringUtils.isEmpty(id + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.resource.id.error"));// ID有误
				return res;
			}
			Model model = modelRepository.findOne(id);
			if (null == model || !inRequestDomain(model, request)) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.modelmanagecontroller.exist.error"));
				return res;
			}
			// Stores the localized message key and "name##sequence" on the request; these request
			// attributes are not read anywhere in this class.
			request.setAttribute("content", "msg.operationloginterceptor.2.0.modelmanage.delete");
			request.setAttribute("param", model.getName() + "##" + model.getSequence());
			// 逻辑删除
			List<ModelVersion> versions = model.getVersions();
			// Each version's objects are removed under the prefix made of path segments 1 to 3 of
			// its obsPath: for p0/p1/p2/p3/..., the prefix is "p1/p2/p3/". A removal failure is
			// only logged, and the version is flagged deleted either way.
			for (ModelVersion version : versions) {
				try {
					String[] split = version.getObsPath().split("/");
					FactoryCollection.minioRemoveObjects(model.getDomain().getId(), "ai-model", split[1] + "/" + split[2] + "/" + split[3] + "/");
				} catch (Exception e) {
					logger.error("delete model [" + model.getName() + "] version [" + version.getName() + (e.getMessage()));
				}
				version.setDeleted(1);
			}
			// No explicit save follows. The entities were loaded inside this transaction, so JPA
			// writes the flag changes when it commits.
			model.setDeleted(1);

			Map<String, Object> map = OperatorBaseUtil.changeValueToMap(model);
			if (model.getDepartment() != null) {
				map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", model.getDepartment().getOrgConfig().getOrganization().getGuid());
				map.put("[[msg.operationloginterceptor.2.0.dep.name]]", model.getDepartment().getOrgConfig().getOrganization().getName());
			}
			// Braces are stripped from the map's text, so {a=1, b=2} becomes "a=1, b=2". Braces
			// inside values are removed as well.
			request.setAttribute("content_details_before", map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));

			request.setAttribute("result", "true");
			res.setCode(0);
			try {
				// A missing "username" attribute throws here and is silently ignored, leaving
				// updatedAt and updater unchanged while the delete still succeeds.
				String username = request.getAttribute("username").toString();
				model.setUpdatedAt(new Date());
				model.setUpdater(StringUtils.isEmpty(username) ? null : username);
			} catch (Exception e) {

			}
			return res;
		} catch (Exception e) {
			res.setMessage(messageUtil.getMessage("msg.modelmanagecontroller.delete.error"));
			// Rethrowing makes the transaction roll back because of rollbackFor = Exception.
			// Bucket objects that were already removed are not restored by the rollback.
			throw new Exception(messageUtil.getMessage("msg.modelmanagecontroller.delete.error"));
		}
	}

	@RequiresPermissions("user:deletemodelmanage")
	@RequestMapping(value = BASE_PATH, method = RequestMethod.DELETE)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "批量删除模型管理", notes = "")
	public BatchDeleteResultResponse deleteModelManages(@RequestBody List<Long> ids, HttpServletRequest request) throws Exception {
		BatchDeleteResultResponse res = new BatchDeleteResultResponse();
		res.setCode(1);
		request.setAttribute("menu", "user:deletemodelmanage");
		// Ids that are missing or outside the domain are collected here and skipped; every other
		// id goes through the same steps as the single delete.
		List<Long> error_id = new ArrayList<>();
		List<Map<String, Object>> details = new ArrayList<>();
		List<String> names = new ArrayList<>();
		try {
			List<String> list_guid = new ArrayList<>();
			for (Long id : ids) {
				Model model = modelRepository.findOne(id);
				if (null == model || !inRequestDomain(model, request)) {
					error_id.add(id);
					continue;
				}
				list_guid.add(model.getSequence());
				// 逻辑删除
				List<ModelVersion> versions = model.getVersions();
				for (ModelVersion version : versions) {
					try {
						String[] split = version.getObsPath().split("/");
						FactoryCollection.minioRemoveObjects(model.getDomain().getId(), "ai-model", split[1] + "/" + split[2] + "/" + split[3] + "/");
					} catch (Exception e) {
						logger.error("delete model [" + model.getName() + "] version [" + version.getName() + (e.getMessage()));
					}
					version.setDeleted(1);
				}
				model.setDeleted(1);
				Map<String, Object> map = OperatorBaseUtil.changeValueToMap(model);
				if (model.getDepartment() != null) {
					map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", model.getDepartment().getOrgConfig().getOrganization().getGuid());
					map.put("[[msg.operationloginterceptor.2.0.dep.name]]", model.getDepartment().getOrgConfig().getOrganization().getName());
				}
				details.add(map);
				names.add(model.getName());
				try {
					String username = request.getAttribute("username").toString();
					model.setUpdatedAt(new Date());
					model.setUpdater(StringUtils.isEmpty(username) ? null : username);
				} catch (Exception e) {

				}
			}
			// Walks ids backwards so removing an entry does not shift entries not yet visited.
			// Afterwards ids holds only the ids that were deleted.
			for (int i = ids.size() - 1; i >= 0; i--) {
				if (error_id.contains(ids.get(i))) {
					ids.remove(i);
				}
			}
			request.setAttribute("content", "msg.operationloginterceptor.2.0.modelmanage.delete");
			// Both lists print in bracket form, for example "[a, b]##[s1, s2]".
			request.setAttribute("param", names + "##" + list_guid);
			// Drops the outer brackets of the list text, so "[{..}, {..}]" becomes "{..}, {..}".
			// An empty list gives an empty string.
			request.setAttribute("content_details_before", details.toString().substring(1, details.toString().length() - 1));
			request.setAttribute("result", "true");
			res.setCode(0);
			// The response is code 0 even when some ids failed; those ids come back in errorIds,
			// repeated if they were repeated in the input.
			res.setErrorIds(error_id);
			return res;
		} catch (Exception e) {
			res.setMessage(messageUtil.getMessage("msg.modelmanagecontroller.delete.error"));
			throw new Exception(messageUtil.getMessage("msg.modelmanagecontroller.delete.error"));
		}
	}

	/**
	 * 逻辑删除
	 */
	@RequiresPermissions("user:deletemodelmanageversion")
	@RequestMapping(value = BASE_PATH + "/version/{id}", method = RequestMethod.DELETE)
	@Transactional(value = "transactionManager", rollbackFor = Exception.class)
	@ApiOperation(value = "删除模型管理版本", notes = "")
	@ApiImplicitParams({ @ApiImplicitParam(name = "id", value = "资源编号", required = true, dataType = "Long") })
	public ResultResponse deleteModelManageVersion(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
		ResultResponse res = new ResultResponse();
		res.setCode(1);
		request.setAttribute("menu", "user:deletemodelmanageversion");
		try {
			if (StringUtils.isEmpty(id + "")) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.resource.id.error"));// 资源ID有误
				return res;
			}
			ModelVersion version = modelVersionRepository.findOne(id);
			if (null == version || !inRequestDomain(version.getModel(), request)) {
				res.setCode(3);
				res.setMessage(messageUtil.getMessage("msg.modelmanagecontroller.version.exist.error"));
				return res;
			}
			Model model = version.getModel();
			request.setAttribute("content", "msg.operationloginterceptor.2.0.modelmanage.version.delete");
			request.setAttribute("param", version.getName() + "##" + version.getId());

			// 逻辑删除
			try {
				// Deleting the current version must move current to another version. The query
				// runs before this version is flagged, so the deleted version can be among the top
				// two and the ternary skips it. Example: non-deleted ids 5, 8, 9 with 9 current
				// gives [9, 8] and the new current is 8.
				if (model.getCurrent().getId().equals(version.getId())) {
					List<ModelVersion> top2 = modelVersionRepository.getTop2ByModelAndDeletedOrderByIdDesc(model, 0);
					if (top2.size() > 1) {
						model.setCurrent(version.getId().equals(top2.get(0).getId()) ? top2.get(1) : top2.get(0));
					} else {
						model.setDeleted(1);
					}
				}
				// Everything in this try is best-effort. If obsPath is null or has fewer than four
				// segments, the error is logged, but the version stays flagged because this line
				// ran first.
				version.setDeleted(1);
				String[] split = version.getObsPath().split("/");
				FactoryCollection.minioRemoveObjects(model.getDomain().getId(), "ai-model", split[1] + "/" + split[2] + "/" + split[3] + "/");
			} catch (Exception e) {
				logger.error("delete model [" + version.getName() + "] version [" + version.getVersion() + (e.getMessage()));
			}

			// The log detail uses the version's own fields plus the model name and, when a
			// department exists, the organization guid and name, with braces stripped as in the
			// single model delete.
			Map<String, Object> map = OperatorBaseUtil.changeValueToMap(version);
			map.put("[[msg.operationloginterceptor.2.0.model.name]]", model.getName());
			if (model.getDepartment() != null) {
				map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", model.getDepartment().getOrgConfig().getOrganization().getGuid());
				map.put("[[msg.operationloginterceptor.2.0.dep.name]]", model.getDepartment().getOrgConfig().getOrganization().getName());
			}
			request.setAttribute("content_details_before", map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
			request.setAttribute("result", "true");
			res.setCode(0);
			try {
				// As in the model delete, a missing username attribute is swallowed and the
				// version's updatedAt and updater are left unchanged.
				String username = request.getAttribute("username").toString();
				version.setUpdatedAt(new Date());
				version.setUpdater(StringUtils.isEmpty(username) ? null : username);
			} catch (Exception e) {

			}
			return res;
		} catch (Exception e) {
			res.setMessage(messageUtil.getMessage("msg.modelmanagecontroller.version.delete.error"));
			throw new Exception(messageUtil.getMessage("msg.modelmanagecontroller.version.delete.error"));
		}
	}
}
