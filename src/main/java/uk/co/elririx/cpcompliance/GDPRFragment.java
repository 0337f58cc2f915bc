package uk.co.elririx.cpcompliance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator3;

/**
 * Represents a fragment of the GDPR activity.
 */
public class GDPRFragment extends Fragment {

    /**
     * Pages are indexed from 0 to NUM_PAGES - 1. The pager list built in onViewCreated covers
     * indexes 1 to 9 only.
     */
    private static final int NUM_PAGES = 10;
    // Current page of the ViewPager
    private int currentPage = 0;

    private GDPRAdapter adapter;
    private ViewPager2 viewPager;
    private Button previousButton;
    private Button nextButton;
    private Button okButton;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewContainer;

    // List that will hold the GDPR text for each page
    private List<List<DataPairs>> pageContentLists = new ArrayList<>();

    /**
     * The back-press handler is registered only in onViewCreated, so this must be set before the
     * view is created. It also gates the accept callback.
     */
    private boolean shouldHandleBackPress = true;

    private Runnable callback;

    public static final String TAG = "GDPRFragment";

    /**
     * Uses the same preference file name as GDPRManager, so the flag written here lands in that
     * file.
     */
    private static final String PREF_NAME = GDPRManager.PREF_NAME;
    private static final String PREF_KEY_IS_FIRST_OPEN = "isFirstOpen";

    private OnGDPRAcceptListener m_listener;

    /**
     * Called when the user accepts the GDPR dialog.
     * Updates the preferences to indicate that the dialog has been accepted and calls the callback if necessary.
     *
     * @param accepted Whether the dialog was accepted or not.
     */
    public void onAccepted(boolean accepted) {
        // Declining (false) does nothing, and neither does acceptance once the fragment has no
        // activity.
        if (accepted && getActivity() != null) {
            SharedPreferences prefs = getActivity().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // apply() writes asynchronously; the in-memory preferences show isFirstOpen = false at
            // once.
            editor.putBoolean(PREF_KEY_IS_FIRST_OPEN, false);
            editor.apply();
            // Pops this fragment off the back stack and re-enables the activity content view
            // before the callback runs.
            getActivity().getSupportFragmentManager().popBackStack();
            View contentView = getActivity().findViewById(android.R.id.content);
            contentView.setEnabled(true);

            // The callback runs only when back-press handling is on; with it off, acceptance still
            // saves the flag and pops the fragment.
            if (callback != null && shouldHandleBackPress) {
                callback.run();
            }
        }
    }

    /**
     * Sets a callback to be run when the user accepts the GDPR dialog.
     *
     * @param callback The callback to set.
     */
    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    /**
     * Creates a new instance of GDPRFragment.
     *
     * @return A new instance of GDPRFragment.
     */
    public static GDPRFragment newInstance() {
        return new GDPRFragment();
    }

    /**
     * Sets whether the back press should be handled.
     *
     * @param showBackPress Whether the back press should be handled.
     */
    public void setShowBackPressHandling(boolean showBackPress) {
        this.shouldHandleBackPress = showBackPress;
    }

    /**
     * Interface definition for a callback to be invoked when the user has accepted the GDPR notice.
     */
    public interface OnGDPRAcceptListener {
        /**
         * Called when the user accepts or declines the GDPR notice.
         *
         * @param accepted True if the user accepts the GDPR notice, false otherwise.
         */
        void onAccepted(boolean accepted);
    }

