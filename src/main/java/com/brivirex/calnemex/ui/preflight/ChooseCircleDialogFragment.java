/*
 * Shows a dialog offering three fixed circle radii, small, medium and large, and reports the one
 * tapped, in meters, to a listener. onCreateDialog inflates the layout, wires the three images to
 * this fragment's onClick, and labels each radius in meters or miles from the shared unit setting.
 * A tap forwards the radius, logs an analytics event and dismisses the dialog. setListener must be
 * called before any tap, because onClick calls the listener without a null check.
 */
package com.brivirex.calnemex.ui.preflight;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calnemex.R;
import com.brivirex.calnemex.data.SafeFlightLibSingleton;
import com.brivirex.skywatchutils.FirebaseLogEvent;
import com.brivirex.skywatchutils.FirebaseSingleton;

public class ChooseCircleDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final RadiusDefaults DEFAULT_RADIUS = RadiusDefaults.MEDIUM;

    public void setListener(ChooseCircleDialogListener listener) {
        mListener = listener;
    }

    /**
     * Each constant carries its radius in meters and fixed display labels. The mile labels are
     * rounded approximations; for example, 400 meters is shown as 1/4 mile, which is about 402
     * meters.
     */
    public enum RadiusDefaults {
        SMALL(200) {
            @Override
            public String toMetersString() { return "200 Meters"; }
            @Override
            public String toMilesString() { return "1/8 Miles"; }
        },
        MEDIUM(400) {
            @Override
            public String toMetersString() { return "400 Meters"; }
            @Override
            public String toMilesString() { return "1/4 Miles"; }
        },
        LARGE(800) {
            @Override
            public String toMetersString() { return "800 Meters"; }
            @Override
            public String toMilesString() { return "1/2 Miles"; }
        };
        public abstract String toMetersString();
        public abstract String toMilesString();
        /**
         * Stored as a float, so onClick widens it to a double; 400 becomes 400.0.
         */
        private float meters;
        RadiusDefaults(float meters) {
            this.meters = meters;
        }
        public float getMeters() {
            return meters;
        }
    }

    ChooseCircleDialogListener mListener;

    public interface ChooseCircleDialogListener
    {
        public void onDialogCircleClick(double radius);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View inflated = inflater.inflate(R.layout.dialog_circles, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflated)
        // Add action buttons
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                   {
                     @Override
                     public void onClick(DialogInterface dialog, int id)
                     {
                         // Cancelling only closes the dialog; the listener is never called.
                         getDialog().cancel();
                     }
                   }).setTitle("Radius");

        // These must run on the inflated view before create, so that the three images route their
        // taps to onClick and show their labels.
        setOnClicks(inflated);
        setCircleSizeTexts(inflated);

        return builder.create();
    }

    private void setOnClicks(View inflated) {
        View view = inflated.findViewById(R.id.small_radius_image);
        view.setOnClickListener(this);

        view = inflated.findViewById(R.id.medium_radius_image);
        view.setOnClickListener(this);

        view = inflated.findViewById(R.id.large_radius_image);
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        double result;

        // A view other than the three radius images returns early, leaving the dialog open with no
        // callback and no log entry.
        if (view.getId() == R.id.small_radius_image) {
            result = RadiusDefaults.SMALL.getMeters();
        }
        else if (view.getId() == R.id.medium_radius_image) {
            result = RadiusDefaults.MEDIUM.getMeters();
        }
        else if (view.getId() == R.id.large_radius_image) {
            result = RadiusDefaults.LARGE.getMeters();
        }
        else {
            return;
        }

        mListener.onDialogCircleClick(result);

        // The radius is logged as text. MEDIUM logs "400.0", because Double's toString keeps the
        // decimal part.
        FirebaseSingleton.getFirebase().logEvent(FirebaseLogEvent.CIRCLE_CHOSEN,
                new Pair<>("Radius", Double.valueOf(result).toString()));

        // Dismissal comes last, after the listener call and the log, so both run before the dialog
        // closes.
        dismiss();
    }

    private void setCircleSizeTexts(View inflated) {
        TextView text = inflated.findViewById(R.id.small_radius_text);
        setCircleSizeOnTextView(text, RadiusDefaults.SMALL);

        text = inflated.findViewById(R.id.medium_radius_text);
        setCircleSizeOnTextView(text, RadiusDefaults.MEDIUM);

        text = inflated.findViewById(R.id.large_radius_text);
        setCircleSizeOnTextView(text, RadiusDefaults.LARGE);
    }

    private void setCircleSizeOnTextView(TextView text, RadiusDefaults size) {
        // Only the exact value "meters" selects the meter labels. Any other unit string shows the
        // mile labels.
        if (SafeFlightLibSingleton.getInstance().unitLength.equals("meters")) {
            text.setText(size.toMetersString());
        }
        else {
            text.setText(size.toMilesString());
        }
    }
}
