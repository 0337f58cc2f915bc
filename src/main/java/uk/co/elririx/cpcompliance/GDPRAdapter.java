package uk.co.elririx.cpcompliance;

import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * GDPRAdapter is responsible for providing the data for the RecyclerView in GDPR sections.
 */
public class GDPRAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // View types
    public static final int TEXT_VIEW_TYPE = 0;

    /**
     * These values are the integers stored in Pair.first by the fragment's content builder (0
     * text, 1 subheader, 2 bullet, 3 sub-bullet).
     */
    public static final int SUBHEADER_VIEW_TYPE = 1;
    public static final int BULLET_VIEW_TYPE = 2;
    public static final int SUBBULLET_VIEW_TYPE = 3;

    private List<Pair<Integer, String>> items; // Content items of one page
    private ViewGroup container; // Container for RecyclerView

    /**
     * Constructor for GDPRAdapter.
     *
     * @param items     The content items of one page
     * @param container The container for RecyclerView
     */
    public GDPRAdapter(List<Pair<Integer, String>> items, ViewGroup container) {
        this.items = items;
        this.container = container;
    }

    /**
     * Method to update data and notify the RecyclerView
     *
     * @param listOfData The new list of data
     */
    public void updateData(List<Pair<Integer, String>> listOfData) {
        // The list passed to the constructor is changed in place, so it must be mutable; clear()
        // on an unmodifiable list throws UnsupportedOperationException. The new items are copied
        // in, so the caller's list is not kept.
        items.clear();
        items.addAll(listOfData);
        // The whole content is replaced, so every row is rebound rather than notifying single
        // changes.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case BULLET_VIEW_TYPE:
                View bulletView = inflater.inflate(R.layout.recycler_item_bullets, parent, false);
                return new BulletViewHolder(bulletView);
            case SUBBULLET_VIEW_TYPE:
                View subBulletView = inflater.inflate(R.layout.recycler_item_subbullets, parent, false);
                return new SubBulletViewHolder(subBulletView);
            case TEXT_VIEW_TYPE:
                View textView = inflater.inflate(R.layout.recycler_item_text, parent, false);
                return new TextViewHolder(textView);
            case SUBHEADER_VIEW_TYPE:
                View subheaderView = inflater.inflate(R.layout.recycler_item_subheader, parent, false);
                return new SubHeaderViewHolder(subheaderView);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Pair<Integer, String> currentPair = items.get(position);
        // The holder class comes from getItemViewType for the same pair. The else branches blank
        // the text if the type and holder ever disagree, so a recycled row never shows stale
        // content.
        if (holder instanceof TextViewHolder) {
            TextViewHolder textViewHolder = (TextViewHolder) holder;
            if (currentPair.first == TEXT_VIEW_TYPE) {
                textViewHolder.textTextView.setText(currentPair.second);
            } else {
                textViewHolder.textTextView.setText("");
            }
        } else if (holder instanceof SubHeaderViewHolder) {
            SubHeaderViewHolder subheaderViewHolder = (SubHeaderViewHolder) holder;
            if (currentPair.first == SUBHEADER_VIEW_TYPE) {
                subheaderViewHolder.subHeaderTextView.setText(currentPair.second);
            } else {
                subheaderViewHolder.subHeaderTextView.setText("");
            }
        } else if (holder instanceof BulletViewHolder) {
            BulletViewHolder bulletViewHolder = (BulletViewHolder) holder;
            if (currentPair.first == BULLET_VIEW_TYPE) {
                // Bullets get a "• " prefix and sub-bullets a "◦ " prefix. The raw resource text
                // is stored without them.
                bulletViewHolder.bulletTextView.setText("• " + currentPair.second);
            } else {
                bulletViewHolder.bulletTextView.setText("");
            }
        } else if (holder instanceof SubBulletViewHolder) {
            SubBulletViewHolder subBulletViewHolder = (SubBulletViewHolder) holder;
            if (currentPair.first == SUBBULLET_VIEW_TYPE) {
                subBulletViewHolder.subBulletTextView.setText("◦ " + currentPair.second);
            } else {
                subBulletViewHolder.subBulletTextView.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Pair<Integer, String> currentPair = items.get(position);
        // A null entry falls back to the base implementation, which returns type 0 (text).
        if (currentPair != null) {
            int viewType = currentPair.first;
            Log.d("ViewType", "ViewType for position " + position + ": " + viewType);
            return viewType;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * ViewHolder for subheader items.
     */
    private class SubHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView subHeaderTextView; // TextView of the subheader

        /**
         * Constructor for SubHeaderViewHolder.
         *
         * @param v The view
         */
        SubHeaderViewHolder(@NonNull View v) {
            super(v);
            // Each holder expects its own id in the layout inflated for its view type; the adapter
            // reads the view through this field.
            subHeaderTextView = v.findViewById(R.id.subHeaderTextView);
        }
    }

    /**
     * ViewHolder for bullet items.
     */
    private class BulletViewHolder extends RecyclerView.ViewHolder {
        TextView bulletTextView; // TextView of the bullet item

        /**
         * Constructor for BulletViewHolder.
         *
         * @param v The view
         */
        BulletViewHolder(@NonNull View v) {
            super(v);
            bulletTextView = v.findViewById(R.id.bulletTextView);
        }
    }

    /**
     * ViewHolder for subbullet items.
     */
    private class SubBulletViewHolder extends RecyclerView.ViewHolder {
        TextView subBulletTextView; // TextView of the subbullet item

        /**
         * Constructor for SubBulletViewHolder.
         *
         * @param v The view
         */
        SubBulletViewHolder(@NonNull View v) {
            super(v);
            subBulletTextView = v.findViewById(R.id.subBulletTextView);
        }
    }

    /**
     * ViewHolder for text items.
     */
    private class TextViewHolder extends RecyclerView.ViewHolder {
        TextView textTextView; // TextView of the text item

        /**
         * Constructor for TextViewHolder.
         *
         * @param v The view
         */
        TextViewHolder(@NonNull View v) {
            super(v);
            textTextView = v.findViewById(R.id.textTextView);
        }
    }
}
