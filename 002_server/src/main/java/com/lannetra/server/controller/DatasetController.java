/*
 * Manages datasets whose files live in a per-domain MinIO bucket named "ai-dataset" under the key
 * prefix username/sequence/version/. A client first calls minioToken and minioPath to get upload
 * credentials and a target URL, uploads the files, and then calls create to record the Dataset and
 * a new DatasetVersion. When a server storage path is given, create hands the copy to
 * DatasetService after the transaction commits. scheduler later sets a version's status to 1 once
 * no incomplete multipart uploads remain under its prefix. Listing, renaming, remark edits,
 * version listing and removal are limited to the caller's department from ShiroUtils, and removal
 * marks rows deleted=1 and removes their objects.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.aop.log.LogAnnotation;
import com.lannetra.server.common.EncodeUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.DatasetRepository;
import com.lannetra.server.dao.DatasetVersionRepository;
import com.lannetra.server.dao.DepUsersRepository;
import com.lannetra.server.dao.DomainConfigValueRepository;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.Dataset;
import com.lannetra.server.entity.DatasetVersion;
import com.lannetra.server.entity.DepUsers;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.entity.User;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.request.DataSetPathRequest;
import com.lannetra.server.model.request.DatasetCreateRequest;
import com.lannetra.server.model.request.DatasetSortPageRequest;
import com.lannetra.server.model.request.IdNameRequest;
import com.lannetra.server.model.request.IdsRequest;
import com.lannetra.server.model.request.RemarkUpdateRequest;
import com.lannetra.server.model.response.DataSetPathResponse;
import com.lannetra.server.model.response.DatasetModel;
import com.lannetra.server.model.response.DatasetVersionModel;
import com.lannetra.server.model.response.DatasetVersionsResponse;
import com.lannetra.server.model.response.ListResultResponse;
import com.lannetra.server.model.response.MinioToken;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.DatasetService;

import io.minio.MinioClient;
import io.minio.Result;
import io.minio.messages.Item;
import io.minio.messages.Upload;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import lombok.AllArgsConstructor;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "数据集管理")
@RestController
@AllArgsConstructor
public class DatasetController {

    final DatasetRepository datasetRepository;

    final DatasetVersionRepository datasetVersionRepository;

    final OrgConfigDepartmentRepository orgConfigDepartmentRepository;

    final DomainRepository domainRepository;

    final UserRepository userRepository;

    final StorageRepository storageRepository;

    final DomainConfigValueRepository domainConfigValueRepository;

    final DepUsersRepository depUsersRepository;

    final DatasetService datasetService;

    final MessageUtil messageUtil;

    private static final Logger LOGGER = LoggerFactory.getLogger(DatasetController.class);

    /**
     * Logs in to the domain's MinIO web RPC with a JSON-RPC "Web.Login" call and returns the
     * session token from result.token; on a non-2xx HTTP status it returns SC_ERROR with the HTTP
     * reason message and no token.
     */
    @ApiOperation(value = "获取minio token", notes = "v3.5新增")
    @GetMapping("api/minio/token")
    public MinioToken minioToken() throws IOException {
        MinioToken res = new MinioToken();

        // The session's domain selects both the MinIO endpoint and the access/secret key pair, so
        // each domain gets a token for its own server.
        Long domainId = ShiroUtils.getDomain();

        JSONObject data = new JSONObject();
        data.put("id", 1);
        data.put("jsonrpc", "2.0");
        data.put("method", "Web.Login");

        JSONObject credential = new JSONObject();
        credential.put("username", FactoryCollection.minioAccessKey(domainId));
        credential.put("password", FactoryCollection.minioSecretKey(domainId));

        data.put("params", credential);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), data.toJSONString());

        Request req = new Request.Builder()
                .addHeader("User-Agent", "Mozilla/5.0")
                .url(FactoryCollection.minioUrl(domainId) + "/minio/webrpc")
                .post(body)
                .build();
        // The call is synchronous on the shared OkHttp client, so the request thread blocks until
        // MinIO answers.
        Response response = Constants.HTTP_CLIENT.newCall(req).execute();
        if (response.isSuccessful()) {
            res.setToken(JSON.parseObject(response.body().string()).getJSONObject("result").getString("token"));
        } else {
            res.setCode(Constants.SC_ERROR);
            res.setMessage(response.message());
        }

        return res;
    }

    /**
     * Works out the version label and upload URL for the next upload, either for an existing
     * dataset (seq given) or for a new one, without writing anything.
     */
    @ApiOperation(value = "获取minio上传路径", notes = "v3.5新增")
    @PostMapping("api/dataset/minio/path")
    public DataSetPathResponse minioPath(@org.springframework.web.bind.annotation.RequestBody DataSetPathRequest dto) {

        DataSetPathResponse res = new DataSetPathResponse();

        User user = userRepository.findOne(ShiroUtils.getUserId());

        if (!StringUtils.isEmpty(dto.getSeq())) {
            res.setSeq(dto.getSeq());
            Dataset dataset = datasetRepository.findBySequence(dto.getSeq());
            // The label's digits after the leading "V" are parsed and incremented, then
            // zero-padded to three digits, e.g. current "V009" gives 9+1=10 and "V010", "V099"
            // gives "V100", and from 1000 the plain number is used, as in "V1000".
            int v = Integer.parseInt(dataset.getCurrent().getVersion().substring(1)) + 1;
            if (v < 10) {
                res.setVersion("V00" + v);
            } else if (v < 100) {
                res.setVersion("V0" + v);
            } else {
                res.setVersion("V" + v);
            }
        } else {
            res.setVersion("V001");
            // A new dataset gets the last 12 characters of a random UUID string (the final hex
            // group), and this sequence becomes part of every object key of the dataset.
            res.setSeq(UUID.randomUUID().toString().substring(24));
        }

        // The URL ends in ai-dataset/{username}/{seq}/{version}/, the same prefix that create
        // later stores as obsPath and that scheduler and versions read, so the seq and version
        // returned here must be sent back to create unchanged.
        StringBuilder sb = new StringBuilder();
        sb.append(FactoryCollection.minioUrl(ShiroUtils.getDomain()))
                .append("/minio/upload/")
                .append("ai-dataset")
                .append("/")
                .append(user.getUsername())
                .append("/")
                .append(res.getSeq())
                .append("/")
                .append(res.getVersion())
                .append("/");
        res.setPath(sb.toString());

        return res;
    }

    /**
     * Creates a dataset with its first version when the request has no id, or adds a version to
     * the dataset with that id, and returns the sequence followed by the version label as guid.
     */
    @LogAnnotation(type = 8, msgExpression = "msg.dataset.create")
    @Transactional
    @PostMapping("api/dataset")
    @ApiOperation(value = "创建数据集或新增版本", notes = "v3.5新增")
    public ResultResponse create(@org.springframework.web.bind.annotation.RequestBody @Valid DatasetCreateRequest dto) throws Exception {

        ResultResponse res = new ResultResponse();
        final Long depId = ShiroUtils.getDepartmentId();
        res.setEntity(dto.getName());

        // The per-department name check applies only to new datasets, since adding a version keeps
        // the existing name.
        if (dto.getId() == null) {
            Integer count = datasetRepository.countByDepartmentIdAndName(depId, dto.getName());
            if (count > 0) {
                res.setMessage(messageUtil.getMessage("msg.dep.resource.name.exist.error",
                        new String[]{messageUtil.getMessage("msg.type.dataset")}));
                res.setCode(Constants.SC_MSG);
                return res;
            }
        }

        // 默认使用minio对象存储
        Storage storage = null;
        String path = null;
        // storagePath has the form "storageId:path"; only the text between the first and second
        // colon is used as the path, and a missing or deleted storage ends the request with a
        // message.
        if (!StringUtils.isEmpty(dto.getStoragePath())) {
            String[] split = dto.getStoragePath().split(":");
            storage = storageRepository.findByIdAndDeleted(Long.parseLong(split[0]), 0);
            if (storage == null) {
                res.setMessage(messageUtil.getMessage("msg.storage.not.exist"));
                res.setCode(Constants.SC_MSG);
                return res;
            }
            path = split[1].replace("/ai/" + storage.getMountPath(), "");
            // The "/ai/" + mountPath prefix is stripped and a leading slash removed, e.g.
            // mountPath "mnt" and "5:/ai/mnt/data/x" give "data/x"; a result of length 0 or 1,
            // such as "" or "/", becomes "*".
            path = path.length() <= 1 ? "*" : path.startsWith("/") ? path.substring(1) : path;
        }

        final Long domainId = ShiroUtils.getDomain();
        Domain domain = domainRepository.findOne(domainId);

        OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(depId);
        final Long userId = ShiroUtils.getUserId();
        User user = userRepository.findOne(userId);

        Dataset dataset;
        if (null == dto.getId()) {
            dataset = new Dataset();
            dataset.setDeleted(0);
            dataset.setName(dto.getName());
            dataset.setRemark(dto.getRemark());
            dataset.setDepartment(dep);
            dataset.setDomain(domain);
            dataset.setUser(user);
            // The sequence comes from the request, so it must match the one minioPath returned or
            // the stored obsPath will not point at the uploaded objects.
            dataset.setSequence(dto.getSeq());
            // The dataset row is saved first so the new version can reference it.
            datasetRepository.save(dataset);
        } else { // 版本增量
            dataset = datasetRepository.findOne(dto.getId());
        }

        DatasetVersion dv = new DatasetVersion();
        // Same-named request properties are copied onto the version; the id is then cleared
        // because the request id is the dataset's id, and keeping it would make the save target an
        // existing version row.
        BeanUtils.copyProperties(dto, dv);
        dv.setId(null);
        // Status 0 marks the upload as unfinished until scheduler finds no incomplete uploads and
        // sets it to 1.
        dv.setStatus(0);
        dv.setDeleted(0);
        // The random guid is what the download URL encodes, so links are not built from the
        // numeric id.
        dv.setGuid(UUID.randomUUID().toString());
        dv.setDataset(dataset);
        dv.setObsPath(user.getUsername() + "/" + dataset.getSequence() + "/" + dv.getVersion() + "/");
        // Flushing issues the insert now, so the version row and its id exist before it becomes
        // current and before the after-commit import reads dv.getId().
        datasetVersionRepository.saveAndFlush(dv);

        // The dataset is a managed entity here, so the new current version is written at commit
        // without another save.
        dataset.setCurrent(dv);

        MinioClient client = FactoryCollection.minioClient(domainId);
        if (!client.bucketExists("ai-dataset")) { // bucket不存在则创建
            client.makeBucket("ai-dataset");
        }

        if (null != storage) { // 导入
            final Storage finalStorage = storage;
            final String finalPath = path;
            // The import is registered to run only after a successful commit, so it sees the
            // committed version row and never runs for a rolled-back create.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                public void afterCommit() {
                    datasetService.importData(dv.getId(), finalStorage, finalPath, domainId);
                }
            });
        }
        res.setGuid(dataset.getSequence() + dv.getVersion());
        return res;
    }

    /**
     * Pages through the department's datasets; a member whose DepUsers type is 3, or who has no
     * DepUsers row and so counts as level 3, sees only datasets they created.
     */
    @ApiOperation(value = "数据集列表", notes = "v3.5新增")
    @Transactional
    @PostMapping("api/dataset/list")
    public ListResultResponse<DatasetModel> list(@org.springframework.web.bind.annotation.RequestBody DatasetSortPageRequest dto) throws Exception {

        ListResultResponse<DatasetModel> res = new ListResultResponse<>();

        final Long userId = ShiroUtils.getUserId();
        final Long depId = ShiroUtils.getDepartmentId();
        DepUsers depUsers = depUsersRepository.findTopByUserIdAndDepartmentId(userId, depId);
        int level = depUsers == null ? 3 : depUsers.getType().intValue();

        Specification<Dataset> spec = new Specification<Dataset>() {
            @Override
            public Predicate toPredicate(Root<Dataset> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                final List<Predicate> predicates = new ArrayList<>();

                if (level == 3) { // 级别3只查询自己创建的数据集
                    predicates.add(cb.equal(root.get("user").get("id"), userId));
                } //企业or部门管理员一样
                predicates.add(cb.equal(root.get("department").get("id"), depId));

                // Name, status, creator and free-text filters are each optional and are ANDed with
                // the department (and owner) conditions.
                if (!StringUtils.isEmpty(dto.getName())) {
                    predicates.add(cb.like(root.get("name"), "%" + dto.getName() + "%"));
                }
                if (dto.getStatus() != null) { // 状态
                    predicates.add(cb.equal(root.get("current").get("status"), dto.getStatus()));
                }
                if (dto.getUserId() != null) { //创建者
                    predicates.add(cb.equal(root.get("user").get("id"), dto.getUserId()));
                }
                // The free-text search matches a substring of the dataset name, its sequence or
                // the creator's username, any of which is enough.
                if (!StringUtils.isEmpty(dto.getSearch())) { // 数据集名称/uid/创建用户名
                    predicates.add(cb.or(
                            cb.like(root.get("name"), "%" + dto.getSearch() + "%"),
                            cb.like(root.get("sequence"), "%" + dto.getSearch() + "%"),
                            cb.like(root.get("user").get("username"), "%" + dto.getSearch() + "%")
                    ));
                }

                return cb.and(predicates.toArray(new Predicate[0]));
            }
        };

        Pageable pageable;
        // Request pages are 1-based and converted to Spring's 0-based index; timeSort 0 sorts by
        // createdAt newest first, any other non-null value oldest first, and no timeSort sorts by
        // id descending.
        if (dto.getTimeSort() != null) {
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(),
                    dto.getTimeSort() == 0 ? Sort.Direction.DESC : Sort.Direction.ASC, "createdAt");
        } else { // 默认按id倒序
            pageable = PageRequest.of(dto.getPage() - 1, dto.getSize(), Sort.Direction.DESC, "id");
        }

        Page<Dataset> page = datasetRepository.findAll(spec, pageable);

        res.setPages(page.getTotalPages());
        res.setSize(page.getTotalElements());
        // When nothing matches, the list is left unset and only the page and total counts are
        // filled.
        if (page.getTotalElements() > 0) {
            List<Dataset> datasets = page.getContent();
            List<DatasetModel> models = new ArrayList<>(datasets.size());
            for (Dataset dataset : datasets) {
                DatasetModel model = new DatasetModel();
                // The current version is copied first and the dataset second, so properties both
                // have, such as id, end up with the dataset's values.
                BeanUtils.copyProperties(dataset.getCurrent(), model);
                BeanUtils.copyProperties(dataset, model);
                model.setUsername(dataset.getUser().getUsername());
                model.setFullName(dataset.getUser().getName());
                models.add(model);
            }
            res.setList(models);
        }
        return res;
    }

    /**
     * Renames a dataset in the caller's department; the change is written at commit because the
     * entity is managed.
     */
    @LogAnnotation(type = 8, msgExpression = "msg.dataset.rename")
    @ApiOperation(value = "数据集重命名", notes = "v3.5新增")
    @Transactional
    @PostMapping("api/dataset/rename")
    public ResultResponse rename(@org.springframework.web.bind.annotation.RequestBody IdNameRequest dto) {
        ResultResponse res = new ResultResponse();

        final Long depId = ShiroUtils.getDepartmentId();
        // The name check runs before the lookup and counts every dataset in the department, so
        // renaming a dataset to its own current name is refused as a duplicate.
        Integer count = datasetRepository.countByDepartmentIdAndName(depId, dto.getName());
        if (count > 0) {
            res.setMessage(messageUtil.getMessage("msg.dep.resource.name.exist.error",
                    new String[]{messageUtil.getMessage("msg.type.dataset")}));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        Dataset dataset = datasetRepository.findOne(dto.getId());
        if (dataset == null || !depId.equals(dataset.getDepartment().getId())) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        dataset.setName(dto.getName());
        res.setEntity(dataset.getName());
        res.setGuid(dataset.getSequence());
        return res;
    }

    /**
     * Removes datasets and all their versions: objects under each version's obsPath are deleted
     * from MinIO and rows are marked deleted=1, while datasets from other departments are skipped
     * without an error.
     */
    @LogAnnotation(type = 8, msgExpression = "msg.datasets.remove")
    @ApiOperation(value = "批量删除数据集", notes = "v3.5新增")
    @Transactional
    @PostMapping("api/datasets/remove")
    public ResultResponse remove(@org.springframework.web.bind.annotation.RequestBody IdsRequest dto, HttpServletRequest request) throws Exception {

        ResultResponse res = new ResultResponse();

        List<Dataset> datasets = datasetRepository.findByIdIn(dto.getIds());
        if (!CollectionUtils.isEmpty(datasets)) {
            StringBuilder sb = new StringBuilder();

            Long domain = ShiroUtils.getDomain();
            final Long depId = ShiroUtils.getDepartmentId();
            for (Dataset dataset : datasets) {
                if (!depId.equals(dataset.getDepartment().getId())) {
                    continue;
                }
                // The audit text is built per dataset as name(seq)[V001,V002], with the dataset
                // entries placed one after another, e.g. "a(x1)[V001]b(y2)[V001,V002]".
                sb.append(dataset.getName())
                        .append("(")
                        .append(dataset.getSequence())
                        .append(")[");
                List<DatasetVersion> versions = dataset.getVersions();
                if (!CollectionUtils.isEmpty(versions)) {
                    int i = 1;
                    int t = versions.size();
                    for (DatasetVersion version : versions) {
                        FactoryCollection.minioRemoveObjects(domain,
                                "ai-dataset",
                                version.getObsPath(),
                                "dataset" + version.getId() + version.getVersion());
                        version.setDeleted(1);

                        sb.append(version.getVersion());
                        // The comma goes between labels only: with t=2 it is added after the first
                        // label (i=1) and not after the second (i=2).
                        if (i < t) { // 最后不用加,
                            sb.append(",");
                        }
                        i++;
                    }
                }
                sb.append("]");
                dataset.setDeleted(1);
            }
            res.setEntity(sb.toString());
        }

        return res;
    }

    /**
     * Removes the given versions of a dataset, and moves the dataset's current version to the
     * newest remaining one or marks the whole dataset deleted when none remain.
     */
    @LogAnnotation(type = 8, msgExpression = "msg.dataset.version.remove")
    @ApiOperation(value = "删除数据集版本", notes = "v3.5新增")
    @Transactional
    @PostMapping("api/dataset/version/remove")
    public ResultResponse removeVersion(@org.springframework.web.bind.annotation.RequestBody IdsRequest dto) {
        ResultResponse res = new ResultResponse();
        List<DatasetVersion> versions = datasetVersionRepository.findByIdIn(dto.getIds());
        if (!CollectionUtils.isEmpty(versions)) {
            StringBuilder sb = new StringBuilder();

            Long domain = ShiroUtils.getDomain();
            final Long depId = ShiroUtils.getDepartmentId();
            // Every version is checked against the caller's department before anything is deleted,
            // so a single foreign version stops the request with no objects removed.
            for (DatasetVersion version : versions) {
                if (!depId.equals(version.getDataset().getDepartment().getId())) {
                    res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
                    res.setCode(Constants.SC_MSG);
                    return res;
                }
            }
            Dataset dataset = null;
            for (DatasetVersion version : versions) {
                dataset = version.getDataset();
                // The header name(seq)[ is written once, from the first version's dataset, and the
                // guid takes that dataset's sequence.
                if (sb.length() == 0) {
                    res.setGuid(dataset.getSequence());
                    sb.append(dataset.getName())
                            .append("(")
                            .append(dataset.getSequence())
                            .append(")[");
                }

                FactoryCollection.minioRemoveObjects(domain, "ai-dataset",
                        version.getObsPath(),
                        "dataset" + version.getId() + version.getVersion());
                version.setDeleted(1);
                // Each label is followed by a comma, and the last comma is then replaced by "]",
                // e.g. "d(s)[V001,V002," becomes "d(s)[V001,V002]".
                sb.append(version.getVersion()).append(",");
            }

            // 最后去掉,加]
            res.setEntity(sb.substring(0, sb.length() - 1) + "]");

            // dataset holds the last version's dataset after the loop, and that dataset is the one
            // whose current version is reset.
            if (null != dataset) {
                DatasetVersion version = datasetVersionRepository
                        .findTopByDatasetAndDeletedAndIdNotInOrderByIdDesc(dataset, 0, dto.getIds());
                if (null != version) {
                    dataset.setCurrent(version);
                } else { // 删除整个数据集
                    dataset.setDeleted(1);
                }
            }
        }
        return res;
    }

    /**
     * Changes a dataset's remark after checking that it belongs to the caller's department; the
     * entity is managed, so the change is written at commit.
     */
    @LogAnnotation(type = 8, msgExpression = "msg.update.remark")
    @ApiOperation(value = "修改数据集备注", notes = "v3.5新增")
    @Transactional
    @PostMapping("api/dataset/remark")
    public ResultResponse remark(@org.springframework.web.bind.annotation.RequestBody RemarkUpdateRequest dto) {
        ResultResponse res = new ResultResponse();

        Dataset dataset = datasetRepository.findOne(dto.getId());
        if (dataset == null || !ShiroUtils.getDepartmentId().equals(dataset.getDepartment().getId())) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        dataset.setRemark(dto.getRemark());
        res.setEntity(dataset.getName());
        res.setGuid(dataset.getSequence());
        return res;
    }

    /**
     * Returns a dataset's details with one entry per version, each with its import type, its total
     * object size read live from MinIO and a download URL; datasets from other departments are
     * refused.
     */
    @ApiOperation(value = "获取数据集版本列表", notes = "v3.5新增")
    @Transactional(readOnly = true)
    @GetMapping("api/dataset/{id}/versions")
    public DatasetVersionsResponse versions(@ApiParam("数据集id")
                                            @PathVariable("id") Long id, HttpServletRequest request) throws Exception {
        DatasetVersionsResponse res = new DatasetVersionsResponse();

        Dataset dataset = datasetRepository.findOne(id);
        if (dataset == null || !ShiroUtils.getDepartmentId().equals(dataset.getDepartment().getId())) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthorized"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        // Same-named dataset properties are copied first, and the current version's label, status
        // and type plus the creator's names are set on top.
        BeanUtils.copyProperties(dataset, res);

        DatasetVersion current = dataset.getCurrent();
        res.setCurrent(current.getVersion());
        res.setStatus(current.getStatus());
        res.setType(current.getType());
        res.setUsername(dataset.getUser().getUsername());
        res.setFullName(dataset.getUser().getName());

        List<DatasetVersion> versions = dataset.getVersions();
        List<DatasetVersionModel> models = new ArrayList<>(versions.size());
        res.setVersions(models);

        Long domain = ShiroUtils.getDomain();
        MinioClient client = FactoryCollection.minioClient(domain);
        for (DatasetVersion version : versions) {
            DatasetVersionModel model = new DatasetVersionModel();
            BeanUtils.copyProperties(version, model);
            // A version with a storage path was imported from server storage (importType 0); one
            // without was uploaded from the client (importType 1).
            if (!StringUtils.isEmpty(version.getStoragePath())) { // 服务器
                model.setImportType(0);
            } else { // 本地
                model.setImportType(1);
            }

            // Size is the sum of objectSize over the non-directory objects listed under the
            // version's obsPath, so each call makes one MinIO listing per version, and a failing
            // entry makes result.get() throw out of the request.
            Iterable<Result<Item>> results = client.listObjects("ai-dataset", version.getObsPath());
            long size = 0;
            for (Result<Item> result : results) {
                Item item = result.get();
                if (!item.isDir()) { // 不计算文件夹大小
                    size += item.objectSize();
                }
            }

            // The uid parameter is the Base64 of the version guid, which download decodes back to
            // find the version.
            model.setUrl("api/anon/dataset/download?uid=" + EncodeUtil.encodeBase64(version.getGuid().getBytes()));
            model.setSize(SizeConverter.BTrim.convert(size));
            models.add(model);
        }
        return res;
    }

    /**
     * Streams a version's objects from the domain's ai-dataset bucket under its obsPath, found by
     * the Base64 uid; a missing or empty uid returns SC_ERROR with a message instead.
     */
    @ApiOperation("数据集下载")
    @Transactional(readOnly = true)
    @GetMapping({"/api/anon/dataset/download"})
    public ResultResponse download(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResultResponse res = new ResultResponse();
        String uid = request.getParameter("uid");
        if (StringUtils.isEmpty(uid)) {
            res.setCode(Constants.SC_ERROR);
            res.setMessage("uid is missing");
            return res;
        }

        DatasetVersion version = datasetVersionRepository.findByGuid(new String(EncodeUtil.decodeBase64(uid)));
        FactoryCollection.download(response, ShiroUtils.getDomain(), "ai-dataset", version.getObsPath());
        return res;
    }

    /**
     * Sets status 1 on each scheduled version whose upload prefix has no incomplete multipart
     * uploads left; versions that still have some stay at status 0 for a later run.
     */
    @Transactional
    public void scheduler() {
        List<DatasetVersion> versions = datasetVersionRepository.findSchedule();
        if (!CollectionUtils.isEmpty(versions)) {
            Long domainId = null;
            MinioClient client = null;
            for (DatasetVersion version : versions) {
                Dataset dataset = version.getDataset();
                try {
                    // The MinIO client is rebuilt only when the domain differs from the previous
                    // version's, so consecutive versions of one domain share a client.
                    if (null == client || !dataset.getDomain().getId().equals(domainId)) {
                        domainId = dataset.getDomain().getId();
                        client = FactoryCollection.minioClient(domainId);
                    }

                    // The prefix is username/sequence/version with no trailing slash, and the
                    // listing is recursive so uploads in nested folders are counted too.
                    Iterable<Result<Upload>> results = client.listIncompleteUploads(
                            "ai-dataset",
                            dataset.getUser().getUsername() + "/" + dataset.getSequence() + "/" + version.getVersion(),
                            true);
                    // Any remaining incomplete upload means files are still arriving, so this
                    // version is skipped and checked again on the next run.
                    if (results.iterator().hasNext()) {
                        continue;
                    }
                    // 没有未完成的上传
                    version.setStatus(1);
                } catch (Exception e) {
                    // Errors are logged per version and the loop goes on, so one failing domain or
                    // version does not block the others.
                    LOGGER.info("scheduler:" + e.getMessage());
                }
            }
        }
    }


}
