/*
 * Holds one uploaded file's numeric id, name and url as a Serializable value.
 */
package com.obvaria.sbt_integration.ui.chat.model

import java.io.Serializable

data class FileUpload(var idFile: Int,
                      var name: String,
                      var url: String): Serializable
