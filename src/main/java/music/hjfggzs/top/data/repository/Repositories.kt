package music.hjfggzs.top.data.repository

import music.hjfggzs.top.data.api.ApiClient
import music.hjfggzs.top.data.api.MusicApi

// Shared API accessor for the repositories; the client must already be initialised
internal fun getApi(): MusicApi = ApiClient.api!!
