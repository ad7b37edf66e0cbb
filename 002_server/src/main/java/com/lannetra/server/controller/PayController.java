/*
 * Handles account balances and top-ups through two payment routes: a Ping++ charge path and an
 * Alipay form path. In the Ping++ path, charge creates a remote charge and stores a pending
 * Recharge under a generated trade number. The webhook handler then parses the provider's event
 * and, for a succeeded charge, posts the order number and amount as headers to
 * /api/pay/charge/success on the host named in the charge description. That handler marks the
 * Recharge paid and raises a balance row. In the Alipay path, payment stores a pending Recharge
 * and returns a signed form, and notifyUrl later verifies the notice and credits the same kind of
 * balance row; in both paths the trade number links a request to its notification, and every
 * payment key is read from SystemConfig rows by name on each call.
 */
package com.lannetra.server.controller;

import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.DateUtil;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.PingPlusPlusUtil;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.alipay.AlipayNotify;
import com.lannetra.server.common.alipay.AlipaySubmit;
import com.lannetra.server.common.alipay.MD5;
import com.lannetra.server.config.AlipayConfig;
import com.lannetra.server.dao.BalancesRepository;
import com.lannetra.server.dao.RechargeRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.dao.UserRepository;
import com.lannetra.server.entity.Balance;
import com.lannetra.server.entity.Organization;
import com.lannetra.server.entity.Recharge;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.request.AlipayRequest;
import com.lannetra.server.model.request.ChargeRequest;
import com.lannetra.server.model.response.AlipayResponse;
import com.lannetra.server.model.response.BalanceResponse;
import com.lannetra.server.model.response.ChargeResponse;
import com.pingplusplus.model.Charge;
import com.pingplusplus.model.Event;
import com.pingplusplus.model.Webhooks;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds no state of its own beyond the injected repositories and message helper, so no payment key
 * or setting is kept in a field between requests.
 */
@Api(tags = "支付相关操作")
@RestController
public class PayController {
    @Autowired
    private BalancesRepository balancesRepository;
    @Autowired
    private RechargeRepository rechargeRepository;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private SystemConfigRepository systemConfigRepository;
    @Autowired
    private MessageUtil messageUtil;

    private static final Logger logger = LoggerFactory.getLogger(PayController.class);

    @ApiOperation(value = "账户余额")
    @Transactional
    @RequestMapping(value = "/api/pay/balance/{id}", method = RequestMethod.GET)
    @ResponseBody
    public BalanceResponse getBalance(
            @PathVariable("id") Long id,
            HttpServletRequest request
    ) {
        // The response starts as SC_ERROR, so any early return reports failure; only the full path
        // sets SC_OK at the end.
        BalanceResponse res = new BalanceResponse();
        res.setCode(Constants.SC_ERROR);

        User user = userRepository.findOne(id);
        if (user == null) {
            res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
            return res;
        }
        Organization organization = user.getOrganization();
        // Adds every status-0 balance row of the organization, whatever its type, so the reported
        // figure is a sum over rows, not a single row.
        List<Balance> balanceList = balancesRepository.findByOrganizationAndStatus(organization, 0);
        Double money = 0.0;
        for (Balance b : balanceList) {
            money += b.getMoney();
        }

        // Rounds the sum to four decimal places by formatting and parsing back, e.g. 1.23456
        // becomes "1.2346" and then 1.2346.
        DecimalFormat df = new DecimalFormat("0.0000");
        money = Double.valueOf(df.format(money));
        res.setBalance(money);
        // An organization with no free value reports 0 instead of null.
        Integer free = 0;
        if (organization.getFree() != null) {
            free = organization.getFree();
        }
        res.setFree(free);
        SystemConfig config = systemConfigRepository.findByConfigName("Alipay_Config");
        // payConfig is 1 only when the Alipay_Config row exists and its value is exactly "true"; a
        // missing row or other text such as "TRUE" gives 0.
        if (config != null && "true".equals(config.getConfigValue())) {
            res.setPayConfig(1);
        } else {
            res.setPayConfig(0);
        }
        res.setCode(Constants.SC_OK);
        return res;
    }

