/*
 * Authenticates users against an XML file of users, groups and memberships, parsed on first use
 * into a map keyed by the ID part of each "id@realm" name. A login succeeds when the stored
 * credential matches. The principal's roles are every group reachable through membership links,
 * named by group ID. The parsed map is kept for the life of the provider, so later edits to the
 * file are not seen.
 */
package com.bradato.security.authentication;

import com.bradato.bus.Resources;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoPrincipalKey;
import com.bradato.sdk.security.BradatoRole;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.jetty.util.security.Credential;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A authentication provider that read user from a jetty style file
 * <pre>
 * &lt;!-- 
 *  Specifies users and their groups 
 *  format is:&lt;br&gt;
 *  &lt;user id="realmid@realm" password="credential" /&gt;
 *  &lt;group id="realmid@realm" /&gt; 
 *  &lt;membership principal="realmid@realm" group="realmid@realm" /&gt;
 * --&gt;
 * </pre>
 */
public class XmlBasedAuthenticationProvider implements AuthenticationProvider {

  private static BradatoLogger log = BradatoLogger.getLogger(XmlBasedAuthenticationProvider.class);
  private String xmlFile = null;
  /**
   * Stays null until a parse finishes; a failed parse leaves it null so the next call tries again.
   */
  private Map<String, Principal> users = null;

  /**
   * Set xmlFile
   */
  public void setXmlFile(String xmlFile) {
    this.xmlFile = xmlFile;

  }

  /**
   * The null check is repeated under the lock so concurrent first calls parse the file only once.
   */
  private synchronized void init() throws SAXException, IOException, ParserConfigurationException {
    if(users == null) {
      UserHandler userHandler = new UserHandler();
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser parser = factory.newSAXParser();

      parser.parse(Resources.getConfigResource(xmlFile), userHandler);
      // Assigned only after parsing completes, so a partially parsed file is not stored.
      users = userHandler.principals;
    }
  }

  /**{@inheritDoc}  */
  @Override
  public BradatoPrincipal authenticate(String username, String password) throws BradatoException {
    if(users == null) {
      try {
        init();
      } catch (SAXException e) {
        throw new BradatoException(ConfigurationError.GENERAL_ERROR, e, "Failed to read principal XML file: %s", new Object[] { xmlFile });
      } catch (IOException e) {
        throw new BradatoException(ConfigurationError.GENERAL_ERROR, e, "Failed to read principal XML file: %s", new Object[] { xmlFile });
      } catch (ParserConfigurationException e) {
        throw new BradatoException(ConfigurationError.GENERAL_ERROR, e, "Failed to read principal XML file: %s", new Object[] { xmlFile });
      }
    }
    // An unknown ID and a wrong password both end in the same failure.
    Principal user = users.get(username);
    if(user != null && user.checkPassword(password)) {
      BradatoPrincipal p = new BradatoPrincipal(user.key, user.key.getPrincipalId(), BradatoPrincipal.PrincipalType.USER);
      p.setRoles(resolveRoles(p.getPrincipalKey()));
      if(log.isTraceEnabled()){
        AuthenticationProviderUtils.logAuthSuccess(log, p);
      }
      return p;
    } else {
      throw new BradatoException(PlatformError.AUTHENTICATION_FAILURE, "Authentication failed");
    }
  }
  
  /**
   * Walks membership links until a pass adds nothing: for a@r in g1@r and g1@r in g2@r, the set
   * grows from 1 to 2 to 3 and the third pass adds nothing; cycles stop the same way.
   */
  private Set<BradatoRole> resolveRoles(BradatoPrincipalKey principalKey) {
    Set<BradatoPrincipalKey> res = new HashSet<BradatoPrincipalKey>();

    res.add(principalKey);
    int size = 0;
    while(size != res.size()) {
      size = res.size();
      // Iterates a copy because adding to the live set while looping over it would fail.
      for(BradatoPrincipalKey key : new HashSet<BradatoPrincipalKey>(res)) {
        Principal p = users.get(key.getPrincipalId());
        if(p != null) {
          res.addAll(p.parents);
        }
      }
    }
    // The user's own key was only the starting point and is not one of its roles.
    res.remove(principalKey);
    return toRoles(res);
  }

  
  private Set<BradatoRole> toRoles(Set<BradatoPrincipalKey> keys) {
    Set<BradatoRole> roles = new HashSet<BradatoRole>();
    for(BradatoPrincipalKey key : keys) {
      roles.add(new BradatoRole(key.getPrincipalId()));
    }
    return roles;
  }
  
  public static final BradatoPrincipalKey id2key(String id) {
    // "jdoe@corp" splits into "jdoe" and "corp", which go to the key constructor as "corp" then
    // "jdoe"; any other count of "@" is logged and yields null.
    String[] split = id.split("@");
    if(split.length == 2) {
      return new BradatoPrincipalKey(split[1], split[0]);
    } else {
      log.error(ConfigurationError.GENERAL_ERROR, " Principal %s should be of the format UserID@Realm", new Object[] { id });
    }
    return null;
  }
  
  private static final class Principal {
    private BradatoPrincipalKey key;
    private Set<BradatoPrincipalKey> parents = new HashSet<BradatoPrincipalKey>();
    private Credential credentials = null;
    
    public boolean checkPassword(String password) {
      // A principal without a password attribute, such as a group, can never log in.
      return credentials != null && credentials.check(password);
    }
  }

  private static final class UserHandler extends DefaultHandler {
    /**
     * Element names are matched ignoring case, and users and groups are parsed the same way.
     */
    private String USER = "user", GROUP = "group", MEMBER = "membership";
    private Map<String, Principal> principals;

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument() throws SAXException {
      principals = new HashMap<String, Principal>();
    }

    
    private Principal addPrincipal(BradatoPrincipalKey key) {
      // Keyed by ID only, so the same ID under two realms, or repeated in the file, shares one
      // entry and keeps the first key seen.
      Principal p = principals.get(key.getPrincipalId());
      if(p == null) {
        p = new Principal();
        p.key = key;
        principals.put(key.getPrincipalId(), p);
      }
      return p;
    }
    
    private void startPrincipal(Attributes attributes) {
      BradatoPrincipalKey key = id2key(attributes.getValue("id"));
      // Elements with a malformed id are skipped after id2key logs them.
      if(key == null) {
        return;
      }
      Principal current = addPrincipal(key);
      String pwd = attributes.getValue("password");
      if(pwd != null) {
        // The stored string may be plain or in one of the prefixed forms Jetty's Credential
        // understands; a later element with the same id replaces the password.
        current.credentials = Credential.getCredential(pwd);
      }
    }

    private void startMembership(Attributes attributes) {
      // The member gets an entry even if it is declared later or not at all, and the group is
      // recorded as its parent by key.
      Principal group = addPrincipal(id2key(attributes.getValue("principal")));
      group.parents.add(id2key(attributes.getValue("group")));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      if(USER.equalsIgnoreCase(qName) || GROUP.equalsIgnoreCase(qName)) {
        startPrincipal(attributes);
      } else if(MEMBER.equalsIgnoreCase(qName)) {
        startMembership(attributes);
      }
    }
  }
}
