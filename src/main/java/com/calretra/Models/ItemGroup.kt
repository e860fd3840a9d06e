/*
 * Bundles a Firestore query result with a header title and a numeric list type.
 */
package com.calretra.Models

import com.google.firebase.firestore.QuerySnapshot

data class ItemGroup(var headerTitle: String = "",var listType:Int,var querySnapshot: QuerySnapshot)
