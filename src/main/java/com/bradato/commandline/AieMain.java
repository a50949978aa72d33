/*
 * Launches a named class from the command line. The first argument picks the class and the rest
 * become its arguments. Classes implementing BradatoRunnable are handed to ConfigurationUtils.run.
 * Any other class must have a public static main(String[]), which is called by reflection.
 */
package com.bradato.commandline;

import com.bradato.app.Bradato;
import com.bradato.bus.Resources;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.lang.ClassUtils;

/**
 * Main entry point for all our utility classes that aren't bound to a specific application mode
 */
public class AieMain
{
  public static final String BINARY_NAME = "aie-main";

  public AieMain()
  {
    Resources.getBradatoPropertiesFilesLoaded();
    Bradato.setLogPropertyLoading(false);
  }
  
  /**
   * Returns 1 for usage or lookup errors. For "aie-main some.Tool -x 1" it loads some.Tool and
   * passes it ["-x", "1"].
   */
  public int execute(String args[]) throws Throwable
  {
    if (args.length == 0 || args[0].equals("-h"))
    {
      printUsage();
      if (args.length == 0)
        System.out.println("ERROR: No class name specified");
      return 1;
    }
    else
    {
      Class clz = null;
      Method main = null;
      try
      {
        clz = ClassUtils.getClass(args[0]);
      } catch (ClassNotFoundException e)
      {
        System.out.println("ERROR: Could not load class '" + args[0] + "'");
        e.printStackTrace();
        return 1;
      }

      if (BradatoRunnable.class.isAssignableFrom(clz))
        return ConfigurationUtils.run(clz, args[0], Arrays.copyOfRange(args, 1, args.length));
      
      try
      {
        main = clz.getMethod("main", String[].class);
      } catch (Exception e)
      {
        System.out.println("ERROR: Could not locate main() method on class '" + args[0] + "'");
        e.printStackTrace();
        return 1;
      }

      String[] mArgs = Arrays.copyOfRange(args, 1, args.length);
      try
      {
        // The cast to Object passes the whole array as the single argument to main(), instead of
        // spreading it as varargs.
        main.invoke(null, (Object) mArgs);
      } catch (InvocationTargetException e)
      {
        // Rethrows the exception that main() itself threw, not the reflective wrapper around it.
        throw e.getCause();
      }
    }
    return 0;
  }
  
  public static void main(String[] args) throws Throwable
  {
    AieMain listener = new AieMain();
    int rc = listener.execute(args);
    // Exits only on failure, so a successful run ends normally and lets any running non-daemon
    // threads finish.
    if (rc != 0)
      System.exit(rc);
  }

  private static void printUsage()
  {
    System.out.println("aie-main <className> [options]");
  }
}
