/*
 * Serializable holder pairing a label's name, icon file and level with a project id, with
 * Lombok-generated accessors.
 */
package com.lannetra.server.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class LabelNameWithProjectVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String labelName;

    private String projectId;

    private String iconFile;

    private String labelLevel;
}
