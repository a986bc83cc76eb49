package com.hp.marykay.scenecamera.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.appmanagement.AppManagementService;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;
import com.hp.marykay.scenecamera.adapters.AlbumAdapter;
import com.hp.marykay.scenecamera.adapters.PhotoAdapter;
import com.hp.marykay.scenecamera.handler.MaskButtonHandler;
import com.hp.marykay.scenecamera.handler.SceneCameraEventHandler;
import com.hp.marykay.scenecamera.lstns.AlwaysIgnoreTouchListener;
import com.hp.marykay.scenecamera.lstns.ButtonClickListener;
import com.hp.marykay.scenecamera.lstns.ZoomButtonClickListener;
import com.hp.marykay.scenecamera.model.Mask;
import com.hp.marykay.scenecamera.util.AlbumUtil;
import com.hp.marykay.scenecamera.util.BitmapUtil;
import com.hp.marykay.scenecamera.util.Filters;
import com.hp.marykay.scenecamera.util.MaskButton;
import com.hp.marykay.scenecamera.util.PicProcessor;
import com.hp.marykay.scenecamera.util.SizeUtil;
import com.hp.marykay.scenecamera.view.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * Drives the scene camera inside the widget's scenecamera layout: the camera with the chosen scene
 * mask over its square preview, the editor of a taken or picked photo (scenes and effects), the
 * album and photo lists, and the screen after saving.
 */
public class CameraFragment implements PicProcessor.OnChangeListener {

    private static final String TAG = "scenecamera";

    /**
     * Edge of the square effect previews, in pixels.
     */
    private static final int EFFECT_THUMB_SIZE = 128;

    private enum Mode {
        CAMERA, EDITOR, ALBUMS, PHOTOS, SAVED
    }

    private PageSandbox pageSandbox;
    private Context context;
    private View root;
    private LuaFunction onShare;
    private boolean dec29IssueFix1;
    private List<Mask> masks;

    private Mode mode = Mode.CAMERA;
    /**
     * True for a photo from the album, which the user can move and zoom; false for a camera shot.
     */
    private boolean editable;
    private boolean onEffectPanel;
    private File savedFile;

    /**
     * Edge of the square preview in pixels.
     */
    private int previewSide;

    private Camera camera;
    private int currentCameraId = 0;
    private Camera.CameraInfo currentCameraInfo;
    private Camera.Size previewSize;
    private SurfaceHolder activeHolder;

    private FrameLayout cameraArea;
    private ZoomImageView imagePreview;
    private ImageView maskView;
    private ImageButton takePicBtn;
    private ImageButton switchCameraBtn;
    private View gotoGalleryBtn;
    private View sceneBtn;
    private View effectBtn;
    private View savePicBtn;
    private View zoomInBtn;
    private View zoomOutBtn;
    private View zoomContainer;
    private LinearLayout scenePanel;
    private LinearLayout effectPanel;
    private ListView albumList;
    private ListView photoList;
    private View succLayer;
    private ImageView succImage;

    /**
     * Handlers are made in initUIForCamera, on the UI thread, because the fragment itself may be
     * made elsewhere.
     */
    private MaskButtonHandler sceneHandler;
    private MaskButtonHandler effectHandler;

