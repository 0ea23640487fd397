/*
 * Shows a live camera picture on a surface and lets the user pan and zoom it with touch or the
 * mouse wheel. startPreview makes DataManager produce frames from the camera and starts a
 * RenderThread, which pulls each frame, turns it into a Bitmap and draws it into rect after
 * mapping rect through the shared matrix. stopPreview does its shutdown on its own thread, and
 * checkRunning joins the threads, so crop, changeResolution and snap call it before they change
 * the ROI format or read a frame. Gestures build a candidate in matrix1, matrixCheck may reject
 * it, and notifyROIMove reports where the visible part lies on the sensor. Changes of preview
 * state are posted on EventBus.
 */
package com.ixvivio.smartcontroller.OpenGL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.norsarex.ASICameraProperty;
import com.norsarex.ASIConstants;
import com.norsarex.ASIPosition;
import com.norsarex.ASIROIFormat;
import com.norsarex.ASIReturnType;
import com.norsarex.ASIUSBManager;
import com.norsarex.ZwoCamera;
import com.ixvivio.smartcontroller.Entity.CameraSettingHelper;
import com.ixvivio.smartcontroller.Entity.Constants;
import com.ixvivio.smartcontroller.Entity.DataManager;
import com.ixvivio.smartcontroller.Entity.MessageEvent;
import com.ixvivio.smartcontroller.Entity.MyDataHandler;
import com.ixvivio.smartcontroller.Entity.RawToBitMap;
import com.ixvivio.smartcontroller.Interface.ControlListener;
import com.ixvivio.smartcontroller.Interface.ROIMoveListener;
import com.ixvivio.smartcontroller.utils.LogUtil;


import org.greenrobot.eventbus.EventBus;

public class CameraGLSurfaceViewPlus extends GLSurfaceView implements SurfaceHolder.Callback {

	private String LOG_TAG = CameraGLSurfaceViewPlus.class.getSimpleName();
	//相机实例
	private ZwoCamera camera;
	//绘制线程
	private RenderThread renderThread;
	//视屏状态
	public boolean isDraw = false;
	/**
	 * Set true by startPreview and set false by the stop thread only after the render thread has
	 * ended; crop waits on it before it restarts the preview.
	 */
	public volatile boolean isPreviewing = false;
	//SurfaceHolder实例
	private SurfaceHolder holder;
	//图像的高度
	public int width = 320;
	public int height = 200;
	/**
	 * Computed once from the defaults (320 * 200 = 64000 bytes) and replaced by setResolution;
	 * startPreview passes it to the producer as the frame byte count.
	 */
	public int size = width * height;
	//画图像矩形
	private Paint paint = new Paint();
	
	private Paint paint2= new Paint();

	//图像数据结果处理
	public DataManager dataManager = new DataManager();
	/**
	 * Installed into dataManager by the constructor; setCamera only sets the debayer pattern while
	 * a handler is present.
	 */
	MyDataHandler myDataHandler = new MyDataHandler();

	//图片
	public Bitmap bitmap;

	/**
	 * Whole frames per second from the gap between the last two draws, for example 1000 / 40 ms =
	 * 25; the stop thread resets it to 0.
	 */
	public float renderFps;

	private long lastRenderTime = 0;
	
	/**
	 * Picture area in surface pixels, built by startPreview; matrix maps it to the area actually
	 * drawn, and the gesture checks compare against it.
	 */
	private RectF rect = null;
	
	private RectF hisrRect = null;

	private ControlListener controlListener;
	
	
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	/**
	 * One of NONE, DRAG or ZOOM, chosen by how many fingers are down.
	 */
	private int mode = NONE;
	private float x_down;
	private float y_down;
	private float x_down2;
	private float y_down2;
	/**
	 * Finger spacing when the second finger went down; a pinch scales by the current spacing
	 * divided by this.
	 */
	private float oldDist = 1f;

	// These matrices will be used to move and zoom image
	Matrix matrix = new Matrix();
	/**
	 * matrix is what gets drawn, matrix1 is the candidate a gesture builds, and savedMatrix is
	 * matrix at gesture start, so each move applies the total offset from the start rather than
	 * piling up steps.
	 */
	Matrix matrix1 = new Matrix();
	Matrix savedMatrix = new Matrix();
	// Remember some things for zooming
	PointF mid = new PointF();
	

