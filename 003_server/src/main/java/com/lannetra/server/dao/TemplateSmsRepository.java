/*
 * SMS templates queried by type, by access key id with a deleted flag, or by access key plus
 * template name. findTemplateContentByCode turns a template code into its template name, then
 * returns the type 0 row that shares that name. If no row has the code, the inner select yields
 * null, and the method returns null.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.TemplateSms;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * 短信模板
 */

public interface TemplateSmsRepository extends BaseRepository<TemplateSms, Long>, JpaSpecificationExecutor<TemplateSms> {

    List<TemplateSms> findByType(Integer type);

    Integer countByAccessKeyIdAndDeleted(String accessKeyId, Integer deleted);

    List<TemplateSms> findByAccessKeyIdAndDeleted(String accessKeyId, Integer deleted);

    TemplateSms findByAccessKeyIdAndTemplateNameAndDeleted(String accessKeyId, String templateName, Integer deleted);

    /**
     * 通过模板code 获取同名的type为0的模板内容
     * @param templateCode
     * @return
     */
    @Query(value = "SELECT * from t_template_sms  where template_name = (SELECT template_name from t_template_sms where template_code = ?1) and type = 0",nativeQuery = true)
    TemplateSms findTemplateContentByCode(String templateCode);

}
