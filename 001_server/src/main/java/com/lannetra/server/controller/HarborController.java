/*
 * Serves per-domain REST endpoints that read and change container image projects, repositories and
 * tags through a registry API client, alongside local HarborProject and HarborProjectDept rows.
 * Every handler parses the request attribute "domain" into a Long, falling back to -1, and hands
 * it to FactoryCollection to get the ProductsApi client for that domain. Project listing merges
 * local rows with live remote project data, then sorts and pages in memory. Changing handlers
 * record audit details in request attributes (menu, content, param, content_details_before/after,
 * result) and answer with code 0 on success and 1 on failure, most using 3 for rejected input.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.HarborProjectDeptRepository;
import com.lannetra.server.dao.HarborProjectRepository;
import com.lannetra.server.dao.OrgConfigDepartmentRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.HarborProject;
import com.lannetra.server.entity.HarborProjectDept;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.harbor.ApiException;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.harbor.model.Project;
import com.lannetra.server.harbor.model.Repository;
import com.lannetra.server.harbor.model.RepositoryDescription;
import com.lannetra.server.model.request.HarborRepoDeleteRequest;
import com.lannetra.server.model.request.HarborRepoPublicRequest;
import com.lannetra.server.model.request.HarborRepoRemarkRequest;
import com.lannetra.server.model.request.HarborRepoTagStatusRequest;
import com.lannetra.server.model.request.ShareHarborRequest;
import com.lannetra.server.model.response.BatchDeleteResultResponse;
import com.lannetra.server.model.response.HarborRepoTagResponse;
import com.lannetra.server.model.response.ListHarborFrameResponse;
import com.lannetra.server.model.response.ListHarborRepoResponse;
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
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.RequestContext;

/**
 * Cross-origin calls carrying credentials are accepted from any origin pattern, so browser clients
 * served from other hosts can call these endpoints with their session cookies.
 */
