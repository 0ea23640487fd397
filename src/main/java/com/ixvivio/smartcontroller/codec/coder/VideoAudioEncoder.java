/*
 * Encodes raw YUV frames with a MediaCodec encoder and writes the result into an MP4 file through
 * MediaMuxer. The caller sets options and the save path, then calls prepare, which configures the
 * codec and creates the muxer, then start, which starts the codec and a worker thread. feedData
 * hands the latest frame to that thread, whose run loop passes it to readOutputData to queue it
 * and drain all ready output into the muxer. Output timestamps are rebuilt from wall-clock time
 * between drained samples. stop ends the thread, then releases the codec and the muxer.
 */
package com.ixvivio.smartcontroller.codec.coder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.ixvivio.smartcontroller.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoAudioEncoder implements Runnable{

    private final  static  String TAG="VideoAudioEncoder";
    private String mime="video/avc";
    private String mime2="video/avc";
    private MediaCodec mEnc;
    private MediaMuxer mMediaMuxer;

    private int width;
    private int height;
    /**
     * Bit rate for KEY_BIT_RATE, in bits per second; only prepare reads it, so it must be set
     * before that.
     */
    private int rate=256000;
    private int frameRate = 24;
    /**
     * Key-frame interval for KEY_I_FRAME_INTERVAL, which MediaFormat takes in seconds.
     */
    private int frameInterval = 1;

    private String mSavePath;
    private Thread mThread;
    private volatile boolean mStartFlag = false;
    private volatile boolean hasNewData = false;
    /**
     * Muxer track of the video; it stays -1 until a track is added, and stop uses -1 to skip
     * stopping a muxer that never started.
     */
    private int videoTrack=-1;

    private volatile byte[] nowFeedData;

    /**
     * Input timestamp in microseconds.
     */
    private long presentationTimeUs=0;
    /**
     * Microseconds between queued input timestamps; at the default 24 fps this is 1000000 / 24 =
     * 41666.
     */
    private int offset=(1000*1000)/frameRate;

    private byte[] mHeadInfo = null;

    /**
     * isFirstFrame, videoTimeUs and preTimeStep carry the rebuilt output timing from one drain to
     * the next; after start only the encode thread updates them.
     */
    private boolean isFirstFrame;
    private long videoTimeUs;
    private long preTimeStep;

    private int fpsTime = 1000 / frameRate;

    public void setMime(String mime) {
        this.mime = mime;
    }
    public void setRate(int rate) {
        this.rate = rate;
    }
    /**
     * Also recomputes offset, so a frame rate of zero throws ArithmeticException here; call it
     * before prepare so the codec format uses the new rate.
     */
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
    /**
     * Configures the codec but does not start it; start does that. setSavePath must already have
     * been called, because the muxer is opened on mSavePath here.
     */
    public void prepare(int width,int height) throws IOException {
        this.width = width;
        this.height = height;

        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, rate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameInterval);
        // Fed frames must follow this semi-planar YUV 4:2:0 layout: width * height luma bytes,
        // then half as many interleaved chroma bytes. For example, 640 x 480 gives 460800 bytes.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        mEnc = MediaCodec.createEncoderByType(mime);
        mEnc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

          mMediaMuxer = new MediaMuxer(mSavePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

    }
    /**
     * prepare must have run first, since the codec is started here only when no thread is alive.
     */
    public void start()throws InterruptedException {
        isFirstFrame=true;

        // A running encode thread is stopped and joined, and the new one goes on with the codec,
        // which is already started. Resetting isFirstFrame rebases the output timing.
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
    public void stop(){

        try {
            mStartFlag = false;
            // Joining first keeps the worker from touching the codec or muxer while they are
            // stopped and released; any exception in this sequence is printed and the remaining
            // steps are skipped.
            mThread.join();

            mEnc.stop();
            mEnc.release();

            // The muxer is started by the first encoded sample.
            if(videoTrack != -1)
                mMediaMuxer.stop();
            mMediaMuxer.release();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Only the latest frame is kept. A frame fed before the thread picks up the previous one
     * replaces it. The frame is copied, so the caller may fill its array again at once.
     */
    public void feedData(byte[] data){

        nowFeedData=data.clone();
        // Set after the new array is stored, so a thread that sees the flag reads this frame or a
        // newer one.
        hasNewData = true;
    }

    /**
     * Uses the per-index getter from API 21 on, and the buffer array on older releases.
     */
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
     * then drains every output buffer that is ready without waiting. A frame may come out on a
     * later call, since the codec can delay output.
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
            // Queued timestamps advance by offset per frame: 0, 41666, 83332 and so on at 24 fps.
            mEnc.queueInputBuffer(index, 0, yuv.length, presentationTimeUs, 0);

            presentationTimeUs=presentationTimeUs+offset;
        }
        MediaCodec.BufferInfo  mInfo=new MediaCodec.BufferInfo ();

        // A timeout of 0 returns at once; a negative result ends the drain loop below.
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
                // The track is added and the muxer started before the first sample is written,
                // because the muxer takes no samples before start.
                videoTrack = mMediaMuxer.addTrack(format);
                mMediaMuxer.start();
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
                        LogUtil.e("因为上面的addTrackIndex方法不一定会被调用,所以要在此处再判断并添加");
                    }
                    // Limits the buffer to this sample's bytes so writeSampleData reads only them.
                    outputBuffer.position(mInfo.offset);
                    outputBuffer.limit(mInfo.offset + mInfo.size);

                    LogUtil.e("mInfo.presentationTimeUs=" + mInfo.presentationTimeUs);

                    // The first sample keeps the codec's timestamp, and each later one adds the
                    // milliseconds since the previous sample times 1000. For example, samples
                    // drained 50 and 90 ms after a first one stamped 0 get 50000 and 90000,
                    // whatever was queued.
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
                // Returns the buffer to the codec; without this the codec runs out of output
                // buffers and stalls.
                mEnc.releaseOutputBuffer(outIndex, false);
            }
            outIndex = mEnc.dequeueOutputBuffer(mInfo, 0);
            LogUtil.e("outIndex-->" + outIndex);
        }
    }

    @Override
    public void run() {
        while(mStartFlag){
            System.currentTimeMillis();
            if(nowFeedData!=null) {
                if (hasNewData) {
                    // Cleared before each pass, so every fed frame is encoded once, and one fed
                    // during the pass is encoded on the next. Between frames the loop spins while it
                    // waits.
                    hasNewData = false;
                    try {
                        // Passes the array current at this moment; an IOException is printed and
                        // the loop goes on to the next frame.
                        readOutputData(nowFeedData);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
