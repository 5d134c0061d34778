/*
 * A checkbox preference whose title can wrap onto several lines, because each bind turns off
 * single-line mode on the title view. The constructors only pass their arguments to
 * CheckBoxPreference.
 */
package com.ixlerel.dev863890.app957254;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looks up the standard title view in the bound layout; the null check leaves layouts that
        // have no such view unchanged.
        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        if (tv != null) {
            tv.setSingleLine(false);
        }
    }
}
