/*
 * Serves three JavaScript actions through execute. getVersion reports the installed package's
 * version name, version code and debuggable state as one comma-joined string. openUrlFile hands a
 * URL to the system ACTION_VIEW handler. update asks for storage access, shows a spinner and
 * downloads the URL on a background thread into update.apk in the external cache directory, then
 * installUpdate launches the package installer on that file. mContext is set from the current
 * activity on every execute call and every helper reads it, so none of them may run before
 * execute.
 */
package com.jalsaro.cordova.plugin.updateapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Cordova 插件：获取版本信息、打开url、下载并安装新版本apk。
 */
public class UpdateApp extends CordovaPlugin {
	/**
	 * Null until the first execute call; reassigned on each call so helpers always use the
	 * activity current at that time.
	 */
	public Context mContext;
	// 申请的权限类
	private PermissionManager mPermissionMgr;
    /**
     * Built by showVersionUpdate and cancelled from the download thread on both the success and
     * the failure path.
     */
    private ProgressDialog pBar;
    
    private String versionName;
    private int versionCode;
    private String apkFullName;
    
    /**
     * Passed to startActivityForResult for the all-files-access settings screen and matched in
     * both result callbacks; results carrying any other code are ignored.
     */
    private final int REQUEST_CODE=999;
    
    /**
     * These three overrides answer true for every URL, so the plugin lets the WebView navigate to,
     * request from and expose the bridge to any address.
     */
    @Override
    public Boolean shouldAllowNavigation(String url){
    	return true;
    }
    
    @Override
    public Boolean shouldAllowRequest(String url){
    	return true;
    }
    
    @Override
    public Boolean shouldAllowBridgeAccess(String url){
    	return true;
    }
    
    private void writeFile(){
    	return;
    }
    
