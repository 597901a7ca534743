/*
 * Fills each news row with a title, content, image, a relative or formatted date and a like count,
 * and lets the user toggle a like on it. onBindViewHolder reads from the list the adapter was
 * built with. The like button edits the shared newsList instead, so its changes reach the row only
 * when both are the same list. After the local toggle, a postLike request is sent. If the call
 * fails or returns a non-success status, undoLike reverses the toggle. Tapping any other part of a
 * row opens the detail screen for that item's id.
 */
package com.obvaria.sbt_integration.ui.news.Adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Activities.NewsDetailActivity
import com.obvaria.sbt_integration.ui.news.Model.News
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.newsList
import com.squareup.picasso.Picasso
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The context must be an Activity, because each NewsHolder casts it to one to start the detail
 * screen.
 */
class NewsAdapter(val array: List<News>, val context: Context) : RecyclerView.Adapter<NewsAdapter.NewsHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.news_item_row, parent, false)
        return NewsHolder(view, context, array)
    }

    override fun getItemCount(): Int {
        return array.size
    }

    override fun onBindViewHolder(holder: NewsHolder, position: Int) {
        val news = array[position]
        // Picasso's fit() scales the image to the ImageView's measured size, and centerCrop()
        // fills those bounds by cropping the overflow.
        val image: Uri= Uri.parse(news.image)

        holder.titleTv.text = news.title
        holder.descriptionTv.text = news.content
        Picasso.get().load(image).centerCrop().fit().into(holder.imageIv)

        // If a news date does not match this pattern, parse throws a ParseException and binding
        // the row fails.
        val dayFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val showDate = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")

        // Compares the day-of-month, month and year fields of the current time and the parsed date
        // in the device time zone, so any time on the same calendar day shows the "today" string.
        if (Date().date == dayFormat.parse(news.date).date && Date().month == dayFormat.parse(news.date).month &&  Date().year == dayFormat.parse(news.date).year){
            holder.dayTv.text = context.getString(R.string.today)
        } else {
            holder.dayTv.text = showDate.format(dayFormat.parse(news.date))
        }

        var likesFormat: String? = null

        // Counts above 999 are shown abbreviated in thousands
        if (news.likes.toString().length > 3){
            // Drops the last three digits with no rounding. For example, 12345 becomes "12" and
            // shows as "12K", and 1999 shows as "1K".
            val likesNumber = StringBuilder(news.likes.toString())
            likesNumber.delete(likesNumber.length - 3, likesNumber.length)
            likesFormat = likesNumber.toString() + "K"
            Log.d(javaClass.canonicalName, "ENTRO formatear " + likesFormat + " ")
        } else {
            likesFormat = news.likes.toString()
            Log.d(javaClass.canonicalName, "NO ENTRO  A formatear " )
        }

        holder.likesTv.text = likesFormat

        // The icon is set again on every bind because recycled holders keep the drawable of the
        // row they showed before.
        if (news.userLike){
            holder.likeButton.setImageDrawable(context.resources.getDrawable(R.drawable.ic_like))
        } else {
            holder.likeButton.setImageDrawable(context.resources.getDrawable(R.drawable.ic_not_like))
        }
        // This listener replaces the one NewsHolder registered in its init block, so taps on the
        // like button are handled here.
        holder.likeButton.setOnClickListener {

            // Matches by idNews in the shared newsList. Becoming liked adds one to likes and
            // un-liking subtracts one, so 10 unliked becomes 11 liked.
            newsList.forEach {
                if (it.idNews == news.idNews) {
                    it.userLike = !it.userLike
                    if (it.userLike) {
                        it.likes += 1
                        holder.likeButton.setImageDrawable(context.resources.getDrawable(R.drawable.ic_like))
                    } else {
                        it.likes -= 1
                        holder.likeButton.setImageDrawable(context.resources.getDrawable(R.drawable.ic_not_like))
                    }
                }
            }

            // Rebinds every row so that counts and icons are read again from the updated items.
            notifyDataSetChanged()

            // The request is sent after the local toggle, which is undone if the server does not
            // record it.
            val apiService = buildApiClient(context)!!
            // Retrofit delivers these callbacks on the Android main thread. A successful response
            // leaves the local toggle as it is.
            apiService.postLike(news.idNews).enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    undoLike(news)
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (!response.isSuccessful) undoLike(news)
                }
            })
        }
    }

    /**
     * Flips userLike back, then moves likes in the direction of the restored state. For example,
     * 11 liked becomes 10 not liked, which reverses the toggle made in the click handler.
     */
    private fun undoLike(news: News) {
        newsList.forEach {
            if (it.idNews == news.idNews) {
                it.userLike = !it.userLike
                if (it.userLike) it.likes += 1 else it.likes -= 1
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Looks up each child view once per inflated row. It keeps the adapter's list so that
     * adapterPosition can be turned into a news id on tap.
     */
    class NewsHolder(itemView: View, val context: Context, val array: List<News>) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val activity: Activity = context as Activity

        val dayTv: TextView = itemView.findViewById<TextView>(R.id.item_news_day_tv)
        val titleTv: TextView = itemView.findViewById<TextView>(R.id.item_news_title_tv)
        val descriptionTv: TextView = itemView.findViewById<TextView>(R.id.item_news_description_tv)
        val imageIv: ImageView = itemView.findViewById<ImageView>(R.id.item_news_image)
        val likesTv: TextView = itemView.findViewById<TextView>(R.id.item_news_likes_tv)
        val likeButton: ImageView = itemView.findViewById<ImageView>(R.id.item_news_likes_icon)

        init {
            likeButton.setOnClickListener(this)
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // NO_POSITION appears when the holder is no longer tied to an item, such as during a
            // removal. Skipping the tap then avoids indexing the list with -1.
            if (v != likeButton && adapterPosition != RecyclerView.NO_POSITION) {
                val intent: Intent = Intent(activity, NewsDetailActivity::class.java)
                // The detail screen receives the item's idNews under the "id" extra.
                intent.putExtra("id", array[adapterPosition].idNews)
                activity.startActivity(intent)
            }
            if (v == likeButton) {
                Toast.makeText(context, "IMPLIMENT LIKE ACCION", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
