/*
 * Checks that the licence endpoints reject made-up licences on the way in and on the way out. One
 * test posts random and empty values through editlicenseOpen and asserts code 3 with the
 * SYSTEM_LICENSE row unchanged. The other writes a random value straight into that row and asserts
 * that licenseCheck, returnLicense and both read endpoints treat it as invalid, then puts the row
 * back.
 */
package com.lannetra.server.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.model.request.EditLicenseReqqest;
import com.lannetra.server.model.response.GetLicenseResponse;
import com.lannetra.server.model.response.OpenGetLicenseResponse;
import com.lannetra.server.model.response.OperationResponse;
import com.lannetra.server.service.LicenseService;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class LicenseTest extends ManagementTestBase {

    @Autowired
    private LicenseController licenseController;
    @Autowired
    private LicenseService licenseService;
    @Autowired
    private SystemConfigRepository systemConfigRepository;

    @Test
    void refusesToStoreALicence() throws Exception {
        // The row may be absent, so its value is captured null-safely and compared the same way
        // after the call; code 3 alone would not show that nothing was written.
        SystemConfig before = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
        String beforeValue = before == null ? null : before.getConfigValue();
        EditLicenseReqqest req = new EditLicenseReqqest();
        req.setLicense("licence-" + UUID.randomUUID());
        OperationResponse res = licenseController.editlicenseOpen(req, request);
        assertEquals(3, res.getCode());
        assertEquals(msg("msg.systemconfig.license.error"), res.getMessage());
        SystemConfig after = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
        assertEquals(beforeValue, after == null ? null : after.getConfigValue());

        // An empty licence takes its own branch with a separate message, still with code 3.
        req.setLicense("");
        res = licenseController.editlicenseOpen(req, request);
        assertEquals(3, res.getCode());
        assertEquals(msg("msg.systemconfig.license.empty"), res.getMessage());
    }

    @Test
    void doesNotAcceptAStoredLicence() {
        SystemConfig config = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
        boolean created = config == null;
        // When no row exists one is built with encrypt 0, and created records that so the finally
        // block deletes it instead of restoring an old value.
        if (created) {
            config = new SystemConfig();
            config.setConfigName("SYSTEM_LICENSE");
            config.setEncrypt(0);
        }
        String old = config.getConfigValue();
        config.setConfigValue("licence-" + UUID.randomUUID());
        // save's result is kept because that managed instance, with its id, is what the cleanup
        // deletes or saves back.
        config = systemConfigRepository.save(config);
        try {
            BusinessException e = assertThrows(BusinessException.class, licenseService::licenseCheck);
            assertEquals(msg("mgs.system.license.error"), e.getMessage());
            assertNull(licenseService.returnLicense());
            OpenGetLicenseResponse open = licenseController.getlicenseOpen(request);
            assertFalse(open.getLicenseValid());
            // The open endpoint reports the failure as fields, licenseValid false and licenseError
            // 1, while the admin endpoint answers with code 1 and a message.
            assertEquals(1, open.getLicenseError());
            GetLicenseResponse admin = licenseController.getlicense(request);
            assertEquals(1, admin.getCode());
            assertEquals(msg("msg.license.get.error"), admin.getMessage());
        } finally {
            if (created) {
                systemConfigRepository.delete(config);
            } else {
                config.setConfigValue(old);
                systemConfigRepository.save(config);
            }
        }
    }
}
