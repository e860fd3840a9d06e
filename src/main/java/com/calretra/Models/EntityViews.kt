package com.calretra.Models

class EntityViews(val id: String, val name: String, val image: String)
