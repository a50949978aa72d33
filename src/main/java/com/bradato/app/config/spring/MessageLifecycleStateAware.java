package com.bradato.app.config.spring;

import com.bradato.util.MessageLifecycleState;

/**
 * Applied to beans that have a need to be notified of the {@link MessageLifecycleState}.
 * Can be applied to any entity in Spring, or any Bradato-managed bean, etc...
 */
public interface MessageLifecycleStateAware {

	/**
	 * Updates the bean with a new MessageLifecycleState object.
	 *
	 * @param lifecycle
	 */
	void updateMessagingLifecycleState(MessageLifecycleState lifecycle);
}
