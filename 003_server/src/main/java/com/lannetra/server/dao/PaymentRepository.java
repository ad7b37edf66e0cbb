package com.lannetra.server.dao;

import com.lannetra.server.entity.Payment;
import com.lannetra.server.entity.User;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository for Payment; the billed entity is the resource of the payment's material. The sums
 * are null when nothing matches.
 */
public interface PaymentRepository extends BaseRepository<Payment, Long>, JpaSpecificationExecutor<Payment> {

    /**
     * Newest by id among payments whose material has this resource and user; null when none.
     */
    Payment findTopByMaterialResourceIdAndTypeAndMaterialUserOrderByIdDesc(Long resourceId, Integer type, User user);

    /**
     * type is the payment's own type, not the material's.
     */
    @Query("select sum(p.money) from Payment p where p.material.resourceId=?1 and p.type=?2")
    Double sumByResourceIdAndType(Long resourceId, Integer type);

    @Query("select sum(p.money) from Payment p where p.material.resourceId=?1 and p.type=?2 and p.material.user=?3")
    Double sumByResourceIdAndTypeAndUser(Long resourceId, Integer type, User user);

    @Query("select sum(p.money) from Payment p")
    Double sumMoney();
}
