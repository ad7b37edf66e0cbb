/*
 * Email templates fetched by type, where findTopByType returns only the first match, or by exact
 * template name as a single result.
 */
package com.lannetra.server.dao;

import com.lannetra.server.entity.TemplateEmail;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface TemplateEmailRepository extends BaseRepository<TemplateEmail, Long>, JpaSpecificationExecutor<TemplateEmail> {

    /**
     * 按类型获取一条邮件模版
     * @param type
     * @return
     */
    TemplateEmail findTopByType(Integer type);

    TemplateEmail findByTemplateName(String imageTemplate);
}
