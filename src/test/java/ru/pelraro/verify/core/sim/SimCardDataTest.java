/*
 * Builds SimCardData from SimCard objects filled in by the card helper. It checks the strings
 * getSimData gives for each SimDataType, the data flag and the permission state.
 */
package ru.pelraro.verify.core.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the phone verification reports about the device's SIM cards. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SimCardDataTest {

    private static SimCard card(String imsi, String iso, String state, boolean data) {
        SimCard card = new SimCard();
        card.imsi = imsi;
        card.simCountryIso = iso;
        card.simState = state;
        card.dataFlag = data;
        return card;
    }

    @Test
    public void countryCodesAndHashesSkipEmptyCards() {
        SimCardData data = new SimCardData();
        data.add(card("250011", "ru", "5", false));
        // A card with an empty IMSI and country is left out of the codes and hashes, yet its data
        // flag still makes hasDataFlag true.
        data.add(card("", "", "5", true));
        data.add(card("250012", "RU", "5", false));
        // ru and RU count as one country, so the comparison ignores case.
        assertEquals("ru", data.getSimData(SimCardData.SimDataType.COMMON_ISO_COUNTRY_CODE));
        // Codes are joined by commas as given, in the order the cards were added.
        assertEquals("ru,RU", data.getSimData(SimCardData.SimDataType.SIM_ISO_COUNTRY_CODES));
        assertEquals(2, data.getSimData(SimCardData.SimDataType.HASHED_IMSI).split(",").length);
        assertTrue(data.hasDataFlag());

        SimCardData mixed = new SimCardData();
        mixed.add(card("1", "ru", "5", false));
        mixed.add(card("2", "kz", "5", false));
        // Two different countries give an empty common code.
        assertEquals("", mixed.getSimData(SimCardData.SimDataType.COMMON_ISO_COUNTRY_CODE));
    }

    @Test
    public void noPermissionHidesStatesAndDataFlag() {
        SimCardData data = new SimCardData();
        data.add(card("250011", "ru", "5", true));
        // After markNoPermission the data flag reads false even though the card set it; a new
        // SimCardData has no permission either.
        data.markNoPermission();
        assertFalse(data.hasPermission());
        assertFalse(data.hasDataFlag());
        assertFalse(new SimCardData().hasPermission());
    }
}
