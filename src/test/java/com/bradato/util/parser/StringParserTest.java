package com.bradato.util.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.platform.engine.EngineDef;
import com.bradato.platform.engine.EngineMode;
import com.bradato.util.parser.StringParser.TokenType;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class StringParserTest {

  @Test
  public void engineDefReadsBackWhatItWrites() {
    EngineDef def = new EngineDef();
    def.setMode(EngineMode.READONLY);
    def.setSSL(true);
    def.setIndexName("my \"index\"\n");
    def.setPartition(3);
    def.setName("engine-1");
    def.setHost("127.0.0.1");
    def.setPort(17000);

    EngineDef back = EngineDef.valueOf(def.toString());

    assertEquals(def, back);
    assertEquals(def.toString(), back.toString());
  }

  @Test
  public void restrictedSymbolsLeaveOtherCharactersInWords() {
    // the zone version form: versions are hex words such as 1f, which must stay whole
    StringParser p = new StringParserFactory(TokenType.LSQUARE, TokenType.RSQUARE, TokenType.COMMA,
        TokenType.SEMICOLON, TokenType.EQ).getParser("[a.b=1f,2e;c=3]");
    p.require(TokenType.LSQUARE);
    assertEquals("a.b", p.readString());
    p.require(TokenType.EQ);
    assertEquals("1f", p.readString());
    assertTrue(p.expect(TokenType.COMMA));
    assertEquals("2e", p.readString());
    assertTrue(p.expect(TokenType.SEMICOLON));
    assertEquals("c", p.readString());
    p.require(TokenType.EQ);
    assertEquals(3, p.readInteger());
    p.require(TokenType.RSQUARE);
    assertTrue(p.atEnd());

    // '(' is no symbol here, so it belongs to the word
    assertEquals("f(x)", new StringParserFactory(TokenType.COMMA).getParser("f(x)").readString());
  }

  @Test
  public void datesUseTheirOwnZoneOrTheGivenOne() {
    StringParser p = StringParser.valueOf("2015-06-01T12:30:15.250Z");
    assertTrue(p.expect(TokenType.DATE));
    assertEquals(1433161815250L, p.getDate(TimeZone.getTimeZone("GMT+05:00")).getTime());

    p = StringParser.valueOf("2015-06-01");
    assertTrue(p.expect(TokenType.DATE));
    Date utc = p.getDate(TimeZone.getTimeZone("UTC"));
    assertEquals(1433116800000L, utc.getTime());
    assertEquals(utc.getTime() - 2 * 3600000L, StringParser.parseDate("2015-06-01T00:00+02:00", null).getTime());

    assertFalse(StringParser.valueOf("news").expect(TokenType.DATE));
    // a date form that is no valid date is a plain word
    assertFalse(StringParser.valueOf("2015-13-01").expect(TokenType.DATE));
    try {
      StringParser.parseDate("2015-02-30", null);
      fail("February 30th is no date");
    } catch (IllegalArgumentException expected) {
      // expected
    }
  }

  @Test
  public void wordsAreTypedByTheirForm() {
    StringParser p = StringParser.valueOf("12 12L 1.5F 1.5 1E3 1.50BD true x-1 `a b` 'it\\'s' <= <> !=");
    assertEquals(TokenType.INTEGER, p.next());
    assertEquals(12, p.getNumber());
    assertEquals(TokenType.LONG, p.next());
    assertEquals(12L, p.getNumber());
    assertEquals(TokenType.FLOAT, p.next());
    assertEquals(1.5F, p.getNumber());
    assertEquals(TokenType.DOUBLE, p.next());
    assertEquals(TokenType.DOUBLE, p.next());
    assertEquals(1000.0, p.getNumber());
    assertEquals(TokenType.DECIMAL, p.next());
    assertEquals(new java.math.BigDecimal("1.50"), p.getNumber());
    assertEquals(TokenType.BOOLEAN, p.next());
    assertEquals(TokenType.IDENTIFIER, p.next());
    assertEquals("x-1", p.getText());
    assertEquals(TokenType.IDENTIFIER, p.next());
    assertEquals("a b", p.getText());
    assertTrue(p.isQuoted());
    assertEquals(TokenType.STRING, p.next());
    assertEquals("it's", p.getText());
    assertEquals(TokenType.LE, p.next());
    assertEquals(TokenType.NE, p.next());
    assertEquals(TokenType.NE, p.next());
    assertTrue(p.atEnd());
  }

  @Test
  public void quotingRoundTrips() {
    String text = "a 'quoted' \\ text\twith\nbreaks \u0001";
    StringParser p = StringParser.valueOf(StringParser.appendString(new StringBuilder(), text).toString());
    assertEquals(TokenType.STRING, p.next());
    assertEquals(text, p.getText());

    assertEquals("title", StringParser.appendIdentifier(new StringBuilder(), "title").toString());
    assertEquals("`and`", StringParser.appendIdentifier(new StringBuilder(), "and").toString());
    assertEquals("`12`", StringParser.appendIdentifier(new StringBuilder(), "12").toString());
    assertEquals("`a,b`", StringParser.appendIdentifier(new StringBuilder(), "a,b").toString());
  }

  @Test
  public void errorsNameThePosition() {
    try {
      StringParser p = StringParser.valueOf("key value");
      p.readString();
      p.require(TokenType.EQ);
      fail("expected '='");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("position 4"));
    }
    try {
      StringParser.valueOf("'open").next();
      fail("unterminated quote");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Unterminated quote"));
    }
    try {
      StringParser.valueOf("x").readInteger();
      fail("no integer");
    } catch (IllegalArgumentException expected) {
      // expected
    }
  }
}
