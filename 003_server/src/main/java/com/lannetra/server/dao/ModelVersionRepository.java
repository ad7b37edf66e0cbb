/*
 * Repository for ModelVersion rows, found by id, by model, by job version or by model id, each
 * filtered on the deleted flag.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.JobVersion;
import com.lannetra.server.entity.Model;
import com.lannetra.server.entity.ModelVersion;

import java.util.List;

public interface ModelVersionRepository extends BaseRepository<ModelVersion, Long> {

    ModelVersion findByIdAndDeleted(Long id, Integer deleted);

    List<ModelVersion> findByModelAndDeleted(Model model, Integer deleted);

    List<ModelVersion> getByModelAndDeletedOrderByIdDesc(Model model, Integer deleted);

    /**
     * Returns the rows with the two highest ids, highest first; a model with a single live version
     * yields a one-element list.
     */
    List<ModelVersion> getTop2ByModelAndDeletedOrderByIdDesc(Model model, Integer deleted);

    ModelVersion findTopByJobVersionAndDeletedOrderByIdDesc(JobVersion jobVersion, Integer deleted);

    /**
     * ModelId walks the model relation to its id, so callers need no Model instance.
     */
    ModelVersion findTopByModelIdAndDeletedOrderByIdDesc(Long modelId, Integer deleted);

    Integer countByModelAndVersionAndDeleted(Model model, String version, Integer deleted);

    /**
     * Versions whose model path lies on a storage, given as "storageId:".
     */
    List<ModelVersion> findByModelPathStartsWithAndDeleted(String prefix, Integer deleted);
}
