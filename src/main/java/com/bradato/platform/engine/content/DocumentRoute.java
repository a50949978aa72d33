/*
 * Holds one boolean per destination that routers set for the current document, plus a
 * force-consistent flag; reset clears both and must run before each document is routed so earlier
 * targets do not leak.
 */
package com.bradato.platform.engine.content;

import java.util.Arrays;

public class DocumentRoute {
	private boolean forceConsistent = false;
	protected final boolean[] docRouting;

	public DocumentRoute(int size) {
		docRouting = new boolean[size];
	}

	public boolean isRouteTo(int index) {
		return docRouting[index];
	}

	public boolean isForceConsistent() {
		return forceConsistent;
	}

	public void forceConsistent() {
		forceConsistent = true;
	}

	public void routeDirect(int endPointId) {
		docRouting[endPointId] = true;
	}

	public void routeEverywhere() {
		Arrays.fill(docRouting, true);
	}

	public void reset() {
		forceConsistent = false;
		Arrays.fill(docRouting, false);
	}
}
