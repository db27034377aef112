/*
 * Checks a user's password against one of two LDAP directories, each described by a subclass that
 * supplies host, port, service credentials, search base and a filter template. getInstance returns
 * the shared instance registered in a static map for an enum key. verifyPassword opens a
 * connection, upgrades it with startTls, lets searchDN bind as the service account to find the
 * user's DN, then binds again as that DN with the given password. Results come back as a
 * ReturnCode rather than an exception, and the connection is closed in a finally block.
 */
package com.cyleno.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;

import javax.net.ssl.TrustManagerFactory;

import org.apache.directory.api.ldap.model.cursor.CursorException;
import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.filter.FilterEncoder;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;

public abstract class PSEGLDAP {
  public static enum LDAPServer {
    PSEG,
    LoadSpring,
  };
  public static enum ReturnCode {
    GOOD,
    WRONG_PASSWORD,
    NO_USER,
    ERROR,
  };
  /**
   * Filled once at class load with one shared instance per enum constant; a null key yields null
   * from get.
   */
  private static final HashMap<LDAPServer, PSEGLDAP> ldapObjects = new HashMap<LDAPServer, PSEGLDAP>();
  
  static {
    ldapObjects.put(LDAPServer.PSEG, new PSEGLDAPObject());
    ldapObjects.put(LDAPServer.LoadSpring, new LoadSpringLDAPObject());
  }
  /**
   * Each subclass returns fixed values; the filter template must hold exactly one %s for the
   * escaped uid.
   */
  protected abstract String getHost();
  protected abstract int getPort();
  protected abstract String getPrincipal();
  protected abstract String getCredential();
  protected abstract String getUserBaseDn();
  protected abstract String getUserFromNameFilter();
  
  public static PSEGLDAP getInstance(LDAPServer name) {
    return ldapObjects.get(name);
  }

  public ReturnCode verifyPassword(String uid, String password) {
    LdapConnection lc = null;
    try {
      lc = new LdapNetworkConnection(getHost(), getPort());
      startTls(lc);
      Dn dn = searchDN(lc, uid);
      // The lookup runs before the password check, so an unknown uid with an empty password yields
      // NO_USER, not WRONG_PASSWORD.
      if (dn == null) {
        return ReturnCode.NO_USER;
      }
      // an empty password would be an unauthenticated bind, which servers accept
      if (password == null || password.isEmpty()) {
        return ReturnCode.WRONG_PASSWORD;
      }
      
      try {
        // Rebinding on the same connection replaces the service identity with the user's; only
        // LdapAuthenticationException means a wrong password, and other bind failures reach the
        // outer catch as ERROR.
        lc.bind(dn, password);
        lc.unBind();
      } catch (LdapAuthenticationException e) {
        return ReturnCode.WRONG_PASSWORD;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return ReturnCode.ERROR;
    } finally {
      try {
        lc.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return ReturnCode.GOOD;
  }
    
  // the binds send passwords, so the connection goes over TLS first, trusting the certificates the JVM trusts
  static void startTls(LdapConnection lc) throws LdapException, GeneralSecurityException {
    // The cast requires an LdapNetworkConnection, and the trust managers must be set before
    // startTls so the handshake uses them.
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init((KeyStore) null);
    ((LdapNetworkConnection) lc).getConfig().setTrustManagers(tmf.getTrustManagers());
    ((LdapNetworkConnection) lc).startTls();
  }

  /**
   * Binds as the service account and searches the subtree, returning the DN of the first match or
   * null if none; further matches are ignored.
   */
  private Dn searchDN(LdapConnection lc, String uid) throws LdapException,
    CursorException {
    Dn dn = null;
    lc.bind(getPrincipal(), getCredential());
    // Escaping keeps filter characters in the uid literal, for example a*b becomes a\2ab; a null
    // uid makes String.format insert the text null.
    String safeUid = (uid == null ? null : FilterEncoder.encodeFilterValue(uid));
    String filter = String.format(getUserFromNameFilter(), safeUid);
    EntryCursor cursor = lc.search(getUserBaseDn(), filter, SearchScope.SUBTREE, new String[] { "*" });
    if (cursor.next()) {
      Entry r = cursor.get();
      dn = r.getDn();
    }
    return dn;
  }

  /**
   * Manual check: prints the ReturnCode for a fixed account against the directory under the enum's
   * first constant.
   */
  public static void main(String[] args) {
    PSEGLDAP ldapService = PSEGLDAP.getInstance(PSEGLDAP.LDAPServer.PSEG);
    System.out.println(ldapService.verifyPassword("testuser", "USER_PASSWORD_PLACEHOLDER"));
  }
}
