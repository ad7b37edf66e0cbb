/*
 * Reads time intervals from t_reference_duration and sums their lengths in epoch seconds with
 * native MySQL. A missing end counts as now, so intervals still open grow until they are closed.
 * The sum queries clip each interval to a window, the calculate queries clip only its start or not
 * at all, and every query drops rows whose clipped length is not positive.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.OrgConfigDepartment;
import com.lannetra.server.entity.ReferDuration;
import com.lannetra.server.entity.User;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface ReferDurationRepository extends BaseRepository<ReferDuration, Long> {
    /**
     * An interval with a null end is still open, so this returns the open intervals for one
     * reference and type.
     */
    List<ReferDuration> findByReferenceAndReferTypeAndEndIsNull(Long reference, Integer referType);

    List<ReferDuration> findByReferenceAndReferTypeInAndEndIsNull(Long reference, Integer[] referTypes);

    /**
     * Each row adds min(end or now, ?6) - max(start, ?5) in seconds. With start 1000, end 5000 and
     * window 2000..4000 a row adds 2000. A row from 4500 to 5000 gives -500 and is filtered out.
     * The result is null when no row overlaps.
     */
    @Query(nativeQuery = true, value = "select sum(t.num) from (select IF(UNIX_TIMESTAMP(ifnull(`end`,now())) > ?6,?6,UNIX_TIMESTAMP(ifnull(`end`,now()))) - IF(UNIX_TIMESTAMP(`start`)>?5,UNIX_TIMESTAMP(`start`),?5) num from t_reference_duration d where refer_type=?1 and user_id=?2 and dep_id=?3 and domain_id=?4) t where t.num > 0")
    Long sumByReferTypeAndUserAndDepAndDomain(Integer referType, Long userId, Long depId, Long domainId, Long start, Long end);

    /**
     * This uses the same window clipping as above, but type and department match any value in the
     * given lists.
     */
    @Query(nativeQuery = true, value = "select sum(t.num) from (select IF(UNIX_TIMESTAMP(ifnull(`end`,now())) > ?6,?6,UNIX_TIMESTAMP(ifnull(`end`,now()))) - IF(UNIX_TIMESTAMP(`start`)>?5,UNIX_TIMESTAMP(`start`),?5) num from t_reference_duration d where refer_type in ?1 and user_id=?2 and dep_id in ?3 and domain_id=?4) t where t.num > 0")
    Long sumByReferTypeInAndUserAndDepInAndDomain(List<Integer> referTypes, Long userId, List<Long> depIds, Long domainId, Long start, Long end);

    @Query(nativeQuery = true, value = "select sum(t.num) from (select IF(UNIX_TIMESTAMP(ifnull(`end`,now())) > ?6,?6,UNIX_TIMESTAMP(ifnull(`end`,now()))) - IF(UNIX_TIMESTAMP(`start`)>?5,UNIX_TIMESTAMP(`start`),?5) num from t_reference_duration d where refer_type in ?1 and user_id=?2 and dep_id=?3 and domain_id=?4) t where t.num > 0")
    Long sumByReferTypeInAndUserAndDepAndDomain(List<Integer> referTypes, Long userId, Long depId, Long domainId, Long start, Long end);
    /**
     * Only the window start is clipped, so open rows run up to now and a closed row adds its end
     * minus max(start, ?5).
     */
    @Query(nativeQuery = true, value = "select sum(t.num) from (select UNIX_TIMESTAMP(ifnull(`end`,now())) - IF(UNIX_TIMESTAMP(`start`)>?5,UNIX_TIMESTAMP(`start`),?5) num from t_reference_duration d where refer_type=?1 and user_id=?2 and dep_id=?3 and domain_id=?4) t where t.num > 0")
    Long calculateByReferTypeAndUserAndDepAndDomain(Integer referType, Long userId, Long depId, Long domainId, Long start);

    /**
     * This matches rows by reference instead of user_id and uses the same start-only clipping.
     */
    @Query(nativeQuery = true, value = "select sum(t.num) from (select UNIX_TIMESTAMP(ifnull(`end`,now())) - IF(UNIX_TIMESTAMP(`start`)>?5,UNIX_TIMESTAMP(`start`),?5) num from t_reference_duration d where refer_type=?1 and reference=?2 and dep_id=?3 and domain_id=?4) t where t.num > 0")
    Long calculateByReferTypeAndReferenceAndDepAndDomain(Integer referType, Long reference, Long depId, Long domainId, Long start);
    /**
     * Sums each row's full length with no clipping, where an open row counts up to now.
     */
    @Query(nativeQuery = true, value = "select sum(t.num) from (select UNIX_TIMESTAMP(ifnull(`end`,now())) - UNIX_TIMESTAMP(`start`) num from t_reference_duration d where refer_type=?1 and reference=?2 and dep_id=?3 and domain_id=?4) t where t.num > 0")
    Long calculateAllByReferTypeAndReferenceAndDepAndDomain(Integer referType, Long reference, Long depId, Long domainId);
    /**
     * Unlike its five-argument overload, this returns the seconds since start of one open row and
     * does not sum. It returns null when no row is open.
     */
    @Query(nativeQuery = true, value = "select UNIX_TIMESTAMP() - UNIX_TIMESTAMP(`start`) num from t_reference_duration where `end` is null and refer_type=?1 and reference=?2 and dep_id=?3 and domain_id=?4 limit 1")
    Long calculateByReferTypeAndReferenceAndDepAndDomain(Integer referType, Long reference, Long depId, Long domainId);
    List<ReferDuration> findByUserAndDepartmentInAndDomain(User user, List<OrgConfigDepartment> depParent, Domain domain);
    List<ReferDuration> findByUserAndDepartmentInAndReferTypeAndDomain(User user, List<OrgConfigDepartment> depParent, Integer referType, Domain domain);
    List<ReferDuration> findByDepartmentAndUserAndDomain(OrgConfigDepartment department, User user, Domain domain);
    List<ReferDuration> findByDepartmentAndUserAndReferTypeAndDomain(OrgConfigDepartment department, User user, Integer referType, Domain domain);
    /**
     * Sums full lengths for every row of the department, whatever the type, user or domain.
     */
    @Query(nativeQuery = true, value = "select sum(t.num) from (select UNIX_TIMESTAMP(ifnull(`end`,now())) - UNIX_TIMESTAMP(`start`) num from t_reference_duration d where dep_id=?1) t where t.num > 0")
    Long calculateAllByDep(Long dep);

    List<ReferDuration> findByReferenceAndReferType(Long reference, Integer referType);
}
