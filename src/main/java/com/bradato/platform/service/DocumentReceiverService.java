/*
 * Deprecated component inheriting all IngestService behaviour unchanged.
 */
package com.bradato.platform.service;

import com.bradato.app.config.ComponentDescription;

@Deprecated
@ComponentDescription(description="", groups="DEPRECATED")
public class DocumentReceiverService extends IngestService {

}
