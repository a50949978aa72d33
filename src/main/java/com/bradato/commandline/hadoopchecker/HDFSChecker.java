/*
 * Checks HDFS access by getting the file system from the shared Hadoop helper, then prints a
 * success line and runs the inherited HDFS test twice, first with 1 and false, then with 3 and
 * true.
 */
package com.bradato.commandline.hadoopchecker;

import com.bradato.platform.store.HadoopUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.annotation.ConfigurationOption;

import org.apache.hadoop.fs.FileSystem;

@ConfigurationOption(
					 description="Checks write/read/append/delete for HDFS."
)
public class HDFSChecker extends AbstractHadoopChecker {

    /**
     * The name of the executable script to launch this class.
     */
    public static final String EXEC_NAME = "checkHDFS";

    @Override
    protected void internalRun() throws BradatoException {
	printHeader("Checking HDFS .............");
	log.info("Connecting to HDFS filesystem...");
	FileSystem fs = null;
	try {
	    fs = HadoopUtils.instance.getFileSystem();
	} catch (BradatoException ex){
	    // When no connection can be made, every HDFS check, including those never reached, is
	    // printed as failed before the exception is rethrown.
	    printFailureMsg("Checking HDFS connection   \t\t[",
			    "Checking HDFS directory create\t\t[", 
			    "Checking HDFS file create\t   \t[", 
			    "Checking HDFS file append\t   \t[",
			    "Checking HDFS replication\t   \t[", 
			    "Checking HDFS file read\t   \t\t[");
	    throw ex;
	}
	log.info("Successfully connected to HDFS filesystem");
	printSuccessMsg("Checking HDFS connection   \t\t[");
	testHDFS(fs, 1, false);
	testHDFS(fs, 3, true);
    }


}
