/*
 * Turns each parsed-message event into one comma-separated text line added to the MkvLog given at
 * construction. Each logging handler builds a single string from a label and a chosen subset of
 * its arguments, then calls log.add once. Result bytes of registration and login replies go
 * through netRes2Str to become readable labels; other bytes and ints print as signed decimals. The
 * six auth-reply handlers write nothing. The only state is the log reference, so handlers may be
 * called in any order.
 */
package com.selvolix.net;

import com.selvolix.mkv.MkvLog;
import com.selvolix.utils.InputByteBuffer;
import com.selvolix.utils.MkvStringBuffer;
import java.util.Arrays;

public class NetInputStreamLogger implements NetInputStreamListener
{
    /**
     * Package-private and non-final; set only by the constructor and read by every logging
     * handler, so a null log makes the first logged event throw NullPointerException.
     */
    MkvLog log;
    
    /**
     * Matches the code against the CLS constants and returns a fixed label; any byte that matches
     * none of them, negative values included, falls to "Unknown error", so the numeric value is
     * lost from the line.
     */
    public String netRes2Str(byte res)
    {
        switch (res)
        {
        case CLS.PSH_NET_CONN_OK: return "Conn OK";

        case CLS.PSH_NET_BAD_USER: return "Bad User";

        case CLS.PSH_NET_BAD_PWD: return "Bad Password";
            
        case CLS.PSH_NET_BAD_COMP: return "Bad Component";
            
        case CLS.PSH_NET_ALREADY_LOGGED: return "Already Logged";
            
        case CLS.PSH_NET_BAD_USER_COMP_TYPE: return "Incompatible user";
            
        case CLS.PSH_NET_NO_COMPONENT: return "No component";

        case CLS.PSH_NET_ERR: return "Generic error";

        case CLS.PSH_NET_BAD_LICENSE: return "Bad License";

        case CLS.PSH_NET_BAD_VERSION: return "Bad Version";

        default: return "Unknown error";
        }
    }

    
    /**
     * This is package-private, so only code in com.selvolix.net can create a logger.
     */
    NetInputStreamLogger(MkvLog log)
    {
        // Stored without a null check; see the field note for what follows from a null log.
        this.log = log;
    }
    
    public void onRegisterRes(MkvStringBuffer comp, 
            byte res, int timeout, int stime, int cstimeout, int csstime,
            MkvStringBuffer server, MkvStringBuffer compname, MkvStringBuffer numeric_version, int netmask, 
            MkvStringBuffer version)
    {
        // res is turned into a label by netRes2Str while the other ten arguments follow in
        // parameter order, e.g. timeout 30 and stime 5 appear as ",30,5,".
        log.add("Register Response: "+comp+","+
                netRes2Str(res)+","+timeout+","+stime+","+
                cstimeout+","+csstime+","+server+","+
                compname+","+numeric_version+","+netmask+","+
                version);
    }

    public void onRegisterReq(MkvStringBuffer user, byte[] pwd, MkvStringBuffer comp,
            MkvStringBuffer host, int port,
            MkvStringBuffer type, int version,
            int applvers)
    {
        // pwd is a byte[] joined by string concatenation, so Java prints the array's default
        // type-and-hash text rather than its bytes; all other arguments follow in parameter order.
        log.add("Register Request: "+user+","+
                pwd+","+comp+","+
                host+","+port+","+
                type+","+version+","+applvers);
    }


    public void onLoginReq(MkvStringBuffer user, byte[] pwd, MkvStringBuffer comp, byte cdf,
            byte crypt, byte comprlimit,
            int comprtype, MkvStringBuffer compression_level,
            MkvStringBuffer hostname, int cache_size)
    {
        // Only the first seven arguments are written; compression_level, hostname and cache_size
        // are dropped, and pwd prints as the array's default text.
        log.add("Login Request: "+user+","+
                pwd+","+comp+","+
                cdf+","+crypt+","+
                comprlimit+","+comprtype);
    }

    public void onLoginRes(MkvStringBuffer comp, byte res, int mask)
    {
        // Only the component and the result label are written; mask is not.
        log.add("Login Response: "+comp+","+
                netRes2Str(res));
    }

    public void onP2PReq(MkvStringBuffer sender, MkvStringBuffer receiver, MkvStringBuffer msg_type,
            InputByteBuffer message, int msg_address,
            MkvStringBuffer msg_port)
    {
        log.add("P2PReq: "+sender+","+
                receiver+","+msg_type+","+
                message+","+msg_address+
                ","+msg_port);
    }

    public void onP2PRes(MkvStringBuffer sender, MkvStringBuffer receiver, MkvStringBuffer msg_type,
            InputByteBuffer message, int msg_address,
            byte res, MkvStringBuffer msg_port)
    {
        // res is written as a raw signed byte, not through netRes2Str, so (byte)0xFF shows as -1.
        log.add("P2PRes: "+sender+","+
                receiver+","+msg_type+","+
                message+","+msg_address+
                ","+res+","+msg_port);
    }

    public void onPublish(MkvStringBuffer name, MkvStringBuffer component,
            MkvStringBuffer original_name, MkvStringBuffer descr,
            byte item_type, byte subscribe,
            byte download, MkvStringBuffer help,
            MkvStringBuffer shape, int shapesize,
            int type, byte subscr_type,
            int subscribe_usec)
    {
        // Stops after shape; shapesize, type, subscr_type and subscribe_usec do not appear.
        log.add("Publish: "+name+","+
                component+","+original_name+","+
                descr+","+item_type+","+
                subscribe+","+download+","+
                help+","+shape);
    }

