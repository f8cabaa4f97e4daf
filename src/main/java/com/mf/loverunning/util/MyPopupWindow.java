/*
 * Shows a full-screen app-update popup and, when its button is pressed, downloads an APK through
 * the system DownloadManager and opens the package installer once the file arrives. showPopw2
 * builds the view and wires the close icon and the start button. The start button clears older
 * unfinished downloads, enqueues the new one, starts a Handler loop that polls progress into the
 * button label every PROGRESS_DELAY ms, and registers DownloadReceiver for completion. The
 * download id, destination path, total size, receiver and polling flag are shared fields: dismiss
 * and the receiver both stop polling and unregister the receiver, and dismiss also cancels any
 * download still recorded. Call showPopw2 before isShowing, isForced or dismiss, since those read
 * views it creates.
 */
package com.mf.loverunning.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mf.loverunning.R;

import java.io.File;
import java.text.NumberFormat;

public class MyPopupWindow {

    Context context;
    private static final String TAG = "MyPopupWindow";
    private static final int PROGRESS_DELAY = 4000;

    private View popwView2 = null;
    private RelativeLayout rl_update_parent;
    private ImageView iv_update_colse;
    private Button bt_start_update;
    private TextView update_text, vision_text;
    private PopupWindow popupWindow2 = null;

    private DownloadReceiver mDownloadReciver;
    /**
     * Absolute path in the public Downloads directory where the APK is written; it is set on each
     * start press and read by the receiver.
     */
    private String mDestApkFile;

    String mDownloadText;
    /**
     * DownloadManager id of the current task, where 0 means none. dismiss skips removal when it is
     * 0 and resets it to 0 after removing the task.
     */
    long mDownloadingId;
    /**
     * Expected APK size in bytes, filled by polling and again on completion; the receiver installs
     * only when the file length equals it.
     */
    long mTotalSize;

    Handler handler = new Handler();
    /**
     * Keeps startProgressChecker from starting a second polling loop on the same Handler.
     */
    private boolean isProgressCheckerRunning = false;

    public MyPopupWindow(Context context) {
        this.context = context;
    }

