package com.selvolix.iontesterrobotlib;

import com.selvolix.iontesterrobotlib.trades.TransactionCallback;
import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvObject;
import com.selvolix.mkv.MkvPlatform;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvObjectType;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvObjectNotAvailableException;
import com.selvolix.mkv.exceptions.MkvObjectNotLocalException;
import com.selvolix.mkv.qos.MkvQoS;
import com.selvolix.robotframework.iontesterbot.keywords.IonTesterBot;
import com.selvolix.tprm.mkv.AutoLogContext;
import com.selvolix.tprm.mkv.MkvLogger;
import com.selvolix.tprm.robotframework.FunctionServer.FunctionCallResponse;
import com.selvolix.tprm.robotframework.FunctionServer.FunctionServer;
import com.selvolix.tprm.robotframework.RFCallableFunc;
import com.selvolix.tprm.robotframework.RFException;
import com.selvolix.tprm.robotframework.RFFuncResult;
import com.selvolix.tprm.robotframework.RFKeywordLogContext;
import com.selvolix.tprm.robotframework.RFPublishListener;
import com.selvolix.tprm.robotframework.RFRecord;
import com.selvolix.tprm.robotframework.RFRunner;
import com.selvolix.tprm.util.UtilDate;
import com.selvolix.tprm.util.UtilDouble;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.python.core.PyMethod;
import org.python.core.PyObject;
import org.robotframework.javalib.annotation.RobotKeyword;
import org.robotframework.javalib.annotation.RobotKeywords;

/**
 * Robot Framework keyword library. Each keyword runs its body inside an AutoLogContext
 * try-with-resources block, so the keyword log context is closed on return and on exception alike.
 */
@RobotKeywords
public class Core extends MQCore {

	/**
	 * With GLOBAL scope, Robot Framework creates one instance for the whole run. The source,
	 * timeout, pool and last executer therefore carry over between tests and suites.
	 */
	public static final String ROBOT_LIBRARY_SCOPE = "GLOBAL";
	public static final String ROBOT_LIBRARY_VERSION = "1.0.0a1";


	// Core Robot Mkv Library
	@SuppressWarnings("unused")
	protected IonTesterBot _robotMkvInterface;

	/**
	 * A single worker thread, so calls from execFunctionNoWait run one at a time in the order they
	 * were submitted. A later call waits until the earlier ones finish.
	 */
	protected java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newSingleThreadExecutor();

	/**
	 * Only ExecFunction sets this field, and each call replaces the previous executer.
	 * execFunctionAndGetResult and execFunctionNoWait leave it unchanged.
	 */
	FunctionExecuter lastExecFunction;


	public Core() {
		this("REFDATA");
	}

	/**
	 * The Mkv restart for the component type happens first, before the IonTesterBot is created. It
	 * runs on every construction, so each new Core resets the shared Mkv instance.
	 */
	public Core(String component_type) {
		setComponentType(component_type);
		_robotMkvInterface = new IonTesterBot();

		Log("Initializing %s; ComponentType {%s}, IONTESTER_SOURCE {}", getClass().getCanonicalName(), component_type);
	}


	public void LoggingDuringInitialization() {
		Log("*INFO* Initializing Mkv library");
	}


	@RobotKeyword
	/**
	 * 
	 * Get MKV component name
	 * 
	 * @concept Configuration
	 * @return String MKV component name
	 */
	public String getComponentName() {
		try (AutoLogContext mlc = RFKeywordLogContext.create("getComponentName")){
			return Mkv.getInstance().getProperties().getComponentName();
		}
	}


	@RobotKeyword
	/**
	*
	* Gets next Integer ID from a specific Chain;
	* This is based on the assumption that the field <code>idFieldName</code> is actually an Integer
	*
	* @concept MkvPublisher
	* @param  fullChainName chain name full qualified 
	* @param  idFieldName	name of ID field 
	* @param  timeout  		timeout in milliseconds used to subscribe the chain
	* @return int  			next ID = currentMaxID+1
	* 
	*/
	public int getNextIntegerIdFromChain(String fullChainName, String idFieldName, long timeout) throws RFException {
		try (AutoLogContext mlc = RFKeywordLogContext.create("getNextIntegerIdFromChain", idFieldName, timeout)){
			int currId;
			int currentMaxId = 0;
			RFRecord rfrecs[] = new RFRecord[0];
			try {
				rfrecs = subscribeChainRecords(fullChainName, timeout);
			} catch (Exception e) {
				throw new RFException("cannot subscribe chain " + fullChainName + ": " + e.getMessage());
			}
			currentMaxId = rfrecs.length;
			for(RFRecord rec: rfrecs){
				// Every record's ID field must parse as an int. A non-numeric value throws
				// NumberFormatException out of the keyword.
				currId = Integer.parseInt(new RFRunner(mlc).getRecordValue(rec, idFieldName));
				if (currId > currentMaxId){
					currentMaxId = currId;
				}
			}
			return currentMaxId+1;
		}
	}

	private String ionTesterSource;

	@RobotKeyword
	/**
	*
	* Sets IonTester source (function publish name)
	*
	* @concept Configuration
	* @param  ionTesterSource IonTester source (function publish name) 
	* 
	*/
	public void setIonTesterSource(String ionTesterSource){
		try (AutoLogContext mlc = RFKeywordLogContext.create("setIonTesterSource", ionTesterSource)){
			this.ionTesterSource = ionTesterSource;
		}
	}

	/**
	 * The default wait is 10000 ms, that is 10 s, until setIonTesterTimeout changes it.
	 */
	private long ionTesterTimeoutMSec = 10000;

	@RobotKeyword
	/**
	*
	* Sets IonTester timeout
	*
	* @concept Configuration
	* @param  ionTesterTimeoutMSec IonTester timeout 
	* 
	*/
	public void setIonTesterTimeout(long ionTesterTimeoutMSec){
		try (AutoLogContext mlc = RFKeywordLogContext.create("setIonTesterTimeout", ionTesterTimeoutMSec)){
			this.ionTesterTimeoutMSec = ionTesterTimeoutMSec;
		}
	}

