/*
 * Serves the REST endpoints for projects: paged and filtered project lists, one project's details,
 * its datasets and notebook versions, a cell-by-cell comparison of two notebook versions, notebook
 * download, and publishing, editing, stopping and soft-deleting projects. Each handler loads
 * MLabProject and related entities through Spring Data repositories inside a transaction and
 * changes them in place, so the changes are written on commit without explicit save calls. Changes
 * reach the cluster through a per-domain K8sFactory from FactoryCollection: edits rewrite the
 * volumes of the project's deployment, stops scale it to zero and deletes remove its namespace.
 * Mutating handlers store the operation and before/after snapshots in request attributes. Failures
 * become response codes (0 success, 1 error, 3 bad id or missing entity) or are rethrown so the
 * transaction rolls back.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.MLabNotebookRepository;
import com.lannetra.server.dao.MLabProjectRepository;
import com.lannetra.server.dao.MLabProjectStorageRepository;
import com.lannetra.server.dao.MLabTextRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.ReferDurationRepository;
import com.lannetra.server.dao.StorageRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.MLabNotebook;
import com.lannetra.server.entity.MLabProject;
import com.lannetra.server.entity.MLabProjectStorage;
import com.lannetra.server.entity.MLabText;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceExpansion;
import com.lannetra.server.entity.ResourceStorage;
import com.lannetra.server.entity.Storage;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.factory.K8sFactory;
import com.lannetra.server.factory.StorageServiceFactory;
import com.lannetra.server.model.request.CompareNotebookRequest;
import com.lannetra.server.model.request.EditProjectRequest;
import com.lannetra.server.model.response.BatchDeleteResultResponse;
import com.lannetra.server.model.response.CompareNotebookResponse;
import com.lannetra.server.model.response.GetNotebookResponse;
import com.lannetra.server.model.response.GetProjectResponse;
import com.lannetra.server.model.response.ListProjectResponse;
import com.lannetra.server.model.response.ListProjectStorageResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.common.HttpClientUtils;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;
import com.lannetra.server.common.SizeConverter;
import com.lannetra.server.common.TimeUtil;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Deployment;
import io.kubernetes.client.openapi.models.V1EmptyDirVolumeSource;
import io.kubernetes.client.openapi.models.V1Endpoints;
import io.kubernetes.client.openapi.models.V1GlusterfsVolumeSource;
import io.kubernetes.client.openapi.models.V1HostPathVolumeSource;
import io.kubernetes.client.openapi.models.V1PersistentVolume;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaim;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaimVolumeSource;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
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
 * Every handler except notebookContent carries a Shiro RequiresPermissions check. Cross-origin
 * calls are accepted from any origin pattern with credentials allowed.
 */
