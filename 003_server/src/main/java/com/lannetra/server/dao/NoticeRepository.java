/*
 * Repository for Notice rows, with a lookup of every notice that shares a remark.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.Notice;

import java.util.List;

public interface NoticeRepository extends BaseRepository<Notice, Long> {

    List<Notice> findByRemark(String remark);
}
