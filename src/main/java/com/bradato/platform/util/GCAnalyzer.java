package com.bradato.platform.util;

import com.bradato.commandline.BradatoRunnable;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.util.DateUtils;
import com.bradato.util.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Useful class for calculating additional GC-related metrics from GC log files on linux
 * 
 * The format of each line is like: 930.491: [GC 930.492: [ParNew
 * Desired survivor size 268435456 bytes, new threshold 2 (max 2)
 * - age   1:  248910304 bytes,  248910304 total
 * - age   2:  217490424 bytes,  466400728 total
 * : 7361386K->595861K(7990272K), 0.1500240 secs] 7363162K->596183K(35458176K), 0.1514800 secs]
 * [Times: user=0.00 sys=0.00, real=0.15 secs]
 * <p/>
 * or something like 
 * 1130.373: [GC [PSYoungGen: 5097959K->74858K(5450368K)] 5921789K->898728K(22662848K), 0.1223820 secs] [Times: user=0.18 sys=0.01, real=0.12 secs]
 * 
 * Which means before GC, young gen is 5097959K, after GC 74858K with max 5450368K, and then
 * separately before total is 5921789K, after GC 898728K with new max 22662848K
 */
@ConfigurationOption(description = "Used for calculating interesting info from GC log files")
public class GCAnalyzer implements BradatoRunnable {

  private String in;
  private String startTime = null;
  private PrintStream out = System.out;
  private boolean summarize = true;
  private boolean csv = false;

  private final ArrayList<GCInfo> infos = new ArrayList<GCInfo>();

