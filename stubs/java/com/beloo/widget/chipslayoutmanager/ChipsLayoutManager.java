package com.beloo.widget.chipslayoutmanager;

import android.content.Context;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

/**
 * Replacement for the chips layout manager library (not served here): hands on to flexbox's
 * FlexboxLayoutManager, so the chips flow in lines that wrap.
 */
public class ChipsLayoutManager extends FlexboxLayoutManager {

    public static final int HORIZONTAL = 1;

    private ChipsLayoutManager(Context context) {
        super(context, FlexDirection.ROW, FlexWrap.WRAP);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final ChipsLayoutManager layoutManager;

        Builder(Context context) {
            layoutManager = new ChipsLayoutManager(context);
        }

        public Builder setOrientation(int orientation) {
            layoutManager.setFlexDirection(orientation == HORIZONTAL ? FlexDirection.ROW : FlexDirection.COLUMN);
            return this;
        }

        public ChipsLayoutManager build() {
            return layoutManager;
        }
    }
}
