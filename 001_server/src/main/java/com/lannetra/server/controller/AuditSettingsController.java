/*
 * REST endpoints to read and update the resource-audit setting of the caller's domain. That
 * setting is stored as a SystemConfig row named "RESOURCE_AUDIT_" plus the domain id. The domain
 * id comes from the request attribute "domain" and falls back to -1. The update checks that the
 * row it loads belongs to that domain, snapshots the old values, saves the new value, and writes
 * before and after descriptions to request attributes for the operation log.
 */
package com.lannetra.server.controller;

import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.model.request.EditAuditSettingsRequest;
import com.lannetra.server.model.response.GetAuditSettingsResponse;
import com.lannetra.server.model.response.ResultListResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.utils.LogUtil;
import com.lannetra.server.utils.OperatorBaseUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(description = "配置管理-审核设置")
@CrossOrigin(allowCredentials = "true", originPatterns = "*")
public class AuditSettingsController extends BaseController {

    /**
     * log日志
     */
    private static final Logger logger = Logger.getLogger(AuditSettingsController.class);

    @Autowired
    private SystemConfigRepository systemConfigRepository;

    @Autowired
    private MessageUtil messageUtil;

    public static final String BASE_PATH = "/v1.1/mgr/auditsettings";


    /**
     * <br>
     * <b>Description：</b><br>获取审核设置
     *
     * @param request request
     */
    @RequiresPermissions("user:selectauditsettings")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.GET)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "获取审核设置", notes = "")
    public ResultListResponse<GetAuditSettingsResponse> getAuditSettings(HttpServletRequest request) {
        ResultListResponse<GetAuditSettingsResponse> res = new ResultListResponse<>();
        try {
            Domain domain = new Domain();
            // When the "domain" attribute is absent or not numeric, the swallowed exception leaves
            // -1. The lookup name then becomes "RESOURCE_AUDIT_-1".
            Long domainId = -1L;
            try {
                //获取域ID
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            } catch (Exception e) {
            }
            domain.setId(domainId);
            // For example, domain 7 looks up the config named "RESOURCE_AUDIT_7". A missing row
            // returns code 3.
            SystemConfig resourceAutid = systemConfigRepository.findByConfigName("RESOURCE_AUDIT_" + domain.getId());
            if (resourceAutid == null) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.auditsettings.get.redourceaudit.null"));
                return res;
            }
            GetAuditSettingsResponse dto = new GetAuditSettingsResponse();
            dto.setResourceAuditId(resourceAutid.getId());
            dto.setResourceAudit(resourceAutid.getConfigValue());
            // The list always holds exactly one entry: the config id, which the update needs, and
            // its stored value.
            res.getList().add(dto);
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.auditsettings.get.error"));
            return res;
        }
    }


    /**
     * <br>
     * <b>Description：</b><br> 更新审核设置
     *
     * @param editAuditSettingsRequestDto 更新审核设置Dto
     */
    @RequiresPermissions("user:editauditsettings")
    @RequestMapping(value = BASE_PATH, method = RequestMethod.PUT)
    @Transactional(value = "transactionManager", rollbackFor = Exception.class)
    @ApiOperation(value = "更新审核设置", notes = "")
    public ResultResponse editAuditSettings(@RequestBody EditAuditSettingsRequest editAuditSettingsRequestDto,
                                            HttpServletRequest request) {
        ResultResponse res = new ResultResponse();
        request.setAttribute("menu", "user:editauditsettings");
        request.setAttribute("content", "msg.operationloginterceptor.2.0.edit.auditsettings");
        // param is set to an empty string up front so the log field exists on every path.
        request.setAttribute("param", "");
        StringBuffer content_details_before = new StringBuffer();
        StringBuffer content_details_after = new StringBuffer();
        try {
            // Both the new value and the config id must be present to update. Each one-sided case
            // below returns code 3 with its own message.
            if (!StringUtils.isEmpty(editAuditSettingsRequestDto.getResourceAudit())
                    && !StringUtils.isEmpty(editAuditSettingsRequestDto.getResourceAuditId() + "")) {
                Long domainId = -1L;
                try {
                    //获取域ID
                    domainId = Long.valueOf(request.getAttribute("domain").toString());
                } catch (Exception e) {
                }
                SystemConfig resourceAudit = systemConfigRepository.findOne(editAuditSettingsRequestDto.getResourceAuditId());
                // The row is found by id, so its name is compared with this caller's domain. This
                // stops an id from another domain being edited, and such a row is reported the
                // same way as a missing one.
                if (resourceAudit == null || !("RESOURCE_AUDIT_" + domainId).equals(resourceAudit.getConfigName())) {
                    res.setCode(3);
                    res.setMessage(messageUtil.getMessage("msg.auditsettings.get.redourceaudit.null"));
                    return res;
                }

                SystemConfig resourceAuditOld = new SystemConfig();
                // Copies the row before it is changed so the log can show old against new values.
                BeanUtils.copyProperties(resourceAudit, resourceAuditOld);

                resourceAudit.setConfigValue(editAuditSettingsRequestDto.getResourceAudit());
                systemConfigRepository.save(resourceAudit);

                //设置操作日志值
                Map<String, Object> mapNew = OperatorBaseUtil.changeValueToMap(resourceAudit);
                Map<String, Object> mapOld = OperatorBaseUtil.changeValueToMap(resourceAuditOld);
                // The remark entry is dropped from both maps, so it appears in neither log string.
                mapNew.remove("[[msg.operationloginterceptor.2.0.remark]]");
                mapOld.remove("[[msg.operationloginterceptor.2.0.remark]]");
                // The config name is replaced by a state label key, "true" and "false" by open and
                // close keys, and the map braces are stripped.
                content_details_before.append(mapOld.toString().replaceAll(resourceAuditOld.getConfigName(), "[[msg.operationloginterceptor.2.0.resource.audit.state]]")
                        .replaceAll("true", "[[msg.operationloginterceptor.2.0.open]]")
                        .replaceAll("false", "[[msg.operationloginterceptor.2.0.close]]")
                        .replaceAll("\\{", "")
                        .replaceAll("\\}", ""));
                content_details_after.append(mapNew.toString().replaceAll(resourceAudit.getConfigName(), "[[msg.operationloginterceptor.2.0.resource.audit.state]]")
                        .replaceAll("true", "[[msg.operationloginterceptor.2.0.open]]")
                        .replaceAll("false", "[[msg.operationloginterceptor.2.0.close]]")
                        .replaceAll("\\{", "")
                        .replaceAll("\\}", ""));

            } else if (!StringUtils.isEmpty(editAuditSettingsRequestDto.getResourceAudit())
                    && StringUtils.isEmpty(editAuditSettingsRequestDto.getResourceAuditId() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.auditsettings.recourceauditid.error"));
                // When neither the value nor the id is present, no branch runs. Nothing is saved,
                // and the method still reports success with empty detail buffers.
                return res;
            } else if (StringUtils.isEmpty(editAuditSettingsRequestDto.getResourceAudit())
                    && !StringUtils.isEmpty(editAuditSettingsRequestDto.getResourceAuditId() + "")) {
                res.setCode(3);
                res.setMessage(messageUtil.getMessage("msg.auditsettings.resourceaudit.error"));
                return res;
            }

            // The detail buffers are published only on success; the code-3 returns above leave
            // them unset.
            request.setAttribute("content_details_before", content_details_before);
            request.setAttribute("content_details_after", content_details_after);
            request.setAttribute("result", "true");
            res.setCode(0);
            return res;
        } catch (Exception e) {
            LogUtil.exception(logger, e);
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.auditsettings.update.error"));
            // Errors are returned as code 1 and not rethrown, so the BaseController handler never
            // sees them.
            return res;
        }
    }

}
