/*
 * Describes one saved set of training-job parameters for API output as a mutable bean: id and text
 * seq, name, image, creation time, creator, node count, resource package and a flag for whether
 * the creator has quit. Every field is nullable and independent, with plain getters and setters
 * and no checks.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel("训练任务参数")
public class JobParamModel {
    @ApiModelProperty("参数id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    /**
     * image is stored as given; no repository or tag parsing happens here.
     */
    @ApiModelProperty("镜像")
    private String image;

    @ApiModelProperty("创建时间")
    private Date createTime;

    /**
     * seq is a text identifier kept separate from the numeric id; nothing keeps the two in step.
     */
    @ApiModelProperty("ID")
    private String seq;

    @ApiModelProperty("用户名")
    private String username;

    @ApiModelProperty("姓名")
    private String fullName;

    /**
     * replicas is a boxed Integer node count and may be null, so callers must check before
     * unboxing.
     */
    @ApiModelProperty("节点数")
    private Integer replicas;

    /**
     * pack is held by reference, so changes made through getPack affect this model.
     */
    @ApiModelProperty("配置")
    private PackageInfoModel pack;

    /**
     * creatorQuited is an Integer flag with two documented values, neither enforced here.
     */
    @ApiModelProperty("创建者是否已退出:0未退出，1已退出")
    private Integer creatorQuited;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getSeq() {
        return seq;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public Integer getReplicas() {
        return replicas;
    }

    public PackageInfoModel getPack() {
        return pack;
    }

    public Integer getCreatorQuited() {
        return creatorQuited;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setReplicas(Integer replicas) {
        this.replicas = replicas;
    }

    public void setPack(PackageInfoModel pack) {
        this.pack = pack;
    }

    public void setCreatorQuited(Integer creatorQuited) {
        this.creatorQuited = creatorQuited;
    }
}
