package com.bradato.sdk.search.facet;

import com.bradato.sdk.search.fields.FieldExpression;

/**
 * Facets the text of the scopes (tagged regions, such as entities) of one name found in a field;
 * the case mode can normalize the case of the values.
 */
public class ScopeFacetRequest extends FacetRequest {

    private static final long serialVersionUID = 1L;

    public enum CaseMode {
        /** Values as they appear. */
        NONE,
        TITLE,
        LOWER,
        UPPER
    }

    private final String scope;
    /**
     * NONE by default, so values keep their case unless a mode is set.
     */
    private CaseMode caseMode = CaseMode.NONE;

    public ScopeFacetRequest(String field, String scope) {
        // The scope also names the facet.
        super(scope, field);
        this.scope = scope;
    }

    public ScopeFacetRequest(FieldExpression field, String scope) {
        super(field);
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }

    public CaseMode getCaseMode() {
        return caseMode;
    }

    public void setCaseMode(CaseMode caseMode) {
        // Null falls back to NONE, so getCaseMode never returns null.
        this.caseMode = caseMode != null ? caseMode : CaseMode.NONE;
    }
}
