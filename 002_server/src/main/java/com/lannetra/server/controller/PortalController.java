/*
 * Serves the public portal endpoints: the home-page configuration, license checking, emailing the
 * host serial number, and CAS login settings. getPortalConfig resolves a domain, builds its
 * object-storage prefix, and reads license state from system configs. It then walks the portal
 * config tree, where each top-level entry found by key has children found by parent id. Child URLs
 * stored as JSON-like array text are turned into absolute addresses by getUrl, getUrlList and
 * getUrlJson. isValid checks a submitted license against the current node and GPU counts and
 * stores it on success; sendEmail queues a notice holding the serial key.
 */
package com.lannetra.server.controller;

import com.google.common.base.Strings;
import com.lannetra.server.Constants.Constants;
import com.lannetra.server.common.MessageUtil;
import com.lannetra.server.common.SerialUtils;
import com.lannetra.server.dao.DomainRepository;
import com.lannetra.server.dao.K8sEngineRepository;
import com.lannetra.server.dao.PortalConfigRepository;
import com.lannetra.server.dao.SystemConfigRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.Notice;
import com.lannetra.server.entity.PortalConfig;
import com.lannetra.server.entity.SystemConfig;
import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.request.EamilSendRequest;
import com.lannetra.server.model.request.PortalModel;
import com.lannetra.server.model.request.VerifyLicenseRequest;
import com.lannetra.server.model.response.BooleanResponse;
import com.lannetra.server.model.response.CasConfigResponse;
import com.lannetra.server.model.response.ExampleModel;
import com.lannetra.server.model.response.FrameworkPortalModel;
import com.lannetra.server.model.response.PortalConfigResponse;
import com.lannetra.server.model.response.ResultResponse;
import com.lannetra.server.service.NoticeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.validation.Valid;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "获取网站门户配置信息")
@RestController
public class PortalController {

    /**
     * Holds the portal config tree; top-level rows are found by key and their children by parent
     * id.
     */
    @Autowired
    private PortalConfigRepository portalConfigRepository;

    /**
     * Key/value store for the license, license type, notice sender and CAS settings read by these
     * endpoints.
     */
    @Autowired
    private SystemConfigRepository systemConfigRepository;

    /**
     * Supplies the node count and GPU total that a submitted license must cover.
     */
    @Autowired
    private K8sEngineRepository engineRepository;

    @Autowired
    private DomainRepository domainRepository;

    @Autowired
    private NoticeService noticeService;

    @Autowired
    private MessageUtil messageUtil;

