package com.lannetra.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lannetra.server.ManagementTestBase;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.exception.BusinessException;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * LicenseService against the SYSTEM_LICENSE row in MariaDB: no row, an empty value and any stored
 * value are all refused with the licence error, and returnLicense yields nothing. The row as found
 * is put back afterwards.
 */
class LicenseServiceTest extends ManagementTestBase {

    private static final String INVALID = "The license is invalid.";

    @Autowired
    private LicenseService licenseService;
    @Autowired
    private SystemConfigRepository systemConfigRepository;

    @Test
    void refusesEveryStoredLicence() {
        SystemConfig found = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
        String original = found == null ? null : found.getConfigValue();
        try {
            if (found != null) {
                systemConfigRepository.delete(found);
            }
            assertRefused();

            SystemConfig row = new SystemConfig();
            row.setConfigName("SYSTEM_LICENSE");
            row.setEncrypt(0);
            row.setConfigValue("");
            row = systemConfigRepository.save(row);
            assertRefused();

            row.setConfigValue("licence-" + UUID.randomUUID());
            systemConfigRepository.save(row);
            assertEquals(row.getConfigValue(), systemConfigRepository.findByConfigName("SYSTEM_LICENSE").getConfigValue());
            assertRefused();
        } finally {
            SystemConfig row = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
            if (row != null) {
                systemConfigRepository.delete(row);
            }
            if (found != null) {
                SystemConfig back = new SystemConfig();
                back.setConfigName("SYSTEM_LICENSE");
                back.setEncrypt(found.getEncrypt());
                back.setRemark(found.getRemark());
                back.setConfigValue(original);
                systemConfigRepository.save(back);
            }
        }
    }

    private void assertRefused() {
        assertEquals(INVALID, assertThrows(BusinessException.class, licenseService::licenseCheck).getMessage());
        assertNull(licenseService.returnLicense());
    }
}
