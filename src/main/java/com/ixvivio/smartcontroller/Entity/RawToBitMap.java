/*
 * Turns raw camera frames into Android bitmaps and saves images. 8-bit and 24-bit input is first
 * resized by ImageTool to Constants.scaleWidth x scaleHeight, expanded to 4 bytes per pixel and
 * copied into an ARGB_8888 bitmap, while 32-bit and histogram data are copied as given. The stream
 * variants read the whole stream and then delegate to the byte-array ones. saveMyBitmap2 reports
 * its outcome with TOAST_EVENT messages over EventBus.
 */
package com.ixvivio.smartcontroller.Entity;

import android.graphics.Bitmap;
import android.os.Environment;

import com.ixvivio.smartcontroller.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.greenrobot.eventbus.EventBus;

public class RawToBitMap {
    /**
     * Reads in 1 KB chunks until read returns -1; an IOException discards the partial data and
     * yields an empty array. The stream is not closed here.
     */
    public static byte[] readByteArrayFormStream(InputStream is) {
        byte[] bytes = new byte[0];
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int len;
            byte[] byteArr = new byte[1024];
            while ((len = is.read(byteArr)) != -1) {
                buffer.write(byteArr, 0, len);
            }
            return buffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();

        }
        return  bytes;
    }

    public static Bitmap convert8bit(byte[] bytes, int width, int height){

            byte[] scaleBytes = ImageTool.resize(bytes, width, height, Constants.scaleWidth, Constants.scaleHeight, 8, 1);
            int scaleWidth = Constants.scaleWidth;
            int scaleHeight = Constants.scaleHeight;

        // Each gray byte fills the first three bytes of a pixel and the fourth is set to 0xff,
        // giving an opaque gray pixel.
        byte[] Bits = new byte[scaleBytes.length * 4];
        for (int i = 0; i < scaleBytes.length; i++) {
            Bits[i * 4 + 2] = Bits[i * 4 + 1] = Bits[i * 4] = scaleBytes[i];
            Bits[i * 4 + 3] = -1;//0xff
        }
        Bitmap bitmap = Bitmap.createBitmap(scaleWidth, scaleHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(Bits));
        return bitmap;
    }


    public static Bitmap convert8bit(InputStream bis, int width, int height){
        byte[] bytes = readByteArrayFormStream(bis);
          return convert8bit(bytes, width, height);
    }

    public static Bitmap convert24bit(byte[] bytes, int width, int height){
        LogUtil.d("resize"+System.currentTimeMillis());
            byte[] scaleBytes = ImageTool.resize(bytes, width, height, Constants.scaleWidth, Constants.scaleHeight, 8, 3);
        LogUtil.d("resize end"+System.currentTimeMillis());
            int scaleWidth = Constants.scaleWidth;
            int scaleHeight = Constants.scaleHeight;


        byte[] Bits = new byte[scaleBytes.length * 4];
        LogUtil.d("argb"+System.currentTimeMillis());
        // Reverses the three channel bytes of each pixel and appends opaque alpha, so source bytes
        // 10,20,30 become 30,20,10,255.
        for (int i = 0; i < scaleBytes.length /3; i++) {
            Bits[i * 4] = scaleBytes[i * 3 + 2];
            Bits[i * 4 + 1] = scaleBytes[i * 3 + 1];
            Bits[i * 4 + 2] = scaleBytes[i * 3 + 0];
            Bits[i * 4 + 3] = -1;//0xff
        }
        LogUtil.d("argb end"+System.currentTimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(scaleWidth, scaleHeight, Bitmap.Config.ARGB_8888);
        LogUtil.d("createBitmap end"+System.currentTimeMillis());
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(Bits));
        LogUtil.d("copyPixelsFromBuffer end"+System.currentTimeMillis());
        return bitmap;
}

    /**
     * bytes must already be at the scale size with 4 bytes per pixel; width and height are
     * ignored.
     */
    public static Bitmap convert32bit(byte[] bytes, int width, int height){
        Bitmap bitmap = Bitmap.createBitmap(Constants.scaleWidth, Constants.scaleHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
        return bitmap;
    }

    /**
     * Unlike convert32bit, this uses the given size, so bytes must hold width*height*4 bytes.
     */
    public static Bitmap convertHistImage(byte[] bytes, int width, int height){
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
        return bitmap;
    }

    public static Bitmap convert24bit(InputStream bis, int width, int height){
        byte[] bytes = readByteArrayFormStream(bis);
        return convert24bit(bytes, width, height);
    }

    /**
     * Writes a PNG at quality 100 into a fixed directory, creating the directory if needed. It
     * returns -1 only when the file cannot be opened; flush and close failures are just logged and
     * still report success.
     */
    public static int saveMyBitmap2(Bitmap mBitmap, String bitName){
        String  path = "/sdcard/Skycam/Pictures";
        File appDirectory = new File(path);
        if (!appDirectory.exists()) {
            appDirectory.mkdirs();
        }
        File f = new File(path, bitName + ".png");
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
            if (fOut != null) {
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new MessageEvent("save picture failed", MessageEvent.TOAST_EVENT, null));
            return -1;
        }
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        EventBus.getDefault().post(new MessageEvent("save in /sdcard/Skycam/Pictures successfully", MessageEvent.TOAST_EVENT, null));
        return 0;
    }

    /**
     * With an empty path prefix, bitName reaches saveImage unchanged, and saveImage's result is
     * returned.
     */
    public static int saveMyBitmap(byte [] bitArr, String bitName, int width, int height, int bit, int channel){

        String  path = "";
        return ImageTool.saveImage(bitArr, path + bitName, width, height, bit, channel);

    }

    /**
     * mkdirs also returns false when the directory already exists, so the log line does not always
     * mean failure, and the File is returned either way.
     */
    public static File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs()) {
            LogUtil.d( "Directory not created");
        }
        return file;
    }
}
