/*
 * Sends a Commit index message. The base sender handles the feeder, the workflow choice and
 * optional waiting.
 */
package com.bradato.commandline;

import com.bradato.sdk.ingest.Commit;
import com.bradato.sdk.server.annotation.ConfigurationOption;

@ConfigurationOption(description="Initiate a commit of the index")
public class CommitSender extends AbstractIndexMessageSender
{
    @Override
    protected Commit createMessage()
    {
        return new Commit();
    }
}
