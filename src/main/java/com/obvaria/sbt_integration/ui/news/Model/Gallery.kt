package com.obvaria.sbt_integration.ui.news.Model

/**
 * One picture of the school's photo gallery.
 */
class Gallery(
    val idGallery: Int,
    val image: String
)
