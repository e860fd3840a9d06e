package com.calretra.Models

data class ItemDataDownload(val id: String, val name: String, val url: String, val idEpisode: Int, val image: String, val type: Int)
