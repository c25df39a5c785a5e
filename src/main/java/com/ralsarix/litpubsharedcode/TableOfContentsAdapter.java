package com.ralsarix.litpubsharedcode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class TableOfContentsAdapter extends ArrayAdapter<ContentItem> {

    public TableOfContentsAdapter(Context context, List<ContentItem> tocs) {
        super(context, R.layout.single_item_layout, tocs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ContentItem toc = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflates only when no recycled row is given; a reused row just has its text
            // replaced.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.single_item_layout, parent, false);
        }
        TextView tx = (TextView) convertView.findViewById(R.id.singleItem);
        tx.setText(toc.getTitle());

        return convertView;
    }
}
