/*
 * Exercises the bill, recharge and payment-setting controllers of the management server against
 * the database that the base class shares. Each bill or recharge test saves its own rows under a
 * random trade number, so its searches match only those rows, and then checks the response codes,
 * totals and formatted fields. newBill stores a user, a material and a payment in that order,
 * because the payment refers to the material. The settings test reads the stored values first and
 * writes them back in a finally block, so later tests see them as they were.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.dao.MaterialsRepository;
import com.lannetra.server.dao.PaymentRepository;
import com.lannetra.server.dao.RechargeRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.Materials;
import com.lannetra.server.entity.Payment;
import com.lannetra.server.entity.Recharge;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.entity.User;
import com.lannetra.server.model.request.EditPaymentConfigRequest;
import com.lannetra.server.model.response.GetPaymentConfigResponse;
import com.lannetra.server.model.response.GetPaymentsModeResponse;
import com.lannetra.server.model.response.ListPaymentsResponse;
import com.lannetra.server.model.response.ListRechargesResponse;
import com.lannetra.server.model.response.PaymentResultListResponse;
import com.lannetra.server.model.response.ResultListResponse;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Payments (bills), recharges and the payment settings of the management server. */
class PaymentTest extends ManagementTestBase {

    @Autowired
    private PaymentsController paymentsController;
    @Autowired
    private RechargesController rechargesController;
    @Autowired
    private PaymentConfigController paymentConfigController;
    @Autowired
    private PaymentRepository paymentRepository;
    @Autowired
    private MaterialsRepository materialsRepository;
    @Autowired
    private RechargeRepository rechargeRepository;
    @Autowired
    private SystemConfigRepository systemConfigRepository;

