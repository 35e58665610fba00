/*
 * Data holder for a list of market categories, exposed through one getter.
 */
package com.ralviren.market;

import java.util.List;

public class Categories {
    private List<MarketCategory> marketCategories;

    public List<MarketCategory> getMarketCategories() {
        return marketCategories;
    }
}
