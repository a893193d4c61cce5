/*
 * Uploads a bundled asset file to an HTTP endpoint on a device, then runs a countdown before
 * offering to open another app. onCreate binds the views and opens the asset, and send streams it
 * on a worker thread. On success the UI thread swaps the two panels and starts a one-second timer
 * whose ticks reach the main thread through handler. When the counter hits zero a completion
 * dialog appears; onDestroy stops the timer and drops pending ticks so none touch a destroyed
 * screen.
 */
package com.torvotro.updater;

import android.app.AlertDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;

public class LoadingActivity extends AppCompatActivity {

    @Bind(R.id.state1)
    RelativeLayout state1;

    @Bind(R.id.state2)
    RelativeLayout state2;

    @Bind(R.id.time)
    TextView text;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loading);

        ButterKnife.bind(this);

        AssetManager assetManager = getApplicationContext().getAssets();

        try {
            // If the asset cannot be opened the exception is only printed and send is never
            // called, so no upload starts.
            InputStream file =  assetManager.open("aoni_1_2_7");
            send(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void send(final InputStream file) {
        state1.setVisibility(View.VISIBLE);
        state2.setVisibility(View.GONE);
        new Thread(){
            @Override
            public void run() {
                super.run();
                HttpURLConnection conn = null;
                try {

                    Log.e("updater", "wait");
                    Thread.sleep(2000);

                    Log.e("updater", "start send");
                    // The host comes from the camera.host system property, with a fixed fallback,
                    // so it can be changed without editing this code.
                    URL url = new URL("http://" + System.getProperty("camera.host", "192.168.1.2") + "/custom/firmwareUpgrade2.cgi");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("content-type", "application/octet-stream");
                    // setDoOutput above is needed before a request body can be written; the whole
                    // asset is copied into it as raw bytes.
                    IOUtils.copy(file, conn.getOutputStream());

                    Log.e("updater", "start");

                    // Reading the response completes the request; HttpURLConnection throws here
                    // for error status codes, so a rejected upload also takes the catch path.
                    String res = IOUtils.toString(conn.getInputStream());

                    Log.e("updater", "res" + res);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The upload can outlast the activity, so views and timer are left
                            // alone once it has been destroyed.
                            if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                                return;
                            }
                            state1.setVisibility(View.GONE);
                            state2.setVisibility(View.VISIBLE);


                            // The timer is not a daemon and ticks every 1000 ms after a 1000 ms
                            // delay; each tick is posted through handler because the TextView may
                            // only be changed on the main thread.
                            timer = new Timer(false);
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // time starts at 240, so the first tick shows 239 and
                                            // the 240th tick, about four minutes after the switch,
                                            // shows 0, opens the dialog and cancels the timer.
                                            time--;
                                            text.setText("" + time);

                                            if (time == 0) {
                                                showNext();
                                                timer.cancel();
                                            }


                                        }

                                    });
                                }
                            };
                            timer.scheduleAtFixedRate(timerTask, 1000, 1000);

                        }
                    });

                }catch (final Exception e){
                    Log.e("updater", "error " + e.toString());
                    e.printStackTrace();
                    // Failure handling hops to the UI thread so finish and the toast run on the
                    // main thread; the screen closes rather than retrying.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            Log.e("updater", "connect fail, please try again");
                            Toast.makeText(LoadingActivity.this, "connect fail, please try again.", Toast.LENGTH_LONG).show();

                        }
                    });

                } finally {
                    IOUtils.closeQuietly(file);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }







            }
        }.start();
    }


    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * runs the countdown ticks there.
     */
    final Handler handler = new Handler();

    int time = 240;

    Timer timer;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        // Removing every callback discards any tick already posted but not yet run.
        handler.removeCallbacksAndMessages(null);
    }


    private void showNext() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("OK");


        alertDialogBuilder
                .setMessage("Upgrade Completed Successfully.")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // Looks up the named package's launch intent; any failure to
                                // launch it is swallowed and the activity finishes regardless.
                                try {
                                    PackageManager manager = getPackageManager();
                                    Intent LaunchIntent = manager.getLaunchIntentForPackage("com.torvotro.android.babymonitor");
                                    startActivity(LaunchIntent);
                                } catch (Exception e) {

                                }
                                finish();
                            }
                        });
        alertDialogBuilder.show();
    }


}
