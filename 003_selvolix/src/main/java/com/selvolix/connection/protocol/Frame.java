package com.selvolix.connection.protocol;

/**
 * One frame read by MessageInputStream.readFrame: its type and its decoded body (null for an
 * unknown type).
 */
public final class Frame
{
    public int type;
    public Object body;
}
