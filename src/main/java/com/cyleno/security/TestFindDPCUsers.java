/*
 * Looks up one fixed uid and prints the name, mail, department and hierarchy attributes of the
 * first matching person entry. It takes host, port and service credentials from the directory
 * subclass, upgrades to TLS and binds before searching. The filter and search base are written out
 * here, so they must match the subclass's values.
 */
package com.cyleno.security;

import java.io.IOException;
import java.util.Iterator;

import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;

/**
 * Looks up a single user by uid and prints its name, mail and hierarchy attributes
 */
public class TestFindDPCUsers 
{
  public static void main(String[] args) throws LdapException, IOException 
  {
    String lanID = "testuser";
    String filter = String.format("(&(uid=%s)(objectclass=person))", lanID);
    
    // The package-private constructor is reachable from this package; getInstance is bypassed, so
    // a fresh instance is used.
    PSEGLDAP ldap = new PSEGLDAPObject();
    
    LdapConnection lc = new LdapNetworkConnection(ldap.getHost(), ldap.getPort());
    
    try {
      PSEGLDAP.startTls(lc);
      lc.bind(ldap.getPrincipal(), ldap.getCredential());

      EntryCursor cursor = lc.search("o=company.example, c=US", filter, SearchScope.SUBTREE, new String[] {"*"});
      if (cursor.next())
      {
        Entry r = cursor.get();
        
        // A missing attribute prints as empty brackets; getString gives only the first value of a
        // multi-valued attribute.
        String sn = (r.get("sn") != null ? r.get("sn").getString() : "");
        String gn = (r.get("givenName") != null ? r.get("givenName").getString() : "");
        String mail = (r.get("mail") != null ? r.get("mail").getString() : "");
        String dispName = (r.get("displayName") != null ? r.get("displayName").getString() : "");
        System.out.printf("sn=[%s], givenName=[%s], mail=[%s], displayName=[%s]\n", sn, gn, mail, dispName);

        System.out.println("departmentName=" + r.get("departmentName").getString());
        
        // Printed whole, then one value per line, so every value shows where getString would show
        // only one.
        Attribute hd = r.get("hierarchyDescriptor");
        System.out.println("hierarchyDescriptor=" + hd);
        if (hd != null) {
          System.out.println("size=" + hd.size());
          for (Iterator<Value<?>> val = hd.iterator(); val.hasNext(); ) {
            System.out.println(val.next());
          }
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      // Unbind and close run even after a failed search; any exception they throw leaves main,
      // which declares LdapException and IOException.
      lc.unBind();
      lc.close();
    }
    
    System.exit(0);
  }
}
