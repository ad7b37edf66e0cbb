/*
 * Looks up ResourceSnap rows of a Resource by image and deleted flag, with queries built by Spring
 * from the method names. findByResourceUserAndImageNameAndDeleted follows resource.user, so it
 * searches across all resources of one user.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.ResourceSnap;
import com.lannetra.server.entity.User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ResourceSnapRepository extends BaseRepository<ResourceSnap, Long>, JpaSpecificationExecutor<ResourceSnap> {

    List<ResourceSnap> findByResourceAndImageName(Resource resource, String image);

    List<ResourceSnap> findByResourceAndDeletedOrderByIdDesc(Resource resource, Integer deleted);

    /**
     * Returns the single snap with the latest recoverAt, or null when none matches.
     */
    ResourceSnap findTopByResourceAndImageAndDeletedOrderByRecoverAtDesc(Resource resource, String image, Integer deleted);


    Integer countByResourceAndImageAndDeleted(Resource resource, String image, Integer deleted);

    List<ResourceSnap> findByResourceUserAndImageNameAndDeleted(User user,String image,Integer deleted);
}
