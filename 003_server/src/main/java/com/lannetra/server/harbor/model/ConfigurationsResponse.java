/*
 * Holds the thirty-four settings of one configuration reply in a mutable object that Gson fills,
 * using the snake_case JSON key named in each field's @SerializedName. Most values are typed item
 * objects (BoolConfigItem, StringConfigItem, IntegerConfigItem). ldapSearchDn is a bare String,
 * ldapScope is a bare Integer, and scanAllPolicy is a nested policy object. Each field can be
 * reached in three ways: a fluent method that assigns it and returns this for chaining, a plain
 * getter, and a void setter. equals, hashCode and toString all walk the same field list in
 * declaration order, so a field added in one place must be added in all three.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Configuration items.
 */
public class ConfigurationsResponse {
    /**
     * Every field starts as null, so a JSON reply that leaves out a key keeps that field null
     * after Gson fills the object, and the getter hands the null straight back; callers must
     * null-check before reading the item inside.
     */
    @SerializedName("oidc_verify_cert")
    private BoolConfigItem oidcVerifyCert = null;

    /**
     * The getter returns only what was stored here; the fallback to emailUsername that the
     * property text describes is not carried out anywhere in this class.
     */
    @SerializedName("email_identity")
    private StringConfigItem emailIdentity = null;

    /**
     * Stored on its own, with no check against ldapGroupBaseDn or ldapGroupSearchScope, so any one
     * of the three group-search settings can be present while the others are null.
     */
    @SerializedName("ldap_group_search_filter")
    private StringConfigItem ldapGroupSearchFilter = null;

    /**
     * Kept as a free-text string item rather than an enum, so a mode name outside the documented
     * examples passes through unchanged, and any comparison is left to the caller.
     */
    @SerializedName("auth_mode")
    private StringConfigItem authMode = null;

    /**
     * A missing key gives null, not false, so code that treats "absent" and "disabled" differently
     * must test for null first.
     */
    @SerializedName("self_registration")
    private BoolConfigItem selfRegistration = null;

    /**
     * The whole comma-separated scope list sits in one string item; nothing here splits it or
     * checks that the required scopes are included.
     */
    @SerializedName("oidc_scope")
    private StringConfigItem oidcScope = null;

    /**
     * Unlike the string items around it, this is a bare String, so the JSON must hold a plain
     * string under this key; if the reply carries an object there, Gson fails the whole parse
     * instead of filling the field.
     */
    @SerializedName("ldap_search_dn")
    private String ldapSearchDn = null;

    /**
     * The quota is carried exactly as received; no unit conversion or range check is made, and a
     * negative value is stored like any other.
     */
    @SerializedName("storage_per_project")
    private IntegerConfigItem storagePerProject = null;

    /**
     * A nested policy object; toString indents its multi-line text through toIndentedString so it
     * prints as a block nested under this field.
     */
    @SerializedName("scan_all_policy")
    private ConfigurationsResponseScanAllPolicy scanAllPolicy = null;

    @SerializedName("verify_remote_cert")
    private BoolConfigItem verifyRemoteCert = null;

    /**
     * Held as received; a zero or negative timeout is not rejected here, so any limit has to be
     * checked by the code that opens the connection.
     */
    @SerializedName("ldap_timeout")
    private IntegerConfigItem ldapTimeout = null;

    @SerializedName("ldap_base_dn")
    private StringConfigItem ldapBaseDn = null;

    @SerializedName("ldap_filter")
    private StringConfigItem ldapFilter = null;

    /**
     * Only carries the flag; storing true in this object does not block any operation by itself.
     */
    @SerializedName("read_only")
    private BoolConfigItem readOnly = null;

    /**
     * Kept separate from storagePerProject and countPerProject; this object does not tie the quota
     * values to this switch, so they can be non-null while the switch is false or null.
     */
    @SerializedName("quota_per_project_enable")
    private BoolConfigItem quotaPerProjectEnable = null;

    @SerializedName("ldap_url")
    private StringConfigItem ldapUrl = null;

    @SerializedName("oidc_name")
    private StringConfigItem oidcName = null;

    /**
     * Any string is accepted, not only the two values listed in the property text, so callers
     * comparing it should expect other text or null.
     */
    @SerializedName("project_creation_restriction")
    private StringConfigItem projectCreationRestriction = null;

    @SerializedName("ldap_uid")
    private StringConfigItem ldapUid = null;

    /**
     * Only the client id is held here; no matching secret field exists in this object, so nothing
     * secret is printed by toString through this field.
     */
    @SerializedName("oidc_client_id")
    private StringConfigItem oidcClientId = null;

    @SerializedName("ldap_group_base_dn")
    private StringConfigItem ldapGroupBaseDn = null;

    @SerializedName("ldap_group_attribute_name")
    private StringConfigItem ldapGroupAttributeName = null;

