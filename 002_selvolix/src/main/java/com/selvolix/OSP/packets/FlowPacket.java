/*
 * Pairs a flow packet type code with the object that holds its decoded fields; the constants
 * number nine flow types from 1 to 9, and the first eight are tagged with the class that carries
 * them.
 */
package com.selvolix.OSP.packets;

public final class FlowPacket
{
    public int type; // Packet type
    public Object obj; // Packet Class representation

    public static final int SCK_OPEN_REQ = 0x0001; // OspSckOpenReq
    public static final int SCK_OPEN_RES = 0x0002; // OspSckOpenRes
    public static final int SCK_ALIVE = 0x0003; // OspSckAlive

    public static final int CHN_OPEN_REQ = 0x0004; // OspChnOpenReq
    public static final int CHN_OPEN_RES = 0x0005; // OspChnOpenRes
    public static final int CHN_CLOSE_REQ = 0x0006; // OspChnCloseReq
    public static final int CHN_CLOSE_RES = 0x0007; // OspChnCloseRes

    public static final int PROT_ERR = 0x0008; // OspProtError
    public static final int PROBE = 0x0009;
}
