package com.motorola.funlight;

/**
 * Stand-in for one light region of the Motorola phone's FunLight API; it keeps the colour set.
 */
public class Region {
	public int color;

	public int setColor(int color) {
		this.color = color;
		return 0;
	}

	public int getControl() {
		return 0;
	}
}
