/*
 * Adapter that renders FAQ entries in the dialog's list and narrows them by a search string. It
 * shows whatever is in items, the list handed to the constructor, while allItems is a separate
 * copy taken at construction that every filter pass reads from. getView reuses rows through a
 * ViewHolder. It resets colors, background, padding and divider on every call, since a recycled
 * row still carries the look of its previous item.
 */
package com.lorrino.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrino.R;
import com.lorrino.network.model.response.DataInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for List in dialog
 */
class FAQListAdapter extends ArrayAdapter<DataInfo> {

    private static final String TAG = FAQListAdapter.class.getSimpleName();

    /**
     * The same list object passed to the superclass and the constructor, so filter clears and
     * refills the caller's list in place.
     */
    @NonNull
    private final List<DataInfo> items;

    /**
     * Snapshot of the items at construction. filter never changes it, so every search starts from
     * the full set.
     */
    @NonNull
    private final List<DataInfo> allItems;

    @NonNull
    private final Activity activity;

    private final int mainColor;

    private final int subColor;

    private final int headColor;

    private final boolean isSearchShow;

    /**
     * Filled in the constructor from the activity's default display; its density converts the dp
     * sizes in getView to pixels.
     */
    @NonNull
    private DisplayMetrics displayMetrics = new DisplayMetrics();

    /**
     * FAQListAdapter constructor
     */
    FAQListAdapter(@NonNull Activity context, int resource, @NonNull List<DataInfo> objects, int mainColor, int subColor,
                   int headColor, boolean isSearchShow) {
        super(context, resource, objects);
        this.activity = context;
        this.items = objects;
        this.mainColor = mainColor;
        this.subColor = subColor;
        this.headColor = headColor;
        this.isSearchShow = isSearchShow;
        this.allItems = new ArrayList<>();
        this.allItems.addAll(items);

        context.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
    }

    @Override
    public int getCount() {
        // Counts the current filtered list, so the ListView shows only the items that passed the
        // last filter.
        return items.size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        /**View holder class*/
        ViewHolder viewHolder;

        // A new row is inflated and its child views are cached in a ViewHolder tag only when no
        // recycled view is offered; otherwise the cached holder is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.li_item_faq, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.title = convertView.findViewById(R.id.txt_item_title);
            viewHolder.description = convertView.findViewById(R.id.txt_item_description);
            viewHolder.background = convertView.findViewById(R.id.lt_item);
            viewHolder.divider = convertView.findViewById(R.id.v_divider);
            viewHolder.wholeItemBackground = convertView.findViewById(R.id.lt_whole_item);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (FAQListAdapter.ViewHolder) convertView.getTag();
        }

        viewHolder.title.setText(items.get(position).title);
        viewHolder.description.setText(items.get(position).subTitle);

        viewHolder.title.setTextColor(headColor);
        viewHolder.description.setTextColor(subColor);

        viewHolder.divider.setBackgroundColor(mainColor);
        // Row 0's divider shows only when the search header sits above it. A featured row 0 hides
        // it again below.
        if (position == 0) {
            viewHolder.divider.setVisibility(isSearchShow ? View.VISIBLE : View.GONE);
        }

        // Featured rows (isFeatured == 1) get an outlined card on a white background and no
        // divider. At density 2.0 the stroke is 6 px and the padding is 50 px on each side.
        if (items.get(position).isFeatured == 1) {
            GradientDrawable gd = (GradientDrawable) activity.getResources().getDrawable(R.drawable.li_item_favorite);
            if (gd != null) {
                gd.setStroke((int) (3 * displayMetrics.density), mainColor);
            }

            int px = (int) (25 * displayMetrics.density);
            viewHolder.background.setPadding(px, px, px, px);
            viewHolder.background.setBackgroundDrawable(gd);
            viewHolder.wholeItemBackground.setBackgroundColor(Color.WHITE);
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            // Non-featured rows reset the background, padding and outer color that a recycled
            // featured row may still carry.
            viewHolder.background.setBackgroundDrawable(null);
            viewHolder.background.setPadding(0, 0, 0, 0);
            viewHolder.wholeItemBackground.setBackgroundColor(Color.parseColor("#EEEEEE"));
            // Row 0 keeps the divider visibility that isSearchShow gave it above.
            if (position != 0) {
                viewHolder.divider.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Filter main list
     * @param charText - {@link String} is string to filter
     */
    void filter(@NonNull String charText) {
        // The query and each field are lowercased with the default locale, so matching ignores
        // case; "pay" matches the title "Payment".
        charText = charText.toLowerCase(Locale.getDefault());
        // An empty query restores every stored item. Otherwise an item is kept if its title,
        // description or subtitle contains the query, and an item with any of those three fields
        // null is left out of a search.
        items.clear();
        if (charText.length() == 0) {
            items.addAll(allItems);
        } else {
            for (DataInfo item : allItems) {
                if (item.title != null && item.description != null && item.subTitle != null) {
                    if (item.title.toLowerCase(Locale.getDefault()).contains(charText) ||
                            item.description.toLowerCase(Locale.getDefault()).contains(charText) ||
                            item.subTitle.toLowerCase(Locale.getDefault()).contains(charText)) {
                        items.add(item);
                    }
                }
            }
        }

        // Tells the list to redraw from the refilled items; without it the view would keep showing
        // the old rows.
        notifyDataSetChanged();
    }

    /**
     * View holder class
     */
    private static class ViewHolder {

        TextView title;

        TextView description;

        LinearLayout background;

        View divider;

        LinearLayout wholeItemBackground;

    }
}
