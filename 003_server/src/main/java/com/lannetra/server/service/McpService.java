package com.lannetra.server.service;

import com.lannetra.server.entity.McpEntity;
import com.lannetra.server.request.McpAuditResponse;
import com.lannetra.server.request.McpCreateRequest;
import com.lannetra.server.request.McpDetailResponse;
import com.lannetra.server.request.SearchRequest;

import java.util.List;

import org.springframework.data.domain.Page;

/**
 * MCP
 *
 */
public interface McpService {
    /**
     * 注册/修改 mcp
     *
     * @param param
     * @param currentUserId
     */
    void createOrUpdateMcp(McpCreateRequest param, Long currentUserId);

    /**
     * 分页查询 列表
     *
     * @param param
     * @param currentUserId
     * @return
     */
    Page<McpEntity> listMcp(SearchRequest param, Long currentUserId);

    /**
     * 分页查询 列表
     *
     * @param param
     * @param isadmin
     * @return
     */
    Page<McpEntity> listMcp(SearchRequest param, Boolean isadmin);

    /**
     * 注销
     *
     * @param id
     * @param userId
     */
    void deleteMcp(String id, Long userId);

    /**
     * 禁用 启用
     *
     * @param id
     * @param currentUserId
     */
    void toggleMcp(String id, Long currentUserId);

    /**
     * get mcp detail
     * @param id
     * @param currentUserId
     * @return
     */
    McpDetailResponse getMcpDetail(String id, Long currentUserId);

    /**
     * mcp 系统使用列表
     * @param type
     * @param id
     * @param pageSize
     * @param pageNum
     * @return
     */
    List<McpAuditResponse> mcpSysAudit(String type, String id, Long pageSize, Long pageNum);

    /**
     * mcp 调用记录
     * @param id
     * @param pageSize
     * @param pageNum
     * @return
     */
    List<McpAuditResponse> mcpUseAudit(String id, Long pageSize, Long pageNum);
}
