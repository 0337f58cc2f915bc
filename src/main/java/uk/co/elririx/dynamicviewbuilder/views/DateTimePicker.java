/*
 * Shows a date or a time as text in a form field, with a button that opens a matching picker
 * dialog hosted in a DialogFragment. The chosen value is kept as a Date and formatted with the
 * device's locale date or time format. It is passed with the field id to an optional listener. The
 * nested Builder defaults missing resource ids, the mode and even the container layout, then
 * builds the field. The fragment class carries the mode, the start value and both callbacks from
 * the field to the dialog it creates.
 */
package uk.co.elririx.dynamicviewbuilder.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import uk.co.weldarel.dynamicviewmanager.BuildConfig;
import uk.co.weldarel.dynamicviewmanager.R;
import uk.co.elririx.dynamicviewbuilder.interfaces.ActivityResultListener;
import uk.co.elririx.dynamicviewbuilder.interfaces.DateTimePickerValueSelectedListener;
import uk.co.elririx.dynamicviewbuilder.objects.DynamicView;

public class DateTimePicker extends DynamicView implements ActivityResultListener {
    private static final String TAG = DateTimePicker.class.getSimpleName();

    /**
     * Index 1 of the trace is the caller of this method; release builds use the plain class name
     * instead.
     */
    private String getLogTAG() {
        if (BuildConfig.DEBUG) {
            // Debug builds tag with the calling class, method and line
            StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
            return stackTrace[1].getClassName() + "." + stackTrace[1].getMethodName() + ":" + stackTrace[1].getLineNumber();
        }
        return TAG;
    }

    /**
     * Selects which dialog opens and which format displays the value; Date is the fallback for
     * both.
     */
    public enum DateTimePickerMode {
        Date,
        Time
    }

    private TextView dateTimeDisplayTextView;
    private ImageButton dateTimeTriggerButton;
    private DateTimePickerMode dateTimePickerMode;
    /**
     * The fragment shown last, kept so the next tap can dismiss it before a new one opens.
     */
    private DatePickerFragment datePickerFragment;
    private DateTimePickerValueSelectedListener dateTimePickerValueSelectedListener;
    /**
     * The picked or default value; null means nothing chosen and is shown as a dash.
     */
    private Date value;

