/*
 * Checks every non-subflow stage in each workflow. The stage's template must name an implementing
 * class that ReflectionUtils.forName accepts for at least one class allowed for that stage type;
 * otherwise an INVALID_CLASS error lists the allowed classes. Document and query transformer
 * stages each accept two candidate classes, and response transformer stages accept one.
 */
package com.bradato.app.config.feature;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.platform.transformer.ingest.DocumentTransformer;
import com.bradato.platform.transformer.query.QueryTransformer;
import com.bradato.platform.transformer.response.ResponseTransformer;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.server.component.ingest.BaseDocumentTransformer;

/**
 * Ensures that the components referenced in workflows implement a class matching their stage type
 * (document, query or response transformer).
 *
 */
public class ValidateComponentImplementationTypes implements ConfigurationValidator {

	public ValidateComponentImplementationTypes() {
		super();
	}

	@Override
	public void validate(Configuration cfg) throws BradatoException {
		for(Workflow wf : cfg.getWorkflows()) {
			for(ConfigurationReference ref : wf.getReferences()) {
				// Subflow references name workflows rather than components, so there is no
				// template to check.
				if(ref.getType() == StageType.SUBFLOW) { 
					continue;
				}
				
				Component template = cfg.getTemplate(ref.getName());
				switch(ref.getType()) {
					case DOCUMENT_TRANSFORMER: 
						checkTypes(template, DocumentTransformer.class, BaseDocumentTransformer.class);
						break;
					case QUERY_TRANSFORMER: 
						checkTypes(template, QueryTransformer.class, com.bradato.sdk.server.component.query.QueryTransformer.class);
						break;
					case RESPONSE_TRANSFORMER:
						checkTypes(template, ResponseTransformer.class);
						break;
					default:
						// any other stage type ends the validation
						return;
				}
			}
		}
		
	}

	private void checkTypes(Component template, Class<?> ... possibleClasses) throws BradatoException {
		// Candidates are tried in order, and the first one for which forName does not throw ends
		// the check. A BradatoException from forName just moves on to the next candidate.
		for(Class<?> c : possibleClasses) {
			try {
				ReflectionUtils.forName(template.getImplementingClassName(), c);
				return;
			} catch(BradatoException ae) {
				// not this type; try the next candidate
			}			
		}
		// For two candidates A and B the message lists [A,B]; the trailing comma is removed before
		// the closing bracket.
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for(Class<?> c : possibleClasses) {
			sb.append(c.getName()).append(",");
		}
		if(sb.length() > 0) {
			sb.deleteCharAt(sb.length()-1);
		}
		sb.append("]");		
		throw new BradatoException(ConfigurationError.INVALID_CLASS, "Component %s with class %s is not one of %s", 
				template.getName(), template.getImplementingClassName(), sb);
	}

}