	/**
	 * Result of the last matrixCheck; true means the candidate was rejected.
	 */
	boolean matrixCheck = false;
	/**
	 * Set once a move or zoom has been applied; ACTION_UP treats a touch without one as a click.
	 */
	boolean mIsMoveOrZoom;

	/**
	 * While true the render thread sleeps 50 ms per loop and pulls no frames.
	 */
	private boolean paused;
	/**
	 * Latest stop thread, which checkRunning joins.
	 */
	private Thread stopThread;
	private ROIMoveListener roiMoveListener;
	// True while the picture is zoomed in and the ROI overview is shown.
	private boolean roiShowing;

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setROIMoveListenner(ROIMoveListener roiMoveListener) {
		this.roiMoveListener = roiMoveListener;
	}

	public void setControlListener(ControlListener controlListener) {
		this.controlListener = controlListener;
	}

	public CameraGLSurfaceViewPlus(Context context) {
		this(context, null);
	}

	/**
	 * Creates a RenderThread that is never started; startPreview replaces it because a Thread can
	 * only be started once.
	 */
	public CameraGLSurfaceViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder = getHolder();//获得surfaceHolder引用
		holder.addCallback(this);//SurfaceHolder.Callback监听器
		renderThread = new RenderThread();
		ASIUSBManager.initContext(getContext());
		paint2.setDither(true);
		dataManager.setDataHandler(myDataHandler);
	}

	public void startPreview() {
		isPreviewing = true;
		matrix.reset();
		isDraw = true;
		// Picture area centered on the screen, in screen pixels: screen 1920x1080 with display
		// 1440x1080 gives (240, 0, 1680, 1080).
		rect = new RectF((Constants.screenWidth - Constants.displayWidth) / 2, (Constants.screenHeight - Constants.displayHeight) / 2, (Constants.screenWidth + Constants.displayWidth) / 2, (Constants.screenHeight + Constants.displayHeight) / 2);
		hisrRect = new RectF(Constants.screenWidth * 0.125f, Constants.screenHeight * 0.125f, Constants.screenWidth * 0.125f, Constants.screenWidth * 0.125f);
		Matrix tmpMatrix = new Matrix();
		// Scales screen pixels to the fixed surface size: with scaleWidth 1280 the factor is 2/3,
		// so the rect above becomes (160, 0, 1120, 720).
		tmpMatrix.postScale((float) Constants.scaleWidth / Constants.screenWidth, (float) Constants.scaleHeight / Constants.screenHeight, 0, 0);
		tmpMatrix.mapRect(rect);
		tmpMatrix.mapRect(hisrRect);
		// The producer must start before the render thread so frames are there to read.
		dataManager.startProduce(camera,size);
		renderThread = new RenderThread();
		renderThread.start();//启动绘制线程
		EventBus.getDefault().post(new MessageEvent("",MessageEvent.PREVIEW_STARTED_EVENT, null));
	}

	/**
	 * Returns at once; the order inside is needed: isDraw is cleared first so the render loop
	 * leaves, capture and producer stop, and only after the render thread has ended are
	 * isPreviewing and the fps reset and the stop event posted.
	 */
	public void stopPreview() {
		// The render thread of this preview: a preview started meanwhile has its own.
		final RenderThread stoppedRenderThread = renderThread;
		stopThread = new Thread(new Runnable() {
			@Override
			public void run() {
				isDraw = false;
				if(camera!=null)
				camera.stopVideoCapture();
				dataManager.stopProduce();
				while(stoppedRenderThread.isAlive());
				isPreviewing = false;
				renderFps = 0;
				EventBus.getDefault().post(new MessageEvent("",MessageEvent.PREVIEW_STOPPED_EVENT, null));
			}
		});
		stopThread.start();
	}
	/**
	 * Returns null without a camera or when the format cannot be read back; all later sizes come
	 * from the values the camera reports, which can differ from the request.
	 */
	public ASIROIFormat setSurfaceViewFormat(int iWidth, int iHeight,int iBin,int img_type){
		if(camera==null){
			return null;
		}
		camera.setRoiFormat(iWidth, iHeight,iBin,img_type);
		//刷新imag  format
		ASIReturnType asiReturnType = camera.getROIFormat();
		if (asiReturnType.getErrorCode().intVal != ASIConstants.ASI_ERROR_CODE.ASI_SUCCESS){
			return null;
		}

		ASIROIFormat roi = (ASIROIFormat) asiReturnType.getObj();

		int width = roi.getImgWidth();
		int height = roi.getImgHeight();
		Constants.realWidth = width;
		Constants.realHeight = height;
		setResolution(width,height,roi.getImgType());
		float sw = (float)Constants.screenWidth/width;
		float sh = (float)Constants.screenHeight/height;
		// The smaller ratio makes the whole picture fit: screen 1920x1080 and image 1280x960 give
		// sw 1.5 and sh 1.125, so scale is 1.125.
		float scale = sw > sh ? sh : sw;
		// Images over 2048 on either side are drawn at half size, for example 4144x2822 becomes
		// 2072x1411 by integer division.
		if(width > 2048 || height > 2048) {
			Constants.scaleWidth = width / 2;
			Constants.scaleHeight = height / 2;
		} else {
			Constants.scaleWidth = width;
			Constants.scaleHeight = height;
		}
		LogUtil.d("sw:"+Constants.screenWidth+"sh:"+Constants.screenHeight);
		LogUtil.d("w:"+(width * scale)+"h:"+(int)(height * scale));
		LogUtil.d("scw:"+Constants.scaleWidth +"sch:"+Constants.scaleHeight);
		// The side with the smaller ratio fills the screen; in the example above display becomes
		// 1440x1080.
		if(sw < sh) {
			Constants.displayWidth = Constants.screenWidth;
			Constants.displayHeight = (int) (height * scale);
		} else if(sw > sh) {
			Constants.displayWidth = (int) (width * scale);
			Constants.displayHeight = Constants.screenHeight;
		} else {
			Constants.displayWidth = Constants.screenWidth;
			Constants.displayHeight = Constants.screenHeight;
		}
		// The cast requires the parent to be a RelativeLayout; any other parent throws
		// ClassCastException.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		params.width = Constants.screenWidth;
		params.height = Constants.screenHeight;
		setLayoutParams(params);
		int imgType = roi.getImgType();
		// The buffer is scaleWidth x scaleHeight, so all drawing and gesture math works in these
		// pixels while the view fills the screen.
		getHolder().setFixedSize(Constants.scaleWidth,Constants.scaleHeight);
		return new ASIROIFormat(width,height,roi.getiBin(),imgType);
	}
	/**
	 * Blocks the caller until the last stopPreview is done and both threads finish, so isDraw
	 * must already be false.
	 */
	public void checkRunning(){
		if (stopThread != null) {
			try {
				stopThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (renderThread!=null){
			try {
				renderThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (dataManager.getDataThread!=null){
			try {
				dataManager.getDataThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public void crop() {
		// A null result or an error ends crop before the preview is stopped, so the preview keeps
		// running.
		ASIReturnType getStartPos = camera.getStartPos();
		if (getStartPos == null ){
			return;
		}
		if (getStartPos.getErrorCode().intVal != ASIConstants.ASI_ERROR_CODE.ASI_SUCCESS){
			return;
		}
		// The preview must be stopped and every thread joined before the ROI format changes.
		stopPreview();
		checkRunning();
		ASIPosition startPos = (ASIPosition) getStartPos.getObj();
		RectF newRect = new RectF();
		// newRect is the picture as drawn; clamping it to the surface gives the visible part.
		matrix.mapRect(newRect, rect);
		int minx = (int) Math.max(0, newRect.left);
		int miny = (int) Math.max(0, newRect.top);
		int maxx = (int) Math.min(Constants.scaleWidth, newRect.right);
		int maxy = (int) Math.min(Constants.scaleHeight, newRect.bottom);

		int width = maxx - minx;
		int height = maxy - miny;

		//crop 根据实际image 大小处理
		width = (int)(this.width * width / newRect.width());
		height = (int)(this.height * height / newRect.height());

		//crop 处理
		width -= width % 8;
		height  -= height  % 2;

		// Each side is raised to at least 100.
		if (width < 100) {
			width = 100;
		}
		if (height < 100) {
			height = 100;
		}

		// The ROI pixel count divided by 512, rounded up, must be even. For example, 104x100 gives
		// 20.3, which rounds to 21 (odd). 104x98 gives 19.9, which rounds to 20 (even). The loop
		// tries, for each step i, a height i*2 smaller, then a width i*8 smaller, and applies
		// the first candidate that passes.
		if (Math.ceil((height  * width / 512.0))%2 != 0f){
			for (int i = 1; i < 6; i++) {
				if (Math.ceil(((height  - i*2) * width / 512.0))%2 == 0f){
					height  -= i*2;
					break;
				}
				if (Math.ceil(((width - i*8) * height / 512.0))%2 == 0f){
					width -= i*8;
					break;
				}
			}
		}

		// If the size still fails, a toast is posted, the code waits until the stop thread marks
		// the preview stopped, and the old format is restarted.
		if (Math.ceil((height  * width / 512.0))%2 != 0f){
			EventBus.getDefault().post(new MessageEvent("none support resolution",
					MessageEvent.TOAST_EVENT,null));
			while (isPreviewing);
			startPreview();
			return;
		}
		// How far into the drawn picture the visible part starts; when panned left by 640, left is
		// -640 and the offset is 640.
		int xoffset = (int) (minx - newRect.left);
		int yoffset = (int) (miny - newRect.top);

		// The offsets are turned into image pixels the same way as the size above.
		int roixoffset = (int) (this.width * xoffset / newRect.width());
		int roiyoffset = (int) (this.height * yoffset / newRect.height());

		ASIROIFormat asiRoiFormat = setSurfaceViewFormat(width,height, CameraSettingHelper.getBin()+1,CameraSettingHelper.getOriginFormat() == 0?ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8:ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW16);
		if (asiRoiFormat != null) {
			EventBus.getDefault().post(new MessageEvent(asiRoiFormat.getImgWidth() +"X" + asiRoiFormat.getImgHeight(),
					MessageEvent.RESOLUTION_CHANGED_EVENT,null));
			LogUtil.d("width:"+width+"height:"+height+"imgw:"+asiRoiFormat.getImgWidth()+"imgh:"+asiRoiFormat.getImgHeight()+"startX:"+startPos.getX()+"roiXoffset:"+roixoffset+"roiyoffset:"+roiyoffset);
		}

		// The start is moved only when the camera took the exact size asked for, and it is added
		// to the current start because the offsets are relative to the current ROI.
		if (asiRoiFormat != null && asiRoiFormat.getImgWidth() == width && asiRoiFormat.getImgHeight() == height){
			camera.setStartPos(startPos.getX() + roixoffset, startPos.getY() + roiyoffset);
		}
		startPreview();
	}
	/**
	 * width and height are unbinned; the ROI is set in binned pixels, a width that is a multiple
	 * of 8 and an even height.
	 */
	public void changeResolution(int width,int height) {
		stopPreview();
		checkRunning();
		int bin = CameraSettingHelper.getBin() + 1;
		// Binned and rounded down: width 1000 at bin 2 gives 500 - 4 = 496, and height 751 gives
		// 375 - 1 = 374.
		int binWidth = width / bin - width / bin % 8;
		int binHeight = height / bin - height / bin % 2;
		ASIROIFormat asiRoiFormat = setSurfaceViewFormat(binWidth,binHeight, bin,CameraSettingHelper.getOriginFormat() == 0?ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8:ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW16);
		if (asiRoiFormat != null) {
			EventBus.getDefault().post(new MessageEvent(asiRoiFormat.getImgWidth() +"X" + asiRoiFormat.getImgHeight(),
					MessageEvent.RESOLUTION_CHANGED_EVENT,null));
		}
		startPreview();
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		paint.setColor(Color.RED);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
    @Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Bytes per frame by type: RAW8 1, RGB24 3 and RAW16 2 per pixel, so 640x480 RAW16 is 614400;
	 * any other type keeps the previous size.
	 */
	public void setResolution(int width, int height, int img_type) {
		this.dataManager.setResolution(width, height, img_type);
		this.width = width;
		this.height = height;
		switch (img_type) {
			case ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW8:
				this.size = this.width * this.height;
				break;
			case ASIConstants.ASI_IMG_TYPE.ASI_IMG_RGB24:
				this.size = this.width * this.height * 3;
				break;
			case ASIConstants.ASI_IMG_TYPE.ASI_IMG_RAW16:
				this.size = this.width * this.height * 2;
				break;
		}
	}

	/**
	 * Mono cameras get debayer pattern -1; with a null property only the camera is stored.
	 */
	public void setCamera(ZwoCamera camera, ASICameraProperty camera_property) {
		this.camera = camera;
		if (camera_property != null) {
			if (dataManager != null && dataManager.getDataHandler() != null) {
				if (camera_property.getIsColorCam() == 0) {
					dataManager.debayer_pattern = -1;
				} else {
					dataManager.debayer_pattern = camera_property.getBayerPattern();
				}
			}
		}
	}

	public void takeOnePicture() {
		// The start event is posted before the flag is set on dataManager.
		EventBus.getDefault().post(new MessageEvent(null, MessageEvent.RECORDING_PICTURE_START_EVENT, null));
		dataManager.setTakePictureFlag(true);
	}

	/**
	 * Starts a recording, or stops the one that runs; DataManager posts 10 when the file is
	 * closed.
	 */
	public void takeVideo() {
		// Toggles by reading the current flag, so the same call starts and stops a recording.
		boolean start = !dataManager.getTakeVideoFlag();
		EventBus.getDefault().post(new MessageEvent(null, start ? MessageEvent.RECORDING_VIDEO_START_EVENT : MessageEvent.RECORDING_VIDEO_FINISHING_EVENT, null));
		dataManager.setTakeVideoFlag(start);
	}

	/**
	 * One long exposure, once the preview has stopped, drawn when it is read.
	 */
	public void snap() {
		// Waits for the preview threads so snap reads frames alone; when no data comes back,
		// nothing is drawn.
		checkRunning();
		dataManager.snap();
		byte[] b = dataManager.getImageData();
		if (b != null) {
			bitmap = toBitmap(b);
			drawUI();
		}
	}

	/**
	 * Frames come as 8-bit gray or BGR at the scaled size.
	 */
	private Bitmap toBitmap(byte[] b) {
		// A length of one byte per scaled pixel means gray, for example 1280 * 720 = 921600; any
		// other length is read as 3 bytes per pixel.
		if (b.length == Constants.scaleWidth * Constants.scaleHeight) {
			return RawToBitMap.convert8bit(b, Constants.scaleWidth, Constants.scaleHeight);
		}
		return RawToBitMap.convert24bit(b, Constants.scaleWidth, Constants.scaleHeight);
	}


	/**
	 * isDraw is checked once per pass, so after stopPreview clears it the thread ends after its
	 * current frame.
	 */
	private class RenderThread extends Thread {
		@Override
		public void run() {
			while(isDraw) {
				if (paused) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						// An interrupt during the pause ends the thread.
						return;
					}
					continue;
				}
				LogUtil.d("getData"+System.currentTimeMillis());
				// A null frame is skipped and the loop asks again.
				byte[] b = dataManager.getImageData();
				LogUtil.d("getData"+System.currentTimeMillis());
				if(b != null) {
					LogUtil.d("create bitmap"+System.currentTimeMillis());
					bitmap = toBitmap(b);
					LogUtil.d("createBitmap end"+System.currentTimeMillis());
					LogUtil.d("drawUI"+System.currentTimeMillis());
					drawUI();
					LogUtil.d("drawUI end"+System.currentTimeMillis());
				}
			}
		}
	}

	/**
	 * The loop runs once, so only the first byte is printed as two uppercase hex digits: 0x0A
	 * prints "0A "; an empty array throws.
	 */
	public static void printHexString(String hint, byte[] b) {
		System.out.print(hint);
		for (int i = 0; i < 1; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			System.out.print(hex.toUpperCase() + " ");
		}
		System.out.println("");
	}

	/**
	 * Used by the render thread and by snap; lockCanvas gives null while there is no surface,
	 * drawCanvas skips a null canvas, and only a locked canvas is posted back.
	 */
	public void drawUI() {
		  Canvas canvas = holder.lockCanvas();
		  try {
			drawCanvas(canvas);
		  } catch (Exception e) {
			e.printStackTrace();
		  } finally {
			  if (canvas != null) {
				  holder.unlockCanvasAndPost(canvas);
			  }
		  }
	}

	private void drawCanvas(Canvas canvas) {
		if (canvas != null) {
			if(bitmap != null) {
				// The whole buffer is cleared so nothing remains outside a panned or zoomed
				// picture.
				canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
				RectF newRect = new RectF();
				// This is where pan and zoom take effect: the bitmap is stretched into rect mapped
				// through matrix.
				matrix.mapRect(newRect,rect);
				canvas.drawBitmap(bitmap, null, newRect, paint2);
				//计算FPS
				long render_time = System.currentTimeMillis();
				// Whole-millisecond long division: a 33 ms gap gives 30.
				renderFps = 1000L / (render_time - lastRenderTime);
				lastRenderTime = render_time;
			}
		}
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {

		// Mouse wheel zooms around the pointer position
		if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_SCROLL:
					mid.x = event.getX();
					mid.y = event.getY();
					matrix1.set(matrix);
					float szoom = 1.0f;
					if(event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0) {
						szoom = 0.9f;
					} else szoom = 1.1f;
					matrix1.postScale(szoom,szoom,mid.x,mid.y);
					matrixCheck = matrixCheck();
					// Once the candidate passes, the edges are snapped at once, because a wheel
					// step has no ACTION_UP to do it later.
					if (!matrixCheck) {
						matrix.set(matrix1);
						matrixCheckWhenPointerUp();
					}
					notifyROIMove();
					return true;
			}
		}
		return super.onGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// All touches are handled here and true is returned without calling super.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				LogUtil.d( "---onTouchEvent action: ACTION_DOWN");
				// One finger pans; savedMatrix is kept so each move offsets from the gesture
				// start.
				mode = DRAG;
				x_down = event.getX();
				y_down = event.getY();
				savedMatrix.set(matrix);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				LogUtil.d("---onTouchEvent action: ACTION_POINTER_DOWN");
				// A second finger starts a pinch, with its spacing as the base distance.
				mode = ZOOM;
				x_down2 = event.getX();
				y_down2 = event.getY();
				oldDist = spacing(event);
				savedMatrix.set(matrix);
				break;
			case MotionEvent.ACTION_MOVE:
				LogUtil.d( "---onTouchEvent action: ACTION_MOVE"  + ( Math.abs(x_down - event.getX())) + "  " + ( Math.abs(x_down - event.getX())) );
				// Moves within half a pixel of the first touch point are ignored.
				if ( (Math.abs(x_down - event.getX()) < 0.5 && Math.abs(y_down - event.getY()) < 0.5)) {
					break;
				}
				if (mode == ZOOM) {
					// The pinch center is turned into surface pixels, the space matrix works in.
					midPoint(mid, event);
					matrix1.set(savedMatrix);
					float scale = 0;
					float newDist = spacing(event);
					// Ratio of spacings: 200 px at start and 300 px now gives 1.5.
					scale = newDist / oldDist;

					matrix1.postScale(scale,scale,mid.x,mid.y);
					matrixCheck = matrixCheck();
					if (!matrixCheck) {
						matrix.set(matrix1);
						mIsMoveOrZoom = true;
					}
					notifyROIMove();

				} else if (mode == DRAG) {
					matrix1.set(savedMatrix);
					matrix1.postTranslate(event.getX() - x_down, event.getY() - y_down); // 创建平移类效果
					matrixCheck = matrixCheck();
					if (!matrixCheck) {
						matrix.set(matrix1);
						mIsMoveOrZoom = true;
					}
					notifyROIMove();

				}
				break;
			case MotionEvent.ACTION_UP:
				// A touch that applied no move or zoom counts as a click; otherwise the edges snap
				// back into place.
				if (!mIsMoveOrZoom) {
					if (controlListener != null) {
						controlListener.onClick();
					}
				} else {
					matrixCheckWhenPointerUp();
					notifyROIMove();
				}
				mIsMoveOrZoom = false;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// After a finger lifts the gesture stops, and the remaining finger does nothing
				// until a new ACTION_DOWN.
				mode = NONE;
				break;
			}
		return true;
	}

	/**
	 * While the picture is zoomed in, tells the listener where the visible part starts on the
	 * sensor (the ROI start plus the offset, in binned pixels) and shows the ROI overview (16);
	 * hides it (17) once the picture is back to fit.
	 */
	private void notifyROIMove() {
		RectF newRect = new RectF();
		matrix.mapRect(newRect, rect);
		// The extra pixel allows for float rounding, so the fit size counts as not zoomed.
		if (newRect.width() > rect.width() + 1) {
			ASIReturnType getStartPos = camera.getStartPos();
			if (getStartPos.getErrorCode().intVal != ASIConstants.ASI_ERROR_CODE.ASI_SUCCESS) {
				return;
			}
			ASIPosition startPos = (ASIPosition) getStartPos.getObj();
			// Drawn 2560 wide for an image 1280 wide with left at -640 gives 1280 * 640 / 2560 =
			// 320 added to the start x.
			int x = startPos.getX() + (int) (width * Math.max(0, -newRect.left) / newRect.width());
			int y = startPos.getY() + (int) (height * Math.max(0, -newRect.top) / newRect.height());
			if (!roiShowing) {
				roiShowing = true;
				EventBus.getDefault().post(new MessageEvent(null, MessageEvent.SHOW_ROI_VIEW_EVENT, new ASIPosition(x, y)));
			}
			if (roiMoveListener != null) {
				roiMoveListener.onMove(x, y);
			}
		} else if (roiShowing) {
			roiShowing = false;
			EventBus.getDefault().post(new MessageEvent(null, MessageEvent.HIDE_ROI_VIEW_EVENT, null));
		}
	}

	/**
	 * Scales both coordinates by width / getWidth() (1280 / 1920 gives 2/3), then maps them back
	 * through the inverse of matrix.
	 */
	private float[] checkRealPoint(float x_down, float y_down) {
		float[] point = {width * x_down / getWidth(), width * y_down / getWidth()};
		Matrix tmpMatrix = new Matrix();
		matrix.invert(tmpMatrix);
		tmpMatrix.mapPoints(point);
		LogUtil.d("x_down" + x_down + "y_" + y_down + "x " + point[0] + "y " + point[1]);
		return  point;
	}

	/**
	 * Distance between pointers 0 and 1, so two pointers must be down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Same screen-to-surface scale as startPreview: x 960 on a 1920 screen with scaleWidth 1280
	 * becomes 640.
	 */
	private  float[] checkCanvasPoint(float x_down, float y_down) {
		float[] point = {x_down, y_down};
		Matrix tmpMatrix = new Matrix();
		tmpMatrix.postScale((float) Constants.scaleWidth / Constants.screenWidth, (float) Constants.scaleHeight / Constants.screenHeight, 0, 0);
		tmpMatrix.mapPoints(point);
		return point;
	}
	private void midPoint(PointF point, MotionEvent event) {
		float[] point1 = checkCanvasPoint(event.getX(0), event.getY(0));
		float[] point2 = checkCanvasPoint(event.getX(1), event.getY(1));
		float x = point1[0] + point2[0];
		float y = point1[1] + point2[1];
		point.set(x / 2, y / 2);
	}

	/**
	 * Returns true to reject matrix1, and only the first matching branch counts. Below the fit
	 * size it also resets matrix, so the picture snaps back to fit; over ten times the fit width
	 * is rejected. When the display fills the screen height, a picture may not leave more than 20%
	 * of the surface empty at top or bottom (scaleHeight 720 allows a top of up to 144). A picture
	 * wider than the surface may not leave a gap larger than 20% at the left or right, and a
	 * narrower one may not stick out more than 20%. The last branches apply the same rules with
	 * the axes swapped when the display fills the width.
	 */
	private boolean matrixCheck() {
		boolean iscenter = false;
		RectF rectF = new RectF();
		matrix1.mapRect(rectF, rect);
		float nowW  = rectF.width();
		float nowH  = rectF.height();

		float originW = rect.width();

		if (nowW < originW) {
			iscenter = true;
			matrix.reset();
		} else if (nowW > 10 * originW) {
			iscenter = true;
		} else if(Constants.displayHeight == Constants.screenHeight && (rectF.bottom < Constants.scaleHeight * 0.8 || rectF.top > Constants.scaleHeight * 0.2)) {
			iscenter = true;
		} else if (Constants.displayHeight == Constants.screenHeight && nowW > Constants.scaleWidth && rectF.left < 0 && rectF.right < Constants.scaleWidth * 0.8) {
			iscenter = true;
		} else if (Constants.displayHeight == Constants.screenHeight && nowW > Constants.scaleWidth && rectF.left > Constants.scaleWidth * 0.2 && rectF.right > Constants.scaleWidth) {
			iscenter = true;
		} else if (Constants.displayHeight == Constants.screenHeight && nowW <= Constants.scaleWidth && (rectF.left < -Constants.scaleWidth * 0.2 || rectF.right > Constants.scaleWidth * 1.2)) {
			iscenter = true;
		} else if (Constants.displayWidth == Constants.screenWidth && (rectF.left > Constants.scaleWidth * 0.2 || rectF.right < Constants.scaleWidth * 0.8)) {
			iscenter = true;
		} else if (Constants.displayWidth == Constants.screenWidth && nowH > Constants.scaleHeight && rectF.bottom < Constants.scaleHeight * 0.8) {
			iscenter = true;
		} else if (Constants.displayWidth == Constants.screenWidth && nowH > Constants.scaleHeight && rectF.top > Constants.scaleHeight * 0.2) {
			iscenter = true;
		} else if (Constants.displayWidth == Constants.screenWidth && nowH <= Constants.scaleHeight && (rectF.top < -Constants.scaleHeight * 0.2 || rectF.bottom > Constants.scaleHeight * 1.2)) {
			iscenter = true;
		}
		return iscenter;
	 }

	/**
	 * Snaps the picture to the edges once a gesture ends. Each step maps rectF again so later
	 * steps see the moved position: in the case that fills the height, a top of 50 moves up by 50,
	 * the bottom is pulled down to scaleHeight, a gap on the left or right of a wide picture is
	 * closed, and a narrow picture is centered on rect. The steps after that do the same with the
	 * axes swapped when the display fills the width.
	 */
	private void matrixCheckWhenPointerUp() {
		RectF rectF = new RectF();
		matrix.mapRect(rectF, rect);
		float nowW  = rectF.width();
		float nowH  = rectF.height();

		if (Constants.displayHeight == Constants.screenHeight && rectF.top > 0) {
			matrix.postTranslate(0, -rectF.top);
			matrix.mapRect(rectF, rect);
			nowW  = rectF.width();
			nowH  = rectF.height();
		}

		if ( Constants.displayHeight == Constants.screenHeight && rectF.bottom < Constants.scaleHeight) {
			matrix.postTranslate(0, Constants.scaleHeight - rectF.bottom);
			matrix.mapRect(rectF, rect);
			nowW  = rectF.width();
			nowH  = rectF.height();
		}
		if ( Constants.displayHeight == Constants.screenHeight && nowW > Constants.scaleWidth && rectF.left < 0 && rectF.right < Constants.scaleWidth) {
			matrix.postTranslate(Constants.scaleWidth - rectF.right, 0);
			matrix.mapRect(rectF, rect);
			nowW  = rectF.width();
			nowH  = rectF.height();
		}
		if (Constants.displayHeight == Constants.screenHeight && nowW > Constants.scaleWidth && rectF.left > 0 && rectF.right > Constants.scaleWidth) {
			matrix.postTranslate(-rectF.left, 0);
			matrix.mapRect(rectF, rect);
			nowW  = rectF.width();
			nowH  = rectF.height();
		}
		if (Constants.displayHeight == Constants.screenHeight && nowW <= Constants.scaleWidth) {
			matrix.postTranslate(rect.centerX()-rectF.centerX(), 0);
			matrix.mapRect(rectF, rect);
			nowH  = rectF.height();
		}
		if(Constants.displayWidth == Constants.screenWidth && rectF.left > 0) {
			matrix.postTranslate(-rectF.left,0);
			matrix.mapRect(rectF, rect);
			nowH  = rectF.height();
		}
		if(Constants.displayWidth == Constants.screenWidth && rectF.right < Constants.scaleWidth ) {
			matrix.postTranslate(Constants.scaleWidth - rectF.right, 0);
			matrix.mapRect(rectF, rect);
			nowH  = rectF.height();
		}
		if (Constants.displayWidth == Constants.screenWidth && nowH > Constants.scaleHeight &&  rectF.top < 0 && rectF.bottom < Constants.scaleHeight) {
			matrix.postTranslate(0,Constants.scaleHeight-rectF.bottom);
			matrix.mapRect(rectF, rect);
			nowH  = rectF.height();
		}
		if (Constants.displayWidth == Constants.screenWidth && nowH > Constants.scaleHeight &&  rectF.top > 0 && rectF.bottom > Constants.scaleHeight) {
			matrix.postTranslate(0,-rectF.top);
			matrix.mapRect(rectF, rect);
			nowH  = rectF.height();
		}
		if (Constants.displayWidth == Constants.screenWidth && nowH <= Constants.scaleHeight) {
			matrix.postTranslate(0, rect.centerY() - rectF.centerY());
		}
	}


}
