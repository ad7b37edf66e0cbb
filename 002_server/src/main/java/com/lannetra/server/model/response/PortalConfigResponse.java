/*
 * Response bundling the portal settings on top of what ResultResponse carries. It holds the
 * license type and status, the notice sender, icons and logos, and the user-side title. It also
 * holds switches for the logo, product, price and document navigation entries, a document address,
 * the main-board number, and lists of slideshow, framework, feature, video, example and news
 * entries. Accessors store and return values as given, with no checks. Every list is kept by
 * reference, so a caller that changes a list after setting or getting it changes this response
 * too.
 */
package com.lannetra.server.model.response;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("网站门户配置信息")
public class PortalConfigResponse extends ResultResponse {
    @ApiModelProperty("授权类型")
    private String systemLicenseType;

    /**
     * sysType is a String, so test it with "-2".equals(sysType) for unlicensed and
     * "-1".equals(sysType) for invalid or expired. Any other value is the license type itself, and
     * a null value matches none of these cases.
     */
    @ApiModelProperty("授权状态:-2未授权;-1无效或已过期;其他为授权类型")
    private String sysType;

    @ApiModelProperty("通知发送人")
    private String noticeSendUser;

    @ApiModelProperty("网站图标")
    private String favicon;

    @ApiModelProperty("用户端标题")
    private String userTitle;

    /**
     * logo, product, price and document are Integer switches for navigation entries, so price here
     * is not an amount. Their exact values come from the filling code, and null means unset.
     */
    @ApiModelProperty("导航logo")
    private Integer logo;

    @ApiModelProperty("产品导航")
    private Integer product;

    @ApiModelProperty("价格导航")
    private Integer price;

    @ApiModelProperty("文档导航")
    private Integer document;

    @ApiModelProperty("文档地址")
    private String documentUrl;

    /**
     * titleLogo, tagLogo and navigateLogo are String values, unlike the Integer logo switch above.
     * Keep the two kinds apart when mapping settings into this response.
     */
    @ApiModelProperty("门户首页导航logo")
    private String titleLogo;

    @ApiModelProperty("标签页logo")
    private String tagLogo;

    @ApiModelProperty("平台内部导航logo")
    private String navigateLogo;

    /**
     * Slideshows use PortalModel from the request package. It is written out in full because the
     * same-package PortalModel, used by features, videos and news, has the same simple name. The
     * two types are not interchangeable, so a list of one cannot be set where the other is
     * expected.
     */
    @ApiModelProperty("轮播图")
    private List<com.lannetra.server.model.request.PortalModel> slideshows;

    @ApiModelProperty("框架")
    private List<FrameworkPortalModel> frameworks;

    @ApiModelProperty("特性")
    private List<PortalModel> features;

    @ApiModelProperty("视频")
    private List<PortalModel> videos;

    @ApiModelProperty("案例")
    private List<ExampleModel> examples;

    @ApiModelProperty("资讯")
    private List<PortalModel> informations;

    /**
     * mainBoardID is held as a plain String with no format enforced here.
     */
    @ApiModelProperty("主板编号")
    private String mainBoardID;

    public String getSystemLicenseType() {
        return systemLicenseType;
    }

    public String getSysType() {
        return sysType;
    }

    public String getNoticeSendUser() {
        return noticeSendUser;
    }

    public String getFavicon() {
        return favicon;
    }

    public String getUserTitle() {
        return userTitle;
    }

    public Integer getLogo() {
        return logo;
    }

    public Integer getProduct() {
        return product;
    }

    public Integer getPrice() {
        return price;
    }

    public Integer getDocument() {
        return document;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    public String getTitleLogo() {
        return titleLogo;
    }

    public String getTagLogo() {
        return tagLogo;
    }

    public String getNavigateLogo() {
        return navigateLogo;
    }

    public List<com.lannetra.server.model.request.PortalModel> getSlideshows() {
        return slideshows;
    }

    public List<FrameworkPortalModel> getFrameworks() {
        return frameworks;
    }

    public List<PortalModel> getFeatures() {
        return features;
    }

    public List<PortalModel> getVideos() {
        return videos;
    }

    public List<ExampleModel> getExamples() {
        return examples;
    }

    public List<PortalModel> getInformations() {
        return informations;
    }

    public String getMainBoardID() {
        return mainBoardID;
    }

    public void setSystemLicenseType(String systemLicenseType) {
        this.systemLicenseType = systemLicenseType;
    }

    public void setSysType(String sysType) {
        this.sysType = sysType;
    }

    public void setNoticeSendUser(String noticeSendUser) {
        this.noticeSendUser = noticeSendUser;
    }

    public void setFavicon(String favicon) {
        this.favicon = favicon;
    }

    public void setUserTitle(String userTitle) {
        this.userTitle = userTitle;
    }

    public void setLogo(Integer logo) {
        this.logo = logo;
    }

    public void setProduct(Integer product) {
        this.product = product;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public void setDocument(Integer document) {
        this.document = document;
    }

    public void setDocumentUrl(String documentUrl) {
        this.documentUrl = documentUrl;
    }

    public void setTitleLogo(String titleLogo) {
        this.titleLogo = titleLogo;
    }

    public void setTagLogo(String tagLogo) {
        this.tagLogo = tagLogo;
    }

    public void setNavigateLogo(String navigateLogo) {
        this.navigateLogo = navigateLogo;
    }

    public void setSlideshows(List<com.lannetra.server.model.request.PortalModel> slideshows) {
        this.slideshows = slideshows;
    }

    public void setFrameworks(List<FrameworkPortalModel> frameworks) {
        this.frameworks = frameworks;
    }

    public void setFeatures(List<PortalModel> features) {
        this.features = features;
    }

    public void setVideos(List<PortalModel> videos) {
        this.videos = videos;
    }

    public void setExamples(List<ExampleModel> examples) {
        this.examples = examples;
    }

    public void setInformations(List<PortalModel> informations) {
        this.informations = informations;
    }

    public void setMainBoardID(String mainBoardID) {
        this.mainBoardID = mainBoardID;
    }
}