    /**
     * Returns at once without waiting for the user's choice, so the update action goes on to
     * download whatever the outcome. From Android 11 (R) it checks all-files access and, if that
     * is missing, opens the settings screen and awaits onActivityResult. Below R it calls
     * PermissionManager's checkAllPermission and then getAllPermission, in that order.
     */
    private void requestPermission(Context context){
     	 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			 Log.w("xxx", "申请android 11及以上版本的权限 ！");
     		 if(Environment.isExternalStorageManager()){
     			 Toast.makeText(mContext, "本身就具有权限，无须获取", Toast.LENGTH_SHORT).show();
     		 }else{
     			// 启动activity对应的intent的权限设置"android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION"
     			 Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
     			 // The "package:<name>" data narrows the settings screen to this app's own entry.
     			 intent.setData( Uri.parse("package:"+context.getPackageName()) );
     			 cordova.startActivityForResult(this, intent, REQUEST_CODE);
     		 }
     	 
     	 }else{
			 Log.w("xxx", "申请android 10及以下版本的权限 ！");

     		 mPermissionMgr = PermissionManager.getInstance(mContext);
     		 mPermissionMgr.checkAllPermission();
     		 mPermissionMgr.getAllPermission();
     	 }
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
    	// Only code 999 is handled, and success requires both READ and WRITE external storage to
    	// be granted.
    	if(requestCode==REQUEST_CODE){
    		// REQUEST_CODE = 999
    		if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
	   			 Toast.makeText(mContext, "存储权限获取成功1", Toast.LENGTH_SHORT).show();
	   			writeFile();
	   		 }else {
	   			 Toast.makeText(mContext, "存储权限获取失败1", Toast.LENGTH_SHORT).show();
	   		 }
    	}
    }
	
	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	super.onActivityResult(requestCode, resultCode, data);
	    	if(requestCode==REQUEST_CODE){
	    		// Only R and above is rechecked, because only that branch of requestPermission
	    		// launched the settings activity.
	    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
	    			if(Environment.isExternalStorageManager()){
	    				Toast.makeText(mContext, "存储权限获取成功2", Toast.LENGTH_SHORT).show();
	   			 		writeFile();
	   		 		}else {
	   		 			Toast.makeText(mContext, "存储权限获取失败2", Toast.LENGTH_SHORT).show();
	   		 			writeFile();
	   		 		}
	    		}
	    	}
	    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    	this.mContext = this.cordova.getActivity();
    	
    	if ("getVersion".equals(action)) {
    		
            try{
				// This local shadows the versionName field, so the field is left untouched.
				String versionName = getVersionName();
            	int versionCode = getCurrentVerCode();
            	String appVersionDebugState = getDebugState();
            	// For example, name "2.0", code 12 and a non-debuggable build give
            	// "2.0,12,release"; if the package lookup fails the result is ",-1,unkown".
            	String msg=versionName+","+versionCode+","+appVersionDebugState;
            	callbackContext.success(msg);
            }catch (Exception e){
                callbackContext.error(e.getMessage());
            }
            // True means the action was recognised, even when the error callback was used.
            return true;
            
        }
    	
    	else if("openUrlFile".equals(action)){
            try {
                // A missing first argument makes getString throw JSONException, which the catch
                // below turns into an error callback.
                if(args.getString(0) == null){
                    callbackContext.error("调用com-jalsaro-cordova-plugin-updateapp插件的openUrlFile方法时，没有传入必须的参数url!");
                    return true;
                }else{
                    String url = args.getString(0);
                    this.openUrlFile(url);
                    // Success only means the viewer intent was started, not that anything was
                    // opened.
                    callbackContext.success("");  // Thread-safe.
                }
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
            return true;
        } 
    	
    	else if ("update".equals(action)) {
            try {
            	//请求文件存储权限
            	requestPermission(this.mContext);

            	if(args.getString(0) == null){
                    callbackContext.error("调用com.dct.phonegap.updateapp插件的update方法时，没有传入必须的参数url!");
                    return true;
                }else if(args.getString(0).length()==0){
                    callbackContext.error("调用com.dct.phonegap.updateapp插件的update方法时，传入的参数url的值是0长字符串没有内容!");
                    return true;
                }else{
                    String url = args.getString(0);
                    
                     showVersionUpdate(url);
                     
                     // Success is reported as soon as the download thread is launched; download
                     // and install failures reach the user only as a Toast, never through this
                     // callback.
                     callbackContext.success("");  // Thread-safe.
                }
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
            return true;
        } 
    	
    	// False tells Cordova the action name is unknown.
    	return false;

    }
    
    /**
     * Returns -1 when the package lookup fails.
     */
    private int getCurrentVerCode() {
        int verCode = -1;
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi;
        String pkName = mContext.getPackageName();
        try {
            pi = pm.getPackageInfo(pkName, 0);
            verCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }
    
    /**
     * Returns an empty string when the package lookup fails.
     */
    private String getVersionName() {
        String verName = "";
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi;
        String pkName = mContext.getPackageName();
        try {
            pi = pm.getPackageInfo(pkName, 0);
            verName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }
    
    //获取debug还是release模式
    private String getDebugState() {
	    PackageManager pm = mContext.getPackageManager();
	    PackageInfo pi;
	    String pkName = mContext.getPackageName();
	        
	    String debugState = "";
	    try {
	        pi = pm.getPackageInfo(pkName, 0);
	        ApplicationInfo info = pi.applicationInfo;
	        //判断 ApplicationInfo.FLAG_DEBUGGABLE 是否包含在 applicationInfo.flags 中
	        if ((0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
	            debugState = "debug";
	        } else {
	            debugState = "release";
	        }
	    } catch (Exception e) {
	        // Any failure yields the literal "unkown", which callers receive as the third field of
	        // the getVersion string.
	        debugState = "unkown";
	    }
	    return debugState;
	}

    /*
     * Get remote apk info by jsonString:{"ApkFullName":"Product-4.apk","VersionName":"1.0.0","VersionCode":1}.
     */
    private void getRemoteJSON(String jsonPath) throws ClientProtocolException, IOException, JSONException {
        // The whole body is gathered line by line, with a newline appended after each line, and
        // then parsed once as a JSON object.
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        
        //连接超时
        HttpParams httpParameters = client.getParams();
        // Connecting may take 30 seconds and waiting for data 50 seconds before the call throws.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 50000);
        
        HttpGet myget = new HttpGet(jsonPath);
        HttpResponse response = client.execute(myget);
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
                String line = null;
                while ((line = reader.readLine()) != null) {
                    builder.append(line + "\n");
                }
                reader.close();
            } catch (Exception e) {
                // A read failure is only logged, so parsing goes on with whatever text was
                // gathered.
                Log.e(e.getMessage(), Log.getStackTraceString(e));
            }
        }

        // An empty body makes nextValue throw JSONException, and a top-level array or string fails
        // the cast with ClassCastException.
        JSONObject dbjson = (JSONObject)new JSONTokener(builder.toString()).nextValue();
        
        // With the sample body, apkFullName becomes "Product-4.apk", versionName "1.0.0" and
        // versionCode 1. A missing key throws after any earlier fields have already been set.
        this.apkFullName = dbjson.getString("ApkFullName");
        this.versionName = dbjson.getString("VersionName");
        this.versionCode = dbjson.getInt("VersionCode");
        
    }
  
  
    /**
     * Show the download progress dialog and start downloading the apk.
     * 
     */
    private void showVersionUpdate(String file) {
        //构建对话框  
        pBar = new ProgressDialog(mContext);
        // The dialog cannot be dismissed, so it stays up until the download thread cancels it.
        pBar.setCancelable(false);
           pBar.setTitle("");
        pBar.setMessage("下载中...");
        pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        
        downFile(file);

    }
    
    private void downFile(final String url) {
    	
    	pBar.show();
        
        // The network transfer runs off the calling thread because Android forbids network I/O on
        // the main thread.
        new Thread() {
        	
            public void run() {
                FileOutputStream output = null;
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                try {
                    HttpResponse response = client.execute(get);
                    // Any status of 300 or more becomes an IOException carrying the status line,
                    // which the catch shows in a Toast.
                    if (response.getStatusLine().getStatusCode() >= 300) {
                        throw new IOException(response.getStatusLine().toString());
                    }
                    HttpEntity entity = response.getEntity();
                    InputStream input = entity.getContent();
                    if (input != null) {
                      	 // The name is fixed, so each download overwrites the previous file.
                      	 File file = new File(mContext.getExternalCacheDir(), "update.apk");
	                	
						Log.w("xxx", "准备检查目录【" + file.getAbsolutePath() + "】是否存在！");
	                	// The parent is the external cache directory itself, created here if it is
	                	// absent.
	                	File parentFile = new File(file.getParent());
	                	if (!parentFile.exists()) {
							Log.w("xxx", "目录【" + mContext.getExternalCacheDir() + "】不存在！");
							boolean result = parentFile.mkdirs();
							Log.w("xxx", "创建目录【" + mContext.getExternalCacheDir() + "】，结果：" + result);

	                	}else{
							Log.w("xxx", "目录【" + mContext.getExternalCacheDir() + "】存在！");
							// FileOutputStream would create the file anyway; createNewFile only
							// runs when the directory already exists.
							file.createNewFile();
						}
                       	
                       	Log.w("xxx", "准备打开输出流写入文件：" + mContext.getExternalCacheDir() + "update.apk");
                       	output = new FileOutputStream(file);
						Log.w("xxx", "打开了输出流！");

                       	//读取大文件
                       	int readSize = 0;
                       	// The file is copied in 1 KB chunks until read returns -1 at the end of
                       	// the stream.
                       	byte[] buffer = new byte[1024];
                       	while( (readSize=(input.read(buffer)))!=-1){
                       		output.write(buffer,0,readSize);
                        }
                    }
                    // The spinner is dismissed before the installer opens, so it does not cover
                    // the install screen.
                    pBar.cancel();
                    output.flush();
                    if (output!=null){
                        output.close();
                    }
                    //自动弹出安装的任务
                    installUpdate();
                    
                } catch (final Exception e) {
                	// A Toast needs a thread with a Looper, so the message is posted to the UI
                	// thread instead of being shown from this worker.
                	pBar.cancel();
                	cordova.getActivity().runOnUiThread(new Runnable() {
                		public void run() {
                			Toast.makeText(mContext, "安装新版本app失败！错误信息"+e.getMessage(), Toast.LENGTH_LONG).show();
                		}
                	});
                } finally {
                	// The stream is closed a second time here to cover failure paths, and shutting
                	// down the connection manager releases the HTTP connection.
                	try {
                		if (output != null) {
                			output.close();
                		}
                	} catch (IOException e) {
                	}
                	client.getConnectionManager().shutdown();
                }
            }
        }.start();

    }
  
  
  /**
   * A missing file only logs and shows a Toast; building and starting the install intent still
   * goes ahead.
   */
  private void installUpdate() {
      try {
		  Log.w("xxx", "下载阶段完成，进入准备安装apk阶段！");
          File file = new File(mContext.getExternalCacheDir(), "update.apk");
          if (!file.exists()) {
			  Log.w("xxx", "没有找到了待安装的下载好的文件【" + file.getAbsolutePath() + "】！");
			  Toast.makeText(mContext, "没有找到下载到手机中的新版本app（" + file.getAbsolutePath() + "）！", Toast.LENGTH_LONG).show();
		  } else {
			  Log.w("xxx", "找到了待安装的下载好的文件【" + file.getAbsolutePath() + "】！");
		  }
          Intent intent = new Intent(Intent.ACTION_VIEW);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			  Log.w("xxx", "用FileProvider方式查找待安装的下载好的文件是否存在！");
              // 参数1:上下文, 参数2:Provider主机地址 和配置文件中保持一致,参数3:共享的文件
              Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".com_jalsaro_cordova_plugin_updateapp_FileProvider", file);

			  Log.w("xxx", "用FileProvider方式找到了待安装的下载好的文件，准备启动安装！下载到手机中的apk文件名：" + uri.toString());

			  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              // The read grant lets the installer open the content URI, which it could not do
              // otherwise.
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              intent.setDataAndType(uri, "application/vnd.android.package-archive");
          } else {
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              // Before N, a plain file URI to the same cache path is accepted.
              intent.setDataAndType(Uri.fromFile(new File(mContext.getExternalCacheDir(), "update.apk")), "application/vnd.android.package-archive");
          }
		  Log.w("xxx", "已经启动了安装！");

		  mContext.startActivity(intent);

      } catch (Exception e) {
		   Log.w("xxx", "安装新版本app失败！错误信息" + e.getMessage());

		  Toast.makeText(mContext, "安装新版本app失败！错误信息" + e.getMessage(), Toast.LENGTH_LONG).show();
      }
  }

    /**
     * If no app can handle the URI, startActivity throws ActivityNotFoundException, which
     * execute's catch reports through the error callback.
     */
    private void openUrlFile(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        mContext.startActivity(intent);
    }
    
}
