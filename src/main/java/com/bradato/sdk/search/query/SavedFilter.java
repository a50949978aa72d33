package com.bradato.sdk.search.query;

import com.bradato.util.query.QueryHandler;

/**
 * Matches the documents whose ids were saved in a content store: the content pointer URI locates
 * the saved ids and the UUID identifies the filter.
 */
public class SavedFilter extends Query {

    private static final long serialVersionUID = 1L;

    private String contentPointerUri;
    private String uuid;

    public SavedFilter(String contentPointerUri, String uuid) {
        this.contentPointerUri = contentPointerUri;
        this.uuid = uuid;
    }

    public String getContentPointerUri() {
        return contentPointerUri;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * A leaf query: it has no child queries for the handler to rewrite, so the filter itself is
     * returned unchanged.
     */
    @Override
    public Query rewriteChildren(QueryHandler handler) {
        return this;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        // Writes the UUID first and the content pointer second, the reverse of the constructor's
        // argument order.
        buffer.append("SAVEDFILTER(").append(uuid).append(", ").append(contentPointerUri);
        closeParameters(buffer, false);
    }
}
