/*
 * Serializable record of one label's full attributes plus the project it belongs to. Lombok @Data
 * generates getters, setters, equals, hashCode and toString over all fields.
 */
package com.lannetra.server.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class LabelWithProjectVo implements Serializable {

    private static final long serialVersionUID = 1L;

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
     * Date is mutable and Lombok getters return the stored instance, so a caller changing it
     * changes this object.
     */
    private Date createTime;

    private Date updateTime;

    private String projectId;
}
