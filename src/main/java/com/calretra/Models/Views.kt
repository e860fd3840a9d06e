/*
 * Immutable view-count record: every property is val and none has a default.
 */
package com.calretra.Models

data class Views (
        val id: Int,
        val name: String,
        val image: String,
        val idType: String,
        val views: Int,
        val v2:Boolean)
