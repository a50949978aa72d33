/*
 * Reads a text thread dump, splits it into one Trace per thread, and classifies each trace by type
 * (mostly from the thread name) and state (from its frames). It also derives the component the
 * thread serves and groups traces by that component. run drives the whole path: it opens the
 * output, loads the optional component name map, parses every trace, builds the component index,
 * prints the optional analysis and summaries, then prints the traces that pass isFilterTrace,
 * sorted by component. The lists and map held in fields are shared by every report method.
 * buildComponentTraceMap must run before any method that asks about components.
 * populateFromCurrentStacks fills the same trace list from the live JVM instead of a file.
 */
package com.bradato.platform.util;

import com.bradato.bus.Resources;
import com.bradato.commandline.BradatoRunnable;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.MessageUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A command line tool (and API) for analyzing and summarizing stack traces produced by an AIE system.  The sets of
 * filtered traces can be customized by interacting with the configuration properties of this class.
 * 
 */
@ConfigurationOption(description = "Used for filtering stack traces of an AIE system to make it easier to find interesting traces")
public class FilterStackTraces implements BradatoRunnable {
  /**
   * Printed before and after each report section so the sections stand apart in the output.
   */
  private static final String SECTION_BREAK =
      "*******************************************************************************************";
  
  /**
   * Input location; run turns it into a URI and then a URL, so anything IOUtils.toUri accepts can
   * be read.
   */
  private String in;
  /**
   * Replaced by run when outFile is set; otherwise output goes to System.out or to whatever setOut
   * supplied.
   */
  private PrintStream out = System.out;
  /**
   * When non-null, run writes to this file as UTF-8 with autoflush and closes it at the end.
   */
  private String outFile = null;
  private boolean printComponentSummary = true;
  private boolean printAnalysis = true;
  private boolean printStateSummary = true;
  
  /**
   * Every parsed trace, kept in input order until run sorts it by component.
   */
  private final ArrayList<Trace> traces = new ArrayList<FilterStackTraces.Trace>();
  /**
   * Component name to its traces, filled only by buildComponentTraceMap; traces with a null
   * component are not in it.
   */
  private final HashMap<String, ArrayList<Trace>> componentTraces = new HashMap<String, ArrayList<Trace>>();
  /**
   * Holds each key of componentTraces once, sorted by buildComponentTraceMap, and drives the
   * per-component loops.
   */
  private final ArrayList<String> componentNames = new ArrayList<String>();
  
  /**
   * Resource name resolved through Resources.getConfigResourceAsStream, not as a plain file path.
   */
  private String componentNameMapFile = null;

  /**
   * Maps a raw component name to the name used in reports; run always adds the doc entry after
   * loading the file, so the file cannot override it.
   */
  private final Properties componentNameProps = new Properties();

  private static final BradatoLogger log = BradatoLogger.getLogger(FilterStackTraces.class);
  
