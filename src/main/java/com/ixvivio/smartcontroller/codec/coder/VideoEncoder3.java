/*
 * Encodes raw YUV frames with a MediaCodec encoder into an MP4 file through MediaMuxer, and can
 * add an audio track looped from a raw resource copied to a.aac. prepare configures the codec in
 * the caller's color format and opens the muxer with a rotation hint. When the audio setting is 1,
 * it also copies the resource to app storage and adds its audio track. start launches a worker
 * thread whose run loop sends each fed frame through readOutputData, which queues it, starts the
 * muxer on the first output format and drains output with wall-clock timestamps. stop ends the
 * thread, releases the codec, writes audio up to the last video timestamp, then finishes the
 * muxer. An exception in the worker ends it, and feedData then reports false.
 */
package com.ixvivio.smartcontroller.codec.coder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.ixvivio.smartcontroller.Entity.CameraSettingHelper;
import com.ixvivio.smartcontroller.MyApplication;
import com.ixvivio.smartcontroller.R;
import com.ixvivio.smartcontroller.utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class VideoEncoder3 implements Runnable{

    private final  static  String TAG="VideoEncoder";
    private String mime="video/avc";
    private MediaCodec mEnc;
    private MediaMuxer mMediaMuxer;

    private int width;
    private int height;
    private int rate=256000;
    /**
     * Degrees passed to setOrientationHint in prepare, so setRotate must be called before prepare;
     * MediaMuxer accepts 0, 90, 180 or 270.
     */
    private int rotate=0;
    private int frameRate = 24;
    private int frameInterval = 1;

    private String mSavePath;
    private Thread mThread;
    private volatile boolean mStartFlag = false;
    private volatile boolean hasNewData = false;
    private int videoTrack=-1;

    private volatile byte[] nowFeedData;

    /**
     * Input timestamp in microseconds.
     */
    private long presentationTimeUs=0;
    private int offset=(1000*1000)/frameRate;

    private byte[] mHeadInfo = null;

    private boolean isFirstFrame;
    private long videoTimeUs;
    private long preTimeStep;

    private int fpsTime = 1000 / frameRate;

    private MediaExtractor audioExtractor;
    private int audioTrackIndex = -1;
    /**
     * Muxer track for audio. It is added in prepare, before the encode thread adds the video track
     * and starts the muxer, because a muxer takes no new tracks after start.
     */
    private int writeAudioTrackIndex = -1;
    private boolean hasAudio = false;
    /**
     * Set by the encode thread when it starts the muxer. stop reads it to decide whether to write
     * audio and stop the muxer, and clears it at the end.
     */
    private boolean mMediaMuxerStarted;

    public VideoEncoder3() {
        // The stored mode is read once, here; audio is added only when it is 1.
        hasAudio = (CameraSettingHelper.getMp4AddAudioMode() == 1);
    }

    public void setMime(String mime) {
        this.mime = mime;
    }
    public void setRate(int rate) {
        this.rate = rate;
    }
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        offset=(1000*1000)/frameRate;
    }
    public void setFrameInterval(int frameInterval) {
        this.frameInterval = frameInterval;
    }
    public void setSavePath(String path)
    {
        mSavePath=path;
    }
    public void setRotate(int rotate){ this.rotate=rotate;};
    /**
     * colorFormat must describe the byte layout of the frames later passed to feedData;
     * setSavePath and setRotate must be called first.
     */
    public void prepare(int width,int height, int colorFormat) throws IOException {
        this.width = width;
        this.height = height;

        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, rate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameInterval);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);

        mEnc = MediaCodec.createEncoderByType(mime);
        mEnc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

          mMediaMuxer = new MediaMuxer(mSavePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
          // The hint must be set before the muxer starts, and here it is, because only the encode
          // thread starts the muxer, later.
          mMediaMuxer.setOrientationHint(rotate);

        if (hasAudio) {

            //声音有关
            audioExtractor = new MediaExtractor();
            // copyFile skips an existing file, so the resource is copied on the first run only and
            // reused afterwards.
            String srcPath =  MyApplication.getContext().getFilesDir() + "/a.aac";
            copyFile(R.raw.a, srcPath);
            audioExtractor.setDataSource(srcPath);
            MediaFormat audioFormat = null;
            // 获取音频所在轨道
            int trackCount = audioExtractor.getTrackCount();
            // Picks the first track whose MIME type starts with audio/; the loop leaves
            // audioFormat holding that track's format for addTrack below.
            for (int i = 0; i < trackCount; i++) {
                audioFormat = audioExtractor.getTrackFormat(i);
                String mime = audioFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    break;
                }
            }
            audioExtractor.selectTrack(audioTrackIndex);
            writeAudioTrackIndex = mMediaMuxer.addTrack(audioFormat);
        }

    }
    public void start()throws InterruptedException {
        isFirstFrame=true;

        if(mThread!=null&&mThread.isAlive())
        {
            mStartFlag = false;
            mThread.join();
        }
        else
            mEnc.start();
        mStartFlag = true;
        mThread = new Thread(this);
        mThread.start();
    }
    /**
     * Steps run in order: join the thread, release the codec, write audio, then stop and release
     * the muxer. An exception at any step is printed and skips the later ones, but the started
     * flag is still cleared.
     */
    public void stop(){

        try {
            mStartFlag = false;
            mThread.join();

            mEnc.stop();
            mEnc.release();

            // Audio is written after video encoding ends, because videoTimeUs then holds the last
            // video timestamp, which bounds how much audio is needed.
            if(hasAudio)
            {
                //处理音频
                long timeOffset = 0;
                long audioTimeUs = 0;
                // Holds one audio sample per read, up to 512000 bytes.
                ByteBuffer byteBuffer = ByteBuffer.allocate(1024*500);
                MediaCodec.BufferInfo audioBuffferInfo = new MediaCodec.BufferInfo();

                int chunkSize = 0;
                //seek到0，读取音频数据
                audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                while (true) {
                    // the encoder thread has already finished, so the muxer can no longer be started
                    if(!mMediaMuxerStarted)
                        break;

                    chunkSize = audioExtractor.readSampleData(byteBuffer, 0);

                    // audioBuffferInfo still holds the sample written on the last pass, so writing
                    // stops after the first sample stamped at or past videoTimeUs. For example,
                    // with the last video timestamp at 5000000, a sample at 5010000 is still
                    // written and the loop ends on the next pass.
                    if(audioBuffferInfo.presentationTimeUs >= videoTimeUs){
                        break;
                    }

                    // end of the audio file: loop it again after the last written sample
                    if (chunkSize < 0) {
                        // Restarts the file one second after the last written timestamp: if that
                        // was 2980000, the next pass is stamped 3980000 plus each sample's own
                        // time.
                        timeOffset = audioTimeUs + 1000000;
                        audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        chunkSize = audioExtractor.readSampleData(byteBuffer, 0);
                    }
                    // No data even after seeking to 0 means the file holds no samples, so audio
                    // ends here.
                    if (chunkSize < 0)
                        break;

                        audioBuffferInfo.size = chunkSize;
                        // Each written timestamp is the current loop offset plus the sample's own
                        // time in the file.
                        audioTimeUs = timeOffset + audioExtractor.getSampleTime();
                        audioBuffferInfo.presentationTimeUs =  audioTimeUs;
                        audioBuffferInfo.offset = 0;
                        audioBuffferInfo.flags = audioExtractor.getSampleFlags();
                        mMediaMuxer.writeSampleData(writeAudioTrackIndex, byteBuffer, audioBuffferInfo);

                    audioExtractor.advance();
                }
                audioExtractor.release();
            }

            // Stopped only if the encode thread started it; the muxer is released either way.
            if(mMediaMuxerStarted)
                mMediaMuxer.stop();
            mMediaMuxer.release();

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Cleared even when an exception cut the sequence short.
            mMediaMuxerStarted = false;
        }
    }

    /**
     * Returns false once the encode thread has stopped after an exception. The frame is then never
     * encoded. The frame is copied, so the caller may fill its array again at once.
     */
    public boolean feedData(byte[] data){

        hasNewData = true;
        nowFeedData=data.clone();
        return healthy;
    }

    private ByteBuffer getInputBuffer(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mEnc.getInputBuffer(index);
        } else {
            return mEnc.getInputBuffers()[index];
        }
    }

    private ByteBuffer getOutputBuffer(int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return mEnc.getOutputBuffer(index);
        } else {
            return mEnc.getOutputBuffers()[index];
        }
    }


     byte[] yuv;
    /**
     * Blocks until an input buffer is free, queues the frame with the next synthetic timestamp,
     * then drains without waiting all output that is ready so far. A frame's output may appear on
     * a later call.
     */
    private void readOutputData(byte[] data) throws IOException {

        int index = mEnc.dequeueInputBuffer(-1);
        if (index >= 0) {

            if(yuv==null)
            {
                yuv = new byte[width * height * 3 / 2];
            }
            yuv=data;
            ByteBuffer buffer = getInputBuffer(index);
            buffer.clear();
            buffer.put(yuv);
            mEnc.queueInputBuffer(index, 0, yuv.length, presentationTimeUs, 0);

            //offset 两帧之间的时间差
            presentationTimeUs=presentationTimeUs+offset;
        }
        MediaCodec.BufferInfo  mInfo=new MediaCodec.BufferInfo ();

        int outIndex = mEnc.dequeueOutputBuffer(mInfo, 0);

        ByteBuffer[] buffers = mEnc.getOutputBuffers();
        while (outIndex >= 0) {
            if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                LogUtil.e("MediaCodec.INFO_TRY_AGAIN_LATER");
            } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {          //编码器输出缓存
                buffers = mEnc.getOutputBuffers();
                LogUtil.e("MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED");
            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format;
                format = mEnc.getOutputFormat();
                // The audio track from prepare is already added, so starting here includes both
                // tracks.
                videoTrack = mMediaMuxer.addTrack(format);
                mMediaMuxer.start();
                mMediaMuxerStarted = true;
                LogUtil.e("MediaCodec.INFO_OUTPUT_FORMAT_CHANGED");
            } else {
                ByteBuffer outputBuffer = buffers[outIndex];

                  /*
                * 分离出sps pps,如果当前帧为配置帧，则保存SPS PPS,并对这次的帧不写入MP4
                * */
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mHeadInfo = new byte[mInfo.size];
                    outputBuffer.get(mHeadInfo);
                    //此处实际上是跳过了sps pps帧数据，使分离后的帧从I帧起始
                    mInfo.size = 0;

                    LogUtil.e("MediaCodec.BUFFER_FLAG_CODEC_CONFIG");

                }
                if (mInfo.size != 0) {
                    if (videoTrack == -1)  //避免重复向mMediaMuxer中addTrack
                    {
                        MediaFormat format;
                        format = mEnc.getOutputFormat();
                        videoTrack = mMediaMuxer.addTrack(format);
                        mMediaMuxer.start();
                        mMediaMuxerStarted = true;
                        LogUtil.e("因为上面的addTrackIndex方法不一定会被调用,所以要在此处再判断并添加");
                    }
                    outputBuffer.position(mInfo.offset);
                    outputBuffer.limit(mInfo.offset + mInfo.size);

                    LogUtil.e("mInfo.presentationTimeUs=" + mInfo.presentationTimeUs);

                    // The first sample keeps the codec's timestamp, and later ones add the elapsed
                    // milliseconds times 1000. For example, samples drained 40 and then 45 ms
                    // apart after a first at 0 get 40000 and 85000. The final videoTimeUs also
                    // bounds the audio written in stop.
                    if (isFirstFrame) {
                        videoTimeUs = mInfo.presentationTimeUs;
                        preTimeStep = System.currentTimeMillis();
                        isFirstFrame = false;
                    } else {
                        long nowTimeStep = System.currentTimeMillis();
                        videoTimeUs += (nowTimeStep - preTimeStep) * 1000;
                        preTimeStep = nowTimeStep;
                    }
                    LogUtil.e("nowTimeStep.presentationTimeUs=" + videoTimeUs);

                    mInfo.presentationTimeUs = videoTimeUs;

                    mMediaMuxer.writeSampleData(videoTrack, outputBuffer, mInfo);
                }
                // Returning the buffer lets the codec reuse it; without this, output stalls.
                mEnc.releaseOutputBuffer(outIndex, false);
            }
            outIndex = mEnc.dequeueOutputBuffer(mInfo, 0);
            LogUtil.e("outIndex-->" + outIndex);
        }
    }

    /**
     * Cleared by run on the first exception and never set back, so from then on feedData returns
     * false for this instance.
     */
    private volatile boolean healthy = true;
    @Override
    public void run() {
        long pre = 0;

        while(mStartFlag){
            System.currentTimeMillis();
            if(nowFeedData!=null) {
                if (hasNewData) {
                    try {
                        // The logged value is the time between the starts of two consecutive
                        // encodes; the first log shows the full clock value because pre starts at
                        // 0.
                        long now = System.currentTimeMillis();
                        readOutputData(nowFeedData);
                        LogUtil.e(String.format("encode cost %d ms", now - pre));
                        pre = now;
                    } catch (Exception e) {
                        e.printStackTrace();
                        mStartFlag = false;
                        healthy = false;
                    }
                }
            }
        }
    }

    /**
     * Failures are printed and ignored; a partly copied file is deleted. An existing target file is
     * never overwritten.
     */
    public void copyFile(int rawID, String fileTo){
        try {
            File file = new File(fileTo);
            if(!file.exists())
            {
                //开流 这里就能输入任意类型文件了
                try (InputStream is = MyApplication.getContext().getResources().openRawResource(rawID);
                     OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
                    // Copies in 1 KB chunks until read returns -1; both streams close when the try
                    // block ends.
                    int byteCount = 0;
                    is.available();
                    byte[] buffer = new byte[1024];
                    //循环读取
                    while ((byteCount = is.read(buffer)) != -1)
                    {
                        //写入到要保存到的文件的路径
                        os.write(buffer, 0, byteCount);
                    }
                    os.flush();
                }
            }
        } catch (Exception e) {
            System.out.println("文件复制失败原因如下" + e);
            // Removing the file lets a later call copy again, since an existing target is always
            // skipped.
            new File(fileTo).delete();
        }
    }

}
