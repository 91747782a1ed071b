/*
 * Drives a home-screen widget that shows the first news item for a stored team. System widget
 * callbacks, a repeating alarm, a click broadcast and a team broadcast all lead into
 * refreshWidgets. refreshWidgets reads the team id and token from shared preferences, then either
 * fetches the team's module data for renderNews or draws the showDefaultNews prompt. The static
 * lastUiMode, set in onEnabled and onAppWidgetOptionsChanged, lets an options change refresh a
 * widget only when the UI mode differs.
 */
package com.elrovan.qiumiwu.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.elrovan.qiumiwu.MainActivity;
import com.elrovan.qiumiwu.R;
import com.elrovan.qiumiwu.bean.ModuleData;
import com.elrovan.qiumiwu.bean.News;
import com.elrovan.qiumiwu.bean.ResultData;

import http.HttpRequest;

import java.util.List;
import java.util.concurrent.ExecutionException;

import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

public class NewsWidgetProvider extends AppWidgetProvider {

    /**
     * Being static, this value outlives a single receiver instance, but it starts again at 0 in
     * each new process.
     */
    private static int lastUiMode = 0;

    /**
     * Fetches only when the stored team id is non-empty and not "0" and the passed teamId is not
     * "0". The passed value has no other use, so callers pass "" to defer to the stored id and "0"
     * to force the default view. The response reaches renderNews asynchronously, and a failed
     * request is only logged, leaving the widgets as they were.
     */
    private void refreshWidgets(
        final Context context,
        final AppWidgetManager appWidgetManager,
        final int[] appWidgetIds,
        String teamId
    ) {
        SharedPreferences prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

        String teamInfo = prefs.getString("flutter.teamId", "");
        String Authorization = prefs.getString("flutter.Authorization", "");
        if (teamInfo != null &&
            !teamInfo.isEmpty() &&
            !teamInfo.equals("0") &&
            !teamId.equals("0")
        ) {
            String TeamGetUrl = "https://api.widget-host.example/get/app/module/" + teamInfo;
            HttpRequest.create(TeamGetUrl)
                .addHeader("Authorization", "Basic " + Authorization)
                .asClass(ResultData.class)
                .subscribe(rd -> renderNews(context, appWidgetManager, appWidgetIds, rd),
                    error -> Log.e("NewsWidgetProvider", "refresh failed", error));
        } else {
            showDefaultNews(context, appWidgetManager, appWidgetIds);
        }
    }

