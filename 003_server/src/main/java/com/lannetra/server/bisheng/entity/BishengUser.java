package com.lannetra.server.bisheng.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A user row of the Bisheng database (its user table), written so that platform users can sign in
 * to Bisheng.
 */
@Entity
@Table(name = "`user`")
@Getter
@Setter
public class BishengUser {

    /**
     * Filled by the database's identity column on insert, so new rows leave it null.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "user_id")
    private Long userId;

    @Column(name = "user_name")
    private String username;

    /**
     * MD5 of the password.
     */
    @Column(name = "password")
    private String password;

    /**
     * 0 active, 1 deleted.
     */
    @Column(name = "`delete`")
    private Integer delete;

    /**
     * Field names differ from column names: JPQL uses createdTime, native SQL uses create_time.
     */
    @Column(name = "create_time")
    private Date createdTime;

    @Column(name = "update_time")
    private Date updatedTime;

    @Column(name = "password_update_time")
    private Date passwordUpdateTime;
}
