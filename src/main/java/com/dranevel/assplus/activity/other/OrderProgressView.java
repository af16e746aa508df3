/*
 * Draws a five-dot progress track with a label under each dot and a bold text line above it. Dots
 * before the current step are filled, the current one is ringed and later ones are grey. readState
 * copies the step and type from the preferences into fields and refreshes the content description.
 * Attaching re-reads and starts listening, detaching stops, and each relevant change re-reads and
 * redraws. onMeasure and onDraw stack the same rows (type line, gap, dot diameter, gap, label
 * line), so a change to one must be matched in the other.
 */
package com.dranevel.assplus.activity.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dranevel.assplus.R;

/**
 * Status card content of SosFragment: shows where the current SOS demande stands, as five steps
 * with the current one highlighted, and its type. The step and the type are read from the
 * "order_state" preferences SosFragment keeps (current_step 1 to 5, current_type); the view
 * follows their changes while it is attached. A step outside 1..5 means no demande is tracked.
 *
 * Steps: 1 the demande is being sent (createEvent), 2 recorded by the server (work order status 0),
 * 3 to 5 the work order's statuses 1 to 3.
 */
public class OrderProgressView extends View implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String PREFS_NAME = "order_state";
    private static final String KEY_STEP = "current_step";
    private static final String KEY_TYPE = "current_type";
    private static final int STEP_COUNT = 5;

    private final SharedPreferences prefs;
    /**
     * Filled once in the constructor in step order, so index i holds the label for step i + 1.
     */
    private final String[] labels = new String[STEP_COUNT];
    private int currentStep;
    private String currentType = "";

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint todoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint typePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixel sizes fixed at construction from the display metrics; labelSize is the unshrunk label
     * size that onMeasure and onDraw reset to before each use.
     */
    private final float dotRadius, labelSize, gap;

    public OrderProgressView(Context context) {
        this(context, null);
    }

    public OrderProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        labels[0] = context.getString(R.string.sos_step_1);
        labels[1] = context.getString(R.string.sos_step_2);
        labels[2] = context.getString(R.string.sos_step_3);
        labels[3] = context.getString(R.string.sos_step_4);
        labels[4] = context.getString(R.string.sos_step_5);

        dotRadius = dp(7);
        gap = dp(6);
        labelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics());
        int primary = ContextCompat.getColor(context, R.color.colorPrimary);

        linePaint.setColor(Color.parseColor("#BDBDBD"));
        linePaint.setStrokeWidth(dp(2));
        donePaint.setColor(primary);
        todoPaint.setColor(Color.parseColor("#BDBDBD"));
        ringPaint.setColor(primary);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(2));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(labelSize);
        typePaint.setColor(Color.parseColor("#212121"));
        typePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        typePaint.setTypeface(Typeface.DEFAULT_BOLD);

        // Read once here so the content description is set before the view is attached.
        readState();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Reads the step and the type from the "order_state" preferences. */
    private void readState() {
        // Defaults to 0 when nothing is stored, which lies outside 1..5 and so shows as no
        // demande.
        currentStep = prefs.getInt(KEY_STEP, 0);
        currentType = prefs.getString(KEY_TYPE, "");
        // Keeps the field non-null so the later isEmpty calls cannot throw.
        if (currentType == null) {
            currentType = "";
        }
        setContentDescription(getStatusText());
    }

    /** The label of the current step, or "" when no demande is tracked. */
    private String getStepLabel() {
        // For example, step 3 gives labels[2].
        return (currentStep >= 1 && currentStep <= STEP_COUNT) ? labels[currentStep - 1] : "";
    }

    /** The status in words, used as the view's content description. */
    private String getStatusText() {
        if (currentStep < 1 || currentStep > STEP_COUNT) {
            return getContext().getString(R.string.sos_order_none);
        }
        // For example, step 3 formats with (3, 5, labels[2]); the type is appended after " - "
        // only when it is non-empty.
        String text = getContext().getString(R.string.sos_order_step, currentStep, STEP_COUNT, getStepLabel());
        if (!currentType.isEmpty()) {
            text = text + " - " + getContext().getString(R.string.sos_order_type, currentType);
        }
        return text;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Re-reads because changes written while the view was detached were not heard.
        readState();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the preferences from calling back into a view that is no longer shown.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key means the preferences were cleared.
        if (key == null || KEY_STEP.equals(key) || KEY_TYPE.equals(key)) {
            // Changes to any other key in the same preferences file are ignored.
            readState();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Resets the size because onDraw may have left it shrunk for the last label, which would
        // make the measured label row too short.
        labelPaint.setTextSize(labelSize);
        // With no padding, the height is the type font spacing, plus 12dp of gaps, plus the 14dp
        // dot diameter, plus the label font spacing.
        float height = getPaddingTop() + typePaint.getFontSpacing() + gap
                + dotRadius * 2 + gap + labelPaint.getFontSpacing() + getPaddingBottom();
        // The width is whatever the parent offers; resolveSize lets an EXACTLY or AT_MOST height
        // spec override or cap the computed height.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize((int) Math.ceil(height), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Each step owns an equal column, so a 500 px content width gives 100 px columns with dot
        // centres at 50, 150, …, 450 px from the left edge.
        float column = width / STEP_COUNT;

        // Type of the demande on the first line
        float y = getPaddingTop() - typePaint.ascent();
        // Unlike getStatusText, this line checks only the type, so a tracked step with an empty
        // type still reads as no demande here.
        String typeText = currentType.isEmpty() ? getContext().getString(R.string.sos_order_none)
                : getContext().getString(R.string.sos_order_type, currentType);
        canvas.drawText(typeText, left, y, typePaint);

        // Line and dots
        float dotY = getPaddingTop() + typePaint.getFontSpacing() + gap + dotRadius;
        // Runs from the first dot centre to the last and is drawn first, so the dots cover it.
        canvas.drawLine(left + column / 2, dotY, left + width - column / 2, dotY, linePaint);
        // Subtracting the negative ascent places the baseline so the top of the label starts one
        // gap below the bottom of the dot.
        float labelY = dotY + dotRadius + gap - labelPaint.ascent();
        for (int i = 0; i < STEP_COUNT; i++) {
            int step = i + 1;
            float x = left + column * i + column / 2;
            boolean current = step == currentStep;
            // With currentStep 0, no dot is done or current; with a value above 5, every dot is
            // drawn done and none is current.
            boolean done = step < currentStep;
            if (current) {
                canvas.drawCircle(x, dotY, dotRadius * 0.7f, donePaint);
                // The radius sits 1dp inside dotRadius, so the outer half of the 2dp stroke ends
                // exactly at dotRadius, within the measured height.
                canvas.drawCircle(x, dotY, dotRadius - dp(1), ringPaint);
            } else {
                canvas.drawCircle(x, dotY, dotRadius * 0.7f, done ? donePaint : todoPaint);
            }

            labelPaint.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            labelPaint.setColor(Color.parseColor(current ? "#212121" : "#616161"));
            // Shrink a label that does not fit its column
            labelPaint.setTextSize(labelSize);
            float textWidth = labelPaint.measureText(labels[i]);
            if (textWidth > column - dp(2)) {
                // Scales the text to fit the column less a small margin. For example, at density 1
                // a 100 px label in an 80 px column is scaled by 78/100.
                labelPaint.setTextSize(labelSize * (column - dp(2)) / textWidth);
            }
            canvas.drawText(labels[i], x, labelY, labelPaint);
        }
    }
}
