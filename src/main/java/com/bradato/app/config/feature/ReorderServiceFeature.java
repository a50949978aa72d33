/*
 * Moves a named service within the admin workflow so it sits directly after the start-after
 * service. It fails if the moved service is absent from the configuration. When the start-after
 * service is absent, it either fails or does nothing, depending on the error-if-missing flag.
 */
package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.global.Node;
import com.bradato.configuration.features.core.ReorderService;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.ObjectUtils;

/**
 * Reorders a service in the admin workflow.  It must be configured to happen after the service whose name is configured in the start-after property.
 *
 */
public class ReorderServiceFeature implements ConfigurationModifier<ReorderService> {

	public ReorderServiceFeature() {
		super();
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public void modify(ReorderService model, Configuration cfg, Node currentNode) throws BradatoException {
		boolean foundStartAfter = true;
		
		if(cfg.getService(model.getService()) == null) {
			throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, 
					"service %s does not exist", 
					model.getService());
		}
		
		// When the start-after service is absent and the flag does not parse as true,
		// foundStartAfter stays false and the method returns without changing the workflow.
		if(cfg.getService(model.getStartAfter()) == null) {
			foundStartAfter = false;
			if(ObjectUtils.parseBoolean(model.getErrorIfMissing())) {
				throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST,
						"start-after service %s does not exist",
						model.getStartAfter());
			} 
		}
		
		if(foundStartAfter) {
			// The position is captured before removal so the service can be put back there if no
			// reference named start-after is found in the loop below.
			int originalIndex = cfg.getAdminWorkflow().getReferences().indexOf(cfg.getAdminWorkflow().get(model.getService()));
			ConfigurationReference service = cfg.getAdminWorkflow().remove(model.getService());

			for(int i = 0; i < cfg.getAdminWorkflow().getReferences().size(); ++i) {
				ConfigurationReference tmp = cfg.getAdminWorkflow().getReferences().get(i);
				if(tmp.getName().equals(model.getStartAfter())) {
					// Inserting at i+1 after the removal means a workflow of A, S, B reordered
					// with S to start after B becomes A, B, S.
					cfg.getAdminWorkflow().getReferences().add(i+1,service);
					BradatoLogger.getLogger(ReorderServiceFeature.class).debug("Inserted %s after %s at position %d in the admin workflow", 
							model.getService(), model.getStartAfter(), i+1);
					// Returning here skips the restore step below.
					return;
				}
			}
			if(service != null && originalIndex >= 0) {
				cfg.getAdminWorkflow().getReferences().add(originalIndex, service);
			}
		}
	}
}
