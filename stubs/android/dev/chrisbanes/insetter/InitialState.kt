// Stand-in for Insetter's InitialState, which no served insetter version holds: the served
// ViewState (the view's padding and margins before any insets) under that name.
package dev.chrisbanes.insetter

typealias InitialState = ViewState
