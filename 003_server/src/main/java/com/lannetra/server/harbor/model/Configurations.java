/*
 * Holds one snapshot of Harbor instance settings as a mutable bean that Gson can fill from, or
 * write to, JSON. Each @SerializedName key maps a snake_case JSON name onto a camelCase field.
 * Every field starts as null, so "not given" stays apart from false, 0 or an empty string. Each
 * field has a chaining method that returns this, plus a plain getter and setter, and none of them
 * check the values they are given. equals, hashCode and toString all cover the same 35 fields, so
 * two instances built in different ways still compare and print alike when their values match.
 */
package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * The configuration information for Harbor instance
 */
public class Configurations {
  @SerializedName("oidc_verify_cert")
  private Boolean oidcVerifyCert = null;

  /**
   * The getter returns this raw value, even when it is null or empty, and the class does not fall
   * back to emailUsername itself.
   */
  @SerializedName("email_identity")
  private String emailIdentity = null;

  @SerializedName("ldap_group_search_filter")
  private String ldapGroupSearchFilter = null;

  /**
   * A free-form String: nothing here limits it to the example values named in the getter's doc, so
   * any value the server sends is kept as it is.
   */
  @SerializedName("auth_mode")
  private String authMode = null;

  @SerializedName("self_registration")
  private Boolean selfRegistration = null;

  @SerializedName("oidc_scope")
  private String oidcScope = null;

  @SerializedName("ldap_search_dn")
  private String ldapSearchDn = null;

  /**
   * Kept as a String rather than a number, so no parsing or unit conversion happens in this class;
   * callers that need arithmetic must convert it themselves.
   */
  @SerializedName("storage_per_project")
  private String storagePerProject = null;

  /**
   * A nested model object, held by reference; its equality and printing come from that type's own
   * equals and toString.
   */
  @SerializedName("scan_all_policy")
  private ConfigurationsResponseScanAllPolicy scanAllPolicy = null;

  @SerializedName("verify_remote_cert")
  private Boolean verifyRemoteCert = null;

  /**
   * Boxed Integer, so null (absent) and 0 are different states; code that unboxes it must check
   * for null first or it will throw NullPointerException.
   */
  @SerializedName("ldap_timeout")
  private Integer ldapTimeout = null;

  @SerializedName("ldap_base_dn")
  private String ldapBaseDn = null;

  @SerializedName("ldap_filter")
  private String ldapFilter = null;

  /**
   * Boxed Boolean with three states, null, true and false; a null here means the value was not
   * present, not that it is false.
   */
  @SerializedName("read_only")
  private Boolean readOnly = null;

  @SerializedName("quota_per_project_enable")
  private Boolean quotaPerProjectEnable = null;

  @SerializedName("ldap_url")
  private String ldapUrl = null;

  @SerializedName("oidc_name")
  private String oidcName = null;

  @SerializedName("project_creation_restriction")
  private String projectCreationRestriction = null;

  @SerializedName("ldap_uid")
  private String ldapUid = null;

  @SerializedName("oidc_client_id")
  private String oidcClientId = null;

  @SerializedName("ldap_group_base_dn")
  private String ldapGroupBaseDn = null;

  @SerializedName("ldap_group_attribute_name")
  private String ldapGroupAttributeName = null;

  @SerializedName("email_insecure")
  private Boolean emailInsecure = null;

  @SerializedName("ldap_group_admin_dn")
  private String ldapGroupAdminDn = null;

  @SerializedName("email_username")
  private String emailUsername = null;

  @SerializedName("oidc_endpoint")
  private String oidcEndpoint = null;

  @SerializedName("oidc_client_secret")
  private String oidcClientSecret = null;

  /**
   * The 0, 1 and 2 meanings in the getter's doc are not enforced, so a value such as 7 or -1 is
   * stored and serialized unchanged.
   */
  @SerializedName("ldap_scope")
  private Integer ldapScope = null;

  @SerializedName("count_per_project")
  private String countPerProject = null;

  /**
   * Boxed Integer; a null here means no value was given, and it is not treated as zero minutes.
   */
  @SerializedName("token_expiration")
  private Integer tokenExpiration = null;

