/*
 * One selectable menu level (1 first, 2 second) with a display name and a state of 0 unselected or
 * 1 selected; it is filled by setters and read by the serializer, and all fields stay null until
 * set.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "GetMgrMenuLevelResponse", description = "菜单类型列表")
public class GetMgrMenuLevelResponse {
  @ApiModelProperty("类型　1一级,２二级")
  private Integer level;

  @ApiModelProperty("类型名称")
  private String name;

  @ApiModelProperty("类型状态　0不选中,1选中")
  private Integer state;

  public Integer getLevel() {
    return level;
  }

  public String getName() {
    return name;
  }

  public Integer getState() {
    return state;
  }

  public void setLevel(Integer level) {
    this.level = level;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setState(Integer state) {
    this.state = state;
  }
}
