/*
 * Tree node for labels: each instance holds one label's fields, a selected marker and a list of
 * child nodes, and a hierarchy is formed by linking nodes through childrenList. Two static
 * factories build flat nodes, one from a LabelEntity and one by copying another node. Neither
 * factory fills childrenList, so callers attach children afterwards.
 */
package com.lannetra.server.vo;

import com.lannetra.server.entity.LabelEntity;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Getter
@Setter
public class LabelHierarchyVo {
    /**
     * 主键
     */
    private String id;
    private String labelName;
    private Integer labelLevel;
    private Integer labelOrder;
    private String labelChineseName;
    private String labelEnglishName;
    private Integer status;
    private String iconFile;
    private String labelCode;
    private String modelOrDataset;
    private String parentId;
    private String parentLabelName;
    private Integer recommendFlag;
    /**
     * Defaults to 0. fromLabelEntity leaves that default, while fromLabelHierarchyVo overwrites it
     * with the source's value, which may be null.
     */
    private Integer selected=0;
    /**
     * Null until a caller sets it, because neither factory creates or copies it.
     */
    private List<LabelHierarchyVo> childrenList;
    private String describe;
    /**
     * Copies each scalar field from the entity into a new node, leaving selected at 0 and
     * childrenList null. A null argument throws NullPointerException at the first getter.
     */
    public static  LabelHierarchyVo fromLabelEntity(LabelEntity labelEntity) {
        LabelHierarchyVo hierarchyVo = new LabelHierarchyVo();
        hierarchyVo.setId(labelEntity.getId());
        hierarchyVo.setLabelName(labelEntity.getLabelName());
        hierarchyVo.setLabelLevel(labelEntity.getLabelLevel());
        hierarchyVo.setLabelOrder(labelEntity.getLabelOrder());
        hierarchyVo.setLabelChineseName(labelEntity.getLabelChineseName());
        hierarchyVo.setLabelEnglishName(labelEntity.getLabelEnglishName());
        hierarchyVo.setStatus(labelEntity.getStatus());
        hierarchyVo.setIconFile(labelEntity.getIconFile());
        hierarchyVo.setLabelCode(labelEntity.getLabelCode());
        hierarchyVo.setModelOrDataset(labelEntity.getModelOrDataset());
        hierarchyVo.setParentId(labelEntity.getParentId());
        hierarchyVo.setParentLabelName(labelEntity.getParentLabelName());
        hierarchyVo.setRecommendFlag(labelEntity.getRecommendFlag());
        hierarchyVo.setDescribe(labelEntity.getDescribe());
        return hierarchyVo;
    }
    /**
     * Copies a node's own fields, including selected, but not its children, so the copy can be
     * given a different child list without changing the source tree.
     */
    public static  LabelHierarchyVo fromLabelHierarchyVo(LabelHierarchyVo labelEntity) {
        LabelHierarchyVo hierarchyVo = new LabelHierarchyVo();
        hierarchyVo.setId(labelEntity.getId());
        hierarchyVo.setLabelName(labelEntity.getLabelName());
        hierarchyVo.setLabelLevel(labelEntity.getLabelLevel());
        hierarchyVo.setLabelOrder(labelEntity.getLabelOrder());
        hierarchyVo.setLabelChineseName(labelEntity.getLabelChineseName());
        hierarchyVo.setLabelEnglishName(labelEntity.getLabelEnglishName());
        hierarchyVo.setStatus(labelEntity.getStatus());
        hierarchyVo.setIconFile(labelEntity.getIconFile());
        hierarchyVo.setLabelCode(labelEntity.getLabelCode());
        hierarchyVo.setModelOrDataset(labelEntity.getModelOrDataset());
        hierarchyVo.setParentId(labelEntity.getParentId());
        hierarchyVo.setParentLabelName(labelEntity.getParentLabelName());
        hierarchyVo.setRecommendFlag(labelEntity.getRecommendFlag());
        hierarchyVo.setSelected(labelEntity.getSelected());
        hierarchyVo.setDescribe(labelEntity.getDescribe());

        return hierarchyVo;
    }
}
