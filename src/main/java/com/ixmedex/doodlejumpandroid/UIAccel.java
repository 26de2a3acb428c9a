package com.ixmedex.doodlejumpandroid;

/**
 * One accelerometer sample for the game loop.
 */
public class UIAccel {
	/**
	 * Raw SensorEvent values 0 to 2, in m/s² as Android reports them.
	 */
	public float x;
	public float y;
	public float z;
}
