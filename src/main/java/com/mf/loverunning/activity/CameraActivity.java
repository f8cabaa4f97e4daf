/*
 * Shows a camera screen that photographs the user's face and uploads the photo for face detection.
 * It then either logs in with that face or enrolls it, as the "type" extra chooses. As surface
 * callback, the activity opens the camera in surfaceCreated, starts the preview in surfaceChanged
 * and releases the camera in surfaceDestroyed. A tap saves a rotated JPEG to the cache folder and
 * passes it to searchFace for type "1" or to Detection otherwise. Each network step runs on its
 * own thread, stores its reply in shared fields such as result and face_token, and posts a code to
 * faceHandler or enrollHandler, which report to MyApplication.mwebview through JavaScript.
 */
package com.mf.loverunning.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mf.loverunning.MyApplication;
import com.mf.loverunning.R;
import com.mf.loverunning.util.CheckUserFaceLogin;
import com.mf.loverunning.util.ConfigUtil;
import com.mf.loverunning.util.CreateFaceSet;
import com.mf.loverunning.util.DetectHttpUtil;
import com.mf.loverunning.util.MPermissionsActivity;
import com.mf.loverunning.util.MyStringRequest2;
import com.mf.loverunning.util.MyToast;
import com.mf.loverunning.util.PreferenceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends MPermissionsActivity implements View.OnClickListener,  SurfaceHolder.Callback {
    /**
     * "1" sends the photo down the face login path in doTakePic; any other value runs enrollment.
     */
    private String type;
    private TextView user_name;
    private String username;
    private String UserName;
    private SurfaceView mySurfacePreview;
    private ImageView close_img;
    private Button face_login_bt;
    private TextView pw_login_bt;
    /**
     * Null until surfaceCreated opens a camera, and null again after doStopPreview or onDestroy
     * releases it; the preview code checks it before use.
     */
    private Camera mCamera;
    private Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private int width;
    private int height;
    /**
     * True only while the preview is running; doTakePic needs it, so a second tap while a photo is
     * being processed is ignored.
     */
    private boolean isPreview;
    private SurfaceHolder surfaceHolder;
    /**
     * Set by doTakePic on every tap and read by the upload and delete steps, which run on worker
     * threads.
     */
    private File file;
    /**
     * Last parsed server reply, written by worker threads and read afterwards by the handlers, so
     * each message is sent only after it is assigned.
     */
    private JSONObject result;
    /**
     * First face token of the latest detection reply; searchFace passes it on to
     * checkFaceTokenLogin, and Detection passes it on to SendData.
     */
    private String face_token;
    private String flag_Detect;
    private int detectResult;
    private String pid;
    private String pkey;
    private String pname;
    private String Password;
    private int addResult;
    private String Rpid;
    private String RPkey;
    private String RPname;
    private String Pmessage;
    private String appSmartLogin;
    private int version_old;
    /**
     * Set to a non-empty value only when an add succeeds and not cleared in this class, so case
     * 1234 checks it together with addResult.
     */
    private String flag_add;
    private Intent intent;
    private String mFaceCallBack;
    private String versionName;
    private int versionCode;
    private MyToast myToast;
    private String request_id;
    private String image_id;
    private String logined_url;
    private Map<String, String> extraHeaders;
    /**
     * Handles the steps of the login path and the failure code 36912, which faceFailed sends for
     * every upload.
     */
    @SuppressLint("HandlerLeak")
    private Handler faceHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 14725://弹框提示 对比失败.检测失败
                    try {
                        // Shows the server's own message from the last reply, then lets the user
                        // shoot again.
                        MyToast.initToast(CameraActivity.this, result.getString("message"));
                        restartPreview();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 54321:
                    // JSONObject.quote turns each value into a JSON string literal with its quotes
                    // and escapes, so the four account fields form valid JSON text.
                    String data = "{\"PassportName\":" + JSONObject.quote(RPname) + ",\"pkey\":" + JSONObject.quote(RPkey) + ",\"Password\":" + JSONObject.quote(Password) + ",\"pid\":" + JSONObject.quote(Rpid) + "}";
                    // The JSON is escaped again so it can sit inside the single-quoted JavaScript
                    // argument; the account is sent first, then the app version, and only then is
                    // the screen closed.
                    MyApplication.mwebview.loadUrl("javascript:_getAccountMessageCallJs('" + escapeJsString(data) + "')");
                    MyApplication.mwebview.loadUrl("javascript:_getVersionNumberCallJs('" + escapeJsString(versionName) + "')");
                    finish();
                    break;
                case 67890://检测到人脸 校验登录
                    checkFaceTokenLogin();
                    break;
                case 15963://未检测到人脸
                    MyToast.initToast(CameraActivity.this, "未检测到人脸,请重试...");
                    restartPreview();
                    break;
                case 36912://上传失败或应答无法解析
                    MyToast.initToast(CameraActivity.this, "人脸检测失败,请重试...");
                    restartPreview();
                    break;
            }
        }
    };
    /**
     * Drives enrollment: code 83 arrives after detection and code 1234 after the face is added.
     * Messages that arrive while result is still null are dropped.
     */
    @SuppressLint("HandlerLeak")
    private Handler enrollHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if(result != null){
                switch (message.what) {
                    case 1234://添加人脸
                        // Enrollment counts as successful only when SendData set flag_add and
                        // addResult is 1. Both outcomes report the face state to the server and then
                        // close this screen.
                        if(flag_add != null && !flag_add.equals("")){
                            if(addResult==1){
                            MyToast.initToast(CameraActivity.this, "成功设置人脸解锁");
                            // Reports face state "1" to the server on success; both failure
                            // branches below send "0" with the same other arguments.
                            MyStringRequest2 myrequest = new MyStringRequest2(CameraActivity.this, ConfigUtil.getChangeFaceState(pid, "1", "2", pkey, pname), new Response.Listener<String>() {
                                @Override
                                public void onResponse(String s) {
                                    Log.e("Response", s);
                                    // The local face state is stored only when the server answers;
                                    // on an error the page callback still runs, but the preference
                                    // keeps its old value.
                                    PreferenceUtils.setPrefString(CameraActivity.this,ConfigUtil.FACEAUTHSTATE,"1");
                                    callFaceCallBack();
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    callFaceCallBack();
                                }
                            });
                            MyApplication.getHttpQueue().add(myrequest);
                            }else{
                                MyToast.initToast(CameraActivity.this, "登录失效导致人脸设置失败,请重新登录");
                                MyStringRequest2 myrequest = new MyStringRequest2(CameraActivity.this, ConfigUtil.getChangeFaceState(pid, "0", "2", pkey, pname), new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String s) {
                                        Log.e("Response", s);
                                        MyApplication.mwebview.loadUrl("javascript:_refreshFacePageCallJs()");
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        MyApplication.mwebview.loadUrl("javascript:_refreshFacePageCallJs()");
                                    }
                                });
                                MyApplication.getHttpQueue().add(myrequest);
                            }
                            // The screen closes as soon as the request is queued; the listeners
                            // run later and touch only the web view, the preferences and the
                            // stored callback name.
                            finish();
                        }else{
                            try {
                                MyStringRequest2 myrequest = new MyStringRequest2(CameraActivity.this, ConfigUtil.getChangeFaceState(pid, "0", "2", pkey, pname), new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String s) {
                                        Log.e("Response", s);
                                        MyApplication.mwebview.loadUrl("javascript:_refreshFacePageCallJs()");
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        MyApplication.mwebview.loadUrl("javascript:_refreshFacePageCallJs()");
                                    }
                                });
                                MyApplication.getHttpQueue().add(myrequest);
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 83://人脸检测结果

                        // Detection sets flag_Detect and detectResult = 1 only when at least one face
                        // was found.
                        if(flag_Detect != null && !flag_Detect.equals("")){
                            if(detectResult==1){
                                // SendData uploads on its own thread and answers with code 1234,
                                // so the preview is not restarted here.
                                SendData();
                            }
                        }else{
                            MyToast.initToast(CameraActivity.this,"未识别到人脸...请重试");
                            restartPreview();
                        }
                        break;
                }
            }
        };
    };
    /**
     * Kept in a field so that the popup's own button can dismiss it.
     */
    PopupWindow pupwindowTime = null;//popupwindow_queryTime
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facelogin);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//透明状态栏
        }
        // The version name read here is later passed to the page by code 54321.
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionName =info.versionName;
        versionCode = info.versionCode;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Screen size in pixels, which initCamera uses as the target when choosing a preview size.
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
        intent = getIntent();
        Bundle bundle = intent.getExtras();
        type = bundle.getString("type");
        // This pid is replaced in initView by the passport ID stored in preferences.
        pid=bundle.getString("pid");
        username = bundle.getString("username");
        // Name of a page function called after a successful enrollment; callFaceCallBack checks
        // its form before calling it.
        mFaceCallBack = bundle.getString("callBack");
        myToast = new MyToast();
        initView();
    }

    private void initView() {
        // Stored login data that is sent with every face request; a missing entry becomes an empty
        // string.
        Password = PreferenceUtils.getPrefString(this,ConfigUtil.PASSWORD,"");
        pid = PreferenceUtils.getPrefString(this,ConfigUtil.PASSPORTID,"");
        pkey = PreferenceUtils.getPrefString(this,ConfigUtil.POWERKEY,"");
        pname = PreferenceUtils.getPrefString(this,ConfigUtil.PASSPORTNAME,"");
        user_name  = findViewById(R.id.user_name_text);
        user_name.setText(username);
        mySurfacePreview =this.findViewById(R.id.my_SurfaceView);
        face_login_bt = this.findViewById(R.id.face_login_bt);
        face_login_bt.setOnClickListener(this);
        close_img = this.findViewById(R.id.close_camera);
        close_img.setOnClickListener(this);
        surfaceHolder = mySurfacePreview.getHolder();
        // Adding this activity as the surface callback is what starts the camera lifecycle;
        // nothing opens the camera before the surface exists.
        surfaceHolder.addCallback(this);
        Display display = this.getWindowManager().getDefaultDisplay();
        // The button takes 40 percent of the screen width, e.g. 432 pixels on a screen 1080 pixels
        // wide.
        face_login_bt.setWidth((int)(display.getWidth()*0.4));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera if surfaceDestroyed has not already done so, so the device camera is
        // not held after the screen goes away.
        if(mCamera !=null){
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Sends the face token from searchFace to log in. On flag "true" the account from data is
     * handed to the page via code 54321, otherwise the server message is shown via 14725. A
     * reply that can't be read goes to faceFailed.
     */
    public void checkFaceTokenLogin(){
        final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("cmd", "unLockByFaceImg");
        params.put("pid", pid);
        params.put("pname", pname);
        params.put("pkey", pkey);
        params.put("LangID", "1");
        params.put("_isAjax", "true");
        params.put("FaceToken", face_token);
        params.put("DeviceName", "Android");
        params.put("AppName", "Android");
        // The request runs on a new thread, and its outcome reaches the UI only through
        // faceHandler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = CheckUserFaceLogin.checkUser(params,"1", PreferenceUtils.getPrefString(CameraActivity.this, ConfigUtil.COOKIE_LOCAL,""));
                try {
                    result = new JSONObject(response);
                    // The photo is removed as soon as the reply parses; if parsing throws,
                    // faceFailed removes it instead.
                    deleteFile(file);
                    Log.e("face_dev_","deleteFile="+file);
                    Log.e("checkUser",result.optString("flag"));
                    // A missing flag throws JSONException and ends in faceFailed, just like a
                    // reply that is not JSON.
                    if(result.getString("flag").equals("true")){
                        // Any missing key in "data" also throws, so code 54321 is sent only once
                        // all three account values are set.
                        Rpid = result.getJSONObject("data").getString("passportID");
                        RPname = result.getJSONObject("data").getString("passportName");
                        RPkey = result.getJSONObject("data").getString("powerKey");
                        Pmessage = result.getString("message");
                        Message msg = new Message();
                        msg.what = 54321;
                        faceHandler.sendMessage(msg);
                    }else{
                        Pmessage = result.getString("message");
                        Message msg = new Message();
                        msg.what = 14725;
                        faceHandler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    faceFailed();
                }
            }
        }).start();
    }
    private void callFaceCallBack() {
        // Only a dotted identifier path passes. For example, "app.onFace" becomes
        // "javascript:app.onFace()", while "alert(1)" fails on its parentheses, and a null name
        // calls nothing.
        if (mFaceCallBack != null && mFaceCallBack.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
            MyApplication.mwebview.loadUrl("javascript:" + mFaceCallBack + "()");
        }
    }

    private static String escapeJsString(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Deletes a file, or for a directory the files inside it, recursively; the directory itself is
     * kept, and a path that does not exist is skipped.
     */
    private void deleteFile(File f){
        Log.e("face_log", "deleteFile"+f);
        if(f.isDirectory()){
            File[] fileList = f.listFiles();
            for(int i=0;i<fileList.length;i++){
                File _f = fileList[i];
                deleteFile(_f);
            }
        }else if(f.exists()){
            f.delete();
        }
    }
    /**
     * 保存bitmap图片至文件中
     *文件字节流保存  FileOutputStream
     * @param bmp
     * @param file
     */
    public static void compressBmpToFile(Bitmap bmp,File file){
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Writes JPEG at quality 70 out of 100, over any earlier file at the same path.
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            Log.e("保存成功",file.toString());
            try {
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * The shot always goes to the same file in the app's own cache folder, overwriting the last
     * one, and that file is deleted after each upload, failed or not. A tap does nothing unless a
     * preview is running.
     */
    public void doTakePic() {
        // The photo lives in a "facecopy" folder under the cache directory, which is created on
        // the first tap.
        File f = new File(getCacheDir(), "facecopy");
        if (!f.exists()) {
            f.mkdirs();
        }
        file = new File(f, "mv_face_test_copy.jpg");
        Log.e("face_dev","file"+file);
        if (isPreview && mCamera != null) {
            // takePicture stops the preview; restartPreview sets the flag again.
            isPreview = false;
            // With the first two callbacks null, only the JPEG callback is given, so data holds
            // the compressed JPEG bytes.
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, Camera camera) {
                    // Decoding, rotating and saving run off the main thread; searchFace and
                    // Detection then start their own threads for the upload.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                            //旋转图片后保存到sdcard
                            Matrix m = new Matrix();
                            // A -90 degree turn swaps width and height, so a 1920 by 1080 shot
                            // becomes 1080 by 1920 before it is saved.
                            m.postRotate(-90);
                            Bitmap bmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
                            if (null != bmp) {
                                compressBmpToFile(bmp, file);
                                // Any type other than "1" goes to Detection, the enrollment path.
                                if (type.equals("1")) {
                                    //请求接口验证图片
                                    Log.d("face_dev", "searchFace");
                                    searchFace();
                                } else {
                                    //请求接口验证图片
                                    Log.d("face_dev", "Detection");
                                    Detection();
                                }
                            }
                        }
                    }).start();
                }
            });
        }
    }

    /**@Title Detection 人脸检测
    */
    private void Detection(){
        // Keeps the first face's token, request ID and image ID for SendData, then reports with
        // code 83 unless an exception sends it to faceFailed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String str = DetectHttpUtil.sendPost(file.toString());
                    result = new JSONObject(str);
                    deleteFile(file);
                    Log.e("face_dev_","deleteFile="+file);
                    Log.e("face_dev_DetectionResult", result.toString());
                    // A reply without a "faces" array throws JSONException and ends in faceFailed.
                    if (result.getJSONArray("faces").length()>0) {
                        face_token = result.getJSONArray("faces").getJSONObject(0).getString("face_token");
                        request_id = result.getString("request_id");
                        image_id = result.getString("image_id");
                        detectResult = 1;
                        flag_Detect = "flag_Detect";
                    }else{
                        // With no faces found, clearing flag_Detect makes case 83 show the retry
                        // toast and restart the preview.
                        detectResult = 0;
                        flag_Detect = null;
                    }
                    Message msg = new Message();
                    msg.what = 83;
                    enrollHandler.sendMessage(msg);
                }catch (MalformedURLException e) {
                    e.printStackTrace();
                    faceFailed();
                }catch (IOException e) {
                    e.printStackTrace();
                    faceFailed();
                }catch(JSONException e) {
                    e.printStackTrace();
                    faceFailed();
                }
            }
        }).start();
    }

    /**
     * Registers the detected face for the stored account. A LinkedHashMap keeps the parameters in
     * insertion order. addResult is 1 only when the server returns flag "true".
     */
    private void SendData(){
        final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("pid",pid);
        params.put("pkey",pkey);
        params.put("pname",pname);
        params.put("_isAjax","true");
        params.put("LangID","1");
        params.put("AppName","Android");
        // RequestID, FaceToken and ImageID all come from the last Detection reply.
        params.put("RequestID",request_id);
        params.put("FaceToken",face_token);
        params.put("ImageID",image_id);
        Log.e("pid",pid);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Log.e("1111","11111");
                    // Sends the parameters together with the cookie stored under COOKIE_LOCAL.
                    String response = CreateFaceSet.addFaceToken(params, PreferenceUtils.getPrefString(CameraActivity.this, ConfigUtil.COOKIE_LOCAL,""));
                    result = new JSONObject(response);
                    Log.e("result",result.toString());
                    if(result.getString("flag").equals("true")){
                        flag_add = "flag_add";
                        addResult = 1;
                    }else{
                        // A flag other than "true" leaves flag_add unchanged, so on a fresh screen
                        // case 1234 takes its no-success branch and reports state "0".
                        addResult = 0;
                    }
                    Message msg = new Message();
                    msg.what=1234;
                    enrollHandler.sendMessage(msg);
                }catch(Exception e){
                    e.printStackTrace();
                    faceFailed();
                }
            }

        }).start();
    }
    /**
     * Uploads the photo and, if at least one face was found, keeps the first token and continues
     * with checkFaceTokenLogin via code 67890. Otherwise code 15963 asks the user to retry, and a
     * failed upload goes to faceFailed.
     */
    public void searchFace() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String str = DetectHttpUtil.sendPost(file.toString());
                    result = new JSONObject(str);
                    deleteFile(file);
                    Log.e("str", str);
                    Log.e("face_dev_","deleteFile="+file);
                    // This is the same test as Detection's "> 0": at least one face was found.
                    if(result.getJSONArray("faces").length()>=1) {
                        face_token = result.getJSONArray("faces").getJSONObject(0).getString("face_token");
                        Message msg = new Message();
                        msg.what = 67890;
                        faceHandler.sendMessage(msg);
                    }else{
                        Message msg = new Message();
                        msg.what = 15963;
                        faceHandler.sendMessage(msg);
                    }
                }catch(IOException e){
                    e.printStackTrace();
                    faceFailed();
                } catch(JSONException e){
                    e.printStackTrace();
                    faceFailed();
                }
            }
        }).start();
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The front camera is preferred; the back camera is used only when no camera faces the
        // front.
        if (hasFrontFacingCamera()) {
            doOpenCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            doOpenCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        try {
            // If doOpenCamera failed, mCamera is still null and this call throws too, so the
            // permission popup is shown here as well.
            mCamera.setPreviewDisplay(surfaceHolder);
        } catch (Exception ex) {
            pupwindowTips("检测到你未进行相机授权！请授权或前往权限中心设置");
            ex.printStackTrace();
        }
    }
    /***
     * 如下是提示公共方法
     */

    private void pupwindowTips(String string) {
        //TODO 1.加载布局  显示PopupWindow
        // 获取LayoutInflater实例
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 这里指定PopupWindow的布局文件
        View contentview = inflater.inflate(R.layout.popubwindow_query_time, null);
        TextView pupub_tips = contentview.findViewById(R.id.pupub_tips);
        pupub_tips.setText(string);
        Button btn_iKnow = contentview.findViewById(R.id.btn_ikonw_time);
        // 设置好参数之后再show
        contentview.setFocusable(true); // 这个很重要
        contentview.setFocusableInTouchMode(true);
        // The popup is sized to its content and takes focus, so key and touch input go to it ahead
        // of the screen below.
        pupwindowTime = new PopupWindow(contentview,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);//设置弹出窗口的宽和高
        pupwindowTime.setFocusable(true);// 取得焦点
        //注意  要是点击外部空白处弹框消息  那么必须给弹框设置一个背景色  不然是不起作用的
        pupwindowTime.setOutsideTouchable(false);
        // Dims the whole activity window to half opacity; the dismiss listener sets it back to 1.
        backgroundAlpha(0.5f);
        pupwindowTime.showAtLocation(contentview, Gravity.CENTER, 0, -200);//显示PopupWindow    注意顶部标题栏
        //TODO 2.监听PopupWindow 消失
        pupwindowTime.setOnDismissListener(new poponDismissListener());
        //TODO 3.监听 按钮事件 点击后  关闭页面并消失pupwindow
        btn_iKnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the popup also closes the camera screen, so after a camera error the
                // user leaves instead of retrying.
                finish();
                pupwindowTime.dismiss();
            }
        });
    }
    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }
    class poponDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            // Restores full opacity whenever the popup goes away.
            backgroundAlpha(1f);
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int surfaceWidth, int surfaceHeight) {
        // Every size or format change reconfigures the camera and restarts the preview.
        doStartPreview(surfaceHolder);
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Releases the camera whenever the surface goes away; surfaceCreated opens it again when
        // the screen returns.
        doStopPreview();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_camera:
                // Closing reports face state "0" for the stored account; the page is refreshed now
                // and again when that request answers.
                changeFace();
                MyApplication.mwebview.loadUrl("javascript:_refreshFacePageCallJs()");
                finish();
                break;
            case R.id.face_login_bt:
                //拍照并验证
                Log.d("face_dev", "doTakePic");
                // The toast appears on every tap, even when doTakePic ignores the tap because no
                // preview is running.
                MyToast.initToast(this, "正在检测人脸,请稍后...");
                doTakePic();
                break;
        }
    }

    /**
     * The camera is released whenever it is open, also while a shot is processed and the preview
     * stands stopped. Setting mCamera to null keeps onDestroy and restartPreview off it.
     */
    public void doStopPreview() {
        if (mCamera != null) {
            isPreview = false;
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** Restarts the preview that takePicture stopped, unless the camera was released meanwhile. */
    private void restartPreview() {
        if (mCamera != null) {
            mCamera.startPreview();
            isPreview = true;
        }
    }

    /** A failed upload or an unreadable reply: the photo is removed and the user may shoot again. */
    private void faceFailed() {
        // The photo is deleted before the message is sent, so the next tap always starts from a
        // fresh file.
        deleteFile(file);
        faceHandler.sendEmptyMessage(36912);
    }
    public void doOpenCamera(int id) {
        Log.d("face_cam", "open camera" + id);
        try{
            // If Camera.open throws, for example when the camera is busy or not permitted, mCamera
            // stays null and the permission popup appears.
            mCamera = Camera.open(id);
            Camera.getCameraInfo(id, mCameraInfo);
        }catch(Exception e){
            pupwindowTips("检测到你未进行相机授权！请授权或前往权限中心设置");
            e.printStackTrace();
        }
    }

   private void changeFace() {
       // Uses the passport ID straight from preferences, the same source initView reads into pid.
       MyStringRequest2 myrequest = new MyStringRequest2(CameraActivity.this, ConfigUtil.getChangeFaceState(PreferenceUtils.getPrefString(CameraActivity.this, ConfigUtil.PASSPORTID,""), "0", "2", pkey, pname), new Response.Listener<String>() {
           @Override
           public void onResponse(String s) {
               Log.e("response",s);
               MyApplication.mwebview.loadUrl("javascript:_refreshFacePageCallJs()");
           }
       }, new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError volleyError) {
               MyApplication.mwebview.loadUrl("javascript:_refreshFacePageCallJs()");
           }
       });
       MyApplication.getHttpQueue().add(myrequest);
    }

    public void doStartPreview(SurfaceHolder holder) {
        // A running preview is stopped before initCamera changes its parameters.
        if (isPreview) {
            mCamera.stopPreview();
        }
        if (mCamera != null) {
            initCamera();
        }
    }

    private void initCamera() {
        Camera.Parameters parameters = mCamera.getParameters();
        // Requests the preview size closest to the screen in portrait, using the screen size read
        // in onCreate.
        Size previewSize = getCloselyPreSize(true, width, height, parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureFormat(ImageFormat.JPEG);
        // Rotates only the on-screen preview by 90 degrees; saved pictures are turned separately
        // in doTakePic.
        mCamera.setDisplayOrientation(90);
        // Takes the first entry of the supported picture sizes; which size that is depends on the
        // order of the device's list.
        parameters.setPictureSize(parameters.getSupportedPictureSizes().get(0).width, parameters.getSupportedPictureSizes().get(0).height);
        mCamera.setParameters(parameters);
        try {
            mCamera.startPreview();
            isPreview = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过对比得到与宽高比最接近的尺寸（如果有相同尺寸，优先选择）
     *
     * @param isPortrait
     * @param surfaceWidth
     * @param surfaceHeight
     * @param preSizeList
     * @return 得到与原宽高比例最接近的尺寸（单位：像素）
     */
    protected Size getCloselyPreSize(boolean isPortrait, int surfaceWidth,
                                     int surfaceHeight, List<Size> preSizeList) {
        int ReqTmpWidth;
        int ReqTmpHeight;
        // 当屏幕为垂直的时候需要把宽高值进行调换，保证宽大于高
        if (isPortrait) {
            ReqTmpWidth = surfaceHeight;
            ReqTmpHeight = surfaceWidth;
        } else {
            ReqTmpWidth = surfaceWidth;
            ReqTmpHeight = surfaceHeight;
        }
        //先查找preview中是否存在与surfaceview相同宽高的尺寸
        for (Size size : preSizeList) {
            if ((size.width == ReqTmpWidth) && (size.height == ReqTmpHeight)) {
                return size;
            }
        }
        // 得到与传入的宽高比最接近的size
        float reqRatio = ((float) ReqTmpWidth) / ReqTmpHeight;
        float curRatio, deltaRatio;
        float deltaRatioMin = Float.MAX_VALUE;
        Size retSize = null;
        for (Size size : preSizeList) {
            curRatio = ((float) size.width) / size.height;
            deltaRatio = Math.abs(reqRatio - curRatio);
            // Strict less-than keeps the first size among equal ratios; an empty list returns
            // null.
            if (deltaRatio < deltaRatioMin) {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }
        return retSize;
    }

    public static boolean hasBackFacingCamera() {
        return checkCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static boolean hasFrontFacingCamera() {
        return checkCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Camera.getNumberOfCameras first appeared in Gingerbread, so on older systems the method
     * reports no camera of either facing.
     */
    private static boolean checkCameraFacing(final int facing) {
        if (getSdkVersion() < Build.VERSION_CODES.GINGERBREAD) {
            return false;
        }
        final int cameraCount = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // One CameraInfo object is reused for every index, and the loop stops at the first camera
        // that faces the requested way.
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            if (facing == info.facing) {
                return true;
            }
        }
        return false;
    }
    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }
}
