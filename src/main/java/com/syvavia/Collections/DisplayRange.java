/*
 * Holds a start location and a length as two public int fields.
 */
package com.syvavia.Collections;

public class DisplayRange {
    DisplayRange(int loc, int len){
        location = loc;
        length = len;
    }

    public int location;
    public int length;
}
