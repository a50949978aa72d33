/*
 * Builds an admin page that compares two relevancy models on the same query and can also export
 * one ranking as text. Each search call sends a query to the query receiver with the model named
 * by request parameter "rel" plus an id. Id 1 is the model under test; id 2 is the baseline and
 * asks for twice as many rows. populateVelocityContext runs both searches, maps each baseline
 * document id to its rank, and labels each result row with how far it moved. doGet skips the page
 * when "export" is present and writes tab-separated lines for the id 1 search.
 */
package com.bradato.app.adminui;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.RelevancyModelApi;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.SearchField;
import com.bradato.sdk.search.SearchFieldValue;
import com.bradato.sdk.search.fields.AggregateExpression;
import com.bradato.sdk.search.fields.ClauseContext;
import com.bradato.sdk.search.fields.PartitionId;
import com.bradato.sdk.search.fields.Teaser;
import com.bradato.sdk.search.query.QueryString;
import com.bradato.sdk.search.relevancy.RelevancyFeatureVector;
import com.bradato.sdk.search.relevancy.RelevancyModel;
import com.bradato.service.ServiceFactory;
import com.bradato.util.MessageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * Keeps no per-request fields; all state for one render lives in local variables and the Velocity
 * context.
 */
public class RelevancyServlet extends AbstractAdminViewServlet {
    private static final long serialVersionUID = -1596995122425828824L;

    @Override
    protected String getPageName() {
        return "relevancy";
    }

    /**
     * Name of the index field highlighted as the title, taken from parameter "title" and
     * defaulting to "title"; search passes it to the title Teaser.
     */
    private String getTitleField(HttpServletRequest request) {
        return get(request, "title", "title");
    }

    private String getTextField(HttpServletRequest request) {
        return get(request, "text", "text");
    }

