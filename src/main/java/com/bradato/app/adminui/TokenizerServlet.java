package com.bradato.app.adminui;

import com.bradato.admin.api.ConfigurationApi;
import com.bradato.platform.tokenizer.TokenizerApi;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.token.Position;
import com.bradato.sdk.token.PositionIterator;
import com.bradato.sdk.token.ScopeInfo;
import com.bradato.sdk.token.Token;
import com.bradato.sdk.token.TokenAnnotation;
import com.bradato.sdk.token.TokenList;
import com.bradato.service.ServiceFactory;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.VelocityContext;

/**
 * Displays tokenized form of a text string.
 */
public class TokenizerServlet extends AbstractAdminViewServlet {

    private static final long serialVersionUID = -1596995122425828824L;

    @Override
    protected String getPageName() {
        return "tokenizer";
    }

    /**
     * Get a string request parameter. If not provided return the given default
     * value.
     * @param request Request.
     * @param param Name of parameter.
     * @param defaultValue Default value.
     * @return Value of parameter or default value if not set.
     */
    private String get(HttpServletRequest request, String param, String defaultValue) {
        String value = request.getParameter(param);
        return value != null ? value : defaultValue;
    }

    /**
     * @param schemaName Schema name to lookup in.
     * @param fieldName Name of SchemaField to lookup in schema.
     * @return SchemaField requested.
     */
    private SchemaField getSchemaField(String schemaName, String fieldName) {
        try {
            // Any failure, including a missing ConfigurationApi, yields null, and a null field is
            // then passed to the tokenizer.
            Schema schema = ServiceFactory.getService(ConfigurationApi.class, 0L).getSchema(schemaName);
            return schema != null ? schema.getField(fieldName) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param text Text to encode.
     * @return Text encoded so it may be safely displayed in HTML.
     */
    private static String encode(String text) {
        return StringEscapeUtils.escapeXml(text);
    }

    /**
     * Convert the given text and its tokens into a nice html format so can be
     * displayed.
     * 
     * @param text Text that was tokenized.
     * @param tokens Resulting TokenList from tokenizing the text.
     * @return The text and its tokens as an HTML string.
     */
    public static String annotate(String text, TokenList tokens) {
        StringBuilder buffer = new StringBuilder();
        int pos = 0;
        int index = 0;
        for (PositionIterator iterator = tokens.positions().iterator(); iterator.hasNext(); ) {
            Position p = iterator.next();
            int start = p.getStartOffset();
            int end = p.getEndOffset();
            // Gaps are emitted only for tokens with real offsets that lie past the last written
            // point; overlapping tokens never re-emit text.
            if (start < end && start > pos) {
                buffer.append(encode(text.substring(pos, start)));
            }
            // Scope start
            ScopeInfo startScopes = p.getScopePrefix();
            if (startScopes != null) {
                for (; startScopes.hasNext(); ) {
                    Token scope = startScopes.next();
                    if (scope.isScopeStart()) {
                        buffer.append("<span class=\"scope\">&lt;").append(encode(scope.getText())).append("&gt;</span>");
                    }
                }
            }
            // Start token
            StringBuilder className = new StringBuilder("token");
            if (p.isIndexed()) {
                // The parity counts indexed positions only, so unindexed tokens do not break the
                // odd/even striping.
                if (index % 2 == 1) {
                    className.append(" odd");
                }
                ++index;
            } else {
                className.append(" notindexed");
            }
            buffer.append("<span class=\"").append(className).append("\">");
            // Show text
            if (start < end) {
                buffer.append(encode(text.substring(start, end)));
                // Tokens without offsets leave pos unchanged, so their surrounding text is still
                // emitted later.
                pos = end;
            } else {
                // Token without offsets (mapped tokens)
                buffer.append(' ').append(encode(p.get().getText())).append(' ');
            }
            // Token info
            buffer.append("<div class=\"tokeninfo\">");
            // Marks only the first token of an offsetless position so the warning appears once.
            boolean warnNoOffset = start >= end;
            for (Token token: p.getTokens()) {
                buffer.append("<div style=\"white-space:pre\">");
                buffer.append(encode(token.getText()));
                if (warnNoOffset) {
                    buffer.append("<span class=\"tokenerror\">").append("NO_OFFSETS").append("</span>");
                    warnNoOffset = false;
                }
                // Annotations
                for (TokenAnnotation annotation: EnumSet.allOf(TokenAnnotation.class)) {
                    if (token.containsAnnotation(annotation)) {
                        buffer.append("<span class=\"tokenannotation\">").append(annotation).append("</span>");
                    }
                }
                buffer.append("</div>");
            }
            buffer.append("</div>");
            // End token
            buffer.append("</span>");
            // Scope end
            ScopeInfo endScopes = p.getScopePostfix();
            if (endScopes != null) {
                for (; endScopes.hasNext(); ) {
                    Token scope = endScopes.next();
                    if (scope.isScopeEnd()) {
                        buffer.append("<span class=\"scope\">&lt;/").append(encode(scope.getText())).append("&gt;</span>");
                    }
                }
            }
        }
        // Emits any text after the last token, or the whole text when there are no tokens.
        if (pos < text.length()) {
            buffer.append(encode(text.substring(pos)));
        }
        return buffer.toString();
    }

    @Override
    protected void populateVelocityContext(HttpServletRequest request, VelocityContext context) throws BradatoException {
        super.populateVelocityContext(request, context);
        // Get arguments
        String schemaName = get(request, "schema", "default");
        String fieldName = get(request, "field", "text");
        String lang = get(request, "lang", "en");
        String country = get(request, "country", "");
        String variant = get(request, "variant", "");
        String text = get(request, "text", "");
        // Set defaults in context
        context.put("schema", schemaName);
        context.put("field", fieldName);
        context.put("lang", lang);
        context.put("country", country);
        context.put("variant", variant);
        context.put("text", text);
        // Do the work
        SchemaField field = getSchemaField(schemaName, fieldName);
        // An empty lang yields a null locale; country and variant are ignored in that case.
        Locale locale = lang.length() != 0 ? new Locale(lang, country, variant) : null;
        TokenList tokens = ServiceFactory.getService(TokenizerApi.class, 0L).tokenize(field, locale, text);
        // Add results
        context.put("tokens", encode(tokens.toString()));
        context.put("annotated", annotate(text, tokens));
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        // POST is treated as GET so long texts can be submitted in a form body.
        doGet(request, resp);
    }
}
