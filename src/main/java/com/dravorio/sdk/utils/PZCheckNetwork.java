/*
 * Network probing helpers. Two methods post the current client time to the checkNetworkState
 * endpoint on a shared executor and only log the reply. Ping runs the system ping command and
 * reduces its exit status to a result string. NetWorkSpeedUtils samples the received-byte counter
 * once a second and sends the computed download speed to a Handler, and it keeps running on its
 * own Timer thread until stopShowNetSpeed is called.
 */
package com.dravorio.sdk.utils;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;

import com.dravorio.sdk.account.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络状态与网速检测
 */
public class PZCheckNetwork {

    //普通网络
    private static final int NORMAL_NETWORK = 1;
    //弱网络
    private static final int WEAK_NETWORK = 2;
    //没有网络
    private static final int NO_NETWORK = 3;

    /**
     * @function 检测网络异常状态
     */
    public static void checkNetworkState() {

        // Runs the blocking syncPostRequest on ThreadPoolManager.EXECUTOR so the caller returns at
        // once; the body carries only clientTime in epoch milliseconds, and only JSONException is
        // caught here.
        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("clientTime", System.currentTimeMillis());
                    // The logged time is read after the response returns, so its difference from
                    // clientTime approximates the round trip.
                    Logger.d("result=" + OkHttpUtils.syncPostRequest(Constants.checkNetworkState, json) + ", time=" + System.currentTimeMillis());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * @function 检测网络异常状态(使用OkHttp)
     */
    public static void checkNetworkStateByOkhttp() {

        ThreadPoolManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("clientTime", System.currentTimeMillis());
                    Logger.d("result=" + OkHttpUtils.syncPostRequest(Constants.checkNetworkState, json) + ", time=" + System.currentTimeMillis());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * ping 指定地址
     *
     * @param ip PING的地址，可以是网址或者ip
     * @return "success"、"failed"，执行出错时为空字符串
     */
    public static String Ping(String ip, int pingTimes, int timeOut) {
        // Exit status 0 gives "success" and any other status gives "failed"; an IOException or an
        // interrupt while starting or waiting gives an empty string. waitFor blocks until ping
        // exits, so call this off the main thread.
        String result;
        String info;
        Process process;
        try {
            // -c sets the packet count and -w a deadline in seconds; because the command is an
            // argument array, ip reaches ping as a single argument with no shell parsing.
            String[] cmd = {"ping", "-c", String.valueOf(pingTimes), "-w", String.valueOf(timeOut), ip};
            process = Runtime.getRuntime().exec(cmd);

            if (process.waitFor() != 0) {
                process.destroy();
                return "failed";
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (InterruptedException e) {
            e.printStackTrace();
            return "";
        }

        // The output is read only after ping has exited and is only printed; it never changes the
        // returned value.
        result = "success";
        try {
            InputStream is = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = new StringBuffer();

            while ((info = reader.readLine()) != null) {
                buffer.append(info);
            }

            System.out.println("Return ============" + buffer.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        process.destroy();
        return result;
    }

    /**
     * 检测网络下行速度
     * @param context
     * @param handler
     */
    public static NetWorkSpeedUtils startCheckNetSpeed(Context context,Handler handler){
        NetWorkSpeedUtils instance = new NetWorkSpeedUtils(context,handler);
        instance.startShowNetSpeed();
        return instance;
    }
    /**
     * Each instance has one Timer and one TimerTask created with it. A TimerTask can be scheduled
     * only once, so a second startShowNetSpeed call on the same instance throws
     * IllegalStateException.
     */
    public static class NetWorkSpeedUtils {
        private Context context;
        private Handler mHandler;

        private long lastTotalRxBytes = 0;
        private long lastTimeStamp = 0;
        private Timer timer;


        public NetWorkSpeedUtils(Context context, Handler handler) {
            this.context = context;
            this.mHandler = handler;
        }

        /**
         * 开启网速检测
         */
        public void startShowNetSpeed() {
            // The baseline is taken before scheduling, so the first report, one second later,
            // covers only traffic since start.
            lastTotalRxBytes = getTotalRxBytes();
            lastTimeStamp = System.currentTimeMillis();

            timer = new Timer();
            timer.schedule(task, 1000, 1000); // 1s后启动任务，每1s执行一次
        }

        /**
         * 停止网速检测
         */
        public void stopShowNetSpeed() {
            // cancel stops future runs; a run already in progress finishes and can still post one
            // message.
            if (timer != null) {
                timer.cancel();
            }
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                showNetSpeed();
            }
        };

        /**
         * 总下载量 kb
         */
        private long getTotalRxBytes() {

            // Gives 0 when per-UID statistics are UNSUPPORTED; otherwise it gives the device-wide
            // received total in KB, truncated, so 2,560 bytes reads as 2.
            return TrafficStats.getUidRxBytes(context.getApplicationInfo().uid) == TrafficStats.UNSUPPORTED ? 0 : (TrafficStats.getTotalRxBytes() / 1024);

        }

        private void showNetSpeed() {
            long nowTotalRxBytes = getTotalRxBytes();
            long nowTimeStamp = System.currentTimeMillis();
            // Example: 100 KB over 1,100 ms gives kbTimes1000 = 100,000, speed = 100,000 / 1,100 =
            // 90 with remainder 1,000, and speedThousandths = 1,000 * 1,000 / 1,100 = 909, so the
            // text is "90.909 kb/s".
            long kbTimes1000=((nowTotalRxBytes - lastTotalRxBytes) * 1000);

            long speed=kbTimes1000/(nowTimeStamp - lastTimeStamp);
            long speedThousandths=kbTimes1000%(nowTimeStamp - lastTimeStamp) * 1000 / (nowTimeStamp - lastTimeStamp);

            lastTimeStamp = nowTimeStamp;
            lastTotalRxBytes = nowTotalRxBytes;

            Message msg = mHandler.obtainMessage();
            // what = 100 tags the speed report for the handler; obj is the formatted text.
            msg.what = 100;
            // %03d zero-pads the fraction, so 5 thousandths print as .005.
            msg.obj = String.format("%s.%03d kb/s", speed, speedThousandths);
            mHandler.sendMessage(msg);
        }

    }

}
