/*
 * Runs a JSR-223 script once per message and passes on what the script returns. startComponent
 * must run before any message arrives: processMessage uses the engine held in scriptEngine, and
 * the only places that field and compiledScript are set are setScriptEngine and setCompiledScript,
 * which ScriptUtils.ScriptedTransformer requires. startComponent hands this object to
 * ScriptUtils.initialize. Each message gets new bindings holding msg, the message context and the
 * logger, and ScriptUtils.runScript runs the script against them.
 */
package com.bradato.platform.transformer;

import com.bradato.app.config.ComponentDescription;
import com.bradato.platform.transformer.ingest.util.ScriptUtils;
import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;
import com.bradato.sdk.server.component.MessageHandlingWorkflowStage;
import com.bradato.sdk.server.component.configuration.AieLoggerAware;
import com.bradato.sdk.server.component.lifecycle.Startable;
import com.bradato.sdk.server.util.AieLogger;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

@ComponentDescription(
                groups = "MISCELLANEOUS", 
                description = "Run a JSR-223 script on a message.")
@ConfigurationOptionInfo(groups = {
  @com.bradato.sdk.server.annotation.ConfigurationOptionInfo.Group(path = "Platform Component", propertyNames = {"scriptText", "scriptFile", "scriptEngineName"})})
public class RunScript implements MessageHandlingWorkflowStage, ScriptUtils.ScriptedTransformer, Startable, AieLoggerAware {

  private String scriptFile = null;
  private String scriptText = null;
  // Neither script source is set by default, and the engine name defaults to javascript.
  private String scriptEngineName = "javascript";
  
  private CompiledScript compiledScript;
  private ScriptEngine scriptEngine;
  // Set only by setAieLogger and bound to the script as log; it stays null if no logger is given.
  private AieLogger log;
  
  @Override
  public PlatformMessage processMessage(PlatformMessage msg) throws BradatoException
  {
    // Bindings are made fresh for each call, so whatever one call puts into them is not in the
    // next call's bindings.
    Bindings b = this.scriptEngine.createBindings();
    b.put("msg", msg);
    b.put("context", PlatformContext.get().getMessageContext());
    b.put("log", log);
    
    try {
      Object ret = ScriptUtils.runScript(this, b);
      // Only null or a PlatformMessage is accepted. A null return is passed on as null, while a
      // script that returns a string, for example, fails with CODE_ERROR naming java.lang.String.
      if (ret == null) {
        return null;
      } else if (ret instanceof PlatformMessage) {
        return (PlatformMessage)ret;
      } else {
        throw new BradatoException(
                        KernelError.CODE_ERROR, 
                        "Script returned an object of type %s for message [%s], return value must be null or a PlatformMessage", 
                        ret.getClass().getName(),
                        msg.toMessageString());
      }
    } catch (ScriptException se) {
      // Script failures are rethrown as UNHANDLED_EXCEPTION, keeping the ScriptException as the
      // cause and naming the message.
      throw new BradatoException(
                      KernelError.UNHANDLED_EXCEPTION,
                      se,
                      "Script execution on message [%s] threw unhandled exception",
                      msg.toMessageString());
    }
  }

  
  public CompiledScript getCompiledScript()
  {
    return this.compiledScript;
  }

  
  public ScriptEngine getScriptEngine()
  {
    return this.scriptEngine;
  }

  @ConfigurationOption(displayName = "Scripting Language", description = "Any JSR-223 compatible scripting language")
  public String getScriptEngineName()
  {
    return this.scriptEngineName;
  }
  
  
  @ConfigurationOption(displayName="Script Filename", description="Path to script file")
  public String getScriptFile()
  {
    return this.scriptFile;
  }
  
  
  @ConfigurationOption(
                formEntryClass = "com.bradato.gwt.model.form.client.entries.MultilineStringEntry", 
                displayName = "Script", 
                description = "Script that will be run for each message")
  public String getScriptText()
  {
    return this.scriptText;
  }


  @Override
  public void setCompiledScript(CompiledScript compiledScript)
  {
    this.compiledScript = compiledScript;
  }


  @Override
  public void setScriptEngine(ScriptEngine engine)
  {
    this.scriptEngine = engine;
  }


  public void setScriptEngineName(String engineName)
  {
    this.scriptEngineName = engineName;
  }


  public void setScriptFile(String filename)
  {
    this.scriptFile = filename;
  }


  public void setScriptText(String text)
  {
    this.scriptText = text;
  }


  @Override
  public void startComponent() throws BradatoException
  {
    ScriptUtils.initialize(this);
  }


  @Override
  public void setAieLogger(AieLogger log) {
    this.log = log;
  }

}
