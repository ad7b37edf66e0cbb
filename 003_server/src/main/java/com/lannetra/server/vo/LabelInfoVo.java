/*
 * Serializable label summary holding its name, its level as a String, and its icon file.
 */
package com.lannetra.server.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class LabelInfoVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String labelName;

    private String labelLevel;

    private String iconFile;

}
