/*
 * Exposes the label management operations as JSON POST endpoints under /mgr/label, each validating
 * its request body (or reading a path id) and handing it straight to LabelService. Service results
 * are wrapped in R: queries return the service value through R.ok, status and delete turn the
 * service's boolean into a success or failure message, and create and update return an empty R.ok
 * once the service call returns without throwing.
 */
package com.lannetra.server.controller;

import com.lannetra.server.request.CreateLabelRequest;
import com.lannetra.server.request.DeleteLabelRequest;
import com.lannetra.server.request.LabelListParamRequest;
import com.lannetra.server.request.UpdateLabelRequest;
import com.lannetra.server.request.UpdateLabelStatusRequest;
import com.lannetra.server.response.GetLabelDetailResponse;
import com.lannetra.server.response.R;
import com.lannetra.server.service.LabelService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "MGR label", description = "管理端-标签")
@RestController
@RequestMapping("/mgr/label")
public class Mgr_LabelController {

    private static final Logger log = LoggerFactory.getLogger(Mgr_LabelController.class);

    @Autowired
    private LabelService labelService;

    /**
     * Paging and filter fields come from the validated request body; the service's result is
     * returned as is inside R.ok.
     */
    @PostMapping("/list")
    @Operation(summary = "分页查询标签列表")
    public R list(@RequestBody @Validated LabelListParamRequest request) {
        return R.ok(labelService.getLabelList(request));
    }

    /**
     * Takes no input and returns whatever list of names LabelService produces.
     */
    @PostMapping("/get/names")
    @Operation(summary = "获取一级标签名称")
    public R getNames() {
        return R.ok(labelService.getLabelNames());
    }

    /**
     * 更新项目状态（启用/禁用）
     * @param request 更新项目状态请求参数
     */
    @PostMapping("/updateStatus")
    @Operation(summary = "更新项目状态(启用/禁用)")
    public R updateStatus(@RequestBody @Validated UpdateLabelStatusRequest request) {
        // The label id and new status go to the service method named updateProjectStatus; a false
        // result becomes R.fail rather than an exception.
        boolean result = labelService.updateProjectStatus(request.getLabelId(), request.getStatus());
        if (result) {
            return R.ok("状态更新成功");
        } else {
            return R.fail("状态更新失败");
        }
    }

    @PostMapping("/delete")
    @Operation(summary = "删除标签")
    public R deleteLabel(@RequestBody @Validated DeleteLabelRequest request){
        // A false result from the service is reported as R.fail with a message, so callers must
        // check the R status rather than the HTTP status.
        boolean result = labelService.deleteLabel(request.getLabelId());
        if(result){
            return R.ok("标签删除成功");
        }
        else{
            return R.fail("标签删除失败");
        }
    }

    @PostMapping("/create")
    @Operation(summary = "创建标签")
    public R create(@RequestBody @Validated CreateLabelRequest req) {
        // No value is returned on success; any exception from the service propagates to Spring's
        // error handling instead of becoming R.fail.
        labelService.createLabel(req);
        return R.ok();
    }

    @PostMapping("/update")
    @Operation(summary = "更新标签")
    public R update(@RequestBody @Validated UpdateLabelRequest req) {
        labelService.updateLabel(req);
        return R.ok();
    }

    /**
     * The id is taken from the URL path even though the mapping is POST, and no request body is
     * read.
     */
    @PostMapping("/detail/{id}")
    @Operation(summary = "根据ID查询标签详情")
    public R<GetLabelDetailResponse> getLabelDetailById(@PathVariable String id) {
        return R.ok(labelService.getLabelDetailById(id));
    }
}
