/*
 * Adapts a list of Wi-Fi scan results to list rows showing the SSID and a signal icon. getView
 * reuses row views through a holder kept in each view's tag, and picks one of eight icons from the
 * signal bucket and whether the network advertises security. setData swaps the list without
 * notifying, so callers must follow it with notifyDataSetChanged.
 */
package com.torvotro.updater;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class WifiAdapter extends BaseAdapter {

    private List<ScanResult> results;
    private Context context;
    /**
     * Bucket count passed to calculateSignalLevel, which yields levels 0 to 3, one per switch
     * case.
     */
    public static final int MAX_LEVEL = 4;

    public WifiAdapter(Context context, List<ScanResult> data){
        this.context = context;
        results = data;
    }

    public void setData(List<ScanResult> data){
        results = data;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder in its tag, so findViewById runs only when a
        // row is first inflated.
        if(view == null){
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.adapter_wifi, null);
            holder.SSID = view.findViewById(R.id.ssid);
            holder.level = view.findViewById(R.id.signalImageView);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }


        final ScanResult data = results.get(position);
        holder.SSID.setText(data.SSID);

        boolean security = false;
        // Any capabilities string other than exactly [ESS] counts as secured; for example
        // [WPA2-PSK-CCMP][ESS] selects the _pw_ icons.
        if(!data.capabilities.equals("[ESS]"))
            security = true;


        // For example, a signal in the strongest bucket gives level 3, and a secured network there
        // shows ic_wifi_pw_04.
        switch(WifiManager.calculateSignalLevel(data.level, MAX_LEVEL)){
            case 0:{
                if(security)
                    holder.level.setImageResource(R.drawable.ic_wifi_pw_01);
                else
                    holder.level.setImageResource(R.drawable.ic_wifi_01);


                break;
            }
            case 1:{
                if(security)
                    holder.level.setImageResource(R.drawable.ic_wifi_pw_02);
                else
                    holder.level.setImageResource(R.drawable.ic_wifi_02);


                break;
            }case 2:{
                if(security)
                    holder.level.setImageResource(R.drawable.ic_wifi_pw_03);
                else
                    holder.level.setImageResource(R.drawable.ic_wifi_03);

                break;
            }
            case 3:{
                if(security)
                    holder.level.setImageResource(R.drawable.ic_wifi_pw_04);
                else
                    holder.level.setImageResource(R.drawable.ic_wifi_04);

                break;
            }
        }


        return view;
    }

    private static class ViewHolder {
        private TextView SSID;
        private ImageView level;
    }

}
