/*
 * Connects the border panel's controls to the host activity, which onCreateView keeps in
 * interface_pro as an IntProcess. A colour choice passes its String tag on, a style choice passes
 * its tag parsed as an int, and the width bar passes its progress unchanged. The bar is set from
 * the host's width before its listener is attached, so that first setProgress sends nothing back.
 */
package com.zennorel.aweclock.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.zennorel.aweclock.R;
import com.zennorel.aweclock.interfaces.IntProcess;

/**
 * Border panel: colour, style and width of the ring around the preview clock.
 */
public class FragStroke extends Fragment {

    private IntProcess interface_pro;

    private View.OnClickListener clk_color = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            interface_pro.setStrokeColor((String) v.getTag());
        }
    };

    private View.OnClickListener clk_style = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Style tags must be integer strings such as "0". Any other tag makes parseInt throw
            // NumberFormatException when it is tapped.
            interface_pro.setStrokeStyle(Integer.parseInt((String) v.getTag()));
        }
    };

    private SeekBar.OnSeekBarChangeListener sb_size = new FragHand.OnProgressChange() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // No offset here, unlike the hand and number bars: progress 0 gives width 0 and
            // progress 12 gives width 12.
            interface_pro.setStrokeSize(progress);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_stroke, container, false);
        interface_pro = (IntProcess) getActivity();

        FragHand.setRowListener((ViewGroup) view.findViewById(R.id.color_row), clk_color);
        FragHand.setRowListener((ViewGroup) view.findViewById(R.id.frag_stroke_ll_style), clk_style);

        SeekBar sb = (SeekBar) view.findViewById(R.id.frag_stroke_sb_size);
        // Uses the stored width as the bar position with no conversion, because the listener adds
        // no offset.
        sb.setProgress(interface_pro.getStrokeSize());
        sb.setOnSeekBarChangeListener(sb_size);
        return view;
    }
}
