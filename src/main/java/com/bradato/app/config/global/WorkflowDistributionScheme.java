package com.bradato.app.config.global;

import com.bradato.app.config.Workflow;
import com.bradato.sdk.BradatoException;

/**
 * How messages are spread over the nodes of a workflow placed on another node set, and how they
 * come back. Schemes are Spring beans named by {@link WorkflowLocation#getSchemeName()}.
 */
public interface WorkflowDistributionScheme {

    /** Creates the distributor that sends messages to the nodes of the location. */
    Distributor createDistributor(WorkflowLocation wfloc) throws BradatoException;

    /** Creates the joiner that receives the messages coming back from the location. */
    Joiner createJoiner(WorkflowLocation wfloc) throws BradatoException;

    /** @return the input address of the distributor of the given workflow */
    String getDistributorReceiveUri(Workflow wf, String distributorName, Node curnode);

    /** @return the input address of the joiner of the given workflow */
    String getJoinerReceiveUri(Workflow wf, String joinerName, Node curnode);

    /** @return the address messages are sent to so that they reach the joiner */
    String getJoinerSendUri(Workflow wf, String joinerName, Node curnode);
}
