/*
 * Wraps ArrayAdapter so that every row it builds, the closed spinner's view and each drop-down row
 * alike, gets the colour last passed to setTextColor, or keeps its layout colour until one is set.
 */
package com.zalbenor.smarttuner.widget.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * An ArrayAdapter of strings whose shown item and drop-down items take one text colour.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {
    /**
     * Null until setTextColor is called; while null, colour leaves every view as the layout made
     * it.
     */
    private Integer textColor = null;

    public SpinnerAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        // Makes the spinner rebuild its rows, so views already on screen take the new colour.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return colour(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return colour(super.getDropDownView(position, convertView, parent));
    }

    private View colour(View view) {
        if (textColor != null && view instanceof TextView) {
            ((TextView) view).setTextColor(textColor);
        }
        return view;
    }
}
