/*
 * Tests SeparatedListAdapter with two sections built in setUp. Each header takes one position, so
 * the General header sits at 0, its rows at 1 and 2, the Machine header at 3 and Serial at 4. The
 * tests check replacement of a section, enabled rows, view types and header binding.
 */
package com.dalrelor.bdi.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.dalrelor.bdi.R;
import com.dalrelor.bdi.adapters.ListComplexAdapter.ListComplexAdapterItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The bead data view adds its "General" and "Machine" sections to one retained adapter on every resume.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SeparatedListAdapterTest {

    private SeparatedListAdapter adapter;

    private ListComplexAdapter section(String... titles) {
        // Each row carries only a title; the other two fields are empty.
        ListComplexAdapter section = new ListComplexAdapter(RuntimeEnvironment.getApplication());
        for (String title : titles)
            section.addItem(new ListComplexAdapterItem("", title, ""));
        return section;
    }

    @Before
    public void setUp() {
        adapter = new SeparatedListAdapter(RuntimeEnvironment.getApplication());
        adapter.addSection("General", section("UUID", "Bead number"));
        adapter.addSection("Machine", section("Serial"));
    }

    @Test
    public void addingASectionAgainReplacesItInPlace() {
        // Re-adding General with the same number of rows keeps the count at 5 (2 headers plus 3
        // rows) and the order; only General's second row changes, to Created date.
        adapter.addSection("General", section("UUID", "Created date"));

        assertEquals(5, adapter.getCount());
        assertEquals("General", adapter.getItem(0));
        assertEquals("Created date", ((ListComplexAdapterItem) adapter.getItem(2)).Title);
        assertEquals("Machine", adapter.getItem(3));
        assertEquals("Serial", ((ListComplexAdapterItem) adapter.getItem(4)).Title);
    }

    @Test
    public void headerRowsShowTheTitleAndAreDisabled() {
        // areAllItemsEnabled is false because the header rows are disabled.
        assertFalse(adapter.areAllItemsEnabled());
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
        assertTrue(adapter.isEnabled(2));
        assertFalse(adapter.isEnabled(3));
        assertTrue(adapter.isEnabled(4));

        // Headers never share a view type with rows, so a recycled row is never bound as a header.
        assertEquals(adapter.getItemViewType(0), adapter.getItemViewType(3));
        assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1));
        // Every view type must stay below getViewTypeCount, which ListView relies on when
        // recycling views.
        assertTrue(adapter.getItemViewType(4) < adapter.getViewTypeCount());

        // A null convertView forces a fresh header view, whose title view must show the section
        // name.
        TextView header = adapter.getView(3, null, null).findViewById(R.id.list_header_title);
        assertEquals("Machine", header.getText().toString());
    }
}
