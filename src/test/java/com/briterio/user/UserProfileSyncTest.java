/*
 * Checks that syncing the user profile sends the recommendations not yet sent. Artist ids are
 * added to RecommendationsProvider and UserProfileProvider.syncUserProfile is awaited with join.
 * The profile stored on the FestivalApiServer under the app's generated UUID is then read back
 * through UserProfiles and its recommended_artists array is counted.
 */
package com.briterio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briterio.base.model.provider.DataProviders;
import com.briterio.base.CoreApp;
import com.briterio.stubs.FestivalApiServer;
import com.briterio.stubs.UserProfiles;
import com.briterio.user.model.provider.RecommendationsProvider;
import com.briterio.user.model.provider.UserProfileProvider;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserProfileSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theSyncSendsTheRecommendationsNotYetSent() throws Exception {
        FestivalApiServer server = FestivalApiServer.start(FestivalApiServer.DEFAULT_DATA);
        try {
            RecommendationsProvider recommendations = DataProviders.from(context).get(RecommendationsProvider.class);
            UserProfileProvider profile = DataProviders.from(context).get(UserProfileProvider.class);
            recommendations.addArtistIds(Arrays.asList(7, 9), "spotify_recommended");
            // Adding id 9 a second time keeps it once, so after the sync the stored array holds
            // two entries, for 7 and 9.
            recommendations.addArtistIds(Arrays.asList(9), "spotify_recommended");

            profile.syncUserProfile().join();

            assertEquals(2, UserProfiles.stored(CoreApp.from(context).getGeneratedUUID()).getAsJsonArray("recommended_artists").size());
            // After the sync every stored recommendation is marked as sent.
            assertTrue(recommendations.getAll().stream().allMatch(r -> r.getSent()));

            // A new id added after the first sync gives three recommendations locally, and three
            // in the server's array after the second sync.
            recommendations.addArtistIds(Arrays.asList(11), "spotify_recommended");
            profile.syncUserProfile().join();
            assertEquals(3, UserProfiles.stored(CoreApp.from(context).getGeneratedUUID()).getAsJsonArray("recommended_artists").size());
            assertEquals(3, recommendations.getAll().size());
        } finally {
            if (server != null) server.stop();
        }
    }
}
