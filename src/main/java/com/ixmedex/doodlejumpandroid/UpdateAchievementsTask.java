package com.ixmedex.doodlejumpandroid;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Reports native's achievement state to the games services: each unlocked achievement is unlocked
 * and the steps of each one with steps are set.
 */
public class UpdateAchievementsTask extends AsyncTask<Messages.MsgAchievementsStatusData, Void, Void> {
	private GoogleApiClient mGoogleApiClient;

	public UpdateAchievementsTask(GoogleApiClient client) {
		super();
		mGoogleApiClient = client;
	}

	@Override
	protected Void doInBackground(Messages.MsgAchievementsStatusData... params) {
		// A null array reports nothing and makes no call.
		if (params[0].achievements == null) {
			return null;
		}
		for (AchievementData achievement : params[0].achievements) {
			// Each achievement is tried on its own, so one failure doesn't stop the rest.
			try {
				// Steps are set before unlocking; steps of 0 or less are skipped.
				if (achievement.current_steps > 0) {
					Games.Achievements.setSteps(mGoogleApiClient, achievement.id, achievement.current_steps);
				}
				if (achievement.unlocked) {
					Games.Achievements.unlock(mGoogleApiClient, achievement.id);
				}
			} catch (Exception e) {
				Log.e("UpdateAchievementsTask", "Failed to update achievement " + achievement.id);
			}
		}
		return null;
	}
}
