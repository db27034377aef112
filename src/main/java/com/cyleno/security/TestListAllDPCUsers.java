/*
 * Lists every person entry whose hierarchyDescriptor equals a fixed value, printing surname, given
 * name, mail and display name for each. It reuses the subclass's host, port and service
 * credentials, upgrades to TLS and binds before searching the whole subtree under the organization
 * entry. Errors are printed, and the connection is still unbound and closed.
 */
package com.cyleno.security;

import java.io.IOException;

import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;

/**
 * Lists all users of the "Delivery Projects & Construction" hierarchy
 */
public class TestListAllDPCUsers 
{
  public static void main(String[] args) throws LdapException, IOException 
  {

    PSEGLDAP ldap = new PSEGLDAPObject();
    
    LdapConnection lc = new LdapNetworkConnection(ldap.getHost(), ldap.getPort());
    try {
      String dnameBase = "o=company.example, c=US";
      PSEGLDAP.startTls(lc);
      lc.bind(ldap.getPrincipal(), ldap.getCredential());

      // An & inside an assertion value is ordinary text in an LDAP filter, so this value needs no
      // escaping.
      String filter = "(&(hierarchyDescriptor=Delivery Projects & Construction)(objectclass=person))";
      EntryCursor c = lc.search(dnameBase, filter, SearchScope.SUBTREE, new String[] {"*"});
      // Loops until the cursor is exhausted, so zero matches print nothing.
      while (c.next())
      {
        Entry r = c.get();
        String sn = (r.get("sn") != null ? r.get("sn").getString() : "");
        String gn = (r.get("givenName") != null ? r.get("givenName").getString() : "");
        String mail = (r.get("mail") != null ? r.get("mail").getString() : "");
        String dispName = (r.get("displayName") != null ? r.get("displayName").getString() : "");
        System.out.printf("sn=[%s], givenName=[%s], mail=[%s], displayName=[%s]\n", sn, gn, mail, dispName);
      }
    } catch(Exception e) {
      // Only the exception's string form reaches stderr, without a stack trace.
      System.err.println(e);
    } finally {
      lc.unBind();
      lc.close();
    }
    
    System.exit(0);
  }
}
