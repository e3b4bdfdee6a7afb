/*
 * Holds a discount threshold as a two-decimal BigDecimal, its percent and whether it is automatic
 * or manual.
 */
package com.lorlavio.sfa.datadefs;

import java.io.Serializable;
import java.math.BigDecimal;

public class Rabat  implements Serializable {
	public BigDecimal level;
	public float percent;
	public int r_type = Rabat.TYPE_AUTO;
	
	public static final int TYPE_AUTO = 1;
	public static final int TYPE_MANUAL = 2;
	
	public Rabat(String level_, float procent_, int r_type_ ) {
		// Parses the level text, e.g. "100" -> 100.00. Text that is not numeric throws
		// NumberFormatException.
		level = new BigDecimal(level_);
		level = level.setScale(2, BigDecimal.ROUND_HALF_UP);
		percent = procent_;
		r_type = r_type_;
	}
}
