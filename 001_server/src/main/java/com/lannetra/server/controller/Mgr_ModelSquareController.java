/*
 * Serves the management side's model-square endpoints under mgr/modelsquare: unpublished project
 * lists, model labels, model-service registration, listing, status toggling and details, chat
 * completions and token statistics. Most calls go to ModelSquareService, and the label endpoint
 * reads a service through ModelSquareRepository to mark its current labels as selected. The chat
 * endpoint either writes a server-sent-event stream straight to the servlet response or returns
 * the whole reply wrapped in R. The injected collaborators are the only shared state.
 */
package com.lannetra.server.controller;

import com.alibaba.fastjson.JSONArray;
import com.lannetra.server.dao.ModelSquareRepository;
import com.lannetra.server.entity.LabelEntity;
import com.lannetra.server.entity.ModelSquareServiceEntity;
import com.lannetra.server.entity.StringBaseEntity;
import com.lannetra.server.request.ChatCompletionRequest;
import com.lannetra.server.request.ModelServiceRequest;
import com.lannetra.server.request.ModelSquareServiceQuery;
import com.lannetra.server.request.TokenStatisticRequest;
import com.lannetra.server.response.ModelServiceRequestInfoResponse;
import com.lannetra.server.response.R;
import com.lannetra.server.response.SquareServiceDetailResponse;
import com.lannetra.server.service.GitlabProjectService;
import com.lannetra.server.service.LabelService;
import com.lannetra.server.service.ModelSquareService;
import com.lannetra.server.vo.IdNameVo;
import com.lannetra.server.vo.LabelListResponseVo;
import com.lannetra.server.vo.ModelSquareServiceEntityVo;
import com.lannetra.server.vo.PageVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api("管理端-模型广场")
@RestController
@RequestMapping(value = "mgr/modelsquare")
public class Mgr_ModelSquareController {
    private static final Logger log = LoggerFactory.getLogger(Mgr_ModelSquareController.class);

    /**
     * Handles model-service creation, listing, toggling, details, chat and token statistics.
     */
    @Autowired
    private ModelSquareService modelSquareService;

    /**
     * Used only by the label endpoint, to load a service and read its labels.
     */
    @Autowired
    private ModelSquareRepository modelSquareRepository;

    /**
     * Supplies the page of projects not yet published to the square.
     */
    @Autowired
    private GitlabProjectService gitlabProjectService;

    /**
     * Builds the model-category label list, either plain or with given label ids marked as
     * selected.
     */
    @Autowired
    private LabelService labelService;

    /**
     * 获取未发布的模型列表
     */
    @GetMapping("/list")
    @ApiOperation("获取未发布模型列表")
    public R<PageVo<IdNameVo>> list(@ApiParam("当前页") @RequestParam(required = false, defaultValue = "1") Integer pageNum,
                                    @ApiParam("分页大小") @RequestParam(required = false, defaultValue = "50") Integer pageSize) {
        // Without parameters this returns the first page of 50 unpublished projects.
        return R.ok(gitlabProjectService.getUnPublishedProjects(pageNum, pageSize));
    }

    /**
     * 查询标签列表
     */
    @GetMapping("/labels")
    @ApiOperation(value = "查询标签列表")
    @Transactional
    public R<LabelListResponseVo> list(@ApiParam(value = "服务Id") @RequestParam(name = "id", required = false) String id) {
        // The read and the label access share the transaction declared on this method, so the
        // service's labels collection can still be read after findOne returns.
        if (id != null) {
            ModelSquareServiceEntity service = modelSquareRepository.findOne(id);
            List<LabelEntity> labels = service.getLabels();
            // A service with a null or empty label list falls through to the unselected list
            // below, the same as a request with no id.
            if (!CollectionUtils.isEmpty(labels)) {
                // For a service tagged with labels A and B, selectedIds becomes [A, B], and the
                // list is built with those two marked as selected.
                List<String> selectedIds = labels.stream().map(StringBaseEntity::getId).collect(Collectors.toList());
                return R.ok(labelService.getLabelListWhitDataProcessing("model", selectedIds));
            }
        }
        LabelListResponseVo response = labelService.getLabelListWhitDataProcessing("model");
        return R.ok(response);
    }

