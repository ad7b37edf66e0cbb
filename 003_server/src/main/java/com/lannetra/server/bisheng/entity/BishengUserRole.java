/*
 * Maps one row of the userrole table, linking a user id to a role id with creation and update
 * times; it is a plain JPA entity with Lombok accessors and no logic.
 */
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
 * A role given to a Bisheng user (its userrole table).
 */
@Entity
@Table(name = "userrole")
@Getter
@Setter
public class BishengUserRole {

    /**
     * The database generates this key, so it stays null on a new object until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "role_id")
    private Long roleId;

    @Column(name = "create_time")
    private Date createdTime;

    @Column(name = "update_time")
    private Date updatedTime;
}
