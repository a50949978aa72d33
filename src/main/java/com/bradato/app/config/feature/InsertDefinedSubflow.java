/*
 * Builds a SUBFLOW reference to the workflow named in the InsertSubflow model, ignoring cfg and
 * dest. FeatureLoader's reference checks skip SUBFLOW references, so this name is never looked up
 * as a template.
 */
package com.bradato.app.config.feature;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.configuration.features.core.InsertSubflow;
import com.bradato.sdk.BradatoException;

public class InsertDefinedSubflow extends AbstractWorkflowModifyingFeature<InsertSubflow> {

	@Override
	public ConfigurationReference createComponent(InsertSubflow model, Configuration cfg, Workflow dest) throws BradatoException {
		return new ConfigurationReference(model.getSubflow(), StageType.SUBFLOW);
	}

	@Override
	public boolean isSingleton() {
		return false;
	}


}