    /**
     * Returns "t3" followed by the 32 hex characters of a UUID with its dashes removed, 34
     * characters in all, so no other row shares the trade number.
     */
    private static String unique() {
        return "t3" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Formats now plus offset days as yyyy-MM-dd in the default time zone, so 0 gives today, 1
     * tomorrow and -1 yesterday. The L suffix makes the product a long, so offsets beyond 24 days
     * do not overflow int.
     */
    private static String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    /** A pay-as-you-go disk bill of a new portal user in the default domain, as the billing job records one. */
    private Payment newBill(String tradeNo) {
        // The material links the bill to this user, to the user's organisation and to the default
        // domain, which the user name and organisation name in the list are later checked against.
        User user = newPortalUser();
        Materials material = new Materials();
        material.setUser(user);
        material.setOrganization(user.getOrganization());
        material.setDomain(domainRepository.findOne(domainId()));
        material.setPackageType(2);
        material.setType(2);
        material.setResourceId(-1L);
        // The material is saved before the payment is built, so the payment refers to a stored
        // row.
        material = materialsRepository.save(material);
        Payment payment = new Payment();
        // Guid and trade number are both the unique value, so searching by that text finds exactly
        // this bill.
        payment.setGuid(tradeNo);
        payment.setTradeNo(tradeNo);
        // Stored as 1.5; the list, the summed total and the workbook all show it with six
        // decimals, as "1.500000".
        payment.setMoney(1.5);
        payment.setType(2);
        payment.setPackageType(2);
        payment.setCostTime("2020-01-01 00:00:00");
        payment.setMaterial(material);
        return paymentRepository.save(payment);
    }

    @Test
    void billIsListedFilteredAndSummed() throws Exception {
        String tradeNo = unique();
        Payment bill = newBill(tradeNo);

        // The trade number is the search text, every filter is null and the page is 1 with size
        // 10, so only this bill can match.
        PaymentResultListResponse<ListPaymentsResponse> res = paymentsController.listPaymentsRequired(tradeNo, null, null,
                null, null, null, 1, 10, request);
        assertEquals(0, res.getCode());
        assertEquals(1L, res.getTotal());
        ListPaymentsResponse listed = res.getList().get(0);
        assertEquals("1.500000", listed.getMoney());
        assertEquals("Training disk", listed.getResourceTypeZh_cn());
        assertEquals("Pay as you go", listed.getCostType());
        assertEquals(bill.getMaterial().getUser().getUsername(), listed.getUserName());
        assertEquals(bill.getMaterial().getOrganization().getName(), listed.getOrgName());
        assertEquals("--", listed.getDepartmentsName());
        // The response money is the sum over the matched bills; with one match it equals that
        // bill's amount.
        assertEquals("1.500000", res.getMoney());

        // post-paid (1) covers pay-as-you-go bills, pre-paid (0) does not; consumption type and day filter too
        assertEquals(1L, paymentsController.listPaymentsRequired(tradeNo, 2, 1, 2, day(0), day(0), 1, 10, request).getTotal());
        // Filtering by 0 in this slot drops the bill, while 1 in the same slot keeps it in the
        // call above.
        assertEquals(0L, paymentsController.listPaymentsRequired(tradeNo, null, 0, null, null, null, 1, 10, request).getTotal());
        assertEquals(0L, paymentsController.listPaymentsRequired(tradeNo, null, null, 1, null, null, 1, 10, request).getTotal());
        // A start day of tomorrow excludes a bill recorded today.
        assertEquals(0L, paymentsController.listPaymentsRequired(tradeNo, null, null, null, day(1), null, 1, 10, request).getTotal());
        // A second argument of 0 drops the bill, while 2 in the same slot keeps it in the call
        // above.
        assertEquals(0L, paymentsController.listPaymentsRequired(tradeNo, 0, null, null, null, null, 1, 10, request).getTotal());
    }

    @Test
    void billsAreExportedToAWorkbook() throws Exception {
        String tradeNo = unique();
        newBill(tradeNo);
        // Exports the default domain with the same filters as the list; the workbook bytes are
        // written to the response.
        paymentsController.excel(domainId().intValue(), null, null, 2, 1, 2, day(0), day(0), request, response);
        assertTrue(response.getContentType().startsWith("application/vnd.ms-excel"));
        assertTrue(response.getHeader("Content-Disposition").startsWith("attachment;filename=" + ADMIN));
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            Row row = null;
            // Other bills of the domain are exported too, so every row of the first sheet is
            // scanned for the one whose first cell is the trade number.
            for (Row r : book.getSheetAt(0)) {
                if (tradeNo.equals(r.getCell(0).getStringCellValue())) {
                    row = r;
                }
            }
            assertEquals("1.500000", row.getCell(1).getStringCellValue());
            assertEquals("Training disk", row.getCell(2).getStringCellValue());
            assertEquals("Pay as you go", row.getCell(6).getStringCellValue());
            // Column 10 holds "default" for a bill in the default domain.
            assertEquals("default", row.getCell(10).getStringCellValue());
        }
    }

    @Test
    void paymentModesAreTheConsumptionTypesOfTheBills() {
        List<GetPaymentsModeResponse> modes = paymentsController.getVersion(request).getList();
        // The list holds 14 modes; the checks below cover six of them, keyed by type.
        assertEquals(14, modes.size());
        Map<Integer, String> byType = new HashMap<>();
        modes.forEach(m -> byType.put(m.getType(), m.getName()));
        // the type of each mode is the consumption type that the bill list labels with that name
        assertEquals("Yearly", byType.get(0));
        assertEquals("Monthly", byType.get(1));
        assertEquals("Pay as you go", byType.get(2));
        assertEquals("Yearly price difference", byType.get(3));
        assertEquals("Weekly", byType.get(6));
        assertEquals("Weekly renewal price difference", byType.get(13));
    }

