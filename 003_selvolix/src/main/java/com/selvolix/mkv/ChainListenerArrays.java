/*
 * Copy-on-write helpers for listener arrays, comparing listeners by identity. Each call returns
 * either the untouched input or a new array, so callers replace their reference with the result.
 */
package com.selvolix.mkv;

import com.selvolix.mkv.events.MkvChainListener;

final class ChainListenerArrays {

  static MkvChainListener[] add(MkvChainListener[] array, MkvChainListener elem) {
    final int size = array != null ? array.length :0;
    if (size <=0 )
      return new MkvChainListener[]{elem};

    MkvChainListener [] nc = new MkvChainListener[size+1]; 

    for (int i = size -1; i >=0 ;--i) {
      final MkvChainListener l = array[i];
      // Already present: the same array comes back, so no duplicate is added.
      if (l == elem) 
        return array;
      nc[i] = l;
    }

    nc[size] = elem;

    return nc;
  }

  static MkvChainListener[] remove(MkvChainListener[] array, MkvChainListener elem) {
    final int size = array != null ? array.length :0;
    // An empty or null input, or a removal that leaves nothing, yields null rather than an empty
    // array.
    if (size <=0 )
      return null;
    if(size == 1) {
      if (array[0] == elem)
        return null;
      else
        return array;
    }
    MkvChainListener [] nc = new MkvChainListener[size -1];
    boolean found = false;
    for(int i = 0, j =0; i < size; i++) { 
      final MkvChainListener l = array[i];
      if(l == elem)  {
        found = true;
      } else if(j < size -1){
        nc[j++] = l;
      }
    }

    if (!found)
      return array;

    return nc;
  }
}
