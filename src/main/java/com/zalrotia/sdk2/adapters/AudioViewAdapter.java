/*
 * Shows the rows of the shared static CommonSingleton.audioList in a list view. The adapter keeps
 * no copy, so its count and items always follow that list. New rows are inflated and their view
 * lookups are cached in a ViewHolder stored as the row's tag, while recycled rows reuse that
 * holder and only get new text.
 */
package com.zalrotia.sdk2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.model.AudioEntity;
import com.zalrotia.sdk2.utils.CommonSingleton;

public class AudioViewAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return CommonSingleton.audioList.size();
    }

    @Override
    public Object getItem(int position) {
        return CommonSingleton.audioList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Inflation, lookups and the typeface run only for new rows; recycled rows take their
        // holder from the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.lvg_audio_view_list_item, parent, false);
            holder = new ViewHolder();
            initViews(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        init(holder, CommonSingleton.audioList.get(position));
        return convertView;
    }

    private static class ViewHolder {
        TextView mTime;
        TextView mLength;
        TextView mClaimName;
        TextView mProgress;
        TextView mSyncTv;
        TextView mClaimTv;
        View mainBox;
    }

    private void initViews(ViewHolder holder, View convertView) {
        holder.mTime = convertView.findViewById(R.id.time);
        holder.mLength = convertView.findViewById(R.id.length);
        holder.mClaimName = convertView.findViewById(R.id.customerN);
        holder.mProgress = convertView.findViewById(R.id.progress);
        holder.mSyncTv = convertView.findViewById(R.id.sync_tv);
        holder.mClaimTv = convertView.findViewById(R.id.claimName);
        holder.mainBox = convertView.findViewById(R.id.main_box);
        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, holder.mTime,
                holder.mLength, holder.mClaimName, holder.mProgress, holder.mSyncTv, holder.mClaimTv);

    }

    private void init(ViewHolder holder, AudioEntity item) {
        setData(holder, item);
    }

    /**
     * Fills only four of the cached views. For example, claim number 42 and sync 75 show "Claim
     * #42" and "75%".
     */
    private void setData(ViewHolder holder, AudioEntity item) {
        holder.mClaimName.setText("Claim #" + item.getClaimNumber());
        holder.mTime.setText(item.getDate());
        holder.mLength.setText(item.getVideoLength());
        holder.mProgress.setText(item.getSyncPersent() + "%");
    }
}
