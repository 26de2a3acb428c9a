package com.ixmedex.doodlejumpandroid;

/**
 * One key event for the game loop: the Android key code and KeyEvent action.
 */
public class UIKey {
	public int keyCode;
	/**
	 * KeyEvent.ACTION_DOWN or ACTION_UP.
	 */
	public int action;
}
