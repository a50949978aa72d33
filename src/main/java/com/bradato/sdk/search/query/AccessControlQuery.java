package com.bradato.sdk.search.query;

import com.bradato.util.query.QueryHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Restricts the documents of a query to those the principal may see. The principal query selects
 * the principal's entries (ACLs); documents are allowed or denied through the ACL, allow and deny
 * fields. With an ID field, the ACL query selects ACL documents joined to the searched documents
 * on that field. The "recursive" parameter (default true) applies the control to nested queries.
 */
public class AccessControlQuery extends Query {

    private static final long serialVersionUID = 1L;

    /** How the principal's ACLs must cover a document. */
    public enum Method {
        /** Any one of the principal's ACLs allowing the document is enough. */
        ANY,
        /** The document's ACLs must be a subset of the principal's. */
        SUBSET
    }

    private Query query;
    private Query aclQuery;
    private Query principalQuery;
    private String idField;
    private String aclField;
    private String allowField;
    private String denyField;
    private String anonymousAcl;
    /**
     * The method defaults to ANY, and setMethod never lets it become null.
     */
    private Method method = Method.ANY;
    private ArrayList<String> unsecuredZones;

    public AccessControlQuery(Query query, Query principalQuery, String aclField) {
        this.query = query;
        this.principalQuery = principalQuery;
        this.aclField = aclField;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public Query getAclQuery() {
        return aclQuery;
    }

    public void setAclQuery(Query aclQuery) {
        this.aclQuery = aclQuery;
    }

    public Query getPrincipalQuery() {
        return principalQuery;
    }

    public void setPrincipalQuery(Query principalQuery) {
        this.principalQuery = principalQuery;
    }

    public String getIdField() {
        return idField;
    }

    public void setIdField(String idField) {
        this.idField = idField;
    }

    public String getAclField() {
        return aclField;
    }

    public void setAclField(String aclField) {
        this.aclField = aclField;
    }

    public String getAllowField() {
        return allowField;
    }

    public void setAllowField(String allowField) {
        this.allowField = allowField;
    }

    public String getDenyField() {
        return denyField;
    }

    public void setDenyField(String denyField) {
        this.denyField = denyField;
    }

    /** An ACL every principal holds, or null. */
    public String getAnonymousAcl() {
        return anonymousAcl;
    }

    public void setAnonymousAcl(String anonymousAcl) {
        this.anonymousAcl = anonymousAcl;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        // Null resets the method to ANY, so toString always has a method to print.
        this.method = method != null ? method : Method.ANY;
    }

    /** Zones whose documents are not access controlled; may be null. */
    public List<String> getUnsecuredZones() {
        // The held list itself is returned, not a copy. Changes to it change this query.
        return unsecuredZones;
    }

    public void setUnsecuredZones(List<String> zones) {
        // The caller's list is copied, so the caller's later changes do not reach this query.
        this.unsecuredZones = zones != null ? new ArrayList<String>(zones) : null;
    }

    @Override
    public Query rewriteChildren(QueryHandler handler) {
        // The children are replaced in place and this object is returned. Every holder of this
        // instance sees the rewritten children.
        query = handler.handleQuery(query);
        aclQuery = handler.handleQuery(aclQuery);
        principalQuery = handler.handleQuery(principalQuery);
        return this;
    }

    @Override
    public AccessControlQuery clone() {
        // The three child queries are cloned and the zone list is copied, so the clone can be
        // changed without touching this query.
        AccessControlQuery clone = (AccessControlQuery) super.clone();
        clone.query = clone(query);
        clone.aclQuery = clone(aclQuery);
        clone.principalQuery = clone(principalQuery);
        if (unsecuredZones != null) {
            clone.unsecuredZones = new ArrayList<String>(unsecuredZones);
        }
        return clone;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        buffer.append("ACL(");
        // The query is written first, then the principal query, then the ACL query only when it is
        // set. idField, allowField, denyField, anonymousAcl and the unsecured zones are not
        // written.
        appendChild(buffer, query, indent, true);
        appendChild(buffer, principalQuery, indent, false);
        if (aclQuery != null) {
            appendChild(buffer, aclQuery, indent, false);
        }
        // aclField is appended as it is, without quoting, and a null prints as "null".
        buffer.append(", aclField=").append(aclField).append(", method=").append(method);
        closeParameters(buffer, false);
    }
}
