/*
 * Holds the numeric protocol constants used by the networking code: bit masks for registration and
 * login features, byte-sized result codes, and the event numbers that identify each message kind.
 * NetInputStream reads an event number as the first byte of a packet and uses it both as a switch
 * label and as an index into its F_TYPES table, so these numbers and the order of that table must
 * agree. The class defines no methods.
 */
package com.selvolix.net;

public class CLS
{
	/**
	 * Registration feature masks are tested bit by bit; SUPPORT_DAEMON and IS_DAEMON both equal 1,
	 * so a test against either one checks the same bit, while REMOTE uses the bit with value 4.
	 */
	public static final int NETREG_MASK_SUPPORT_DAEMON = (1);
	public static final int NETREG_MASK_REMOTE = (4);
	public static final int NETREG_MASK_IS_DAEMON = (1);
	
	/**
	 * Result codes are carried in byte fields; 1 to 20 run without gaps, and every code in this
	 * class fits in the 0 to 127 range of a signed byte, so a BYT value read by NetInputStream
	 * compares equal to them with no masking.
	 */
	public static final byte PSH_NET_CONN_OK                 = (1);
	public static final byte PSH_NET_BAD_USER                = (2);
	public static final byte PSH_NET_BAD_PWD                 = (3);
	public static final byte PSH_NET_BAD_COMP                = (4);
	public static final byte PSH_NET_ALREADY_LOGGED          = (5);
	public static final byte PSH_NET_BAD_USER_COMP_TYPE      = (6);
	public static final byte PSH_NET_NO_COMPONENT            = (7);
	public static final byte PSH_NET_ERR                     = (8);
	public static final byte PSH_NET_BAD_LICENSE             = (9);
	public static final byte PSH_NET_BAD_VERSION             = (10);
	public static final byte PSH_NET_INVALID_BRIDGE          = (11);
	public static final byte PSH_NET_BAD_EXTERNAL_ADDRESS    = (12);
	public static final byte PSH_NET_BAD_EXTERNAL_COMPTYPE   = (13);
	public static final byte PSH_NET_BAD_EXTERNAL_USER       = (14);
	public static final byte PSH_NET_EXTERNAL_COMPONENT_DISABLE = (15);
	public static final byte PSH_NET_EXTERNAL_COMP_NOT_CONFIGURED = (16);
	public static final byte PSH_NET_BAD_LOCAL_USER          = (17);
	public static final byte PSH_NET_DAEMON_DISCONNECTED     = (18);
	public static final byte PSH_NET_EXTERNAL_AUTH_TIMEOUT   = (19);
	public static final byte PSH_NET_EXTERNAL_AUTH_UNPUBLISH = (20);
	
	/**
	 * This is a flag bit in a separate login-result mask; it equals PSH_NET_CONN_OK numerically,
	 * so the two must not share one field.
	 */
	public static final byte NETLOGRES_MASK_DOWNLOADONDEMAND = (1);
	
	
	/**
	 * Authentication outcomes continue the sequence at 21 to 26; 27 to 29 are not assigned by this
	 * class, and the next group resumes at 30.
	 */
	public static final byte PSH_NET_AUTHENTICATION_OK       = (21);
	public static final byte PSH_NET_AUTHENTICATION_GENERIC_ERROR = (22);
	public static final byte PSH_NET_AUTHENTICATION_BADUSER       = (23);
	public static final byte PSH_NET_AUTHENTICATION_BADPASSWORD   = (24);
	public static final byte PSH_NET_AUTHENTICATION_DUPLICATECOMP       = (25);
	public static final byte PSH_NET_AUTHENTICATION_DUPLICATESESSION   = (26);
	
