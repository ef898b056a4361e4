/*
 * Describes one file to upload as a multipart form part: the File, an input stream opened on it, a
 * default file name, a part name of the form images[n], whether it is an avatar, and its index.
 */
package com.example.timemarket.bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * 上传文件时的文件来源
 */
public class FormFile implements Serializable {
    private File file; // 传入的文件
    private InputStream inStream;
    private String filname;
    private final String contentType = "multipart/form-data"; // 内容类型
    private String parameterName;// 参数名称
    private final String DEFAULT_PREFIX = "images[";// 默认参数前缀
    private final String DEFAULT_POSTFIX = "]";
    private Boolean isAvatar;
    private Integer index;

    /**
     * @param file     当传入参数为File时,为要传送的文件
     * @param index    文件序号
     * @param isAvatar 是否为头像
     */
    public FormFile(File file, int index, Boolean isAvatar) {
        this.filname = "default-file";
        this.file = file;
        try {
            if (file != null) {
                // The stream is opened here. If the file is missing, the error is printed and
                // inStream stays null, as it does for a null file.
                this.inStream = new FileInputStream(file);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        this.isAvatar = isAvatar;
        this.index = index;
    }


    /**
     * 取上传的文件
     */
    public File getFile() {
        return file;
    }

    /**
     * 当传入参数为File类型时，设置上传的文件
     */
    public void setFile(File file) {
        // Only the File reference changes; inStream keeps what the constructor or setInStream gave
        // it.
        this.file = file;
    }

    public InputStream getInStream() {
        return inStream;
    }

    public void setInStream(InputStream inStream) {
        this.inStream = inStream;
    }

    public String getFilname() {
        return filname;
    }

    public void setFilname(String filname) {
        this.filname = filname;
    }

    /**
     * 取得参数名称
     */
    public String getParameterName(Integer pointer) {
        // The first call fixes the name: getParameterName(2) gives "images[2]", and a later
        // getParameterName(5) still returns "images[2]" unless setParameterName has replaced it.
        if (parameterName == null) {
            this.parameterName = DEFAULT_PREFIX + pointer + DEFAULT_POSTFIX;
        }
        return parameterName;
    }

    /**
     * 设置参数名称
     *
     * @param pointer 参数序号
     */
    public void setParameterName(Integer pointer) {
        this.parameterName = DEFAULT_PREFIX + pointer + DEFAULT_POSTFIX;
    }

    public Boolean getIsAvatar() {
        return isAvatar;
    }

    public void setIsAvatar(Boolean isAvatar) {
        this.isAvatar = isAvatar;
    }

    /**
     * 取内容类型
     */
    public String getContentType() {
        return contentType;
    }

    public Integer getIndex() {
        return index;
    }
}
