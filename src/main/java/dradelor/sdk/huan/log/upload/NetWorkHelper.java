/*
 * Blocking HTTP helpers built on HttpURLConnection. GET and POST return a NetResultBean holding
 * the response code, a success flag, the body joined from its lines, or an error message, and they
 * catch exceptions instead of throwing. putFile streams a file with PUT, reports progress per
 * chunk, retries on 5xx responses, and ends with one onSuccess or onFail call. Every call blocks
 * the calling thread until the request finishes or times out.
 */
package dradelor.sdk.huan.log.upload;

import android.util.Log;

import dradelor.sdk.huan.log.bean.NetResultBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * NetWorkHelper
 */
public class NetWorkHelper {

    private static final String TAG = NetWorkHelper.class.getSimpleName();

    private static final String PUT = "PUT";

    private static final String GET = "GET";

    private static final String POST = "POST";

    /**
     * Timeouts are in milliseconds: 5 s for fastGet and 15 s for get, chosen in fillTimeout.
     */
    private static final int FAST_CONNECT_TIMEOUT = 5 * 1000;

    private static final int DEFAULT_CONNECT_TIMEOUT = 15 * 1000;

    private static final int FAST_READ_TIMEOUT = 5 * 1000;

    private static final int DEFAULT_READ_TIMEOUT = 15 * 1000;

    /**
     * Upload chunk size; onProgress fires once per chunk read, so a 10 KiB file gives three calls.
     */
    private static final int BUFFER_SIZE = 4 * 1024;

    /**
     * 上传进度的监听器
     */
    public interface ProgressListener {
        /**
         * current is the number of bytes written so far in this attempt, and total is
         * file.length() read again on each call.
         */
        void onProgress(long current, long total);

        void onSuccess();

        /**
         * resCode is the last HTTP code seen, or -1 if an IOException came before any response.
         */
        void onFail(int resCode, String msg);
    }

    /**
     * 快速get
     *
     * @param url 链接
     * @return 结果
     */
    public static NetResultBean fastGet(String url) {
        return innerGet(url, true);
    }

    /**
     * A null connection is ignored; otherwise both timeouts follow the fastGet flag.
     */
    private static void fillTimeout(HttpURLConnection urlConnection, boolean fastGet) {
        if (urlConnection == null) return;
        urlConnection.setConnectTimeout(fastGet ? FAST_CONNECT_TIMEOUT : DEFAULT_CONNECT_TIMEOUT);
        urlConnection.setReadTimeout(fastGet ? FAST_READ_TIMEOUT : DEFAULT_READ_TIMEOUT);
    }

    /**
     * get请求，不提供异步
     *
     * @param url url
     * @return 返回结果
     */
    public static NetResultBean get(String url) {
        return innerGet(url, false);
    }

    public static NetResultBean innerGet(String url, boolean fastGet) {
        NetResultBean resultBean = new NetResultBean();
        try {
            URL connectUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) connectUrl.openConnection();
            connection.setRequestMethod(GET);
            fillTimeout(connection, fastGet);
            int responseCode = connection.getResponseCode();
            resultBean.resCode = responseCode;
            // Only 200 counts as success; 204 or 3xx are failures with the message "network
            // error".
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder stringBuffer = new StringBuilder();
                String temp;
                // readLine strips line breaks, so a multi-line body is joined without newlines.
                while ((temp = bufferedReader.readLine()) != null) {
                    stringBuffer.append(temp);
                }
                bufferedReader.close();
                String result = stringBuffer.toString();
                resultBean.success = true;
                resultBean.resJson = result;
            } else {
                resultBean.success = false;
                resultBean.errorMsg = "network error";
            }
        } catch (Exception e) {
            resultBean.success = false;
            resultBean.errorMsg = e.getMessage();
        }
        return resultBean;
    }

    /**
     * 提交
     *
     * @param url  链接
     * @param json json数据
     * @return 结果
     */
    public static NetResultBean post(String url, String json) {
        NetResultBean resultBean = new NetResultBean();
        try {
            URL connectUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) connectUrl.openConnection();
            connection.setRequestMethod(POST);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // POST uses fixed 15 s timeouts, not the fastGet constants.
            connection.setReadTimeout(15 * 1000);
            connection.setConnectTimeout(15 * 1000);
            // The JSON is written in the platform default charset, and the writer is closed before
            // the response is read.
            BufferedWriter bufWriter = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
            bufWriter.write(json);
            bufWriter.flush();
            bufWriter.close();
            int responseCode = connection.getResponseCode();
            resultBean.resCode = responseCode;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder stringBuffer = new StringBuilder();
                String temp;
                while ((temp = bufferedReader.readLine()) != null) {
                    stringBuffer.append(temp);
                }
                resultBean.success = true;
                resultBean.resJson = stringBuffer.toString();
            } else {
                resultBean.success = false;
                resultBean.errorMsg = "network error";
            }
        } catch (Exception e) {
            resultBean.success = false;
            resultBean.errorMsg = e.getMessage();
        }
        return resultBean;
    }

    /**
     * 上传文件，服务端返回5xx时最多重试3次
     *
     * @param url      链接
     * @param file     file
     * @param listener listener
     */
    public static void putFile(String url, File file, ProgressListener listener) {
        HttpURLConnection connection = null;
        String failMsg = "";
        int failCode = -1;
        // Counts retries; at most three, so up to four attempts in total.
        int index = 0;
        boolean success = false;
        while (true) {
            try {
                URL serverUrl = new URL(url);
                connection = (HttpURLConnection) serverUrl.openConnection();
                connection.setRequestMethod(PUT);
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                FileInputStream fis = new FileInputStream(file);
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                long currentLength = 0;
                // Each attempt sends the whole file from its first byte, and progress starts again
                // from zero.
                while ((bytesRead = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                    currentLength += bytesRead;
                    if (listener != null) {
                        listener.onProgress(currentLength, file.length());
                    }
                }
                fis.close();
                os.flush();
                os.close();
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "uploadFile responseCode " + responseCode);
                // Only 200 sets success; any other code is kept as failCode.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    success = true;
                } else {
                    failCode = responseCode;
                    failMsg = "response error";
                }
                // For example, 503 gives 5: the first three such responses loop again (finally
                // disconnects first). A fourth falls through to break with failCode 503.
                int firstCode = responseCode / 100;
                if (firstCode == 5 && index < 3) {
                    index++;
                    continue;
                }
            } catch (IOException e) {
                failMsg = e.getMessage();
                Log.e(TAG, "uploadFile fail " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            break;
        }
        // The listener gets exactly one outcome call, after all attempts.
        if (listener != null) {
            if (success) {
                listener.onSuccess();
            } else {
                listener.onFail(failCode, failMsg);
            }
        }
    }
}
