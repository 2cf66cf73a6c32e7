// Stand-in for Firebase (not served by any registry): the entry point that the ktx extensions hang on.
package com.google.firebase.ktx

object Firebase
