/*
 * Adapts a list of Gallery items to a grid. Each cell is inflated or reused, and its picture is
 * loaded with Picasso, cropped to fill the cell. A tap opens ShowImageActivity with the picture's
 * address in the "image" extra. Item ids are just positions.
 */
package com.obvaria.sbt_integration.ui.news.Adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import com.obvaria.sbt_integration.ui.news.Model.Gallery
import com.squareup.picasso.Picasso

/**
 * The school's pictures in a grid. The list holds Gallery items; tapping one shows it full-screen.
 */
class GalleryAdapter(private val list: List<*>, private val context: Context) : BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any? {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView is reused when the grid offers one, so only new cells are
        // inflated.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_gallery, parent, false)
        // The list is loosely typed. An element that is not a Gallery throws ClassCastException
        // here.
        val gallery = list[position] as Gallery
        Picasso.get().load(gallery.image).centerCrop().fit().into(view.findViewById<ImageView>(R.id.imgGallery))
        // The listener is set on every bind, replacing the one a reused cell carried, so a tap
        // opens the item now shown.
        view.setOnClickListener {
            val intent = Intent(context, ShowImageActivity::class.java)
            intent.putExtra("image", gallery.image)
            context.startActivity(intent)
        }
        return view
    }
}