	@RobotKeyword
	/**
	*
	* IonTester Command Executer; note IonTesterSource is set by setIonTesterSource
	*
	* @concept FunctionPublish
	* @param  iontester_args command executable and params 
	* 
	*/
	public void ITCmdExec(String iontester_args) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("ITCmdExec", iontester_args)){
			
			// The source stays null until setIonTesterSource is called. Because of the GLOBAL
			// scope, once it is set it stays in place for every later test.
			if (ionTesterSource==null){
				throw new TPRMTesterException("iontester source not set, must set via setIonTesterSource.");
			}
			// The function name is the source followed by "_ITCmdExec", so the source "IT1" calls
			// "IT1_ITCmdExec". The wait uses the timeout from setIonTesterTimeout.
			RFFuncResult res = execFunctionAndGetResult(ionTesterSource+"_ITCmdExec", ionTesterTimeoutMSec, "S", iontester_args);
			Log("ITCmdExec Result Code {%d} Msg {%s}", res.getResCode(), res.getResMsg());
			// The code and message are logged before the check, so a failing call still leaves its
			// details in the log. Any non-zero code fails the keyword.
			if (res.getResCode() != 0){
				throw new FCallFailureException();
			}
		}
	}

	@RobotKeyword
	/**
	* 
	* Convert milliseconds in seconds
	* 
	* @concept Supply
	* @param  msec Time in Milliseconds
	* @return long Time in Seconds
	* 
	*/
	public long ConvertFromMSecToSec(long msec){
		try (AutoLogContext mlc = RFKeywordLogContext.create("ConvertFromMSecToSec", msec)){
			// Rounds to the nearest second, with halves going up, for non-negative input: 1499 ms
			// gives 1 and 1500 ms gives 2. Integer division truncates toward zero, so negative
			// input rounds differently: -1500 gives -1 and -600 gives 0.
			return (msec+500)/1000;
		}
	}

	@RobotKeyword
	/**
	*
	* Supplies a type with single fields 
	*
	* @concept Supply
	* @param  typeName name of the type to be created 
	* @param  fields   single fields to be supplied 
	* 
	*/
	public void publishType(java.lang.String typeName, java.lang.String... fields) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("publishType", typeName, fields)){
			// A new publisher is made on every call, so this class keeps nothing between
			// publishType and unpublishType.
			TypePublisher instrPubl = new TypePublisher();
			instrPubl.publishType(typeName, fields);
		}
	}
	@RobotKeyword
	/**
	*
	* Unpublish a type
	*
	* @concept Supply
	* @param  typeName name of the type to be unpublished 
	* 
	*/
	public void unpublishType(java.lang.String typeName) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("unpublishType", typeName)){
			TypePublisher instrPubl = new TypePublisher();
			instrPubl.unpublishType(typeName);
		}
	}

	@RobotKeyword
	/**
	*
	* Unpublish a type
	*
	* @concept Supply
	* @param  typeName name of the type to be unpublished 
	* 
	*/
	public void unublishType(java.lang.String typeName) throws Exception{
		// The body is the same as unpublishType, under a second keyword name. Scripts may call
		// either one.
		try (AutoLogContext mlc = RFKeywordLogContext.create("unublishType", typeName)){
			TypePublisher instrPubl = new TypePublisher();
			instrPubl.unpublishType(typeName);
		}
	}


	@RobotKeyword
	/**
	*
	* Supplies a type with single fields; publish parameters are managed by a unique string 
	*
	* @concept Supply
	* @param  typeName    name of the type to be created 
	* @param  recordPrefix unique id used to manage type publish parameters
	* @param  fields      single fields to be supplied 
	* 
	*/
	public void publishTypeWithPattern(java.lang.String typeName, java.lang.String recordPrefix, java.lang.String... fields) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("publishTypeWithPattern", typeName, recordPrefix, fields)){
			TypePublisher instrPubl = new TypePublisher();
			instrPubl.publishTypeWithPattern(typeName, recordPrefix, fields);
		}
	}
	/**
	*
	* Unpublish a type
	*
	* @concept Supply
	* @param  typeName name of the type to be unpublished 
	* 
	*/
	@RobotKeyword
	public void unpublishTypeWithPattern(java.lang.String typeName, java.lang.String recordPrefix) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("unpublishTypeWithPattern", typeName, recordPrefix)){
			TypePublisher instrPubl = new TypePublisher();
			instrPubl.unpublishTypeWithPattern(typeName, recordPrefix);
		}
	}

	@RobotKeyword
	/**
	*
	* Publish a record
	* 
	* If type has fields with null value, they are skipped; 
	* in case all types are null, the record is REALLY supplied (no fields)
	*
	* @concept Supply
	* @param  recName   name of the record to be created
	* @param  typeName  type on which the record schema is based  
	* @param  values    list of value; values order matters and must match type fields order  
	* 
	*/
	public void publishRecord(String recName, String typeName, Object... values) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("publishRecord", recName, typeName, values)){
			// This passes the values through unchanged to the same RecordPublisher.publishRecord
			// call as publishRecordWithAllFields. Any handling of null values happens there.
			publishRecordWithAllFields(recName, typeName, values);
		}
	}

	
	@RobotKeyword
	/**
	*
	* Publish a record; all specified values are published even if they are null
	*
	* @concept Supply
	* @param  recName name of the record to be created
	* @param  typeName type on which the record schema is based  
	* @param  values list of value; values order matters and must match type fields order  
	* 
	*/
	public void publishRecordWithAllFields(String recName, String typeName, Object... values) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("publishRecordWithAllFields", recName, typeName, values)){
			RecordPublisher instrPubl = new RecordPublisher();
			instrPubl.publishRecord(recName, typeName, values);
		}
	}

	@RobotKeyword
	/**
	*
	* Supply Record
	*
	* @concept INTERNAL
	* @param  recName Record to be published
	* @param  fieldsAndValues List of field & values
	* 
	*/
	public void supplyRecord(String recName, String... fieldsAndValues) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("supplyRecord", recName, fieldsAndValues)){
			RecordPublisher instrPubl = new RecordPublisher();
			instrPubl.supplyRecord(recName, fieldsAndValues);
		}
	}

	@RobotKeyword
	/**
	*
	* Unpublish Record
	*
	* @concept Supply
	* @param  recName Record to be unpublished
	* 
	*/
	public void unpublishRecord(String recName) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("unpublishRecord", recName)){
			RecordPublisher instrPubl = new RecordPublisher();
			instrPubl.unpublishRecord(recName);
		}
	}

	@RobotKeyword
	/**
	* 
	* This keyword checks fields value of a record. The record is already published. 
	*
	* @concept Record
	* @param  recName Record name to be checked. Can be a pseudo record: lastpubrec@<tablepattern> or <record>@<pseudochain>
	* @param  timeout Timeout in milliseconds. 
	* @param  field_values List of field & values, field1 value1 field2 value2 field3 value3 
	* @return boolean 
	*/
	public boolean checkRecord(String recName, long timeout, String... field_values) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("checkRecord", recName, timeout, field_values)){
			RecordChecker recChecker = new RecordChecker();
			StringBuilder errMsg = new StringBuilder();
			// The checker fills errMsg on failure. A failure is returned as false, not thrown, so
			// the script decides what to do with it, and the message is logged only in that case.
			boolean ret = recChecker.checkRecord(recName, timeout, field_values, errMsg);
			if (ret == false){
				Log("checkRecord fails: "+errMsg.toString());
			}
			return ret; 
		}
	}


	@RobotKeyword
	/**
	*
	* Tests a record (skipping null fields); return PASS/FAIL at Robot layer 
	* 
	* @concept Supply
	* @param  recName 	  record name to be tested
	* @param  timeout 	  Timeout in milliseconds. 
	* @param  field_values Field values: field1 value1 field2 value2 field3 value3
	* 
	*/
	public void testRecord(String recName, long timeout, Object... field_values) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("testRecord", recName, timeout, field_values)){
			RecordChecker recChecker = new RecordChecker();
			// Unlike checkRecord, no boolean comes back, so a failing check can surface only as an
			// exception.
			recChecker.testRecord(recName, timeout, field_values);
		}
	}

	@RobotKeyword
	/**
	*
	* Wait Unpublish for a maximum of <limit> msec
	* 
	* @concept Supply
	* @param  publishName 	  publish name to be checked
	* @param  limit 	  	  max amount of waiting time before timeout expires
	* 
	*/
	public void publishShouldNotExistAfterTimeout(java.lang.String publishName, long limit) throws MkvException, TPRMTesterException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("publishShouldNotExistAfterTimeout", publishName, limit)){
			UnpublishChecker pubChck = new UnpublishChecker(publishName);
			pubChck.publishShouldNotExistAfterTimeout(limit);
		}
	}

	@RobotKeyword
	/**
	*
	* Wait Unpublish for a maximum of <limit> msec
	* 
	* @concept Supply
	* @param  publishName 	  publish name to be checked
	* @param  limit 	  	  max amount of waiting time before timeout expires
	* 
	*/
	public void waitForUnpublish(java.lang.String publishName, long limit) throws MkvException, TPRMTesterException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("waitForUnpublish", publishName, limit)){
			UnpublishChecker pubChck = new UnpublishChecker(publishName);
			pubChck.waitForUnpublish(limit);
		}
	}

	
	@RobotKeyword
	/**
	*
	* Check is the name passed as parameter is an existing publish on MKV PLatform
	*
	* @concept Supply
	* @param  publishName 	  publish name to be checked
	* 
	*/
	public void publishShouldExistOnPlatform(java.lang.String publishName) throws MkvException, TPRMTesterException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("publishShouldExistOnPlatform", publishName)){
			RecordChecker recChck = new RecordChecker();
			recChck.publishShouldExistOnPlatform(publishName);
		}
	}
	@RobotKeyword
	/**
	* 
	* Check is a publish doesn't exists on MKV PLatform
	*
	* @concept Supply
	* @param  publishName 	  publish name to be checked
	* 
	*/
	public void publishShouldNotExistOnPlatform(java.lang.String publishName) throws MkvException, TPRMTesterException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("publishShouldNotExistOnPlatform", publishName)){
			RecordChecker recChck = new RecordChecker();
			recChck.publishShouldNotExistOnPlatform(publishName);
		}
	}

	@RobotKeyword
	/**
	* 
	* Perform a check to see if a specific publish name exists in platform; return bool
	*
	* @concept Supply
	* @param  publishName publish name to be checked
	* @return boolean 
	* 
	*/
	public boolean doesPublishExistOnPlatform(String publishName) {
		try (AutoLogContext mlc = RFKeywordLogContext.create("doesPublishExistOnPlatform", publishName)){
			RecordChecker recChck = new RecordChecker();
			return recChck.doesPublishExistOnPlatform(publishName);
		}
	}


	@RobotKeyword
	/**
	* 
	* Gets record field value; caller should wait for record publish on its own; note if <rec> is pseudo record lastpubrec@<tablepattern>
	* then timeout parameter is not used 
	*
	* @concept Record
	* @param  rec  record name to be read
	* @param  timeout timeout in milliseconds. 
	* @param  field field to read
	* @return String value of the field or NULL in case of error 
	* 
	*/
	public String getRecordValue(String rec, long timeout, String field) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("getRecordValue", rec, timeout, field)){
			return new RFRunner(mlc).getRecordValue(rec, timeout, field);
		}
	}


	@RobotKeyword
	/**
	*
	* Supplies the chain based on the keyValuePairs;
	* record is expected to be already published by publishRecord  
	*
	* @concept Supply
	* @param  chainName   		Name of the chain to be created
	* @param  table 	  		Table to be used
	* @param  keyValuePairs		key:value keys to be supplied; key:value should be separated by ':', no spaces between strings are accepted
	* 
	*/
	public void supplyChain(String chainName, String table, String... keyValuePairs) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("supplyChain", chainName, table, keyValuePairs)){
			ChainPublisher chainPubl = new ChainPublisher();
			chainPubl.supplyChain(chainName, table, keyValuePairs);
		}
	}

	@RobotKeyword
	/**
	*
	* Removes a record from chain 
	*
	* @concept Supply
	* @param  chainName 	  Name of the chain to be removed from 
	* @param  keyValuePairs	  key:value keys to be removed from chain key:value should be separated by ':', no spaces between strings are accepted 
	* 
	*/
	public void removeFromChain(String chainName, String... keyValuePairs) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("removeFromChain", chainName, keyValuePairs)){
			ChainPublisher chainPubl = new ChainPublisher();
			chainPubl.removeFromChain(chainName, keyValuePairs);
		}
	}
	
	@RobotKeyword
	/**
	*
	* Unpublish a chain
	*
	* @concept Supply
	* @param  chain 	Chain name
	* 
	*/
	public void unpublishChain(String chain) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("unpublishChain", chain)){
			ChainPublisher chainPubl = new ChainPublisher();
			chainPubl.unpublishChain(chain);
		}
	}

	
	@RobotKeyword
	/**
	*
	* Check that the records keys:values belong to the chain 
	*
	* @concept Supply
	* @param  chainName chain name, full qualified
	* @param  timeout   timeout in milliseconds
	* @param  keyValuePairs list of key & values, key:value should be separated by ':', no spaces between strings 
	*        key1:value1 key2:value2 key3:value3
	* @return boolean 
	*/
	public boolean recordsBelongToChain(String chainName, long timeout, String... keyValuePairs) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("recordsBelongToChain", chainName, timeout, keyValuePairs)){
			ChainChecker chainChecker = new ChainChecker();
			return chainChecker.recordsBelongToChain(chainName, timeout, keyValuePairs);
		}
	}
	@RobotKeyword
	/**
	*
	* Wait for chain to be count
	*
	* @concept Supply
	* @param  chain    chain name
	* @param  chain_timeout timeout in milliseconds; if 0 then the check occurs once   
	* @param  download_timeout timeout for chain download time, in milliseconds; if 0 then chain immediately dumped 
	* @return long     elements found in chain
	* 
	*/
	public long chainCount(String chain, long chain_timeout, long download_timeout) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("chainCount", chain, chain_timeout, download_timeout)){
			ChainChecker chainChecker = new ChainChecker();
			return chainChecker.chainCount(chain, chain_timeout, download_timeout);
		}
	}

	@RobotKeyword
	/**
	*
	* Dumps the chain content in a dbfile; chain must be full qualified, i.e. all chain path (EUR.CASH.DMA.GLOBALCALCULATED)  
	*
	* @concept Supply
	* @param  chain_name  chain name
	* @param  timeout timeout in milliseconds; if 0 then the check occurs once   
	* @param  download_timeout timeout for chain download time, in milliseconds; if 0 then chain immediately dumped 
	* @param  path path of data file to be created; if existing, is removed before   
	* 
	*/
	public void storeChainData(String chain_name, String timeout, String download_timeout, String path) throws MkvException, TPRMTesterException, RFException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("storeChainData", chain_name, timeout, download_timeout, path)){
			// Both timeouts arrive as strings and are parsed as long here. Non-numeric text throws
			// NumberFormatException before any chain access.
			long to = Long.parseLong(timeout);
			long dto = Long.parseLong(download_timeout);
			ChainChecker chainChecker = new ChainChecker();
			chainChecker.chainDump(chain_name, to, dto, path);
		}
	}

	@RobotKeyword
	/**
	*
	* Dumps the chain content in a dbfile; chain must be full qualified, i.e. all chain path (EUR.CASH.DMA.GLOBALCALCULATED)  
	*
	* @concept Supply
	* @param  source 	source
	* @param  curr 	 	instrument currency 
	* @param  instr  	instrument name   
	* @param  chain_name 	Chain to be dumped 
	* @param  path path of data file to be created
	* 
	*/
	public void storeChainData(String source, String curr, String instr, String chain_name, String path) throws MkvException, TPRMTesterException, RFException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("storeChainData", source, curr, instr, chain_name, path)){
			// This builds the fully qualified chain name curr.instr.source.chain_name. For
			// example, "EUR", "CASH", "DMA" and "GLOBALCALCULATED" give
			// "EUR.CASH.DMA.GLOBALCALCULATED".
			StringBuilder build = new StringBuilder();
			build.append(curr);
			build.append(".");
			build.append(instr);
			build.append(".");
			build.append(source);
			build.append(".");
			build.append(chain_name);
			// Both timeouts are passed as "0" to the four-argument overload.
			storeChainData(build.toString(), "0", "0", path);
		}
	}
	@RobotKeyword
	/**
	* 
	* Monitor a Chain untill Timeout is reached
	*
	* @concept MkvSubscribe
	* @param  chain 	Chain to be monitored
	* @param  timeout 	Timeout to monitor; 0 means forever
	* @return String 	Result, can be: PASS, FAIL, NO_TABLE, NO_RECORD, NO_MATCH
	*/
	public String monitorChain(String chain, long timeout, String... valuePairs) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("monitorChain", chain, timeout, valuePairs)){
			RecordMonitor recMonitor = new RecordMonitor();
			return recMonitor.monitorChain(chain, timeout, valuePairs);
		}
	}

	@RobotKeyword
	/**
	* 
	* Subscribe a chain, scan all the records that match the valuePairs list and return them 
	* 
	*
	* @concept subscribeChainRecords
	* @param  chain 		Chain to be monitored
	* @param  timeout 		Timeout to monitor; 0 means forever
	* @param  valuePairs 	string of key:value pairs to search for in chain
	* @return RFRecord[]    
	*/
	public RFRecord[] subscribeChainRecords(String chain, long timeout, String... valuePairs) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("subscribeChainRecords", chain, timeout, valuePairs)){
			RFRunner rfRunner = new RFRunner(mlc);
			return rfRunner.getChainRecords(chain, timeout, valuePairs);
		}
	}


	@RobotKeyword
	/**
	* 
	* Search through multiple RFRecords structure to find one that contains all fields and respective values
	*  
	* @concept INTERNAL
	* @param  recs 			set of records, typically extracted from a subscribeChain
	* @param  valuePairs 	fields and related values that defines conditions to be filtered
	* @return RFRECORD     
	*/
	public RFRecord getFirstRecordByValue(RFRecord[] recs, String... valuePairs) throws RFException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("getFirstRecordByValue", recs, valuePairs)){
			RFRunner RFR = new RFRunner("getFirstRecordByValue");
			
			return RFR.getFirstRecordFromListByValue(recs, valuePairs);
		}
	}

	@RobotKeyword
	/**
	* 
	* Subscribe a tablepattern.rec, extracts the RFRecord structure for a later use; note RFRecord is a reference to the real
	* record, so any subsequent update to the record will not be reflected in the RFRecord  
	*
	* @concept RobotInterface 
	* @param  recname 	string representing the recordname full qualified [TABLE.]RECNAME. If table is omitted, Fieldset1 pattern is appended
	* @param  timeout 	timeout in milliseconds
	* @param  fields 	list of fields to be returned
	* @return RFRecord    
	*/
	public RFRecord getRecordRef(String recname, long timeout, String... fields) throws RFException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("getRecordRef", recname, timeout, fields)){
			RFRunner RFR = new RFRunner(mlc);
			return RFR.getRecord(recname, timeout, fields);
		}
	}

	@RobotKeyword
	/**
	* 
	* Gets a specific field value from an RFRecord 
	*
	* @concept			Record Management
	* @param  recref 	RFRecord name to scan for field 
	* @param  fieldName field full qualified 
	* @return String    field value
	*/
	public String getValueFromRecordRef(RFRecord recref, String fieldName) throws RFException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("getValueFromRecordRef", recref, fieldName)){
			RFRunner RFR = new RFRunner(mlc);
			return RFR.getRecordValue(recref, fieldName);
		}
	}


	@RobotKeyword
	/**
	* 
	* Monitor a table until Timeout is reached
	*
	* @concept RobotInterface 
	* @param  table 	Table to be monitored
	* @param  timeout 	Timeout to monitor; 0 means forever
	* @return String 	Result, can be: PASS, FAIL, NO_TABLE, NO_RECORD, NO_MATCH
	*/
	public String monitorTable(String table, long timeout, String...valuePairs) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("monitorTable", table, timeout, valuePairs)){
			RecordMonitor recMonitor = new RecordMonitor();
			return recMonitor.monitorTable(table, timeout, valuePairs);
		}
	}

	@RobotKeyword
	/**
	* 
	* Monitor a table pattern until Timeout is reached
	*
	* @concept RobotInterface 
	* @param  pattern 	Pattern to be monitored
	* @param  timeout 	Timeout to monitor; 0 means forever
	* @return String 	Result, can be: PASS, FAIL, NO_TABLE, NO_RECORD, NO_MATCH
	*/
	public String monitorPattern(String pattern, long timeout, String...valuePairs) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("monitorPattern", pattern, timeout, valuePairs)){
			RecordMonitor recMonitor = new RecordMonitor();
			return recMonitor.monitorPattern(pattern, timeout, valuePairs);
		}
	}

	@RobotKeyword
	/**
	* 
	* Execute a transaction with retrieval of all record fields. 
	*
	* @concept MkvPublisher
	* @param  recName 		Record to be used for transactions
	* @param  timeout 		Timeout to monitor
	* @param  valuesPair 	Values to be used in the transaction, <field1> <value1> <field2> <value2>
	* @return String 		result
	*/
	public String execTransaction(String recName, long timeout, Object...valuesPair) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("execTransaction", recName, timeout, valuesPair)){
			RecordTransactionExecuter recTranRunner = new RecordTransactionExecuter();
			return recTranRunner.execTransaction(recName, timeout, valuesPair);
		}
	}
	@RobotKeyword
	/**
	* 
	* Execute a transaction with retrieval of all record fields. 
	*
	* @concept
	* @param  recName 		Record to be used for transactions
	* @param  timeout 		Timeout to monitor
	* @param  valuesPair 	Values to be used in the transaction, <field1> <value1> <field2> <value2>
	* @return String 		result
	*/
	public String execTransactionReturnValue(String recName, long timeout, Object...valuesPair) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("execTransactionReturnValue", recName, timeout, valuesPair)){
			RecordTransactionExecuter recTranRunner = new RecordTransactionExecuter();
			return recTranRunner.execTransactionReturnValue(recName, timeout, valuesPair);
		}
	}

	@RobotKeyword
	/**
	* 
	* Execute transaction, do not waits for actual result but return as soon as the sequence number is retrieved
	*
	* @concept MkvPublisher
	* @param  recName 		Record to be used for transactions
	* @param  timeout 		Maximum time to wait
	* @param  valuesPair 	Values to be used in the transaction
	* 
	*/
	public void execTransactionNoWait(String recName, long timeout, Object...valuesPair) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("execTransactionNoWait", recName, timeout, valuesPair)){
			RecordTransactionExecuter recTranRunner = new RecordTransactionExecuter();
			recTranRunner.execTransactionNoWait(recName, timeout, valuesPair);
		}
	}

	@RobotKeyword
	/**
	* 
	* Gets source name related to a chain name; Suppose chain name is "EUR.BOND.FUTURE.PRIMARY"; this methods returns EUR
	*
	* @concept RobotInterface
	* @param  name 	Chain name to be used
	* @return String Source name
	* 
	*/
	public String getSource(String name) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("getSource", name)){
			MKVNames mkvnames = new MKVNames();
			return mkvnames.getSource(name);
		}
	}

	@RobotKeyword
	/**
	* 
	* Gets TablePattern related to a chain name; Suppose chain name is "EUR.BOND.FUTURE.PRIMARY"; this methods returns FUT_PRIM
	*
	* @concept RobotInterface
	* @param  name 	Chain name to be used
	* @return String 	Table pattern 
	* 
	*/
	public String getTablePattern(String name) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("getTablePattern", name)){
			MKVNames mkvnames = new MKVNames();
			return mkvnames.getTablePattern(name);
		}
	}

	@RobotKeyword
	/**
	* 
	* I just want to test a ChainName is properly formatted
	*
	* @concept RobotInterface
	* @param  name 	Chain name to be tested
	*            		
	* 
	*/
	public void testRecordChainName(String name) throws Exception{
		try (AutoLogContext mlc = RFKeywordLogContext.create("testRecordChainName", name)){
			MKVNames mkvnames = new MKVNames();
			mkvnames.testRecordChainName(name);
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Method to filter out characters from Strings
	*
	* @concept INTERNAL
	* @param  stringToWash	String to wash
	* @return String 		Washed string
	* 
	*/
	public String washID(String stringToWash) throws TPRMTesterException {
		try (AutoLogContext mlc = RFKeywordLogContext.create("washID", stringToWash)){
			// Each character outside # @ : _ and ASCII letters or digits is replaced one for one,
			// so the length is kept: "EUR.CASH-1" becomes "EUR_CASH_1". Non-ASCII letters are
			// replaced too. Null input throws NullPointerException.
			return stringToWash.replaceAll("[^#@:_0-9a-zA-Z]", "_");
		}
	}

	@RobotKeyword
	public String extractSubString(String fcallResult, String header, String trailer) throws TPRMTesterException {
		try (AutoLogContext mlc = RFKeywordLogContext.create("extractSubString", fcallResult, header, trailer)){
			// Every occurrence of header and trailer is removed from anywhere in the text, not
			// only from the start and end. With "[" and "]", "[a][b]" becomes "ab".
			return fcallResult.replace(header, "").replace(trailer, "");
		}
	}


	/**
	 * This counter is static, so every Core instance in the JVM shares it. It starts at 1 in each
	 * new JVM, so IDs are unique only within one run.
	 */
	static int tempIdCounter = 1;

	@RobotKeyword
	/**
	* 
	*
	* Method to create unique IDs (non persistent) to be used for records, types, etc
	*
	* @concept INTERNAL
	* @param  prefix	string appended at the beginning of ID 
	* @param  intCounter  add a number at the end, incremented automatically
	* @param  addDate     add current date to ID; format is '_%04d%02d%02d'.format((year)+1900, month, day)
	* @param  addTimestamp add current time to ID; format is '_%02d%02d%02d'.format(hour, minutes, secs)
	* @return String 	  Unique ID
	* 
	*/
	public String createUniqueId(String prefix, boolean intCounter, boolean addDate, boolean addTimestamp) {
		try (AutoLogContext mlc = RFKeywordLogContext.create("createUniqueId", prefix, intCounter, addDate, addTimestamp)){
			String res = prefix;

			// All date and time parts come from one Calendar snapshot, so the date suffix and the
			// time suffix always describe the same instant.
			Calendar calendar = Calendar.getInstance();

			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int year  = calendar.get(Calendar.YEAR)-1900;
			int month = calendar.get(Calendar.MONTH) ;
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minutes = calendar.get(Calendar.MINUTE);
			int secs = calendar.get(Calendar.SECOND);

			// Suffixes are always appended in this order: counter, then date, then time. With
			// prefix "ORD", counter 3 and the time 09:05:07, the result is "ORD_3_090507".
			if (intCounter){
				res += String.format("_%d",tempIdCounter);
				tempIdCounter++;
			}
			if (addDate){
				// The 1900 taken off the year is added back here, so the suffix holds the calendar
				// year. Calendar months start at 0, hence the +1, which makes January "01". The
				// format is _YYYYMMDD.
				res += String.format("_%04d%02d%02d",year+1900,month+1,day);
			}
			if (addTimestamp){
				// Hours use HOUR_OF_DAY, so the range is 00 to 23. Two calls within the same
				// second with the counter off return the same ID.
				res += String.format("_%02d%02d%02d",hour,minutes,secs);
			}
			return res;
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Returns the TYPE of a publish pointed by a record or chain name
	*
	* @concept			INTERNAL
	* @param  recOrChainName 	Record or Chain name
	* @param  timeout 			timeout in milliseconds
	* @return String 	        type name 
	* 
	*/
	public String getPublishObjectNameFromRecName(String recOrChainName, long timeout) throws RFException {
		try (AutoLogContext mlc = RFKeywordLogContext.create("getPublishObjectNameFromRecName", recOrChainName, timeout)){
			TypeMonitor typeMonitor = new TypeMonitor();
			return typeMonitor.getPublishObjectNameFromRecName(recOrChainName, timeout);
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Gets a TYPE object from the platform
	*
	* @concept RobotInterface
	* @param  objectName 	Type name
	* @param  timeout 		timeout in milliseconds
	* @return MkvObject     MkvObject from the platform 
	* 
	*/
	public MkvObject getTypePublishObject(String objectName, long timeout) throws RFException {
		try (AutoLogContext mlc = RFKeywordLogContext.create("getTypePublishObject", objectName, timeout)){
			RFPublishListener mkvObjectPublishListener = new RFPublishListener(objectName);
			Mkv.getInstance().getPublishManager().addPublishListener(mkvObjectPublishListener);
			MkvObject res;
			try {
				res = mkvObjectPublishListener.get(timeout);
			} finally {
				Mkv.getInstance().getPublishManager().removePublishListener(mkvObjectPublishListener);
			}
			// Only TYPE objects are accepted. Any other published object makes the keyword fail
			// with RFException.
			if (res.getMkvObjectType()!=MkvObjectType.TYPE){
				throw  new RFException("object type is not 'TYPE'");
			}

			return res;
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Gets number of fields contained in a publish TYPE 
	*
	* @concept RobotInterface
	* @param  object 	MkvObject which entry point is a TYPE
	* @return int 		number of fields; 0 in case object is not a TYPE
	* 
	*/
	public int getPublishObjectFieldsNum(MkvObject object){
		try (AutoLogContext mlc = RFKeywordLogContext.create("getPublishObjectFieldsNum", object)){
			// Non-TYPE objects give 0 here instead of throwing, unlike the field getters below,
			// which raise RFException.
			if (object.getMkvObjectType() != MkvObjectType.TYPE)
				return 0;
			MkvType type = (MkvType)object;
			return type.size();
		}
	}


	@RobotKeyword
	/**
	* 
	*
	* Gets the name of a field contained in a TYPE object 
	*
	* @concept RobotInterface
	* @param  object 	MkvObject which entry point is a TYPE
	* @param  pos 		Field position
	* @return String 	field name in the pos
	* 
	*/
	public String getFieldNameFromTypePublishObject(MkvObject object, int pos) throws RFException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("getFieldNameFromTypePublishObject", object, pos)){
			if (object.getMkvObjectType() != MkvObjectType.TYPE)
			{
				throw  new RFException("object type is not 'TYPE'");
			}
			MkvType type = (MkvType)object;
			// The cast is reached only after the TYPE check, so it cannot fail. Bounds on pos are
			// left to MkvType.
			return type.getFieldName(pos);
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Gets the type of a field contained in a TYPE object 
	*
	* @concept RobotInterface
	* @param  object 	MkvObject which entry point is a TYPE
	* @param  pos 		Field position
	* @return String 	field type in the pos
	* 
	*/
	public String getFieldTypeFromTypePublishObject(MkvObject object, int pos) throws RFException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("getFieldTypeFromTypePublishObject", object, pos)){
			if (object.getMkvObjectType() != MkvObjectType.TYPE)
			{
				throw  new RFException("object type is not 'TYPE'");
			}
			MkvType type = (MkvType)object;
			return type.getFieldType(pos).toString();
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Gets the ID of a field contained in a TYPE object 
	*
	* @concept RobotInterface
	* @param  object 	MkvObject which entry point is a TYPE
	* @param  fieldName field name
	* @return int 		field unique ID in the typr
	* 
	*/
	public int getFieldIdFromTypePublishObject(MkvObject object, String fieldName) throws RFException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("getFieldIdFromTypePublishObject", object, fieldName)){
			if (object.getMkvObjectType() != MkvObjectType.TYPE)
			{
				throw  new RFException("object type is not 'TYPE'");
			}
			MkvType type = (MkvType)object;
			return type.getFieldIndex(fieldName);
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Executes a Function and return all result
	*
	* @concept MkvFunction
	* @param  funcName 	Function name to be used
	* @param  timeout 	timeout in milliseconds
	* @param  params 	list of parameters
	* @return RFFuncResult result
	* 
	*/
	public RFFuncResult execFunctionAndGetResult(String funcName, long timeout, Object... params) throws TPRMTesterException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("execFunctionAndGetResult", funcName, timeout, params)){
			FunctionExecuter functionExec = new FunctionExecuter();
			// A fresh executer is used and not stored, so getFunctionResult will not see this
			// call. The result is returned directly instead.
			functionExec.ExecFunction(funcName, timeout, params);
			return functionExec.getResult();
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Executes a Function and return String
	*
	* @concept MkvFunction
	* @param  funcName 	Function name to be used
	* @param  timeout 	timeout in milliseconds
	* @param  params 	list of parameters
	* @return String result: PASS or FAIL
	* 
	*/
	public String ExecFunction(String funcName, long timeout, Object... params) throws TPRMTesterException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("ExecFunction", funcName, timeout, params)){
			// The executer is kept so that getFunctionResult can read the full result after
			// ExecFunction has returned only a PASS or FAIL string.
			lastExecFunction = new FunctionExecuter();
			return lastExecFunction.ExecFunction(funcName, timeout, params);
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Executes a Function and return not wait for function results
	*
	* @concept MkvFunction
	* @param  funcName 	Function name to be used
	* @param  timeout 	timeout in milliseconds
	* @param  params 	list of parameters
	* @return Future<RFFuncResult> pending function result
	* 
	*/
	public Future<RFFuncResult> execFunctionNoWait(String funcName, long timeout, String... params) throws TPRMTesterException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("execFunctionNoWait", funcName, timeout, params)){
			Callable<RFFuncResult> rfCall = new RFCallableFunc(funcName, timeout, params);
			// The Future is returned as soon as the call is queued. The timeout passed to
			// RFCallableFunc limits the call itself and is separate from the wait in
			// getFunctionResultFromExecNoWait.
			return pool.submit(rfCall);
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Gets the result of function call after execFunctionNoWait is complete
	*
	* @concept MkvFunction
	* @param  fut 		Getting Function return value
	* @param  timeout 	timeout in milliseconds
	* @return RFFuncResult Returned function result
	* 
	*/
	public RFFuncResult getFunctionResultFromExecNoWait(Future<RFFuncResult> fut, String timeout) throws InterruptedException, ExecutionException, TimeoutException {
		try (AutoLogContext mlc = RFKeywordLogContext.create("getFunctionResultFromExecNoWait", fut, timeout)){
			// The timeout text is parsed as int and then widened to long, so values outside the
			// int range throw NumberFormatException. A TimeoutException from Future.get does not
			// cancel the call, which keeps its place on the pool.
			long to = Integer.parseInt(timeout);
			return fut.get(to, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Gets the result from last called functio
	*
	* @concept MkvFunction
	* @return RFFuncResult Returned function result
	* 
	*/
	public RFFuncResult getFunctionResult() {
		try (AutoLogContext mlc = RFKeywordLogContext.create("getFunctionResult")){
			// getFunctionResult returns the result of the last ExecFunction call only. Before the
			// first such call the field is null and this throws NullPointerException.
			return lastExecFunction.getResult();	
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Gets result code from RFFuncResult
	*
	* @concept MkvFunction
	* @param  funcResult RFFuncResult
	* @return int Function Result Code
	* 
	*/
	public int getFuncResultCode(RFFuncResult funcResult) {
		try (AutoLogContext mlc = RFKeywordLogContext.create("getFuncResultCode", funcResult)){
			return funcResult.getResCode();
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Gets result msg from RFFuncResult
	*
	* @concept MkvFunction
	* @param  funcResult RFFuncResult
	* @return String Result message
	* 
	*/
	public String getFuncResultMessage(RFFuncResult funcResult) {
		try (AutoLogContext mlc = RFKeywordLogContext.create("getFuncResultMessage", funcResult)){
			return funcResult.getResMsg();
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Gets var numbers from RFFuncResult
	*
	* @concept MkvFunction
	* @param  funcResult RFFuncResult
	* @return int var numbers
	* 
	*/
	public int getFuncResultValuesNum(RFFuncResult funcResult) {
		try (AutoLogContext mlc = RFKeywordLogContext.create("getFuncResultValuesNum", funcResult)){
			return funcResult.getValues().size();
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Gets var values from RFFuncResult
	*
	* @concept MkvFunction
	* @param  funcResult RFFuncResult
	* @param  pos Value position
	* @return String value at the position
	* 
	*/
	public String getFuncResultValue(RFFuncResult funcResult, int pos) {
		try (AutoLogContext mlc = RFKeywordLogContext.create("getFuncResultValue", funcResult, pos)){
			// pos starts from 0, like the list it reads. An index out of range throws from the
			// list itself.
			return funcResult.getValues().get(pos).toString();
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Gets var type from RFFuncResult
	*
	* @concept MkvFunction
	* @param  funcResult RFFuncResult
	* @param  pos Type position
	* @return String type at the position
	* 
	*/
	public String getFuncResultType(RFFuncResult funcResult, int pos) {
		try (AutoLogContext mlc = RFKeywordLogContext.create("getFuncResultType", funcResult, pos)){
			// This uses the same 0-based position as getFuncResultValue, so value and type at one
			// pos describe the same result variable.
			return funcResult.getTypes().get(pos).toString();
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Create a new function server
	*
	* @concept FunctionServer
	* @param  funcName Function name
	* @param  isVararg if parameters are variable
	* @param  params function parameters types, in case constant 	 
	* 
	*/
	public FunctionServer createFunctionServer(String funcName, boolean isVararg, String[] params) throws MkvObjectNotLocalException, MkvException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("createFunctionServer", funcName, isVararg, params)){
			FunctionServer funcServer = new FunctionServer(funcName, isVararg, params);
			// The server is started before it is returned, so it is already live when the keyword
			// finishes. It stays published until destroyFunctionServer unpublishes it.
			funcServer.start();

			return funcServer;
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Sets a Function Server Response
	*
	* @concept FunctionServer
	* @param  funcServer Function Server from Unpublish
	* @param  msToWaitBeforeToAnswer milliseconds to wait before sending answer
	* @param  resMsg FCALL result message
	* @param  multiParams list of <TYPE>,value pairs
	* 
	*/
	public void setFunctionServerResponse(FunctionServer funcServer, int msToWaitBeforeToAnswer, String resMsg, String[] multiParams) throws TPRMTesterException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("setFunctionServerResponse", funcServer, msToWaitBeforeToAnswer, resMsg, multiParams)){
			FunctionCallResponse res = new FunctionCallResponse();
			res.set_resMsg(resMsg);
			res.set_Sleep(msToWaitBeforeToAnswer);

			ArrayList<Object> pars = new ArrayList<Object>();
			// The result message is always the first response parameter, and the typed values
			// follow it in order. multiParams is read as tag/value pairs, so
			// ["S","abc","R","1.5","I","42"] gives [resMsg, "abc", 1.5, 42]. The array must have
			// even length, because the value is read at i+1.
			pars.add(res.get_resMsg());

			if (multiParams!=null && multiParams.length>0){
				for(int i=0; i<multiParams.length;i+=2){
					if (multiParams[i].equals("S"))
					{
						pars.add(multiParams[i+1]);
					}
					else if (multiParams[i].equals("R"))
					{
						pars.add(Double.parseDouble(multiParams[i+1]));
					}
					else if (
								multiParams[i].equals("I") ||
								multiParams[i].equals("T") ||
								multiParams[i].equals("D")

					){
						// "T" and "D" values are parsed as int, the same as "I". A tag other than
						// S, R, I, T or D is skipped together with its value. A value that is not
						// numeric throws NumberFormatException out of the keyword.
						pars.add(Integer.parseInt(multiParams[i+1]));
					}
				}
			}
			res.set_responseParams(pars);
			funcServer.setResponse(res);
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Sets a Function Server Response
	*
	* @concept FunctionServer
	* @param  funcServer Function Server from Unpublish
	* @param  msToWaitBeforeToAnswer milliseconds to wait before sending answer
	* @param  inputArgs list of input arguments
	* @param  resMsg FCALL result message
	* @param  multiParams list of <TYPE>,value pairs
	* 
	*/
	public void setFunctionServerArgResponse(FunctionServer funcServer, int msToWaitBeforeToAnswer, Object[] inputArgs, String resMsg, Object[] multiParams) throws TPRMTesterException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("setFunctionServerArgResponse", funcServer, msToWaitBeforeToAnswer, inputArgs, resMsg, multiParams)){
			FunctionCallResponse res = new FunctionCallResponse();
			res.set_resMsg(resMsg);
			res.set_Sleep(msToWaitBeforeToAnswer);

			ArrayList<Object> pars = new ArrayList<Object>();
			pars.add(res.get_resMsg());

			if (multiParams!=null && multiParams.length>0){
				for(int i=0; i<multiParams.length;i+=2){
					if (multiParams[i].equals("S"))
					{
						pars.add(multiParams[i+1]);
					}
					else if (multiParams[i].equals("R"))
					{
						// Unlike setFunctionServerResponse, the value here can be any Object, so
						// it goes through UtilDouble.valueOf instead of Double.parseDouble on a
						// String.
						pars.add(UtilDouble.valueOf(multiParams[i+1]));
					}
					else if (
								multiParams[i].equals("I") ||
								multiParams[i].equals("T") ||
								multiParams[i].equals("D")

					){
						// Integers that are already boxed pass through unchanged. Any other object
						// is turned into a String and parsed, so "42" and 42 give the same
						// response value.
						if (multiParams[i+1] instanceof Integer){
							pars.add(multiParams[i+1]);
						}
						else{
							pars.add(Integer.parseInt(multiParams[i+1].toString()));
						}
					}
				}
			}
			res.set_responseParams(pars);
			// The response is registered together with inputArgs, whereas
			// setFunctionServerResponse registers it with no arguments.
			funcServer.setResponse(inputArgs, res);
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Monitor FUnction Call for auditing
	*
	* @concept FunctionServer
	* @param  funcServer Function Server from Unpublish
	* @param  timeoutMs Timeout in milliseconds
	* @param  expectedCallParameters list of parmeters expected in call
	* 
	*/
	public void monitorFunctionServerCall(FunctionServer funcServer, int timeoutMs, Object[] expectedCallParameters) throws TPRMTesterException, InterruptedException, MkvException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("monitorFunctionServerCall", funcServer, timeoutMs, expectedCallParameters)){
			funcServer.monitorCall(timeoutMs, expectedCallParameters);
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Destroys a function server
	*
	* @concept FunctionServer
	* @param  funcServer Function Server from Unpublish
	* 
	*/
	public void destroyFunctionServer(FunctionServer funcServer) throws MkvObjectNotLocalException, MkvObjectNotAvailableException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("destroyFunctionServer", funcServer)){
			funcServer.unpublish();
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Reads an MKV parameter of String type
	*
	* @concept Configuration
	* @param  paramName Parameter name
	* @param  returnedValueIfNotAvailable Value to be returned if Propertu not avaulable
	* 
	*/
	public String readStringMkvParameter(String paramName, String returnedValueIfNotAvailable) throws TPRMTesterException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("readStringMkvParameter", paramName, returnedValueIfNotAvailable)){
			String res = Mkv.getInstance().getProperties().getProperty(paramName);
			// A missing property gives the caller's default. readIntMkvParameter below takes no
			// default.
			if (res==null) return returnedValueIfNotAvailable;
			return res;
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Reads an MKV parameter of Integer type
	*
	* @concept Configuration
	* @param  paramName Parameter name
	* 
	*/
	public int readIntMkvParameter(String paramName) throws TPRMTesterException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("readIntMkvParameter", paramName)){
			return Mkv.getInstance().getProperties().getIntProperty(paramName);
		}
	}

	@RobotKeyword
	public String registerComponentOnBehalf(String component, String user, String password, String license){
		// the password is masked so it does not reach the keyword log
		try (AutoLogContext mlc = RFKeywordLogContext.create("registerComponentOnBehalf", component, user, "*****", license)){
			SyncRegistrationListener  lner = new SyncRegistrationListener();
			// init Platform
			MkvPlatform platform = Mkv.getInstance().getPlatform();
			// registration Process
			platform.registerOnBehalfOf(component, user, password, license, lner);
			// The token is read from the listener passed to registerOnBehalfOf.
			// unregisterComponentOnBehalf takes a token together with the component name.
			return lner.getToken();
		}
	}	

	@RobotKeyword
	public boolean unregisterComponentOnBehalf(String component, String token){
		try (AutoLogContext mlc = RFKeywordLogContext.create("unregisterComponentOnBehalf", component, token)){
			// init Platform
			MkvPlatform platform = Mkv.getInstance().getPlatform();
			// Unregistration Process
			return platform.unregisterOnBehalfOf(component, token);
		}
	}

	@RobotKeyword
	/**
	* 
	*
	* Check if two number are almost equal, precision is set by setTestRecordNumericPrecision
	*
	* @concept RobotInterface
	* @param  arg1 First number
	* @param  arg2 Second number
	* @return boolean True if equal otherwise false
	* 
	*/
	public boolean almostEqualAsNumbers(Object arg1, Object arg2)
	{
		try (AutoLogContext mlc = RFKeywordLogContext.create("almostEqualAsNumbers", arg1, arg2)){
			// The precision lives in UtilDouble as static state. setTestRecordNumericPrecision
			// therefore changes every later comparison in the JVM, not just this library's.
			return UtilDouble.almostEqual(arg1, arg2);
		}
	}

	public boolean almostEqualToZeroAsNumber(Object arg1)
	{
		try (AutoLogContext mlc = RFKeywordLogContext.create("almostEqualToZeroAsNumber", arg1)){
			return UtilDouble.almostEqual(arg1, 0.0d);
		}
	}
	
	public void registerLogicalDates( Object... field_values )
	{
		try (AutoLogContext mlc = RFKeywordLogContext.create("registerLogicalDates", field_values)){
			UtilDate.Instance().registerLogicalDates(field_values);
		}

	}
	
	public void unregisterLogicalDates( Object... field_values )
	{
		try (AutoLogContext mlc = RFKeywordLogContext.create("unregisterLogicalDates", field_values)){
			UtilDate.Instance().unRegisterLogicalDates(field_values);
		}
	}
	
	public void unregisterAllLogicalDates( )
	{
		try (AutoLogContext mlc = RFKeywordLogContext.create("unregisterAllLogicalDates")){
			UtilDate.Instance().unRegisterAllLogicalDates();
		}
	}
	
	public int getDateFromLogicalDate( Object logicalDate ) throws TPRMTesterException
	{
		try (AutoLogContext mlc = RFKeywordLogContext.create("getDateFromLogicalDate", logicalDate)){
			return UtilDate.Instance().getDate(logicalDate);
		}
	}

	public void setTestRecordNumericPrecision(int precision) {
		try (AutoLogContext mlc = RFKeywordLogContext.create("setTestRecordNumericPrecision", precision)){
			// This is a process-wide setting. It stays in effect until it is set again or
			// resetTestRecordNumericPrecision is called.
			UtilDouble.setPrecision(precision);
		}
	}
	public int getTestRecordNumericPrecision() {
		try (AutoLogContext mlc = RFKeywordLogContext.create("getTestRecordNumericPrecision")){
			return UtilDouble.getPrecision();
		}
	}
	
	public void resetTestRecordNumericPrecision() {
		try (AutoLogContext mlc = RFKeywordLogContext.create("resetTestRecordNumericPrecision")){
			UtilDouble.resetPrecision();
		}
	}

	@RobotKeyword
	/*
		Create function callback
	*/
	public void createFunctionCallback(Object functionCallback, String source, String funcName, boolean isVarArg, String[] params) throws RFException, MkvException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("createFunctionCallback", functionCallback, source, funcName, isVarArg, params)){
			// The callback must be a Jython PyObject. Any other object makes the cast throw
			// ClassCastException.
			FunctionCallback.create((PyObject) functionCallback, source, funcName, isVarArg, params);
		}
	}
	
	@RobotKeyword
	/*
	    Destroy function callback
	*/
	public void destroyFunctionCallback(String source, String funcName) throws RFException, MkvObjectNotLocalException, MkvObjectNotAvailableException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("destroyFunctionCallback", source, funcName)){
			FunctionCallback.destroy(source, funcName);
		}
	}


	@RobotKeyword
	public void setFunctionDelayCallback(Object delayCallback, String source, String funcName) throws RFException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("setFunctionDelayCallback", delayCallback, source, funcName)){
			FunctionCallback.setDelayCallback((PyObject) delayCallback, source, funcName);
		}
	}

	@RobotKeyword
	public void executeCallbackAfterDelay(int delayMSecs, Object callbackFunction, Object ... callParameters) throws RFException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("executeCallbackAfterDelay", delayMSecs, callbackFunction, callParameters)){
			// A new thread is started on every call, so the keyword returns at once. An exception
			// thrown by the callback stays on that thread and never reaches the caller.
			Thread thr = new Thread(new FunctionCallbackAfterDelay(delayMSecs, (PyObject)callbackFunction, callParameters));
			thr.start();
		}
	}

	@RobotKeyword
	public void createTransactionCallback(PyMethod callbackFunction, String recordId) throws RFException {
		try (AutoLogContext mlc = RFKeywordLogContext.create("createTransactionCallback", callbackFunction, recordId)){
			// The callback is bound to recordId, and destroyTransactionCallback takes that same
			// recordId.
			TransactionCallback.create(callbackFunction, recordId);
		}
	}

	@RobotKeyword
	public void destroyTransactionCallback(String recordId) throws RFException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("destroyTransactionCallback", recordId)){
			TransactionCallback.destroy(recordId);
		}
	}
	
	@RobotKeyword
	public void setTransactionCallbackDelay(PyObject delayCallback, String recordId) throws RFException{
		try (AutoLogContext mlc = RFKeywordLogContext.create("setTransactionCallbackDelay", delayCallback, recordId)){
			TransactionCallback.setDelayCallback(delayCallback, recordId);
		}
	}

	private void setComponentType(String component_type) {
		// The match ignores case, so "refdata" and "Sysadmin" also trigger a restart. Any other
		// type, including null, leaves Mkv running exactly as it was, with no stop and no restart.
		if ("REFDATA".equalsIgnoreCase(component_type))
		{
			resetMkvService("-69469b8fb058e950");
		}
		else if ("SYSADMIN".equalsIgnoreCase(component_type))
		{
			resetMkvService("385843347927596f");
		}
	}

	/**
	 * Stops Mkv, sets the component type key, then starts it again. The key is set while Mkv is
	 * stopped so that the restarted instance runs under it. The restart uses a fresh default
	 * MkvQoS, so no QoS settings from an earlier start are carried over.
	 */
	private void resetMkvService(String new_typekey) {
		// stop MKV
		Mkv.stop();
		// typekey setting for Mkv component
		Mkv.setComponentType(new_typekey);

		// re-start MKV
		try {
			Mkv.start(new MkvQoS());
		} catch (MkvException e) {
			throw new IllegalStateException("Mkv could not be started again: " + e.getMessage(), e);
		}
	}

	private MkvLogger logger = MkvLogger.getLogger();
	
	/**
	 * Single-argument calls such as the one in checkRecord bind to this overload rather than to
	 * the varargs one. A message that contains '%' is therefore logged as is, not used as a
	 * format.
	 */
	private void Log(String msg) {
		logger.add("Core> "+msg);
	}

	/**
	 * The String.format rules apply here: the number of arguments must match the placeholders, or
	 * the call throws IllegalFormatException.
	 */
	private void Log(String fmt, Object... args) {
		Log(String.format(fmt, args));
	}
	
	
	@RobotKeyword
	public void testerLog(String message) {
		// This writes to the same logger but skips the "Core> " prefix, so script messages can be
		// told apart from library messages.
		this.logger.add("TesterLog> "+message);
	}
	
	@RobotKeyword
	public void setFunctionCallNotificationCallback(Object callback) {
		try (AutoLogContext mlc = RFKeywordLogContext.create("setFunctionCallNotificationCallback", callback)){
			// The cast requires a Jython PyObject. Any other object throws ClassCastException.
			FunctionListener.setFunctionCallNotificationCallback((PyObject)callback);
		}
	}
	
	@RobotKeyword
	public String getTesterComponentName() {
		try (AutoLogContext mlc = RFKeywordLogContext.create("getTesterComponentName")){
			// This is the same lookup as getComponentName.
			return Mkv.getInstance().getProperties().getComponentName();
		}
	}
}
