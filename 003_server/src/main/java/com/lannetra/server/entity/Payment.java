/*
 * Maps one charge record in t_payments: the amount taken, the account balance after it, the
 * billing period and the kind of resource billed. It links to the Materials row that describes
 * what was consumed, and Lombok supplies the accessors.
 */
package com.lannetra.server.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Table;

/*
计费类
 */
@Getter
@Setter
@Entity(name = "Payment")
@Table(appliesTo = "t_payments",comment = "计费信息表")
@javax.persistence.Table(name = "t_payments")
public class Payment extends BaseEntity {

    @Column(name = "guid", columnDefinition = "varchar(255) DEFAULT NULL")
    private String guid;

    @Column(name = "trade_no", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '消费号'")
    private String tradeNo;

    @Column(name = "money", columnDefinition = "double DEFAULT NULL COMMENT '扣费金额'")
    private Double money;

    /**
     * Required code for the billing mode. Codes 0 to 2 are yearly, monthly and pay-as-you-go.
     * Higher codes add weekly, daily, hourly, renewal and price-difference variants, as listed in
     * the column comment.
     */
    @Column(name = "package_type", columnDefinition = "int(11) NOT NULL COMMENT '付费类型 0:包年,1:包月,2:按量,3包年差额，4包月差额，5按量差额，6包周,7包周差额，８续年，９续月，１０续周，１１续年差额，１２续月差额，１３续周差额,\\r\\n14包天，15包小时，16续天差额，17续天差额，18续小时差额，19续小时差额,20续天，21续小时,22包天差额，23包小时差额'")
    private Integer packageType;

    @Column(name = "balance", columnDefinition = "double DEFAULT NULL COMMENT '余额'")
    private Double balance;

    @Column(name = "cost_time", columnDefinition = "varchar(1000) DEFAULT NULL COMMENT '扣款时间段'")
    private String costTime;

    @Column(name = "remark", columnDefinition = "varchar(1000) DEFAULT NULL COMMENT '备注'")
    private String remark;

    @Column(name = "resource_status", columnDefinition = "int(11) DEFAULT NULL COMMENT '环境状态'")
    private Integer resourceStatus;

    /**
     * Kind of resource charged: 0 training environment, 1 training job, 2 disk, 3 model, 4
     * distributed job, 5 distributed environment, 6 AutoML.
     */
    @Column(name = "type", columnDefinition = "int(2) DEFAULT NULL COMMENT '0训练环境，1训练任务,2磁盘,3训练模型,4训练任务分布式，5训练环境分布式,6AuToML'")
    private Integer type;

    @Column(name = "balance_info", columnDefinition = "text COMMENT '当前帐号余额信息如[{\"blances\":33,\"cost\":2.1,\"cost_at\":\"2019-07-23 08:10:20\",\"id\":1,\"total_money\":55}]'")
    private String balanceInfo;//当前帐号余额信息如[{"blances":33,"cost":2.1,"cost_at":"2019-07-23 08:10:20","id":1,"total_money":55}]

    @ManyToOne
    @JoinColumn(name = "materials_id",columnDefinition = "bigint(20) DEFAULT NULL COMMENT '消费详情'")
    private Materials material;//消费详情

    /**
     * Kept as text rather than a number, so it must be parsed before any arithmetic. It applies
     * only to pay-as-you-go charges.
     */
    @Column(name = "cost", columnDefinition = "varchar(255) DEFAULT NULL COMMENT '每分钟价格(按量)'")
    private String cost;//每分钟价格

}
