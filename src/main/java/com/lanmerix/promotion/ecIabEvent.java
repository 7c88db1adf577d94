/*
 * Fetches a per-device promotion config over HTTPS on a background thread, caches a non-empty
 * reply in a file under the app's data directory, and hands the text or a fallback to native code
 * on the GL thread. The constructor prepares the cache folder. The order number and product id are
 * read only when the request finishes, so the setters should be called before
 * CheckIabEventFromServer. In purchase mode a loading dialog is shown and later hidden on the UI
 * thread. Static helpers format and compare time strings and show an expiry dialog.
 */
package com.lanmerix.promotion;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;

import com.lanmerix.ew6.EW6Activity;
import com.lanmerix.lib.ecDialog;
import com.lanmerix.lib.ecLogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

public class ecIabEvent {
    private static final String mIabEventUrl="https://dl.promo-host.example/promotion/iab_event/";
    /**
     * Static, so each new instance's constructor overwrites the cache path for all instances.
     */
    private static String mSavePath;
    private String mGameName;
    private String mOrderNum;
    private int mProductId;
    private final static String TAG = ecIabEvent.class.getSimpleName();
    private ProgressDialog mProgressDialog=null;
    public ecIabEvent(ApplicationInfo applicationInfo, String GameName){
        mOrderNum="";
        mProductId=0;
        mGameName=GameName;
        // The cache folder sits directly under dataDir, for example <dataDir>/ecPromotion.
        mSavePath=applicationInfo.dataDir+ File.separator+"ecPromotion";
        File file=new File(mSavePath);
        if (!file.isDirectory()||!file.exists()) {
            file.mkdir();
        }
    }
    /**
     * Each call starts a new thread because CheckIabEvent does blocking network I/O. Calls are not
     * serialized against each other.
     */
    public void CheckIabEventFromServer(boolean isPurchase){
		if( isPurchase)
			new Thread(IabEventServer).start();
		else
			new Thread(IabEventServerSilence).start();

    }
    public void SetOrderNum(String strOrderNum) {mOrderNum=strOrderNum;}
    public void SetProductId(int productId) {mProductId=productId;}
    private Runnable IabEventServer = new Runnable() {
        @Override
        public void run() {
				CheckIabEvent(true);
        }
    };
    private Runnable IabEventServerSilence = new Runnable() {
        @Override
        public void run() {
            CheckIabEvent(false);
        }
    };

