/*
 * Supplies the settings the base class uses for one directory: port 389, which verifyPassword
 * upgrades with startTls, a service bind principal, and a user search under one organizational
 * unit.
 */
package com.cyleno.security;

class LoadSpringLDAPObject extends PSEGLDAP {
  
  @Override
  protected String getHost() {
    return "ldap.partner.example";
  }
  @Override
  protected int getPort() {
    return 389;
  }
  @Override
  protected String getPrincipal() {
    return "cn=ldapservice,OU=tenant,OU=Companies,DC=partner,DC=example";
  }
  @Override
  protected String getCredential() {
    return "SERVICE_PASSWORD_PLACEHOLDER";
  }
  @Override
  protected String getUserBaseDn() {
    return "OU=tenant,OU=Companies,DC=partner,DC=example";
  }
  @Override
  protected String getUserFromNameFilter() {
  // searchDN fills %s with the escaped uid, so this matches an account name among person entries
  // only.
  return "(&(samaccountname=%s)(objectclass=person))";
  }
  
  protected LoadSpringLDAPObject() {
  }
}