  /**
   * Performs the whole tool run and returns 0 on success. The order matters: names are remapped
   * while parsing, the component index is built from the remapped names, and the reports read that
   * index.
   */
  @Override
  public int run() throws BradatoException {
    
    try {
      if (outFile != null) {
        // The true argument turns on autoflush, so lines reach the file as they are printed.
        out = new PrintStream(new FileOutputStream(outFile), true, "UTF-8");
      }
   
      if (componentNameMapFile != null) {
        // A missing resource gives null and only a warning line in the output; the run then goes
        // on without a mapping file.
        InputStream mapStream = Resources.getConfigResourceAsStream(componentNameMapFile);
        if (mapStream != null) {
          componentNameProps.load(mapStream);
        } else {
          out.printf("WARNING: component name mapping file %s not found%n", componentNameMapFile);
        }
      }
      //Always map doc to documentReceiver.
      componentNameProps.put("doc", "documentReceiver");
      
      // The input is decoded as UTF-8 whatever the platform default is.
      BufferedReader reader =
          new BufferedReader(new InputStreamReader(IOUtils.toUri(getIn()).toURL().openStream(), "UTF-8"));
      
      Trace trace = null;
      // getNext returns null at end of input and NULL_TRACE for a dump banner. The banner sentinel
      // is dropped by identity comparison, so it never reaches the lists.
      while ((trace = Trace.getNext(reader)) != null) {
        if (trace != NULL_TRACE) {
          // Only an exact key match is remapped; traces whose component is still null are left
          // alone.
          if (trace.component != null && componentNameProps.containsKey(trace.component)) {
              trace.component = componentNameProps.getProperty(trace.component);
          }
          traces.add(trace);
        }
      }
      
      // Must come after remapping so traces are grouped under the mapped names, and before the
      // reports, which read componentTraces.
      buildComponentTraceMap();
      
      if(printAnalysis) {
        analysis();
      }
      
      if (printStateSummary) {
        summaryByState();
      }

      if (printComponentSummary) {
        summaryByComponent();
      }
      
      out.println(SECTION_BREAK);
      out.println("* Stack Traces:");
      // A thread name regex overrides every other filter in isFilterTrace, so the flag list is
      // only printed when no regex is set.
      if (threadNameFilter != null) {
       out.printf("*  Showing threads which match regex: %s%n", threadNameFilter);
      } else {
        if (filterAvm) {
          out.println("*  Filtering AVM threads");
        }
        if (filterParked) {
          out.println("*  Filtering parked (waiting) threads");
        }
        if (filterTimer) {
          out.println("*  Filtering timer threads");
        }
        if (filterMisc) {
          out.println("*  Filtering miscellaneous threads");
        }
        if (filterBlockedOnSend) {
          out.println("*  Filtering threads blocked on send");
        }
        if (filterWaitingForComponent) {
          out.println("*  Filtering threads waiting for a component instance");
        }
        if (filterIdleHttp) {
          out.println("*  Filtering idle http receiver threads");
        }
        if (filterWaitingComponentManager) {
          out.println("*  Filtering threads waiting for a component manager");
        }
        if (filterStreamingQueries) {
          out.println("*  Filtering threads associated with streaming queries");
        }
      }
      
      // Collections.sort is stable, so traces with the same component keep their input order.
      Collections.sort(traces, new Comparator<Trace>() {
        @Override
        public int compare(Trace o1, Trace o2) {
          return ObjectUtils.compareTo(o1.component, o2.component);
        }
      });

      for (Trace t : traces) {
        // isFilterTrace returns true for traces that should be shown, so false means skip.
        if (!isFilterTrace(t)) {
          continue;
        }

        out.println("-------------------------------------------------------------------------------------------");
        out.printf("state[%s] type[%s] ", t.state, t.type);
        if (t.component != null) {
          out.printf("component[%s] ", t.component);
        }
        out.printf("name[%s]", t.name);
        out.println("");

        if (t.traces == null) {
          continue;
        }
        // Each frame is indented two spaces under its header line.
        for (String line : t.traces) {
          out.print("  ");
          out.println(line);
        }
      }
      // Only a stream this method opened is closed; System.out or a stream passed to setOut stays
      // open.
      if (outFile != null) {
        out.close();
      }
      
      return 0;
    } catch (IOException fnfe) {
      throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, fnfe, "IO problem with input or output file");
    }
  }
  
  /**
   * Constructs a map from component names to all stack traces assigned to that component.  Also constructs a sorted
   * list of component names.
   */
  public void buildComponentTraceMap() {
    // Neither the map nor the name list is cleared here, so each call adds every trace again.
    for (Trace t : traces) {
      if (t.component == null) {
        continue;
      }
      
      ArrayList<Trace> ctraces = componentTraces.get(t.component);
      // The first trace seen for a component creates its list and registers the name, so
      // componentNames holds each name once.
      if (ctraces == null) {
        ctraces = new ArrayList<FilterStackTraces.Trace>();
        componentNames.add(t.component);
        componentTraces.put(t.component, ctraces);
      }
      
      ctraces.add(t);
    }
    
    // Natural String order is case sensitive, so names starting with an upper-case letter sort
    // before lower-case ones.
    Collections.sort(componentNames);
  }
  
  /**
   * Filter flags read by isFilterTrace and listed in run's header; filterParked also hides idle
   * components in summaryByComponent. Only filterWaitingForComponent and filterStreamingQueries
   * start out false.
   */
  private boolean filterAvm = true;
  private boolean filterTimer = true;
  private boolean filterParked = true;
  private boolean filterMisc = true;
  private boolean filterBlockedOnSend = true;
  private boolean filterWaitingForComponent = false;
  private boolean filterIdleHttp = true;
  private boolean filterWaitingComponentManager = true;
  private boolean filterStreamingQueries = false;
  private boolean filterZookeeper = true;
  
  /**
   * Print any "interesting" analysis observations about the state of the system.
   */
  private void analysis() {
    out.println(SECTION_BREAK);
    out.println("* Stack Analysis");
    out.println("*");
    
    // Counted over all components together, leaving out scanner threads and traces with no
    // component.
    int remoteCount = 0;
    ArrayList<String> missingMgrs = new ArrayList<String>();
    
    // Look for components that have waiting messages but no active component manager
    for (String nm : componentNames) {
      boolean foundMgr = false;
      boolean foundWaiting = false;
      
      // get never returns null here because every name in componentNames was put into the map with
      // a list.
      for (Trace t : componentTraces.get(nm)) {
        if (t.getType() == TraceType.Scanner) {
          continue; // scanner threads are not considered
        }
        if (t.getType() == TraceType.ComponentManager) {
          foundMgr = true;
        }
        if (t.state == TraceState.WaitingForComponent) {
          foundWaiting = true;
        }
        if (t.state == TraceState.BlockedOnRemoteSend) {
          ++remoteCount;
        }
      }
      
      // Flags a component that has a non-scanner thread waiting for a component instance but no
      // ComponentManager thread. For example, two WaitingForComponent threads and no manager put
      // the name on the missing list.
      if (!foundMgr && foundWaiting) {
        missingMgrs.add(nm);
      }
    }

    if (missingMgrs.size() > 0) {
      out.printf("* WORRISOME, component managers are missing when messages waiting, system could be wedged%n"
          + "*   missing: %s%n", 
          StringUtils.join(missingMgrs.iterator(), ", "));
      out.println("*");
    }
    
    // Only Busy threads make a component non-idle, so threads blocked on a remote send still leave
    // it idle. For example, 3 components with no Busy thread and 2 remote-blocked threads print
    // "all 3 components are idle and 2 threads".
    if (componentNames.size() == getIdleComponentCount() && remoteCount > 0) {
      out.printf("* WAITING ON OTHER AIE, all %d components are idle and %d threads are blocked waiting for " +
          "remote transport to respond%n",
          componentNames.size(), remoteCount);
      out.println("*");
    }
    
    out.println(SECTION_BREAK);
    out.println();
  }
  
  /**
   * Populates the internal trace list from the stacks of the threads of the current JVM
   */
  public void populateFromCurrentStacks() {
    // Replaces any earlier traces. The component index is not rebuilt here and the component name
    // map is not applied, so callers must run buildComponentTraceMap before any per-component
    // query.
    traces.clear();
    for (Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      Trace t = new Trace();
      // Live stacks have no state line, so the trace holds only frames. Each frame is
      // StackTraceElement.toString, which includes the source file and line when the JVM knows
      // them.
      t.name = entry.getKey().getName();
      for (StackTraceElement el : entry.getValue()) {
        t.traces.add(el.toString());
      }
      // determineType must run first: determineTraceState reads the type for its final adjustments
      // and may reset it to Misc.
      t.determineType();
      t.determineTraceState();
      traces.add(t);
    }
    
    //Sort by biggest stack first
    Collections.sort(traces, new Comparator<Trace>() {
      @Override
      public int compare(Trace o1, Trace o2) {
        // Negating Integer.compare, which returns only -1, 0 or 1, gives descending frame counts
        // without overflow.
        return -Integer.compare(o1.traces.size(), o2.traces.size());
      }
    });
  }
  
  /**
   * Returns the internal list itself, so changes made by a caller show up in later reports.
   */
  public List<Trace> getTraces() {
    return traces;
  }
  
  /**
   * Print a summary of threads by state and type.
   */
  private void summaryByState() {
    out.println(SECTION_BREAK);
    out.println("* Summary by State");
    out.println("*");
    
    // LinkedHashMap keeps first-seen order, so states and the types under them print in the order
    // they first occur in the traces rather than enum order.
    LinkedHashMap<TraceState, LinkedHashMap<TraceType, Long>> stateMap = 
        new LinkedHashMap<FilterStackTraces.TraceState, LinkedHashMap<TraceType,Long>>();
    
    // Counts every trace, including those with no component and those isFilterTrace would hide.
    for (Trace t : traces) {
      LinkedHashMap<TraceType, Long> typeCnt = stateMap.get(t.state);
      if (typeCnt == null) {
        typeCnt = new LinkedHashMap<FilterStackTraces.TraceType, Long>();
        stateMap.put(t.state, typeCnt);
      }
      
      Long cnt = typeCnt.get(t.type);
      if (cnt == null) {
        cnt = 0l;
      }
      
      ++cnt;
      typeCnt.put(t.type, cnt);
    }
    
    for (Entry<TraceState, LinkedHashMap<TraceType, Long>> entry : stateMap.entrySet()) {
      // The state total is the sum of its per-type counts, e.g. AvmReceiver 2 and Timer 1 give 3.
      long cnt = 0l;
      for (Long l : entry.getValue().values()) {
        cnt += l;
      }
      // The state name is right-aligned in 20 columns and the total in 3, followed by each type
      // with its count on the same line.
      out.printf("* %20s(%3d): ", entry.getKey(), cnt);
      for (Entry<TraceType, Long> subEntry : entry.getValue().entrySet()) {
        out.printf("%s(%d) ", subEntry.getKey(), subEntry.getValue());
      }
        out.println();
    }
    
    out.println("*");
    out.println(SECTION_BREAK);
    out.println();
  }
  
  /**
   * @param nm component name
   * @return true if all the threads for this component are idle
   */
  public boolean isComponentIdle(String nm) {
    // nm must be a name from componentNames; for an unknown name get returns null and the for-each
    // throws NullPointerException. Any state other than Busy counts as idle, including waiting and
    // blocked states.
    for (Trace t : componentTraces.get(nm)) {
      if (t.state == TraceState.Busy) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * @return the number of components which are completely idle
   */
  public int getIdleComponentCount() {
    // Calls isComponentIdle once for each name in componentNames, so it counts only components
    // that appear in the index.
    int idleCnt = 0;
    
    for (String nm : componentNames) {
      if (isComponentIdle(nm)) {
        ++idleCnt;
      }
    }
    
    return idleCnt;
  }
  
  /**
   * @return a sorted list of all components that have threads assigned to them.  Note this includes components
   * that may be idle.
   */
  public List<String> getComponentNames() {
    // Returns the live list; it is sorted only once buildComponentTraceMap has run.
    return componentNames;
  }
  
  /**
   * @param name component name
   * @return a list of all trace objects assigned to the specified name
   */
  public List<Trace> getComponentTraces(String name) {
    // Returns null for a name that has no traces, and the live list otherwise.
    return componentTraces.get(name);
  }
  
  /**
   * Print a summary of threads by component.
   */
  private void summaryByComponent() {
    out.println(SECTION_BREAK);
    // The count in the header covers every component, including idle ones that may be left out
    // below.
    out.printf("* Summary by Component(%d) (idle not shown)%n", componentNames.size());
    out.println("*");
    
    for (String nm : componentNames) {
      // Idle components are hidden only when filterParked is set; with it off every component is
      // listed.
      if (filterParked && isComponentIdle(nm)) {
        continue;
      }
      
      out.printf("* %s (%d)%n", nm, componentTraces.get(nm).size());
      for (Trace t : componentTraces.get(nm)) {
        out.printf("*    %s, %s%n", t.type, t.state);
      }
      out.println("*");
    }
    
    // Counts idle components whether or not they were printed above.
    out.printf("* There were %d idle components%n", getIdleComponentCount());
    out.println("*");
    out.println(SECTION_BREAK);
    out.println();
  }
  
  /**
   * When set, a trace is shown only if its whole thread name matches this regex, and no other
   * filter applies.
   */
  private String threadNameFilter = null;
  
  public String getValidateMessage(){
    //Just do an on-the-fly compile to be sure its valid. If not return why it failed.
    try{
      // An empty string means there is no error, whether no filter is set or the pattern compiled.
      if(null == threadNameFilter){
        return "";
      }
      Pattern.compile(threadNameFilter);
      return "";
    } catch(PatternSyntaxException e){
      return "Regex error: " + e.getMessage();
    }
  }
  
  /**
   * @param t trace to check for filtering
   * @return true if the specified trace passes the current filtering and should be shown
   */
  public boolean isFilterTrace(Trace t) {
    if (threadNameFilter != null) {
      try{
        // String.matches must match the whole name, so the filter Timer does not match Timer-0 but
        // Timer.* does. The pattern is compiled again on each call.
        return t.name.matches(threadNameFilter);
      }catch(PatternSyntaxException e){
        //An invalid filter matches nothing.
        return false;
      }
    }
    
    // Message receiver threads are hidden only while in SystemWait; busy or blocked receivers
    // still show.
    if (filterAvm && (t.getType() == TraceType.AvmReceiver || t.getType() == TraceType.JmsReceiver)
        && t.getState() == TraceState.SystemWait) {
      return false;
    }
    
    if (filterTimer && t.type == TraceType.Timer) {
      return false;
    }

    if (filterMisc && t.type == TraceType.Misc) {
      return false;
    }
    
    if (filterWaitingForComponent && t.state == TraceState.WaitingForComponent) {
      return false;
    }
    
    if (filterIdleHttp && t.type == TraceType.IdleJettyHttpListener) {
      return false;
    }
    
    if (filterWaitingComponentManager && t.type == TraceType.ComponentManager) {
      return false;
    }
    
    if (filterStreamingQueries && t.getType() == TraceType.StreamServer){
      return false;
    }
    
    if (filterZookeeper && t.getType() == TraceType.Zookeeper){
      return false;
    }
    
    // A trace with no frames has nothing to show and is always hidden once the regex branch is
    // passed.
    if (t.traces.size() == 0) {
      return false;
    }
    
    // The first frame is the innermost call, so this hides the thread that took the dump itself.
    String l = t.traces.get(0);
    if (l.contains("Thread.dumpThreads")) {
      return false;
    }
    
    if (filterBlockedOnSend && t.state == TraceState.BlockedOnSend) {
      return false;
    }
    
    // Unknown-type threads are kept even when idle, sleeping or blocked on a read, so unclassified
    // threads stay visible.
    if (filterParked && (t.state == TraceState.Idle || t.state == TraceState.Sleeping || t.state == TraceState.BlockOnRead) 
        && t.type != TraceType.Unknown) {
      return false;
    }
    
    // Reached only when no enabled filter excluded the trace.
    return true;
  }
  
  /**
   * This enumeration represents a partial classification of threads.  In a busy running system there are lots of threads
   * that are essentially uninteresting; this enum can be used to filter the threads and leave only the interesting
   * ones for review.  The "identifying" nature of thread names is important for determining this.
   */
  public enum TraceType {
    Unknown,
    AvmReceiver,
    HttpReceiver,
    StreamServer,
    Timer,
    Misc,
    IdleJettyHttpListener,
    /**
     * Assigned when a frame contains SedaComponent.run; analysis uses it to decide whether a
     * component still has a manager.
     */
    ComponentManager,
    DocumentTransformerWorker,
    Log4j,
    NonDocTransformerWorker,
    /**
     * Assigned from a ScannerRunner.run frame; analysis skips these threads.
     */
    Scanner,
    ClientManager,
    EngineDispatcher,
    JmsReceiver, 
    ReplicatePollingThread, 
    Zookeeper, 
    CommitServiceThread,
    UncategorizedThreadPool,
  }
  
  /**
   * Thread states derived from frames by determineTraceState; only Busy counts against a component
   * being idle.
   */
  public enum TraceState {
    /**
     * Default for every trace, kept when no frame rule matches.
     */
    Busy,
    /**
     * Set for parked threads that no other frame rule classified, and for Jetty listeners reading
     * a socket.
     */
    Idle,
    WaitingForComponent,
    Sleeping,
    BlockedOnSend,
    /**
     * Chosen over BlockedOnSend when a socket read frame appears before the send retry frame in
     * the frame list.
     */
    BlockedOnRemoteSend,
    SystemWait,
    BlockOnRead,
  }
  
  /**
   * Sentinel that getNext returns when it meets a dump banner; run drops it by identity, so its
   * fields are never used.
   */
  private static final Trace NULL_TRACE = new Trace();
  
  /**
   * A class representing a complete stack trace for a single thread, along with its classification.
   */
  public static class Trace {
    /**
     * The thread name taken from the header line; quotes, the Thread[ prefix and trailing text are
     * removed by getNext.
     */
    private String name = null;
    private TraceType type = TraceType.Unknown;
    private TraceState state = TraceState.Busy;
    
    public TraceState getState() {
      return state;
    }
    
    public void setState(TraceState state) {
      this.state = state;
    }

    /**
     * Derived by parseAndSetComponentName and may stay null; run can later replace it through the
     * name map.
     */
    private String component = null;
    /**
     * Each non-empty line after the header, kept as read, except one state line that comes before
     * the first frame.
     */
    private final ArrayList<String> traces = new ArrayList<String>();
    
    public String getName() {
      return name;
    }
    
    /**
     * Returns the live frame list rather than a copy.
     */
    public List<String> getElements() {
      return traces;
    }
    
    /**
     * Reads the next trace from the supplied stream
     * @param reader reader
     * @return trace or, if there are no more traces, null
     * @throws IOException if there is a problem
     */
    public static Trace getNext(BufferedReader reader) throws IOException {
      // Reads header candidates until it finds a usable thread name, then reads body lines up to a
      // blank line, and classifies the trace only after all its frames are read.
      Trace t = new Trace();
      boolean header = false;
      
      // Empty names and the literal Stack Traces line are skipped, so the loop keeps reading until
      // a real header or end of input.
      while (StringUtils.isEmpty(t.name) || "Stack Traces".equals(t.name)) {
        t.name = reader.readLine();
        if (t.name == null) {
          return null;
        }
        
        // Quoted lines without a tid=0x marker are discarded, so only quoted headers carrying it
        // are taken as threads.
        if (t.name.startsWith("\"") && !t.name.contains("tid=0x")) {
          t.name = "";
        }
        
        // header records whether the name came from a quoted or Thread[ header; the blank-line
        // check below depends on it.
        header = t.name.startsWith("\"") || t.name.startsWith("Thread[");
        // Handles the "Thread[...]" header form by dropping the prefix and everything from the
        // last "]" (the engine's export adds the thread state after it). For example,
        // "Thread[main,5,main] RUNNABLE" becomes "main,5,main", which THREAD_GROUP_PATTERN
        // later reduces to "main".
        if (t.name.startsWith("Thread[")) {
          t.name = t.name.substring("Thread[".length(), t.name.lastIndexOf(']'));
        }
        
        // The exports' first line, "host:port @ date", names no thread.
        if (t.name.startsWith("Signal Dispatcher") || t.name.startsWith("JNI global references") || (!header && t.name.contains(" @ "))) {
          // JVM lines for the signal dispatcher and the JNI reference count are skipped as names
          // too.
          t.name = "";
        }
      }
      
      // For a quoted header such as "main" #1 prio=5 ... tid=0x..., the name becomes main: the
      // opening quote is dropped and everything from the closing quote on is cut.
      if (t.name.startsWith("\"")) {
        t.name = t.name.substring(1);
        int idx = t.name.indexOf("\"");
        if (idx >= 0) {
          t.name = t.name.substring(0, idx);
        }
      }

      String line = "x";
      boolean sawState = false;
      while ((line = reader.readLine()) != null) {
        // A banner found while reading a body discards the line taken as the name, such as the
        // line printed before the banner, and returns the sentinel; the next call starts after the
        // banner.
        if (line.startsWith("Full thread dump")) {
          return NULL_TRACE;
        }
        // A blank line ends the trace after a thread header, a frame or the state line, so a
        // thread without frames does not take in the next one. Blank lines right after any other
        // name are skipped.
        if (StringUtils.isEmpty(line)) {
          if (t.traces.size() > 0 || sawState || header) {
            break;
          }
        } else {
          // Only a state line seen before any frame is treated as a marker and not stored; a later
          // one is kept as a frame.
          if (t.traces.size() == 0 && line.contains("java.lang.Thread.State: ")) {
            sawState = true;
          } else {
            t.traces.add(line);
          }
        }
      }
      
      // Classification happens after the body is read because both methods scan the frames.
      t.determineType();
      t.determineTraceState();
      
      return t;
    }
    
    /**
     * Prefix of receiver thread names; the text after it is used as the component, without a
     * leading admin.
     */
    private static final String AVM_START = 
        "avmMsgReceiver:" + MessageUtils.getDefaultTransportProtocol() + "://";
    /**
     * Must match the whole thread name, so only names starting with this jms receiver prefix get
     * the JmsReceiver type.
     */
    private static final Pattern JMSRCV = Pattern.compile("jmsMsgReceiver:jms://(rgn-.*-)*(.*)");
    
    /**
     * Determine the type and (if possible) name of the component this trace is relevant to
     */
    private void determineType() {
      // The first name rule that matches sets the type; frames are scanned only when no name rule
      // applies, so moving a branch changes the result.
      Matcher jmsRcvMatcher = JMSRCV.matcher(name);

      if (name.startsWith(AVM_START)) {
        type = TraceType.AvmReceiver;
      } else if (jmsRcvMatcher.matches()) {
        type = TraceType.JmsReceiver;
        component = jmsRcvMatcher.group(2);
      } else if (name.startsWith("httpcon")) {
        type = TraceType.StreamServer;
      } else if (name.startsWith("httprcv")) {
        type = TraceType.HttpReceiver;
        // The component is the text after the last slash of the receiver name, or stays null if
        // there is no slash.
        int idx = name.lastIndexOf("/");
        if (idx >= 0) {
          component = name.substring(idx + 1);
          if ("doc".equals(component)) {
            component = "documentReceiver";
          }
        }
      } else if (name.startsWith("Timer-") || name.startsWith("server-timer")) {
        type = TraceType.Timer;
      } else if(name.startsWith("ZooKeeper")){
        // ZooKeeper threads keep their current type
      } else if (name.startsWith("Wrapper-") || 
          name.startsWith("HashSessionScavenger") ||
          name.startsWith("HttpIdleTimeoutThread") ||
          name.startsWith("Keep-Alive-Timer") ||
          name.startsWith("QuartzScheduler") ||
          name.startsWith("Bradato Main") ||
          name.startsWith("UMOManager") ||
          name.contains(" - Acceptor0 ") ||
          name.startsWith("GC ") ||
          name.startsWith("YJPAgent-") ||
          name.startsWith("H2 ") ||
          name.startsWith("Log4j-Dispatcher-Thread-") ||
          name.startsWith("RMI ") ||
          name.startsWith("Finalizer") ||
          name.startsWith("Attach Listener") ||
          name.startsWith("InactivityMonitor ") ||
          name.startsWith("ActiveMQ Transport") ||
          name.startsWith("ActiveMQ Scheduler") ||
          name.startsWith("MultiThreadedHttpConnectionManager") ||
          name.startsWith("CompilerThread") ||
          name.startsWith("DestroyJavaVM") ||
          name.startsWith("Low Memory Detector") ||
          name.startsWith("Signal Dispatcher") ||
          name.startsWith("VM Thread") ||
          name.equals("windows-interrupt-governor") ||
          name.equals("process reaper") ||
          name.equals("org.eclipse.jetty.util.RolloverFileOutputStream") ||
          name.equals("memoryServiceThread") ||
          name.startsWith("Reference Handler")) {
        type = TraceType.Misc;
      } else if (name.startsWith("btpool") || name.startsWith("qtp-http-transport") 
              || name.contains("@qtp-") || name.contains("@webapp")) {
        type = TraceType.IdleJettyHttpListener;
      } else if (name.startsWith("MessageResultManager") ) {
        type = TraceType.ClientManager;
      } else if(name.contains("-commitThread")){
        type = TraceType.CommitServiceThread;
      } else if(name.startsWith("pool-") && name.contains("-thread-")){
        type = TraceType.UncategorizedThreadPool;
      }
      else if (name.contains("-dispatcher-") || name.startsWith("EngineServerThread")) {
        type = TraceType.EngineDispatcher;
      } else {
        // Frames are scanned in order and later matches overwrite earlier ones, so the outer
        // callers listed further down win. A SedaComponent.run frame stops the scan at once.
        for (String trace : traces) {
            if (trace.contains("SedaComponent.run")) {
              type = TraceType.ComponentManager;
              break;
            } else if (trace.contains("ThreadPoolExecutor$Worker.run") && name.contains("-worker")) {
              type = TraceType.DocumentTransformerWorker;
            } else if (trace.contains("org.apache.log4j.helpers.FileWatchdog.run")) {
              type = TraceType.Log4j;
            } else if (trace.contains("org.mule.impl.model.DefaultMuleProxy.run")) {
              type = TraceType.NonDocTransformerWorker;
            } else if (trace.contains("ThreadPoolExecutor$Worker.run") || name.startsWith("Simple-Output-Handler")) {
              type = TraceType.NonDocTransformerWorker;
            } else if (trace.contains("ScannerRunner.run")) {
              type = TraceType.Scanner;
            } else if (trace.contains("com.bradato.app.Bradato.main") || 
                trace.contains("com.bradato.app.Bradato$StartupThread.run")) {
              type = TraceType.Misc;
            }            
        }
      }
      
      // Any exception thrown while deriving the name, such as an out-of-range substring, is logged
      // as a warning; the trace keeps its type and whatever component it had at that point.
      try {
        parseAndSetComponentName();
      } catch (Exception ex) {
        log.warn(PlatformError.UNHANDLED_EXCEPTION, ex, "Exception trying to derive component name from thread %s", name);
      }
    }
    
    /**
     * Group 1 is everything before a trailing comma, digits, comma and main, the priority and
     * group part of a Thread[ header.
     */
    private static final Pattern THREAD_GROUP_PATTERN = Pattern.compile("(.*),\\d+,main");
    /**
     * Parses the name of this trace to determine the likely assigned component (if any)
     */
    private void parseAndSetComponentName() {
      // Types in the early-return group keep the component determineType gave them; for
      // HttpReceiver that is the URL tail, for the others it is null.
      switch (type) {
        case ReplicatePollingThread:
        case Misc:
        case Log4j:
        case Timer:
        case IdleJettyHttpListener:
        case HttpReceiver:
        case UncategorizedThreadPool:
          return;
        default:
          // For a receiver, the component is the rest of the name after the prefix, minus a
          // leading admin.
          if (type == TraceType.AvmReceiver) {
            component = name.substring(AVM_START.length());
            if (component.startsWith("admin.")) {
              component = component.substring("admin.".length());
            }
          } else {
            // end is where the component name stops, taken from the first marker found in this
            // order. For example, admin.orders-dispatcher-3 gives end 12 at -dispatcher-, start 6
            // after admin., and component orders.
            int end = -1;
            if(type == TraceType.CommitServiceThread){
              end = name.indexOf("-commitThread");
            }
            if (end < 0) {
              end = name.lastIndexOf("-notify-dispatcher");
            }
            if (end < 0) {
              end = name.lastIndexOf("-dispatcher-");
            }
            if (end < 0) {
              end = name.lastIndexOf("-cleaner");
            }
            if (end < 0) {
              // For a worker name such as orders.1-worker-5, end is found at 8 and then moved back
              // two characters to 6, so the component is orders.
              end = name.lastIndexOf("-worker");
              if (end >= 0) {
                while (name.charAt(end) != '-' && end > 0) {
                  --end;
                }
                if (end > 1) {
                    end -= 2;
                  }
                }
              }
            if (end < 0) {
              // A manager name ending in .1 loses those two characters, so orders.1 gives orders;
              // other names stop at their last dot.
              if (type == TraceType.ComponentManager && name.endsWith(".1")) {
                end = name.length() - 2;
              } else {
                end = name.lastIndexOf(".");
              }
            }
            if (end < 0) {
              end = name.length();
            }
  
            // With the scanner-admin. prefix, the text after the prefix to the end of the name is
            // used and end is ignored, so scanner-admin.feed gives feed.
            int st = name.indexOf("scanner-admin.");
            if (st >= 0) {
              st = "scanner-admin.".length();
              component = name.substring(st, name.length());
            } else {
              st = name.indexOf("admin.");
              if (st >= 0) {
                st += "admin.".length();
              }
              if (st < 0) {
                st = 0;
              }
              // If admin. ends at or after the chosen end, the rest of the name is used. For
              // x.admin.orders, end is 7 at the last dot and start is 8, so the component is
              // orders.
              if (st >= end) {
                end = name.length();
              }
              component = name.substring(st, end);
            }
          }
          
          // Strips the priority and group suffix left by the Thread[ header form from whatever
          // name was chosen above.
          Matcher matcher = THREAD_GROUP_PATTERN.matcher(component);
          if (matcher.matches()) {
            component = matcher.replaceFirst("$1");
          }
      }
    }
    
    /**
     * Parses this trace to determine the likely state of the thread
     */
    private void determineTraceState() {
      // Starts each trace as Busy, then frame rules can change the state. Parked and socket-read
      // frames only set flags that the final adjustments use.
      boolean parked = false;
      boolean sawSocketRead = false;
      state = TraceState.Busy;
      if (traces.size() > 0) {
        boolean matchedOnFirst = false;
        String firstLine = traces.get(0);
        // Only a first line exactly equal to this text matches here; other forms fall through to
        // the contains checks below, which catch the Native Method form.
        switch (firstLine) {
          case "java.io.FileInputStream.readBytes":
            state = TraceState.BlockOnRead;
            matchedOnFirst = true;
            break;
          default:
            break;
        }
        
        if (!matchedOnFirst) {
          // Later matching frames overwrite earlier ones, except the send retry frame, whose break
          // keeps outer frames from overriding it.
          for (String trace : traces) {
          if (trace.contains("sun.misc.Unsafe.park(Native Method)")) {
            parked = true;
          } else if (trace.contains("java.lang.Thread.getAllStackTraces")) {
            state = TraceState.Busy;
            type = TraceType.Misc;
          } else if (trace.contains("SedaComponent.enqueue")) {
            state = TraceState.WaitingForComponent;
          } else if (trace.contains("java.lang.Thread.sleep")) {
            state = TraceState.Sleeping;
          } else if (trace.contains("com.bradato.mule.WorkflowOutboundRouter.sendMessageWithRetry")
              || trace.contains("com.bradato.mule.avm.AieReceiverWorker.sendMessageWithRetry")) {
            // A socket read frame seen earlier in the list, meaning deeper in the call, marks the
            // send as waiting on a remote side.
            if (sawSocketRead) {
              state = TraceState.BlockedOnRemoteSend;
            } else {
              state = TraceState.BlockedOnSend;
            }
            break;
          } else if (trace.contains("GenericObjectPool.borrowObject")) {
            state = TraceState.WaitingForComponent;
          } else if (trace.contains("java.net.SocketInputStream.socketRead0")) {
            sawSocketRead = true;
          } else if (trace.contains("java.lang.Object.wait") || 
                     trace.contains("java.net.PlainSocketImpl.socketAccept") ||
                     trace.contains("sun.nio.ch.ServerSocketChannelImpl.accept") ||
                     trace.contains("sun.nio.ch.DevPollArrayWrapper.poll0") ||
                     trace.contains("sun.nio.ch.WindowsSelectorImpl$SubSelector.poll0") ||
                     trace.contains("sun.nio.ch.EPollArrayWrapper.epollWait")) {
            state = TraceState.SystemWait;
          } else if (trace.contains("java.io.FileInputStream.readBytes(Native Method)")) {
            state = TraceState.BlockOnRead;
          }
        }
        }
      }
      
      // Dispatcher and HTTP receiver threads waiting in a system call still count as Busy.
      if ((type == TraceType.EngineDispatcher || type == TraceType.HttpReceiver) && state == TraceState.SystemWait) {
        state = TraceState.Busy;
      }
      
      // A Jetty listener reading a socket is waiting for a request, so it counts as Idle whatever
      // state the frames gave.
      if (sawSocketRead && type == TraceType.IdleJettyHttpListener) {
        state = TraceState.Idle;
      }
      
      // A parked thread becomes Idle only if no other state was found. For example, park followed
      // by Object.wait stays SystemWait.
      if (state == TraceState.Busy && parked) {
        state = TraceState.Idle;
      }
    }
    
    public TraceType getType() {
      return type;
    }
    
    public void setType(TraceType type) {
      this.type = type;
    }
  }
  
  /**
   * Required input location, passed through IOUtils.toUri by run.
   */
  @ConfigurationOption(required=true, description="Input file name")
  public String getIn() {
    return in;
  }

  public void setIn(String in) {
    this.in = in;
  }

  @ConfigurationOption(description="If true, filters out all avm message receiver threads")
  public boolean isFilterAvm() {
    return filterAvm;
  }

  public void setFilterAvm(boolean filterAvm) {
    this.filterAvm = filterAvm;
  }

  @ConfigurationOption(description="If true, filters out all timer threads")
  public boolean isFilterTimer() {
    return filterTimer;
  }

  public void setFilterTimer(boolean filterTimer) {
    this.filterTimer = filterTimer;
  }

  @ConfigurationOption(description="If true, filters out all parked threads (those waiting for messages to process)")
  public boolean isFilterParked() {
    return filterParked;
  }

  public void setFilterParked(boolean filterParked) {
    this.filterParked = filterParked;
  }

  @ConfigurationOption(description="If true, filters out a bunch of miscellaneous threads and JVM system threads")
  public boolean isFilterMisc() {
    return filterMisc;
  }

  public void setFilterMisc(boolean filterMisc) {
    this.filterMisc = filterMisc;
  }
  
  /**
   * When set, this regex replaces all other filters in isFilterTrace.
   */
  @ConfigurationOption(description="If set, other filter flags are ignored and only threads matching this regexp are kept")
  public String getThreadNameFilter() {
    return threadNameFilter;
  }

  /**
   * Not checked here; getValidateMessage reports a bad pattern, and isFilterTrace treats one as
   * matching no thread.
   */
  public void setThreadNameFilter(String threadNameFilter) {
    this.threadNameFilter = threadNameFilter;
  }

  @ConfigurationOption(description="If true, filters out all threads blocked trying to send a message")
  public boolean isFilterBlockedOnSend() {
    return filterBlockedOnSend;
  }

  public void setFilterBlockedOnSend(boolean filterBlockedOnSend) {
    this.filterBlockedOnSend = filterBlockedOnSend;
  }
  
  /**
   * Hidden from the command line; run replaces this stream when outFile is set.
   */
  @ConfigurationOption(hidden=true)
  public PrintStream getOut() {
    return out;
  }

  public void setOut(PrintStream out) {
    this.out = out;
  }

  @ConfigurationOption(description="If true, filters out all idle http receiver threads")
  public boolean isFilterIdleHttp() {
    return filterIdleHttp;
  }

  public void setFilterIdleHttp(boolean filterIdleHttp) {
    this.filterIdleHttp = filterIdleHttp;
  }

  @ConfigurationOption(description="If true, filters out all threads waiting for the component manager to grab a message")
  public boolean isFilterWaitingForComponentManager() {
    return filterWaitingComponentManager;
  }

  public void setFilterWaitingForComponentManager(boolean filterWaitingComponentManager) {
    this.filterWaitingComponentManager = filterWaitingComponentManager;
  }

  @ConfigurationOption(description="If true, prints a summary of all active components")
  public boolean isPrintComponentSummary() {
    return printComponentSummary;
  }

  @ConfigurationOption(description="If true, prints an analysis of the current state")
  public boolean isPrintAnalysis() {
    return printAnalysis;
  }

  @ConfigurationOption(description="If true, prints a summary of threads by state and type")
  public boolean isPrintStateSummary() {
    return printStateSummary;
  }

  public void setPrintComponentSummary(boolean printSummary) {
    this.printComponentSummary = printSummary;
  }

  public void setPrintAnalysis(boolean printAnalysis) {
    this.printAnalysis = printAnalysis;
  }

  public void setPrintStateSummary(boolean printStateSummary) {
    this.printStateSummary = printStateSummary;
  }
  
  @ConfigurationOption(description="If true, filters out threads waiting for a component instance to be available")
  public boolean isFilterWaitingForComponent() {
    return filterWaitingForComponent;
  }

  public void setFilterWaitingForComponent(boolean filterBlockedOnComponent) {
    this.filterWaitingForComponent = filterBlockedOnComponent;
  }

  /**
   * Loaded as a Java properties resource whose keys are raw component names and whose values are
   * the names used in reports.
   */
  @ConfigurationOption(description="If present, the file (expected to be in java properties format) is parsed and used as a component name to component name map.")
  public String getComponentNameMapFile() {
    return componentNameMapFile;
  }

  public void setComponentNameMapFile(String componentNameMapFile) {
    this.componentNameMapFile = componentNameMapFile;
  }

  /**
   * Exposed as the out option; when set, run writes the report to this file instead of the stream.
   */
  @ConfigurationOption(longOpt="out", description="The output file for results")
  public String getOutFile() {
    return outFile;
  }

  public void setOutFile(String outFile) {
    this.outFile = outFile;
  }

  public boolean isFilterStreamingQueries() {
    return filterStreamingQueries;
  }

  public void setFilterStreamingQueries(boolean filterStreamingQueries) {
    this.filterStreamingQueries = filterStreamingQueries;
  }

  public boolean isFilterZookeeper() {
    return filterZookeeper;
  }

  /**
   * Read only by isFilterTrace, which hides Zookeeper-typed traces while this is true.
   */
  public void setFilterZookeeper(boolean filterZookeeper) {
    this.filterZookeeper = filterZookeeper;
  }
}
