/*
 * A content pointer that also exposes the File holding its content.
 */
package com.bradato.sdk.ingest;

import java.io.File;

public interface FileBasedContentPointer extends ContentPointer {

  File getFile();

}
