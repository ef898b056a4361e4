/*
 * Uploads an array of FormFile entries to the server's album upload action as one
 * multipart/form-data POST and returns an integer status code. post first has getParamsLength turn
 * each entry's index, avatar flag and file presence into plain form fields. It also adds up a body
 * length with getFilesLength. It then passes fields and files to sendData, which writes the
 * fields, one part for each entry that has a file, and the closing boundary, then reads the
 * status. I/O failures leave sendData as exceptions, and post maps them to UNKONW_HOST or
 * INTERNET_IO_ERROR.
 */
package com.example.timemarket.common;

import android.util.Log;

import com.example.timemarket.activity.LoginActivity;
import com.example.timemarket.bean.FormFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class UploadFilesUtil {


    private static final String TAG = "uploadFileUtil";
    /**
     * The upload URL is this base with UPLOAD_ACTION_PATH appended directly, with no separator
     * added.
     */
    private static final String SERVER_BASE = PropertiesUtils.getServer();
    private static final String UPLOAD_ACTION_PATH = "album!upload.do";
    /**
     * Separates every field and file part in the body and is also declared in the Content-Type
     * header, so the two must stay identical.
     */
    private static final String BOUNDARY = "---------------------------7da2137580612"; // 边界标识
    private static final String endline = "--" + BOUNDARY + "--\r\n";//数据结束标志
    private static final Integer PERFECT_MATCH_VERSION = 1;

    /**
     * post returns SUCCESS on a 200 reply, HTTP_ERROR on any other status and UNKNOWN_ERROR when
     * sendData catches a non-I/O exception.
     */
    public static int SUCCESS = 0;
    public static int UNKNOWN_ERROR = 1;
    public static int INTERNET_IO_ERROR = 2;
    public static int UNKONW_HOST = 3;
    public static int HTTP_ERROR = 4;
    public static int PHOTO_1_UPLOAD_FAILED = 101;
    public static int PHOTO_2_UPLOAD_FAILED = 201;
    public static int PHOTO_3_UPLOAD_FAILED = 301;
    public static int PHOTO_4_UPLOAD_FAILED = 401;
    public static int PHOTO_5_UPLOAD_FAILED = 501;
    public static int PHOTO_6_UPLOAD_FAILED = 601;
    public static int PHOTO_7_UPLOAD_FAILED = 701;
    public static int PHOTO_8_UPLOAD_FAILED = 801;

    private static String encoding = "UTF-8";
    /**
     * Used only as the connect timeout, in milliseconds.
     */
    private static int TIME_OUT = 10 * 1000; // 超时时间



    public static Integer post( FormFile[] files){
        /* 文件数据长度 */
        Long fileDataLength = getFilesLength(files);
        StringBuilder paramEntity = getParamsLength(files);
        // The header bytes and file sizes, plus the encoded field block, plus the closing
        // boundary; the total is handed to sendData as dataLength.
        Long dataLength = fileDataLength + paramEntity.toString().getBytes().length + endline.getBytes().length;
        Integer errorCode;
        try {
            errorCode = sendData(paramEntity.toString(), files, dataLength);
        } catch (UnknownHostException e) {
            // This catch must come before the IOException one because UnknownHostException is its
            // subclass; in the reverse order it would not compile.
            errorCode = UNKONW_HOST;
            e.printStackTrace();

        } catch (IOException e) {
            errorCode = INTERNET_IO_ERROR;
            e.printStackTrace();
        }
            return errorCode;
    }

    /**
     * 发送数据到服务端
     */
    private static Integer sendData(String paramsStr, FormFile[] files, Long dataLength)
            throws IOException,UnknownHostException {
        Integer errorCode = SUCCESS;
        final String PREFIX = "--";
        final String LINE_END = "\r\n";
        final String CONTENT_TYPE = "multipart/form-data"; // 内容类型
        DataOutputStream dos= null;
        InputStream input = null;
        try {
            URL url = new URL(SERVER_BASE+ UPLOAD_ACTION_PATH);
            /* Connection */
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIME_OUT);
            conn.setRequestMethod("POST");
            conn.setDoInput(true); // 允许输入
            conn.setDoOutput(true); // 允许输出
            conn.setUseCaches(false); // 不使用缓存
            conn.setRequestProperty("Charset", encoding);
            conn.setRequestProperty("connection", "keep-alive");
            // The login token from LoginActivity travels in a "token" request header.
            conn.setRequestProperty("token", LoginActivity.token);
            conn.setRequestProperty("Content-Type", CONTENT_TYPE
                    + ";boundary=" + BOUNDARY);

            /* 将数据写入http请求 */
            dos = new DataOutputStream(conn.getOutputStream());
            // The body opens with a CRLF before the first boundary, followed by the field parts
            // built earlier.
            dos.write(LINE_END.getBytes());//结束HEAD信息
            dos.write(paramsStr.getBytes());

            Log.d("paramStr", paramsStr);
            /* 发送本地存储的图片 */
            for (int i = 0; i < files.length; i++) {
                // Entries without a file write no part here; they only add the index, avatar or
                // deletion fields built in getParamsLength. The part name comes from
                // getParameterName(i), so the array position feeds into it.
                if(files[i].getFile() != null) {
                    StringBuffer sb = new StringBuffer();
                    String paramendLine = PREFIX + BOUNDARY + LINE_END;
                    sb.append(paramendLine);
                    sb.append("Content-Disposition: form-data;name=" +"\""+ files[i].getParameterName(i) + "\";filename=" + "\"" + files[i].getFilname()  + "\"" + "\r\n");
                    sb.append("Content-Type: " + files[i].getContentType() +"\r\n");
                    sb.append("\r\n");
                    Log.d("sb", sb.toString());
                    dos.write(sb.toString().getBytes());
                    // The file is copied in 1 KB chunks and closed in finally, so it is closed
                    // even when a write to the connection fails.
                    InputStream is = new FileInputStream(files[i].getFile());
                    try {
                        byte[] bytes = new byte[1024];
                        int len = 0;
                        while ((len = is.read(bytes)) != -1) {
                            dos.write(bytes, 0, len);
                        }
                    } finally {
                        is.close();
                    }
                    // CRLF ends this part's data before the next boundary line.
                    dos.write(LINE_END.getBytes());
                }
            }

            /* 数据结束标志 */
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
            dos.write(end_data);
            dos.flush();

            /**
             * 获取响应码 200=成功 当响应成功，获取响应的流
             */
            int res = conn.getResponseCode();
            if (res == HttpURLConnection.HTTP_OK) {
                input = conn.getInputStream();
                StringBuffer sb1 = new StringBuffer();
                int ss;
                while ((ss = input.read()) != -1) {
                    sb1.append((char) ss);
                }
                String result = sb1.toString();
                Log.e(TAG, "result : " + result);


            } else {
                errorCode = HTTP_ERROR;
            }

        } catch (IOException e) {
            // post() turns a failed connection or transfer into its error code.
            throw e;
        } catch (Exception e) {
            // Non-I/O exceptions are turned into UNKNOWN_ERROR here instead of reaching post.
            e.printStackTrace();
            errorCode = UNKNOWN_ERROR;
        } finally {
            if (dos != null) {
                dos.close();
            }
            if (input != null) {
                input.close();
            }
        }
        return errorCode;
    }

    /**
     * For every entry, with or without a file, counts the characters of a part header like the one
     * sendData writes, plus two CRLFs. The file's byte size is added only when getInStream is
     * non-null.
     */
    private static Long getFilesLength( FormFile[] files){
        StringBuilder fileExplain;
        Long fileDataLength = 0L;
        for (int i = 0; i < files.length; i++) {
            fileExplain = new StringBuilder();
            fileExplain.append("--");
            fileExplain.append(BOUNDARY);
            fileExplain.append("\r\n");
            fileExplain.append("Content-Disposition: form-data;name=" +"\""+ files[i].getParameterName(i) + "\";filename=" + "\"" + files[i].getFilname()  + "\"" + "\r\n");
            fileExplain.append("Content-Type: " + files[i].getContentType() +"\r\n");
            fileExplain.append("\r\n");
            fileExplain.append("\r\n");
            fileDataLength += fileExplain.length();
            if (files[i].getInStream() != null) {
                Log.d("length", files[i].getFile().length()+"");
                fileDataLength += files[i].getFile().length();
            }
        }
        return fileDataLength;
    }

    /**
     * Skips null entries and entries with a null index. An entry with a file adds indexs[i]; if it
     * is the avatar, it also adds avatari (its index) and avatarp (its position). Without a file,
     * an avatar entry adds only avatari, and any other entry becomes dels[j]. For example, {file,
     * index 0, avatar} and {no file, index 1, not avatar} give indexs[0]=0, avatari=0, avatarp=0,
     * dels[0]=1.
     */
    private static StringBuilder getParamsLength( FormFile[] files){
        StringBuilder paramsEntity;
        // LinkedHashMap writes the fields in the order they were decided; if a key such as avatari
        // repeats, the last value wins but keeps the first position.
        Map<String, String> params = new LinkedHashMap<String, String>();
        int j = 0;
        for (int i = 0; i < files.length; i++) {
            if(files[i] != null && files[i].getIndex() != null) {
                if(files[i].getFile() != null) {
                    params.put("indexs[" + i + "]", String.valueOf(files[i].getIndex()));
                    //是头像 true
                    if (files[i].getIsAvatar()) {
                        //头像index
                        params.put("avatari", String.valueOf(files[i].getIndex()));
                        //头像position
                        params.put("avatarp", String.valueOf(i));
                    }
                } else {
                    //判断是否是头像
                    if(files[i].getIsAvatar() && files[i].getIndex() != null) {
                        //没有动头像 只是动index
                        params.put("avatari", String.valueOf(files[i].getIndex()));
                    } else {
                        //其余情况记为删除
                        params.put("dels[" + j + "]", String.valueOf(files[i].getIndex()));
                        // j grows only on deletions, so dels[] numbering is packed from 0, while
                        // indexs[] uses the array position i.
                        j++;

                    }

                }
            }
        }

        paramsEntity = new StringBuilder();
        /* 普通的表单数据 */
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Each field part is a boundary line, a Content-Disposition naming the key, a blank
            // line, the value and a CRLF.
            paramsEntity.append("--");
            paramsEntity.append(BOUNDARY);
            paramsEntity.append("\r\n");
            paramsEntity.append("Content-Disposition: form-data; name=" + "\"" + entry.getKey() + "\"" + "\r\n");
            paramsEntity.append("\r\n");
            paramsEntity.append(entry.getValue());
            paramsEntity.append("\r\n");
        }
        return paramsEntity;
    }

    /**
     * With a non-zero contentLen, reads exactly that many bytes; with zero, reads up to and
     * including the first '\n'. Either way, it decodes the bytes as UTF-8.
     */
    private static String readLine(InputStream is, int contentLen) throws IOException {
        byte[] tmpByteArr = null;
        try {
            ArrayList<Byte> lineByte = new ArrayList<>();
            byte tempByte;
            int cnt = 0;
            if (contentLen != 0) {
                do {
                    tempByte = (byte) is.read();
                    lineByte.add(tempByte);
                    cnt++;

                } while (cnt < contentLen);

            } else {
                do {
                    tempByte = (byte) is.read();
                    lineByte.add(tempByte);

                } while (tempByte != '\n');
            }
            tmpByteArr = new byte[lineByte.size()];
            for (int i = 0; i < lineByte.size(); i++) {
                tmpByteArr[i] = lineByte.get(i);
            }
            lineByte.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new String(tmpByteArr, encoding);
    }


    /**
     * Calls post on four sample arrays that mix entries with and without a file, and prints each
     * returned code.
     */
    public static void main(String[] args) {

        FormFile file1 = new FormFile(new File("/Users/demo/Downloads/1.png"), 0, true);
        FormFile file2 = new FormFile(new File("/Users/demo/Downloads/2.png"), 1, false);
        FormFile[] files = {file1, file2};
        System.out.println(post(files));

        FormFile file3 = new FormFile( null, 1, true);
        FormFile[] files1= {file3};
        System.out.println(post(files1));

        FormFile file4 = new FormFile( null, 0, false);
        FormFile[] files2 = {file4};
        System.out.println(post(files2));

        FormFile file5 = new FormFile(new File("/Users/demo/Downloads/3.png"), 2, true);
        FormFile file6 = new FormFile( null, 1, false);
        FormFile[] files3 = {file5, file6};
        System.out.println(post(files3));
    }
}
