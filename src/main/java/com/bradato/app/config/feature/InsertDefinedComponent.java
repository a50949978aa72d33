/*
 * Builds a STAGE reference to the component named in the InsertComponent model, ignoring cfg and
 * dest. It is not a singleton, so several of these features may appear in one feature list.
 */
package com.bradato.app.config.feature;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.configuration.features.core.InsertComponent;
import com.bradato.sdk.BradatoException;

public class InsertDefinedComponent extends AbstractWorkflowModifyingFeature<InsertComponent> {

	@Override
	public ConfigurationReference createComponent(InsertComponent model, Configuration cfg, Workflow dest) throws BradatoException {
		return new ConfigurationReference(model.getComponent(), StageType.STAGE);
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

}
