package com.bradato.platform.transformer.ingest.routing;

import com.bradato.app.config.ComponentDescription;
import com.bradato.platform.transformer.PassThru;

/**
 * This class is deprecated.  It remains for compatibility with existing configs.
 */
@SuppressWarnings("deprecation")
@Deprecated
@ComponentDescription(groups={"DEPRECATED"}, description="Deprecated.")
public class Resequence extends PassThru {
}
