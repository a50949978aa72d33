/*
 * Runs a smoke test of HBase through a connection from the shared Hadoop helper. It first gets a
 * namespace, creating the test one or falling back to a configured existing one, and then
 * recreates a test table with two column families. It then writes rows, appends to a column and
 * deletes a row, reading back after each step to check the stored values. Every write goes through
 * a try helper and every check through an assert helper, and each turns a failure into a
 * BradatoException. The finally block of internalRun drops the table, and drops the namespace too
 * only when it is the test one.
 */
package com.bradato.commandline.hadoopchecker;

import com.bradato.platform.store.HadoopUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.HadoopCheckerError;
import com.bradato.sdk.server.annotation.ConfigurationOption;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

@ConfigurationOption(
					 description="Checks create/put/append/delete for HBase"
)
/**
 * Checks HBase
 */
public class HBaseChecker extends AbstractHadoopChecker {
    /** The name of the executable script to launch this class. */
    public static final String EXEC_NAME = "checkHBase";
    /**
     * Namespace the checker first tries to create; deleteNamespace drops a namespace only when its
     * name matches this one, ignoring case.
     */
    public static String TEST_NAMESPACE="attiviotest";
    /**
     * Table name used inside whichever namespace is chosen, so a fallback run puts its test table
     * into the configured namespace.
     */
    public static String TEST_TABLE_NAME="hadoopchecker";
	
    /** Names of families for test data. */
    enum Family {
	/**
	 * Column families of the test table; createTable adds both, and each test row holds cells in
	 * just one of them.
	 */
	bush,
	    clinton;
		
	//bytes are cached for easy test set up and assertions
	private final byte[] bytes=Bytes.toBytes(this.name());

	public byte[] bytes() {
	    return bytes;
	}
    }

    /** Names of columns for test data. */
    enum Column {
	firstName,
	    birthYear,
	    position;
		
	//bytes are cached for easy test set up and assertions
	private final byte[] bytes=Bytes.toBytes(this.name());

	public byte[] bytes() {
	    return bytes;
	}
    }
	
    private void checkNamespace(){
	HadoopUtils.instance.getHBaseNamespace();
    }

