/*
 * Shows an "up next" panel over the player, with a countdown play button, a cancel button, the
 * next title and up to two clickable playlist cards, and reports user choices to an
 * UpNextListener. A DceDelayedPlayPresenter drives the countdown on the play widget; it is held
 * from setUpNext until clearUpNext, and its presence is what isActive reports and what pause and
 * resume forward to. Play clicks, countdown completion and cancel each clear the presenter before
 * notifying the listener. Fullscreen mode narrows the content between two guidelines and reveals
 * the card row, which is hidden otherwise.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;

import com.telrorix.player.entity.PlayListItem;
import com.telrorix.player.presenter.DceDelayedPlayPresenter;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.video.R;

import java.util.List;

import javax.annotation.Nullable;

public class DceUpNextOverlay extends LinearLayout {
  private UpNextListener listener;
  private Button upNextCancelButton;
  private TextView upNextHeadingView;

  private DceDelayPlayWidget playWidget;
  /**
   * Non-null only between setUpNext and clearUpNext; isActive, pause and resume all key off this
   * field.
   */
  private DceDelayedPlayPresenter presenter;
  private TextView upNextTitleView;

  private Guideline guideLineStart;
  private Guideline guideLineEnd;
  private View upNextCards;
  private DcePlayListWidget.ItemViewHolder upNextCard1;
  private DcePlayListWidget.ItemViewHolder upNextCard2;

  public DceUpNextOverlay(Context context) {
    super(context);
  }

  public DceUpNextOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Inflating with this as the root attaches the layout's children here, so the findViewById
    // calls below resolve against that layout.
    LayoutInflater.from(context).inflate(R.layout.dce_playback_controls_up_next, this);
    playWidget = (DceDelayPlayWidget) findViewById(R.id.dce_up_next_play_button);
    playWidget.setListener(new DceDelayPlayWidget.DelayListener() {
      @Override
      public void onPlayClicked() {
        // Clearing first means isActive already returns false when the listener runs.
        clearUpNext();
        if (listener != null) {
          listener.onStartPlayback();
        }
      }

      @Override
      public void onCountDownFinished() {
        clearUpNext();
        if (listener != null) {
          listener.onStartPlayback();
        }
      }
    });

    upNextCancelButton = (Button) findViewById(R.id.dce_up_next_cancel_button);
    upNextCancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        clearUpNext();
        if (listener != null) {
          listener.onCancel();
        }
      }
    });
    upNextHeadingView = findViewById(R.id.dce_up_next_heading);
    upNextTitleView = findViewById(R.id.dce_up_next_title);

    guideLineStart = findViewById(R.id.dce_up_next_start_gl);
    guideLineEnd = findViewById(R.id.dce_up_next_end_gl);
    upNextCards = findViewById(R.id.dce_up_next_cards);
    upNextCard1 = new DcePlayListWidget.ItemViewHolder(findViewById(R.id.dce_up_next_card_01));
    upNextCard2 = new DcePlayListWidget.ItemViewHolder(findViewById(R.id.dce_up_next_card_02));

    // Starts in the windowed layout: guidelines at the edges and the card row gone.
    setIsFullScreen(false);
    applyTranslations();
  }

  public DceUpNextOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }


  public interface UpNextListener {
    void onCancel();

    void onStartPlayback();

    /**
     * The index is 0 or 1, the position of the card in the list last passed to setUpNextCards.
     */
    void onCardPlayback(int cardIndex);
  }

  public UpNextListener getListener() {
    return listener;
  }

  public void setListener(UpNextListener listener) {
    this.listener = listener;
  }

  /**
   * Each call builds a new presenter, starts it with startDelay, then attaches playWidget as its
   * view.
   */
  public void setUpNext(String nextTitle, long startDelay) {

    presenter = new DceDelayedPlayPresenter();

    presenter.start(startDelay);
    upNextTitleView.setText(nextTitle);
    presenter.setView(playWidget);
  }

  /**
   * Calling this when nothing is pending just leaves presenter null.
   */
  public void clearUpNext() {
    if (presenter != null) {
      presenter.stop();
    }
    presenter = null;
  }

  public void pause() {
    if (presenter != null) {
      presenter.pause();
    }
  }

  public void resume() {
    if (presenter != null) {
      presenter.resume();
    }
  }

  public boolean isActive() {
    return presenter != null;
  }

  public void applyTranslations() {
    // Called once from the inflating constructor; calling it again re-reads both strings from
    // DiceLocalizedStrings.
    upNextHeadingView.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_up_next_title));
    upNextCancelButton.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_up_next_cancel));
  }

  public void setIsFullScreen(boolean isFullScreen) {
    if (isFullScreen) {
      // Guidelines at 0.3 and 0.7 leave the middle 40% of the parent for the content, versus the
      // full 0.0 to 1.0 span when windowed.
      guideLineStart.setGuidelinePercent(0.3f);
      guideLineEnd.setGuidelinePercent(0.7f);
      upNextCards.setVisibility(View.VISIBLE);
    } else {
      guideLineStart.setGuidelinePercent(0.0f);
      guideLineEnd.setGuidelinePercent(1.0f);
      upNextCards.setVisibility(View.GONE);
    }
  }

  /**
   * Example: a one-item list shows card 1 and leaves card 2 invisible; null or an empty list hides
   * card 1 and leaves card 2 invisible. Click listeners are reattached on every call and report
   * their fixed index.
   */
  public void setUpNextCards(@Nullable List<PlayListItem> upNextCards) {

    PlayListItem item1 = upNextCards != null && upNextCards.size() > 0 ? upNextCards.get(0) : null;
    PlayListItem item2 = upNextCards != null && upNextCards.size() > 1 ? upNextCards.get(1) : null;

    upNextCard1.itemView.setVisibility(item1 != null ? View.VISIBLE : View.GONE);
    upNextCard1.bind(item1);
    upNextCard1.itemView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onCardPlayback(0);
        }
      }
    });

    // INVISIBLE keeps the second card's space in the layout, whereas a missing first card is GONE
    // and takes none.
    upNextCard2.itemView.setVisibility(item2 != null ? View.VISIBLE : View.INVISIBLE);
    upNextCard2.bind(item2);
    upNextCard2.itemView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onCardPlayback(1);
        }
      }
    });
  }
}
