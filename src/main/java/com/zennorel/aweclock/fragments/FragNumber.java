/*
 * Connects the numbers panel's controls to the host activity, which onCreateView casts to
 * IntProcess and keeps in interface_pro. A tap on a style or colour choice passes that view's
 * String tag to the host. Both seek bars share one listener, which tells them apart by view id.
 * Each bar is set from the host's current value before it gets the listener, so the initial
 * setProgress does not call back into the host.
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
 * Numbers panel: style, size, colour and distance from the rim of the preview clock's numbers.
 */
public class FragNumber extends Fragment {

    private IntProcess interface_pro;

    private View.OnClickListener clk_style = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            interface_pro.setNumberStyle((String) v.getTag());
        }
    };

    private View.OnClickListener clk_color = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            interface_pro.setNumberColor((String) v.getTag());
        }
    };

    /**
     * The size bar starts at text size 10; the space bar gives the distance as it is.
     */
    private SeekBar.OnSeekBarChangeListener sb_change = new FragHand.OnProgressChange() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Any bar other than the size bar counts as the space bar, so another bar given this
            // listener would also set the space.
            if (seekBar.getId() == R.id.frag_number_sb_size)
                interface_pro.setNumberSize(progress + 10);
            else
                interface_pro.setNumberSpace(progress);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_set_number, container, false);
        // Throws ClassCastException here if the host does not implement IntProcess, and the
        // listeners above need this field.
        interface_pro = (IntProcess) getActivity();

        FragHand.setRowListener((ViewGroup) view.findViewById(R.id.frag_number_ll_style), clk_style);
        // Every child of the colour row needs a String tag, or the cast in clk_color fails on
        // click.
        FragHand.setRowListener((ViewGroup) view.findViewById(R.id.color_row), clk_color);

        SeekBar sb_size = (SeekBar) view.findViewById(R.id.frag_number_sb_size);
        // Undoes the listener's offset: a size of 24 puts the bar at 14, and moving it to 15 sets
        // 25. A size below 10 gives a negative progress, which SeekBar clamps to 0.
        sb_size.setProgress(interface_pro.getNumberSize() - 10);
        sb_size.setOnSeekBarChangeListener(sb_change);

        SeekBar sb_space = (SeekBar) view.findViewById(R.id.frag_number_sb_space);
        sb_space.setProgress(interface_pro.getNumberSpace());
        sb_space.setOnSeekBarChangeListener(sb_change);
        return view;
    }
}
