/*
 * Keeps a home-screen widget showing either a match for the stored team or a prompt to pick one.
 * Each trigger reaches refreshWidgets, which checks the stored team id and passes the fetched
 * module data to renderTeamInfo, or falls back to showDefaultTeamInfo. renderTeamInfo stores a
 * match flag and ids in the click intent. A tap later returns to onReceive, which uses those
 * values to open either the match screen or the team news screen. The static lastUiMode limits
 * refreshes on options changes to real UI mode changes.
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
import com.elrovan.qiumiwu.MainActivity;
import com.elrovan.qiumiwu.R;
import com.elrovan.qiumiwu.bean.ModuleData;
import com.elrovan.qiumiwu.bean.ResultData;
import com.elrovan.qiumiwu.bean.Schedule;
import com.elrovan.qiumiwu.bean.Team;

import http.HttpRequest;

/**
 * Home-screen widget that shows the stored team's logo and its next or current match. It refreshes
 * on the same triggers as the news widget and uses the same "com.elrovan.qiumiwu.get.team" broadcast.
 */
public class TeamInfoWidgetProvider extends AppWidgetProvider {

    /**
     * This value is static per process and separate from the news widget's own field. It is set in
     * onEnabled and onAppWidgetOptionsChanged.
     */
    private static int lastUiMode = 0; // 初始为 0

    /**
     * Builds a single RemoteViews from the response. The logo load blocks on get() and is not
     * caught, so a failed load leaves the widget unchanged. So does a non-numeric start time.
     */
    private void renderTeamInfo(
        final Context context,
        final AppWidgetManager appWidgetManager,
        final int[] appWidgetIds, // 接收 AppWidget ids 数组
        ResultData rd
    ) throws Throwable {
        // Error code 1002 gives the same default view as having no stored team.
        if (rd.getError() == 1002) {
            showDefaultTeamInfo(context, appWidgetManager, appWidgetIds);
            return;
        }
        ModuleData moduleData = rd.getData();
        Team team = moduleData.getTeam();
        String teamLogo = team.getLogo();
        int logoSize = new DensityConverter().dp2px(context, 46);
        Bitmap homeLogoBitmap = Glide
            .with(context)
            .asBitmap()
            .load(teamLogo)
            .submit(logoSize, logoSize)
            .get();

        // 构建小组件 UI
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.team_info_widget);
        // A match is shown only when the schedule has an away side with a name. In that case the
        // home side is also read, to find which side the stored team is.
        Schedule schedule = moduleData.getSchedule();
        //有比赛
        boolean isShowMatch = false;
        // 状态为 0 时显示“下一场比赛”
        boolean isUpcoming = false;
        String typeName = null;
        String matchTime = null;
        String awayName = null;
        String matchTeamName = null;
        String matchHomeTip = null;
        if (schedule.getAway() != null && schedule.getAway().getName() != null) {
            isShowMatch = true;
            // isHome picks the opponent. When the stored team is the home side, it uses the away
            // side's name and "(客)"; otherwise it uses the home side's name and "(主)". For
            // example, stored team "A" at home against "B" gives "AvsB" with "(客)".
            boolean isHome = schedule.getHome().getId().equals(team.getId());
            typeName = schedule.getTypeName();
            DateFormatter dateFormatter = new DateFormatter();
            // startedAt arrives as a numeric string and must parse as a long before DateFormatter
            // formats it.
            long timestamp = Long.parseLong(schedule.getStartedAt());
            // Long.parseLong above throws NumberFormatException for a non-numeric startedAt, so
            // formatting runs only on a parsed value. It uses the pattern "MM-dd HH:mm".
            matchTime = dateFormatter.format(timestamp, "MM-dd HH:mm");
            matchTeamName = team.getName();
            awayName = (isHome) ? schedule.getAway().getName() : schedule.getHome().getName();
            matchTeamName = matchTeamName + "vs" + awayName;
            matchHomeTip = isHome ? "(客)" : "(主)";
            // Status 0 marks an upcoming match. Any other value hides the status text and shows
            // match_status_in instead.
            isUpcoming = schedule.getStatus() == 0;
        }

