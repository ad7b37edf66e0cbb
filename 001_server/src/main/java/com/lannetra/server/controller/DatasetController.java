/*
 * Serves REST endpoints that list, show, download and soft-delete datasets and their versions. The
 * list, detail and delete handlers read the caller's domain from the request attribute "domain"
 * and act only on datasets whose domain id matches it. Entities are loaded through the JPA
 * repositories and mapped into response objects, with localized labels from MessageUtil. Stored
 * files sit under each version's obsPath in the "ai-dataset" bucket and are reached through
 * FactoryCollection with a domain id, to sum sizes, stream downloads and remove objects. The
 * delete handlers set deleted to 1 on entities loaded inside the current transaction without
 * calling save, and leave audit details as request attributes for code that runs after them.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.DatasetRepository;
import com.lannetra.server.dao.DatasetVersionRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.Dataset;
import com.lannetra.server.entity.DatasetVersion;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.response.BatchDeleteResultResponse;
import com.lannetra.server.model.response.BatchDeleteReturnListResultResponse;
import com.lannetra.server.model.response.GetDatasetResponse;
import com.lannetra.server.model.response.GetDatasetVersionResponse;
import com.lannetra.server.model.response.ListDatasetResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.utils.LogUtil;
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
import io.swagger.annotations.ApiParam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 2.0数据集
 */
