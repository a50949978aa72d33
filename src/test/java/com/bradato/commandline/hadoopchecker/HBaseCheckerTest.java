/*
 * Runs HBaseChecker against mocked HBase objects in which table creation fails, and checks that
 * the scratch namespace is still deleted. ConnectionFactory is mocked statically, so internalRun
 * receives the mock connection and its mock Admin.
 */
package com.bradato.commandline.hadoopchecker;

import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.bradato.sdk.BradatoException;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.junit.Test;
import org.mockito.MockedStatic;

/**
 * The HBase check removes its scratch namespace whatever step fails.
 */
public class HBaseCheckerTest {

    @Test
    public void scratchNamespaceIsDeletedWhenTableCreateFails() throws Exception {
        Admin admin = mock(Admin.class);
        // Every createTable call throws, so internalRun cannot succeed past table creation.
        doThrow(new IOException("no room")).when(admin).createTable(any(HTableDescriptor.class));
        Connection conn = mock(Connection.class);
        when(conn.getAdmin()).thenReturn(admin);
        // The static mock is active only inside this block, and closing it restores the real
        // ConnectionFactory.
        try (MockedStatic<ConnectionFactory> factory = mockStatic(ConnectionFactory.class)) {
            factory.when(() -> ConnectionFactory.createConnection(any(Configuration.class))).thenReturn(conn);
            try {
                new HBaseChecker().internalRun();
                fail("the failed table create is reported");
            } catch (BradatoException expected) {
                // the create failure
            }
        }
        // This is checked after the failure was caught, because cleanup must still delete
        // TEST_NAMESPACE.
        verify(admin).deleteNamespace(HBaseChecker.TEST_NAMESPACE);
    }
}
