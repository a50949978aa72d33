/*
 * Gives the SDK a global variable whose set, read and compare-and-set calls pass straight through.
 * Change notifications instead go through an unbounded queue to a worker thread started in the
 * constructor. The underlying callback only enqueues the new value, and the worker calls the SDK
 * listener in arrival order until close stops the thread.
 */
package com.bradato.app.config.feature.serversdk.global;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.global.GlobalVariable;
import com.bradato.sdk.server.global.VariableListener;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Class NonBlockingGlobalVariable.
 */
public class NonBlockingGlobalVariable implements GlobalVariable {

	/**
	 * The Class StringWrapper.
	 */
	private static final class StringWrapper {
		/**
		 * Wrapping lets a null value pass through the queue, since LinkedBlockingQueue rejects
		 * null elements.
		 */
		private final String value;
		
		/**
		 * Instantiates a new string wrapper.
		 *
		 * @param v the v
		 */
		public StringWrapper(String v) {
			this.value = v;
		}
	}
	private final com.bradato.admin.api.model.config.GlobalVariable var;
	private final BlockingQueue<StringWrapper> values = new LinkedBlockingQueue<StringWrapper>();
	private final Thread thread;
	private volatile VariableListener listener = null;
	private volatile boolean running = true;

	/**
	 * Instantiates a new non blocking global variable.
	 *
	 * @param name the name
	 * @param var the var
	 */
	public NonBlockingGlobalVariable(String name, com.bradato.admin.api.model.config.GlobalVariable var) {
		this.var = var;
		this.thread = new Thread() {
			public void run() {
				while (running) {
					StringWrapper value;
					try {
						// The 30-second timeout lets a cleared running flag be noticed when no
						// changes arrive; an interrupt from close ends the loop at once.
						value = values.poll(30,TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						break;
					}
					if (value != null) {
						VariableListener l = listener;
						if (l != null) {
							// The underlying callback carries only the value, so the name captured
							// from the constructor is supplied here.
							l.changed(name,value.value);
						}
					}
				}				
			};
		};
		this.thread.setName("NonBlocking-GlobalVariable-"+name);
		this.thread.start();
	}
	

	@Override
	public void close() throws IOException {
		this.var.close();
		this.running = false;
		this.thread.interrupt();
		try {
			this.thread.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		
	}


	

	@Override
	public void listen(final VariableListener listener) throws BradatoException {
		// Set before registering so that events from the adapter find it; a value taken while no
		// listener is set is dropped.
		this.listener = listener;
		this.var.listen(new NonBlockingVariableListener());		
	}

	private final class NonBlockingVariableListener implements com.bradato.admin.api.model.config.VariableListener {
		public NonBlockingVariableListener() {
		}
		
		@Override
		public void changed(String value) {
			NonBlockingGlobalVariable.this.values.add(new StringWrapper(value));			
		}		
	}
	
	@Override
	public void set(final String value) throws BradatoException {
		this.var.set(value);
	}

	@Override
	public String getCurrentValue() throws BradatoException {
		return this.var.getCurrentValue();
	}

	@Override
	public boolean compareAndSet(String expectedValue, String newValue) throws BradatoException {
		return this.var.compareAndSet(expectedValue, newValue);
	}

	
}
