/*
 * Finds organization notices with derived queries that filter by title, level, state and the
 * soft-delete flag, scoped either to an Organization entity or to a creator string. Every argument
 * is matched by equality, so each filter value has to be supplied.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.AccountNotice;
import com.lannetra.server.entity.Organization;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface AccountNoticeRepository extends BaseRepository<AccountNotice,Long>, JpaSpecificationExecutor<AccountNotice> {
    //根据标题 和 组织 获取通知
    AccountNotice findByTitleAndOrganization(String title, Organization organization);

    //获取未删除的所有
    List<AccountNotice> findByOrganizationAndDeleted(Organization org , Integer deleted);

    //通过级别
    List<AccountNotice> findByLevelAndOrganizationAndDeleted(Integer level, Organization org ,Integer deleted);
    /**
     * Same level filter as the method above, but scoped by the creator string instead of the
     * organization, so the results are not restricted to one organization.
     */
    List<AccountNotice> findByLevelAndCreatorAndDeleted(Integer level, String creater ,Integer deleted);

    //通过状态
    List<AccountNotice> findByStateAndOrganizationAndDeleted(Integer state, Organization org ,Integer deleted);

    //通过级别和状态
    List<AccountNotice> findByLevelAndStateAndOrganizationAndDeleted(Integer level,Integer state, Organization org ,Integer deleted);
    /**
     * Creator-scoped counterpart of the level-and-state lookup above; it returns every matching
     * notice, in no fixed order.
     */
    List<AccountNotice> findByLevelAndStateAndCreatorAndDeleted(Integer level,Integer state, String creater ,Integer deleted);

}
