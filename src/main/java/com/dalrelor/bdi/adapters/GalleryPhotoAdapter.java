/*
 * Shows gallery photos in a grid whose thumbnails are decoded off the UI thread. Each bound
 * ImageView gets an AsyncDrawable that shows a shared placeholder and weakly refers to the
 * BitmapWorkerTask decoding that cell's image. When a recycled cell is rebound,
 * cancelPotentialWork compares the pending task's path with the new path: it cancels a stale task,
 * or skips starting a duplicate. A finished task sets its bitmap only if the view still exists and
 * its drawable still points back to that task, so a late result cannot overwrite a reused cell.
 */
package com.dalrelor.bdi.adapters;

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
import android.widget.TextView;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.helpers.BitmapHelper;
import com.dalrelor.bdi.objects.GalleryPhoto;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class GalleryPhotoAdapter extends ArrayAdapter<GalleryPhoto> {
    Context context;
    Bitmap placeholderBitmap;
    /**
     * Every thumbnail is requested at 133 by 100 pixels.
     */
    int width, height;

    public GalleryPhotoAdapter(Context context, int resource, List<GalleryPhoto> objects) {
        super(context, resource, objects);
        this.context = context;
        // Decoded once and shared by every AsyncDrawable this adapter creates.
        this.placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.gallery_placeholder);
        this.width = 133;
        this.height = 100;
    }

    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        /**
         * Holds "" until doInBackground starts. A queued task that has not started therefore never
         * matches a real path, and cancelPotentialWork cancels it.
         */
        private String imagePath = "";

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            // Written on the background thread; cancelPotentialWork reads it on the UI thread.
            this.imagePath = params[0];
            return BitmapHelper.createThumbnail(imagePath, width, height);
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's result is discarded rather than shown.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // The identity check drops results for a cell that has since been rebound to
                // another task, or whose drawable was cleared.
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    static class AsyncDrawable extends BitmapDrawable {
        /**
         * The reference to the task is weak, so the drawable does not keep a finished task alive.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }


    /**
     * Returns null when the view is null or shows anything other than an AsyncDrawable, such as a
     * finished bitmap or no drawable.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Returns true when the caller should start new work. That is the case when the cell has no
     * pending task, or when its pending task was for a different path and has been cancelled.
     */
    private static boolean cancelPotentialWork(String imagePath, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            if (!bitmapWorkerTask.imagePath.equals(imagePath)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /*private view holder class*/
    private static class ViewHolder{
        ImageView imageView;
        TextView txtTitle;
        TextView txtDesc;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GalleryPhoto objectItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grid_photo, null);
            holder = new ViewHolder();
            holder.txtDesc = convertView.findViewById(R.id.grid_photo_description);
            holder.txtTitle = convertView.findViewById(R.id.grid_photo_title);
            holder.imageView = convertView.findViewById(R.id.grid_photo_image);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtDesc.setText(objectItem.getDesc());
        holder.txtTitle.setText(objectItem.getTitle());


        // A missing file clears the image and starts no task. Any earlier task for this cell then
        // fails the identity check in onPostExecute, so its result is dropped.
        File pathTester = new File(objectItem.getPath());

        if(pathTester.exists()) {
            String imagePath = objectItem.getPath();
            // The placeholder drawable must be installed before execute, so that the finished task
            // can find itself through the view.
            if (cancelPotentialWork(imagePath, holder.imageView)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(holder.imageView);
                final AsyncDrawable asyncDrawable =
                        new AsyncDrawable(context.getResources(), placeholderBitmap, task);
                holder.imageView.setImageDrawable(asyncDrawable);
                task.execute(imagePath);
            }
        }
        else
            holder.imageView.setImageDrawable(null);

        return convertView;
    }
}
