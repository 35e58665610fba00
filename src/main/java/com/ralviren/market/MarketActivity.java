/*
 * Shows a MarketFragment as the whole content, adding it only on a fresh start so that a restored
 * Activity does not get a second copy.
 */
package com.ralviren.market;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MarketActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MarketFragment()).commit();
        }
    }
}