    @Override
    protected void internalRun() throws BradatoException {
	HadoopUtils.instance.getHBaseNamespace();
	// Set only after every check passes; the finally block uses it to decide whether cleanup
	// errors are thrown or only logged.
	boolean tryCompleted=false;
	printHeader("Checking HBase .............");
	
	Connection conn = HadoopUtils.instance.getConnection();
	// The test namespace is tried first and the configured namespace is the fallback; null means
	// neither could be used.
	TableName tName = createNamespace(conn, TEST_NAMESPACE, HadoopUtils.PName.HBASE_NAMESPACE.value());
	if (tName==null){
	    // Both the namespace and the table checks are marked failed, since no table can be created
	    // without a namespace.
	    printFailureMsg("Checking HBase Namespace create  \t[",
			    "Checking HBase Table create   \t\t[");
	    log.error(HadoopCheckerError.CONFIGURATION_ERROR, "Error unable to create or find an existing namespace. HBase failed tests.");
	    throw new BradatoException(HadoopCheckerError.CONNECTION_ERROR, 
				       "Error unable to create or find a namespace %s. HBase failed tests.", HadoopUtils.PName.HBASE_NAMESPACE.value());
	}
	try (Table t = conn.getTable(tName)) {
	    // Drops any table left over from an earlier run, because createTable refuses to reuse an
	    // existing one. Both run inside the try, so a failure still cleans up in the finally.
	    deleteTable(conn, tName);
	    createTable(conn, tName);

	    //lots of puts
	    tryPut(t, Family.bush,     "george",  1946, "president");
	    tryPut(t, Family.bush,     "jeb",     1953, "governor");
	    tryPut(t, Family.clinton,  "bill",    1946, "president");
	    tryPut(t, Family.clinton,  "hilary",  1947, "secretary of state");
	    // Reads each row back by its key and compares birth year and position; the year was stored
	    // as a 4-byte int, so it is decoded with Bytes.toInt.
	    assertGet(t, Family.bush, "george",  1946, "president");
	    assertGet(t, Family.bush, "jeb",     1953, "governor");
	    assertGet(t, Family.clinton, "bill",    1946, "president");
	    assertGet(t, Family.clinton, "hilary",  1947, "secretary of state");

	    //lots of appends
	    tryAppendPosition(t, Family.bush,     "george",  "governor");
	    tryAppendPosition(t, Family.clinton,  "bill",    "governor");
	    tryAppendPosition(t, Family.clinton,  "hilary",  "senator");
	    // Append adds bytes to the end of the existing cell with no separator, so president
	    // followed by governor is stored as presidentgovernor, which assertGet rebuilds by joining
	    // its positions with an empty string.
	    assertGet(t, Family.bush, "george",  1946, "president", "governor");
	    assertGet(t, Family.clinton, "bill",    1946, "president", "governor");
	    assertGet(t, Family.clinton, "hilary",  1947, "secretary of state", "senator");

	    //delete for a row, rest shoudl be untouched
	    tryDeleteRow(t, Family.bush, "george");
	    // The delete removed the only family that row held, so reading the same row key must now
	    // give no cells at all.
	    assertRemoved(t, Family.bush, "george");
	    tryCompleted=true;
	} catch (IOException io){
	    // Only IOException is wrapped here; a BradatoException from a helper passes straight out,
	    // and the finally block still runs.
	    throw new BradatoException(HadoopCheckerError.CONNECTION_ERROR, io, "Trouble manipulating table %s", tName.getNameWithNamespaceInclAsString());
	} finally {
	    // Cleanup needs a live connection; without one the table cannot be dropped, so the
	    // leftover is reported instead.
	    if (conn==null || conn.isClosed() || conn.isAborted()){
		BradatoException ae = new BradatoException(HadoopCheckerError.CLEANUP_ERROR, 
							      "Connection was closed before delete could be issued. Namespace:table test:hadoopchecker may still exists in HBase");
		// After a passing run a cleanup failure is the only problem, so it is thrown; after a
		// failure it is only logged, so it does not replace the exception already leaving the try.
		if (tryCompleted){
		    throw ae;
		} else {
		    log.error(ae);
		}
	    } else {
		try {
		    deleteTable(conn, tName);
		    // Runs after the table drop because HBase removes only an empty namespace;
		    // deleteNamespace itself skips any namespace other than the test one.
		    deleteNamespace(conn, tName);
		} catch (BradatoException ae){
		    if (tryCompleted){
			throw ae;
		    } else {
			log.error(ae);
		    }
		}
	    }
	}
    }
	
    /**
     * Tries to create the namespace named by the first argument, and on any exception, such as the
     * namespace already existing, falls back to the namespace named by the second; returns the
     * test table name inside whichever works, or null.
     */
    private TableName createNamespace(Connection conn, String uniqueTablename, String existTableName){
	log.debug("Creating namespace [%s]", uniqueTablename);
	TableName result=null;
	try (Admin admin = conn.getAdmin()){
	    NamespaceDescriptor nd = NamespaceDescriptor.create(uniqueTablename).build();
	    admin.createNamespace(nd);
	    result=TableName.valueOf(uniqueTablename, TEST_TABLE_NAME);
	    printSuccessMsg("Checking HBase Namespace create  \t[");
	} catch (Exception ex){
	    log.error(HadoopCheckerError.HBASE_MODIFICATION_ERROR, ex, "Error creating namespace [%s].", uniqueTablename);
	    result=connectExistingNamespace(conn, existTableName);
	}
	return result;
    }

    /**
     * Returns the test table name inside the given namespace when it exists, or null when the name
     * is empty, the namespace is missing or the lookup fails.
     */
    private TableName connectExistingNamespace(Connection conn, String namespace){
	if (StringUtils.isEmpty(namespace)){
	    log.warn(HadoopCheckerError.HBASE_MODIFICATION_ERROR, "hbase.store.namespace is not set in the properties file. Cannot further test HBase.");
	    return null;
	}
	log.debug("Creating existing namespace [%s]", namespace);
	TableName result=null;
	try (Admin admin = conn.getAdmin()){
	    try {
		// Used only as an existence probe: the table list is ignored, and a missing namespace
		// raises NamespaceNotFoundException.
		admin.listTableNamesByNamespace(namespace);
		log.info("Namespace [%s] exists. Can test creating tables.", namespace);
		result=TableName.valueOf(namespace, TEST_TABLE_NAME);
		// The namespace create check is still recorded as failed, since creating the test
		// namespace did not work even though testing goes on here.
		msgsMap.put("Checking HBase Namespace create  \t[", "FAILED");
            } catch (NamespaceNotFoundException e){
		log.error(HadoopCheckerError.HBASE_MODIFICATION_ERROR, e, "Error namespace [%s] does not exist. Further testing HBase will fail.", namespace);
	    }
	} catch (Exception ex){
	    log.error(HadoopCheckerError.HBASE_MODIFICATION_ERROR, ex, "Error finding namespace [%s].", namespace);
	}	
	return result;

    }
	