    public void onPublishIdle(MkvStringBuffer comp_name, int ts)
    {
        log.add("PublishIdle: "+comp_name+","+
                ts);
    }

    public void onSubscribe(MkvStringBuffer obj, int[] mask,
            byte type, byte start,
            byte snapshot, int checksum, 
            int tstamp, byte tunnelledtype, int obj_id)
    {
        // Arrays.toString writes the mask's contents, e.g. {3, 0} becomes "[3, 0]" and a null mask
        // becomes "null"; tunnelledtype and obj_id are not logged.
        log.add("Subscribe: "+obj+","+
                Arrays.toString(mask)+","+type+","+
                start+","+snapshot+","+
                checksum+","+tstamp);
    }

    public void onSupply(MkvStringBuffer obj, InputByteBuffer message, int[] mask,
            byte type, byte snapshot, int tstamp,
            byte errcode, MkvStringBuffer errmsg, int checksum,
			byte tunneledtype, int obj_id)
    {
        // message goes through its own toString while mask is expanded element by element; errcode
        // is written but errmsg, tunneledtype and obj_id are not.
        log.add("Supply: "+obj+","+
                message+","+Arrays.toString(mask)+","+
                type+","+snapshot+","+
                tstamp+","+errcode+","+checksum);
    }

    public void onRoundTripDelay(byte transid, int msg_type)
    {
        log.add("Round Trip Delay: "+transid+","+
                msg_type);
    }

    public void onTransactionReq(MkvStringBuffer sender, byte mode, int transid,
            MkvStringBuffer path, MkvStringBuffer god,
            InputByteBuffer root, byte mid, int obj_id)
    {
        // root is written through InputByteBuffer's toString; mid and obj_id are left out.
        log.add("Transaction Req: "+sender+","+
                mode+","+transid+","+
                path+","+god+","+
                root);
    }

    public void onTransactionRes(int transid, MkvStringBuffer path, MkvStringBuffer god,
            byte code, MkvStringBuffer direction_module)
    {
        log.add("Transaction Res: "+transid+","+
                path+","+god+","+
                code+","+direction_module);
    }

    public void onFunctionCall(MkvStringBuffer fun, MkvStringBuffer rem,
            MkvStringBuffer path, int id,
            int numarg, InputByteBuffer types,
            InputByteBuffer lens, InputByteBuffer values,
			int obj_id)
    {
        // Everything except obj_id is written, in parameter order.
        log.add("Function Call: "+fun+","+
                rem+","+path+","+
                id+","+numarg+","+
                types+","+lens+","+
                values);
    }

    public void onFunctionRes(MkvStringBuffer function_name, MkvStringBuffer path,
            MkvStringBuffer sender, int rvfd, byte res,
            MkvStringBuffer reason, InputByteBuffer msg, int len,
            InputByteBuffer flags, InputByteBuffer flds, InputByteBuffer cache,
			int max_cache)
    {
        // sender is written before path, the reverse of the parameter order, so the line cannot be
        // read by signature position; len, flags, flds, cache and max_cache are not written.
        log.add("Function Res: "+function_name+","+
                sender+","+path+","+
                rvfd+","+res+","+
                reason+","+msg);
    }

    public void onPublishDwl(int avg, int num, MkvStringBuffer objs,
            MkvStringBuffer comp, MkvStringBuffer orig, MkvStringBuffer descr,
            byte type, byte sep, byte start, byte pri,
            InputByteBuffer ids)
    {
        // Every argument up to pri is written; ids is not.
        log.add("Publish Dwl: "+avg+","+
                num+","+objs+","+
                comp+","+orig+","+
                descr+","+type+","+
                sep+","+start+","+
                pri);
    }

    public void onChainUpdate(MkvStringBuffer chain, MkvStringBuffer element, int op, byte linkAddress, int new_linkAddress)
    {
        // linkAddress is a byte and prints signed; new_linkAddress is not written.
        log.add("Chain Update: "+chain+","+
                element+","+op+","+
				linkAddress);
    }

    public void onDBReset(MkvStringBuffer sender, int mask)
    {
        log.add("DBReset: "+sender+","+mask);
    }

    /**
     * The auth-reply handlers write no line. Their parameter names differ from the interface's,
     * which Java allows because an override matches only on parameter types and their order.
     */
    public void onAuthRes1 (MkvStringBuffer randstr, MkvStringBuffer token, byte algorithm)
    {
    }
    
    public void onAuthRes2 (MkvStringBuffer app_token, MkvStringBuffer transid, byte algorithm)
    {
    }
    
    public void onAuthLicenseRes (MkvStringBuffer app_token, MkvStringBuffer validate, int port, byte res)
    {
    }
    public void onAuthUnLicenseRes (MkvStringBuffer app_token, MkvStringBuffer validate, int port, byte res)
    {
    }
    
    public void onAuthRegisterRes (MkvStringBuffer app_token, MkvStringBuffer comp_name, byte res)
    {
    }
    
    public void onAuthUnRegisterRes (MkvStringBuffer app_token, MkvStringBuffer comp_name, byte res)
    {
    }
    
}
