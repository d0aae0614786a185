/*
 * Sends form-encoded POST requests over HttpURLConnection and either saves the response as a file
 * or returns it as text. Both public paths open the connection through openPostConnection, which
 * builds the body with buildQuery, and they accept only HTTP 200. A download takes its file name
 * from the Content-Disposition header and is written only when isInFolder confirms the name
 * resolves inside the target folder. Failures are logged and come back as null or as an empty or
 * partial string rather than as exceptions.
 */
package net.jalvovia;

import app.ui.logging.AppLog;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpClient {

    /**
     * Sets five-second connect and read timeouts and asks the server to close the connection. A
     * body is written only for a non-empty map; with null or an empty map the POST carries no
     * body.
     */
    private static HttpURLConnection openPostConnection(URL url, HashMap<String, String> post) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        urlConnection.setReadTimeout(5000);
        urlConnection.setConnectTimeout(5000);
        urlConnection.setRequestMethod("POST");
        urlConnection.setDoInput(true);
        urlConnection.setRequestProperty("Connection", "close");

        // write data to server if any
        if (post != null && post.size() > 0) {
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(buildQuery(post));
            writer.flush();
            writer.close();
            os.close();
        }
        return urlConnection;
    }

    public static File downloadFile(String url, HashMap<String, String> post, String folder) {
        try {
            return downloadFile(new URL(url), post, folder);
        } catch (MalformedURLException e) {
            AppLog.error(e.getMessage());
            return null;
        }
    }

    /**
     * Returns the saved file, or null after logging why: a non-200 code, no Content-Disposition
     * header, no filename in it, a name that escapes the folder, or an I/O error.
     */
    public static File downloadFile(URL url, HashMap<String, String> post, String folder) {
        try {
            HttpURLConnection conn = openPostConnection(url, post);
            int responseCode = conn.getResponseCode();
            String reason = null;
            if (responseCode == 200) {
                String cd = conn.getHeaderField("Content-Disposition");
                if (cd!=null) {
                    // A match at index 0 counts as no filename. The name is everything after the
                    // 9-character marker up to the next ';' or the end of the header, with
                    // surrounding quotes removed, e.g. "attachment; filename=\"a.bin\"" gives "a.bin".
                    int pos = cd.indexOf("filename=");
                    if (pos>0) {
                        String fileName = cd.substring(pos + 9, cd.length()).split(";")[0].trim();
                        if (fileName.length() >= 2 && fileName.startsWith("\"") && fileName.endsWith("\""))
                            fileName = fileName.substring(1, fileName.length() - 1);
                        File file = new File(folder, fileName);
                        // Refuses names that resolve outside the folder. For example, folder
                        // /data/dl with filename ../x resolves to /data/x and is refused.
                        if (isInFolder(folder, file)) {
                            // lets write the file to disk
                            InputStream inStream = conn.getInputStream();
                            FileOutputStream outStream;
                            File dir = new File(folder);
                            // mkdir creates only the last directory level; if a parent is missing,
                            // FileOutputStream fails and the IOException is logged.
                            dir.mkdir();
                            // An existing file with the same name is deleted first, so the
                            // download replaces it.
                            if (file.exists())
                                file.delete();
                            outStream = new FileOutputStream(file);
                            byte[] buffer = new byte[4096];
                            int len;
                            // Copies the body in 4 KB chunks until read returns -1 at the end of
                            // the stream.
                            while ((len = inStream.read(buffer)) != -1) {
                                outStream.write(buffer, 0, len);
                            }
                            outStream.close();
                            inStream.close();
                            return file;
                        }
                        reason = "filename in header outside folder";
                    } else {
                        reason = "no filename in header";
                    }
                } else {
                    reason = "disposition null";
                }
            } else {
                reason = "HTTP responsecode not OK " + responseCode;
            }
            AppLog.error(reason);
        } catch (IOException e) {
            AppLog.error("HTTP IOException " + e);
        }
        return null;
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links. The trailing
     * separator stops a sibling with a longer name from matching: /data/dl2/x does not start with
     * /data/dl/.
     */
    private static boolean isInFolder(String folder, File file) throws IOException {
        String basePath = new File(folder, "").getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Joins URL-encoded key=value pairs with '&', so {a: "x y"} gives a=x+y. The order of pairs
     * follows HashMap iteration and is not fixed.
     */
    private static String buildQuery(HashMap<String, String> post) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : post.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }


    /**
     * A malformed URL gives an empty string and nothing is logged.
     */
    public static String postForString(String urlStr, HashMap<String, String> post) {
        try {
            URL url = new URL(urlStr);
            return postForString(url, post);
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /**
     * Reads the body as ISO-8859-1 and joins its lines with the terminators removed, so "a\nb"
     * comes back as "ab". A non-200 code gives an empty string, and an IOException returns
     * whatever was read before it.
     */
    public static String postForString(URL url, HashMap<String, String> post) {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        try {
            HttpURLConnection conn = openPostConnection(url, post);
            int responseCode = conn.getResponseCode();
            String reason = null;
            if (responseCode == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(),"ISO-8859-1"));
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } else {
                reason = "HTTP responsecode not OK " + responseCode;
                AppLog.error(reason);
            }
        } catch (IOException e) {
            AppLog.error("HTTP IOException");
        }
        return sb.toString();
    }

}