    /**
     * Both Glide requests block on get() until the bitmap is ready, so each image is loaded once
     * and reused for every widget id in the loop. A failure loading the team logo is not caught
     * here, so it ends the method before any widget is updated.
     */
    private void renderNews(
        final Context context,
        final AppWidgetManager appWidgetManager,
        final int[] appWidgetIds,
        ResultData rd
    ) throws Throwable {
        // Error code 1002 gives the same default view as having no stored team.
        if (rd.getError() == 1002) {
            showDefaultNews(context, appWidgetManager, appWidgetIds);
            return;
        }
        ModuleData moduleData = rd.getData();

        List<News> news = moduleData.getNews();
        // A team may have no news yet: its logo is still shown, with the "no news" title.
        News first = news.isEmpty() ? null : news.get(0);
        String teamLogo = moduleData.getTeam().getLogo();
        // The logo is requested as a 46 dp square converted by DensityConverter, and the cover
        // below as a 150 dp square with 12 dp corners.
        int logoSize = new DensityConverter().dp2px(context, 46);

        Bitmap homeLogoBitmap = Glide
            .with(context)
            .asBitmap()
            .load(teamLogo)
            .submit(logoSize, logoSize)
            .get();

        // Uses the first cover address of the first news item; a missing item, a null cover list
        // or an empty list all give null.
        String newsBg = first == null || first.getCover() == null || first.getCover().isEmpty() ? null : first.getCover().get(0);

        int imgSize = new DensityConverter().dp2px(context, 150);
        int radius = new DensityConverter().dp2px(context, 12); //圆角半径

        RoundedCorners roundedCorners = new RoundedCorners(radius); //固定圆角
        // Glide applies the transforms in the order given, so the corners are rounded on the
        // already fitted image.
        CenterInside centerInside = new CenterInside();

        // 背景图片
        RequestBuilder<Bitmap> bgRequest = Glide.with(context)
            .asBitmap()
            .load(newsBg)
            .transform(centerInside, roundedCorners);
        Bitmap bgBitmap;
        try {
            bgBitmap = bgRequest.submit(imgSize, imgSize).get();
        } catch (ExecutionException e) {
            // No cover (Glide fails a null address too) or one that doesn't load: the layout's
            // plain background stays.
            bgBitmap = null;
        }

        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.news_layout_widget);
            // Every widget id gets the same PendingIntent, because the request code 0 and the
            // intent match on each pass. FLAG_UPDATE_CURRENT rewrites its newsId extra, which is
            // the same first id for all widgets.
            if (first != null) {
                Intent clickIntent = new Intent(context, NewsWidgetProvider.class);
                clickIntent.setAction("com.elrovan.qiumiwu.news.CLICK");
                clickIntent.putExtra("newsId", first.getId());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.news_layout, pendingIntent);
            }

            remoteViews.setImageViewBitmap(R.id.news_home_logo, homeLogoBitmap);
            // 显示背景
            if (bgBitmap != null) {
                remoteViews.setImageViewBitmap(R.id.news_bg, bgBitmap);
            }
            //标题
            remoteViews.setTextViewText(R.id.news_title, first == null ? context.getString(R.string.no_news) : first.getTitle());

            // These calls reverse the ones in showDefaultNews, so each update decides on its own
            // whether the default title or the news title shows.
            remoteViews.setViewVisibility(R.id.news_title_default, View.GONE);
            remoteViews.setViewVisibility(R.id.news_title_layout_default, View.GONE);
            remoteViews.setViewVisibility(R.id.news_title, View.VISIBLE);

            // 提交到 AppWidgetManager
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * For each id, shows the default title views and hides the news title. It puts the background
     * shape and a plain logo colour in place of fetched images. A tap opens MainActivity with the
     * "/setTeam" url extra.
     */
    private void showDefaultNews(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.news_layout_widget);
            Intent mainInt = new Intent(context, MainActivity.class);
            mainInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainInt.putExtra("url", "/setTeam");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainInt, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.news_layout, pendingIntent);

            remoteViews.setViewVisibility(R.id.news_title_default, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.news_title_layout_default, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.news_title, View.GONE);

            remoteViews.setImageViewResource(R.id.news_bg, R.drawable.shape_news_widget);
            remoteViews.setImageViewResource(R.id.news_home_logo, R.color.default_news_logo_color);
            // 提交到 AppWidgetManager
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(
        Context context,
        AppWidgetManager appWidgetManager,
        int appWidgetId,
        Bundle newOptions
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Only the widget whose options changed is refreshed, and only when uiMode differs from
        // the recorded value. The field starts at 0 in a new process, so the first options change
        // there refreshes unless uiMode is itself 0.
        Configuration config = context.getResources().getConfiguration();
        int currentMode = config.uiMode;
        // 检查主题是否变化
        if (currentMode != lastUiMode) {
            lastUiMode = currentMode;
            refreshWidgets(context, appWidgetManager, new int[] { appWidgetId }, "");
        }
    }

    @Override
    public void onDisabled(Context context) {
        // 最后一个小组件删除时执行
        // 取消定时任务
        Intent alarmIntent = new Intent(context, NewsWidgetProvider.class);
        // The intent matches the one built in onEnabled in action and component, with the same
        // request code, so the PendingIntent found here is the one the repeating alarm was set
        // with.
        alarmIntent.setAction("com.elrovan.qiumiwu.news.ALARM");
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(
            context,
            0,
            alarmIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingAlarmIntent);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        // 第一个小组件添加时执行
        super.onEnabled(context);
        // Recording uiMode when the first widget is added keeps the next options change from
        // refreshing unless the mode really changes.
        Configuration config = context.getResources().getConfiguration();
        int currentMode = config.uiMode;
        lastUiMode = currentMode;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, NewsWidgetProvider.class);
        alarmIntent.setAction("com.elrovan.qiumiwu.news.ALARM");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            alarmIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // 10 × 60 × 1000 = 600,000 ms between runs, and the first run is due at once. RTC alarms
        // do not wake the device, and each firing returns to onReceive with the ALARM action.
        long intervalMillis = 10 * 60 * 1000; // 定时任务间隔，当前10分钟
        alarmManager.setRepeating(
            AlarmManager.RTC,
            System.currentTimeMillis(),
            intervalMillis,
            pendingIntent
        );
    }

    @Override
    public void onUpdate(Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        refreshWidgets(context, appWidgetManager, appWidgetIds, "");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String teamId = "";
        // Opens the news screen for the id carried by the click intent, then refreshes every
        // instance of this provider. For example, newsId "42" gives the url "/news/42".
        if (intent.getAction().equals("com.elrovan.qiumiwu.news.CLICK")) {
            String newsId = intent.getStringExtra("newsId");
            Intent mainInt = new Intent(context, MainActivity.class);
            mainInt.putExtra("url", "/news/" + newsId);
            // Starting an activity from a receiver's context, which has no task of its own, needs
            // FLAG_ACTIVITY_NEW_TASK.
            mainInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainInt);
            ComponentName cn = new ComponentName(context, NewsWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
            // 更新小组件
            refreshWidgets(context, appWidgetManager, appWidgetIds, teamId);
        } else if (intent.getAction().equals("com.elrovan.qiumiwu.get.team") || "com.elrovan.qiumiwu.news.ALARM".equals(intent.getAction())) {
            ComponentName cn = new ComponentName(context, NewsWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
            // Only the team broadcast supplies teamId; an alarm keeps "". So a "0" sent with that
            // broadcast is what forces the default view.
            if ("com.elrovan.qiumiwu.get.team".equals(intent.getAction())) {
                teamId = intent.getStringExtra("teamId");
            }
            // 更新小组件
            refreshWidgets(context, appWidgetManager, appWidgetIds, teamId);
        }
        // The superclass routes the standard widget actions to onUpdate, onEnabled, onDisabled and
        // onAppWidgetOptionsChanged, and does nothing for the custom actions above.
        super.onReceive(context, intent);
    }
}