  @SerializedName("ldap_group_search_scope")
  private Integer ldapGroupSearchScope = null;

  @SerializedName("email_ssl")
  private Boolean emailSsl = null;

  @SerializedName("email_port")
  private Integer emailPort = null;

  @SerializedName("email_host")
  private String emailHost = null;

  @SerializedName("email_from")
  private String emailFrom = null;

  /**
   * Chaining setter: it assigns the field on this same instance and returns it, so several
   * settings can be built in one expression, e.g. new
   * Configurations().authMode("db_auth").selfRegistration(false). It does not create a copy.
   */
  public Configurations oidcVerifyCert(Boolean oidcVerifyCert) {
    this.oidcVerifyCert = oidcVerifyCert;
    // Returning this instead of void is what allows the calls to be chained; the object being
    // returned is the one that was just changed.
    return this;
  }

   /**
   * Whether verify your OIDC server certificate, disable it if your OIDC server is hosted via self-hosted certificate.
   * @return oidcVerifyCert
  **/
  @ApiModelProperty("Whether verify your OIDC server certificate, disable it if your OIDC server is hosted via self-hosted certificate.")
  public Boolean isOidcVerifyCert() {
    // The return type is a boxed Boolean, so this can return null; writing if
    // (cfg.isOidcVerifyCert()) throws NullPointerException when the field was never set, so
    // compare with Boolean.TRUE.equals(...) instead.
    return oidcVerifyCert;
  }

  /**
   * Same assignment as the chaining method, but it returns void, which fits the JavaBean get/set
   * naming that reflection-based tools look for.
   */
  public void setOidcVerifyCert(Boolean oidcVerifyCert) {
    this.oidcVerifyCert = oidcVerifyCert;
  }

  public Configurations emailIdentity(String emailIdentity) {
    this.emailIdentity = emailIdentity;
    return this;
  }

   /**
   * By default it&#39;s empty so the email_username is picked.
   * @return emailIdentity
  **/
  @ApiModelProperty("By default it's empty so the email_username is picked.")
  public String getEmailIdentity() {
    // Returns the stored value exactly as it is; an empty or null identity is not swapped for
    // emailUsername here.
    return emailIdentity;
  }

  public void setEmailIdentity(String emailIdentity) {
    this.emailIdentity = emailIdentity;
  }

  public Configurations ldapGroupSearchFilter(String ldapGroupSearchFilter) {
    this.ldapGroupSearchFilter = ldapGroupSearchFilter;
    return this;
  }

   /**
   * The filter to search the ldap group.
   * @return ldapGroupSearchFilter
  **/
  @ApiModelProperty("The filter to search the ldap group.")
  public String getLdapGroupSearchFilter() {
    return ldapGroupSearchFilter;
  }

  public void setLdapGroupSearchFilter(String ldapGroupSearchFilter) {
    this.ldapGroupSearchFilter = ldapGroupSearchFilter;
  }

  /**
   * The value is assigned without any check, so a misspelled mode string is accepted and will only
   * show up in whatever later reads it.
   */
  public Configurations authMode(String authMode) {
    this.authMode = authMode;
    return this;
  }

   /**
   * The auth mode of current system, such as \&quot;db_auth\&quot;, \&quot;ldap_auth\&quot;
   * @return authMode
  **/
  @ApiModelProperty("The auth mode of current system, such as \"db_auth\", \"ldap_auth\"")
  public String getAuthMode() {
    return authMode;
  }

  public void setAuthMode(String authMode) {
    this.authMode = authMode;
  }

  /**
   * A null argument is accepted and puts the field back into its "absent" state.
   */
  public Configurations selfRegistration(Boolean selfRegistration) {
    this.selfRegistration = selfRegistration;
    return this;
  }

   /**
   * Whether the Harbor instance supports self-registration.  If it is set to false, admin need to add user to the instance.
   * @return selfRegistration
  **/
  @ApiModelProperty("Whether the Harbor instance supports self-registration.  If it's set to false, admin need to add user to the instance.")
  public Boolean isSelfRegistration() {
    return selfRegistration;
  }

  public void setSelfRegistration(Boolean selfRegistration) {
    this.selfRegistration = selfRegistration;
  }

