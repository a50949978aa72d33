/*
 * Writes highlights as HTML: scope names in the tag table become the same-named element, and any
 * other scope becomes a span whose class is the scope name. Both tag tables are filled once in the
 * static block and only read afterwards.
 */
package com.bradato.lucene.document.highlight;

import java.util.HashMap;
import java.util.Map;

public class HtmlEncoder extends XmlEncoder {
	private static final String B = "b";
	private static final String P = "p";
	private static final String H1 = "h1";
	private static final String H2 = "h2";
	private static final String H3 = "h3";
	private static final String H4 = "h4";
	private static final String H5 = "h5";
	
	private static final String DIV = "div";
	private static final String SPAN = "span";
	private static final String TABLE = "table";
	private static final String TR = "tr";
	private static final String TD = "td";
	private static final String TH = "th";
	private static final String UL = "ul";
	private static final String OL = "ol";
	private static final String LI = "li";
	
	private static final Map<String,String> START_TAGS = new HashMap<String,String>();
	private static final Map<String,String> END_TAGS = new HashMap<String,String>();

	static {
		addTag(B);
		addTag(P);
		addTag(DIV);
		addTag(SPAN);
		
		addTag(H1);
		addTag(H2);
		addTag(H3);
		addTag(H4);
		addTag(H5);
		
		addTag(TABLE);
		addTag(TR);
		addTag(TH);
		addTag(TD);
		
		addTag(UL);
		addTag(OL);
		addTag(LI);
		
		// Alias: the scope "paragraph" is written as a p element.
		addTag("paragraph", P);
	}
	
	private static void addTag(String tag) {
		addTag(tag, tag);
	}

	/**
	 * Each scope is stored as given and in lower and upper case, so "div", "DIV" and the given
	 * spelling match, but a mixed case such as "dIv" matches only if it was given that way.
	 */
	private static void addTag(String scope, String tag) {
		String startTag = "<" + tag  + ">";
		START_TAGS.put(scope, startTag);
		START_TAGS.put(scope.toLowerCase(), startTag);
		START_TAGS.put(scope.toUpperCase(), startTag);
		String endTag = "</" + tag  + ">";
		END_TAGS.put(scope, endTag);
		END_TAGS.put(scope.toLowerCase(), endTag);
		END_TAGS.put(scope.toUpperCase(), endTag);
	}
	
	public HtmlEncoder(String highlightScope, String matchScope) {
		super(highlightScope, matchScope);		
	}
	
	/**
	 * These two scopes become a span with just their name as class, without the "scope " prefix.
	 */
	private static boolean isBoundaryScope(String scope) {
		return "sentence".equals(scope) || "document".equals(scope);
	}
	
	@Override
	protected boolean isLegalStartCharacter(char c) {
		return c == '-' || Character.isLetter(c);
	}
	
	@Override
	protected boolean isLegalScopeCharacter(char c) {
		return c == '-' || Character.isLetterOrDigit(c);
	}
	
	@Override
	public void startMatch() {
		// A highlight scope such as "b" writes the b tag, an unlisted one writes a span with that
		// class, and a null scope writes nothing.
		String tag = START_TAGS.get(this.highlightScope);
		if (tag != null) {
			write(tag);
		} else if (this.highlightScope != null) {
			write("<span class=\"");
			encodeScopeName(this.highlightScope);
			write("\">");
		}
	}
	
	@Override
	public void startScope(String scope) {
		String tag = START_TAGS.get(scope);
		if (tag != null) {
			write(tag);
		}else if (isBoundaryScope(scope)) {
			write("<span class=\"");
			encodeScopeName(scope);
			write("\">");
		}else {
			// Any other scope, for example "chapter", becomes a span with class "scope chapter".
			write("<span class=\"scope ");
			encodeScopeName(scope);
			write("\">");
		}
	}

	@Override
	public void endScope(String scope) {
		// Unlisted scopes close with a span end tag, which matches the span opened by startScope.
		String tag = END_TAGS.get(scope);
		if (tag != null) {
			write(tag);
		}else {
			write("</span>");
		}
	}
}