@RestController
@Api(description = "产品管理-项目管理")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class ProjectController {
    private static final Logger logger = Logger.getLogger(ProjectController.class);

    /**
     * Root URL of the project endpoints. The storage, stop and id routes append to it, while the
     * notebook and download routes spell the same prefix out literally.
     */
    public static final String BASE_PATH = "/v1.1/mgr/project";
    /**
     * Mount path inside the container for the owning user's personal storage when editMgrRole
     * rebuilds the resource's storage list.
     */
    private static final String WORK_DIR = "/ai/work";
    /**
     * Name of the Deployment looked up in the namespace named by the resource's guid. editMgrRole
     * replaces it and stopService patches its replica count.
     */
    private static final String DEPLOY_NAME = "deploy-resource";

    /**
     * Base address of the external service whose /page endpoint notebook() queries with a url
     * parameter. The placeholder has no default, so the property must be set for the bean to
     * start.
     */
    @Value("${express.url}")
    private String EXPRESS_URL;
    /**
     * Prefix for dataset mount paths, with an empty default because of the trailing colon. It is
     * joined without a separator, so "/mnt/" gives "/mnt/data/<mountPath>" while the empty default
     * gives a relative "data/<mountPath>".
     */
    @Value("${ai.mount.basedir:}")
    private String mountBase;

    @Autowired
    private MLabProjectRepository projectRepository;
    @Autowired
    private MLabTextRepository mLabTextRepository;
    @Autowired
    private MLabNotebookRepository mLabNotebookRepository;
    @Autowired
    private MLabProjectStorageRepository mLabProjectStorageRepository;
    @Autowired
    private StorageRepository storageRepository;
    @Autowired
    private MaterialsRepository materialsRepository;
    @Autowired
    private ReferDurationRepository referDurationRepository;
    @Autowired
    private MessageUtil messageUtil;

    /**
     * Reports how much of a storage volume is used, as a string that getProject and
     * listProjectStorage parse with Long.valueOf and format with SizeConverter.BTrim.
     */
    @Autowired
    private StorageServiceFactory storageServiceFactory;

    /**
     * Returns one page of non-deleted projects in the caller's domain, filtered by status,
     * free-text search and creation date range, each mapped to a ListProjectResponse with labels,
     * dataset names, owner and organization.
     */
    @RequiresPermissions("user:selectproject")
    @RequestMapping(value = ProjectController.BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "项目列表", notes = "")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "search", value = "搜索项(归属客户,数据集名称)", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(0表示创建时间升序，1表示创建时间降序，不传表示默认id排序)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "status", value = "状态 1运行中；0已停止（已停止包含所有非运行中状态）", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "createdAt", value = "起始时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "updatedAt", value = "结束时间", required = false, dataType = "String"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer"),
    })
    public ResultListResponse<ListProjectResponse> listProject(@RequestParam(required = false) String search,
                                                               @RequestParam(required = false) Integer dateType,
                                                               @RequestParam(required = false) Integer status,
                                                               @RequestParam(required = false) String createdAt,
                                                               @RequestParam(required = false) String updatedAt,
                                                               @RequestParam(required = true, defaultValue = "1") Integer currentPage,
                                                               @RequestParam(required = false, defaultValue = "10") Integer pagesize, HttpServletRequest request) {


        ResultListResponse<ListProjectResponse> res = new ResultListResponse<>();
        try {
            // Default order is newest id first. dateType 0 sorts by createdAt ascending, 1 by
            // createdAt descending, and any other value keeps the id order.
            Sort sort = Sort.by(Sort.Direction.DESC, "id");
            if (null != dateType && 0 == dateType.intValue()) {
                sort = Sort.by(Sort.Direction.ASC, "createdAt");
            } else if (null != dateType && 1 == dateType.intValue()) {
                sort = Sort.by(Sort.Direction.DESC, "createdAt");
            }
            // Pages below 1 are clamped, so currentPage 0 or -3 is served as page 1.
            if (currentPage.intValue() < 1) {
                currentPage = 1;
            }
            // Spring pages are zero-based. currentPage 3 with pagesize 10 becomes page index 2,
            // which holds rows 21 to 30.
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);

            // The predicates are installed with query.where inside the lambda and null is
            // returned. Spring Data only adds a where clause for a non-null return, so the one set
            // here stays in effect.
            Specification<MLabProject> spec = new Specification<MLabProject>() {
                @Override
                public Predicate toPredicate(Root<MLabProject> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    // Soft-deleted projects (deleted = 1) never appear in the list.
                    lstPredicates.add(cb.equal(root.<Boolean>get("deleted"), 0));
                    Domain domain = new Domain();
                    // The domain id comes from the "domain" request attribute. If it is missing or
                    // not numeric the exception is swallowed and -1 is used, so the query then
                    // matches only projects whose domain has id -1.
                    Long domainId = -1L;
                    try {
                        domainId = Long.valueOf(request.getAttribute("domain").toString());
                    } catch (Exception e1) {
                    }
                    domain.setId(domainId);
                    lstPredicates.add(cb.equal(root.<Domain>get("domain"), domain));
                    if (!StringUtils.isEmpty(status + "")) {
                        lstPredicates.add(cb.equal(root.<String>get("status"), status));
                    }
                    // The trimmed search text is matched as a substring against project name,
                    // guid, owner username, owner name and the organization name reached through
                    // department and orgConfig. Any one match is enough: "abc" becomes the pattern
                    // "%abc%" in each of the five likes.
                    if (!StringUtils.isEmpty(search)) {
                        lstPredicates.add(cb.or(
                                cb.like(root.<String>get("name"), "%" + search.trim() + "%"),
                                cb.like(root.<String>get("guid"), "%" + search.trim() + "%"),
                                cb.like(root.<String>get("user").<String>get("username"), "%" + search.trim() + "%"),
                                cb.like(root.<String>get("department").<String>get("orgConfig").<String>get("organization").<String>get("name"), "%" + search.trim() + "%"),
                                cb.like(root.<String>get("user").<String>get("name"), "%" + search.trim() + "%")
                        ));
                    }

                    // The date filter applies only when both bounds are given as yyyy-MM-dd. The
                    // start is widened with TimeUtil.startOfDay and the end with
                    // TimeUtil.endOfDay. An unparsable date only prints a stack trace, and the
                    // list is returned without a date filter.
                    SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
                    if (!StringUtils.isEmpty(createdAt) && !StringUtils.isEmpty(updatedAt)) {
                        try {
                            lstPredicates.add(cb.between(root.<Date>get("createdAt"), TimeUtil.startOfDay(d.parse(createdAt)), TimeUtil.endOfDay(d.parse(updatedAt))));
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                    }
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));

                    return null;
                }
            };
            // The specification and pageable together yield both the page content and the totals
            // used below.
            Page<MLabProject> projects = projectRepository.findAll(spec, pageable);
            for (MLabProject pro : projects.getContent()) {
                ListProjectResponse dto = new ListProjectResponse();
                dto.setId(pro.getId());
                dto.setDepId(pro.getDepartment().getId());
                dto.setName(pro.getName());
                dto.setGuid(pro.getGuid());
                dto.setImage(pro.getImage());
                // Count starts at 0 so that a null notebook collection still gives a number.
                dto.setNotebookCount(0);
                if (pro.getMLabNotebooks() != null)
                    dto.setNotebookCount(pro.getMLabNotebooks().size());
                dto.setType(pro.getType());
                // Only types 0 and 1 get a label, taken here from the modelservice repository
                // message keys. Any other type leaves typeValue unset.
                if (pro.getType() == 0)
                    dto.setTypeValue(messageUtil.getMessage("msg.modelservice.repository.public"));
                else if (pro.getType() == 1)
                    dto.setTypeValue(messageUtil.getMessage("msg.modelservice.repository.private"));
                // Each dataset becomes its own single-entry map of storage id to name, so a
                // project with two datasets yields a list of two one-key maps.
                List<Map<Long, String>> volume = new ArrayList<>();
                for (Storage storage : pro.getStorages()) {
                    Map<Long, String> st = new HashMap<>();
                    st.put(storage.getId(), storage.getName());
                    volume.add(st);
                }
                dto.setVolume(volume);
                dto.setStatus(pro.getStatus());
                // Status 1 is labeled running and 0 stopped. Other status values get no label.
                if (pro.getStatus() == 1)
                    dto.setStatusValue(messageUtil.getMessage("msg.project.running"));
                else if (pro.getStatus() == 0)
                    dto.setStatusValue(messageUtil.getMessage("msg.project.stop"));
                dto.setCreatedAt(pro.getCreatedAt());
                // These lookups assume user, department, orgConfig and organization are all
                // present. A null anywhere throws and fails the whole page with code 1.
                dto.setCreator(pro.getUser().getName());
                dto.setUsername(pro.getUser().getUsername());
                dto.setOrgGuid(pro.getDepartment().getOrgConfig().getOrganization().getGuid());
                dto.setOrgName(pro.getDepartment().getOrgConfig().getOrganization().getName());
                res.getList().add(dto);
            }
            // size carries the total page count, not the page length. For example, 25 matches at
            // pagesize 10 give size 3 and total 25.
            res.setPage(currentPage);
            res.setSize((long) projects.getTotalPages());
            res.setTotal(projects.getTotalElements());
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.project.getlist.error"));
        }
        return res;
    }

    /**
     * Returns one project, looked up by id, with its organization, department, owner, status and
     * type labels, datasets with used size, every notebook version with full text, and its linked
     * resource.
     */
    @RequiresPermissions("user:selectproject")
    @RequestMapping(value = BASE_PATH + "/{id}", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取当前项目信息", notes = "")
    public ResultListResponse<GetProjectResponse> getProject(@PathVariable("id") Long id, HttpServletRequest request) {
        ResultListResponse<GetProjectResponse> res = new ResultListResponse<>();
        // Code starts at 1, so only a fully built response reaches code 0.
        res.setCode(1);
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            // A missing project returns code 3, not an exception.
            MLabProject pro = projectRepository.findOne(id);
            if (pro == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.project.not.exist.error"));
                return res;
            }
            GetProjectResponse dto = new GetProjectResponse();
            dto.setId(pro.getId());
            dto.setProGuid(pro.getGuid());
            dto.setProName(pro.getName());
            // Organization and department details are each optional: an exception in either chain
            // is swallowed and leaves those fields unset, while the rest of the response is still
            // built.
            try {
                dto.setOrgId(pro.getDepartment().getOrgConfig().getOrganization().getId());
                dto.setOrgName(pro.getDepartment().getOrgConfig().getOrganization().getName());
                dto.setOrgGuid(pro.getDepartment().getOrgConfig().getOrganization().getGuid());
            } catch (Exception e) {
            }
            try {
                dto.setDepName(pro.getDepartment().getName());
                dto.setDepGuid(pro.getDepartment().getGuid());
                dto.setDepId(pro.getDepartment().getId());
            } catch (Exception e) {
            }
            dto.setCreator(pro.getUser().getName());
            dto.setUsername(pro.getUser().getUsername());
            dto.setUserId(pro.getUser().getId());
            dto.setImage(pro.getImage());
            dto.setStatus(pro.getStatus());
            if (pro.getStatus() == 1)
                dto.setStatusValue(messageUtil.getMessage("msg.project.running"));
            else if (pro.getStatus() == 0)
                dto.setStatusValue(messageUtil.getMessage("msg.project.stop"));
            dto.setType(pro.getType());
            if (pro.getType() == 0)
                dto.setTypeValue(messageUtil.getMessage("msg.project.public"));
            else if (pro.getType() == 1)
                dto.setTypeValue(messageUtil.getMessage("msg.project.private"));
            dto.setCreatedAt(pro.getCreatedAt());
            dto.setRemark(pro.getRemark());
            List<Map<String, Object>> volume = new ArrayList<>();
            // Datasets come from the project-storage link entities, so each entry's createdAt is
            // when the storage was attached rather than when the storage was made.
            for (MLabProjectStorage storage : pro.getMLabProjectStorage()) {
                Map<String, Object> st = new HashMap<>();
                st.put("name", storage.getStorage().getName());
                // The cluster client is chosen by the domain of the project that owns the link.
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(storage.getMLabProject().getDomain().getId());
                try {
                    String volumeUsed = storageServiceFactory.getVolumeUsed(storage.getStorage(), k8sFactory);
                    // If the usage lookup or its numeric parse fails, the error is logged and the
                    // size falls back to "0KB" rather than failing the request.
                    st.put("size", SizeConverter.BTrim.convert(Long.valueOf(volumeUsed)));
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    st.put("size", "0KB");
                }
                st.put("createdAt", storage.getCreatedAt());
                volume.add(st);
            }
            dto.setVolume(volume);
            List<Map<String, Object>> notebookList = new ArrayList<>();
            // Every version's full notebook text is included. A version without an MLabText throws
            // and fails the whole request with code 1.
            for (MLabNotebook notebook : pro.getMLabNotebooks()) {
                Map<String, Object> nbook = new HashMap<>();
                nbook.put("version", notebook.getNVersion());
                nbook.put("createdAt", notebook.getCreatedAt());
                nbook.put("content", notebook.getMLabText().getTextContent());
                nbook.put("id", notebook.getId());
                notebookList.add(nbook);
            }
            dto.setNotebook(notebookList);
            // A project without a resource simply omits the resource fields.
            if (pro.getResource() != null) {
                Resource resource = pro.getResource();
                dto.setResourceGuid(resource.getGuid());
                dto.setResourceName(resource.getName());
                dto.setResourceId(resource.getId());
            }
            res.getList().add(dto);
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.project.get.error"));

        }
        return res;
    }

    /**
     * Returns one page of the datasets attached to a given project, newest link first, each with
     * the storage's id, name, attach time and formatted used size.
     */
    @RequiresPermissions("user:selectproject")
    @RequestMapping(value = ProjectController.BASE_PATH + "/storage", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "项目详情数据集列表", notes = "")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "id", value = "项目id", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer"),
    })
    public ResultListResponse<ListProjectStorageResponse> listProjectStorage(@RequestParam(required = true) Long id,
                                                                             @RequestParam(required = true, defaultValue = "1") Integer currentPage,
                                                                             @RequestParam(required = false, defaultValue = "10") Integer pagesize, HttpServletRequest request) {


        ResultListResponse<ListProjectStorageResponse> res = new ResultListResponse<>();
        try {
            Sort sort = Sort.by(Sort.Direction.DESC, "id");
            // The page is clamped and converted to a zero-based index the same way as in
            // listProject.
            if (currentPage.intValue() < 1) {
                currentPage = 1;
            }
            Pageable pageable = PageRequest.of(currentPage - 1, pagesize, sort);

            Specification<MLabProjectStorage> spec = new Specification<MLabProjectStorage>() {
                @Override
                public Predicate toPredicate(Root<MLabProjectStorage> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();
                    // The only filter is the owning project's id. Neither the project's nor the
                    // storage's deleted flag is checked here.
                    lstPredicates.add(cb.equal(root.<MLabProject>get("mLabProject").<Long>get("id"), id));

                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));

                    return null;
                }
            };
            Page<MLabProjectStorage> projectStorage = mLabProjectStorageRepository.findAll(spec, pageable);
            for (MLabProjectStorage st : projectStorage.getContent()) {
                ListProjectStorageResponse dto = new ListProjectStorageResponse();
                dto.setId(st.getStorage().getId());
                dto.setName(st.getStorage().getName());
                dto.setCreatedAt(st.getCreatedAt());
                // Usage is looked up on the cluster of the project's domain. Any failure is
                // swallowed without logging and reported as "0KB".
                K8sFactory k8sFactory = FactoryCollection.k8sFactory(st.getMLabProject().getDomain().getId());
                try {
                    String volumeUsed = storageServiceFactory.getVolumeUsed(st.getStorage(), k8sFactory);
                    dto.setSize(SizeConverter.BTrim.convert(Long.valueOf(volumeUsed)));
                } catch (Exception e) {
                    dto.setSize("0KB");
                }
                res.getList().add(dto);
            }
            res.setPage(currentPage);
            // As in listProject, size holds the total number of pages.
            res.setSize((long) projectStorage.getTotalPages());
            res.setTotal(projectStorage.getTotalElements());
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.project.storage.getlist.error"));
        }
        return res;
    }

    /**
     * Fetches a notebook version's content indirectly: the external service is given the address
     * of this server's /oapi/notebook/{id} endpoint and its reply is returned as the notebook
     * field.
     */
    @RequiresPermissions("user:selectproject")
    @ApiOperation("获取notebook内容")
    @Transactional
    @RequestMapping(value = "/v1.1/mgr/project/notebook/{id}", method = RequestMethod.GET)
    public GetNotebookResponse notebook(@ApiParam("版本id") @PathVariable("id") Long id, HttpServletRequest request) {
        GetNotebookResponse res = new GetNotebookResponse();
        String url = EXPRESS_URL + "/page";
        // The server's own scheme, host and port are recovered by cutting the request URI out of
        // the full request URL. A request to <prefix>/v1.1/mgr/project/notebook/7 yields
        // "url=<prefix>/oapi/notebook/7".
        String inputParam = "url=" + request.getRequestURL().toString().replace(request.getRequestURI(), "") + "/oapi/notebook/" + id;
        System.out.println(inputParam);
        try {
            // HttpClientUtils.getByHttp sends the inputParam string to the /page address, and its
            // body is stored as is.
            String notebook = HttpClientUtils.getByHttp(url, inputParam);
            res.setNotebook(notebook);
            res.setCode(0);
        } catch (Exception e) {
            // On failure the error is only logged. Code is never set to 0 and no message is added.
            logger.error("get notebook " + e.getMessage());
        }
        return res;
    }

    /**
     * Returns the raw text of one notebook version. This is the address that notebook() hands to
     * the external service, and it has no permission annotation.
     */
    @ApiOperation("获取notebook内容")
    @Transactional
    @RequestMapping(value = "/oapi/notebook/{id}", method = RequestMethod.GET)
    public GetNotebookResponse notebookContent(@ApiParam("版本id") @PathVariable("id") Long id, HttpServletRequest request) {
        GetNotebookResponse res = new GetNotebookResponse();
        try {
            // An unknown id makes findOne return null, and the resulting exception is caught and
            // logged, leaving text and code unset.
            MLabNotebook notebook = mLabNotebookRepository.findOne(id);
            res.setText(notebook.getMLabText().getTextContent());
            res.setCode(0);
        } catch (Exception e) {
            logger.error("get notebook " + e.getMessage());
        }
        return res;
    }

    /**
     * Compares two notebook versions cell by cell and returns rows of cell_type, old source and
     * new source, plus both version numbers. Rows have old "" for added cells, new "" for removed
     * cells and old null for unchanged cells.
     */
    @RequiresPermissions("user:selectproject")
    @ApiOperation("版本对比")
    @Transactional
    @RequestMapping(value = "/v1.1/mgr/project/notebook/compare", method = RequestMethod.POST)
    public CompareNotebookResponse notebookCompare(@RequestBody CompareNotebookRequest req,
                                                   HttpServletRequest request) {

        CompareNotebookResponse res = new CompareNotebookResponse();
        res.setCode(1);
        try {
            MLabNotebook oldjupyter = mLabNotebookRepository.findOne(req.getOldNotebookId());
            // Each id is checked separately, and either one missing gives code 3 with the same
            // message.
            if (null == oldjupyter) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.project.notebook.not.exist.error"));
                return res;
            }
            MLabNotebook newjupyter = mLabNotebookRepository.findOne(req.getNewNotebookId());
            if (null == newjupyter) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.project.notebook.not.exist.error"));
                return res;
            }
            // The two are swapped by reloading, so that "old" is always the version with the lower
            // id. Requesting (9, 4) is compared as 4 to 9.
            if (oldjupyter.getId() > newjupyter.getId()) {
                oldjupyter = mLabNotebookRepository.findOne(req.getNewNotebookId());
                newjupyter = mLabNotebookRepository.findOne(req.getOldNotebookId());
            }

            List<Map<String, String>> list = new ArrayList<>();
            // Both texts are parsed as notebook JSON and only their "cells" arrays are used.
            // Malformed JSON or a missing cells key throws and leaves code 1.
            JSONArray oldjson = JSONObject.fromObject(oldjupyter.getMLabText().getTextContent()).getJSONArray("cells");
            JSONArray newjson = JSONObject.fromObject(newjupyter.getMLabText().getTextContent()).getJSONArray("cells");

            // Cells are matched by the first 32 characters of their id with dashes removed
            Iterator olditer = oldjson.iterator();
            Iterator newiter = newjson.iterator();
            int i = 0;
            // Trace for old cells A,B,C and new cells A,C,D. New A matches old A. Before C is
            // matched, old B is found absent from the new list and emitted as removed. Then C
            // matches and D finds no old cell. The result is A, B removed, C, D added.
            while (newiter.hasNext()) {
                JSONObject cell = JSONObject.fromObject(newiter.next());
                // Each row starts as an added cell (old ""). A later match replaces old with the
                // matched source.
                Map<String, String> tmp = new HashMap<>(2);
                tmp.put("cell_type", cell.getString("cell_type"));
                tmp.put("old", "");
                tmp.put("new", cell.getString("source"));
                // The old list is scanned from the start for every new cell. Matched and removed
                // cells have already been taken out, so each old cell is paired at most once.
                olditer = oldjson.iterator();
                while (olditer.hasNext()) {
                    JSONObject oldcell = JSONObject.fromObject(olditer.next());
                    // If either id has fewer than 32 characters after dashes are removed,
                    // substring throws, and the whole comparison ends in the catch with code 1.
                    if (cell.getString("id") != null && oldcell.getString("id") != null && cell.getString("id").replaceAll("-", "").substring(0, 32).equals(oldcell.getString("id").replaceAll("-", "").substring(0, 32))) {
                        tmp.put("old", oldcell.getString("source"));
                        // Removing the matched old cell keeps it out of later scans and out of the
                        // leftover pass at the end.
                        olditer.remove();
                        i = 1;
                        break;
                    }
                    // After any match, i stays 1 across later new cells. Each non-matching old
                    // cell met while i is 1 is looked up in the full new list. If it is absent, it
                    // is emitted as a removed row ahead of the current new cell. If it is found, i
                    // is reset to 0, which turns this check off until the next match.
                    if (i > 0) {
                        Iterator newiter1 = newjson.iterator();
                        while (newiter1.hasNext()) {
                            JSONObject newcell1 = JSONObject.fromObject(newiter1.next());
                            if (oldcell.getString("id").replace("-", "").substring(0, 32).equals(newcell1.getString("id").replace("-", "").substring(0, 32))) {
                                i = 0;
                                break;
                            }
                        }
                        if (i > 0) {
                            Map<String, String> tmp1 = new HashMap<>(2);
                            tmp1.put("cell_type", oldcell.getString("cell_type"));
                            tmp1.put("old", oldcell.getString("source"));
                            tmp1.put("new", "");
                            list.add(tmp1);
                            olditer.remove();
                        }
                    }
                }
                // Identical sources are marked by setting old to null. A new cell with empty
                // source and no match also ends up with old null, because its old "" equals its
                // new "".
                if (tmp.get("old").equals(tmp.get("new"))) {
                    tmp.put("old", null);
                }
                list.add(tmp);
            }
            // Old cells still left were never matched, so they are appended as removed rows after
            // every new cell.
            olditer = oldjson.iterator();
            while (olditer.hasNext()) {
                JSONObject oldcell = JSONObject.fromObject(olditer.next());
                Map<String, String> tmp1 = new HashMap<>(2);
                tmp1.put("cell_type", oldcell.getString("cell_type"));
                tmp1.put("old", oldcell.getString("source"));
                tmp1.put("new", "");
                list.add(tmp1);
            }
            res.setList(list);
            // The version numbers follow the swap above, so oldVersion belongs to the lower id.
            res.setOldVersion(oldjupyter.getNVersion());
            res.setNewVersion(newjupyter.getNVersion());
            res.setCode(0);
        } catch (Exception e) {
            logger.error("get notebook " + e.getMessage());
        }
        return res;
    }

    /**
     * Streams a project's notebook text as a Notebook.ipynb attachment. When the project has no
     * text or its text is empty, the record with id 1 is sent instead. Errors are rethrown as a
     * localized message.
     */
    @RequiresPermissions("user:selectproject")
    @ApiOperation("下载notebook（默认内容）")
    @Transactional
    @RequestMapping(value = "/v1.1/mgr/project/download/{id}", method = RequestMethod.GET)
    public void downloadNotebookDefault(@ApiParam("项目id") @PathVariable("id") Long id, HttpServletRequest request,
                                        HttpServletResponse response) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        OutputStream outputStream = null;
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                throw new Exception(messageUtil.getMessage("msg.resource.id.error"));
            }
            MLabProject pro = projectRepository.findOne(id);
            if (pro == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.project.not.exist.error"));
                throw new Exception(messageUtil.getMessage("msg.project.not.exist.error"));
            }
            // The fallback record is fixed at id 1. If it is also absent, the write below throws
            // and the download fails.
            MLabText text = pro.getMLabText();
            if (text == null || StringUtils.isEmpty(text.getTextContent())) {
                text = mLabTextRepository.findOne(1L);
            }

            // The ASCII filename is unchanged by URL encoding. Encoding only matters if the name
            // is ever changed to contain other characters.
            String fileName = URLEncoder.encode("Notebook.ipynb", "UTF-8");
            response.setContentType("text/plain");
            response.setHeader("Content-disposition", "attachment;filename=" + fileName);
            outputStream = response.getOutputStream();
            // The text is written as UTF-8 bytes under a text/plain content type.
            outputStream.write(text.getTextContent().getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.project.notebook.download"));
            throw new Exception(messageUtil.getMessage("msg.project.notebook.download"));
        } finally {
            // The stream is closed again here so that it is released on the error path as well.
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Makes a project public: its type becomes 0 and every attached dataset except the owner's
     * personal storage is flagged exposed. Before and after snapshots are recorded in request
     * attributes.
     */
    @RequiresPermissions("user:publicproject")
    @RequestMapping(value = ProjectController.BASE_PATH + "/{id}", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "公开项目", notes = "")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "id", value = "项目id", required = true, dataType = "Long")
    })
    public ResultResponse startService(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        // The menu, content, param, content_details_before/after and result attributes are only
        // written in this class, for whatever reads the request afterwards.
        request.setAttribute("menu", "user:publicproject");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            MLabProject pro = projectRepository.findOne(id);
            if (null == pro) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.project.not.exist.error"));
                return res;
            }
            // param joins project name and guid with "##". The before snapshot is turned into text
            // now, before any change, with its braces stripped.
            request.setAttribute("content", "msg.operationloginterceptor.2.0.project.public");
            request.setAttribute("param", pro.getName() + "##" + pro.getGuid());
            Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(pro);
            request.setAttribute("content_details_before", mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            // Type 0 is the value that getProject labels as public.
            pro.setType(0);

            for (Storage storage : pro.getStorages()) {
                // A storage whose name equals its owner's guid with dashes removed is treated as
                // the owner's personal storage and is never exposed. For example, owner guid
                // "ab-12" skips the storage named "ab12".
                if (storage.getName().equals(storage.getUser().getGuid().replace("-", "")))
                    continue;
                storage.setExposed(1);
            }

            Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(pro);
            mapOld.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.harbor.private]]");
            mapNew.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.harbor.public]]");
            // The after snapshot reflects the new type and flags on the same entity.
            request.setAttribute("content_details_after", mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            request.setAttribute("result", "true");
            res.setCode(0);
            // If the username attribute is missing, toString throws before either field is set, so
            // neither updatedAt nor updater changes. An empty username is stored as null.
            try {
                String username = request.getAttribute("username").toString();
                pro.setUpdatedAt(new Date());
                pro.setUpdater(StringUtils.isEmpty(username) ? null : username);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.project.public.fail"));
            // Rethrowing lets the rollbackFor setting undo the type and exposure changes.
            throw new Exception(messageUtil.getMessage("msg.project.public.fail"));
        }
        return res;
    }

    /**
     * Edits a project: renames it together with its resource, replaces its dataset list when the
     * requested ids differ, and in that case rebuilds the resource's mounts and the volumes of its
     * deployment on the cluster. Before/after snapshots are recorded for the operation log.
     */
    @RequiresPermissions("user:editproject")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "编辑项目", notes = "")
    public ResultResponse editMgrRole(@RequestBody EditProjectRequest req, HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        request.setAttribute("menu", "user:editproject");
        try {
            // Concatenation turns a null id into "null", so this check depends on how
            // StringUtils.isEmpty treats that text. A null id otherwise reaches findOne.
            if (StringUtils.isEmpty(req.getId() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.mgrrole.id.error"));
                return res;
            }
            MLabProject pro = projectRepository.findOne(req.getId());
            if (pro == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.project.not.exist.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.project.edit");

            request.setAttribute("param", pro.getName() + "##" + pro.getGuid());

            // BeanUtils.copyProperties gives a shallow copy taken before any change, used only for
            // the before snapshot. Collection fields refer to the same objects as the original's.
            MLabProject proOld = new MLabProject();
            BeanUtils.copyProperties(pro, proOld);

            Resource resource = null;
            // A rename happens only when the project has a resource and the new name is non-empty.
            // The project and resource names are then kept equal.
            if (pro.getResource() != null) {
                resource = pro.getResource();
                if (!StringUtils.isEmpty(req.getName())) {
                    pro.setName(req.getName());
                    if (resource != null) {
                        resource.setName(req.getName());
                        resource.setUpdatedAt(new Date());
                    }
                    pro.setUpdatedAt(new Date());
                }
            }
            // The current dataset ids exclude the owner's personal storage, because the request is
            // compared only against shared datasets.
            List<Storage> projectStorages = pro.getStorages();
            List<Long> projectStorageIds = new ArrayList<>();
            List<String> oldName = new ArrayList<>();
            List<String> newName = new ArrayList<>();
            if (null != projectStorages && projectStorages.size() > 0) {
                for (Storage s : projectStorages) {
                    if (s.getName().equals(s.getUser().getGuid().replace("-", "")))
                        continue;
                    oldName.add(s.getName());
                    projectStorageIds.add(s.getId());
                }
            }
            List<Long> dataIds = req.getDatas();
            Boolean flag = false;
            // flag marks a change in the dataset set. Current [4,7] with request [7,4] gives no
            // change. [4,9] or [4] gives a change. Duplicates can hide one: [4,4] has the same
            // size and every id is present, so it counts as unchanged. A null list throws here and
            // ends with code 1.
            if (projectStorageIds.size() == dataIds.size()) {
                for (Long id : dataIds) {
                    if (!projectStorageIds.contains(id)) {
                        flag = true;
                    }
                }
            } else {
                flag = true;
            }

            // Nothing on the project, resource or cluster changes for datasets unless flag is set.
            if (flag) {
                if (null != dataIds && dataIds.size() > 0) {
                    List<Storage> storages = new ArrayList<>();
                    for (Long id : dataIds) {
                        if (!StringUtils.isEmpty(id + "")) {
                            // Ids with no storage row are skipped, so the new list can be shorter
                            // than the request. The names found feed the after text of the log.
                            Storage st = storageRepository.findOne(id);
                            if (st != null) {
                                storages.add(st);
                                newName.add(st.getName());
                            }
                        }
                    }
                    pro.setStorages(storages);
                    // On a public project (type 0), newly attached shared datasets are exposed the
                    // same way startService does.
                    if (pro.getType() == 0 && null != storages && storages.size() > 0) {
                        for (Storage storage : storages) {
                            if (storage.getName().equals(storage.getUser().getGuid().replace("-", "")))
                                continue;
                            if (storage.getExposed() == 0) {
                                storage.setExposed(1);
                            }
                        }
                    }
                } else {
                    // An empty list detaches every dataset.
                    pro.getStorages().clear();
                }
                // A project without a resource only has its dataset list changed.
                if (null != resource) {
                    K8sFactory k8sFactory = FactoryCollection.k8sFactory(pro.getDomain().getId());
                    AppsV1Api appsV1Api = k8sFactory.appsV1Api;
                    List<ResourceStorage> list = new ArrayList<>();
                    // The personal storage is found by the resource owner's dashless guid among
                    // non-deleted storages and is mounted first, at WORK_DIR. If none exists, no
                    // work directory is mounted.
                    Storage newStorage = storageRepository.findTopByNameAndDeleted(resource.getUser().getGuid().replace("-", ""), 0);
                    if (null != newStorage) {
                        ResourceStorage user_storage = new ResourceStorage();
                        user_storage.setResource(resource);
                        user_storage.setStorage(newStorage);
                        user_storage.setPath(WORK_DIR);
                        list.add(user_storage);
                    }
                    List<Storage> storages = pro.getStorages();
                    if (null != storages && storages.size() > 0) {
                        for (Storage storage : storages) {
                            // A storage named after the resource's guid is left out of the dataset
                            // mounts.
                            if (storage.getName().equals(resource.getGuid()))
                                continue;
                            ResourceStorage r_storage = new ResourceStorage();
                            r_storage.setResource(resource);
                            r_storage.setStorage(storage);
                            // Example: mountBase "/mnt/" and mountPath "ds1" give "/mnt/data/ds1".
                            r_storage.setPath(mountBase + "data/" + storage.getMountPath());
                            list.add(r_storage);
                        }
                    }
                    // The existing collection is emptied before the new list is set, so that the
                    // old links are dropped from the managed collection.
                    if (null != resource.getStorages() && resource.getStorages().size() > 0) {
                        resource.getStorages().clear();
                    }
                    resource.setStorages(list);
                    V1Deployment deployment = null;
                    // If the deployment can't be read, the error is swallowed, and only the
                    // database side of the edit is applied.
                    try {
                        deployment = appsV1Api.readNamespacedDeployment(DEPLOY_NAME, resource.getGuid(), null);
                    } catch (Exception e) {
                    }
                    if (deployment != null) {
                        // The fixed volumes are built first: shared memory as an in-memory
                        // emptyDir, the host's zoneinfo file for local time, and lxcfs proc files.
                        // They are rebuilt on every edit because the volume list is replaced as a
                        // whole below.
                        List<V1Volume> volumes = new ArrayList<>();
                        volumes.add(new V1Volume()
                                .name("shm")
                                .emptyDir(new V1EmptyDirVolumeSource()
                                        .medium("Memory")));
                        volumes.add(new V1Volume()
                                .name("timezone")
                                .hostPath(new V1HostPathVolumeSource()
                                        .path("/usr/share/zoneinfo/Asia/Shanghai")));
                        volumes.add(new V1Volume().name("cpuinfo")
                                .hostPath(new V1HostPathVolumeSource()
                                        .path("/var/lib/lxcfs/proc/cpuinfo")
                                        .type("File")));
                        volumes.add(new V1Volume().name("diskstats")
                                .hostPath(new V1HostPathVolumeSource()
                                        .path("/var/lib/lxcfs/proc/diskstats")
                                        .type("File")));
                        volumes.add(new V1Volume().name("meminfo")
                                .hostPath(new V1HostPathVolumeSource()
                                        .path("/var/lib/lxcfs/proc/meminfo")
                                        .type("File")));
                        volumes.add(new V1Volume().name("stat")
                                .hostPath(new V1HostPathVolumeSource()
                                        .path("/var/lib/lxcfs/proc/stat")
                                        .type("File")));
                        volumes.add(new V1Volume().name("swaps")
                                .hostPath(new V1HostPathVolumeSource()
                                        .path("/var/lib/lxcfs/proc/swaps")
                                        .type("File")));
                        volumes.add(new V1Volume().name("uptime")
                                .hostPath(new V1HostPathVolumeSource()
                                        .path("/var/lib/lxcfs/proc/uptime")
                                        .type("File")));
                        // Each fixed volume has a mount of the same name. The lxcfs files are
                        // mounted read-only over their /proc counterparts, so the container sees
                        // them in place of the host's.
                        List<V1VolumeMount> volumeMounts = new ArrayList<>();
                        volumeMounts.add(new V1VolumeMount().name("shm").mountPath("/dev/shm"));
                        volumeMounts.add(new V1VolumeMount().name("timezone").mountPath("/etc/localtime"));
                        volumeMounts.add(new V1VolumeMount().name("cpuinfo")
                                .mountPath("/proc/cpuinfo")
                                .readOnly(true));
                        volumeMounts.add(new V1VolumeMount().name("diskstats")
                                .mountPath("/proc/diskstats")
                                .readOnly(true));
                        volumeMounts.add(new V1VolumeMount().name("meminfo")
                                .mountPath("/proc/meminfo")
                                .readOnly(true));
                        volumeMounts.add(new V1VolumeMount().name("stat")
                                .mountPath("/proc/stat")
                                .readOnly(true));
                        volumeMounts.add(new V1VolumeMount().name("swaps")
                                .mountPath("/proc/swaps")
                                .readOnly(true));
                        volumeMounts.add(new V1VolumeMount().name("uptime")
                                .mountPath("/proc/uptime")
                                .readOnly(true));
                        Map<String, String> label = null;
                        List<ResourceStorage> resourceStorages = resource.getStorages();
                        CoreV1Api coreV1Api = k8sFactory.coreV1Api;
                        // label collects one key "pvc-<storage guid>" with an empty value for each
                        // storage that gets mounted. It stays null when the resource has no
                        // storages.
                        if (null != resourceStorages && resourceStorages.size() > 0) {
                            label = new HashMap<>();
                            for (ResourceStorage rs : resourceStorages) {
                                Storage storage = rs.getStorage();
                                boolean readOnly = true;
                                // Only the personal storage is mounted writable. Shared datasets
                                // are read-only.
                                if (storage.getName().equals(storage.getUser().getGuid().replace("-", ""))) {
                                    readOnly = false;
                                }
                                // Type 2 storages are mounted through their claim "pvc-<guid>"
                                // under the volume name "ceph".
                                if (storage.getType() != null && 2 == storage.getType()) {
                                    volumes.add(new V1Volume().name("ceph")
                                            .persistentVolumeClaim(new V1PersistentVolumeClaimVolumeSource()
                                                    .claimName("pvc-" + storage.getGuid())));
                                    volumeMounts.add(new V1VolumeMount().name("ceph").mountPath(rs.getPath()));
                                    label.put("pvc-" + storage.getGuid(), "");
                                } else {
                                    try {
                                        // Other storages are resolved by chain: the claim in the
                                        // storage's own namespace, then its bound volume, then
                                        // that volume's glusterfs endpoints object.
                                        V1PersistentVolumeClaim pvc = coreV1Api.readNamespacedPersistentVolumeClaim("pvc-" + storage.getGuid(), storage.getGuid(), null);
                                        V1PersistentVolume pv = coreV1Api.readPersistentVolume(pvc.getSpec().getVolumeName(), null);
                                        V1Endpoints ep = coreV1Api.readNamespacedEndpoints(pv.getSpec().getGlusterfs().getEndpoints(), storage.getGuid(), null);
                                        String s_ep = "ep-" + storage.getGuid();
                                        // An endpoints object "ep-<guid>" is created in the
                                        // resource's namespace from the first address of the first
                                        // subset, so that the glusterfs volume can name endpoints
                                        // in its own namespace.
                                        k8sFactory.createEndpoint(resource.getGuid(), s_ep, ep.getSubsets().get(0).getAddresses().get(0).getIp(), 1);
                                        volumes.add(new V1Volume().name(storage.getGuid())
                                                .glusterfs(new V1GlusterfsVolumeSource()
                                                        .endpoints(s_ep)
                                                        .path(pv.getSpec().getGlusterfs().getPath())
                                                        .readOnly(readOnly)));
                                        volumeMounts.add(new V1VolumeMount().name(storage.getGuid())
                                                .mountPath(rs.getPath())
                                                .readOnly(readOnly));
                                        label.put("pvc-" + storage.getGuid(), "");
                                    } catch (Exception e) {
                                    }
                                }

                            }
                        }
                        // Without storages, label is created here, so the resource and log labels
                        // are always set.
                        if (null == label) {
                            label = new HashMap<>(3);
                        }
                        label.put("resource", resource.getGuid());
                        label.put("log", "true");
                        // Volumes and pod labels are replaced wholesale, and mounts are set only
                        // on the first container. Earlier volumes and labels on the template are
                        // discarded.
                        deployment.getSpec().getTemplate().getSpec().setVolumes(volumes);
                        deployment.getSpec().getTemplate().getSpec().getContainers().get(0).setVolumeMounts(volumeMounts);
                        deployment.getSpec().getTemplate().getMetadata().setLabels(label);
                        // Replacing the deployment changes its pod template, which makes the
                        // cluster roll the pods with the new mounts.
                        k8sFactory.appsV1Api.replaceNamespacedDeployment(DEPLOY_NAME, resource.getGuid(), deployment,null, null,null, null);
                        // A resource in status 1 is moved to status 5 once the deployment has been
                        // replaced. Other statuses are left as they are.
                        if (resource.getStatus() == 1) {
                            resource.setStatus(5);
                        }
                    }
                }
            }

            // Both snapshots are built at the end. The old one comes from the shallow copy taken
            // before the edit.
            Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(proOld);
            Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(pro);

            // Dataset names are appended to the log text only when the set changed. Old names
            // exclude the personal storage, and new names are the storages actually found.
            if (flag) {
                request.setAttribute("content_details_before", mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", "") + ", [[msg.operationloginterceptor.2.0.prpject.storage]]=" + oldName);
                request.setAttribute("content_details_after", mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", "") + ", [[msg.operationloginterceptor.2.0.prpject.storage]]=" + newName);
            } else {
                request.setAttribute("content_details_before", mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
                request.setAttribute("content_details_after", mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            }

            res.setCode(0);
            request.setAttribute("result", "true");
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.project.update.error"));
            request.setAttribute("result", "false");
        }
        return res;
    }


    /**
     * Soft-deletes one project. If it has a resource, this closes the resource's open materials
     * and durations, soft-deletes its type 2 storages and deletes its namespace on the cluster.
     * Then it detaches the datasets and marks the project and resource deleted.
     */
    @RequiresPermissions("user:deleteproject")
    @RequestMapping(value = ProjectController.BASE_PATH + "/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除项目", notes = "")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "id", value = "资源编号", required = true, dataType = "Long")
    })
    public ResultResponse deleteProject(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        // menu, content, param, content_details_before and result are set for the operation log.
        // No after snapshot is written.
        request.setAttribute("menu", "user:deleteproject");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            MLabProject pro = projectRepository.findOne(id);
            if (null == pro) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.project.not.exist.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.project.delete");
            request.setAttribute("param", pro.getName() + "##" + pro.getGuid());

            Resource resource = null;
            if (pro.getResource() != null) {
                resource = pro.getResource();
            }
            if (null != resource) {
                Date now = new Date();
                resource.setUpdatedAt(now);
                // Open type-0 materials for the resource (lastedAt still null) are closed at the
                // same instant "now" and have their operation cleared.
                List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
                if (null != materials) {
                    for (Materials material : materials) {
                        material.setLastedAt(now);
                        material.setOperation(null);
                    }
                }

                // Only type 2 storages attached to the resource are soft-deleted, after their own
                // open type-2 materials, looked up by storage id, are closed. Other storage types
                // stay.
                List<ResourceStorage> storages = resource.getStorages();
                if (null != storages && storages.size() > 0) {
                    for (ResourceStorage rs : storages) {
                        Storage storage = rs.getStorage();
                        if (storage.getType() == 2) {
                            List<Materials> cephMaterials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(storage.getId(), 2);
                            if (null != cephMaterials) {
                                for (Materials material : cephMaterials) {
                                    material.setLastedAt(now);
                                    material.setOperation(null);
                                }
                            }
                            storage.setDeleted(1);
                        }
                    }
                }

                // Deleting the namespace named by the resource's guid removes everything the
                // resource ran. A failure here is ignored, so the database changes still commit.
                try {
                    FactoryCollection.k8sFactory(pro.getDomain().getId()).deleteNamespace(resource.getGuid());
                } catch (Exception e) {
                }
                // Open durations of refer type 0 for the resource are ended at the same instant.
                List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(), 0);
                if (durations != null) {
                    for (ReferDuration duration : durations) {
                        duration.setEnd(now);
                    }
                }
                resource.setDeleted(1);
            }

            // The project's dataset links are dropped before it is marked deleted. The storages
            // themselves are kept.
            pro.getStorages().clear();
            pro.setDeleted(1);
            Map<String, Object> map = OperatorBaseUtil.changeValueToMap(pro);
            // The log keys say dep, but the values are the organization's guid and name, reached
            // through department and orgConfig.
            if (null != pro.getDepartment()) {
                map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", pro.getDepartment().getOrgConfig().getOrganization().getGuid());
                map.put("[[msg.operationloginterceptor.2.0.dep.name]]", pro.getDepartment().getOrgConfig().getOrganization().getName());
            }

            request.setAttribute("content_details_before", map.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            request.setAttribute("result", "true");
            res.setCode(0);
            // As in startService, a missing username attribute leaves updatedAt and updater
            // unchanged.
            try {
                String username = request.getAttribute("username").toString();
                pro.setUpdatedAt(new Date());
                pro.setUpdater(StringUtils.isEmpty(username) ? null : username);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.project.delete.error"));
            // Rethrowing rolls back every database change above. A namespace that was already
            // deleted stays deleted.
            throw new Exception(messageUtil.getMessage("msg.project.delete.error"));
        }
        return res;
    }

    /**
     * Soft-deletes several projects in one transaction, doing the same steps as deleteProject for
     * each. Ids that match no project are reported in errorIds and skipped.
     */
    @RequiresPermissions("user:deleteproject")
    @RequestMapping(value = ProjectController.BASE_PATH, method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "批量删除项目", notes = "")
    public BatchDeleteResultResponse deleteJobs(@RequestBody List<Long> ids, HttpServletRequest request) throws Exception {
        BatchDeleteResultResponse res = new BatchDeleteResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:deleteresourcejob");
        // error_id collects ids with no project. names and details gather log text for the
        // projects that were deleted.
        List<Long> error_id = new ArrayList<>();
        List<Map<String, Object>> details = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
            List<String> list_guid = new ArrayList<>();
            // Ids are handled in request order. A duplicate id is processed twice against the same
            // entity.
            for (Long id : ids) {
                MLabProject pro = projectRepository.findOne(id);
                if (null == pro) {
                    error_id.add(id);
                    continue;
                }
                // Despite its name, list_guid holds project ids as strings.
                list_guid.add(pro.getId() + "");
                Resource resource = null;
                if (pro.getResource() != null) {
                    resource = pro.getResource();
                }
                if (null != resource) {
                    Date now = new Date();
                    resource.setUpdatedAt(now);
                    List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
                    if (null != materials) {
                        for (Materials material : materials) {
                            material.setLastedAt(now);
                            material.setOperation(null);
                        }
                    }
                    List<ResourceStorage> storages = resource.getStorages();
                    if (null != storages && storages.size() > 0) {
                        for (ResourceStorage rs : storages) {
                            Storage storage = rs.getStorage();
                            if (storage.getType() == 2) {
                                List<Materials> cephMaterials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(storage.getId(), 2);
                                if (null != cephMaterials) {
                                    for (Materials material : cephMaterials) {
                                        material.setLastedAt(now);
                                        material.setOperation(null);
                                    }
                                }
                                storage.setDeleted(1);
                            }
                        }
                    }
                    try {
                        // As in the single delete, a failed namespace deletion is ignored.
                        FactoryCollection.k8sFactory(pro.getDomain().getId()).deleteNamespace(resource.getGuid());
                    } catch (Exception e) {
                    }
                    List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(), 0);
                    if (durations != null) {
                        for (ReferDuration duration : durations) {
                            duration.setEnd(now);
                        }
                    }
                    resource.setDeleted(1);
                }

                // Detaching datasets and setting the deleted flag happen whether or not the
                // project had a resource.
                pro.getStorages().clear();
                pro.setDeleted(1);
                try {
                    String username = request.getAttribute("username").toString();
                    pro.setUpdatedAt(new Date());
                    pro.setUpdater(StringUtils.isEmpty(username) ? null : username);
                } catch (Exception e) {
                }
                Map<String, Object> map = OperatorBaseUtil.changeValueToMap(pro);
                // Unlike deleteProject, these log keys carry the department's own guid and name.
                if (null != pro.getDepartment()) {
                    map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", pro.getDepartment().getGuid());
                    map.put("[[msg.operationloginterceptor.2.0.dep.name]]", pro.getDepartment().getName());
                }
                names.add(pro.getName());
                details.add(map);
            }
            // The loop runs backwards, and i is an int, so remove(i) removes by index without
            // shifting entries still to be checked. Example: [3,5,8] with 5 missing becomes [3,8].
            for (int i = ids.size() - 1; i >= 0; i--) {
                if (error_id.contains(ids.get(i))) {
                    ids.remove(i);
                }
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.job.delete");
            request.setAttribute("param", names + "##" + list_guid);
            // The list's brackets are trimmed off: "[{a=1}, {b=2}]" becomes "{a=1}, {b=2}". An
            // empty list gives "".
            request.setAttribute("content_details_before", details.toString().substring(1, details.toString().length() - 1));
            request.setAttribute("result", "true");
            res.setErrorIds(error_id);
            res.setCode(0);
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.job.job.delete.error"));
            // Any failure rethrows, rolling back the whole batch, including projects that were
            // already handled.
            throw new Exception(messageUtil.getMessage("msg.resource.job.job.delete.error"));
        }
        return res;
    }

    /**
     * Stops a project: scales its deployment, and for multi-replica resources a stateful set, to
     * zero. It closes open billing-style records, cancels pending expansions, sets the resource
     * status to 3 and the project status to 0, and records before/after snapshots.
     */
    @RequiresPermissions("user:stopproject")
    @RequestMapping(value = ProjectController.BASE_PATH + "/stop/{id}", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "停止项目", notes = "")
    @ApiImplicitParams(value = {
            @ApiImplicitParam(name = "id", value = "资源编号", required = true, dataType = "Long")
    })
    public ResultResponse stopService(@PathVariable("id") Long id, HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:stopproject");
        try {
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.resource.id.error"));
                return res;
            }
            MLabProject pro = projectRepository.findOne(id);
            if (null == pro) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.project.not.exist.error"));
                return res;
            }
            request.setAttribute("content", "msg.operationloginterceptor.2.0.project.stop");

            request.setAttribute("param", pro.getName() + "##" + pro.getGuid());
            Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(pro);
            // The before text is built here, before any change.
            request.setAttribute("content_details_before", mapOld.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            Date now = new Date();

            // The domain's cluster client is fetched even when there is no resource, so a project
            // without a domain fails here.
            K8sFactory k8sFactory = FactoryCollection.k8sFactory(pro.getDomain().getId());
            Resource resource = null;
            if (pro.getResource() != null) {
                resource = pro.getResource();
            }
            if (null != resource) {
                AppsV1Api appsV1Api = k8sFactory.appsV1Api;
                // The JSON patch sets spec.replicas to 0, which stops the pods without deleting
                // the deployment.
                V1Patch array = new V1Patch("[{\"op\": \"replace\", \"path\": \"/spec/replicas\",\"value\": 0}]");
                // A failure of this patch is not caught locally. It ends in the rethrow below, so
                // none of the stop's database changes are kept.
                appsV1Api.patchNamespacedDeployment(DEPLOY_NAME, resource.getGuid(), array,null, null,null, null,null);
                // For resources with more than one replica, the stateful set "mnist-horovod" in
                // the same namespace is also scaled to zero. A failure there is only logged.
                if (resource.getReplicas() > 1) {
                    try {
                        appsV1Api.patchNamespacedStatefulSet("mnist-horovod", resource.getGuid(), array,null, null,null, null, null);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
                // The resource gets status 3 and reclaimedAt is set to the same instant used for
                // the closed records.
                resource.setStatus(3);
                resource.setReclaimedAt(now);
                // Open type-0 materials are closed only for packageType 1. deleteProject closes
                // them for every resource.
                if (resource.getPackageType() == 1) {
                    List<Materials> materials = materialsRepository.findByResourceIdAndTypeAndLastedAtIsNull(resource.getId(), 0);
                    if (null != materials && !materials.isEmpty()) {
                        for (Materials material : materials) {
                            material.setLastedAt(now);
                            material.setOperation(null);
                        }
                    }
                }
                List<ResourceExpansion> expansions = resource.getExpansions();
                if (expansions != null) {
                    for (ResourceExpansion expansion : expansions) {
                        // Only pending expansions (status 0) are marked -1. Expansions in other
                        // states stay as they are.
                        if (expansion.getStatus() == 0) {
                            expansion.setStatus(-1);
                        }
                    }
                }
                List<ReferDuration> durations = referDurationRepository.findByReferenceAndReferTypeAndEndIsNull(resource.getId(), 0);
                if (durations != null) {
                    for (ReferDuration duration : durations) {
                        duration.setEnd(now);
                    }
                }
            }
            // Status 0 is the value the list and detail views label as stopped.
            pro.setStatus(0);
            Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(pro);
            // The status keys are added after the before text was recorded, so only the after text
            // carries the stop marker.
            mapNew.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.stop]]");
            mapOld.put("[[msg.operationloginterceptor.2.0.status]]", "[[msg.operationloginterceptor.2.0.start]]");

            request.setAttribute("content_details_after", mapNew.toString().replaceAll("\\{", "").replaceAll("\\}", ""));
            request.setAttribute("result", "true");
            res.setCode(0);
            // A missing username attribute leaves updatedAt and updater unchanged, as in the other
            // handlers.
            try {
                String username = request.getAttribute("username").toString();
                pro.setUpdatedAt(new Date());
                pro.setUpdater(StringUtils.isEmpty(username) ? null : username);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setMessage(messageUtil.getMessage("msg.modelservice.stop.fail"));
            // Rethrowing rolls back the status and record changes. A deployment that was already
            // scaled down stays at zero replicas.
            throw new Exception(messageUtil.getMessage("msg.modelservice.stop.fail"));
        }
        return res;
    }
}
