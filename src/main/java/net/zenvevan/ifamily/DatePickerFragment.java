package net.zenvevan.ifamily;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date dialog seeded from a caller-supplied Calendar that writes the chosen date as yyyy-MM-dd
 * into a TextView.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private Calendar calendar;
    private TextView dateTextView;

    /**
     * Must be set before the dialog is shown, since onCreateDialog reads it without a null check.
     */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public void setDateTextView(TextView textView) {
        this.dateTextView = textView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the given calendar's date as the default date in the picker
        final int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which DatePickerDialog also expects, so it is passed on
        // unchanged.
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Show the chosen date in the text view
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // A fresh Calendar is used, so the one given through setCalendar is not updated by the
        // pick.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        // With no text view set, the chosen date is dropped.
        if (dateTextView != null) {
            dateTextView.setText(df.format(calendar.getTime()));
        }
    }
}
