/*
 * Lets the user view and change the stored last-opened time in the "forcedShowData" preferences
 * with a date picker. The caption shows the forceAfterDaysSinceOpen setting from the shell data,
 * or 14 when it is absent. The picker starts at the stored time, or now if none is stored. Date
 * changes update the shared Calendar, Set writes its milliseconds back, and Cancel dismisses
 * without writing.
 */
package com.talnora.android.followme;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.talnora.android.followme.test_show.R;

import java.util.Calendar;

import org.json.JSONObject;

public class LastOpenOverrideDialog extends DialogFragment {

    /**
     * Shared by the picker listener and Set; only year, month and day are replaced, so the time of
     * day comes from the stored value or from now.
     */
    Calendar c;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.getDialog().setCancelable(true);
        View view = inflater.inflate(R.layout.datepicker_dialog, container, false);

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText("Date Last Opened");

        // The default of 14 holds when shell data, its "settings" object or the key is missing;
        // optInt also returns 14 when the value cannot be read as a number.
        int daysSinceOpen = 14;
        JSONObject shellData = ShellUtils.getShellData(getActivity());
        if (shellData != null) {
            JSONObject settingsJson = shellData.optJSONObject("settings");
            if (settingsJson != null) {
                daysSinceOpen = settingsJson.optInt("forceAfterDaysSinceOpen", 14);
            }
        }

        TextView caption = (TextView)view.findViewById(R.id.caption);
        caption.setText("Force show after " + daysSinceOpen + " days");

        DatePicker dp = (DatePicker)view.findViewById(R.id.date_picker);

        SharedPreferences fsdData = ShellUtils.getShellSharedPreferences(this.getActivity(), "forcedShowData", Context.MODE_PRIVATE);

        // Starts at the current time; the stored value replaces it only when the key exists.
        c = Calendar.getInstance();
        if (fsdData.contains("lastOpenedTime")) {
            c.setTimeInMillis(fsdData.getLong("lastOpenedTime", c.getTimeInMillis()));
        }

        // DatePicker months are zero-based like Calendar.MONTH, so values pass through unchanged;
        // March 5 arrives as month 2.
        dp.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // This three-argument set leaves hour, minute and second untouched.
                c.set(year, monthOfYear, dayOfMonth);
            }
        });

        Button cancelButton = (Button)view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        Button okButton = (Button)view.findViewById(R.id.set);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The preferences are fetched again when Set is clicked rather than reused from
                // onCreateView.
                SharedPreferences fsdData = ShellUtils.getShellSharedPreferences(LastOpenOverrideDialog.this.getActivity(), "forcedShowData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = fsdData.edit();
                // apply writes in the background, so dismissal does not wait for the write.
                editor.putLong("lastOpenedTime", c.getTimeInMillis()).apply();

                getDialog().dismiss();
            }
        });

        return view;
    }
}