@RestController
@Api(description = "产品管理-数据集")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class DatasetController extends BaseController {
    private static final Logger logger = Logger.getLogger(DatasetController.class);
    /**
     * Route prefix for the list, detail and delete endpoints. The download mapping spells out the
     * same prefix followed by /download, and getDataset builds download links without the leading
     * slash.
     */
    public static final String BASE_PATH = "/v1.1/mgr/dataset";
    @Autowired
    private DatasetRepository datasetRepository;
    @Autowired
    private DatasetVersionRepository datasetVersionRepository;
    @Autowired
    private StorageRepository storageRepository;

    /**
     * Resolves every message key used here for status labels, type labels, import-type labels and
     * error text.
     */
    @Autowired
    private MessageUtil messageUtil;

    /**
     * Pages through the caller's domain's non-deleted datasets with optional filters, maps each
     * one to a ListDatasetResponse and attaches per-status counts. Any exception ends in code 1
     * with the list error message, including a missing current version, department, organization
     * or user link during mapping. Success is code 0.
     */
    @RequiresPermissions(value = "user:selectdataset")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "数据集列表", notes = "v3.5新增")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "search", value = "搜索项(归属客户,数据集名称)", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "status", value = "状态：-9:资源不足 -3 启动失败 -2 申请失败 -1 训练失败 0 等待训练 1 训练中 2 训练完成 3 停止", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),


            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListDatasetResponse> listDateset(@RequestParam(required = false) String search,
                                                               @RequestParam(required = false) Integer dateType,
                                                               @RequestParam(required = false) Integer status,
                                                               @RequestParam(required = false) String createdAt,
                                                               @RequestParam(required = false) String updatedAt,
                                                               @RequestParam(required = true, defaultValue = "1") Integer currentPage,
                                                               @RequestParam(required = false, defaultValue = "10") Integer pagesize, HttpServletRequest request) {
        ResultListResponse<ListDatasetResponse> res = new ResultListResponse<ListDatasetResponse>();
        try {
            // Callers count pages from 1 and PageRequest counts from 0, so page 3 becomes index 2.
            // Values below 1 are clamped to the first page. A pagesize below 1 makes
            // PageRequest.of throw, which lands in the outer catch.
            if (currentPage < 1) currentPage = 1;
            Pageable pageable = PageRequest.of((int) (currentPage - 1), pagesize);
            Domain domain = new Domain();
            Long domainId = -1L;
            // If the attribute is absent or not numeric, the id stays -1, so the domain predicate
            // matches only datasets whose domain id is -1.
            try {
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            } catch (Exception e) {
            }
            domain.setId(domainId);
            // Builds the whole where clause and ordering directly on the query and returns null.
            // Spring Data treats a null predicate as adding nothing, so the conditions set here
            // are the only ones applied.
            Specification<Dataset> spec = new Specification<Dataset>() {
                public Predicate toPredicate(Root<Dataset> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    // Soft-deleted rows are always excluded, and the domain is matched by
                    // comparing against the Domain entity built above from the id alone.
                    lstPredicates.add(cb.equal(root.get("deleted"), 0));
                    lstPredicates.add(cb.equal(root.get("domain"), domain));
                    if (!StringUtils.isEmpty(search)) {
                        // The trimmed search text is wrapped in % on both sides and matched
                        // against the name, sequence, creator username or organization name; a
                        // match on any one is enough. A percent sign or underscore typed by the
                        // caller also acts as a wildcard.
                        lstPredicates.add(cb.or(cb.like(root.get("name"), "%" + search.trim() + "%"),
                                cb.like(root.get("sequence"), "%" + search.trim() + "%"), cb.like(root.get("user").get("username"), "%" + search.trim() + "%"),
                                cb.like(root.get("department").get("orgConfig").get("organization").get("name"), "%" + search.trim() + "%")));
                    }
                    if (null != status) {
                        // Filters on the status of the dataset's current version only, not on any
                        // of its other versions.
                        lstPredicates.add(cb.equal(root.get("current").get("status"), status));
                    }
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
                    // The date range applies only when both bounds are given, and spans from the
                    // start of the createdAt day to the end of the updatedAt day. If either string
                    // fails to parse as yyyy-MM-dd, the error is logged and the range is dropped
                    // while the other filters still apply.
                    if (!StringUtils.isEmpty(createdAt) && !StringUtils.isEmpty(updatedAt)) {
                        try {
                            lstPredicates.add(cb.between(root.get("createdAt"), TimeUtil.startOfDay(d.parse(createdAt)), TimeUtil.endOfDay((d.parse(updatedAt)))));
                        } catch (ParseException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    // Only dateType 0 sorts oldest first; null and every other value sort by
                    // createdAt descending.
                    if (null != dateType && 0 == dateType) {
                        query.orderBy(cb.asc(root.get("createdAt")));
                    } else {
                        query.orderBy(cb.desc(root.get("createdAt")));
                    }
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            Page<Dataset> datasets = datasetRepository.findAll(spec, pageable);
            Long total = datasets.getTotalElements();
            FactoryCollection.minioClient(domain.getId());
            for (Dataset dataset : datasets.getContent()) {
                ListDatasetResponse dto = new ListDatasetResponse();
                // Every listed dataset must have a current version, because its status, type,
                // version and samples fill the row.
                DatasetVersion current = dataset.getCurrent();
                dto.setId(dataset.getId());
                dto.setGuid(dataset.getSequence());
                dto.setName(dataset.getName());
                dto.setCreated(dataset.getCreatedAt());
                dto.setVersion(current.getVersion());
                dto.setStatus(current.getStatus());
                // Status -1 maps to the failure label and 0 to the importing label. Status 1 and
                // any other value get the success label.
                switch (current.getStatus()) {
                    case -1:
                        dto.setStatusValue(messageUtil.getMessage("msg.dataset.import.fail"));
                        break;
                    case 0:
                        dto.setStatusValue(messageUtil.getMessage("msg.dataset.importing"));
                        break;
                    case 1:
                        dto.setStatusValue(messageUtil.getMessage("msg.dataset.import.success"));
                        break;
                    default:
                        dto.setStatusValue(messageUtil.getMessage("msg.dataset.import.success"));
                }
                dto.setType(current.getType());
                // Types 0 to 3 each get their own label; 4 and any unknown value share the "other"
                // label.
                switch (current.getType()) {
                    case 0:
                        dto.setTypeValue(messageUtil.getMessage("msg.dataset.file.img"));
                        break;
                    case 1:
                        dto.setTypeValue(messageUtil.getMessage("msg.dataset.file.txt"));
                        break;
                    case 2:
                        dto.setTypeValue(messageUtil.getMessage("msg.dataset.file.mp3"));
                        break;
                    case 3:
                        dto.setTypeValue(messageUtil.getMessage("msg.dataset.file.mp4"));
                        break;
                    case 4:
                        dto.setTypeValue(messageUtil.getMessage("msg.dataset.file.other"));
                        break;
                    default:
                        dto.setTypeValue(messageUtil.getMessage("msg.dataset.file.other"));
                }
                dto.setSamples(current.getSamples());
                dto.setOrgGuid(dataset.getDepartment().getOrgConfig().getOrganization().getGuid());
                dto.setOrgName(dataset.getDepartment().getOrgConfig().getOrganization().getName());
                dto.setCreator(dataset.getUser().getName());
                dto.setUsername(dataset.getUser().getUsername());
                res.getList().add(dto);
            }
            JSONObject jsonObject = new JSONObject();
            // Each returned row is read as [status, count]. Only the domain id is passed in, so
            // the search, status and date filters above do not affect these counts.
            List<Object[]> objects = datasetRepository.countGroupByStatus(domain.getId());
            // Fills exactly the keys "-1", "0" and "1", and a status with no row gets 0. For
            // example, rows [[1, 5]] give {"-1":0, "0":0, "1":5}, and rows for any other status
            // are ignored. Matching on toString lets the status column compare as text whatever
            // numeric type it comes back as.
            for (int i = -1; i <= 1; i++) {
                String finalI = i + "";
                Object[] obj = objects.stream().filter(object -> object[0].toString().equals(finalI)).findAny().orElse(null);
                if (obj != null) {
                    jsonObject.put(finalI, obj[1]);
                } else {
                    jsonObject.put(finalI, 0);
                }
            }
            res.setJsonObject(jsonObject);
            res.setPage(currentPage);
            // size carries the total number of pages, while total carries the number of matching
            // datasets.
            res.setSize((long) datasets.getTotalPages());
            res.setTotal(total);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.experiment.getlist.error"));
            return res;
        }
    }

    /**
     * Returns one dataset with its current-version summary and all of its versions, inside a
     * one-element list. A dataset that is missing and one that belongs to another domain both give
     * code 3 with the same message. Any exception gives code 1.
     */
    @RequiresPermissions(value = "user:selectdataset")
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取数据集详情", notes = "v3.5新增")
    public ResultListResponse<GetDatasetResponse> getDataset(@PathVariable(value = "id") Long id, HttpServletRequest request) {
        ResultListResponse<GetDatasetResponse> res = new ResultListResponse<GetDatasetResponse>();
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            Dataset dataset = datasetRepository.findOne(id);
            // Both domain ids are compared as strings. A missing attribute becomes "null", which
            // never equals a numeric id, so the request is rejected.
            if (null == dataset || !String.valueOf(dataset.getDomain().getId()).equals(String.valueOf(request.getAttribute("domain")))) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.automl.not.exist.error"));
                return res;
            }
            // One client is built for the dataset's domain and reused for the storage listing of
            // every version below.
            MinioClient client = FactoryCollection.minioClient(dataset.getDomain().getId());
            GetDatasetResponse dto = new GetDatasetResponse();
            DatasetVersion current = dataset.getCurrent();
            dto.setId(dataset.getId());
            dto.setGuid(dataset.getSequence());
            dto.setName(dataset.getName());
            dto.setCreated(dataset.getCreatedAt());
            dto.setUpdated(dataset.getUpdatedAt());
            dto.setRemark(dataset.getRemark());
            dto.setStatus(current.getStatus());
            switch (current.getStatus()) {
                case -1:
                    dto.setStatusValue(messageUtil.getMessage("msg.dataset.import.fail"));
                    break;
                case 0:
                    dto.setStatusValue(messageUtil.getMessage("msg.dataset.importing"));
                    break;
                case 1:
                    dto.setStatusValue(messageUtil.getMessage("msg.dataset.import.success"));
                    break;
                default:
                    dto.setStatusValue(messageUtil.getMessage("msg.dataset.import.success"));
            }
            dto.setType(current.getType());
            switch (current.getType()) {
                case 0:
                    dto.setTypeValue(messageUtil.getMessage("msg.dataset.file.img"));
                    break;
                case 1:
                    dto.setTypeValue(messageUtil.getMessage("msg.dataset.file.txt"));
                    break;
                case 2:
                    dto.setTypeValue(messageUtil.getMessage("msg.dataset.file.mp3"));
                    break;
                case 3:
                    dto.setTypeValue(messageUtil.getMessage("msg.dataset.file.mp4"));
                    break;
                case 4:
                    dto.setTypeValue(messageUtil.getMessage("msg.dataset.file.other"));
                    break;
                default:
                    dto.setTypeValue(messageUtil.getMessage("msg.dataset.file.other"));
            }
            dto.setOrgGuid(dataset.getDepartment().getOrgConfig().getOrganization().getGuid());
            dto.setOrgName(dataset.getDepartment().getOrgConfig().getOrganization().getName());
            dto.setOrgId(dataset.getDepartment().getOrgConfig().getOrganization().getId());
            dto.setCreator(dataset.getUser().getName());
            // Unlike the list endpoint, which sends only the login name, this combines the display
            // name and login name with a hyphen.
            dto.setUsername(dataset.getUser().getName() + "-" + dataset.getUser().getUsername());
            dto.setUserId(dataset.getUser().getId());
            dto.setDepName(dataset.getDepartment().getName());
            dto.setDepGuid(dataset.getDepartment().getGuid());

            List<GetDatasetVersionResponse> versions = new ArrayList<>();
            for (DatasetVersion version : dataset.getVersions()) {
                GetDatasetVersionResponse model = new GetDatasetVersionResponse();
                // Copies the properties whose names match between the entity and the response. The
                // status label, import type, url and size are set afterwards, so those values
                // override anything copied.
                BeanUtils.copyProperties(version, model);
                switch (version.getStatus()) {
                    case -1:
                        model.setStatusValue(messageUtil.getMessage("msg.dataset.import.fail"));
                        break;
                    case 0:
                        model.setStatusValue(messageUtil.getMessage("msg.dataset.importing"));
                        break;
                    case 1:
                        model.setStatusValue(messageUtil.getMessage("msg.dataset.import.success"));
                        break;
                    default:
                        model.setStatusValue(messageUtil.getMessage("msg.dataset.import.success"));
                }
                // A non-empty storagePath marks the version as imported from storage (type 0). A
                // null or empty one marks it as a local upload (type 1).
                if (!StringUtils.isEmpty(version.getStoragePath())) {
                    model.setImportType(0);
                    model.setImportTypeValue(messageUtil.getMessage("msg.dataset.file.upload.storage"));
                } else {
                    model.setImportType(1);
                    model.setImportTypeValue(messageUtil.getMessage("msg.dataset.file.upload.local"));
                }
                // Sums the byte sizes of the objects listed under the version's obsPath prefix and
                // skips directory entries. For example, two objects of 100 and 250 bytes give 350
                // before conversion. A listing error thrown by result.get() fails the whole
                // request.
                Iterable<io.minio.Result<Item>> results = client.listObjects("ai-dataset", version.getObsPath());
                long size = 0;
                for (io.minio.Result<Item> result : results) {
                    Item item = result.get();
                    if (!item.isDir()) {
                        size += item.objectSize();
                    }
                }
                // The link carries the version guid Base64-encoded, and download decodes it the
                // same way to look the version up again.
                model.setUrl("v1.1/mgr/dataset/download?uid=" + EncodeUtil.encodeBase64(version.getGuid().getBytes()));
                model.setSize(SizeConverter.BTrim.convert(size));
                versions.add(model);
            }
            dto.setVersions(versions);
            res.getList().add(dto);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.experiment.get.error"));
            return res;
        }
    }

    /**
     * Streams a version's stored objects into the servlet response, with the storage client chosen
     * by the domain of the version's dataset. An empty uid returns code 3 without writing to the
     * response. An unknown guid leaves version null and the next line throws; there is no catch
     * here, so the exception leaves the method.
     */
    @RequiresPermissions(value = "user:selectdataset")
    @ApiOperation(value = "数据集下载", notes = "v3.5新增")
    @Transactional(readOnly = true)
    @GetMapping("/v1.1/mgr/dataset/download")
    public ResultResponse download(@ApiParam("uid") @RequestParam String uid, HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResultResponse res = new ResultResponse();
        if (StringUtils.isEmpty(uid)) {
            res.setCode(3);
            res.setMessage("uid is missing");
            return res;
        }
        DatasetVersion version = datasetVersionRepository.findByGuid(new String(EncodeUtil.decodeBase64(uid)));
        Long domainId = version.getDataset().getDomain().getId();
        // The file content is written into the response inside FactoryCollection.download, so the
        // returned object carries no file data.
        FactoryCollection.download(response, domainId, "ai-dataset", version.getObsPath());

        return res;
    }

    /**
     * Soft-deletes the given datasets and all of their versions, then removes their stored
     * objects. Ids that are missing or belong to another domain are reported in errorIds and
     * skipped, and the rest still proceed. The code is preset to 3, so an exception returns 3 with
     * the delete error message instead of propagating.
     */
    @RequiresPermissions(value = "user:deletedataset")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除数据集", notes = "v3.5新增")
    public BatchDeleteResultResponse deleteDateSet(@RequestBody List<Long> ids, HttpServletRequest request) throws Exception {
        BatchDeleteResultResponse res = new BatchDeleteResultResponse();
        res.setCode(3);
        request.setAttribute("menu", "user:deletedataset");
        List<Long> error_id = new ArrayList<>();
        List<Map<String ,Object>> details = new ArrayList<>();
        List<String> names= new ArrayList<>();
        try {
            MinioClient minioClient = null;
            List<String> list_guid= new ArrayList<>();
            List<String> objects = new ArrayList<>();
            for (Long id : ids) {
                Dataset dataset = datasetRepository.findOne(id);
                if (null == dataset || !String.valueOf(dataset.getDomain().getId()).equals(String.valueOf(request.getAttribute("domain")))) {
                    error_id.add(id);
                    continue;
                }
                names.add(dataset.getName());
                list_guid.add(dataset.getSequence());
                List<DatasetVersion> versions = dataset.getVersions();
                // Each version is flagged deleted and its obsPath is collected, so storage removal
                // runs once per prefix after all datasets have been checked.
                if (!CollectionUtils.isEmpty(versions)) {
                     for (DatasetVersion version : versions) {
                        objects.add(version.getObsPath());
                        version.setDeleted(1);
                    }
                }
                dataset.setDeleted(1);
                // The snapshot is taken after the deleted flag is set, so whatever it reads
                // reflects that flag.
                Map<String, Object> map = OperatorBaseUtil.changeValueToMap(dataset);
                details.add(map);
            }
            if (!CollectionUtils.isEmpty(objects)) {
                // Any collected path comes from a dataset that passed the domain check, so the
                // attribute's text equals a numeric id and Long.valueOf succeeds here.
                Long domainId = Long.valueOf(request.getAttribute("domain").toString());
                objects.forEach(prefix -> FactoryCollection.minioRemoveObjects(domainId, "ai-dataset", prefix));
            }

            // Removes the rejected ids from the caller's list in place, walking backwards so that
            // the remaining indexes stay valid. Because i is an int, remove(int) removes by
            // position, not by value. For example, ids [5, 7, 9] with 7 rejected become [5, 9].
            // This requires a modifiable list.
            for (int i = ids.size() - 1; i >= 0; i--) {
                if (error_id.contains(ids.get(i))){
                    ids.remove(i);
                }
            }
            request.setAttribute("content","msg.operationloginterceptor.2.0.dataset.delete");
            // Stores the names and sequences joined by "##", for example "[a, b]##[s1, s2]".
            request.setAttribute("param",names + "##" + list_guid);
            // Strips the outer brackets from the list's text, so "[{x=1}, {y=2}]" becomes "{x=1},
            // {y=2}" and an empty list becomes "".
            request.setAttribute("content_details_before",details.toString().substring(1, details.toString().length() - 1));
            request.setAttribute("result", "true");
            res.setCode(0);
            res.setErrorIds(error_id);
            return res;
        } catch (Exception e) {
            res.setMessage(messageUtil.getMessage("msg.modelmanagecontroller.delete.error"));
            return res;
        }
    }

    /**
     * Soft-deletes the given versions, removes their stored objects and repairs the owning
     * dataset's current pointer when the current version is deleted. isReturnList becomes true
     * only when that dataset lost its last remaining version and was itself marked deleted.
     * Rejected ids, the preset code 3 and the catch behave as in deleteDateSet.
     */
    @RequiresPermissions(value = "user:deletedataset")
    @RequestMapping(value = BASE_PATH + "/version", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除数据集版本", notes = "v3.5新增")
    public BatchDeleteReturnListResultResponse deleteDateSetVersion(@RequestBody List<Long> ids, HttpServletRequest request) throws Exception {
        BatchDeleteReturnListResultResponse res = new BatchDeleteReturnListResultResponse();
        res.setCode(3);
        request.setAttribute("menu", "user:deletedataset");
        List<Long> error_id = new ArrayList<>();
        List<Map<String ,Object>> details = new ArrayList<>();
        List<String> names= new ArrayList<>();
        try {
            MinioClient minioClient = null;
            List<String> list_guid= new ArrayList<>();
            List<String> objects = new ArrayList<>();
            // Holds only the dataset of the last accepted version. When one request mixes versions
            // from several datasets, only that last dataset gets the current-version check below.
            Dataset dataset = null;
            res.setIsReturnList(false);

            for (Long id : ids) {
                DatasetVersion version = datasetVersionRepository.findOne(id);
                if (null == version || !String.valueOf(version.getDataset().getDomain().getId()).equals(String.valueOf(request.getAttribute("domain")))) {
                    error_id.add(id);
                    continue;
                }
                dataset = version.getDataset();
                list_guid.add(version.getGuid());
                names.add(version.getVersion());
                objects.add(version.getObsPath());
                version.setDeleted(1);
                Map<String, Object> map = OperatorBaseUtil.changeValueToMap(version);
                details.add(map);
            }
            if (!CollectionUtils.isEmpty(objects)) {
                Long domainId = Long.valueOf(request.getAttribute("domain").toString());
                objects.forEach(prefix -> FactoryCollection.minioRemoveObjects(domainId, "ai-dataset", prefix));
            }
            // When the dataset's current version is among the ids, the newest non-deleted version
            // whose id is not in ids becomes current. For example, with versions 10, 11 and 12 and
            // current 12, deleting [12] makes 11 current. Deleting [10, 11, 12] leaves none, so
            // the dataset is marked deleted. The ids still include rejected ones here, because
            // pruning happens afterwards.
            if (dataset != null && ids.contains(dataset.getCurrent().getId())) {
               List<DatasetVersion> listDateset = datasetVersionRepository.findByDatasetAndIdNotInAndDeletedOrderByIdDesc(dataset,ids, 0);
                if (listDateset != null && !listDateset.isEmpty()) {
                    dataset.setCurrent(listDateset.get(0));
                }else{
                    dataset.setDeleted(1);
                    res.setIsReturnList(true);
                }
            }

            // Drops the rejected ids from the caller's list by position, walking backwards as in
            // deleteDateSet.
            for (int i = ids.size() - 1; i >= 0; i--) {
                if (error_id.contains(ids.get(i))){
                    ids.remove(i);
                }
            }
            request.setAttribute("content","msg.operationloginterceptor.2.0.dataset.version.delete");
            request.setAttribute("param",names + "##" + list_guid);
            // Same bracket stripping as in deleteDateSet, here applied to the snapshots of the
            // deleted versions.
            request.setAttribute("content_details_before",details.toString().substring(1, details.toString().length() - 1));
            request.setAttribute("result", "true");
            res.setCode(0);
            res.setErrorIds(error_id);
            return res;
        } catch (Exception e) {
            res.setMessage(messageUtil.getMessage("msg.modelmanagecontroller.delete.error"));
            return res;
        }
    }
}