    /**
     * This method is called when the fragment is created.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state,
     *                           this is the state.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * This method is called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.gdpr_fragment_layout, container, false);
    }

    /**
     * This method is called immediately after {@link #onCreateView} has returned, but before any saved state has been restored in to the view.
     *
     * @param view               The View returned by {@link #onCreateView}.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Define a List of Lists of Pairs
        List<List<Pair<Integer, String>>> listOfData = new ArrayList<>();

        // Initialize UI elements
        initializeUIElements(view);

        // Set up the ViewPager and button listeners
        setUpViewPagerAndButtons();

        // Initialize the RecyclerView
        initializeRecyclerView(view);

        // Content of the current page
        List<Pair<Integer, String>> originalList = createContentListForCurrentPage(currentPage);

        // Holder for the list, so the page change callback can replace it
        List[] listHolder = {originalList};

        // Create the rest of the pages
        for (int i = 1; i < NUM_PAGES; i++) {
            // The loop starts at 1, so listOfData holds nine lists: element 0 is page 1 and
            // element 8 is page 9.
            List<Pair<Integer, String>> pageData = createContentListForCurrentPage(i);
            listOfData.add(pageData);
        }

        // Create the PageAdapter
        GDPRPageAdapter pageAdapter = new GDPRPageAdapter(requireActivity(), listOfData);
        ViewPager2 viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(pageAdapter);

        // currentPage is 0 here unless set earlier, since it is an instance field and not restored
        // from savedInstanceState.
        viewPager.setCurrentItem(currentPage, true);

        CircleIndicator3 indicator = view.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        // Register a callback for page change
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Update the current page
                currentPage = position;

                // Update the holder with the latest data for the new page: pager position p shows page p + 1
                listHolder[0] = createContentListForCurrentPage(currentPage + 1);

                // Update the adapter with the new list
                adapter.updateData(listHolder[0]);
            }
        });

        if (shouldHandleBackPress) {
            // Handle back press
            OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // Only registered if "shouldHandleBackPress" is true
                    showExitConfirmationDialog((AppCompatActivity) requireActivity());
                }
            };

            // Tied to the view lifecycle owner, so the callback is removed automatically when the
            // fragment's view is destroyed.
            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), onBackPressedCallback);
        }
    }

    /**
     * Shows an alert dialog to confirm if the user wants to exit the GDPR consent screen.
     *
     * @param activity AppCompatActivity that is requesting the dialog.
     */
    @SuppressLint("DiscouragedApi")
    public void showExitConfirmationDialog(AppCompatActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Strings are looked up by name in the app's own package, so the hosting app supplies them
        // under these names.
        builder.setTitle(getResources().getIdentifier("exit_alert_title", "string",
                requireActivity().getPackageName()));
        builder.setMessage(getResources().getIdentifier("exit_alert_message", "string",
                requireActivity().getPackageName()));
        // Confirming exit finishes the whole activity, not just this fragment; the negative button
        // only dismisses the dialog.
        builder.setPositiveButton(getResources().getIdentifier("exit_alert_positive_button",
                        "string", requireActivity().getPackageName()),
                (dialog, which) -> activity.finish());
        builder.setNegativeButton(getResources().getIdentifier("exit_alert_negative_button",
                        "string", requireActivity().getPackageName()),
                (dialog, which) -> {
                });
        builder.show();
    }

    /**
     * Initializes the RecyclerView for displaying a list of content items.
     * <p>
     * The RecyclerView will be populated with Pair objects containing a view type integer and a String.
     *
     * @param view The view that holds the RecyclerView.
     */
    private void initializeRecyclerView(View view) {
        if (recyclerViewContainer != null) {
            recyclerViewContainer.removeAllViews();
        }

        List<Pair<Integer, String>> recyclerContent =
                createContentListForCurrentPage(currentPage + 1);

        adapter = new GDPRAdapter(recyclerContent, recyclerViewContainer);
        recyclerViewContainer = view.findViewById(R.id.recyclerViewContainer);
        recyclerViewContainer.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerViewContainer.setAdapter(adapter);
    }