  public Configurations oidcScope(String oidcScope) {
    this.oidcScope = oidcScope;
    return this;
  }

   /**
   * The scope sent to OIDC server during authentication, should be separated by comma. It has to contain “openid”, and “offline_access”. If you are using google, please remove “offline_access” from this field.
   * @return oidcScope
  **/
  @ApiModelProperty("The scope sent to OIDC server during authentication, should be separated by comma. It has to contain “openid”, and “offline_access”. If you are using google, please remove “offline_access” from this field.")
  public String getOidcScope() {
    return oidcScope;
  }

  public void setOidcScope(String oidcScope) {
    this.oidcScope = oidcScope;
  }

  public Configurations ldapSearchDn(String ldapSearchDn) {
    this.ldapSearchDn = ldapSearchDn;
    return this;
  }

   /**
   * The DN of the user to do the search.
   * @return ldapSearchDn
  **/
  @ApiModelProperty("The DN of the user to do the search.")
  public String getLdapSearchDn() {
    return ldapSearchDn;
  }

  public void setLdapSearchDn(String ldapSearchDn) {
    this.ldapSearchDn = ldapSearchDn;
  }

  public Configurations storagePerProject(String storagePerProject) {
    this.storagePerProject = storagePerProject;
    return this;
  }

   /**
   * The default storage quota for the new created projects.
   * @return storagePerProject
  **/
  @ApiModelProperty("The default storage quota for the new created projects.")
  public String getStoragePerProject() {
    return storagePerProject;
  }

  public void setStoragePerProject(String storagePerProject) {
    this.storagePerProject = storagePerProject;
  }

  /**
   * Stores the caller's object reference as it is, so later changes made to that object through
   * the caller's reference also show up here.
   */
  public Configurations scanAllPolicy(ConfigurationsResponseScanAllPolicy scanAllPolicy) {
    this.scanAllPolicy = scanAllPolicy;
    return this;
  }

   /**
   * Get scanAllPolicy
   * @return scanAllPolicy
  **/
  @ApiModelProperty("")
  public ConfigurationsResponseScanAllPolicy getScanAllPolicy() {
    // Returns the same nested instance that is held internally; changing it changes this
    // configuration, including the results of equals and hashCode.
    return scanAllPolicy;
  }

  public void setScanAllPolicy(ConfigurationsResponseScanAllPolicy scanAllPolicy) {
    this.scanAllPolicy = scanAllPolicy;
  }

  public Configurations verifyRemoteCert(Boolean verifyRemoteCert) {
    this.verifyRemoteCert = verifyRemoteCert;
    return this;
  }

   /**
   * Whether or not the certificate will be verified when Harbor tries to access a remote Harbor instance for replication.
   * @return verifyRemoteCert
  **/
  @ApiModelProperty("Whether or not the certificate will be verified when Harbor tries to access a remote Harbor instance for replication.")
  public Boolean isVerifyRemoteCert() {
    return verifyRemoteCert;
  }

  public void setVerifyRemoteCert(Boolean verifyRemoteCert) {
    this.verifyRemoteCert = verifyRemoteCert;
  }

  /**
   * Null, zero and negative numbers are all stored unchanged; no range check is made on the
   * timeout.
   */
  public Configurations ldapTimeout(Integer ldapTimeout) {
    this.ldapTimeout = ldapTimeout;
    return this;
  }

   /**
   * timeout in seconds for connection to LDAP server.
   * @return ldapTimeout
  **/
  @ApiModelProperty("timeout in seconds for connection to LDAP server.")
  public Integer getLdapTimeout() {
    return ldapTimeout;
  }

  public void setLdapTimeout(Integer ldapTimeout) {
    this.ldapTimeout = ldapTimeout;
  }

  public Configurations ldapBaseDn(String ldapBaseDn) {
    this.ldapBaseDn = ldapBaseDn;
    return this;
  }

   /**
   * The Base DN for LDAP binding.
   * @return ldapBaseDn
  **/
  @ApiModelProperty("The Base DN for LDAP binding.")
  public String getLdapBaseDn() {
    return ldapBaseDn;
  }

  public void setLdapBaseDn(String ldapBaseDn) {
    this.ldapBaseDn = ldapBaseDn;
  }

