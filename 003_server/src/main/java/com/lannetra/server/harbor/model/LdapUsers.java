package com.lannetra.server.harbor.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * DTO info to import ldap user
 */
public class LdapUsers {
  /**
   * Field names differ from the JSON keys; Gson reads and writes the snake_case names given here.
   */
  @SerializedName("ldap_email")
  private String ldapEmail = null;

  @SerializedName("ldap_realname")
  private String ldapRealname = null;

  @SerializedName("ldap_username")
  private String ldapUsername = null;

  /**
   * Fluent setter that returns this, so calls can be chained while building a request body.
   */
  public LdapUsers ldapEmail(String ldapEmail) {
    this.ldapEmail = ldapEmail;
    return this;
  }

   /**
   * system will try to guess the user email address form \&quot;mail\&quot; or \&quot;email\&quot; attribute.
   * @return ldapEmail
  **/
  @ApiModelProperty("system will try to guess the user email address form \"mail\" or \"email\" attribute.")
  public String getLdapEmail() {
    return ldapEmail;
  }

  public void setLdapEmail(String ldapEmail) {
    this.ldapEmail = ldapEmail;
  }

  public LdapUsers ldapRealname(String ldapRealname) {
    this.ldapRealname = ldapRealname;
    return this;
  }

   /**
   * system will try to guess the user realname form \&quot;uid\&quot; or \&quot;cn\&quot; attribute.
   * @return ldapRealname
  **/
  @ApiModelProperty("system will try to guess the user realname form \"uid\" or \"cn\" attribute.")
  public String getLdapRealname() {
    return ldapRealname;
  }

  public void setLdapRealname(String ldapRealname) {
    this.ldapRealname = ldapRealname;
  }

  public LdapUsers ldapUsername(String ldapUsername) {
    this.ldapUsername = ldapUsername;
    return this;
  }

   /**
   * search ldap user name based on ldapconf.
   * @return ldapUsername
  **/
  @ApiModelProperty("search ldap user name based on ldapconf.")
  public String getLdapUsername() {
    return ldapUsername;
  }

  public void setLdapUsername(String ldapUsername) {
    this.ldapUsername = ldapUsername;
  }


  /**
   * Exact class match, so a subclass instance never equals a LdapUsers even with the same fields.
   */
  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LdapUsers ldapUsers = (LdapUsers) o;
    // All three fields take part and nulls compare equal, matching the fields hashed in hashCode.
    return Objects.equals(this.ldapEmail, ldapUsers.ldapEmail) &&
        Objects.equals(this.ldapRealname, ldapUsers.ldapRealname) &&
        Objects.equals(this.ldapUsername, ldapUsers.ldapUsername);
  }

  @Override
  public int hashCode() {
    // Must hash the same fields equals compares, or hash-based collections lose entries.
    return Objects.hash(ldapEmail, ldapRealname, ldapUsername);
  }


  /**
   * Output is multi-line and ends with a closing brace; meant for logs, not for parsing.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LdapUsers {\n");
    
    sb.append("    ldapEmail: ").append(toIndentedString(ldapEmail)).append("\n");
    sb.append("    ldapRealname: ").append(toIndentedString(ldapRealname)).append("\n");
    sb.append("    ldapUsername: ").append(toIndentedString(ldapUsername)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // A null field prints as the literal text null rather than throwing.
    if (o == null) {
      return "null";
    }
    // Indents nested lines by four spaces so a nested object's toString lines up inside this
    // block.
    return o.toString().replace("\n", "\n    ");
  }

}
