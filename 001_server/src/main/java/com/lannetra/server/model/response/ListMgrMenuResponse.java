/*
 * Holds one menu entry as a list row: its identity, its parent by id and name, ordering, path,
 * style id, state and creation time. Type and state each appear twice, as a raw value and as a
 * Chinese label, and each pair is set independently. Only getters and setters are generated, with
 * no equals or toString.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Getter;
import lombok.Setter;

import java.util.Date;

@ApiModel(value = "ListMgrMenuResponse",
    description = "返回信息")
@Getter
@Setter
public class ListMgrMenuResponse {

    @ApiModelProperty("序号")
    private Long id;

    @ApiModelProperty("菜单名称")
    private String name;

    @ApiModelProperty("类型")
    private String type;

    @ApiModelProperty("类型(中文)")
    private String typeZh_cn;

    /**
     * Paired with parentMenuName, and nothing here keeps the two consistent.
     */
    @ApiModelProperty("上级菜单id")
    private Long parentMenuId;

    @ApiModelProperty("上级菜单名称")
    private String parentMenuName;

    @ApiModelProperty("排序")
    private Integer menuOrder;

    @ApiModelProperty("描述")
    private String description;

    @ApiModelProperty("路径")
    private String path;

    @ApiModelProperty("cssid")
    private String cssid;

    /**
     * The integer code sits beside stateZh_cn, which carries its readable label.
     */
    @ApiModelProperty("状态")
    private Integer state;

    @ApiModelProperty("状态(中文)")
    private String stateZh_cn;

    @ApiModelProperty("创建时间")
    private Date createdAt;


}