    /**
     * Builds the home-page response in a fixed order: domain, storage prefix, license state,
     * top-level entries, then each entry's children, and finally the host key. A top-level key
     * with no row leaves its response fields unset rather than empty.
     */
    @ApiOperation(value = "网站门户配置信息")
    @Transactional
    @RequestMapping(value = "/api/anon/portal/config/all", method = RequestMethod.GET)
    public PortalConfigResponse getPortalConfig(HttpServletRequest request, HttpServletResponse response) {
        PortalConfigResponse res = new PortalConfigResponse();
        String domainId = null;
        // A missing session attribute becomes the text "null" through String.valueOf. It then
        // fails the digits-only check below and falls back to the default domain.
        HttpSession session = request.getSession();
        if (session != null) {
            domainId = String.valueOf(session.getAttribute("domain"));
        }
        // Any value that is not purely digits, such as "null" or "abc", is replaced by the id of
        // the first domain with deleted 0 and status 1. This guarantees that the Long.valueOf
        // below gets a number.
        if (domainId == null || domainId.isEmpty() || !domainId.matches("\\d+")) {
            Domain domain = domainRepository.findTopByDeletedAndStatusOrderById(0, 1);
            domainId = String.valueOf(domain.getId());
        }
        // Every relative (slash-leading) image or document path below is prefixed with this
        // domain-specific storage address.
        String minio = FactoryCollection.minioUrl(Long.valueOf(domainId));

        SystemConfig system_license_type = systemConfigRepository.findByConfigName("SYSTEM_LICENSE_TYPE");
        if (system_license_type != null && !Strings.isNullOrEmpty(system_license_type.getConfigValue())) {
            res.setSystemLicenseType(system_license_type.getConfigValue());
        }
        // sysType: "-2" no license stored, "-1" invalid or expired license, otherwise the licensed type
        SystemConfig system_license = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
        // The decoded license must have exactly four parts; index 0 is the type and index 1 is an
        // ISO local date-time expiry. Any other shape marks the license invalid.
        if (system_license != null && !Strings.isNullOrEmpty(system_license.getConfigValue())) {
            String[] info = SerialUtils.decodeLicense(system_license.getConfigValue());
            if (null == info || info.length != 4) {
                res.setSysType("-1");
            } else {
                LocalDateTime expire = LocalDateTime.parse(info[1]);
                // Expiry is compared in the Asia/Shanghai zone. An expiry string starting with
                // "2000" is never treated as expired, so it keeps its licensed type.
                if (expire.isBefore(LocalDateTime.now(ZoneId.of("Asia/Shanghai"))) && !info[1].startsWith("2000")) {
                    res.setSysType("-1");
                } else {
                    res.setSysType(info[0]);
                }
            }
        } else {
            res.setSysType("-2");
        }
        SystemConfig notice_send_user = systemConfigRepository.findByConfigName("NOTICE_SEND_USER");
        if (null != notice_send_user) {
            res.setNoticeSendUser(notice_send_user.getConfigValue());
        }
        PortalConfig favicon = portalConfigRepository.findByPortalKey("favicon");
        if (null != favicon) {
            res.setFavicon(getUrl(favicon.getLogoUrl(), minio));
        }
        PortalConfig navigation = portalConfigRepository.findByPortalKey("navigation");
        PortalConfig slideshow = portalConfigRepository.findByPortalKey("slideshow");
        PortalConfig framework = portalConfigRepository.findByPortalKey("framework");
        PortalConfig feature = portalConfigRepository.findByPortalKey("feature");
        PortalConfig presentation = portalConfigRepository.findByPortalKey("presentation");
        PortalConfig caseConfig = portalConfigRepository.findByPortalKey("case");
        PortalConfig information = portalConfigRepository.findByPortalKey("information");
        PortalConfig userTitle = portalConfigRepository.findByPortalKey("user_title");
        if (userTitle != null) {
            res.setUserTitle(userTitle.getName());
        }
        // Navigation flags start at logo 0 and product, price and document 1. Children may
        // override them, and because they are visited in list order, a later matching child wins
        // over an earlier one.
        if (navigation != null) {
            List<PortalConfig> portalNavigationList = portalConfigRepository.findByParentId(navigation.getId());
            res.setLogo(0);
            res.setProduct(1);
            res.setPrice(1);
            res.setDocument(1);
            if (portalNavigationList != null && portalNavigationList.size() > 0) {
                for (PortalConfig portalConfig : portalNavigationList) {
                    // Children without a name are skipped entirely, so their remark markers have
                    // no effect.
                    if (portalConfig.getName() == null) {
                        continue;
                    }
                    // Product and price use substring matching, so any remark containing the word
                    // matches. Document, below, needs the remark to equal "document" exactly.
                    if (portalConfig.getRemark().contains("product")) {
                        res.setProduct(portalConfig.getStatus());
                    }
                    if (portalConfig.getRemark().contains("price")) {
                        res.setPrice(portalConfig.getStatus());
                    }
                    if ("document".equals(portalConfig.getRemark())) {
                        res.setDocument(portalConfig.getStatus());
                        // A document URL is only exposed when that child's status is 0; other
                        // statuses set the flag but leave documentUrl unset.
                        if (portalConfig.getStatus() != null && portalConfig.getStatus() == 0) {
                            res.setDocumentUrl(getUrl(portalConfig.getLogoUrl(), minio));
                        }
                    }
                    // The three logo fields are chosen by remark text: "门户首页导航logo" sets the title
                    // logo, "tag_logo" the tag logo and "平台内部导航logo" the navigate logo.
                    if (portalConfig.getRemark().contains("门户首页导航logo")) {
                        res.setTitleLogo(getUrl(portalConfig.getLogoUrl(), minio));
                    }
                    if (portalConfig.getRemark().contains("tag_logo")) {
                        res.setTagLogo(getUrl(portalConfig.getLogoUrl(), minio));
                    }
                    if (portalConfig.getRemark().contains("平台内部导航logo")) {
                        res.setNavigateLogo(getUrl(portalConfig.getLogoUrl(), minio));
                    }
                }
            }
        }
        if (slideshow != null) {
            // Only children with status 0 are listed, sorted by their orders column. The same
            // query pattern is used for framework, feature, presentation and case.
            List<PortalConfig> portalSlideshowList = portalConfigRepository.findByParentIdAndStatusOrderByOrders(slideshow.getId(), 0);
            List<PortalModel> slideshows = new ArrayList<>();
            if (portalSlideshowList != null && portalSlideshowList.size() > 0) {
                for (PortalConfig portalConfig : portalSlideshowList) {
                    PortalModel dto = new PortalModel();
                    dto.setName(portalConfig.getName());
                    String url = portalConfig.getLogoUrl();
                    // Slideshow URLs go through getUrlJson, so they may be a per-language object
                    // or a plain list. Either way the result is JSON text rather than an array.
                    dto.setUrl(getUrlJson(url, minio));
                    dto.setRemark(portalConfig.getRemark());
                    slideshows.add(dto);
                }
            }
            res.setSlideshows(slideshows);
        }
        if (framework != null) {
            List<PortalConfig> portalFrameworkList = portalConfigRepository.findByParentIdAndStatusOrderByOrders(framework.getId(), 0);
            List<FrameworkPortalModel> frameworks = new ArrayList<>();
            if (portalFrameworkList != null && portalFrameworkList.size() > 0) {
                for (PortalConfig portalConfig : portalFrameworkList) {
                    FrameworkPortalModel dto = new FrameworkPortalModel();
                    dto.setName(portalConfig.getName());
                    String url = portalConfig.getLogoUrl();
                    // Empty text or a literal "[]" leaves the URL array null instead of producing
                    // a one-element array holding an empty string.
                    if (!StringUtils.isEmpty(url) && !"[]".equals(url)) {
                        dto.setUrl(getUrlList(url, minio));
                    }
                    dto.setRemark(portalConfig.getRemark());
                    dto.setExpect(portalConfig.getExpect());
                    frameworks.add(dto);
                }
            }
            res.setFrameworks(frameworks);
        }
        if (feature != null) {
            List<PortalConfig> portalFeatureList = portalConfigRepository.findByParentIdAndStatusOrderByOrders(feature.getId(), 0);
            List<com.lannetra.server.model.response.PortalModel> features = new ArrayList<>();
            if (portalFeatureList != null && portalFeatureList.size() > 0) {
                for (PortalConfig portalConfig : portalFeatureList) {
                    com.lannetra.server.model.response.PortalModel dto = new com.lannetra.server.model.response.PortalModel();
                    dto.setName(portalConfig.getName());
                    String url = portalConfig.getLogoUrl();
                    if (!StringUtils.isEmpty(url) && !"[]".equals(url)) {
                        dto.setUrl(getUrlList(url, minio));
                    }
                    dto.setRemark(portalConfig.getRemark());
                    features.add(dto);
                }
            }
            res.setFeatures(features);
        }
        if (presentation != null) {
            List<PortalConfig> portalPresentationList = portalConfigRepository.findByParentIdAndStatusOrderByOrders(presentation.getId(), 0);
            List<com.lannetra.server.model.response.PortalModel> videos = new ArrayList<>();
            if (portalPresentationList != null && portalPresentationList.size() > 0) {
                for (PortalConfig portalConfig : portalPresentationList) {
                    com.lannetra.server.model.response.PortalModel dto = new com.lannetra.server.model.response.PortalModel();
                    dto.setName(portalConfig.getName());
                    // Both candidate fields are reduced to bare comma-separated text. The logo
                    // field wins if non-empty, otherwise the online url field is used, and with
                    // neither the video has no URL.
                    String logoUrl = StringUtils.strip(StringUtils.defaultString(portalConfig.getLogoUrl()), "[]").replace("\"", "");
                    String onlineUrl = StringUtils.strip(StringUtils.defaultString(portalConfig.getUrl()), "[]").replace("\"", "");
                    String url = null;
                    if (!StringUtils.isEmpty(logoUrl)) {
                        url = StringUtils.strip(logoUrl, "[]").replace("\"", "");
                    } else if (!StringUtils.isEmpty(onlineUrl)) {
                        url = StringUtils.strip(onlineUrl, "[]").replace("\"", "");
                    }
                    if (!StringUtils.isEmpty(url) && !"[]".equals(url)) {
                        dto.setUrl(getUrlList(url, minio));
                    }
                    dto.setRemark(portalConfig.getRemark());
                    videos.add(dto);
                }
            }
            res.setVideos(videos);
        }
        if (caseConfig != null) {
            List<PortalConfig> portalCaseList = portalConfigRepository.findByParentIdAndStatusOrderByOrders(caseConfig.getId(), 0);
            List<ExampleModel> examples = new ArrayList<>();
            if (portalCaseList != null && portalCaseList.size() > 0) {
                for (PortalConfig portalConfig : portalCaseList) {
                    ExampleModel dto = new ExampleModel();
                    // Each example carries the case entry's own name as parent name, and its
                    // remark is filled from the child's url field, not its remark.
                    dto.setParentName(caseConfig.getName());
                    dto.setName(portalConfig.getName());
                    String url = portalConfig.getLogoUrl();
                    if (!StringUtils.isEmpty(url) && !"[]".equals(url)) {
                        dto.setUrl(getUrlList(url, minio));
                    }
                    dto.setRemark(portalConfig.getUrl());
                    examples.add(dto);
                }
            }
            res.setExamples(examples);
        }
        // Information is only sent when the top-level entry has status 0. Its children are not
        // sorted by orders, and their URLs are split without the storage prefix.
        if (information != null && information.getStatus() == 0) {
            List<PortalConfig> portalInformationList = portalConfigRepository.findByParentIdAndStatus(information.getId(), 0);
            List<com.lannetra.server.model.response.PortalModel> informations = new ArrayList<>();
            if (portalInformationList != null && portalInformationList.size() > 0) {
                for (PortalConfig portalConfig : portalInformationList) {
                    com.lannetra.server.model.response.PortalModel dto = new com.lannetra.server.model.response.PortalModel();
                    dto.setName(portalConfig.getName());
                    dto.setRemark(portalConfig.getRemark());
                    String url = portalConfig.getLogoUrl();
                    if (!StringUtils.isEmpty(url) && !"[]".equals(url)) {
                        String[] urlList = StringUtils.strip(url, "[]").replace("\"", "").split(",");
                        dto.setUrl(urlList);
                    }
                    informations.add(dto);
                }
            }
            res.setInformations(informations);
        }

        // The host key is only added when SerialUtils can produce one; otherwise mainBoardID stays
        // unset.
        String mainBoardID = SerialUtils.getKey();
        if (null != mainBoardID) {
            res.setMainBoardID(mainBoardID);
        }

        res.setCode(Constants.SC_OK);
        return res;
    }

