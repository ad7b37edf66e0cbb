/*
 * Fetches dataset versions: those still in status 0 under an active domain for scheduling, one
 * version by guid, and the newest versions of a dataset that exclude given ids, in descending id
 * order.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Dataset;
import com.lannetra.server.entity.DatasetVersion;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface DatasetVersionRepository extends BaseRepository<DatasetVersion,Long> {

    /**
     * 获取所有Schedule数据集
     * @return
     * */
    @Query("from DatasetVersion v where v.status = 0 and v.deleted = 0 and v.dataset.domain.deleted = 0 and v.dataset.domain.status = 1")
    List<DatasetVersion> findSchedule();

    /**
     * 根据guid GET
     * @param guid
     * @return
     */
    DatasetVersion findByGuid(String guid);


    /**
     * 找到数据集下未删除并且不在Id内的数据集版本
     * @param dataset 数据集
     * @param id 排除的版本Id
     * @param deleted 是否删除
     * @return
     */
    List<DatasetVersion> findByDatasetAndIdNotInAndDeletedOrderByIdDesc(Dataset dataset,List<Long> id, Integer deleted);

    /**
     * Batch fetch with no deleted filter. The next method takes the highest-id live version
     * outside the excluded list: with versions 3, 5 and 8 and the list [8] it returns 5, and it
     * returns null when none remains.
     */
    List<DatasetVersion> findByIdIn(List<Long> ids);

    /**
     * @return 根据未删除和数据集找到当前数据集版本不在ids里面的数据集版本
     */
    DatasetVersion findTopByDatasetAndDeletedAndIdNotInOrderByIdDesc(Dataset dataset, Integer zero, List<Long> list);

}
