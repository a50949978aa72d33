package com.bradato.platform.util;

import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A collection of process related utilities.
 *
 */
public class ProcessUtils {
    private static final BradatoLogger log = BradatoLogger.getLogger(ProcessUtils.class);

    
    /**
     * Wait for a process to end, dealing correctly with any timeouts given.
     * @param p process to wait for
     * @param timeout timeout to wait, in milliseconds
     * @return exit code of the process
     * @throws IOException if the timeout is reached, or Process object throws an IOException
     * @throws InterruptedException if we are somehow interrupted before the timeout.
     */
    public static int waitFor(Process p, long timeout) throws IOException, InterruptedException {
        
        int ret = 0;
        
        // A negative timeout waits without limit. Zero or more arms a timer that interrupts the
        // calling thread.
        if (timeout < 0) {  
        	//a negative timeout means wait forever. The process might hang, but we can't figure out what to do with it if it does.
            ret = p.waitFor();

        } else {    
            // Each call creates its own timer thread, and the finally block cancels it whether or
            // not the wait completed.
            Timer timer = new Timer("WaitForProcessTimer");
            
            //set up the scheduler to interrupt this thread after timeout has elapsed
            timer.schedule(new InterruptScheduler(Thread.currentThread()), timeout);
            
            try {
                // The interrupt raised on timeout arrives here as InterruptedException. Any other
                // interrupt of this thread is also reported as a timeout.
                ret = p.waitFor();
            } catch (InterruptedException e) {      
                // The process is destroyed before reporting, so the timeout never leaves it
                // running.
                p.destroy();
                ret = -1;
                
                //reset the interrupted status of the thread
                Thread.interrupted();
                
                //throw an exception to tell the caller that the process reached timeout
                throw new IOException("Process reached timout and was destroyed");
                
            } finally {
                // Cancelling here stops a late timer from interrupting the caller once waitFor has
                // returned.
                timer.cancel();
                timer = null;               
            }
            
        }
        return ret;
        
    }
    
    private static class InterruptScheduler extends TimerTask {
        private Thread target = null;
                
        public InterruptScheduler(Thread target) {
            super();
            this.target = target;
        }
        
        @Override
        public void run() {
            // Interrupts the thread captured at scheduling, which is the one blocked in waitFor.
            this.target.interrupt();
        }
    }

    /**
     * Get the PID of a process started with Runtime.exec()
     * @param process process
     * @return PID, or -1 if the PID cannot be discovered.
     */
    private static int getPID(Process process) {


      // Only processes whose class is named java.lang.UNIXProcess are handled. Any other Process
      // class returns -1.
      if (process.getClass().getName().equals("java.lang.UNIXProcess")) {
          final Class<?> cl = process.getClass();
          final Field field;
          try {
              field = cl.getDeclaredField("pid");
          } catch (SecurityException e) {
              log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Exception trying to get pid field for killing process");
              return -1;
          } catch (NoSuchFieldException e) {
              log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Exception trying to get pid field for killing process");
              return -1;
          }
          
          // The pid field is private, so reflective access must be enabled before reading it.
          field.setAccessible(true);
          
          try {
              return (Integer) field.get(process);
          } catch (IllegalArgumentException e) {
              log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Exception trying to access pid field for killing process");
              return -1;
          } catch (IllegalAccessException e) {
              log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Exception trying to access pid field for killing process");
              return -1;
          }
      } else {
          return -1;
      }
      
    }


    
    /**
     * A utility method to kill a process started with Runtime.exec().  On non-windows systems, this sends SIGKILL to the process
     * when its PID can be found.  Otherwise it will simply tell Java to destroy the process.
     * @param process process to terminate
     */
    public static void kill(Process process) {

        // On Windows, or when no PID is found, this falls through to destroy().
        if (!IOUtils.getOSFamily().equals("windows")) {
            int pid = getPID(process);
            try {
                if (pid >= 0) {
                    // Waits for the kill command to finish. On success destroy() is skipped.
                    Runtime.getRuntime().exec("kill -SIGKILL " + pid).waitFor();
                    return;
                }
            } catch (InterruptedException e) {
                log.error(PlatformError.INTERRUPTED_ERROR, e, "Interrupted while starting process to kill process %d", pid);
            } catch (IOException e) {
                log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Exception trying to start process to kill process %d", pid);
            }            
        } 
        
        //if we got here we don't yet have a kill
        process.destroy();
 
    }

}
