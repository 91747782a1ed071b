/*
 * Supplies the rows of a home screen widget's news list. The service hands each adapter request to
 * a NewsListFactory built from the intent that bound it. The factory decodes a JSON array of News
 * from the intent's "newsList" extra in onCreate, and again in onDataSetChanged. For each row,
 * getViewAt loads the first cover, rounds its corners, and sets the title, image and a click
 * fill-in carrying the news id. The list state lives only in the factory's news field.
 */
package com.elrovan.qiumiwu.widget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elrovan.qiumiwu.R
import com.elrovan.qiumiwu.bean.News

import java.lang.reflect.Type
import java.util.concurrent.ExecutionException

class NewsListViewService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        return NewsListFactory(
            applicationContext,
            intent!!
        )
    }

    private class NewsListFactory(
        private val context: Context,
        private val intent: Intent
    ) : RemoteViewsService.RemoteViewsFactory {
        /**
         * Replaced, not appended to, on each decode; getCount and getViewAt read it by position.
         */
        private var news: ArrayList<News> = ArrayList<News>()
        private val gson = Gson()
        /**
         * Captures the generic list type so Gson builds an ArrayList of News rather than untyped
         * maps.
         */
        private val listType: Type = object : TypeToken<ArrayList<News?>?>() {}.type

        override fun onCreate() {
            news = gson.fromJson(intent.getStringExtra("newsList"), listType)
        }

        override fun onDataSetChanged() {
            news.clear()
            // Decodes the same extra of the same intent that onCreate used.
            news = gson.fromJson(intent.getStringExtra("newsList"), listType)
        }

        override fun onDestroy() {
            news.clear()
        }

        override fun getCount(): Int {
            return news.size
        }

        override fun getViewAt(position: Int): RemoteViews? {
            val views = RemoteViews(context.packageName, R.layout.news_listview_item)
            val dpHeight = 42f
            // Converted once per row, so the bitmap request and the corner rounding use the same
            // pixel size.
            val heightImg = DensityConverter().toPx(context, dpHeight)
            val dpWidth = 55f
            val widthImg = DensityConverter().toPx(context, dpWidth)
            // Loads the first cover image synchronously at the item's size
            val futureImg = Glide
                .with(context)
                .asBitmap()
                .load(news[position].cover?.firstOrNull())
                .centerCrop()
                .submit(widthImg, heightImg)
            // Blocks this call until Glide delivers the bitmap, which getViewAt is allowed to do
            // since it does not run on the main thread. No cover (Glide fails a null address too) or
            // a failed load makes get() throw; the row is then shown without its image.
            val img = try { futureImg.get() } catch (e: ExecutionException) { null }
            val radius = DensityConverter().toPx(context, 6f)
            // Rounding is skipped when no bitmap came back, which leaves the item layout's own
            // image in place.
            val imgRound = img?.let { DateFormatter().roundCorners(it, widthImg, heightImg, radius) }
            views.setTextViewText(R.id.news_item_title, news[position].title)
            if (imgRound != null) views.setImageViewBitmap(R.id.news_item_logo, imgRound)
            val fillIn = Intent()
            val bundle = Bundle()
            bundle.putString("com.elrovan.qiumiwu.list.ID", news[position].id)
            fillIn.putExtras(bundle)
            // The system merges this intent's extras into the list's click template, so the opened
            // screen receives this row's id.
            views.setOnClickFillInIntent(R.id.news_item_layout, fillIn)
            return views
        }

        override fun getLoadingView(): RemoteViews? {
            return RemoteViews(context.packageName, R.layout.news_listview_loading)
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun getItemId(position: Int): Long {
            // Ids equal positions, and the list reports a single view type.
            return position.toLong()
        }

        override fun hasStableIds(): Boolean {
            return true
        }
    }
}
