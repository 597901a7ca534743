package com.obvaria.sbt_integration.model

/**
 * The server's answer to an action, e.g. code "wh_201" when it was done.
 */
class ApiResponse(
    val code: String
)
