package br.com.calnovan;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import br.com.dorteto.passenger.drivermachine.R;
import br.com.dorteto.passenger.drivermachine.util.Util;

import java.util.Calendar;
import java.util.Date;

public class DateTimePicker {

    private DatePickerDialog mDatePickerDialog;
    private CustomTimePickerDialog mTimePickerDialog;
    private final Calendar mCalendar = Calendar.getInstance();

    private long mTime;

    private OnDateResultCallback mCallback;

    private Context mContext;

    public interface OnDateResultCallback {

        void onDateSelected(@NonNull Date date);

        void onCancel();
    }

    public DateTimePicker(@NonNull Context context, long time, OnDateResultCallback callback) {
        mContext = context;
        mCallback = callback;
        mTime = time;

    }

    public void showDialog() {
        mCalendar.setTimeInMillis(mTime);

        dismiss();
        showDatePicker();

    }

    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            int prev_year = mCalendar.get(Calendar.YEAR);
            int prev_month = mCalendar.get(Calendar.MONTH);
            int prev_day = mCalendar.get(Calendar.DAY_OF_MONTH);
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, monthOfYear);
            mCalendar.set(Calendar.DATE, dayOfMonth);
            showTimePicker(dayOfMonth == prev_day && monthOfYear == prev_month && year == prev_year);
        }
    };

    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            mCallback.onCancel();
        }
    };

    private void showDatePicker() {
        mDatePickerDialog = new DatePickerDialog(mContext, R.style.CustomDialog, onDateSetListener, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
        mDatePickerDialog.getDatePicker().setMinDate(mCalendar.getTimeInMillis());
        mDatePickerDialog.setOnCancelListener(onCancelListener);
        mDatePickerDialog.show();

        mDatePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, Util.getAttributeColor(mContext, R.attr.themeColorAccent)));
        mDatePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, Util.getAttributeColor(mContext, R.attr.themeColorAccent)));

        //Make the cancel button notify the callback on pre-Lollipop devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            mDatePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mCallback.onCancel();
                }
            });

    }

    private CustomTimePickerDialog.OnTimeSetListener onTimeSetListener = new CustomTimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCalendar.set(Calendar.MINUTE, minute);

            mCallback.onDateSelected(mCalendar.getTime());
        }

    };

    private DialogInterface.OnCancelListener onTimeCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            mCallback.onCancel();
        }
    };

    private void showTimePicker(boolean same_day) {
        mTimePickerDialog = new CustomTimePickerDialog(mContext, R.style.CustomDialog, onTimeSetListener, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);

        if (same_day)
            mTimePickerDialog.setMin(mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));

        mTimePickerDialog.setOnCancelListener(onTimeCancelListener);
        mTimePickerDialog.show();

        mTimePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, Util.getAttributeColor(mContext, R.attr.themeColorAccent)));
        mTimePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, Util.getAttributeColor(mContext, R.attr.themeColorAccent)));

        //Make the cancel button notify the callback on pre-Lollipop devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            mTimePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mCallback.onCancel();
                }
            });

    }

    public void dismiss() {
        if (mDatePickerDialog != null)
            mDatePickerDialog.dismiss();

        if (mTimePickerDialog != null)
            mTimePickerDialog.dismiss();

    }
}
