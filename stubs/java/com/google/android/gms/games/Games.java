// Stand-in for Google Play services (not available here): the games API, its scope, sign-out and
// achievements.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final com.google.android.gms.games.achievement.Achievements Achievements =
            new com.google.android.gms.games.achievement.Achievements();

    /** Signs the player out of the games services, which ends the client's connection. */
    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }
}
