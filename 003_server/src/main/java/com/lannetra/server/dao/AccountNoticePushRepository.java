package com.lannetra.server.dao;

import com.lannetra.server.entity.AccountNoticePush;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Unread means state is null or 0 and deleted is 0; a null state counts as unread, so rows written
 * without a state still show up.
 */
public interface AccountNoticePushRepository extends BaseRepository<AccountNoticePush,Long>, JpaSpecificationExecutor<AccountNoticePush> {

    /**
     * 获取未读通知
     *
     * @param userId 用户id
     * @return
     */
    @Query(nativeQuery = true, value = "select * from t_account_notice_push where user_id=?1 and (state is null or state=0) and deleted=0")
    List<AccountNoticePush> findByUserIdAndunread(Long userId);


    /**
     * 根据通知的类型查询未读通知
     *
     * @param userId 用户id
     * @param type   类型
     * @return 通知列表
     */
    @Query(nativeQuery = true, value = "select * from t_account_notice_push where user_id=?1 and type=?2 and (state is null or state=0) and deleted=0")
    List<AccountNoticePush> findByUserIdAndTypeAndunread(Long userId, Integer type);

    /**
     * 根据userid获取所有通知
     *
     * @param id
     * @return
     */
    List<AccountNoticePush> findByUserIdAndDeleted(Long id, Integer deleted);

    /**
     * 根据账单id 获取未删除的账单通知
     *
     * @param noticeId 账单
     * @return 账单对象
     */
    List<AccountNoticePush> findByNoticeIdAndDeleted(Long noticeId, Integer deleted);

    /**
     * 根据账单id 获取未删除的账单通知
     *
     * @param noticeId     账单
     * @param departmentId 部门id
     * @param title        账单标题
     * @param content      账单内容
     * @param deleted      是否删除
     * @return 账单对象
     */
    List<AccountNoticePush> findByNoticeIdAndDepartmentIdAndTitleAndContentAndDeleted(Long noticeId, Long departmentId, String title, String content, Integer deleted);

    /**
     * 找到用户 对应租户收到的同一次邀请记录
     */
    @Query(nativeQuery = true, value = "select * from t_account_notice_push where user_id=?1 and group_id=?2 and creator=?3 and deleted=0")
    List<AccountNoticePush> idInvited(Long userId, Long departId, String creator);

    /**
     * 找到用户 对应部门收到邀请记录
     */
    List<AccountNoticePush> findByUserIdAndTypeAndDeleted(Long userId, Integer type, Integer deleted);
}
