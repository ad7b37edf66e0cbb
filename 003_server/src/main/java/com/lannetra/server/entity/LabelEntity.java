/*
 * Maps one label row of aicodehub_label: its names in several languages, level and order, status
 * and flags, icon, code, and a parent reference held as a plain string id instead of a JPA
 * relation. Lombok's @Getter and @Setter generate the accessors, and the key comes from
 * StringBaseEntity.
 */
package com.lannetra.server.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "aicodehub_label")
public class LabelEntity extends StringBaseEntity implements Serializable {

    /**
     * A fixed version id keeps serialized labels readable after compatible changes, such as adding
     * or removing a field.
     */
    private static final long serialVersionUID = 1L;

    @Column(name = "label_name")
    private String labelName;

    @Column(name = "label_level")
    private Integer labelLevel;

    @Column(name = "label_order")
    private Integer labelOrder;

    @Column(name = "label_chinese_name")
    private String labelChineseName;

    @Column(name = "label_english_name")
    private String labelEnglishName;

    @Column(name = "status")
    private Integer status;

    @Column(name = "icon_file")
    private String iconFile;

    @Column(name = "label_code")
    private String labelCode;

    @Column(name = "model_or_dataset")
    private String modelOrDataset;

    /**
     * parentId and parentLabelName are separate columns, so renaming a parent label does not
     * change the parentLabelName stored here.
     */
    @Column(name = "parent_id")
    private String parentId;

    @Column(name = "parent_label_name")
    private String parentLabelName;

    @Column(name = "recommend_flag")
    private Integer recommendFlag;

    @Column(name = "model_flag")
    private Integer modelFlag;

    @Column(name = "dataset_flag")
    private Integer datasetFlag;

    @Column(name = "square_flag")
    private Integer squareFlag;

    @Column(name = "max_label_id")
    private String maxLabelId;

    /**
     * The column name is quoted, since describe is an SQL keyword.
     */
    @Column(name = "`describe`")
    private String describe;
}
