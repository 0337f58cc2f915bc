/*
 * Drives DataBrowserActivity under Robolectric against bead folders written through app.localData.
 * It checks how a folder's entries are ordered and described, which folders open a bead summary,
 * how ListComplexAdapter reuses a row, and that a summary survives both a destroy with its saved
 * state sent through a Parcel and a recreate. The @Before step saves one bead as Pending, so every
 * test starts with that bead's folder under Pending. The helpers start, list, files and open share
 * the controller and browser fields, so start must run before the others.
 */
package com.dalrelor.bdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Parcel;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.dalrelor.bdi.adapters.ListComplexAdapter;
import com.dalrelor.bdi.objects.BeadData;
import com.dalrelor.bdi.objects.BeadDataStatus;
import com.dalrelor.bdi.objects.FileBrowserItem;
import com.dalrelor.bdi.objects.OperatorBeadResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

// The folder listing of the data browser (job 29): the order of a folder's entries, what each says, and
// which folders open a bead's summary.
@RunWith(RobolectricTestRunner.class)
public class MenuDataBrowserRulesTest {
	private final BDIApplication app = AppRun.app();
	/**
	 * Saved as Pending before each test; its folder under Pending is named by its UUID, which the
	 * ordering test relies on when it sets that folder's time.
	 */
	private final BeadData bead = new BeadData();
	private File pending;
	/**
	 * Set by start and replaced in the rotation test; list, files and open read the screen through
	 * browser, so they always see the activity now in use.
	 */
	private ActivityController<DataBrowserActivity> controller;
	private DataBrowserActivity browser;

	@Before
	public void aBeadPending() {
		app.localData.saveBDIData(app, BeadDataStatus.Pending, bead);
		// Only the path is built here; the folder itself comes from the save above, which is why
		// the tests can write into it at once.
		pending = new File(app.localData.getBDIDataRootPath(app), "Pending");
	}

	// The top level is by name; inside, folders come first, oldest first, then files with their size.
	@Test
	public void foldersComeFirstOldestFirstThenFilesWithTheirSize() throws Exception {
		File older = folder(UUID.randomUUID().toString(), 1_000_000_000_000L);
		File newer = folder(UUID.randomUUID().toString(), 1_600_000_000_000L);
		File zip = new File(pending, UUID.randomUUID() + ".zip");
		Files.write(zip.toPath(), new byte[2048]);
		// The zip is the oldest entry at 900_000_000_000 ms, yet it is expected last, so files
		// follow every folder whatever their age.
		zip.setLastModified(900_000_000_000L);
		// Places the bead's folder between the other two: 1_000_000_000_000 < 1_300_000_000_000 <
		// 1_600_000_000_000 gives older, bead, newer.
		new File(pending, bead.getUUID().toString()).setLastModified(1_300_000_000_000L);
		// Counting Archive beads makes the empty Archive folder, so the top level has a second
		// entry to be sorted by name ahead of Pending.
		app.localData.getBDIDataCount(app, BeadDataStatus.Archive);

		start();
		// Pending holds three folders and the zip, hence 4 items. Each folder holds only
		// bdidata.json, hence 1 items, and the zip's 2048 zero bytes give its size.
		assertEquals(Arrays.asList("Archive: 0 items", "Pending: 4 items"), files());
		open("Pending");
		assertEquals(Arrays.asList(older.getName() + ": 1 items", bead.getUUID() + ": 1 items", newer.getName() + ": 1 items",
				zip.getName() + ": 2048 bytes"), files());
	}

	// A folder named by a UUID without bdidata.json, or with it under another name, is listed, not summarised.
	@Test
	public void onlyAUuidFolderHoldingBeadDataOpensASummary() throws Exception {
		File noData = new File(pending, UUID.randomUUID().toString());
		// A UUID name with no bdidata.json: opening it must list photo.jpg rather than show a
		// summary.
		assertTrue(noData.mkdirs());
		Files.write(new File(noData, "photo.jpg").toPath(), new byte[512]);
		File notUuid = new File(pending, "copy of bead");
		assertTrue(notUuid.mkdirs());
		// A non-UUID name that still holds bdidata.json, so the data file alone does not open a
		// summary.
		Files.write(new File(notUuid, "bdidata.json").toPath(), "{}".getBytes());

		start();
		open("Pending");
		open(noData.getName());
		assertEquals(Arrays.asList("photo.jpg: 512 bytes"), files());
		// Back returns to the Pending listing so the second folder can be found and opened there.
		browser.onBackPressed();
		open("copy of bead");
		// The file holds "{}", which is 2 bytes.
		assertEquals(Arrays.asList("bdidata.json: 2 bytes"), files());
	}

