package com.bradato.platform.parser;

import com.bradato.sdk.search.query.BooleanAndQuery;
import com.bradato.sdk.search.query.BooleanNotQuery;
import com.bradato.sdk.search.query.BooleanOrQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.QueryString;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.PhraseNear;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.query.phrase.WildcardTerm;
import com.bradato.util.query.QueryHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the query strings of the simple query language into query trees; other nodes, and query
 * strings of other languages, are left as they are.
 * <p>
 * Simple language: words separated by spaces must all match; {@code "a b"} matches the words as a
 * phrase; {@code field:word} searches one field; a leading {@code -} excludes what follows, a
 * leading {@code +} is allowed and changes nothing; {@code OR} between two clauses lets either
 * match; {@code *} and {@code ?} in a word are wildcards; {@code *:*} matches every document.
 */
public class QueryParserHandler implements QueryHandler {

  @Override
  public Query handleQuery(Query query) {
    if (!(query instanceof QueryString)) {
      return query;
    }
    QueryString qs = (QueryString) query;
    String language = qs.getQueryLanguage();
    // A null language counts as the default one, and the comparison ignores case.
    if (language != null && !QueryString.DEFAULT_LANGUAGE.equalsIgnoreCase(language)) {
      return query;
    }
    return parse(qs.getQueryString());
  }

  /**
   * @return the query tree of a simple-language query string; a match-all query for an empty one
   */
  public Query parse(String text) {
    // Null text is parsed like empty text and so gives the match-all query.
    List<String> parts = split(text == null ? "" : text);
    List<Query> and = new ArrayList<Query>();
    List<Query> or = null;
    for (int i = 0; i < parts.size(); i++) {
      String part = parts.get(i);
      // "OR" is an operator only with a clause or open group before it and a part after it. A
      // leading or trailing "OR" is searched as an ordinary word.
      if ("OR".equals(part) && (or != null || !and.isEmpty()) && i + 1 < parts.size()) {
        if (or == null) {
          or = new ArrayList<Query>();
          // The clause just before "OR" moves out of the AND list into the new group. For example,
          // "a b OR c" gives AND(a, OR(b, c)).
          or.add(and.remove(and.size() - 1));
        }
        continue;
      }
      Query clause = clause(part);
      if (clause == null) {
        continue;
      }
      if (or != null) {
        or.add(clause);
        // The group closes at the first clause not followed by "OR". "a OR b OR c" gives one group
        // of three.
        if (i + 1 >= parts.size() || !"OR".equals(parts.get(i + 1))) {
          and.add(new BooleanOrQuery(or));
          or = null;
        }
      } else {
        and.add(clause);
      }
    }
    // Closes a group whose last operand gave no clause. For example, "a OR -" leaves the group
    // open with just a.
    if (or != null) {
      and.add(new BooleanOrQuery(or));
    }
    if (and.isEmpty()) {
      return PhraseQuery.matchAll();
    }
    // A single clause is returned as it is, not wrapped in an AND.
    return and.size() == 1 ? and.get(0) : new BooleanAndQuery(and);
  }

  private static Query clause(String part) {
    boolean not = false;
    // Only one leading sign is stripped. "+" leaves the clause positive.
    if (part.startsWith("-") || part.startsWith("+")) {
      not = part.charAt(0) == '-';
      part = part.substring(1);
    }
    String field = null;
    int colon = part.indexOf(':');
    // "*:*" becomes the wildcard "*" with no field. A colon at position 0, or inside a part
    // starting with a quote, does not mark a field.
    if ("*:*".equals(part)) {
      part = "*";
    } else if (colon > 0 && !part.startsWith("\"")) {
      field = part.substring(0, colon);
      part = part.substring(colon + 1);
    }
    Phrase phrase;
    // Words are split on whitespace inside the quotes. An empty pair of quotes yields one empty
    // word, so the term is null and the clause is skipped.
    if (part.length() >= 2 && part.startsWith("\"") && part.endsWith("\"")) {
      String[] words = part.substring(1, part.length() - 1).trim().split("\\s+");
      if (words.length == 1) {
        phrase = term(words[0]);
      } else {
        PhraseNear near = new PhraseNear(true, 0);
        for (String w : words) {
          near.addTerm(term(w));
        }
        phrase = near;
      }
    } else {
      phrase = term(part);
    }
    if (phrase == null) {
      return null;
    }
    Query q = new PhraseQuery(field, phrase);
    return not ? new BooleanNotQuery(q) : q;
  }

  private static PhraseTerm term(String word) {
    if (word.isEmpty()) {
      return null;
    }
    // Any star or question mark anywhere in the word makes it a wildcard term.
    return word.indexOf('*') >= 0 || word.indexOf('?') >= 0 ? new WildcardTerm(word) : new SearchTerm(word);
  }

  /** Splits on spaces, keeping quoted phrases (with an optional prefix) together. */
  private static List<String> split(String text) {
    List<String> res = new ArrayList<String>();
    StringBuilder cur = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Quotes toggle quoting and stay in the part. An unclosed quote keeps the rest of the text
      // as one part. For example, title:"big cat" dog splits into [title:"big cat", dog].
      if (c == '"') {
        quoted = !quoted;
        cur.append(c);
      } else if (Character.isWhitespace(c) && !quoted) {
        if (cur.length() > 0) {
          res.add(cur.toString());
          cur.setLength(0);
        }
      } else {
        cur.append(c);
      }
    }
    if (cur.length() > 0) {
      res.add(cur.toString());
    }
    return res;
  }
}