    /**
     * 创建或修改模型服务
     *
     * @param request 请求信息
     */
    @PostMapping("/service")
    @ApiOperation(value = "注册修改模型服务")
    public R createModelService(@RequestBody @Validated ModelServiceRequest request) {
        // Whether this creates a new service or updates an existing one is decided inside
        // createOrUpdateModelService from the request.
        modelSquareService.createOrUpdateModelService(request);
        return R.ok();
    }

    /**
     * 查询模型服务列表
     *
     * @param status     状态
     * @param modelName  模型名称
     * @param pageNum    当前页
     * @param pageSize   分页大小
     * @return list
     */
    @GetMapping("/service")
    @ApiOperation(value = "模型服务列表", notes = "模型服务列表")
    public R<PageVo<ModelSquareServiceEntityVo>> listModelService(
            @ApiParam("状态(0启用 1禁用 2异常)") @RequestParam(name = "status", required = false) Integer status,
            @ApiParam("模型名称") @RequestParam(name = "modelName", required = false) String modelName,
            @ApiParam("当前页") @RequestParam Integer pageNum,
            @ApiParam("分页大小") @RequestParam Integer pageSize) {
        // Optional status and modelName are copied even when null, so a null leaves that criterion
        // unset, while pageNum and pageSize are required parameters.
        ModelSquareServiceQuery query = new ModelSquareServiceQuery();
        query.setModelName(modelName);
        query.setStatus(status);
        query.setPageNum(pageNum);
        query.setPageSize(pageSize);
        return R.ok(modelSquareService.selectAll(query));
    }

    @PostMapping("/service/toggle")
    @ApiOperation("模型服务状态切换")
    public R toggleStatus(@ApiParam("服务ID") @RequestParam String serviceId) {
        // The new status is chosen by the service from the current one; the request carries only
        // the id.
        modelSquareService.toggleStatus(serviceId);
        return R.ok();
    }

    @GetMapping("/service/apiInfo")
    @ApiOperation("获取模型服务信息")
    public R<ModelServiceRequestInfoResponse> getModelServiceRequestInfo(@ApiParam("服务ID") @RequestParam String serviceId) {
        // The detail endpoint below also passes true as its second argument.
        return R.ok(modelSquareService.getModelServiceRequestInfo(serviceId, true));
    }

    @GetMapping("/service/detail")
    @ApiOperation(value = "获取模型服务信息")
    public R<SquareServiceDetailResponse> getModelServiceDetail(@ApiParam("服务ID") @RequestParam String serviceId) {
        return R.ok(modelSquareService.serviceDetail(serviceId, true));
    }

    /**
     * Producing both JSON and text/event-stream lets one URL serve plain and streaming clients,
     * with the body's stream flag choosing the mode.
     */
    @PostMapping(value = "/completions", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.TEXT_EVENT_STREAM_VALUE})
    @ApiOperation(value = "模型对话接口", notes = "与模型进行对话交互")
    public R<String> chatCompletions(@Valid @RequestBody ChatCompletionRequest request,
                                     HttpServletResponse response) throws IOException {

        // Only an explicit true streams; a null or false stream flag takes the plain path below.
        if (Boolean.TRUE.equals(request.getStream())) {
            // The content type and UTF-8 encoding are set before getWriter, because the servlet
            // writer takes its encoding when it is obtained and later changes have no effect on
            // it.
            response.setContentType(MediaType.TEXT_EVENT_STREAM_VALUE);
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Connection", "keep-alive");
            PrintWriter writer = response.getWriter();
            // streamChat writes the events into the writer and returns when the stream ends, so
            // this request thread stays busy for the whole conversation.
            modelSquareService.streamChat(request, writer);
            if (writer != null) {
                // Closing the writer ends the event stream for the client.
                writer.close();
            }
            // The reply has already been written to the response, so null is returned and no R
            // body follows the stream.
            return null;
        }

        // In non-streaming mode the full reply is collected first and returned as one string
        // inside R.
        String responseContent = modelSquareService.chat(request);
        return R.ok(responseContent);
    }


    @PostMapping(value = "/token/statistic")
    @io.swagger.v3.oas.annotations.Operation(summary = "获取token使用统计")
    public R<JSONArray> tokenStatistic(@RequestBody @Valid TokenStatisticRequest req) {
        // The request fields are passed as they are, including pixelWidth and userId, and the
        // fastjson JSONArray is returned inside R.
        return R.ok(modelSquareService.tokenStatistic(req.getServiceId(), req.getStartTime(), req.getEndTime(), req.getPixelWidth(), req.getUserId()));
    }

}
