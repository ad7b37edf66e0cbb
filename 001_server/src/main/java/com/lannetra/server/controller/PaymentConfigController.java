/*
 * Reads and updates the Alipay payment settings, which are stored as five name/value rows in the
 * system configuration table. The GET handler looks each row up by name and copies its value into
 * the response, turning the enable flag's text into a boolean. The PUT handler loads the same five
 * rows, rewrites them from the request, saves them together, and fills request attributes
 * describing the operation with before and after snapshots, with the key replaced by asterisks.
 * Both handlers catch any exception and answer with code 1 and a localized message instead of
 * throwing.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.model.request.EditPaymentConfigRequest;
import com.lannetra.server.model.response.GetPaymentConfigResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.utils.LogUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "配置管理-支付配置")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class PaymentConfigController {
    /**
     * Logger for the exceptions caught in both handlers.
     */
    private static final Logger logger = Logger.getLogger(PaymentConfigController.class);
    public static final String BASE_PATH = "/v1.1/mgr/paymentconfig";

    @Autowired
    private SystemConfigRepository systemConfigRepository;
    @Autowired
    private MessageUtil messageUtil;

    @RequiresPermissions("user:selectpaymentconfig")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = {Exception.class})
    @ApiOperation(value = "获取支付配置信息", notes = "")
    public GetPaymentConfigResponse getPaymengConfig(HttpServletRequest request){

        GetPaymentConfigResponse res = new GetPaymentConfigResponse();
        try {
            // Each lookup result is dereferenced directly, so a failing lookup throws and the
            // handler answers code 1, possibly with some fields already filled.
            String alipayConfig = systemConfigRepository.findByConfigName("Alipay_Config").getConfigValue();
            res.setAlipayPartner(systemConfigRepository.findByConfigName("Alipay_Partner").getConfigValue());
            res.setAlipaySignType(systemConfigRepository.findByConfigName("Alipay_Sign_Type").getConfigValue());
            res.setAlipayKey(systemConfigRepository.findByConfigName("Alipay_Key").getConfigValue());
            res.setAlipayPubKey(systemConfigRepository.findByConfigName("Alipay_Pub_Key").getConfigValue());
            // Only the exact lowercase text "true" enables payment; "TRUE", "1" or null all map to
            // false.
            if("true".equals(alipayConfig)){
                res.setAlipayConfig(true);
            }else{
                res.setAlipayConfig(false);
            }
        }catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.noticecontroller.get.error"));
            return res;
        }

        res.setCode(0);
        return res;
    }

    @RequiresPermissions("user:editpaymentconfig")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = {Exception.class})
    @ApiOperation(value = "修改支付配置信息", notes = "")
    public ResultResponse editNotice(@RequestBody EditPaymentConfigRequest req,HttpServletRequest request){

        ResultResponse res = new ResultResponse();
        // These attributes describe the operation for the operation log. Menu, content key and an
        // empty param are set up front, so they exist even when the update fails, while result and
        // the before/after details are added only on success.
        request.setAttribute("menu","user:editpaymentconfig");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.paymengconfig");
        request.setAttribute("param", "");
        // Snapshots of old and new values for the log details. They always hold the enable flag,
        // and hold the other four settings only when enabling.
        Map<String, Object> mapOld = new HashMap<String, Object>();
        Map<String, Object> mapNew = new HashMap<String, Object>();

        try {

            SystemConfig alipay_Config = systemConfigRepository.findByConfigName("Alipay_Config");
            SystemConfig alipay_Partner = systemConfigRepository.findByConfigName("Alipay_Partner");
            SystemConfig alipay_Sign_Type = systemConfigRepository.findByConfigName("Alipay_Sign_Type");
            SystemConfig alipay_Key = systemConfigRepository.findByConfigName("Alipay_Key");
            SystemConfig alipay_Pub_Key = systemConfigRepository.findByConfigName("Alipay_Pub_Key");


            mapOld.put("alipay_Config",alipay_Config.getConfigValue());
            // The flag read through getPingplusplusConfig is stored as the request's boolean in
            // mapNew, while mapOld holds the stored text; both print as true or false.
            mapNew.put("alipay_Config",req.getPingplusplusConfig());

            if(req.getPingplusplusConfig()){
                // the private key is masked in the operation log details
                mapOld.put("alipay_Partner", alipay_Partner.getConfigValue());
                mapOld.put("alipay_Sign_Type",alipay_Sign_Type.getConfigValue());
                mapOld.put("alipay_Key","******");
                mapOld.put("alipay_Pub_Key",alipay_Pub_Key.getConfigValue());

                mapNew.put("alipay_Partner",req.getAlipayPartner());
                mapNew.put("alipay_Sign_Type",req.getAlipaySignType());
                mapNew.put("alipay_Key","******");
                mapNew.put("alipay_Pub_Key",req.getAlipayPubKey());

                // Enabling rewrites all four settings from the request, including the unmasked
                // key, and stores the flag as the text "true" that the GET handler compares
                // against.
                alipay_Config.setConfigValue("true");
                alipay_Partner.setConfigValue(req.getAlipayPartner());
                alipay_Sign_Type.setConfigValue(req.getAlipaySignType());
                alipay_Key.setConfigValue(req.getAlipayKey());
                alipay_Pub_Key.setConfigValue(req.getAlipayPubKey());
            }else{
                // Disabling changes only the flag; the other four rows keep their stored values,
                // though they are still saved below.
                alipay_Config.setConfigValue("false");
            }
            // All five rows are saved in one call, whichever branch ran.
            systemConfigRepository.save(Arrays.asList(
                    alipay_Config,
                    alipay_Partner,
                    alipay_Sign_Type,
                    alipay_Key,
                    alipay_Pub_Key
            ));

        }catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.paymentconfigcontroller.edit.error"));
            return res;
        }

        res.setCode(0);
        // HashMap.toString gives text like {alipay_Config=true, alipay_Key=******}, and stripping
        // the braces leaves a comma-separated list. Entry order follows HashMap iteration, not
        // insertion, and braces inside any value are removed too.
        request.setAttribute("content_details_before",mapOld.toString().replaceAll("\\{","").replaceAll("\\}",""));
        request.setAttribute("content_details_after",mapNew.toString().replaceAll("\\{","").replaceAll("\\}",""));
        // Set only after a successful save, so a failed update never carries a "true" result.
        request.setAttribute("result","true");
        return res;
    }
}
