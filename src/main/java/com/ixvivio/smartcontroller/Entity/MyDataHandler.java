/*
 * Per-frame hook for DataHandler. process keeps a result buffer sized to the current frame. Driven
 * by public flags set from outside, it also saves one still picture or streams frames into a video
 * file. For video, take_video_flag requests recording, header_trailer_flag records that a file is
 * open, and the format read at start selects MP4Writer3, AVIWriter or SERWriter for every frame
 * and for the trailer. The RenderScript fields are set only by the private init.
 */
package com.ixvivio.smartcontroller.Entity;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.ixvivio.smartcontroller.MyApplication;
import com.norsarex.ASIConstants;
import com.ixvivio.smartcontroller.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyDataHandler extends DataHandler {

    //RenderScript及其输入输出分配
    private RenderScript rs;
    private Allocation in;
    private Allocation out;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
    //mImage保存的是之前的参数，和现在的对比用来判断是否需要重新分配mBuffer
    private CameraImage mImage;
    //处理结果缓冲区
    private byte[] mBuffer;
    //上一次是否显示直方图
    private boolean last_hist_flag;
    //是否显示直方图
    public boolean show_hist_flag;

    /**
     * One-shot request: process saves the next frame and then clears this flag.
     */
    public boolean take_picture_flag = false;

    /**
     * Setting this starts a recording on the next frame and clearing it closes the file on the
     * next frame; process also clears it when MP4 setup fails.
     */
    public boolean take_video_flag = false;
    /**
     * Read once when a recording starts, so every frame and the trailer go to the same writer.
     */
    private int videoSaveFormat;
    private boolean header_trailer_flag = false;
    private boolean init_flag = false;

    public int debayer_pattern = -1;

    private final String TAG = getClass().getSimpleName();

    @Override
    byte[] process(CameraImage image) {
        //如果CameraImage的数据为空，那么就不需要做任何的处理
        if (image.getData() == null)
            return null;
        //如果直方图的开关和上一次的不一样，或是mBuffer为空，或是图像的长宽类型和上一次的不一致
        if( (last_hist_flag != show_hist_flag )||(mBuffer == null)||(image == null) ||(image.getFormat().getImgWidth() != mImage.getFormat().getImgWidth() ||
                image.getFormat().getImgHeight() != mImage.getFormat().getImgHeight() ||
                image.getFormat().getImgType() != mImage.getFormat().getImgType())) {

            //根据直方图显示的开关的不同，选择不同的缓存区大小，262144是4*256*256即直方图的大小
            if (!show_hist_flag) {
                // Three bytes per pixel, so 640x480 needs 921600 bytes.
                mBuffer = new byte[image.getFormat().getImgWidth() * image.getFormat().getImgHeight() * 3];
            } else {
                mBuffer = new byte[image.getFormat().getImgWidth() * image.getFormat().getImgHeight() * 3 + 262144];
            }
            last_hist_flag = show_hist_flag;
            // mImage keeps the frame whose size and type set the buffer, and later frames are
            // compared against it.
            mImage = image;
        }
        if ((image.getData() != null) && (take_picture_flag)) {
            // Names are timestamps to the second, so two pictures taken within one second get the
            // same name; a format other than 0, 1 or 2 leaves no extension.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            String name = df.format(new Date());
            int picFormat = CameraSettingHelper.getPicSaveFormat();
            if( picFormat == 0)
                name += ".jpg";
            if( picFormat == 1)
                name += ".png";
            if( picFormat == 2)
                name += ".bmp";
            // Bit depth is always 8, with 1 channel for RAW8 and 3 for every other type.
            RawToBitMap.saveMyBitmap(image.getData(), name, image.getFormat().getImgWidth(), image.getFormat().getImgHeight(),
                    8, image.getFormat().getImgType() == ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8 ? 1 : 3);
            take_picture_flag = false;
        }
        if ((image.getData() != null) && (take_video_flag)) {
            if (!header_trailer_flag) {
                    videoSaveFormat = CameraSettingHelper.getVideoSaveFormat();
                    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                    // The MP4 writer receives this base name without an extension, while AVI gets
                    // ".avi" appended.
                    String name = "/sdcard/DCIM/skycam" + df.format(new Date());
                    if (videoSaveFormat == 0)
                        take_video_flag = MP4Writer3.init(name, image.getFormat().getImgWidth(), image.getFormat().getImgHeight(),
                                image.getFormat().getImgType() == ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8 ? 1 : 3);
                    else if (videoSaveFormat == 1)
                        AVIWriter.init(name + ".avi", image.getFormat().getImgWidth(), image.getFormat().getImgHeight(),
                            image.getFormat().getImgType());
                    else if (videoSaveFormat == 2){
                    }
                // Format 2 has no setup step here; SERWriter is written to directly. A failed MP4
                // setup ends the recording, with no frame and no trailer.
                header_trailer_flag = take_video_flag;
            }
            // MP4 frames require an open file, whereas AVI and SER frames are written whenever
            // their format is selected.
            if (videoSaveFormat == 0 && header_trailer_flag) {
                MP4Writer3.writeframe(image.getData());
            } else if (videoSaveFormat == 1) {
                AVIWriter.writeframe(image.getData());
            } else if (videoSaveFormat == 2) {
                SERWriter.writeframe(image.getData());
            }
        } else if (!take_video_flag && header_trailer_flag){
            // Reached on the first frame after take_video_flag is cleared while a file is open, so
            // a file closes only when another frame arrives.
            if (videoSaveFormat == 0)
                MP4Writer3.writetrailer();
            else if (videoSaveFormat == 1) {
                AVIWriter.writetrailer();
            } else if (videoSaveFormat == 2) {
                SERWriter.writetrailer();
            }
            // Clearing this allows the next request to open a new file.
            header_trailer_flag = false;
        }

       // Returns mBuffer as allocated; process never copies frame data into it.
       return mBuffer;
    }

    /**
     * Builds a RenderScript context with a U8 input and an RGBA_8888 output allocation, each
     * holding width*height elements.
     */
    private void init(int width, int height) {
//这个函数是用来确定输入和输出的RenderScript的大小
        rs = RenderScript.create(MyApplication.getContext());

//这里输入的RenderScript不带alpha
        Type.Builder yuvInType = new Type.Builder(rs, Element.U8(rs)).setX(
                width * height);
        in = Allocation.createTyped(rs, yuvInType.create(), Allocation.USAGE_SCRIPT);

        LogUtil.e(in.getBytesSize() + "sssssssss");

//这里输出的RenderScript带alpha
        Type.Builder output = new Type.Builder(rs, Element.RGBA_8888(rs))
                .setX(width*height);
        out = Allocation.createTyped(rs, output.create(), Allocation.USAGE_SCRIPT);
        LogUtil.e(out.getBytesSize() + "sssssssss");

    }

}
