package com.bradato.platform.tokenizer;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.server.tokenization.Tokenizer;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.TokenStream;

/**
 * A tokenizer that can hand its tokens over as a Lucene token stream, so that long texts are
 * indexed without building a token list first.
 */
public interface StreamTokenizer extends Tokenizer {

  /** Prepares the text read by the tokenizer, e.g. to strip markup. */
  interface ReaderFactory {
    /**
     * Receives the raw reader and returns the one actually tokenized, which may be the same
     * reader.
     */
    Reader getReader(Reader in) throws IOException;
  }

  /** @return what prepares the text before it is tokenized */
  ReaderFactory getReaderFactory();

  /** @return the tokens of the text read as a stream, for indexing the field */
  TokenStream getIndexStream(SchemaField field, Reader reader) throws IOException;

  /** @return the tokens of the text as a stream, for indexing the field */
  TokenStream getIndexStream(SchemaField field, String text) throws IOException;
}