    /**
     * Creates a list of content items to be displayed on the current page.
     * <p>
     * The content items will be Pair objects containing a view type integer and a String.
     * The content items will be determined based on the resource IDs for the current page.
     *
     * @param currentPage The index of the current page.
     * @return A list of Pair objects containing a view type integer and a String.
     */
    private List<Pair<Integer, String>> createContentListForCurrentPage(int currentPage) {
        List<Pair<Integer, String>> contentList = new ArrayList<>();
        Resources resources = getResources();
        String packageName = requireContext().getPackageName();

        // Resource names follow a fixed scheme. For page 2, entry 3:
        // "gdpr_text3_subheader_page_2", "gdpr_text3_page_2", bullets "gdpr_text3_bullet1_page_2",
        // sub-bullets "gdpr_text3_bullet1_subbullet2_page_2". getIdentifier returns 0 for a
        // missing name.
        for (int textNum = 1; ; textNum++) {
            // Get resource IDs for subheaders and text entries
            String subHeaderResourceId = "gdpr_text" + textNum + "_subheader_page_" + currentPage;
            String textResourceId = "gdpr_text" + textNum + "_page_" + currentPage;

            int subHeaderResourceIdInt = resources.getIdentifier(subHeaderResourceId, "string", packageName);
            int textResourceIdInt = resources.getIdentifier(textResourceId, "string", packageName);

            boolean hasSubHeader = subHeaderResourceIdInt != 0;
            boolean hasText = textResourceIdInt != 0;

            // If there's neither a subheader nor text for this number, we're done with this page
            if (!hasSubHeader && !hasText) break;

            if (hasSubHeader) {
                String subHeaderText = resources.getString(subHeaderResourceIdInt);
                // An empty string is skipped but does not end the scan, unlike a missing resource.
                if (!subHeaderText.isEmpty()) {
                    contentList.add(new Pair<>(GDPRAdapter.SUBHEADER_VIEW_TYPE, subHeaderText));
                    Log.d("GDPRPAGE", "Subheader: " + subHeaderText);
                }
            }

            if (hasText) {
                String regularText = resources.getString(textResourceIdInt);
                // Bullets are scanned only under a non-empty text entry. Bullets named for an
                // entry whose text is missing or empty are never shown.
                if (!regularText.isEmpty()) {
                    contentList.add(new Pair<>(GDPRAdapter.TEXT_VIEW_TYPE, regularText));
                    Log.d("GDPRPAGE", "Text: " + regularText);

                    // Now loop for bullets and subbullets if any
                    for (int bulletNum = 1; ; bulletNum++) {
                        String bulletResourceId = "gdpr_text" + textNum + "_bullet" + bulletNum + "_page_" + currentPage;
                        int bulletResourceIdInt = resources.getIdentifier(bulletResourceId, "string", packageName);

                        // Bullet numbering must also be contiguous from 1; the first missing
                        // number ends the bullets for this entry.
                        if (bulletResourceIdInt == 0) break; // no more bullets for this text entry

                        String bulletText = resources.getString(bulletResourceIdInt);
                        // Sub-bullets are scanned only under a non-empty bullet and stop at the
                        // first missing number.
                        if (!bulletText.isEmpty()) {
                            contentList.add(new Pair<>(GDPRAdapter.BULLET_VIEW_TYPE, bulletText));
                            Log.d("GDPRPAGE", "Bullet: " + bulletText);

                            // Loop for sub-bullets
                            for (int subBulletNum = 1; ; subBulletNum++) {
                                String subBulletResourceId = "gdpr_text" + textNum + "_bullet" + bulletNum + "_subbullet" + subBulletNum + "_page_" + currentPage;
                                int subBulletResourceIdInt = resources.getIdentifier(subBulletResourceId, "string", packageName);

                                if (subBulletResourceIdInt == 0)
                                    break; // no more sub-bullets for this bullet entry

                                String subBulletText = resources.getString(subBulletResourceIdInt);
                                if (!subBulletText.isEmpty()) {
                                    contentList.add(new Pair<>(GDPRAdapter.SUBBULLET_VIEW_TYPE, subBulletText));
                                    Log.d("GDPRPAGE", "SubBullet: " + subBulletText);
                                }
                            }
                        }
                    }
                }
            }
        }
        return contentList;
    }


    /**
     * Called when the configuration changes.
     * Inflates a fresh layout, sets up the pager, buttons and list again and replaces the current view with it.
     *
     * @param newConfig The new screen configuration.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Inflated against the current root without attaching. It is attached at the end, after
        // the old children are removed.
        View rootView = LayoutInflater.from(requireContext()).inflate(R.layout.gdpr_fragment_layout, (ViewGroup) getView(), false);

        // Define a List of Lists of Pairs
        List<List<Pair<Integer, String>>> listOfData = new ArrayList<>();
        // Initialize UI elements
        initializeUIElements(rootView);

        // Set up the ViewPager and button listeners
        setUpViewPagerAndButtons();
        initializeRecyclerView(rootView);

        // Content of the current page
        List<Pair<Integer, String>> originalList = createContentListForCurrentPage(currentPage);

        // Holder for the list, so the page change callback can replace it
        List[] listHolder = {originalList};

        // Create the rest of the pages
        for (int i = 1; i < NUM_PAGES; i++) {
            List<Pair<Integer, String>> pageData = createContentListForCurrentPage(i);
            listOfData.add(pageData);
        }

        // Create the PageAdapter
        GDPRPageAdapter pageAdapter = new GDPRPageAdapter(requireActivity(), listOfData);
        ViewPager2 viewPager = rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pageAdapter);

        viewPager.setCurrentItem(currentPage, true);

        CircleIndicator3 indicator = rootView.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        // Register a callback for page change
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Update the current page
                currentPage = position;

                // Update the holder with the latest data for the new page: pager position p shows page p + 1
                listHolder[0] = createContentListForCurrentPage(currentPage + 1);

                // Update the adapter with the new list
                adapter.updateData(listHolder[0]);
            }
        });

        // Reattach the new view to the container
        ViewGroup viewGroup = (ViewGroup) getView();
        // Replaces the fragment's old children with the freshly built tree, so the fields set by
        // initializeUIElements now point at visible views.
        viewGroup.removeAllViews();
        viewGroup.addView(rootView);
    }

    /**
     * This method initializes the UI elements for the GDPR fragment.
     * It sets up the ViewPager2, CircleIndicator, Previous Button, Next Button, and OK Button.
     *
     * @param view The view in which the UI elements will be initialized.
     */
    private void initializeUIElements(View view) {
        // Fills the fields that setUpViewPagerAndButtons uses, so it must run first.
        viewPager = view.findViewById(R.id.pager);
        previousButton = view.findViewById(R.id.previousButton);
        nextButton = view.findViewById(R.id.nextButton);
        okButton = view.findViewById(R.id.okButton);

        CircleIndicator3 indicator = view.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        viewPager.setAdapter(adapter);
    }

