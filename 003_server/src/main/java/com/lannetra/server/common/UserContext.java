/*
 * A serializable holder of the signed-in user's identity fields, built through Lombok's builder.
 */
package com.lannetra.server.common;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;

/**
 * 用户上下文：当前登录用户的信息，保存在 Shiro Session 中（见 ShiroUtils）
 */
@Data
@Builder
public class UserContext implements Serializable {

    private Long userId;
    private String username;
    private String name;
    private String email;
    private String guid;
    private Long departmentId;
    private Long domain;
    private String authType;

    /**
     * 是否为已登录用户的上下文
     */
    public boolean isAuthenticated() {
        // Only userId decides this; a context that has other fields but no userId counts as not
        // logged in.
        return userId != null;
    }
}
