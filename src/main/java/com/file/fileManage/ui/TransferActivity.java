/*
 * Lets a computer browse the phone's files over Wi-Fi by starting and stopping an FTP server from
 * ServerFtplet's shared instance. checkWifiStatus refreshes the network name, icon and button
 * label on init and on every resume. The single button opens the system Wi-Fi settings when Wi-Fi
 * is off, and otherwise toggles the server. isFtpStart tracks that toggle and drives the button's
 * text and colours and the address hint, which is built from the device's Wi-Fi IP and port 3332.
 * The server is stopped when the screen is destroyed.
 */
package com.file.fileManage.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.weight.SimpleToolbar;
import com.file.fileManage.wifi.ServerFtplet;

import java.util.List;

public class TransferActivity extends BaseActivity {
    private ServerFtplet ftp;
    private TextView btn_status;
    private TextView tv_notice;
    private boolean isFtpStart;
    private WifiManager mWifiManager;
    private WifiInfo mWifiInfo;
    private TextView tv_wifi_status;
    private ImageView iv_wifi_status;
    private SimpleToolbar toolBar;

    @Override
    public int getLayoutID() {
        return R.layout.activity_transfer;
    }

    @Override
    public void init() {
        adControl = new ADControl();
        btn_status = (TextView) findViewById(R.id.btn_status);
        tv_notice = (TextView) findViewById(R.id.tv_notice);
        tv_wifi_status = findViewById(R.id.tv_wifi_status);
        toolBar = (SimpleToolbar) findViewById(R.id.toolBar);
        iv_wifi_status = findViewById(R.id.iv_wifi_status);

        toolBar.setMainTitle("WIFI文件导入");
        toolBar.setBackClickListener(this);
        btn_status.setOnClickListener(this);
        checkWifiStatus();
        ftp = ServerFtplet.getInstance();
    }

    /**
     * Fetches the manager and connection info again on each call, so onClick works with the
     * current Wi-Fi state.
     */
    private void checkWifiStatus() {
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiInfo = mWifiManager.getConnectionInfo();
        if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            btn_status.setText(isFtpStart ? "停止服务" : "启动服务");
            tv_notice.setVisibility(View.VISIBLE);
            tv_wifi_status.setText(mWifiInfo.getSSID());
            // When the reported SSID contains "unknown", the name is looked up among the
            // configured networks by matching network id, and the last match wins.
            if(mWifiInfo.getSSID().contains("unknown")){
                List<WifiConfiguration> configs =  mWifiManager.getConfiguredNetworks();
                for(WifiConfiguration config : configs) {
                    if (config.networkId == mWifiInfo.getNetworkId()) {
                        tv_wifi_status.setText(config.SSID);
                    }
                }
            }
            iv_wifi_status.setImageResource(R.mipmap.has_wifi);
        } else {
            tv_notice.setVisibility(View.GONE);
            btn_status.setText("链接wifi");
            iv_wifi_status.setImageResource(R.mipmap.no_wifi);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkWifiStatus();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_status:
                // The Wi-Fi state is read fresh on each tap. If Wi-Fi is not enabled, the tap only
                // opens settings and the server state stays unchanged.
                if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                } else {
                    if (!isFtpStart) {
                        ftp.start();
                        isFtpStart = true;
                        btn_status.setText("停止服务");
                        btn_status.setBackgroundResource(R.drawable.ftp_open_bg);
                        btn_status.setTextColor(Color.RED);
                        tv_notice.setVisibility(View.VISIBLE);
                        tv_notice.setText(Html.fromHtml("请在电脑的浏览器地址，或者我的电脑地址输入：<font color='#043E90'> ftp://" + getIp() + ":3332/</font>"));
                    } else {
                        ftp.stop();
                        isFtpStart = false;
                        btn_status.setText("启动服务");
                        btn_status.setBackgroundResource(R.drawable.vip_check_bg);
                        btn_status.setTextColor(Color.WHITE);
                        tv_notice.setText("启动服务后，可以从电脑访问手机文件");
                    }
                }
                break;

            case R.id.btnBack:
                finish();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the server on exit so that it does not keep running after the screen is gone.
        if (ftp != null)
            ftp.stop();
    }


    /**
     * Turns Wi-Fi on if it is off, then converts the current connection's integer address to
     * dotted form.
     */
    public String getIp() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return intToIp(wifiInfo.getIpAddress());
    }

    /**
     * 将得到的int类型的IP转换为String类型
     */
    private String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
    }
}