  public Configurations ldapFilter(String ldapFilter) {
    this.ldapFilter = ldapFilter;
    return this;
  }

   /**
   * The filter for LDAP binding.
   * @return ldapFilter
  **/
  @ApiModelProperty("The filter for LDAP binding.")
  public String getLdapFilter() {
    return ldapFilter;
  }

  public void setLdapFilter(String ldapFilter) {
    this.ldapFilter = ldapFilter;
  }

  /**
   * Passing null here clears the setting rather than turning it off; only Boolean.FALSE holds an
   * explicit false.
   */
  public Configurations readOnly(Boolean readOnly) {
    this.readOnly = readOnly;
    return this;
  }

   /**
   * &#39;docker push&#39; is prohibited by Harbor if you set it to true.   
   * @return readOnly
  **/
  @ApiModelProperty("'docker push' is prohibited by Harbor if you set it to true.   ")
  public Boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(Boolean readOnly) {
    this.readOnly = readOnly;
  }

  public Configurations quotaPerProjectEnable(Boolean quotaPerProjectEnable) {
    this.quotaPerProjectEnable = quotaPerProjectEnable;
    return this;
  }

   /**
   * This attribute indicates whether quota per project enabled in harbor
   * @return quotaPerProjectEnable
  **/
  @ApiModelProperty("This attribute indicates whether quota per project enabled in harbor")
  public Boolean isQuotaPerProjectEnable() {
    return quotaPerProjectEnable;
  }

  public void setQuotaPerProjectEnable(Boolean quotaPerProjectEnable) {
    this.quotaPerProjectEnable = quotaPerProjectEnable;
  }

  public Configurations ldapUrl(String ldapUrl) {
    this.ldapUrl = ldapUrl;
    return this;
  }

   /**
   * The URL of LDAP server.
   * @return ldapUrl
  **/
  @ApiModelProperty("The URL of LDAP server.")
  public String getLdapUrl() {
    return ldapUrl;
  }

  public void setLdapUrl(String ldapUrl) {
    this.ldapUrl = ldapUrl;
  }

  public Configurations oidcName(String oidcName) {
    this.oidcName = oidcName;
    return this;
  }

   /**
   * The name of the OIDC provider.
   * @return oidcName
  **/
  @ApiModelProperty("The name of the OIDC provider.")
  public String getOidcName() {
    return oidcName;
  }

  public void setOidcName(String oidcName) {
    this.oidcName = oidcName;
  }

  /**
   * The getter's doc lists two allowed strings, but this method accepts any string, including one
   * with different letter case.
   */
  public Configurations projectCreationRestriction(String projectCreationRestriction) {
    this.projectCreationRestriction = projectCreationRestriction;
    return this;
  }

   /**
   * This attribute restricts what users have the permission to create project.  It can be \&quot;everyone\&quot; or \&quot;adminonly\&quot;.
   * @return projectCreationRestriction
  **/
  @ApiModelProperty("This attribute restricts what users have the permission to create project.  It can be \"everyone\" or \"adminonly\".")
  public String getProjectCreationRestriction() {
    return projectCreationRestriction;
  }

  public void setProjectCreationRestriction(String projectCreationRestriction) {
    this.projectCreationRestriction = projectCreationRestriction;
  }

  public Configurations ldapUid(String ldapUid) {
    this.ldapUid = ldapUid;
    return this;
  }

   /**
   * The attribute which is used as identity for the LDAP binding, such as \&quot;CN\&quot; or \&quot;SAMAccountname\&quot;
   * @return ldapUid
  **/
  @ApiModelProperty("The attribute which is used as identity for the LDAP binding, such as \"CN\" or \"SAMAccountname\"")
  public String getLdapUid() {
    return ldapUid;
  }

  public void setLdapUid(String ldapUid) {
    this.ldapUid = ldapUid;
  }

  public Configurations oidcClientId(String oidcClientId) {
    this.oidcClientId = oidcClientId;
    return this;
  }

   /**
   * The client id of the OIDC.
   * @return oidcClientId
  **/
  @ApiModelProperty("The client id of the OIDC.")
  public String getOidcClientId() {
    return oidcClientId;
  }

