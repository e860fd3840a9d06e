/*
 * Read-only holder pairing an integer idEpisode with name, string id and url.
 */
package com.calretra.Models

class DownloadedEpisodes(val idEpisode: Int, val name: String, val id:String, val url:String)
