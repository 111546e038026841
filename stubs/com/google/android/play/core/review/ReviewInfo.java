// Stand-in for Play in-app review (the Play Store is not here): the token of one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
}