  public void setOidcClientId(String oidcClientId) {
    this.oidcClientId = oidcClientId;
  }

  public Configurations ldapGroupBaseDn(String ldapGroupBaseDn) {
    this.ldapGroupBaseDn = ldapGroupBaseDn;
    return this;
  }

   /**
   * The base DN to search LDAP group.
   * @return ldapGroupBaseDn
  **/
  @ApiModelProperty("The base DN to search LDAP group.")
  public String getLdapGroupBaseDn() {
    return ldapGroupBaseDn;
  }

  public void setLdapGroupBaseDn(String ldapGroupBaseDn) {
    this.ldapGroupBaseDn = ldapGroupBaseDn;
  }

  public Configurations ldapGroupAttributeName(String ldapGroupAttributeName) {
    this.ldapGroupAttributeName = ldapGroupAttributeName;
    return this;
  }

   /**
   * The attribute which is used as identity of the LDAP group, default is cn.
   * @return ldapGroupAttributeName
  **/
  @ApiModelProperty("The attribute which is used as identity of the LDAP group, default is cn.")
  public String getLdapGroupAttributeName() {
    return ldapGroupAttributeName;
  }

  public void setLdapGroupAttributeName(String ldapGroupAttributeName) {
    this.ldapGroupAttributeName = ldapGroupAttributeName;
  }

  public Configurations emailInsecure(Boolean emailInsecure) {
    this.emailInsecure = emailInsecure;
    return this;
  }

   /**
   * Whether or not the certificate will be verified when Harbor tries to access the email server.
   * @return emailInsecure
  **/
  @ApiModelProperty("Whether or not the certificate will be verified when Harbor tries to access the email server.")
  public Boolean isEmailInsecure() {
    return emailInsecure;
  }

  public void setEmailInsecure(Boolean emailInsecure) {
    this.emailInsecure = emailInsecure;
  }

  public Configurations ldapGroupAdminDn(String ldapGroupAdminDn) {
    this.ldapGroupAdminDn = ldapGroupAdminDn;
    return this;
  }

   /**
   * Specify the ldap group which have the same privilege with Harbor admin.
   * @return ldapGroupAdminDn
  **/
  @ApiModelProperty("Specify the ldap group which have the same privilege with Harbor admin.")
  public String getLdapGroupAdminDn() {
    return ldapGroupAdminDn;
  }

  public void setLdapGroupAdminDn(String ldapGroupAdminDn) {
    this.ldapGroupAdminDn = ldapGroupAdminDn;
  }

  public Configurations emailUsername(String emailUsername) {
    this.emailUsername = emailUsername;
    return this;
  }

   /**
   * The username for authenticate against SMTP server.
   * @return emailUsername
  **/
  @ApiModelProperty("The username for authenticate against SMTP server.")
  public String getEmailUsername() {
    return emailUsername;
  }

  public void setEmailUsername(String emailUsername) {
    this.emailUsername = emailUsername;
  }

  public Configurations oidcEndpoint(String oidcEndpoint) {
    this.oidcEndpoint = oidcEndpoint;
    return this;
  }

   /**
   * The URL of an OIDC-complaint server, must start with &#39;https://&#39;.
   * @return oidcEndpoint
  **/
  @ApiModelProperty("The URL of an OIDC-complaint server, must start with 'https://'.")
  public String getOidcEndpoint() {
    return oidcEndpoint;
  }

  public void setOidcEndpoint(String oidcEndpoint) {
    this.oidcEndpoint = oidcEndpoint;
  }

  /**
   * Stored as a plain String with no masking; like every other field it is compared in equals,
   * hashed in hashCode and printed by toString.
   */
  public Configurations oidcClientSecret(String oidcClientSecret) {
    this.oidcClientSecret = oidcClientSecret;
    return this;
  }

   /**
   * The client secret of the OIDC.
   * @return oidcClientSecret
  **/
  @ApiModelProperty("The client secret of the OIDC.")
  public String getOidcClientSecret() {
    return oidcClientSecret;
  }

  public void setOidcClientSecret(String oidcClientSecret) {
    this.oidcClientSecret = oidcClientSecret;
  }

