/*
 * Extends the project view with its list of labels; equals and hashCode include the inherited
 * project fields.
 */
package com.lannetra.server.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 项目信息及其标签
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GitlabProjectWithLabelsVo extends GitlabProjectEntityVo {

    private static final long serialVersionUID = 1L;

    /**
     * 项目标签
     */
    private List<LabelInfoVo> labels;
}
