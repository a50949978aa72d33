package com.bradato.commandline;

import com.bradato.client.ContentFeeder;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.Backup;
import com.bradato.sdk.ingest.Commit;
import com.bradato.sdk.server.annotation.ConfigurationOption;

@ConfigurationOption(description="Initiate a backup of the index")
public class BackupSender extends AbstractIndexMessageSender
{
    private boolean commit = true;

    /**
     * @return whether to perform a commit before the backup. 
     */
    @ConfigurationOption(description="Whether a commit should be performed prior to backup")
    public boolean isCommit()
    {
        return commit;
    }

    /**
     * Set whether to perform a commit before the backup. Defaults to true
     * @param value value
     */
    public void setCommit(boolean value)
    {
        this.commit = value;
    }

    @Override
    protected Backup createMessage()
    {
        return new Backup();
    }
    
    @Override
    protected void sendMessage(ContentFeeder f) throws BradatoException
    {
        // The commit is always waited on before the backup is sent, whatever the
        // wait-for-completion option says.
        if (commit)
        {
            f.sendIndexMessage(new Commit());
            f.waitForCompletion();
        }
        // The backup itself follows the normal wait-for-completion setting.
        super.sendMessage(f);
    }
}
