/*
 * Stand-in for Play's in-app review token (the review flow needs the Play Store).
 */
package com.google.android.play.core.review;

public class ReviewInfo {
}
