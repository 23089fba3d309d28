/*
 * Enumerates message codes: the first six take their ordinals, 0 to 5, and the last four are set
 * to 8 to 11; getByteValue converts a code with ByteConvert.
 */
package com.brirolor.enums;

import com.welvaza.local.util.ByteConvert;

public enum Elec {
	ELEC_GETDEVICE,
	ELEC_RETDEVICE,
	ELEC_GETSTATUS,
	ELEC_RETSTATUS,
	ELEC_CTRLDEVICE,
	ELEC_RETROOM,
	ELEC_GETSCENCE(8),
	ElEC_RETSCENCE(9),
	ELEC_ACTIVESCENCE(10),
	ELEC_RETACTISCENE(11);
	private int typeValue;
	private Elec() {
		this.typeValue = this.ordinal();
	}
	private Elec(int tag) {
		this.typeValue = tag;

	}
	public int getValue() {
		return typeValue;
	}

	public byte[] getByteValue() {
			return ByteConvert.intTobyte(typeValue);
	}
}