    /**
     * Hides the zoom indicator; ZoomButtonClickListener sends it 3 seconds after a zoom.
     */
    private final Handler zoomHiddenHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (zoomContainer != null) {
                zoomContainer.setVisibility(View.INVISIBLE);
            }
        }
    };

    public PageSandbox getPageSandbox() {
        return pageSandbox;
    }

    public void setPageSandbox(PageSandbox pageSandbox) {
        this.pageSandbox = pageSandbox;
    }

    public void setDec29IssueFix1(boolean dec29IssueFix1) {
        this.dec29IssueFix1 = dec29IssueFix1;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public View getRoot() {
        return root;
    }

    public void setRoot(View root) {
        this.root = root;
    }

    public void setOnShare(LuaFunction onShare) {
        this.onShare = onShare;
    }

    /**
     * The preview is a square as wide as the screen; the camera area, the photo preview and the
     * mask share it.
     */
    public void calcViewSize() {
        previewSide = context.getResources().getDisplayMetrics().widthPixels;
        int[] ids = { R.id.cameraArea, R.id.imagePreview, R.id.maskView };
        for (int id : ids) {
            View view = root.findViewById(id);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = previewSide;
            params.height = previewSide;
            view.setLayoutParams(params);
        }
    }

    public void initUIForCamera(ViewGroup root) {
        cameraArea = (FrameLayout) root.findViewById(R.id.cameraArea);
        imagePreview = (ZoomImageView) root.findViewById(R.id.imagePreview);
        maskView = (ImageView) root.findViewById(R.id.maskView);
        takePicBtn = (ImageButton) root.findViewById(R.id.takePicBtn);
        switchCameraBtn = (ImageButton) root.findViewById(R.id.switchCameraBtn);
        gotoGalleryBtn = root.findViewById(R.id.gotoGalleryBtn);
        sceneBtn = root.findViewById(R.id.sceneBtn);
        effectBtn = root.findViewById(R.id.effectBtn);
        savePicBtn = root.findViewById(R.id.savePicBtn);
        zoomInBtn = root.findViewById(R.id.zoomInBtn);
        zoomOutBtn = root.findViewById(R.id.zoomOutBtn);
        zoomContainer = root.findViewById(R.id.zoomContainer);
        scenePanel = (LinearLayout) root.findViewById(R.id.scenePanel);
        effectPanel = (LinearLayout) root.findViewById(R.id.effectPanel);
        albumList = (ListView) root.findViewById(R.id.albumList);
        photoList = (ListView) root.findViewById(R.id.photoList);
        succLayer = root.findViewById(R.id.succLayer);
        succImage = (ImageView) root.findViewById(R.id.succImage);

        // The five camera and panel buttons are wired by the event handler; saving, the title
        // after saving and sharing here.
        ButtonClickListener listener = new ButtonClickListener(this);
        savePicBtn.setOnClickListener(listener);
        root.findViewById(R.id.succTitleBtn).setOnClickListener(listener);
        root.findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onShare != null && savedFile != null) {
                    onShare.executeWithoutReturnValue(LuaImage.initByPath(savedFile.getAbsolutePath()));
                }
            }
        });
        zoomContainer.setVisibility(View.INVISIBLE);
        sceneHandler = new MaskButtonHandler();
        effectHandler = new MaskButtonHandler();

        PicProcessor.init(context, imagePreview, this);
        PicProcessor.get().reset();
        buildScenePanel();

        initCameraArea(root);
        SceneCameraEventHandler eventHandler = new SceneCameraEventHandler();
        eventHandler.sendMessage(eventHandler.obtainMessage(SceneCameraEventHandler.WHAT_TAKEPIC, this));
        showMode(Mode.CAMERA);
    }

    /**
     * Masks may arrive before or after the UI is built; the scene strip is built from whichever
     * comes last.
     */
    public void setMasks(List<Mask> masks) {
        this.masks = masks;
        if (scenePanel != null) {
            buildScenePanel();
        }
    }

    /**
     * One tile per mask, the first one chosen.
     */
    private void buildScenePanel() {
        if (masks == null) {
            return;
        }
        scenePanel.removeAllViews();
        double scale = SizeUtil.getInstance(context).getScale();
        MaskButton first = null;
        for (Mask mask : masks) {
            Bitmap thumbnail = BitmapFactory.decodeFile(mask.getThumbnail());
            MaskButton button = new MaskButton(MaskButton.Type.MASK, mask.getPath(), context, scenePanel, sceneHandler, scale,
                    mask.getName(), thumbnail == null ? null : new BitmapDrawable(context.getResources(), thumbnail));
            scenePanel.addView(button.getView());
            if (first == null) {
                first = button;
            }
        }
        if (first != null) {
            sceneHandler.setOnBtn(first);
            PicProcessor.get().setMaskFilePath((String) first.getFlag()).setMaskName(first.getName());
        }
    }

    /**
     * One tile per effect, each showing the current photo with that effect; "原图" is chosen.
     */
    private void buildEffectPanel(Bitmap photo) {
        effectPanel.removeAllViews();
        double scale = SizeUtil.getInstance(context).getScale();
        Bitmap thumbnail = Bitmap.createScaledBitmap(photo, EFFECT_THUMB_SIZE, EFFECT_THUMB_SIZE, true);
        MaskButton first = null;
        for (Filters.Type type : Filters.Type.values()) {
            GPUImage gpuImage = new GPUImage(context);
            gpuImage.setFilter(Filters.get(type));
            Bitmap preview = gpuImage.getBitmapWithFilterApplied(thumbnail);
            MaskButton button = new MaskButton(MaskButton.Type.EFFECT, type, context, effectPanel, effectHandler, scale,
                    type.name(), new BitmapDrawable(context.getResources(), preview));
            effectPanel.addView(button.getView());
            if (first == null) {
                first = button;
            }
        }
        if (thumbnail != photo) {
            thumbnail.recycle();
        }
        effectHandler.setOnBtn(first);
        PicProcessor.get().setFilterName(first.getName());
    }

    @Override
    public void onMaskSet(String path) {
        if (maskView == null) {
            return;
        }
        if (path == null) {
            maskView.setImageBitmap(null);
            return;
        }
        // The mask is only shown at preview size here; saving draws it from the file at full size.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inSampleSize = BitmapUtil.computeSampleSize(opts, -1, previewSide * previewSide);
        opts.inJustDecodeBounds = false;
        maskView.setImageBitmap(BitmapFactory.decodeFile(path, opts));
    }

    /**
     * Steps back one screen: photos to albums, albums or the editor to the camera, and the saved
     * screen to the editor, or to the camera when continueShoot is set.
     * 
     * @return false when the camera was already showing and continueShoot is not set, so the page
     *         may go back itself
     */
    public boolean goBack(boolean continueShoot) {
        switch (mode) {
            case PHOTOS:
                showMode(Mode.ALBUMS);
                return true;
            case SAVED:
                showMode(continueShoot ? Mode.CAMERA : Mode.EDITOR);
                return true;
            case ALBUMS:
            case EDITOR:
                showMode(Mode.CAMERA);
                return true;
            default:
                return continueShoot;
        }
    }

    public void showAlbum() {
        List<HashMap<String, Object>> albums = new AlbumUtil().load();
        albumList.setAdapter(new AlbumAdapter(context, this, albums));
        showMode(Mode.ALBUMS);
    }

    public void showPhoto(List<LuaImage> photos) {
        PhotoAdapter adapter = new PhotoAdapter(context, this, photos);
        photoList.setAdapter(adapter);
        photoList.setOnScrollListener(adapter);
        showMode(Mode.PHOTOS);
    }

    /**
     * A photo picked from the album: it is shown for moving and zooming.
     */
    public void onPictureChanged(File file) {
        editable = true;
        openInEditor(file);
    }

    /**
     * A camera shot, already the 1280 pixel square: it is kept in the scene camera's data folder
     * and shown as it is.
     */
    public void onPictureTaked(Bitmap square1280, boolean editable) {
        this.editable = editable;
        File file = getAppSandboxFile("data://scenecamera/picture.jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            square1280.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Unable to keep the picture: " + file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        square1280.recycle();
        openInEditor(file);
    }

    private void openInEditor(File file) {
        PicProcessor.get().setImageFile(file).setFilterType(null).render();
        imagePreview.setOnTouchListener(editable ? null : AlwaysIgnoreTouchListener.get());
        Bitmap shown = ((BitmapDrawable) imagePreview.getDrawable()).getBitmap();
        buildEffectPanel(shown);
        showMode(Mode.EDITOR);
    }

    public void onPictureSaved(LuaImage thumbnail, File file) {
        savedFile = file;
        succImage.setImageBitmap(thumbnail == null ? null : thumbnail.getImage());
        showMode(Mode.SAVED);
    }

    public void switchToScenePanel() {
        onEffectPanel = false;
        showPanels();
    }

    public void switchToEffectPanel() {
        onEffectPanel = true;
        showPanels();
    }

    /**
     * The effect strip is only offered in the editor, where there is a photo to apply it to.
     */
    private void showPanels() {
        boolean effect = onEffectPanel && mode == Mode.EDITOR;
        ((View) scenePanel.getParent()).setVisibility(effect ? View.GONE : View.VISIBLE);
        ((View) effectPanel.getParent()).setVisibility(effect ? View.VISIBLE : View.GONE);
    }

    private void showMode(Mode mode) {
        this.mode = mode;
        boolean onCamera = mode == Mode.CAMERA;
        boolean inEditor = mode == Mode.EDITOR;
        cameraArea.setVisibility(onCamera ? View.VISIBLE : View.INVISIBLE);
        imagePreview.setVisibility(inEditor ? View.VISIBLE : View.GONE);
        takePicBtn.setVisibility(onCamera ? View.VISIBLE : View.GONE);
        switchCameraBtn.setVisibility(onCamera ? View.VISIBLE : View.GONE);
        gotoGalleryBtn.setVisibility(onCamera ? View.VISIBLE : View.GONE);
        zoomInBtn.setVisibility(onCamera ? View.VISIBLE : View.GONE);
        zoomOutBtn.setVisibility(onCamera ? View.VISIBLE : View.GONE);
        sceneBtn.setVisibility(inEditor ? View.VISIBLE : View.GONE);
        effectBtn.setVisibility(inEditor ? View.VISIBLE : View.GONE);
        savePicBtn.setVisibility(inEditor ? View.VISIBLE : View.GONE);
        albumList.setVisibility(mode == Mode.ALBUMS ? View.VISIBLE : View.GONE);
        photoList.setVisibility(mode == Mode.PHOTOS ? View.VISIBLE : View.GONE);
        succLayer.setVisibility(mode == Mode.SAVED ? View.VISIBLE : View.GONE);
        showPanels();
        // The preview stops with each shot, so it is started again on coming back; a surface made
        // anew starts it itself.
        if (onCamera && camera != null && activeHolder != null && activeHolder.getSurface() != null && activeHolder.getSurface().isValid()) {
            try {
                camera.startPreview();
            } catch (RuntimeException e) {
                Log.e(TAG, "Unable to start the camera preview", e);
            }
        }
    }

    public ImageButton getTakePicBtn() {
        return takePicBtn;
    }

    public ImageButton getSwitchCameraBtn() {
        return switchCameraBtn;
    }

    public View getGotoGalleryBtn() {
        return gotoGalleryBtn;
    }

    public View getEffectBtn() {
        return effectBtn;
    }

    public View getSceneBtn() {
        return sceneBtn;
    }

    public ZoomImageView getImagePreview() {
        return imagePreview;
    }

    public boolean isEditable() {
        return editable;
    }

    public Camera getCamera() {
        return camera;
    }

    public Camera.CameraInfo getCurrentCameraInfo() {
        return currentCameraInfo;
    }

    public int getCurrentCameraId() {
        return currentCameraId;
    }

    public void setCurrentCameraId(int currentCameraId) {
        this.currentCameraId = currentCameraId;
    }

    /**
     * Degrees the camera picture turns to stand upright on the portrait screen; a front camera
     * picture is mirrored before it is turned, like its preview.
     */
    public int getRotateDegree() {
        if (currentCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - currentCameraInfo.orientation) % 360;
        }
        return currentCameraInfo.orientation;
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Opens the current camera and shows its preview in the camera area, centred and cut to the
     * square.
     */
    public void initCameraArea(View root) {
        cameraArea = (FrameLayout) root.findViewById(R.id.cameraArea);
        // The old surface goes first, so its end cannot release the camera opened below.
        activeHolder = null;
        cameraArea.removeAllViews();
        releaseCamera();
        openCamera();

        SurfaceView surfaceView = new SurfaceView(context);
        final SurfaceHolder holder = surfaceView.getHolder();
        activeHolder = holder;
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                if (surfaceHolder != activeHolder) {
                    return;
                }
                // The camera was released while the page was away.
                if (camera == null) {
                    openCamera();
                }
                try {
                    camera.setPreviewDisplay(surfaceHolder);
                    if (mode == Mode.CAMERA) {
                        camera.startPreview();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Unable to show the camera preview", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                if (surfaceHolder == activeHolder) {
                    releaseCamera();
                }
            }
        });
        // The preview keeps its aspect: a 4:3 preview is 4/3 of the square tall, and the area cuts
        // off the same top and bottom that a shot loses in its centred square.
        int height = previewSide * previewSize.width / previewSize.height;
        cameraArea.addView(surfaceView, new FrameLayout.LayoutParams(previewSide, height, Gravity.CENTER));
    }

    private void openCamera() {
        camera = Camera.open(currentCameraId);
        currentCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, currentCameraInfo);

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size bestPreview = SizeUtil.getBestSize(parameters.getSupportedPreviewSizes(), previewSide, previewSide * 4 / 3);
        if (bestPreview != null) {
            parameters.setPreviewSize(bestPreview.width, bestPreview.height);
        }
        previewSize = parameters.getPreviewSize();
        Camera.Size captureSize = SizeUtil.getBestCaptureSize(parameters.getSupportedPictureSizes(), previewSize);
        parameters.setPictureSize(captureSize.width, captureSize.height);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        camera.setDisplayOrientation(getRotateDegree());

        // The zoom buttons drive the camera that is open now.
        ZoomButtonClickListener zoom = new ZoomButtonClickListener(camera, (ImageView) root.findViewById(R.id.zoomStick),
                (ImageView) root.findViewById(R.id.zoomBall), root.findViewById(R.id.zoomContainer), zoomHiddenHandler);
        root.findViewById(R.id.zoomInBtn).setOnClickListener(zoom);
        root.findViewById(R.id.zoomOutBtn).setOnClickListener(zoom);
    }

    private File getAppSandboxFile(String uri) {
        AppManagementService appManagementService = (AppManagementService) ESRegistry.getInstance().getService("appmanagement");
        File file = appManagementService.getAppSandbox("scenecamera").resolveFile(uri);
        file.getParentFile().mkdirs();
        return file;
    }
}
