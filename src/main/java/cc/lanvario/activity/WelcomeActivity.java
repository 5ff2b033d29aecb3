/*
 * Runs a start-up screen that makes sure a game's data package is on the device before the game's
 * own activity starts. onCreate loads the game info and closes at once if the package is ready and
 * storage permissions are held. Otherwise it builds a portrait or landscape layout, obtains the
 * permissions, and initData registers the receivers and starts DownloadObbService. Button clicks
 * send intents carrying an "ACTION" extra to that service, and its broadcasts drive
 * DownloadReceiver, which updates the shared progress views and the downloading flag. Every exit
 * path goes through finish(), which stops the service, starts the game activity when the package
 * is ready and unregisters the receivers.
 */
package cc.lanvario.activity;

import sdk.base.common.lib.util.DebounceClickListener;
import sdk.base.common.lib.util.DensityUtil;
import sdk.base.common.lib.util.ImageProvider;
import sdk.base.common.lib.util.LogUtil;
import sdk.base.common.lib.util.Logger;
import sdk.base.common.lib.util.NetworkUtil;
import sdk.base.common.lib.util.PermissionHelper;
import sdk.base.common.lib.widget.AdView;
import sdk.base.common.lib.widget.DialogHelper;
import sdk.base.common.lib.widget.RoundButton;
import sdk.base.common.lib.widget.RoundProgressBar;
import sdk.report.crash.lib.core.common.handler.ErrorReporter;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.lanvario.app.AppInitializer;
import cc.lanvario.app.AppLifecycle;
import cc.lanvario.component.ComponentManager;
import cc.lanvario.download.DownloadObbService;
import cc.lanvario.download.DownloadState;
import cc.lanvario.download.ObbDownloadUtil;
import cc.lanvario.game.GameManager;
import cc.lanvario.model.GameObbInfo;

public class WelcomeActivity extends Activity {

    /**
     * Created only when the package is already ready at layout time, and then none of the progress
     * views below exist; onPause and onResume forward to it only when it is set.
     */
    private AdView adView;
    /**
     * Both receivers stay null until registerReceivers runs from initData; finish() unregisters
     * them and sets them back to null.
     */
    private PackageReceiver packageReceiver;
    private DownloadReceiver downloadReceiver;
    /**
     * These views are created only in the layout for a package that is not yet ready;
     * refreshProgress and DownloadReceiver use them without a null check.
     */
    private TextView sizeText;
    private TextView percentText;
    private TextView statusText;
    private RoundButton retryButton;
    private RoundButton continueButton;
    private LinearLayout contentLayout;

    private final String TAG = "zeus";
    private RoundProgressBar progressBar;
    private PermissionHelper permissionHelper;
    private boolean initDone = true;
    private boolean firstLaunch = false;
    /**
     * Set to true only by an in-progress broadcast and cleared by every other state broadcast or
     * refresh. The continue button reads it to choose between pausing and starting, so the click
     * follows the service's reported state rather than the click history.
     */
    private boolean downloading = false;
    /**
     * Holds the row or column that contains both buttons; layoutLandscapeButtons changes its
     * width.
     */
    private LinearLayout buttonLayout;
    private TextView hintText;
    /**
     * Loaded in onCreate; when it is null the activity finishes before any layout is built. It is
     * sent as the "GAME_OBB_INFO" extra on every intent to the download service.
     */
    private GameObbInfo gameObbInfo;

    /**
     * Negative sizes and sizes of 1024 or more take the outer true branch; the inner test then
     * picks megabytes for negatives and for sizes of at least 1 MiB, and kilobytes otherwise.
     * Integer division truncates: 500 gives "500B", 2048 gives "2K", 1,572,864 gives "1M", and -5
     * gives "0M".
     */
    public static String formatSize(long size) {
        return (size < 0 || size >= 1024) ? (size < 1024 || size >= 1024 * 1024) ? String.format("%sM", size / 1024 / 1024) : String.format("%sK", size / 1024) : String.format("%sB", size);
    }

