package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.telrorix.player.theme.DiceTheme;
import com.telrorix.video.R;
import com.telrorix.video.RNDicePlayerView;
import com.google.android.exoplayer2.ui.DefaultTimeBar;

/**
 * Time bar whose accessibility description is fixed.
 */
public class DceTimeBar extends DefaultTimeBar {

    public DceTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // Any caller-supplied description is ignored in favor of the seekBar string.
        super.setContentDescription(getResources().getString(R.string.seekBar));
    }

    /**
     * Function for extracting TimeBar from native DicePlayer and setting its color to current theme.
     * @param view RNDicePlayerView which controls and time bar we are looking for.
     */
    public static void setTheme(RNDicePlayerView view) {
        DiceTheme diceTheme = DiceTheme.getInstance();
        DceTimeBar progressBar = view.findViewById(R.id.dce_progress);
        progressBar.setPlayedColor(diceTheme.colors.getAccentColor());
    }
}
