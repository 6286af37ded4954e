package com.selvolix.connection;

import com.selvolix.utils.BinaryReader;

/**
 * Interface to deliver messages from connection
 */ 
public interface MessageListener {
    public void onMessage(BinaryReader message);
}