    /**
     * Returns true only for a non-empty license that decodes into four parts, matches the
     * configured type and expires in the future (Asia/Shanghai time). It must also allow at least
     * the current node count and GPU total.
     */
    @ApiOperation(value = "校验license是否有效")
    @Transactional
    @RequestMapping(value = "/api/anon/license/verify", method = RequestMethod.POST)
    public BooleanResponse isValid(@Valid @RequestBody VerifyLicenseRequest dto, HttpServletRequest request) {
        BooleanResponse res = new BooleanResponse();
        Boolean flag = false;
        if (null != dto.getLicense() && !dto.getLicense().isEmpty()) {
            SystemConfig system_license_type = systemConfigRepository.findByConfigName("SYSTEM_LICENSE_TYPE");
            // Without a configured license type, a submitted license must declare type "1" to be
            // accepted.
            String licenseType = "1";
            if (system_license_type != null && !Strings.isNullOrEmpty(system_license_type.getConfigValue())) {
                licenseType = system_license_type.getConfigValue();
            }
            String[] info = SerialUtils.decodeLicense(dto.getLicense());
            if (null != info && info.length == 4 && licenseType.equals(info[0])) {
                LocalDateTime expire = LocalDateTime.parse(info[1]);
                Integer nodes = engineRepository.countAllDomain();
                Integer gpus = engineRepository.sumGpuByAllDomain();
                // Worked example: parts {"1", a future expiry, "5", "2"} with 3 nodes and a null
                // GPU sum (counted as 0) passes, since 3 <= 5 and 0 <= 2. With 6 nodes it fails on
                // the node limit.
                if (expire.isAfter(LocalDateTime.now(ZoneId.of("Asia/Shanghai")))
                        && nodes <= Integer.parseInt(info[2])
                        && Optional.ofNullable(gpus).orElse(0) <= Integer.parseInt(info[3])) {
                    flag = true;
                }
            }
            res.setABoolean(flag);
            if (flag) {
                // persisted through the managed entity when the transaction commits
                SystemConfig system_license = systemConfigRepository.findByConfigName("SYSTEM_LICENSE");
                system_license.setConfigValue(dto.getLicense());
            }
            return res;
        }
        res.setABoolean(flag);
        return res;
    }

