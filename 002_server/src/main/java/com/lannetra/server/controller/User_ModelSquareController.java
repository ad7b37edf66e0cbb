/*
 * Serves the user side of the model square: a paged list of enabled model services, one service's
 * detail, its online-trial request info, and chat completions against a model. List, detail and
 * API-info calls are single delegations to ModelSquareService. The chat endpoint picks its output
 * path from the request's stream flag, returning either one JSON result in R or a server-sent
 * event stream written straight into the servlet response.
 */
package com.lannetra.server.controller;

import com.lannetra.server.enums.ModelSquareEnum;
import com.lannetra.server.request.ChatCompletionRequest;
import com.lannetra.server.request.ModelSquareServiceQuery;
import com.lannetra.server.response.R;
import com.lannetra.server.service.ModelSquareService;
import com.lannetra.server.vo.ModelSquareServiceEntityVo;
import com.lannetra.server.vo.PageVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.PrintWriter;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "用户端-模型广场", tags = {"用户端-模型广场"})
@RestController
@RequestMapping({"/user/modelsquare"})
public class User_ModelSquareController {

    private static final Logger log = LoggerFactory.getLogger(User_ModelSquareController.class);

    @Resource
    private ModelSquareService modelSquareService;


    @PostMapping("/list")
    @ApiOperation(value = "模型广场列表", notes = "模型服务列表")
    @ApiImplicitParams(value = {@ApiImplicitParam(name = "pageNum", value = "当前页"),      @ApiImplicitParam(name = "pageSize", value = "分页大小")})
    public R<PageVo<ModelSquareServiceEntityVo>> listModelService(@RequestBody ModelSquareServiceQuery query) {
        // Overwrites any status the client sent, so the query passed to the service always asks
        // for enabled services.
        query.setStatus(ModelSquareEnum.STATUS_ENABLE.getCode());
        return R.ok(modelSquareService.serviceSearchList(query));
    }


    @GetMapping("/service/detail")
    @ApiOperation(value = "获取模型服务信息", notes = "获取模型服务详情")
    public R getModelServiceDetail(@ApiParam("服务ID") @RequestParam String serviceId) {
        // The false flag is fixed for this user endpoint and is passed the same way to
        // getModelServiceRequestInfo below.
        return R.ok(modelSquareService.serviceDetail(serviceId,false));
    }


    @GetMapping("/service/apiInfo")
    @ApiOperation(value = "获取模型服务信息", notes = "获取在线体验信息")
    public R getModelServiceRequestInfo(@ApiParam("服务ID") @RequestParam String serviceId) {
        return R.ok(modelSquareService.getModelServiceRequestInfo(serviceId,false));
    }



    @PostMapping(value = "/completions", produces = {"application/json", "text/event-stream"})
    @ApiOperation(value = "模型对话接口", notes = "与模型进行对话交互")
    public R chatCompletions(@Valid @RequestBody ChatCompletionRequest request, HttpServletResponse response) throws IOException {

        // 是否为流式请求：如果 "stream" 属性为 true，则处理流式输出
        if (Boolean.TRUE.equals(request.getStream())) {
            // 设置流式请求的返回结果为text/event-stream(SSE)
            response.setContentType("text/event-stream");
            // The SSE headers come before getWriter so they are set before any body is written;
            // no-cache keeps partial output from being cached and keep-alive holds the connection
            // open while events arrive.
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Connection", "keep-alive");

            PrintWriter writer = response.getWriter();
            // streamChat writes events directly into the response body through this writer, so
            // output reaches the client while the service is still running.
            modelSquareService.streamChat(request,writer);

            if (writer != null){
                // Closing the writer ends the event stream for the client once the service
                // returns.
                writer.close();
            }

            // The body has already been written, so null is returned and Spring adds no R object
            // after the stream.
            return null;
        } else {
            // Non-streaming path: the whole model reply is collected as one string and returned
            // inside R as JSON.
            String responseContent = modelSquareService.chat(request);
            return R.ok(responseContent);
        }
    }


}
