/*
 * Shows one PAG animation in a container view and closes when the animation ends. onCreate picks a
 * content layout from the "layout" extra, going fullscreen over a solid colour for "rl_color", and
 * then calls initPAGView. initPAGView loads the file from app assets or from a file path according
 * to "loadType". It then sizes the container to the screen width at the file's aspect ratio,
 * centres it and plays the animation once. Every load failure and the end of playback call
 * finish() with the transition animation turned off. The public placement methods all work on
 * pagContainer, which initPAGView sets, so they can run only after it has.
 */
package com.cocos.game.pag;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.cocos.game.R;

import java.io.File;

import org.libpag.PAGFile;
import org.libpag.PAGView;

public class PagActivity extends AppCompatActivity {

    private static final String TAG = "Cocos";

    /**
     * Built in initPAGView and added to pagContainer, filling it; it holds the loaded composition,
     * and its listener closes the activity when playback ends.
     */
    private PAGView pagView;
    /**
     * The view with id pag_container in whichever layout was set. Its layout params type comes
     * from its parent in that layout, and that type picks the FrameLayout or RelativeLayout branch
     * in the placement methods; with any other type those methods change nothing.
     */
    private ViewGroup pagContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "PAG onCreate");

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String layout = intent.getStringExtra("layout");
        if (layout == null) {
            layout = "rl";
        }
        // A missing or unknown layout falls back to the relative layout. In "rl_color" the window
        // is made fullscreen before setupColorBackground sets its own content view.
        switch (layout) {
            case "fl" :
                setContentView(R.layout.activity_pag_frame);
                break;
            case "rl" :
                setContentView(R.layout.activity_pag_relative);
                break;
            case "rl_color" :
                setupFullscreen();
                setupColorBackground(intent);
                break;
            default :
                setContentView(R.layout.activity_pag_relative);
                break;
        }
        // Runs after a content view is set on every branch, because it looks up pag_container in
        // that view.
        initPAGView();
    }

    private void setupColorBackground(Intent intent) {
        // The colour extra is an ARGB int passed to setBackgroundColor; the given default is used
        // when the caller sends none.
        int backgroundColor = intent.getIntExtra("color", 0xFF000000);
        setContentView(R.layout.activity_pag_relative_color);
        View colorBackground = findViewById(R.id.color_background);
        FrameLayout resultLayout = findViewById(R.id.color_frame);
        colorBackground.setBackgroundColor(backgroundColor);

        int sdkVersion = Build.VERSION.SDK_INT;
        // DisplayCutout and getDisplayCutout need API 28 (P), so older devices skip the cutout
        // read.
        if (sdkVersion >= Build.VERSION_CODES.P) {

            View decorView = getWindow().getDecorView();
            // The read is posted because getRootWindowInsets returns null until the decor view is
            // attached, which has not happened yet during onCreate.
            decorView.post(() -> {
                // 读取刘海屏的安全区域
                WindowInsets insets = decorView.getRootWindowInsets();
                if (insets != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        Rect safeInsets = new Rect();
                        safeInsets.left = cutout.getSafeInsetLeft();
                        safeInsets.top = cutout.getSafeInsetTop();
                        safeInsets.right = cutout.getSafeInsetRight();
                        safeInsets.bottom = cutout.getSafeInsetBottom();

                    }
                }
            });

        }
    }

    /**
     * Hides the action bar and system bars so the content can use the whole screen, including the
     * area beside a cutout on API 28 and above.
     */
    private void setupFullscreen() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int sdkVersion = Build.VERSION.SDK_INT;
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (sdkVersion >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // The window attributes are fetched, handed to the helper with the short-edges mode,
            // then written back with setAttributes, since changes to a fetched copy do not reach
            // the window by themselves.
            DisplayCutoutHelper.setLayoutInDisplayCutoutMode(layoutParams,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(layoutParams);
        }
        if (sdkVersion >= Build.VERSION_CODES.R) {
            // With this off, content is laid out behind the system bars instead of being inset by
            // them.
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // A swipe shows the hidden bars for a moment; they then hide again on their own.
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Before API 30 the same effect uses the older flags: immersive sticky hiding plus the
            // layout flags, which keep the layout size stable when the bars appear or disappear.
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN));
        }
    }
    /**
     * The PAGView is added to the container before the intent is checked, so the container holds
     * it even on paths that finish early. Every failure below logs, calls finish() and then
     * overridePendingTransition(0, 0) so the activity closes without animation.
     */
    public void initPAGView() {
        Log.d(TAG, "PAG playPag");
        pagContainer = findViewById(R.id.pag_container);
        pagView = new PAGView(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        pagView.setLayoutParams(layoutParams);
        pagContainer.addView(pagView);

        Intent intent = getIntent();
        if (intent == null) {
            Log.d(TAG, "PAG intent is null");
            finish();  // 结束当前Activity
            overridePendingTransition(0, 0);  // 禁用过渡动画
            return;
        }

        Log.d(TAG, "PAG playPag");
        PAGFile file = null;
        // Only 0 and 1 are accepted: 0 treats pagNamePath as a bare asset name, 1 as a file system
        // path, and any other value finishes at once.
        int loadType = intent.getIntExtra("loadType", 0); // 默认为0（本地资源）
        String pagNamePath = intent.getStringExtra("pagNamePath");

        switch (loadType) {
            case 0: // 本地文件名
                Log.d(TAG, "PAG loadLocal: "+pagNamePath);
                // The name is wrapped in a folder and extension, so "intro" loads
                // "pagfiles/intro.pag". A null name is joined as the text "null", and a load that
                // yields null is caught by the check below.
                file = PAGFile.Load(getAssets(), "pagfiles/"+pagNamePath+".pag");
                break;
            case 1: // 完整路径
                if (pagNamePath == null || pagNamePath.isEmpty()) {
                    Log.d(TAG, "PAG 文件路径无效");
                    finish();  // 结束当前Activity
                    overridePendingTransition(0, 0);  // 禁用过渡动画
                    return;
                }

                // Path type 1 rejects a null or empty path and a path to a missing file before
                // calling the loader.
                File pagFile = new File(pagNamePath);
                if (!pagFile.exists()) {
                    Log.d(TAG, "PAG 文件不存在：" + pagFile.getName());
                    finish();  // 结束当前Activity
                    overridePendingTransition(0, 0);  // 禁用过渡动画
                    return;
                }
                file = PAGFile.Load(pagFile.getAbsolutePath());
                Log.d(TAG, "PAG playPag loaded: " + pagFile.getName());
                break;
            default:
                finish();  // 结束当前Activity
                overridePendingTransition(0, 0);  // 禁用过渡动画
                return;
        }

        // Reached for both load types; a null composition cannot be shown, so the activity closes.
        if (file == null) {
            Log.d(TAG, "PAG file is null name: "+pagNamePath);
            finish();  // 结束当前Activity
            overridePendingTransition(0, 0);  // 禁用过渡动画
            return;
        }
        pagView.setComposition(file);
        Log.d(TAG, "PAG play name: "+pagNamePath);

        // 根据宽高比调整容器
        adjustContainerByAspectRatio(file);
        // 设置循环次数为1
        pagView.setRepeatCount(1);
        // With the repeat count set to 1 the animation plays once, and its end closes the
        // activity. Cancel only logs, so a cancelled animation leaves the activity open.
        pagView.addListener(new PAGView.PAGViewListener() {

            @Override
            public void onAnimationStart(PAGView pagView) {
                Log.d(TAG, "PAG onAnimationStart");
            }

            @Override
            public void onAnimationEnd(PAGView pagView) {
                Log.d(TAG, "PAG onAnimationEnd");
                finish();  // 结束当前Activity
                overridePendingTransition(0, 0);  // 禁用过渡动画
            }

            @Override
            public void onAnimationCancel(PAGView pagView) {
                Log.d(TAG, "PAG onAnimationCancel");
            }

            @Override
            public void onAnimationRepeat(PAGView pagView) {
            }

            @Override
            public void onAnimationUpdate(PAGView pagView) {
            }
        });

        // Playback starts only after the listener is registered, so the end callback that closes
        // the activity is in place before the animation can finish.
        pagView.play();
    }

    // 设置容器的位置（在当前父布局中的位置）
    public void setContainerPosition(int x, int y) {
        // x and y are pixel margins from the parent's top-left corner. In the FrameLayout branch,
        // gravity is cleared because a set gravity would place the view by alignment rather than
        // from the top-left.
        if (pagContainer.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pagContainer.getLayoutParams();
            params.gravity = Gravity.NO_GRAVITY; // 取消居中规则
            params.leftMargin = x;
            params.topMargin = y;
            pagContainer.setLayoutParams(params);
        } else if (pagContainer.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pagContainer.getLayoutParams();
            // The centering rules, including those centerContainer sets, are removed so the
            // container is placed by the margins instead of being centered.
            params.removeRule(RelativeLayout.CENTER_IN_PARENT); // 取消居中规则
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
            params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            params.leftMargin = x;
            params.topMargin = y;
            pagContainer.setLayoutParams(params);
        }
    }

    // 设置容器的大小
    public void setContainerSize(int width, int height) {
        // Width and height are pixels, or the ViewGroup.LayoutParams MATCH_PARENT / WRAP_CONTENT
        // constants. The same params object is edited and set back, which asks for a new layout.
        ViewGroup.LayoutParams params = pagContainer.getLayoutParams();
        params.width = width;
        params.height = height;
        pagContainer.setLayoutParams(params);
    }

    // 设置容器的位置和大小
    public void setContainerRect(Rect rect) {
        // Both calls edit and re-set the same params object, so the rect's left and top become
        // margins and its width and height the size.
        setContainerSize(rect.width(), rect.height());
        setContainerPosition(rect.left, rect.top);
    }

    // 获取容器的位置（在屏幕上的位置）
    public Point getContainerPosition() {
        // Gives screen coordinates, while setContainerPosition sets margins inside the parent, so
        // the two agree only when the parent starts at the screen origin.
        int[] location = new int[2];
        pagContainer.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    // 获取容器的大小
    public Point getContainerSize() {
        // Returns the size from the last layout pass: zero before the first layout, and the old
        // size just after setContainerSize until the next pass.
        return new Point(pagContainer.getWidth(), pagContainer.getHeight());
    }

    // 居中显示
    public void centerContainer() {
        // Gravity.CENTER combines CENTER_VERTICAL and CENTER_HORIZONTAL; margins set earlier by
        // setContainerPosition are left as they are.
        setContainerGravity(Gravity.CENTER);
    }

    // 设置容器的对齐方式
    public void setContainerGravity(int gravity) {
        if (pagContainer.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pagContainer.getLayoutParams();
            // For a FrameLayout parent the new gravity replaces the old one outright.
            params.gravity = gravity;
            pagContainer.setLayoutParams(params);
        } else if (pagContainer.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pagContainer.getLayoutParams();
            // 清除所有相关规则
            params.removeRule(RelativeLayout.CENTER_IN_PARENT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
            params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            
            // 根据gravity设置相应的规则
            if ((gravity & Gravity.TOP) == Gravity.TOP) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            
            pagContainer.setLayoutParams(params);
        }
    }

    // 向上对齐
    public void alignContainerTop() {
        setContainerGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }

    // 向下对齐
    public void alignContainerBottom() {
        setContainerGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    // 向左对齐
    public void alignContainerLeft() {
        setContainerGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    // 向右对齐
    public void alignContainerRight() {
        setContainerGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    private void adjustContainerByAspectRatio(PAGFile file) {
        if (file == null) return;

        // 计算PAG文件的宽高比
        float aspectRatio = (float) file.width() / file.height();

        // 获取屏幕宽度
        int screenWidth = getScreenWidth();

        // 根据宽高比设置容器大小
        // 居中显示，先设置容器大小为屏幕宽度，然后根据宽高比计算高度
        int containerHeight = (int) (screenWidth / aspectRatio);
        // 居中显示
        setContainerSize(screenWidth, containerHeight);
        // Runs after sizing, so the new size is centred in the parent.
        centerContainer();
    }

    // 获取屏幕宽度
    private int getScreenWidth() {
        // The metrics come from the default display and are in pixels, which matches the pixel
        // units setContainerSize expects.
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    // 获取屏幕高度
    private int getScreenHeight() {
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

}
