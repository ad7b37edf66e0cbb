/*
 * Bundles the owning user, department, organization and domain with a named resource's price
 * package, replica count, priority, scaling map and operation; Lombok supplies a builder plus
 * setters.
 */
package com.lannetra.server.dto;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.PricePackage;
import com.lannetra.server.entity.User;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import java.util.Map;

@Getter
@Setter
@Builder
public class ResourceIdentityDto {
    private User user;
    private OrgConfigDepartment department;
    private Organization organization;
    private Domain domain;
    private String name;
    private String guid;
    private PricePackage pack;
    private Integer replica;
    private Integer priority;
    private Map<String, Map<String, Integer>> scaleFree;
    private String operate;
    /**
     * Boxed Boolean, so it stays null when the builder never sets it.
     */
    private Boolean audit;
}
