package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.PortalTestBase;
import com.lannetra.server.dao.RechargeRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.model.request.AlipayRequest;
import com.lannetra.server.model.request.ChargeRequest;
import com.lannetra.server.model.response.AlipayResponse;
import com.lannetra.server.model.response.BalanceResponse;
import com.lannetra.server.model.response.ChargeResponse;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Recharges: an order is made at the payment stand-in and stays unpaid; only the test's own call to the stand-in pays
 * it, whose notification then credits the organization's balance.
 */
class PayTest extends PortalTestBase {

    /**
     * Base address of the billing service that the tests call themselves, to pay an Alipay order
     * or a Ping++ charge, to read a charge and to fetch the Ping++ public key.
     */
    private static final String BILLING = "http://127.0.0.1:18090";
    /**
     * One client is shared by every send() call, since an HttpClient can serve many requests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @Autowired
    private PayController controller;
    @Autowired
    private RechargeRepository rechargeRepository;
    @Autowired
    private SystemConfigRepository systemConfigRepository;
    @LocalServerPort
    private int port;

    /**
     * Rows that setting() had to create because no row of that name existed; restoreSettings()
     * deletes them after each test.
     */
    private final List<SystemConfig> added = new ArrayList<>();
    /**
     * Values from before the test of rows that setting() overwrote, keyed by config name.
     */
    private final Map<String, String> shipped = new HashMap<>();

    /** The payment settings an administrator enters, for the test only: over the shipped rows, else in added rows. */
    private String setting(String name, String value) {
        // The name is looked up first, so an existing row is changed in place rather than
        // duplicated.
        SystemConfig config = systemConfigRepository.findByConfigName(name);
        if (config == null) {
            config = new SystemConfig();
            config.setConfigName(name);
            config.setConfigValue(value);
            config.setEncrypt(0);
            // The row returned by save is the one kept, so restoreSettings() can delete it later.
            added.add(systemConfigRepository.save(config));
        } else {
            // putIfAbsent keeps only the first value seen, so setting one name twice in a test
            // still restores the value from before the test.
            shipped.putIfAbsent(name, config.getConfigValue());
            config.setConfigValue(value);
            systemConfigRepository.save(config);
        }
        // Returning the value lets a caller keep it, as the Alipay test keeps its key to pay the
        // order later.
        return value;
    }

    @AfterEach
    void restoreSettings() {
        // These lists are instance fields and JUnit makes a fresh instance per test method by
        // default, so nothing carries over between tests.
        added.forEach(systemConfigRepository::delete);
        shipped.forEach((name, value) -> {
            // Each row is reloaded by name instead of reusing an earlier entity, so the old value
            // goes over whatever the test left in it.
            SystemConfig config = systemConfigRepository.findByConfigName(name);
            config.setConfigValue(value);
            systemConfigRepository.save(config);
        });
    }

    @BeforeEach
    void reachableRequest() {
        // notification addresses are built from the request, so it names the running server
        request.setServerName("127.0.0.1");
        // The port the server runs on in this test run, injected through @LocalServerPort.
        request.setServerPort(port);
    }

    /**
     * Sends one form-encoded request and fails the test unless the answer is 200, using the body
     * as the failure message; a null form sends no body, as the GET and pay calls do.
     */
    private static String send(String method, String url, String form) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded");
        HttpResponse<String> res = HTTP.send(b.method(method, form == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, res.statusCode(), res.body());
        return res.body();
    }

    /**
     * Reads the signed-in user's balance through the controller and requires code 1 before the
     * value is used.
     */
    private double balance() {
        BalanceResponse res = controller.getBalance(user.getId(), request);
        assertEquals(1, res.getCode());
        return res.getBalance();
    }

    /**
     * The response holds the trade number and an HTML form that the test submits itself.
     */
    private AlipayResponse alipay(double amount) throws Exception {
        AlipayRequest dto = new AlipayRequest();
        dto.setDomain("http://127.0.0.1:8002");
        dto.setSubject("recharge");
        dto.setTotal_amount(amount);
        return controller.payment(dto, request);
    }

    @Test
    void anAlipayRechargeStaysUnpaidUntilPaidThenTheNotificationCreditsTheBalance() throws Exception {
        // All three Alipay settings are written before the order is made; the key is random per
        // run and is kept so the pay call can present it.
        setting("Alipay_Partner", "2088000000000001");
        String key = setting("Alipay_Key", "t5-md5-key-" + UUID.randomUUID());
        setting("Alipay_Pub_Key", "unused-with-md5");
        double before = balance();

        AlipayResponse order = alipay(12.5);
        assertEquals(1, order.getCode());
        String tradeNo = order.getTradeNo();
        // the browser submits the signed form to the gateway
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(order.getForm());
        assertTrue(action.find());
        StringJoiner form = new StringJoiner("&");
        // Each name and value pair is re-sent with its value URL-encoded, so characters such as +
        // or = in the signature survive in the form body.
        Matcher field = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(order.getForm());
        while (field.find()) {
            form.add(field.group(1) + "=" + URLEncoder.encode(field.group(2), StandardCharsets.UTF_8));
        }
        // Submitting the form alone does not pay: the answer contains "not paid", the recharge row
        // keeps status 0 and the balance is unchanged.
        assertTrue(send("POST", action.group(1), form.toString()).contains("not paid"));
        assertEquals(0, rechargeRepository.findByTradeNo(tradeNo).getStatus());
        assertEquals(before, balance());

        // The pay call takes the key as a URL-encoded query parameter; its JSON reply reports in
        // notifyResponse what the server answered to the notification it triggered.
        JSONObject paid = JSONObject.parseObject(send("POST", BILLING + "/admin/alipay/orders/" + tradeNo + "/pay?key="
                + URLEncoder.encode(key, StandardCharsets.UTF_8), null));
        assertEquals("success", paid.getString("notifyResponse"));
        assertEquals(1, rechargeRepository.findByTradeNo(tradeNo).getStatus());
        // Balance is a double, so the credit of 12.5 is compared with a small tolerance.
        assertEquals(before + 12.5, balance(), 0.0001);
    }

