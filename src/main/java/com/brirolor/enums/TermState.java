/*
 * Two terminal states, offline and online, with codes from their ordinals, 0 and 1; getByteValue
 * turns a code into bytes with ByteConvert.
 */
package com.brirolor.enums;

import com.welvaza.local.util.ByteConvert;

public enum TermState {
    TERM_OFFLINE,TERM_ONLINE;
    private int typeValue;
    private TermState() {
        this.typeValue = this.ordinal();
    }
    private TermState(int typeValue) {
        this.typeValue=typeValue;
    }
    public int getValue() {
        return typeValue;
    }

    public byte[] getByteValue() {
        return ByteConvert.intTobyte(typeValue);
    }
}