    @SerializedName("email_insecure")
    private BoolConfigItem emailInsecure = null;

    @SerializedName("ldap_group_admin_dn")
    private StringConfigItem ldapGroupAdminDn = null;

    @SerializedName("email_username")
    private StringConfigItem emailUsername = null;

    @SerializedName("oidc_endpoint")
    private StringConfigItem oidcEndpoint = null;

    /**
     * A bare Integer, unlike ldapGroupSearchScope, so the JSON must hold a plain number here; any
     * integer is accepted, including values outside the documented codes 0 to 2, and null when the
     * key is missing.
     */
    @SerializedName("ldap_scope")
    private Integer ldapScope = null;

    @SerializedName("count_per_project")
    private IntegerConfigItem countPerProject = null;

    /**
     * The number is kept in the unit the property text gives, minutes; callers that need seconds
     * or milliseconds must convert it themselves.
     */
    @SerializedName("token_expiration")
    private IntegerConfigItem tokenExpiration = null;

    /**
     * Documents the same scope codes as ldapScope but is wrapped in an IntegerConfigItem, so
     * copying a value between the two fields needs an unwrap or wrap step.
     */
    @SerializedName("ldap_group_search_scope")
    private IntegerConfigItem ldapGroupSearchScope = null;

    @SerializedName("email_ssl")
    private BoolConfigItem emailSsl = null;

    /**
     * The port is stored without a range check; a value outside 1 to 65535 would only fail later
     * when a connection is attempted with it.
     */
    @SerializedName("email_port")
    private IntegerConfigItem emailPort = null;

    @SerializedName("email_host")
    private StringConfigItem emailHost = null;

    @SerializedName("email_from")
    private StringConfigItem emailFrom = null;

    /**
     * Assigns the reference as given and returns this, so calls can be chained, for example new
     * ConfigurationsResponse().oidcVerifyCert(a).readOnly(b), which sets two fields and yields the
     * same instance; passing null clears the field.
     */
    public ConfigurationsResponse oidcVerifyCert(BoolConfigItem oidcVerifyCert) {
        this.oidcVerifyCert = oidcVerifyCert;
        return this;
    }

    /**
     * Whether verify your OIDC server certificate, disable it if your OIDC server is hosted via self-hosted certificate.
     *
     * @return oidcVerifyCert
     **/
    @ApiModelProperty("Whether verify your OIDC server certificate, disable it if your OIDC server is hosted via self-hosted certificate.")

    public BoolConfigItem getOidcVerifyCert() {
        // Returns the stored reference itself, so changes made to the returned item through its
        // own methods are seen by this object as well.
        return oidcVerifyCert;
    }

    /**
     * Same assignment as the fluent form but returns nothing, which suits code that expects
     * JavaBean-style setters; null is accepted and makes the field compare as absent in equals.
     */
    public void setOidcVerifyCert(BoolConfigItem oidcVerifyCert) {
        this.oidcVerifyCert = oidcVerifyCert;
    }

    /**
     * Chaining form for emailIdentity; it stores the item without relating it to emailUsername in
     * any way.
     */
    public ConfigurationsResponse emailIdentity(StringConfigItem emailIdentity) {
        this.emailIdentity = emailIdentity;
        return this;
    }

    /**
     * By default it&#39;s empty so the email_username is picked.
     *
     * @return emailIdentity
     **/
    @ApiModelProperty("By default it's empty so the email_username is picked.")

    public StringConfigItem getEmailIdentity() {
        return emailIdentity;
    }

    public void setEmailIdentity(StringConfigItem emailIdentity) {
        this.emailIdentity = emailIdentity;
    }

    public ConfigurationsResponse ldapGroupSearchFilter(StringConfigItem ldapGroupSearchFilter) {
        this.ldapGroupSearchFilter = ldapGroupSearchFilter;
        return this;
    }

    /**
     * The filter to search the ldap group.
     *
     * @return ldapGroupSearchFilter
     **/
    @ApiModelProperty("The filter to search the ldap group.")

    public StringConfigItem getLdapGroupSearchFilter() {
        return ldapGroupSearchFilter;
    }

    public void setLdapGroupSearchFilter(StringConfigItem ldapGroupSearchFilter) {
        this.ldapGroupSearchFilter = ldapGroupSearchFilter;
    }

    public ConfigurationsResponse authMode(StringConfigItem authMode) {
        this.authMode = authMode;
        return this;
    }

    /**
     * The auth mode of current system, such as \&quot;db_auth\&quot;, \&quot;ldap_auth\&quot;
     *
     * @return authMode
     **/
    @ApiModelProperty("The auth mode of current system, such as \"db_auth\", \"ldap_auth\"")

    public StringConfigItem getAuthMode() {
        return authMode;
    }

    public void setAuthMode(StringConfigItem authMode) {
        this.authMode = authMode;
    }

