package com.bradato.admin.api;

import com.bradato.admin.beans.SecuredState;
import com.bradato.platform.util.PartialList;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.security.BradatoAcl;
import com.bradato.sdk.security.BradatoPrincipal;

/**
 * Document level security: whether indexes are secured, the principals known to the security
 * system and the access control lists of documents.
 */
public interface ContentSecurityApi {

    SecuredState getSecuredState(String indexName);

    /**
     * startIdx and size pick one page of the matches, and sortByName chooses the order. The other
     * searches below page the same way.
     */
    PartialList<BradatoPrincipal> searchForGroups(int startIdx, int size, boolean sortByName);

    PartialList<BradatoPrincipal> searchForUsers(int startIdx, int size, boolean sortByName);

    /**
     * Takes a principal key, so unlike the plain group and user listings it can throw.
     */
    PartialList<BradatoPrincipal> searchForMembersOfGroup(String principalKeyGuid, int startIdx, int size, boolean sortByName)
        throws BradatoException;

    /**
     * Lists the groups the principal is a member of, the reverse of searchForMembersOfGroup.
     */
    PartialList<BradatoPrincipal> searchForParentGroups(String principalKeyGuid, int startIdx, int size, boolean sortByName)
        throws BradatoException;

    /**
     * The free-text search, paged like the others.
     */
    PartialList<BradatoPrincipal> searchForPrincipals(String search, int startIdx, int size, boolean sortByName)
        throws BradatoException;

    /** @return the principal, or null if it is not known */
    BradatoPrincipal searchForPrincipal(String realmId, String principalId) throws BradatoException;

    /** @return the access control list of the document, or null if it has none */
    BradatoAcl getAclForDocument(String docid) throws BradatoException;

    /** @return true if anonymous users may see the documents that have no access control list */
    Boolean allowsAnonymousAccessToUnsecuredDocuments();
}
