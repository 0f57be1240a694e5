/*
 * Shows a player settings panel with a playback speed radio group, commentary (audio track) and
 * subtitles rows and an annotations switch, and swaps to a sublist scene for picking an audio or
 * subtitle track, using androidx transition scenes. setModel must be called before the dialog is
 * created, because onCreate throws without a model and every scene's enter action reads it. Each
 * enter action rebinds its views and records currentScene. onSaveInstanceState stores currentScene
 * in a parcelable State, so a recreated dialog reopens on the same sublist. Every user change is
 * written straight to the model, and cancel steps back from a sublist to the main scene instead of
 * closing.
 */
package com.telrorix.player;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.transition.Fade;
import androidx.transition.Scene;
import androidx.transition.TransitionManager;

import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.video.R;

public class DicePlayerSettingsDialog extends AlertDialog {

    /**
     * Key under which the State parcelable is stored in the saved-instance Bundle.
     */
    private static final String STATE = "STATE";

    /**
     * MAIN is the list of settings; COMMENTARY and SUBTITLES share the sublist layout and differ
     * only in which tracks and title they show.
     */
    private enum SettingsScene {
        MAIN,
        COMMENTARY,
        SUBTITLES
    }

    private SwitchCompat annotationsSwitch;
    private View annotationsSetting;
    private View commentarySetting;
    private TextView commentaryValue;
    private View subtitlesSetting;
    private TextView subtitlesValue;
    private ImageButton closeButton;
    private RadioGroup playbackSpeed;
    private DcePlayerModel model;
    private Scene mainScene;
    /**
     * Written only by the scene enter actions, so it stays null until the first scene is entered;
     * cancel, onSaveInstanceState and applyTranslations all accept that null.
     */
    private SettingsScene currentScene;
    /**
     * Read only when the main scene is entered, so a change made while the main scene is showing
     * appears the next time it is entered.
     */
    private boolean areAnnotationsAvailable = false;

    public static class State implements Parcelable {

        /**
         * Null when the dialog was saved before any scene was entered.
         */
        public SettingsScene scene;

        public State(SettingsScene scene) {
            this.scene = scene;
        }

        /**
         * A null name, written for a null scene, restores a null scene; any other string must
         * match a constant name or valueOf throws.
         */
        public State(Parcel source) {
            String name = source.readString();
            scene = name == null ? null : SettingsScene.valueOf(name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the enum's name rather than its ordinal, and passes null through unchanged.
            dest.writeString(scene == null ? null : scene.name());
        }

        public static final Parcelable.Creator<State> CREATOR
                = new Parcelable.Creator<State>() {
            public State createFromParcel(Parcel in) {
                return new State(in);
            }

            public State[] newArray(int size) {
                return new State[size];
            }
        };
    }

    protected DicePlayerSettingsDialog(Context context) {
        super(context);
    }

    protected DicePlayerSettingsDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DicePlayerSettingsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Precondition: the enter actions below call the model unguarded, so it must be set
        // beforehand.
        if (model == null) throw new RuntimeException("Model cannot be null");

        State state = null;
        // On first creation there is no Bundle and state stays null, which makes createViews start
        // on the main scene.
        if (savedInstanceState != null) state = savedInstanceState.getParcelable(STATE);

        int orientation = getContext().getResources().getConfiguration().orientation;
        // Any orientation other than portrait, including an undefined one, gets the landscape
        // placement.
        createViews(orientation == Configuration.ORIENTATION_PORTRAIT, state);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle savedInstanceState = super.onSaveInstanceState();
        // currentScene may still be null here; State round-trips that null.
        savedInstanceState.putParcelable(STATE, new State(currentScene));
        return savedInstanceState;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void cancel() {
        // Closes only from the main scene or before any scene exists. From a sublist it fades back
        // to the main scene, whose enter action resets currentScene to MAIN, so a second cancel
        // closes the dialog.
        if (mainScene == null || currentScene == null || currentScene == SettingsScene.MAIN) {
            super.cancel();
        } else {
            TransitionManager.go(mainScene, new Fade());
        }
    }

    private void createViews(boolean isPortraitMode, State state) {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        final ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.dce_player_settings, null);
        setContentView(rootView);

