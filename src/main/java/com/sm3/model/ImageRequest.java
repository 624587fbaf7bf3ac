/*
 * Carries the inputs of one image load as a mutable holder: the activity and target view, the key,
 * table and file names, the remote path, the list position and, through the second constructor, a
 * page count. Callers read it back through getters, and after construction only sizes, localPath,
 * remotePath and imageView can change.
 */
package com.sm3.model;

import android.app.Activity;
import android.widget.ImageView;

public class ImageRequest {

    private Activity activity;
    private ImageView imageView;
    private String encKey;
    private String tableName;
    private String fileName;
    /**
     * Null until setSizes is called; the array is stored and returned as the same reference, so
     * changes made through either side are shared.
     */
    private int[] sizes;

    /**
     * Null until setLocalPath is called.
     */
    private String localPath;
    private String remotePath;
    private int position;

    /**
     * Stays 0 when the eight-argument constructor is used.
     */
    private int pageCount;

    public ImageRequest() {
    }

    public ImageRequest(Activity activity, ImageView imageView, String localPath, String tableName, String fileName, String encKey, String remotePath, int position) {
        super();
        this.activity = activity;
        this.imageView = imageView;
        this.tableName = tableName;
        this.fileName = fileName;
        this.encKey = encKey;
        this.remotePath = remotePath;
        this.position = position;
    }

    /**
     * Same as the other constructor, but also records pageCount.
     */
    public ImageRequest(
            Activity activity, ImageView imageView, String localPath, String tableName, String fileName, String encKey, String remotePath, int position, int pageCount) {
        this.activity = activity;
        this.imageView = imageView;
        this.tableName = tableName;
        this.fileName = fileName;
        this.encKey = encKey;
        this.remotePath = remotePath;
        this.position = position;
        this.pageCount = pageCount;
    }


    public Activity getActivity() {
        return activity;
    }


    public int[] getSizes() {
        return sizes;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getEncKey() {
        return encKey;
    }


    public int getPosition() {
        return position;
    }

    public String getTableName() {
        return tableName;
    }

    public ImageView getImageView() {
        return imageView;
    }


    public void setSizes(int[] sizes) {
        this.sizes = sizes;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }


    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }
}