    @Test
    void rechargeIsListedWithItsLabelsAndFilters() {
        User user = newPortalUser();
        // The trade number is cut to its first 20 characters.
        String tradeNo = unique().substring(0, 20);
        Recharge recharge = new Recharge();
        recharge.setGuid(tradeNo);
        recharge.setTradeNo(tradeNo);
        recharge.setType(0);
        recharge.setStatus(1);
        recharge.setMoney(12.5);
        recharge.setUser(user);
        recharge.setOrganization(user.getOrganization());
        rechargeRepository.save(recharge);

        ResultListResponse<ListRechargesResponse> res = rechargesController.listRecharges(tradeNo, null, null, null, null,
                1, 10, request);
        assertEquals(0, res.getCode());
        assertEquals(1L, res.getTotal());
        ListRechargesResponse listed = res.getList().get(0);
        // Recharge money is shown with four decimals, as "12.5000", whereas bills use six.
        assertEquals("12.5000", listed.getMoeny());
        assertEquals("System", listed.getTypeValue());
        assertEquals("Succeeded", listed.getStatusValue());
        assertEquals(user.getUsername(), listed.getUserName());
        // the organisation name finds it too; other status, type or days do not
        assertEquals(1L, rechargesController.listRecharges(user.getOrganization().getName(), 0, 1, day(0), day(0), 1, 10, request).getTotal());
        // Status 0 differs from the stored status 1, so nothing matches.
        assertEquals(0L, rechargesController.listRecharges(tradeNo, null, 0, null, null, 1, 10, request).getTotal());
        // Type 1 differs from the stored type 0.
        assertEquals(0L, rechargesController.listRecharges(tradeNo, 1, null, null, null, 1, 10, request).getTotal());
        // A window that ends yesterday excludes a recharge saved today.
        assertEquals(0L, rechargesController.listRecharges(tradeNo, null, null, day(-2), day(-1), 1, 10, request).getTotal());
        // a number is searched in the money too
        assertTrue(rechargesController.listRecharges("12.5", null, null, day(0), day(0), 1, 10, request).getTotal() >= 1);
    }

    @Test
    void paymentSettingsAreSwitchedOnWithTheirKeysAndOffAlone() {
        // These five stored settings are the ones the edit below changes, so they are recorded and
        // put back afterwards.
        List<String> names = Arrays.asList("Alipay_Config", "Alipay_Partner", "Alipay_Sign_Type", "Alipay_Key", "Alipay_Pub_Key");
        Map<String, String> originals = new HashMap<>();
        for (String name : names) {
            originals.put(name, systemConfigRepository.findByConfigName(name).getConfigValue());
        }
        // as shipped: not configured
        assertFalse(paymentConfigController.getPaymengConfig(request).getAlipayConfig());
        try {
            EditPaymentConfigRequest edit = new EditPaymentConfigRequest();
            // Turning on the setting passed here is what makes getAlipayConfig answer true when
            // read back.
            edit.setPingplusplusConfig(true);
            edit.setAlipayPartner("2088");
            edit.setAlipaySignType("RSA2");
            edit.setAlipayKey("private-key");
            edit.setAlipayPubKey("public-key");
            assertEquals(0, paymentConfigController.editNotice(edit, request).getCode());
            GetPaymentConfigResponse got = paymentConfigController.getPaymengConfig(request);
            assertEquals(0, got.getCode());
            assertTrue(got.getAlipayConfig());
            assertEquals("2088", got.getAlipayPartner());
            assertEquals("RSA2", got.getAlipaySignType());
            assertEquals("private-key", got.getAlipayKey());
            // the key never reaches the operation log
            assertFalse(request.getAttribute("content_details_after").toString().contains("private-key"));

            // switching off keeps the stored keys
            edit = new EditPaymentConfigRequest();
            // The new request carries only the switch, with no keys set.
            edit.setPingplusplusConfig(false);
            assertEquals(0, paymentConfigController.editNotice(edit, request).getCode());
            got = paymentConfigController.getPaymengConfig(request);
            assertFalse(got.getAlipayConfig());
            assertEquals("2088", got.getAlipayPartner());
        } finally {
            // Writes each recorded value back, whether or not the assertions passed.
            for (String name : names) {
                SystemConfig c = systemConfigRepository.findByConfigName(name);
                c.setConfigValue(originals.get(name));
                systemConfigRepository.save(c);
            }
        }
    }
}
