/*
 * Tests the PSEGLDAP jobs against two in-memory directories, which are started once before all
 * tests and shut down after them. The password tests call verifyPassword in the same JVM. The
 * DPC-user tests launch separate JVMs whose host names resolve through stubs/hosts. Each runs
 * twice: with the JDK's truststore it must exit 1 without printing entries, and with
 * stubs/ldap.p12 it must exit 0 and print attributes. loadSpringVerifyPassword deletes from and
 * then replaces the shared partner directory, so stopDirectories shuts down whichever instance the
 * field holds at the end.
 */
package com.cyleno.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.cyleno.security.PSEGLDAP.LDAPServer;
import com.cyleno.security.PSEGLDAP.ReturnCode;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

/**
 * Runs each job against the stand-in directories of stubs/
 */
public class PSEGLDAPTest {
  // the JVM's own trusted certificates, which don't hold the stand-ins' one
  private static final String CACERTS = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString();
  /**
   * Shared by all tests; partner is reassigned in loadSpringVerifyPassword.
   */
  private static InMemoryDirectoryServer company;
  private static InMemoryDirectoryServer partner;

  @BeforeAll
  static void startDirectories() throws Exception {
    company = start("o=company.example,c=US", 3890, "stubs/company.ldif", true);
    partner = start("DC=partner,DC=example", 389, "stubs/partner.ldif", true);
  }

  @AfterAll
  static void stopDirectories() {
    company.shutDown(true);
    partner.shutDown(true);
  }

  private static InMemoryDirectoryServer start(String base, int port, String ldif, boolean startTls) throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
    // A null schema turns off schema checking, so the LDIF entries are accepted whatever object
    // classes and attributes they use.
    config.setSchema(null);
    // With startTls the listener gets a socket factory keyed from stubs/ldap.p12 for StartTLS;
    // without it the listener serves plain LDAP only.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", null, port, startTls
        ? new SSLUtil(new KeyStoreKeyManager("stubs/ldap.p12", "changeit".toCharArray(), "PKCS12", null), null).createSSLSocketFactory()
        : null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    // Passing true clears existing entries before the import.
    server.importFromLDIF(true, ldif);
    server.startListening();
    return server;
  }

  /**
   * Runs the named main class in a fresh JVM on this classpath and asserts its exit code, using
   * the combined output as the failure message.
   */
  private static String run(String main, String trustStore, int exit) throws Exception {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    Process p = new ProcessBuilder(java, "-Djdk.net.hosts.file=stubs/hosts",
        "-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=changeit",
        "-cp", System.getProperty("java.class.path"), "com.cyleno.security." + main)
        .redirectErrorStream(true).start();
    // Reading all output before waitFor keeps the child from blocking on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(exit, p.waitFor(), out);
    return out;
  }

  @Test
  void psegVerifyPassword() {
    PSEGLDAP ldap = PSEGLDAP.getInstance(LDAPServer.PSEG);
    assertEquals(ReturnCode.GOOD, ldap.verifyPassword("testuser", "USER_PASSWORD_PLACEHOLDER"));
    assertEquals(ReturnCode.WRONG_PASSWORD, ldap.verifyPassword("testuser", "wrong"));
    assertEquals(ReturnCode.WRONG_PASSWORD, ldap.verifyPassword("testuser", ""));
    assertEquals(ReturnCode.NO_USER, ldap.verifyPassword("nobody", "USER_PASSWORD_PLACEHOLDER"));
    // A wildcard as user name must match no entry rather than some user.
    assertEquals(ReturnCode.NO_USER, ldap.verifyPassword("*", "USER_PASSWORD_PLACEHOLDER"));
  }

  @Test
  void loadSpringVerifyPassword() throws Exception {
    PSEGLDAP ldap = PSEGLDAP.getInstance(LDAPServer.LoadSpring);
    assertEquals(ReturnCode.GOOD, ldap.verifyPassword("ppartner", "PARTNER_PASSWORD_PLACEHOLDER"));
    assertEquals(ReturnCode.WRONG_PASSWORD, ldap.verifyPassword("ppartner", "wrong"));
    // Without the service account the lookup bind fails, which yields ERROR instead of a password
    // verdict.
    partner.delete("cn=ldapservice,OU=tenant,OU=Companies,DC=partner,DC=example");
    assertEquals(ReturnCode.ERROR, ldap.verifyPassword("ppartner", "PARTNER_PASSWORD_PLACEHOLDER"));
    // a directory without TLS gets no password in clear text
    partner.shutDown(true);
    // The fresh import brings back the deleted service account, so the plain listener is the only
    // thing left that can cause ERROR.
    partner = start("DC=partner,DC=example", 389, "stubs/partner.ldif", false);
    assertEquals(ReturnCode.ERROR, ldap.verifyPassword("ppartner", "PARTNER_PASSWORD_PLACEHOLDER"));
  }

  @Test
  void findDPCUsers() throws Exception {
    assertFalse(run("TestFindDPCUsers", CACERTS, 1).contains("mail="));
    String out = run("TestFindDPCUsers", "stubs/ldap.p12", 0);
    assertTrue(out.contains("sn=[User], givenName=[Test], mail=[testuser@company.example], displayName=[Test User]"), out);
    assertTrue(out.contains("departmentName=Project Controls"), out);
    // The department lines must follow the size line exactly, each ending in a newline.
    assertTrue(out.contains("size=2\nEnergy Delivery\nDelivery Projects & Construction\n"), out);
  }

  @Test
  void listAllDPCUsers() throws Exception {
    assertFalse(run("TestListAllDPCUsers", CACERTS, 1).contains("mail="));
    String out = run("TestListAllDPCUsers", "stubs/ldap.p12", 0);
    assertTrue(out.contains("mail=[testuser@company.example]"), out);
    assertTrue(out.contains("mail=[dpcuser@company.example]"), out);
    // Only DPC users may be listed; otheruser exists in the directory but must not appear.
    assertFalse(out.contains("otheruser"), out);
  }
}