	// A summary row that showed no caption shows the caption of the item it is reused for.
	@Test
	public void aSummaryRowReusedAfterAnEmptyCaptionShowsTheNextOne() {
		ListComplexAdapter adapter = new ListComplexAdapter(new ContextThemeWrapper(app, R.style.Theme_AppCompat_Light));
		adapter.addItem(new ListComplexAdapter.ListComplexAdapterItem("", "Serial", ""));
		adapter.addItem(new ListComplexAdapter.ListComplexAdapterItem("", "UUID", bead.getUUID().toString()));
		ListView parent = new ListView(app);
		// Row 0 has an empty caption and is inflated fresh; that same view is then passed in as
		// convertView for row 1, so the check covers a recycled row.
		View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_complex_caption).getVisibility());
	}

	// A bead's summary outlives the app being ended in the background, Back from the list that the browser opens
	// again bringing it back, and then a rotation, without holding the screen that the rotation ended.
	@Test
	public void aBeadSummaryOutlivesTheAppEndedInTheBackgroundAndARotation() {
		bead.setOperatorBeadResult(new OperatorBeadResult(2));
		// Saves the bead again, now carrying an operator result, before the browser first starts.
		app.localData.saveBDIData(app, BeadDataStatus.Pending, bead);
		start();
		open("Pending");
		open(bead.getUUID().toString());
		Bundle state = new Bundle();
		// Ends the activity after saving its state, as happens when the app is ended in the
		// background.
		controller.pause().saveInstanceState(state).stop().destroy();
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(state);
		// Writing the bundle into a Parcel and reading it back makes the restored state go through
		// the same marshalling as a real restore; reading it needs this class's loader.
		parcel.setDataPosition(0);
		controller = Robolectric.buildActivity(DataBrowserActivity.class).setup(parcel.readBundle(getClass().getClassLoader()));
		browser = controller.get();
		// In the restored activity, Back must lead back to the bead's summary.
		browser.onBackPressed();
		AppRun.idle();
		ListView summary = browser.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.listview_bead_data_view_summary);
		// Row 1 of the summary is the UUID row, after the "General" header at row 0.
		assertEquals(bead.getUUID().toString(), ((ListComplexAdapter.ListComplexAdapterItem) summary.getAdapter().getItem(1)).Caption);

		// Keeps the activity that the rotation ends, so the new adapter's context can be compared
		// against it.
		DataBrowserActivity rotated = browser;
		browser = controller.recreate().get();
		// Reads the fragment's private summary adapter and then its inflater; the inflater's
		// context must not wrap the ended activity.
		Object adapter = ReflectionHelpers.getField(browser.getSupportFragmentManager().findFragmentByTag(BDIDataViewFragment.class.getName()), "beadDataSummaryList");
		assertNotSame(rotated, ((ContextWrapper) ReflectionHelpers.<LayoutInflater>getField(adapter, "inflater").getContext()).getBaseContext());
	}

	/**
	 * Makes a folder that looks like bead data. The time is set last because writing bdidata.json
	 * into the folder changes the folder's own modification time.
	 */
	private File folder(String name, long modified) throws Exception {
		File folder = new File(pending, name);
		assertTrue(folder.mkdirs());
		Files.write(new File(folder, "bdidata.json").toPath(), "{}".getBytes());
		folder.setLastModified(modified);
		return folder;
	}

	private void start() {
		controller = Robolectric.buildActivity(DataBrowserActivity.class).setup();
		browser = controller.get();
		AppRun.idle();
	}

	/**
	 * Looked up again on each call, because opening an entry can put a different fragment in the
	 * container.
	 */
	private ListView list() {
		return browser.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.listview_file_browser);
	}

	/** The listed entries as "name: description". */
	private List<String> files() {
		// Reads every adapter item, not just the visible rows, as "name: description".
		List<String> files = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			FileBrowserItem item = (FileBrowserItem) list().getAdapter().getItem(i);
			files.add(item.getName() + ": " + item.getDescription());
		}
		return files;
	}

	/**
	 * Clicks each entry whose name matches. With no match nothing is clicked, and a later files()
	 * call sees the same listing.
	 */
	private void open(String name) {
		ListView list = list();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((FileBrowserItem) list.getAdapter().getItem(i)).getName().equals(name))
				shadowOf(list).performItemClick(i);
		AppRun.idle();
	}
}
