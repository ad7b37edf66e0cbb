/*
 * Exposes REST endpoints for the platform images of a domain, all kept in the Harbor registry
 * project named "frame_system". Each handler reads the domain id from the request attribute
 * "domain", gets a per-domain ProductsApi from FactoryCollection, and adds the prefix
 * "frame_system/" to the repository names it receives. An image counts as enabled when one of its
 * tags carries the Harbor label named "active"; the status endpoint adds or removes that label,
 * and the label endpoint edits the other labels. Custom logos are rows in a local table keyed by
 * repository and domain, and the list endpoint serves them behind the MinIO URL. The endpoints
 * that change data also set request attributes (menu, content, param, result, content details)
 * whose message keys refer to an operation-log interceptor.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.HarborLabelRepository;
import com.lannetra.server.dao.HarborPlatformImageLogoRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.HarborLabel;
import com.lannetra.server.entity.HarborPlatformImageLogo;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.harbor.api.ProductsApi;
import com.lannetra.server.harbor.model.DetailedTag;
import com.lannetra.server.harbor.model.Label;
import com.lannetra.server.harbor.model.Project;
import com.lannetra.server.harbor.model.Repository;
import com.lannetra.server.model.request.DeletePlatformImageTagRequest;
import com.lannetra.server.model.request.EditPlatfoemImageLabelRequest;
import com.lannetra.server.model.request.EditPlatfoemImageLogoRequest;
import com.lannetra.server.model.request.EditPlatfoemImageStatusRequest;
import com.lannetra.server.model.response.GetPlatformImageInfoResponse;
import com.lannetra.server.model.response.GetPlatformImageLabelResponse;
import com.lannetra.server.model.response.GetPlatformImageResponse;
import com.lannetra.server.model.response.GetPlatformImageTagsLabelResponse;
import com.lannetra.server.model.response.GetPlatformImageTagsResponse;
import com.lannetra.server.model.response.ListPlatformImageResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.CommonService;
import com.lannetra.server.utils.LogUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every endpoint needs the permission user:selectplatformimage and runs in a transaction that
 * rolls back on any Exception. The read and delete handlers turn failures into a response with
 * code 1, so their transactions commit. The edit handlers rethrow, so any database work they did
 * is rolled back.
 */
