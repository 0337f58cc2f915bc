/*
 * Shows gallery photos in a grid and loads each thumbnail off the UI thread, keeping scrolling
 * responsive. getView binds a recycled cell, shows a shared placeholder, and starts a
 * BitmapWorkerTask that decodes a scaled bitmap within the adapter's width and height. Each cell's
 * ImageView holds an AsyncDrawable with a weak reference to its task, so the view and its task can
 * find each other. Before a new load starts, a running task for another path is cancelled. A
 * finished task only sets its bitmap if it is still the view's current task, so a recycled cell
 * never shows a stale photo.
 */
package uk.co.elririx.dynamicviewbuilder.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import uk.co.weldarel.dynamicviewmanager.R;
import uk.co.elririx.dynamicviewbuilder.helpers.BitmapHelper;
import uk.co.elririx.dynamicviewbuilder.helperviews.MarkableImageView;
import uk.co.elririx.dynamicviewbuilder.interfaces.DynamicViewBuilderLog;
import uk.co.elririx.dynamicviewbuilder.objects.GalleryPhoto;

/**
 * Adapter handling the gallery
 */
public class GalleryPhotoAdapter extends ArrayAdapter<GalleryPhoto> {
    private final Context context;
    /**
     * Decoded once in the constructor and shared as the placeholder of every AsyncDrawable this
     * adapter creates.
     */
    private final Bitmap placeholderBitmap;
    private final OnGalleryPhotoSelectedCallback galleryPhotoSelectedCallback;
    /**
     * Bounds handed to the scaling helper for every decode; the shorter constructor sets both to
     * 250.
     */
    private final int width;
    private final int height;

    @SuppressWarnings("unused")
    public GalleryPhotoAdapter(Context context, int resourceId,
            List<GalleryPhoto> items, OnGalleryPhotoSelectedCallback galleryPhotoSelectedCallback) {
        this(context, resourceId, items, galleryPhotoSelectedCallback, 250, 250);
    }

    /**
     * @param context  The current context.
     * @param resource The resource ID for a layout file containing a TextView to use when
     *                 instantiating views.
     * @param items    The objects to represent in the ListView.
     * @param galleryPhotoSelectedCallback galleryPhotoSelectedCallback
     * @param width max width
     * @param height max height
     */
    public GalleryPhotoAdapter(Context context, int resource,
                               List<GalleryPhoto> items,
                               OnGalleryPhotoSelectedCallback galleryPhotoSelectedCallback,
                               int width,
                               int height) {
        super(context, resource, items);
        this.context = context;
        this.placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.gallery_placeholder);
        this.galleryPhotoSelectedCallback = galleryPhotoSelectedCallback;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns null when the view is null, when it currently shows a non-AsyncDrawable such as a
     * loaded bitmap, or when the weakly held task has been collected.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Returns true when a new load should start: no task is attached, or the attached task was
     * loading another path and has now been cancelled. Returns false when the same path is already
     * loading. A task's imagePath is only set once doInBackground runs, so a task still queued
     * compares unequal and is cancelled and replaced.
     */
    private static boolean cancelPotentialWork(String imagePath, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            if (!imagePath.equals(bitmapWorkerTask.imagePath)) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GalleryPhoto rowItem = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_photo, parent, false);
            holder = new ViewHolder();
            holder.imageView = convertView.findViewById(R.id.grid_photo_image);
            // Only freshly inflated cells are unchecked here; recycled cells keep whatever checked
            // state they had.
            holder.imageView.setChecked(false);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Replaced on every bind so the listener captures the row item now shown, not the one the
        // recycled view last held. Without a callback the long press is not consumed.
        holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (galleryPhotoSelectedCallback != null) {
                    galleryPhotoSelectedCallback.imageSelected(rowItem);
                    return true;
                }
                return false;
            }
        });

        final File file = new File(rowItem.getPath());
        // No decode starts for a missing file; a recycled view drops its earlier photo and task.
        if (!file.exists()) {
            cancelPotentialWork(rowItem.getPath(), holder.imageView);
            holder.imageView.setImageDrawable(null);
            return convertView;
        }
        final String imagePath = rowItem.getPath();

        // Placeholder and task are attached before execute, so a later bind or onPostExecute can
        // always find the task through the drawable.
        if (cancelPotentialWork(imagePath, holder.imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(holder.imageView);
            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(context.getResources(), placeholderBitmap, task);
            holder.imageView.setImageDrawable(asyncDrawable);
            task.execute(imagePath);
        }

        return convertView;
    }

    public interface OnGalleryPhotoSelectedCallback {
        void imageSelected(GalleryPhoto galleryPhoto);
    }

    /**
     * Holds the image view of a grid item
     */
    private static class ViewHolder {
        MarkableImageView imageView;
    }

    /**
     * Inner (non-static) class so doInBackground can read the adapter's width and height.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private static final String TAG = "BitmapWorkerTask";
        private final WeakReference<ImageView> imageViewReference;
        private String imagePath;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<>(imageView);
        }


        // decode bitmap
        @Override
        protected Bitmap doInBackground(String... params) {
            DynamicViewBuilderLog.Instance.getInstance().debug(TAG, "Creating scaled bitmap");
            this.imagePath = params[0];
            final File imageFile = new File(imagePath);
            final BitmapHelper.CreateScaledBitmapProportional result = BitmapHelper
                    .createScaledBitmapProportional(imageFile.getPath(), width, height, true);
            logResult(result);
            // A null helper result becomes a null bitmap, which onPostExecute treats the same as a
            // cancelled load.
            return result == null ? null : result.bitmapResult;
        }

        // do UI work
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task, replaced by a newer load for this view, must not overwrite the
            // view's image.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask =
                        getBitmapWorkerTask(imageView);
                // Identity check: if the view was rebound, its drawable now points to a different
                // task, and this result is dropped.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    // The view is resized to the decoded bitmap's pixel size, so cell size follows
                    // each photo's scaled dimensions.
                    imageView.getLayoutParams().width = bitmap.getWidth();
                    imageView.getLayoutParams().height = bitmap.getHeight();
                }
            }
        }

        private void logResult(BitmapHelper.CreateScaledBitmapProportional result) {

            if (result == null) {
                DynamicViewBuilderLog.Instance.getInstance().debug(TAG, "Could not scale");
            } else {
                DynamicViewBuilderLog.Instance.getInstance().debug(TAG, "Scaled with result " + result.toString());
            }

        }
    }

    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak so the drawable does not keep a finished or abandoned task alive.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

}
