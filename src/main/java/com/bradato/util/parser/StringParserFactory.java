package com.bradato.util.parser;
// SKELETON
public class StringParserFactory {
}
