/*
 * Fetches the news list when the fragment's activity is created and shows it in a vertical
 * RecyclerView through NewsAdapter. The response is stored in the shared newsList and passed to
 * the adapter as its list, so the adapter's list and newsList start as the same object. A failed
 * call shows a toast, and an empty list reveals the empty label. onResume asks the adapter to
 * redraw from that list.
 */
package com.obvaria.sbt_integration.ui.news.Fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Adapters.NewsAdapter
import com.obvaria.sbt_integration.ui.news.Model.News
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.newsList
import com.muddzdev.styleabletoastlibrary.StyleableToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewsFragment: Fragment() {

    /**
     * Stays null until the first successful response, which is why onResume uses a safe call.
     */
    private var newsAdapter: NewsAdapter? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var lblEmptyNews: TextView
    var allNews = ArrayList<News>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.news_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        recyclerView = getView()!!.findViewById(R.id.news_recycler_view)
        lblEmptyNews = getView()!!.findViewById(R.id.lblEmptyNews)
        // Tells the RecyclerView that its own size does not depend on the adapter contents.
        recyclerView.setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(getContext())
        recyclerView.layoutManager = linearLayoutManager

        getNews()
    }

    private fun getNews() {
        val apiService = buildApiClient(context!!)!!
        apiService.getNews().enqueue(object : Callback<ArrayList<News>> {
            override fun onFailure(call: Call<ArrayList<News>>, t: Throwable) {
                // Returns when the fragment is not added, because context!!, getString and
                // resources below need an attached fragment.
                if (!isAdded) return
                StyleableToast.Builder(context!!)
                        .text(getString(R.string.connect_error))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
            }

            override fun onResponse(call: Call<ArrayList<News>>, response: Response<ArrayList<News>>) {
                if (response != null && response.isSuccessful) {
                    // Replaces the global newsList with the response body. The !! throws if the
                    // body is null.
                    newsList = response.body()!!
                    // newsList is updated even when the fragment has detached, but the adapter is
                    // created only while a context exists.
                    val ctx = context ?: return
                    newsAdapter = NewsAdapter(newsList, ctx)
                    recyclerView.adapter = newsAdapter

                    if (newsList.isEmpty())
                        lblEmptyNews.visibility = View.VISIBLE
                    else
                        lblEmptyNews.visibility = View.GONE
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every row from the adapter's list. This does nothing before the first successful
        // load.
        newsAdapter?.notifyDataSetChanged()
    }
}