	public static final byte PSH_NET_DISABLEDUSER                  = (30);
	public static final byte PSH_NET_DUPLICATEUSER                 = (31);
	public static final byte PSH_NET_DAEMON_DOESNT_SUPPORT_ON_BEHALF_OF_REG = (32);
	public static final byte PSH_NET_NOT_AUTHORIZED_TO_REGISTER_AS = (33);
	public static final byte PSH_NET_DAEMON_DOESNT_SUPPORT_PASSWORD_CHANGE = (34);
	public static final byte PSH_NET_PASSWORD_CHANGE_REQUIRED      = (35);
	public static final byte PSH_NET_NEW_PASSWORD_REJECTED         = (36);
	public static final byte PSH_NET_PASSWORD_EXPIRED_CHANGE_REQUIRED = (37);
	public static final byte PSH_NET_ACCOUNT_EXPIRED               = (38);
	public static final byte PSH_NET_MISSING_SESSION               = (39);
	public static final byte PSH_NET_NOT_AUTHORIZED_TO_UNREGISTER  = (40);
	
	/**
	 * Event numbers 1 to 37, one per message kind; NetInputStream indexes F_TYPES with them, whose
	 * entry 0 is F_NULL and entry 37 is F_AUTHUNREGRES, so a new event needs a matching F_TYPES
	 * row at the same position and a case in parsePacketMessage.
	 */
	public static final int NET_EVN_CONNECTED                   =	(1);
	public static final int NET_EVN_DISCONNECTED                =	(2);
	public static final int NET_EVN_REGISTRATION_REQ            =	(3);
	public static final int NET_EVN_REGISTRATION_RES            =	(4);
	public static final int NET_EVN_LOGIN_REQ                   =	(5);
	public static final int NET_EVN_LOGIN_RES                   =	(6);
	/**
	 * NetInputStream maps routing request and response (7 and 8) to F_NULL and dispatches nothing
	 * for them.
	 */
	public static final int NET_EVN_ROUTING_REQ                 =	(7);
	public static final int NET_EVN_ROUTING_RES                 =	(8);
	public static final int NET_EVN_P2P_REQ                     =	(9);
	public static final int NET_EVN_P2P_RES                     =	(10);
	public static final int NET_EVN_PUBLISH                     =	(11);
	public static final int NET_EVN_PUBLISH_IDLE                =	(12);
	public static final int NET_EVN_SUBSCRIBE                   =	(13);
	public static final int NET_EVN_SUPPLY                      =	(14);
	public static final int NET_EVN_PUBLISH_DWL                 =	(15);
	public static final int NET_EVN_ROUTING_UPD                 =	(16);
	public static final int NET_EVN_P2P_REMOTE                  =	(17);
	public static final int NET_EVN_SUPPLYCHAIN                 =	(18);
	public static final int NET_EVN_FCREQ                       =	(19);
	public static final int NET_EVN_FCRES                       =	(20);
	public static final int NET_EVN_TRREQ                       =	(21);
	public static final int NET_EVN_TRRES                       =	(22);
	public static final int NET_EVN_RTDELAY                     =	(23);
	public static final int NET_EVN_DBRESET                     =	(24);
	public static final int NET_EVN_UNREGISTRATION_REQ          =	(25);
	public static final int NET_EVN_AUTH_REQ1                   =	(26);
	public static final int NET_EVN_AUTH_RES1                   =	(27);
	public static final int NET_EVN_AUTH_REQ2                   =	(28);
	public static final int NET_EVN_AUTH_RES2                   =	(29);
	public static final int NET_EVN_AUTH_LICENSE_REQ            =	(30);
	public static final int NET_EVN_AUTH_LICENSE_RES            =	(31);
	public static final int NET_EVN_AUTH_UNLICENSE_REQ          =	(32);
	public static final int NET_EVN_AUTH_UNLICENSE_RES          =	(33);
	public static final int NET_EVN_AUTH_REGISTRATION_REQ       =	(34);
	public static final int NET_EVN_AUTH_REGISTRATION_RES       =	(35);
	public static final int NET_EVN_AUTH_UNREGISTRATION_REQ     =	(36);
	public static final int NET_EVN_AUTH_UNREGISTRATION_RES     =	(37);	
	
	public static final int NET_RESET_ALL = 0xffff;		
}
