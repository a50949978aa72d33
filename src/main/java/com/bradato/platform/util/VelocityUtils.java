package com.bradato.platform.util;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Rendering of Velocity templates loaded from the class path.
 */
public final class VelocityUtils {

  /**
   * One engine is shared by all renders. It is made on first use, and the synchronized getEngine
   * guards its creation.
   */
  private static VelocityEngine engine = null;

  private VelocityUtils() {
  }

  /**
   * @return the engine settings shared by every Velocity engine of the platform: templates from
   *         the class path, UTF-8 in and out, cached, and logging through log4j
   */
  public static Properties getStandardProperties() {
    Properties props = new Properties();
    props.setProperty("resource.loader", "class");
    props.setProperty("class.resource.loader.class",
        "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
    props.setProperty("class.resource.loader.cache", "true");
    props.setProperty("input.encoding", "UTF-8");
    props.setProperty("output.encoding", "UTF-8");
    props.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
    props.setProperty("runtime.log.logsystem.log4j.logger", "org.apache.velocity");
    return props;
  }

  private static synchronized VelocityEngine getEngine() throws BradatoException {
    if (engine == null) {
      VelocityEngine ve = new VelocityEngine();
      try {
        // The engine is stored only after init succeeds. A failed init leaves the field null, so
        // the next call tries again instead of using a half-set-up engine.
        ve.init(getStandardProperties());
      } catch (Exception e) {
        throw new BradatoException(PlatformError.CONFIGURATION_ERROR, e, "Could not initialize Velocity");
      }
      engine = ve;
    }
    return engine;
  }

  /**
   * Renders a template found on the class path.
   *
   * @param template the template's class path name, e.g. {@code com/bradato/x/Page.vm}
   * @param context the values the template sees
   * @param out where the output goes
   */
  public static void render(String template, Map<String, Object> context, Writer out) throws BradatoException {
    VelocityEngine ve = getEngine();
    try {
      // The template is read as UTF-8, matching input.encoding above.
      ve.mergeTemplate(template, "UTF-8", new VelocityContext(context), out);
      // The output is flushed so it reaches the caller's writer. The writer is not closed, since
      // the caller owns it.
      out.flush();
    } catch (IOException e) {
      // IOException must be caught before Exception, which would otherwise take it. Every other
      // failure, including a missing template, is reported as FILE_NOT_FOUND.
      throw new BradatoException(PlatformError.FAILED_WRITE, e, "Could not write the output of template %s", template);
    } catch (Exception e) {
      throw new BradatoException(PlatformError.FILE_NOT_FOUND, e, "Could not render template %s", template);
    }
  }

  /**
   * Renders a template that sits in the package of the calling class.
   *
   * @param name the template's file name within the caller's package
   * @return the rendered text
   */
  public static String renderLocal(String name, Map<String, Object> context) throws BradatoException {
    // Frame 1 is the method that called renderLocal. A call made through another helper resolves
    // to that helper's package instead.
    StackTraceElement caller = new Throwable().getStackTrace()[1];
    String cls = caller.getClassName();
    int dot = cls.lastIndexOf('.');
    // For caller com.bradato.x.Page and name a.vm the path is com/bradato/x/a.vm. A class in the
    // default package uses the name as it is.
    String path = dot < 0 ? name : cls.substring(0, dot).replace('.', '/') + "/" + name;
    StringWriter out = new StringWriter();
    render(path, context, out);
    return out.toString();
  }
}