@RestController
@Api(description="运维管理-镜像管理")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class HarborController extends BaseController{
    /**
     * Used only through LogUtil.exception in the catch blocks, so failures that become error codes
     * still leave a log entry.
     */
    private static final Logger logger = Logger.getLogger(HarborController.class);
    /**
     * Prefix shared by every mapping in this controller; sub-resources such as /repos, /tag/status
     * and /share are appended to it.
     */
    public static final String BASE_PATH = "/v1.1/mgr/harbor";

    /**
     * Local project rows; handlers look them up by the remote registry project id through
     * findTopByProjectId, except share, which uses the row's own id through findOne.
     */
    @Autowired
    private HarborProjectRepository harborProjectRepository;
    /**
     * Rows linking a remote project id to a department; they decide the share flag in the list and
     * are replaced as a whole by share.
     */
    @Autowired
    private HarborProjectDeptRepository harborProjectDepartmentRepository;
    /**
     * Resolves the department ids sent to share; ids that resolve to nothing are skipped there.
     */
    @Autowired
    private OrgConfigDepartmentRepository orgConfigDepartmentRepository;

    /**
     * Resolves message keys to display text for error messages, visibility labels and the
     * placeholders in the example commands.
     */
    @Autowired
    private MessageUtil messageUtil;

    /**
     * Returns four sample docker command lines built around the registry host of the caller's
     * domain, with localized placeholders for image name and version.
     */
    @RequiresPermissions(value = { "user:selectharborproject" })
    @RequestMapping(value = BASE_PATH+"/example", method = RequestMethod.GET)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)
    @ApiOperation(value = "示例", notes = "")
    public ResultListResponse<String> example(HttpServletRequest request) throws ApiException {
        ResultListResponse<String> res = new ResultListResponse<>();

        Domain domain = new Domain();
        // Stays -1 when the attribute is missing or not numeric, because the parse failure is
        // swallowed; the same fallback is repeated in every handler below.
        Long domainId = -1L;
        try{
            domainId = Long.valueOf(request.getAttribute("domain").toString());
        }catch (Exception e){

        }
        domain.setId(domainId);
        ProductsApi harbor = FactoryCollection.harborApi(domain.getId());
        try {

            String url = harbor.getApiClient().getBasePath();
            url = url.substring(0,url.lastIndexOf("/"));
            url = url.substring(url.lastIndexOf("/")+1);
            res.getList().add("docker images");
            res.getList().add("docker long "+ url);
            res.getList().add(
                    "docker tag <"+messageUtil.getMessage("msg.modelservice.example.image.name")+">:<"+
                            messageUtil.getMessage("msg.modelservice.example.image.version")+"> "+url+"<" +
                            messageUtil.getMessage("msg.modelservice.example.image.name")+">:<" +
                            messageUtil.getMessage("msg.modelservice.example.image.version")+">"
            );
            res.getList().add("docker push "+url+
                    "<"+messageUtil.getMessage("msg.modelservice.example.image.name")+">:<"+
                    messageUtil.getMessage("msg.modelservice.example.image.version")+">");
        }catch (Exception e){
            String url = "127.0.0.1";
            res.getList().add("docker images");
            res.getList().add("docker long "+ url);
            res.getList().add(
                    "docker tag <"+messageUtil.getMessage("msg.modelservice.example.image.name")+">:<"+
                            messageUtil.getMessage("msg.modelservice.example.image.version")+"> "+url+"<"+
                            messageUtil.getMessage("msg.modelservice.example.image.name")+">:<" +
                            messageUtil.getMessage("msg.modelservice.example.image.version")+">"
            );
            res.getList().add("docker push "+url+"<"+
                    messageUtil.getMessage("msg.modelservice.example.image.name")+">:<" +
                    messageUtil.getMessage("msg.modelservice.example.image.version")+">");
        }
        return res;
    }

    /**
     * Lists the caller's projects of one kind, optionally adding the system project, then sorts by
     * creation time and optionally by repository count, and returns one page with page count and
     * total.
     */
    @RequiresPermissions(value = { "user:selectharborproject" })
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)
    @ApiOperation(value = "镜像仓库列表", notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "search", value = "搜索内容", required = false, dataType = "String"),
            @ApiImplicitParam(name = "status", value = "状态 0私有,1公开", required = false, dataType = "Boolean"),
            @ApiImplicitParam(name = "harbortype", value = "0表示开发环境和模型训练，1表示模型服务", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(1表示创建时间升序，0表示创建时间降序)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "repocount", value = "1表示仓库数升序，0表示仓库数降序", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListHarborFrameResponse> listProjects(
            @RequestParam(required=false)String search
            ,@RequestParam(required=false)Integer status
            ,@RequestParam(required=false)Integer harbortype
            ,@RequestParam(required=false)Integer dateType
            ,@RequestParam(required=false)Integer repocount
            ,@RequestParam(required = true, defaultValue = "1")Integer currentPage
            ,@RequestParam(required = false, defaultValue = "10")Integer pagesize
            , HttpServletRequest request){
        ResultListResponse<ListHarborFrameResponse> res = new ResultListResponse<>();

        try {
            String system_repo = "";
            // Any value at or below zero becomes 0 with system project name "frame_system"; any
            // positive value becomes 1 with "model_system". The empty check works on the
            // concatenated text, so its outcome for null rests on how StringUtils.isEmpty treats
            // the text "null".
            harbortype = StringUtils.isEmpty(harbortype+"") ? 0 : harbortype;
            if (harbortype <= 0){
                harbortype = 0;
                system_repo = "frame_system";
            }else{
                harbortype = 1;
                system_repo = "model_system";
            }
            if (currentPage < 1) { // 如果页号小于1,设置页号为1
                currentPage = 1;
            }
            Domain domain = new Domain();
            Long domainId = -1L;
            try{
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            }catch (Exception e){

            }
            domain.setId(domainId);

            // Built inline so the filters can capture domain, search and status; the predicates
            // are set directly with query.where, which is why toPredicate returns null rather than
            // a predicate.
            Specification<HarborProject> spec = new Specification<HarborProject>() {
                @Override
                public Predicate toPredicate(Root<HarborProject> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                    List<Predicate> lstPredicates = new ArrayList<Predicate>();

                    // The Domain carries only the parsed id, so the rows kept are those whose
                    // domain association has that id.
                    Predicate pr_domain = cb.equal(root.get("domain"), domain);
                    lstPredicates.add(pr_domain);


                    if (!StringUtils.isEmpty(search)){
                        // Searching adds a join on the owner so the term can match either the
                        // project name or the owner's username, combined with OR; both sides are
                        // wrapped in % for a contains match on the trimmed term.
                        Join<Object, Object> join = root.join("owner");
                        List<Predicate> list = new ArrayList<Predicate>();
                        list.add(cb.like(root.get("projectName"), "%" + search.trim() + "%"));
                        list.add(cb.like(join.get("username"), "%" + search.trim() + "%"));
                        Predicate[] p = new Predicate[list.size()];
                        lstPredicates.add(cb.or(list.toArray(p)));
                    }

                    // Filters on the stored visibility value; the emptiness test again runs on the
                    // concatenated text of status.
                    if(!StringUtils.isEmpty((status + ""))) {
                        lstPredicates.add(cb.equal(root.get("isPublic"), status));
                    }
                    // Distinct results guard against repeated rows once the owner join is added.
                    query.distinct(true);
                    Predicate[] arrayPredicates = new Predicate[lstPredicates.size()];
                    query.where(cb.and(lstPredicates.toArray(arrayPredicates)));
                    return null;
                }
            };
            List<ListHarborFrameResponse> dtoList = new ArrayList<>();
            List<HarborProject> harbor_list = harborProjectRepository.findAll(spec);
            ProductsApi harbor = FactoryCollection.harborApi(domain.getId());

            // The system project is included only when a search term is given and is a substring
            // of the system project name, e.g. "frame" with type 0 matches "frame_system"; it is
            // looked up remotely by that name.
            if (!StringUtils.isEmpty(search) && system_repo.contains(search)) {
                List<Project> harbors = harbor.projectsGet(system_repo, null, null, null, null);

                if (null != harbors) {
                    for (Project p : harbors) {
                        // Remote projects flagged deleted are left out.
                        if (p.isDeleted()) continue;
                        ListHarborFrameResponse dto = new ListHarborFrameResponse();
                        try {
                            dto.setCreatedAt(p.getCreationTime());
                        } catch (Exception e) {

                        }
                        // System entries are always shown as public and owned by "System", and
                        // carry no local id, department or share data.
                        dto.setFlag(true);
                        dto.setFlagValue(messageUtil.getMessage("msg.modelservice.repository.public"));
                        dto.setOwner("System");
                        dto.setRepoCount(p.getRepoCount());
                        dto.setName(p.getName());
                        dto.setProject_id(p.getProjectId().longValue());
                        dtoList.add(dto);
                    }
                }
            }

            for (HarborProject harborProject : harbor_list) {
                // Local rows of the other kind are skipped, so one listing shows only one kind of
                // project.
                if (harbortype != harborProject.getType()) continue;
                Project project = null;
                // A project the registry cannot return is dropped from the listing instead of
                // failing the whole request.
                try {
                    project = harbor.projectsProjectIdGet(harborProject.getProjectId());
                } catch (Exception e) {
                    continue;
                }
                if (project == null) continue;
                ListHarborFrameResponse dto = new ListHarborFrameResponse();
                try {
                    dto.setCreatedAt(project.getCreationTime());
                } catch (Exception e) {
                }
                try {
                    // The stored visibility is folded onto the row to 0 or 1 (any positive value
                    // counts as public) before the flag and its localized label are derived;
                    // failures here leave the flag unset.
                    if (StringUtils.isEmpty(harborProject.getIsPublic() + "")) {
                        harborProject.setIsPublic(0);
                    } else {
                        if (harborProject.getIsPublic() > 0) harborProject.setIsPublic(1);
                        else harborProject.setIsPublic(0);
                    }
                    dto.setFlag(0 == harborProject.getIsPublic() ? false : true);
                    if (dto.getFlag()) {
                        dto.setFlagValue(messageUtil.getMessage("msg.modelservice.repository.public"));
                    } else {
                        dto.setFlagValue(messageUtil.getMessage("msg.modelservice.repository.private"));
                    }
                } catch (Exception e) {

                }
                // Owner and organization are dereferenced without null checks, so a missing one
                // throws and the outer catch turns the whole listing into an error response.
                dto.setOwner(harborProject.getOwner().getName());
                dto.setOrgGuid(harborProject.getOwner().getOrganization().getGuid());
                dto.setOrgName(harborProject.getOwner().getOrganization().getName());
                dto.setOrgStatus(harborProject.getOwner().getOrganization().getStatus());
                // Status 1 and 0 get localized enabled/disabled text; any other status leaves the
                // text unset.
                if (1 == harborProject.getOwner().getOrganization().getStatus()) {
                    dto.setOrgStatusValue(messageUtil.getMessage("msg.domain.enabled"));
                } else if (0 == harborProject.getOwner().getOrganization().getStatus()) {
                    dto.setOrgStatusValue(messageUtil.getMessage("msg.domain.disabled"));
                }
                dto.setFullName(harborProject.getOwner().getName());
                dto.setUsername(harborProject.getOwner().getUsername());
                if (harborProject.getOwner().getDepartments() != null) {

                    // Builds one JSON entry per qualifying owner department with its id, name and
                    // share flag.
                    JSONArray jsona = new JSONArray();
                    for (OrgConfigDepartment deps : harborProject.getOwner().getDepartments()) {
                        // Only departments whose org config is at level 1 and whose status is 1
                        // are offered for sharing.
                        if (deps.getOrgConfig().getLevel() == 1 && deps.getStatus() == 1) {
                            JSONObject jsono = new JSONObject();
                            jsono.put("departmentId", deps.getId());
                            jsono.put("departmentName", deps.getName());
                            // The share flag is 1 when at least one link row exists for this
                            // remote project id and department, 0 otherwise.
                            HarborProjectDept harborProjectDept = harborProjectDepartmentRepository.findTopByProjectIdAndDepartment(harborProject.getProjectId(), deps);
                            if (harborProjectDept != null) {
                                jsono.put("share", 1);
                            } else {
                                jsono.put("share", 0);
                            }
                            jsona.add(jsono);
                        }
                    }

                    dto.setShare(jsona);
                }
                // Without a department, all four department and team fields get "--" so the client
                // always receives text.
                if (harborProject.getDepartment() != null) {
                    dto.setDepartmentsGuid(harborProject.getDepartment().getGuid());
                    dto.setDepartmentsName(harborProject.getDepartment().getName());
                    dto.setTeam(harborProject.getDepartment().getName());
                    dto.setTeamGuid(harborProject.getDepartment().getGuid());
                } else {
                    dto.setDepartmentsGuid("--");
                    dto.setDepartmentsName("--");
                    dto.setTeam("--");
                    dto.setTeamGuid("--");
                }
                dto.setRepoCount(project.getRepoCount());
                dto.setName(project.getName());
                dto.setId(harborProject.getId());
                dto.setProject_id(harborProject.getProjectId());
                dtoList.add(dto);
            }

            // Default and 0 both sort newest first by creation time; any other value sorts oldest
            // first.
            if (StringUtils.isEmpty(dateType + "")) {
                dtoList = dtoList.stream().sorted(Comparator.comparing(ListHarborFrameResponse::getCreatedAt).reversed())
                    .collect(Collectors.toList());
            } else if (0 ==dateType){
                dtoList = dtoList.stream().sorted(Comparator.comparing(ListHarborFrameResponse::getCreatedAt).reversed())
                    .collect(Collectors.toList());
            } else {
                dtoList = dtoList.stream().sorted(Comparator.comparing(ListHarborFrameResponse::getCreatedAt))
                    .collect(Collectors.toList());
            }


            // The repository-count sort runs second; stream sorting of a list is stable, so
            // entries with equal counts keep the creation-time order from the previous step.
            if (!StringUtils.isEmpty(repocount+"")) {
                if (0 == repocount) {
                    dtoList = dtoList.stream().sorted(Comparator.comparing(ListHarborFrameResponse::getRepoCount).reversed())
                        .collect(Collectors.toList());
                } else {
                    dtoList = dtoList.stream().sorted(Comparator.comparing(ListHarborFrameResponse::getRepoCount))
                        .collect(Collectors.toList());
                }
            }

            res.setPage(currentPage);
            // Page count is the ceiling of total over page size: 23 entries with size 10 give
            // 23/10 = 2 plus 1 for the remainder, so 3 pages. A page size of 0 throws on division
            // and ends in the error response.
            res.setSize(Long.valueOf(dtoList.size()) / pagesize + (dtoList.size() % pagesize > 0 ? 1 : 0));
            res.setTotal((long) dtoList.size());

            // Page 3 of size 10 starts at index 20 and would end at 30; the clamp below cuts the
            // end to 23 for 23 entries.
            int fromIndex = (pagesize * (currentPage - 1));
            int toIndex = fromIndex + pagesize;

            if (toIndex >= dtoList.size()) {
                toIndex = dtoList.size();
            }
            // A page number more than one past the last page yields an empty list rather than an
            // index error.
            if (currentPage > res.getSize() + 1) {
                fromIndex = 0;
                toIndex = 0;
            }

            res.setList(dtoList.subList(fromIndex, toIndex));
            res.setCode(0);
            return res;
        }catch (Exception e){
            LogUtil.exception(logger,e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.frame.getlist.error"));
            return res;
        }
    }

    /**
     * Lists the repositories of one remote project with their non-origin tags, version counts and
     * active status, filtered by an optional search term and sorted by creation time.
     */
    @RequiresPermissions(value = { "user:selectharborproject" })
    @RequestMapping(value = BASE_PATH + "/repos", method = RequestMethod.GET)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)
    @ApiOperation(value = "获取分组列表", notes = "")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "仓库projectid", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "search", value = "搜索内容", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(1表示创建时间升序，0表示创建时间降序)", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListHarborRepoResponse> listRepos(
            @RequestParam(required=false)String search
            ,@RequestParam(required=false)Integer dateType
            ,@RequestParam(required=true) Integer id
            ,HttpServletRequest request){
        ResultListResponse<ListHarborRepoResponse> res = new ResultListResponse<>();

        try {
            // Rejects a missing project id with code left at its default; the test runs on the
            // concatenated text of id.
            if(StringUtils.isEmpty(id+"")){
                res.setMessage(messageUtil.getMessage("msg.frame.project.error"));
                return res;
            }

            Domain domain = new Domain();
            Long domainId = -1L;
            try{
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            }catch (Exception e){

            }

            domain.setId(domainId);
            ProductsApi harborApi = FactoryCollection.harborApi(domain.getId());
            // External registry host for the domain, used to build the pull address of each tag.
            String url = FactoryCollection.harborDomainExternal(domain.getId());
            List<ListHarborRepoResponse> dtoList = new ArrayList<>();
            // Blank search becomes null so the filter below is skipped; otherwise the term is
            // trimmed once here.
            search = StringUtils.isEmpty(search) ? null : search.trim();
            List<Repository> repos = harborApi.repositoriesGet(id, null, null , null, null, null );
            if (null != repos){
                for (Repository repo: repos) {
                    ListHarborRepoResponse dto = new ListHarborRepoResponse();

                    // Any failure while building one repository drops only that repository; the
                    // outer loop continues with the next.
                    try {
                        try {
                            dto.setCreatedAt(repo.getCreationTime());
                        }catch (Exception e){

                        }
                        dto.setProjectId(id.longValue());
                        dto.setRepoId(repo.getId().longValue());
                        dto.setName(repo.getName());
                        dto.setRemark(repo.getDescription());
                        List<DetailedTag> tags = harborApi.repositoriesRepoNameTagsGet(repo.getName(),null );
                        Integer versionOriginCount = 0;
                        if (null != tags){
                            for (DetailedTag tag: tags) {
                                // Tags ending in "-origin" are counted but not listed, so they
                                // appear neither in the tag list nor in the version count.
                                if (tag.getName().endsWith("-origin")){
                                    versionOriginCount ++;
                                    continue;
                                }
                                // A tag counts as active when any of its labels is named "active".
                                List<Label> labsOld = harborApi.repositoriesRepoNameTagsTagLabelsGet(repo.getName(), tag.getName());
                                HarborRepoTagResponse tagRes = new HarborRepoTagResponse();
                                tagRes.setName(tag.getName());
                                // The pull address is host, slash, repository name, colon, tag,
                                // e.g. host "h", repository "p/app" and tag "v1" give
                                // "h/p/app:v1".
                                tagRes.setUrl(url + "/" + repo.getName() + ":" + tag.getName());
                                Boolean status = false;
                                for (Label label1: labsOld) {
                                    if ("active".equals(label1.getName()))
                                        status = true;
                                }
                                tagRes.setStatus(status);
                                dto.getRepotags().add(tagRes);
                            }
                        }
                        // Version count is the registry's tag count minus the origin tags: 5 tags
                        // of which 2 end in "-origin" give 3.
                        dto.setVersionCount(repo.getTagsCount() - versionOriginCount);

                        // With a search term, a repository is kept when its name or description
                        // contains the term, or when any listed tag name does; the term is matched
                        // case-sensitively.
                        if( !StringUtils.isEmpty(search)){
                            Boolean flag = false;
                            if( repo.getName().contains(search) || repo.getDescription().contains(search)){
                                flag = true;
                            }
                            for (HarborRepoTagResponse tag: dto.getRepotags()) {
                                if( tag.getName().contains(search)){
                                    flag = true;
                                    break;
                                }
                            }
                            if( flag ){
                                dtoList.add(dto);
                            }
                        }else {
                            dtoList.add(dto);
                        }
                    }catch (Exception e){

                    }
                }
            }

            // Same creation-time ordering as the project list: default and 0 newest first, other
            // values oldest first.
            if (StringUtils.isEmpty(dateType+"")){
                dtoList = dtoList.stream().sorted(Comparator.comparing(ListHarborRepoResponse::getCreatedAt).reversed())
                        .collect(Collectors.toList());
            }else if (0 ==dateType){
                dtoList = dtoList.stream().sorted(Comparator.comparing(ListHarborRepoResponse::getCreatedAt).reversed())
                        .collect(Collectors.toList());
            }else {
                dtoList = dtoList.stream().sorted(Comparator.comparing(ListHarborRepoResponse::getCreatedAt))
                        .collect(Collectors.toList());
            }
            res.setList(dtoList);
            res.setCode(0);
            return res;
        }catch (Exception e){
            LogUtil.exception(logger,e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.frame.getlist.error"));
            return res;
        }
    }

    /**
     * Sets one project's public or private flag from the request and records the before and after
     * visibility for the audit entry.
     */
    @RequiresPermissions(value = { "user:editharborprojectpublic" })
    @RequestMapping(value = BASE_PATH + "/repo/public", method = RequestMethod.PATCH)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)
    @ApiOperation(value = "修改分组公开／私有", notes = "", response = ResultResponse.class)
    public ResultResponse modRepoPublice(@RequestBody HarborRepoPublicRequest dto, HttpServletRequest request){
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        // Audit menu and content keys are set before validation so they are present even on
        // rejected requests.
        request.setAttribute("menu","user:editharborprojectpublic");
        request.setAttribute("content","msg.operationloginterceptor.2.0.edit.harborproject.public");
        try{
            String before = "";
            String after = "";
            if (StringUtils.isEmpty(dto.getId()+"")){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.frame.project.error"));
                return res;
            }
            // The id in the request is the remote project id, not the local row id.
            HarborProject harbor = harborProjectRepository.findTopByProjectId(dto.getId());
            if (null == harbor){
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.frame.project.error"));
                return res;
            }
            // Audit parameter has the form projectName##localId.
            request.setAttribute("param",harbor.getProjectName() + "##" +harbor.getId());
            // The before marker is written only for stored values 0 or 1; any other value leaves
            // it empty.
            Integer old = harbor.getIsPublic();
            if(old!=null && old == 0){
                before = "[[msg.operationloginterceptor.2.0.harbor.private]]";
            }else if(old !=null && old == 1){
                before = "[[msg.operationloginterceptor.2.0.harbor.public]]";
            }
            request.setAttribute("content_details_before",before);

            // A missing flag is rejected with code 3 after the before marker is already recorded.
            if (StringUtils.isEmpty((dto.getFlag() + ""))) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.frame.repo.public.error"));
                return res;
            }

            // The updater comes from the "username" request attribute; if that attribute is
            // missing, the updater is left unchanged and only the timestamp moves.
            harbor.setUpdatedAt(new Date());
            try {
                String username = request.getAttribute("username").toString();
                harbor.setUpdater(StringUtils.isEmpty(username) ? null : username);
                harbor.setUpdatedAt(new Date());
            } catch (Exception e) {

            }
            // The loaded row is changed in place inside the transaction; true maps to 1 and false
            // to 0.
            harbor.setIsPublic(dto.getFlag()? 1 : 0);
            request.setAttribute("result","true");
            if(harbor.getIsPublic() !=null && harbor.getIsPublic() == 0){
                after = "[[msg.operationloginterceptor.2.0.harbor.private]]";
            }else if(harbor.getIsPublic() !=null && harbor.getIsPublic() == 1){
                after = "[[msg.operationloginterceptor.2.0.harbor.public]]";
            }
            request.setAttribute("content_details_after",after);
            request.setAttribute("result","true");
            res.setCode(0);
            return res;
        }catch (Exception e){
            LogUtil.exception(logger,e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.frame.mod.repo.state.error"));
            return res;
        }
    }

    /**
     * Turns the "active" label on or off for one tag of one repository and records the tag's
     * previous and new label for the audit entry; failures are rethrown.
     */
    @RequiresPermissions(value = { "user:editharborprojectstate" })
    @RequestMapping(value = BASE_PATH + "/tag/status", method = RequestMethod.PATCH)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)
    @ApiOperation(value = "修改框架状态", notes = "", response = ResultResponse.class)
    public ResultResponse modTagStatus(@RequestBody HarborRepoTagStatusRequest dto, HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu","user:editharborprojectstate");
        request.setAttribute("content","msg.operationloginterceptor.2.0.edit.harborproject.status");
        try {
            // Each of project id, repository id, tag name and status must be present, each
            // rejected with its own message and code 3.
            if (StringUtils.isEmpty((dto.getProjectId() + ""))) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.frame.project.error"));
                return res;
            }
            if (StringUtils.isEmpty((dto.getRepoId() + ""))) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.frame.repo.error"));
                return res;
            }
            if (StringUtils.isEmpty((dto.getRepoTag() + ""))) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.frame.repo.tag.error"));
                return res;
            }
            if (StringUtils.isEmpty((dto.getStatus() + ""))) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.frame.repo.status.error"));
                return res;
            }
            Domain domain = new Domain();
            Long domainId = -1L;
            try{
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            }catch (Exception e){

            }
            domain.setId(domainId);
            ProductsApi harborApi = FactoryCollection.harborApi(domain.getId());
            // Looks up the label named "active" among those returned for the scope argument; if
            // several match, the last one wins, and it stays null when none match.
            List<Label> labs = harborApi.labelsGet("g", null, null, null, null);
            Label active = null;
            if (null != labs){
                for (Label l: labs){
                    if ("active".equals(l.getName())){
                        active = l;
                    }
                }
            }
            List<Repository> repos = harborApi.repositoriesGet(dto.getProjectId().intValue(), null, null , null, null, null );
            String rName ="";
            String before = "";
            String after = "";
            if ( null != repos ){
                for (Repository repo: repos){
                    // The repository is matched by numeric id among those of the project; all
                    // other repositories are skipped.
                    if (dto.getRepoId().intValue() != repo.getId().intValue()){
                        continue;
                    }
                    List<DetailedTag> tags = harborApi.repositoriesRepoNameTagsGet(repo.getName(),null );
                    rName = repo.getName();
                    if( null != tags){
                        for (DetailedTag tag: tags){
                            if (tag.getName().equals(dto.getRepoTag())){
                                // The before value is the name of the last label found on the tag,
                                // or empty when it has none.
                                List<Label> labsOld = harborApi.repositoriesRepoNameTagsTagLabelsGet(repo.getName(), tag.getName());
                                for (Label label1: labsOld){
                                    before = label1.getName();
                                }
                                // The label is first detached unconditionally; a failure, such as
                                // the label not being attached, is ignored so that turning the
                                // status on still works.
                                try {
                                    harborApi.repositoriesRepoNameTagsTagLabelsLabelIdDelete(repo.getName(), tag.getName(), active.getId());
                                }catch (Exception e){
                                }
                                // Turning the status on re-attaches the label right after removal,
                                // so repeated calls with true leave exactly the attached state;
                                // false leaves it detached.
                                if (dto.getStatus()){
                                    harborApi.repositoriesRepoNameTagsTagLabelsPost( repo.getName(),tag.getName(), active);
                                    after = active.getName();
                                }
                            }
                        }
                    }
                }
            }
            // Audit parameter has the form repositoryName##projectId; the name stays empty if no
            // repository matched.
            request.setAttribute("param",rName +"##" +dto.getProjectId());
            request.setAttribute("content_details_before",before);
            request.setAttribute("content_details_after",after);
            request.setAttribute("result","true");
            res.setCode(0);
            return res;
        }catch (Exception e){
            LogUtil.exception(logger,e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.frame.mod.state.error"));
            // Rethrowing instead of returning lets the transactional annotation roll back and lets
            // the caller see a failure instead of a normal response.
            throw new Exception(messageUtil.getMessage("msg.frame.mod.state.error"));
        }
    }

    /**
     * Replaces the description of one repository in a remote project and records old and new text
     * for the audit entry.
     */
    @RequiresPermissions(value = { "user:editharborprojectremark" })
    @RequestMapping(value = BASE_PATH + "/repo/remark", method = RequestMethod.PATCH)
    @ApiOperation(value = "修改镜像备注", notes = "", response = ResultResponse.class)
    public ResultResponse modRepoRemark(@RequestBody HarborRepoRemarkRequest dto, HttpServletRequest request){
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu","user:editharborprojectremark");
        request.setAttribute("content","msg.operationloginterceptor.2.0.edit.harborproject.remark");
        try{
            if (StringUtils.isEmpty((dto.getProjectId() + ""))) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.frame.project.error"));
                return res;
            }
            if (StringUtils.isEmpty((dto.getRepoId() + ""))) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.frame.repo.error"));
                return res;
            }
            // The new description is prepared once and sent to every repository whose id matches.
            RepositoryDescription desc = new RepositoryDescription();
            desc.setDescription(dto.getRemark());
            String rName = "";
            String before = "";
            Domain domain = new Domain();
            Long domainId = -1L;
            try{
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            }catch (Exception e){

            }
            domain.setId(domainId);
            ProductsApi harborApi = FactoryCollection.harborApi(domain.getId());
            List<Repository> repos = harborApi.repositoriesGet(dto.getProjectId().intValue(), null, null , null, null, null );
            if (null != repos){
                for (Repository r: repos){
                    if (dto.getRepoId().intValue() != r.getId().intValue()){
                        continue;
                    }
                    // The before value is the registry's previous description of the matched
                    // repository.
                    before = r.getDescription();
                    rName = r.getName();
                    harborApi.repositoriesRepoNamePut(r.getName(), desc);
                }
            }
            // Success is recorded even when no repository matched; in that case the name and
            // before value stay empty.
            request.setAttribute("result","true");
            request.setAttribute("param",rName +"##" +dto.getProjectId());
            request.setAttribute("content_details_before",before);
            request.setAttribute("content_details_after",dto.getRemark());
            res.setCode(0);
            return res;
        }catch (Exception e){
            LogUtil.exception(logger,e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.frame.mod.sync.error"));
            return res;
        }
    }

    /**
     * Deletes selected tags from one repository and fails with the names it could not delete.
     */
    @RequiresPermissions(value = { "user:deleteharborprojectversion" })
    @RequestMapping(value = BASE_PATH, method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)
    @ApiOperation(value = "删除镜像版本", notes = "")
    public ResultResponse delHarborversion(@RequestBody @Valid HarborRepoDeleteRequest dto,
                                         HttpServletRequest request){
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu","user:deleteharborprojectversion");
        request.setAttribute("content","msg.operationloginterceptor.2.0.delete.harborproject.version");
        request.setAttribute("param","");
        try{
            if (StringUtils.isEmpty((dto.getProjectId() + ""))) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.frame.project.error"));
                return res;
            }

            if (StringUtils.isEmpty((dto.getRepoId() + ""))) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.frame.repo.error"));
                return res;
            }

            // At least one tag name is required.
            if (null == dto.getTags() || dto.getTags().size() <= 0 ) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.frame.repo.image.version.error"));
                return res;
            }
            // Registry failures in this block are swallowed; undeleted names stay in the request
            // list and are reported below.
            try {
                Domain domain = new Domain();
                Long domainId = -1L;
                try {
                    domainId = Long.valueOf(request.getAttribute("domain").toString());
                } catch (Exception e) {

                }
                domain.setId(domainId);
                ProductsApi harborApi = FactoryCollection.harborApi(domain.getId());
                List<Repository> repos = harborApi.repositoriesGet(dto.getProjectId().intValue(), null, null, null, null, null);
                Iterator<String> its = dto.getTags().iterator();
                if (null != repos) {
                    for (Repository r : repos) {
                        if (dto.getRepoId().intValue() != r.getId().intValue()) {
                            continue;
                        }
                        List<DetailedTag> hs = harborApi.repositoriesRepoNameTagsGet(r.getName(), null);
                        if (null != hs) {
                            for (DetailedTag tag : hs) {
                                // The iterator is recreated for each remote tag so every requested
                                // name is compared against every tag; with request [v1, x] and
                                // remote tags v1 and v2, only v1 is deleted.
                                its = dto.getTags().iterator();
                            while (its.hasNext()) {
                                String tag_name = its.next();
                                if ( tag_name.equals(tag.getName())) {
                                    try {
                                        harborApi.repositoriesRepoNameTagsTagDelete(r.getName(), tag.getName());
                                        // A name is removed from the request list only after its
                                        // remote delete succeeded, so the list ends up holding
                                        // exactly the names not deleted.
                                        its.remove();
                                    } catch (Exception e) {
                                        LogUtil.exception(logger, e);
                                    }
                                }
                                }
                            }
                        }
                    }
                }
            }catch (Exception e){

            }
            // Leftover names, unknown or failed, are listed in the message and the code stays 1,
            // e.g. "[x]" followed by the localized error text.
            if ( dto.getTags().size() > 0) {
                res.setMessage(dto.getTags().toString() + messageUtil.getMessage("msg.frame.repo.image.version.del.error"));
                return res;
            }

            res.setCode(0);
            request.setAttribute("result","true");
            request.setAttribute("content_details_before",dto.getTags());
            return res;
        }catch (Exception e){
            LogUtil.exception(logger,e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.frame.delete.error"));
            return res;
        }
    }

    /**
     * Applies the single version delete to many requests, skipping invalid ones and auditing only
     * those whose tags were all deleted.
     */
    @RequiresPermissions(value = { "user:deleteharborprojectversion" })
    @RequestMapping(value = BASE_PATH +"/version", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)
    @ApiOperation(value = "批量删除镜像版本", notes = "")
    public ResultResponse delHarborversions(@RequestBody @Valid List<HarborRepoDeleteRequest> dtos,
                                         HttpServletRequest request){
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu","user:deleteharborprojectversion");
        request.setAttribute("content","msg.operationloginterceptor.2.0.delete.harborproject.version");
        request.setAttribute("param","");
        List<Map<String, Object>> details = new ArrayList<>();
        try{
            // Requests missing a project id, repository id or tags are skipped silently rather
            // than failing the batch.
            for (HarborRepoDeleteRequest dto: dtos){
                if (StringUtils.isEmpty((dto.getProjectId() + ""))) {
                    continue;
                }
                if (StringUtils.isEmpty((dto.getRepoId() + ""))) {
                    continue;
                }
                if (null == dto.getTags() || dto.getTags().size() <= 0 ) {
                    continue;
                }
                // As in the single delete, names are dropped from the request's tag list only
                // after a successful remote delete, and errors here are swallowed.
                try {
                    Domain domain = new Domain();
                    Long domainId = -1L;
                    try {
                        domainId = Long.valueOf(request.getAttribute("domain").toString());
                    } catch (Exception e) {

                    }
                    domain.setId(domainId);
                    ProductsApi harborApi = FactoryCollection.harborApi(domain.getId());
                    List<Repository> repos = harborApi.repositoriesGet(dto.getProjectId().intValue(), null, null, null, null, null);
                    Iterator<String> its = dto.getTags().iterator();
                    if (null != repos) {
                        for (Repository r : repos) {
                            if (dto.getRepoId().intValue() != r.getId().intValue()) {
                                continue;
                            }
                            List<DetailedTag> hs = harborApi.repositoriesRepoNameTagsGet(r.getName(), null);
                            if (null != hs) {
                                for (DetailedTag tag : hs) {
                                    its = dto.getTags().iterator();
                                    while (its.hasNext()) {
                                        String tag_name = its.next();
                                        if ( tag_name.equals(tag.getName())) {
                                            try {
                                                harborApi.repositoriesRepoNameTagsTagDelete(r.getName(), tag.getName());
                                                its.remove();
                                            } catch (Exception e) {
                                                LogUtil.exception(logger, e);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }catch (Exception e){

                }
                // A request with any tag left undeleted is left out of the audit details without
                // any error being reported.
                if ( dto.getTags().size() > 0) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>();
                map.put("tag",dto.getTags());
                map.put("projectId",dto.getProjectId());
                details.add(map);
            }
            // The batch reports code 0 even when some or all requests were skipped.
            res.setCode(0);
            request.setAttribute("result","true");
            // The surrounding brackets of the list text are cut off, so "[{a=1}, {b=2}]" becomes
            // "{a=1}, {b=2}" and an empty list becomes an empty string.
            request.setAttribute("content_details_before",details.toString().substring(1,details.toString().length()-1));
            return res;
        }catch (Exception e){
            LogUtil.exception(logger,e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.frame.delete.error"));
            return res;
        }
    }

    /**
     * Deletes a remote project with all its tags and marks the local row deleted; the path id is
     * the remote project id.
     */
    @RequiresPermissions(value = { "user:deleteharborproject" })
    @RequestMapping(value = BASE_PATH+"/{id}", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)
    @ApiOperation(value = "删除分组", notes = "")
    public OperationResponse delHaroborproject(@PathVariable("id") Long id
            , HttpServletRequest request)throws Exception{
        OperationResponse res = new OperationResponse();
        res.setCode(1);
        request.setAttribute("menu","user:deleteharborproject");
        request.setAttribute("content","msg.operationloginterceptor.2.0.delete.harborproject");
        try{
            // The emptiness test runs on the concatenated text of id.
            if (StringUtils.isEmpty(id + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.frame.project.error"));
                return res;
            }

            HarborProject harborProject = harborProjectRepository.findTopByProjectId(id);

            if (null == harborProject) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.frame.project.error"));
                return res;
            }
            // Audit parameter has the form projectName##localId, set before any remote deletion.
            request.setAttribute("param",harborProject.getProjectName() +"##" + harborProject.getId());
            try {
                Domain domain = new Domain();
                Long domainId = -1L;
                try {
                    domainId = Long.valueOf(request.getAttribute("domain").toString());
                } catch (Exception e) {

                }
                domain.setId(domainId);
                ProductsApi harborApi = FactoryCollection.harborApi(domain.getId());
                List<Repository> repos = harborApi.repositoriesGet(id.intValue(), null, null, null, null, null);

                // Every tag of every repository is deleted before the project itself; the first
                // failure stops the remaining deletes and is only logged.
                try {
                    if ( null != repos ){
                        for (Repository r: repos){
                            List<DetailedTag> hs = harborApi.repositoriesRepoNameTagsGet(r.getName(), null);
                            if( null != hs){
                                for (DetailedTag tag: hs){
                                    harborApi.repositoriesRepoNameTagsTagDelete(r.getName(), tag.getName());
                                }
                            }
                        }
                    }
                    harborApi.projectsProjectIdDelete(id);
                }catch (Exception e){
                    LogUtil.exception(logger,e);
                }
            }catch (Exception e){

            }

            // The local row is marked deleted whatever happened remotely; it is not removed from
            // the table.
            harborProject.setDeleted(1);
            res.setCode(0);
            request.setAttribute("result","true");

            // The audit details start from the row's values as a map; the department branch adds
            // the organization guid and name reached through the department's org config.
            Map<String, Object> map = OperatorBaseUtil.changeValueToMap(harborProject);
            if (harborProject.getDepartment() != null) {
                map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", harborProject.getDepartment().getOrgConfig().getOrganization().getGuid());
                map.put("[[msg.operationloginterceptor.2.0.dep.name]]", harborProject.getDepartment().getOrgConfig().getOrganization().getName());
            }
            // Braces are stripped from the map text, so "{a=1, b=2}" becomes "a=1, b=2".
            request.setAttribute("content_details_before",map.toString().replaceAll("\\{","").replaceAll("\\}",""));

            return res;
        }catch (Exception e){
            LogUtil.exception(logger,e);
            res.setMessage(messageUtil.getMessage("msg.frame.delete.project.error"));
            // Rethrown so the transaction rolls back, which includes undoing the deleted mark on
            // the local row.
            throw new Exception(messageUtil.getMessage("msg.frame.delete.project.error"));
        }
    }

    /**
     * Deletes many remote projects the same way as the single delete, marks each found local row
     * deleted and returns the ids that had no local row.
     */
    @RequiresPermissions(value = { "user:deleteharborproject" })
    @RequestMapping(value = BASE_PATH + "/project", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)
    @ApiOperation(value = "批量删除分组", notes = "")
    public BatchDeleteResultResponse delHaroborprojects(@RequestBody List<Long> ids,
                                             HttpServletRequest request)throws Exception{
        BatchDeleteResultResponse res = new BatchDeleteResultResponse();
        res.setCode(1);
        request.setAttribute("menu","user:deleteharborproject");
        // Collected across the loop: ids without a local row, audit maps, and project names for
        // the audit parameter.
        List<Long> error_id = new ArrayList<>();
        List<Map<String, Object>> details = new ArrayList<>();
        List<String> names = new ArrayList<String>();
        try{
            for (Long id: ids){
                HarborProject harborProject = harborProjectRepository.findTopByProjectId(id);

                // An id with no local row is recorded as an error and nothing is deleted remotely
                // for it.
                if (null == harborProject) {
                    error_id.add(id);
                    continue;
                }
                try {
                    Domain domain = new Domain();
                    Long domainId = -1L;
                    try {
                        domainId = Long.valueOf(request.getAttribute("domain").toString());
                    } catch (Exception e) {

                    }
                    domain.setId(domainId);
                    ProductsApi harborApi = FactoryCollection.harborApi(domain.getId());
                    List<Repository> repos = harborApi.repositoriesGet(id.intValue(), null, null, null, null, null);

                    try {
                        if ( null != repos ){
                            for (Repository r: repos){
                                List<DetailedTag> hs = harborApi.repositoriesRepoNameTagsGet(r.getName(), null);
                                if( null != hs){
                                    for (DetailedTag tag: hs){
                                        harborApi.repositoriesRepoNameTagsTagDelete(r.getName(), tag.getName());
                                    }
                                }
                            }
                        }
                        harborApi.projectsProjectIdDelete(id);
                    }catch (Exception e){
                        LogUtil.exception(logger,e);
                    }
                }catch (Exception e){

                }

                // As in the single delete, the row is marked deleted even when remote deletion
                // failed.
                harborProject.setDeleted(1);
                Map<String, Object> map = OperatorBaseUtil.changeValueToMap(harborProject);
                // Unlike the single delete, the audit details here use the department's own guid
                // and name.
                if (harborProject.getDepartment() != null) {
                    map.put("[[msg.operationloginterceptor.2.0.dep.guid]]", harborProject.getDepartment().getGuid());
                    map.put("[[msg.operationloginterceptor.2.0.dep.name]]", harborProject.getDepartment().getName());
                }
                names.add(harborProject.getProjectName());
                details.add(map);
            }
            // drop ids that were not found, once iteration over ids is finished
            for(int i =ids.size() -1 ; i>= 0; i--){
                // Walking backwards keeps earlier indexes valid while removing; with an int index,
                // List.remove removes by position rather than by Long value.
                if(error_id.contains(ids.get(i))){
                    ids.remove(i);
                }
            }
            request.setAttribute("content","msg.operationloginterceptor.2.0.delete.harborproject");
            // Audit parameter is the names list and the remaining ids joined by ##, e.g. "[a,
            // b]##[3, 7]".
            request.setAttribute("param",names+"##"+ids);
            request.setAttribute("content_details_before",details.toString().substring(1,details.toString().length()-1));

            res.setCode(0);
            // Ids with no local row are returned to the caller while the overall code is 0.
            res.setErrorIds(error_id);
            request.setAttribute("result","true");
            return res;
        }catch (Exception e){
            LogUtil.exception(logger,e);
            res.setMessage(messageUtil.getMessage("msg.frame.delete.project.error"));
            throw new Exception(messageUtil.getMessage("msg.frame.delete.project.error"));
        }
    }

    /**
     * Replaces the set of departments a project is shared with by the departments in the request,
     * recording old and new department names for the audit entry.
     */
    @RequiresPermissions(value = { "user:shareharborproject" })
    @RequestMapping(value = BASE_PATH + "/share", method = RequestMethod.PUT)
    @Transactional(value = "transactionManager",rollbackFor = Exception.class)
    @ApiOperation(value = "共享镜像", notes = "",response= ResultResponse.class)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", value = "harborprojectid", required = true, dataType = "Long")
    })
    @ResponseBody
    public ResultResponse share(@Valid @RequestBody ShareHarborRequest req,
                                         BindingResult result,
                                         HttpServletRequest request){
        request.setAttribute("menu","user:shareharborproject");
        request.setAttribute("content","msg.operationloginterceptor.2.0.share.harborproject");
        // Messages in this handler are resolved through the request's locale context instead of
        // MessageUtil.
        RequestContext context = new RequestContext(request);
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        if (result.hasErrors()){
            // Only the first validation error is reported, its default message used as a message
            // key.
            res.setMessage(context.getMessage(result.getAllErrors().get(0).getDefaultMessage()));
            return res;
        }
        try {
            // The request id here is the local row id, unlike the other handlers, which use the
            // remote project id.
            HarborProject harborProject =harborProjectRepository.findOne(req.getId());
            if (null == harborProject){
                res.setCode(3);
                res.setMessage(context.getMessage("msg.frame.project.error"));
                return res;
            }
            request.setAttribute("param",harborProject.getProjectName() +"##" +harborProject.getId());
            // Stays empty when the request carries no username attribute; it is written as creator
            // and updater of the new links.
            String username = "";
            try {
                username = request.getAttribute("username").toString();
            } catch (Exception e) {
            }

            // Old department names are captured before removal so the audit entry can show the
            // previous sharing.
            List<HarborProjectDept> old_hpd=harborProjectDepartmentRepository.findByProjectId(harborProject.getProjectId());
            List<String> oldNameList = new ArrayList<>();
            List<String> newNameList = new ArrayList<>();
            if(old_hpd!=null && !old_hpd.isEmpty()){
                for( HarborProjectDept hpd : old_hpd){
                    oldNameList.add(hpd.getDepartment().getName());
                }
            }

            // All existing links for the project are removed first, so the request's list becomes
            // the complete new set; a null or empty list leaves the project shared with no
            // department.
            harborProjectDepartmentRepository.removeByProjectId(harborProject.getProjectId());

            List<HarborProjectDept> list = new ArrayList<HarborProjectDept>();
            if (null != req.getIds()) {
                for (Long auth:req.getIds()) {
                    HarborProjectDept dept = new HarborProjectDept();
                    // Ids that resolve to no department are skipped; a repeated id produces one
                    // link row per occurrence.
                    OrgConfigDepartment dep = orgConfigDepartmentRepository.findOne(auth);
                    if (null != dep){
                        newNameList.add(dep.getName());
                        dept.setDepartment(dep);
                        dept.setProjectId(harborProject.getProjectId());
                        dept.setProjectName(harborProject.getProjectName());
                        dept.setCreatedAt(new Date());
                        dept.setCreator(username);
                        dept.setUpdatedAt(new Date());
                        dept.setUpdater(username);
                        harborProjectDepartmentRepository.save(dept);
                    }
                }
            }
            request.setAttribute("result","true");
            // Before and after values are written as the share-department key followed by the name
            // lists, e.g. "=[A]" versus "=[A, B]" after the key.
            request.setAttribute("content_details_before", "[[msg.operationloginterceptor.2.0.ai.share.dep]]="+ oldNameList);
            request.setAttribute("content_details_after", "[[msg.operationloginterceptor.2.0.ai.share.dep]]="+ newNameList);
            harborProjectDepartmentRepository.save( list );
            res.setCode(0);
            return res;
        }catch (Exception e){
            LogUtil.exception(logger,e);
            res.setCode(1);
            res.setMessage(context.getMessage("msg.storage.del.error"));
            return res;
        }
    }

}
