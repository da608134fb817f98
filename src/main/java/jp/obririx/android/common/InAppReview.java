/*
 * Shows the Play Store in-app review dialog in two steps, driven by the caller. openReviewDialog
 * asks Play for a ReviewInfo in the background. The caller then keeps calling getReviewStatus with
 * an Activity. On the first call after the ReviewInfo arrives, it launches the dialog. Both
 * methods share mStep and mStatus, so openReviewDialog must come first, and polling goes on until
 * the status reads 1.
 */
package jp.obririx.android.common;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import jp.obririx.Logger;

/**
 * 「アプリを評価ください」ダイアログの表示クラス
 */
public final class InAppReview {
    private static final String LOG_TAG = "";
    private static final String LOG_PREFIX = "InAppReview" + " / ";
    /**
     * Values returned by getReviewStatus: 0 while a review is pending, and 1 once the flow is
     * over, whether it succeeded or failed.
     */
    private static int STATUS_ON_REVIEW = 0;
    private static int STATUS_REVIEW_FINISH = 1;
    private static int STATUS_REVIEW_CANCEL = 2;

    private ReviewInfo mReviewInfo = null;
    /**
     * 0 means waiting for ReviewInfo, 1 means ReviewInfo is ready but the dialog is not launched
     * yet, and 2 means the dialog has been launched.
     */
    private int mStep = 0;                                  // 状態遷移管理
    private int mStatus = STATUS_ON_REVIEW;                 // 終了ステータス

    private static void LogV(String fmt, Object... obj) {
        Logger.v(LOG_TAG, LOG_PREFIX + String.format(fmt, obj));
    }

    /** コンストラクタ */
    public InAppReview() {
    }

    /** レビューダイアログを開く */
    public void openReviewDialog(Activity activity) {

        ReviewManager manager = ReviewManagerFactory.create(activity.getApplicationContext());
        Task<ReviewInfo> request = manager.requestReviewFlow();

        // Resetting both fields lets a second open start over from waiting.
        mStatus = STATUS_ON_REVIEW;
        mStep = 0;

        LogV("Review Dialog Open Demand");
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // On failure mStep stays 0, so no dialog is launched, and the status becomes
                // FINISH, the same value as a normal end.
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    mReviewInfo = task.getResult();
                    mStep = 1;
                    LogV("Get Review Info! Step 0 -> 1");

                } else {
                    // There was some problem, continue regardless of the result.
                    mStatus = STATUS_REVIEW_FINISH;
                    LogV("Review Error End. orz");
                }
            }
        });
    }

    /** ステータス取得と状態遷移処理 */
    public int getReviewStatus(Activity activity) {
        // The dialog can only be launched here, because launching needs an Activity. mStep moves
        // on to 2 right away, so later polls never launch it a second time.
        if (mStep == 1) {
            ReviewManager manager = ReviewManagerFactory.create(activity.getApplicationContext());
            LogV("Get Review Info!");

            Task<Void> flow = manager.launchReviewFlow(activity, mReviewInfo);
            mStep++;                                                // 1 -> 2
            flow.addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    // The finish of Review dialog
                    LogV("Return ReviewDialog");
                    // Set however the flow ends, because the listener does not look at the task's
                    // result.
                    mStatus = STATUS_REVIEW_FINISH;
                }
            });
        }

        LogV("Review Status is " + mStatus);
        return mStatus;
    }



}
