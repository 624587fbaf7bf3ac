/*
 * Reads one encrypted asset and hands its decrypted contents to the data helper to sync into a
 * table. The density folder is picked once in the constructor from the screen's shorter side.
 * storeFile builds the path, reads, decrypts with the stored key and then dispatches.
 */
package com.sm3.model;

import android.content.Context;

import app.helper.AppHelper;

public final class UtbaFileUploader {
    private final AppHelper controller;
    private final String encKey;

    public UtbaFileUploader(AppHelper mdFileController, Context context, String encryptionKey) {
        this.controller = mdFileController;
        this.encKey = encryptionKey;

        this.extension = ".utba";
        // Runs after controller is set, because the lookup reads the screen size from it.
        densityFolder = this.resolveDensityFolder();
    }

    private final String resolveDensityFolder() {
        int[] screenSize = controller.getScreenSize();
        // Example: a 1080 by 1920 screen has shorter side 1080, which is not below 1080 but is
        // below 1440, giving "1080/".
        int shorterSide = screenSize[0] < screenSize[1] ? screenSize[0] : screenSize[1];

        if (shorterSide < 480) {
            return "320/";
        }
        if (shorterSide < 720) {
            return "480/";
        }
        if (shorterSide < 1080) {
            return "720/";
        }
        return shorterSide < 1440 ? "1080/" : "1440/";
    }

    public final void storeFile(String path, String name, String tableName) {
        String fileSuffix = controller.getCompanyId() + extension;
        String resolvedPath;
        // A non-null path is used as-is, with no separator added; when path is null, tableName
        // must be non-null.
        if (path != null) {
            resolvedPath = path + name + fileSuffix;
        } else if (tableName.equals("tbl_category") || tableName.equals("tbl_tags")) {
            // category and tag files are not split by screen density
            resolvedPath = "d/" + controller.getCompanyId() + '/' + name + fileSuffix;
        } else {
            resolvedPath = "d/" + controller.getCompanyId() + '/' + densityFolder + name + fileSuffix;
        }

        String assetPath = controller.readAssetFile(resolvedPath);

        // A missing asset or a failed decryption ends the call with nothing dispatched.
        if (assetPath == null) {
            return;
        }

        String decryptedPath = controller.getCipher().decrypt(encKey, assetPath);
        if (decryptedPath == null) return;
        controller.getDataHelper().dispatchSync(decryptedPath, 0L, tableName);
    }
    private final String extension;


    private final String densityFolder;
}
