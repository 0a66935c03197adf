package com.briterio.core

/**
 * The app's configuration of the news feed cards (BuildConfig.CONFIG), handed to the card data provider.
 * This build's configuration changes nothing: every member falls back to the default.
 */
interface CardsConfig