        if (isPortraitMode) {
            getWindow().setGravity(Gravity.BOTTOM);
            // Portrait gives a full-width panel at the bottom whose height equals the screen
            // width; for example, a 1080x1920 display gives a 1080-pixel-tall panel.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, displayMetrics.widthPixels);
            rootView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            getWindow().setGravity(Gravity.RIGHT | Gravity.TOP);
            // Landscape pins the panel to the top-right corner at half the display width and full
            // height; for example, a 2400-pixel-wide display gives a 1200-pixel-wide panel.
            getWindow().setLayout(displayMetrics.widthPixels / 2, ViewGroup.LayoutParams.MATCH_PARENT);
            rootView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // Entering a layout scene replaces rootView's children with a fresh inflation of the
        // layout, so the enter action must look up and wire every view again on each entry,
        // including each return from a sublist.
        mainScene = Scene.getSceneForLayout(rootView, R.layout.dce_player_settings_main, getContext());
        mainScene.setEnterAction(new Runnable() {
            @Override
            public void run() {
                currentScene = SettingsScene.MAIN;
                closeButton = rootView.findViewById(R.id.dce_settings_close);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

                View playbackSpeedContainer = rootView.findViewById(R.id.dce_settings_playback_speed_container);
                playbackSpeed = rootView.findViewById(R.id.dce_settings_playback_speed);
                // Each optional row is hidden entirely when the model has nothing to offer for it.
                playbackSpeedContainer.setVisibility(model.variativePlaybackSpeed() ? View.VISIBLE : View.GONE);

                View commentaryContainer = rootView.findViewById(R.id.dce_settings_commentary_container);
                commentarySetting = rootView.findViewById(R.id.dce_settings_commentary);
                commentaryValue = rootView.findViewById(R.id.dce_settings_commentary_value);
                commentaryContainer.setVisibility(model.areAudioTracksAvailable() ? View.VISIBLE : View.GONE);

                View subtitlesContainer = rootView.findViewById(R.id.dce_settings_subtitles_container);
                subtitlesSetting = rootView.findViewById(R.id.dce_settings_subtitles);
                subtitlesValue = rootView.findViewById(R.id.dce_settings_subtitles_value);
                subtitlesContainer.setVisibility(model.areSubtitlesAvailable() ? View.VISIBLE : View.GONE);

                annotationsSetting = rootView.findViewById(R.id.dce_settings_annotations);
                annotationsSwitch = rootView.findViewById(R.id.dce_settings_annotations_switch);
                annotationsSetting.setVisibility(areAnnotationsAvailable ? View.VISIBLE : View.GONE);

                // The model's speed value is used as a child index of the radio group, so it must
                // lie between 0 and the number of speed buttons minus one. It is applied before
                // the listener is attached so that this initial check does not write back to the
                // model.
                playbackSpeed.check(playbackSpeed.getChildAt(model.getPlaybackSpeed()).getId());
                // Set before the switch listener is attached for the same reason: restoring the
                // state must not call enableAnnotations.
                annotationsSwitch.setChecked(model.areAnnotationsEnabled());

                playbackSpeed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // Turns the checked view id back into its child position, mirroring the
                        // index-based read above, so the model stores an index rather than a view
                        // id.
                        View radioButton = playbackSpeed.findViewById(i);
                        int index = playbackSpeed.indexOfChild(radioButton);

                        model.setPlaybackSpeed(index);
                    }
                });

                // The row is clickable only when there is a real choice, meaning more than one
                // audio track.
                commentarySetting.setEnabled(model.areAudioTracksAvailable() && model.getAudioTracks().size() > 1);
                commentarySetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        moveToScene(rootView, mainScene, SettingsScene.COMMENTARY);
                    }
                });

                // The arrow is removed only for exactly one track; with zero or two or more tracks
                // the arrow is shown.
                if (model.getAudioTracks().size() == 1) {
                    commentaryValue.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                } else {
                    commentaryValue.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
                }

                commentaryValue.setText(model.getSelectedAudioTrack().getDisplayName());

                subtitlesSetting.setEnabled(model.areSubtitlesAvailable());
                subtitlesSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        moveToScene(rootView, mainScene, SettingsScene.SUBTITLES);
                    }
                });
                subtitlesValue.setText(model.getSelectedSubtitlesTrack().getDisplayName());

                // Clicking anywhere on the row toggles the switch, and the switch listener below
                // forwards the new value to the model.
                annotationsSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        annotationsSwitch.toggle();
                    }
                });

                annotationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        model.enableAnnotations(isChecked);
                    }
                });

                // Runs last because it looks up the views the new inflation just created.
                applyMainSceneTranslations();
            }
        });

        // When the saved scene is a sublist, the dialog goes straight to it without entering the
        // main scene first; the main scene's views are bound on the first return to it. A saved
        // MAIN scene takes the default branch.
        if (state != null && state.scene != null) {
            switch (state.scene) {
                case SUBTITLES:
                    moveToScene(rootView, mainScene, SettingsScene.SUBTITLES);
                    break;
                case COMMENTARY:
                    moveToScene(rootView, mainScene, SettingsScene.COMMENTARY);
                    break;
                default:
                    // No transition is passed, so the first display appears without a fade.
                    TransitionManager.go(mainScene);
                    break;
            }
        } else {
            TransitionManager.go(mainScene);
        }
    }

    /**
     * Looks up the labels through the dialog, so it only works while the main layout is inflated.
     * The section labels are upper-cased in the default locale, while the title keeps the case it
     * is returned in.
     */
    private void applyMainSceneTranslations() {
        TextView title = findViewById(R.id.dce_settings_dialog_title);
        title.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_title));

        TextView playbackSpeedLabel = findViewById(R.id.dce_settings_playback_speed_label);
        playbackSpeedLabel.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_playback_speed_title).toUpperCase());

        TextView annotationsLabel = findViewById(R.id.dce_settings_annotations_label);
        annotationsLabel.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_annotations_title).toUpperCase());

        TextView commentaryLabel = findViewById(R.id.dce_settings_commentary_label);
        commentaryLabel.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_commentary_title).toUpperCase());

        TextView subtitlesLabel = findViewById(R.id.dce_settings_subtitles_label);
        subtitlesLabel.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_subtitles_title).toUpperCase());
    }

    /**
     * Builds the sublist scene for the given scene type and fades to it. Its enter action wires
     * the back button, the title and a single-choice list of the matching tracks, and pushes each
     * selection to the model.
     */
    private void moveToScene(final ViewGroup rootView, final Scene mainScene, final SettingsScene scene) {
        final Scene sublistScene = Scene.getSceneForLayout(rootView, R.layout.dce_player_settings_sublist, getContext());
        sublistScene.setEnterAction(new Runnable() {
            @Override
            public void run() {
                currentScene = scene;

                ImageButton backButton = sublistScene.getSceneRoot().findViewById(R.id.dce_settings_back);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Returning re-runs the main scene's enter action, which rebinds all rows
                        // with the model's current values, including the track just picked.
                        TransitionManager.go(mainScene, new Fade());
                    }
                });

                applySublistTranslations(scene);

                final ListView list = sublistScene.getSceneRoot().findViewById(R.id.dce_settings_sublist);
                // Single choice ensures that at most one row is checked, and the click handler
                // relies on that when it copies the checks into the tracks.
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                // COMMENTARY lists the model's audio tracks; every other scene value lists its
                // subtitles.
                final TracksAdapter adapter = new TracksAdapter(getContext(), scene == SettingsScene.COMMENTARY ? model.getAudioTracks() : model.getSubtitles());
                list.setAdapter(adapter);

                // Must follow setAdapter; it checks the first selected track and adds the footer
                // row.
                adapter.initSelections(list);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Log.d("TEST", "onItemClick() " + list.getCheckedItemPositions());
                        // Copies the list's checked state onto every track, so the clicked track
                        // becomes selected and all others are cleared. The whole list is then
                        // handed to the model. The footer sits past the last track index and is
                        // never visited.
                        for (int ii = 0; ii < adapter.getTracks().size(); ii++) {
                            adapter.getTracks().get(ii).setSelected(list.isItemChecked(ii));
                        }

                        if (scene == SettingsScene.COMMENTARY) {
                            model.setAudioTracks(adapter.getTracks());
                        } else {
                            model.setSubtitles(adapter.getTracks());
                        }
                    }
                });
            }
        });

        TransitionManager.go(sublistScene, new Fade());
    }

    /**
     * Looks up the title through the dialog, so it only works while the sublist layout is
     * inflated. Unlike the main scene's labels, the title is not upper-cased.
     */
    private void applySublistTranslations(SettingsScene scene) {
        TextView title = findViewById(R.id.dce_settings_sublist_title);

        title.setText(scene == SettingsScene.COMMENTARY
                ? DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_commentary_title)
                : DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_settings_subtitles_title));
    }

    /**
     * Re-applies the localized text of whichever scene is showing. It does nothing before the
     * first scene has been entered.
     */
    public void applyTranslations() {
        if (currentScene == null) return;

        switch (currentScene) {
            case MAIN:
                applyMainSceneTranslations();
                break;
            case SUBTITLES:
            case COMMENTARY:
                applySublistTranslations(currentScene);
                break;
            default:
                break;
        }
    }

    /**
     * Must be called before the dialog is created; onCreate throws when the model is still null.
     */
    public void setModel(DcePlayerModel model) {
        this.model = model;
    }

    public void setAnnotationsAvailable(boolean annotationsAvailable) {
        areAnnotationsAvailable = annotationsAvailable;
    }
}
