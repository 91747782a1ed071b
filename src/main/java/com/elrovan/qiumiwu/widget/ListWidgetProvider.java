/*
 * Drives a home-screen widget that shows a saved team, its next or current match and a news list,
 * all drawn from the team id kept in shared preferences. System updates, the ten-minute alarm set
 * up in onEnabled, the get.team broadcast, a uiMode change and each click all end in
 * updateTeamWidgets. That method either shows the choose-a-team placeholder or fetches the team's
 * module over HTTP and fills one RemoteViews per widget id. Clicks come back to this provider as
 * broadcasts, open MainActivity with a route in the "url" extra, then refresh every widget.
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.elrovan.qiumiwu.MainActivity;
import com.elrovan.qiumiwu.R;
import com.elrovan.qiumiwu.bean.Away;
import com.elrovan.qiumiwu.bean.ModuleData;
import com.elrovan.qiumiwu.bean.News;
import com.elrovan.qiumiwu.bean.ResultData;
import com.elrovan.qiumiwu.bean.Schedule;
import com.elrovan.qiumiwu.bean.Team;

import java.util.List;

import com.google.gson.Gson;

import http.HttpRequest;

public class ListWidgetProvider extends AppWidgetProvider {

    /**
     * Holds the uiMode seen at the last check; being static it is shared by all widget instances,
     * and it starts at 0 in a new process until onEnabled sets it.
     */
    private static int lastUiMode;

    /**
     * Redraws every placed instance of this provider with an empty refresh id, so only the saved
     * team decides what is shown; each click handler calls it after launching the activity.
     */
    public void refreshWidgets(Context context) {
        ComponentName thisWidget = new ComponentName(
                context, ListWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        updateTeamWidgets(context, appWidgetManager, appWidgetIds, "");
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        int currentUiMode = context.getResources().getConfiguration().uiMode;

        // Only a uiMode change causes a redraw, and only of the widget whose options changed;
        // other option changes leave the views as they are.
        if (currentUiMode != lastUiMode) {
            lastUiMode = currentUiMode;
            updateTeamWidgets(context, appWidgetManager, new int[]{appWidgetId}, "");
        }
    }

    @Override
    public void onDisabled(Context context) {
        Intent intent = new Intent(context, ListWidgetProvider.class);
        intent.setAction("com.elrovan.qiumiwu.list.ALARM");
        // This must build a PendingIntent equal to the one made in onEnabled (same component,
        // action and request code 0), or cancel would not match the repeating alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pi);
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        int currentUiMode = context.getResources().getConfiguration().uiMode;
        // Records the current uiMode so the first onAppWidgetOptionsChanged call does not redraw
        // needlessly.
        lastUiMode = currentUiMode;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ListWidgetProvider.class);
        intent.setAction("com.elrovan.qiumiwu.list.ALARM");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Fires the ALARM broadcast now and then every 600 * 1000 ms, which is 10 minutes; RTC
        // does not wake a sleeping device, so a due tick waits until it is awake.
        alarmManager.setRepeating(AlarmManager.RTC,
                System.currentTimeMillis(),
                600 * 1000,
                pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Each of the three click actions opens MainActivity with a route built from an extra,
        // e.g. list ID 42 becomes "/news/42". FLAG_ACTIVITY_NEW_TASK is needed because a receiver
        // context has no task.
        if (intent.getAction().equals("com.elrovan.qiumiwu.list.CLICK")) {
            String id = intent.getStringExtra("com.elrovan.qiumiwu.list.ID");
            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.putExtra("url", "/news/" + id);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
            refreshWidgets(context);
        } else if (intent.getAction().equals("com.elrovan.qiumiwu.match.CLICK")) {
            String matchId = intent.getStringExtra("matchId");

            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.putExtra("url", "/game/" + matchId);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
            refreshWidgets(context);
        } else if (intent.getAction().equals("com.elrovan.qiumiwu.team.CLICK")) {
            String teamId = intent.getStringExtra("teamId");
            Intent launchIntent = new Intent(context, MainActivity.class);
            // Team clicks go to the team's news page, e.g. teamId 7 gives "/team/7/news".
            launchIntent.putExtra("url", "/team/" + teamId + "/news");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
            refreshWidgets(context);
        } else if (intent.getAction().equals("com.elrovan.qiumiwu.get.team") || "com.elrovan.qiumiwu.list.ALARM".equals(intent.getAction())) {
            ComponentName thisWidget = new ComponentName(
                    context, ListWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // A get.team broadcast passes its teamId extra as refreshTeamId, where only the value
            // "0" has an effect; the alarm passes an empty string.
            updateTeamWidgets(context, appWidgetManager, appWidgetIds,
                    "com.elrovan.qiumiwu.get.team".equals(intent.getAction()) ? intent.getStringExtra("teamId") : "");
        }
        // AppWidgetProvider dispatches the standard widget actions to onUpdate, onEnabled,
        // onDisabled and the other callbacks; the custom actions handled above pass through it
        // with no further effect.
        super.onReceive(context, intent);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // System-requested updates redraw only the given ids, from the saved team.
        updateTeamWidgets(context, appWidgetManager, appWidgetIds, "");
    }

    /**
     * Shows the placeholder used when no team is chosen or the server answers 1002: the tip and
     * the default match and news views become visible, the real ones are hidden, and tapping
     * either layout opens MainActivity at "/setTeam".
     */
    private void showDefaultViews(Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            final RemoteViews updateViews = new RemoteViews(
                    context.getPackageName(), R.layout.team_info_list_layout_widget);

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("url", "/setTeam");

            // Request code 0 and an equal intent for every widget give one shared PendingIntent,
            // so every placeholder opens the same route.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            updateViews.setOnClickPendingIntent(R.id.team_info_list_layout, pendingIntent);
            updateViews.setOnClickPendingIntent(R.id.team_info_layout, pendingIntent);
            updateViews.setViewVisibility(R.id.team_info_home_layout_default, View.GONE);
            updateViews.setViewVisibility(R.id.team_info_home_layout, View.GONE);
            updateViews.setViewVisibility(R.id.team_info_tip, View.VISIBLE);
            updateViews.setViewVisibility(R.id.match_info_layout, View.GONE);
            updateViews.setViewVisibility(R.id.match_info_default, View.VISIBLE);
            updateViews.setViewVisibility(R.id.news_listview, View.GONE);
            updateViews.setViewVisibility(R.id.news_listview_default, View.VISIBLE);
            // Resets the logo to the default colour, replacing any bitmap left from an earlier
            // redraw.
            updateViews.setImageViewResource(R.id.team_info_home_logo, R.color.default_logo_color);
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        }
    }

    private void updateTeamWidgets(Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, String refreshTeamId) {

        // Only reads the team id and authorization token, under the file and key names shown here.
        SharedPreferences sp = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

        final String teamId = sp.getString("flutter.teamId", "");
        final String auth = sp.getString("flutter.Authorization", "");
        // Placeholder case: no saved team, a saved id of "0", or a refresh broadcast carrying "0".
        // For example, saved id "12" with refreshTeamId "0" still shows the placeholder.
        boolean isInit = teamId == null || teamId.isEmpty() || teamId.equals("0") || refreshTeamId.equals("0");


        if (isInit) {

            showDefaultViews(context, appWidgetManager, appWidgetIds);
            return;
        }

        // Requests the saved team's module, sending the stored token as Basic authorization;
        // refreshTeamId does not choose the team.
        HttpRequest apiRequest = HttpRequest.create("https://api.sportsapp.example/get/app/module/" + teamId);
        apiRequest.addHeader(
                "Authorization",
                "Basic " + auth);

        // The first lambda gets the parsed ResultData; the error lambda only logs, so after a
        // failure the widgets keep the views they last had.
        apiRequest.asClass(ResultData.class).subscribe((moduleDataResultData) -> {
            // Error code 1002 falls back to the placeholder views instead of drawing data.
            if (moduleDataResultData.getError() == 1002) {
                showDefaultViews(context, appWidgetManager, appWidgetIds);
                return;
            }

            ModuleData moduleData = moduleDataResultData.getData();
            Gson gson = new Gson();
            final List<News> newsList = moduleData.getNews();
            final Team team = moduleData.getTeam();
            String teamLogo = team.getLogo();

            DensityConverter densityConverter = new DensityConverter();
            final int logoSize = densityConverter.dp2px(context, 46);


            // Loads the team logo, center-cropped to a square of logoSize pixels. get() blocks
            // this callback until the bitmap is ready, and it runs once for all widgets.
            Bitmap bitmap = Glide.with(context).asBitmap().load(teamLogo).centerCrop().submit(logoSize, logoSize).get();
            // Builds the rank text, e.g. conference "东部", rank 3, 10 wins and 5 losses give
            // "东部第3(10胜5负)".
            String teamRank = team.getConferenceName() + "第" + team.getRank() + "(" + team.getWin() + "胜" + team.getLose() + "负)";

            final Schedule schedule = moduleData.getSchedule();

            Away away = schedule.getAway();
            // A schedule counts only when it has an away side with a name; otherwise the match
            // area is hidden for every widget.
            boolean isSchedule = away != null && away.getName() != null;

            String awayName = null;
            String typeName = null;

            String homeTip = null;

            String timeData = null;
            boolean isUpcoming = false;
            if (isSchedule) {
                String homeId = schedule.getHome().getId();
                // Picks the opponent by comparing ids: if the saved team is the home side the
                // opponent is the away side, otherwise the home side. For example, team "A" away
                // at "B" gives "AvsB".
                boolean isHome = homeId.equals(team.getId());
                String teamAway;
                if (isHome) {
                    teamAway = away.getName();
                } else {
                    teamAway = schedule.getHome().getName();
                }

                typeName = schedule.getTypeName();
                // startedAt must be a numeric string, because Long.parseLong throws on anything
                // else.
                long date = Long.parseLong(schedule.getStartedAt());
                DateFormatter dateFormatter = new DateFormatter();
                timeData = dateFormatter.format(date, "MM-dd HH:mm");
                awayName = team.getName() + "vs" + teamAway;
                // Status 0 shows the match_info_status view; any other status shows
                // match_info_status_in instead.
                isUpcoming = schedule.getStatus() == 0;
                homeTip = isHome ? "(客)" : "(主)";
            }

            for (int appWidgetId : appWidgetIds) {

                Intent intent = new Intent(context, NewsListViewService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Each widget's list service receives the whole news list as one JSON string
                // extra.
                intent.putExtra("newsList", gson.toJson(newsList));
                // Intent equality ignores extras, so putting the intent's own URI, which includes
                // the widget id, into its data makes each widget's adapter intent distinct.
                // Without it the system could reuse one adapter for all widgets.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

                // Instantiate the RemoteViews object for the app widget layout.
                final RemoteViews rv = new RemoteViews(context.getPackageName(),
                        R.layout.team_info_list_layout_widget);

                // Set up the RemoteViews object to use a RemoteViews adapter.
                // This adapter connects
                // to a RemoteViewsService  through the specified intent.
                // This is how you populate the data.

                rv.setRemoteAdapter(R.id.news_listview, intent);

                Intent clickIntent = new Intent(context, ListWidgetProvider.class);
                clickIntent.setAction("com.elrovan.qiumiwu.list.CLICK");
                clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Uses the adapter intent's URI, which carries the widget id, as the data, so each
                // widget gets its own click-template PendingIntent despite request code 0.
                clickIntent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                PendingIntent clickPI = PendingIntent.getBroadcast(context,
                        0, clickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // Serves as the template for row clicks in the list; the resulting broadcast
                // returns to onReceive as list.CLICK.
                rv.setPendingIntentTemplate(R.id.news_listview, clickPI);


                if (isSchedule) {
                    rv.setTextViewText(R.id.team_info_away_name, awayName);
                    rv.setViewVisibility(R.id.match_info_status, isUpcoming ? View.VISIBLE : View.GONE);
                    rv.setViewVisibility(R.id.match_info_status_in, isUpcoming ? View.GONE : View.VISIBLE);
                    rv.setTextViewText(R.id.match_type_name, typeName);
                    rv.setTextViewText(R.id.match_info_time, timeData);
                    rv.setTextViewText(R.id.team_info_home_tip, homeTip);
                    rv.setViewVisibility(R.id.match_info_layout, View.VISIBLE);

                    Intent matchClickIntent = new Intent(context, ListWidgetProvider.class);
                    matchClickIntent.setAction("com.elrovan.qiumiwu.match.CLICK");
                    matchClickIntent.putExtra("matchId", schedule.getMatchId());
                    // Match and team click intents carry no data, so all widgets share one
                    // PendingIntent per action, and FLAG_UPDATE_CURRENT replaces its extras with
                    // the latest ids.
                    PendingIntent matchPendingIntent = PendingIntent.getBroadcast(context, 0, matchClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    rv.setOnClickPendingIntent(R.id.match_info_layout, matchPendingIntent);
                } else {
                    rv.setViewVisibility(R.id.match_info_layout, View.GONE);
                }

                // Hides the placeholder views and shows the real ones, undoing what
                // showDefaultViews set on an earlier pass.
                rv.setViewVisibility(R.id.team_info_home_layout_default, View.GONE);
                rv.setViewVisibility(R.id.match_info_default, View.GONE);
                rv.setViewVisibility(R.id.news_listview_default, View.GONE);

                rv.setViewVisibility(R.id.team_info_tip, View.GONE);
                rv.setViewVisibility(R.id.team_info_home_layout, View.VISIBLE);
                rv.setViewVisibility(R.id.news_listview, View.VISIBLE);


                Intent teamClickIntent = new Intent(context, ListWidgetProvider.class);
                teamClickIntent.putExtra("teamId", team.getId());
                teamClickIntent.setAction("com.elrovan.qiumiwu.team.CLICK");
                PendingIntent teamPendingIntent = PendingIntent.getBroadcast(context, 0, teamClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setOnClickPendingIntent(R.id.team_info_layout, teamPendingIntent);

                rv.setTextViewText(R.id.team_info_home_name, team.getName());
                rv.setTextViewText(R.id.team_info_home_rank, teamRank);
                rv.setImageViewBitmap(R.id.team_info_home_logo, bitmap);

                // Replaces the widget's whole view set, so every view state must be set in this
                // pass.
                appWidgetManager.updateAppWidget(appWidgetId, rv);
            }
        }, error -> Log.e("ListWidgetProvider", "refresh failed", error));

    }


}
