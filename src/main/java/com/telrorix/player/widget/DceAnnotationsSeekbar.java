/*
 * Lays one small clickable circle view per annotation over a thin horizontal bar. Each circle is
 * placed with absolute positioning at x = floor(annotation position / length × width).
 * setAnnotationPoints rebuilds the children from the current measured width. onMeasure recomputes
 * their positions while the child count still matches the list, so the points follow size changes.
 * Clicking a point clears every selection, marks that point, records its index and reports it to
 * the listener. Only the two-argument constructor sets the scrubber sizes, bar height and paint
 * colours.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.telrorix.player.entity.Annotation;
import com.telrorix.video.R;

import java.util.List;

/**
 * Adds clickable points to the seekbar for selecting annotations.
 */
public class DceAnnotationsSeekbar extends AbsoluteLayout {

    /**
     * DEFAULT_BAR_HEIGHT_DP value is the default height of the bar where the annotation points will be located.
     */
    public static final int DEFAULT_BAR_HEIGHT_DP = 2;

    /**
     * Length of the video.
     */
    private long length;

    /**
     * A paint object for drawing the background.
     */
    private Paint backgroundPaint = new Paint();

    /**
     * A paint object for drawing the points.
     */
    private Paint selectedPaint = new Paint();
    /**
     * Paint for points that are not selected (light grey). selectedPaint is used for the selected
     * one.
     */
    private Paint defaultPaint = new Paint();

    /**
     * List of annotations - used for calculating point position.
     */
    private List<Annotation> annotations;

    /**
     * The selected position for a given annotation.
     */
    private int selected;

    /**
     * The enabled scrubber size.
     */
    private int scrubberEnabledSize;

    /**
     * The disabled scrubber size.
     */
    private int scrubberDisabledSize;

    /**
     * The dragged scrubber size.
     */
    private int scrubberDraggedSize;

    /**
     * Thickness in pixels of the background bar, converted from DEFAULT_BAR_HEIGHT_DP.
     */
    private int barHeight;

    private AnnotationsListener listener;

    public DceAnnotationsSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A ViewGroup skips onDraw by default. Without this call the background bar would never be
        // drawn.
        setWillNotDraw(false);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int defaultScrubberEnabledSizeDp = 12;
        int defaultScrubberDisabledSizeDp = 0;
        int defaultScrubberDraggedSizeDp = 16;
        int defaultScrubberEnabledSize = dpToPx(displayMetrics, defaultScrubberEnabledSizeDp);
        int defaultScrubberDisabledSize = dpToPx(displayMetrics, defaultScrubberDisabledSizeDp);
        int defaultScrubberDraggedSize = dpToPx(displayMetrics, defaultScrubberDraggedSizeDp);
        if (attrs != null) {
            Resources.Theme theme = context.getTheme();
            // Reads the same scrubber size attributes that the DefaultTimeBar styleable declares,
            // so a layout can size these points like a time bar's scrubber.
            TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.DefaultTimeBar, 0, 0);

