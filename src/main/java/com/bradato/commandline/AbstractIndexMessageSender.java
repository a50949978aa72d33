package com.bradato.commandline;

import com.bradato.client.ContentFeeder;
import com.bradato.platform.store.ZooKeeperStoreUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.service.AieServiceInfo;

import java.io.IOException;
import java.util.List;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * base class for index message sender. should be subclassed by by commit/optimize/backup sender
 */
public abstract class AbstractIndexMessageSender extends AbstractServiceFactoryTool
{

  
    /**
     * Passed unchanged to the feeder; the option is marked required.
     */
    private String workflow = null;
    private boolean waitForCompletion = true;
    /**
     * The -1 default is passed unchanged to ContentFeeder.waitForCompletion.
     */
    private long waitForCompletionTimeout = -1;
  
    /**
     * create the {@link IndexMessage} for this class. Subclasses should call on {@link #sendMessage(ContentFeeder)} to
     * actually send the message instead of directly interacting with the feeder.
     * subclasses should send any alternations to the message 
     * @return the {@link IndexMessage} to send.
     */
    protected abstract IndexMessage createMessage();
    
    /* (non-Javadoc)
     * @see com.bradato.app.config.zookeeper.AbstractConfigServerTool#run()
     */
    @SuppressWarnings("TRY_WITH_CLOSEABLE_RESOURCE")
    @Override
    public int run() throws BradatoException
    {
        // The parent run applies ZooKeeper, project and credentials for ServiceFactory; its return
        // value is ignored.
        super.run();
        // the wait for completion reads the project's audit, which this process serves itself
        List<ServiceInstance<AieServiceInfo>> stores = ZooKeeperStoreUtils.registerStores();
        // Try-with-resources closes the feeder before the finally block runs, so the stores stay
        // registered for the whole send, wait and close.
        try (ContentFeeder feeder = new ContentFeeder()){
            feeder.setIngestWorkflowName(workflow);
            sendMessage(feeder); 
            // When disabled, the tool returns as soon as the message is sent, without knowing
            // whether it was processed.
            if (waitForCompletion)
                feeder.waitForCompletion(waitForCompletionTimeout);
        } catch (IOException e) {
          // Only close failures are wrapped here; a BradatoException from sending or waiting
          // passes through unchanged, and the stores are still unregistered.
          throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "Exception while closing ContentFeeder");
        } finally {
            ZooKeeperStoreUtils.unregisterStores(stores);
        }
        // Returns 0 whether or not it waited.
        return 0;
    }
    
    /**
     * called to send the message. subclasses should override if they need to send multiple messages. Base method
     * should do nothing other then send the message.
     * @param f feeder to send through
     * @throws BradatoException on error
     */
    protected void sendMessage(ContentFeeder f) throws BradatoException
    {
        // Overrides that send extra messages should still call this for the message built by
        // createMessage.
        f.sendIndexMessage(createMessage());
    }

    /**
     * @return the workflow
     */
    @ConfigurationOption(shortOpt="W", longOpt="workflow", description="Workflow to send message through", required=true)
    public String getWorkflow() {
        return workflow;
    }

    /**
     * @param workflow the workflow to set
     */
    public void setWorkflow(String workflow) {
        this.workflow = workflow;
    }

    /**
     * @return whether to wait for completion. defaults to true
     */
    @ConfigurationOption(longOpt="wait-for-completion", description="Wait for message to be completely processed before returning")
    public boolean isWaitForCompletion() {
        return waitForCompletion;
    }

    /**
     * @param waitForCompletion set whether to wait for completion
     */
    public void setWaitForCompletion(boolean waitForCompletion) {
        this.waitForCompletion = waitForCompletion;
    }

    /**
     * @return timeout for waiting for completion in milliseconds. Defaults to -1
     */
    @ConfigurationOption(longOpt="wait-for-completion-timeout", description="Number of milliseconds to wait for completion")
    public long getWaitForCompletionTimeout() {
        return waitForCompletionTimeout;
    }

    /**
     * @param waitForCompletionTimeout set timeout for waiting for completion in milliseconds
     */
    public void setWaitForCompletionTimeout(long waitForCompletionTimeout) {
        this.waitForCompletionTimeout = waitForCompletionTimeout;
    }
}
