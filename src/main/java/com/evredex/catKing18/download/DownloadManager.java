/*
 * Downloads APKs for installing, launches installed packages and offers self-updates, all through
 * the activity from MainActivity.getInstance(). downloadApk returns an id at once and does the
 * transfer on its own thread. When the transfer ends, it hands the file to the system installer
 * through an ACTION_VIEW intent posted back to the UI thread. checkUpdate feeds downloadApk
 * through a dialog when the server's version is newer than the installed one. The singleton holds
 * nothing but the id counter.
 */
package com.evredex.catKing18.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.evredex.catKing18.MainActivity;
import com.evredex.catKing18.R;

import common.lib.app.util.VersionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadManager
{

    private static DownloadManager instance;

    /**
     * Ids start at 0 and only grow, while -1 marks a rejected url, so the two never clash.
     */
    private int nextId = 0;

    /**
     * This is synchronized so that two first callers cannot create two managers with two counters.
     */
    public static synchronized DownloadManager getInstance()
    {
        if (instance == null)
        {
            instance = new DownloadManager();
        }
        return instance;
    }

    public boolean isApkInstalled(String packageName)
    {
        try
        {
            // Only the thrown NameNotFoundException decides the answer, and the returned package
            // info is not used.
            MainActivity.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    public synchronized int downloadApk(int type, final String url, String pkgName, String md5, int version, boolean force, boolean silent, final String filename)
    {
        if (url == null || url.isEmpty())
        {
            // For a null or empty url no thread is started, and the caller gets -1.
            return -1;
        }
        final Activity activity = MainActivity.getInstance();
        new Thread(() ->
        {
            // The file goes into the app's private files folder, and a file already there with
            // this name is overwritten.
            File file = new File(activity.getFilesDir(), filename);
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                // read blocks until it has at least one byte or returns -1 at the end, so the loop
                // stops only at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, n);
                }
            }
            catch (IOException e)
            {
                Log.e("DownloadManager", url, e);
                // A failed transfer logs the url and skips the install intent.
                return;
            }
            // The intent is built only after try-with-resources has closed both streams, so the
            // installer sees the whole file.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            activity.runOnUiThread(() -> activity.startActivity(intent));
        }).start();
        // The id is returned before the download finishes, so it says nothing about whether the
        // download works.
        return nextId++;
    }

    public void runApk(String packageName)
    {
        Activity activity = MainActivity.getInstance();
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage gives null for a package that is absent or has no launcher
        // entry, and then nothing happens.
        if (intent != null)
        {
            activity.startActivity(intent);
        }
    }

    public void checkUpdate(final int version, final String url, int force, String notice, final String md5)
    {
        final Activity activity = MainActivity.getInstance();
        // Only a strictly newer version prompts: a server version of 2 against an installed 1
        // shows the dialog, while 1 against 1 returns here.
        if (version <= VersionUtils.versionCode(activity))
        {
            return;
        }
        // Any value other than 1 means the update is optional, and a forced dialog can't be
        // dismissed and gets no cancel button.
        final boolean forced = force == 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(notice).setCancelable(!forced)
                .setPositiveButton(R.string.update, (dialog, which) -> downloadApk(0, url, activity.getPackageName(), md5, version, forced, false, "update.apk"));
        if (!forced)
        {
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        // show() creates a window, so this must run on the UI thread.
        builder.show();
    }
}