    public ConfigurationsResponse selfRegistration(BoolConfigItem selfRegistration) {
        this.selfRegistration = selfRegistration;
        return this;
    }

    /**
     * Whether the Harbor instance supports self-registration.  If it's set to false, admin need to add user to the instance.
     *
     * @return selfRegistration
     **/
    @ApiModelProperty("Whether the Harbor instance supports self-registration.  If it's set to false, admin need to add user to the instance.")

    public BoolConfigItem getSelfRegistration() {
        return selfRegistration;
    }

    public void setSelfRegistration(BoolConfigItem selfRegistration) {
        this.selfRegistration = selfRegistration;
    }

    public ConfigurationsResponse oidcScope(StringConfigItem oidcScope) {
        this.oidcScope = oidcScope;
        return this;
    }

    /**
     * &#39;The scope sent to OIDC server during authentication, should be separated by comma. It has to contain “openid”, and “offline_access”. If you are using google, please remove “offline_access” from this field.&#39;
     *
     * @return oidcScope
     **/
    @ApiModelProperty("The scope sent to OIDC server during authentication, should be separated by comma. It has to contain “openid”, and “offline_access”. If you are using google, please remove “offline_access” from this field.")

    public StringConfigItem getOidcScope() {
        return oidcScope;
    }

    public void setOidcScope(StringConfigItem oidcScope) {
        this.oidcScope = oidcScope;
    }

    /**
     * Takes a plain String because the field is not wrapped; this is one of only two chaining
     * methods whose parameter is not an item or policy type.
     */
    public ConfigurationsResponse ldapSearchDn(String ldapSearchDn) {
        this.ldapSearchDn = ldapSearchDn;
        return this;
    }

    /**
     * The DN of the user to do the search.
     *
     * @return ldapSearchDn
     **/
    @ApiModelProperty("The DN of the user to do the search.")

    public String getLdapSearchDn() {
        // Returns the bare string directly, so no unwrapping step is needed here, unlike the
        // neighbouring LDAP getters that return string items.
        return ldapSearchDn;
    }

    public void setLdapSearchDn(String ldapSearchDn) {
        this.ldapSearchDn = ldapSearchDn;
    }

    public ConfigurationsResponse storagePerProject(IntegerConfigItem storagePerProject) {
        this.storagePerProject = storagePerProject;
        return this;
    }

    /**
     * The default storage quota for the new created projects.
     *
     * @return storagePerProject
     **/
    @ApiModelProperty("The default storage quota for the new created projects.")

    public IntegerConfigItem getStoragePerProject() {
        return storagePerProject;
    }

    public void setStoragePerProject(IntegerConfigItem storagePerProject) {
        this.storagePerProject = storagePerProject;
    }

    /**
     * Stores the nested policy reference as given; later changes to that policy object through
     * other references are visible through this one.
     */
    public ConfigurationsResponse scanAllPolicy(ConfigurationsResponseScanAllPolicy scanAllPolicy) {
        this.scanAllPolicy = scanAllPolicy;
        return this;
    }

    /**
     * Get scanAllPolicy
     *
     * @return scanAllPolicy
     **/
    @ApiModelProperty("")

    public ConfigurationsResponseScanAllPolicy getScanAllPolicy() {
        // Returns null when the reply had no scan_all_policy key, since the field starts null and
        // nothing here fills a default.
        return scanAllPolicy;
    }

    public void setScanAllPolicy(ConfigurationsResponseScanAllPolicy scanAllPolicy) {
        this.scanAllPolicy = scanAllPolicy;
    }

    public ConfigurationsResponse verifyRemoteCert(BoolConfigItem verifyRemoteCert) {
        this.verifyRemoteCert = verifyRemoteCert;
        return this;
    }

    /**
     * Whether or not the certificate will be verified when Harbor tries to access a remote Harbor instance for replication.
     *
     * @return verifyRemoteCert
     **/
    @ApiModelProperty("Whether or not the certificate will be verified when Harbor tries to access a remote Harbor instance for replication.")

    public BoolConfigItem getVerifyRemoteCert() {
        return verifyRemoteCert;
    }

    public void setVerifyRemoteCert(BoolConfigItem verifyRemoteCert) {
        this.verifyRemoteCert = verifyRemoteCert;
    }

    public ConfigurationsResponse ldapTimeout(IntegerConfigItem ldapTimeout) {
        this.ldapTimeout = ldapTimeout;
        return this;
    }

    /**
     * timeout in seconds for connection to LDAP server.
     *
     * @return ldapTimeout
     **/
    @ApiModelProperty("timeout in seconds for connection to LDAP server.")

    public IntegerConfigItem getLdapTimeout() {
        return ldapTimeout;
    }

