/*
 * A fragment that shows a grid of gallery photos with a take-photo button and a next button, and
 * passes both button actions up to its hosting activity through two listener interfaces.
 * newInstance builds the photo list and adapter before any view exists, so addPhoto can append
 * photos at any time and the grid shows them once onResume binds the adapter. onAttach requires
 * the activity to implement both listeners. When created with goStraightToPhoto set, the first
 * resume requests one photo without a tap.
 */
package com.dalrelor.bdi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.dalrelor.bdi.adapters.GalleryPhotoAdapter;
import com.dalrelor.bdi.objects.GalleryPhoto;

import java.util.ArrayList;
import java.util.List;

public class TakePhotoFragment extends Fragment
{
    private OnFragmentFinishedListener fragmentFinishedCallback;
    private OnTakePhotoSelectedListener takePhotoCallback;

    /**
     * Set by newInstance and cleared in onResume before the automatic request, so that request
     * fires at most once per instance; the retained instance keeps it cleared across activity
     * recreation.
     */
    private Boolean goStraightToPhoto = false;

    /**
     * Created in newInstance rather than with the view, so the adapter and its items survive view
     * recreation; addPhoto appends to galleryPhotoAdapterItems and then notifies this adapter.
     */
    GalleryPhotoAdapter galleryPhotoAdapter;
    List<GalleryPhoto> galleryPhotoAdapterItems;
    Button nextButton;
    GridView galleryGridView;

    public interface OnTakePhotoSelectedListener
    {
        void takePhotoRequested();
    }

    public interface OnFragmentFinishedListener
    {
        void takePhotoFragmentFinished();
    }

    /**
     * Public no-argument constructor for framework recreation; it leaves the list and adapter
     * null, so addPhoto and the gallery need an instance built through newInstance.
     */
    public TakePhotoFragment()
    {
    }

    protected static TakePhotoFragment newInstance(Context context, Boolean goStraightToPhoto)
    {
        TakePhotoFragment fragment = new TakePhotoFragment();
        fragment.goStraightToPhoto = goStraightToPhoto;

        fragment.galleryPhotoAdapterItems = new ArrayList<>();
        fragment.galleryPhotoAdapter = new GalleryPhotoAdapter(context, R.id.grid_photo_gallery, fragment.galleryPhotoAdapterItems );

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps the adapter, the photo list and the cleared
        // goStraightToPhoto flag when the activity is recreated, for example on rotation.
        setRetainInstance(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // View lookups and click listeners are set on every resume; getView() is non-null here
        // because onCreateView always returns an inflated layout.
        getView().findViewById(R.id.take_photo_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                takePhoto();
            }
        });

        nextButton = getView().findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        galleryGridView = getView().findViewById(R.id.grid_photo_gallery);
        initialiseGallery();

        // The flag is cleared before takePhoto, so resuming again, for instance after returning
        // from the camera, does not request a second photo.
        if ( goStraightToPhoto )
        {
            goStraightToPhoto = false;
            takePhoto();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Wrapping the activity in an AppCompat light theme styles this layout with that theme
        // whatever theme the activity uses.
        ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), R.style.Theme_AppCompat_Light );
        LayoutInflater localInflater = LayoutInflater.from(ctw);

        // Inflate the layout for this fragment
        return localInflater.inflate(R.layout.fragment_take_photo, container, false);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Both casts run on attach, so a host missing either interface fails at once with a
        // ClassCastException naming that interface, not later on a button tap.
        try
        {
            fragmentFinishedCallback = (OnFragmentFinishedListener) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity + " must implement OnFragmentFinishedListener");
        }

        try
        {
            takePhotoCallback = (OnTakePhotoSelectedListener) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity + " must implement OnTakePhotoSelectedListener");
        }
    }

    /**
     * Null is rejected with IllegalArgumentException; duplicates are allowed and each appears as
     * its own grid cell.
     */
    public void addPhoto(GalleryPhoto galleryPhoto)
    {
        if (galleryPhoto == null)
        {
            throw new IllegalArgumentException("galleryPhoto must not be null");
        }

        galleryPhotoAdapterItems.add(galleryPhoto);
        galleryPhotoAdapter.notifyDataSetChanged();
    }

    private void initialiseGallery()
    {
        // The grid shows this view instead of cells while the adapter has no items.
        LinearLayout emptyView = getView().findViewById(android.R.id.empty);

        galleryGridView.setClickable(true);
        galleryGridView.setAdapter(galleryPhotoAdapter);
        galleryGridView.setEmptyView(emptyView);
        galleryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    private void takePhoto()
    {
        takePhotoCallback.takePhotoRequested();
    }

    /**
     * nextButton is only assigned in onResume, so this must be called after the fragment's first
     * resume.
     */
    public void setNextButtonEnabled(boolean isEnabled)
    {
        nextButton.setEnabled(isEnabled);
    }

    private void finish()
    {
        fragmentFinishedCallback.takePhotoFragmentFinished();
    }
}
