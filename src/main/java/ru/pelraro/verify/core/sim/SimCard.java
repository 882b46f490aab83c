package ru.pelraro.verify.core.sim;

/**
 * What the telephony service reports for one SIM slot.
 */
public class SimCard {

    public String imei;
    public String imsi;
    public String simState;
    public String simOperator;
    public String simOperatorName;
    public String simCountryIso;
    public String networkOperatorName;
    /** Mobile data is on for this card. */
    public boolean dataFlag;

    @Override
    public String toString() {
        return "SimCard{simState='" + simState + "', simOperator='" + simOperator + "', simOperatorName='"
                + simOperatorName + "', simCountryIso='" + simCountryIso + "', networkOperatorName='"
                + networkOperatorName + "', dataFlag=" + dataFlag + "}";
    }
}
