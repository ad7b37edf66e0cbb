/*
 * Checks the license stored in system configuration and throws a BusinessException with a
 * localized message when the license is absent, malformed, of the wrong type or expired.
 * licenseCheck decodes SYSTEM_LICENSE through SerialUtils, matches the first field against the
 * SYSTEM_LICENSE_TYPE setting and reads the second field as the expiry. returnLicense hands back
 * the decoded fields without any of these checks.
 */
package com.lannetra.server.service;

import com.google.common.base.Strings;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.SerialUtils;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.exception.BusinessException;

import java.time.LocalDateTime;
import java.time.ZoneId;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class LicenseService {
    final SystemConfigRepository systemConfigRepository;
    final K8sEngineRepository engineRepository;
    final MessageUtil messageUtil;

    public void licenseCheck(){
        SystemConfig system_license = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
        if(system_license != null && !Strings.isNullOrEmpty(system_license.getConfigValue()) ){
            String[] info = SerialUtils.decodeLicense(system_license.getConfigValue());
            // Exactly four decoded fields are required; a null result or any other count fails
            // with the generic license error.
            if(null != info && info.length == 4){
                SystemConfig system_license_type = systemConfigRepository.findByConfigName("SYSTEM_LICENSE_TYPE");
                if(system_license_type != null && system_license_type.getConfigValue().equals(info[0])){
                    LocalDateTime expire = LocalDateTime.parse(info[1]);
                    // info[1] must be ISO local date-time text for parse to succeed. It is
                    // compared with the current Asia/Shanghai time, and a value starting with
                    // "2000" is never reported as expired.
                    if(expire.isBefore(LocalDateTime.now(ZoneId.of("Asia/Shanghai"))) && !info[1].startsWith("2000")){
                        throw new BusinessException(messageUtil.getMessage("mgs.system.license.expired"));
                    }
                }else{
                    throw new BusinessException(messageUtil.getMessage("msg.systemconfig.license.error"));
                }
            }else{
                throw new BusinessException(messageUtil.getMessage("mgs.system.license.error"));
            }
        }else {
            throw new BusinessException(messageUtil.getMessage("mgs.system.license.error"));
        }
    }

    public String[] returnLicense(){
        SystemConfig system_license = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
        if(system_license != null && !Strings.isNullOrEmpty(system_license.getConfigValue()) ){
            return SerialUtils.decodeLicense(system_license.getConfigValue());
        }

        // Null means no license value is stored, so callers must check for it.
        return null;
    }
}
