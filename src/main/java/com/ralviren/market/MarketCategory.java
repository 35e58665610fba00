/*
 * One category: its name, shown as a tab title, and its list of apps.
 */
package com.ralviren.market;

import java.util.List;

public class MarketCategory {
    private String name;
    private List<MarketAppInfo> apps;

    public String getName() {
        return name;
    }

    public List<MarketAppInfo> getApps() {
        return apps;
    }
}