  /**
   * Takes any Integer, including null; the three scope codes are documented only and are never
   * checked.
   */
  public Configurations ldapScope(Integer ldapScope) {
    this.ldapScope = ldapScope;
    return this;
  }

   /**
   * 0-LDAP_SCOPE_BASE, 1-LDAP_SCOPE_ONELEVEL, 2-LDAP_SCOPE_SUBTREE
   * @return ldapScope
  **/
  @ApiModelProperty("0-LDAP_SCOPE_BASE, 1-LDAP_SCOPE_ONELEVEL, 2-LDAP_SCOPE_SUBTREE")
  public Integer getLdapScope() {
    return ldapScope;
  }

  public void setLdapScope(Integer ldapScope) {
    this.ldapScope = ldapScope;
  }

  /**
   * A String, like storagePerProject, so counts travel in text form and are not checked as numbers
   * here.
   */
  public Configurations countPerProject(String countPerProject) {
    this.countPerProject = countPerProject;
    return this;
  }

   /**
   * The default count quota for the new created projects.
   * @return countPerProject
  **/
  @ApiModelProperty("The default count quota for the new created projects.")
  public String getCountPerProject() {
    return countPerProject;
  }

  public void setCountPerProject(String countPerProject) {
    this.countPerProject = countPerProject;
  }

  /**
   * Accepts any Integer; the minutes unit is a documented convention only, and no conversion or
   * bounds check is done.
   */
  public Configurations tokenExpiration(Integer tokenExpiration) {
    this.tokenExpiration = tokenExpiration;
    return this;
  }

   /**
   * The expiration time of the token for internal Registry, in minutes.
   * @return tokenExpiration
  **/
  @ApiModelProperty("The expiration time of the token for internal Registry, in minutes.")
  public Integer getTokenExpiration() {
    return tokenExpiration;
  }

  public void setTokenExpiration(Integer tokenExpiration) {
    this.tokenExpiration = tokenExpiration;
  }

  /**
   * Same scope codes as ldapScope, and it is likewise left unchecked, so both fields can hold
   * values that do not agree with each other.
   */
  public Configurations ldapGroupSearchScope(Integer ldapGroupSearchScope) {
    this.ldapGroupSearchScope = ldapGroupSearchScope;
    return this;
  }

   /**
   * The scope to search ldap. &#39;0-LDAP_SCOPE_BASE, 1-LDAP_SCOPE_ONELEVEL, 2-LDAP_SCOPE_SUBTREE&#39;
   * @return ldapGroupSearchScope
  **/
  @ApiModelProperty("The scope to search ldap. '0-LDAP_SCOPE_BASE, 1-LDAP_SCOPE_ONELEVEL, 2-LDAP_SCOPE_SUBTREE'")
  public Integer getLdapGroupSearchScope() {
    return ldapGroupSearchScope;
  }

  public void setLdapGroupSearchScope(Integer ldapGroupSearchScope) {
    this.ldapGroupSearchScope = ldapGroupSearchScope;
  }

  public Configurations emailSsl(Boolean emailSsl) {
    this.emailSsl = emailSsl;
    return this;
  }

   /**
   * When it&#39;s set to true the system will access Email server via TLS by default.  If it&#39;s set to false, it still will handle \&quot;STARTTLS\&quot; from server side.
   * @return emailSsl
  **/
  @ApiModelProperty("When it's set to true the system will access Email server via TLS by default.  If it's set to false, it still will handle \"STARTTLS\" from server side.")
  public Boolean isEmailSsl() {
    return emailSsl;
  }

  public void setEmailSsl(Boolean emailSsl) {
    this.emailSsl = emailSsl;
  }

  /**
   * No range check is made, so 0, negative numbers or values above 65535 are kept as they are.
   */
  public Configurations emailPort(Integer emailPort) {
    this.emailPort = emailPort;
    return this;
  }

   /**
   * The port of SMTP server.
   * @return emailPort
  **/
  @ApiModelProperty("The port of SMTP server.")
  public Integer getEmailPort() {
    return emailPort;
  }

  public void setEmailPort(Integer emailPort) {
    this.emailPort = emailPort;
  }

  public Configurations emailHost(String emailHost) {
    this.emailHost = emailHost;
    return this;
  }

