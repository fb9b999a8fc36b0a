/*
 * Opens the back camera, shows its live preview under a drawn frame, and decodes barcodes from
 * preview frames on a background thread. Both the lifecycle callbacks and the surface callbacks
 * call startCamera, which only opens the camera once the activity is resumed and the surface
 * exists; it then sets size, orientation, focus and torch, and beginPreview feeds one reusable
 * buffer through onPreviewFrame. Each frame is cropped to the region that fitSurface derives from
 * Overlay.box, decoded and confirmed on the worker thread, and the outcome is handled back on the
 * main thread. In single mode the first confirmed code ends the screen; in many mode each code
 * passes ScanGate, is counted and announced, and all codes are returned joined by newlines. The
 * done flag guards every exit so that a result is set only once.
 */
package app.garsavik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** كاميرا تقرأ الباركود بنفسها. */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** النتيجة التي تعود لصفحة الإدخال عند نجاح القراءة. */
    public static final String EXTRA_CODE  = "code";
    /** نص يظهر في رأس الشاشة (مثلاً: "باركود صنف جديد"). */
    public static final String EXTRA_TITLE = "title";
    /** وضع الجرد السريع: يقرأ بارات تتابعاً بدون إغلاق، ويعود بكل البارات مفصولة بسطر. */
    public static final String EXTRA_MANY  = "many";

    /** رمز نتيجة يعني: المستخدم اختار كتابة الرقم يدوياً. */
    public static final int RESULT_MANUAL = 2;
    /** رمز نتيجة يعني: تعذّر فتح الكاميرا. */
    public static final int RESULT_NOCAM  = 3;

    private static final int   NAVY  = Color.rgb(11, 18, 32);
    private static final int   GOLD  = Color.rgb(217, 178, 95);
    private static final int   GOLD2 = Color.rgb(240, 213, 140);
    private static final int   TEXT  = Color.rgb(243, 239, 230);
    /**
     * Vibration length in milliseconds for each accepted scan, used by buzz on both the old and
     * the new vibrate API.
     */
    private static final long  BUZZ_MS = 80;

    /**
     * Main-thread handler: all UI and camera state is touched here, and decode results from the
     * worker are posted back to it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Created and started in onCreate and quit in onDestroy; work posts decode jobs onto its
     * looper so decoding never blocks the UI.
     */
    private HandlerThread worker;
    private Handler work;

    /**
     * Null whenever no camera is open; onPreviewFrame and giveBack compare the callback's camera
     * against it to drop frames from a camera that has already been released.
     */
    private Camera camera;
    private SurfaceView surface;
    private Overlay overlay;
    private FrameLayout root;
    private TextView torchBtn;
    /**
     * Only created in many mode, so showStatus must tolerate null.
     */
    private TextView status;                 // عدّاد الجرد (وضع الكثرة)

    /**
     * startCamera needs both surfaceReady and resumed, so whichever of surfaceCreated or onResume
     * arrives last is the one that opens the camera.
     */
    private boolean surfaceReady;
    private boolean resumed;
    /**
     * Prevents beginPreview from starting twice and stops the refocus loop once the preview ends.
     */
    private boolean previewing;
    /**
     * Set once by any exit path; afterwards the camera is not reopened, frames are ignored and no
     * second result is set.
     */
    private boolean done;          // الشاشة خلصت وما عاد نقرأ
    /**
     * At most one frame is decoded at a time: set before posting to the worker and cleared only in
     * the main-thread callback.
     */
    private volatile boolean busy; // ما نفكّ فريمين بنفس اللحظة

    private final BarcodeDecoder decoder = new BarcodeDecoder();
    /**
     * In many mode it is told about every frame's raw result and decides whether a confirmed code
     * counts as a new scan.
     */
    private final ScanGate gate = new ScanGate();
    private boolean many;                                                       // وضع الكثرة
    /**
     * Every accepted scan in order, duplicates included; it is both the returned list and the
     * stack that the undo button pops.
     */
    private final ArrayList<String> codes = new ArrayList<>(); // المقروءة
    /** مفتاح البار → حقول سطره الخمسة من manyContext (تنقرأ مرة واحدة عند البدء). */
    private final HashMap<String, String[]> known = new HashMap<>();
    /**
     * Scan key to number of accepted scans this session; its size is shown as the count of
     * distinct barcodes.
     */
    private final HashMap<String, Integer> batch = new HashMap<>();
    private String lastLine = "";
    /**
     * Read once in onCreate in many mode. Splitting with limit -1 keeps trailing empty fields, so
     * a line with empty last fields still counts as five fields.
     */
    static String manyContext;               // سطور بخمس حقول مفصولة بتاب — يُمرَّر عبر الـstatic
    /**
     * rotation is the clockwise angle from camera frame to display; it is passed to the decoder
     * and tells fitSurface whether width and height swap.
     */
    private int previewW, previewH, rotation;
    /**
     * Fractions in 0..1 of the displayed frame, written by fitSurface on the main thread and
     * copied once per frame before decoding.
     */
    private volatile float fx0, fy0, fx1, fy1;   // مستطيل القراءة بإحداثيات الفريم (مطبّع)
    /**
     * The surface layout params are applied only on the first successful fitSurface; later calls
     * only recompute the crop fractions.
     */
    private boolean sized;                        // ضبط مقاس السيرفيس على نسبة السحب
    private boolean torchOn;
    /** وضع التركيز يحتاج نبشات autoFocus دورية. */
    private boolean autoMode;
    /** يركّز مرة بعد مرة تلقائياً. */
    private final Runnable refocus = new Runnable() {
        // Asks for one autoFocus and, when it completes, schedules the next run 1300 ms later, so
        // AUTO and MACRO modes keep refocusing; if autoFocus throws it retries after 1500 ms. The
        // loop ends by itself once the camera is closed, the preview stops or autoMode is false,
        // and stopCamera also removes pending runs.
        @Override public void run() {
            if (camera == null || !previewing || !autoMode) return;
            try {
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override public void onAutoFocus(boolean ok, Camera cam) {
                        ui.postDelayed(refocus, 1300);
                    }
                });
            } catch (Throwable t) { ui.postDelayed(refocus, 1500); }
        }
    };
    /**
     * Null if creation failed, so every startTone call checks it first; the volume argument is on
     * the 0 to 100 scale.
     */
    private ToneGenerator tone;

    /**
     * Converts density-independent pixels to whole screen pixels, e.g. dp(16) on a 3.0-density
     * screen gives 48.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    /**
     * Reads the mode and context, restores earlier scans, builds the whole view tree in code, then
     * starts the decode thread and the tone; the camera itself is opened later by onResume or
     * surfaceCreated.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String title = getIntent() != null ? getIntent().getStringExtra(EXTRA_TITLE) : null;
        // A missing or empty title extra falls back to a fixed heading.
        if (title == null || title.length() == 0) title = "امسح الباركود";
        many = getIntent() != null && getIntent().getBooleanExtra(EXTRA_MANY, false);
        if (many) {
            if (manyContext != null) {
                for (String rec : manyContext.split("\n")) {
                    String[] f = rec.split("\t", -1);
                    // Only lines with exactly five fields and a non-empty first field are kept,
                    // under the scan key that foundMany looks up; a later line with the same key
                    // replaces an earlier one.
                    if (f.length == 5 && f[0].length() > 0) known.put(ScanGate.key(f[0]), f);
                }
            }
            // After recreation, batch is rebuilt from the saved codes with the same key function
            // used when scanning; lastLine and the gate's state start fresh.
            if (state != null) {
                ArrayList<String> sav = state.getStringArrayList("codes");
                if (sav != null) for (String c : sav) {
                    codes.add(c);
                    String k = ScanGate.key(c);
                    batch.put(k, (batch.containsKey(k) ? batch.get(k) : 0) + 1);
                }
            }
        }

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // RTL direction makes LinearLayout children run right to left, so the heading sits on the
        // right and the close button on the left.
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        // Surface callbacks drive opening and closing the camera together with onResume and
        // onPause.
        surface.getHolder().addCallback(this);

        overlay = new Overlay();
        root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A tap anywhere on the overlay forces an immediate refocus; it has no effect unless the
        // camera is in AUTO or MACRO mode.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { focusNow(); }
        });

        // شريط علوي شفاف: العنوان + زر إغلاق
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(16), dp(10), dp(10), dp(10));
        top.setBackgroundColor(Color.argb(190, 11, 18, 32));

        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextColor(GOLD2);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        top.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView close = new TextView(this);
        close.setText("\u00d7");
        close.setTextColor(TEXT);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("إغلاق");
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // In many mode closing still returns whatever was scanned; in single mode it
                // cancels.
                if (many) finishMany();
                else { setResult(RESULT_CANCELED); finish(); }
            }
        });
        top.addView(close, new LinearLayout.LayoutParams(dp(52), dp(52)));

        root.addView(top, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // عدّاد الجرد فوق الصورة
        if (many) {
            status = new TextView(this);
            status.setTextColor(TEXT);
            status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            status.setTypeface(Typeface.DEFAULT_BOLD);
            status.setGravity(Gravity.CENTER);
            status.setPadding(dp(14), dp(10), dp(14), dp(10));
            status.setBackgroundColor(Color.argb(205, 11, 18, 32));
            FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            // Pushes the counter below the top bar so the two do not overlap.
            sp.topMargin = dp(74);
            root.addView(status, sp);
            showStatus();
        }

        // شريط سفلي شفاف: الفلاش + أزرار الوضع
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER);
        bottom.setPadding(dp(14), dp(14), dp(14), dp(18));
        bottom.setBackgroundColor(Color.argb(190, 11, 18, 32));

        // Hidden until startCamera confirms the camera supports torch mode.
        torchBtn = pill("ضو", false);
        torchBtn.setVisibility(View.GONE);
        torchBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleTorch(); }
        });
        {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(52), 1);
            p.setMargins(dp(5), 0, dp(5), 0);
            bottom.addView(torchBtn, p);
        }
        if (many) {
            TextView undo = pill("نقّص آخر وحدة", false);
            undo.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Pops the last scan and lowers its key's count, removing the key at zero; a
                    // missing key is treated as a count of 1, so the count never goes negative.
                    // The gate is not told about the undo.
                    if (codes.isEmpty()) return;
                    String c = codes.remove(codes.size() - 1);
                    String k = ScanGate.key(c);
                    int n = (batch.containsKey(k) ? batch.get(k) : 1) - 1;
                    if (n > 0) batch.put(k, n); else batch.remove(k);
                    lastLine = "انشالت آخر مسحة";
                    showStatus();
                }
            });
            LinearLayout.LayoutParams pu = new LinearLayout.LayoutParams(0, dp(52), 1.2f);
            pu.setMargins(dp(5), 0, dp(5), 0);
            bottom.addView(undo, pu);
            TextView done = pill("خلصت", true);
            done.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { finishMany(); }
            });
            LinearLayout.LayoutParams pd = new LinearLayout.LayoutParams(0, dp(52), 1.2f);
            pd.setMargins(dp(5), 0, dp(5), 0);
            bottom.addView(done, pd);
        } else {
            TextView manual = pill("اكتب الرقم", false);
            manual.setOnClickListener(new View.OnClickListener() {
                // RESULT_MANUAL with no data lets the caller switch to typing the number.
                @Override public void onClick(View v) { setResult(RESULT_MANUAL); finish(); }
            });
            LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(0, dp(52), 1.6f);
            pm.setMargins(dp(5), 0, dp(5), 0);
            bottom.addView(manual, pm);
        }

        root.addView(bottom, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);

        // Decoding runs on this thread so onPreviewFrame can return at once and the UI stays
        // responsive.
        worker = new HandlerThread("scan-decode");
        worker.start();
        work = new Handler(worker.getLooper());

        try { tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 55); }
        catch (Throwable ignore) { tone = null; }
    }

    /**
     * Builds a bold, centred rounded button; stylePill sets its colours.
     */
    private TextView pill(String t, boolean primary) {
        TextView v = new TextView(this);
        v.setText(t);
        v.setGravity(Gravity.CENTER);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        stylePill(v, primary);
        return v;
    }

    /**
     * Primary means solid gold with dark text; otherwise a translucent dark fill with a gold
     * outline. toggleTorch reuses this to show the torch as on or off.
     */
    private void stylePill(TextView v, boolean primary) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(dp(16));
        if (primary) {
            g.setColor(GOLD);
            v.setTextColor(Color.rgb(26, 20, 5));
        } else {
            g.setColor(Color.argb(210, 19, 28, 46));
            g.setStroke(dp(1), Color.argb(150, 217, 178, 95));
            v.setTextColor(TEXT);
        }
        v.setBackground(g);
    }

    // ===== دورة حياة الكاميرا =====

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        startCamera();
    }

    @Override protected void onPause() {
        // The camera is released before super.onPause so another app can open it while this screen
        // is in the background.
        resumed = false;
        stopCamera();
        super.onPause();
    }

    @Override public void surfaceCreated(SurfaceHolder h) {
        surfaceReady = true;
        startCamera();
    }

    @Override public void surfaceDestroyed(SurfaceHolder h) {
        surfaceReady = false;
        stopCamera();
    }

    /**
     * A size or format change restarts the preview; clearing previewing first is what lets
     * beginPreview run again.
     */
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {
        if (camera == null) return;
        try { camera.stopPreview(); } catch (Throwable ignore) {}
        previewing = false;
        beginPreview();
    }

    private void startCamera() {
        // The camera != null check prevents a second open when both onResume and surfaceCreated
        // fire, and done stops reopening after a result.
        if (camera != null || !resumed || !surfaceReady || done) return;
        try {
            int n = Camera.getNumberOfCameras();
            int wanted = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The first back-facing camera wins; otherwise camera 0 is used and its info is reread
            // so the orientation math below uses the right camera.
            for (int i = 0; i < n; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { wanted = i; break; }
            }
            if (wanted < 0) {
                // Throwing here sends control to the catch block, which ends the screen with
                // RESULT_NOCAM.
                if (n <= 0) throw new RuntimeException("no camera");
                wanted = 0;
                Camera.getCameraInfo(0, info);
            }
            camera = Camera.open(wanted);
            if (camera == null) throw new RuntimeException("open failed");

            int rot = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            if (rot == Surface.ROTATION_90) degrees = 90;
            else if (rot == Surface.ROTATION_180) degrees = 180;
            else if (rot == Surface.ROTATION_270) degrees = 270;
            int result;
            // A front camera is mirrored, so its angle is added and then inverted. Example: a
            // front camera with orientation 270 on a display at rotation 0 gives rotation 270 and
            // display result 90; a back camera with orientation 90 at rotation 0 gives 90 for
            // both.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotation = (info.orientation + degrees) % 360;
                result = (360 - rotation) % 360;
            } else {
                result = (info.orientation - degrees + 360) % 360;
                rotation = result;
            }
            camera.setDisplayOrientation(result);

            Camera.Parameters p = camera.getParameters();
            // If the requested size is rejected, the previous parameters are read back so the rest
            // of setup still works with a size the camera accepted.
            Camera.Size size = pickSize(p.getSupportedPreviewSizes());
            if (size != null) p.setPreviewSize(size.width, size.height);
            try { camera.setParameters(p); } catch (Throwable ignore) {
                p = camera.getParameters();   // رجّع المعاملات المعتمدة
            }

            // تركيز مستمر قدر المستطاع.
            p = camera.getParameters();
            // Continuous modes refocus on their own; AUTO and MACRO do not, so autoMode turns on
            // the periodic refocus loop.
            List<String> fm = p.getSupportedFocusModes();
            autoMode = false;
            if (fm != null) {
                if (fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else if (fm.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    autoMode = true;          // ما يعيد التركيز وحده — ننبشه دوريّاً
                } else if (fm.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                    autoMode = true;
                }
            }
            // If the focus mode is rejected, the refocus loop is turned off, since autoFocus calls
            // may not apply.
            try { camera.setParameters(p); } catch (Throwable ignore) { autoMode = false; }
            // منطقة تركيز/قياس مركزية إن دعمها العتاد.
            try {
                p = camera.getParameters();
                ArrayList<Camera.Area> areas = new ArrayList<>();
                // Camera areas use a -1000..1000 grid, so this is a centred square covering 35% of
                // the frame on each side of centre, at the highest weight of 1000.
                areas.add(new Camera.Area(new Rect(-350, -350, 350, 350), 1000));
                boolean any = false;
                if (p.getMaxNumFocusAreas() > 0) { p.setFocusAreas(areas); any = true; }
                if (p.getMaxNumMeteringAreas() > 0) { p.setMeteringAreas(areas); any = true; }
                if (any) camera.setParameters(p);
            } catch (Throwable ignore) {}

            // The size is read back from the camera rather than from pickSize, because it may
            // differ if setParameters failed; the buffer and the decoder both use these values.
            p = camera.getParameters();
            Camera.Size now = p.getPreviewSize();
            previewW = now.width;
            previewH = now.height;

            // زر الفلاش يظهر فقط إن دعمه العتاد.
            List<String> flash = p.getSupportedFlashModes();
            // Each open starts with the torch off, so the button style is reset to match.
            torchBtn.setVisibility(flash != null && flash.contains(Camera.Parameters.FLASH_MODE_TORCH)
                    ? View.VISIBLE : View.GONE);
            torchOn = false;
            stylePill(torchBtn, false);

            // fitSurface may return early here if the root has not been laid out yet;
            // Overlay.onSizeChanged calls it again after layout.
            fitSurface();
            beginPreview();
        } catch (Throwable t) {
            // Any failure while opening or configuring releases whatever was opened and ends the
            // screen once with RESULT_NOCAM.
            stopCamera();
            if (!done) { done = true; setResult(RESULT_NOCAM); finish(); }
        }
    }

    /** أكبر دقّة ≤ 1080p، وإلا أصغر دقّة متاحة. */
    private static Camera.Size pickSize(List<Camera.Size> sizes) {
        // Tracks the smallest size as a fallback and the largest that fits 1920×1080 in either
        // orientation. Example: from 3840×2160, 1920×1080 and 1280×720 it picks 1920×1080; if only
        // 3840×2160 were offered it would return that as the fallback.
        if (sizes == null || sizes.isEmpty()) return null;
        Camera.Size best = null, fallback = null;
        for (Camera.Size s : sizes) {
            long px = (long) s.width * s.height;
            if (fallback == null || px < (long) fallback.width * fallback.height) fallback = s;
            if (Math.max(s.width, s.height) <= 1920 && Math.min(s.width, s.height) <= 1080) {
                if (best == null || px > (long) best.width * best.height) best = s;
            }
        }
        return best != null ? best : fallback;
    }

    /** السيرفيس يسحب بنسبة الفريم (يملأ الشاشة "centerCrop") بدون تمطيط، ومستطيل
        القراءة يُحسب من هندسة الصورة الفعلية. */
    private void fitSurface() {
        // Needs both the root size and the preview size; whichever becomes available last lets
        // this run.
        int vw = root.getWidth(), vh = root.getHeight();
        if (vw <= 0 || vh <= 0 || previewW <= 0) return;
        // At 90 or 270 degrees the frame appears on screen with width and height swapped.
        boolean swapped = (rotation == 90 || rotation == 270);
        float fw = swapped ? previewH : previewW;   // الفريم كما يظهر بعد الدوران
        float fh = swapped ? previewW : previewH;
        // Scales by the larger ratio so the frame covers the whole view and overflows on one axis,
        // like centerCrop. Example: 1920×1080 at rotation 90 is 1080×1920 on screen; in a
        // 1080×2200 view the scale is max(1.0, 1.146), giving a 1238×2200 surface.
        float scale = Math.max(vw / fw, vh / fh);
        int dw = Math.round(fw * scale);
        int dh = Math.round(fh * scale);

        if (!sized) {
            sized = true;
            surface.setLayoutParams(new FrameLayout.LayoutParams(dw, dh, Gravity.CENTER));
        }
        // Uses the same box the overlay draws, so the decoded region matches the gold frame the
        // user sees.
        RectF r = overlay.box(vw, vh);
        float left  = (dw - vw) / 2f;                // إزاحة المقاس المسحوب عن حدود الفيو
        float top   = (dh - vh) / 2f;
        // The crop is widened by 6% of the box width and 12% of its height on each side so a code
        // touching the frame edge is still read.
        float mx = r.width() * 0.06f;                // هامش خفيف حول الإطار
        float my = r.height() * 0.12f;
        // The centred surface overflows by (dw−vw)/2 on each side, so view coordinates are shifted
        // by that much before dividing. Continuing the example, the box left is 75.6, the margin
        // is 55.7 and the shift is 79, so fx0 = (75.6−55.7+79)/1238 ≈ 0.08.
        fx0 = clamp01((r.left - mx + left) / dw);
        fy0 = clamp01((r.top - my + top) / dh);
        fx1 = clamp01((r.right + mx + left) / dw);
        fy1 = clamp01((r.bottom + my + top) / dh);
    }

    private void beginPreview() {
        // Runs from startCamera and after surfaceChanged; it needs an open camera and a live
        // surface.
        if (camera == null || previewing || !surfaceReady) return;
        try {
            camera.setPreviewDisplay(surface.getHolder());
            camera.setPreviewCallbackWithBuffer(this);
            // A single buffer sized for 12 bits per pixel, the size of the default NV21 preview
            // format; frames arrive only while this buffer has been handed back, so one frame is
            // in flight at a time.
            camera.addCallbackBuffer(new byte[previewW * previewH * 3 / 2]);
            camera.startPreview();
            previewing = true;
            // Clears what the decoder kept from earlier frames so a new preview starts its
            // confirmation from nothing.
            decoder.forget();
            // The first autoFocus is delayed 400 ms to give the preview time to start.
            if (autoMode) ui.postDelayed(refocus, 400);   // أول تركيز بعد ما تبدأ المعاينة
        } catch (Throwable t) {
            stopCamera();
            if (!done) { done = true; setResult(RESULT_NOCAM); finish(); }
        }
    }

    /** نبشة تركيز فورية (لمس الشاشة). */
    private void focusNow() {
        // Cancels the pending refocus and runs one at once, restarting the 1300 ms cycle from now.
        if (camera == null || !previewing || !autoMode) return;
        ui.removeCallbacks(refocus);
        ui.post(refocus);
    }

    private void stopCamera() {
        // The field is cleared before release so late frame callbacks see cam != camera and drop
        // their buffers. Each step has its own try so release still runs if stopPreview throws.
        ui.removeCallbacks(refocus);
        previewing = false;
        Camera c = camera;
        camera = null;
        if (c != null) {
            try { c.setPreviewCallbackWithBuffer(null); } catch (Throwable ignore) {}
            try { c.stopPreview(); } catch (Throwable ignore) {}
            try { c.release(); } catch (Throwable ignore) {}
        }
    }

    private void toggleTorch() {
        // The flag is flipped before setParameters; if the camera rejects it, the catch resets
        // both the flag and the button to off.
        if (camera == null) return;
        try {
            Camera.Parameters p = camera.getParameters();
            torchOn = !torchOn;
            p.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
            stylePill(torchBtn, torchOn);
        } catch (Throwable t) {
            torchOn = false;
            stylePill(torchBtn, false);
        }
    }

    // ===== تحليل الفريمات (يصير بثريد لحاله) =====

    @Override
    public void onPreviewFrame(final byte[] data, final Camera cam) {
        // Runs on the main thread. Frames that arrive while done, while a decode is running or
        // from an older camera are returned or dropped at once.
        if (data == null) return;
        if (done || busy || cam != camera) { giveBack(cam, data); return; }
        busy = true;
        // Preview size, rotation and crop are copied now so the worker uses values that match this
        // frame even if fitSurface or a restart changes them.
        final int w = previewW, h = previewH, rot = rotation;
        final float x0 = fx0, y0 = fy0, x1 = fx1, y1 = fy1;
        work.post(new Runnable() {
            @Override public void run() {
                BarcodeDecoder.Hit hit = null;
                BarcodeDecoder.Hit raw = null;
                try {
                    // A buffer shorter than one luminance plane cannot be decoded and is skipped,
                    // counting as no read.
                    if (data.length >= w * h) {                       // فريم مو سليم نتجاهله
                        raw = decoder.decodeFrame(data, w, h, rot, x0, y0, x1, y1);
                        // تأكيد القراءة قبل قبولها.
                        hit = decoder.confirm(raw);
                    }
                } catch (Throwable ignore) { /* فريم عاطل */ }
                final BarcodeDecoder.Hit raw2 = raw;
                final BarcodeDecoder.Hit hit2 = hit;
                // Back on the main thread busy is cleared first, so the next frame can be taken as
                // soon as the buffer is returned.
                ui.post(new Runnable() {
                    @Override public void run() {
                        busy = false;
                        // The gate hears about every frame, misses included, before it is asked to
                        // accept a confirmed code.
                        if (many && !done) {             // نبلّغ البوابة شو شفنا بهالفريم
                            if (raw2 == null) gate.rawNull(); else gate.rawHit(raw2.text);
                        }
                        if (hit2 != null && !done) {
                            // In many mode the buffer goes back so scanning continues; in single
                            // mode it is not returned because found stops the camera.
                            if (many) { foundMany(hit2.text); giveBack(cam, data); }   // يكمّل يقرأ
                            else found(hit2.text);
                        }
                        else giveBack(cam, data);
                    }
                });
            }
        });
    }

    /**
     * Only returns the buffer to the camera that produced it; a buffer from a released camera is
     * simply dropped.
     */
    private void giveBack(Camera c, byte[] data) {
        if (c != null && c == camera) {
            try { c.addCallbackBuffer(data); } catch (Throwable ignore) {}
        }
    }

    private void showStatus() {
        if (status == null) return;
        // Shows a hint until the first scan or message, then total scans, distinct barcodes and
        // lastLine on a second line.
        status.setText(codes.isEmpty() && lastLine.length() == 0
                ? "وجّه الكاميرا على أول علبة — كل مسحة بصوت، وكمّل عاللي جنبها"
                : "انمسح هون " + codes.size() + " · " + batch.size() + " باركود"
                + (lastLine.length() > 0 ? "\n" + lastLine : ""));
    }

    private void foundMany(String code) {
        // The gate decides whether this read counts as a new scan; a rejected read changes nothing
        // and makes no sound.
        if (!gate.accept(code, System.currentTimeMillis())) return;   // البوابة ما قبلت المسحة
        codes.add(code);
        String k = ScanGate.key(code);
        // fresh is computed before the put so the new count starts at 1 for a first scan.
        boolean fresh = !batch.containsKey(k);
        int n = (fresh ? 0 : batch.get(k)) + 1;
        batch.put(k, n);
        String[] hit = known.get(k);
        // A code absent from manyContext, or whose fifth field is "2", counts as mixed and gets
        // the error tone instead of the normal beep.
        boolean mixed = hit == null || "2".equals(hit[4]);            // 2 = أكتر من صنف بهالبار
        try {
            if (tone != null) tone.startTone(mixed ? ToneGenerator.TONE_PROP_NACK
                    : ToneGenerator.TONE_PROP_BEEP, 90);
        } catch (Throwable ignore) {}
        buzz();
        if (hit == null) lastLine = "باركود مو مسجّل ×" + n + " — انحفظ على جنب، كمّل";
        else if (mixed) lastLine = "هالباركود على أكتر من صنف ×" + n + " — بتحسمو بعدين، كمّل";
        else {
            int stock = 0;
            try { stock = Integer.parseInt(hit[3]); } catch (Throwable ignore) {}
            // Shows the second field with the parsed fourth field plus scans so far. Example: a
            // fourth field of "12" on the third scan shows ×15; an unparsable value counts as 0.
            lastLine = hit[1] + " ×" + (stock + n)
                    + "  (بالدفتر " + hit[2] + ")";
        }
        showStatus();
    }

    private void finishMany() {
        // The done guard stops a second tap or a back press from setting the result twice.
        if (done) return;
        done = true;
        stopCamera();
        if (codes.isEmpty()) { setResult(RESULT_CANCELED); }
        else {
            StringBuilder sb = new StringBuilder();
            // Codes are joined with a newline and no trailing separator, in scan order with
            // duplicates kept.
            for (String c : codes) { if (sb.length() > 0) sb.append('\n'); sb.append(c); }
            Intent r = new Intent();
            r.putExtra(EXTRA_CODE, sb.toString());
            setResult(RESULT_OK, r);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // In many mode back returns the collected codes instead of cancelling.
        if (many) { finishMany(); return; }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Only the code list is saved; batch is rebuilt from it in onCreate.
        if (many) out.putStringArrayList("codes", codes);
    }

    private void found(String code) {
        // Guards against a frame result arriving after the screen has already closed.
        if (done) return;
        done = true;
        try { if (tone != null) tone.startTone(ToneGenerator.TONE_PROP_BEEP, 90); }
        catch (Throwable ignore) {}
        buzz();
        // The camera is released before finish so no more frames are handled.
        stopCamera();
        Intent r = new Intent();
        r.putExtra(EXTRA_CODE, code);
        setResult(RESULT_OK, r);
        finish();
    }

    private void buzz() {
        try {
            // Any failure, including a missing vibrator, is ignored so feedback never interrupts
            // scanning.
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                // From API 26 the VibrationEffect form is used; older devices use the
                // duration-only call.
                if (Build.VERSION.SDK_INT >= 26)
                    v.vibrate(VibrationEffect.createOneShot(BUZZ_MS, VibrationEffect.DEFAULT_AMPLITUDE));
                else v.vibrate(BUZZ_MS);
            }
        } catch (Throwable ignore) {}
    }

    @Override
    protected void onDestroy() {
        // Releases the camera and lets the decode thread finish the jobs it already has before its
        // looper stops.
        stopCamera();
        if (worker != null) {
            worker.quitSafely();
            worker = null;
        }
        final ToneGenerator t = tone;
        tone = null;
        // Release is delayed 400 ms on the main looper so the 90 ms beep from a final scan can
        // finish playing.
        if (t != null) ui.postDelayed(new Runnable() {   // تأجيل تحريره حتى ما ينقطع الصوت
            @Override public void run() { try { t.release(); } catch (Throwable ignore) {} }
        }, 400);
        super.onDestroy();
    }

    private static float clamp01(float v) {
        // Keeps crop fractions within the frame when the widened box reaches past the edge.
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    // ===== رسم الواجهة: ظل حول الإطار + إطار ذهبي + خطّ ليزر =====
    private final class Overlay extends View {
        /**
         * Overlay paints: dim shades outside the frame, line draws the gold border, laser the
         * centre line, and txt and sub the two hint lines below.
         */
        private final Paint dim  = new Paint();
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint laser = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint txt  = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint sub  = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path   path = new Path();

        Overlay() {
            super(ScanActivity.this);
            dim.setColor(Color.argb(140, 5, 8, 15));
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(dp(3));
            line.setColor(GOLD2);
            laser.setColor(Color.argb(220, 242, 120, 138));
            laser.setStrokeWidth(dp(2));
            txt.setColor(TEXT);
            txt.setTextAlign(Paint.Align.CENTER);
            txt.setTextSize(dp(18));
            txt.setTypeface(Typeface.DEFAULT_BOLD);
            txt.setShadowLayer(dp(3), 0, 0, Color.BLACK);
            sub.setColor(Color.rgb(201, 208, 222));
            sub.setTextAlign(Paint.Align.CENTER);
            sub.setTextSize(dp(14));
            sub.setShadowLayer(dp(3), 0, 0, Color.BLACK);
        }

        /**
         * Frame is 86% of the width, with height 62% of that but at most 36% of the view height,
         * centred at 45% down. Example: for 1080×2200 it is 928.8×575.9 centred at (540, 990).
         */
        RectF box(int w, int h) {
            float bw = w * 0.86f;
            float bh = Math.min(bw * 0.62f, h * 0.36f);
            float cx = w / 2f, cy = h * 0.45f;
            return new RectF(cx - bw / 2f, cy - bh / 2f, cx + bw / 2f, cy + bh / 2f);
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // Posted so fitSurface runs after this layout pass, once the root has its final size.
            ui.post(new Runnable() { @Override public void run() { fitSurface(); } });
        }

        @Override
        protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            RectF r = box(w, h);
            float rad = dp(20);

            // With even-odd filling, the full rectangle minus the rounded frame shades only the
            // area outside the frame.
            path.reset();                 // مستطيل كامل + فتحة الإطار = ظل حول الإطار
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, w, h, Path.Direction.CW);
            path.addRoundRect(r, rad, rad, Path.Direction.CW);
            c.drawPath(path, dim);

            c.drawRoundRect(r, rad, rad, line);
            // The laser line is inset 6% from each side of the frame and drawn across its vertical
            // centre.
            c.drawLine(r.left + r.width() * 0.06f, r.centerY(),
                    r.right - r.width() * 0.06f, r.centerY(), laser);

            // The hint lines are placed 38 dp and 64 dp below the frame's bottom edge, centred
            // horizontally.
            c.drawText("وجّه الكاميرا عالباركود", w / 2f, r.bottom + dp(38), txt);
            c.drawText("بينقرا لحالو أول ما يبين جوّا الإطار", w / 2f, r.bottom + dp(64), sub);
        }
    }
}
