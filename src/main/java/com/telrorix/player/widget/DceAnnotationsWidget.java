/*
 * Combines a DceAnnotationsSeekbar of annotation points with a preview of thumbnail, title and
 * time shown above the chosen point. When a point is picked, the preview is filled in. A posted
 * step then centres it over that point, clamped inside this widget, and calls onAnnotationShown.
 * Tapping the preview hides it and reports the annotation's position through onAnnotationSelected.
 * Tapping the container while something is selected cancels the selection and calls
 * onAnnotationHidden. The field position is the shared selection state. onLayout places the
 * preview again after every layout while that state is valid.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrorix.player.common.Utils;
import com.telrorix.player.entity.Annotation;
import com.telrorix.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * Used for annotations presentation
 */
public class DceAnnotationsWidget extends LinearLayout {

    /**
     * Receives the chosen annotation's time position (not its index) and notices when the preview
     * appears or is dismissed.
     */
    public interface Listener {
        void onAnnotationSelected(long position);
        void onAnnotationShown();
        void onAnnotationHidden();
    }

    private TextView annotationTime;
    private TextView annotationTitle;

    private SimpleDraweeView image;
    private View container;
    private View imageContainer;
    private DceAnnotationsSeekbar dceAnnotationsBar;

    private List<Annotation> annotations;

    /**
     * Index into annotations of the selected point, or -1 for none. Change it only through
     * setPosition so that the container's clickability follows it.
     */
    private int position = -1;
    private OnClickListener containerListener;
    private Listener listener;

