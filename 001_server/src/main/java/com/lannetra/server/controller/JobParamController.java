/*
 * Exposes the REST endpoints for managing saved model-training parameter sets, all of them limited
 * to the caller's domain, which is read from the request attribute "domain". The list endpoint
 * builds a JPA Specification from the filters and pages through JobParams. It maps each row into a
 * summary with a readable resource-package text. The detail endpoint rebuilds the storages, the
 * parameter list and a shell start command from the stored JSON strings. The delete endpoint only
 * flags records and puts operation-log data into request attributes, and a further endpoint lists
 * training-framework labels from the Harbor repository table.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Strings;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.HarborFrameRepoRepository;
import com.lannetra.server.dao.JobParamsRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.HarborFrameRepo;
import com.lannetra.server.entity.HarborLabel;
import com.lannetra.server.entity.JobParams;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.HarborFactory;
import com.lannetra.server.model.response.BatchDeleteResultResponse;
import com.lannetra.server.model.response.GetJobParamResponse;
import com.lannetra.server.model.response.ListJobParamResponse;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模型训练——参数管理
 */
@RestController
@Api(description = "业务管理-模型训练-参数管理")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class JobParamController extends BaseController {

    private static final Logger logger = Logger.getLogger(JobParamController.class);
    /**
     * Root path shared by every mapping below; the detail and framework routes append to it.
     */
    public static final String BASE_PATH = "/v1.1/mgr/jobparam";

    @Autowired
    private JobParamsRepository jobParamsRepository;
    @Autowired
    private StorageRepository storageRepository;
    @Autowired
    private SystemConfigRepository systemConfigRepository;
    @Autowired
    private MessageUtil messageUtil;
    @Autowired
    private HarborFactory harborFactory;
    @Autowired
    private HarborFrameRepoRepository harborFrameRepoRepository;

    /* 实现模型训练参数管理列表 */
    @RequiresPermissions("user:selectresourcejob")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "模型训练参数管理列表", notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "search", value = "搜索项(归属客户,数据集名称)", required = false, dataType = "String"),
            @ApiImplicitParam(name = "image", value = "训练框架", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer"),
    })
    public ResultListResponse<ListJobParamResponse> listJobParam(
            @RequestParam(required = false) String search,
            @RequestParam(required = false) String image,
            @RequestParam(required = false) Integer dateType,
            @RequestParam(required = false) String createdAt,
            @RequestParam(required = false) String updatedAt,
            @RequestParam(required = true, defaultValue = "1") Integer currentPage,
            @RequestParam(required = false, defaultValue = "10") Integer pagesize, HttpServletRequest request) {
        // Code 0 means success and code 1 means any failure; on failure the list stays empty and a
        // localized message is set.
        ResultListResponse<ListJobParamResponse> res = new ResultListResponse<>();
        try {
            // The default order is newest id first. dateType 0 sorts by createdAt ascending and 1
            // by createdAt descending; any other value falls back to the id order.
            Sort sort = Sort.by(Sort.Direction.DESC, "id");
            if (null != dateType && 0 == dateType) {
                sort = Sort.by(Sort.Direction.ASC, "createdAt");
            } else if (null != dateType && 1 == dateType) {
                sort = Sort.by(Sort.Direction.DESC, "createdAt");
            }
            // Pages are 1-based for callers and 0-based for Spring Data, so currentPage 1 becomes
            // index 0; values below 1 are clamped to the first page.
            if (currentPage < 1) {
                currentPage = 1;
            }
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);

            // Conditions are collected and ANDed together. The first two always apply: the row is
            // not soft-deleted (deleted = 0) and it belongs to the caller's domain.
            Specification<JobParams> spec = new Specification<JobParams>() {
                @Override
                public Predicate toPredicate(Root<JobParams> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    // The filter is put on the query through query.where instead of being
                    // returned, which is why toPredicate ends by returning null.
                    List<Predicate> lstPredicates = new ArrayList<>();
                    lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    Domain domain = new Domain();
                    // If the domain attribute is missing or not numeric, the error is swallowed
                    // and the filter compares against a domain with id -1.
                    Long domainId = -1L;
                    try {
                        domainId = Long.valueOf(request.getAttribute("domain").toString());
                    } catch (Exception e) {
                    }
                    domain.setId(domainId);
                    lstPredicates.add(cb.equal(root.get("domain"), domain));

                    // The trimmed search text is matched as a substring, in one OR group, against
                    // the parameter name, the owner's username, the organization name and the
                    // image.
                    if (!StringUtils.isEmpty(search)) {
                        lstPredicates.add(cb.or(
                                cb.like(root.get("name"), "%" + search.trim() + "%"),
                                cb.like(root.get("user").get("username"), "%" + search.trim() + "%"),
                                cb.like(root.get("department").get("orgConfig").get("organization").get("name"), "%" + search.trim() + "%"),
                                cb.like(root.get("image"), "%" + search.trim() + "%")
                        ));
                    }
                    // The framework filter is a substring match on frameType, not on image.
                    if (!StringUtils.isEmpty(image)) {
                        lstPredicates.add(cb.like(root.get("frameType"), "%" + image.trim() + "%"));
                    }

                    // The date filter needs both ends. With only one of them there is no date
                    // condition. An unparsable date is logged and the date condition is dropped,
                    // while the other filters still apply.
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
                    if (!StringUtils.isEmpty(createdAt) && !StringUtils.isEmpty(updatedAt)) {
                        try {
                            // The range runs from the start of the createdAt day to the end of the
                            // updatedAt day, so a range whose two ends are the same day covers
                            // that whole day.
                            lstPredicates.add(cb.between(root.get("createdAt"), TimeUtil.startOfDay(d.parse(createdAt)), TimeUtil.endOfDay(d.parse(updatedAt))));
                        } catch (ParseException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }

                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            Page<JobParams> jobParams = jobParamsRepository.findAll(spec, pageable);

            // Every related object used here (pack, department chain, user) must be present. A
            // missing one throws, and the whole request then falls into the catch and returns code
            // 1.
            for (JobParams param : jobParams.getContent()) {
                ListJobParamResponse dto = new ListJobParamResponse();
                dto.setId(param.getId()); // 参数id
                dto.setGuid(param.getSequence()); // 参数guid
                dto.setName(param.getName()); // 参数名称
                dto.setPackageName(param.getPack().getName()); // 规格包名称
                dto.setOrgGuid(param.getDepartment().getOrgConfig().getOrganization().getGuid()); // 组织guid
                dto.setOrgName(param.getDepartment().getOrgConfig().getOrganization().getName()); // 组织name
                dto.setReplicas(param.getReplicas());
                // The package text is built from the parts whose counts are positive. For example,
                // 2 GPUs, 8 CPUs and 16 GB give "GPU:<chargeItem>*2<unit>,<cpu
                // label>:8<unit>,<memory label>:16GB", with labels and units taken from the
                // message bundle.
                String config = "";
                if (!StringUtils.isEmpty(param.getPack().getGpu() + "") && param.getPack().getGpuNum() != null && param.getPack().getGpuNum() > 0) {
                    config += "GPU:" + param.getPack().getGpu().getChargeItem() + "*" + param.getPack().getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",";
                }
                if (param.getPack().getCpuNum() != null && param.getPack().getCpuNum() > 0) {
                    config += messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + param.getPack().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",";
                }
                if (param.getPack().getMemoryNum() != null && param.getPack().getMemoryNum() > 0) {
                    config += messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + param.getPack().getMemoryNum() + "GB";
                }
                dto.setPackageValue(config);
                dto.setPackSlice(param.getPack().getSlice());
                // Only the text after the last "/" is kept, so "repo/ns/pytorch:1.8" shows as
                // "pytorch:1.8". An image without "/" is kept whole, because lastIndexOf returns
                // -1 and the substring then starts at 0.
                dto.setImage(param.getImage().substring(param.getImage().lastIndexOf("/") + 1)); // 框架 ->训练脚本里的image字段
                dto.setCreated(param.getCreatedAt()); // 创建时间
                dto.setCreator(param.getUser().getName());
                dto.setUsername(param.getUser().getUsername());

                res.getList().add(dto);
            }

            res.setPage(currentPage);
            // The size field carries the total page count, not the page size; the total field
            // carries the row count.
            res.setSize((long) jobParams.getTotalPages());
            res.setTotal(jobParams.getTotalElements());
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.getlist.error"));
            return res;
        }
    }

    /* 获取当前AI模型训练参数管理信息 */
    @RequiresPermissions("user:selectresourcejob")
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取当前AI模型训练参数管理信息", notes = "")
    public ResultListResponse<GetJobParamResponse> getJobParam(@PathVariable("id") Long id, HttpServletRequest request) {
        // Code 3 means a bad id or a record not visible to the caller, and code 1 means an
        // unexpected failure.
        ResultListResponse<GetJobParamResponse> res = new ResultListResponse<>();
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            JobParams param = jobParamsRepository.findOne(id);
            // Records of other domains get the same "not exist" reply as missing ones, so callers
            // cannot tell the two cases apart.
            if (param == null || !inDomain(param, request)) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.job.not.exist.error"));
                return res;
            }

            // A URL template whose %s is filled per storage with that storage's web port further
            // down.
            String address = FactoryCollection.k8sFactory(param.getDomain().getId()).masterAddr + ":%s/index.php?user/loginSubmit";

            GetJobParamResponse dto = new GetJobParamResponse();
            // The organization and team fields are each guarded separately. If the department
            // chain is missing they stay unset instead of failing the request, whereas user and
            // pack have no guard and do fail it.
            try {
                dto.setOrgId(param.getDepartment().getOrgConfig().getOrganization().getId()); // 组织id
                dto.setOrgName(param.getDepartment().getOrgConfig().getOrganization().getName()); // 组织name
                dto.setOrgGuid(param.getDepartment().getOrgConfig().getOrganization().getGuid()); // 组织guid
            } catch (Exception e) {
            }
            try {
                dto.setTeam(param.getDepartment().getName()); // 团队名称
                dto.setTeamGuid(param.getDepartment().getGuid()); // 团队guid
                dto.setTeamId(param.getDepartment().getId()); // 团队id
            } catch (Exception e) {
            }
            // Shown as "<name>-<username>".
            dto.setUserName(param.getUser().getName() + "-" + param.getUser().getUsername());
            dto.setUserGuid(param.getUser().getGuid());
            dto.setUserId(param.getUser().getId()); // 用户id

            dto.setParamId(param.getId()); // 参数id
            dto.setParamName(param.getName()); // 参数名称
            dto.setImage(param.getImage().substring(param.getImage().lastIndexOf("/") + 1)); // 框架 ->训练脚本里的image字段
            dto.setCreated(param.getCreatedAt()); // 创建时间
            dto.setRemark(param.getRemark()); // 备注

            dto.setGuid(param.getSequence()); // 参数guid
            dto.setEntrypoint(param.getEntrypoint()); // 执行命令
            dto.setOutput(param.getOutput()); // 目标输出模型路径

            // Same package-text rules as in the list endpoint.
            String config = "";
            if (!StringUtils.isEmpty(param.getPack().getGpu() + "") && param.getPack().getGpuNum() != null && param.getPack().getGpuNum() > 0) {
                config += "GPU:" + param.getPack().getGpu().getChargeItem() + "*" + param.getPack().getGpuNum() + messageUtil.getMessage("msg.pricepackage.kuai") + ",";
            }
            if (param.getPack().getCpuNum() != null && param.getPack().getCpuNum() > 0) {
                config += messageUtil.getMessage("msg.pricepackage.config.cpu") + ":" + param.getPack().getCpuNum() + messageUtil.getMessage("msg.pricepackage.he") + ",";
            }
            if (param.getPack().getMemoryNum() != null && param.getPack().getMemoryNum() > 0) {
                config += messageUtil.getMessage("msg.pricepackage.config.memory") + ":" + param.getPack().getMemoryNum() + "GB";
            }
            dto.setPackageValue(config);
            dto.setPackSlice(param.getPack().getSlice());
            dto.setPackageName(param.getPack().getName()); // 规格包名称

            // Storages are stored in one of two JSON forms: a map from storage id to mount path,
            // or a plain list of storage ids. The map form is tried first.
            if (param.getStorages() != null) {
                List<Map<String, Object>> storageList = new ArrayList<>();
                try {
                    Map<Long, String> storageMap = JSONObject.parseObject(param.getStorages(), new TypeReference<Map<Long, String>>() {
                    });
                    // Each id is looked up one at a time; an id with no Storage row throws inside
                    // the lambda and ends the map attempt, and the message is logged.
                    storageMap.forEach((k, v) -> {
                        Map<String, Object> map1 = new HashMap<>();
                        Storage storage = storageRepository.findOne(k);
                        map1.put("id", storage.getId());
                        map1.put("name", storage.getName());
                        map1.put("password", EncodeUtil.rawInput(storage.getPassword()));
                        map1.put("webUrl", String.format(address, storage.getWebPort()));
                        map1.put("mountPath", v);
                        storageList.add(map1);
                    });
                } catch (Exception e) {
                    logger.info(e.getMessage());
                }
                // The list form is tried only when the map attempt produced no entries. In the
                // list form the mount path is derived as "/ai/" plus the storage's own mountPath,
                // since that form carries no path.
                if (storageList.isEmpty()) {
                    try {
                        List<Long> list = JSONObject.parseObject(param.getStorages(), new TypeReference<List<Long>>() {
                        });
                        for (Long storageId : list) {
                            Map<String, Object> map = new HashMap<>();
                            Storage storage = storageRepository.findOne(storageId);
                            map.put("id", storage.getId());
                            map.put("name", storage.getName());
                            map.put("password", EncodeUtil.rawInput(storage.getPassword()));
                            map.put("webUrl", String.format(address, storage.getWebPort()));
                            map.put("mountPath", "/ai/" + storage.getMountPath());

                            storageList.add(map);
                        }
                    } catch (Exception e) {
                        logger.info(e.getMessage());
                    }
                }
                dto.setStorages(storageList);
            }

            // args collects "--name=value" strings for the start command, while dto params gets
            // the parameter list as a JSON array text.
            List<String> args = new ArrayList<>();
            if (!Strings.isNullOrEmpty(param.getParams())) {
                Map<String, String> paramsMap = new HashMap<>();
                // An array-form value is an array of objects with name and value fields. It is
                // returned to the client unchanged, and each entry adds one argument.
                if (param.getParams().startsWith("[")) {
                    JSONArray jsonArray = JSONArray.parseArray(param.getParams());
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject p = jsonArray.getJSONObject(i);
                        paramsMap.put(p.get("name").toString(), p.get("value").toString());
                        String paramValue = "--" + p.getString("name") + "=" + p.getString("value");
                        args.add(paramValue);
                    }
                    dto.setParams(param.getParams());
                } else {
                    // An object-form value maps names to values and is converted into the array
                    // form, with an empty remark on each entry.
                    paramsMap = (Map<String, String>) JSON.parseObject(param.getParams(), Map.class);
                    JSONArray jsonArray = new JSONArray();
                    paramsMap.forEach((k, v) -> {
                        JSONObject object1 = new JSONObject();
                        object1.put("name", k);
                        String params = "--" + k;
                        if (null != v) {
                            // A value holding ":/" keeps only the text between its first and
                            // second colon, so "vol:/data/train" becomes "/data/train".
                            if (v.contains(":/")) {
                                params += "=" + v.split(":")[1];
                                object1.put("value", v.split(":")[1]);
                            } else {
                                params += "=" + v;
                                object1.put("value", v);
                            }
                        }
                        object1.put("remark", "");
                        jsonArray.add(object1);
                        args.add(params);
                    });
                    // code_dir, data_dir and log_dir are added only to the returned array, after
                    // args is complete, so they never appear in the start command. Each one is
                    // skipped as soon as the text "log_dir" appears anywhere in the serialized
                    // array.
                    if (!Strings.isNullOrEmpty(param.getCodeDir()) && !jsonArray.toJSONString().contains("log_dir")) {
                        JSONObject object = new JSONObject();
                        object.put("name", "code_dir");
                        object.put("value", param.getCodeDir());
                        object.put("remark", "");
                        jsonArray.add(object);
                    }
                    if (!Strings.isNullOrEmpty(param.getInput()) && !jsonArray.toJSONString().contains("log_dir")) {
                        JSONObject object = new JSONObject();
                        object.put("name", "data_dir");
                        object.put("value", param.getInput());
                        object.put("remark", "");
                        jsonArray.add(object);
                    }
                    if (!Strings.isNullOrEmpty(param.getLogDir()) && !jsonArray.toJSONString().contains("log_dir")) {
                        JSONObject object = new JSONObject();
                        object.put("name", "log_dir");
                        object.put("value", param.getLogDir());
                        object.put("remark", "");
                        jsonArray.add(object);
                    }
                    dto.setParams(jsonArray.toJSONString());
                }
            }

            // The same ":/" rule as for parameter values strips a prefix from the entrypoint
            // before its file name is taken.
            List<String> command = new ArrayList<>(4);
            String entrypoint;
            if (param.getEntrypoint().contains(":/")) {
                entrypoint = param.getEntrypoint().split(":")[1];
            } else {
                entrypoint = param.getEntrypoint();
            }
            String file = entrypoint.substring(entrypoint.lastIndexOf("/") + 1);
            // Scripts ending in ".py" run with python and anything else runs with sh; only the
            // bare file name is used, not its directory.
            if (entrypoint.endsWith(".py")) {
                command.add("python");
            } else {
                command.add("sh");
            }
            command.add(file);
            command.addAll(args);

            // List.toString gives "[python, train.py, --lr=0.1]". Stripping the brackets and
            // deleting the commas leaves "python train.py --lr=0.1".
            dto.setStartCommand(org.apache.commons.lang.StringUtils.strip(command.toString(), "[]").replace(",", ""));

            res.getList().add(dto);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.get.error"));
            return res;
        }
    }

    /* 实现批量删除任务参数 */
    @RequiresPermissions("user:deleteresourcejobparam")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "批量删除任务参数", notes = "")
    public BatchDeleteResultResponse deleteJobParam(@RequestBody List<Long> ids, HttpServletRequest request) throws Exception {
        // Code starts at 1 and becomes 0 only after every id has been handled.
        BatchDeleteResultResponse res = new BatchDeleteResultResponse();
        res.setCode(1);
        // Operation-log data is passed on through request attributes, here and near the end of the
        // method.
        request.setAttribute("menu", "user:deleteresourcejobparam");

        List<Long> error_id = new ArrayList<Long>();
        List<Map<String, Object>> details = new ArrayList<Map<String, Object>>();
        List<String> names = new ArrayList<String>();
        try {
            List<String> list_guid = new ArrayList<String>();

            // Each id must exist and belong to the caller's domain. Those that do are soft-deleted
            // by setting the deleted flag; no row is removed and no explicit save is called. The
            // rest are collected in error_id.
            for (Long id : ids) {
                JobParams param = jobParamsRepository.findOne(id);
                if (null != param && inDomain(param, request)) {
                    list_guid.add(param.getSequence());
                    param.setDeleted(1);

                    // Each deleted record is snapshotted as a map and, when a department is
                    // present, its organization guid and name are added to the snapshot.
                    Map<String, Object> map = OperatorBaseUtil.changeValueToMap(param);
                    if (param.getDepartment() != null) {
                        map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", param.getDepartment().getOrgConfig().getOrganization().getGuid());
                        map.put("[[msg.operationloginterceptor.2.0.dep.name]]", param.getDepartment().getOrgConfig().getOrganization().getName());
                    }
                    names.add(param.getName());
                    details.add(map);
                } else {
                    error_id.add(id);
                }
            }

            // The loop goes backwards so that removing by index does not shift entries still to be
            // visited. remove(int) removes by position, not by value.
            for (int i = ids.size() - 1; i >= 0; i--) {
                if (error_id.contains(ids.get(i))) {
                    ids.remove(i);
                }
            }

            request.setAttribute("content", "msg.operationloginterceptor.2.0.job.param.delete");
            // Logged as the names list and the guid list joined by "##", for example "[a, b]##[g1,
            // g2]".
            request.setAttribute("param", names + "##" + list_guid);
            // The outer brackets of the list's text are cut off, so "[{..}, {..}]" becomes "{..},
            // {..}"; an empty list gives an empty string.
            request.setAttribute("content_details_before", details.toString().substring(1, details.toString().length() - 1));
            request.setAttribute("result", "true");

            // Ids that were skipped are reported back while the call still returns code 0.
            res.setErrorIds(error_id);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.job.delete.error"));
            // The exception is rethrown rather than returned, so that the transaction, set to roll
            // back for any Exception, undoes the flags already set.
            throw new Exception(messageUtil.getMessage("msg.resource.job.job.delete.error"));
        }
    }

    /**
     * Domains are compared as strings. A request without a domain attribute or a record without a
     * domain is never in the domain.
     */
    private boolean inDomain(JobParams param, HttpServletRequest request) {
        Object domain = request.getAttribute("domain");
        return domain != null && param.getDomain() != null
                && domain.toString().equals(String.valueOf(param.getDomain().getId()));
    }

    /* 参数框架下拉 */
    @RequiresPermissions("user:selectresourcejob")
    @RequestMapping(value = BASE_PATH + "/framework/list", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "参数框架下拉", notes = "")
    public ResultListResponse<String> example() {
        // There is no try block here, so a repository failure propagates out of the handler; code
        // 0 is set whenever the method returns normally.
        ResultListResponse<String> res = new ResultListResponse<>();
        List<HarborFrameRepo> sysFrames = harborFrameRepoRepository.findAll();
        if (!CollectionUtils.isEmpty(sysFrames)) {
            // A repository qualifies when exactly two of its labels are named "active" or
            // "ai-job". From those repositories the names of labels with type 0 are collected,
            // with duplicates removed in the order first seen.
            List<String> frames = sysFrames.stream()
                    .filter(t -> t.getLabels().stream().filter(l -> "active".equals(l.getName()) || "ai-job".equals(l.getName())).count() == 2)
                    .flatMap(f -> f.getLabels().stream().filter(l -> l.getType() == 0).map(HarborLabel::getName))
                    .distinct().collect(Collectors.toList());
            // With no repositories at all the list is not set, and only code 0 is returned.
            res.setList(frames);
        }
        res.setCode(0);
        return res;
    }
}
