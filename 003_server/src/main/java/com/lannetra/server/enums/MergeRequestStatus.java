/*
 * Lists merge request states, each with a lowercase snake_case code and a Chinese description of
 * why the request can or cannot be merged.
 */
package com.lannetra.server.enums;

/**
 * 合并请求状态
 */
public enum MergeRequestStatus {

    BLOCKED_STATUS("blocked_status", "被另一个合并请求阻止"),
    BROKEN_STATUS("broken_status", "由于潜在冲突无法合并到目标分支"),
    CHECKING("checking", "正在测试是否可以进行有效合并"),
    UNCHECKED("unchecked", "尚未测试是否可以进行有效合并"),
    CI_MUST_PASS("ci_must_pass", "合并前必须成功完成CI/CD流水线"),
    CI_STILL_RUNNING("ci_still_running", "CI/CD流水线仍在运行"),
    DISCUSSIONS_NOT_RESOLVED("discussions_not_resolved", "合并前必须解决所有讨论"),
    DRAFT_STATUS("draft_status", "由于合并请求是草稿而无法合并"),
    EXTERNAL_STATUS_CHECKS("external_status_checks", "合并前所有状态检查必须通过"),
    MERGEABLE("mergeable", "可直接合入"),
    NOT_APPROVED("not_approved", "合并前需要审批"),
    NOT_OPEN("not_open", "合并前合并请求必须处于打开状态"),
    POLICIES_DENIED("policies_denied", "合并请求包含被拒绝的策略"),
    SAME_REF("same_ref", "当前代码无改动");

    /**
     * The code is the lowercase form of the constant name, for example not_open for NOT_OPEN.
     */
    MergeRequestStatus(String code, String description) {
        this.code = code;
        this.description = description;
    }

    private final String code;
    private final String description;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the code, so string concatenation and logging yield ci_must_pass rather than
     * CI_MUST_PASS. valueOf still needs the constant name.
     */
    @Override
    public String toString() {
        return this.code;
    }
}
