package com.bradato.platform.engine;

import java.io.Serializable;

/**
 * Request an Engine to open a Searcher.
 */
public class OpenSearcherRequest implements Serializable {
}
