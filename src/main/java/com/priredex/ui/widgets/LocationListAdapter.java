package com.priredex.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priredex.App;
import com.priredex.R;
import com.priredex.common.utils.FlagService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.observers.Subscribers;

/**
 * Shows one row per entry of mDataset. The list is only ever replaced as a whole, through the
 * subscriber from getSubscriber.
 */
public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.ViewHolder> {

    private OnSelectLocation onSelectLocation;

    private View.OnClickListener onUpgradeClick;

    private Func0<Boolean> canClickLocation;

    /**
     * This list is cleared and refilled in place and never reassigned, so getItemCount and
     * onBindViewHolder always read the same list object.
     */
    private List<LocationListItem> mDataset = new ArrayList<>();
    private Typeface mediumFace;

    /**
     * This is the account's premium flag. onBindViewHolder compares it with each item's isPremium
     * to decide whether a row shows the upgrade state.
     */
    private boolean isPremium = false;

    enum State {
        NO_NETWORK,
        UPGRADE,
        NORMAL
    }

    public interface OnSelectLocation {
        public void select(LocationListItem item);
    }

    public LocationListAdapter(Context c, View.OnClickListener onUpgradeClick, OnSelectLocation onSelectLocation,
                               boolean isPremium, Func0<Boolean> canClickLocation) {
        this.onUpgradeClick = onUpgradeClick;
        this.onSelectLocation = onSelectLocation;
        this.isPremium = isPremium;
        this.canClickLocation = canClickLocation;
        this.mediumFace = Typeface.createFromAsset(c.getAssets(), "fonts/Lato-Medium.ttf");
    }

    /**
     * Gets a copy of the locations list.
     *
     * @return a copy of the location list currently set on this adapter
     */
    public LocationListItem[] getLocationItems() {
        // toArray copies the references into a new array. Callers can reorder the array without
        // touching the adapter, but the items in it are the same objects the adapter holds.
        return mDataset.toArray(new LocationListItem[0]);
    }

    /**
     * Builds a subscriber which populates the items of the locations list adapter.
     *
     * @return subscriber
     */
    public Subscriber<LocationListItem[]> getSubscriber() {
        return Subscribers.create(new Action1<LocationListItem[]>() {
            @Override
            public void call(LocationListItem[] locationListItems) {
                // Clear and addAll replace the whole list, and an empty array leaves the list
                // empty. Items must be delivered on the main thread, because the RecyclerView is
                // notified right away.
                mDataset.clear();
                mDataset.addAll(Arrays.asList(locationListItems));
                notifyDataSetChanged();
            }
        });
    }

    // Create new views (invoked by the layout manager)
    @Override
    public LocationListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                             int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ws_location_list_item, parent, false);
        return new ViewHolder(v, onUpgradeClick, onSelectLocation, canClickLocation, this.mediumFace);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final LocationListItem el = mDataset.get(position);
        // Set the tag on the view.
        holder.locationItemParentView.setTag(el);
        // Set the name of this item.
        holder.tvName.setText(el.name);

        // Set flag image.
        Drawable flag = FlagService.getFlag(el.countryCode);
        // Rows are recycled, so the flag is cleared explicitly. Otherwise a row with no flag would
        // keep the flag of the row it was last bound to.
        if (flag != null) {
            holder.ivFlag.setImageDrawable(flag);
        } else {
            holder.ivFlag.setImageDrawable(null);
        }

        // Get the current view context.
        Context context = App.getContext();
        // Set images.
        // We will need these for setting the background of this icon.
        Drawable upgradeStar =
                AppCompatResources.getDrawable(context, R.drawable.upgrade_star);

        Drawable notAvailable =
                AppCompatResources.getDrawable(context, R.drawable.not_available);

        // Each branch below sets the upgrade text, the state icon and the click listener, so a
        // recycled holder never keeps the previous row's state. The premium check runs first, so a
        // free account sees a premium location as locked even when it has no network.
        Drawable fullMeter =
                AppCompatResources.getDrawable(context, R.drawable.full_meter);

        // Set state icons.
        // LocationListItem is premium but account isn't.
        if (el.isPremium && !isPremium) {
            // Set upgrade text.
            holder.tvUpgradeText.setVisibility(View.VISIBLE);
            // Set the image.
            holder.ivLocationState.setImageDrawable(upgradeStar);
            // Set click Listener.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                // Locked rows send clicks only to the upgrade listener and never to
                // onSelectLocation.
                @Override
                public void onClick(View v) {
                    // Emit the click.
                    onUpgradeClick.onClick(v);
                }
            });
        } else if (!el.hasNetwork) {
            // LocationListItem has no networks.
            // Hide text
            holder.tvUpgradeText.setVisibility(View.GONE);

            // Set the image.
            holder.ivLocationState.setImageDrawable(notAvailable);
            // Set no click listener.
            holder.itemView.setOnClickListener(null);
        } else {
            // Hide upgrade text.
            holder.tvUpgradeText.setVisibility(View.GONE);
            // Set the image.
            holder.ivLocationState.setImageDrawable(fullMeter);

            // Set click Listener.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                // canClickLocation is asked again on every click, and a false answer drops the
                // click silently. The item comes from the tag set at the last bind, which is the
                // row this holder now shows.
                @Override
                public void onClick(View v) {
                    // Check if this is a valid click.
                    if (canClickLocation.call()) {
                        // Get the ListItem from the tag on the view.
                        LocationListItem item = (LocationListItem) holder.locationItemParentView
                                .getTag();
                        // Notify the listener of the selected location.
                        onSelectLocation.select(item);
                    }
                }
            });
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
    }

    /**
     * Sets if the user is premium to newValue.
     * Notifies the adapter to reload when the value changes.
     *
     * @param newValue new value for is premium rule.
     */
    public void setIsPremium(boolean newValue) {
        // The adapter is only notified when the value changes. The new value is also written into
        // each item, so arrays returned by getLocationItems see it through the shared objects.
        if (isPremium != newValue) {
            isPremium = newValue;
            for (LocationListItem item : mDataset) {
                item.isUserPremium = newValue;
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        // The view which holds the whole location item. (Used for getting tag).
        private final View locationItemParentView;
        private final View.OnClickListener onUpgradeClick;
        private final OnSelectLocation onSelectLocation;
        private final Func0<Boolean> canClickLocation;

        // The text view for the name.
        private final TextView tvName;
        // The image view with the country flag.
        private final ImageView ivFlag;
        // The upgrade text view.
        private final TextView tvUpgradeText;
        // The location state.
        private final ImageView ivLocationState;


        /**
         * The row layout must contain all four ids looked up here. The typeface is applied once
         * per holder, not on every bind.
         */
        public ViewHolder(View v, View.OnClickListener onUpgradeClick, final OnSelectLocation onSelectLocation,
                          Func0<Boolean> canClickLocation, Typeface mediumFace) {
            super(v);
            locationItemParentView = v.findViewById(R.id.locationItemParentView);

            tvName = (TextView) v.findViewById(R.id.countryName);
            tvName.setTypeface(mediumFace);

            ivFlag = (ImageView) v.findViewById(R.id.locationIcon);

            tvUpgradeText = (TextView) v.findViewById(R.id.locationUpgradeText);
            tvUpgradeText.setTypeface(mediumFace);

            ivLocationState = (ImageView) v.findViewById(R.id.locationState);

            this.onUpgradeClick = onUpgradeClick;
            this.onSelectLocation = onSelectLocation;
            this.canClickLocation = canClickLocation;
        }
    }
}
