/*
 * An empty package-private class that declares no members.
 */
package com.evtavio.coastertwo.track.supports;

class ExtrasMarker {
}