@RestController
@Api(description = "运维管理-平台镜像")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class PlatformImageController {

    private final static Logger logger = Logger.getLogger(PlatformImageController.class);

    /**
     * Every mapping below is built from this prefix, for example BASE_PATH + "/tag/label/set".
     */
    public static final String BASE_PATH = "/v1.1/mgr/platformimage";

    /**
     * Maps Harbor label ids to label names and types for each domain; used to build the label
     * choices and to resolve module labels.
     */
    @Autowired
    private HarborLabelRepository harborLabelRepository;

    /**
     * Stores custom logo paths per repository and domain, with a deleted flag that the list
     * endpoint filters on.
     */
    @Autowired
    private HarborPlatformImageLogoRepository harborPlatformImageLogoRepository;

    /**
     * Resolves the single Harbor tag (DetailedTag) for a repository and tag name.
     */
    @Autowired
    private CommonService commonService;

    /**
     * Turns message keys into the error text placed in responses or exceptions.
     */
    @Autowired
    private MessageUtil messageUtil;

    /**
     * Returns one page of repositories from the frame_system project. Each entry carries its tag
     * count, its times, its pull address, its optional logo and an enabled flag taken from the
     * "active" label.
     */
    @RequiresPermissions("user:selectplatformimage")
    @RequestMapping(value = PlatformImageController.BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取平台镜像列表", notes = "v3.5新增")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "search", value = "搜索内容", required = false, dataType = "String"),
            @ApiImplicitParam(name = "dateType", value = "排序方式(1表示创建时间升序，0表示创建时间降序)", required = false, dataType = "Integer"),
            @ApiImplicitParam(name = "currentPage", value = "页码", required = true, dataType = "Integer"),
            @ApiImplicitParam(name = "pagesize", value = "页码大小", required = false, dataType = "Integer")
    })
    public ResultListResponse<ListPlatformImageResponse> listPlatformimage(@RequestParam(required = false) String search,
                                                                           @RequestParam(required = false) Integer dateType,
                                                                           @RequestParam(required = true, defaultValue = "1") Integer currentPage,
                                                                           @RequestParam(required = false, defaultValue = "10") Integer pagesize, HttpServletRequest request) {
        ResultListResponse<ListPlatformImageResponse> res = new ResultListResponse<>();
        try {
            //分页处理
            if (currentPage < 1) {
                currentPage = 1;
            }

            Domain domain = new Domain();
            Long domainId = -1L;
            // A missing or non-numeric domain attribute is swallowed here, and domainId stays -1L
            // for the factory calls below.
            try {
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            } catch (Exception e) {
            }
            domain.setId(domainId);

            ProductsApi harborApi = FactoryCollection.harborApi(domain.getId());
            String url = FactoryCollection.harborDomainExternal(domain.getId());
            // A blank search becomes null. Harbor is then queried without a filter, and the total
            // further down uses the project's repository count.
            search = StringUtils.isEmpty(search) ? null : search.trim();
            String sort = null;
            // dateType 0 sends "creation_time" with no minus prefix, which Harbor reads as
            // ascending. A null, 1 or any other value sends "-creation_time", which means
            // descending.
            if (null != dateType && 0 == dateType) {
                sort = "creation_time";
            } else {
                sort = "-creation_time";
            }

            //获取平台镜像仓库业务所有仓库
            List<Project> pro = harborApi.projectsGet("frame_system", null, null, null, null);

            // Base URL that is put in front of each stored logo path.
            String minioUrl = FactoryCollection.minioUrl(domainId);

            // Arguments: project id, name filter, sort, no label filter, then the page number and
            // page size.
            List<Repository> repos = harborApi.repositoriesGet(pro.get(0).getProjectId(), search, sort, null, currentPage, pagesize);
            //生成结果包装
            for (Repository repo : repos) {
                ListPlatformImageResponse dto = new ListPlatformImageResponse();
                dto.setId(repo.getId());
                dto.setName(repo.getName());
                dto.setTags(repo.getTagsCount());
                dto.setCreated(repo.getCreationTime());
                dto.setUpdated(repo.getUpdateTime());
                // Pull address made from the external registry host and the repository name, for
                // example "host" and "frame_system/tf" give "host/frame_system/tf".
                dto.setImage(url + "/" + repo.getName());
                //自定义logo
                HarborPlatformImageLogo logo = harborPlatformImageLogoRepository.findByRepositoryAndDomainAndDeleted(repo.getName(), domain, 0);
                if (logo != null) {
                    dto.setLogo(minioUrl + logo.getLogo());
                }
                // Starts as disabled and becomes true as soon as any tag has a label named
                // "active".
                dto.setStatus(false);

                //判断镜像是否启用，harbor会在某一个tag的label中添加"active"标签文件设置为已启用
                List<DetailedTag> tags = harborApi.repositoriesRepoNameTagsGet(repo.getName(), null);
                for (DetailedTag tag : tags) {
                    for (Label label : tag.getLabels()) {
                        if ("active".equals(label.getName())) {
                            dto.setStatus(true);
                            break;
                        }
                    }
                    // The inner break only leaves the label loop, so this second break stops
                    // scanning the remaining tags once the flag is set.
                    if (dto.getStatus()) {
                        break;
                    }
                }


                res.getList().add(dto);
            }

            // The project's repository count holds for the unfiltered list; a search counts the matching repositories.
            res.setTotalElements(search == null ? pro.get(0).getRepoCount().longValue()
                    : harborApi.repositoriesGet(pro.get(0).getProjectId(), search, null, null, 1, pro.get(0).getRepoCount()).size());
            // Success. In the catch, res still holds any entries added before the failure, but the
            // code is 1 and a localized message is set.
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.frame.getlist.error"));
            return res;
        }
    }

    /**
     * Returns the detail of one repository: its enabled flag plus every tag with its creation
     * time, its own "active" status and its labels.
     */
    @RequiresPermissions("user:selectplatformimage")
    @RequestMapping(value = PlatformImageController.BASE_PATH + "/tag", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取平台镜像详情", notes = "v3.5新增")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "name", value = "镜像名字", required = false, dataType = "String"),
    })
    public ResultListResponse<GetPlatformImageResponse> getPlatformImageTag(@RequestParam(required = false) String name, HttpServletRequest request) {
        ResultListResponse<GetPlatformImageResponse> res = new ResultListResponse<>();
        // This parse runs outside the try, so a missing domain attribute throws out of the method
        // instead of returning code 1.
        Long domainId = Long.valueOf(request.getAttribute("domain").toString());
        // The repository name gets the project prefix; a null name becomes "frame_system/null".
        name = "frame_system" + "/" + name;
        try {
            String url = FactoryCollection.harborDomainExternal(domainId);
            ProductsApi harborApi = FactoryCollection.harborApi(domainId);

            //获取平台镜像仓库业务所有仓库
            List<Project> pro = harborApi.projectsGet("frame_system", null, null, null, null);

            // Harbor's name query can match more than one repository, so the loop below keeps only
            // the exact name match.
            List<Repository> repos = harborApi.repositoriesGet(pro.get(0).getProjectId(), name, null, null, null, null);
            //生成结果包装
            for (Repository repo : repos) {
                if (name.equals(repo.getName())) {
                    GetPlatformImageResponse dto = new GetPlatformImageResponse();
                    dto.setName(repo.getName());
                    dto.setTags(repo.getTagsCount());
                    dto.setCreated(repo.getCreationTime());
                    dto.setUpdated(repo.getUpdateTime());
                    dto.setImage(url + "/" + repo.getName());
                    dto.setStatus(false);

                    List<DetailedTag> tags = harborApi.repositoriesRepoNameTagsGet(repo.getName(), null);
                    List<GetPlatformImageTagsResponse> tagResponses = new ArrayList<>();
                    for (DetailedTag tag : tags) {
                        GetPlatformImageTagsResponse tagsResponse = new GetPlatformImageTagsResponse();
                        tagsResponse.setTag(tag.getName());
                        tagsResponse.setStatus(false);
                        tagsResponse.setCreated(tag.getCreated());
                        List<GetPlatformImageTagsLabelResponse> labelResponses = new ArrayList<>();
                        for (Label label : tag.getLabels()) {
                            // A tag that carries "active" marks both itself and the whole
                            // repository as enabled.
                            if ("active".equals(label.getName())) {
                                dto.setStatus(true);
                                tagsResponse.setStatus(true);
                            }
                            GetPlatformImageTagsLabelResponse labelResponse = new GetPlatformImageTagsLabelResponse();
                            labelResponse.setId(label.getId());
                            labelResponse.setName(label.getName());
                            labelResponses.add(labelResponse);
                            // The same list is assigned on every pass, so after the loop the tag's
                            // label field holds all of its labels in Harbor's order.
                            tagsResponse.setLabel(labelResponses);
                        }
                        tagResponses.add(tagsResponse);
                    }
                    dto.setTagList(tagResponses);
                    res.getList().add(dto);
                }
            }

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
     * Lists the labels that can be chosen for one tag: every type-0 label of the domain plus the
     * "gpu" and "x86" labels. Each entry has a selected flag and the module numbers it applies to.
     */
    @RequiresPermissions("user:selectplatformimage")
    @RequestMapping(value = PlatformImageController.BASE_PATH + "/tag/label", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取平台镜像标签详情", notes = "v3.5新增")
    @ApiImplicitParams({
            @ApiImplicitParam(name = "name", value = "镜像名字", required = false, dataType = "String"),
            @ApiImplicitParam(name = "tag", value = "tag名字", required = false, dataType = "String"),
    })
    public ResultListResponse<GetPlatformImageLabelResponse> getPlatformImageTagLabel(@RequestParam(required = false) String name, @RequestParam(required = false) String tag, HttpServletRequest request) {
        ResultListResponse<GetPlatformImageLabelResponse> res = new ResultListResponse<>();
        Long domainId = Long.valueOf(request.getAttribute("domain").toString());
        name = "frame_system" + "/" + name;
        try {
            // 获取harbor label对应关系
            List<HarborLabel> labels = harborLabelRepository.findByTypeAndDomainId(0, domainId);
            HarborLabel gpuLabel = harborLabelRepository.findByNameAndDomainId("gpu", domainId);
            HarborLabel x86Label = harborLabelRepository.findByNameAndDomainId("x86", domainId);
            labels.add(gpuLabel);
            labels.add(x86Label);

            // The tag being edited, whose current labels decide the selected flags.
            DetailedTag harborImage = commonService.getHarborImage(domainId, name, tag);
            for (HarborLabel label : labels) {
                GetPlatformImageLabelResponse model = new GetPlatformImageLabelResponse();
                model.setId(label.getHarborId());
                model.setName(label.getName());
                // selected is 1 only when the tag has a label whose id equals this row's Harbor
                // id; a tag with no labels gives 0 for every row.
                if (CollectionUtils.isEmpty(harborImage.getLabels())) {
                    model.setSelected(0);
                } else {
                    if (harborImage.getLabels().stream().anyMatch(l -> label.getHarborId().equals(l.getId()))) {
                        model.setSelected(1);
                    } else {
                        model.setSelected(0);
                    }
                }
                // Module numbers use the mapping in the edit endpoint: 0 ai-develop, 1 ai-job, 2
                // ai-serve. gpu and x86 get none, matlab and ray get [0], tensorflow and pytorch
                // get [0,1,2], and any other name gets [0,1].
                List<Integer> module = new ArrayList<>();
                switch (label.getName()) {
                    case "gpu":
                    case "x86":
                        break;
                    case "matlab":
                    case "ray":
                        module.add(0);
                        break;
                    case "tensorflow":
                    case "pytorch":
                        module.add(0);
                        module.add(1);
                        module.add(2);
                        break;
                    default:
                        module.add(0);
                        module.add(1);
                }
                model.setModule(module);

                res.getList().add(model);
            }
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
     * Makes the tag's labels match the requested label ids plus the labels for the requested
     * modules. It removes extra labels first and then adds the missing ones; the "active" label is
     * never removed here.
     */
    @RequiresPermissions("user:selectplatformimage")
    @RequestMapping(value = PlatformImageController.BASE_PATH + "/tag/label/set", method = RequestMethod.POST)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "修改平台镜像标签", notes = "v3.5新增", response = ResultResponse.class)
    public ResultResponse editPlatformImageTagLabel(@RequestBody EditPlatfoemImageLabelRequest req, HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        // Starts as a failure so that only the full path below reports success.
        res.setCode(1);

        // The audit attributes are set before the try, so a failed attempt is still recorded with
        // its param in the form "repo:tag".
        request.setAttribute("menu", "user:selectplatformimage");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.platfrom.image.label");
        request.setAttribute("param", req.getRepoName() + ":" + req.getTag());
        try {
            Long domainId = Long.valueOf(request.getAttribute("domain").toString());
            ProductsApi harborApi = FactoryCollection.harborApi(domainId);
            String repoName = "frame_system" + "/" + req.getRepoName();
            DetailedTag harborImage = commonService.getHarborImage(domainId, repoName, req.getTag());
            List<Integer> labelIds = req.getLabelIds();
            List<Integer> modules = req.getModule();

            // 模块编号对应的label：0--ai-develop，1--ai-job，2--ai-serve
            if (!CollectionUtils.isEmpty(modules)) {
                List<String> mList = new ArrayList<>(3);
                if (modules.contains(0)) {
                    mList.add("ai-develop");
                }
                if (modules.contains(1)) {
                    mList.add("ai-job");
                }
                if (modules.contains(2)) {
                    mList.add("ai-serve");
                }
                List<HarborLabel> labels = harborLabelRepository.findByDomainIdAndNameIn(domainId, mList);
                // The repository result is wrapped in Optional so that a null list adds nothing.
                Optional.ofNullable(labels).ifPresent(harborLabels -> harborLabels.forEach(l -> labelIds.add(l.getHarborId())));
            }
            //先删除label
            List<Label> labels = harborImage.getLabels();
            // Labels on the tag whose id is not requested. For example, a tag holding {3, 5,
            // active 9} with a request for {5, 7} yields 3 and 9 here.
            List<Label> removeLabels = labels.stream().filter(l -> !req.getLabelIds().contains(l.getId())).collect(Collectors.toList());
            for (Label label : removeLabels) {
                // Skipping "active" keeps the enabled state out of this endpoint; in the example
                // only label 3 is deleted.
                if (!"active".equals((label.getName()))) {
                    harborApi.repositoriesRepoNameTagsTagLabelsLabelIdDelete(repoName, req.getTag(), label.getId());
                }
            }

            //再增加
            for (Integer labelId : req.getLabelIds()) {
                // Only ids the tag does not yet carry are added. Each one is fetched first,
                // because the post needs the full Label object. In the example only 7 is posted.
                if (labels.stream().noneMatch(l -> labelId.equals(l.getId()))) {
                    Label label = harborApi.labelsIdGet(labelId.longValue());
                    harborApi.repositoriesRepoNameTagsTagLabelsPost(repoName, req.getTag(), label);
                }
            }

            // The label names before and after come from the client and are recorded as given.
            request.setAttribute("content_details_before", req.getLabelNamesBefore());
            request.setAttribute("content_details_after", req.getLabelNames());
            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.frame.mod.state.error"));
            throw new Exception(messageUtil.getMessage("msg.frame.mod.state.error"));
        }
    }

    /**
     * Enables or disables an image by managing the "active" label on one tag, or on every tag when
     * no tag name is given.
     */
    @RequiresPermissions("user:selectplatformimage")
    @RequestMapping(value = PlatformImageController.BASE_PATH + "/repo/status", method = RequestMethod.POST)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "修改平台镜像状态", notes = "v3.5新增", response = ResultResponse.class)
    public ResultResponse editPlatformImageStatus(@RequestBody EditPlatfoemImageStatusRequest req, HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);

        request.setAttribute("menu", "user:selectplatformimage");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.platfrom.image.status");
        request.setAttribute("param", req.getName() + ":" + req.getTagName());

        try {
            Long domainId = Long.valueOf(request.getAttribute("domain").toString());
            ProductsApi harborApi = FactoryCollection.harborApi(domainId);

            // Looks through the labels of scope "g" (global labels in Harbor's API) for the one
            // named "active"; if several match, the last one wins.
            List<Label> labs = harborApi.labelsGet("g", null, null, null, null);
            Label active = null;
            if (null != labs) {
                for (Label l : labs) {
                    if ("active".equals(l.getName())) {
                        active = l;
                    }
                }
            }

            String repoName = "frame_system" + "/" + req.getName();
            List<DetailedTag> tags = harborApi.repositoriesRepoNameTagsGet(repoName, null);
            for (DetailedTag tag : tags) {
                // An empty tag name applies the change to every tag; otherwise only the tag with
                // that exact name is changed.
                if (!StringUtils.isEmpty(req.getTagName())) {
                    if (!req.getTagName().equals(tag.getName())) {
                        continue;
                    }
                }
                // Removes the label first and ignores any failure, for example when the tag does
                // not carry it. Enabling therefore leaves exactly one "active" label on the tag,
                // and disabling leaves none.
                try {
                    harborApi.repositoriesRepoNameTagsTagLabelsLabelIdDelete(repoName, tag.getName(), active.getId());
                } catch (Exception e) {

                }
                // Enabling one named tag does not touch the "active" label on the repository's
                // other tags.
                if (req.getStatus()) {
                    harborApi.repositoriesRepoNameTagsTagLabelsPost(repoName, tag.getName(), active);
                }
            }

            // The before and after states are recorded as message-key placeholders, chosen from
            // the flags the client sent.
            request.setAttribute("content_details_before",
                    req.getStatusBefore() ? "[[msg.operationloginterceptor.2.0.enable]]" : "[[msg.operationloginterceptor.2.0.disable]]");
            request.setAttribute("content_details_after",
                    req.getStatus() ? "[[msg.operationloginterceptor.2.0.enable]]" : "[[msg.operationloginterceptor.2.0.disable]]");
            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.frame.mod.state.error"));
            throw new Exception(messageUtil.getMessage("msg.frame.mod.state.error"));
        }
    }

    /**
     * Deletes each named repository from the frame_system project, one Harbor call at a time, in
     * list order.
     */
    @RequiresPermissions("user:selectplatformimage")
    @RequestMapping(value = PlatformImageController.BASE_PATH, method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除镜像", notes = "v3.5新增")
    public ResultResponse deletePlatformImage(@RequestBody @Valid List<String> names, HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:selectplatformimage");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.platfrom.image.delete");
        // The audit param holds the names as sent, without the project prefix.
        request.setAttribute("param", names);
        try {
            Long domainId = Long.valueOf(request.getAttribute("domain").toString());
            ProductsApi harborApi = FactoryCollection.harborApi(domainId);
            //删除镜像
            for (String name : names) {
                // Reassigning the loop variable does not change the names list, so the list stays
                // unprefixed for the audit attributes.
                name = "frame_system" + "/" + name;
                // The first failure stops the loop. Repositories already deleted stay deleted, and
                // the response gets code 1.
                harborApi.repositoriesRepoNameDelete(name);
            }
            res.setCode(0);
            request.setAttribute("result", "true");
            request.setAttribute("content_details_before", names);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.frame.delete.error"));
            return res;
        }
    }

    /**
     * Deletes a single tag of one frame_system repository.
     */
    @RequiresPermissions("user:selectplatformimage")
    @RequestMapping(value = PlatformImageController.BASE_PATH + "/tag", method = RequestMethod.DELETE)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "删除镜像tag", notes = "v3.5新增")
    public ResultResponse deletePlatformImageTag(@RequestBody @Valid DeletePlatformImageTagRequest req, HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        res.setCode(1);
        request.setAttribute("menu", "user:selectplatformimage");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.delete.harborproject.version");
        request.setAttribute("param", "");
        try {
            Long domainId = Long.valueOf(request.getAttribute("domain").toString());
            ProductsApi harborApi = FactoryCollection.harborApi(domainId);
            //删除镜像tag
            harborApi.repositoriesRepoNameTagsTagDelete("frame_system" + "/" + req.getName(), req.getTagName());
            res.setCode(0);
            request.setAttribute("result", "true");
            // The name and tag are joined without a separator, so repository "tf" and tag "v1" are
            // recorded as "frame_system/tfv1".
            request.setAttribute("content_details_before", "frame_system" + "/" + req.getName() + req.getTagName());
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.frame.delete.error"));
            return res;
        }
    }

    /**
     * Creates or updates the logo row for a repository in this domain. The path stored here is the
     * one the list endpoint puts after the MinIO URL.
     */
    @RequiresPermissions("user:selectplatformimage")
    @RequestMapping(value = PlatformImageController.BASE_PATH + "/tag/logo/set", method = RequestMethod.POST)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "修改平台镜像图标", notes = "v3.5新增", response = ResultResponse.class)
    public ResultResponse editPlatformImageLogo(@RequestBody EditPlatfoemImageLogoRequest req, HttpServletRequest request) throws Exception {
        ResultResponse res = new ResultResponse();
        res.setCode(1);

        request.setAttribute("menu", "user:selectplatformimage");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.harborproject.status");
        try {
            Long domainId = Long.valueOf(request.getAttribute("domain").toString());
            FactoryCollection.harborApi(domainId);
            // A new Domain that carries only the id is enough as the lookup and ownership key for
            // the logo row.
            Domain domain = new Domain();
            domain.setId(domainId);
            String repoName = "frame_system" + "/" + req.getRepoName();
            // This lookup ignores the deleted flag, unlike the list endpoint. An existing row
            // keeps its deleted value, and only new rows start at 0.
            HarborPlatformImageLogo logo = harborPlatformImageLogoRepository.findByRepositoryAndDomain(repoName, domain);
            if (logo == null) {
                logo = new HarborPlatformImageLogo();
                logo.setRepository(repoName);
                logo.setDomain(domain);
                logo.setDeleted(0);
            }
            // The logo value is stored exactly as sent; the list endpoint puts the MinIO base URL
            // in front of it.
            logo.setLogo(req.getLogo());
            harborPlatformImageLogoRepository.save(logo);

            // param is set only after the save succeeds, so a failed attempt is logged without the
            // repository name.
            request.setAttribute("param", req.getRepoName());
            request.setAttribute("result", "true");

            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.frame.mod.state.error"));
            throw new Exception(messageUtil.getMessage("msg.frame.mod.state.error"));
        }
    }

    /**
     * Returns the external registry address and the login user name and password configured for
     * the request's domain. The domain attribute is parsed before the try, so a missing value
     * throws instead of returning code 1.
     */
    @RequiresPermissions("user:selectplatformimage")
    @RequestMapping(value = PlatformImageController.BASE_PATH + "/info", method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取镜像仓库地址和登录信息", notes = "v3.5新增")
    public GetPlatformImageInfoResponse getPlatformImageInfo(HttpServletRequest request) {
        GetPlatformImageInfoResponse res = new GetPlatformImageInfoResponse();
        Long domainId = Long.valueOf(request.getAttribute("domain").toString());
        try {
            res.setHarborUrl(FactoryCollection.harborDomainExternal(domainId));
            res.setHarborUsername(FactoryCollection.harborUsername(domainId));
            res.setHarborPwd(FactoryCollection.harborPassword(domainId));
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.resource.experiment.get.error"));
            return res;
        }
    }
}