    public DceAnnotationsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.dce_player_annotations_bar, this);

        container = findViewById(R.id.dce_annotations_container);
        imageContainer = findViewById(R.id.dce_annotation_image_container);
        annotationTime = findViewById(R.id.dce_annotation_time);
        annotationTitle = findViewById(R.id.dce_annotation_title);
        image = findViewById(R.id.dce_annotation_image);
        dceAnnotationsBar = findViewById(R.id.dce_annotations_bar);

        // INVISIBLE rather than GONE keeps these views measured, so their widths are known when
        // the preview is positioned.
        imageContainer.setVisibility(View.INVISIBLE);
        annotationTime.setVisibility(View.INVISIBLE);

        containerListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSelection();

                if (listener != null) {
                    listener.onAnnotationHidden();
                }
            }
        };

        container.setOnClickListener(containerListener);
        // Starts with nothing selected, which also leaves the container unclickable.
        setPosition(-1);

        imageContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Copied before setPosition(-1) resets the field, so the lookup below still uses
                // the tapped annotation.
                final int pos = position;

                imageContainer.setVisibility(View.INVISIBLE);
                annotationTime.setVisibility(View.INVISIBLE);

                setPosition(-1);

                dceAnnotationsBar.clearSelection();

                if (listener != null) {
                    listener.onAnnotationSelected(annotations.get(pos).getPosition());
                }
            }
        });

        dceAnnotationsBar.setAnnotationsListener(new DceAnnotationsSeekbar.AnnotationsListener() {
            @Override
            public void onAnnotationSelected(final int position, final View view) {
                setPosition(position);
                // DateUtils.formatElapsedTime takes seconds, so annotation positions are shown as
                // elapsed seconds.
                annotationTime.setText(DateUtils.formatElapsedTime(annotations.get(position).getPosition()));
                annotationTitle.setText(annotations.get(position).getName());

                image.setImageURI(createAnnotationImageUrl(annotations.get(position).getThumbnailUrl()));

                // Posted so that the preview has been measured with its new text and image before
                // it is positioned.
                post(new Runnable() {
                    @Override
                    public void run() {
                        layoutAnnotationViews(view);

                        if (listener != null) {
                            listener.onAnnotationShown();
                        }
                    }
                });
            }
        });

    }

    /**
     * Sets a current position for an annotation and adjusts the clickable state of the container.
     *
     * @param position The set position.
     */
    private void setPosition(int position) {
        this.position = position;
        // The container reacts to taps only while an annotation is selected.
        container.setClickable(position >= 0);
    }

    private String createAnnotationImageUrl(String coverUrl) {
        // Requests an image half the larger screen dimension, e.g. 1920 × 1080 gives 960.
        int size = Math.max(Utils.getScreenHeight(), Utils.getScreenWidth()) / 2;
        return Utils.modifyImageUrl(coverUrl, size);
    }

    /**
     * Positions the annotation views based on the selected annotation coordinates. Ensures they will not overflow the widget bounds.
     *
     * @param view The selected annotation.
     */
    private void layoutAnnotationViews(View view) {
        int coords = getCoordinates(view);
        // Centres the preview on the point, then clamps it to the widget's edges. For example,
        // with widget width 1000 and image width 300, a centre of 100 gives -50, which becomes 0.
        // A centre of 900 gives 750, whose right edge 1050 overflows, so it becomes 700.
        int imageLeft = coords - imageContainer.getMeasuredWidth() / 2;

        if (imageLeft < 0) {
            imageLeft = 0;
        } else if (imageLeft + imageContainer.getMeasuredWidth() > getMeasuredWidth()) {
            imageLeft = getMeasuredWidth() - imageContainer.getMeasuredWidth();
        }

        imageContainer.setX(imageLeft);

        int timeLeft = coords - annotationTime.getMeasuredWidth() / 2;

        if (timeLeft < 0) {
            timeLeft = 0;
        } else if (timeLeft + annotationTime.getMeasuredWidth() > getMeasuredWidth()) {
            timeLeft = getMeasuredWidth() - annotationTime.getMeasuredWidth();
        }

        annotationTime.setX(timeLeft);

        annotationTime.setVisibility(View.VISIBLE);
        imageContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int selectedPosition = position;

        // The bounds check skips a selection index that no longer matches the rebuilt point views.
        if (selectedPosition >= 0 && selectedPosition < dceAnnotationsBar.getChildCount()) {
            layoutAnnotationViews(dceAnnotationsBar.getChildAt(position));
        }
    }

    public DceAnnotationsWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DceAnnotationsWidget(Context context) {
        super(context);
    }

    public void setAnnotationsListener(Listener listener) {
        this.listener = listener;
    }

    public void setAnnotations(List<Annotation> annotations, long length) {
        this.annotations = annotations;

        // Clears the selection and hides the preview before the bar rebuilds its points.
        setPosition(-1);

        annotationTime.setVisibility(View.INVISIBLE);
        imageContainer.setVisibility(View.INVISIBLE);

        dceAnnotationsBar.setAnnotationPoints(annotations, length);
    }

    /**
     * Unlike the container tap, this does not notify the listener.
     */
    public void cancelSelection() {
        imageContainer.setVisibility(View.INVISIBLE);
        annotationTime.setVisibility(View.INVISIBLE);

        setPosition(-1);

        dceAnnotationsBar.clearSelection();
    }

    /**
     * Returns the horizontal center of the view in this layout's coordinates.
     *
     * @param view The view which coordinate will be returned.
     * @return The view's horizontal center.
     */
    private int getCoordinates(View view) {
        Rect rect = new Rect();

        view.getDrawingRect(rect);
        // Maps the child's rect into this layout's coordinates, so its centre can be compared with
        // this widget's width when clamping.
        offsetDescendantRectToMyCoords(view, rect);

        int relativeLeft = rect.centerX();

        Log.d("TEST", "getCoordinates() relativeLeft=" + relativeLeft);
        return relativeLeft;
    }

    /**
     * Returns current selected annotation position.
     *
     * @return The current value.
     */
    public int getSelectedAnnotation() {
        // Returns the index of the selected annotation, or -1 if none is selected.
        return position;
    }

    /**
     * Returns true if there are annotations to show.
     *
     * @return True in case there are annotations available.
     */
    public boolean hasAnnotations() {
        return annotations != null && !annotations.isEmpty();
    }
}
