package com.briterio.edition.model.provider

import com.google.gson.Gson

/** The Gson that stores the edition tree, in the form the API gives it. */
fun createGson(): Gson = Gson()
