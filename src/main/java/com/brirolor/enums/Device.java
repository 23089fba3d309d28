/*
 * Enumerates device kinds, each with an integer code from getValue: DEV_TERMINAL takes its
 * ordinal, 0, while the others carry explicit codes 6 through 19, so no constant has 1 to 5.
 */
package com.brirolor.enums;

public enum Device {
    DEV_TERMINAL,
    DEVICE_TYPE_DK(6),
    DEVICE_TYPE_TG(7),
    DEVICE_TYPE_KT(8),
    DEVICE_TYPE_CZ(9),
    DEVICE_TYPE_CL(10),
    DEVICE_TYPE_JJ(11),
    DEVICE_TYPE_HW(12),
    DEVICE_TYPE_YW(13),
    DEVICE_TYPE_WS(14),
    DEVICE_TYPE_MC(15),
    DEVICE_TYPE_CC(16),
    DEVICE_TYPE_TY(17),
    DEVICE_TYPE_DS(18),
    DEVICE_TYPE_OT(19);       //其他
    private int typeValue;
    private Device() {
        this.typeValue = this.ordinal();
    }
    private Device(int typeValue) {
        this.typeValue=typeValue;
    }
    public int getValue() {
        return typeValue;
    }
}
