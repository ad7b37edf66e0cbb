/*
 * Holds the account and request settings for an Alipay direct-pay integration as public fields
 * with plain getters and setters. The static factory fills in one account from a partner id, a
 * sign type and keys, copying the partner id into both seller id fields and fixing the charset to
 * utf-8. The remaining fields keep their declared defaults. Spring also creates one instance as a
 * configuration bean, and only that instance receives the injected repository.
 */
package com.lannetra.server.config;

import com.lannetra.server.common.alipay.UtilDate;
import com.lannetra.server.dao.SystemConfigRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;

/* *
 *类名：AlipayConfig
 *功能：基础配置类
 *详细：设置帐户有关信息
 */

@Configuration
public class AlipayConfig {

	/**
	 * Injected only into the Spring-managed bean; instances built by alipayConfig(...) are created
	 * with new, so this field stays null on them until setSystemConfigRepository is called.
	 */
	@Autowired
	private SystemConfigRepository systemConfigRepository;

	/**
	 * 支付宝合作者ID
	 */
	public String partner;

	/**
	 * 卖家用户id，与合作者ID相同
	 */
	public String seller_user_id;

	/**
	 * 安全校验码md5
	 */
	public String key;

	/**
	 * 安全校验rsa公钥
	 */
	public String publickey;
	
	/** 签名方式 */
	public String sign_type;

	/** 调试用，创建TXT日志文件夹路径 */
	public String log_path = "log4j";

	/** 字符编码格式 目前支持 utf-8 */
	public String input_charset;

	/** 退款日期 */
	public String refund_date = UtilDate.getDateFormatter();

	/** 接口名称 */
	public String service = "create_direct_pay_by_user";

	/** 卖家ID */
	public String seller_id;

	/** 支付类型 ，无需修改 */
	public String payment_type = "1";

	/**
	 * Used both by Spring and by the factory below; field initializers run here, so refund_date is
	 * computed once per instance at construction, not on each read.
	 */
	public AlipayConfig(){
	}

	/**
	 * Builds a standalone config for one account: partner fills partner, seller_user_id and
	 * seller_id alike. A null sign_type falls back to "MD5", while any other value, even an empty
	 * string, is kept as given.
	 */
	public static AlipayConfig alipayConfig(String partner, String sign_type, String key, String pub_key) {
		AlipayConfig alipayConfig = new AlipayConfig();
		alipayConfig.setInput_charset("utf-8");
		alipayConfig.setPartner(partner);
		alipayConfig.setSeller_user_id(partner);
		alipayConfig.setSeller_id(partner);
		alipayConfig.setSign_type(sign_type==null?"MD5":sign_type);
		alipayConfig.setKey(key);
		alipayConfig.setPublickey(pub_key);
		return alipayConfig;
	}
	public SystemConfigRepository getSystemConfigRepository() {
		return systemConfigRepository;
	}

	public String getPartner() {
		return partner;
	}

	public String getSeller_user_id() {
		return seller_user_id;
	}

	public String getKey() {
		return key;
	}

	public String getPublickey() {
		return publickey;
	}

	public String getSign_type() {
		return sign_type;
	}

	public String getLog_path() {
		return log_path;
	}

	public String getInput_charset() {
		return input_charset;
	}

	public String getRefund_date() {
		return refund_date;
	}

	public String getService() {
		return service;
	}

	public String getSeller_id() {
		return seller_id;
	}

	public String getPayment_type() {
		return payment_type;
	}

	public void setSystemConfigRepository(SystemConfigRepository systemConfigRepository) {
		this.systemConfigRepository = systemConfigRepository;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public void setSeller_user_id(String seller_user_id) {
		this.seller_user_id = seller_user_id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setPublickey(String publickey) {
		this.publickey = publickey;
	}

	public void setSign_type(String sign_type) {
		this.sign_type = sign_type;
	}

	public void setLog_path(String log_path) {
		this.log_path = log_path;
	}

	public void setInput_charset(String input_charset) {
		this.input_charset = input_charset;
	}

	public void setRefund_date(String refund_date) {
		this.refund_date = refund_date;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setSeller_id(String seller_id) {
		this.seller_id = seller_id;
	}

	public void setPayment_type(String payment_type) {
		this.payment_type = payment_type;
	}
}
