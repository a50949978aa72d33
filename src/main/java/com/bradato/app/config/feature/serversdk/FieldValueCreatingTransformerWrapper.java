/*
 * Fills target fields from source fields by delegating to a FieldValueCreatingTransformer.
 * processSingleDocument passes the document and the transformer's field mapping to
 * TransformerUtils.mapFieldValues, with this wrapper as the FieldValueMapper. In
 * createMappedValue, a failure tags the current document from the platform context, marks it
 * failed and yields null instead of propagating.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.platform.transformer.ingest.util.TransformerUtils;
import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.component.ingest.FieldValueCreatingTransformer;
import com.bradato.sdk.server.component.ingest.ProcessingFeedbackDocumentTagger;
import com.bradato.sdk.util.FieldValueMapper;

import java.util.Map;

public class FieldValueCreatingTransformerWrapper
		extends AbstractDocumentTransformerWrapper<FieldValueCreatingTransformer<?>>
		implements FieldValueMapper {

	/**
	 * Set the field mapping on the wrapped transformer.
	 *
	 * @param value the field mapping
	 */
	public void setFieldMapping(Map<String, String> value) {
		// The mapping lives on the transformer, so setStage must already have run; otherwise
		// getTransformer returns null.
		getTransformer().setFieldMapping(value);
	}
	@ConfigurationOption(hidden = true)
	public Map<String, String> getFieldMapping() {
		// Reads through to the transformer, so the wrapper holds no mapping of its own.
		return getTransformer().getFieldMapping();
	}

	/**
	 * Create the target mapped field value from the source field. Delegates
	 * down to the wrapped transformer.
	 */
	@Override
	public IngestFieldValue createMappedValue(String targetField, IngestFieldValue source) {
		try {
			return this.getTransformer().createMappedValue(targetField, source);
		} catch (BradatoException | RuntimeException e) {
			// The message is null, so the tagger records the exception's own message or its
			// fallback. The document comes from the platform context because this method receives
			// only field values.
			getProcessingFeedbackDocumentTagger().tag(getQualifiedComponentName(), ProcessingFeedbackDocumentTagger.ProcessingResultLevel.ERROR, PlatformContext.get().getCurrentDocument(), e, null);
			PlatformContext.get().getProcessingResult().fail(PlatformContext.get().getCurrentDocument(), e);
		}
		// Reached only after a caught failure, so null here means the value could not be created.
		return null;
	}

	@Override
	public void processSingleDocument(IngestDocument doc) throws BradatoException {
		TransformerUtils.mapFieldValues(doc, getFieldMapping(), this);
	}
}
