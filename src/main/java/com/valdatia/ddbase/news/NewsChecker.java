/*
 * Fetches a news text into the app's data directory and shows it in a popup only when its version
 * is newer than the last one shown. checkForNews runs at most once in any 12-hour window. It
 * stamps the check time, then starts a background download whose request carries the language, the
 * app variant and the version of the news file already on disk. After a successful download every
 * other "_NEWS.txt" file is deleted. showNewsIfAvailable separately picks up the local file and
 * opens it only if its version number is above the stored last-shown value, which showNewsFile
 * then updates.
 */
package com.valdatia.ddbase.news;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.lifecycle.AppBase;
import app.prefs.Prefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class NewsChecker {

    /**
     * Holds the running download task. It is replaced on every startNewsDownload call.
     */
    AsyncTask<String, Void, File> newsTask;
    Context c;

    public NewsChecker(Context c) {
        this.c = c;
    }

    private boolean wasCheckedRecently() {
        // True when the stored check time lies within the last 43,200,000 ms (12 hours), so a
        // stamp taken at 08:00 blocks further checks until 20:00.
        return (Prefs.NewsPrefs.dailyCheck.get() >= System.currentTimeMillis() - 12 * 60 * 60 * 1000);
    }

    private void showNewsFile(File newsFile) {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = null;

        try {
            // Decoded as ISO-8859-1, so each byte becomes one character whatever the file's real
            // encoding. A read error keeps the text gathered so far, and the popup is still shown.
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(newsFile), "iso-8859-1"));

            // read line by line until end of file
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                text.append(mLine);
                text.append('\n');
            }
        } catch (Exception e) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        // Stored before the popup opens, so isNewerThanLast will not offer this version again.
        Prefs.NewsPrefs.newsLastShown.set(
                getNewsVersion(newsFile));  // welchen stand wir gerade zeigen
        Log.v("test", "zeige NewsPopup");
        new NewsPopup(c, text.toString()).show();


    }

    private File findNewsFile() {
        String dataDir = AppBase.getAppContext().getApplicationInfo().dataDir;
        File[] files = new File(dataDir).listFiles();
        ArrayList fileList = new ArrayList();
        for (File file : files) {
            // If several news files exist, the first one listFiles returns wins, and that order is
            // not defined. The method returns null when no name matches.
            if (file.getName().endsWith("_NEWS.txt")) {
                fileList.add(file);
            }
        }
        if (fileList.size() > 0)
            return (File) fileList.get(0);
        else
            return null;
    }

    private String getLanguageCode() {
        // Only the first two letters of the default locale's language are used, upper-cased. Any
        // language other than DE, EN, ES or IT falls back to EN.
        String l = Locale.getDefault().getLanguage().substring(0, 2).toUpperCase();
        if (l.equals("DE") || l.equals("EN") || l.equals("ES") || l.equals("IT"))
            return l;
        else
            return "EN";
    }

    private String getNewsVersion(File newsFile) {
        if (newsFile == null)
            return "0";
        // The version is the third underscore-separated part of the name: "x_y_7_NEWS.txt" splits
        // into x, y, 7, NEWS.txt, so "7" is returned. A shorter name or a null file gives "0".
        String[] splitname = newsFile.getName().split("_");
        if (splitname.length > 2)
            return splitname[2];
        else
            return "0";
    }

    private void startNewsDownload(String p[]) {
        Log.e("test", "Newscheck mit " + p[0] + " " + p[1] + " " + p[2]);

        newsTask = new AsyncTask<String, Void, File>() {

            String dataDir = AppBase.getAppContext().getApplicationInfo().dataDir;
            String newsFilename = null;

            @Override
            protected File doInBackground(String... param) {
                // With no data directory there is nowhere to save, so the task ends without a
                // file.
                if (dataDir == null)
                    return null;

                // The three arguments become request parameters in the order checkForNews builds
                // them: language, variant, version.
                HashMap<String, String> pa = new HashMap();
                pa.put("language", param[0]);
                pa.put("ddversion", param[1]);
                pa.put("datum", param[2]);
                return net.jalvovia.HttpClient.downloadFile("http://download.example/news/news.php", pa, dataDir);
            }

            @Override
            protected void onPostExecute(File result) {

                String e;

                // A non-null result is the newly saved file, kept while older news files are
                // removed. It is not shown here; showNewsIfAvailable displays it later.
                if (result != null) {
                    deleteNewsFiles(result);
                    e = "new NewsFile mit Namen: " + newsFilename;
                } else
                    e = "no news";

                Log.i("test", e);

            }
        }.execute(p);
    }

    private void markCheckTime() {
        Prefs.NewsPrefs.dailyCheck.set(System.currentTimeMillis());
    }

    public void showNewsIfAvailable() {
        File newsFile = findNewsFile();

        if (newsFile != null) {
            if (isNewerThanLast(newsFile)) {
                showNewsFile(newsFile);
            }
        }
    }

    void deleteNewsFiles(File keep) {
        String dataDir = AppBase.getAppContext().getApplicationInfo().dataDir;
        File[] files = new File(dataDir).listFiles();
        for (File file : files) {
            if (file.getName().endsWith("_NEWS.txt") && !file.equals(keep)) {
                file.delete();
            }
        }
    }

    public void checkForNews() {
        if (wasCheckedRecently())
            return;
        // The time is stamped before the download starts, so a failed or empty download also
        // blocks another try for 12 hours.
        markCheckTime();
        String[] p = new String[]{getLanguageCode(),
                (Prefs.GeneralPrefs.bmw.get()) ? "BMW" : "DD", getNewsVersion(findNewsFile())};
        startNewsDownload(p);
    }

    boolean isNewerThanLast(File newsFile) {
        String lastNase = Prefs.NewsPrefs.newsLastShown.get();
        // Both versions are parsed as decimal integers, so a file at version 7 is shown when the
        // last value is "6" but not when it is "7".
        if (Integer.parseInt(getNewsVersion(newsFile)) > Integer.parseInt(lastNase)) {
            Log.i("test", "sollte zeigen weil last: " + lastNase + " file " + newsFile.getName());
            return true;
        }

        Log.e("test", "soll nicht zeigen");

        return false;
    }
}
