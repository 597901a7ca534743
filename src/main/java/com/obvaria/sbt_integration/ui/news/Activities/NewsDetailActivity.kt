/*
 * Shows one news item from the shared newsList: title, content, a reformatted date, an optional
 * picture, an optional video link and a like button. firstOrNull returns the element itself, so
 * toggleLike changes the very object held in newsList. A like tap flips the local state first and
 * then posts it. toggleLike runs again to undo the flip when the request fails or returns a
 * non-success status. drawLikes repaints the count and icon from news after every change.
 */
package com.obvaria.sbt_integration.ui.news.Activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Model.News
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.newsList
import com.squareup.picasso.Picasso
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One news item in full, found in the loaded newsList by the "id" extra (News.idNews). A like
 * given here changes that list, so the news list shows it on return.
 */
class NewsDetailActivity : AppCompatActivity() {

    /**
     * It is assigned in onCreate before any view or click reads it. onCreate therefore finishes
     * and returns early when no item matches, so it is never read unset.
     */
    private lateinit var news: News

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_detail)

        findViewById<ImageView>(R.id.imgCloseNewsDetail).setOnClickListener { finish() }

        // A missing extra gives 0. That matches nothing unless some item has id 0, and with no
        // match the screen closes at once.
        val id = intent.getIntExtra("id", 0)
        val found = newsList.firstOrNull { it.idNews == id }
        if (found == null) {
            finish()
            return
        }
        news = found

        findViewById<TextView>(R.id.lblNewsDetailTitle).text = news.title
        findViewById<TextView>(R.id.lblNewsDetailContent).text = news.content
        // Server dates come as "yyyy-MM-dd HH:mm:ss"; an empty one is left blank.
        if (news.date != "") {
            // The date is parsed in the server's form and rewritten as day/month/year with hours
            // and minutes. The seconds are dropped.
            val dayFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val showDate = SimpleDateFormat("dd/MM/yyyy HH:mm")
            findViewById<TextView>(R.id.lblNewsDetailDate).text = showDate.format(dayFormat.parse(news.date))
        }
        if (news.image != "") {
            Picasso.get().load(Uri.parse(news.image)).into(findViewById<ImageView>(R.id.imgNewsDetail))
        }

        val lblVideo = findViewById<TextView>(R.id.lblNewsDetailVideo)
        // Without a link, the label keeps the visibility its layout gives it. With one, a tap
        // hands the link to whatever app handles ACTION_VIEW.
        if (news.video != "") {
            lblVideo.visibility = View.VISIBLE
            lblVideo.setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(news.video)))
            }
        }

        drawLikes()
        findViewById<ImageView>(R.id.imgNewsDetailLike).setOnClickListener {
            // Toggled locally first, as in the news list; toggled back if the server does not
            // record it.
            toggleLike()

            // The client is forced non-null, so a null client throws here, after the like has
            // already been flipped locally.
            buildApiClient(this)!!.postLike(news.idNews).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    toggleLike()
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (!response.isSuccessful) toggleLike()
                }
            })
        }
    }

    /**
     * Each call flips userLike and moves the count one step the matching way, so two calls restore
     * both. For example, 4 likes and not liked becomes 5 and liked, then back to 4.
     */
    private fun toggleLike() {
        news.userLike = !news.userLike
        if (news.userLike) news.likes += 1 else news.likes -= 1
        drawLikes()
    }

    /**
     * Both views are drawn only from news, so every like change reaches the screen through this
     * method.
     */
    private fun drawLikes() {
        findViewById<TextView>(R.id.lblNewsDetailLikes).text = news.likes.toString()
        findViewById<ImageView>(R.id.imgNewsDetailLike).setImageDrawable(
            resources.getDrawable(if (news.userLike) R.drawable.ic_like else R.drawable.ic_not_like)
        )
    }
}
