/*
 * Publishes a trade feed for one source: a status record, a trade type with a capture chain, and
 * an instrument type, followed by instrument and trade records on demand. setUp creates one
 * publisher per source name and keeps it in a static map. init must run before addInstrument or
 * addTrade, since it sets the currency, source and type names they use. Record names follow the
 * form currency.CM_kind.source.id.
 */
package com.selvolix.iontesterrobotlib.trades;

import com.selvolix.iontesterrobotlib.ChainPublisher;
import com.selvolix.iontesterrobotlib.RecordPublisher;
import com.selvolix.iontesterrobotlib.TPRMTesterException;
import com.selvolix.iontesterrobotlib.TypePublisher;
import com.selvolix.mkv.exceptions.MkvException;

import java.util.HashMap;

public class TradePublisher {

	private TypePublisher _typeP = new TypePublisher(); 
	private RecordPublisher _recordP = new RecordPublisher();
	private ChainPublisher _chainP = new ChainPublisher();
	private HashMap<String,String> _instruments = new HashMap<String, String>();
	private String _currency="ALL";
	private String _source="CUSTOM";
	private String _statusTypeName;
	private String _tradeTypeName;
	private String _instrumentTypeName;
	/**
	 * Incremented before use, so the first trade is T10001.
	 */
	private long _tradeCounter = 10000;
	
	/**
	 * Keyed by source; a second setUp for the same source throws.
	 */
	private static HashMap<String,TradePublisher> _publishers = new HashMap<String, TradePublisher>();
	
	
	public static synchronized void setUp(String curr, String source) throws TPRMTesterException, MkvException{
		if (_publishers.get(source) != null)
			throw new TPRMTesterException("Publisher " + source + " already initialized!");
		
		TradePublisher p = new TradePublisher();
		// The publisher is registered only after init succeeds, so a failed setUp can be
		// repeated for the same source.
		p.init(curr, source);
		_publishers.put(source, p);
		
	}
	

	void init(String curr, String source) throws TPRMTesterException, MkvException {
		_currency = curr;
		_source = source;
		_statusTypeName = _source + "_STATUS";
		_typeP.publishType(_statusTypeName, new String[]{"CStatus","INT"});
		// With curr "EUR" and source "SRC", this publishes EUR.CM_STATUS.SRC.GSTATUS with the
		// SRC_STATUS type.
		_recordP.publishRecord(_currency + ".CM_STATUS." + _source + ".GSTATUS",_statusTypeName, new String[]{"Status","120"});
		
		_tradeTypeName = _source + "_TRADE";
		_typeP.publishType(_tradeTypeName, new String[] {"InstrumentId", "STRING", "StatusStr", "STRING", "Date", "DATE", "DateSettl", "DATE", "Time", "TIME", "Qty", "REAL", "QtyNominal", "REAL",
				"Value", "REAL", "ValueType", "INTEGER", "Verb", "INTEGER", "Trader", "STRING",
				 "Code", "STRING", "Type", "INTEGER", "SecurityType", "INTEGER", 
				 "Status","INTEGER", "IndexFactor", "REAL", "AccruedDays", "INTEGER", "AccruedCoupon", "REAL", "RecalcFlag", "INTEGER"});
		// addTrade supplies this same chain name again with each new trade id.
		_chainP.supplyChain(_currency + ".CM_TRADE." + _source + ".TRADECAPTURE", _tradeTypeName, null);
		
		_instrumentTypeName = _source + "_INSTRUMENT";
		_typeP.publishType(_instrumentTypeName, new String[]{"Id","STR", "Code", "STR" });
	
	}
	

	public synchronized void addInstrument(String code) throws MkvException, TPRMTesterException {
		addInstrument(code, code);
	}
	/**
	 * Instruments are keyed by code, so a repeated code is ignored even with a different id; the
	 * record name itself uses the id.
	 */
	public synchronized void addInstrument(String code, String id) throws MkvException, TPRMTesterException {
		// publish only instruments not seen yet
		if (_instruments.get(code) == null){
			_recordP.publishRecord(_currency + ".CM_INSTRUMENT." + _source + "." + id, _instrumentTypeName, new String[]{id,code});
			_instruments.put(code, id);
		}
	}
	
	/**
	 * Publishes the values as record T<n>, adds that id to the trade capture chain and returns it.
	 * For example, the first call with curr "EUR" and source "SRC" publishes
	 * EUR.CM_TRADE.SRC.T10001 and returns "T10001".
	 */
	public synchronized String addTrade(String [] values) throws MkvException, TPRMTesterException {
		_tradeCounter++;
		_recordP.publishRecord(_currency + ".CM_TRADE." + _source + ".T" + _tradeCounter, _tradeTypeName, values);
		_chainP.supplyChain(_currency + ".CM_TRADE." + _source + ".TRADECAPTURE", _tradeTypeName, new String[]{"T"+_tradeCounter});
		return "T" + _tradeCounter;
	}
	
}
