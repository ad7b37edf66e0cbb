/*
 * Holds one project's record: owner user ids, the repository's numeric id, path, web, HTTP and SSH
 * addresses, license, visibility flag, counts and creation time. Lombok's @Data generates getters,
 * setters, equals, hashCode and toString from these fields, and Serializable lets instances go
 * through Java serialization.
 */
package com.lannetra.server.vo;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * <p>
 * 项目表-存储创建的项目的全局的信息 Vo类
 * </p>
 */
@Data
public class GitlabProjectEntityVo implements Serializable {

    /**
     * Checked when deserializing; a stream written with a different value is rejected with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    /**
    * system_user用户id
    */
    private String systemUserId;
    /**
    * 智慧工技平台用户id
    */
    private String uppUserId;
    /**
    * 项目项目的id
    */
    private Long gitlabProjectId;
    /**
    * model名称
    */
    private String modelName;
    /**
    * modelId
    */
    private String modelId;
    /**
    * 开源许可证
    */
    private String licenseTemplate;
    /**
    * 公开的类型【1】公开 【0】私有
    */
    private Integer publicFlag;

    /**
    * 拥有者
    */
    private String projectOwner;
    /**
    * 项目的web展示地址
    */
    private String projectWebUrl;
    /**
    * 默认主分支状态
    */
    private Integer status;
    /**
    * http访问地址
    */
    private String httpUrlToRepo;
    /**
    * ssh访问地址
    */
    private String sshUrlToRepo;
    /**
    * 项目的创建时间
    */
    private Date createTime;
    /**
    * 项目的下载次数
    */
    private Integer downloadCount;
    /**
    * 模型的分支数
    */
    private Integer branchCount;

    /**
    * 项目路径
    */
    private String projectPath;


}
