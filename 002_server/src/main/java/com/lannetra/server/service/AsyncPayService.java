/*
 * Charges organizations for rented resources, jobs and services one billing period at a time and
 * records each charge as a Payment. pay is the entry point: it takes period lengths, price
 * multipliers and localized remark text from checkMaterials, then uses the materials' timestamps
 * and parent link to decide between a first charge, an automatic renewal, a charge for a renewal
 * record, or a settlement after billing has stopped. It then prices the span and hands the amount
 * to saveBlance, which draws it from the organization's balances. new_date measures a span rounded
 * up to whole minutes for the settlement. calculate repeats that settlement arithmetic and returns
 * the amount instead of recording a payment. The materials fields costTime and lastedAt carry
 * billing state between calls: costTime marks where the paid period ends, and a filled lastedAt
 * marks that billing has stopped.
 */
package com.lannetra.server.service;

import com.alibaba.fastjson.JSON;
import com.lannetra.server.common.DateUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.JobRepository;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.ResourceRepository;
import com.lannetra.server.dao.ServiceRepository;
import com.lannetra.server.entity.Balance;
import com.lannetra.server.entity.Job;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.Payment;
import com.lannetra.server.entity.Resource;
import com.lannetra.server.entity.Service;
import com.lannetra.server.model.BalanceInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AsyncPayService {
	@Autowired
	private MaterialsRepository materialsRepository;
	@Autowired
	private PaymentRepository paymentsRepository;
	@Autowired
	private ResourceRepository resourceRepository;
	@Autowired
	private JobRepository jobRepository;
	@Autowired
	private ServiceRepository serviceRepository;
	/**
	 * Supplies the localized period names and remark prefixes that checkMaterials joins into
	 * payment remarks.
	 */
	@Autowired
	private MessageSource messageSource;
	
	/**
	 * Runs in one transaction so the Payment and the updated materials are saved together. Returns
	 * for a charge not yet due or an empty span save nothing, while the stop paths save only the
	 * materials with lastedAt set.
	 */
	@Transactional
	public void pay(Materials materials) throws Exception {
		Date now = new Date();
		Date start = null;
		Date end = null;
		long dateTime = 0L;
		String dateString = "";
		String remark = "";
		String renew_remark = "";
		String refund_remark = "";
		String relet_remark = "";
		int packageDuration = 1;
		int calendar_type = 0; //日期字段
		int time_interval = 1;
		int renew_type = 0; 
		long unit = 1;
		long difference_unit = 1;
		// Each value comes back as an Object and is parsed from its string form, so the keys must
		// match those put by checkMaterials; a missing key turns into the text null and makes
		// Integer.valueOf or Long.valueOf throw.
		Map<String, Object> map = checkMaterials(materials);//获得一系列的参数
		packageDuration = Integer.valueOf(map.get("packageDuration")+"");
		remark = map.get("remark")+"";
		renew_remark = map.get("renew_remark")+"";
		refund_remark = map.get("refund_remark")+"";
		calendar_type = Integer.valueOf(map.get("calendar_type")+"");
		time_interval = Integer.valueOf(map.get("time_interval")+"");
		unit = Long.valueOf(map.get("unit")+"");
		difference_unit = Long.valueOf(map.get("difference_unit")+"");
		relet_remark = map.get("relet_remark")+"";
		renew_type = Integer.valueOf(map.get("renew_type")+"");
		double total = 0.0;
		//来计算总共花销
		int tmp_package_type = 0;
		int type = 0;
		Integer resource_status = 0;//根据类型不同获取资源状态
		
		// An empty lastedAt means the record is still being billed; a filled one sends it to the
		// settlement branch at the bottom.
		if(StringUtils.isEmpty(materials.getLastedAt()+"")) {//首次创建，非租退
			if(null == materials.getParentMaterials()) {//非续费资源
				// Equal createdAt and costTime mean no period has been charged yet, so the first
				// period runs from creation for time_interval units of calendar_type; a monthly
				// package with packageDuration 2 covers 60 days.
				if(materials.getCreatedAt().getTime() == materials.getCostTime().getTime()) {//如果未扣过费，直接从创建开始计算
					start = materials.getCreatedAt();
					Calendar date = Calendar.getInstance();
					date.setTime(materials.getCreatedAt());
					date.add(calendar_type, time_interval);
					end = date.getTime();
					dateTime = end.getTime() - start.getTime();//得到相差时间
					// dateString keeps the period as start~end text at seconds precision and is
					// stored as the payment's costTime.
					dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start)+"~"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end);
					materials.setCostTime(end);//修改本次扣费时间为本次结束时间
				}else {//如果资源已经扣过费，则只根据当前时间判断是否需要续费
					// A costTime at or after now means the paid period has not ended, so the call
					// ends without charging.
					if(materials.getCostTime().getTime() >= now.getTime() ) {//未到扣费时间
						return;
					}
					// Closing the record sets lastedAt, so a later call takes the settlement
					// branch, which returns at once for a record without a parent.
					if(1 != materials.getRenewal()) {//如果不自动续费
						materials.setLastedAt(now);//修改资源最后租退时间，并停止扣费
						materialsRepository.save(materials);
						return;
					}
					start = materials.getCostTime();
					Calendar date = Calendar.getInstance();
					date.setTime(materials.getCostTime());
					// Automatic renewal extends from the old costTime by renew_type units, one
					// period: 365 days for yearly, 30 for monthly, 7 for weekly, 1 day for daily
					// and 24 hours for hourly packages.
					date.add(calendar_type,renew_type);
					end = date.getTime();
					packageDuration = 1;//续费时固定为1
					dateTime = end.getTime() - start.getTime();
					dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start)+"~"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end);
					materials.setPackageDuration(packageDuration);//续费使用时长固定为1
					materials.setCostTime(end);//修改本次扣费时间为本次结束时间
					remark = renew_remark;
				}
			}else {//续费资源
				if(materials.getCreatedAt().getTime() == materials.getCostTime().getTime()) {//如果未扣过费
					Calendar date = Calendar.getInstance();
					// Starting at the parent's costTime chains this period directly onto the end
					// of the parent's paid time.
					if(StringUtils.isEmpty(materials.getParentMaterials().getLastedAt()+"")) {//如果父级未被停掉而续费
						date.setTime(materials.getParentMaterials().getCostTime());
					}else {//如果父级被停掉而续费
						date.setTime(materials.getCreatedAt());//从续费资源的创建时间开始计算，避免前面有重复
					}
					start = date.getTime();
					date.add(calendar_type, time_interval);//续费资源的周期同父级续费时长
					end = date.getTime();
					dateTime = end.getTime() - start.getTime();
					dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start)+"~"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end);
					materials.setCostTime(end);//修改本次扣费时间为续费资源本次结束时间
					remark = relet_remark;
				}else {
					// Only the newest record for this resource id and type keeps renewing; an
					// older one is closed at its own costTime, so its paid period is not extended
					// again.
					Materials tmp_m = materialsRepository.findTopByResourceIdAndTypeOrderByIdDesc(materials.getResourceId(), materials.getType());//获得资源最新一条记录
					if(tmp_m.getId().longValue() != materials.getId().longValue()) {//不是最新的资源物料，就结束
						materials.setLastedAt(materials.getCostTime());
						materialsRepository.save(materials);
						return;
					}
					if(materials.getCostTime().getTime() >= now.getTime() ) {//未到扣费时间
						return;
					}
					if(1 != materials.getRenewal()) {//如果不自动续费
						materials.setLastedAt(now);//修改资源最后租退时间，并停止扣费
						materialsRepository.save(materials);
						return;
					}
					//续费开始时间以及结束时间
					start = materials.getCostTime();
					Calendar date = Calendar.getInstance();
					date.setTime(materials.getCostTime());
					date.add(calendar_type,renew_type);
					end = date.getTime();
					packageDuration = 1;//自动续费时固定为1
					dateTime = end.getTime() - start.getTime();
					dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start)+"~"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end);
					materials.setPackageDuration(packageDuration);//续费使用时长固定为1
					materials.setCostTime(end);//修改本次扣费时间为本次结束时间
					remark = renew_remark;
				}
			}
			// A non-positive span, such as an end not after its start, charges nothing and leaves
			// the materials unsaved.
			if(dateTime <= 0) {
				return;
			}
			// The materials type picks which entity supplies resource_status and how the price is
			// scaled: 0 is a resource, 1 a job, 3 a service. For a daily package with
			// packageDuration 3, unit is 1440, so the total is getCost() × 3 × 1440, while yearly
			// and monthly packages use yearCost or monthCost with unit 1.
			if(StringUtils.isEmpty(materials.getType()+"") || 0 == materials.getType()) {
				type = 0;
				Resource resource = resourceRepository.findOne(materials.getResourceId());
				resource_status = resource.getStatus();
				if(StringUtils.isEmpty(materials.getPackageType()+"") || 0 == materials.getPackageType()) {//年
					total = materials.getPack().getYearCost() * packageDuration * unit;
				}else {//非年包的总花销就是时长×价格×实例个数
					if(1 == materials.getPackageType()){//月
						total = materials.getPack().getMonthCost() * packageDuration * unit;
					}else{
						total = materials.getPack().getCost() * packageDuration * unit;
					}
				}
				int replicas = StringUtils.isEmpty(materials.getResourceInstance()+"")?1:(int)materials.getResourceInstance();
				// More than one instance changes the payment type from 0 to 5; jobs below change
				// from 1 to 4 the same way.
				if(replicas > 1) {//如果应用是ReplicaSet下的
					type = 5;
				}
			}else if(1 == materials.getType()){
				type = 1;
				Job job = jobRepository.findOne(materials.getResourceId());
				resource_status = job.getCurrent().getStatus();
				total = materials.getPack().getCost() * packageDuration * unit;
				int replicas = StringUtils.isEmpty(materials.getResourceInstance()+"")?1:(int)materials.getResourceInstance();
				if(replicas > 1) {//如果应用是ReplicaSet下的
					type = 4;
				}
			}else if(3 == materials.getType()) {
				type = 3;
				Service resource = serviceRepository.findOne(materials.getResourceId());
				resource_status = resource.getCurrent().getStatus();
				int instance = StringUtils.isEmpty(materials.getResourceInstance()+"")?1:(int)materials.getResourceInstance();
				total = materials.getPack().getCost() * instance * packageDuration * unit;
			}
			
			// tmp_package_type becomes the payment's package code. Each package type maps to one
			// code for a plain record and another when the materials has a parent; for example,
			// monthly gives 1 or 9. Package type 2 matches no branch and keeps 0.
			if(0 == materials.getPackageType()){
				tmp_package_type = 0;
				if(!StringUtils.isEmpty(materials.getParentMaterials()+"")) {
					tmp_package_type = 8;
				}
			}else if(1 == materials.getPackageType()) {
				tmp_package_type = 1;
				if(!StringUtils.isEmpty(materials.getParentMaterials()+"")) {
					tmp_package_type = 9;
				}
			}else if(3 == materials.getPackageType()) {
				tmp_package_type = 6;
				if(!StringUtils.isEmpty(materials.getParentMaterials()+"")) {
					tmp_package_type = 10;
				}
			}else if(4 == materials.getPackageType()) {
				tmp_package_type = 14;
				if(!StringUtils.isEmpty(materials.getParentMaterials()+"")) {
					tmp_package_type = 20;
				}
			}else if(5 == materials.getPackageType()) {
				tmp_package_type = 15;
				if(!StringUtils.isEmpty(materials.getParentMaterials()+"")) {
					tmp_package_type = 21;
				}
			}
		}else {//租退操作
			remark = refund_remark;
			// Only a renewal record whose costTime is empty is settled here; anything else returns
			// without a payment.
			if(StringUtils.isEmpty(materials.getParentMaterials()+"") || !StringUtils.isEmpty(materials.getCostTime()+"")){//父级资源为空代表不是续费资源，或已有扣费时间，不进行补扣费
				return;
			}
			//计算补过费以及退费时长
			long dateTimeTemp = 0L;
			// The settled span runs from this record's creation to the parent's costTime, rounded
			// by new_date; when it comes out negative, the endpoints are swapped and the span is
			// measured the other way round.
			Map<String, Object> date_map =  new_date(materials.getCreatedAt(),materials.getParentMaterials().getCostTime());
			dateTimeTemp = Long.valueOf(date_map.get("used_time").toString());
			dateString = date_map.get("used_remark").toString();
			if(dateTimeTemp < 0 ) {//如果开始扣费时间大于租退时间，则补扣是从租退时间开始到创建时间
				date_map =  new_date(materials.getParentMaterials().getCostTime(),materials.getCreatedAt());
				dateTimeTemp = Long.valueOf(date_map.get("used_time").toString());
				dateString = date_map.get("used_remark").toString();
			}
			
			
			//修改本次扣费结束时间以及最后一次扣费时间
			materials.setCostTime(now);
			// Filling costTime makes a later call return at the check above, so the same record is
			// not settled twice.
			materials.setLastedAt(new Date());
			//获得补扣费
			double totalTemp = 0.0;
			//首次扣非续费资源费用 
			double first_cost = 0.0;
			if(StringUtils.isEmpty(materials.getType()+"") || 0 == materials.getType()) {
				type = 0;
				if(StringUtils.isEmpty(materials.getPackageType()+"") || 0 == materials.getPackageType()) {
					// Yearly and monthly prices are divided by difference_unit, the minutes in a
					// year (525600) or in 30 days (43200), to give a per-minute rate; other
					// package types use getCost() unchanged.
					first_cost = materials.getParentMaterials().getPack().getYearCost()/difference_unit;
				}else {//非年包的总花销就是时长×价格×实例个数
					if(1 == materials.getPackageType()){//月
						first_cost = materials.getParentMaterials().getPack().getMonthCost()/difference_unit;
					}else{
						first_cost = materials.getParentMaterials().getPack().getCost();
					}
				}
				// Integer division by 60000 cuts the span to whole minutes: after new_date, a
				// 90-second gap is 150000 ms, so 2 minutes are billed at first_cost each.
				totalTemp = first_cost * ((dateTimeTemp - dateTimeTemp%1000)/60000) ;//总共花销就是时长×价格×实例个数
				int replicas = StringUtils.isEmpty(materials.getResourceInstance()+"")?1:(int)materials.getResourceInstance();
				if(replicas > 1) {//如果应用是ReplicaSet下的
					type = 5;
				}
			}else if(1 == materials.getType()){
				first_cost = materials.getParentMaterials().getPack().getCost();
				totalTemp = first_cost * ((dateTimeTemp - dateTimeTemp%1000)/60000) ;
				int replicas = StringUtils.isEmpty(materials.getResourceInstance()+"")?1:(int)materials.getResourceInstance();
				if(replicas > 1) {//如果应用是ReplicaSet下的
					type = 4;
				}
			}else if(3 == materials.getType()) {
				type = 3;
				first_cost = materials.getParentMaterials().getPack().getCost();
				totalTemp = first_cost * ((dateTimeTemp - dateTimeTemp%1000)/60000) ;
			}

			double total_old = 0.0;
			//退续费资源费用 
			double second_cost = 0.0;
			// Repeats the rate choice with this record's own pack instead of the parent's, and
			// reads the current status of the resource, job or service for the payment.
			if(StringUtils.isEmpty(materials.getType()+"") || 0 == materials.getType()) {
				Resource resource = resourceRepository.findOne(materials.getResourceId());
				resource_status = resource.getStatus();
				if(StringUtils.isEmpty(materials.getPackageType()+"") || 0 == materials.getPackageType()) {
					second_cost = materials.getPack().getYearCost()/difference_unit;
				}else {//非年包的总花销就是时长×价格×实例个数
					if(1 == materials.getPackageType()){//月
						second_cost = materials.getPack().getMonthCost()/difference_unit;
					}else{
						second_cost = materials.getPack().getCost();
					}
				}
				total_old = second_cost * ((dateTimeTemp - dateTimeTemp%1000)/60000) ;//总共花销就是时长×价格×实例个数
			}else if(1 == materials.getType()){
				Job job = jobRepository.findOne(materials.getResourceId());
				resource_status = job.getCurrent().getStatus();
				second_cost = materials.getPack().getCost();
				total_old = second_cost * ((dateTimeTemp - dateTimeTemp%1000)/60000) ;
			}else if(3 == materials.getType()) {
				Service resource = serviceRepository.findOne(materials.getResourceId());
				resource_status = resource.getCurrent().getStatus();
				second_cost = materials.getPack().getCost();
				total_old = second_cost * ((dateTimeTemp - dateTimeTemp%1000)/60000) ;
			}
			// The amount is this package's price for the span minus the parent package's price for
			// the same span; a negative result reaches saveBlance as a credit.
			total = total_old - totalTemp;
			
			// Settlements use their own codes. For package types 0, 1 and 3, the alternate code
			// depends on whether the parent itself has a parent; for 4 and 5, it depends on the
			// parent.
			if(0 == materials.getPackageType()){
				tmp_package_type = 3;
				if(!StringUtils.isEmpty(materials.getParentMaterials().getParentMaterials()+"")) {
					tmp_package_type = 11;
				}
			}else if(1 == materials.getPackageType()) {
				tmp_package_type = 4;
				if(!StringUtils.isEmpty(materials.getParentMaterials().getParentMaterials()+"")) {
					tmp_package_type = 12;
				}
			}else if(3 == materials.getPackageType()) {
				tmp_package_type = 7;
				if(!StringUtils.isEmpty(materials.getParentMaterials().getParentMaterials()+"")) {
					tmp_package_type = 13;
				}
			}else if(4 == materials.getPackageType()) {
				tmp_package_type = 22;
				if(!StringUtils.isEmpty(materials.getParentMaterials()+"")) {
					tmp_package_type = 17;
				}
			}else if(5 == materials.getPackageType()) {
				tmp_package_type = 23;
				if(!StringUtils.isEmpty(materials.getParentMaterials()+"")) {
					tmp_package_type = 18;
				}
			}
		}
		//把账户余额状态以及扣费时间以及扣费原因刷入支付系统
		total *= materials.getResourceInstance();
		Payment payment = new Payment();
		// saveBlance deducts the instance-scaled total from the organization's balances and fills
		// the balance snapshot on this Payment before the other fields are set.
		payment = saveBlance(materials.getOrganization(), total, payment);
		// The trade number combines DateUtil.getOrderNum() with a random int from 0 to 99999998.
		payment.setTradeNo(DateUtil.getOrderNum() + new Random().nextInt(99999999));
		payment.setGuid(UUID.randomUUID().toString());
		payment.setResourceStatus(resource_status);
		payment.setMoney(total);
		payment.setPackageType(tmp_package_type);
		payment.setMaterial(materials);
		payment.setCreatedAt(new Date());
		payment.setCostTime(dateString);
		payment.setRemark(remark);
		payment.setType(type);
		paymentsRepository.save(payment);
		// remindAt is cleared only when a payment is written; early returns leave it unchanged.
		materials.setRemindAt(null);//清除提醒时间
		materialsRepository.save(materials);
	}
	
	/**
	 * Builds the per-package parameters from packageType and packageDuration, where a null
	 * packageDuration becomes 0. Package type 2 and any unlisted type keep every initial value, so
	 * the remarks stay empty and unit and difference_unit stay 0.
	 */
	public Map<String, Object> checkMaterials(Materials materials) {
		String remark = "";
		String renew_remark = "";
		String refund_remark = "";
		String relet_remark = "";
		String relet_refund_remark = "";
		int packageDuration = 1;
		int calendar_type = 0; //日期字段
		int time_interval = 1;
		int renew_type = 0;
		long time_minute = 0L; //相差分钟数
		long unit = 0L;
		long difference_unit = 0L;
		// Labels are resolved with no arguments and no locale, then joined per package into
		// remark, renewal and settlement texts, for example the including label, the period name,
		// "-", the duration and the period name again.
		String PAY_YEAR = messageSource.getMessage("msg.year", null, null);
		String PAY_MONTH = messageSource.getMessage("msg.month", null, null);
		String PAY_WEEK = messageSource.getMessage("msg.week", null, null);
		String PAY_DAY = messageSource.getMessage("msg.day", null, null);
		String PAY_HOUR = messageSource.getMessage("msg.hour", null, null);
		
		String PAY_INCLUD = messageSource.getMessage("msg.including", null, null);
		String PAY_RENEW = messageSource.getMessage("msg.renew", null, null);
		String PAY_RENEW_AUTO = messageSource.getMessage("msg.renew.auto", null, null);
		String PAY_FILL_POST = messageSource.getMessage("msg.fill.post", null, null);
		packageDuration = materials.getPackageDuration()==null?0:materials.getPackageDuration();
		if(0 == materials.getPackageType()){//年
			remark = PAY_INCLUD  + PAY_YEAR + "-" + packageDuration + PAY_YEAR;
			relet_remark = PAY_RENEW  + "-" + packageDuration + PAY_YEAR;
			renew_remark = PAY_RENEW_AUTO  + "-1" + PAY_YEAR;
			
			refund_remark = PAY_INCLUD  + PAY_YEAR + "-" + PAY_FILL_POST;
			relet_refund_remark = PAY_RENEW + packageDuration + PAY_YEAR + "-" + PAY_FILL_POST ;
			// Yearly periods advance in days, so 2 years is 730 days. With unit 1, pay charges
			// yearCost × duration directly, and difference_unit 525600 turns yearCost into a
			// per-minute rate for settlements.
			calendar_type = Calendar.DATE;
			time_interval = packageDuration*365;
			renew_type = 365;
			time_minute = 525600L;
			unit = 1;
			difference_unit = 525600;//单位是一年
		}else if(1 == materials.getPackageType()) {//月
			remark = PAY_INCLUD  + PAY_MONTH +"-" + packageDuration + PAY_MONTH;
			relet_remark = PAY_RENEW  +"-" + packageDuration + PAY_MONTH;
			renew_remark = PAY_RENEW_AUTO  +"-1" + PAY_MONTH;
			
			refund_remark = PAY_INCLUD + PAY_MONTH +"-" + PAY_FILL_POST;
			relet_refund_remark = PAY_RENEW + packageDuration + PAY_MONTH + "-" + PAY_FILL_POST ;
			calendar_type = Calendar.DATE;
			time_interval = packageDuration*30;
			renew_type = 30;
			time_minute = 43200L;
			unit = 1;
			difference_unit = 43200;//单位是30天
		}else if(2 == materials.getPackageType()) {//季，不做处理
			
		}else if(3 == materials.getPackageType()) {//周
			remark = PAY_INCLUD + PAY_WEEK + "-"+ packageDuration + PAY_WEEK;
			relet_remark = PAY_RENEW  +"-" + packageDuration + PAY_WEEK;
			renew_remark = PAY_RENEW_AUTO  +"-1" + PAY_WEEK;
			
			refund_remark = PAY_INCLUD + PAY_WEEK + "-" + PAY_FILL_POST;
			relet_refund_remark = PAY_RENEW + packageDuration + PAY_WEEK + "-" + PAY_FILL_POST ;
			calendar_type = Calendar.DATE;
			time_interval = packageDuration*7;
			renew_type = 7;
			// For weekly, daily and hourly packages, unit is the minutes in one period and
			// difference_unit is 1, so getCost() acts as a per-minute price both when charging and
			// when settling.
			time_minute = 10080;
			unit = 10080;
			difference_unit = 1;//单位是7天
		}else if(4 == materials.getPackageType()) {//天
			remark = PAY_INCLUD + PAY_DAY + "-"+ packageDuration + PAY_DAY;
			relet_remark = PAY_RENEW  +"-" + packageDuration + PAY_DAY;
			renew_remark = PAY_RENEW_AUTO  +"-1" + PAY_DAY;
			
			refund_remark = PAY_INCLUD + PAY_DAY + "-" + PAY_FILL_POST;
			relet_refund_remark = PAY_RENEW + packageDuration + PAY_DAY + "-" + PAY_FILL_POST;
			calendar_type = Calendar.DATE;
			time_interval = packageDuration;
			renew_type = 1;
			time_minute = 1440;
			unit = 1440;
			difference_unit = 1;//单位是1一天
		}else if(5 == materials.getPackageType()) {//小时
			remark = PAY_INCLUD + PAY_HOUR + "-"+ packageDuration + PAY_HOUR;
			relet_remark = PAY_RENEW  +"-" + packageDuration + PAY_HOUR;
			renew_remark = PAY_RENEW_AUTO  +"-1" + PAY_HOUR;
			
			refund_remark = PAY_INCLUD + PAY_HOUR + "-" + PAY_FILL_POST;
			relet_refund_remark = PAY_RENEW + packageDuration + PAY_HOUR + "-" + PAY_FILL_POST;
			calendar_type = Calendar.HOUR;
			time_interval = packageDuration;
			renew_type = 24;
			time_minute = 60;
			unit = 60;
			difference_unit = 1;//单位是1一小时
		}
		// The map mixes Integer, Long and String values, so callers read each one back through its
		// string form.
		Map<String, Object> map = new HashMap<>();
		map.put("packageDuration", packageDuration);
		map.put("remark", remark);
		map.put("renew_remark", renew_remark);
		map.put("refund_remark", refund_remark);
		map.put("calendar_type", calendar_type);
		map.put("time_interval", time_interval);
		map.put("time_minute", time_minute);
		map.put("unit", unit);
		map.put("difference_unit", difference_unit);
		map.put("relet_remark", relet_remark);
		map.put("relet_refund_remark", relet_refund_remark);
		map.put("renew_type", renew_type);
		return map;
	}
	
	/**
	 * Returns used_time, the span in milliseconds, and used_remark, the two dates as start~end
	 * text. Both dates are formatted to whole seconds and parsed back, which drops milliseconds.
	 * For a positive span that is not a whole number of minutes, one minute is added to the end,
	 * so 90 seconds becomes 150 and a later division by 60000 rounds up to 2. used_remark still
	 * shows the unadjusted end. Parsing may throw, hence the throws clause.
	 */
	public Map<String, Object> new_date(Date start, Date now) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String s = format.format(start);  
        String end = format.format(now); 
        Date d1 = format.parse(s);  
        Date d2 = format.parse(end);
        // 毫秒相减，取得时间间隔的毫秒数  
        long dateTime = d2.getTime() - d1.getTime();  
        //若不能整除一分钟，则需要补齐一分钟
        if(dateTime % 60000 == 0) {
        	map.put("used_time", dateTime);
        	map.put("used_remark", s + "~" + end);
        }else {
        	Calendar c_date = Calendar.getInstance();
        	try {
        		c_date.setTime(format.parse(end));
        		c_date.add(Calendar.MINUTE,1);
        	}catch (Exception e) {
        		c_date.setTime(format.parse(end));
        		c_date.add(Calendar.MINUTE,1);
        		//补齐一分钟
			} 
        	// The span is recomputed from the moved end against the unchanged start.
        	dateTime = c_date.getTime().getTime() - d1.getTime();
        	map.put("used_time", dateTime);
        	map.put("used_remark", s + "~" + end);
        }
		return map;
	}

	/**
	 * Draws total from the organization's balances in ascending Balance type order and changes
	 * money in place on the same Balance instances the organization holds. Each balance's entry
	 * records its money before the charge, the cost and what remains, and the entries are stored
	 * as a JSON array in balanceInfo. The payment's balance is the sum of all balances before the
	 * charge minus the charge; with no balances it is just minus total.
	 */
	public Payment saveBlance(Organization org, double total, Payment payment) throws Exception{
		double all_money = 0;
		double temp_total = total;
		List<BalanceInfo> info = new ArrayList<>();
		List<Balance> blances =  org.getBalances().stream().sorted(Comparator.comparing(Balance::getType)).collect(Collectors.toList());
		for(int i=0;i<blances.size();i++) {
			BalanceInfo b_info = new BalanceInfo();//组装余额使用情况
			b_info.setCost_at(new Date());
			b_info.setId(blances.get(i).getId());
			b_info.setTotal_money(blances.get(i).getMoney());
			// all_money is summed before this balance is changed, so it is the pre-charge total.
			all_money += blances.get(i).getMoney();
			// A negative total is a credit and goes to the type-0 balance, whose money grows by
			// the absolute amount; total then becomes 0, so later balances pass through the
			// deduction path with total at 0. Other balances met while total is still negative get
			// no entry.
			if(total < 0) {
				if(0 == blances.get(i).getType()) {
					b_info.setCost(total);
					blances.get(i).setMoney(blances.get(i).getMoney()-total);
					total = 0;
					b_info.setBlances(blances.get(i).getMoney());
					info.add(b_info);
				}
			}else {
				b_info.setCost_at(new Date());
				b_info.setId(blances.get(i).getId());
				b_info.setTotal_money(blances.get(i).getMoney());
				// The last balance takes whatever the earlier ones could not cover, even if its
				// money goes below 0.
				if(i == blances.size() - 1) {
					b_info.setCost(total);
					blances.get(i).setMoney(blances.get(i).getMoney()-total);
					total = 0;
					b_info.setBlances(blances.get(i).getMoney());
				}else {
					// A balance that cannot cover the rest is emptied and total shrinks by what it
					// held, while its entry records the remaining total before this step as cost.
					// For balances of 30 and 50 with a total of 40, the entries show costs of 40
					// and then 10, leaving 0 and 40, and the payment balance is 80 − 40 = 40.
					if(blances.get(i).getMoney()-total <= 0) {
						b_info.setCost(total);
						total = total - blances.get(i).getMoney();
						blances.get(i).setMoney(0.0);
						b_info.setBlances(0.0);
					}else {
						b_info.setCost(total);
						blances.get(i).setMoney(blances.get(i).getMoney()-total);
						total = 0;
						b_info.setBlances(blances.get(i).getMoney());
					}
				}
				info.add(b_info);
			}
		}
		payment.setBalance(all_money-temp_total);
		payment.setBalanceInfo(JSON.toJSONString(info));
		return payment;
	}
	
	/**
	 * Computes the same settlement as pay's settlement branch for a renewal record and returns it
	 * without writing a payment; it reads the parent's getters, so the parent must be set. Only
	 * type 0 or an empty type is priced, so jobs and services give 0.0. Each side is multiplied by
	 * its own record's instance count. costTime and lastedAt are set to now on the passed object,
	 * but this method calls no repository.
	 */
	public Double calculate(Materials materials) throws Exception {
		Map<String, Object> map = checkMaterials(materials);//获得一系列的参数
		// Only difference_unit is taken from the parameters, to turn yearly or monthly prices into
		// per-minute rates.
		long difference_unit = Long.parseLong(map.get("difference_unit")+"");
		
		
		//计算补过费以及退费时长
		long dateTimeTemp = 0L;
		Map<String, Object> date_map =  new_date(materials.getCreatedAt(),materials.getParentMaterials().getCostTime());
		dateTimeTemp = Long.parseLong(date_map.get("used_time").toString());
		if(dateTimeTemp < 0 ) {//如果开始扣费时间大于租退时间，则补扣是从租退时间开始到创建时间
			date_map =  new_date(materials.getParentMaterials().getCostTime(),materials.getCreatedAt());
			dateTimeTemp = Long.parseLong(date_map.get("used_time").toString());
		}
		
		//修改本次扣费结束时间以及最后一次扣费时间
		Date now = new Date();
		materials.setCostTime(now);
		materials.setLastedAt(now);
		//获得补扣费
		double totalTemp = 0.0;
		//首次扣非续费资源费用 
		double first_cost = 0.0;
		if(StringUtils.isEmpty(materials.getType()+"") || 0 == materials.getType()) {
			if(StringUtils.isEmpty(materials.getPackageType()+"") || 0 == materials.getPackageType()) {
				first_cost = materials.getParentMaterials().getPack().getYearCost()/difference_unit;
			}else {//非年包的总花销就是时长×价格×实例个数
				if(1 == materials.getPackageType()){//月
					first_cost = materials.getParentMaterials().getPack().getMonthCost()/difference_unit;
				}else{
					first_cost = materials.getParentMaterials().getPack().getCost();
				}
			}
			// The parent's price is scaled by the parent's instance count, while the new price
			// below uses this record's count.
			totalTemp = first_cost * ((dateTimeTemp - dateTimeTemp%1000)/60000) * (int)materials.getParentMaterials().getResourceInstance();//总共花销就是时长×价格×实例个数
		}
		
		double total_old = 0.0;
		//退续费资源费用 
		double second_cost = 0.0;
		if(StringUtils.isEmpty(materials.getType()+"") || 0 == materials.getType()) {
			if(StringUtils.isEmpty(materials.getPackageType()+"") || 0 == materials.getPackageType()) {
				second_cost = materials.getPack().getYearCost()/difference_unit;
			}else {//非年包的总花销就是时长×价格×实例个数
				if(1 == materials.getPackageType()){//月
					second_cost = materials.getPack().getMonthCost()/difference_unit;
				}else{
					second_cost = materials.getPack().getCost();
				}
			}
			total_old = second_cost * ((dateTimeTemp - dateTimeTemp%1000)/60000) * (int)materials.getResourceInstance();//总共花销就是时长×价格×实例个数
		}
		// A positive result means the new package costs more than the parent's for the same span,
		// and a negative one means it costs less.
		return total_old - totalTemp;
	}
}
