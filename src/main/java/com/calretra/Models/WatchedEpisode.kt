package com.calretra.Models

data class WatchedEpisode(val id: String)
