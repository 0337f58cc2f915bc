package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import uk.co.weldarel.dynamicviewmanager.BuildConfig;
import uk.co.weldarel.dynamicviewmanager.R;
import uk.co.elririx.dynamicviewbuilder.adapters.GalleryPhotoAdapter;
import uk.co.elririx.dynamicviewbuilder.helperviews.ExpandableHeightGridView;
import uk.co.elririx.dynamicviewbuilder.interfaces.ActivityResultListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.DynamicViewBuilderLog;
import uk.co.elririx.dynamicviewbuilder.interfaces.StartIntentListener;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;
import uk.co.elririx.dynamicviewbuilder.objects.GalleryPhoto;

/**
 * Photo gallery dynamic view
 *
 * If supplying your own camera functionality, provide an OnTakePhotoListener and start the intent as follows:
 * startIntentListener.onIntentCreated(id, new Intent(activity, YourOwnTakePhotoActivity.class));
 *
 * In that case no temporary image is created here, so the gallery is not updated on a successful result
 * and onPhotoCaptured is called with null image data; the caller is expected to update the gallery itself.
 */
public class PhotoGallery extends DynamicView implements ActivityResultListener
{
	private final static String TAG = "PhotoGallery";

	private DynamicViewBuilderLog log = DynamicViewBuilderLog.Instance.getInstance();

	@Override
	public void setError(String error)
	{
		titleTextView.setError(error);
	}

	@Override
	public CharSequence getError()
	{
		return titleTextView.getError();
	}

	@Override
	public boolean setErrorSupported()
	{
		return true;
	}

	/**
	 * Interface definition for a callback to be invoked when a photo has been deleted
	 */
	public interface OnPhotoDeleteListener
	{
		/**
		 * Photo has been deleted
		 * @param id DynamicView id
		 * @param uuid UUID of deleted photo
		 */
		void onPhotoDeleted(int id, UUID uuid);
	}

	/**
	 * Interface definition for a callback to be invoked when user wishes to capture a photo
	 */
	public interface OnTakePhotoListener
	{
		/**
		 * @param id DynamicView id
		 * @param startIntentListener listener used to start the capture intent
		 *
		 * startIntentListener.onIntentCreated(id, new Intent(activity, YourOwnTakePhotoActivity.class));
		 */
		void onTakePhotoRequested(int id, StartIntentListener startIntentListener);
	}

	/**
	 * Interface definition for a callback to be invoked once a photo has been capture
	 *
	 * Any listener will be notified via onActivityResult method
	 */
	public interface OnPhotoCapturedListener
	{
		/**
		 *
		 * @param id DynamicView id
		 * @param imageData ImageData that has been captured. NULL if no temporary image was created here (own camera used).
		 */
		void onPhotoCaptured(int id, ImageData imageData);
	}

	/**
	 * Interface definition for a callback to be invoked when user tries to capture a new photo
	 * and there are already the maximum allowed in the gallery
	 */
	public interface OnCapturePhotoListener
	{
		/**
		 * @param id DynamicView id
		 * @param numberOfPhotos Number of photos in the gallery
		 * @param maximumAllowed Maximum number of photos allowed
		 */
		void onGalleryFull(int id, int numberOfPhotos, int maximumAllowed);
	}

	/**
	 * Used to store UUID, uri and path of a temporary image
	 */
	public static class ImageData implements Parcelable
	{
		UUID uuid;
		Uri uri;
		String path;

		public ImageData(UUID uuid,  Uri uri, String path)
		{
			this.uuid = uuid;
			this.uri = uri;
			this.path = path;
		}

		/**
		 * Reads the fields in the same order writeToParcel writes them (uuid string, uri, path).
		 * Change both together or unparcelling fails.
		 */
		protected ImageData(Parcel in)
		{
			uuid = UUID.fromString(in.readString());
			uri = in.readParcelable(Uri.class.getClassLoader());
			path = in.readString();
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			// uuid must not be null here, or toString throws while the instance state is being
			// saved.
			dest.writeString(uuid.toString());
			dest.writeParcelable(uri, flags);
			dest.writeString(path);
		}

		public UUID getUuid()
		{
			return uuid;
		}

		public Uri getUri()
		{
			return uri;
		}

		public String getPath()
		{
			return path;
		}

