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
 * Hands panel: style and size of the preview clock's hands. The host activity must implement
 * IntProcess.
 */
public class FragHand extends Fragment {

    private IntProcess interface_pro;

    private View.OnClickListener clk_style = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            interface_pro.setHandStyle((String) v.getTag());
        }
    };

    private SeekBar.OnSeekBarChangeListener sb_size = new OnProgressChange() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            interface_pro.setHandSize(progress + 1);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_hand, container, false);
        interface_pro = (IntProcess) getActivity();

        setRowListener((ViewGroup) view.findViewById(R.id.frag_hand_ll_style), clk_style);

        SeekBar sb = (SeekBar) view.findViewById(R.id.frag_hand_sb_size);
        sb.setProgress(interface_pro.getHandSize() - 1);
        sb.setOnSeekBarChangeListener(sb_size);
        return view;
    }

    /**
     * Gives each choice of a row the same listener, which reads the value from the view's tag.
     */
    static void setRowListener(ViewGroup row, View.OnClickListener listener) {
        for (int i = 0; i < row.getChildCount(); i++)
            row.getChildAt(i).setOnClickListener(listener);
    }

    /**
     * A size bar's listener that only acts on progress changes.
     */
    abstract static class OnProgressChange implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
