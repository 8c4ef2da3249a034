/*
 * Chooses camera picture and preview sizes from those a Camera.Parameters reports.
 * getTrumpitPictureSize sorts picture sizes by area and takes an exact 1920x1080 if there is one,
 * otherwise a 16:9 size of at least that area. Failing that, it falls back to
 * getLargestPictureSize, which prefers the largest 16:9 size and then the largest size of any
 * ratio. getBestAspectPreviewSize walks preview sizes from largest to smallest and keeps the one
 * whose width/height ratio is nearest the display's, stopping early within epsilon, with fixed
 * picks on two device models.
 */
package com.elberen.walle.camera;

import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TrumpitCameraUtils {
    private static final String TAG = TrumpitCameraUtils.class.getSimpleName();
    private static final int S4_OPTIMAL_PREVIEW_AREA = 1555200; // 1440 * 1080

    /**
     * Orders sizes by descending pixel area, so a sort puts the largest first; equal areas compare
     * as 0.
     */
    private static Comparator mCamSizeComp = new Comparator<Camera.Size>() {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            int lhsPixels = lhs.width * lhs.height;
            int rhsPixels = rhs.width * rhs.height;

            return (lhsPixels > rhsPixels) ? -1 : (lhsPixels < rhsPixels) ? 1 : 0;
        }
    };

    public static Camera.Size getTrumpitPictureSize(Camera.Parameters aParams) {
        // order sizes from largest to smallest
        List<Camera.Size> dimensions = aParams.getSupportedPictureSizes();
        // Because the list is sorted first, the candidates collected below are also ordered
        // largest first.
        Collections.sort(dimensions, mCamSizeComp);

        // track valid
        List<Camera.Size> sublistOfCandidates = new ArrayList<>();

        for (Iterator<Camera.Size> iterator = dimensions.iterator(); iterator.hasNext(); ) {
            Camera.Size candidate = iterator.next();
            int area = candidate.width * candidate.height;
            // Division is correctly rounded, so any size with width*9 == height*16, such as
            // 3840x2160, gives exactly the same double as 16/9 and passes the equality test below,
            // while near-16:9 sizes fail it.
            double ratio = (double) candidate.width / candidate.height;

            // 1920x1080 is taken as soon as it is found
            if (candidate.width == 1920 && candidate.height == 1080){
                Log.v(TAG, "getTrumpitPictureSize size = " + candidate);
                return candidate;
            }

            // collect 16:9 sizes of at least 1920x1080 pixels
            if (ratio == (double)16/9 && area >= 2073600 ){
                    sublistOfCandidates.add(candidate);
            }
        }
        Log.v(TAG, "Build.MODEL = " + Build.MODEL);
        Camera.Size secondOptimal;
        // if the sublist is nonempty
        if ( sublistOfCandidates.size() > 0 ) {
            // On one device model the first, largest candidate is used instead: with candidates
            // 4096x2304 and 3200x1800, that model gets 4096x2304 and others get 3200x1800.
            if (Build.MODEL.equals("SCH-I535PP")) {
                secondOptimal = sublistOfCandidates.get(0);
            } else {
                // candidates are ordered from largest to smallest area; take the smallest
                secondOptimal = sublistOfCandidates.get(sublistOfCandidates.size() - 1);
            }
            Log.v(TAG, "secondOptimal = " + secondOptimal.toString());
            return secondOptimal;
        } else {
            // otherwise, use the native size
            Camera.Size nativeSize = getLargestPictureSize(aParams, true);
            return nativeSize;
        }
    }


    /**
     * Scans the list without sorting it and replaces the pick only on a strictly larger area, so
     * among equal areas the earlier size wins; the result is null only when the list is empty.
     */
    public static Camera.Size getLargestPictureSize(Camera.Parameters aParams, boolean aOnlyIfRatioIs16x9) {
        Camera.Size biggestSizeSoFar = null;
        List<Camera.Size> sizes = aParams.getSupportedPictureSizes();
        Iterator<Camera.Size> itr = sizes.iterator();
        while (itr.hasNext()) {
            Camera.Size curSize = itr.next();

            if (aOnlyIfRatioIs16x9 && (double) curSize.width / curSize.height != (double)16/9) {
                continue;
            }

            if (biggestSizeSoFar == null) {
                biggestSizeSoFar = curSize;
            } else {
                int existingBest = biggestSizeSoFar.width * biggestSizeSoFar.height;
                int contender = curSize.width * curSize.height;
                if (contender > existingBest)
                    biggestSizeSoFar = curSize;
            }
        }

        // The retry passes false, so this recursion runs at most once.
        if (biggestSizeSoFar == null && aOnlyIfRatioIs16x9) {
            // try again, this time just take the largest size regardless of the aspect ratio
            biggestSizeSoFar = getLargestPictureSize(aParams, false);
        }

        return biggestSizeSoFar;
    }

    /**
     * displayOrientation is in degrees, and 90 or 270 flips the ratio; epsilon is the ratio gap
     * that counts as close enough to stop searching.
     */
    public static Camera.Size getBestAspectPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters, double epsilon) {
        double aspectRatioOfDisplay = (double) width / height; // W/H value passed in.  not ALWAYS desktop/device orientation
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // For example, a width of 1080 and a height of 1920 give 1920/1080 ≈ 1.78 here rather than
        // 0.56.
        if (displayOrientation == 90 || displayOrientation == 270) {
            aspectRatioOfDisplay = (double) height / width;
            Log.v(TAG, "flipped ratio calculation due to camera orientation");
        }

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // Reversing the ascending SizeComparator gives largest first, and since only a strictly
        // smaller difference replaces the pick, the larger size wins a tie.
        Collections.sort(sizes, Collections.reverseOrder(new SizeComparator())); // order largest to smallest

        int index = 0;
        for (Camera.Size size : sizes) {
            double aspectOfCandidatePreview = (double) size.width / size.height;

            // XT1060: take the third-largest size
            if (Build.MODEL.equals("XT1060")) {
                // On that model index counts up and reaches 2 at the third size, which is returned
                // whatever its ratio, unless the epsilon check already stopped the loop at the
                // first or second size.
                if(index == 2){
                    optimalSize = size;
                    break;
                }
                index++;
            }

            // SCH-I545: take the size matching the optimal preview area
            if (Build.MODEL.equals("SCH-I545")) {
                // On another model the first size whose area equals S4_OPTIMAL_PREVIEW_AREA is
                // returned, provided the epsilon check has not already stopped the loop.
                if (((size.width * size.height) == S4_OPTIMAL_PREVIEW_AREA )) {
                    optimalSize = size;
                    break;
                }
            }

            if (Math.abs(aspectOfCandidatePreview - aspectRatioOfDisplay) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(aspectOfCandidatePreview - aspectRatioOfDisplay);
            }

            // For example, with a display ratio of 1.78 a 1280x720 size differs by about 0.002, so
            // with epsilon 0.01 the loop stops at the first size that comes that close.
            if (minDiff < epsilon){
                // close enough to the display ratio
                break;
            }
        }

        Log.v(TAG, "Build.MODEL = " + Build.MODEL);

        // With finite ratios the first size checked always sets optimalSize, so null means no
        // preview sizes were reported.
        return optimalSize;
    }

    /*
     * orders sizes by ascending pixel area
     */
    private static class SizeComparator implements Comparator<Camera.Size> {
        /**
         * Compares sizes by ascending area; it is used above only in reverse.
         */
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            int lhsPixels = lhs.width * lhs.height;
            int rhsPixels = rhs.width * rhs.height;

            return (lhsPixels < rhsPixels) ? -1 : (lhsPixels > rhsPixels) ? 1 : 0;
        }
    }
}