		public static final Creator<ImageData> CREATOR = new Creator<ImageData>()
		{
			@Override
			public ImageData createFromParcel(Parcel in)
			{
				return new ImageData(in);
			}

			@Override
			public ImageData[] newArray(int size)
			{
				return new ImageData[size];
			}
		};
	}

	/**
	 * Used to allow customisation of where images are captured and stored.
	 */
	public interface ImageProvider
	{
		ImageData getTempImage(Context context) throws IOException;
	}

	/**
	 * Provides ImageData, with a UUID, uri (of file path) and path
	 */
	public static class ExternalFilesDirProvider implements ImageProvider
	{
		/**
		 * SimpleDateFormat is not thread-safe, so one provider must not create files from several
		 * threads at once.
		 */
		public final SimpleDateFormat dateFormat;
		private final String fileProviderNamespace;

		public ExternalFilesDirProvider(String fileProviderNamespace)
		{
			this.fileProviderNamespace = fileProviderNamespace;
			// Locale.UK fixes the digits and format whatever the device locale. A name looks like
			// JPEG_ + a 15-character stamp + _ + random digits + .jpg.
			dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.UK);
		}

		@Override
		public ImageData getTempImage(Context context) throws IOException
		{
			File photoFile = createTemporaryImageFile(context);

			// content uri for the file, shared through the FileProvider
			Uri photoURI = FileProvider.getUriForFile(context, fileProviderNamespace, photoFile);

			// generate UUID
			return new ImageData(UUID.randomUUID(), photoURI, photoFile.getAbsolutePath());
		}

