/*
 * Ensures that the Images, Videos, Audio and Documents folders exist under the external-storage
 * media root, and does all of this in the constructor, so creating an instance is the whole
 * operation. Each folder is created only when it is missing. An exception is printed and
 * swallowed, so any folders after the failing one are left uncreated.
 */
package com.zenrano.config;

import android.os.Environment;

import java.io.File;

public class MediaFolders {

    private static final String rootPath = Environment.getExternalStorageDirectory() + "/IMS/Files/Media/";
    private File imagesFolder;
    private File videosFolder;
    private File audioFolder;
    private File documentsFolder;

    public MediaFolders() {
        createFolders();
    }

    private void createFolders() {
        try {
            imagesFolder = new File(rootPath + "Images");
            if (!imagesFolder.exists()) {
                // mkdirs also creates any missing parent directories, and its boolean result is
                // ignored here.
                imagesFolder.mkdirs();
            }
            videosFolder = new File(rootPath + "Videos");
            if (!videosFolder.exists()) {
                videosFolder.mkdirs();
            }
            audioFolder = new File(rootPath + "Audio");
            if (!audioFolder.exists()) {
                audioFolder.mkdirs();
            }
            documentsFolder = new File(rootPath + "Documents");
            if (!documentsFolder.exists()) {
                documentsFolder.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