    @ApiOperation(value = "创建交易")
    @Transactional
    @RequestMapping(value = "/api/pay/charge", method = RequestMethod.POST)
    @ResponseBody
    public ChargeResponse charge(
            @Valid @RequestBody ChargeRequest dto,
            HttpServletRequest request
    ) {
        ChargeResponse res = new ChargeResponse();

        String channel = dto.getChannel();//支付渠道
        int amount = dto.getAmount();//支付金额
        String subject = dto.getSubject();//支付主题
        String body = dto.getBody();//支付描述
        String clientIp = dto.getClientIp();//客户端ip
        PingPlusPlusUtil pingPlusPlusUtil = new PingPlusPlusUtil();
        // The trade number is "CZ", then the DateUtil order number, then a random int from 0 to
        // 99999998; the same string is stored on the Recharge and later used to find it.
        String orderNo = "CZ" + DateUtil.getOrderNum() + new Random().nextInt(99999999);

        // getConfigValue is called on each lookup result directly, so all three rows must exist
        // before this endpoint is used.
        String PINGPLUSPLUS_API_KEY = systemConfigRepository.findByConfigName("PINGPLUSPLUS_API_KEY").getConfigValue();
        String PINGPLUSPLUS_APP_ID = systemConfigRepository.findByConfigName("PINGPLUSPLUS_APP_ID").getConfigValue();
        String PINGPLUSPLUS_PKCS8PRIVATEKEY = systemConfigRepository.findByConfigName("PINGPLUSPLUS_PKCS8PRIVATEKEY").getConfigValue();
        Charge charge = null;
        // The remote charge is created first; the user lookup below only decides whether a
        // Recharge row is written and whether the charge is returned.
        charge = pingPlusPlusUtil.createCharge(PINGPLUSPLUS_API_KEY, PINGPLUSPLUS_APP_ID, PINGPLUSPLUS_PKCS8PRIVATEKEY, channel, amount, subject, body, clientIp, orderNo, dto.getUserId(), request);
        if (charge == null) {
            res.setMessage(messageUtil.getMessage("msg.pingpp.charge.failed"));
            res.setCode(Constants.SC_ERROR);
            return res;
        }


        Long userId = dto.getUserId();
        User user = userRepository.findOne(userId);
        if (user == null) {
            res.setMessage(messageUtil.getMessage("msg.user.not.exist"));
            res.setCode(Constants.SC_ERROR);
            return res;
        }
        Recharge recharge = new Recharge();
        recharge.setCreatedAt(new Date());
        // amount is divided by 100, so 1999 is stored as 19.99; the charge/success handler applies
        // the same scale when crediting the balance.
        recharge.setMoney(amount / 100.00);
        recharge.setUser(user);
        recharge.setOrganization(user.getOrganization());
        // A new Recharge starts at status 0, unpaid per the status note in notifyUrl, with type 1;
        // charge/success later sets it to 1.
        recharge.setStatus(0);
        recharge.setType(1);
        recharge.setTradeNo(orderNo);
        recharge.setRemark(channel);
        rechargeRepository.save(recharge);
        res.setCharge(charge);
        res.setCode(Constants.SC_OK);
        return res;
    }