            try {
                this.scrubberEnabledSize = a.getDimensionPixelSize(R.styleable.DefaultTimeBar_scrubber_enabled_size, defaultScrubberEnabledSize);
                this.scrubberDisabledSize = a.getDimensionPixelSize(R.styleable.DefaultTimeBar_scrubber_disabled_size, defaultScrubberDisabledSize);
                this.scrubberDraggedSize = a.getDimensionPixelSize(R.styleable.DefaultTimeBar_scrubber_dragged_size, defaultScrubberDraggedSize);
            } finally {
                a.recycle();
            }
        } else {
            this.scrubberEnabledSize = defaultScrubberEnabledSize;
            this.scrubberDisabledSize = defaultScrubberDisabledSize;
            this.scrubberDraggedSize = defaultScrubberDraggedSize;
        }

        // For example, at density 3.0 this gives 2 × 3 + 0.5 = 6.5, truncated to 6 px.
        barHeight = dpToPx(displayMetrics, DEFAULT_BAR_HEIGHT_DP);

        selectedPaint.setColor(Color.WHITE);
        defaultPaint.setColor(Color.LTGRAY);
        backgroundPaint.setColor(Color.LTGRAY);
    }

    public DceAnnotationsSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DceAnnotationsSeekbar(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();

        // Repositions only when the children were built from this same list. If the counts differ,
        // the points are left as they are.
        if (annotations != null && getChildCount() == annotations.size()) {
            for (int i = 0; i < annotations.size(); i++) {
                // For example, position 30 with length 120 and width 800 gives 0.25 × 800 = 200
                // px. With a length of 0 the double division gives Infinity, which casts to
                // Integer.MAX_VALUE, or gives NaN for position 0, which casts to 0.
                int position = (int) Math.floor(annotations.get(i).getPosition() / (double) length * width);
                // Each point is scrubberDraggedSize wide and 1.5 times that tall at y = 0. The
                // computed x is its left edge, not its centre. For example, 16 dp at density 2
                // gives a 32 × 48 px view.
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(scrubberDraggedSize, scrubberDraggedSize * 3 / 2, position, 0);
                getChildAt(i).setLayoutParams(params);
            }
        }
    }

    /**
     * Annotation positions and length must use the same unit for the ratio to place points across
     * the width.
     */
    public void setAnnotationPoints(List<Annotation> annotations, long length) {
        this.annotations = annotations;
        this.length = length;

        removeAllViews();

        clearSelection();

        if (annotations != null) {
            // Before the first measure pass the width is 0, so every point starts at x = 0 until
            // onMeasure moves it.
            int width = getMeasuredWidth();
            for (int i = 0; i < annotations.size(); i++) {
                int position = (int) Math.floor(annotations.get(i).getPosition() / (double) length * width);
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(scrubberDraggedSize, scrubberDraggedSize * 3 / 2, position, 0);
                addView(createChild(i), params);
            }
        }
    }

    /**
     * position here is the annotation's index in the list, not a time.
     */
    private View createChild(final int position) {
        final View view = new View(getContext());
        view.setFocusable(true);
        view.setClickable(true);

        ShapeDrawable shapeDrawable = new ShapeDrawable(new Shape() {
            @Override
            public void draw(Canvas canvas, Paint paint) {
                Rect rect = new Rect();
                view.getDrawingRect(rect);
                // Radius is half the enabled scrubber size, centred in the view. The colour
                // follows the view's selected state.
                canvas.drawCircle(rect.centerX(), rect.centerY(), scrubberEnabledSize / 2, view.isSelected() ? selectedPaint : defaultPaint);
            }
        });

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first keeps at most one point selected.
                clearSelection();
                selected = position;

                view.setSelected(true);

                if (listener != null) {
                    listener.onAnnotationSelected(position, view);
                }
            }
        });

        view.setBackground(shapeDrawable);


        // Adds an underscore and the two-digit index, e.g. index 3 gives the suffix "_03".
        String buttonText = getResources().getString(R.string.annotation_button) + String.format("_%02d", position);

        view.setContentDescription(buttonText);

        return view;
    }

    public void setAnnotationsListener(AnnotationsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        drawTimeBar(canvas);
        canvas.restore();
    }

    public void clearSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }

        // -1 means no point is selected.
        selected = -1;
    }

    private void drawTimeBar(Canvas canvas) {
        // Centres the bar vertically, e.g. height 48 and bar 6 gives top 21 and bottom 27. If the
        // view is no taller than the bar, it starts at 0.
        int barTop = getHeight() > barHeight ? (getHeight() - barHeight) / 2 : 0;
        int barBottom = barTop + barHeight;

        canvas.drawRect(0, (float) barTop, (float) (getWidth() - 1), (float) barBottom, backgroundPaint);
    }

    private static int dpToPx(DisplayMetrics displayMetrics, int dps) {
        // Rounds to the nearest pixel, e.g. 12 dp at density 2.625 gives 31.5 + 0.5 = 32.
        return (int) (dps * displayMetrics.density + 0.5F);
    }

    public interface AnnotationsListener {
        void onAnnotationSelected(int position, View view);
    }
}
