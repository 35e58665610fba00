/*
 * Data holder wrapping one MarketAppInfo, read through a single getter.
 */
package com.ralviren.market;

public class MarketApp {
    private MarketAppInfo marketAppInfo;

    public MarketAppInfo getMarketAppInfo() {
        return marketAppInfo;
    }
}
