/*
 * Downloads an APK from the URL passed in the launching Intent to the file path also passed in,
 * showing a horizontal progress dialog, then hands the file to the system installer. onCreate
 * reads the extras, builds the dialog, then shows it and starts a worker thread running
 * DownloadFileThreadTask. That task calls getFile and, if it gets a file back, calls install. The
 * dialog and apkFile are shared between the main thread and the worker thread.
 */
package com.mf.loverunning.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.mf.loverunning.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadApk_Activity extends Activity {
    /**
     * The maximum is set to the response's content length and the progress to the bytes written so
     * far, both from the worker thread.
     */
    private ProgressDialog dialog;  //进度条对话框
    /**
     * Written by the worker thread; null after a failed download, which skips install.
     */
    private File apkFile;
    private String downLoadUrl;//下载地址
    /**
     * Full path including the file name; getFile creates or overwrites the file here.
     */
    private String filepath;//路径+保存名称


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_apk_);
        // The order matters: the task copies the URL and path when it is built, and the dialog
        // must exist before StartDownLoad shows it.
        initGetData();
        initView();
        StartDownLoad();
    }

    /**
     * 取得传进来的数据
     */
    private void initGetData() {
        Intent intent = getIntent();
        downLoadUrl = intent.getStringExtra("downLoadUrl");
        filepath = intent.getStringExtra("filepath");
        Log.e("print", downLoadUrl+"---"+filepath);
    }

    /**
     * 初始化布局
     */
    private void initView() {
        //初始化进度条
        dialog = new ProgressDialog(this);
        dialog.setTitle("正在下载");    //进度条的标题
        // Not cancelable, so only code closes it: the dismiss in getFile or the checks in the
        // task.
        dialog.setCancelable(false);    //不能手动取消下载进度对话框
        // Determinate, so the bar reflects setProgress against setMax.
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    /**
     * 开始下载
     */
    private void StartDownLoad() {
        DownloadFileThreadTask downloadFileThreadTask = new DownloadFileThreadTask(downLoadUrl,filepath);
        //显示进度条
        dialog.show();
        // Network I/O runs on a separate thread to keep it off the main thread.
        new Thread(downloadFileThreadTask).start();
    }

    /*
     * 从服务器下载APK文件并保存到指定路径，失败时返回null
     */
    public File getFile(String path, String filepath) {
        File file = null;
        try {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(5000);
            int total = conn.getContentLength();
            dialog.setMax(total);
            Log.i("conn.getResponseCode()", conn.getResponseCode() + "");
            // Only 200 counts as success; any other status reaches the throw below and shares the
            // failure path.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();//TODO 注意访问网络时检查权限问题
                file = new File(filepath); //在指定的文件夹中创建文件
                FileOutputStream fos = new FileOutputStream(file);

                // Copies in 1 KB chunks and accumulates bytes for the progress bar, e.g. a
                // 3000-byte body read as 1024, 1024 and 952 reports 1024, 2048 and 3000.
                byte[] buffer = new byte[1024];
                int len;
                int process = 0;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    process += len;
                    dialog.setProgress(process);
                }
                dialog.dismiss();
                fos.flush();
                fos.close();
                is.close();
                return file;
            }
            // A non-200 status becomes an IOException so it gets the same toast-and-finish
            // handling as network errors.
            throw new IOException("HTTP " + conn.getResponseCode());
        } catch (IOException e) {
            e.printStackTrace();
            // 在后台线程中调用，Toast需在主线程显示
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DownloadApk_Activity.this, "下载APK失败", Toast.LENGTH_SHORT).show();
                }
            });
            finish();
        }

        return null;
    }

    /**
     * 下载APK并在成功后安装
     */
    private class DownloadFileThreadTask implements  Runnable {
        /**
         * Copies of the URL and path taken when the task is created.
         */
        private String path,filepath;
        public DownloadFileThreadTask(String path, String filepath) {
            this.path = path;
            this.filepath =filepath;
        }

        @Override
        public void run() {
            // getFile handles IOException itself and returns null, so this catch only sees other
            // exceptions.
            try {
                Log.i("DownloadApk", "11111111111111111111");
                apkFile = getFile(path,filepath);
                Log.i("print", "下载更新apk成功");
                if (dialog != null && dialog.isShowing()) {      //如果正在下载中，就把下载弹窗关闭
                    dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    apkFile = null;
                }
                finish();
            }
            // A null apkFile means the download failed and the activity was already finished, so
            // nothing is installed.
            if (apkFile != null) {
                install(apkFile);       //运行安装APP
            }
        }
    }

    /**
     * 运行安装APP
     *
     * @param file
     */
    private void install(File file) {
        // ACTION_VIEW with the APK MIME type opens the file with the package installer; this
        // activity finishes before the installer is launched.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        finish();
        startActivity(intent);
    }
}