        // The click intent carries everything onReceive needs to choose a destination, so the tap
        // needs no new request. matchId is added even without a match, and onReceive then ignores
        // it because isShowMatch is false. Request code 0 makes one PendingIntent serve every
        // update of this provider.
        Intent clickIntent = new Intent(context, TeamInfoWidgetProvider.class);
        clickIntent.setAction("com.elrovan.qiumiwu.team.CLICK");
        clickIntent.putExtra("teamId", team.getId());
        clickIntent.putExtra("isShowMatch", isShowMatch);
        clickIntent.putExtra("matchId", schedule.getMatchId());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.team_layout, pendingIntent);
        //设置控件文本
        if (isShowMatch) {
            remoteViews.setTextViewText(R.id.away_name, matchTeamName);
            remoteViews.setViewVisibility(R.id.match_status, isUpcoming ? View.VISIBLE : View.GONE);
            remoteViews.setTextViewText(R.id.match_status, "下一场比赛");
            remoteViews.setViewVisibility(R.id.match_status_in, isUpcoming ? View.GONE : View.VISIBLE);
            remoteViews.setTextViewText(R.id.type_name, typeName);
            remoteViews.setTextViewText(R.id.match_time, matchTime);
            remoteViews.setTextViewText(R.id.match_home_tip, matchHomeTip);
        } else {
            remoteViews.setTextViewText(R.id.match_status, "近期无赛事");
            remoteViews.setViewVisibility(R.id.match_status, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.match_status_in, View.GONE);
            remoteViews.setTextViewText(R.id.away_name, "");
            remoteViews.setTextViewText(R.id.type_name, "");
            remoteViews.setTextViewText(R.id.match_time, "");
            remoteViews.setTextViewText(R.id.match_home_tip, "");
        }
        // These lines hide each *_default view and show the regular ones, the same visibility that
        // showDefaultTeamInfo sets. The two paths therefore share one arrangement and differ only
        // in texts, logo and click target.
        remoteViews.setViewVisibility(R.id.match_status_default, View.GONE);
        remoteViews.setViewVisibility(R.id.match_time_default, View.GONE);
        remoteViews.setViewVisibility(R.id.type_name_default, View.GONE);
        remoteViews.setViewVisibility(R.id.away_info_layout_default, View.GONE);
        remoteViews.setViewVisibility(R.id.match_time, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.type_name, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.away_info_layout, View.VISIBLE);
        remoteViews.setImageViewBitmap(R.id.home_logo, homeLogoBitmap);

        ComponentName thisWidget = new ComponentName(context, TeamInfoWidgetProvider.class);
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
    }

    /**
     * For each given id, shows a prompt to choose the home team, a plain logo colour and empty
     * match fields. A tap opens MainActivity with the "/setTeam" url extra.
     */
    private void showDefaultTeamInfo(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.team_info_widget);
            Intent mainInt = new Intent(context, MainActivity.class);
            mainInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainInt.putExtra("url", "/setTeam");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainInt, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.team_layout, pendingIntent);

            remoteViews.setViewVisibility(R.id.match_status_default, View.GONE);
            remoteViews.setViewVisibility(R.id.match_time_default, View.GONE);
            remoteViews.setViewVisibility(R.id.type_name_default, View.GONE);
            remoteViews.setViewVisibility(R.id.away_info_layout_default, View.GONE);

            remoteViews.setImageViewResource(R.id.home_logo, R.color.default_logo_color);

            remoteViews.setViewVisibility(R.id.match_time, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.type_name, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.away_info_layout, View.VISIBLE);
            remoteViews.setTextViewText(R.id.match_status, "点击小组件即可选择主队");
            remoteViews.setTextViewText(R.id.type_name, "");
            remoteViews.setTextViewText(R.id.match_time, "");
            remoteViews.setTextViewText(R.id.away_name, "");
            remoteViews.setTextViewText(R.id.match_home_tip, "");

            remoteViews.setViewVisibility(R.id.match_status, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.match_status_in, View.GONE);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Fetches only when the stored team id is non-empty and not "0" and the passed teamId is not
     * "0"; passing "" defers to the stored id. renderTeamInfo handles the response later, and a
     * failed request is only logged, leaving the widget as it was.
     */
    public void refreshWidgets(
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
                .subscribe(rd -> renderTeamInfo(context, appWidgetManager, appWidgetIds, rd),
                    error -> Log.e("TeamInfoWidgetProvider", "refresh failed", error));
        } else {
            showDefaultTeamInfo(context, appWidgetManager, appWidgetIds);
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
        // the recorded value. The field starts at 0 in a new process, so the first change there
        // refreshes unless uiMode is 0.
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
        Intent alarmIntent = new Intent(context, TeamInfoWidgetProvider.class);
        alarmIntent.setAction("com.elrovan.qiumiwu.team.ALARM");
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(
            context,
            0,
            alarmIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
        );
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingAlarmIntent);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        // 第一个小组件添加时执行
        super.onEnabled(context);

        // Storing uiMode when the first widget is added keeps the next options change from
        // refreshing unless the mode really changed.
        Configuration config = context.getResources().getConfiguration();
        int currentMode = config.uiMode;
        lastUiMode = currentMode;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, TeamInfoWidgetProvider.class);
        alarmIntent.setAction("com.elrovan.qiumiwu.team.ALARM");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            alarmIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT
        );
        // 10 × 60 × 1000 = 600,000 ms between runs, and the first run is due at once. RTC alarms
        // do not wake the device, and each firing arrives in onReceive with the team ALARM action.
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
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Passing "" lets the stored team id alone decide between fetching and the default view.
        refreshWidgets(context, appWidgetManager, appWidgetIds, "");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String teamId = "";
        // Handles a tap built by renderTeamInfo. With a match and matchId "123", the url is
        // "/game/123"; without one it is "/team/<teamId>/news", using the teamId extra. Every
        // instance is then refreshed.
        if ("com.elrovan.qiumiwu.team.CLICK".equals(intent.getAction())) {
            boolean isShowMatch = intent.getBooleanExtra("isShowMatch", false);
            String newsTeamId = intent.getStringExtra("teamId");
            String matchId = intent.getStringExtra("matchId");
            Intent mainInt = new Intent(context, MainActivity.class);
            if (isShowMatch) {
                mainInt.putExtra("url", "/game/" + matchId);
            } else {
                mainInt.putExtra("url", "/team/" + newsTeamId + "/news");
            }
            // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK, since
            // that context has no task.
            mainInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainInt);
            ComponentName cn = new ComponentName(context, TeamInfoWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
            // 更新小组件
            refreshWidgets(context, appWidgetManager, appWidgetIds, teamId);
        } else if ("com.elrovan.qiumiwu.get.team".equals(intent.getAction()) || "com.elrovan.qiumiwu.team.ALARM".equals(intent.getAction())) {
            ComponentName cn = new ComponentName(context, TeamInfoWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
            // Only the team broadcast supplies teamId; an alarm keeps "". So only a "0" sent with
            // that broadcast forces the default view.
            if ("com.elrovan.qiumiwu.get.team".equals(intent.getAction())) {
                teamId = intent.getStringExtra("teamId");
            }
            // 更新小组件
            refreshWidgets(context, appWidgetManager, appWidgetIds, teamId);
        }
        // The superclass routes the standard widget actions to onUpdate and the other callbacks,
        // and does nothing for the custom actions handled above.
        super.onReceive(context, intent);
    }
}
