package com.bradato.platform.transformer.ingest.routing;

import com.bradato.app.config.ComponentDescription;
import com.bradato.platform.transformer.PassThru;

/**
 * This class is deprecated.  It remains for compatibility with old configuration files.
 */
@ComponentDescription(groups={"DEPRECATED"},
                      description = "Deprecated. " +
                      		"Extends PassThru for compatibility with old configuration files.")
public class AggregateChildDocuments extends PassThru {

}
