/*
 * Spring Data repository for LabelEntity rows with String ids; every derived query except the last
 * also filters on delFlag, and the last filters on status instead.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.LabelEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface LabelEntityRepository extends BaseRepository<LabelEntity, String>, JpaSpecificationExecutor<LabelEntity> {

    Integer countByLabelCodeAndDelFlag(String labelCode, Integer delFlag);

    /**
     * Leaves out the row with the given id, so for an existing label it counts only the other rows
     * holding the same code.
     */
    Integer countByLabelCodeAndIdNotAndDelFlag(String labelCode, String id, Integer delFlag);

    List<LabelEntity> findByLabelCodeInAndDelFlag(List<String> labelCodes, Integer delFlag);

    LabelEntity findFirstByLabelCodeAndDelFlag(String labelCode, Integer delFlag);

    List<LabelEntity> findByLabelLevelAndDelFlag(Integer labelLevel, Integer delFlag);

    List<LabelEntity> findByParentIdAndDelFlag(String parentId, Integer delFlag);

    List<LabelEntity> findByStatusAndIdIn(Integer status, Collection<String> ids);
}
