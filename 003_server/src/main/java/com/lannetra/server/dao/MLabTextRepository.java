/*
 * Plain Spring Data repository for MLabText rows with Long ids.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.MLabText;

public interface MLabTextRepository extends BaseRepository<MLabText, Long> {
}
