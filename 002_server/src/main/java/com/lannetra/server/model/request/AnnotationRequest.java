/*
 * Describes a new annotation instance. It holds a name, an admin account and password, a container
 * image given as separate repository and tag, and the ids of the package and the storage to mount.
 * All seven fields are @NotNull, so a validated request must carry each one. @NotNull checks only
 * for null, so empty strings still pass.
 */
package com.lannetra.server.model.request;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotNull;

@ApiModel("创建标注请求参数")
public class AnnotationRequest {
    @ApiModelProperty(value = "名称", required = true)
    @NotNull
    private String name;

    /**
     * The only required field whose API note does not set required = true, though validation still
     * rejects null.
     */
    @NotNull
    @ApiModelProperty("管理员账号")
    private String username;

    @ApiModelProperty(value = "管理员密码", required = true)
    @NotNull
    private String password;

    /**
     * The image is split into repository and tag here, with no combined form in this class.
     */
    @ApiModelProperty(value = "镜像仓库", required = true)
    @NotNull
    private String repository;

    @ApiModelProperty(value = "镜像版本", required = true)
    @NotNull
    private String tag;

    /**
     * pack and storage are ids that refer to existing records, not names.
     */
    @ApiModelProperty(value = "套餐id", required = true)
    @NotNull
    private Long pack;

    @ApiModelProperty(value = "挂载的存储id", required = true)
    @NotNull
    private Long storage;

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getRepository() {
        return repository;
    }

    public String getTag() {
        return tag;
    }

    public Long getPack() {
        return pack;
    }

    public Long getStorage() {
        return storage;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setPack(Long pack) {
        this.pack = pack;
    }

    public void setStorage(Long storage) {
        this.storage = storage;
    }
}
