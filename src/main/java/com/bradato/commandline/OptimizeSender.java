/*
 * Sends an Optimize index message through the shared sender, which handles feeder setup, waiting
 * and store cleanup.
 */
package com.bradato.commandline;

import com.bradato.sdk.ingest.Optimize;
import com.bradato.sdk.server.annotation.ConfigurationOption;

@ConfigurationOption(description="Initiate an optimize of the index")
public class OptimizeSender extends AbstractIndexMessageSender
{
    @Override
    protected Optimize createMessage()
    {
        return new Optimize();
    }
}
