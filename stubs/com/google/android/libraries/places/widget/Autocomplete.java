// Stand-in for the Places SDK's Autocomplete (com.google.android.libraries.places.widget), whose
// search screen needs Google's servers: IntentBuilder builds the intent that asks for a place, with
// the mode and the wanted fields, and getPlaceFromIntent reads back the Place that a result intent
// carries under EXTRA_PLACE.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    public static final String ACTION_AUTOCOMPLETE = "com.google.android.libraries.places.widget.AUTOCOMPLETE";
    public static final String EXTRA_PLACE = "place";

    public static Place getPlaceFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_PLACE);
    }

    public static class IntentBuilder {
        private final Intent mIntent = new Intent(ACTION_AUTOCOMPLETE);

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            mIntent.putExtra("mode", mode.name());
            mIntent.putExtra("fields", fields.toString());
        }

        public Intent build(Context context) {
            return mIntent;
        }
    }
}
