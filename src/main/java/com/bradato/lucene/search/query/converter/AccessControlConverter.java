/*
 * Converts an access-control query into an AccessControlFilter by running its search, ACL and
 * principal sub-queries through the registry and wrapping all three results together with the
 * source query.
 */
package com.bradato.lucene.search.query.converter;

import com.bradato.lucene.search.acl.AccessControlFilter;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.sdk.search.query.AccessControlQuery;

import java.io.IOException;
import java.util.Locale;

public final class AccessControlConverter extends QueryConverter<AccessControlQuery> {
    public AccessControlConverter() {
    }

    public BradatoQuery convert(QueryRegistry reg, AccessControlQuery src, Locale locale, float boost) throws IOException {
        BradatoQuery searchQuery = reg.convert(src.getQuery(), locale, boost);
        // The ACL and principal sub-queries get boost 0 rather than the caller's boost. A null
        // sub-query becomes a non-matching query through QueryRegistry.convert.
        BradatoQuery aclQuery = reg.convert(src.getAclQuery(), locale, 0.0F);
        BradatoQuery principalQuery = reg.convert(src.getPrincipalQuery(), locale, 0.0F);
        return new AccessControlFilter(src, searchQuery, aclQuery, principalQuery);
    }
}
