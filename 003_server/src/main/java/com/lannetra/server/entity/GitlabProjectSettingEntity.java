/*
 * Maps one row of aicodehub_project_setting, which holds per-project policy for a repository:
 * flags, branch and tag name patterns, merge options and commit rules. Every setting is a nullable
 * wrapper type with a hand-written getter and setter. Each flag therefore has three states (true,
 * false, unset), and the object runs no checks of its own. A projectId string and a numeric
 * gitlabProjectId sit side by side in the row, and JPA persists all of it through the column
 * mappings.
 */
package com.lannetra.server.entity;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "aicodehub_project_setting")
public class GitlabProjectSettingEntity extends StringBaseEntity implements Serializable {

    /**
     * Fixed at 1, so adding or removing fields leaves the serialization id unchanged, and Java
     * deserialization of older forms is not rejected for an id mismatch.
     */
    private static final long serialVersionUID = 1L;

    /**
     * String key of the owning project, stored next to gitlabProjectId. Both are plain columns
     * with no join, so nothing here keeps the two in step.
     */
    @Column(name = "project_id")
    private String projectId;

    @Column(name = "gitlab_project_id")
    private Long gitlabProjectId;

    /**
     * Boolean wrappers are used for every flag. A NULL column loads as null, not false, so any
     * caller that unboxes a getter result, for example in an if test, throws NullPointerException
     * for an unset flag.
     */
    @Column(name = "disable_dev_create_branch")
    private Boolean disableDevCreateBranch;

    @Column(name = "disable_dev_create_tag")
    private Boolean disableDevCreateTag;

    @Column(name = "enable_pr_premerge_check")
    private Boolean enablePrPremergeCheck;

    @Column(name = "enable_gpg_validation")
    private Boolean enableGpgValidation;

    /**
     * Stored as a raw string. Nothing in this class compiles or checks the pattern, so an invalid
     * one is saved unchanged and only fails where it is later applied.
     */
    @Column(name = "branch_name_pattern")
    private String branchNamePattern;

    @Column(name = "tag_name_pattern")
    private String tagNamePattern;

    @ApiModelProperty("pullRequest开启")
    @Column(name = "pull_request_enabled")
    private Boolean pullRequestEnabled;

    @ApiModelProperty("讨论开启")
    @Column(name = "discuss_enabled")
    private Boolean discussEnabled;

    /**
     * Free-form text column with no structure enforced here. Any format it carries is defined by
     * the code that reads it.
     */
    @Column(name = "extra_settings")
    private String extraSettings;

    /**
     * Kept as a bare Integer, and nothing here limits it to the four codes the annotation lists.
     * Any other number, or null, is persisted as is.
     */
    @ApiModelProperty("1使用 PR 合入者生成 Merge Commit,2使用 PR 创建者生成 Merge Commit,3通过 merge commit 合并,4fast - forward 合并")
    @Column(name = "merge_method")
    private Integer mergeMethod;

    @ApiModelProperty("设置轻量级pr的标题前缀")
    @Column(name = "pr_title_prefix")
    private String prTitlePrefix;

    @ApiModelProperty("禁止合入自己创建的Pull Request：true-禁止，false-允许")
    @Column(name = "enable_prevent_author_merge")
    private Boolean enablePreventAuthorMerge;

    @ApiModelProperty("允许管理员强制合入：true-允许，false-禁止")
    @Column(name = "allow_maintainer_to_push")
    private Boolean allowMaintainerToPush;

    @ApiModelProperty("关闭 PR 后允许重新打开：true-允许，false-禁止")
    @Column(name = "after_disabling_pr_allowed_reopened")
    private Boolean afterDisablingPrAllowedReopened;

    @ApiModelProperty("将自动合并的 PR 状态标记为关闭状态：true-开启，false-关闭")
    @Column(name = "auto_merged_pr_sign_close")
    private Boolean autoMergedPrSignClose;

    /**
     * Like the branch and tag patterns, this regex is stored as text and is not compiled or
     * checked when set.
     */
    @ApiModelProperty("信息校验正则表达式")
    @Column(name = "commit_msg_verify_regex")
    private String commitMsgVerifyRegex;

    /**
     * The annotation gives both -1 and null the meaning "no limit", so readers must treat the two
     * alike. Other values, including 0 and other negatives, are stored without any range check.
     */
    @ApiModelProperty("提交文件限制，-1或null不限制")
    @Column(name = "commit_file_limit")
    private Integer commitFileLimit;

    @ApiModelProperty("只允许带有验证的签名提交：true开启，false关闭")
    @Column(name = "only_allow_signed_commits")
    private Boolean onlyAllowSignedCommits;

    @ApiModelProperty("项目管理员的提交不受上述规则限制：true开启，false关闭")
    @Column(name = "manager_commit_not_limit")
    private Boolean managerCommitNotLimit;

    @ApiModelProperty("禁止强制推送：true开启，false关闭")
    @Column(name = "force_push_forbidden")
    private Boolean forcePushForbidden;

    /**
     * Getters hand back the stored references directly and never replace null with a default.
     */
    public String getProjectId() {
        return projectId;
    }

