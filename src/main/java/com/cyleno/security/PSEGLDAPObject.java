/*
 * Supplies the settings for the other directory: port 3890 upgraded by startTls, a service bind
 * principal, the organization entry as search base, and a uid filter. The test programs in this
 * package also construct it directly.
 */
package com.cyleno.security;

class PSEGLDAPObject extends PSEGLDAP {
  
  @Override
  protected String getHost() {
    return "ldap.company.example";
  }
  @Override
  protected int getPort() {
    return 3890;
  }
  @Override
  protected String getPrincipal() {
    return "cn=BEA LDAP lookup, ou=security services, o=company.example, c=US";
  }
  @Override
  protected String getCredential() {
    return "SERVICE_PASSWORD_PLACEHOLDER";
  }
  @Override
  protected String getUserBaseDn() {
    return "o=company.example, c=US";
  }
  @Override
  protected String getUserFromNameFilter() {
    // The test programs repeat this filter and base by hand, so changes here must be copied there.
    return "(&(uid=%s)(objectclass=person))";
  }
  
  protected PSEGLDAPObject() {
  }
}
