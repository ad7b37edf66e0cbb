/*
 * Key pair lookups: batch fetch by ids, a user's key pairs for one deleted flag with the highest
 * id first, and a per-user name count for duplicate checks.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.TKeyPair;
import com.lannetra.server.entity.User;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface TKeyPairRepository extends BaseRepository<TKeyPair, Long>, JpaSpecificationExecutor<TKeyPair> {

    List<TKeyPair> findByIdIn(List<Long> keyIds);

    List<TKeyPair> findByDeletedAndUserOrderByIdDesc(int del,User user);

    Integer countByNameAndDeletedAndUser(String name, int del, User user);
}
