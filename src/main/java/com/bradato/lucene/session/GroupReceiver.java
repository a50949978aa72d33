/*
 * Receives group data buffers by group and index, plus each group's footer with its size.
 */
package com.bradato.lucene.session;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface GroupReceiver {

	public void receiveGroupFooter(int group, int size) throws IOException;
	
	public void receiveGroupData(int group, int index, ByteBuffer buffer) throws IOException;
	
}
