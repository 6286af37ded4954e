package com.selvolix.net;

import com.selvolix.utils.InputByteBuffer;
import com.selvolix.utils.MkvStringBuffer;

/**
 * The {@link com.selvolix.net.NetInputStream} fires events when messages have
 * been parsed.
 */
public interface NetInputStreamListener 
{
  
    /** 
     *  This event must be fired when a PkgType.RegisterReq message is parsed.
     * @param user
     * @param pwd
     * @param comp
     * @param host
     * @param port
     * @param type
     * @param version
     * @param applvers
     */
    public void onRegisterReq(MkvStringBuffer user, byte[] pwd, MkvStringBuffer comp, 
                   MkvStringBuffer host, int port, MkvStringBuffer type, 
                   int version, int applvers);
    /** 
     * This event must be fired when a PkgType.RegisterRes message is parsed.
     * @param comp
     * @param res
     * @param timeout
     * @param stime
     * @param cstimeout
     * @param csstime
     * @param server
     * @param compname
     * @param numeric_version
     * @param netmask
     * @param version
     */
    public void onRegisterRes(MkvStringBuffer comp, byte res, int timeout, int stime, 
    						  int cstimeout, int csstime, MkvStringBuffer server, MkvStringBuffer compname, 
				              MkvStringBuffer numeric_version, int netmask, MkvStringBuffer version);
    
    /** 
     * This event must be fired when a PkgType.LoginReq message is parsed.
     * @param user
     * @param pwd
     * @param comp
     * @param cdf
     * @param crypt
     * @param comprlimit
     * @param comprtype
     * @param compression_level
     * @param hostname
     * @param cache_size
     */
    public void onLoginReq(MkvStringBuffer user, byte[] pwd, MkvStringBuffer comp, byte cdf, 
                            byte crypt,byte comprlimit, int comprtype, 
                            MkvStringBuffer compression_level,MkvStringBuffer hostname, 
                            int cache_size);
    
    /** 
     * This event must be fired when a PkgType.LoginRes message is parsed.
     * @param comp
     * @param res
     * @param mask
     */
    public void onLoginRes(MkvStringBuffer comp, byte res, int mask);
    
    /** 
     * This event must be fired when a PkgType.P2P message is parsed.
     * @param sender
     * @param receiver
     * @param msg_type
     * @param message
     * @param msg_address
     * @param msg_port
     */
    public void onP2PReq(MkvStringBuffer sender, MkvStringBuffer receiver,
            MkvStringBuffer msg_type, InputByteBuffer message,
            int msg_address, MkvStringBuffer msg_port);
    
    /**
     * This event must be fired when a PkgType.P2PRes message is parsed.
     * 
     * @param sender
     * @param receiver
     * @param msg_type
     * @param message
     * @param msg_address
     * @param res
     * @param msg_port
     */ 
    public void onP2PRes(MkvStringBuffer sender, MkvStringBuffer receiver, 
            MkvStringBuffer msg_type, InputByteBuffer message, 
            int msg_address, byte res, MkvStringBuffer msg_port);
    
    /** 
     * This event must be fired when a PkgType.Publish message is parsed.
     * @param name
     * @param component
     * @param original_name
     * @param descr
     * @param item_type
     * @param subscribe
     * @param download
     * @param help
     * @param shape
     * @param shapesize
     * @param type
     * @param subscr_type
     * @param subscribe_usec
     */
    public void onPublish(MkvStringBuffer name, MkvStringBuffer component, 
                               MkvStringBuffer original_name, MkvStringBuffer descr, 
                               byte item_type, byte subscribe, byte download, 
                               MkvStringBuffer help, MkvStringBuffer shape, int shapesize, 
                               int type, byte subscr_type, int subscribe_usec);
    
    /**
     * This event must be fired when a PkgType.PublishIdle message is parsed.
     * @param comp_name
     * @param ts
     */ 
    public void onPublishIdle(MkvStringBuffer comp_name, int ts);
    
    /** 
     * This event must be fired when a PkgType.Subscribe message is parsed.
     * @param obj
     * @param mask
     * @param type
     * @param start
     * @param snapshot
     * @param checksum
     * @param tstamp
     * @param tunnelledtype
     * @param obj_id
     */
    public void onSubscribe(MkvStringBuffer obj, int[] mask, 
            byte type, byte start, byte snapshot, 
            int checksum, int tstamp, byte tunnelledtype, int obj_id);
    
    /**
     * This event must be fired when a PkgType.Supply message is parsed.
     * @param obj
     * @param message
     * @param mask
     * @param type
     * @param snapshot
     * @param tstamp
     * @param errcode
     * @param errmsg
     * @param checksum
     * @param tunneledtype
     * @param obj_id
     */
    public void onSupply(MkvStringBuffer obj, InputByteBuffer message, int[] mask, 
                               byte type, byte snapshot, int tstamp, 
                               byte errcode, MkvStringBuffer errmsg, int checksum,
                               byte tunneledtype, int obj_id);
    