    /**
     * Null, empty or non-numeric input gives the default, so hits=abc becomes 10; a negative
     * number is returned as parsed.
     */
    private int parseInt(String value, int defaultValue) {
        try {
            return value == null || value.length() == 0 ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Only a missing parameter is replaced by the default; an empty value is returned unchanged.
     */
    private String get(HttpServletRequest request, String param, String defaultValue) {
        String value= request.getParameter(param);
        return value != null ? value : defaultValue;
    }

    /**
     * Appends export=true to the current query string so the export link repeats the same search,
     * e.g. query=foo&rel1=a becomes query=foo&rel1=a&export=true, and no query string gives just
     * export=true.
     */
    private String getExportUri(HttpServletRequest request) {
        String query = request.getQueryString();
        if (query == null || query.length() == 0) {
            return "export=true";
        }
        return query + "&export=true";
    }

    @Override
    protected void populateVelocityContext(HttpServletRequest request, VelocityContext context) throws BradatoException {
        super.populateVelocityContext(request, context);

        context.put("exportUri", getExportUri(request));
        context.put("query", get(request, "query", "*:*"));
        context.put("rel1", get(request, "rel1", "default"));
        context.put("rel2", get(request, "rel2", "default"));
        context.put("hits", get(request, "hits", "10"));
        context.put("zones", get(request, "zones", "*"));
        context.put("title", getTitleField(request));
        context.put("text", getTextField(request));

        // Counts and timings start at zero here and are replaced below from the id 1 response.
        context.put("totalRows", 0L);
        context.put("startIndex", 1);
        context.put("endIndex", 1);

        context.put("searchTime", 0);
        context.put("highlightTime", 0);
        context.put("resultTime", 0);

        // Flattens the models of every model name into one list for the two model selectors.
        List<RelevancyModel> models = new ArrayList<>();
        for (String name : ServiceFactory.getService(RelevancyModelApi.class).getRelevancyModelNames()) {
            for (RelevancyModel model : ServiceFactory.getService(RelevancyModelApi.class).getRelevancyModels(name)) {
                models.add(model);
            }
        }
        context.put("relevancyModels", models);

        context.put("startIndex", 1);

        List<Result> results = new ArrayList<>();
        // Ranking for the model chosen in rel1; its totals and timings are the ones shown on the
        // page.
        QueryResponse r = search(request, 1);
        context.put("totalRows", r.getTotalRows());
        context.put("searchTime", r.getSearchTime());
        context.put("highlightTime", r.getHighlightTime());
        context.put("resultTime", r.getResultTime());

        // Baseline from rel2, fetched with twice the rows so a document that moved down the page
        // can still be matched.
        QueryResponse base = search(request, 2);
        Map<String, Integer> baseIndex = new HashMap<>();
        Map<String, SearchDocument> baseDocs = new HashMap<>();
        for (SearchDocument doc : base.getDocuments()) {
            // The value is the 1-based position among distinct ids seen so far, so the first
            // baseline document gets rank 1.
            baseIndex.put(doc.getId(), baseIndex.size() + 1);
            baseDocs.put(doc.getId(), doc);
        }

        // label each result with its rank change relative to the baseline model
        for (SearchDocument doc : r.getDocuments()) {
            // Rows are numbered from 1 in the order the id 1 response returns them; the matching
            // baseline document is null when the id is absent.
            Result result = new Result(results.size() + 1, doc, baseDocs.get(doc.getId()));
            Integer b = baseIndex.get(doc.getId());
            // A document missing from the baseline keeps the empty label and class.
            if (b != null) {
                // A row at index 3 that was rank 5 in the baseline gets "pos" and "+2"; index 4
                // from rank 2 gets "neg" and "-2"; same rank gives "+0".
                if (result.index <= b) {
                    result.className = "pos";
                    result.label = "+" + Integer.toString(b - result.index);
                } else {
                    result.className = "neg";
                    result.label = Integer.toString(b - result.index);
                }
            }

            results.add(result);
        }

        // endIndex is the number of rows actually shown, which can be lower than the hits value.
        context.put("endIndex", results.size());
        context.put("results", results);
    }

    /**
     * Builds and sends the query for one side of the comparison; id picks the rel1 or rel2 model
     * and multiplies the row count.
     */
    private QueryResponse search(HttpServletRequest request, int id) throws BradatoException {
        String query = request.getParameter("query");
        // Without a query parameter no search is sent and an empty response is returned, even
        // though the page shows "*:*" as the default.
        if (query != null) {
            String titleField = getTitleField(request);
            String textField = getTextField(request);
            QueryRequest qr = new QueryRequest(new QueryString(query));
            qr.setWorkflowQueue(new String[]{"search"});
            qr.setRelevancyModelName(request.getParameter("rel" + id));
            // Row count is hits times id, e.g. hits=10 asks for 10 rows with id 1 and 20 with id
            // 2.
            qr.setRows(parseInt(request.getParameter("hits"), 10) * id);
            qr.setProperty("zones", get(request, "zones", "*"));
            qr.addField(".score");
            qr.addField("table");
            qr.addField(new ClauseContext(".id", ".root", ".id"));
            qr.addField(new AggregateExpression(AggregateExpression.Method.COUNT, new ClauseContext(".id", "*"), "count"));
            // Unhighlighted copy of the title field, used by the text export.
            qr.addField("title as rawtitle");
            qr.addField(new PartitionId("partId"));

            // A non-fragment teaser returns the whole highlighted title field under alias "title".
            Teaser title = new Teaser(titleField);
            title.setAlias("title");
            title.setFragment(false);
            qr.addField(title);

            // Up to five sentence-scoped highlighted fragments of the text field become the
            // "teaser" value.
            Teaser teaser = new Teaser(textField);
            teaser.setFragment(true);
            teaser.setNumFragments(5);
            teaser.setFragmentScope("sentence");
            teaser.setAlias("teaser");
            qr.addField(teaser);

            Teaser text = new Teaser(textField);
            text.setFragment(false);
            text.setAlias("text");
            qr.addField(text);

            qr.addField("uri");
            // Per-document score explanation; getExplainTable splits it into lines.
            qr.addField("SCOREEXPLAIN() as explain");
            // Copies every stored field with a raw_ prefix so getFields can list them.
            qr.addField("* as raw_*");
            qr.setIncludeMetadataInResponse(true);
            qr.setCacheable(false);
            PlatformMessage msg = MessageUtils.send(qr, "node://queryReceiver");
            // Any reply that is not a QueryResponse falls through to the empty response.
            if (msg instanceof QueryResponse) {
                return (QueryResponse) msg;
            }
        }
        return new QueryResponse(new QueryRequest());
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        if (request.getParameter("export") == null) {
            super.doGet(request, resp);
        } else {
            try {
                QueryResponse r = search(request, 1);
                resp.setCharacterEncoding("utf-8");
                resp.setContentType("text/plain");
                resp.setHeader("Content-Disposition", "attachment; filename=\"relevancy.txt\"");
                // Two lines starting with # give the trimmed query and the total row count before
                // the per-document lines.
                resp.getWriter().println("#query=" + get(request, "query", "*:*").trim());
                resp.getWriter().println("#rows=" + r.getTotalRows());
                int index = 1;
                for (SearchDocument doc : r.getDocuments()) {
                    // The baseline is null because the export lists one ranking only.
                    Result d = new Result(index, doc, null);
                    resp.getWriter().println(d.getIndex() + "\t" + d.getScore() + "\t" + d.getRawTitle() + "\t" + d.getFeatureVectorRaw());
                    index++;
                }
            } catch (BradatoException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Returns the first value of a field as a string, or null when the document or the field is
     * missing.
     */
    private static String getValue(SearchDocument doc, String field) {
        SearchFieldValue value = doc != null ? doc.getFirstValue(field) : null;
        return value != null ? value.stringValue() : null;
    }

    /**
     * Null document, missing field or a value that fails intValue with a RuntimeException all give
     * the default.
     */
    private static int getValue(SearchDocument doc, String field, int defaultValue) {
        try {
            SearchFieldValue value = doc != null ? doc.getFirstValue(field) : null;
            return value != null ? value.intValue() : defaultValue;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * One row of the comparison table, read by the template through its getters; label and
     * className stay empty unless the document was found in the baseline.
     */
    public static class Result {
        final int index;
        final SearchDocument doc;
        final SearchDocument base;
        String label = "";
        String className = "";

        public Result(int index, SearchDocument doc, SearchDocument base) {
            this.index = index;
            this.doc = doc;
            this.base = base;
        }

        public String getClassName() {
            return className;
        }

        public String getLabel() {
            return label;
        }

        public String getId() {
            return doc.getId();
        }

        public int getPartitionId() {
            return getValue(doc, "partId", -1);
        }

        public int getIndex() {
            return index;
        }

        /**
         * Subtracts one from the "count" aggregate; a missing count defaults to 1 and so reads as
         * 0.
         */
        public int getChildDocumentCount() {
            return getValue(doc, "count", 1) - 1;
        }

        public float getScore() {
            return doc.getScore();
        }

        /**
         * 0 when the document did not appear in the baseline ranking.
         */
        public float getBaseScore() {
            return base != null ? base.getScore() : 0;
        }

        /**
         * Falls back to the document id when no title value came back.
         */
        public String getTitle() {
            String title = getValue(doc, "title");
            return title != null ? title : doc.getId();
        }

        public String getRawTitle() {
            return getValue(doc, "rawtitle");
        }

        public String getUri() {
            String uri = getValue(doc, "uri");
            return uri != null ? uri : doc.getId();
        }

        public String getTable() {
            return getValue(doc, "table");
        }

        public String getTeaser() {
            return getValue(doc, "teaser");
        }

        /**
         * Each value of the text field becomes its own div, in field order; an absent field gives
         * an empty string.
         */
        public String getText() {
            StringBuilder buffer = new StringBuilder();
            SearchField field = doc.getField("text");
            if (field != null) {
                for (SearchFieldValue value : field) {
                    buffer.append("<div>");
                    buffer.append(value.stringValue());
                    buffer.append("</div>");
                }
            }
            return buffer.toString();
        }

        public String getFeatureVectorRaw() {
            return String.valueOf(doc.getFeatures());
        }

        /**
         * Features as "name = value" lines in a table with no baseline column.
         */
        public String getFeatureVector() {
            return explainTable(getFeatures(doc), new String[0]);
        }

        /**
         * Explanation lines of this model beside the baseline's; the baseline column is dropped
         * when there is no baseline document.
         */
        public String getExplainTable() {
            return explainTable(splitLines(getExplain()), splitLines(getBaseExplain()));
        }

        public String getExplain() {
            return RelevancyServlet.getValue(doc, "explain");
        }

        public String getBaseExplain() {
            return RelevancyServlet.getValue(base, "explain");
        }

        /**
         * Lists the remaining fields as two-column table rows, with the field name only on its
         * first value.
         */
        public String getFields() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("<table>");
            boolean border = false;
            for (SearchField field : doc) {
                String fieldName = field.getName();
                // Strips the raw_ prefix so raw copies are checked against the same names as their
                // originals.
                if (fieldName.startsWith("raw_")) {
                    fieldName = fieldName.substring(4);
                }
                // Fields already shown elsewhere on the page are skipped, including the raw copies
                // of them.
                if (fieldName.equals("title") || fieldName.equals("teaser") || fieldName.equals(".score")
                        || fieldName.equals(".id") || fieldName.equals("table") || fieldName.equals("partId")
                        || fieldName.equals("count") || fieldName.equals("explain") || fieldName.equals("rawtitle")
                        || fieldName.equals("text") || fieldName.equals("uri")) {
                    continue;
                }

                for (SearchFieldValue value : field) {
                    if (border) {
                        buffer.append("<tr style=\"border-top: 1px solid black\">");
                        border = false;
                    } else {
                        buffer.append("<tr>");
                    }
                    buffer.append("<td class=\"lineno\" style=\"vertical-align:top\">").append(escapeHtml(fieldName)).append("</td>")
                    .append("<td class=\"explain\">").append(escapeHtml(value.stringValue())).append("</td></tr>");
                    // Blank name for later values, so a multi-valued field shows its name once.
                    fieldName = "";
                }
                // The next field's first row gets a top border; skipped fields do not set it.
                border = true;
            }
            buffer.append("</table>");
            return buffer.toString();
        }
    }

    /**
     * Renders numbered rows up to the longer of the two arrays, padding the shorter with empty
     * cells, e.g. 3 lines against 1 base line leaves base cells empty in rows 2 and 3.
     */
    private static String explainTable(String[] lines, String[] baseLines) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<table>");
        int max = Math.max(lines.length, baseLines.length);

        for (int i = 0; i < max; i++) {
            String e1 = i < lines.length ? lines[i] : "";
            String e2 = i < baseLines.length ? baseLines[i] : "";
            buffer.append("<tr>")
            .append("<td class=\"lineno\">").append(i + 1).append("</td>")
            .append("<td class=\"explain\">").append(escapeHtml(e1)).append("</td>");
            // The base column appears only when there are base lines, which gives the feature
            // table two columns.
            if (baseLines.length != 0) {
                buffer.append("<td class=\"base\">").append(escapeHtml(e2)).append("</td>");
            }
            buffer.append("</tr>");
        }
        buffer.append("</table>");
        return buffer.toString();
    }

    /**
     * Turns the feature vector into "name = value" strings; null document, null vector or zero
     * features give an empty array.
     */
    private static String[] getFeatures(SearchDocument doc) {
        if (doc != null) {
            RelevancyFeatureVector v = doc.getFeatures();
            if (v != null && v.size() != 0) {
                String[] result = new String[v.size()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = v.getFeatureName(i) + " = " + v.getFeatureValue(i);
                }
                return result;
            }
        }
        return new String[0];
    }

    /**
     * Escapes the five HTML special characters; a null input is rendered as the text "null".
     */
    private static String escapeHtml(String input) {
        String s = String.valueOf(input);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Null yields an empty array, which explainTable treats as no baseline column.
     */
    private static String[] splitLines(String input) {
        if (input != null) {
            return input.split("\n");
        }
        return new String[0];
    }
}
