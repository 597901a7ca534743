/*
 * Holds inbound and outbound Route lists; Route is Serializable too.
 */
package com.obvaria.sbt_integration.ui.sbt.model

import java.io.Serializable

class RouteChange(
    val inbound:List<Route>,
    val outbound:List<Route>
): Serializable