    @ApiOperation(value = "回调验签(自动调用)")
    @RequestMapping(value = "/api/pay/webhooks", method = RequestMethod.POST)
    @ResponseBody
    @Transactional
    public void webhooks(
            HttpServletRequest request,
            HttpServletResponse response
    ) throws IOException {

        // The body encoding is set before getReader is called, because the reader's charset is
        // fixed once the reader is obtained.
        request.setCharacterEncoding("UTF8");

        //获取头部所有信息
        Enumeration headerNames = request.getHeaderNames();
        String signature = null;

        // Scans every header and keeps the value whose name equals "x-pingplusplus-signature"
        // exactly; if no name matches, signature stays null.
        while (headerNames.hasMoreElements()) {
            String key = (String) headerNames.nextElement();
            String value = request.getHeader(key);
            if ("x-pingplusplus-signature".equals(key)) {
                signature = value;
            }
        }

        //获取RequestBody内容
        BufferedReader reader = request.getReader();
        StringBuffer buffer = new StringBuffer();
        String str;

        // Lines are appended without their line breaks, so the text given to eventParse is the
        // body with its newlines removed.
        while ((str = reader.readLine()) != null) {
            buffer.append(str);
        }
        reader.close();

        //Webhooks解析request的body为Event对象
        Event event = Webhooks.eventParse(buffer.toString());

        //对异步通知做处理
        if ("charge.succeeded".equals(event.getType())) {
            // The status is chosen from the event type alone, before any signature check:
            // charge.succeeded and refund.succeeded get 200, and every other type gets 500.
            response.setStatus(200); //响应状态码
        } else if ("refund.succeeded".equals(event.getType())) {
            response.setStatus(200); //响应状态码
        } else {
            response.setStatus(500); //响应状态码
        }

        //获取系统KEY
        String PINGPLUSPLUS_PUB_KEY = systemConfigRepository.findByConfigName("PINGPLUSPLUS_PUB_KEY").getConfigValue();

        //验证签名
        try {
            // Checks the signature over event.toString() with the key parsed from the
            // PINGPLUSPLUS_PUB_KEY row; an exception from parsing or checking is logged and
            // handling continues below.
            verifyData(event.toString(), signature, getPubKey(PINGPLUSPLUS_PUB_KEY));
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
        //异步处理业务
        if ("charge.succeeded".equals(event.getType())) {
            // orderNo, description and amount are read from the charge object; description is used
            // as the host name of the server that owns the order.
            JSONObject object = JSONObject.fromObject(event.getData().getObject());

            String orderNo = (String) object.get("orderNo");
            String host = (String) object.get("description");
            // amount is cast to Integer, so the field must be present and hold a whole number.
            int amount = (Integer) object.get("amount");

            if (orderNo == null) {
                logger.error("pay faild:orderNo is null");
                return;
            }

            if (host == null) {
                logger.error("pay faild:host is null");
                return;
            }

            // The URL targets the charge/success handler in this class, on whichever host the
            // description names, over plain http.
            String strURL = "http://" + host + "/api/pay/charge/success";
            jsonPost(strURL, orderNo, amount);
        }
    }

    /**
     * Sends orderNo and amount as request headers on a POST with no body, which is where
     * charge/success reads them; the reply is only logged, and an IOException is logged rather
     * than thrown, so the caller gets no result.
     */
    public static void jsonPost(String strURL, String orderNo, Integer amount) {
        try {
            //连接
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("POST"); // 设置请求方式
            connection.setRequestProperty("Accept", "application/json"); // 设置接收数据的格式
            connection.setRequestProperty("Content-Type", "application/json"); // 设置发送数据的格式
            connection.setRequestProperty("orderNo", orderNo);
            connection.setRequestProperty("amount", String.valueOf(amount));

            connection.connect();

            //解析
            int code = connection.getResponseCode();
            InputStream is = null;
            // Non-200 replies are read from the error stream so that their body can still be
            // logged.
            if (code == 200) {
                is = connection.getInputStream();
            } else {
                is = connection.getErrorStream();
            }

            // The reply is read only when the server sends a Content-Length; with -1, for example
            // a chunked reply, nothing is read or logged.
            int length = (int) connection.getContentLength();
            if (length != -1) {
                byte[] data = new byte[length];
                byte[] temp = new byte[512];
                int readLen = 0;
                int destPos = 0;
                // Copies each chunk of up to 512 bytes into data at destPos until read returns -1;
                // for example, 1200 bytes may arrive as 512, 512 and 176.
                while ((readLen = is.read(temp)) > 0) {
                    System.arraycopy(temp, 0, data, destPos, readLen);
                    destPos += readLen;
                }
                String result = new String(data, StandardCharsets.UTF_8);
                logger.info(strURL + result);

                is.close();
            }
        } catch (IOException e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Credits a Ping++ payment. It reads orderNo and amount from headers as sent by jsonPost and
     * sets the Recharge with that trade number to status 1. It then adds the amount to the
     * organization's type-1, status-0 balance row, or creates that row. A missing header is logged
     * and the call returns with no change.
     */
    @ApiOperation(value = "交易成功(自动调用)")
    @Transactional
    @RequestMapping(value = "/api/pay/charge/success", method = RequestMethod.POST)
    @ResponseBody
    public void charge(
            HttpServletRequest request
    ) {
        String orderNo = request.getHeader("orderNo");
        if (orderNo == null) {
            logger.error("pay faild:orderNo is null");
            return;
        }

        String strAmount = request.getHeader("amount");
        if (strAmount == null) {
            logger.error("pay faild:amount is null");
            return;
        }
        // parseInt throws NumberFormatException on text that is not a whole number, such as
        // "12.5".
        int amount = Integer.parseInt(strAmount);

        // The lookup result is used directly, so the trade number must match a stored Recharge;
        // its status is set to 1 and saved before the user is checked.
        Recharge recharge = rechargeRepository.findByTradeNo(orderNo);
        recharge.setStatus(1);
        rechargeRepository.save(recharge);

        User user = recharge.getUser();
        if (user == null) {
            return;
        }

        // Only the row with type 1 and status 0 is credited; other balance rows of the
        // organization are left alone.
        Balance balance = balancesRepository.findByOrganizationAndTypeAndStatus(user.getOrganization(), 1, 0);

        if (balance == null) {
            balance = new Balance();
            balance.setOrganization(user.getOrganization());
            balance.setStatus(0);
            balance.setType(1);
            // A new row takes amount / 100, e.g. 250 becomes 2.5.
            balance.setMoney(amount / 100.00);
        } else {
            // Computes balance + amount / 100 on a common scale of 10000, e.g. a balance of 5.5
            // and an amount of 250 give (55000 + 25000) / 10000.00 = 8.0.
            Double newBalance = (balance.getMoney() * 10000 + amount * 100) / 10000.00;
            balance.setMoney(newBalance);
            balance.setUpdatedAt(new Date());
        }
        balancesRepository.save(balance);
        logger.info("pay success");
    }

    //获取公钥
    public static PublicKey getPubKey(String pubKey) throws Exception {
        // Strips the PEM BEGIN and END lines, matched by their dash-framed text with an optional
        // CR before the line break, leaving Base64 text; commons-codec decoding skips any newlines
        // that remain inside it.
        String pubKeyString = pubKey.replaceAll("(-+BEGIN PUBLIC KEY-+\\r?\\n|-+END PUBLIC KEY-+\\r?\\n?)", "");
        byte[] keyBytes = Base64.decodeBase64(pubKeyString);
        // The decoded bytes must form an X.509 SubjectPublicKeyInfo RSA key; otherwise
        // generatePublic throws InvalidKeySpecException, which callers receive as Exception.
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(spec);

        return publicKey;
    }

    //验证签名是否正确
    public static boolean verifyData(String dataString, String signatureString, PublicKey publicKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        boolean result = false;
        // Returns true only when the Base64-decoded signature is a valid SHA256withRSA signature
        // over the UTF-8 bytes of dataString.
        byte[] signatureBytes = Base64.decodeBase64(signatureString);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);

        signature.update(dataString.getBytes(StandardCharsets.UTF_8));
        result = signature.verify(signatureBytes);
        return result;
    }

    /**
     * Starts an Alipay top-up for the logged-in Shiro user. It checks the amount, loads the Alipay
     * settings and stores a pending Recharge under a new trade number. It returns the HTML form
     * built by AlipaySubmit together with that trade number.
     */
    @RequestMapping(value = "/api/alipay/charge", method = RequestMethod.POST)
    public AlipayResponse payment(
            @Valid @RequestBody AlipayRequest dto,
            HttpServletRequest request
    ) throws IOException {
        AlipayResponse res = new AlipayResponse();
        res.setCode(Constants.SC_ERROR);


        // The caller is taken from the Shiro session, not from the request body; with no session
        // the response is SC_MSG with the unauthenticated message.
        Long userId = ShiroUtils.getUserId();
        if (userId == null) {
            res.setMessage(messageUtil.getMessage("msg.account.unauthenticated"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        User user = userRepository.findOne(userId);


        // Accepts totals from 1 to 1000000 inclusive; 0.5 or 1000001 is rejected with SC_MSG.
        if (dto.getTotal_amount() < 1 || dto.getTotal_amount() > 1000000) {
            res.setMessage(messageUtil.getMessage("msg.pay.amount.error"));
            res.setCode(Constants.SC_MSG);
            return res;
        }

        // Built from this request's scheme, host, port and context path, so notify_url reaches
        // notifyUrl below at the same address the client used, with the port kept in the URL.
        String basePath = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
        //后端调用地址
        String notify_url = basePath + "/api/anon/alipay/notify";
        //前端返回地址
        String return_url = dto.getDomain() + "/#/cost/account?state=success";

        //存放请求参数的map
        Map<String, String> sParaTemp = new HashMap<>();

        SystemConfig partnerConfig = systemConfigRepository.findByConfigName("Alipay_Partner");
        String partner = partnerConfig != null ? partnerConfig.getConfigValue() : null;
        SystemConfig signTypeConfig = systemConfigRepository.findByConfigName("Alipay_Sign_Type");
        // The sign type falls back to "MD5" when its row is absent; partner, key and public key
        // have no default, and any missing one stops the request at the check below.
        String signType = signTypeConfig != null ? signTypeConfig.getConfigValue() : "MD5";
        SystemConfig keyConfig = systemConfigRepository.findByConfigName("Alipay_Key");
        String key = keyConfig != null ? keyConfig.getConfigValue() : null;
        SystemConfig pubKeyConfig = systemConfigRepository.findByConfigName("Alipay_Pub_Key");
        String pubKey = pubKeyConfig != null ? pubKeyConfig.getConfigValue() : null;
        if (partner == null || key == null || pubKey == null) {
            res.setMessage(messageUtil.getMessage("msg.pay.not.config"));
            res.setCode(Constants.SC_MSG);
            return res;
        }
        AlipayConfig alipayConfig = AlipayConfig.alipayConfig(partner, signType, key, pubKey);
        // Uses the same trade number format as charge; it is stored on the Recharge and sent as
        // out_trade_no so that notifyUrl can find the record.
        String tradeNo = "CZ" + DateUtil.getOrderNum() + new Random().nextInt(99999999);

        sParaTemp.put("out_trade_no", tradeNo);                     //商户网站唯一订单号
        sParaTemp.put("subject", dto.getSubject());                 //商品名称
        // total_fee is the string form of the requested total; notifyUrl later compares the
        // notified total_fee with the stored money as a Double.
        sParaTemp.put("total_fee", String.valueOf(dto.getTotal_amount()));//付款金额
        sParaTemp.put("body", "Pay " + dto.getTotal_amount() + " yuan to SampleCloud.");//商品描述

        sParaTemp.put("service", alipayConfig.service);             //服务类型
        sParaTemp.put("partner", alipayConfig.partner);             //签约合作者身份ID
        sParaTemp.put("seller_id", alipayConfig.seller_id);         //签约卖家支付宝账号
        sParaTemp.put("_input_charset", alipayConfig.input_charset);//字符集
        sParaTemp.put("payment_type", alipayConfig.payment_type);   //支付类型
        sParaTemp.put("notify_url", notify_url);                    //服务器异步通知页面路径
        sParaTemp.put("return_url", return_url);                    //页面跳转同步通知页面路径

        // mysign is an MD5 signature of the total followed by the trade number, made with the
        // Alipay key and charset after all other parameters are set.
        sParaTemp.put("mysign", MD5.sign((dto.getTotal_amount()) + sParaTemp.get("out_trade_no"), alipayConfig.key, alipayConfig.input_charset));

        // The Recharge is saved at status 0 before the form is returned, and it holds the total as
        // entered, with no division by 100 as in the Ping++ path.
        Recharge recharge = new Recharge();
        recharge.setGuid(UUID.randomUUID().toString().replace("-", ""));
        recharge.setCreatedAt(new Date());
        recharge.setMoney(dto.getTotal_amount());
        recharge.setUser(user);
        recharge.setOrganization(user.getOrganization());
        recharge.setStatus(0);
        recharge.setType(1);
        recharge.setTradeNo(tradeNo);
        rechargeRepository.save(recharge);

        //建立请求
        String sHtmlText = AlipaySubmit.buildRequest(sParaTemp, "post", "立即付款", alipayConfig);

        res.setForm(sHtmlText);
        res.setTradeNo(tradeNo);
        res.setCode(Constants.SC_OK);

        return res;
    }

    /**
     * Handles Alipay's asynchronous notice. It rebuilds the parameters, verifies them with
     * AlipayNotify, and for TRADE_FINISHED or TRADE_SUCCESS credits the matching pending Recharge.
     * "success" is returned only when a balance was credited; every other path returns "fail".
     */
    @RequestMapping(value = "/api/anon/alipay/notify", method = {RequestMethod.POST, RequestMethod.GET})
    public String notifyUrl(HttpServletRequest request, HttpServletResponse response) {
        Map<String, String> params = new HashMap<>();
        Map<?, ?> requestParams = request.getParameterMap();
        for (Iterator<?> iter = requestParams.keySet().iterator(); iter.hasNext(); ) {
            String name = (String) iter.next();
            String[] values = (String[]) requestParams.get(name);
            String valueStr = "";
            for (int i = 0; i < values.length; i++) {
                // Joins repeated values with commas, e.g. ["a","b","c"] becomes "a,b,c"; a single
                // value is kept as it is.
                valueStr = (i == values.length - 1) ? valueStr + values[i] : valueStr + values[i] + ",";
            }
            valueStr = new String(valueStr.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            params.put(name, valueStr);
        }

        // Turns the ISO-8859-1 decoded text back into bytes and decodes them as UTF-8; these three
        // parameters are dereferenced directly, so each must be present in the notice.
        String out_trade_no = new String(request.getParameter("out_trade_no").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);

        //金额
        String total_fee = new String(request.getParameter("total_fee").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        //交易状态
        String trade_status = new String(request.getParameter("trade_status").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);

        SystemConfig partnerConfig = systemConfigRepository.findByConfigName("Alipay_Partner");
        String partner = partnerConfig != null ? partnerConfig.getConfigValue() : null;
        SystemConfig signTypeConfig = systemConfigRepository.findByConfigName("Alipay_Sign_Type");
        String signType = signTypeConfig != null ? signTypeConfig.getConfigValue() : "MD5";
        SystemConfig keyConfig = systemConfigRepository.findByConfigName("Alipay_Key");
        String key = keyConfig != null ? keyConfig.getConfigValue() : null;
        SystemConfig pubKeyConfig = systemConfigRepository.findByConfigName("Alipay_Pub_Key");
        String pubKey = pubKeyConfig != null ? pubKeyConfig.getConfigValue() : null;
        // Settings are read the same way as in payment, with "MD5" as the default sign type.
        AlipayConfig alipayConfig = AlipayConfig.alipayConfig(partner, signType, key, pubKey);

        // Verification uses the full parameter map built above, not only the three fields read out
        // of it.
        if (AlipayNotify.verify(params, signType, alipayConfig)) {
            if ("TRADE_FINISHED".equals(trade_status) || "TRADE_SUCCESS".equals(trade_status)) {
                Recharge recharge = rechargeRepository.findByTradeNo(out_trade_no);
                if (recharge != null) {
                    //商户网站的状态，-1为支付错误，0未支付，1支付成功
                    if (recharge.getStatus() == 0 && recharge.getMoney().equals(Double.valueOf(total_fee))) {
                        recharge.setStatus(1);

                        User user = recharge.getUser();
                        Organization org = user.getOrganization();
                        // The organization's status-0 sum is taken before this credit is saved, so
                        // it holds the earlier balance; null, when there are no rows, counts as 0.
                        Double money = balancesRepository.sumBalance(org, 0);
                        if (money == null) {
                            money = 0.0;
                        }
                        Balance balance = balancesRepository.findByOrganizationAndTypeAndStatus(user.getOrganization(), 1, 0);
                        if (balance == null) {
                            balance = new Balance();
                            balance.setOrganization(org);
                            balance.setStatus(0);
                            balance.setType(1);
                            balance.setMoney(Double.valueOf(total_fee));
                        } else {
                            // Adds total_fee without scaling, matching how payment stored the
                            // total on the Recharge.
                            Double newBalance = balance.getMoney() + Double.valueOf(total_fee);
                            balance.setMoney(newBalance);
                            balance.setUpdatedAt(new Date());
                        }
                        balancesRepository.save(balance);

                        //资源恢复
                        if (money < 0 && (money + Double.valueOf(total_fee)) > 0) {
                            org.setIsRecharges(0);
                        }
                        return "success";
                    } else {
                        recharge.setStatus(-1);//支付错误
                    }
                }
            }
        }
        return "fail";
    }

}
