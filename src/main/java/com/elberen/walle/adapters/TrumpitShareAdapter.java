package com.elberen.walle.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elberen.walle.R;
import com.elberen.walle.share.ShareTarget;

import java.util.List;

/**
 * Fills the share grid: each cell shows a share target's icon and label.
 */
public class TrumpitShareAdapter extends ArrayAdapter<ShareTarget> {

    /**
     * The list is the adapter's own storage, so clear and addAll change it.
     */
    public TrumpitShareAdapter(Context context, List<ShareTarget> targets) {
        super(context, R.layout.item_share_target, targets);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(getContext()).inflate(R.layout.item_share_target, parent, false);
        }
        ShareTarget target = getItem(position);
        ImageView icon = (ImageView) cell.findViewById(R.id.shareIcon);
        TextView label = (TextView) cell.findViewById(R.id.shareLabel);
        icon.setImageDrawable(target.getIcon());
        label.setText(target.getLabel());
        return cell;
    }
}
