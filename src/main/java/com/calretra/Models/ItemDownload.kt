/*
 * Read-only holder in which type and countEpisode are both kept as strings.
 */
package com.calretra.Models

class ItemDownload(
    val id: String,
    val name: String,
    val image: String,
    val type: String,
    val countEpisode: String,
)
