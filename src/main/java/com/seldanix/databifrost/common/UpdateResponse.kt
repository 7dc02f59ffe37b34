/*
 * Holds the update-check reply. Gson leaves any field missing from the JSON as null, which these
 * nullable types allow.
 */
package com.seldanix.databifrost.common

data class UpdateResponse(
    val message: String?,
    val version: String?,
    val url: String?,
    val info: String?,
)
