/*
 * Formats one trace line naming the authenticated user, realm, principal ID and roles, for example
 * ending in "User's roles are: A, B."; nothing is built when trace logging is off.
 */
package com.bradato.security.authentication;

import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoRole;
import com.bradato.util.BradatoLogger;

public class AuthenticationProviderUtils {

  public static void logAuthSuccess(BradatoLogger log, BradatoPrincipal ap) {
    if(log.isTraceEnabled()){
      StringBuilder sb = new StringBuilder();
      sb.append(String.format("Successfully authenticated user[%s] for realm[%s] principalId[%s].",
              ap.getPrincipalName(), ap.getRealmId(), ap.getPrincipalId()));
      if(ap.getRoles() == null || ap.getRoles().size() == 0){
        sb.append(" User has no roles.");
      }else{
        sb.append(" User's roles are: ");
        // The flag puts the separator only between roles, whose order follows set iteration.
        boolean first = true;
        for(BradatoRole r : ap.getRoles()){
          if(!first){
            sb.append(", ");
          }
          sb.append(r.toString());
          first = false;
        }
        sb.append(".");
      }
      log.trace(sb.toString());
    }
  }
}
