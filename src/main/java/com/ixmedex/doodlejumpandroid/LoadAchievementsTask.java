/*
 * Runs off the UI thread and blocks on the games services' achievement load. It copies each entry
 * into an AchievementData, then hands the array to native as Msg_Achievements_Write once back on
 * the UI thread.
 */
package com.ixmedex.doodlejumpandroid;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

/**
 * Loads the player's achievements from the games services and reports them to native as
 * Msg_Achievements_Write.
 */
public class LoadAchievementsTask extends AsyncTask<Void, Void, Messages.MsgAchievementsStatusData> {
	private GoogleApiClient mGoogleApiClient;

	public LoadAchievementsTask(GoogleApiClient client) {
		super();
		mGoogleApiClient = client;
	}

	@Override
	protected Messages.MsgAchievementsStatusData doInBackground(Void... params) {
		Messages.MsgAchievementsStatusData data = new Messages.MsgAchievementsStatusData();
		// Starts with an empty array, so a failed load still reports a list and never null.
		data.achievements = new AchievementData[0];
		try {
			// await() blocks, which is why this runs in doInBackground; false accepts cached data
			// instead of forcing a reload.
			Achievements.LoadAchievementsResult result = Games.Achievements.load(mGoogleApiClient, false).await();
			AchievementBuffer buffer = result.getAchievements();
			data.achievements = new AchievementData[buffer.getCount()];
			for (int i = 0; i < buffer.getCount(); i++) {
				Achievement achievement = buffer.get(i);
				AchievementData entry = new AchievementData();
				entry.id = achievement.getAchievementId();
				// Any state other than STATE_UNLOCKED, hidden included, counts as locked.
				entry.unlocked = achievement.getState() == Achievement.STATE_UNLOCKED;
				entry.current_steps = achievement.getCurrentSteps();
				data.achievements[i] = entry;
			}
			buffer.release();
		} catch (Exception e) {
			Log.e("LoadAchievementsTask", "Failed to load achievements!");
		}
		return data;
	}

	@Override
	protected void onPostExecute(Messages.MsgAchievementsStatusData result) {
		// Sent after a failure too.
		NotificationCenter.sendMessageThreadSafe(Messages.Msg_Achievements_Write, result, 0, 0);
	}
}