    @Test
    void aPingppChargeIsCreditedOnlyThroughItsSuccessCall() throws Exception {
        setting("PINGPLUSPLUS_API_KEY", "sk_test_t5");
        setting("PINGPLUSPLUS_APP_ID", "app_t5");
        setting("PINGPLUSPLUS_PKCS8PRIVATEKEY", "unused");
        // The public key is taken from the billing service itself, so the server holds the key
        // that service publishes.
        setting("PINGPLUSPLUS_PUB_KEY", send("GET", BILLING + "/admin/pingpp/public-key", null));
        double before = balance();

        ChargeRequest dto = new ChargeRequest();
        dto.setChannel("alipay_pc_direct");
        // The amount is in the smallest currency unit: 1234 here becomes a credit of 12.34 at the
        // end of the test.
        dto.setAmount(1234);
        dto.setSubject("recharge");
        dto.setBody("recharge");
        dto.setClientIp("127.0.0.1");
        dto.setUserId(user.getId());
        ChargeResponse res = controller.charge(dto, request);
        assertEquals(1, res.getCode());
        String chargeId = res.getCharge().getId();
        String orderNo = res.getCharge().getOrderNo();
        // Right after creation the billing service reports the charge unpaid, and the recharge row
        // found by the charge's order number has status 0.
        assertFalse(JSONObject.parseObject(send("GET", BILLING + "/v1/charges/" + chargeId, null)).getBooleanValue("paid"));
        assertEquals(0, rechargeRepository.findByTradeNo(orderNo).getStatus());

        // the provider's charge.succeeded event reaches the webhook, which forwards it over HTTP to the success call;
        // that call is behind the sign-in filter, so nothing is credited yet
        JSONObject event = JSONObject.parseObject(send("POST", BILLING + "/admin/pingpp/charges/" + chargeId + "/pay", null))
                .getJSONObject("event");
        assertTrue(event.getJSONObject("data").getJSONObject("object").getBooleanValue("paid"));
        // The event JSON is passed to webhooks() as the body of a mock request, so the controller
        // method runs without an HTTP round trip.
        MockHttpServletRequest hook = new MockHttpServletRequest("POST", "/api/pay/webhooks");
        hook.setContentType("application/json");
        hook.setContent(event.toJSONString().getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse hookResponse = new MockHttpServletResponse();
        controller.webhooks(hook, hookResponse);
        assertEquals(200, hookResponse.getStatus());
        assertEquals(0, rechargeRepository.findByTradeNo(orderNo).getStatus());

        MockHttpServletRequest success = new MockHttpServletRequest("POST", "/api/pay/charge/success");
        // Order number and amount travel as headers of the success request, the amount again in
        // the smallest unit.
        success.addHeader("orderNo", orderNo);
        success.addHeader("amount", "1234");
        // Called directly on the controller, so the sign-in filter that stopped the forwarded call
        // is not passed through here.
        controller.charge(success);
        assertEquals(1, rechargeRepository.findByTradeNo(orderNo).getStatus());
        assertEquals(before + 12.34, balance(), 0.0001);
    }

    @Test
    void refusesOutOfRangeAmountsForgedNotificationsAndUnknownUsers() throws Exception {
        setting("Alipay_Partner", "2088000000000001");
        setting("Alipay_Key", "t5-md5-key-" + UUID.randomUUID());
        setting("Alipay_Pub_Key", "unused-with-md5");
        // An amount of 0.5 is refused with code 0 and the message checked below.
        AlipayResponse tooSmall = alipay(0.5);
        assertEquals(0, tooSmall.getCode());
        assertEquals("Invalid payment amount.", tooSmall.getMessage());

        String tradeNo = alipay(20.0).getTradeNo();
        // A notification for a real order but with a made-up signature must be answered "fail" and
        // leave the order at status 0.
        MockHttpServletRequest forged = new MockHttpServletRequest("POST", "/api/anon/alipay/notify");
        forged.addParameter("out_trade_no", tradeNo);
        forged.addParameter("total_fee", "20.0");
        forged.addParameter("trade_status", "TRADE_SUCCESS");
        forged.addParameter("notify_id", UUID.randomUUID().toString());
        forged.addParameter("sign", "0123456789abcdef0123456789abcdef");
        forged.addParameter("sign_type", "MD5");
        assertEquals("fail", controller.notifyUrl(forged, new MockHttpServletResponse()));
        assertEquals(0, rechargeRepository.findByTradeNo(tradeNo).getStatus());

        // -1 serves as an id that no user has; the answer has code -1 and the message shown.
        BalanceResponse nobody = controller.getBalance(-1L, request);
        assertEquals(-1, nobody.getCode());
        assertEquals("The user does not exist.", nobody.getMessage());
    }
}
