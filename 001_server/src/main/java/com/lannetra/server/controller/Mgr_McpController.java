/*
 * Serves MCP service administration under /mgr/mcp: create or edit, paged listing, delete, status
 * toggling, detail lookup and two audit queries, each delegated to McpService. The create, delete,
 * toggle and detail calls all pass null as the service's second argument, and the two list
 * endpoints differ only in the boolean handed to listMcp. Paged results are copied from a Spring
 * Data Page into a PageVo before being wrapped in R.ok.
 */
package com.lannetra.server.controller;

import com.lannetra.server.entity.McpEntity;
import com.lannetra.server.request.McpCreateRequest;
import com.lannetra.server.request.SearchRequest;
import com.lannetra.server.response.R;
import com.lannetra.server.service.McpService;
import com.lannetra.server.vo.PageVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.v3.oas.annotations.Operation;

import java.io.IOException;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "管理端-mcp")
@RestController
@RequestMapping("/mgr/mcp")
public class Mgr_McpController {

    private static final Logger log = LoggerFactory.getLogger(Mgr_McpController.class);

    @Resource
    private McpService mcpService;

    @PostMapping
    @ApiOperation("创建或编辑Mcp服务")
    public R createMcpServer(@RequestBody @Valid McpCreateRequest req) {
        // Creation and editing share one endpoint; the service decides which applies from the
        // request, and null is passed as its second argument.
        mcpService.createOrUpdateMcp(req,null);
        return R.ok();
    }

    @PostMapping("/list")
    @ApiOperation("查询官方Mcp服务")
    public R listMcpServer(@RequestBody @Valid SearchRequest req) {
        // PageVo is filled from the Page: its content list, total element count and total page
        // count.
        PageVo<McpEntity> response = new PageVo<>();
        // The false flag is the only thing separating this listing from the user listing below,
        // which passes true.
        Page<McpEntity> page = mcpService.listMcp(req, false);
        response.setList(page.getContent());
        response.setTotal(page.getTotalElements());
        response.setPages(page.getTotalPages());
        return R.ok(response);
    }

    @PostMapping("/user-mcp/list")
    @Operation(description = "查询用户Mcp服务")
    public R listMcpUserServer(@RequestBody @Valid SearchRequest req) {
        PageVo<McpEntity> response = new PageVo<>();
        // Same paging and PageVo copy as the official listing, but with listMcp's flag set to
        // true.
        Page<McpEntity> page = mcpService.listMcp(req, true);
        response.setList(page.getContent());
        response.setTotal(page.getTotalElements());
        response.setPages(page.getTotalPages());
        return R.ok(response);
    }

    @PostMapping("/delete")
    @ApiOperation(("删除Mcp服务"))
    public R deleteMcpServer(@RequestParam("id") String mcpId) {
        mcpService.deleteMcp(mcpId,null);
        return R.ok();
    }

    @PostMapping("/toggle")
    @ApiOperation("切换Mcp服务状态")
    public R toggleMcpStatus(@RequestParam("id") String mcpId) {
        // No target state is sent; the service toggles the current one, again with null as the
        // second argument.
        mcpService.toggleMcp(mcpId,null);
        return R.ok();
    }

    @GetMapping("/detail")
    @ApiOperation("查询Mcp服务详情")
    public R mcpDetail(@ApiParam("mcp id") @RequestParam("id") String mcpId) throws IOException {
        // IOException from the service is declared and propagates to Spring rather than being
        // wrapped in R.fail.
        return R.ok(mcpService.getMcpDetail(mcpId, null));
    }

    @GetMapping("/audit/sys")
    @ApiOperation("Mcp系统审计")
    public R mcpSysAudit(
            @ApiParam("mcp id") @RequestParam("id") String mcpId,
            @ApiParam("用户名") @RequestParam(value = "username", required = false) String username,
            @ApiParam("开始时间") @RequestParam("start") Long start,
            @ApiParam("终止时间") @RequestParam("end") Long end) {
        // username is optional and may reach the service as null; start and end are required, and
        // a missing one makes Spring reject the request before this runs.
        return R.ok(mcpService.mcpSysAudit(mcpId,username,start,end));
    }

    @GetMapping("/audit/use")
    @ApiOperation("Mcp使用审计")
    public R mcpUseAudit(
            @ApiParam("用户名") @RequestParam(value = "username", required = false) String username,
            @ApiParam("开始时间") @RequestParam("start") Long start,
            @ApiParam("终止时间") @RequestParam("end") Long end) {
        // Same time window and optional username as the system audit, but without an MCP id.
        return R.ok(mcpService.mcpUseAudit(username,start,end));
    }
}
