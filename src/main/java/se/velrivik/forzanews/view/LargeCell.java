/*
 * A list cell that inflates its own layout into itself and then fills the main text and icon from
 * XML attributes when it is created from XML. Every setter looks up its child view by id on each
 * call rather than keeping references. The right text and the switch only appear once a setter
 * makes them visible.
 */
package se.velrivik.forzanews.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import se.velrivik.forzanews.R;

/**
 * The large cell is a custom view for a list cell with a main text, an optional icon,
 * an optional right text and an optional switch.
 * <p>
 * The text and the icon can be set from XML attributes.
 */
public class LargeCell extends FrameLayout {

    public LargeCell(Context context) {
        super(context);
        init(null);
    }

    public LargeCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public LargeCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LargeCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * All constructors end here; the layout must be inflated before the attributes are applied,
     * since the setters find the inflated children by id.
     */
    private void init(AttributeSet set) {
        inflate(getContext(), R.layout.view_cell_large, this);

        // Cells created in code have no attribute set, so text and icon stay as the layout defines
        // them.
        if (set != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(set, R.styleable.LargeCell);

            setText(typedArray.getString(R.styleable.LargeCell_text));
            setIcon(typedArray.getDrawable(R.styleable.LargeCell_icon));

            // The TypedArray must be recycled once its values are read.
            typedArray.recycle();
        }
    }

    public void setIcon(int res) {
        ((ImageView) findViewById(R.id.icon)).setImageResource(res);
    }

    public void setIcon(Drawable icon) {
        ((ImageView) findViewById(R.id.icon)).setImageDrawable(icon);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // Forwards the listener to the first child, the inflated layout root, so taps on the
        // cell's content reach it.
        getChildAt(0).setOnClickListener(onClickListener);
    }

    public void setText(int res) {
        ((TextView) findViewById(R.id.main_text)).setText(res);
    }

    public void setText(String text) {
        ((TextView) findViewById(R.id.main_text)).setText(text);
    }

    /**
     * Showing the right text is part of setting it, so callers need no separate visibility call.
     */
    public void setRightText(String text) {
        TextView rightTextView = (TextView) findViewById(R.id.right_text);
        rightTextView.setVisibility(VISIBLE);
        rightTextView.setText(text);
    }

    public void setRightTextVisibility(int visibility) {
        findViewById(R.id.right_text).setVisibility(visibility);
    }

    public void setSwitchPosition(boolean checked) {
        // Passes a null listener, which leaves any listener already on the switch in place; that
        // listener still fires if the checked state changes.
        setSwitchState(checked, null);
    }

    public void toggleSwitch() {
        SwitchCompat switchView = (SwitchCompat) findViewById(R.id.switch_button);
        switchView.toggle();
        // Toggling also reveals the switch in case it was still hidden.
        switchView.setVisibility(VISIBLE);
    }

    public void setSwitchState(boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        SwitchCompat switchView = (SwitchCompat) findViewById(R.id.switch_button);
        switchView.setChecked(checked);
        switchView.setVisibility(VISIBLE);
        // A null listener keeps the previously set one rather than clearing it.
        if (listener != null) {
            switchView.setOnCheckedChangeListener(listener);
        }
    }
}
