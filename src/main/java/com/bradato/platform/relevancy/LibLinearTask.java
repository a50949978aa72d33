/*
 * Trains a relevancy model with the external liblinear train program. train writes pairwise
 * training vectors from the service's signals into a UUID-named file in the data directory's
 * relevancy folder. trainModel then runs the program on that file through exec and records the
 * values it reports. parseModel turns the uuid.model file beside the input into named weights. One
 * FeatureMap serves both the writer and the parser, so feature number n maps back to the same
 * name, and both files are deleted when train ends, on success or failure.
 */
package com.bradato.platform.relevancy;

import com.bradato.bus.PsbProperties;
import com.bradato.bus.Resources;
import com.bradato.platform.util.BradatoProcessBuilder;
import com.bradato.sdk.search.relevancy.RelevancyModel;
import com.bradato.util.FileUtils;
import com.bradato.util.IOUtils;
import com.bradato.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LibLinearTask extends TrainingTask {

  /**
   * Model option keys; exec passes each one the model defines to the train program as a flag and
   * value pair (-s, -c, -B, -p, -e, -v).
   */
  public static final String LIBLINEAR_SOLVER_PROPERTY = "liblinear.solver";
  
  public static final String LIBLINEAR_COST_PROPERTY = "liblinear.cost";
  
  public static final String LIBLINEAR_BIAS_PROPERTY = "liblinear.bias";
  
  public static final String LIBLINEAR_P_PROPERTY = "liblinear.p";

  public static final String LIBLINEAR_E_PROPERTY = "liblinear.e";

  public static final String LIBLINEAR_V_PROPERTY = "liblinear.v";

  /**
   * Returns the shared folder for training files and creates it on first use; separate runs are
   * kept apart only by the random UUID file names chosen in train.
   */
  private File getWorkingDirectory() throws IOException {
    final File tmp = new File(Resources.getDataDirectory(), "relevancy");
    if (!tmp.exists()) {
      FileUtils.createDirectory(tmp);
    }
    return tmp;
  }

  /**
   * Appends opt and its value only when the model defines the property, so unset options are left
   * off the command line entirely.
   */
  private void addArgument(RelevancyModel model, final List<String> argv, final String opt, final String property) {
    final String arg = model.getOption(property);
    if (arg != null) {
      argv.add(opt);
      argv.add(arg);
    }
  }

  /**
   * The executable name is train plus the platform's binary extension; it is looked up first under
   * home/lib/liblinear and then through Resources.getResource, and the returned file may not
   * exist, which exec and main check.
   */
  public static File getBinary() {
    final String bin = "train" + IOUtils.getBinaryExtension();
    final File home = new File(Resources.getHome()); // Resource home directory

    // Search under lib/liblinear in the home directory
    final File train = new File(new File(new File(home, "lib"), "liblinear"), bin);
    if (train.exists()) {
      return train;
    }

    // Fall back to the resource lookup
    return Resources.getResource("liblinear" + File.separator + bin);
  }

  public Process exec(final RelevancyModel model, final File input) throws IOException {
    final List<String> argv = new ArrayList<String>();
    final File bin = getBinary();
    // When the bundled binary is missing, the global liblinear.binary property names the program
    // to run; if that is unset too, the missing path is still used as-is.
    if (bin.exists()) {
      argv.add(bin.toString());
    } else {
      final String path = PsbProperties.getProperty("liblinear.binary");
      if (path != null) {
        // We allow the train binary to be set by a global property
        argv.add(path);
      } else {
        argv.add(bin.toString());
      }
    }

    // For example, a model with solver 2 and cost 0.5 and no other options yields the command:
    // train -s 2 -c 0.5 <uuid>.
    addArgument(model, argv, "-s", LIBLINEAR_SOLVER_PROPERTY);
    addArgument(model, argv, "-c", LIBLINEAR_COST_PROPERTY);
    addArgument(model, argv, "-B", LIBLINEAR_BIAS_PROPERTY);
    addArgument(model, argv, "-p", LIBLINEAR_P_PROPERTY);
    addArgument(model, argv, "-e", LIBLINEAR_E_PROPERTY);
    addArgument(model, argv, "-v", LIBLINEAR_V_PROPERTY);

    // The input is passed as a relative file name
    argv.add(input.getName());

    final BradatoProcessBuilder builder = new BradatoProcessBuilder(argv);
    builder.redirectErrorStream(true); // Redirect "stderr" to "stdout"

    // Switch to the file directory so that relative names work
    builder.directory(input.getAbsoluteFile().getParentFile());

    // Startup process
    log.info("starting external process: %s", StringUtils.join(argv.iterator(), " "));
    return builder.start();
  }

  @Override
  public void train(final RelevancyModel model) throws IOException, InterruptedException {
    // One random UUID names both the input file and the expected model file, uuid.model, in the
    // same directory.
    final UUID uuid = UUID.randomUUID();

    // Create the input file(s)
    final File tempDir = getWorkingDirectory();
    final File inputPath = new File(tempDir, uuid.toString());
    try {
      final File modelPath = new File(tempDir, uuid.toString() + ".model");
      try {
        final OutputStream out = new FileOutputStream(inputPath);
        try {
          final OutputStreamWriter writer = new OutputStreamWriter(out);
          final FeatureMap features = new FeatureMap(model);
          getService().getSignals(model, new TrainingSetBuilder(features, new FilePairwiseOutput(writer)));
          // Flushing before the program starts is required; without it, vectors still buffered in
          // the writer would be missing from the file the program reads.
          writer.flush();

          // Invoke the external program
          trainModel(model, inputPath);
          // trainModel does not throw on a nonzero exit; if no model file was written, parseModel
          // throws here instead.
          parseModel(model, features, modelPath);
        } finally {
          out.close();
        }
      } finally {
        modelPath.delete(); // Remove the model file
      }
    } finally {
      inputPath.delete(); // Remove the input file
    }
  }

  /**
   * Reads the merged output to the end before waiting for exit, so a full output pipe cannot stall
   * the child. Lines of the form key=value whose key is nSV or Objective value are stored as
   * liblinear.debug options, and all other non-blank lines are logged.
   */
  public void trainModel(final RelevancyModel model, final File inputPath) throws InterruptedException, IOException {
    final Process process = exec(model, inputPath);
    try {
      final InputStream in = process.getInputStream();
      if (in == null) {
        throw new IOException("Failed to get input stream from liblinear process");
      } else {
        try {
          final BufferedReader reader = new BufferedReader(
              new InputStreamReader(in, StandardCharsets.UTF_8));
          try {
            String line = reader.readLine();
            while (line != null) {

              // Parse training attributes
              line = line.trim();
              if (line.length() != 0) {
                final int pos = line.indexOf('=');
                if (pos != -1) {
                  final String key = line.substring(0, pos).trim();
                  final String value = line.substring(pos + 1).trim();
                  if (key.equals("nSV")) {
                    model.setOption("liblinear.debug.nSV", value);
                  } else if (key.equals("Objective value")) {
                    model.setOption("liblinear.debug.objectiveValue", value);
                  } else {
                    log.info("liblinear: %s", line);
                  }
                } else {
                  log.info("liblinear: %s", line);
                }
              }

              // Get the next line
              line = reader.readLine();
            }

            // Check for an error exit code
            final int ret = process.waitFor();
            // A nonzero exit code is recorded on the model as liblinear.debug.exitCode rather than
            // thrown; exit code 0 leaves no option behind.
            if (ret != 0) {
              model.setOption("liblinear.debug.exitCode", Integer.toString(ret));
            }
          } finally {
            reader.close();
          }
        } finally {
          in.close();
        }
      }
    } finally {

      // Close the process
      process.destroy();
    }
  }

  /**
   * Reads the model file line by line. Each line that parses as a float is a weight for the next
   * feature, numbered from 1, and any other line becomes a liblinear.debug option keyed by its
   * first word, with the rest as value. Example: the header nr_feature 3 stores
   * liblinear.debug.nr_feature=3; of four weight lines that follow, features 1 to 3 get weights
   * and the fourth, featureId 4, is dropped.
   */
  public void parseModel(final RelevancyModel model, final FeatureMap features, final File modelPath) throws IOException {
    if (modelPath.exists()) {
      final InputStream in = new FileInputStream(modelPath);
      try {
        final BufferedReader reader = new BufferedReader(
            new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
          int featureId = 1;
          String line = reader.readLine();
          while (line != null) {

            // Parse the line
            line = line.trim();
            log.debug("liblinear model: %s", line);

            // Try to parse a weight
            try {
              final float featureWeight = Float.parseFloat(line);
              // Weights past nr_feature (the bias term) have no feature name and are skipped.
              final String nrFeature = model.getOption("liblinear.debug.nr_feature");
              if (nrFeature == null || featureId <= Integer.parseInt(nrFeature.trim())) {
                model.addWeight(features.getFeatureName(featureId), featureWeight);
              }
              // featureId advances for skipped weights too, keeping the numbering aligned with
              // line order.
              featureId += 1;
            } catch (final NumberFormatException e) { // Not a float

              // Try to parse a model attribute
              final int pos = line.indexOf(' ');
              if (pos != -1) {
                model.setOption("liblinear.debug." + line.substring(0, pos), line.substring(pos + 1));
              } else {
                // A word with no following value is stored with an empty string.
                model.setOption("liblinear.debug." + line, "");
              }
            }

            // Get the next line
            line = reader.readLine();
          }
        } finally {
          reader.close();
        }
      } finally {
        in.close();
      }
    } else {
      throw new IOException("Training model not found: " + modelPath);
    }
  }

  /**
   * Command-line check of the binary lookup; it prints where getBinary points and whether that is
   * an existing, executable file, without running it.
   */
  public static void main(final String ... args) {

    // Find the binary location
    final File bin = getBinary();
    System.out.println("Binary Location: " + bin);
    if (bin.isFile()) {
      System.out.println("PASS: Binary exists");
      if (bin.canExecute()) {
        System.out.println("PASS: Binary is executable");
      } else {
        System.out.println("FAIL: Binary is not executable!");
      }
    } else {
      System.out.println("FAIL: Binary Does Not Exist!");
    }
    System.out.println("");
  }
}
