/*
 * Serializable data class for one module; equal fields mean equal instances.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

data class Module (
    val moduleId: Int,
    val name: String,
    val color: String,
    val icon: String
) :  Serializable
