package com.bradato.platform.engine;

import java.io.Serializable;

/**
 * Request the current IndexStatus from the Engine.
 */
public class IndexStatusRequest implements Serializable {
}