    private void deleteNamespace(Connection conn, TableName table) throws BradatoException{
	// Keeps the configured namespace in place: only the test namespace, compared
	// case-insensitively, is deleted.
	if (table.getNamespaceAsString().compareToIgnoreCase(TEST_NAMESPACE)!=0){
	    log.debug("Not deleting the existing namespace [%s]", table.getNamespaceAsString());
	    return;
	}
	log.debug("Deleting namespace [%s]", table.getNamespaceAsString());
	try(Admin admin = conn.getAdmin()){
	    admin.deleteNamespace(table.getNamespaceAsString());
	} catch (IOException io){
	    // A failed namespace delete is logged rather than thrown, so it never fails the run.
	    log.error(HadoopCheckerError.CLEANUP_ERROR, io, "Error deleting namespace %s.", table.getNamespaceAsString());
	}
    }
	
    private void createTable(Connection conn, TableName table) throws BradatoException{
	log.debug("Creating table %s with conn %s", table.getNameWithNamespaceInclAsString(), conn);
	HTableDescriptor descriptor = new HTableDescriptor(table);
	descriptor.addFamily(new HColumnDescriptor(Family.bush.bytes()));
	descriptor.addFamily(new HColumnDescriptor(Family.clinton.bytes()));
	try(Admin admin = conn.getAdmin()) {
	    // Refuses rather than dropping and recreating, because internalRun already removes any
	    // leftover table just before this call; a table still present means that removal did not
	    // take effect.
	    if (admin.tableExists(table)){
		printFailureMsg("Checking HBase Table create   \t\t[");
		throw new BradatoException(HadoopCheckerError.TABLE_EXISTS, "Cannot create table %s. Table already exists. May indicate an improper cleanup from a previous run", table.getNameWithNamespaceInclAsString());
	    }
	    admin.createTable(descriptor);
	    printSuccessMsg("Checking HBase Table create   \t\t[");
	} catch (IOException io){
	    printFailureMsg("Checking HBase Table create   \t\t[");
	    throw new BradatoException(HadoopCheckerError.HBASE_MODIFICATION_ERROR, io, "Error creating table %s.", descriptor);
	}
    }
	
    private void deleteTable(Connection conn, TableName table) throws BradatoException{
	log.debug("Deleting table %s if exists", table.getNameWithNamespaceInclAsString());
	try(Admin admin = conn.getAdmin()) {
	    // A missing table is not an error, which lets this run both before createTable and during
	    // cleanup.
	    if (admin.tableExists(table)){
		log.trace("Table %s exists. Preparing to delete", table.getNameWithNamespaceInclAsString());
		// HBase deletes only disabled tables, so an enabled table is disabled first; an already
		// disabled one is deleted directly.
		if (admin.isTableEnabled(table)) {
		    log.trace("Disabling table %s", table.getNameWithNamespaceInclAsString());
		    admin.disableTable(table);					
		}
		log.trace("Deleting table %s (confirmed it exists)", table.getNameWithNamespaceInclAsString());
		admin.deleteTable(table);
		log.debug("Deleted table %s", table);
	    } else {
		log.debug("Skipping delete table %s. Table doesn't exist", table);
	    }
	} catch (IOException io){
	    throw new BradatoException(HadoopCheckerError.CLEANUP_ERROR, io, "Error dropping table %s. Table may still remain in HBase", table);
	}  
    }
	
    /**
     * Row keys are the first names as UTF-8 bytes, so a row is found by name alone, whatever
     * family it uses.
     */
    private byte[] getRow(String row){
	return Bytes.toBytes(row);
    }
	
