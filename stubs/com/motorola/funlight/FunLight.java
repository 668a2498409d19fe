package com.motorola.funlight;

/**
 * Stand-in for the Motorola phone's FunLight API, which no registry serves. It hands out plain
 * regions that remember their colour; there are no lights on the emulator.
 */
public final class FunLight {
	private static final Region[] regions = new Region[8];

	public static Region getRegion(int id) {
		if (regions[id] == null) {
			regions[id] = new Region();
		}
		return regions[id];
	}

	/**
	 * Empty here, unlike the phone, which releases its lights.
	 */
	public static void releaseControl() {
	}
}
