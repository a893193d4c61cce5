/*
 * Scans Wi-Fi, lists only networks whose SSID starts with a fixed prefix, and joins the one the
 * user taps as an open network. Two broadcast receivers drive the flow: scan results refill the
 * list, and network state changes watch for a connection to the chosen SSID, which starts
 * LoadingActivity and closes this screen. Receivers are registered in onResume and unregistered in
 * onPause, and each resume starts a fresh scan. A long press instead fetches device information
 * over HTTP and shows it in a toast.
 */
package com.torvotro.updater;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class MainActivity extends AppCompatActivity {

    /**
     * adapter is rebuilt on every scan-results broadcast from results, the filtered list, so a
     * clicked row position indexes results directly.
     */
    WifiAdapter adapter;
    WifiConfiguration mWifiConfig;
    WifiManager wifi;
    List<ScanResult> results;
    /**
     * Saved network configurations, refreshed by each scan-results broadcast and null until the
     * first one arrives.
     */
    List<WifiConfiguration> configuredNetworks;

    @Bind(R.id.list)
    ListView lv;

    @Bind(R.id.fab)
    FloatingActionButton fab;




    public void loadWifi() {
        // Clearing connect lets the next successful join to the chosen SSID open the upload screen
        // again.
        connect = false;
        wifi.startScan();
        lv.setAdapter(null);

        if(adapter != null){
            adapter.setData(new ArrayList<ScanResult>());
            adapter.notifyDataSetChanged();
        }

        Toast.makeText(this, "Scanning....", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // Initiate wifi service manager
        wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // Check for wifi is disabled
        if (wifi.isWifiEnabled() == false){
            // If wifi disabled then enable it
            Toast.makeText(getApplicationContext(), "wifi is disabled..making it enabled",
                    Toast.LENGTH_LONG).show();
            wifi.setWifiEnabled(true);
        }

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                version();
                return true;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                wifi.disconnect();

                mWifiConfig = new WifiConfiguration();
                // WifiConfiguration expects plain names in quotes, so a tapped G02-AB is stored as
                // "G02-AB" with its quotes; the same quoted form is kept in ssid for the later
                // comparison.
                ssid = "\"" + results.get(position).SSID + "\"";
                Log.e("updater", "click ssid = " + ssid);
                mWifiConfig.SSID = ssid;

                mWifiConfig.allowedAuthAlgorithms.clear();
                mWifiConfig.allowedGroupCiphers.clear();
                mWifiConfig.allowedKeyManagement.clear();
                mWifiConfig.allowedPairwiseCiphers.clear();
                mWifiConfig.allowedProtocols.clear();
                // Only NONE key management is allowed, so the network is joined as an open one
                // without a password.
                mWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                // Reuses a saved network with the same quoted SSID or adds a new one;
                // enableNetwork with true disables the other networks so the device connects to
                // this one.
                cameraNetId = getNetworkId();
                boolean res = wifi.enableNetwork(cameraNetId, true);

                if (!res) {
                    Toast.makeText(getApplicationContext(), "fail to connect",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        fab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadWifi();
                    }
                });
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent intent) {
            // Each broadcast rebuilds the adapter from the filtered results; when none match, the
            // help dialog opens instead of leaving the list silently blank.
            results = filter(wifi.getScanResults());
            adapter = new WifiAdapter(MainActivity.this, results);
            lv.setAdapter(adapter);

            if(results.size() == 0){
                showTutorial("Please reset the camera if you can't find the camera's signal.", R.layout.help1);
            }


            configuredNetworks = wifi.getConfiguredNetworks();
            adapter.notifyDataSetChanged();
        }
    };








    BroadcastReceiver wifireceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            Log.e("updater", "NETWORK_STATE_CHANGED_ACTION with " + info.getDetailedState());

            if (info != null && info.isConnected()) {

                WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo wif = wm.getConnectionInfo();

                Log.e("updater", "cur ssid = \"" + wif.getSSID() + "\"");


                // Quotes are stripped from both sides because getSSID may return the name quoted,
                // so "G02-AB" with quotes and G02-AB compare equal. connect lets only the first
                // matching broadcast launch LoadingActivity; repeated broadcasts for the same
                // connection are ignored.
                if (!connect && wif.getSSID().replace("\"", "").equals(ssid.replace("\"", ""))) {
                    Log.e("updater", "equal ssid");
                    connect = true;


                    Toast.makeText(context, "start upload", Toast.LENGTH_LONG).show();

                    startActivity(new Intent(MainActivity.this, LoadingActivity.class));
                    finish();
                }

                Log.e("updater", "ssid = " + wif.getSSID());

            }
        }
    };

    /**
     * Quoted SSID of the last tapped network, compared against the current connection by
     * wifireceiver.
     */
    String ssid = "";
    int cameraNetId;


    private void showTutorial(String title, int res){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflates the given layout as the dialog body; the OK button does nothing beyond closing
        // the dialog.
        View view = inflater.inflate(res, null);


        alertDialogBuilder.setView(view)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        alertDialogBuilder.show();
    }

    private List<ScanResult> filter(List<ScanResult> list){
        List<ScanResult> nlist = new ArrayList<>();

        for(ScanResult scan : list){
            // The prefix match is case-sensitive on the raw SSID; an empty input list yields an
            // empty list.
            if(scan.SSID.startsWith("G02-")){
                nlist.add(scan);
            }
        }

        return nlist;
    }

    private int getNetworkId() {
        // -1 marks no match; if no saved network has the same SSID, addNetwork registers
        // mWifiConfig, and a -1 from it makes enableNetwork fail so the click shows its failure
        // toast.
        int result = -1;
        if (configuredNetworks != null) {
            for (WifiConfiguration i : configuredNetworks) {
                if (mWifiConfig.SSID.equals(i.SSID)) {
                    result = i.networkId;
                    break;
                }
            }
        }

        if (result == -1) {
            result = wifi.addNetwork(mWifiConfig);
        }
        return result;
    }








    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so neither receiver runs
        // while the screen is not in the foreground.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (wifireceiver != null) {
            unregisterReceiver(wifireceiver);
        }

    }

    /**
     * Set once the chosen network is joined and the upload screen launched; reset by loadWifi.
     */
    boolean connect = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (receiver != null) {
            this.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }

        if (wifireceiver != null) {
            this.registerReceiver(wifireceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }


        loadWifi();

    }


    private void version(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                HttpURLConnection con = null;
                BufferedReader in = null;
                try{
                String url = "http://" + System.getProperty("camera.host", "192.168.1.2") + "/custom/getDeviceInformation.cgi";

                URL obj = new URL(url);
                con = (HttpURLConnection) obj.openConnection();

                // optional default is GET
                con.setRequestMethod("GET");

                // Reading the response code sends the GET; getInputStream below throws for error
                // codes, and the catch only logs them.
                int responseCode = con.getResponseCode();
                System.out.println("\nSending 'GET' request to URL : " + url);
                System.out.println("Response Code : " + responseCode);

                in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                final StringBuffer response = new StringBuffer();

                // readLine drops line terminators, so a body with the two lines a and b is shown
                // as ab.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();


                //print result
                Log.e("updater", response.toString());

                // Toasts must be shown on the main thread, hence the hop back from this worker
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, response.toString(), Toast.LENGTH_LONG).show();
                    }
                });


            }catch (Exception e){
                Log.e("updater", e.toString());
            } finally {
                IOUtils.closeQuietly(in);
                if (con != null) {
                    con.disconnect();
                }
            }
            }
        }.start();

    }
}
