package com.bradato.platform.transformer;

/**
 * Marks components that transform the messages passing through a workflow, as opposed to services
 * that only answer requests.
 */
public interface Transformer {
}