    /**
     * Fetches the whole row and checks birthYear and position in the given family; the positions
     * are joined with no separator to match cells grown by appends.
     */
    private void assertGet(Table table , Family family, String firstName, int birthYear, String... position) throws BradatoException{
	Get get = new Get(getRow(firstName));
	try {
	    Result result = table.get(get);
	    assertEquals(result, family, Column.birthYear, birthYear);
	    assertEquals(result, family, Column.position,  StringUtils.join(position, ""));
	} catch (IOException io){
	    throw new BradatoException(HadoopCheckerError.HBASE_MODIFICATION_ERROR, "Failed to get (%s, %s) from table %s", family.name(), firstName, table);
	}
    }

    private void assertRemoved(Table table , Family family, String firstName) throws BradatoException{
	Get get = new Get(getRow(firstName));
	try{
	    Result result = table.get(get);
	    // Passes only when the row has no cells left in any family.
	    if (!result.isEmpty()){
		throw new BradatoException(HadoopCheckerError.ASSERTION_ERROR, "Got unexpected result. Expected missing row for (%s, %s) but got [%s]", firstName, family.name(), result.rawCells());
	    }
	} catch (IOException io){
	    throw new BradatoException(HadoopCheckerError.HBASE_MODIFICATION_ERROR, "Failed to get (%s, %s) from table %s", family.name(), firstName, table);
	}
    }

    private void assertEquals(Result r, Family family, Column c, String expected) throws BradatoException{
	String got=Bytes.toString(r.getValue(family.bytes(), c.bytes()));
	if (!expected.equals(got)){
	    throw new BradatoException(HadoopCheckerError.ASSERTION_ERROR, "Got unexpected result. Expected: [%s] Got: [%s]", expected, got);
	}
    }
	
    /**
     * This int overload exists because birthYear is written with Bytes.toBytes(int), and only
     * Bytes.toInt decodes those same 4 bytes back to the number.
     */
    private void assertEquals(Result r, Family family, Column c, int expected) throws BradatoException{
	int got=Bytes.toInt(r.getValue(family.bytes(), c.bytes()));
	if (expected!=got){
	    throw new BradatoException(HadoopCheckerError.ASSERTION_ERROR, "Got unexpected result. Expected: [%s] Got: [%s]", expected, got);
	}
    }
	
    /**
     * Writes birthYear and position in one Put, so both cells of the row are stored by a single
     * call.
     */
    private void tryPut(Table table, Family family, String firstName, int birthYear, String position) throws BradatoException{
	Put put = new Put(getRow(firstName));
	put.addColumn(family.bytes(), Column.birthYear.bytes(), Bytes.toBytes(birthYear));
	put.addColumn(family.bytes(), Column.position.bytes(), Bytes.toBytes(position));
	try {
	    table.put(put);
	} catch (IOException io){
	    throw new BradatoException(HadoopCheckerError.HBASE_MODIFICATION_ERROR, "Failed to put (%s, %s, %s, %s) into table %s", family.name(), firstName, birthYear, position, table);
	}
    }
	
    /**
     * Appends to the position cell on the server, leaving birthYear unchanged.
     */
    private void tryAppendPosition(Table table, Family family, String firstName, String position) throws BradatoException{
	Append append = new Append(getRow(firstName));
	append.add(family.bytes(), Column.position.bytes(), Bytes.toBytes(position));
	try {
	    table.append(append);
	} catch (IOException io){
	    throw new BradatoException(HadoopCheckerError.HBASE_MODIFICATION_ERROR, "Failed to append (%s, %s, %s) into table %s", family.name(), firstName, position, table);
	}
    }
	
    /**
     * Deletes every column of one family in the row, not the whole row; cells in other families of
     * that row would stay.
     */
    private void tryDeleteRow(Table table, Family family, String firstName) throws BradatoException{
	Delete delete = new Delete(getRow(firstName));
	delete.addFamily(family.bytes());
	try {
	    table.delete(delete);
	} catch (IOException io){
	    throw new BradatoException(HadoopCheckerError.HBASE_MODIFICATION_ERROR, "Failed to delete (%s, %s) from table %s", family.name(), firstName, table);
	}
    }
}
