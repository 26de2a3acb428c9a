package com.ixmedex.doodlejumpandroid;

/**
 * A piece of the screen carried in MsgScreenShotData.
 */
public class ScreenShotPieceData {
}