		public File createTemporaryImageFile(Context context) throws IOException
		{
			// Create an image file name
			String timeStamp = dateFormat.format(new Date());
			String imageFileName = "JPEG_" + timeStamp + "_";
			// getExternalFilesDir can return null when external storage is unavailable.
			// createTempFile then falls back to the system temp directory.
			File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			// createTempFile adds random characters after the prefix, so two photos taken in the
			// same second still get different files.
			File image = File.createTempFile(
					imageFileName,  /* prefix */
					".jpg",         /* suffix */
					storageDir      /* directory */
			);

			image.deleteOnExit();

			return image;
		}
	}


	private final ImageProvider imageProvider;

	private GalleryPhotoAdapter galleryPhotoAdapter;
	private ExpandableHeightGridView galleryGridView;

	private LinearLayout galleryEmptyLinearLayout;
	private TextView galleryEmptyTextView;
	private ImageButton capturePhotoImageButton;

	private int maximumNumberPhotos;

	private String dialogDeletePhotoTitle;
	private String dialogDeletePhotoMessage;
	private String dialogDeletePhotoPositiveButton;
	private String dialogDeletePhotoNegativeButton;

	private OnPhotoDeleteListener deletePhotoListener;
	private OnTakePhotoListener takePhotoListener;

	// used so selected uri for camera is accessible in onActivityResult
	private ImageData currentImageData;

	private OnPhotoCapturedListener photoCapturedListener;

	private String getLogTAG()
	{
		// Index 0 is getLogTAG itself, so index 1 is its caller. The stack trace is only built in
		// debug builds; release builds use the fixed TAG.
		if (BuildConfig.DEBUG)
		{
			// caller's class, method and line number
			StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
			return stackTrace[1].getClassName() + "." + stackTrace[1].getMethodName() + ":" + stackTrace[1].getLineNumber();
		}
		return TAG;
	}

	/**
	 * The five view ids must resolve inside containerView, and imageProvider, deletePhotoListener
	 * and photos must be non-null, or this throws. capturePhotoListener and photoCapturedListener
	 * are optional: the first, if given, is called when the gallery is full, the second on every
	 * RESULT_OK.
	 */
	public PhotoGallery(Activity activity, int id, View containerView, Integer verticalMargin, int titleTextViewId, int galleryGridViewId, int galleryEmptyLinearLayoutId,
						int galleryEmptyTextViewId, int capturePhotoImageButtonId, String title,
						String dialogDeletePhotoTitle, String dialogDeletePhotoMessage, String dialogDeletePhotoPositiveButton, String dialogDeletePhotoNegativeButton,
						List<GalleryPhoto> photos, int maximumNumberPhotos,
						ImageProvider imageProvider,
						boolean containerTriggersTakePhoto,
						OnCapturePhotoListener capturePhotoListener,
						OnPhotoDeleteListener deletePhotoListener,
						OnPhotoCapturedListener photoCapturedListener,
						OnTakePhotoListener takePhotoListener)
	{
		super(activity, id, containerView, Margin.Create(verticalMargin), titleTextViewId, title);
		Log.d(getLogTAG(), "Constructing photo dynamic view");

		this.containerView = containerView;

		// get reference to controls on this view
		this.galleryGridView = containerView.findViewById(galleryGridViewId);
		this.galleryEmptyLinearLayout = containerView.findViewById(galleryEmptyLinearLayoutId);
		this.galleryEmptyTextView = containerView.findViewById(galleryEmptyTextViewId);
		this.capturePhotoImageButton = containerView.findViewById(capturePhotoImageButtonId);

		this.imageProvider = imageProvider;

		this.maximumNumberPhotos = maximumNumberPhotos;

		this.dialogDeletePhotoTitle = dialogDeletePhotoTitle;
		this.dialogDeletePhotoMessage = dialogDeletePhotoMessage;
		this.dialogDeletePhotoPositiveButton = dialogDeletePhotoPositiveButton;
		this.dialogDeletePhotoNegativeButton = dialogDeletePhotoNegativeButton;

		this.deletePhotoListener = deletePhotoListener;
		this.photoCapturedListener = photoCapturedListener;
		this.takePhotoListener = takePhotoListener;

		if (this.containerView == null)
		{
			throw new IllegalArgumentException("containerView must not be null");
		}

		if (galleryGridView == null)
		{
			throw new IllegalArgumentException("galleryGridView must not be null");
		}

		if (galleryEmptyLinearLayout == null)
		{
			throw new IllegalArgumentException("galleryEmptyLinearLayout must not be null");
		}

		if (galleryEmptyTextView == null)
		{
			throw new IllegalArgumentException("galleryEmptyTextView must not be null");
		}

		if (capturePhotoImageButton == null)
		{
			throw new IllegalArgumentException("capturePhotoImageButton must not be null");
		}

		if (imageProvider == null)
		{
			throw new IllegalArgumentException("imageProvider must not be null");
		}

		if (deletePhotoListener == null)
		{
			throw new IllegalArgumentException("deletePhotoListener must not be null");
		}

		// if not supplied, assume using builtin intent, otherwise listen for onTakePhotoRequested and provide intent accordingly
		if (takePhotoListener == null)
		{
			// default
			this.takePhotoListener = new OnTakePhotoListener()
			{
				@Override
				public void onTakePhotoRequested(int id, StartIntentListener startIntentListener)
				{
					try
					{
						// IOException is wrapped because onTakePhotoRequested cannot throw checked
						// exceptions. The failure propagates out of the button's click handler.
						startBuiltInPhotoCapture();
					} catch (IOException e)
					{
						e.printStackTrace();
						throw new RuntimeException("Unable to start photo capture", e);
					}
				}
			};
		}

		// The title is made focusable so it can take focus and show the popup message from
		// setError.
		titleTextView.setClickable(true);
		titleTextView.setFocusable(true);
		titleTextView.setFocusableInTouchMode(true);

		galleryGridView.setExpanded(true);
		galleryGridView.setClickable(true);
		// The empty layout is shown instead of the grid whenever the adapter has no photos.
		galleryGridView.setEmptyView(galleryEmptyLinearLayout);

		// photo helper button will start camera
		capturePhotoImageButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// galleryPhotoAdapter is assigned at the end of the constructor, before any click
				// can arrive.
				int currentNumberPhotos = galleryPhotoAdapter.getCount();

				// check image over max limit
				if (currentNumberPhotos >= PhotoGallery.this.maximumNumberPhotos)
				{
					Log.d(getLogTAG(), String.format("Maximum number of photos reached (%d of %d). Can't take photo", currentNumberPhotos, PhotoGallery.this.maximumNumberPhotos));
					if (capturePhotoListener != null)
					{
						capturePhotoListener.onGalleryFull(id, currentNumberPhotos, PhotoGallery.this.maximumNumberPhotos);
					}
				}
				else
				{
					// startIntentListener is read at click time, so it may be set after
					// construction.
					PhotoGallery.this.takePhotoListener.onTakePhotoRequested(id, startIntentListener);
				}
			}
		});

		if (containerTriggersTakePhoto)
		{
			this.containerView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Container taps go through the button so the photo limit is checked the same
					// way.
					capturePhotoImageButton.callOnClick();
				}
			});
		}

		updateGalleryPhotoAdapter(photos);
	}

	public PhotoGallery(Activity activity, int id, View containerView, Integer verticalMargin, int titleTextViewId, int galleryGridViewId, int galleryEmptyLinearLayoutId,
						int galleryEmptyTextViewId, int capturePhotoImageButtonId, String title,
						String dialogDeletePhotoTitle, String dialogDeletePhotoMessage, String dialogDeletePhotoPositiveButton, String dialogDeletePhotoNegativeButton,
						List<GalleryPhoto> photos, int maximumNumberPhotos,
						ImageProvider imageProvider,
						OnCapturePhotoListener capturePhotoListener,
						OnPhotoDeleteListener deletePhotoListener,
						OnPhotoCapturedListener photoCapturedListener,
						OnTakePhotoListener takePhotoListener)
	{
		this(activity, id, containerView, verticalMargin, titleTextViewId, galleryGridViewId, galleryEmptyLinearLayoutId, galleryEmptyTextViewId, capturePhotoImageButtonId, title, dialogDeletePhotoTitle, dialogDeletePhotoMessage, dialogDeletePhotoPositiveButton, dialogDeletePhotoNegativeButton, photos, maximumNumberPhotos, imageProvider, false, capturePhotoListener, deletePhotoListener, photoCapturedListener, takePhotoListener);
	}

	@Override
	public void onRemoved()
	{
		Log.v(getLogTAG(), "Removing");

		// empty gallery
		galleryPhotoAdapter.clear();
		galleryPhotoAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// requestCode is not checked and true is always returned, so every result passed here
		// counts as handled. Results other than RESULT_OK leave the gallery unchanged and notify
		// nobody.
		log.debug(getLogTAG(), String.format("Handling capture photo result %d", resultCode));

		// gallery photo taken
		if (resultCode == Activity.RESULT_OK)
		{
			// add to adapter here, will exist if builtin photo app used
			// will not exist (null currentImageData) if user supplied their own camera(s)
			if (currentImageData != null)
			{
				galleryPhotoAdapter.add(new GalleryPhoto(currentImageData.uuid, currentImageData.path));
			}
			else
			{
				log.debug(getLogTAG(), "currentImageData is null. Assume own camera was used and caller will handle updating gallery (likely in onPhotoCaptured).");
			}

			// notify listener of captured photo, if one was given
			if (photoCapturedListener != null)
			{
				photoCapturedListener.onPhotoCaptured(id, currentImageData);
			}
		}

		return true;
	}

	@Override
	public void setVisibility(int visibility, boolean retainValue)
	{
		super.setVisibility(visibility, retainValue);

		if (!retainValue)
		{
			// then empty gallery
			galleryPhotoAdapter.clear();
		}
	}
	
	@Override
	public void saveInstanceState(Bundle outState)
	{
		if (currentImageData != null)
		{
			// The key includes the view id, e.g. id 7 gives "7_photo_gallery", so several
			// galleries can share one Bundle.
			outState.putParcelable(id + "_photo_gallery", currentImageData);
		}
	}

	@Override
	public void restoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// getParcelable returns null when nothing was saved, which also clears any current
			// value.
			currentImageData = savedInstanceState.getParcelable(id + "_photo_gallery");
		}
	}

	public GalleryPhotoAdapter getGalleryPhotoAdapter()
	{
		return galleryPhotoAdapter;
	}

	/**
	 * Build a new GalleryPhotoAdapter from a list of GalleryPhotos
	 * @param photos List to read photos from
	 */
	private void updateGalleryPhotoAdapter(List<GalleryPhoto> photos)
	{
		if (photos == null)
			throw new IllegalArgumentException("photos must not be null");

		// Each call builds a new adapter and replaces the grid's adapter. Tapping a photo asks for
		// confirmation before deleting it.
		galleryPhotoAdapter = new GalleryPhotoAdapter(activity, galleryGridView.getId(), photos, new GalleryPhotoAdapter.OnGalleryPhotoSelectedCallback()
		{
			@Override
			public void imageSelected(final GalleryPhoto selected)
			{
				// build prompt
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

				alertDialog.setIcon(android.R.drawable.ic_dialog_info);
				alertDialog.setTitle(dialogDeletePhotoTitle);
				alertDialog.setMessage(dialogDeletePhotoMessage);

				// on positive button click
				alertDialog.setPositiveButton(dialogDeletePhotoPositiveButton, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The UUID is taken before removal so the listener still receives it.
						UUID photoId = selected.getUUID();

						// remove photo from adapter
						galleryPhotoAdapter.remove(selected);

						// raise event
						deletePhotoListener.onPhotoDeleted(id, photoId);
					}
				});

				// on negative button click
				alertDialog.setNegativeButton(dialogDeletePhotoNegativeButton, null);

				// show the prompt
				alertDialog.create().show();
			}
		});

		// attach adapter to grid view
		galleryGridView.setAdapter(galleryPhotoAdapter);
	}

	private void startBuiltInPhotoCapture() throws IOException
	{
		Log.v(getLogTAG(), "Creating photo capture intent");

		if (startIntentListener == null)
		{
			Log.w(getLogTAG(), "startIntentListener null, unable to issue intent");
			return;
		}

		// get uri of temporary image
		currentImageData = imageProvider.getTempImage(activity.getApplicationContext());

		// build intent, push onto startIntentListener
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentImageData.uri);
		startIntentListener.onIntentCreated(id, takePictureIntent);
	}

	public static class Builder extends ViewBuilder<PhotoGallery>
	{
		private int titleTextView;
		private int galleryGridView;
		private int galleryEmptyLinearLayout;
		private int galleryEmptyTextView;
		private int capturePhotoImageButton;

		private ImageProvider imageProvider;

		private String titleText;
		private List<GalleryPhoto> photos;

		/**
		 * Integer.MAX_VALUE puts no practical limit on the number of photos.
		 */
		private int maximumNumberPhotos = Integer.MAX_VALUE;

		private String dialogDeletePhotoTitle;
		private String dialogDeletePhotoMessage;

		private String dialogDeletePhotoPositiveButton;
		private String dialogDeletePhotoNegativeButton;

		private OnCapturePhotoListener onCapturePhotoListener;
		private OnPhotoDeleteListener deletePhotoListener;
		private OnPhotoCapturedListener photoCapturedListener;
		private OnTakePhotoListener takePhotoListener;

		private boolean containerTriggersTakePhoto;
		private final String fileProviderNamespace;

		/**
		 * fileProviderNamespace is only used when no ImageProvider is set.
		 */
		public Builder(Activity activity, int id, View containerView, String fileProviderNamespace)
		{
			super(activity, id, containerView);
			this.fileProviderNamespace = fileProviderNamespace;
		}

		public Builder setTitleText(String title)
		{
			this.titleText = title;
			return this;
		}

		public Builder setVerticalMargin(Integer verticalMargin)
		{
			_setVerticalMargin(verticalMargin);
			return this;
		}

		public Builder setTitleTextView(int titleTextView)
		{
			this.titleTextView = titleTextView;
			return this;
		}

		public Builder setGalleryGridView(int galleryGridView)
		{
			this.galleryGridView = galleryGridView;
			return this;
		}

		public Builder setGalleryEmptyLinearLayout(int galleryEmptyLinearLayout)
		{
			this.galleryEmptyLinearLayout = galleryEmptyLinearLayout;
			return this;
		}

		public Builder setGalleryEmptyTextView(int galleryEmptyTextView)
		{
			this.galleryEmptyTextView = galleryEmptyTextView;
			return this;
		}

		public Builder setCapturePhotoImageButton(int capturePhotoImageButton)
		{
			this.capturePhotoImageButton = capturePhotoImageButton;
			return this;
		}

		/**
		 * Same effect as setTitleText.
		 */
		public Builder setTitle(String title)
		{
			this.titleText = title;
			return this;
		}

		public Builder setDialogDeletePhotoTitle(String dialogDeletePhotoTitle)
		{
			this.dialogDeletePhotoTitle = dialogDeletePhotoTitle;
			return this;
		}

		public Builder setDialogDeletePhotoMessage(String dialogDeletePhotoMessage)
		{
			this.dialogDeletePhotoMessage = dialogDeletePhotoMessage;
			return this;
		}

		public Builder setDialogDeletePhotoPositiveButton(String dialogDeletePhotoPositiveButton)
		{
			this.dialogDeletePhotoPositiveButton = dialogDeletePhotoPositiveButton;
			return this;
		}

		public Builder setDialogDeletePhotoNegativeButton(String dialogDeletePhotoNegativeButton)
		{
			this.dialogDeletePhotoNegativeButton = dialogDeletePhotoNegativeButton;
			return this;
		}

		public Builder setImageProvider(ImageProvider imageProvider)
		{
			this.imageProvider = imageProvider;
			return this;
		}

		public Builder setPhotos(List<GalleryPhoto> photos)
		{
			this.photos = photos;
			return this;
		}

		public Builder setMaximumNumberPhotos(int maximumNumberPhotos)
		{
			this.maximumNumberPhotos = maximumNumberPhotos;
			return this;
		}


		public Builder setContainerTriggersTakePhoto(boolean containerTriggersTakePhoto)
		{
			this.containerTriggersTakePhoto = containerTriggersTakePhoto;
			return this;
		}

		public Builder setOnCapturePhotoListener(OnCapturePhotoListener onCapturePhotoListener)
		{
			this.onCapturePhotoListener = onCapturePhotoListener;
			return this;
		}

		public Builder setDeletePhotoListener(OnPhotoDeleteListener onPhotoDeleteListener)
		{
			this.deletePhotoListener = onPhotoDeleteListener;
			return this;
		}

		public Builder setPhotoCapturedListener(OnPhotoCapturedListener onPhotoCapturedListener)
		{
			this.photoCapturedListener = onPhotoCapturedListener;
			return this;
		}

		public Builder setTakePhotoListener(OnTakePhotoListener onTakePhotoListener)
		{
			this.takePhotoListener = onTakePhotoListener;
			return this;
		}

		/**
		 * A resource id of 0 means "not set" and is replaced by the library's default ids. Empty
		 * or null dialog texts fall back to string resources. photos and the delete listener get
		 * no default and must be set, or the constructor throws.
		 */
		public PhotoGallery create()
		{
			// apply defaults
			if (titleTextView == 0)
			{
				titleTextView = R.id.title;
			}
			if (galleryGridView == 0)
			{
				galleryGridView = R.id.gallery;
			}
			if (galleryEmptyLinearLayout == 0)
			{
				galleryEmptyLinearLayout = R.id.gallery_empty;
			}
			if (galleryEmptyTextView == 0)
			{
				galleryEmptyTextView = R.id.empty;
			}
			if (capturePhotoImageButton == 0)
			{
				capturePhotoImageButton = R.id.capture_photo;
			}
			if (imageProvider == null)
			{
				imageProvider = new ExternalFilesDirProvider(fileProviderNamespace);
			}

			if (TextUtils.isEmpty(dialogDeletePhotoTitle))
			{
				dialogDeletePhotoTitle = activity.getResources().getString(R.string.photogallery_dialog_delete_photo_title);
			}
			if (TextUtils.isEmpty(dialogDeletePhotoMessage))
			{
				dialogDeletePhotoMessage = activity.getResources().getString(R.string.photogallery_dialog_delete_photo_message);
			}
			if (TextUtils.isEmpty(dialogDeletePhotoPositiveButton))
			{
				dialogDeletePhotoPositiveButton = activity.getResources().getString(R.string.action_yes);
			}
			if (TextUtils.isEmpty(dialogDeletePhotoNegativeButton))
			{
				dialogDeletePhotoNegativeButton = activity.getResources().getString(R.string.action_no);
			}

			return new PhotoGallery(activity, id, containerView, verticalMargin, titleTextView,
					galleryGridView, galleryEmptyLinearLayout, galleryEmptyTextView, capturePhotoImageButton, titleText, dialogDeletePhotoTitle, dialogDeletePhotoMessage,
					dialogDeletePhotoPositiveButton, dialogDeletePhotoNegativeButton, photos, maximumNumberPhotos, imageProvider, containerTriggersTakePhoto, onCapturePhotoListener, deletePhotoListener,
					photoCapturedListener, takePhotoListener);
		}
	}
}
