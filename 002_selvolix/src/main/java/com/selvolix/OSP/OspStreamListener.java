/*
 * Receives each data-message payload that OspStream.readBlock reads.
 */
package com.selvolix.OSP;

import com.selvolix.utils.InputByteBuffer;

public interface OspStreamListener {
  
  void packetMessage(InputByteBuffer message);

}
