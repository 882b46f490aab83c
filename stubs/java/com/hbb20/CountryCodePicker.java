// Stand-in for the CountryCodePicker view library (not served): shows the phone country code of the
// device's region, which libphonenumber gives.
package com.hbb20;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class CountryCodePicker extends TextView {

    private final int countryCode;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry());
        countryCode = code != 0 ? code : PhoneNumberUtil.getInstance().getCountryCodeForRegion("RU");
        setText("+" + countryCode);
    }

    public String getSelectedCountryCode() {
        return String.valueOf(countryCode);
    }
}
