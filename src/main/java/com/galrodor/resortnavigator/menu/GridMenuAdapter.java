/*
 * Shows each GridMenuItem as a name and an icon. On tap it logs a "grid_click" event and starts
 * the activity whose class name the item holds, passing the item as the "gridMenuItem" extra.
 * Icons are drawable resources looked up by name as "<iconSet>_<icon>". The icon set is read once,
 * in the constructor, from the "iconSet" preference that
 * FirebaseUtils.loadSelectedCampgroundParams writes, and the default set is used when that
 * preference is empty.
 */
package com.galrodor.resortnavigator.menu;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.BaseActivity;
import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.GridMenuItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;

import java.util.List;

public class GridMenuAdapter extends RecyclerView.Adapter<GridMenuAdapter.ViewHolder> {
    private static final String TAG = "GridMenuAdapter";
    /**
     * Kept by reference: getItemCount reads the list's size on every call.
     */
    private final List<GridMenuItem> mItems;
    private final CampgroundLocation mLocation;
    private final BaseActivity mActivity;
    /**
     * Fixed for the adapter's lifetime, so a later icon set change takes effect only in a new
     * adapter.
     */
    private final String mIconSet;

    public GridMenuAdapter(List<GridMenuItem> items, CampgroundLocation location, BaseActivity activity) {
        mItems = items;
        mLocation = location;
        mActivity = activity;
        String iconSet = activity.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE).getString("iconSet", null);
        mIconSet = TextUtils.isEmpty(iconSet) ? activity.getString(R.string.default_icon_set) : iconSet;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mIcon;
        final TextView mName;

        ViewHolder(View view) {
            super(view);
            mIcon = view.findViewById(R.id.grid_icon);
            mName = view.findViewById(R.id.grid_name);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GridMenuItem item = mItems.get(position);
        holder.mName.setText(item.getName());
        holder.mIcon.setImageResource(getIconId(item.getIcon()));
        // Each bind installs a new listener, so a recycled view always opens its current item.
        holder.itemView.setOnClickListener(v -> {
            FirebaseUtils.logViewItemEvent("grid_click", item.getName(), mActivity,
                    mLocation == null ? null : mLocation.getID());
            try {
                // A missing class name becomes "null", which is not found either.
                Intent intent = new Intent(mActivity, Class.forName(String.valueOf(item.getActivity())));
                intent.putExtra("gridMenuItem", item);
                mActivity.startActivity(intent);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "No activity " + item.getActivity(), e);
            }
        });
    }

    /** The icon in the chosen set, else in the default set (0 when neither has it). */
    private int getIconId(String icon) {
        String pkg = mActivity.getPackageName();
        // getIdentifier returns 0 when no drawable exists: with set "forest" and icon "pool", it
        // tries "forest_pool", then "<default set>_pool".
        int id = mActivity.getResources().getIdentifier(mIconSet + "_" + icon, "drawable", pkg);
        return id != 0 ? id : mActivity.getResources().getIdentifier(
                mActivity.getString(R.string.default_icon_set) + "_" + icon, "drawable", pkg);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
