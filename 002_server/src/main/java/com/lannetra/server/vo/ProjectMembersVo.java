/*
 * Pairs the project members, held as loose key-value maps, with the pending share requests.
 */
package com.lannetra.server.vo;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 项目成员及待审核的共享申请
 */
@Data
public class ProjectMembersVo {
    private List<Map<String, Object>> members;

    private List<GitLibraryShareEntityVo> shares;
}
