/*
 * Gives a Unity game device queries and actions through one fragment singleton: memory from
 * /proc/meminfo and ActivityManager, CPU load from two samples of /proc/stat, battery state,
 * vibration, clipboard, APK install, a manifest channel value and the screen notch size.
 * GetInstance builds the instance from UnityPlayer.currentActivity and attaches it to that
 * activity. The other methods rely on the context, activity and system services it stores. The CPU
 * rate methods sleep, so they block whichever thread calls them.
 */
package com.lorleria.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Debug;
import android.os.Vibrator;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AndroidPluginUtils extends Fragment{
	/**
	 * Shared instance; it stays null until the first GetInstance call.
	 */
	private static AndroidPluginUtils Instance;
	
	private static final String TAG = "AndroidPlugin";
	private Context mContext;
	private Activity mActivity;
	
	private Vibrator myVibrator;
	private ActivityManager mActivityManager;
	
	public static AndroidPluginUtils GetInstance() {
		if (Instance == null) {
			// The fields are filled here as well as in onCreate because the fragment commit runs
			// later, so onCreate may not have run when the caller first uses the returned
			// instance.
			Instance = new AndroidPluginUtils();
			Instance.mActivity = UnityPlayer.currentActivity;
			Instance.mContext = Instance.mActivity.getApplicationContext();
			Instance.myVibrator = (Vibrator)Instance.mActivity.getSystemService(Context.VIBRATOR_SERVICE);
			Instance.mActivityManager = (ActivityManager)Instance.mActivity.getSystemService(Context.ACTIVITY_SERVICE);
			// commitAllowingStateLoss lets the commit go through even if the activity has already
			// saved its state.
			UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(Instance, TAG).commitAllowingStateLoss();
		}
		return Instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reloads the same references when the fragment is created, replacing those set in
		// GetInstance.
		mActivity = UnityPlayer.currentActivity;
		mContext = mActivity.getApplicationContext();
		myVibrator = (Vibrator)mActivity.getSystemService(Context.VIBRATOR_SERVICE);
		mActivityManager = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		// retain this fragment (keep alive when orientation change)
		setRetainInstance(true);
	}
	
	// Get TotalMemory(MB)
	public double getAndroidTotalMemory(){ 
		String memInfoPath = "/proc/meminfo";
	    String firstLine;
	    String[] fields;
	    long totalMemoryKb = 0;
	    try {
	    	FileReader fileReader = new FileReader(memInfoPath);
	    	BufferedReader reader = new BufferedReader(fileReader, 8192);
	    	// Only the first line is read, and it is expected to hold the total. For example,
	    	// "MemTotal:  3809000 kB" gives the second field 3809000, which is about 3719.7 MB.
	    	firstLine = reader.readLine();
	      
	    	fields = firstLine.split("\\s+");
	    	totalMemoryKb = Integer.parseInt(fields[1]);
	    	reader.close();
	     }catch (IOException e) 
	     {
	     }
	     // An IOException leaves the total at 0, so 0.0 is returned.
	     return totalMemoryKb/1024.0;
	}


	public double getAndroidAvailableMemory(){
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mActivityManager.getMemoryInfo(mi);
		// availMem is in bytes, so two divisions by 1024 give MB; for example, 2147483648 bytes
		// gives 2048.0.
		return mi.availMem/1024.0/1024;
	}

	// Get CurProcess Used Memory(MB)
	public double getAndroidCurProgressUsedMemory(String progressName){
		// Returns the Dalvik private dirty memory of the first running process whose name equals
		// progressName, converted from KB to MB, or 0 when no process matches.
		List<ActivityManager.RunningAppProcessInfo> list = mActivityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : list){
			int pid = processInfo.pid;
			String processName = processInfo.processName;
			int[] pids = new int[1];
            pids[0] = pid;
			// The memory query runs for each process, one pid at a time, before the name is
			// compared.
			Debug.MemoryInfo[] memoryInfo =  mActivityManager.getProcessMemoryInfo(pids);
			int memSize = memoryInfo[0].dalvikPrivateDirty;
			if (processName.equals(progressName)){
				return memSize/1024.0;
			}
		}
    	return 0;
	}


	public void setAndroidVibrate(long pattern)
	{
		// pattern is the vibration length in milliseconds.
		myVibrator.vibrate(pattern);
	}
	
	public void setAndroidVibrate()
	{
		// Default pulse of 200 ms.
		setAndroidVibrate(200);
	}
	

	// Get CurProcess CPU - Usage Rate(%)
	public float getAndroidCurProcessCpuUsageRate() {
		// Samples cumulative tick counts twice, 360 ms apart; the rate is this process's share of
		// all ticks spent in that window.
		float totalCpuTime1 = getTotalCpuTime(); 
		float processCpuTime1 = getCurProcessCpuTime(); 
		try { 
			Thread.sleep(360); 
		} catch (Exception e) {} 
		float totalCpuTime2 = getTotalCpuTime(); 
		float processCpuTime2 = getCurProcessCpuTime(); 
		// For example, 1000 total ticks and 50 process ticks between the samples give 5.0; equal
		// totals give 0, so the division never runs with a zero divisor.
		float cpuRate = totalCpuTime2 == totalCpuTime1 ? 0 : 100 * (processCpuTime2 - processCpuTime1) /(totalCpuTime2 - totalCpuTime1);
		return cpuRate;
	} 

	// Get Total CPU - Usage Rate(%)
	public float getAndroidTotalCpuUsageRate() {
		float totalCpuTime1 = getTotalCpuTime(); 
		float idleCpuTime1 = getIdleCpuTime(); 
		try { 
			Thread.sleep(360); 
		} catch (Exception e) {} 
		float totalCpuTime2 = getTotalCpuTime(); 
		float idleCpuTime2 = getIdleCpuTime(); 
		// The busy share is total minus idle, over total; 1000 total ticks with 700 of them idle
		// gives 30.0.
		float cpuRate = totalCpuTime2 == totalCpuTime1 ? 0 : 100 * (totalCpuTime2 -totalCpuTime1 - (idleCpuTime2 - idleCpuTime1)) /(totalCpuTime2 - totalCpuTime1);
		return cpuRate;
	} 
	
	// total CPU 
	// user nice system idle iowait irq softirq stealstolen guest 
	public long getTotalCpuTime() { 
		String[] cpuInfos = null; 
		try { 
			BufferedReader reader = new BufferedReader( new InputStreamReader(new FileInputStream("/proc/stat")), 1000); 
			String load = reader.readLine(); 
			reader.close(); 
			// The first line of /proc/stat starts with "cpu" followed by two spaces, so splitting
			// on single spaces leaves an empty entry at index 1 and the user time at index 2.
			cpuInfos = load.split(" "); 
		} catch (IOException ex) { 
			return 0L;
		} 
		try {
			// Adds user, nice, system, idle, iowait, irq and softirq (indices 2 to 8); a shorter
			// line returns 0.
			return Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3]) + Long.parseLong(cpuInfos[4]) 
				+ Long.parseLong(cpuInfos[6]) + Long.parseLong(cpuInfos[5]) + Long.parseLong(cpuInfos[7]) 
				+ Long.parseLong(cpuInfos[8]);
		}catch (ArrayIndexOutOfBoundsException e) { 
			return 0L;
		} 
	} 
	 
	// process CPU 
	// utime stime cutime cstime 
	public long getCurProcessCpuTime() { 
		String[] cpuInfos = null; 
		try { 
			BufferedReader reader = new BufferedReader( new InputStreamReader(new FileInputStream("/proc/" + android.os.Process.myPid() + "/stat")), 1000); 
			String load = reader.readLine(); 
			reader.close(); 
			cpuInfos = load.split(" "); 
		} catch (IOException ex) {
			return 0L;
		} 
		try {
			// Indices 13 to 16 are utime, stime, cutime and cstime, the 14th to 17th fields of the
			// process's stat line.
			return Long.parseLong(cpuInfos[13]) + Long.parseLong(cpuInfos[14]) + Long.parseLong(cpuInfos[15]) 
				+ Long.parseLong(cpuInfos[16]);
		} catch (ArrayIndexOutOfBoundsException e){
			return 0L;
		}
	} 

	// idle CPU
	// user nice system idle iowait
	public long getIdleCpuTime() { 
		String[] cpuInfos = null; 
		try { 
			BufferedReader reader = new BufferedReader( new InputStreamReader(new FileInputStream("/proc/stat")), 1000); 
			String load = reader.readLine(); 
			reader.close(); 
			cpuInfos = load.split(" "); 
		} catch (IOException ex) {
			return 0L;
		}
		try {
			// Index 5 is the idle time, given the same empty entry at index 1 as in
			// getTotalCpuTime.
			return Long.parseLong(cpuInfos[5]);
		} catch (ArrayIndexOutOfBoundsException e){
			return 0L;
		}
	} 

	//check battery if charging
	public boolean getBatteryChargingState(){
		try {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED); 
			// Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky
			// battery broadcast without subscribing to later ones.
			Intent batteryStatus = mContext.registerReceiver(null, ifilter); 
			if(batteryStatus == null){ 
				return false;
			} 
			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0); 
			// Only the charging status counts; a full or discharging battery gives false, as does
			// any exception.
			if(status == BatteryManager.BATTERY_STATUS_CHARGING){ 
				return true;
			} else{ 
				return false;
			} 
		} catch(Exception e){ 
			return false;
		} 
	} 

	//check battery charging percent level 
	public int getBatteryLevelPercent(){ 
		int percent = 0; 
		try
		{ 
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = mContext.registerReceiver(null, ifilter); 
			int level = batteryStatus.getIntExtra("level", 0); 
			int scale = batteryStatus.getIntExtra("scale", 0); 
			// The integer division runs before the float conversion, so level 57 of scale 100
			// gives 57 and any fraction is dropped. A zero scale or a missing broadcast throws and
			// leaves the result at 0.
			float rawPercent = level * 100 / scale; 
			percent = (int)rawPercent; 
		} catch(Exception e){ 
		} 
			return percent;
	}

	
	public String getIMEI()
	{
		try {
			TelephonyManager telephonyManager = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = telephonyManager.getDeviceId();
			return imei;
		} catch (Exception e) {
			// Any failure, such as a missing permission, is logged and null is returned.
			android.util.Log.w("Exception", "getIMEI:" + e.toString());
		}
		return null;
	}
	
	public void CopyTextToClipboard(String text) {
		try {
			ClipboardManager cm = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText("Label", text));
		} catch(Exception e) {
			
		}
	}

	public void InstallAPK(String apkPath) {
		try {
			Intent intent = new Intent("android.intent.action.VIEW");
			Uri uri = Uri.fromFile(new File(apkPath));
			// From Android N on, the file is shared through a content URI from the FileProvider
			// whose authority is the package name plus ".fileprovider", and the installer is
			// granted read access to it.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", new File(apkPath));
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			mActivity.startActivity(intent);
		} catch(Exception e) {
			android.util.Log.w("Exception", "InstallAPK:" + e.toString());
		}
	}

	public String getChannelStr(){
		try{
			ApplicationInfo appInfo = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
			// Reads the application's "channel_id" meta-data; a missing meta-data bundle or a
			// failed lookup is logged and gives null.
			return appInfo.metaData.getString("channel_id");
		}catch (Exception e) {
			android.util.Log.w("Exception", "getChannelStr:" + e.toString());
		}
		return null;
	}
	public String getDeviceProducer(){
		String manufacturer = android.os.Build.MANUFACTURER;
		return manufacturer;
	}

	/**
	 * Returns the notch size in pixels, or 0 when none is found. On Android P and later only the
	 * platform cutout API is used, whatever the manufacturer. The manufacturer branches apply only
	 * to older releases, and an unmatched manufacturer gives 0.
	 */
	public int getNotchHeight() {
		String manufacturer = android.os.Build.MANUFACTURER;
		if (manufacturer == null || manufacturer.isEmpty())
			return 0;
		int sdkInt = android.os.Build.VERSION.SDK_INT;
		if (sdkInt >= android.os.Build.VERSION_CODES.P) {
			if(hasNotchAndroidP(mActivity)) {
				return getNotchHeightAndroidP(mActivity);
			}
		}
		else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
			if(hasNotchHw(mActivity)) {
				// This branch reports half of the first value from the vendor notch size; for
				// example, 80 becomes 40.
				return (int)(getNotchHeightHw(mContext) * 0.5);
			}
		}
		else if (manufacturer.equalsIgnoreCase("xiaomi")) {
			if(hasNotchXiaoMi(mActivity)) {
				return getNotchHeightXiaoMi(mContext);
			}
		}
		else if (manufacturer.equalsIgnoreCase("oppo")) {
			if(hasNotchOPPO(mActivity)) {
				return getNotchHeightOPPO(mContext);
			}
		}
		else if (manufacturer.equalsIgnoreCase("vivo")) {
			if(hasNotchVIVO(mActivity)) {
				return getNotchHeightVIVO(mContext);
			}
		}
		else if (manufacturer.equalsIgnoreCase("samsung")) {
			if(hasNotchSamsung(mContext)) {
				return getNotchHeightSamsung(mContext, mActivity);
			}
		}
		return 0;
	}
	
	
	@TargetApi(android.os.Build.VERSION_CODES.P)
	private boolean hasNotchAndroidP(Activity activity) {
		boolean ret = false;
		try {
			// getRootWindowInsets can be null before the view is attached; the resulting exception
			// is caught and gives false.
			DisplayCutout cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
			if (cutout != null) {
				List<Rect> rects = cutout.getBoundingRects();
				if (rects != null && rects.size() > 0) {
					ret = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private int getNotchHeightAndroidP(Activity activity) {
		int ret = 0;
		try {
			DisplayCutout cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
			if (cutout != null) {
				// Uses the cutout's left inset and falls back to the right one, so this measures a
				// cutout on a side edge, as in landscape; a cutout only on the top edge gives 0.
				ret = cutout.getSafeInsetLeft();
				if (ret <= 0)
					ret = cutout.getSafeInsetRight();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private boolean hasNotchVIVO(Activity activity) {
		boolean ret = false;
		try {
			Class ftFeature = Class.forName("android.util.FtFeature");
			Method method = ftFeature.getMethod("isFeatureSupport", int.class);
			// The vendor feature class and its method are looked up by reflection; any failure
			// gives false.
			ret = (Boolean) method.invoke(ftFeature, 0x00000020);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private int getNotchHeightVIVO(Context context) {
		int ret = 0;
		try {
			// The notch height is taken to be the system status bar height, here and in
			// getNotchHeightOPPO; it is 0 if that dimension is not defined.
			int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if(identifier > 0) {
				ret = context.getResources().getDimensionPixelSize(identifier);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private boolean hasNotchOPPO(Activity activity) {
		boolean ret = false;
		try {
			// The answer comes from a system feature flag; any failure gives false.
			ret = activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private int getNotchHeightOPPO(Context context) {
		int ret = 0;
		try {
			int identifier = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if(identifier > 0) {
				ret = context.getResources().getDimensionPixelSize(identifier);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private boolean hasNotchXiaoMi(Activity activity) {
		boolean ret = true;
		try {
			Class systemProperties=Class.forName("android.os.SystemProperties");
			Method method=systemProperties.getMethod("getInt",String.class,int.class);
			// The property defaults to 1, so a device without it is treated as notched; only a
			// reflection failure gives false.
			int notch=(Integer)method.invoke(systemProperties,"ro.miui.notch", 1);//第1个参数是参数名称 第2个参数是默认值
			ret = notch==1 ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	private int getNotchHeightXiaoMi(Context context) {
		int ret = 0;
		try {
			// Reads the system dimension notch_height; it is 0 when that dimension is absent.
			int identifier = context.getResources().getIdentifier("notch_height", "dimen", "android");
			if(identifier > 0) {
				ret = context.getResources().getDimensionPixelSize(identifier);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private boolean hasNotchHw(Activity activity){
		boolean ret = false;
		try {
			ClassLoader cl = activity.getClassLoader();
			// The class is loaded through the activity's class loader, so a device without this
			// vendor class throws and gets false.
			Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
			Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
			ret = (Boolean) get.invoke(HwNotchSizeUtil);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	private int getNotchHeightHw(Context context) {
		int[] ret = new int[]{0, 0};
		try {
			ClassLoader cl = context.getClassLoader();
			Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
			Method get = HwNotchSizeUtil.getMethod("getNotchSize");
			ret = (int[]) get.invoke(HwNotchSizeUtil);
			if(ret != null && ret.length > 0) {
				// Only element 0 of the returned array is used.
				return ret[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret[0];
	}

	private boolean hasNotchSamsung(Context context) {
		boolean ret = false;
		try
		{
			Resources resources = context.getResources();
			String cutoutSpec = null;
			// Any non-empty system cutout description counts as a notch; its contents are not
			// checked.
			int resourceId = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
			if (resourceId > 0) {
				cutoutSpec = resources.getString(resourceId);
			}
			if (cutoutSpec != null && !TextUtils.isEmpty(cutoutSpec)) {
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private int getNotchHeightSamsung(Context context, Activity activity) {
		int ret = 0;
		try {
			// Reaches getDisplayCutout through reflection and returns the cutout's left inset; any
			// failure, such as a null cutout, gives 0.
			Method getCutout = WindowInsets.class.getDeclaredMethod("getDisplayCutout");
			Object cutout = getCutout.invoke(activity.getWindow().getDecorView().getRootWindowInsets());
			List<Rect> listRect = new ArrayList<>();
			Class classInfo = cutout.getClass();
			Method getSafeInsetLeft = classInfo.getDeclaredMethod("getSafeInsetLeft");
			// 刘海高宽
			int left = (int) getSafeInsetLeft.invoke(cutout);
			Method getBoundingRects = classInfo.getDeclaredMethod("getBoundingRects");
			listRect.addAll((List) getBoundingRects.invoke(cutout));
			ret = left;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
