package com.zalnotec;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One row of NewsContentAdapter, inflated from news_row.
 */
public class NewsViewHolder extends RecyclerView.ViewHolder {
	TextView text1;
	TextView text2;
	TextView text3;
	ImageView image;
	LinearLayout topLayout;

	public NewsViewHolder(LayoutInflater inflater, ViewGroup parent) {
		super(inflater.inflate(R.layout.news_row, parent, false));
		text1 = (TextView) itemView.findViewById(R.id.text1);
		text2 = (TextView) itemView.findViewById(R.id.text2);
		text3 = (TextView) itemView.findViewById(R.id.text3);
		image = (ImageView) itemView.findViewById(R.id.image);
		topLayout = (LinearLayout) itemView.findViewById(R.id.topLayout);
	}
}