   /**
   * The hostname of SMTP server that sends Email notification.
   * @return emailHost
  **/
  @ApiModelProperty("The hostname of SMTP server that sends Email notification.")
  public String getEmailHost() {
    return emailHost;
  }

  public void setEmailHost(String emailHost) {
    this.emailHost = emailHost;
  }

  /**
   * The sender value is stored as a string without any check of its format.
   */
  public Configurations emailFrom(String emailFrom) {
    this.emailFrom = emailFrom;
    return this;
  }

   /**
   * The sender name for Email notification.
   * @return emailFrom
  **/
  @ApiModelProperty("The sender name for Email notification.")
  public String getEmailFrom() {
    return emailFrom;
  }

  public void setEmailFrom(String emailFrom) {
    this.emailFrom = emailFrom;
  }


  /**
   * Value equality over all 35 fields, so two instances filled by separate JSON reads with the
   * same content compare equal.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    // Returns at once when both references point to the same instance, which skips the
    // field-by-field comparison.
    if (this == o) {
      return true;
    }
    // Uses getClass() rather than instanceof, so an instance of a subclass is never equal to a
    // plain Configurations, even with identical fields; this keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The cast cannot throw here because the check above has already confirmed that the classes
    // are the same.
    Configurations configurations = (Configurations) o;
    // Objects.equals treats two nulls as equal and a null and a non-null as unequal, so two
    // freshly created instances, with every field null, are equal. The && chain stops at the first
    // field that differs.
    return Objects.equals(this.oidcVerifyCert, configurations.oidcVerifyCert) &&
        Objects.equals(this.emailIdentity, configurations.emailIdentity) &&
        Objects.equals(this.ldapGroupSearchFilter, configurations.ldapGroupSearchFilter) &&
        Objects.equals(this.authMode, configurations.authMode) &&
        Objects.equals(this.selfRegistration, configurations.selfRegistration) &&
        Objects.equals(this.oidcScope, configurations.oidcScope) &&
        Objects.equals(this.ldapSearchDn, configurations.ldapSearchDn) &&
        Objects.equals(this.storagePerProject, configurations.storagePerProject) &&
        Objects.equals(this.scanAllPolicy, configurations.scanAllPolicy) &&
        Objects.equals(this.verifyRemoteCert, configurations.verifyRemoteCert) &&
        Objects.equals(this.ldapTimeout, configurations.ldapTimeout) &&
        Objects.equals(this.ldapBaseDn, configurations.ldapBaseDn) &&
        Objects.equals(this.ldapFilter, configurations.ldapFilter) &&
        Objects.equals(this.readOnly, configurations.readOnly) &&
        Objects.equals(this.quotaPerProjectEnable, configurations.quotaPerProjectEnable) &&
        Objects.equals(this.ldapUrl, configurations.ldapUrl) &&
        Objects.equals(this.oidcName, configurations.oidcName) &&
        Objects.equals(this.projectCreationRestriction, configurations.projectCreationRestriction) &&
        Objects.equals(this.ldapUid, configurations.ldapUid) &&
        Objects.equals(this.oidcClientId, configurations.oidcClientId) &&
        Objects.equals(this.ldapGroupBaseDn, configurations.ldapGroupBaseDn) &&
        Objects.equals(this.ldapGroupAttributeName, configurations.ldapGroupAttributeName) &&
        Objects.equals(this.emailInsecure, configurations.emailInsecure) &&
        Objects.equals(this.ldapGroupAdminDn, configurations.ldapGroupAdminDn) &&
        Objects.equals(this.emailUsername, configurations.emailUsername) &&
        Objects.equals(this.oidcEndpoint, configurations.oidcEndpoint) &&
        Objects.equals(this.oidcClientSecret, configurations.oidcClientSecret) &&
        Objects.equals(this.ldapScope, configurations.ldapScope) &&
        Objects.equals(this.countPerProject, configurations.countPerProject) &&
        Objects.equals(this.tokenExpiration, configurations.tokenExpiration) &&
        Objects.equals(this.ldapGroupSearchScope, configurations.ldapGroupSearchScope) &&
        Objects.equals(this.emailSsl, configurations.emailSsl) &&
        Objects.equals(this.emailPort, configurations.emailPort) &&
        Objects.equals(this.emailHost, configurations.emailHost) &&
        Objects.equals(this.emailFrom, configurations.emailFrom);
  }

  /**
   * Hashes exactly the fields that equals compares, which keeps equal objects on equal hash codes.
   * Because the object is mutable, changing a field after it is placed in a HashSet or used as a
   * HashMap key makes it impossible to find there again.
   */
  @Override
  public int hashCode() {
    // Objects.hash puts the arguments into an array and combines them as 31 * result + element
    // hash, in order, with null counting as 0. Swapping the argument order therefore changes the
    // hash values even though equality stays the same.
    return Objects.hash(oidcVerifyCert, emailIdentity, ldapGroupSearchFilter, authMode, selfRegistration, oidcScope, ldapSearchDn, storagePerProject, scanAllPolicy, verifyRemoteCert, ldapTimeout, ldapBaseDn, ldapFilter, readOnly, quotaPerProjectEnable, ldapUrl, oidcName, projectCreationRestriction, ldapUid, oidcClientId, ldapGroupBaseDn, ldapGroupAttributeName, emailInsecure, ldapGroupAdminDn, emailUsername, oidcEndpoint, oidcClientSecret, ldapScope, countPerProject, tokenExpiration, ldapGroupSearchScope, emailSsl, emailPort, emailHost, emailFrom);
  }


