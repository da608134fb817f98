// Stand-in for Play Core's ReviewManager (the store's review service): a request needs the Play Store installed; each launch is counted.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    /** How many review flows were launched. */
    public static volatile int launchCount;
    private final Context context;

    ReviewManager(Context context) {
        this.context = context;
    }

    public Task<ReviewInfo> requestReviewFlow() {
        Task<ReviewInfo> task = new Task<ReviewInfo>();
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            task.setResult(new ReviewInfo());
        } catch (PackageManager.NameNotFoundException e) {
            task.setException(new IllegalStateException("Play Store not found", e));
        }
        return task;
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        launchCount++;
        Task<Void> task = new Task<Void>();
        task.setResult(null);
        return task;
    }
}
