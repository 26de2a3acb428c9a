package com.ixmedex.doodlejumpandroid;

/**
 * One achievement as exchanged with native: its id, whether it is unlocked and, for incremental
 * achievements, the steps reached.
 */
public class AchievementData {
	public String id;
	public boolean unlocked;
	public int current_steps;
}
