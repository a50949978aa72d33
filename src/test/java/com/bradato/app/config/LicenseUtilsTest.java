/*
 * Tests that LicenseUtils accepts no licence. parseLicense rejects an existing file with a message
 * that names the file and says it cannot be verified. It rejects a missing file with a message
 * saying the file does not exist. checkLicense returns null when the licence property points at an
 * empty file.
 */
package com.bradato.app.config;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.bus.PsbProperties;
import com.bradato.sdk.BradatoException;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The licence check: no licence can be verified, so every licence is refused, with a message that
 * says why.
 */
public class LicenseUtilsTest {

    @Test
    public void parseLicenseRefusesAnExistingLicense() throws Exception {
        File f = File.createTempFile("test", ".license");
        try {
            try (FileOutputStream out = new FileOutputStream(f)) {
                // The file exists and has content, so the refusal below concerns verification, not
                // a missing file.
                out.write("company=Example\nsignature=abc\n".getBytes("UTF-8"));
            }
            try {
                LicenseUtils.parseLicense(f.toURI());
                fail("a license was accepted");
            } catch (BradatoException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("cannot be verified"));
                assertTrue(e.getMessage(), e.getMessage().contains(f.getName()));
            }
        } finally {
            f.delete();
        }
    }

    @Test
    public void parseLicenseReportsAMissingFile() {
        // The nanoTime suffix names a directory not expected to exist, so the file inside it is
        // missing.
        File f = new File(System.getProperty("java.io.tmpdir"), "no-such-dir-" + System.nanoTime() + "/bradato.license");
        try {
            LicenseUtils.parseLicense(f.toURI());
            fail("a missing license was accepted");
        } catch (BradatoException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
        }
    }

    @Test
    public void checkLicenseFindsNoAcceptableLicense() throws Exception {
        File f = File.createTempFile("test", ".license");
        // The previous value is kept so the finally block can restore it.
        String old = System.getProperty(LicenseUtils.LICENSE_PROP);
        try {
            PsbProperties.setProperty(LicenseUtils.LICENSE_PROP, f.getAbsolutePath());
            // The temporary file is empty; checkLicense gives null rather than throwing when no
            // licence is acceptable.
            assertNull(LicenseUtils.checkLicense());
        } finally {
            PsbProperties.setProperty(LicenseUtils.LICENSE_PROP, old);
            f.delete();
        }
    }
}
