/*
 * A ViewModel subclass with no fields or methods, holding no state.
 */
package com.calretra.ui.search

import androidx.lifecycle.ViewModel

class SearchViewModel : ViewModel()
