/*
 * Immutable record of an advert's price as VastParser reads it from a Pricing element: the model
 * and currency attributes, plus the element's trimmed text as the value, kept as text and never
 * parsed as a number.
 */
package com.velnodex.android.hls.analytic.advert;

/**
 * Holds the price of an advert's transaction.
 */
public class Pricing {
    private final String mValue;
    private final String mCurrency;
    private final String mPricingModel;

    /**
     * Constructor
     * @param pricingModel The pricing model, such as CPM
     * @param currency     The currency code
     * @param value        The price
     */
    public Pricing(String pricingModel, String currency, String value) {
        mPricingModel = pricingModel;
        mCurrency = currency;
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getPricingModel() {
        return mPricingModel;
    }
}