  /**
   * Produces a multi-line debug view with one line per field, in the same order as the fields are
   * declared.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // The header and the closing brace wrap the field lines, so the output looks like a class
    // body.
    sb.append("class Configurations {\n");
    
    // Each line is four spaces, the field name, a colon and the value, e.g. "    authMode:
    // db_auth"; an unset field prints as "    authMode: null".
    sb.append("    oidcVerifyCert: ").append(toIndentedString(oidcVerifyCert)).append("\n");
    sb.append("    emailIdentity: ").append(toIndentedString(emailIdentity)).append("\n");
    sb.append("    ldapGroupSearchFilter: ").append(toIndentedString(ldapGroupSearchFilter)).append("\n");
    sb.append("    authMode: ").append(toIndentedString(authMode)).append("\n");
    sb.append("    selfRegistration: ").append(toIndentedString(selfRegistration)).append("\n");
    sb.append("    oidcScope: ").append(toIndentedString(oidcScope)).append("\n");
    sb.append("    ldapSearchDn: ").append(toIndentedString(ldapSearchDn)).append("\n");
    sb.append("    storagePerProject: ").append(toIndentedString(storagePerProject)).append("\n");
    // The nested object's own multi-line toString is indented by toIndentedString, so its inner
    // lines line up one level deeper than this object's lines.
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
    // The value is written as it is, the same as every other String field; no field is masked or
    // skipped in this output.
    sb.append("    oidcClientSecret: ").append(toIndentedString(oidcClientSecret)).append("\n");
    sb.append("    ldapScope: ").append(toIndentedString(ldapScope)).append("\n");
    sb.append("    countPerProject: ").append(toIndentedString(countPerProject)).append("\n");
    sb.append("    tokenExpiration: ").append(toIndentedString(tokenExpiration)).append("\n");
    sb.append("    ldapGroupSearchScope: ").append(toIndentedString(ldapGroupSearchScope)).append("\n");
    sb.append("    emailSsl: ").append(toIndentedString(emailSsl)).append("\n");
    sb.append("    emailPort: ").append(toIndentedString(emailPort)).append("\n");
    sb.append("    emailHost: ").append(toIndentedString(emailHost)).append("\n");
    sb.append("    emailFrom: ").append(toIndentedString(emailFrom)).append("\n");
    // No newline follows the closing brace, so an outer object's toIndentedString does not add a
    // trailing indented empty line.
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null value is printed as the text "null" instead of calling toString on it, which would
    // throw NullPointerException.
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces, e.g. "class P {\n    a: 1\n}" becomes
    // "class P {\n        a: 1\n    }". The first line needs no indent because it already follows
    // "name: " on the parent's line.
    return o.toString().replace("\n", "\n    ");
  }

}
