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

/**
 * Runs each job against the stand-in directories of stubs/
 */
public class PSEGLDAPTest {
  private static InMemoryDirectoryServer company;
  private static InMemoryDirectoryServer partner;

  @BeforeAll
  static void startDirectories() throws Exception {
    company = start("o=company.example,c=US", 3890, "stubs/company.ldif");
    partner = start("DC=partner,DC=example", 389, "stubs/partner.ldif");
  }

  @AfterAll
  static void stopDirectories() {
    company.shutDown(true);
    partner.shutDown(true);
  }

  private static InMemoryDirectoryServer start(String base, int port, String ldif) throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
    config.setSchema(null);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.importFromLDIF(true, ldif);
    server.startListening();
    return server;
  }

  private static String run(String main) throws Exception {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    Process p = new ProcessBuilder(java, "-Djdk.net.hosts.file=stubs/hosts",
        "-cp", System.getProperty("java.class.path"), "com.cyleno.security." + main)
        .redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
    return out;
  }

  @Test
  void psegVerifyPassword() {
    PSEGLDAP ldap = PSEGLDAP.getInstance(LDAPServer.PSEG);
    assertEquals(ReturnCode.GOOD, ldap.verifyPassword("testuser", "USER_PASSWORD_PLACEHOLDER"));
    assertEquals(ReturnCode.WRONG_PASSWORD, ldap.verifyPassword("testuser", "wrong"));
    assertEquals(ReturnCode.WRONG_PASSWORD, ldap.verifyPassword("testuser", ""));
    assertEquals(ReturnCode.NO_USER, ldap.verifyPassword("nobody", "USER_PASSWORD_PLACEHOLDER"));
    assertEquals(ReturnCode.NO_USER, ldap.verifyPassword("*", "USER_PASSWORD_PLACEHOLDER"));
  }

  @Test
  void loadSpringVerifyPassword() throws Exception {
    PSEGLDAP ldap = PSEGLDAP.getInstance(LDAPServer.LoadSpring);
    assertEquals(ReturnCode.GOOD, ldap.verifyPassword("ppartner", "PARTNER_PASSWORD_PLACEHOLDER"));
    assertEquals(ReturnCode.WRONG_PASSWORD, ldap.verifyPassword("ppartner", "wrong"));
    partner.delete("cn=ldapservice,OU=tenant,OU=Companies,DC=partner,DC=example");
    assertEquals(ReturnCode.ERROR, ldap.verifyPassword("ppartner", "PARTNER_PASSWORD_PLACEHOLDER"));
  }

  @Test
  void findDPCUsers() throws Exception {
    String out = run("TestFindDPCUsers");
    assertTrue(out.contains("sn=[User], givenName=[Test], mail=[testuser@company.example], displayName=[Test User]"), out);
    assertTrue(out.contains("departmentName=Project Controls"), out);
    assertTrue(out.contains("size=2\nEnergy Delivery\nDelivery Projects & Construction\n"), out);
  }

  @Test
  void listAllDPCUsers() throws Exception {
    String out = run("TestListAllDPCUsers");
    assertTrue(out.contains("mail=[testuser@company.example]"), out);
    assertTrue(out.contains("mail=[dpcuser@company.example]"), out);
    assertFalse(out.contains("otheruser"), out);
  }
}
