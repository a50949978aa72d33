/*
 * Tallies document lifecycle events from a comma-separated audit export. Each document id keeps a
 * running balance: CREATED and FOUND raise it, and COMPLETED, LOST and DROP lower it. Afterwards
 * it prints the total number of CREATED events and every id whose balance is not zero.
 */
package com.bradato.commandline;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.annotation.ConfigurationOption;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalyzeAuditExport implements BradatoRunnable
{
  private String auditFile;

  @Override
  public int run() throws BradatoException
  {
    Path p = Paths.get(auditFile);
    if (!Files.exists(p)) {
      throw new RuntimeException("Input file " + p + " does not exist");
    }
    // The values are one-element int arrays so the lambda can change a count in place. The counter
    // is atomic because a lambda may only capture effectively final locals.
    HashMap<String, int[]> docs = new HashMap<>();
    AtomicInteger cnt = new AtomicInteger(0);
    System.err.println("Found " + p.toString());
    try {
      // The filter matches these words anywhere in the line, but only the exact value of the fifth
      // column changes a balance. Each line that passes the filter needs at least five fields,
      // with the id in the fourth.
      Files.lines(p).filter(l -> l.contains("CREATED") || l.contains("COMPLETED") || l.contains("LOST") || l.contains("DROP") || l.contains("FOUND"))
              .forEach(line -> {
                String[] cols = line.split(",");
                String id = cols[3];
                if (!docs.containsKey(id)) {
                  docs.put(id, new int[] { 0 });
                }
                // Example: an id CREATED twice and COMPLETED once ends at 1 and is listed. An id
                // CREATED and then DROP ends at 0 and is not listed.
                switch(cols[4]){
                  case "CREATED":
                    docs.get(id)[0]++;
                    cnt.incrementAndGet();
                    break;
                  case "FOUND":
                    docs.get(id)[0]++;
                    break;
                  case "COMPLETED":
                  case "LOST":
                  case "DROP":
                    docs.get(id)[0]--;
                    break;
                }
              });
      System.out.printf("  %d docs CREATED%n", cnt.get());
      System.out.println("  Remaining docs:");
      for (String d : docs.keySet()) {
        if (docs.get(d)[0] != 0)
          System.out.printf("   %s => %d%n", d, docs.get(d)[0]);
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return 0;
  }

  @ConfigurationOption(shortOpt = "f", optionLevel = ConfigurationOption.OptionLevel.Required)
  public String getAuditFile()
  {
    return auditFile;
  }

  public void setAuditFile(String auditFile)
  {
    this.auditFile = auditFile;
  }
}