    private void CheckIabEvent(boolean isPurchase){
		String json = null;
		InputStream is = null;
		HttpsURLConnection con = null;
		// Only the purchase path shows the loading dialog; the silent path runs without UI.
		if (isPurchase) ShowLoadingDialog();
		try {
			String serial=Build.SERIAL;
			// The request has the form mIabEventUrl?sn=<serial>&game=<mGameName>.
			String remote_url =mIabEventUrl+"?sn="+serial+"&game="+mGameName;
			ecLogUtil.ecLogDebug(TAG,remote_url);
			URL url = new URL(remote_url);
			con = (HttpsURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setUseCaches(false);
			con.setConnectTimeout(5000);
			con.connect();
			is = con.getInputStream();
			json=convertStreamToString(is);
		} catch (Exception e) {
			// Any failure leaves json null, and the finally block then treats the request as
			// having no response.
			e.printStackTrace();
		}finally {
			// Runs on every path. In silent mode no dialog is showing, so the guarded dismiss does
			// nothing.
			HideLoadingDialog();
			if (con != null) con.disconnect();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			File json_file=new File(mSavePath+File.separator+"iab_event.cfg");
			// A non-empty reply overwrites the cached copy for later silent calls.
			if ((json!=null)&&(json.length()>0)){
				try (FileOutputStream output = new FileOutputStream(json_file)) {
					output.write(json.getBytes());
				}catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				// Only the silent path falls back to the cache; a purchase with no reply always
				// gets "error". An empty cache file yields an empty string.
				if (!isPurchase&&json_file.exists() && json_file.isFile()) {
					ecLogUtil.ecLogDebug(TAG, "Read Cache File");
					json = getFileContent(json_file.toString());
				}else
					json="error";
			}
			// The values are copied into finals for the anonymous Runnable, which freezes the
			// order number and product id at this point.
			final String content=json;
			final int productid=mProductId;
			final String ordernum=mOrderNum;
			// queueEvent makes the native call run on the GL renderer thread, not on this worker
			// thread.
			EW6Activity.mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					// A purchase passes the real product id, while the silent check always passes
					// 0.
					if ( isPurchase)
						EW6Activity.nativeDecryptText(content,ordernum,productid);
					else
						EW6Activity.nativeDecryptText(content,ordernum,0);
				}
			});
		}
	}
	/**
	 * Static and posted to the UI thread, so any thread can call it.
	 */
	public static void ShowExpiredDialog(){
		EW6Activity.GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ecDialog.Builder builder = new ecDialog.Builder(EW6Activity.GetContext());
				builder.setMessage("\"假日特惠\"活动已经结束！");
				builder.setTitle("提示");
				// The dialog cannot be cancelled; only the confirm button closes it.
				builder.setCancelable(false);
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
	}
	private void ShowLoadingDialog(){
		EW6Activity.GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LoadingDialog();
			}
		});
	}
	private void LoadingDialog(){
		// The dialog is built lazily and rebuilt after HideLoadingDialog sets it back to null.
		if (mProgressDialog==null) {
			mProgressDialog=new ProgressDialog(EW6Activity.GetContext());
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("请等待.....");
		}
		// The timeout thread starts only when the dialog becomes visible, so one show starts one
		// timer.
		if (!mProgressDialog.isShowing()){
			mProgressDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// This is a safety timeout. Together with the 1000 ms delay in
						// HideLoadingDialog, the dialog closes about 8 seconds after it is shown,
						// even if the request never finishes.
						Thread.sleep(7000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					HideLoadingDialog();
				}
			}).start();
		}
	}
	private void HideLoadingDialog(){
		EW6Activity.GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The Handler is created on the UI thread, so the delayed dismiss also runs there.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The check prevents a second dismiss when both the finally block and the
						// timeout hide the dialog. Nulling the field makes the next show build a
						// new dialog.
						if(mProgressDialog!=null&&mProgressDialog.isShowing()){
							mProgressDialog.dismiss();
							mProgressDialog=null;
						}
					}
				},1000);
			}
		});
	}
    /**
     * Lines are joined with no separator, so "{" and "}" on two lines become "{}". If the read
     * fails, the text read so far is returned, and the stream is closed either way.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * 获取当前北京时间  精确到秒
     */
    public static String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
        // The time is formatted in Asia/Shanghai regardless of the device's time zone.
        TimeZone timeZoneBeijing = TimeZone.getTimeZone("Asia/Shanghai");
        sdf.setTimeZone(timeZoneBeijing);
        return sdf.format(new Date());
    }

    /**
     * 比较两个时间大小
     * @param dateBegin
     * @param dateEnd
     * @return true  dateBegin > dateEnd
     *         false dateBegin <= dateEnd 或解析失败
     */
    public static boolean compareTime(String dateBegin, String dateEnd) {
        // Both strings are parsed with the same default zone. If dateBegin is one second after
        // dateEnd, diff is 1000 and the result is true; equal strings give 0 and false.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
        try {
            Date d1 = sdf.parse(dateBegin);
            Date d2 = sdf.parse(dateEnd);
            long diff = d1.getTime() - d2.getTime();
            if (diff > 0) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }
//读取文件内容
    private static String getFileContent(String file) {
        StringBuilder fileContent = new StringBuilder();
        BufferedReader reader = null;
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so the method
            // returns an empty string.
            InputStreamReader is = new InputStreamReader(new FileInputStream(file),
                    Charset.forName("UTF-8"));
            reader = new BufferedReader(is);
            String line = null;
            while ((line = reader.readLine()) != null) {
                // As in convertStreamToString, the lines are concatenated without separators.
                fileContent.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return fileContent.toString();
    }
}
