/*
 * Role lookup used by the login service to expand a principal's roles and to render role sets as
 * string lists.
 */
package com.bradato.security.authentication;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.security.BradatoPrincipalKey;
import com.bradato.sdk.security.BradatoRole;

import java.util.List;
import java.util.Set;

/**
 * A wrapper around the Bradato role API.
 *
 */
public interface BradatoRoleApi {

  Set<BradatoRole> getAllBradatoRoles(BradatoPrincipalKey principal, boolean resolveMembers, boolean resolveGroups, Set<BradatoRole> user_roles) throws BradatoException;

  List<String> toStringList(Set<BradatoRole> roles);

}
