/*
 * Helps with image views and loading: it releases drawables from a view tree, scales a size to the
 * screen density bucket, builds Fresco decode requests from a URL or drawable resource, and sets a
 * SimpleDraweeView's image or failure fallback. The getFrescoImageDataSource overloads all lead
 * into the five-argument version, passing 0 for an unused resource ID or target size. That version
 * uses getResizedDimensionForDensity to turn the target sizes into resize options.
 */
package com.daldedor.lib;

import android.content.Context;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class ImageFunctions {

    /**
     * Walks the tree depth-first and clears each background drawable's callback, so drawables no
     * longer hold references back to their views. It then removes the children of every ViewGroup
     * except AdapterViews, whose removeAllViews throws UnsupportedOperationException. A null view
     * is ignored.
     */
    public static void unbindDrawables(View objView) {
        if (objView != null) {
            if (objView.getBackground() != null) {
                objView.getBackground().setCallback(null);
            }

            if (objView instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) objView).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) objView).getChildAt(i));
                }

                if (!(objView instanceof AdapterView)) {
                    try {
                        ((ViewGroup) objView).removeAllViews();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Rounds the density up to the next bucket among 0.75, 1, 1.5, 2, 3 and 4, then scales. For
     * density 2.625 and iDim 100, the multiplier is 3.0 and the result is 300. Any density above 3
     * uses 4.
     */
    public static int getResizedDimensionForDensity(Context objContext, int iDim) {
        float flResizeMultiplier;
        double dblDpiFactor = objContext.getResources().getDisplayMetrics().density;

        if (dblDpiFactor <= 0.75) {
            flResizeMultiplier = 0.75f;
        } else if (dblDpiFactor <= 1) {
            flResizeMultiplier = 1.0f;
        } else if (dblDpiFactor <= 1.5) {
            flResizeMultiplier = 1.5f;
        } else if (dblDpiFactor <= 2) {
            flResizeMultiplier = 2.0f;
        } else if (dblDpiFactor <= 3) {
            flResizeMultiplier = 3.0f;
        } else {
            flResizeMultiplier = 4.0f;
        }

        return (int) (iDim * flResizeMultiplier);
    }

    public static DataSource<CloseableReference<CloseableImage>> getFrescoImageDataSource(Context objContext, String strUrl) {
        return getFrescoImageDataSource(objContext, strUrl, 0, 0, 0);
    }

    public static DataSource<CloseableReference<CloseableImage>> getFrescoImageDataSource(Context objContext, String strUrl, int iDrawableRid) {
        return getFrescoImageDataSource(objContext, strUrl, iDrawableRid, 0, 0);
    }

    public static DataSource<CloseableReference<CloseableImage>> getFrescoImageDataSource(Context objContext, String strUrl, int iTargetWidth, int iTargetHeight) {
        return getFrescoImageDataSource(objContext, strUrl, 0, iTargetWidth, iTargetHeight);
    }

    /**
     * A non-empty URL wins over the resource ID; with neither, the result is null. Resizing
     * applies only when both target sizes are positive, so a zero in either keeps the full decoded
     * size.
     */
    public static DataSource<CloseableReference<CloseableImage>> getFrescoImageDataSource(Context objContext, String strUrl, int iDrawableRid, int iTargetWidth, int iTargetHeight) {
        ImageRequestBuilder objRequestBuilder = null;

        if ((strUrl != null) && !strUrl.isEmpty()) {
            // Fail safe in case HTTP URL used
            strUrl = strUrl.replace("http:", "https:");

            objRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(strUrl));
        } else if (iDrawableRid > 0) {
            objRequestBuilder = ImageRequestBuilder.newBuilderWithResourceId(iDrawableRid);
        } else {
            return null;
        }

        if ((iTargetWidth > 0) && (iTargetHeight > 0)) {
            ResizeOptions objResizeOptions = new ResizeOptions(ImageFunctions.getResizedDimensionForDensity(objContext, iTargetWidth), ImageFunctions.getResizedDimensionForDensity(objContext, iTargetHeight));
            objRequestBuilder.setResizeOptions(objResizeOptions);
        }

        ImageRequest objRequest = objRequestBuilder.build();
        // fetchDecodedImage starts the request; callers get the image by subscribing to the
        // returned DataSource.
        return Fresco.getImagePipeline().fetchDecodedImage(objRequest, null);
    }

    public static GenericDraweeHierarchy getDraweeHierarchyForFailureImageResource(Context objContext, int iResourceId) {
        return GenericDraweeHierarchyBuilder.newInstance(objContext.getResources())
                .setFailureImage(iResourceId)
                .build();
    }

    /**
     * Does nothing for a resource ID of 0 or below.
     */
    public static void setFailureImageResource(Context objContext, SimpleDraweeView objSimpleDraweeView, int iResourceId) {
        if (iResourceId > 0) {
            // The new hierarchy replaces the view's existing one, so any other settings on the old
            // hierarchy are lost.
            objSimpleDraweeView.setHierarchy(getDraweeHierarchyForFailureImageResource(objContext, iResourceId));
        }
    }

    /**
     * With a URL, the drawable only serves as the failure image while Fresco loads the URL.
     * Without one, the resource's file path chooses how it is set: paths ending in ".xml" go
     * through setImageResource, and anything else through setActualImageResource.
     */
    public static void setSimpleDraweeViewUrlAndDefault(Context objContext, SimpleDraweeView objSimpleDraweeView, String strUrl, int iDrawableRid) {
        if ((strUrl != null) && !strUrl.isEmpty()) {
            ImageFunctions.setFailureImageResource(objContext, objSimpleDraweeView, iDrawableRid);
            objSimpleDraweeView.setImageURI(strUrl);
        } else {
            TypedValue objTypedValue = new TypedValue();

            if (iDrawableRid > 0) {
                // With resolveRefs true, getValue fills objTypedValue.string with the resource's
                // file path.
                objContext.getResources().getValue(iDrawableRid, objTypedValue, true);
            }

            if ((objTypedValue.string != null) && objTypedValue.string.toString().endsWith(".xml")) {
                objSimpleDraweeView.setImageResource(iDrawableRid);
            } else {
                objSimpleDraweeView.setActualImageResource(iDrawableRid);
            }
        }
    }

}
