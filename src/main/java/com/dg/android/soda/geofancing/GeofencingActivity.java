/*
 * A form screen where the user enters the place of a location reminder: name, address, latitude,
 * longitude and a geofence radius in metres. Callers build the start intent with newIntent, which
 * copies a SodaPlace into the same EXTRA_* keys that done() writes into the result, so the screen
 * reads and returns one format. onCreate builds the views in code and fills them from the saved
 * state after a recreation, otherwise from the start intent; onSaveInstanceState keeps the raw
 * field text. OK validates through parseDouble and the radius check, and only a fully valid form
 * finishes with RESULT_OK.
 */
package com.dg.android.soda.geofancing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dg.android.soda.R;
import com.dg.android.soda.util.UIUtils;
import com.dg.soda.commons.util.StringUtils;
import com.dg.soda.entity.task.SodaPlace;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the map picker (a maps renderer is not rebuilt here): a plain form that
 * lets the user define the place of a location reminder: name, address, centre (latitude and
 * longitude) and radius of the geofence. OK returns them as EXTRA_NAME, EXTRA_ADDRESS,
 * EXTRA_LAT_LNG (a LatLng) and EXTRA_RADIUS (an Integer, metres).
 */
public class GeofencingActivity extends Activity {

    /**
     * Keys shared by the start intent and the result intent; EXTRA_NAME, EXTRA_ADDRESS and
     * EXTRA_RADIUS are also reused as saved-state keys holding text.
     */
    public static final String EXTRA_LAT_LNG = "EXTRA_LAT_LNG";
    public static final String EXTRA_RADIUS = "EXTRA_RADIUS";
    public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
    public static final String EXTRA_NAME = "EXTRA_NAME";

    /**
     * Radius in metres put in the field when the start intent has no radius above zero.
     */
    private static final int DEFAULT_RADIUS = 100;

    private EditText mName;
    private EditText mAddress;
    private EditText mLatitude;
    private EditText mLongitude;
    private EditText mRadius;

