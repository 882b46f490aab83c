/*
 * Reports the SIM in the default telephony slot as a SimCardData holding at most one SimCard.
 * Fields readable without permission are filled first and the card is added; then the
 * permission-guarded ids are read, and a SecurityException leaves them unset and marks the data.
 * With no telephony service or no SIM, the data is returned with no card.
 */
package ru.pelraro.verify.core.sim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Reads the SIM card from the telephony service. Without the phone state permission the ids stay
 * empty and the data is marked as having no permission.
 */
public class NetworkMonitorFactory implements SimCardDataProvider {

    private final Context context;

    public NetworkMonitorFactory(Context context) {
        this.context = context;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Override
    public SimCardData getSimCardData() {
        SimCardData data = new SimCardData();
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_ABSENT returns early; other states, such as a locked SIM, still produce a
        // card.
        if (manager == null || manager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            return data;
        }
        SimCard card = new SimCard();
        // The state is kept as numeric text, so SIM_STATE_READY gives "5".
        card.simState = Integer.toString(manager.getSimState());
        card.simOperator = manager.getSimOperator();
        card.simOperatorName = manager.getSimOperatorName();
        card.simCountryIso = manager.getSimCountryIso();
        card.networkOperatorName = manager.getNetworkOperatorName();
        // The card is added before the guarded reads, so it is still reported when those reads
        // fail.
        data.add(card);
        try {
            card.imsi = manager.getSubscriberId();
            // On O and later getImei is used, and earlier releases use getDeviceId; below O
            // dataFlag stays false without calling isDataEnabled. If getSubscriberId throws, imei
            // and dataFlag keep their defaults as well.
            card.imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? manager.getImei() : manager.getDeviceId();
            card.dataFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isDataEnabled();
        } catch (SecurityException e) {
            data.markNoPermission();
        }
        return data;
    }
}
