// Stand-in for Play Core's ReviewInfo: the store's leave to show one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
