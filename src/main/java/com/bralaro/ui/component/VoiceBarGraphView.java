package com.bralaro.ui.component;

import android.content.Context;

import com.jjoe64.graphview.BarGraphView;

/**
 * The volume bar graph of the voice pages, one bar per sample.
 */
public class VoiceBarGraphView extends BarGraphView {

    public VoiceBarGraphView(Context context, String title) {
        super(context, title);
    }
}