  /*
   * (non-Javadoc)
   * 
   * @see com.bradato.commandline.BradatoRunnable#run()
   */
  @Override
  public int run() throws BradatoException {
    Date startDate = null;
    try {
      if (startTime != null) {
        startDate = DateUtils.parseDate(startTime, "yyyy-MM-dd'T'HH:mm:ss", TimeZone.getDefault());
      }
      BufferedReader reader = new BufferedReader(new InputStreamReader(IOUtils.toUri(getIn())
          .toURL().openStream(),
          "UTF-8"));
      try {
        String line = null;
        float last = 0.0f;
        float lastElapsed = 0.0f;
        String partialLine = null;
        while ((line = reader.readLine()) != null) {
          // Survivor-size lines carry no timing or memory data and are skipped.
          if (line.startsWith("Desired survivor size")) {
            continue;
          }
          // handle lines that are cut and pasted across multiple lines in the input file
          if (!line.contains("]")) {
            partialLine = line;
            continue;
          }
          if (partialLine != null) {
            line = partialLine + line;
            partialLine = null;
          }
          // The heap summary ends the GC entries, so reading stops there.
          if (line.startsWith("Heap")) {
            break;
          }
          GCInfo gcInfo = new GCInfo(line, startDate, last, lastElapsed);
          // The previous event's time and duration feed the next event's time-since-last
          // calculation.
          last = gcInfo.seconds;
          lastElapsed = gcInfo.elapsed;
          infos.add(gcInfo);
        }
      } finally {
        reader.close();
      }

      generateOutput();
      return 0;
    } catch (IOException fnfe) {
      throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, fnfe, "problem reading %s", getIn());
    } catch (Exception e) {
      throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "Unhandled!");
    }
  }

  /**
   * Build and print appropriate summary information.
   */
  private void generateOutput() {

    if (summarize) {
      // Total time is the timestamp of the last event, so an empty log throws here, and a zero
      // timestamp or no majors or minors gives NaN or infinity in the averages and percentages.
      float totalTime = infos.get(infos.size() - 1).seconds;
      float minorElapsed = 0;
      float majorElapsed = 0;
      float maxMajor = 0;
      float maxMinor = 0;
      int minors = 0, majors = 0;
      for (GCInfo info : infos) {
        switch (info.type) {
          case Major:
            majors++;
            majorElapsed += info.elapsed;
            if (info.elapsed > maxMajor) {
              maxMajor = info.elapsed;
            }
            break;
          case Minor:
            minors++;
            minorElapsed += info.elapsed;
            if (info.elapsed > maxMinor) {
              maxMinor = info.elapsed;
            }
            break;
        }
      }

      out.printf("Minors: %d, Time: total(%.2f), avg(%.2f), max(%.2f), %%total(%.2f)%n", minors, minorElapsed,
          minorElapsed / minors,
          maxMinor, percent(minorElapsed, totalTime));
      out.printf("Majors: %d, Time: total(%.2f), avg(%.2f), max(%.2f), %%total(%.2f)%n", majors, majorElapsed,
          majorElapsed / majors,
          maxMajor, percent(majorElapsed, totalTime));
      out.printf("Total elapsed time: %.2f, %%time gc: %.2f", totalTime, percent(minorElapsed + majorElapsed, totalTime));
    } else {
      if (isCsv()) {
        out.println("When,GC Type,GC Secs,Secs Since Last GC,Young Max,Young Freed,AllMax,MovedToOld,Freed,Old Size,Old Max,Old Free");
        for (GCInfo info : infos) {
          out.println(info.toCsv(startTime != null));
        }
      } else {
        for (GCInfo info : infos) {
          out.println(info.toString());
        }
      }
    }
  }

  /**
   * Simple percentage calculator.
   * 
   * @param x
   *          number to convert for percent of this number
   * @param y
   *          to this number
   * @return percent of y represented by x
   */
  private float percent(float x, float y) {
    return (x / y) * 100.0f;
  }

  private static class GCInfo {

    private float seconds;
    private final long sinceLast;
    private final Date when;

    private GCType type;
    private final int[] youngMem;
    private int[] allMem;
    private float elapsed;

    private static final String YOUNG = "PSYoungGen: ";

    public String toCsv(boolean printDate) {
      // Values are in megabytes; old size is total after minus young after, and old max is total
      // max minus young max.
      int allFreed = allMem[0] - allMem[1];
      int youngFreed = youngMem[0] - youngMem[1];
      int movedToOld = youngFreed - allFreed;
      int oldSize = allMem[1] - youngMem[1];
      int oldMax = allMem[2] - youngMem[2];
      int oldFree = oldMax - oldSize;
      // On a full collection young-gen reductions are not promotions, so moved-to-old is reported
      // as zero.
      if (type == GCType.Major) {
        movedToOld = 0;
      }
      String dt;
      if (printDate) {
        dt = String.format("%s", when);
      } else {
        dt = String.format("%.2f", seconds);
      }
      return String.format("%s,%s,%5.1f,%4d,%5d,%5d,%5d,%5d,%5d,%5d,%5d,%5d", dt, type, elapsed, sinceLast, youngMem[2],
          youngFreed, allMem[2], movedToOld, allFreed, oldSize, oldMax, oldFree);
    }

    @Override
    public String toString() {
      int allFreed = allMem[0] - allMem[1];// Before - After
      int youngDelta = youngMem[0] - youngMem[1];// Before - After
      int movedToOld = youngDelta - allFreed;
      return String.format(
          "%s, %s(%5.1fsecs) timeSinceLastGC: %4dsecs, YoungReclaimedOrMoved: %5dM, AllMax: %5dM, MovedToOld: %5dM, Freed: %5dM",
          when, type, elapsed, sinceLast, youngDelta, allMem[2], movedToOld, allFreed);
    }

    GCInfo(String line, Date startDate, float last, float lastElapsed) {
      // Full entries contain an extra bracketed section, so the totals follow the second "] "
      // instead of the first.
      if (line.contains("Full")) {
        // dig up to 2nd '] ' token
        type = GCType.Major;
        allMem = parseGen(line.substring(line.indexOf("] ", line.indexOf("] ") + 2) + 2));
      } else {
        type = GCType.Minor;
        allMem = parseGen(line.substring(line.indexOf("] ") + 2));
      }
      when = parseLineTime(line, startDate);
      // Seconds between the end of the previous event and the start of this one, truncating the
      // previous duration to whole seconds.
      sinceLast = (long) ((seconds - last) - (int) lastElapsed);

      // Assumes a "PSYoungGen: " section; without one, indexOf gives -1 and parsing starts near
      // the line start.
      youngMem = parseGen(line.substring(line.indexOf(YOUNG) + (YOUNG.length())));

      parseElapsed(line);
    }

    private void parseElapsed(String line) {
      int endIdx = line.indexOf(" secs");
      // Elapsed time is the text between the first ", " and the first " secs".
      int idx = line.indexOf(", ") + 2;
      elapsed = Float.parseFloat(line.substring(idx, endIdx));
    }

    /**
     * Parses "before K->after K(max K)" into megabytes by integer division by 1024, e.g. 5097959K
     * becomes 4978.
     */
    private int[] parseGen(String gen) {
      int[] res = new int[3];
      try {
        // first is before, second is after, third is max
        // beyond bounds exceptions may occur here btw
        int idx = 0;
        int kidx = gen.indexOf("K", idx);
        res[0] = Integer.parseInt(gen.substring(idx, kidx)) / 1024;

        // Skips "K->" to reach the after value; the next step skips "K(" to reach the max.
        idx = kidx + 3;
        kidx = gen.indexOf("K", idx);
        res[1] = Integer.parseInt(gen.substring(idx, kidx)) / 1024;

        idx = kidx + 2;
        kidx = gen.indexOf("K", idx);
        res[2] = Integer.parseInt(gen.substring(idx, kidx)) / 1024;
        return res;
      } catch (NumberFormatException nfe) {
        throw new RuntimeException("Could not parse: " + gen, nfe);
      }
    }

    /**
     * Calculate the time of this GC event
     * 
     * @param line
     *          the line of text to parse
     * @param startDate
     *          or null to just use seconds
     * @return the Date of this timestamp
     */
    private Date parseLineTime(String line, Date startDate) {
      // seconds is set here as a side effect, and the constructor relies on it right after.
      seconds = Float.parseFloat(line.substring(0, line.indexOf(':')));
      if (startDate == null) {
        // Without a start date the seconds are used as milliseconds from the epoch, so the Date
        // only orders events.
        return new Date((long) seconds);
      } else {
        // Fractions of a second are dropped when offsetting from the start date.
        return org.apache.commons.lang.time.DateUtils.addSeconds(startDate, (int) seconds);
      }
    }
  }

  private enum GCType {
    Minor, Major
  }

  @ConfigurationOption(required = true, description = "Input file name")
  public String getIn() {
    return in;
  }

  public void setIn(String in) {
    this.in = in;
  }

  @ConfigurationOption(description = "The time the gc log started, format yyyy-MM-dd'T'HH:mm:ss")
  public String getStartTime() {
    return startTime;
  }

  public void setStartTime(String startTime) {
    this.startTime = startTime;
  }

  @ConfigurationOption(description = "Whether summary results or detailed csv is desired")
  public boolean isSummarize() {
    return summarize;
  }

  public void setSummarize(boolean summarize) {
    this.summarize = summarize;
  }

  @ConfigurationOption(hidden = true)
  public PrintStream getOut() {
    return out;
  }

  public void setOut(PrintStream out) {
    this.out = out;
  }

  @ConfigurationOption(description = "Generate output is csv format")
  public boolean isCsv() {
    return csv;
  }

  public void setCsv(boolean csv) {
    this.csv = csv;
  }

}
