package com.tzutalin.dlib;

import android.graphics.Point;

import java.util.ArrayList;

/**
 * Replacement (stubs/) for dlib's detection result: a face box and its landmarks, in the pixels
 * of the picture that was searched.
 */
public class VisionDetRet {
    private int mLeft, mTop, mRight, mBottom;
    private final ArrayList<Point> mLandmarkPoints = new ArrayList<>();

    public VisionDetRet(int left, int top, int right, int bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    public int getRight() {
        return mRight;
    }

    public int getBottom() {
        return mBottom;
    }

    /** The list itself, so a caller may move the points in place. */
    public ArrayList<Point> getFaceLandmarks() {
        return mLandmarkPoints;
    }

    void addLandmark(int x, int y) {
        mLandmarkPoints.add(new Point(x, y));
    }

    /** Scales the box (not the landmarks) from the searched picture to a larger one. */
    public void fixPointsWithRatio(float widthRatio, float heightRatio) {
        mLeft = (int) (mLeft * widthRatio);
        mTop = (int) (mTop * heightRatio);
        mRight = (int) (mRight * widthRatio);
        mBottom = (int) (mBottom * heightRatio);
    }

    /** Keeps the box inside a width x height picture. */
    public void fixRectPoints(int width, int height) {
        mLeft = Math.max(0, Math.min(mLeft, width));
        mTop = Math.max(0, Math.min(mTop, height));
        mRight = Math.max(mLeft, Math.min(mRight, width));
        mBottom = Math.max(mTop, Math.min(mBottom, height));
    }
}
