package com.bradato.sdk.server.component.reduce;

import com.bradato.sdk.server.component.Stage;

/**
 * Marks a stage that reduces (merges) the messages of its workflow; the configuration treats it
 * like the platform's own transformers.
 */
public interface ReducingTransformer extends Stage {
}
