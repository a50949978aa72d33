/*
 * Implements ContentSecurityApi with fixed answers: every index is reported as unsecured, each
 * principal and group search returns the same empty partial list whatever its paging and sort
 * arguments, single principal and ACL lookups return null, and anonymous access to unsecured
 * documents is allowed.
 */
package com.bradato.admin.beans;

import com.bradato.admin.api.ContentSecurityApi;
import com.bradato.platform.util.PartialArrayList;
import com.bradato.platform.util.PartialList;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.security.BradatoAcl;
import com.bradato.sdk.security.BradatoPrincipal;

/**
 * Dummy Content Security API that does no security.
 *
 * This implementation provides no access control and reports that content
 * security is disabled.
 */
public class ContentSecurityApiNoSecurityBean implements ContentSecurityApi {

	/**
	 * The index name is ignored, so every index reports UNSECURED.
	 */
	public SecuredState getSecuredState(final String indexName) {
		return SecuredState.UNSECURED;
	}

	public PartialList<BradatoPrincipal> searchForGroups(final int startIdx,
		final int size, final boolean sortByName) {
		// Each search method returns a new empty PartialArrayList built with 0L, no matter what
		// start index, size or sort flag is passed.
		return new PartialArrayList<>(0L);
	}

	public PartialList<BradatoPrincipal> searchForUsers(final int startIdx,
			final int size, final boolean sortByName) {
		return new PartialArrayList<>(0L);
	}

	public PartialList<BradatoPrincipal> searchForMembersOfGroup(
		final String principalKeyGuid, final int startIdx, int size,
		final boolean sortByName) throws BradatoException {
		return new PartialArrayList<>(0L);
	}

	public PartialList<BradatoPrincipal> searchForParentGroups(
		final String principalKeyGuid, final int startIdx, final int size,
		final boolean sortByName) throws BradatoException {
		return new PartialArrayList<>(0L);
	}

	public PartialList<BradatoPrincipal> searchForPrincipals(final String search,
		int startIdx, int size, final boolean sortByName)
		throws BradatoException {
		return new PartialArrayList<>(0L);
	}

	public BradatoPrincipal searchForPrincipal(final String realmId, final String principalId)
			throws BradatoException {
		// No lookup is done, so callers must be ready for a null principal.
		return null;
	}

	public BradatoAcl getAclForDocument(final String docid)
			throws BradatoException {
		// Returns null rather than an empty ACL, so callers must check for null before using it.
		return null;
	}

	public Boolean allowsAnonymousAccessToUnsecuredDocuments() {
		// Autoboxed to Boolean.TRUE, which matches the UNSECURED state reported for every index.
		return true;
	}

}
