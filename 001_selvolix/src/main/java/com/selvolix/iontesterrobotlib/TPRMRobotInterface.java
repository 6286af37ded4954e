/*
 * Exposes test keywords to Robot Framework and hands each one to a helper. Trade transactions go
 * to a new TradeactionExecuter on every call, and trade monitoring goes to a new RecordMonitor.
 * Fake position queue keywords all go through FakePositionQueuePublisher.getInstance(). Because
 * the executers are created per call, no executer state passes from one transaction keyword to the
 * next.
 */
package com.selvolix.iontesterrobotlib;

import com.selvolix.iontesterrobotlib.trades.TradeactionExecuter;
import com.selvolix.mkv.enums.MkvMQAction;
import com.selvolix.mkv.exceptions.MkvException;

import org.robotframework.javalib.annotation.RobotKeyword;
import org.robotframework.javalib.annotation.RobotKeywords;

@RobotKeywords
public class TPRMRobotInterface extends Core {
	/**
	 * Default Constructor.
	 */
	public TPRMRobotInterface() {
		super();
	}

	/**
	 * Re-defined constructor to set robot component type.
	 */
	public TPRMRobotInterface(String component) {
		super(component);
	}

	/**
	 * Returns the executer's result string. Errors surface as MkvException or TPRMTesterException
	 * rather than as a return value.
	 */
	@RobotKeyword
	public String newTradeTransaction(String book, String source, long timeout, String... param)
			throws MkvException, TPRMTesterException {
		return new TradeactionExecuter().NewTradeTransaction(book, source, timeout, param);
	}

	@RobotKeyword
	public String editTradeTransaction(String externalId, String source, long timeout, String... param)
			throws MkvException, TPRMTesterException {
		return new TradeactionExecuter().EditTradeTransaction(externalId, source, timeout, param);
	}

	@RobotKeyword
	public String editTradeSplitTransaction(String externalId, String source, long timeout, String... param)
			throws MkvException, TPRMTesterException {
		return new TradeactionExecuter().editTradeSplitTransaction(externalId, source, timeout, param);
	}

	@RobotKeyword
	public String cancelTradeTransaction(String externalId, String source, long timeout, String... param)
			throws MkvException, TPRMTesterException {
		return new TradeactionExecuter().CancelTradeTransaction(externalId, source, timeout, param);
	}

	/**
	 * The same expected value is checked against ExternalId1, ExternalId2 and ExternalId3, passed
	 * as name/value pairs.
	 */
	@RobotKeyword
	public String monitorTradeByExtId(String extId, String author, long timeout, String expvalue)
			throws MkvException, TPRMTesterException {
		// we need to check all the external id fields
		String[] params = new String[]{"ExternalId1", expvalue, "ExternalId2", expvalue, "ExternalId3", expvalue};
		RecordMonitor mon = new RecordMonitor();
		// The monitored chain name is built from the arguments, e.g. extId "A1" and author "XYZ"
		// give "A1.CM_TRADE.XYZ.TRADE".
		return mon.monitorChain("" + extId + ".CM_TRADE." + author + ".TRADE", timeout, params, false);
	}

	@RobotKeyword
	public void initializeFakePositionQueue(String source, String publisherFunctionName)
			throws MkvException, TPRMTesterException {
    	FakePositionQueuePublisher.getInstance().publishFunction(source, publisherFunctionName);
	}

	@RobotKeyword
	public void startFakePositionQueueBatch() throws TPRMTesterException, MkvException {
		FakePositionQueuePublisher.getInstance().startQueueBatch();
	}

	@RobotKeyword
	public void endFakePositionQueueBatch() throws TPRMTesterException, MkvException {
		FakePositionQueuePublisher.getInstance().endQueueBatch();
	}

	@RobotKeyword
	public boolean isFakePositionQueueInBatch() throws TPRMTesterException {
		return FakePositionQueuePublisher.getInstance().isQueueInBatch();
	}

	/**
	 * Every field is passed through in the declared order together with MkvMQAction.ADD, so
	 * reordering these parameters changes which queue field receives each value.
	 */
	@RobotKeyword
	public void supplyTradeToFakePositionQueue(String BookId, Integer CalcError, Integer CancelledFlag,
			Double Commission_Total, Double Commission_Total_Money, Double Commission_Total_Non_Money, Integer DateCreate,
			Integer DateOriginalCreate, Integer DateSettl, String E2ETradeSource, Integer E2ETradeTStamp, Double Factor,
			Integer DateStatusChange, Integer DateTrade, String ID, Double IndexFactor, String InstrumentID,
			String InsType, Integer PositionFlag, Double Price, Double PriceClean, Double PrincipalMoney, Double Qty,
			Double QtyNominal, Integer RecalcFlag, String RefInstrumentID, Integer RevID, String Strategy,
			String Strategy2, String Strategy3, Integer Synthetic, Integer TimeCreate, Integer TimeOriginalCreate,
			Double TradeEvtFeeAmount, Integer TradeEvtFeePayReceive, Integer TradeStatus, String TradeID, String Trader,
			Integer UpdatedFlag, Integer Verb) throws MkvException, TPRMTesterException {
		FakePositionQueuePublisher.getInstance().updateQueue(BookId, CalcError, CancelledFlag,
				Commission_Total, Commission_Total_Money, Commission_Total_Non_Money, DateCreate, DateOriginalCreate, DateSettl, E2ETradeSource,
				E2ETradeTStamp, Factor, DateStatusChange, DateTrade, ID, IndexFactor, InstrumentID, InsType,
				PositionFlag, Price, PriceClean, PrincipalMoney, Qty, QtyNominal, RecalcFlag, RefInstrumentID, RevID,
				Strategy, Strategy2, Strategy3, Synthetic, TimeCreate, TimeOriginalCreate, TradeEvtFeeAmount,
				TradeEvtFeePayReceive, TradeStatus, TradeID, Trader, UpdatedFlag, Verb, MkvMQAction.ADD);
	}

	@RobotKeyword
	public void deleteTradeFromFakePositionQueue(String positionId) throws MkvException, TPRMTesterException {
		// Every field except ID is filled with 0, 0. or an empty string, matching the Integer,
		// Double and String positions of the supply keyword. positionId goes in the fifteenth
		// position, which is ID, and the action is DELETE instead of ADD.
		FakePositionQueuePublisher.getInstance().updateQueue("",0, 0, 0.,
				0., 0., 0, 0, 0, "", 0, 0.,
				0, 0, positionId, 0., "", "", 0,
				0., 0., 0., 0., 0., 0, "",
				0, "", "", "", 0, 0,
				0, 0., 0, 0, "", "",
				0, 0, MkvMQAction.DELETE);
	}

    @RobotKeyword
    public void destroyFakePositionQueue() throws TPRMTesterException {
    	FakePositionQueuePublisher.getInstance().destroyQueue();
    }
}
