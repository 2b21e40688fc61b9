/**
 * Computes sine and cosine in fixed point with a scale of 1000: the angle is given in thousandths
 * of a degree, and the result is in thousandths from 0 to 1000. Each function folds the angle into
 * 0 to 90 degrees and looks it up in a 19-entry table taken in 5-degree steps, handling exact 0
 * and 90 before the lookup. The private helpers scale, unscale and divide values in that format.
 */
public final class Trig {
	private static final long[] SINE_TABLE = new long[] { 0L, 87L, 173L, 258L, 342L, 422L, 500L, 573L, 643L, 707L, 766L,
			819L, 866L, 906L, 940L, 965L, 985L, 996L, 1000L };
	private static final long[] COSINE_TABLE = new long[] { 1000L, 996L, 985L, 965L, 940L, 906L, 866L, 819L, 766L, 707L,
			643L, 573L, 500L, 422L, 342L, 258L, 173L, 87L, 0L };

	private Trig() {
	} // Non-instantiable class

	/**
	 * Scales by 1000 and throws rather than let the product overflow a long.
	 */
	private static long toFixed(long p_toConvert) {
		if (p_toConvert > Long.MAX_VALUE / 1000) {
			throw new RuntimeException("Integer too large.");
		} else {
			return p_toConvert * 1000;
		}
	}

	private static long fromFixed(long p_toConvert) {
		return p_toConvert / 1000;
	}

	/**
	 * Multiplying before dividing keeps the three decimal places of a fixed-point quotient.
	 */
	private static long divideFixed(long p_toDividend, long p_toConvertDiv) {
		return p_toDividend * 1000 / p_toConvertDiv;
	}

	private static long abs(long p_toAbs) {
		if (p_toAbs < 0) {
			p_toAbs = -p_toAbs;
		}
		return p_toAbs;
	}

	public static long sin(long degree) {
		long equivalentDegree = 0; // Degree value between 0 and 90

		long newDegree = degree % toFixed(360); // Degree in range
												// -360 to 360

		if (newDegree > toFixed(180)) {
			newDegree = newDegree - toFixed(360);
		} else if (newDegree < toFixed(-180)) {
			// Folds -360 to -180 into 0 to 180 the same way.
			newDegree = newDegree + toFixed(360);
		}

		if (abs(newDegree) > toFixed(90)) {
			equivalentDegree = toFixed(180) - abs(newDegree); // Turn
																// 150 to
																// 30,
																// etc.
		} else {
			equivalentDegree = abs(newDegree);
		}

		// The table also holds the exact values for 0 and 90 degrees, so these early returns give
		// the same results the lookup would.
		if (equivalentDegree == toFixed(90)) {
			return toFixed(1);
		}
		if (equivalentDegree == toFixed(0)) {
			return toFixed(0);
		}

		// The angle is floored to a 5-degree step: 32000 gives 32000 * 1000 / 5000 = 6400, then 6,
		// so SINE_TABLE[6] = 500, the value for 30 degrees.
		int index = (int) fromFixed(divideFixed(equivalentDegree, toFixed(5))); // Determine
																				// index
		long delta = SINE_TABLE[index]; // Determine delta

		return delta;
	}

	public static long cos(long degree) {
		long equivalentDegree = 0; // Degree value between 0 and 90
		long newDegree = degree % toFixed(360); // Degree in range -360
												// to 360

		if (newDegree > toFixed(180)) {
			newDegree = newDegree - toFixed(360); // Degree in range
													// -180 to 180
		} else if (newDegree < toFixed(-180)) {
			newDegree = newDegree + toFixed(360);
		}

		if (newDegree >= toFixed(-90)) {
			toFixed(90);
		}

		if (abs(newDegree) > toFixed(90)) {
			equivalentDegree = toFixed(180) - abs(newDegree); // Turn 120
																// to 60,
																// etc.
		} else {
			equivalentDegree = abs(newDegree);
		}

		if (equivalentDegree == toFixed(90)) {
			return toFixed(0);
		}
		if (equivalentDegree == toFixed(0)) {
			return toFixed(1);
		}

		// Uses the same 5-degree flooring as sin on a reversed table, so 60000 gives index 12 and
		// returns 500.
		int index = (int) fromFixed(divideFixed(equivalentDegree, toFixed(5)));

		return COSINE_TABLE[index]; // Determine delta
	}
}
