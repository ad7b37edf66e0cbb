/*
 * Stores trial-time intervals keyed by namespace and sums their seconds with native MySQL. A null
 * end counts as now, and rows whose clipped length is not positive are dropped, so a sum is null
 * when no row overlaps.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.ReferTrialDuration;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ReferTrialDurationRepository extends BaseRepository<ReferTrialDuration, Long> {
    List<ReferTrialDuration> findByUid(String uid);
    /**
     * A null end marks a trial interval that is still running.
     */
    List<ReferTrialDuration> findByNamespaceAndEndIsNull(String namespace);
    //key namespace
    @Query(nativeQuery = true, value = "select sum(t.num) from (select UNIX_TIMESTAMP(ifnull(`end`,now())) - IF(UNIX_TIMESTAMP(`start`)>:start,UNIX_TIMESTAMP(`start`),:start) num from t_reference_trial_duration d where namespace in :namespaces) t where t.num > 0")
    Long calculateByNamespaceIn(@Param("namespaces") List<String> namespaces, @Param("start") Long start);
    /**
     * Each row counts min(end or now, :end) - max(start, :start) seconds over the listed
     * namespaces, so a row from 100 to 900 in a window of 300..600 adds 300.
     */
    @Query(nativeQuery = true, value = "select sum(t.num) from (select IF(UNIX_TIMESTAMP(ifnull(`end`,now())) > :end,:end,UNIX_TIMESTAMP(ifnull(`end`,now()))) - IF(UNIX_TIMESTAMP(`start`)>:start,UNIX_TIMESTAMP(`start`),:start) num from t_reference_trial_duration d where namespace in :namespaces) t where t.num > 0")
    Long sumByNamespaceIn(@Param("namespaces") List<String> namespaces, @Param("start") Long start, @Param("end") Long end);
}