    /**
     * Builds a white RelativeLayout root holding a vertical column: the logo on top, then
     * contentLayout with weight 1 and height 0, so it fills whatever height the logo leaves.
     */
    private void buildPortraitLayout(Context context) {
        RelativeLayout container = new RelativeLayout(context);
        container.setBackgroundResource(android.R.color.white);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        container.addView(linearLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addLogo(context, linearLayout);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Stored so that checkPermissions can hide the content while permissions are being asked
        // for, and initData can show it again.
        this.contentLayout = contentLayout;
        linearLayout.addView(contentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // When the package is already ready, only the ad view is attached to the root. The status
        // text, progress bar, size texts, buttons and hint are added only when it is not, and the
        // order of the add calls below is their top-to-bottom order on screen.
        if (ObbDownloadUtil.isObbReady(gameObbInfo.packageName, gameObbInfo.versionCode)) {
            adView = AdView.create(context, container);
        } else {
            addStatusText(context, contentLayout);

            addProgressBar(context, contentLayout);

            addSizeTexts(context, contentLayout);

            addPortraitButtons(context, contentLayout);

            addHintText(context, contentLayout);
        }
        setContentView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Same view tree as the portrait builder; the only difference is that the buttons sit side by
     * side in a horizontal row.
     */
    private void buildLandscapeLayout(Context context) {
        RelativeLayout container = new RelativeLayout(context);
        container.setBackgroundResource(android.R.color.white);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        container.addView(linearLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addLogo(context, linearLayout);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.contentLayout = contentLayout;
        linearLayout.addView(contentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        if (ObbDownloadUtil.isObbReady(gameObbInfo.packageName, gameObbInfo.versionCode)) {
            adView = AdView.create(context, container);
        } else {
            addStatusText(context, contentLayout);

            addProgressBar(context, contentLayout);

            addSizeTexts(context, contentLayout);

            addLandscapeButtons(context, contentLayout);

            addHintText(context, contentLayout);
        }
        setContentView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Creates a 373 x 42 dp horizontal row with retry on the left and continue on the right, 27 dp
     * after it. Retry starts GONE. The closing layoutButtons(false) reads the layout params of
     * both buttons and the row, so it must run after both are added and the fields are assigned.
     * It then shrinks the row to a single full-width continue button.
     */
    private void addLandscapeButtons(Context context, ViewGroup layout) {
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.buttonLayout = buttonLayout;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dp2px(this, 373.0f), DensityUtil.dp2px(this, 42.0f));
        params.topMargin = DensityUtil.dp2px(context, 25.0f);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(buttonLayout, params);

        RoundButton retryButton = new RoundButton(context);
        retryButton.setTextSize(17.0f);
        retryButton.setTextColor(Color.parseColor("#EA4C43"));
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setTextColori(Color.parseColor("#EA4C43"));
        retryButton.setFillet(true);
        retryButton.setRadius(DensityUtil.dp2px(context, 11.0f));
        retryButton.setBackColor(Color.parseColor("#FFFFFF"));
        retryButton.setBackColorSelected(Color.parseColor("#e5e5e5"));
        retryButton.setBorder(DensityUtil.dp2px(context, 1.0f), Color.parseColor("#EA4C43"));
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(this, 173.0f), ViewGroup.LayoutParams.MATCH_PARENT);
        retryParams.gravity = Gravity.CENTER;
        buttonLayout.addView(retryButton, retryParams);
        this.retryButton = retryButton;
        this.retryButton.setText("重试");
        this.retryButton.setVisibility(View.GONE);

        // A retry tap goes through retryDownload, which checks the network and may ask for
        // confirmation before it sends the retry action.
        this.retryButton.setOnClickListener(new DebounceClickListener() {
            @Override
            protected void onDebounceClick() {
                retryDownload();
            }
        });

        RoundButton continueButton = new RoundButton(context);
        continueButton.setTextSize(17.0f);
        continueButton.setTextColor(Color.parseColor("#FFFFFF"));
        continueButton.setGravity(Gravity.CENTER);
        continueButton.setTextColori(Color.parseColor("#FFFFFF"));
        continueButton.setFillet(true);
        continueButton.setRadius(DensityUtil.dp2px(context, 11.0f));
        continueButton.setBackColor(Color.parseColor("#EA4C43"));
        continueButton.setBackColorSelected(Color.parseColor("#ce2e25"));
        continueButton.setBorder(DensityUtil.dp2px(context, 1.0f), Color.parseColor("#EA4C43"));
        LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(this, 173.0f), ViewGroup.LayoutParams.MATCH_PARENT);
        continueParams.leftMargin = DensityUtil.dp2px(this, 27.0f);
        buttonLayout.addView(continueButton, continueParams);
        this.continueButton = continueButton;
        this.continueButton.setText("继续");
        this.continueButton.setVisibility(View.VISIBLE);
        // While a download is in progress this button works as pause, and otherwise as start; its
        // label is switched between the two by DownloadReceiver.
        this.continueButton.setOnClickListener(new DebounceClickListener() {
            @Override
            protected void onDebounceClick() {
                if (downloading) {
                    pauseDownload();
                } else {
                    startDownload();
                }
            }
        });

        layoutButtons(false);
    }

    /**
     * A 276 dp row, the same width as the progress bar, split evenly by weight between two texts:
     * the left one shows "current/total" sizes and the right one shows the percentage.
     */
    private void addSizeTexts(Context context, ViewGroup container) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(this, 276.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
        linearParams.topMargin = DensityUtil.dp2px(this, 14.0f);
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        container.addView(layout, linearParams);

        TextView sizeText = new TextView(context);
        sizeText.setTextSize(15.0f);
        sizeText.setTextColor(Color.parseColor("#EA4C43"));
        sizeText.setGravity(Gravity.TOP | Gravity.LEFT);
        LinearLayout.LayoutParams sizeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        sizeParams.gravity = Gravity.LEFT;
        layout.addView(sizeText, sizeParams);

        TextView percentText = new TextView(context);
        percentText.setTextSize(15.0f);
        percentText.setTextColor(Color.parseColor("#EA4C43"));
        percentText.setGravity(Gravity.TOP | Gravity.RIGHT);
        LinearLayout.LayoutParams percentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        percentParams.gravity = Gravity.RIGHT;
        layout.addView(percentText, percentParams);

        this.sizeText = sizeText;
        this.percentText = percentText;
    }

    /**
     * Hidden until a repeated-failure broadcast makes it visible. Its top margin is 15 dp in
     * landscape and 22 dp otherwise.
     */
    private void addHintText(Context context, ViewGroup container) {
        TextView hintText = new TextView(context);
        hintText.setTextSize(13.0f);
        hintText.setTextColor(Color.parseColor("#EA4C43"));
        hintText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearParams.topMargin = DensityUtil.dp2px(context, getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? 15.0f : 22.0f);
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        container.addView(hintText, linearParams);
        this.hintText = hintText;
        this.hintText.setText("若多次下载失败，请重试（重新下载）~");
        this.hintText.setVisibility(View.GONE);
    }

    /**
     * A 276 x 11 dp bar starting at 0. refreshProgress and DownloadReceiver later set it to a
     * whole-number percentage from 0 to 100.
     */
    private void addProgressBar(Context context, ViewGroup layout) {
        RoundProgressBar progressBar = new RoundProgressBar(context);
        progressBar.setProgress(0);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(this, 276.0f), DensityUtil.dp2px(this, 11.0f));
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        linearParams.topMargin = DensityUtil.dp2px(context, 29.0f);
        layout.addView(progressBar, linearParams);
        this.progressBar = progressBar;
    }

    /**
     * In landscape the status text wraps its content. In any other orientation it is fixed to two
     * lines at 276 dp wide, so long status messages wrap within a constant height.
     */
    private void addStatusText(Context context, ViewGroup layout) {
        TextView statusText = new TextView(context);
        statusText.setTextSize(15.0f);
        statusText.setTextColor(Color.parseColor("#333333"));
        statusText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams linearParams;

        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            statusText.setLines(2);
            linearParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(context, 276.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        linearParams.gravity = Gravity.CENTER;
        linearParams.topMargin = DensityUtil.dp2px(this, 50.0f);
        layout.addView(statusText, linearParams);
        this.statusText = statusText;
    }

    /**
     * Stacks continue above retry, both 276 x 42 dp, with 24 dp between them. layoutButtons(false)
     * ends up in the empty portrait handler, so in portrait only visibility changes alter the
     * buttons.
     */
    private void addPortraitButtons(Context context, ViewGroup container) {
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        this.buttonLayout = buttonLayout;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.dp2px(this, 276.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = DensityUtil.dp2px(context, 41.0f);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        container.addView(buttonLayout, params);

        RoundButton continueButton = new RoundButton(context);
        continueButton.setTextSize(15.0f);
        continueButton.setTextColor(Color.parseColor("#FFFFFF"));
        continueButton.setGravity(Gravity.CENTER);
        continueButton.setTextColori(Color.parseColor("#FFFFFF"));
        continueButton.setFillet(true);
        continueButton.setRadius(DensityUtil.dp2px(context, 11.0f));
        continueButton.setBackColor(Color.parseColor("#EA4C43"));
        continueButton.setBackColorSelected(Color.parseColor("#ce2e25"));
        continueButton.setBorder(DensityUtil.dp2px(context, 1.0f), Color.parseColor("#EA4C43"));
        LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(this, 276.0f), DensityUtil.dp2px(this, 42.0f));
        buttonLayout.addView(continueButton, continueParams);
        this.continueButton = continueButton;
        this.continueButton.setText("继续");
        this.continueButton.setVisibility(View.VISIBLE);
        this.continueButton.setOnClickListener(new DebounceClickListener() {
            @Override
            protected void onDebounceClick() {
                if (downloading) {
                    pauseDownload();
                } else {
                    startDownload();
                }
            }
        });

        RoundButton retryButton = new RoundButton(context);
        retryButton.setTextSize(15.0f);
        retryButton.setTextColor(Color.parseColor("#EA4C43"));
        retryButton.setGravity(Gravity.CENTER);
        retryButton.setTextColori(Color.parseColor("#EA4C43"));
        retryButton.setFillet(true);
        retryButton.setRadius(DensityUtil.dp2px(context, 11.0f));
        retryButton.setBackColor(Color.parseColor("#FFFFFF"));
        retryButton.setBackColorSelected(Color.parseColor("#e5e5e5"));
        retryButton.setBorder(DensityUtil.dp2px(context, 1.0f), Color.parseColor("#EA4C43"));
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(DensityUtil.dp2px(this, 276.0f), DensityUtil.dp2px(this, 42.0f));
        retryParams.topMargin = DensityUtil.dp2px(this, 24.0f);
        buttonLayout.addView(retryButton, retryParams);
        this.retryButton = retryButton;
        this.retryButton.setText("重试");
        this.retryButton.setVisibility(View.GONE);
        this.retryButton.setOnClickListener(new DebounceClickListener() {
            @Override
            protected void onDebounceClick() {
                retryDownload();
            }
        });

        layoutButtons(false);
    }

    /**
     * On a mobile-data connection it shows a confirmation dialog that runs okCallback on the
     * positive button and cancelCallback on the negative one. On any other connection it runs
     * okCallback straight away. Either callback may be null.
     */
    private void showDataWarningDialog(final Runnable okCallback, final Runnable cancelCallback) {
        boolean showTips = NetworkUtil.isMobileNetwork(getApplicationContext());
        if (showTips) {
            new DialogHelper.Builder(this).setTitle("提示").setMessage("您当前使用数据流量，请注意流量消耗，建议使用wifi下载～").setNegativeText("取消").setPositiveText("确定").setNegativeTextColor(Color.parseColor("#999999")).setPositiveTextColor(Color.parseColor("#FFD33D3E")).setNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cancelCallback != null) {
                        cancelCallback.run();
                    }
                }
            }).setPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (okCallback != null) {
                        okCallback.run();
                    }
                }
            }).build().show();
        } else {
            if (okCallback != null) {
                okCallback.run();
            }
        }
    }

    /**
     * Only asks the service to pause. The button label and the downloading flag change when the
     * service answers with a pause broadcast.
     */
    private void pauseDownload() {
        Intent downIntent = new Intent(this, DownloadObbService.class);
        downIntent.putExtra("ACTION", "ACTION_PAUSE");
        downIntent.putExtra("GAME_OBB_INFO", gameObbInfo);
        startService(downIntent);
    }

    /**
     * Without a network it shows a long toast and sends nothing. Otherwise the start intent is
     * sent after the mobile-data check, and the empty cancel callback leaves the screen unchanged.
     */
    private void startDownload() {
        boolean networkAvailable = NetworkUtil.isNetworkAvailable(getApplicationContext());
        if (!networkAvailable) {
            Toast.makeText(getApplicationContext(), "网络连接失败，请检查网络试试~", Toast.LENGTH_LONG).show();
            return;
        }
        showDataWarningDialog(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "startDownload");
                Intent downIntent = new Intent(WelcomeActivity.this, DownloadObbService.class);
                downIntent.putExtra("ACTION", "ACTION_DOWN");
                downIntent.putExtra("ACTION_DOWN", "nba");
                downIntent.putExtra("GAME_OBB_INFO", gameObbInfo);
                startService(downIntent);
            }
        }, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Shows the stored progress for this game, read from ObbDownloadUtil, in the same form a
     * broadcast would. For example, 52,428,800 of 209,715,200 bytes gives "25.00%", a bar value of
     * 25 and "50M/200M". It then puts the screen in the paused state, with the continue prompt and
     * the continue button visible.
     */
    private void refreshProgress() {
        long currentLength = ObbDownloadUtil.getCurrentLength(gameObbInfo.packageName, gameObbInfo.versionCode);
        long totalSize = ObbDownloadUtil.getTotalLength(gameObbInfo.packageName);
        // Float division gives two decimals for the text, while the cast below truncates the bar
        // value, so 25.9% shows as 25.
        String formatedPercent = String.format("%.2f%%", currentLength * 100.0f / totalSize);
        String formatedSize = String.format("%s/%s", formatSize(currentLength), formatSize(totalSize));
        progressBar.setProgress((int) (currentLength * 100.0f / totalSize));
        sizeText.setText(formatedSize);
        percentText.setText(formatedPercent);
        statusText.setText("数据包下载失败，请点击继续下载~");
        downloading = false;
        // The button layout is chosen from retry's visibility as it is before the calls below set
        // retry to GONE.
        if (retryButton.getVisibility() == View.GONE) {
            layoutButtons(false);
        } else {
            layoutButtons(true);
        }
        setVisibilityIfChanged(continueButton, View.VISIBLE);
        setVisibilityIfChanged(retryButton, View.GONE);
        setVisibilityIfChanged(hintText, View.GONE);

        continueButton.setText("继续");
    }

    /**
     * Branches on the requested orientation, the same value the layout builders used, rather than
     * on the current configuration.
     */
    private void layoutButtons(boolean needRetry) {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            layoutLandscapeButtons(needRetry);
        } else {
            layoutPortraitButtons(needRetry);
        }
    }

    /**
     * The portrait column needs no width changes, because each button already has its own
     * full-width row.
     */
    private void layoutPortraitButtons(boolean needRetryButton) {
        // do nothing
    }

    /**
     * Despite the names, retryParams holds continueButton's params and continueParams holds
     * retryButton's. In the two-button case the row is 373 dp = 173 + 27 margin + 173. In the
     * one-button case the row is 276 dp, continue fills it with no margin, and retry gets width 0,
     * so it takes no space in the row.
     */
    private void layoutLandscapeButtons(boolean needRetryButton) {
        LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) buttonLayout.getLayoutParams();
        LinearLayout.LayoutParams retryParams = (LinearLayout.LayoutParams) continueButton.getLayoutParams();
        LinearLayout.LayoutParams continueParams = (LinearLayout.LayoutParams) retryButton.getLayoutParams();
        if (needRetryButton) {
            buttonLayoutParams.width = DensityUtil.dp2px(this, 373.0f);
            buttonLayout.setLayoutParams(buttonLayoutParams);
            continueParams.width = DensityUtil.dp2px(this, 173.0f);
            retryButton.setLayoutParams(continueParams);
            retryParams.width = DensityUtil.dp2px(this, 173.0f);
            retryParams.leftMargin = DensityUtil.dp2px(this, 27.0f);
            continueButton.setLayoutParams(retryParams);
        } else {
            buttonLayoutParams.width = DensityUtil.dp2px(this, 276.0f);
            buttonLayout.setLayoutParams(buttonLayoutParams);
            retryParams.width = DensityUtil.dp2px(this, 276.0f);
            retryParams.leftMargin = 0;
            continueButton.setLayoutParams(retryParams);

            continueParams.width = 0;
            retryButton.setLayoutParams(continueParams);
        }
    }

    /**
     * Ignores null views, which makes it harmless in the ready layout, and skips calls that would
     * not change the current visibility.
     */
    private static void setVisibilityIfChanged(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Landscape uses a 308 x 60 dp banner and any other orientation a 116 x 217 dp image, both
     * centred 43 dp from the top. The bitmaps come from ImageProvider.
     */
    private void addLogo(Context context, ViewGroup layout) {
        LinearLayout.LayoutParams layoutParams;
        BitmapDrawable drawable;
        ImageView logoImage = new ImageView(context);
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            int width = DensityUtil.dp2px(context, 308f);
            int height = DensityUtil.dp2px(context, 60f);
            layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            layoutParams.topMargin = DensityUtil.dp2px(context, 43f);
            drawable = new BitmapDrawable(context.getResources(), ImageProvider.getLandscapeBitmap());
        } else {
            int width = DensityUtil.dp2px(context, 116f);
            int height = DensityUtil.dp2px(context, 217f);
            layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            layoutParams.topMargin = DensityUtil.dp2px(context, 43f);
            drawable = new BitmapDrawable(context.getResources(), ImageProvider.getPortraitBitmap());
        }
        layout.addView(logoImage, layoutParams);
        logoImage.setImageDrawable(drawable);
    }

    /**
     * The package filter needs the "package" data scheme because package broadcasts carry a
     * package URI; without it the filter would not match them. The download filter lists the
     * action strings that DownloadReceiver tests for, plus the unzip actions, which only get the
     * shared progress update.
     */
    public void registerReceivers() {
        packageReceiver = new PackageReceiver();

        //包装IntentFilter
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_FIRST_LAUNCH);
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);

        downloadReceiver = new DownloadReceiver();
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction("action_down_load_ing");
        downloadFilter.addAction("action_down_load_fail");
        downloadFilter.addAction("action_down_load_fail_more");
        downloadFilter.addAction("action_down_load_success");
        downloadFilter.addAction("action_down_load_pause");
        downloadFilter.addAction("action_down_load_retry");
        downloadFilter.addAction("ACTION_UNZIP_ING");
        downloadFilter.addAction("ACTION_UNZIP_FAIL");
        downloadFilter.addAction("ACTION_UNZIP_SUCCESS");
        downloadFilter.addAction("ACTION_STORAGE_NOT_ENOUGH");
        downloadFilter.addAction("ACTION_NET_UNAVAILABLE");
        downloadFilter.addAction("ACTION_DONE");
        // From API 33 the receiver is registered as not exported, so broadcasts sent by other apps
        // are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, downloadFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, downloadFilter);
        }
    }

    /**
     * All exits pass through here: back press, permission denial, an already-ready package, a
     * package-added broadcast and ACTION_DONE. The service is stopped first. The null check
     * matters because onCreate calls finish() when no game info was loaded.
     */
    @Override
    public void finish() {
        LogUtil.d(TAG, "WelcomeActivity finish");
        stopService(new Intent(this, DownloadObbService.class));

        boolean ready = gameObbInfo != null && ObbDownloadUtil.isObbReady(gameObbInfo.packageName, gameObbInfo.versionCode);
        if (ready) {
            // The target class is read again from GameManager and started in a new task. If that
            // activity does not exist the exception is ignored, so the screen still closes.
            try {
                GameObbInfo info = GameManager.getGameObbInfo();
                Intent gameIntent = new Intent();
                gameIntent.setClassName(this, info.activityClass);
                gameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(gameIntent);
            } catch (ActivityNotFoundException e) {
            }
        }

        // Each receiver is unregistered and set to null, so onDestroy's later attempt runs inside
        // its try/catch, which swallows any exception.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }

        super.finish();
    }

    /**
     * Routed through finish() so that leaving with back still launches the game when the package
     * is ready.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * GameManager must be initialised before its game info is read. Building the layout and
     * creating permissionHelper come before checkPermissions, which hides contentLayout and needs
     * the helper to request permissions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GameManager.init(getApplicationContext());
        gameObbInfo = GameManager.getGameObbInfo();

        if (gameObbInfo == null) {
            finish();
            return;
        }

        Logger.getInstance().init(this);

        boolean hasPermissions = PermissionHelper.hasPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        // Fast path: with both storage permissions held and the package ready, no UI is built and
        // finish() starts the game.
        if (hasPermissions && ObbDownloadUtil.isObbReady(gameObbInfo.packageName, gameObbInfo.versionCode)) {
            finish();
        } else {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                buildLandscapeLayout(this);
            } else {
                buildPortraitLayout(this);
            }

            permissionHelper = new PermissionHelper();

            checkPermissions();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "WelcomeActivity onDestroy");
        // Any exception is swallowed, which covers receivers that were never registered or were
        // already unregistered by finish().
        try {
            unregisterReceiver(packageReceiver);
            unregisterReceiver(downloadReceiver);
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Forwards the system result to permissionHelper, which calls the callback registered in
     * requestStoragePermissions. The helper is null when onCreate finished early.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * With both permissions held it goes straight to initData. Otherwise it hides the content
     * until the request with code 2000 is answered.
     */
    private void checkPermissions() {
        if (PermissionHelper.hasPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            LogUtil.d(TAG, "checkPermissions initData initData");
            Logger.getInstance().log("checkPermissions initData initData");

            initData();
        } else {
            contentLayout.setVisibility(View.INVISIBLE);
            requestStoragePermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, false);
        }
    }

    private void requestStoragePermissions(final String[] permissions, final boolean justPrepare) {
        // Both outcomes lead to initData when the permissions are actually held, because onFail
        // checks the real permission state again. Only when they are still missing does the screen
        // close.
        permissionHelper.requestPermissions(this, permissions, 2000, new PermissionHelper.PermissionCallback() {
            @Override
            public void onSuccess(int requestCode) {
                LogUtil.d(TAG, "requestPermission onSuccess initData");
                Logger.getInstance().log("requestPermission onSuccess initData");
                initData();
            }

            @Override
            public void onFail(int requestCode) {
                if (PermissionHelper.hasPermissions(WelcomeActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                    LogUtil.d(TAG, "requestPermission onSuccess onFail");
                    Logger.getInstance().log("requestPermission onSuccess onFail");
                    initData();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * The receivers are registered before the service is started, because broadcasts sent before
     * registration would not reach this activity. The first start intent carries no ACTION extra.
     */
    private void initData() {
        contentLayout.setVisibility(View.VISIBLE);
        AppInitializer.init(getApplication());
        AppLifecycle.init(getApplication());

        ComponentManager componentManager = ComponentManager.getInstance();
        componentManager.init(getApplication());

        registerReceivers();

        Intent i = new Intent(this, DownloadObbService.class);
        startService(i);

        ObbDownloadUtil.prepare(gameObbInfo.packageName, gameObbInfo.versionCode);

        // When the package is not ready, it marks the download as unfinished, shows the stored
        // progress, and asks to start the download, which may first show the mobile-data dialog.
        // When it is ready, finish() launches the game.
        if (!ObbDownloadUtil.isObbReady(gameObbInfo.packageName, gameObbInfo.versionCode)) {
            DownloadState.setDownloadFinished(this, false);
            refreshProgress();
            startDownload();
            initDone = false;
        } else {
            finish();
        }
    }

    /**
     * Closes the screen when one particular package is installed and ignores removals. Any
     * exception, such as from an intent with no data URI, goes to ErrorReporter.
     */
    public class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();// 得到广播事件的类型
            try {
                String packageName = data.getData().getSchemeSpecificPart();
                if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    return;
                }
                if (Intent.ACTION_PACKAGE_ADDED.equals(action) && packageName.equalsIgnoreCase("com.lion.market")) {
                    finish();
                }
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * Each broadcast first refreshes the bar, the size text and the percentage from its extras,
     * and only then applies the state for its action. Missing extras default to 0 of 100, which
     * gives "0.00%" and "0B/100B".
     */
    public class DownloadReceiver extends BroadcastReceiver {

        private long lastProgress = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "DownloadReceiver action:" + action);

            long progress = intent.getLongExtra("action_down_load_progress", 0);
            long total = intent.getLongExtra("action_down_load_total", 100);
            LogUtil.d(TAG, "DownloadReceiver progress:" + progress, "total:" + total);
            Logger.getInstance().log("DownloadReceiver progress:" + progress, "total:" + total);

            String formatedPercent = String.format("%.2f%%", progress * 100.0f / total);
            String formatedSize = String.format("%s/%s", formatSize(progress), formatSize(total));

            LogUtil.d(TAG, "DownloadReceiver downloading:" + formatedPercent);
            Logger.getInstance().log("DownloadReceiver downloading:" + formatedPercent);

            progressBar.setProgress((int) (progress * 100.0f / total));
            sizeText.setText(formatedSize);
            percentText.setText(formatedPercent);
            // The first in-progress broadcast sets downloading and resets the buttons to the
            // single-button layout; later ones only refresh the views. The continue button is
            // labelled as pause.
            if ("action_down_load_ing".equalsIgnoreCase(action)) {
                statusText.setText("数据包下载中，请保证网络畅通~下载过程中请勿关闭游戏~");
                Logger.getInstance().log("数据包下载中，请保证网络畅通~下载过程中请勿关闭游戏~");
                if (!downloading) {
                    downloading = true;
                    layoutButtons(false);
                }
                setVisibilityIfChanged(continueButton, View.VISIBLE);
                setVisibilityIfChanged(retryButton, View.GONE);
                setVisibilityIfChanged(hintText, View.GONE);

                continueButton.setText("暂停");
            } else if ("action_down_load_success".equalsIgnoreCase(action)) {
                statusText.setText("数据包下载成功~");
                Logger.getInstance().log("数据包下载成功~");
                downloading = false;
                setVisibilityIfChanged(continueButton, View.GONE);
                setVisibilityIfChanged(retryButton, View.GONE);
                setVisibilityIfChanged(hintText, View.GONE);
            } else if ("action_down_load_fail".equalsIgnoreCase(action) || "ACTION_NET_UNAVAILABLE".equalsIgnoreCase(action)) {
                statusText.setText("数据包下载失败，请点击继续下载~");
                Logger.getInstance().log("数据包下载失败，请点击继续下载~");
                downloading = false;
                layoutButtons(false);
                setVisibilityIfChanged(continueButton, View.VISIBLE);
                setVisibilityIfChanged(retryButton, View.GONE);
                setVisibilityIfChanged(hintText, View.GONE);

                continueButton.setText("继续");

                if ("ACTION_NET_UNAVAILABLE".equalsIgnoreCase(action)) {
                    Toast.makeText(context, "网络连接失败，请检查网络试试~", Toast.LENGTH_LONG).show();
                }
            } else if ("action_down_load_fail_more".equalsIgnoreCase(action)) {
                statusText.setText("数据包下载失败，请点击继续下载~");
                Logger.getInstance().log("数据包下载失败，请点击继续下载~");
                downloading = false;
                layoutButtons(true);

                setVisibilityIfChanged(continueButton, View.VISIBLE);
                setVisibilityIfChanged(retryButton, View.VISIBLE);
                setVisibilityIfChanged(hintText, View.VISIBLE);

                continueButton.setText("继续");
            } else if ("ACTION_DONE".equalsIgnoreCase(action)) {
                downloading = false;
                progressBar.setProgress(100);
                DownloadState.setDownloadFinished(WelcomeActivity.this, true);
                initDone = true;
                finish();
            } else if ("action_down_load_pause".equalsIgnoreCase(action)) {
                statusText.setText("数据包下载暂停中，请点击继续下载~");
                Logger.getInstance().log("数据包下载暂停中，请点击继续下载~");
                downloading = false;
                layoutButtons(false);
                setVisibilityIfChanged(continueButton, View.VISIBLE);
                setVisibilityIfChanged(retryButton, View.GONE);
                setVisibilityIfChanged(hintText, View.GONE);

                continueButton.setText("继续");
            } else if ("action_down_load_retry".equalsIgnoreCase(action)) {
                DownloadState.setDownloadFinished(WelcomeActivity.this, false);
            } else if ("ACTION_STORAGE_NOT_ENOUGH".equalsIgnoreCase(action)) {
                String hint = String.format("空间不足%s，无法下载数据包，请先清理手机~", formatSize(total - progress));
                Logger.getInstance().log(hint);
                statusText.setText(hint);
                downloading = false;
                layoutButtons(false);
                setVisibilityIfChanged(continueButton, View.VISIBLE);
                setVisibilityIfChanged(retryButton, View.GONE);
                setVisibilityIfChanged(hintText, View.GONE);

                continueButton.setText("继续");
            }
        }
    }

    /**
     * Follows the same sequence as startDownload, with a network check and then the mobile-data
     * dialog, but sends "ACTION_RETRY", shows a short toast, and passes a null cancel callback.
     */
    private void retryDownload() {
        boolean networkAvailable = NetworkUtil.isNetworkAvailable(getApplicationContext());
        if (!networkAvailable) {
            Toast.makeText(getApplicationContext(), "网络连接失败，请检查网络试试~", Toast.LENGTH_SHORT).show();
            return;
        }
        showDataWarningDialog(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(WelcomeActivity.this, DownloadObbService.class);
                i.putExtra("ACTION", "ACTION_RETRY");
                i.putExtra("GAME_OBB_INFO", gameObbInfo);
                startService(i);
            }
        }, null);
    }
}