    public Long getGitlabProjectId() {
        return gitlabProjectId;
    }

    public Boolean getDisableDevCreateBranch() {
        return disableDevCreateBranch;
    }

    public Boolean getDisableDevCreateTag() {
        return disableDevCreateTag;
    }

    public Boolean getEnablePrPremergeCheck() {
        return enablePrPremergeCheck;
    }

    public Boolean getEnableGpgValidation() {
        return enableGpgValidation;
    }

    public String getBranchNamePattern() {
        return branchNamePattern;
    }

    public String getTagNamePattern() {
        return tagNamePattern;
    }

    public Boolean getPullRequestEnabled() {
        return pullRequestEnabled;
    }

    public Boolean getDiscussEnabled() {
        return discussEnabled;
    }

    public String getExtraSettings() {
        return extraSettings;
    }

    public Integer getMergeMethod() {
        return mergeMethod;
    }

    public String getPrTitlePrefix() {
        return prTitlePrefix;
    }

    public Boolean getEnablePreventAuthorMerge() {
        return enablePreventAuthorMerge;
    }

    public Boolean getAllowMaintainerToPush() {
        return allowMaintainerToPush;
    }

    public Boolean getAfterDisablingPrAllowedReopened() {
        return afterDisablingPrAllowedReopened;
    }

    public Boolean getAutoMergedPrSignClose() {
        return autoMergedPrSignClose;
    }

    public String getCommitMsgVerifyRegex() {
        return commitMsgVerifyRegex;
    }

    public Integer getCommitFileLimit() {
        return commitFileLimit;
    }

    public Boolean getOnlyAllowSignedCommits() {
        return onlyAllowSignedCommits;
    }

    public Boolean getManagerCommitNotLimit() {
        return managerCommitNotLimit;
    }

    public Boolean getForcePushForbidden() {
        return forcePushForbidden;
    }

    /**
     * Setters assign without validation. On a managed instance, JPA dirty checking writes any
     * value, null included, at the next flush.
     */
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setGitlabProjectId(Long gitlabProjectId) {
        this.gitlabProjectId = gitlabProjectId;
    }

    public void setDisableDevCreateBranch(Boolean disableDevCreateBranch) {
        this.disableDevCreateBranch = disableDevCreateBranch;
    }

    public void setDisableDevCreateTag(Boolean disableDevCreateTag) {
        this.disableDevCreateTag = disableDevCreateTag;
    }

    public void setEnablePrPremergeCheck(Boolean enablePrPremergeCheck) {
        this.enablePrPremergeCheck = enablePrPremergeCheck;
    }

    public void setEnableGpgValidation(Boolean enableGpgValidation) {
        this.enableGpgValidation = enableGpgValidation;
    }

    public void setBranchNamePattern(String branchNamePattern) {
        this.branchNamePattern = branchNamePattern;
    }

    public void setTagNamePattern(String tagNamePattern) {
        this.tagNamePattern = tagNamePattern;
    }

    public void setPullRequestEnabled(Boolean pullRequestEnabled) {
        this.pullRequestEnabled = pullRequestEnabled;
    }

    public void setDiscussEnabled(Boolean discussEnabled) {
        this.discussEnabled = discussEnabled;
    }

    public void setExtraSettings(String extraSettings) {
        this.extraSettings = extraSettings;
    }

    public void setMergeMethod(Integer mergeMethod) {
        this.mergeMethod = mergeMethod;
    }

    public void setPrTitlePrefix(String prTitlePrefix) {
        this.prTitlePrefix = prTitlePrefix;
    }

    public void setEnablePreventAuthorMerge(Boolean enablePreventAuthorMerge) {
        this.enablePreventAuthorMerge = enablePreventAuthorMerge;
    }

    public void setAllowMaintainerToPush(Boolean allowMaintainerToPush) {
        this.allowMaintainerToPush = allowMaintainerToPush;
    }

    public void setAfterDisablingPrAllowedReopened(Boolean afterDisablingPrAllowedReopened) {
        this.afterDisablingPrAllowedReopened = afterDisablingPrAllowedReopened;
    }

    public void setAutoMergedPrSignClose(Boolean autoMergedPrSignClose) {
        this.autoMergedPrSignClose = autoMergedPrSignClose;
    }

    public void setCommitMsgVerifyRegex(String commitMsgVerifyRegex) {
        this.commitMsgVerifyRegex = commitMsgVerifyRegex;
    }

    public void setCommitFileLimit(Integer commitFileLimit) {
        this.commitFileLimit = commitFileLimit;
    }

    public void setOnlyAllowSignedCommits(Boolean onlyAllowSignedCommits) {
        this.onlyAllowSignedCommits = onlyAllowSignedCommits;
    }

    public void setManagerCommitNotLimit(Boolean managerCommitNotLimit) {
        this.managerCommitNotLimit = managerCommitNotLimit;
    }

    public void setForcePushForbidden(Boolean forcePushForbidden) {
        this.forcePushForbidden = forcePushForbidden;
    }
}
