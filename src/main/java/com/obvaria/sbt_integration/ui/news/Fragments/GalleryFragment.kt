/*
 * Loads the gallery list from the API when the fragment's activity is created and shows it in a
 * GridView through GalleryAdapter. The request is asynchronous, so the grid and the empty label
 * are set only in the callback. A failed call shows a toast, and a non-success response changes
 * nothing on screen.
 */
package com.obvaria.sbt_integration.ui.news.Fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Adapters.GalleryAdapter
import com.obvaria.sbt_integration.ui.news.Model.Gallery
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GalleryFragment : Fragment() {
    private lateinit var lblEmptyPicture: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.gallery_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view exists here because onCreateView has already returned it. The !! throws if the
        // layout has no lblEmptyPicture.
        lblEmptyPicture = this.view?.findViewById(R.id.lblEmptyPicture)!!
        getGallery()
    }

    private fun getGallery() {
        // Requires the fragment to be attached, since context!! throws otherwise.
        val apiService = buildApiClient(context!!)!!
        apiService.getGallery().enqueue(object : Callback<List<Gallery>> {
            override fun onFailure(call: Call<List<Gallery>>, t: Throwable) {
                // The callback can arrive after the fragment is detached. Returning when there is
                // no context skips the toast.
                val ctx = context ?: return
                StyleableToast.Builder(ctx)
                        .text(ctx.getString(R.string.connect_error))
                        .textColor(Color.WHITE)
                        .backgroundColor(ctx.resources.getColor(R.color.Pink))
                        .show()
            }

            override fun onResponse(call: Call<List<Gallery>>, response: Response<List<Gallery>>) {
                // Any non-success response is ignored, so the grid keeps its previous content.
                if (response != null && response.isSuccessful) {


                    val gallery = view?.findViewById<GridView>(R.id.gallery_grid_view)
                    val ctx = context ?: return
                    // A null body makes this cast throw.
                    val galleryadapter = GalleryAdapter(response.body() as List<*>, ctx)

                    gallery?.adapter = galleryadapter

                    // The empty label is visible only when the server returned a list with no
                    // items.
                    if (response.body()!!.isEmpty())
                        lblEmptyPicture.visibility = View.VISIBLE
                    else
                        lblEmptyPicture.visibility = View.GONE
                }
            }
        })
    }

}
