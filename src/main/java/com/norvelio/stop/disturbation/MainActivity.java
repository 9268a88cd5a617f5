/*
 * Shows the activity_main layout and wires its two buttons to ForegroundService: the start button
 * sends START_FOREGROUND_ACTION and the stop button sends STOP_FOREGROUND_ACTION, both through one
 * helper that builds an explicit intent.
 */
package com.norvelio.stop.disturbation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToService(Constants.START_FOREGROUND_ACTION);
            }
        });
        findViewById(R.id.stop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToService(Constants.STOP_FOREGROUND_ACTION);
            }
        });
    }

    /**
     * Each tap calls startService again, and the action string alone tells the service whether to
     * begin or end, so a repeated tap delivers another command to the service rather than creating
     * a second one.
     */
    private void sendToService(String action) {
        Intent intent = new Intent(this, ForegroundService.class);
        intent.setAction(action);
        startService(intent);
    }
}