    /**
     * Intent that opens the screen on the given place; a null place starts empty.
     */
    public static Intent newIntent(Context context, SodaPlace place) {
        Intent intent = new Intent(context, GeofencingActivity.class);
        if (place != null) {
            // Both coordinates must be set to build a LatLng; with either one missing the extra is
            // left out and both fields start empty.
            if (place.getLat() != null && place.getLng() != null) {
                intent.putExtra(EXTRA_LAT_LNG, new LatLng(place.getLat(), place.getLng()));
            }
            // A missing or non-positive radius is replaced by DEFAULT_RADIUS when onCreate reads
            // it back.
            intent.putExtra(EXTRA_RADIUS, place.getRadius());
            intent.putExtra(EXTRA_ADDRESS, place.getAddress());
            intent.putExtra(EXTRA_NAME, place.getName());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views built below.
        super.setTheme(UIUtils.getTheme(this));
        super.onCreate(savedInstanceState);
        setTitle(R.string.geofencing_title);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16dp of padding converted to pixels, rounded; e.g. density 2.0 gives 32 px and density
        // 1.5 gives 24 px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        mName = addField(content, R.string.geofencing_name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mAddress = addField(content, R.string.geofencing_address, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        // Signed decimals, so southern latitudes and western longitudes such as -33.9 can be
        // typed.
        int decimal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        mLatitude = addField(content, R.string.geofencing_latitude, decimal);
        mLongitude = addField(content, R.string.geofencing_longitude, decimal);
        // The radius field accepts digits only, with no sign or decimal point.
        mRadius = addField(content, R.string.geofencing_radius, InputType.TYPE_CLASS_NUMBER);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        // Width 0 with weight 1 each makes the two buttons share the row equally.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        content.addView(buttons);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);

        // After a recreation the typed text wins over the start intent, so edits survive a
        // rotation.
        if (savedInstanceState != null) {
            mName.setText(savedInstanceState.getString(EXTRA_NAME));
            mAddress.setText(savedInstanceState.getString(EXTRA_ADDRESS));
            // Latitude and longitude are saved as separate text entries, since the start intent
            // carries them as a single LatLng.
            mLatitude.setText(savedInstanceState.getString("EXTRA_LATITUDE"));
            mLongitude.setText(savedInstanceState.getString("EXTRA_LONGITUDE"));
            mRadius.setText(savedInstanceState.getString(EXTRA_RADIUS));
        } else {
            Intent intent = getIntent();
            mName.setText(intent.getStringExtra(EXTRA_NAME));
            mAddress.setText(intent.getStringExtra(EXTRA_ADDRESS));
            LatLng latLng = intent.getParcelableExtra(EXTRA_LAT_LNG);
            if (latLng != null) {
                mLatitude.setText(String.valueOf(latLng.latitude));
                mLongitude.setText(String.valueOf(latLng.longitude));
            }
            // 0 stands for no radius: an intent without EXTRA_RADIUS, or with -5, shows 100 in the
            // field.
            int radius = intent.getIntExtra(EXTRA_RADIUS, 0);
            mRadius.setText(String.valueOf(radius > 0 ? radius : DEFAULT_RADIUS));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Raw field text, valid or not, is kept so the form comes back exactly as it was left.
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_NAME, mName.getText().toString());
        outState.putString(EXTRA_ADDRESS, mAddress.getText().toString());
        outState.putString("EXTRA_LATITUDE", mLatitude.getText().toString());
        outState.putString("EXTRA_LONGITUDE", mLongitude.getText().toString());
        outState.putString(EXTRA_RADIUS, mRadius.getText().toString());
    }

    /**
     * Appends a label and a single-line input under the previous ones and returns the input so the
     * caller can keep it.
     */
    private EditText addField(LinearLayout parent, int labelId, int inputType) {
        TextView label = new TextView(this);
        label.setText(labelId);
        parent.addView(label);
        EditText field = new EditText(this);
        field.setInputType(inputType);
        field.setSingleLine(true);
        parent.addView(field);
        return field;
    }

    /**
     * Returns the place if the coordinates and the radius are valid, otherwise marks the invalid
     * fields.
     */
    private void done() {
        // Every field is parsed before returning, so all invalid fields are marked at once rather
        // than only the first.
        Double latitude = parseDouble(mLatitude, -90, 90);
        Double longitude = parseDouble(mLongitude, -180, 180);
        Integer radius = null;
        try {
            // Trimmed text that is empty or too large for an int throws, leaving radius null.
            radius = Integer.valueOf(mRadius.getText().toString().trim());
        } catch (NumberFormatException e) {
            // marked below
        }
        // Zero counts as invalid too; radius is set back to null so the check below treats it as
        // missing.
        if (radius == null || radius <= 0) {
            mRadius.setError(getString(R.string.geofencing_invalid_value));
            radius = null;
        }
        if (latitude == null || longitude == null || radius == null) {
            return;
        }

        LatLng latLng = new LatLng(latitude, longitude);
        String address = mAddress.getText().toString().trim();
        String name = mName.getText().toString().trim();
        // A blank name falls back to the address, then to the coordinates, e.g. "48.2, 16.37".
        if (StringUtils.isBlank(name)) {
            name = StringUtils.isNotBlank(address) ? address : latitude + ", " + longitude;
        }

        Intent data = new Intent();
        data.putExtra(EXTRA_LAT_LNG, latLng);
        // The radius goes back as an Integer; the address may be an empty string.
        data.putExtra(EXTRA_RADIUS, radius);
        data.putExtra(EXTRA_ADDRESS, address);
        data.putExtra(EXTRA_NAME, name);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Returns the value if it lies in [min, max] inclusive, otherwise marks the field and returns
     * null. A comma is read as a decimal point, so "48,2" gives 48.2, while "1,2,3" becomes
     * "1.2.3" and fails to parse.
     */
    private Double parseDouble(EditText field, double min, double max) {
        try {
            double value = Double.parseDouble(field.getText().toString().trim().replace(',', '.'));
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException e) {
            // marked below
        }
        field.setError(getString(R.string.geofencing_invalid_value));
        return null;
    }
}
