/*
 * Checks InAppReview's polling. openReviewDialog starts the review request, and getReviewStatus
 * returns 0 while the flow runs and 1 once it has ended. The review flow is launched at most once.
 * The store's answers are delivered on the main looper, which runs only when the test idles it.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.epicgames.ue4.GameActivity;
import com.google.android.play.core.review.ReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppReviewTest {
    private int pollAfterStoreAnswers(InAppReview review, GameActivity activity) {
        // Idling runs the queued main-thread callbacks before the poll reads the status.
        shadowOf(Looper.getMainLooper()).idle();
        return review.getReviewStatus(activity);
    }

    @Test
    public void reviewFlowIsLaunchedOnceAndPollReportsItsEnd() {
        // Whether the store package is installed decides if the review request succeeds.
        HostSetup.install("com.android.vending", true);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // launchCount is static and outlives each test, so counts are compared against the value
        // read here.
        int launched = ReviewManager.launchCount;
        InAppReview review = new InAppReview();
        review.openReviewDialog(activity);
        assertEquals(0, review.getReviewStatus(activity));
        assertEquals(launched, ReviewManager.launchCount);

        assertEquals(0, pollAfterStoreAnswers(review, activity));
        assertEquals(launched + 1, ReviewManager.launchCount);
        // Without idling, the end of the launched flow is not seen yet.
        assertEquals(0, review.getReviewStatus(activity));
        // Once the flow has ended, the status stays 1 on later polls and nothing is launched
        // again.
        assertEquals(1, pollAfterStoreAnswers(review, activity));
        assertEquals(1, pollAfterStoreAnswers(review, activity));
        assertEquals(launched + 1, ReviewManager.launchCount);
    }

    @Test
    public void failedRequestEndsAtTheNextPollWithoutLaunching() {
        HostSetup.install("com.android.vending", false);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        int launched = ReviewManager.launchCount;
        InAppReview review = new InAppReview();
        review.openReviewDialog(activity);
        // A failed request reports 1 at the next idled poll, without any launch.
        assertEquals(1, pollAfterStoreAnswers(review, activity));
        assertEquals(launched, ReviewManager.launchCount);
    }
}
