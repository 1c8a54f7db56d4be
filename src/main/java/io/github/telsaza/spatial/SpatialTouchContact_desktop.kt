package io.github.telsaza.spatial

import androidx.compose.ui.input.pointer.PointerEvent

// Desktop pointers report no contact area.
internal fun spatialTouchContactMajorDp(event: PointerEvent, density: Float): Float? = null
