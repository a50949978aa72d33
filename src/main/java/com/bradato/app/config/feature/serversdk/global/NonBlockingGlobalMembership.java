/*
 * Gives the SDK a group membership bound to one group name, with added and removed events
 * delivered asynchronously. The underlying membership's callbacks only enqueue an event, and a
 * worker thread started in the constructor drains the queue in arrival order and calls the SDK
 * listener. The thread keeps running until close stops it.
 */
package com.bradato.app.config.feature.serversdk.global;

import com.bradato.platform.util.Pair;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.global.GlobalMembership;
import com.bradato.sdk.server.global.MembershipListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Class NonBlockingGlobalMembership.
 */
public class NonBlockingGlobalMembership implements GlobalMembership {

	private final com.bradato.admin.api.model.config.GlobalMembership membership;
	private final String group;
	/**
	 * TRUE marks an added member and FALSE a removed one; the queue is unbounded, so enqueueing
	 * never blocks the membership's callback.
	 */
	private final BlockingQueue<Pair<Boolean,String>> values = new LinkedBlockingQueue<Pair<Boolean,String>>();
	private final Thread thread;
	private volatile MembershipListener listener = null;
	private volatile boolean running = true;
	
	/**
	 * Instantiates a new non blocking global membership.
	 *
	 * @param name the name
	 * @param gm the gm
	 */
	public NonBlockingGlobalMembership(String name, com.bradato.admin.api.model.config.GlobalMembership gm) {
		this.membership = gm;
		this.group = name;
		this.thread = new Thread() {
			public void run() {
				while (running) {
					Pair<Boolean,String> value;
					try {
						// The timed poll lets the loop recheck running at least every 30 seconds
						// when no events arrive.
						value = NonBlockingGlobalMembership.this.values.poll(30,TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						break;
					}
					// Queued membership events are handed to the listener on this thread.
					MembershipListener l = listener;
					// An event taken while no listener is set is discarded, not requeued.
					if (value != null && l != null) {
						if (value.getFirst()) {
							l.added(value.getSecond());
						} else {
							l.removed(value.getSecond());
						}
					}
				}
			};
		};
		this.thread.setName("NonBlocking-GlobalMembership-"+name);
		this.thread.start();
	}
	
	@Override
	public void close() throws IOException {
		this.membership.close();
		running = false;
		// The interrupt wakes the worker from its poll at once; join then waits for it to end, and
		// an interrupt of the closing thread is rethrown as an IOException. Events still queued at
		// that point are dropped.
		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void listen(MembershipListener listener) throws BradatoException {
		// Set before registering, so the current members replayed at registration already find
		// the listener.
		this.listener = listener;
		this.membership.listen(group, new NonBlockingMembershipListener());
	}

	@Override
	public void add(String name) throws BradatoException {
		this.membership.add(group, name);

	}

	@Override
	public void remove(String name) throws BradatoException {
		this.membership.remove(group, name);
	}

	@Override
	public List<String> listMembers() throws BradatoException {
		return this.membership.listMembers(group);
	}

	private final class NonBlockingMembershipListener implements com.bradato.admin.api.model.config.MembershipListener {
		public NonBlockingMembershipListener() {
		}
		
		@Override
		public void added(String name) {
			NonBlockingGlobalMembership.this.values.add(new Pair<Boolean,String>(Boolean.TRUE,name));
			
		}

		@Override
		public void removed(String name) {
			NonBlockingGlobalMembership.this.values.add(new Pair<Boolean,String>(Boolean.FALSE,name));			
		}
		
	}

}
