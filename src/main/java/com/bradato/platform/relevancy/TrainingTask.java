package com.bradato.platform.relevancy;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoThrowable;
import com.bradato.sdk.error.RelevancyError;
import com.bradato.sdk.search.relevancy.RelevancyModel;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class defining a task that executes a relevancy model training operation.
 *
 * Concrete subclasses implement the {@link #train(RelevancyModel)} method to complete
 * the training operation.  A service can be used to collect signal data for training
 * the process.
 */
public abstract class TrainingTask implements Runnable {

    protected final BradatoLogger log = BradatoLogger.getLogger(getClass());

    /**
     * Relevancy model option key used to store exception types for tasks
     * that fail to complete
     */
    public static final String ERROR_TYPE = "error.type";
    /**
     * Relevancy model option key used to store error messages for tasks
     * that fail to complete
     */
    public static final String ERROR_MESSAGE = "error.message";

    private RelevancyModel model;
    private RelevancyModelService service;

    public RelevancyModelService getService() {
        return service;
    }
    public void setService(RelevancyModelService value) {
        this.service = value;
    }

    public RelevancyModel getRelevancyModel() {
        return model;
    }
    public void setRelevancyModel(RelevancyModel value) {
        this.model = value;
    }

    /**
     * Executes the training operation.
     *
     * This method will commit new weights to the relevancy model upon completion,
     * publish it if its accuracy reaches the publish threshold, and delete old models
     * beyond the configured history.
     */
    @Override
    public final void run() {

        // These values are captured before training starts, so later logging, publishing and
        // pruning use the name and version the model had going in.
        final String name = model.getName();
        final long version = model.getVersion();
        final int maxHistory = model.getMaxHistory();
        final double publishThreshold = model.getPublishThreshold();

        boolean success = false;

        Throwable cause = null;
        try {
            train(model);
            final int size = model.getWeights().size();
            // An empty weight map counts as a failure and goes down the failure path, so such a
            // model is never committed.
            if ( size == 0 ) {
                throw new BradatoException(RelevancyError.TRAINING_FAILED, "Relevancy model training produced empty model");

            } else {
                // Accuracy comes from test() before the update, so the committed model already has
                // its accuracy, which the publish check relies on.
                test(model);
                log.info("Committing trained relevancy model: %s, accuracy=%.2f, version=%s", name, model.getAccuracy(), version);
                model.setSource(RelevancyModel.Source.TRAINED);
                service.updateRelevancyModel(model);
                success = true;
            }
        } catch (InterruptedException e) {
            // support interruption, and mark the training as failed
            log.warn(RelevancyError.TRAINING_FAILED, "Relevancy model training interrupted: %s, version=%s", name, version);
            // The interrupt flag is set again so that code after run() can still see the
            // interruption.
            Thread.currentThread().interrupt();
            cause = e;
        } catch (Throwable e) {
            log.error(RelevancyError.TRAINING_FAILED, e, "Relevancy model training failed: %s, version=%s", name, version);
            cause = e;
        } finally {
            // This runs for every outcome that did not succeed, even for an Error, and the model
            // is stored as FAILED together with its cause.
            if ( !success ) {
                log.info("Failing aborted relevancy model: %s, version=%s", name, version);
                failRelevancyModel(model, cause);
            }
        }

        // Publishing happens only after a successful commit, and a threshold of 0 or less turns
        // auto-publishing off. A publish failure is logged, and the trained model stays committed.
        if ( success && publishThreshold > 0.0 && model.getAccuracy() >= publishThreshold ) {
            try {
                service.publishRelevancyModel(name, version);
            } catch (Exception e) {
                log.error(RelevancyError.PUBLISH_MODEL_FAILED, e, "Failed to publish relevancy model after training: %s, version=%s", name, version);
            }
        }

        // purge any excess failed/trained models from history
        if ( maxHistory > 0 ) {
            List<RelevancyModel> history = new ArrayList<RelevancyModel>();
            // published models may have older versions -- don't delete them...
            final long publishVersion = service.getRelevancyModelPublishVersion(name);
            List<RelevancyModel> models = service.getRelevancyModels(name);
            // failed models first
            for ( RelevancyModel previous : models ) {
                // Neither the model just trained nor the published version is ever a candidate for
                // deletion.
                if ( previous.getSource() == RelevancyModel.Source.FAILED && previous.getVersion() != version && previous.getVersion() != publishVersion ) {
                    history.add(previous);
                }
            }
            // then trained models
            for ( RelevancyModel previous : models ) {
                if ( previous.getSource() == RelevancyModel.Source.TRAINED && previous.getVersion() != version && previous.getVersion() != publishVersion ) {
                    history.add(previous);
                }
            }

            // For example, with 5 candidates and maxHistory 3, three are deleted, leaving 2 plus
            // the new model. Failed models are deleted before trained ones, each group in the
            // order getRelevancyModels returns them.
            int delete = history.size() - maxHistory + 1;   // reserve space for the newly trained model
            // clear as many as necessary to fit in retain limit
            for ( RelevancyModel m : history ) {
                if ( delete > 0 ) {
                    log.info("Deleting old relevancy model after training: %s, version=%s", name, m.getVersion());
                    deleteRelevancyModel(name, m.getVersion());
                    --delete;
                } else {
                    // no more deletes...
                    break;
                }
            }
        }
    }

    /**
     * Fills in the model accuracy.
     *
     * This method re-evaluates the given model against stored signals and updates the
     * relevancy model accuracy.
     *
     * This method can be overridden by a subclass to implement more detailed test/accuracy information.
     *
     * @throws IOException if there is a problem reading the signals
     */
    public void test(RelevancyModel model) throws IOException {
        // Accuracy is reset first, so if no signals reach the output, the model stays at 0.0.
        model.setAccuracy(0.0);

        FeatureMap features = new FeatureMap(model);
        AccuracyOutput testOutput = new AccuracyOutput(model, features);
        getService().getSignals(model, new TrainingSetBuilder(features, testOutput) );
        testOutput.annotate(model);
    }

    /**
     * Training implementation that needs to be implemented by subclasses.
     *
     * After this the {@link #run()} method will commit any trained weights defined by the
     * relevancy model.
     *
     * @throws IOException if there is a problem accessing supporting data or writing weights
     * @throws InterruptedException if execution has been interrupted
     */
    public abstract void train(RelevancyModel model) throws IOException, InterruptedException;

    /**
     * Determines and extracts type information from the given exception
     * cause.
     *
     * @param cause cause of failure
     * @return the type of exception, or null if this is not available
     */
    private static String getType(Throwable cause) {
        if ( cause instanceof BradatoThrowable ) {
            // For Bradato exceptions, the error code is recorded in place of the class name.
            return ((BradatoThrowable)cause).getErrorCode().toString();
        }
        if ( cause != null ) {
            return cause.getClass().getSimpleName();
        }
        return null;
    }

    /**
     * Extracts message strings from the given cause.
     *
     * If there is no message for this cause, the cause chain is searched for the
     * first available message.
     */
    private static String getMessage(Throwable cause) {
        if ( cause != null ) {
            String message = cause.getMessage();
            // The first non-null message down the cause chain is used; if no exception has one,
            // the result is null.
            return (message != null) ? message : getMessage( cause.getCause() );
        }
        return null;
    }

    /**
     * Marks the trainer as failed, storing error information in the model options.
     *
     * @param model the model to annotate as failed
     * @param cause the reason for the failure
     */
    private void failRelevancyModel(RelevancyModel model, Throwable cause) {
        try {
            model.setSource( RelevancyModel.Source.FAILED );
            model.setOption(ERROR_TYPE, getType(cause));
            model.setOption(ERROR_MESSAGE, getMessage(cause));
            service.updateRelevancyModel(model);
        } catch ( Throwable e ) {
            log.warn(RelevancyError.TRAINING_FAILED, e, "Failed to mark relevancy model as failed: %s, version=%s", model.getName(), model.getVersion());
        }
    }

    private void deleteRelevancyModel(String name, long version) {
        try {
            service.deleteRelevancyModel(name, version);
        } catch ( IllegalStateException e ) {
            // log at debug level and move on
            log.debug("Failed to delete relevancy model: %s", e.getMessage());
        } catch ( Throwable e ) {
            log.warn(RelevancyError.DELETE_MODEL_FAILED, e, "Failed to delete relevancy model: %s, version=%s", name, version);
        }
    }
}