    /** 
     * This event must be fired when a PkgType.RoundTripDelay message is parsed.
     * @param transid
     * @param msg_type
     */
    public void onRoundTripDelay(byte transid, int msg_type);
    
    /**
     * This event must be fired when a PkgType.TransactionReq message is parsed.
     * @param sender
     * @param mode
     * @param transid 
     * @param path
     * @param god
     * @param root
     * @param mid
     * @param obj_id
     */
    public void onTransactionReq(MkvStringBuffer sender, byte mode, int transid, 
            MkvStringBuffer path, MkvStringBuffer god, InputByteBuffer root, 
            byte mid, int obj_id);
    
    /**
     * This event must be fired when a PkgType.TransactionRes message is parsed.
     * @param transid
     * @param path
     * @param god
     * @param code
     * @param direction_module
     */
    public void onTransactionRes(int transid, MkvStringBuffer path, MkvStringBuffer god,  
            byte code, MkvStringBuffer direction_module);
    
    /**
     * This event must be fired when a PkgType.FunctionCall message is parsed.
     * @param fun
     * @param rem 
     * @param path
     * @param id
     * @param numarg
     * @param types
     * @param lens
     * @param values
     * @param obj_id
     */
    public void onFunctionCall(MkvStringBuffer fun, MkvStringBuffer rem, MkvStringBuffer path,
            int id, int numarg, InputByteBuffer types, InputByteBuffer lens, 
            InputByteBuffer values, int obj_id);
    
    /**
     * This event must be fired when a PkgType.FunctionRes message is parsed.
     * @param function_name
     * @param path
     * @param sender
     * @param rvfd
     * @param res
     * @param reason 
     * @param msg
     * @param len
     * @param flags
     */
    public void onFunctionRes(MkvStringBuffer function_name, MkvStringBuffer path, 
            MkvStringBuffer sender, int rvfd, byte res, 
            MkvStringBuffer reason, InputByteBuffer msg, int len, 
            InputByteBuffer flags, InputByteBuffer flds, InputByteBuffer cache, 
            int max_cache);
    
    /**
     * This event must be fired when a PkgType.PublishDwl message is parsed. 
     * @param avg
     * @param num
     * @param objs
     * @param comp
     * @param orig
     * @param descr
     * @param type
     * @param sep
     * @param start
     * @param pri
     * @param ids
     */
    public void onPublishDwl(int avg, int num, 
                                  MkvStringBuffer objs, MkvStringBuffer comp, MkvStringBuffer orig, 
                                  MkvStringBuffer descr, byte type, byte sep, byte start, 
                                  byte pri, InputByteBuffer ids);
    
    /**
     * This event must be fired when a PkgType.ChainUpdate message is parsed. 
     * @param chain
     * @param element
     * @param op
     * @param linkAddress
     * @param new_linkAddress
     */
    public void onChainUpdate(MkvStringBuffer chain, MkvStringBuffer element, 
            int op, byte linkAddress, int new_linkAddress);
    
    /**
     * This event must be fired when a PkgType.DBReset message is parsed. 
     * @param sender
     * @param mask
     */
    public void onDBReset(MkvStringBuffer sender, int mask);
    
    /**
     * This event must be fired when a PkgType.AuthRes1 message is parsed. 
     * @param randstr
     * @param transid
     * @param algorithm
     */
    public void onAuthRes1(MkvStringBuffer randstr, MkvStringBuffer transid, byte algorithm);
    
    /**
     * This event must be fired when a PkgType.AuthRes2 message is parsed. 
     * @param app_token
     * @param transid
     * @param version
     */
    public void onAuthRes2(MkvStringBuffer app_token, MkvStringBuffer transid, byte version);
    
    /**
     * This event must be fired when a PkgType.AuthLicenseRes message is parsed. 
     * @param app_token
     * @param transid
     * @param version
     * @param res
     */
    public void onAuthLicenseRes(MkvStringBuffer app_token, MkvStringBuffer transid, int version, byte res);
    /**
     * This event must be fired when a PkgType.AuthUnLicenseRes message is parsed. 
     * @param app_token
     * @param transid
     * @param version
     * @param res
     */
    public void onAuthUnLicenseRes(MkvStringBuffer app_token, MkvStringBuffer transid, int version, byte res);
    
    /**
     * This event must be fired when a PkgType.AuthRegisterRes message is parsed. 
     * @param app_token
     * @param transid
     * @param res
     */
    public void onAuthRegisterRes(MkvStringBuffer app_token, MkvStringBuffer transid, byte res);
    
    /**
     * This event must be fired when a PkgType.AuthUnRegisterRes message is parsed. 
     * @param app_token
     * @param transid
     * @param res
     */
    public void onAuthUnRegisterRes(MkvStringBuffer app_token, MkvStringBuffer transid, byte res);
    
}
