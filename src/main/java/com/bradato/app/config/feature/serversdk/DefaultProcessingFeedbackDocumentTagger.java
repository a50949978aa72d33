/*
 * Records a processing outcome on a document as four values: component name, level, error code and
 * message. Nothing is recorded when the level is DEBUG and debug tagging is off. The code comes
 * from a BradatoThrowable's error code, or is "unknown" otherwise. The message is the formatted
 * caller message, or the exception's message when the caller gives none, or a fixed fallback.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.sdk.BradatoThrowable;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.server.component.ingest.ProcessingFeedbackDocumentTagger;

/**
 * A basic processing result tagger.
 */
public class DefaultProcessingFeedbackDocumentTagger implements ProcessingFeedbackDocumentTagger {

	/**
	 * False by default, so DEBUG-level calls add nothing until setTagDebugMessages(true) is
	 * called.
	 */
	private boolean tagDebugMessages = false;

	@Override
	public void tag(String stageName,
			ProcessingResultLevel level,
			IngestDocument doc,
			Exception e,
			String message, Object... args) {
		if(level==ProcessingResultLevel.DEBUG && !tagDebugMessages){
			return;
		}
		doc.addValue("processing.feedback.component", stageName);
		doc.addValue("processing.feedback.level", level.toString());
		// A null exception is not a BradatoThrowable, so it also yields the code "unknown".
		if(e instanceof BradatoThrowable){
			doc.addValue("processing.feedback.code", ((BradatoThrowable)e).getErrorCode().toString());
		}else{
			doc.addValue("processing.feedback.code", "unknown");
		}
		// Null and empty messages are treated alike. e may be null here, since the checks below
		// allow for it.
		if(message==null || message.length()==0){
			if(e!=null && e.getMessage()!=null && e.getMessage().length()!=0){
				doc.addValue("processing.feedback.message", e.getMessage());
			}else{
				doc.addValue("processing.feedback.message", "Unknown processing error");
			}
		}else{
			doc.addValue("processing.feedback.message", format(message, args));
		}
	}

	public boolean isTagDebugMessages() {
		return tagDebugMessages;
	}

	public void setTagDebugMessages(boolean tagDebugMessages) {
		this.tagDebugMessages = tagDebugMessages;
	}

	/**
	 * Arguments are applied only when present, so a message with a literal percent sign passes
	 * through untouched when there are none. If String.format throws, for example for message
	 * "rate %d" with argument "x", the result is "Message Format Error: rate %d: [x]".
	 */
	private static String format(String message, Object... args) {
		if(args == null || args.length == 0){
			return message;
		}else{
			try{
				return String.format(message, args);
			}catch(RuntimeException e){
				StringBuilder buffer = new StringBuilder();
				buffer.append("Message Format Error: ");
				buffer.append(message);
				buffer.append(": [");
				buffer.append(args[0]);
				for(int i = 1; i < args.length; i++){
					buffer.append(", ").append(args[i]);
				}
				buffer.append("]");
				return buffer.toString();
			}
		}

	}
}
