/*
 * Pairs a client_secret string with an id, both read-only and Serializable.
 */
package com.obvaria.sbt_integration.model

import java.io.Serializable

class PIStripe (
        val client_secret: String,
        val id: String
) : Serializable
