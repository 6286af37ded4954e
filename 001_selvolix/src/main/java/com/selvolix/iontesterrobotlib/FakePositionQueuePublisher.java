/*
 * Simulates a position query queue for tests through one shared instance holding a TRADETYPE
 * record type. publishFunction publishes an MKV function, and each call of it reaches onCall,
 * which creates a new message queue, seeds it with an empty batch and returns the queue's name.
 * Test code then feeds trade rows with updateQueue, optionally framed by startQueueBatch and
 * endQueueBatch, and finishes with destroyQueue. Every queue method needs onCall to have run
 * first, and the instance holds only one current queue and one batch flag.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.mkv.Mkv;
import com.selvolix.mkv.MkvFunction;
import com.selvolix.mkv.MkvSupply;
import com.selvolix.mkv.MkvType;
import com.selvolix.mkv.enums.MkvFieldType;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.events.MkvFunctionCallEvent;
import com.selvolix.mkv.events.MkvFunctionListener;
import com.selvolix.mkv.exceptions.MkvException;
import com.selvolix.mkv.exceptions.MkvInvalidSupplyException;
import com.selvolix.mkv.exceptions.MkvMQClosedException;
import com.selvolix.mkv.exceptions.MkvMQFullException;
import com.selvolix.mkv.helper.MkvSupplyFactory;
import com.selvolix.mkv.messagequeue.MkvMQ;
import com.selvolix.mkv.messagequeue.MkvMQConf;

public class FakePositionQueuePublisher implements MkvFunctionListener {
	
	private static final FakePositionQueuePublisher instance = new FakePositionQueuePublisher();
	/**
	 * Shared queue number that onCall reads and then increments, so queues are numbered 1, 2, 3 in
	 * call order.
	 */
	private static int _queueCounter = 1;
	
	private MkvType _mkvType;
	private MkvFunction _mkvFunction;
	/**
	 * Current queue, set by onCall and cleared by destroyQueue; null means there is no queue.
	 */
	private MkvMQ _mkvMQ;
	/**
	 * True between startQueueBatch and endQueueBatch on the current queue.
	 */
	private boolean _batchStarted = false;
	private String _source;
	
	private FakePositionQueuePublisher(){
		try {
			// The 40 field names and 40 field types match by position, and updateQueue supplies
			// its values in the same order. If construction throws, the exception is dropped and
			// _mkvType stays null.
			_mkvType = new MkvType("TRADETYPE", new String[] { "BookId", "CalcError", "CancelledFlag", "CommissionTotal",
					"CommissionTotalMoney", "CommissionTotalNonMoney", "DateCreate", "DateOriginalCreate", "DateSettl", 
					"E2ETradeSource", "E2ETradeTStamp", "Factor", "DateStatusChange", "DateTrade", "Id", "IndexFactor",
					"InstrumentId", "InsType", "PositionFlag", "Price", "PriceClean", "PrincipalMoney", "Qty", "QtyNominal", 
					"RecalcFlag", "RefInstrumentId", "RevId", "Strategy", "Strategy2", "Strategy3", "Synthetic", "TimeCreate", 
					"TimeOriginalCreate", "TradeEvtFeeAmount", "TradeEvtFeePayReceive", "TradeStatus", "TradeId", "Trader", 
					"UpdatedFlag", "Verb" },
				new MkvFieldType[] {MkvFieldType.STR, MkvFieldType.INT, MkvFieldType.INT, MkvFieldType.REAL, MkvFieldType.REAL,
					MkvFieldType.REAL, MkvFieldType.DATE, MkvFieldType.DATE, MkvFieldType.DATE, MkvFieldType.STR, MkvFieldType.INT,
					MkvFieldType.REAL, MkvFieldType.DATE, MkvFieldType.DATE, MkvFieldType.STR, MkvFieldType.REAL, MkvFieldType.STR,
					MkvFieldType.STR, MkvFieldType.INT, MkvFieldType.REAL, MkvFieldType.REAL, MkvFieldType.REAL, MkvFieldType.REAL,
					MkvFieldType.REAL, MkvFieldType.INT, MkvFieldType.STR, MkvFieldType.INT, MkvFieldType.STR, MkvFieldType.STR,
					MkvFieldType.STR, MkvFieldType.INT, MkvFieldType.TIME, MkvFieldType.TIME, MkvFieldType.REAL, MkvFieldType.INT,
					MkvFieldType.INT, MkvFieldType.STR, MkvFieldType.STR, MkvFieldType.INT, MkvFieldType.INT });
			
			
		} catch (MkvException e) {}		
		
		
	}
	
    public static FakePositionQueuePublisher getInstance(){
        return instance;
    }
    
	/**
	 * Stores the source before publishing, because onCall later builds queue names from it. The
	 * function takes no arguments, is named source_functionName (SRC and GetQueue give
	 * SRC_GetQueue), and calls this object's onCall. Publish errors are only printed.
	 */
	public void publishFunction(String source, String functionName) {
		_source = source;
		try {
			_mkvFunction = new MkvFunction(_source + "_" + functionName, MkvFieldType.STR, true,
					new String[] {}, new MkvFieldType[] {}, true, new String[] {}, new MkvFieldType[] {},
					"Fake position queue", this);
			_mkvFunction.publish();
		} catch (MkvException e) {
			e.printStackTrace();
		}
	}
	
	public void updateQueue(String bookId, Integer calcError, Integer cancelledFlag, Double commissionTotal, Double commissionTotalMoney,
			Double commissionTotalNonMoney, Integer dateCreate, Integer dateOriginalCreate, Integer dateSettl,
			String e2ETradeSource, Integer e2ETradeTStamp, Double factor, Integer dateStatusChange, Integer dateTrade,
			String id, Double indexFactor, String instrumentId, String insType, Integer positionFlag, Double price, Double priceClean,
			Double principalMoney, Double qty, Double qtyNominal, Integer recalcFlag, String refInstrumentId, Integer revId,
			String strategy, String strategy2, String strategy3, Integer synthetic, Integer timeCreate, Integer timeOriginalCreate,
			Double tradeEvtFeeAmount, Integer tradeEvtFeePayReceive, Integer tradeStatus, String tradeId, String trader,
			Integer updatedFlag, Integer verb, MkvMQAction action) throws MkvMQClosedException, MkvMQFullException,
			MkvInvalidSupplyException, MkvException, TPRMTesterException {

		// Rows are refused until onCall has created a queue, and also when they lack an id, which
		// keys the row in the queue.
		if(_mkvMQ == null)
			throw new TPRMTesterException("Queue not created, cannot update queue.");
		
		if(id == null || id.isEmpty())
			throw new TPRMTesterException("id field null or empty, cannot update queue.");		
		
		// Numeric arguments are unboxed into new wrappers, so a null Integer or Double throws
		// NullPointerException here. String fields may be null.
		Object[] supplyValues = new Object[] {
				bookId,
				new Integer(calcError),
				new Integer(cancelledFlag),
				new Double(commissionTotal),
				new Double(commissionTotalMoney),
				new Double(commissionTotalNonMoney),
				new Integer(dateCreate),
				new Integer(dateOriginalCreate),
				new Integer(dateSettl),
				e2ETradeSource,
				new Integer(e2ETradeTStamp),
				new Double(factor),
				new Integer(dateStatusChange),
				new Integer(dateTrade),
				id,
				new Double(indexFactor),
				instrumentId,
				insType,
				new Integer(positionFlag),
				new Double(price),
				new Double(priceClean),
				new Double(principalMoney),
				new Double(qty),
				new Double(qtyNominal),
				new Integer(recalcFlag),
				refInstrumentId,
				new Integer(revId),
				strategy,
				strategy2,
				strategy3,
				new Integer(synthetic),
				new Integer(timeCreate),
				new Integer(timeOriginalCreate),
				new Double(tradeEvtFeeAmount),
				new Integer(tradeEvtFeePayReceive),
				new Integer(tradeStatus),
				tradeId,
				trader,
				new Integer(updatedFlag),
				new Integer(verb)
				};
		
		MkvSupply supply = MkvSupplyFactory.create(supplyValues);
		
		_mkvMQ.put(supply, id, action);
	}
	
	public void destroyQueue() throws TPRMTesterException {
		if(_mkvMQ == null)
			throw new TPRMTesterException("No queue to destroy.");
		
		// Clearing the reference and the batch flag makes every queue method refuse until the
		// function is called again.
		_mkvMQ.destroy();
		_mkvMQ = null;
		_batchStarted = false;
	}

	@Override
	public void onCall(MkvFunctionCallEvent event) {
		
		try {
			// With source SRC and counter 1, the queue is ALL.QUERY_QUEUE.SRC.QUEUE_1, the counter
			// becomes 2, and the reply is 0:2 -Result {-QueueName {ALL.QUERY_QUEUE.SRC.QUEUE_1}}.
			String mqName = "ALL.QUERY_QUEUE." + _source + ".QUEUE_" + _queueCounter++;
			String functionReturnValue = "0:" + _queueCounter + " -Result {-QueueName {" + mqName + "}}";
			
			// Each call makes the new queue current, replacing any earlier one.
			_mkvMQ = Mkv.getInstance().getMQManager().create(mqName, _mkvType, new MkvMQConf());
			_batchStarted = false;
			
			// An empty batch is put first so the new queue starts with a complete batch;
			// _batchStarted is false for the new queue.
			_mkvMQ.put(MkvMQAction.BATCHSTART);
			_mkvMQ.put(MkvMQAction.BATCHEND);
			
			// The result holds the reply text followed by the QueueName key and value. MKV errors
			// are only printed.
			event.setResult(MkvSupplyFactory.create(new String[]{functionReturnValue, "QueueName", mqName }));
		}
		catch (MkvException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Batches cannot nest, so a second start before endQueueBatch throws.
	 */
	public void startQueueBatch() throws TPRMTesterException, MkvException {
		if(_mkvMQ == null)
			throw new TPRMTesterException("Queue not created, cannot start batch.");
		
		if(_batchStarted)
			throw new TPRMTesterException("Queue batch already started.");
		
		_mkvMQ.put(MkvMQAction.BATCHSTART);
		
		_batchStarted = true;
	}

	public void endQueueBatch() throws TPRMTesterException, MkvException {
		if(_mkvMQ == null)
			throw new TPRMTesterException("Queue not created, cannot end batch.");
		
		if(!_batchStarted)
			throw new TPRMTesterException("Queue batch not started, cannot end batch.");
		
		_mkvMQ.put(MkvMQAction.BATCHEND);
		
		_batchStarted = false;
	}


	/**
	 * Throws when no queue exists, rather than returning false.
	 */
	public boolean isQueueInBatch() throws TPRMTesterException {
		if(_mkvMQ == null)
			throw new TPRMTesterException("Queue not created.");		
		
		return _batchStarted;
	}
}