    /**
     * Turns array-like text into an array of addresses. Example: ["/img/a.png","b.png"] with
     * prefix M becomes M/img/a.png and b.png.
     */
    public String[] getUrlList(String urlList, String minio) {
        // Only leading and trailing bracket characters are stripped and all double quotes are
        // removed. A comma inside a value therefore splits it, and empty input yields one empty
        // entry.
        String[] list = StringUtils.strip(urlList, "[]").replace("\"", "").split(",");
        List<String> res = new ArrayList<>();
        for (String url : list) {
            // Only slash-leading entries are treated as storage-relative; anything else, such as a
            // full address, is kept as is.
            if (url.startsWith("/")) {
                url = minio + url;
            }
            res.add(url);
        }
        return res.toArray(new String[0]);
    }

    /**
     * Single-value form of getUrl List: "[\"/logo.png\"]" with prefix M becomes M/logo.png. Text
     * holding several entries stays joined by commas.
     */
    public String getUrl(String url, String minio) {
        String res = StringUtils.strip(url, "[]").replace("\"", "");
        if (res.startsWith("/")) {
            res = minio + res;
        }
        return res;
    }

    /**
     * When the helper reports the text as JSON, the "en" and "zh" values are each expanded to
     * address arrays inside the object. Other keys are left untouched, and the whole object is
     * returned as JSON text.
     */
    public String getUrlJson(String url, String minio) {
        if (com.lannetra.server.common.StringUtils.isJson(url)) {
            JSONObject jsonObject = JSONObject.fromObject(url);
            String urlEn = String.valueOf(jsonObject.get("en"));
            String[] urlEnList = getUrlList(urlEn, minio);
            jsonObject.put("en", urlEnList);
            String urlZh = String.valueOf(jsonObject.get("zh"));
            String[] urlZhList = getUrlList(urlZh, minio);
            jsonObject.put("zh", urlZhList);
            return String.valueOf(jsonObject);
        } else {
            // Non-JSON input is treated as a plain list and returned as JSON array text, so
            // callers always get a JSON string.
            return String.valueOf(JSONArray.fromObject(getUrlList(url, minio)));
        }
    }

