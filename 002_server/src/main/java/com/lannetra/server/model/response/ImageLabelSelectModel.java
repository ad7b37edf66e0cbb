/*
 * One selectable image label for a picker, with its id and name, whether it is currently chosen,
 * and the modules it applies to.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "镜像标签选择")
public class ImageLabelSelectModel {

    @ApiModelProperty(value = "id")
    private Integer id;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "0未选中，1已选")
    private Integer selected;

    /**
     * A label may cover several modules, for example [0, 2] for training environment and inference
     * service. The setter stores the list reference as given.
     */
    @ApiModelProperty(value = "0训练环境，1训练任务,2推理服务")
    private List<Integer> module;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(Integer selected) {
        this.selected = selected;
    }

    public void setModule(List<Integer> module) {
        this.module = module;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getSelected() {
        return selected;
    }

    public List<Integer> getModule() {
        return module;
    }
}