    public void showPopw2(String loadApkUrl, boolean compelUpdate, String uodateContext, String insideVersion) {
        popwView2 = LayoutInflater.from(context).inflate(R.layout.show_updata, null);
        popupWindow2 = new PopupWindow(popwView2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow2.showAtLocation(popwView2, Gravity.CENTER, 0, 0);
        popupWindow2.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        rl_update_parent = popwView2.findViewById(R.id.rl_update_parent);
        rl_update_parent.setAlpha(0.5f);
        iv_update_colse = popwView2.findViewById(R.id.iv_update_colse);
        bt_start_update = popwView2.findViewById(R.id.bt_start_update);
        update_text = popwView2.findViewById(R.id.update_text);
        vision_text = popwView2.findViewById(R.id.vision_text);
        vision_text.setText(insideVersion);
        update_text.setText(uodateContext);
        // A forced update hides the close icon, so this popup offers no way to dismiss itself;
        // isForced reads this visibility back.
        if (compelUpdate) {
            iv_update_colse.setVisibility(View.GONE);
        } else {
            iv_update_colse.setVisibility(View.VISIBLE);
        }

        iv_update_colse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        bt_start_update.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A registered receiver means a download is already in progress, so repeated
                // presses don't enqueue a second one.
                if (mDownloadReciver != null)
                    return;

                // Takes everything after the last slash as the file name; for example, a URL
                // ending in /files/app.apk gives app.apk.
                String filename = loadApkUrl.substring(loadApkUrl.lastIndexOf("/") + 1);
                mDestApkFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + filename;
                File desFile = new File(mDestApkFile);
                // An older file with the same name is deleted first, so the length check on
                // completion only sees the new download.
                if (desFile.exists()) {
                    FileUtil.deleteFile(desFile);
                }

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(loadApkUrl));
                request.setMimeType("application/vnd.android.package-archive");
                String userAgent = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 7 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Safari/537.36";
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(context.getString(R.string.downloading_wait));
                request.setTitle(filename);

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                // Called with remove=true before enqueue because it removes every unfinished
                // download this app can see; calling it after enqueue would cancel the new task
                // too.
                checkProgress(true, mDestApkFile);

                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                mDownloadingId = dm.enqueue(request);
                Log.d(TAG, "new task:" + mDownloadingId);

                mDownloadText = context.getString(R.string.downloading);
                // Seeds the label with 00% until the first poll formats a real percentage into the
                // same downloading string.
                bt_start_update.setText(String.format(mDownloadText, "00%"));

                // Polls once right away, then every PROGRESS_DELAY ms until stopped.
                startProgressChecker();

                mDownloadReciver = new DownloadReceiver();
                // Listens for every completion broadcast; the receiver does not read the id from
                // the intent and queries mDownloadingId instead.
                context.registerReceiver(mDownloadReciver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            }

        });
    }
    public boolean isShowing() {
        return popupWindow2.isShowing();
    }
    public boolean isForced(){
        // Derived from the close icon, which showPopw2 hides for a forced update.
        return iv_update_colse.getVisibility()!=View.VISIBLE;
    }
    /**
     * Stops polling, unregisters the receiver if one is set and cancels the tracked download
     * before closing, so closing during a download abandons it. The null check and reset keep a
     * second dismiss from unregistering twice.
     */
    public void dismiss() {
        stopProgressChecker();
        if (mDownloadReciver != null) {
            context.unregisterReceiver(mDownloadReciver);
            mDownloadReciver = null;
        }

        if (mDownloadingId != 0L) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.remove(mDownloadingId);
            Log.d(TAG, "remove the download:" + mDownloadingId);
            mDownloadingId = 0L;
        }
        popupWindow2.dismiss();
    }

    /**
     * Runs on the completion broadcast. It stops polling, unregisters itself, restores the button
     * label and refreshes mTotalSize from the task. It installs only when the file exists with a
     * positive size equal to that total, and otherwise shows a failure toast; for example, a
     * 3,000,000-byte file against a 5,000,000-byte total fails the check.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            File destFile = new File(mDestApkFile);
            Log.d(TAG, "mDestApkFile:" + mDestApkFile + " " + destFile.exists());

            if (!TextUtils.isEmpty(mDestApkFile)) {
                stopProgressChecker();
                MyPopupWindow.this.context.unregisterReceiver(this);
                mDownloadReciver = null;
                bt_start_update.setText(R.string.download);
                // The finished download's own size; a poll may not have seen it while it ran.
                Cursor c = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
                        .query(new DownloadManager.Query().setFilterById(mDownloadingId));
                if (c.moveToFirst())
                    mTotalSize = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                c.close();

                Log.d(TAG, "length:" + destFile.length() + " mTotalSize:" + mTotalSize);
                if (destFile.exists() && mTotalSize > 0 && destFile.length() == mTotalSize)
                    installNormal(context, mDestApkFile);
                else
                    Toast.makeText(context, R.string.download_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Opens the installer for the APK. From Android N a file: URI cannot be handed to another app,
     * so a FileProvider content URI with a read grant is used; earlier versions take the plain
     * file URI. NEW_TASK is needed because the context may not be an activity.
     */
    private static void installNormal(Context context, String apkPath) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File apkFile = new File(apkPath);
            Uri apkUri = FileProvider.getUriForFile(context, "com.mf.loverunning.downloadFileProvider", apkFile);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //添加这一句表示对目标应用临时授权该Uri所代表的文件
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.setDataAndType(
                    Uri.fromFile(new File(apkPath)),
                    "application/vnd.android.package-archive");
        }
        context.startActivity(install);
    }

    private void checkProgress(boolean remove, String desName) {
        DownloadManager.Query query = new DownloadManager.Query();
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Status values are bit flags, so the complement of SUCCESSFUL|FAILED matches pending,
        // running and paused downloads.
        query.setFilterByStatus(~(DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED));
        Cursor c = dm.query(query);
        if (!c.moveToFirst()) {
            c.close();
            return;
        }
        do {
            long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
            double total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            double progress = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // While the total is unknown (-1) or 0 this quotient has no use, and it is only
            // applied when total > 0. For example, 2,500,000 of 5,000,000 bytes gives 0.5, which
            // the locale's percent format shows as 50%.
            double percent = progress / total;
            // With remove=true every listed task is cancelled; otherwise only the row matching
            // mDownloadingId updates the label and mTotalSize.
            if (remove) {
                dm.remove(id);
            } else if (id == mDownloadingId && total > 0) {
                bt_start_update.setText(String.format(mDownloadText, NumberFormat.getPercentInstance().format(percent)));
                mTotalSize = (long) total;
            }
        } while (c.moveToNext());
        c.close();
    }

    /**
     * The finally block reposts even when a poll throws, so the loop keeps running every
     * PROGRESS_DELAY ms until stopProgressChecker removes it.
     */
    private Runnable progressChecker = new Runnable() {
        public void run() {
            try {
                checkProgress(false, "");
            } finally {
                handler.postDelayed(progressChecker, PROGRESS_DELAY);
            }
        }
    };

    private void startProgressChecker() {
        if (!isProgressCheckerRunning) {
            // The first run happens synchronously on the calling thread and schedules the next one
            // through the Handler.
            progressChecker.run();
            isProgressCheckerRunning = true;
        }
    }

    private void stopProgressChecker() {
        // Clearing the flag lets a later start press begin a new loop.
        handler.removeCallbacks(progressChecker);
        isProgressCheckerRunning = false;
    }
}
