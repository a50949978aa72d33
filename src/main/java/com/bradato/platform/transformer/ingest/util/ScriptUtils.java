package com.bradato.platform.transformer.ingest.util;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.KernelError;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Set-up and running of JSR-223 scripts for components that run a script on each message.
 */
public final class ScriptUtils {

  /**
   * A component that runs a script: it names the engine and gives the script as text or as a
   * file, and is handed the engine and, where the engine can compile, the compiled script.
   */
  public interface ScriptedTransformer {
    String getScriptEngineName();

    String getScriptText();

    String getScriptFile();

    ScriptEngine getScriptEngine();

    void setScriptEngine(ScriptEngine engine);

    CompiledScript getCompiledScript();

    void setCompiledScript(CompiledScript compiledScript);
  }

  private ScriptUtils() {
  }

  /**
   * Finds the script engine and reads and, if the engine can, compiles the script.
   *
   * @throws BradatoException if the engine is unknown, no script is given or it does not compile
   */
  public static void initialize(ScriptedTransformer t) throws BradatoException {
    // A new manager is made on each call, and the engine name is looked up exactly as given.
    ScriptEngine engine = new ScriptEngineManager().getEngineByName(t.getScriptEngineName());
    if (engine == null) {
      throw new BradatoException(KernelError.CODE_ERROR, "No script engine named %s is available", t.getScriptEngineName());
    }
    t.setScriptEngine(engine);
    // Reset so a compiled script from an earlier call does not outlive a switch to an engine that
    // cannot compile.
    t.setCompiledScript(null);
    if (engine instanceof Compilable) {
      try {
        // Compiling reads the script now, so syntax errors surface at initialization.
        t.setCompiledScript(((Compilable) engine).compile(getScript(t)));
      } catch (ScriptException e) {
        throw new BradatoException(KernelError.CODE_ERROR, e, "Script could not be compiled: %s", e.getMessage());
      }
    } else {
      // Read and discarded, only so a missing or unreadable script fails at initialization rather
      // than on the first message.
      getScript(t);
    }
  }

  /**
   * Runs the script with the given bindings.
   *
   * @return what the script evaluated to
   */
  public static Object runScript(ScriptedTransformer t, Bindings bindings) throws ScriptException, BradatoException {
    if (t.getCompiledScript() != null) {
      return t.getCompiledScript().eval(bindings);
    }
    // Without a compiled script, the text or file is read again on every run.
    return t.getScriptEngine().eval(getScript(t), bindings);
  }

  private static String getScript(ScriptedTransformer t) throws BradatoException {
    // Non-blank text wins over a file when both are given. Blank or whitespace-only text falls
    // back to the file.
    if (t.getScriptText() != null && t.getScriptText().trim().length() > 0) {
      return t.getScriptText();
    }
    if (t.getScriptFile() == null) {
      throw new BradatoException(KernelError.CODE_ERROR, "Neither a script nor a script file is given");
    }
    try {
      // Read as UTF-8; a relative path resolves against the working directory.
      return new String(Files.readAllBytes(new File(t.getScriptFile()).toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new BradatoException(KernelError.CODE_ERROR, e, "Could not read script file %s", t.getScriptFile());
    }
  }
}
