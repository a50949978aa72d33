/*
 * Exception raised when a dynamic configuration change fails, always tagged with the
 * DYNAMIC_CHANGE_FAILED platform error. It records the command that failed. Through the second
 * constructor, it also records a separate exception raised while rolling back, so callers can
 * report both the original failure and the rollback failure. Equality and hash code extend the
 * superclass versions with these two fields.
 */
package com.bradato.platform.dynamic;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

public class DynamicModificationException extends BradatoException {
    
    private static final long serialVersionUID = 1L;
    
    private final ConfigurationCommand cmd;
    /**
     * Null when built with the single-cause constructor; set only when a rollback also failed.
     */
    private final BradatoException rollbackException;
    
    public DynamicModificationException(Exception cause, String msg, ConfigurationCommand cmd) {
        super(PlatformError.DYNAMIC_CHANGE_FAILED, cause, msg);
        rollbackException = null;
        this.cmd = cmd;
    }
    /**
     * The original cause goes to the superclass as the exception cause; the rollback failure is
     * kept only in this field, reachable through getRollbackException.
     */
    public DynamicModificationException(Exception originalCause, BradatoException rollbackException, String msg, ConfigurationCommand cmd) {
        super(PlatformError.DYNAMIC_CHANGE_FAILED, originalCause, msg);
        this.rollbackException = rollbackException;
        this.cmd = cmd;
    }
    
    public ConfigurationCommand getCommand() {
        return cmd;
    }
    
    public BradatoException getRollbackException() {
        return rollbackException;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((cmd == null) ? 0 : cmd.hashCode());
        result = prime * result + ((rollbackException == null) ? 0 : rollbackException.hashCode());
        return result;
    }
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Only the same concrete class can be equal, so a subclass instance never equals this
        // class even with matching fields.
        if (getClass() != obj.getClass())
            return false;
        DynamicModificationException other = (DynamicModificationException) obj;
        if (cmd == null) {
            if (other.cmd != null)
                return false;
        } else if (!cmd.equals(other.cmd))
            return false;
        if (rollbackException == null) {
            if (other.rollbackException != null)
                return false;
        } else if (!rollbackException.equals(other.rollbackException))
            return false;
        return true;
    }

}
