/*
 * Location result list with single selection kept inside the adapter. The selected entry is
 * remembered as an object reference, and the highlight is recomputed on each bind by comparing
 * each row's object with it. A tap first records the selection, then rebinds all rows so the old
 * highlight clears, then tells the listener.
 */
package com.android.qwx.qxim.ui.dialog.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qwx.qxim.R;
import com.android.qwx.qxim.databinding.ItemLocationSearchBinding;
import com.android.qwx.qxim.utils.LocationHelper;

import java.util.List;

/**
 * Location search results. A tap reports the location and highlights its row until another row
 * is tapped.
 */
public class LocationSearchAdapter extends RecyclerView.Adapter<LocationSearchAdapter.ViewHolder> {

    private List<LocationHelper.LocationInfo> locations;
    private OnLocationClickListener listener;
    /**
     * Null until the first tap, so no row starts highlighted; if the caller fills the list with
     * new LocationInfo objects, none will match and the highlight disappears.
     */
    private LocationHelper.LocationInfo selectedLocation;

    public interface OnLocationClickListener {
        void onLocationClick(LocationHelper.LocationInfo location);
    }

    public LocationSearchAdapter(List<LocationHelper.LocationInfo> locations, OnLocationClickListener listener) {
        this.locations = locations;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(ItemLocationSearchBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LocationHelper.LocationInfo location = locations.get(position);
        ItemLocationSearchBinding b = holder.binding;

        // Null or empty names get the fallback label; the address only guards against null.
        b.tvName.setText(!TextUtils.isEmpty(location.name) ? location.name : "未知地点");
        b.tvAddress.setText(location.address != null ? location.address : "");

        // Compared with ==, not equals, so a different object with the same name and address is
        // not highlighted.
        if (location == selectedLocation) {
            b.getRoot().setBackgroundColor(b.getRoot().getContext().getResources().getColor(R.color.bg_blue_light));
        } else {
            // Fully transparent background, needed so a recycled row that was highlighted loses
            // the color.
            b.getRoot().setBackgroundColor(0x00000000);
        }

        b.getRoot().setOnClickListener(v -> {
            // Stored before notifying so the rebind already sees the new selection.
            selectedLocation = location;
            // The previous highlighted position is not stored, so every row is rebound to clear
            // it; this also rebinds rows that did not change.
            notifyDataSetChanged();
            if (listener != null) {
                listener.onLocationClick(location);
            }
        });
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ItemLocationSearchBinding binding;

        ViewHolder(@NonNull ItemLocationSearchBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