    /**
     * Queues an email notice with the host key rather than sending it directly. Delivery is left
     * to NoticeService, which receives the notice with zero completions recorded.
     */
    @ApiOperation(value = "主机序列号发送邮件")
    @Transactional
    @RequestMapping(value = "/api/anon/email/serialnumber", method = RequestMethod.POST)
    public ResultResponse sendEmail(@Valid @RequestBody EamilSendRequest dto, HttpServletRequest request, HttpServletResponse response) {
        ResultResponse res = new ResultResponse();
        String mainBoardID = SerialUtils.getKey();
        // Without a host key nothing is queued; the response carries code 1 and a localized
        // message.
        if (mainBoardID == null) {
            res.setCode(1);
            res.setMessage(messageUtil.getMessage("msg.registerpage.userconfig.null"));
            return res;
        }
        // The send type is stored as JSON array text holding the single value "2".
        JSONArray sendType = new JSONArray();
        sendType.add("2");
        Notice notice = new Notice();
        notice.setSendType(String.valueOf(sendType));
        // The content is JSON of the form type plus email, where email names the
        // host_serial_number template. Its param map supplies the key under serialnumber.
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        json.put("type", "主机序列号");
        notice.setEmail(dto.getEmail());
        com.alibaba.fastjson.JSONObject jsonEmail = new com.alibaba.fastjson.JSONObject();
        jsonEmail.put("templateName", "host_serial_number");
        Map<String, String> map = new HashMap<>();
        map.put("serialnumber", mainBoardID);
        jsonEmail.put("param", map);
        json.put("email", jsonEmail);
        notice.setSendContent(json.toString());
        // Starts at one send attempt and not complete.
        notice.setSendTimes(1);
        notice.setSendComplete(0);
        notice.setCreatedAt(new Date());
        noticeService.notice(notice);
        return res;
    }

    /**
     * Reports CAS as configured only when both the server URL prefix and the server name are
     * non-empty. Otherwise the response flag and URL fields keep their defaults.
     */
    @ApiOperation(value = "CAS配置信息")
    @Transactional
    @RequestMapping(value = "/api/anon/cas/config", method = RequestMethod.GET)
    public CasConfigResponse getCasConfig() {
        String casServerUrlPrefix = null;
        String casServerName = null;
        CasConfigResponse res = new CasConfigResponse();

        SystemConfig systemConfig = systemConfigRepository.findByConfigName("CAS_SERVER_URL_PREFIX");
        if (systemConfig != null) {
            casServerUrlPrefix = systemConfig.getConfigValue();
        }

        systemConfig = systemConfigRepository.findByConfigName("CAS_SERVER_NAME");
        if (systemConfig != null) {
            casServerName = systemConfig.getConfigValue();
        }

        if (!StringUtils.isEmpty(casServerUrlPrefix) && !StringUtils.isEmpty(casServerName)) {
            res.setABoolean(true);
            res.setCasServerUrlPrefix(casServerUrlPrefix);
            // With prefix P and name N the login URL becomes P/login?service=N/proxyApi/shiro-cas,
            // so N must be the address that CAS redirects back to.
            res.setCasServerLoginUrl(casServerUrlPrefix + "/login?service=" + casServerName + "/proxyApi/shiro-cas");
        }
        return res;
    }
}
