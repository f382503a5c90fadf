package com.lannorex.guggysdk.kik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shares the result video passed in the intent extras through Kik, then closes.
 */
public class KikShareActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing RESULT_URL or THUMB_URL extra is passed on as null.
        KikClient
                .getInstance()
                .sendKikMessage(this, new KikVideoMessage(this,getIntent().getStringExtra("RESULT_URL"), getIntent().getStringExtra("THUMB_URL")));
        // Finishes at once, so the activity never shows any UI of its own.
        finish();
    }
}
