package com.selvolix.mkv;

/* hold collision state */
class CollisionEntry {

    /**
     * count grows with each report for the same key, and differentType only ever changes from
     * false to true.
     */
    int count = 0;
    int state = -1;     /* -1: init; 0: first connection cleared; 1: second connection cleared */
    boolean differentType = false;
}
