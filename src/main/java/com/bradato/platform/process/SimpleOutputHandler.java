package com.bradato.platform.process;

import com.bradato.sdk.error.ProcessError;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 * OutputHandler that buffers the output of a subprocess and parses the final result data if it exists.
 */
public class SimpleOutputHandler implements OutputHandler {

	/**
	 * Logger used for every line this handler writes.
	 */
	private final BradatoLogger log;

	/**
	 * Prefix put in front of every log line written by this handler.
	 */
	private String logLinePrefix = "SimpleOutputHandler";

	/**
	 * Default blocking time after the subprocess stdout stream closes when processing stderr output.
	 */
	private long sleepForStderr = 20;

	/**
	 * This static ThreadService cached thread pool is used to spin off handlers for stderr output to avoid blocking on
	 * reading stdout.
	 */
	private static ExecutorService stdErrorThreadExecutorService = Executors.newCachedThreadPool(new ThreadFactory() {

		// Worker threads are daemons so a stderr reader blocked on a live subprocess never keeps
		// the JVM from exiting.
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setDaemon(true);
			t.setName("External-Process-Output-Handler");
			return t;
		}
	});

	/**
	 * Reads stderr on a pool thread so a full stderr pipe cannot stall the subprocess while this
	 * thread blocks reading stdout.
	 */
	private FutureTask<Boolean> stdErrorThread;

	/**
	 * Filled by the stderr reader thread and drained by the thread calling handleOutput, hence a
	 * concurrent queue.
	 */
	private volatile ConcurrentLinkedQueue<String> stdErrorQueue;

	/**
	 * When handling output for a Document these are the accumulated warnings which we incrementally add to, log, and then discard.
	 */
	private List<String> stdErrorLines;

	/**
	 * The output stream from the subprocess.
	 */
	private BufferedReader stdOutputReader;

	/**
	 * Lines consumed from {@link #stdOutputReader} which are neither return data nor state lines.
	 */
	private List<String> stdOutputLines;

	/**
	 * Volatile because close may run on another thread (for example on a timeout) while
	 * handleOutput is blocked; handleOutput then returns false instead of throwing.
	 */
	private volatile boolean closed = false;

	private BradatoLineProcessingState processingState;

	/**
	 * A return code of 20 indicates not to continue further processing of the output.
	 */
	private Integer returnCode;

	/**
	 * During {@link #handleOutput()}, if fields are specified to set onto the Document, they are added to this structure
	 */
	private IngestDocument returnData;

	/**
	 * State metadata the subprocess reported during processing.
	 */
	private String state;

	private InputLineReader stdErrorInputLineReader;

	public SimpleOutputHandler(BradatoLogger log) {
		this.log = log;
	}

	@Override
	public void handleExit(int exitCode) throws ProcessErrorException {
		// the exit code becomes the return code
		this.returnCode = exitCode;
	}

	public List<String> getStdError() {
		return stdErrorLines;
	}

	public List<String> getStdOut() {
		return stdOutputLines;
	}

	/**
	 * Unboxes returnCode, so this throws NullPointerException if called before any return code or
	 * exit code was recorded.
	 */
	public int getReturnCode() {
		return this.returnCode;
	}

	public IngestDocument getReturnData() {
		return this.returnData;
	}

	public String getState() {
		return this.state;
	}

	public String getLogLinePrefix() {
		return logLinePrefix;
	}

	@Override
	public void setLogPrefix(String logLinePrefix) {
		this.logLinePrefix = logLinePrefix;
	}

	@Override
	public void prepareForOutput(InputStream stdout, InputStream stderr) throws ProcessErrorException {
		try {
			stdOutputLines = new ArrayList<String>();
			stdOutputReader = new BufferedReader(new InputStreamReader(stdout, "UTF-8"));
			stdErrorLines = new ArrayList<String>();
			stdErrorQueue = new ConcurrentLinkedQueue<String>();
			stdErrorInputLineReader = new InputLineReader(stderr, stdErrorQueue);
			stdErrorThread = new FutureTask<Boolean>(stdErrorInputLineReader);
			stdErrorThreadExecutorService.execute(stdErrorThread);
		} catch (IOException e) {
			throw new ProcessErrorException("Error preparing output - " + e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		// Set before cancelling so that handleOutput, woken by the cancel or interrupt, sees
		// closed and returns false quietly.
		closed = true;
		if (this.stdErrorThread != null) {
			try {
				// Cancelling with interrupt lets a stdErrorThread.get() blocked in handleOutput
				// end with CancellationException.
				this.stdErrorThread.cancel(true);
			} finally {
				this.stdErrorInputLineReader = null;
				this.stdErrorThread = null;
			}
		}
		if (this.stdOutputReader != null) {
			this.stdOutputReader = null;
		}
	}

	@Override
	public boolean handleOutput() throws ProcessErrorException {

		stdOutputLines.clear();
		stdErrorLines.clear();

		// Re-initialize our state since this object may have been already used to process a Document
        returnCode = null;
        returnData = null;
        state = null;

        processingState = BradatoLineProcessingState.LOOK_FOR_RETURN_START;

		log.trace("%s (OutputHandler) start handling output", logLinePrefix);
        try {
            String line;
            while ((line = stdOutputReader.readLine()) != null) {

                line = line.trim();
                if (line.length() == 0) {
                	continue;
                }
				log.trace("%s (OutputHandler) reading: %s", logLinePrefix, line);

	            switch (processingState) {

	                case GETTING_OUTPUT_FIELDS:
	                	// A limit of 2 keeps any further '=' in the value, e.g. "a=b=c" sets field
	                	// "a" to "b=c"; lines without '=' are skipped.
	                	String[] split = line.split("=", 2);
	                	if (split.length == 2) {
	                		if (this.returnData == null) {
	                			this.returnData = new IngestDocument("dummyId");
	                		}
	                		returnData.setField(split[0], new String[] {split[1]});
	                	}
	                    // The end marker is checked after the split, so it is only recognised
	                    // because it has no '='.
	                    if (line.equals("BRADATO_RETURN_END")) {
	                        processingState = BradatoLineProcessingState.FINISHED_RETURN_PROCESSING;
	                        this.stdErrorLines = this.drainQueue(this.stdErrorQueue);
	                        if (log.isTraceEnabled()) {
	                        	log.trace("%s (OutputHandler) return end received with return code %d. %d stdout lines. %d stderr lines.",
	                        			logLinePrefix, this.returnCode, this.stdOutputLines.size(), this.stdErrorLines.size());
	                        }
	                        // Returning true here causes handleOutput to return immediately -- we don't consume stdout beyond this.
	                        return true;
	                    }
	                    continue;
	                case GETTING_RETURN_CODE:
	                    // A non-numeric line throws NumberFormatException, reported below as a
	                    // ProcessErrorException unless closed.
	                    returnCode = Integer.parseInt(line);
	                    processingState = BradatoLineProcessingState.GETTING_OUTPUT_FIELDS;
	                    if (this.returnCode == 20) {
	                    	return false;
	                    }
	                    continue;
	                case LOOK_FOR_RETURN_START:
	                    if (line.equals("BRADATO_RETURN_START")) {
	                        processingState = BradatoLineProcessingState.GETTING_RETURN_CODE;

	                        // We continue right away since this is just a "bookmark" line really
	                        continue;
	                    }
	                    // Lines before the start marker fall through to state and plain output
	                    // handling below.
	                    break;
                }

                if (line.startsWith("BRADATO_STATE:")) {
                	// Keeps everything after the first colon, e.g. "BRADATO_STATE: a:b" gives
                	// "a:b".
                	this.state = line.split(":", 2)[1].trim();
                } else {
                	stdOutputLines.add(line);
                }
	        }

			log.trace("%s (OutputHandler) stdout closed", logLinePrefix);
			// A null means that the stdout stream has closed (or at least we will treat it as such)
            // That means our original input stream has provided everything
            if (stdErrorThread != null) {
            	// Waits for stderr to reach end of stream so that no stderr lines are lost once
            	// stdout has closed.
            	stdErrorThread.get();
            }
            this.stdErrorLines = this.drainQueue(this.stdErrorQueue);

			log.trace("%s (OutputHandler) stdout closed with return code %d. %d stdout lines. %d stderr lines.",
					logLinePrefix, this.returnCode, this.stdOutputLines.size(), this.stdErrorLines.size());
            return false;
        } catch (InterruptedException ioe) {
			if (this.closed) {
				return false;
			}
        	throw new ProcessErrorException("Processing interrupted. Document timeout probably occurred.", ioe);
        } catch (CancellationException ioe) {
			if (this.closed) {
				return false;
			}
        	throw new ProcessErrorException("Processing cancelled. Document timeout probably occurred.", ioe);
        } catch (Exception e) {
			if (this.closed) {
				return false;
			}
        	throw new ProcessErrorException("Error processing output - " + e.getMessage(), e);
        }
	}

	@Override
	protected void finalize() throws Throwable {
		IOUtils.close(this);
		super.finalize();
	}

	/**
	 * SleepForStderr is the time to block before completing processing of the stdout output to make best effort to capture the final log lines in stderr.
	 * @return the number of milliseconds after we get an EOF on stdout that we keep reading the stderr stream to capture the last log(s)
	 */
	public long getSleepForStderr() {
		return sleepForStderr;
	}

	/**
	 * SleepForStderr is the time to block before completing processing of the stdout output to make best effort to capture the final log lines in stderr.
	 * @param sleepForStderr the number of milliseconds after we get an EOF on stdout that we keep reading the stderr stream to capture the last log(s)
	 */
	public void setSleepForStderr(long sleepForStderr) {
		this.sleepForStderr = sleepForStderr;
	}

	private List<String> drainQueue(ConcurrentLinkedQueue<String> q) {
		// A non-positive sleepForStderr skips the wait. An interrupt during the sleep is ignored,
		// and the queue is drained anyway.
		if (this.sleepForStderr > 0) {
			try {
				// Give the stderr reader a moment to pick up the final log lines before returning,
				// to be opportunistic about getting the last log entries.
				Thread.sleep(this.sleepForStderr);
	        } catch (InterruptedException e) {

	        }
		}
	    List<String> ret = new ArrayList<String>();
	    String l;
	    // The queue is null until prepareForOutput has run; that case gives an empty list.
	    while (q != null && (l = q.poll()) != null) {
	        ret.add(l);
	    }
	    return ret;
	}

	/**
	 * We keep a little state of where we are in processing the output from an ExternalProcess
	 */
	private static enum BradatoLineProcessingState {
	    PASS_THRU,
	    LOOK_FOR_RETURN_START,
	    GETTING_RETURN_CODE,
	    GETTING_OUTPUT_FIELDS,
	    FINISHED_RETURN_PROCESSING,
	}

	/**
	 * Even the stderr stream from a FORK process needs to be read, else process might block
	 */
	private class InputLineReader implements Callable<Boolean> {

		private BufferedReader br;

		private final AbstractQueue<String> data;

		/**
		 * Decodes stderr as UTF-8, the same as stdout.
		 */
		public InputLineReader(InputStream stream, AbstractQueue<String> dest) throws IOException {
			br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			data = dest;
		}

		@Override
		public Boolean call() throws Exception {
			String line;
			//...in a loop
			while ((line = br.readLine()) != null) {
				//...read from the stream into the queue
				data.add(line);
				log.trace("%s (OutputHandler) stderr: %s", logLinePrefix, line);
			}

			return true;
		}
	}

	/**
	 * logWarnings, logs every line received on stderr and every buffered stdout line as a WARN log.
	 */
	@Override
	public void logWarnings(String prefix) {
		List<String> lines = stdErrorLines;
		if (lines == null) {
			lines = new ArrayList<String>();
		}
		// Appends to stdErrorLines itself when it exists, so late stderr lines are kept in
		// getStdError as well as logged.
		lines.addAll(this.drainQueue(this.stdErrorQueue));

		for (String l : lines) {
			log.warn(ProcessError.PROCESS_PROBLEM, "%s (OutputHandler) %s[%x,stderr]: %s", logLinePrefix, prefix, System.identityHashCode(this), l);
		}
		lines = stdOutputLines;
		if (lines == null) {
			lines = new ArrayList<String>();
		}
		for (String l : lines) {
			log.warn(ProcessError.PROCESS_PROBLEM, "%s (OutputHandler) %s[%x,stdout]: %s", logLinePrefix, prefix, System.identityHashCode(this), l);
		}
	}
}