    public void setLdapTimeout(IntegerConfigItem ldapTimeout) {
        this.ldapTimeout = ldapTimeout;
    }

    public ConfigurationsResponse ldapBaseDn(StringConfigItem ldapBaseDn) {
        this.ldapBaseDn = ldapBaseDn;
        return this;
    }

    /**
     * The Base DN for LDAP binding.
     *
     * @return ldapBaseDn
     **/
    @ApiModelProperty("The Base DN for LDAP binding.")

    public StringConfigItem getLdapBaseDn() {
        return ldapBaseDn;
    }

    public void setLdapBaseDn(StringConfigItem ldapBaseDn) {
        this.ldapBaseDn = ldapBaseDn;
    }

    public ConfigurationsResponse ldapFilter(StringConfigItem ldapFilter) {
        this.ldapFilter = ldapFilter;
        return this;
    }

    /**
     * The filter for LDAP binding.
     *
     * @return ldapFilter
     **/
    @ApiModelProperty("The filter for LDAP binding.")

    public StringConfigItem getLdapFilter() {
        return ldapFilter;
    }

    public void setLdapFilter(StringConfigItem ldapFilter) {
        this.ldapFilter = ldapFilter;
    }

    public ConfigurationsResponse readOnly(BoolConfigItem readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    /**
     * &#39;docker push&#39; is prohibited by Harbor if you set it to true.   
     *
     * @return readOnly
     **/
    @ApiModelProperty("'docker push' is prohibited by Harbor if you set it to true.   ")

    public BoolConfigItem getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(BoolConfigItem readOnly) {
        this.readOnly = readOnly;
    }

    public ConfigurationsResponse quotaPerProjectEnable(BoolConfigItem quotaPerProjectEnable) {
        this.quotaPerProjectEnable = quotaPerProjectEnable;
        return this;
    }

    /**
     * This attribute indicates whether quota per project enabled in harbor
     *
     * @return quotaPerProjectEnable
     **/
    @ApiModelProperty("This attribute indicates whether quota per project enabled in harbor")

    public BoolConfigItem getQuotaPerProjectEnable() {
        return quotaPerProjectEnable;
    }

    public void setQuotaPerProjectEnable(BoolConfigItem quotaPerProjectEnable) {
        this.quotaPerProjectEnable = quotaPerProjectEnable;
    }

    /**
     * Stores the URL item unchecked; the scheme and host are not parsed or validated at this
     * point.
     */
    public ConfigurationsResponse ldapUrl(StringConfigItem ldapUrl) {
        this.ldapUrl = ldapUrl;
        return this;
    }

    /**
     * The URL of LDAP server.
     *
     * @return ldapUrl
     **/
    @ApiModelProperty("The URL of LDAP server.")

    public StringConfigItem getLdapUrl() {
        return ldapUrl;
    }

    public void setLdapUrl(StringConfigItem ldapUrl) {
        this.ldapUrl = ldapUrl;
    }

    public ConfigurationsResponse oidcName(StringConfigItem oidcName) {
        this.oidcName = oidcName;
        return this;
    }

    /**
     * The name of the OIDC provider.
     *
     * @return oidcName
     **/
    @ApiModelProperty("The name of the OIDC provider.")

    public StringConfigItem getOidcName() {
        return oidcName;
    }

    public void setOidcName(StringConfigItem oidcName) {
        this.oidcName = oidcName;
    }

    public ConfigurationsResponse projectCreationRestriction(StringConfigItem projectCreationRestriction) {
        this.projectCreationRestriction = projectCreationRestriction;
        return this;
    }

    /**
     * This attribute restricts what users have the permission to create project.  It can be \&quot;everyone\&quot; or \&quot;adminonly\&quot;.
     *
     * @return projectCreationRestriction
     **/
    @ApiModelProperty("This attribute restricts what users have the permission to create project.  It can be \"everyone\" or \"adminonly\".")

    public StringConfigItem getProjectCreationRestriction() {
        return projectCreationRestriction;
    }

    public void setProjectCreationRestriction(StringConfigItem projectCreationRestriction) {
        this.projectCreationRestriction = projectCreationRestriction;
    }

    public ConfigurationsResponse ldapUid(StringConfigItem ldapUid) {
        this.ldapUid = ldapUid;
        return this;
    }

    /**
     * The attribute which is used as identity for the LDAP binding, such as \&quot;CN\&quot; or \&quot;SAMAccountname\&quot;
     *
     * @return ldapUid
     **/
    @ApiModelProperty("The attribute which is used as identity for the LDAP binding, such as \"CN\" or \"SAMAccountname\"")

    public StringConfigItem getLdapUid() {
        return ldapUid;
    }

    public void setLdapUid(StringConfigItem ldapUid) {
        this.ldapUid = ldapUid;
    }

    public ConfigurationsResponse oidcClientId(StringConfigItem oidcClientId) {
        this.oidcClientId = oidcClientId;
        return this;
    }

    /**
     * The client id of the OIDC.
     *
     * @return oidcClientId
     **/
    @ApiModelProperty("The client id of the OIDC.")

    public StringConfigItem getOidcClientId() {
        return oidcClientId;
    }

    public void setOidcClientId(StringConfigItem oidcClientId) {
        this.oidcClientId = oidcClientId;
    }

    public ConfigurationsResponse ldapGroupBaseDn(StringConfigItem ldapGroupBaseDn) {
        this.ldapGroupBaseDn = ldapGroupBaseDn;
        return this;
    }

    /**
     * The base DN to search LDAP group.
     *
     * @return ldapGroupBaseDn
     **/
    @ApiModelProperty("The base DN to search LDAP group.")

    public StringConfigItem getLdapGroupBaseDn() {
        return ldapGroupBaseDn;
    }

    public void setLdapGroupBaseDn(StringConfigItem ldapGroupBaseDn) {
        this.ldapGroupBaseDn = ldapGroupBaseDn;
    }

    public ConfigurationsResponse ldapGroupAttributeName(StringConfigItem ldapGroupAttributeName) {
        this.ldapGroupAttributeName = ldapGroupAttributeName;
        return this;
    }

    /**
     * The attribute which is used as identity of the LDAP group, default is cn.
     *
     * @return ldapGroupAttributeName
     **/
    @ApiModelProperty("The attribute which is used as identity of the LDAP group, default is cn.")

    public StringConfigItem getLdapGroupAttributeName() {
        return ldapGroupAttributeName;
    }

    public void setLdapGroupAttributeName(StringConfigItem ldapGroupAttributeName) {
        this.ldapGroupAttributeName = ldapGroupAttributeName;
    }

    public ConfigurationsResponse emailInsecure(BoolConfigItem emailInsecure) {
        this.emailInsecure = emailInsecure;
        return this;
    }

    /**
     * Whether or not the certificate will be verified when Harbor tries to access the email server.
     *
     * @return emailInsecure
     **/
    @ApiModelProperty("Whether or not the certificate will be verified when Harbor tries to access the email server.")

    public BoolConfigItem getEmailInsecure() {
        return emailInsecure;
    }

    public void setEmailInsecure(BoolConfigItem emailInsecure) {
        this.emailInsecure = emailInsecure;
    }

    public ConfigurationsResponse ldapGroupAdminDn(StringConfigItem ldapGroupAdminDn) {
        this.ldapGroupAdminDn = ldapGroupAdminDn;
        return this;
    }

    /**
     * Specify the ldap group which have the same privilege with Harbor admin.
     *
     * @return ldapGroupAdminDn
     **/
    @ApiModelProperty("Specify the ldap group which have the same privilege with Harbor admin.")

    public StringConfigItem getLdapGroupAdminDn() {
        return ldapGroupAdminDn;
    }

    public void setLdapGroupAdminDn(StringConfigItem ldapGroupAdminDn) {
        this.ldapGroupAdminDn = ldapGroupAdminDn;
    }

    public ConfigurationsResponse emailUsername(StringConfigItem emailUsername) {
        this.emailUsername = emailUsername;
        return this;
    }

    /**
     * The username for authenticate against SMTP server.
     *
     * @return emailUsername
     **/
    @ApiModelProperty("The username for authenticate against SMTP server.")

    public StringConfigItem getEmailUsername() {
        return emailUsername;
    }

    public void setEmailUsername(StringConfigItem emailUsername) {
        this.emailUsername = emailUsername;
    }

    public ConfigurationsResponse oidcEndpoint(StringConfigItem oidcEndpoint) {
        this.oidcEndpoint = oidcEndpoint;
        return this;
    }

    /**
     * The URL of an OIDC-complaint server, must start with &#39;https://&#39;.
     *
     * @return oidcEndpoint
     **/
    @ApiModelProperty("The URL of an OIDC-complaint server, must start with 'https://'.")

    public StringConfigItem getOidcEndpoint() {
        return oidcEndpoint;
    }

    public void setOidcEndpoint(StringConfigItem oidcEndpoint) {
        this.oidcEndpoint = oidcEndpoint;
    }

    /**
     * Accepts any Integer, including null and numbers other than 0, 1 or 2; it returns this so the
     * call can be chained with the item-typed setters.
     */
    public ConfigurationsResponse ldapScope(Integer ldapScope) {
        this.ldapScope = ldapScope;
        return this;
    }

    /**
     * 0-LDAP_SCOPE_BASE, 1-LDAP_SCOPE_ONELEVEL, 2-LDAP_SCOPE_SUBTREE
     *
     * @return ldapScope
     **/
    @ApiModelProperty("0-LDAP_SCOPE_BASE, 1-LDAP_SCOPE_ONELEVEL, 2-LDAP_SCOPE_SUBTREE")

    public Integer getLdapScope() {
        // May return null, so unboxing the result straight into an int throws NullPointerException
        // when the key was missing.
        return ldapScope;
    }

    /**
     * Assigns without a range check, matching the chaining form; both paths leave validation of
     * the scope code to the caller.
     */
    public void setLdapScope(Integer ldapScope) {
        this.ldapScope = ldapScope;
    }

    public ConfigurationsResponse countPerProject(IntegerConfigItem countPerProject) {
        this.countPerProject = countPerProject;
        return this;
    }

    /**
     * The default count quota for the new created projects.
     *
     * @return countPerProject
     **/
    @ApiModelProperty("The default count quota for the new created projects.")

    public IntegerConfigItem getCountPerProject() {
        return countPerProject;
    }

    public void setCountPerProject(IntegerConfigItem countPerProject) {
        this.countPerProject = countPerProject;
    }

    /**
     * The minute count is stored as given; a zero or negative expiry is not rejected here.
     */
    public ConfigurationsResponse tokenExpiration(IntegerConfigItem tokenExpiration) {
        this.tokenExpiration = tokenExpiration;
        return this;
    }

    /**
     * The expiration time of the token for internal Registry, in minutes.
     *
     * @return tokenExpiration
     **/
    @ApiModelProperty("The expiration time of the token for internal Registry, in minutes.")

    public IntegerConfigItem getTokenExpiration() {
        return tokenExpiration;
    }

    public void setTokenExpiration(IntegerConfigItem tokenExpiration) {
        this.tokenExpiration = tokenExpiration;
    }

    public ConfigurationsResponse ldapGroupSearchScope(IntegerConfigItem ldapGroupSearchScope) {
        this.ldapGroupSearchScope = ldapGroupSearchScope;
        return this;
    }

    /**
     * The scope to search ldap. &#39;0-LDAP_SCOPE_BASE, 1-LDAP_SCOPE_ONELEVEL, 2-LDAP_SCOPE_SUBTREE&#39;
     *
     * @return ldapGroupSearchScope
     **/
    @ApiModelProperty("The scope to search ldap. '0-LDAP_SCOPE_BASE, 1-LDAP_SCOPE_ONELEVEL, 2-LDAP_SCOPE_SUBTREE'")

    public IntegerConfigItem getLdapGroupSearchScope() {
        return ldapGroupSearchScope;
    }

    public void setLdapGroupSearchScope(IntegerConfigItem ldapGroupSearchScope) {
        this.ldapGroupSearchScope = ldapGroupSearchScope;
    }

    public ConfigurationsResponse emailSsl(BoolConfigItem emailSsl) {
        this.emailSsl = emailSsl;
        return this;
    }

    /**
     * When it's set to true the system will access Email server via TLS by default.  If it's set to false, it still will handle \&quot;STARTTLS\&quot; from server side.
     *
     * @return emailSsl
     **/
    @ApiModelProperty("When it's set to true the system will access Email server via TLS by default.  If it's set to false, it still will handle \"STARTTLS\" from server side.")

    public BoolConfigItem getEmailSsl() {
        return emailSsl;
    }

    public void setEmailSsl(BoolConfigItem emailSsl) {
        this.emailSsl = emailSsl;
    }

    /**
     * Chaining form for the SMTP port; like the other integer items, the value is not checked
     * against a valid port range.
     */
    public ConfigurationsResponse emailPort(IntegerConfigItem emailPort) {
        this.emailPort = emailPort;
        return this;
    }

    /**
     * The port of SMTP server.
     *
     * @return emailPort
     **/
    @ApiModelProperty("The port of SMTP server.")

    public IntegerConfigItem getEmailPort() {
        return emailPort;
    }

    public void setEmailPort(IntegerConfigItem emailPort) {
        this.emailPort = emailPort;
    }

    public ConfigurationsResponse emailHost(StringConfigItem emailHost) {
        this.emailHost = emailHost;
        return this;
    }

    /**
     * The hostname of SMTP server that sends Email notification.
     *
     * @return emailHost
     **/
    @ApiModelProperty("The hostname of SMTP server that sends Email notification.")

    public StringConfigItem getEmailHost() {
        return emailHost;
    }

    public void setEmailHost(StringConfigItem emailHost) {
        this.emailHost = emailHost;
    }

    public ConfigurationsResponse emailFrom(StringConfigItem emailFrom) {
        this.emailFrom = emailFrom;
        return this;
    }

    /**
     * The sender name for Email notification.
     *
     * @return emailFrom
     **/
    @ApiModelProperty("The sender name for Email notification.")

    public StringConfigItem getEmailFrom() {
        return emailFrom;
    }

    public void setEmailFrom(StringConfigItem emailFrom) {
        this.emailFrom = emailFrom;
    }


    /**
     * Two instances are equal only when every one of the thirty-four fields matches; because the
     * fields can be changed after creation, equality can change over an object's life.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        // Identity shortcut: comparing an object with itself returns true before any field is
        // read.
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // ConfigurationsResponse even when every field matches, and a null argument yields false.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The cast cannot throw ClassCastException, because the class check just above has already
        // matched the runtime classes.
        ConfigurationsResponse configurationsResponse = (ConfigurationsResponse) o;
        // Objects.equals treats two nulls as equal and otherwise calls the field's own equals; the
        // && chain stops at the first field that differs, for example a mismatch in oidcVerifyCert
        // ends the comparison before emailIdentity is read.
        return Objects.equals(this.oidcVerifyCert, configurationsResponse.oidcVerifyCert) &&
                Objects.equals(this.emailIdentity, configurationsResponse.emailIdentity) &&
                Objects.equals(this.ldapGroupSearchFilter, configurationsResponse.ldapGroupSearchFilter) &&
                Objects.equals(this.authMode, configurationsResponse.authMode) &&
                Objects.equals(this.selfRegistration, configurationsResponse.selfRegistration) &&
                Objects.equals(this.oidcScope, configurationsResponse.oidcScope) &&
                Objects.equals(this.ldapSearchDn, configurationsResponse.ldapSearchDn) &&
                Objects.equals(this.storagePerProject, configurationsResponse.storagePerProject) &&
                Objects.equals(this.scanAllPolicy, configurationsResponse.scanAllPolicy) &&
                Objects.equals(this.verifyRemoteCert, configurationsResponse.verifyRemoteCert) &&
                Objects.equals(this.ldapTimeout, configurationsResponse.ldapTimeout) &&
                Objects.equals(this.ldapBaseDn, configurationsResponse.ldapBaseDn) &&
                Objects.equals(this.ldapFilter, configurationsResponse.ldapFilter) &&
                Objects.equals(this.readOnly, configurationsResponse.readOnly) &&
                Objects.equals(this.quotaPerProjectEnable, configurationsResponse.quotaPerProjectEnable) &&
                Objects.equals(this.ldapUrl, configurationsResponse.ldapUrl) &&
                Objects.equals(this.oidcName, configurationsResponse.oidcName) &&
                Objects.equals(this.projectCreationRestriction, configurationsResponse.projectCreationRestriction) &&
                Objects.equals(this.ldapUid, configurationsResponse.ldapUid) &&
                Objects.equals(this.oidcClientId, configurationsResponse.oidcClientId) &&
                Objects.equals(this.ldapGroupBaseDn, configurationsResponse.ldapGroupBaseDn) &&
                Objects.equals(this.ldapGroupAttributeName, configurationsResponse.ldapGroupAttributeName) &&
                Objects.equals(this.emailInsecure, configurationsResponse.emailInsecure) &&
                Objects.equals(this.ldapGroupAdminDn, configurationsResponse.ldapGroupAdminDn) &&
                Objects.equals(this.emailUsername, configurationsResponse.emailUsername) &&
                Objects.equals(this.oidcEndpoint, configurationsResponse.oidcEndpoint) &&
                Objects.equals(this.ldapScope, configurationsResponse.ldapScope) &&
                Objects.equals(this.countPerProject, configurationsResponse.countPerProject) &&
                Objects.equals(this.tokenExpiration, configurationsResponse.tokenExpiration) &&
                Objects.equals(this.ldapGroupSearchScope, configurationsResponse.ldapGroupSearchScope) &&
                Objects.equals(this.emailSsl, configurationsResponse.emailSsl) &&
                Objects.equals(this.emailPort, configurationsResponse.emailPort) &&
                Objects.equals(this.emailHost, configurationsResponse.emailHost) &&
                Objects.equals(this.emailFrom, configurationsResponse.emailFrom);
    }

    /**
     * Hashes the same fields as equals, so two equal objects always get the same hash; since the
     * fields are mutable, changing one after the object is placed in a hash-based set or map moves
     * it to a different bucket.
     */
    @Override
    public int hashCode() {
        // Objects.hash wraps the values in an array and combines their hashes in order, counting a
        // null field as 0; field order matters, so swapping two arguments changes the result.
        return Objects.hash(oidcVerifyCert, emailIdentity, ldapGroupSearchFilter, authMode, selfRegistration, oidcScope, ldapSearchDn, storagePerProject, scanAllPolicy, verifyRemoteCert, ldapTimeout, ldapBaseDn, ldapFilter, readOnly, quotaPerProjectEnable, ldapUrl, oidcName, projectCreationRestriction, ldapUid, oidcClientId, ldapGroupBaseDn, ldapGroupAttributeName, emailInsecure, ldapGroupAdminDn, emailUsername, oidcEndpoint, ldapScope, countPerProject, tokenExpiration, ldapGroupSearchScope, emailSsl, emailPort, emailHost, emailFrom);
    }


    /**
     * Builds a readable multi-line dump with one line per field, in declaration order; a null
     * field prints as the word null rather than being left out.
     */
    @Override
    public String toString() {
        // A single StringBuilder gathers all thirty-four lines so the text is built in one pass
        // and turned into a string once at the end.
        StringBuilder sb = new StringBuilder();
        sb.append("class ConfigurationsResponse {\n");

        // Each line is four spaces, the field name, a colon and the indented value; a nested value
        // that spans several lines has its inner lines shifted right so it stays under this field.
        sb.append("    oidcVerifyCert: ").append(toIndentedString(oidcVerifyCert)).append("\n");
        sb.append("    emailIdentity: ").append(toIndentedString(emailIdentity)).append("\n");
        sb.append("    ldapGroupSearchFilter: ").append(toIndentedString(ldapGroupSearchFilter)).append("\n");
        sb.append("    authMode: ").append(toIndentedString(authMode)).append("\n");
        sb.append("    selfRegistration: ").append(toIndentedString(selfRegistration)).append("\n");
        sb.append("    oidcScope: ").append(toIndentedString(oidcScope)).append("\n");
        sb.append("    ldapSearchDn: ").append(toIndentedString(ldapSearchDn)).append("\n");
        sb.append("    storagePerProject: ").append(toIndentedString(storagePerProject)).append("\n");
        // For example, if the policy prints as "class P {\n    a: 1\n}", toIndentedString turns it
        // into "class P {\n        a: 1\n    }", so its inner line sits eight spaces in and its
        // closing brace lines up with the field names.
        sb.append("    scanAllPolicy: ").append(toIndentedString(scanAllPolicy)).append("\n");
        sb.append("    verifyRemoteCert: ").append(toIndentedString(verifyRemoteCert)).append("\n");
        sb.append("    ldapTimeout: ").append(toIndentedString(ldapTimeout)).append("\n");
        sb.append("    ldapBaseDn: ").append(toIndentedString(ldapBaseDn)).append("\n");
        sb.append("    ldapFilter: ").append(toIndentedString(ldapFilter)).append("\n");
        sb.append("    readOnly: ").append(toIndentedString(readOnly)).append("\n");
        sb.append("    quotaPerProjectEnable: ").append(toIndentedString(quotaPerProjectEnable)).append("\n");
        sb.append("    ldapUrl: ").append(toIndentedString(ldapUrl)).append("\n");
        sb.append("    oidcName: ").append(toIndentedString(oidcName)).append("\n");
        sb.append("    projectCreationRestriction: ").append(toIndentedString(projectCreationRestriction)).append("\n");
        sb.append("    ldapUid: ").append(toIndentedString(ldapUid)).append("\n");
        sb.append("    oidcClientId: ").append(toIndentedString(oidcClientId)).append("\n");
        sb.append("    ldapGroupBaseDn: ").append(toIndentedString(ldapGroupBaseDn)).append("\n");
        sb.append("    ldapGroupAttributeName: ").append(toIndentedString(ldapGroupAttributeName)).append("\n");
        sb.append("    emailInsecure: ").append(toIndentedString(emailInsecure)).append("\n");
        sb.append("    ldapGroupAdminDn: ").append(toIndentedString(ldapGroupAdminDn)).append("\n");
        sb.append("    emailUsername: ").append(toIndentedString(emailUsername)).append("\n");
        sb.append("    oidcEndpoint: ").append(toIndentedString(oidcEndpoint)).append("\n");
        sb.append("    ldapScope: ").append(toIndentedString(ldapScope)).append("\n");
        sb.append("    countPerProject: ").append(toIndentedString(countPerProject)).append("\n");
        sb.append("    tokenExpiration: ").append(toIndentedString(tokenExpiration)).append("\n");
        sb.append("    ldapGroupSearchScope: ").append(toIndentedString(ldapGroupSearchScope)).append("\n");
        sb.append("    emailSsl: ").append(toIndentedString(emailSsl)).append("\n");
        sb.append("    emailPort: ").append(toIndentedString(emailPort)).append("\n");
        sb.append("    emailHost: ").append(toIndentedString(emailHost)).append("\n");
        sb.append("    emailFrom: ").append(toIndentedString(emailFrom)).append("\n");
        // The closing brace has no trailing newline, so a parent object that nests this text can
        // add its own indentation and line break.
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        // The null check is needed because the next step calls toString on the argument, which
        // would throw NullPointerException for a missing field.
        if (o == null) {
            return "null";
        }
        // Every line break in the value gets four spaces after it, so all lines after the first
        // move right by one level; a single-line value such as a number comes back unchanged.
        return o.toString().replace("\n", "\n    ");
    }

}
