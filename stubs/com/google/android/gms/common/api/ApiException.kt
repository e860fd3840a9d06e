// Stand-in for Play services ApiException: the failure of a Play services call, here of Google Sign-In.
package com.google.android.gms.common.api

class ApiException(message: String) : Exception(message)