    public DateTimePicker(
            Activity activity,
            FragmentManager fragmentManager,
            int id,
            View containerView,
            Integer verticalMarginPixels,
            int titleTextViewResourceId,
            int dateTimeDisplayTextViewResourceId,
            int dateTimeTriggerButtonResourceId,
            DateTimePickerMode dateTimePickerMode,
            String title,
            Date defaultValue,
            DateTimePickerValueSelectedListener dateTimePickerValueSelectedListener
    ){
        super(activity, id, containerView, Margin.Create(verticalMarginPixels), titleTextViewResourceId, title);
        Log.v(getLogTAG(), "Constructing input dynamic view");

        this.dateTimePickerMode = dateTimePickerMode;
        // Views come from containerView, and fragmentManager is captured for the button's click
        // handler, so none of them may be null; each missing one throws IllegalArgumentException.
        this.dateTimeDisplayTextView = containerView.findViewById(dateTimeDisplayTextViewResourceId);
        this.dateTimeTriggerButton = containerView.findViewById(dateTimeTriggerButtonResourceId);
        this.dateTimePickerValueSelectedListener = dateTimePickerValueSelectedListener;

        if(fragmentManager == null)
            throw new IllegalArgumentException("fragmentManager must not be null");
        if(dateTimeDisplayTextView == null)
            throw new IllegalArgumentException("dateTimeDisplayTextView must not be null");
        if(dateTimeTriggerButton == null)
            throw new IllegalArgumentException("dateTimeTriggerButton must not be null");

        dateTimeDisplayTextView.setClickable(true);
        dateTimeDisplayTextView.setFocusable(true);
        dateTimeDisplayTextView.setFocusableInTouchMode(true);

        // The default is displayed straight away through the same path as a pick, but without
        // calling the listener.
        setValue(defaultValue);

        dateTimeTriggerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDateTimePicker(fragmentManager);
            }
        });
    }

    /**
     * Storing and redrawing go together so the text matches the held value.
     */
    public void setValue(Date value){
        this.value = value;

        updateTextView();
    }

    public Date getValue(){
        return this.value;
    }

    /**
     * Time mode uses the activity's locale time format and every other mode uses the date format;
     * a null value shows "-" instead.
     */
    public void updateTextView(){
        String stringValue;
        if(this.value != null) {
            switch(this.dateTimePickerMode){
                case Time:
                    stringValue = DateFormat.getTimeFormat(activity).format(this.value);
                    break;
                case Date:
                default:
                    stringValue = DateFormat.getDateFormat(activity).format(this.value);
            }
        }
        else
            stringValue = "-";

        this.dateTimeDisplayTextView.setText(stringValue);
    }

    @Override
    public void onRemoved() {
        Log.v(getLogTAG(), "Removing");
        // Only the displayed text is cleared; the stored value stays, so getValue still returns it
        // until setValue is called.
        dateTimeDisplayTextView.setText("");
    }

    public void setError(String error){
        this.dateTimeDisplayTextView.setError(error);
    }

    public CharSequence getError(){
        return this.dateTimeDisplayTextView.getError();
    }

    @Override
    public void setVisibility(int visibility, boolean retainValue) {
        super.setVisibility(visibility, retainValue);

        // When the value is not retained, only the text is blanked and the stored value is kept,
        // as in onRemoved.
        if(!retainValue)
            dateTimeDisplayTextView.setText("");
    }

    public String toString(){
        // Reports the displayed text, not the stored Date, so after removal or hiding without
        // retention it shows an empty value.
        return String.format("%s. Value: %s",super.toString(), dateTimeDisplayTextView.getText().toString());
    }

    /**
     * Builds a fresh fragment on every tap, seeded with the current value so the dialog opens on
     * it.
     */
    private void startDateTimePicker(FragmentManager fragmentManager) {
        // Dismissing the previous fragment first keeps at most one picker from this field open.
        if(datePickerFragment != null)
            datePickerFragment.dismiss();

        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day){
                // Callbacks arriving while the activity is finishing are dropped, leaving the
                // value and listener untouched.
                if (activity.isFinishing()) return;
                // The dialog's month is zero-based like GregorianCalendar's, so it passes through
                // unchanged; the time part is midnight in the local zone.
                GregorianCalendar c = new GregorianCalendar(year, month, day);

                setValue(c.getTime());

                if (dateTimePickerValueSelectedListener != null)
                    dateTimePickerValueSelectedListener.onValueSelected(
                            id,
                            value
                    );

                Log.v(getLogTAG(),String.format("Date picked: %s ", value));
            }
        };

        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hour, int minute) {
                if (activity.isFinishing()) return;
                // The date part is fixed at year 1900, month index 1 and day 1 in the local zone.
                // Only hour and minute come from the dialog, and seconds are zero.
                GregorianCalendar c = new GregorianCalendar(1900, 1, 1, hour, minute);

                setValue(c.getTime());

                if (dateTimePickerValueSelectedListener != null)
                    dateTimePickerValueSelectedListener.onValueSelected(
                            id,
                            value
                    );

                Log.v(getLogTAG(),String.format("Time picked: %s ", value));
            }
        };

        datePickerFragment = DatePickerFragment.newInstance(
                dateTimePickerMode,
                value,
                onDateSetListener,
                onTimeSetListener
        );

        // The fragment is created before this check, but it is shown only while the activity is
        // not finishing.
        if (activity.isFinishing()) return;
        datePickerFragment.show(fragmentManager, "DateTimePicker");
    }

    @Override
    public boolean setErrorSupported() {
        return true;
    }

    /**
     * Ids left at 0 and a null mode are treated as unset and replaced in create(); a null
     * container makes create() inflate R.layout.datetime.
     */
    public static class Builder extends ViewBuilder<DateTimePicker> {
        protected FragmentManager fragmentManager;

        private int titleTextView;
        private int dateTimeDisplayTextView;
        private int dateTimeTriggerButton;
        private DateTimePickerMode dateTimePickerMode;
        private Date defaultValue;
        private String title;
        private DateTimePickerValueSelectedListener dateTimePickerValueSelectedListener;

        public Builder(Activity activity, FragmentManager fragmentManager, int id, View containerView){
            super(activity, id, containerView);
            this.fragmentManager = fragmentManager;
        }

        public Builder setVerticalMargin(Integer verticalMarginPixels){
            super._setVerticalMargin(verticalMarginPixels);
            return this;
        }

        public Builder setTitleTextView(int titleTextViewResourceId){
            this.titleTextView = titleTextViewResourceId;
            return this;
        }

        public Builder setDateTimeDisplayTextView(int dateTimeDisplayTextViewResourceId){
            this.dateTimeDisplayTextView = dateTimeDisplayTextViewResourceId;
            return this;
        }

        public Builder setDateTimePickerMode(DateTimePickerMode dateTimePickerMode){
            this.dateTimePickerMode = dateTimePickerMode;
            return this;
        }

        public Builder setDateTimeTriggerButton(int dateTimeTriggerButtonResourceId){
            this.dateTimeTriggerButton = dateTimeTriggerButtonResourceId;
            return this;
        }

        public Builder setTitle(String value){
            this.title = value;
            return this;
        }

        public Builder setDefaultValue(Date value){
            this.defaultValue = value;
            return this;
        }

        public Builder setDateTimePickerValueSelectedListener(DateTimePickerValueSelectedListener listener){
            this.dateTimePickerValueSelectedListener = listener;
            return this;
        }

        public DateTimePicker create(){
            if(containerView == null)
                containerView = LayoutInflater.from(activity).inflate(R.layout.datetime, null);

            if(titleTextView == 0)
                titleTextView = R.id.title;

            if(dateTimeDisplayTextView == 0)
                dateTimeDisplayTextView = R.id.dateTime;

            if(dateTimePickerMode == null)
                dateTimePickerMode = DateTimePickerMode.Date;

            if(dateTimeTriggerButton == 0)
                dateTimeTriggerButton = R.id.dateTimeTriggerButton;

            return new DateTimePicker(activity, fragmentManager, id, containerView, verticalMargin, titleTextView,
                    dateTimeDisplayTextView, dateTimeTriggerButton, dateTimePickerMode, title, defaultValue,
                    dateTimePickerValueSelectedListener);
        }
    }

    /**
     * Hosts the date or time dialog for one tap. Its state lives in plain fields set by
     * newInstance, not in fragment arguments.
     */
    public static class DatePickerFragment extends DialogFragment {
        private Date date;
        private DateTimePickerMode dateTimePickerMode;
        private DatePickerDialog.OnDateSetListener onDateSetListener;
        private TimePickerDialog.OnTimeSetListener onTimeSetListener;

        public static DatePickerFragment newInstance(DateTimePickerMode dateTimePickerMode, Date date, DatePickerDialog.OnDateSetListener onDateSetListener, TimePickerDialog.OnTimeSetListener onTimeSetListener){
            DatePickerFragment frag = new DatePickerFragment();
            frag.dateTimePickerMode = dateTimePickerMode;
            frag.onDateSetListener = onDateSetListener;
            frag.onTimeSetListener = onTimeSetListener;
            frag.date = date;

            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Rebuilt by the system after recreation, without the mode and listeners of the picker
            // that opened it, so it closes instead of showing a dialog whose pick goes nowhere.
            if (dateTimePickerMode == null) {
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog opens on the stored value, or on the current moment when none is set.
            Calendar c = Calendar.getInstance();

            c.setTime(date == null ? new Date() : date);

            switch(dateTimePickerMode){
                case Time:
                    // The hour is HOUR_OF_DAY, 0 to 23, matching the 24-hour view requested by the
                    // true flag.
                    return new TimePickerDialog(
                            getActivity(),
                            this.onTimeSetListener,
                            c.get(Calendar.HOUR_OF_DAY),
                            c.get(Calendar.MINUTE),
                            true
                    );
                case Date:
                default:
                    // Any mode other than Time, including the fallback, opens a date dialog seeded
                    // with the year, the zero-based month and the day.
                    return new DatePickerDialog(
                            getActivity(),
                            this.onDateSetListener,
                            c.get(Calendar.YEAR),
                            c.get(Calendar.MONTH),
                            c.get(Calendar.DAY_OF_MONTH));
            }
        }
    }
}
