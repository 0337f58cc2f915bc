/*
 * Supplies one page per entry of the pages list to a ViewPager2, each page a vertical RecyclerView
 * built in code. onCreateViewHolder only creates the empty list. onBindViewHolder gives it a new
 * GDPRAdapter over that page's rows, so a recycled page view shows whichever page it is bound to
 * next.
 */
package uk.co.elririx.cpcompliance;

import android.util.Pair;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The ViewPager2 adapter of the GDPR pages. Each page is a list shown by a GDPRAdapter.
 */
public class GDPRPageAdapter extends RecyclerView.Adapter<GDPRPageAdapter.PageViewHolder> {

    /**
     * The outer list holds the pages, and each inner list holds one page's rows as Integer and
     * String pairs.
     */
    private final List<List<Pair<Integer, String>>> pages;

    public GDPRPageAdapter(FragmentActivity activity, List<List<Pair<Integer, String>>> pages) {
        this.pages = pages;
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView recyclerView = new RecyclerView(parent.getContext());
        // ViewPager2 requires every page to fill the pager.
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Lays the page's rows out vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(parent.getContext()));
        return new PageViewHolder(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
        // Each bind replaces the previous adapter, and GDPRAdapter also gets the RecyclerView it
        // is shown in.
        holder.recyclerView.setAdapter(new GDPRAdapter(pages.get(position), holder.recyclerView));
    }

    @Override
    public int getItemCount() {
        // One page per inner list; an empty list gives no pages.
        return pages.size();
    }

    static class PageViewHolder extends RecyclerView.ViewHolder {
        final RecyclerView recyclerView;

        PageViewHolder(@NonNull RecyclerView recyclerView) {
            super(recyclerView);
            this.recyclerView = recyclerView;
        }
    }
}