    /**
     * This method sets up the ViewPager2 and its corresponding button listeners.
     * It defines the behavior of the Previous Button, Next Button, and OK Button.
     */
    private void setUpViewPagerAndButtons() {
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Page 8 is the last page
                if (currentPage == 8) {
                    okButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.GONE);
                } else {
                    okButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves relative to currentPage. ViewPager2 clamps the target to the adapter's
                // range, so pressing this on the first page stays there.
                viewPager.setCurrentItem(currentPage - 1);
                Log.d("BUTTON", "PREVIOUS PRESSED" + currentPage);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(currentPage + 1);
                Log.d("BUTTON", "NEXT PRESSED " + currentPage);
            }
        });

        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("BUTTON", "NEXT PRESSED " + currentPage);
                        onOkClicked().onClick(v);
                        // Saves the accepted flag, pops the fragment and may run the callback.
                        onAccepted(true);  // Call onAccepted
                    }
                });
    }

    /**
     * This method returns an OnClickListener for the OK Button.
     * The listener notifies the accept listener, if one is set, that the notice was accepted.
     *
     * @return OnClickListener for the OK Button.
     */
    private View.OnClickListener onOkClicked() {
        return view -> {
            if (m_listener != null) {
                m_listener.onAccepted(true);
            }
        };
    }

    /**
     * Holds the content data for a GDPR page.
     */
    public static class GDPRPage {
        // The list of content for this page, with each item represented by a Pair
        private List<Pair<Integer, String>> contentList;

        /**
         * Creates a new instance of GDPRPage.
         *
         * @param contentList The list of content for this page.
         */
        public GDPRPage(List<Pair<Integer, String>> contentList) {
            this.contentList = contentList;
        }

        public List<Pair<Integer, String>> getContentList() {
            return contentList;
        }

        public List<String> getTextSections() {
            List<String> textSections = new ArrayList<>();
            for (Pair<Integer, String> pair : contentList) {
                // Content items are picked out by the numeric view type in Pair.first: 0 text, 1
                // subheader, 2 bullet, 3 sub-bullet.
                if (pair.first == GDPRAdapter.TEXT_VIEW_TYPE) {
                    textSections.add(pair.second);
                }
            }
            return textSections;
        }

        public String getSubheader() {
            for (Pair<Integer, String> pair : contentList) {
                if (pair.first == GDPRAdapter.SUBHEADER_VIEW_TYPE) {
                    // Only the first subheader is returned; later ones are ignored, and null means
                    // the page has none.
                    return pair.second;
                }
            }
            return null;
        }

        public List<String> getBullets() {
            List<String> bullets = new ArrayList<>();
            for (Pair<Integer, String> pair : contentList) {
                if (pair.first == GDPRAdapter.BULLET_VIEW_TYPE) {
                    bullets.add(pair.second);
                }
            }
            return bullets;
        }

        public List<String> getSubBullets() {
            List<String> subBullets = new ArrayList<>();
            for (Pair<Integer, String> pair : contentList) {
                if (pair.first == GDPRAdapter.SUBBULLET_VIEW_TYPE) {
                    subBullets.add(pair.second);
                }
            }
            return subBullets;
        }

        /**
         * Returns the type of content on this page.
         *
         * @return The type of content (SUBHEADER, BULLET, SUBBULLET, TEXT) or unknown.
         */
        public int getType() {
            // Checks run in a fixed order: subheader, then bullet, sub-bullet, text. A page with
            // text and one bullet reports BULLET; an empty list reports -1.
            if (getSubheader() != null) {
                Log.d("GDPRTYPE", "Type is SUBHEADER");
                return GDPRAdapter.SUBHEADER_VIEW_TYPE;
            }
            if (!getBullets().isEmpty()) {
                Log.d("GDPRTYPE", "Type is BULLET");
                return GDPRAdapter.BULLET_VIEW_TYPE;
            }
            if (!getSubBullets().isEmpty()) {
                Log.d("GDPRTYPE", "Type is SUBBULLET");
                return GDPRAdapter.SUBBULLET_VIEW_TYPE;
            }
            if (!getTextSections().isEmpty()) {
                Log.d("GDPRTYPE", "Type is TEXT");
                return GDPRAdapter.TEXT_VIEW_TYPE;
            }
            Log.d("GDPRTYPE", "Type is UNKNOWN");
            return -1;  // -1 indicates an unknown type
        }
    }
}
